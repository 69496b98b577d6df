/*
 * Binds a list of BookBean orders to rows of a list view, showing when the car is needed, the trip
 * and pickup distances, the price, the points, the addresses and the order state. Each row has a
 * voice button that reads the order aloud through TaxiApp.voice while a Runnable cycles the
 * button's images. It also has an accept button that sends a message with what = 0 and the order
 * details to the Handler passed in by the caller. Orders whose reply timeout is still running show
 * a seconds countdown, refreshed by callbacks from BookUtil.countDown. The static flag
 * VoicePlayer.isPlayer is shared between the animation, the playback thread and the player.
 */
package cn.com.bravono.taxi.order.Adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Config;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Toast;

import cn.com.bravono.taxi.R;
import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.bean.BookBean;
import cn.com.bravono.taxi.datas.UtilData;
import cn.com.bravono.taxi.util.BookUtil;
import cn.com.bravono.taxi.util.TimeTool;
import cn.com.bravono.taxi.util.UIUtil;
import cn.com.bravono.taxi.util.Util;
import cn.com.bravono.taxi.voice.VoicePlayer;

import java.util.Date;
import java.util.List;

public class OrderListAdapter extends BaseAdapter {
    private final String TAG = "OrderListAdapter";
    private Context context;
    private List<BookBean> dataList;
    private LayoutInflater inflater;
    private Handler handler;
    private AbsListView listView;
    /**
     * Static, so the one-off log and cache dump in getView happens at most once per process, not
     * once per adapter.
     */
    private static boolean getLoged = false;

    public OrderListAdapter(Context context, List<BookBean> dataList, Handler handler, AbsListView listView) {
        this.context = context;
        this.dataList = dataList;
        this.handler = handler;
        this.inflater = LayoutInflater.from(context);
        this.listView = listView;
    }
    
    public OrderListAdapter(Context context, List<BookBean> dataList, Handler handler, String tag) {
        this.context = context;
        this.dataList = dataList;
        this.handler = handler;
        this.inflater = LayoutInflater.from(context);
    }
    
    /**
     * Only swaps the list reference and does not notify observers, so rows change only after
     * notifyDataSetChanged or a later layout pass.
     */
    public void onRefreshData(List<BookBean> dataList){
    	this.dataList = dataList;
    }
    
    public void onRefreshData(List<BookBean> dataList,String tag){
    	this.dataList = dataList;
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    /**
     * Animation frames that the voice button cycles through while a voice is playing.
     */
    private int[] btn_images = new int[]{ R.drawable.vioce_btn_icon_nor,R.drawable.vioce_btn_icon_nor1,
    										R.drawable.vioce_btn_icon_nor2,R.drawable.vioce_btn_icon_nor3};
    /**
     * Animates a button by rescheduling itself on the adapter's handler every 200 ms for as long
     * as VoicePlayer.isPlayer is true.
     */
    class OrderListButtonBackgroundCutover implements Runnable{
    	private Button button;
    	private int count = 0;
    	OrderListButtonBackgroundCutover(){
    	}
    	/**
    	 * Sets VoicePlayer.isPlayer to true as soon as the object is built, before the first run,
    	 * so the first run already animates.
    	 */
    	public OrderListButtonBackgroundCutover(Button button){
    		this.button = button;
    		VoicePlayer.isPlayer = true;
    	}
		@Override
		

		public void run() {
			
			if(VoicePlayer.isPlayer){
			// Wraps the index so the four frames repeat: 0, 1, 2, 3, 0, and so on.
			if(count>=btn_images.length){
				count = 0;
			}
			button.setBackgroundResource(btn_images[count]);
			count++;
			handler.postDelayed(this, 200);
			}else{
				// Once playback clears the flag, the loop stops rescheduling and restores the
				// button's resting background.
				button.setBackgroundResource(R.drawable.vioce_btn_bg);
			}
		}
    	
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	
        // Reuses a recycled row's holder when one is available, so every field below must be set
        // again on each bind to overwrite old data.
        final CommonBookItemHolder holder;//显示列表到holder，view容器的tag
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listitem, null);
            holder = new CommonBookItemHolder();//最后tag为holder
            holder.init(convertView);//令holder初始化组件
            convertView.setTag(holder);//初始化tag为holder放置item组件容器
        }else{
        	holder = (CommonBookItemHolder) convertView.getTag();
        }
        
        final BookBean order = dataList.get(position);
        // Milliseconds left until the requested use time; this is negative for times already past.
        long time = order.getUseTime().getTime() - System.currentTimeMillis();
        String carDate = BookUtil.getBookDate(order);
        // Only book types of 3 or more that are more than ten minutes away get a dated label. For
        // example, type 4 due in 15 minutes shows "预约 " plus the date, type 6 shows "代驾" and type
        // 7 shows "机场". Anything nearer shows "马上用车".
        if(time>10*60*1000 && order.getBookType()>=3){
        	if(order.getBookType()<6){
        		holder.date.setText("预约 " + carDate);
        	}else if(order.getBookType()<7){
        		holder.date.setText("代驾 " +carDate);
        	}else if(order.getBookType()<8){
        		holder.date.setText("机场 " +carDate);
        	}
        }else{
        	holder.date.setText("马上用车");
        }
        
