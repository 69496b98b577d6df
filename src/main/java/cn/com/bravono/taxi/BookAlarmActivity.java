/*
 * Shows a full-screen reminder for a booked order: reads the BookBean from the "book" extra, wakes
 * and unlocks the screen, fills the time, start, end and phone rows, and speaks a summary when
 * voice is on. The detail button hands the same bean to OrderDetail under "order" and closes the
 * reminder; the close button only closes it. Without a bean the activity finishes at once.
 */
package cn.com.bravono.taxi;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.bean.BookBean;
import cn.com.bravono.taxi.order.activity.OrderDetail;
import cn.com.bravono.taxi.util.Util;

import java.text.SimpleDateFormat;

/**
 * 预约订单的接客提醒, 由 BookAlarmReceiver 启动: extra "book"
 */
public class BookAlarmActivity extends BaseActivity {
	private BookBean book;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.book_alarm);
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		book = (BookBean) getIntent().getSerializableExtra("book");
		// Return after finish so no view lookups run on a missing bean.
		if (book == null) {
			finish();
			return;
		}
		Util.lightOn(self);
		Util.unlockKeyguard(self);

		((TextView) findViewById(R.id.title_name)).setText(R.string.book_alarm_title);
		// Null times and addresses become empty strings, so the format strings and the spoken text
		// never show null.
		String useTime = book.getUseTime() == null ? "" : new SimpleDateFormat(getString(R.string.date_format)).format(book.getUseTime());
		String start = book.getStartAddress() == null ? "" : book.getStartAddress();
		((TextView) findViewById(R.id.book_alarm_time)).setText(getString(R.string.book_alarm_time, useTime));
		((TextView) findViewById(R.id.book_alarm_start)).setText(getString(R.string.book_alarm_start, start));
		TextView end = (TextView) findViewById(R.id.book_alarm_end);
		// A missing or empty end address or phone hides its row instead of showing a label with
		// nothing after it.
		if (book.getEndAddress() != null && !"".equals(book.getEndAddress())) {
			end.setText(getString(R.string.book_alarm_end, book.getEndAddress()));
		} else {
			end.setVisibility(View.GONE);
		}
		TextView phone = (TextView) findViewById(R.id.book_alarm_phone);
		if (book.getPassengerPhone() != null && !"".equals(book.getPassengerPhone())) {
			phone.setText(getString(R.string.book_alarm_phone, book.getPassengerPhone()));
		} else {
			phone.setVisibility(View.GONE);
		}

		findViewById(R.id.book_alarm_detail).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(self, OrderDetail.class);
				intent.putExtra("order", book);
				startActivity(intent);
				finish();
			}
		});
		findViewById(R.id.book_alarm_close).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		if (TaxiApp.isVoicePlayer) {
			TaxiApp.voice.player(getString(R.string.book_alarm_voice, useTime, start));
		}
	}
}
