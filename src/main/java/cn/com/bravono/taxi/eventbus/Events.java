/*
 * String keys that publishers and observers share on EventBus. A notifier and a subscriber meet
 * only when they pass equal strings, because the bus looks keys up in a HashMap.
 */
package cn.com.bravono.taxi.eventbus;

/**
 * 所有的事件定义类
 */
public class Events {
	/**
	 * 订单状态改变，普通事件，刷界面时，所有与订单有关的界面，都应该响应此事件
	 */
	public static final String KEY_BOOK_STATE_CHANGE_UI = "book_state_change_UI";
	
	/**
	 * Each order state below has a LOGIC key and a UI key. This lets processing code and screens
	 * subscribe to the same state change separately. The value strings must stay distinct, or
	 * their observer lists would merge into one.
	 */
	public static final String KEY_BOOK_STATE_CHANGE_SCHEDULING_UI = "book_state_change_SCHEDULING_UI";
	public static final String KEY_BOOK_STATE_CHANGE_SCHEDULING_LOGIC = "book_state_change_SCHEDULING_LOGIC";
	
	public static final String KEY_BOOK_STATE_CHANGE_DEBATE_LOGIC = "book_state_change_DEBATE_LOGIC";
	public static final String KEY_BOOK_STATE_CHANGE_DEBATE_UI = "book_state_change_DEBATE_UI";
	
	public static final String KEY_BOOK_STATE_CHANGE_HANDLE_LOGIC = "book_state_change_HANDLE_LOGIC";
	public static final String KEY_BOOK_STATE_CHANGE_HANDLE_UI = "book_state_change_HANDLE_UI";
	
	public static final String KEY_BOOK_STATE_CHANGE_ENDING_LOGIC = "book_state_change_ENDING_LOGIC";
	public static final String KEY_BOOK_STATE_CHANGE_ENDING_UI = "book_state_change_ENDING_UI";
	
	public static final String KEY_BOOK_STATE_CHANGE_COMPLETE_LOGIC = "book_state_change_COMPLETE_LOGIC";
	public static final String KEY_BOOK_STATE_CHANGE_COMPLETE_UI = "book_state_change_COMPLETE_UI";
	
	public static final String KEY_BOOK_STATE_CHANGE_CANCEL_LOGIC = "book_state_change_CANCEL_LOGIC";
	public static final String KEY_BOOK_STATE_CHANGE_CANCEL_UI = "book_state_change_CANCEL_UI";
	
    public static final String KEY_BOOK_STATE_CHANGE_HANDLE_FAIL_LOGIC = "book_state_change_HANDLE_FAIL_LOGIC";
    public static final String KEY_BOOK_STATE_CHANGE_HANDLE_FAIL_UI = "book_state_change_HANDLE_FAIL_UI";
	
	/**
	 * Like every key here, this is just a string, and nothing checks which data type travels with
	 * it. Publishers and observers must agree on the payload themselves.
	 */
	public static final String KEY_FINISH = "finish";
	
	public static final String KEY_TAXI_REALTIME_STATE_CHANGE = "taxi_realtime_state_change";

	public static final String KEY_PUSH_MSG = "push_msg";
	
	/**
	 * Gprs状态改变，普通事件，刷界面时,实现此功能的界面，都应该响应此事件
	 */
	public static final String KEY_NET_CHANGE = "net_change";
}
