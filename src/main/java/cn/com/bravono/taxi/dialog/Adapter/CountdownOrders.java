/*
 * Counts down an order's reply timeout on a button, one step per second. The constructor turns the
 * timeout's milliseconds into whole seconds, so 4500 becomes 4. Each run shows the remaining
 * seconds and posts itself again on the handler. At zero it clears the timeout and puts back the
 * accept background.
 */
package cn.com.bravono.taxi.dialog.Adapter;

import android.os.Handler;
import android.widget.Button;

import cn.com.bravono.taxi.R;
import cn.com.bravono.taxi.bean.BookBean;

/**
 * 订单倒计时。
 */
public class CountdownOrders implements Runnable {

	private Button button;
	private BookBean book;
	private Handler handler;
	private int count;

	public CountdownOrders(Button button, BookBean book, Handler handler) {
		this.button = button;
		this.book = book;
		this.handler = handler;
		count = (int) (book.getReplyTimeout() / 1000);
	}

	@Override
	public void run() {
		if (count > 0) {
			button.setBackgroundResource(R.drawable.list_item_number_icon_sel);
			button.setText(String.valueOf(count));
			count--;
			// Keeps the order's remaining time in step with the button: a shown 5 leaves 4000 ms
			// stored.
			book.setReplyTimeout(count * 1000);
			handler.postDelayed(this, 1000);
		} else {
			handler.removeCallbacks(this);
			book.setCount(2);// 更新订单对象
			button.setText("");
			book.setReplyTimeout(0L);// 设置订单接单按钮的状态为可接状态
			button.setBackgroundResource(R.drawable.list_item_btn_meet);

		}

	}

}
