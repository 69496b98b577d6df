/*
 * Shows a booking's reply countdown on a button, one step a second, through the given Handler,
 * then resets the button and the booking.
 */
package cn.com.bravono.taxi.order.Adapter;

import android.os.Handler;
import android.widget.Button;

import cn.com.bravono.taxi.R;
import cn.com.bravono.taxi.bean.BookBean;

public class CountdownOrders implements Runnable{
	private int count;
	private Button button;
	private Handler handler;
	private BookBean book;
	
	public CountdownOrders(Button button,BookBean book,Handler handler) {
		super();
		this.button=button;
		this.book=book;
		this.handler=handler;
		// Whole seconds by integer division: 5000 gives 5, showing 5 to 1 over five seconds, and
		// 5999 still gives 5.
		count=(int) (book.getReplyTimeout()/1000);
	}
	@Override
	public void run() {
		if(count>0){
			button.setBackgroundResource(R.drawable.list_item_number_icon_sel);
			button.setText(count+"");
			count--;
			handler.postDelayed(this, 1000);
		}else{
			// Drops any other queued post of this runnable, so the reset runs once.
			handler.removeCallbacks(this);
			book.setCount(2);
			button.setText("");
			book.setReplyTimeout(0);
			button.setBackgroundResource(R.drawable.list_item_btn_meet);
			
		}
	}
}