        String dis = Util.getDistance(order.getForecastDistance());
        holder.distance.setText(dis);//设置预估距离
        if(!"未知".equals(dis)){
        	holder.units.setText("公里");
        }else{
        	holder.units.setText("");
        }
       
        // Pickup distance is measured from the app's current longitude and latitude to the order's
        // start point, then formatted the same way as the trip distance.
        int yDistance = (int) Util.getDistance(TaxiApp.getInstance().lng, TaxiApp.getInstance().lat, order.getStartLongitude(), order.getStartLatitude());
        String ydis = Util.getDistance(yDistance);
        holder.ydistance.setText(ydis);//设置预约原地距离
        if(!"未知".equals(ydis)){
        	holder.yunits.setText("公里");//预约原地单位
        }else{
        	holder.yunits.setText("");
        }
        
        // Hidden by default so that a recycled row does not keep the online-payment badge from an
        // earlier order.
        holder.payMent.setVisibility(View.GONE);
        switch(order.getPriceMode()){//根据计价方式设置相应的值
	        case 0:
	        	// A price of -1 means metered fare, shown as "扣表" with no unit. Otherwise mode 0
	        	// shows, for example, "+20" and mode 1 shows "20".
	        	if(order.getPrice().equals(-1)){
	        		holder.price.setText("扣表");//设置扣表
	        		holder.punits.setVisibility(View.GONE);
	        	}else{
	        		holder.punits.setVisibility(View.VISIBLE);
	        		if("true".equals(order.getOnlinePayment())){
	        			holder.payMent.setVisibility(View.VISIBLE);
		        	}else{
		        		holder.payMent.setVisibility(View.GONE);
		        	}
	        		holder.price.setText("+"+order.getPrice());
	        	}
	        	break;
	        case 1:
	        	if(order.getPrice().equals(-1)){
	        		holder.price.setText("扣表");//设置扣表
	        		holder.punits.setVisibility(View.GONE);
	        	}else{
	        		holder.punits.setVisibility(View.VISIBLE);
	        		holder.price.setText(order.getPrice()+"");
	        	}
	            break;
        }
        
        Integer points = order.getPoints();
        // Points with a sign: 5 gives "+5枚", -3 gives "-3枚" (the minus comes from the number
        // itself), and null gives "+0枚".
        if(points!=null){
        	if(points>=0){
        		holder.eb.setText("+"+order.getPoints()+"枚");
        	}else{
        		holder.eb.setText(order.getPoints()+"枚");
        	}
        	
        }else{
        	holder.eb.setText("+0枚");
        }
        
        holder.start.setText(order.getStartAddress());//设置起始地址
        
        // An empty or null destination hides the whole destination block rather than showing a
        // blank line.
        if("".equals(order.getEndAddress()) || order.getEndAddress()==null ){//设置目的地址
        	holder.endView.setVisibility(View.GONE);
        }else{
            holder.end.setText(order.getEndAddress());//设置目的地址
            holder.endView.setVisibility(View.VISIBLE);
        }
        
        final Long orderId = order.getId();
        BookUtil.setEvalueateText(context, order.getEvaluate(), holder.evaluate);//设置评价内容

        
        // Tapping stops any current TTS and clears the play flag, then builds a new animation
        // runnable. Building it sets the flag back to true, and the runnable starts 200 ms later.
        holder.voice.setOnClickListener(new View.OnClickListener() {//播放订单的tts
            @Override
            public void onClick(View v) {
            	try {
        			TaxiApp.voice.mTtsPlayer.stop();
        			VoicePlayer.isPlayer = false;
        		} catch (Exception e) {
        			e.printStackTrace();
        		}
            	handler.postDelayed(new OrderListButtonBackgroundCutover(holder.voice), 200);

            	// Both the audio name and the resolved file must be non-empty and non-null before
            	// the recorded audio is played after the spoken summary.
            	if (!"".equals(order.getAudioName()) && !"".equals(UtilData.getFile(order.getAudioName())) 
        						&& order.getAudioName()!=null && UtilData.getFile(order.getAudioName())!=null) {
                    // Runs on a background thread because it blocks, polling once a second until
                    // VoicePlayer.isPlayer is cleared, before it plays the mp3 after the TTS.
                    new Thread() {
                        @Override
                        public void run() {
                            TaxiApp.voice.player(BookUtil.createTTS(order));//播放订单的tts
                            VoicePlayer.isPlayer = true;
                            while(VoicePlayer.isPlayer){
                            	SystemClock.sleep(1000);
                            }
                            
                            TaxiApp.voice.mp3Player(UtilData.getFile(order.getAudioName()));
                            
                        }
                    }.start();
                    // Returns so that the TTS is not started a second time below.
                    return;
                }
            	TaxiApp.voice.player(BookUtil.createTTS(order));//播放订单的tts
            }
        });
        
        // Resets per-row visibility for recycled views, since any earlier state of these views is
        // unknown.
        holder.stateView.setVisibility(View.GONE);
        holder.btnView.setVisibility(View.VISIBLE);
        
