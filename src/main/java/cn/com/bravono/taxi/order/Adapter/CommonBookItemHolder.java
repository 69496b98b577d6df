/*
 * Holds the views of one booking-list row so they are looked up once per row view. init fills
 * every field from the inflated row and must run before any field is read.
 */
package cn.com.bravono.taxi.order.Adapter;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.com.bravono.taxi.R;

/**CommonBookList Items*/
public class CommonBookItemHolder {
	
	public TextView date;//时间
	public TextView distance;//里程数
	public TextView price;//付款费用
	public View payMent;//付款方式
	
	public TextView start;//出发点
	public TextView end;//目的地
	public TextView units;//里程单位
    /**
     * stateView, btnView and endView are the containers looked up by their list_item ids, kept as
     * plain Views.
     */
    public View stateView;
	public TextView state;//订单状态
	public TextView punits;//价格单位

	/**
	 * Filled from evaluate_icon in init.
	 */
	public TextView evaluate;
	public TextView ydistance;//距离您多远
	public TextView yunits;//距离您多远的单位
	public Button btn;//操作按钮
    public Button voice;//听
    public View btnView;

    public TextView eb;//金币

    public View endView;


    /**
     * Each cast expects the layout's view type at that id; a different type throws
     * ClassCastException, and an id absent from the layout leaves the field null.
     */
    public void init(View convertView){
    	date = (TextView) convertView.findViewById(R.id.list_item_date);
    	distance = (TextView) convertView.findViewById(R.id.list_item_distance);
    	price = (TextView) convertView.findViewById(R.id.list_item_price);
    	payMent = convertView.findViewById(R.id.payment);

    	start = (TextView)convertView.findViewById(R.id.list_item_start_address);
    	end = (TextView) convertView.findViewById(R.id.list_item_end_address);
    	units = (TextView) convertView.findViewById(R.id.list_item_distance_units);
        stateView=convertView.findViewById(R.id.list_item_state_view);
    	state = (TextView)  convertView.findViewById(R.id.list_item_state);
    	punits = (TextView) convertView.findViewById(R.id.list_item_price_units);
    	ydistance = (TextView) convertView.findViewById(R.id.list_item_your_distance);
    	yunits = (TextView) convertView.findViewById(R.id.list_item_your_distance_units);
    	btn = (Button) convertView.findViewById(R.id.list_item_btn);
        evaluate = (TextView)convertView.findViewById(R.id.evaluate_icon);
        voice = (Button) convertView.findViewById(R.id.list_item_vioce);
        btnView = convertView.findViewById(R.id.list_item_btn_view);
        endView = convertView.findViewById(R.id.list_item_end_view);
        eb = (TextView) convertView.findViewById(R.id.list_item_eb);
    }




}
