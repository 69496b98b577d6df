/*
 * Handles a new-booking event by ignoring it when the driver's state is 1, or else looking the
 * booking up among pending ones. A booking already pending is marked as not new and the UI is told
 * at once. An unknown booking is fetched on a single-thread executor, and its voice file is
 * downloaded and converted to a wav file in the store path. The calling thread blocks until that
 * fetch ends, and then broadcasts the booking if it is still new. Any exception is printed and
 * dropped.
 */
package cn.com.bravono.taxi.notify;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import cn.com.bravono.taxi.TaxiState;
import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.bean.BookBean;
import cn.com.bravono.taxi.datas.BookData;
import cn.com.bravono.taxi.datas.UtilData;
import cn.com.bravono.taxi.eventbus.EventObserver;
import cn.com.bravono.taxi.util.ETLog;
import cn.com.bravono.taxi.util.Util;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

/** 处理新增预约订单，主要是更新预约单的语音铃声，放在线程池中执行*/
public class SchedulingLogicObserver implements EventObserver{
	
	final String TAG = "SchedulingLogicObserver";
	ExecutorService singleThread = Executors.newSingleThreadExecutor();
	
	
	@Override
	public void update(Object data) {
		
		try{
			JSONObject jobj = (JSONObject)data;
			ETLog.d(TAG, "handle:"+jobj);
			// 状态1：下班
			if(TaxiState.state == 1) {
				Log.d(TAG, "下班不接单啦");
				return;
			}
			long bookId = jobj.getLong("bookId");
			long timeout = jobj.getLong("timeout");
			// A missing replyTimeout falls back to 5000, the value CountdownOrders divides by 1000
			// for its seconds count.
			long replyTimeout = jobj.optLong("replyTimeout", 5000);
			
			BookBean old = TaxiApp.bds.getPendingBookById(bookId);
			
			if(old == null)//没有本次预约订单，去网络获取
			{
				getScheduleBook(bookId, timeout, replyTimeout);
			}else{
				ETLog.d(TAG, "handle:already has this book");
				old.setNewOrder(false);
				notifiyUI(bookId, timeout);
			}
			
			
		}catch(Throwable e){
			e.printStackTrace();
		}
		
	}
	private void getScheduleBook(final long bookId,final long timeout,final long replyTimeout)throws Exception {
		final BookData bds = TaxiApp.bds;
		Future<BookBean> future = singleThread.submit(new Callable<BookBean>() {
			
			@Override
			public BookBean call() throws Exception {
				// The pending list is checked again inside the task, so a booking that became
				// pending after update's own check is not fetched twice.
				BookBean old = bds.getPendingBookById(bookId);
				if(old != null)
				{
					old.setNewOrder(false);
				}else{
					BookBean book = bds.getScheduleBook(TaxiState.Driver.id, bookId);
					if(book != null) {
						String audio = book.getAudioName();
						// The audio name is joined directly to Util.storePath, so only a bare file
						// name is accepted.
						if(!TextUtils.isEmpty(audio) && isPlainFileName(audio)) {
							// 下载语音信息，并保存到文件
							byte[] buf = UtilData.downloadAudio(book.getAudioIp(), book.getAudioPort(), audio);
							Util.spx2Wav(buf, new File(Util.storePath + audio));
						}
					}
					return book;
				}
				
				return old;
			}
		});
		// The caller waits here, and a failure inside the task arrives as an ExecutionException
		// that update catches.
		BookBean book = future.get();
		
		if(book != null && book.isNewOrder()) {
			book.setReplyTimeout(replyTimeout);
			
			notifiyUI(book.getId(), timeout);
		}
		
	}
	private static boolean isPlainFileName(String name) {
		// For example, "a.spx" passes, but "sub/a.spx" fails because getName gives "a.spx", and
		// "." or ".." are refused outright.
		return name.equals(new File(name).getName()) && !".".equals(name) && !"..".equals(name);
	}
	/** 更新UI */
	protected void notifiyUI(long bookId, long timeout) {
		// The id is sent as a one-element array under "ids", and only receivers holding the book
		// permission get it.
		Intent intent = new Intent("cn.com.bravono.taxi.book.new_pengding");
		intent.putExtra("ids", new long[]{bookId});
		intent.putExtra("timeout", timeout);
		TaxiApp.getInstance().sendBroadcast(intent, "cn.com.bravono.taxi.permission.book");
	}

}