        holder.btn.setOnClickListener(new View.OnClickListener() {//抢单与预约确认按钮
            @Override
            public void onClick(View v) {
            	// Accepting is only possible once the reply timeout has run out. The message
            	// carries the order id, the displayed date label and both addresses.
            	if(order.getReplyTimeout()<=0L){
                    Message m = new Message();
                    Bundle b = new Bundle();
                    m.what = 0;
                    b.putLong("orderId", orderId);
                    b.putString("orderTime", holder.date.getText().toString());
                    b.putString("orderStart", order.getStartAddress());
                    b.putString("orderEnd", order.getEndAddress());
                    m.setData(b);
                    handler.sendMessage(m);
            	}
            }
        });
        switch (order.getBookState()) {
            case 1: // 调度中
                // While the reply window is open, the button is disabled and shows whole seconds.
                // For example, 12500 ms shows "12". The countdown then refreshes it.
                if(order.getReplyTimeout()>0L){//允许回复间隔
                	holder.btn.setEnabled(false);
                	holder.btn.setText(order.getReplyTimeout()/1000L + "");
                	holder.btn.setBackgroundResource(R.drawable.list_item_number_icon_sel);
                	countDown(order);
                }else{
                	holder.btn.setEnabled(true);
                	holder.btn.setText("接单");
                	holder.btn.setBackgroundResource(R.drawable.list_item_btn_meet);
                }
                holder.state.setText(R.string.book_state_SCHEDULING);//设置调度中
                break;
            case 4: // 已取消
                holder.btn.setEnabled(true);
                holder.state.setText(R.string.book_state_CANCEl);//设置显示的state
                break;
            case 5: // 进行中
            	holder.btn.setEnabled(true);
                holder.state.setText(R.string.book_state_ENDING);//设置进行中
                break;
            case 6: // 进行中
            	holder.btn.setEnabled(true);
                holder.state.setText(R.string.book_state_ENDING);//设置进行中
                break;
            case 7: // 已完成
            	holder.btn.setEnabled(true);
            	holder.state.setText(R.string.book_state_COMPLETE);//设置已完成
                
                break;
            case 8: // 处理失败
            	holder.btn.setEnabled(true);
               holder.state.setText(R.string.book_state_HANDEL_FAIL);//设置处理失败
                break;
            case 9: // 争议中
            	holder.btn.setEnabled(true);
                holder.state.setText(R.string.book_state_DEBATE);//设置争议中
                break;
            default:
            	holder.btn.setEnabled(true);
            	// Unknown states are formatted into a string resource with the raw state number.
            	holder.state.setText(context.getString(R.string.book_state_UNKNOWN, order.getBookState()));//设置未知状态
            	break;
        }
        
        // The first time any row whose state is not 1 is bound, the app writes its log and dumps
        // the cache to a timestamped file under Util.storePath, then sets the static flag so this
        // does not repeat.
        if(!getLoged && order.getBookState() != 1){
        	Util.getLog();
        	TaxiApp.cacheService.dump(Util.storePath+"cache_dump_"+TimeTool.f.format(new Date()));
        	getLoged = true;
        }
        
        // Tapping anywhere on the row acts like tapping the voice button.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	holder.voice.performClick();
            }
        });
        // Only in debug builds, a long press shows the order's toString in a toast. It returns
        // false so the long click is not consumed.
        if(Config.DEBUG){
	        convertView.setOnLongClickListener(new View.OnLongClickListener() {
	            @Override
	            public boolean onLongClick(View v) {
	            	Toast.makeText(context, ""+order, Toast.LENGTH_LONG ).show(); 
	                return false;
	            }
	        });
        }
        return convertView;
    }
    
    /**
     * Registers a listener with BookUtil.countDown. On each onDown the listener finds the book's
     * current row in listView and updates its button the same way getView does.
     */
    private void countDown(BookBean book) {//倒计时
        BookUtil.countDown(book, new BookUtil.CountDownListener(){
            @Override
            public void onDown(BookBean book) {
                // The row is found by the book's index in dataList. When getIndexView returns
                // null, for example because the row is scrolled off screen, nothing is updated and
                // only a debug line is logged.
                View view = UIUtil.getIndexView(listView, dataList.indexOf(book));
                if(view!=null){
                	CommonBookItemHolder holder1 = (CommonBookItemHolder) view.getTag();
                	// When the timeout reaches zero, the button switches to the enabled "接单"
                	// accept state without waiting for a new getView.
                	if(book.getReplyTimeout()>0L){
                		holder1.btn.setEnabled(false);
                		holder1.btn.setText(book.getReplyTimeout()/1000L + "");
                		holder1.btn.setBackgroundResource(R.drawable.list_item_number_icon_sel);
                    }else{
                    	holder1.btn.setEnabled(true);
                    	holder1.btn.setText("接单");
                    	holder1.btn.setBackgroundResource(R.drawable.list_item_btn_meet);
                    }
                }else{
                	Log.d(TAG, "countDown:onDown:找不到view,可能是当前bean已经不在界面显示");
                }
            }
        });
    }
}
