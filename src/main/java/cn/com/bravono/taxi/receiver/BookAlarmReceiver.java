/*
 * Shows a booking alarm screen when a broadcast names a booking whose state calls for it. The
 * booking id comes from a JSON object in the intent's data string. The booking is looked up first
 * in the app's handled list and, only if it is absent there, fetched remotely and handed to a
 * callback. Both paths end in the same state check before the activity starts.
 */
package cn.com.bravono.taxi.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.com.bravono.taxi.BookAlarmActivity;
import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.bean.BookBean;
import cn.com.bravono.taxi.common.LoadCallback;
import cn.com.bravono.taxi.util.AsyncUtil;
import cn.com.bravono.taxi.util.BookUtil;

import java.util.concurrent.Callable;

import org.json.JSONObject;

public class BookAlarmReceiver extends BroadcastReceiver {
	private final String TAG = "BookAlarmReceiver";

	@Override
	public void onReceive(final Context context, final Intent intent) {
		Log.d(TAG, "onReceive");
		// Any failure to parse the data or read "bookId" is caught below and only printed, so no
		// screen appears.
		try {
			JSONObject json = new JSONObject(intent.getDataString());
			Long bookId = json.getLong("bookId");
			Log.d(TAG, "onReceive_book:" + bookId);
			BookBean notifyBook = null;
			// A linear scan in which the first booking with an equal id wins.
			for (BookBean book : TaxiApp.handledList) {
				if (book.getId().equals(bookId)) {
					notifyBook = book;
					break;
				}
			}
			if (notifyBook == null) {
				// The remote lookup goes through goAsync, so notifyUI may run after onReceive has
				// returned; a null result is dropped silently.
				AsyncUtil.goAsync(new Callable<BookBean>() {
					@Override
					public BookBean call() throws Exception {
						return TaxiApp.bds.getBookInfoRemote(bookId);
					}
				}, new LoadCallback<BookBean>() {
					@Override
					public void handle(BookBean param) {
						if (param != null)
							notifyUI(param);
					}
				});
			} else {
				notifyUI(notifyBook);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	private void notifyUI(final BookBean book) {

		if (canNotify(book)) {
			Intent intent = new Intent(TaxiApp.getInstance(),
					BookAlarmActivity.class);
			// A new-task flag is needed because the activity is started from the application
			// rather than from an activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("book", book);
			TaxiApp.getInstance().startActivity(intent);
		}
	}

	private boolean canNotify(BookBean book) {
		// For example, state 6 with flag 17 set gives false, while state 5 gives true whatever the
		// flags are.
		boolean condition1 = book.getBookState() == 5;
		boolean condition2 = book.getBookState() == 6
				&& !BookUtil.getActionFlag(book.getBookFlags(), 17)
				&& !BookUtil.getActionFlag(book.getBookFlags(), 18);
		return condition1 || condition2;
	}
}
