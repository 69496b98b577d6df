/*
 * Keeps the driver's taxi bookings in two cache groups, pending and handled, and exchanges booking
 * actions with the server through TcpClient. Each server call builds a JSONObject with action and
 * method keys, sends it under a driver or replyer id, and reads an integer "error" field in which
 * 0 means success; Gson with a Date adapter turns returned JSON into beans. Accepting a booking
 * moves it from the pending group to the handled group, while finishing, confirming or cancelling
 * rewrites the state and flags of both the cached copy and the copy reached through the inherited
 * load and update. Local list readers take a group from TaxiApp.cacheService, may sort it with one
 * of the nested comparators, and filter it through BookUtil. Most remote operations come as a
 * blocking method plus a callback form that hands the blocking call to AsyncUtil.goAsync.
 */
package cn.com.bravono.taxi.datas;

import android.util.Log;

import cn.com.bravono.taxi.R;
import cn.com.bravono.taxi.TaxiState;
import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.bean.ActionTime;
import cn.com.bravono.taxi.bean.BookBean;
import cn.com.bravono.taxi.bean.BookEvaluate;
import cn.com.bravono.taxi.bean.CacheBean;
import cn.com.bravono.taxi.bean.NewBookBean;
import cn.com.bravono.taxi.common.ETException;
import cn.com.bravono.taxi.common.LoadCallback;
import cn.com.bravono.taxi.common.Result;
import cn.com.bravono.taxi.common.TcpClient;
import cn.com.bravono.taxi.util.AsyncUtil;
import cn.com.bravono.taxi.util.BookUtil;
import cn.com.bravono.taxi.util.CompatibleUtils;
import cn.com.bravono.taxi.util.ETLog;
import cn.com.bravono.taxi.util.Util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class BookData extends BaseData<BookBean> {
	/**
	 * Cache group keys passed to TaxiApp.cacheService; every lookup, removal and list read in this
	 * class names one of these two groups.
	 */
	public static final String CACHE_PENDING = "books_pending";
	public static final String CACHE_HANDLED = "books_handled";

	/**
	 * Sort selectors understood by getList; ORDER_NONE matches no branch there, so the list keeps
	 * the order the cache returns.
	 */
	private static final int ORDER_NEER = 0;
	private static final int ORDER_USETIME = 1;
	private static final int ORDER_DISTANCE = 2;
	private static final int ORDER_EARNST = 3;
	private static final int ORDER_REPLAYTIME = 4;
	private static final int ORDER_NONE = -1;

	private static final String TAG = "BookData";

	/**
	 * Shared parser for every server reply; the hierarchy adapter makes Date fields and any Date
	 * subclass go through DateAdapter.
	 */
	private static Gson gson = new GsonBuilder().registerTypeHierarchyAdapter(
			Date.class, new DateAdapter()).create();

	/**
	 * Sends the accept request for one booking and, on success, moves the booking from the pending
	 * group into the handled group. Returns the reply's "auto" value, or 0 when it is absent. Any
	 * non-zero error ends in an ETException carrying the server code and message; the method is
	 * synchronized, so two accepts on this instance cannot interleave their cache moves.
	 */
	public synchronized int handleBook(Long replyerId, Long bookId,
			String replyerPhone, int replyerType, String replyerCompany,
			String replyerName, String replyerNumber, int lng, int lat)
			throws Exception {
		JSONObject param = new JSONObject();
		param.put("action", "scheduleAction");
		param.put("method", "handleBook");
		param.put("taxiId", TaxiState.Driver.id);
		param.put("bookId", bookId);
		param.put("replyerId", replyerId);
		param.put("replyerPhone", replyerPhone);
		param.put("replyerType", replyerType);
		param.put("replyerCompany", replyerCompany);
		param.put("replyerName", replyerName);
		param.put("replyerNumber", replyerNumber);
		param.put("replyerLongitude", lng);
		param.put("replyerLatitude", lat);
		ETLog.d("BookData", "handleBook:req:" + param.toString());
		JSONObject jObj = TcpClient.sendAction(replyerId, param);
		ETLog.d("BookData", "handleBook:res:" + jObj.toString());

		int errorCode = jObj.getInt("error");
		if (errorCode == 0) {
			// The pending entry is removed before being updated, so a successful accept never
			// leaves the book in both groups.
			BookBean old = removePendingBookById(bookId);
			if (old != null) {
				// Missing reply fields fall back to state 5 and flags 1 rather than the parser's
				// defaults of 0.
				old.setBookState(jObj.optInt("bookState", 5));
				old.setBookFlags(jObj.optLong("bookFlags", 1L));
				old.setReplyerId(replyerId);
				old.setReplyerName(replyerName);
				old.setReplyerPhone(replyerPhone);
				// The cached copy records replyer type 1, not the replyerType argument that went
				// to the server.
				old.setReplyerType(1);
				old.setPassengerPhone(jObj.optString("passengerPhone"));

				TaxiApp.cacheService.put(CACHE_HANDLED, old);
			} else {
				// The server accepted, but the book was no longer pending, so nothing is added to
				// the handled group.
				Log.d(TAG, "不在可接列表:" + bookId + ",接单成功后转移订单失败");
			}

			return jObj.optInt("auto", 0);

		} else if (errorCode == 3) {
			// error 3 keeps the book in the pending list
		} else {
			// Any error other than 3 drops the book from the pending list before the exception is
			// thrown.
			removePendingBookById(bookId);
		}

		// Reached for both error 3 and every other non-zero code; getString throws a JSONException
		// instead if the reply lacks "errormsg".
		ETException ex = new ETException(jObj.getString("errormsg"));
		ex.errorCode = jObj.getInt("error");
		ex.errorMsg = jObj.getString("errormsg");

		throw ex;

	}

	/**
	 * Callback form of the accept call: the synchronized blocking version runs inside the Callable
	 * given to AsyncUtil.goAsync, and its return value or exception is what the callback is paired
	 * with.
	 */
	public void handleBook(final Long replyerId, final Long bookId,
			final String replyerPhone, final int replyerType,
			final String replyerCompany, final String replyerName,
			final String replyerNumber, final int lng, final int lat,
			LoadCallback<Integer> callback) {
		AsyncUtil.goAsync(new Callable<Integer>() {
			@Override
			public Integer call() throws Exception {
				return handleBook(replyerId, bookId, replyerPhone, replyerType,
						replyerCompany, replyerName, replyerNumber, lng, lat);
			}

		}, callback);
	}

	public boolean containPending(long bookId) {
		return getPendingBookById(bookId) != null;
	}

	public boolean containHandled(long bookId) {
		return getHandledBookById(bookId) != null;
	}

	private BookBean getById(String cacheId, Long id) {
		return (BookBean) TaxiApp.cacheService.get(cacheId, id);
	}

	/**
	 * Checks the pending group first, so a book present in both groups resolves to its pending
	 * copy; null when neither group has it.
	 */
	public BookBean getById(Long bookId) {
		BookBean book = getPendingBookById(bookId);
		if (book == null) {
			book = getHandledBookById(bookId);
		}

		return book;
	}

	public BookBean getPendingBookById(Long bookId) {
		return getById(CACHE_PENDING, bookId);
	}

	public BookBean getHandledBookById(Long bookId) {
		return getById(CACHE_HANDLED, bookId);

	}

	/**
	 * Returns whatever the cache removed, which handleBook relies on to get the bean it then
	 * moves.
	 */
	private BookBean removeById(String cacheId, Long id) {

		return (BookBean) TaxiApp.cacheService.remove(cacheId, id);
	}

	public BookBean removePendingBookById(Long bookId) {
		return removeById(CACHE_PENDING, bookId);
	}

	public BookBean removeHandledBookById(Long bookId) {
		return removeById(CACHE_HANDLED, bookId);
	}

	/**
	 * Counts the pending list after BookUtil.validatePending has filtered it, so the size can be
	 * smaller than the raw cache group.
	 */
	public int getPendingListSize() {
		List<BookBean> result = getPendingListAll();
		BookUtil.validatePending(result);

		return result.size();
	}

	public int getHandledListSize() {
		return getHandledListAll().size();
	}

	public void clearPendingList() {
		TaxiApp.cacheService.clear(CACHE_PENDING);
	}

	public List<BookBean> getPendingListAll() {
		List<BookBean> result = getList(CACHE_PENDING, ORDER_NONE, 0,
				Integer.MAX_VALUE);
		BookUtil.validatePending(result);

		return result;
	}

	/**
	 * Takes up to size pending books in cache order, skipping those still marked as new. Example:
	 * size 2 and flags [new, old, old, old] yield the first two old books. Validation runs after
	 * the limit is applied, so it may return fewer than size even when more old books exist.
	 */
	public List<BookBean> getPendingListLimit(int size) {

		List<BookBean> result = new ArrayList<BookBean>();
		int count = 0;

		List<BookBean> all = getList(CACHE_PENDING, ORDER_NONE, 0,
				Integer.MAX_VALUE);
		for (int i = 0; i < all.size(); i++) {
			// Stops once size books are collected; a size of 0 or below returns an empty list.
			if (count >= size)
				break;
			BookBean bean = all.get(i);
			if (bean.isNewOrder()) {
				continue;
			}
			bean.setNewOrder(false);
			result.add(bean);
			count++;
		}

		BookUtil.validatePending(result);

		return result;
	}

	/**
	 * Sorts pending books by straight-line distance from the given point to each book's start
	 * coordinates, nearest first.
	 */
	public List<BookBean> getPendingListByNeer(int lng, int lat) {
		List<BookBean> result = getList(CACHE_PENDING, ORDER_NEER, lng, lat, 0,
				Integer.MAX_VALUE);
		BookUtil.validatePending(result);

		return result;
	}

	public List<BookBean> getPendingListByUseTime() {
		List<BookBean> result = getList(CACHE_PENDING, ORDER_USETIME, 0,
				Integer.MAX_VALUE);
		BookUtil.validatePending(result);

		return result;
	}

	public List<BookBean> getPendingListByDistance() {
		List<BookBean> result = getList(CACHE_PENDING, ORDER_DISTANCE, 0,
				Integer.MAX_VALUE);
		BookUtil.validatePending(result);

		return result;
	}

	public List<BookBean> getPendingListByEarnst() {
		List<BookBean> result = getList(CACHE_PENDING, ORDER_EARNST, 0,
				Integer.MAX_VALUE);
		BookUtil.validatePending(result);

		return result;
	}

	/**
	 * Counts unread pending books on the unfiltered cache list, so books that validatePending
	 * would drop still count.
	 */
	public int getPendingUnreadSize() {
		Log.d(TAG, "getPendingUnreadSize()");
		int count = 0;
		List<BookBean> list = getList(CACHE_PENDING, ORDER_NONE, 0,
				Integer.MAX_VALUE);

		Iterator<BookBean> itr = list.iterator();
		while (itr.hasNext()) {
			if (!itr.next().isRead()) {
				count++;
			}
		}

		return count;
	}

	/**
	 * Same count for the handled group, again without BookUtil.validateHandle.
	 */
	public int getHandledUnreadSize() {
		Log.d(TAG, "getHandledUnreadSize()");
		int count = 0;
		List<BookBean> list = getList(CACHE_HANDLED, ORDER_NONE, 0,
				Integer.MAX_VALUE);

		Iterator<BookBean> itr = list.iterator();
		while (itr.hasNext()) {
			if (!itr.next().isRead()) {
				count++;
			}
		}

		return count;
	}

	/**
	 * Marks every pending book as read by changing the bean objects the cache returns; the handled
	 * group is left as it is.
	 */
	public void makeBookRead() {
		Log.d(TAG, "makeBookRead()");

		List<BookBean> books = getList(BookData.CACHE_PENDING, ORDER_NONE, 0,
				Integer.MAX_VALUE);
		Iterator<BookBean> itr = books.iterator();
		while (itr.hasNext()) {
			itr.next().setRead(true);
		}
	}

	public void makeBookRead(Long bookId) {
		Log.d(TAG, "makeBookRead(Long bookId):" + bookId);
		BookBean book = getPendingBookById(bookId);
		if (book != null) {
			book.setRead(true);
		}
	}

	/**
	 * Clears the new flag, which lets getPendingListLimit include the book from then on.
	 */
	public void makeBookOld(Long bookId) {
		Log.d(TAG, "makeBookOld(Long bookId):" + bookId);
		BookBean book = getPendingBookById(bookId);
		if (book != null) {
			book.setNewOrder(false);
		}
	}

	/**
	 * Counts how many times a pending book has been announced; a book missing from the pending
	 * group is ignored.
	 */
	public void riseBookSpeek(Long bookId) {
		Log.d(TAG, "riseBookSpeek(Long bookId):" + bookId);
		BookBean book = getPendingBookById(bookId);
		if (book != null) {
			book.setSpeakCount(book.getSpeakCount() + 1);
		}
	}

	/**
	 * With hight true, the handled book whose id matches is highlighted and every other handled
	 * book is un-highlighted, so at most one stays lit; with false only that book is cleared. It
	 * works on the validated handled list, so books filtered out keep their old highlight.
	 */
	public void makeBookHighLight(Long bookId, boolean hight) {
		Log.d(TAG, "makeBookHighLight(Long bookId):" + bookId);
		List<BookBean> books = getHandledListAll();
		if (hight) {
			for (BookBean bookBean : books) {
				if (bookBean.getId().equals(bookId)) {
					bookBean.setHighLight(true);
				} else {
					bookBean.setHighLight(false);
				}
			}
		} else {
			BookBean book = getHandledBookById(bookId);
			if (book != null) {
				book.setHighLight(false);
			}
		}
	}

	/**
	 * Handled books ordered by reply time, newest first, then filtered by BookUtil.validateHandle.
	 */
	public List<BookBean> getHandledListAll() {
		List<BookBean> result = getList(CACHE_HANDLED, ORDER_REPLAYTIME, 0,
				Integer.MAX_VALUE);
		BookUtil.validateHandle(result);

		return result;
	}

	protected List<BookBean> getHandledListByNeer(int lng, int lat) {
		List<BookBean> result = getList(CACHE_HANDLED, ORDER_NEER, lng, lat, 0,
				Integer.MAX_VALUE);
		BookUtil.validateHandle(result);

		return result;
	}

	public List<BookBean> getHandledListByUseTime() {
		List<BookBean> result = getList(CACHE_HANDLED, ORDER_USETIME, 0,
				Integer.MAX_VALUE);
		BookUtil.validateHandle(result);

		return result;
	}

	protected List<BookBean> getHandledListByDistance() {
		List<BookBean> result = getList(CACHE_HANDLED, ORDER_DISTANCE, 0,
				Integer.MAX_VALUE);
		BookUtil.validateHandle(result);

		return result;
	}

	protected List<BookBean> getHandledListByEarnst() {
		List<BookBean> result = getList(CACHE_HANDLED, ORDER_EARNST, 0,
				Integer.MAX_VALUE);
		BookUtil.validateHandle(result);

		return result;
	}

	/**
	 * Shorthand for reads that need no reference point; the coordinates become 0, 0, which only
	 * ORDER_NEER would use.
	 */
	private List<BookBean> getList(String cacheId, int orderType, int start,
			int size) {
		return getList(cacheId, orderType, 0, 0, start, size);
	}

	@SuppressWarnings("unchecked")
	private List<BookBean> getList(String cacheId, int orderType, int lng,
			int lat, int start, int size) {
		Log.d(TAG, "getList(String cacheId, int orderType, int lng, int lat):"
				+ cacheId + "," + orderType + "," + lng + "," + lat);
		List<BookBean> result = null;
		try {
			result = TaxiApp.cacheService.gets(cacheId, start, size);
			if (result != null) {
				if (orderType == ORDER_USETIME) {
					Collections.sort(result, new ComparatorUseTime());
				} else if (orderType == ORDER_DISTANCE) {
					Collections.sort(result, new ComparatorDistance());
				} else if (orderType == ORDER_EARNST) {
					Collections.sort(result, new ComparatorEarnst());
				} else if (orderType == ORDER_NEER) {
					Collections.sort(result, new ComparatorNeer(lng, lat));
				} else if (orderType == ORDER_REPLAYTIME) {
					Collections.sort(result, new ComparatorReplyTime());
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			if (result == null) {
				result = new ArrayList<BookBean>();
			}
		}

		BookUtil.validate(result);

		return result;

	}

	/**
	 * Fetches the books this replyer has accepted and replaces the whole handled group with them.
	 * Errors are only printed: on failure the handled group is left alone and an empty list is
	 * returned. The returned list is sorted by use time, earliest first, unlike getHandledListAll,
	 * which sorts by reply time.
	 */
	public List<BookBean> getHandledListRemote(Long id) {
		List<BookBean> result = null;
		try {
			JSONObject param = new JSONObject();
			param.put("action", "scheduleAction");
			param.put("method", "getBookListByReplyer");
			param.put("replyerId", id);
			ETLog.d(TAG, "getHandledListRemote:req:" + param.toString());
			JSONObject jObj = TcpClient.sendAction(id, param);
			ETLog.d(TAG, "getHandledListRemote:res:" + jObj);

			int errorCode = jObj.getInt("error");
			if(errorCode == 0){
				Type type = new TypeToken<List<BookBean>>() {
				}.getType();
				result = gson.fromJson(jObj.getString("books"),
						type);
				BookUtil.validateHandle(result);

				if (result != null) {
					// The handled group is cleared only after a parse that produced a list, so a
					// failed request never empties it.
					TaxiApp.cacheService.clear(CACHE_HANDLED);
					// Duplicates are removed before the list is stored, so each id is stored only
					// once in the handled group.
					removeDuplicate(result);
					TaxiApp.cacheService.puts(CACHE_HANDLED, result);
				}
			}else{
				// Thrown only to reach the catch below, which prints it; callers see an empty
				// list, not the exception.
				throw new ETException(jObj.getString("errormsg"));
			}
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			if (result == null) {
				result = new ArrayList<BookBean>();
			}
		}

		Collections.sort(result, new ComparatorUseTime());

		return result;
	}

	public void getHandledListRemote(final Long id,
			LoadCallback<List<BookBean>> callback) {
		AsyncUtil.goAsync(new Callable<List<BookBean>>() {
			@Override
			public List<BookBean> call() throws Exception {
				return getHandledListRemote(id);
			}
		}, callback);
	}

	/**
	 * Loads one page of the driver's history, ordered by use time descending and starting at
	 * start, and converts each NewBookBean into a BookBean. Unlike the other remote reads it
	 * rethrows failures, so the callback form receives the exception. The cache is not touched.
	 */
	private List<BookBean> getHistoryListRemote(int start) throws Exception {
		List<NewBookBean> tmpResult = null;
		try {
			JSONObject param = new JSONObject();
			param.put("action", "proxyAction");
			param.put("method", "query");
			param.put("cityId",TaxiState.Driver.cityId);
			param.put("op", "getHistoryBookListByTaxiId");
			param.put("taxiId", TaxiState.Driver.id);
			param.put("startId", start);
			param.put("order", "desc");
			param.put("orderName", "_USE_TIME");
			ETLog.d(TAG, "getHistoryListRemote:req:" + param.toString());
			JSONObject jObj = TcpClient.sendAction(TaxiState.Driver.id, param);
			ETLog.d(TAG, "getHistoryListRemote:res:" + jObj);

			if(jObj.getInt("error") == 0){
				Type type = new TypeToken<List<NewBookBean>>() {
				}.getType();

				// The Gson parse runs while holding this instance's lock, the same lock the
				// synchronized methods take.
				synchronized (this) {
					tmpResult = gson.fromJson(
							jObj.getString("datas"), type);
				}

				if (tmpResult != null) {
					removeDuplicate(tmpResult);
				}
			}else{
				throw new ETException(jObj.getString("errormsg"));
			}
		} catch (Throwable e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (tmpResult == null) {
				tmpResult = new ArrayList<NewBookBean>();
			}
		}

		List<BookBean> result = new ArrayList<BookBean>();
		for (NewBookBean newBookBean : tmpResult) {
			BookBean book = new BookBean();
			try {
				// A book that fails to copy is printed and skipped, so one bad entry does not lose
				// the rest of the page.
				CompatibleUtils.copy(book, newBookBean);
				result.add(book);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		BookUtil.validate(result);

		return result;
	}

	public void getHistoryList(final int start,final boolean loadNew,
			LoadCallback<List<BookBean>> callback) {
		AsyncUtil.goAsync(new Callable<List<BookBean>>() {
			@Override
			public List<BookBean> call() throws Exception {
				return getHistoryListRemote(start);
			}
		}, callback);
	}
	
	public List<BookBean> reloadHandledListRemote(Long id) {
		return getHandledListRemote(id);
	}

	/**
	 * Fetches one booking by id, sending the request under the given id, and stores it in the
	 * pending group marked as new. The whole reply object, not a nested field, is parsed as the
	 * book. Returns null when the server reports an error, the request fails, or
	 * BookUtil.validatePending rejects the book.
	 */
	public synchronized BookBean getScheduleBook(Long id, Long bookId) {
		BookBean result = null;
		try {
			// {"action":"scheduleAction","method":"getScheduleBook",
			// "bookId":1}
			JSONObject param = new JSONObject();
			param.put("action", "scheduleAction");
			param.put("method", "getScheduleBook");
			param.put("bookId", bookId);
			ETLog.d(TAG, "getScheduleBook:req:" + param.toString());
			JSONObject jObj = TcpClient.sendAction(id, param);
			ETLog.d(TAG, "getScheduleBook:res:" + jObj.toString());

			if (jObj.getInt("error") == 0) {
				Type type = new TypeToken<BookBean>() {
				}.getType();
				result = gson.fromJson(jObj.toString(), type);
                result = BookUtil.validatePending(result);
				if(result != null){
					// Newly fetched books start as new, which keeps them out of
					// getPendingListLimit until makeBookOld clears the flag.
					result.setNewOrder(true);
					TaxiApp.cacheService.put(CACHE_PENDING, result);
				}
			} else {
				throw new ETException(jObj.getString("errormsg"));
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Fetches details for one booking and returns only the first element of the reply's "datas"
	 * array, converted to a BookBean. Any error, including an empty array, gives null; the cache
	 * is not touched.
	 */
	public BookBean getBookInfoRemote(Long bookId) {
		BookBean result;
		try {
			JSONObject param = new JSONObject();
			param.put("action", "proxyAction");
			param.put("method", "query");
		    param.put("op","getBookInfoByTaxi");
		    param.put("bookId", bookId);
			
			ETLog.d(TAG, "getBookInfo:req:" + param.toString());
			JSONObject jObj = TcpClient.sendAction(TaxiState.Driver.id, param);
			ETLog.d(TAG, "getBookInfo:res:" + jObj.toString());

			if (jObj.getInt("error") == 0) {
				String dataJson = jObj.getJSONArray("datas").getString(0);
				Type type = new TypeToken<NewBookBean>() {
				}.getType();
				NewBookBean newBookBean = gson.fromJson(dataJson, type);
				result = new BookBean();
				CompatibleUtils.copy(result, newBookBean);

			} else {
				throw new ETException(jObj.getString("errormsg"));
			}
		} catch (Throwable e) {
			e.printStackTrace();
			result = null;
		}

		return result;
	}

	@SuppressWarnings("rawtypes")
	private void removeDuplicate(List<? extends CacheBean> list) {

		
		try {
			List<Long> tmp = new ArrayList<Long>();
			Iterator<? extends CacheBean> itr = list.iterator();
			CacheBean b;
			while (itr.hasNext()) {
				b = itr.next();
				// Ids are compared with equals inside contains, so boxed Long ids match by value.
				if (tmp.contains(b.getId())) {
					itr.remove();
				} else {
					tmp.add(b.getId());
				}

			}

			tmp.clear();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Changes the state of the pending copy only; nothing is sent to the server and the handled
	 * group is not checked.
	 */
	public void setPendingState(Long id, Integer state) {
		BookBean bean = getById(BookData.CACHE_PENDING, id);
		if (bean != null) {
			bean.setBookState(state);
		}
	}

	/**
	 * Reports the trip as finished, sending vCode with the request. On success the new state and
	 * flags go into the cached copy found by getById and into the stored copy through load and
	 * update, and data holds [state, flags]. The error code and message are always copied from the
	 * reply; any exception instead gives error -1 with the generic localized message and the
	 * throwable.
	 */
	private Result<Object[]> finishBookByTaxiRemote(final Long bookId,final String vCode){
		Result<Object[]> result = new Result<Object[]>();
		try {
			JSONObject param = new JSONObject();
			param.put("action", "scheduleAction");
			param.put("method", "finishBookByTaxi");
			param.put("bookId", bookId);
			param.put("vCode",vCode);
			
			ETLog.d(TAG, "finishBookByTaxi:req:" + param.toString());
			JSONObject jObj = TcpClient.sendAction(TaxiState.Driver.id,param);
			ETLog.d(TAG, "finishBookByTaxi:res:" + jObj.toString());
			
			int error = jObj.getInt("error");
			if(error ==0){
			
				// optInt and optLong give 0 when the reply omits these fields, and 0 is then
				// written to both copies.
				int newBookState = jObj.optInt("bookState");
				long newBookFlag = jObj.optLong("bookFlags");
				
				BookBean book = getById(bookId);
				if(book != null){
					book.setBookState(newBookState);
					book.setBookFlags(newBookFlag);
				}
				
				BookBean savedBook = load(bookId);
				if(savedBook != null){
					savedBook.setBookState(newBookState);
					savedBook.setBookFlags(newBookFlag);
					update(savedBook);
				}
			
				Object[] data = {newBookState,newBookFlag};
				result.setData(data);
			}
			
			result.setError(error);
			result.setErrorMsg(jObj.optString("errormsg"));
			
		} catch (Throwable e) {
			e.printStackTrace();
			result.setError(-1);
			result.setErrorMsg(TaxiApp.getInstance().getString(R.string.unknown_request_error));
			result.setThrowable(e);
		}
		
		return result;
	}
	
	public void finishBookByTaxi(final Long bookId,final String vCode,final LoadCallback<Result<Object[]>> callback){
		AsyncUtil.goAsync(new Callable<Result<Object[]>>() {
			
			@Override
			public Result<Object[]> call() throws Exception {
				return finishBookByTaxiRemote(bookId,vCode);
			}
		}, callback);
	}
	
	/**
	 * Same request and update pattern as finishBookByTaxiRemote, but sends the driver id and the
	 * caller's current bookFlags instead of a code.
	 */
	private Result<Object[]> finishBookComfirmByTaxiRemote(final Long bookId,final Long bookFlags){
		Result<Object[]> result = new Result<Object[]>();
		try {
			JSONObject param = new JSONObject();
			param.put("action", "scheduleAction");
			param.put("method", "finishBookComfirmByTaxi");
			param.put("bookId", bookId);
			param.put("taxiId",TaxiState.Driver.id);
			param.put("bookFlags",bookFlags);
			
			ETLog.d(TAG, "finishBookComfirmByTaxi:req:" + param.toString());
			JSONObject jObj = TcpClient.sendAction(TaxiState.Driver.id,param);
			ETLog.d(TAG, "finishBookComfirmByTaxi:res:" + jObj.toString());
			
			int error = jObj.getInt("error");
			if(error ==0){
			
				int newBookState = jObj.optInt("bookState");
				long newBookFlag = jObj.optLong("bookFlags");
				
				BookBean book = getById(bookId);
				if(book != null){
					book.setBookState(newBookState);
					book.setBookFlags(newBookFlag);
				}
				
				BookBean savedBook = load(bookId);
				if(savedBook != null){
					savedBook.setBookState(newBookState);
					savedBook.setBookFlags(newBookFlag);
					update(savedBook);
				}
			
				Object[] data = {newBookState,newBookFlag};
				result.setData(data);
			}
			
			result.setError(error);
			result.setErrorMsg(jObj.optString("errormsg"));
			
		} catch (Throwable e) {
			e.printStackTrace();
			result.setError(-1);
			result.setErrorMsg(TaxiApp.getInstance().getString(R.string.unknown_request_error));
			result.setThrowable(e);
		}
		
		return result;
	}
	
	public void finishBookComfirmByTaxi(final Long bookId,final Long bookFlags,final LoadCallback<Result<Object[]>> callback){
		AsyncUtil.goAsync(new Callable<Result<Object[]>>() {
			
			@Override
			public Result<Object[]> call() throws Exception {
				return finishBookComfirmByTaxiRemote(bookId,bookFlags);
			}
		}, callback);
	}
	
	/**
	 * Same request and update pattern, sending the cancel reason; the cancelled book stays in
	 * whichever cache group it was in, with only its state and flags changed.
	 */
	private Result<Object[]> cancelBookByTaxiRemote(final Long bookId,final Integer reason){
		Result<Object[]> result = new Result<Object[]>();
		try {
			JSONObject param = new JSONObject();
			param.put("action", "scheduleAction");
			param.put("method", "cancelBookByTaxi");
			param.put("bookId", bookId);
			param.put("reason",reason);
			
			ETLog.d(TAG, "cancelBookByTaxi:req:" + param.toString());
			JSONObject jObj = TcpClient.sendAction(TaxiState.Driver.id,param);
			ETLog.d(TAG, "cancelBookByTaxi:res:" + jObj.toString());
			
			int error = jObj.getInt("error");
			if(error ==0){
			
				int newBookState = jObj.optInt("bookState");
				long newBookFlag = jObj.optLong("bookFlags");
				
				BookBean book = getById(bookId);
				if(book != null){
					book.setBookState(newBookState);
					book.setBookFlags(newBookFlag);
				}
				
				BookBean savedBook = load(bookId);
				if(savedBook != null){
					savedBook.setBookState(newBookState);
					savedBook.setBookFlags(newBookFlag);
					update(savedBook);
				}
			
				Object[] data = {newBookState,newBookFlag};
				result.setData(data);
			}
			
			result.setError(error);
			result.setErrorMsg(jObj.optString("errormsg"));
			
		} catch (Throwable e) {
			e.printStackTrace();
			result.setError(-1);
			result.setErrorMsg(TaxiApp.getInstance().getString(R.string.unknown_request_error));
			result.setThrowable(e);
		}
		
		return result;
	}
	
	public void cancelBookByTaxi(final Long bookId,final Integer reason,final LoadCallback<Result<Object[]>> callback){
		AsyncUtil.goAsync(new Callable<Result<Object[]>>() {
			
			@Override
			public Result<Object[]> call() throws Exception {
				return cancelBookByTaxiRemote(bookId,reason);
			}
		}, callback);
	}
	
	/**
	 * Fetches the list of action timestamps for a booking. The server error and message are set
	 * before parsing, so a parse failure replaces them with -1 and the generic message. Data stays
	 * null whenever the error is not 0.
	 */
	private Result<List<ActionTime>> getBookActionTimeListRemote(final Long bookId){
		Result<List<ActionTime>> result = new Result<List<ActionTime>>();
		try {
			JSONObject param = new JSONObject();
			param.put("action", "proxyAction");
			param.put("method", "query");
			param.put("op", "getBookActionTimeList");
			param.put("bookId", bookId);

			ETLog.d(TAG, "getBookActionTimeListRemote:req:" + param.toString());
			JSONObject jObj = TcpClient.sendAction(TaxiState.Driver.id,param);
			ETLog.d(TAG, "getBookActionTimeListRemote:res:" + jObj.toString());
			
			int error = jObj.getInt("error");
			result.setError(error);
			result.setErrorMsg(jObj.optString("errormsg"));
			if(error ==0){
				Type type = new TypeToken<List<ActionTime>>() {
				}.getType();
				List<ActionTime> times = gson.fromJson(
						jObj.getString("datas"), type);
				result.setData(times);
			}
			
		} catch (Throwable e) {
			e.printStackTrace();
			result.setError(-1);
			result.setErrorMsg(TaxiApp.getInstance().getString(R.string.unknown_request_error));
			result.setThrowable(e);
		}
		
		return result;
	}

	public void getBookActionTimeList(final Long bookId,final LoadCallback<Result<List<ActionTime>> > callback){
		AsyncUtil.goAsync(new Callable<Result<List<ActionTime>>>() {
			
			@Override
			public Result<List<ActionTime>> call() throws Exception {
				return getBookActionTimeListRemote(bookId);
			}
		}, callback);
	}
	
	/**
	 * Fetches the evaluations left on a booking and drops entries with no suggester id before
	 * returning them. A missing or null "datas" value ends in the catch, so the result reports -1.
	 */
	private Result<List<BookEvaluate>> getSuggestByBookIdRemote(final Long bookId){
		Result<List<BookEvaluate>> result = new Result<List<BookEvaluate>>();
		try {
			JSONObject param = new JSONObject();
			param.put("action", "proxyAction");
			param.put("method", "query");
			param.put("op", "getSuggestByBookId");
			param.put("bookId", bookId);
			
			ETLog.d(TAG, "getSuggestByBookIdRemote:req:" + param.toString());
			JSONObject jObj = TcpClient.sendAction(TaxiState.Driver.id,param);
			ETLog.d(TAG, "getSuggestByBookIdRemote:res:" + jObj.toString());
			
			int error = jObj.getInt("error");
			result.setError(error);
			result.setErrorMsg(jObj.optString("errormsg"));
			if(error ==0){
				Type type = new TypeToken<List<BookEvaluate>>() {
				}.getType();
				List<BookEvaluate> evaluates = gson.fromJson(
						jObj.getString("datas"), type);
				valiateEvaluate(evaluates);
				result.setData(evaluates);
			}
			
		} catch (Throwable e) {
			e.printStackTrace();
			result.setError(-1);
			result.setErrorMsg(TaxiApp.getInstance().getString(R.string.unknown_request_error));
			result.setThrowable(e);
		}
		
		return result;
	}
	
	/**
	 * Removes entries in place through the iterator, so the same list object is what gets
	 * returned; a null list throws here.
	 */
	private void valiateEvaluate(List<BookEvaluate> es){
		Iterator<BookEvaluate> itr = es.iterator();
		while(itr.hasNext()){
			BookEvaluate e = itr.next();
			if(e.getSuggesterId() == null){
				itr.remove();
			}
		}
	}
	
	public void getSuggestByBookId(final Long bookId,final LoadCallback<Result<List<BookEvaluate>> > callback){
		AsyncUtil.goAsync(new Callable<Result<List<BookEvaluate>>>() {
			
			@Override
			public Result<List<BookEvaluate>> call() throws Exception {
				return getSuggestByBookIdRemote(bookId);
			}
		}, callback);
	}
	
	/**
	 * Submits the driver's evaluation of a passenger for one booking and reports only the server's
	 * error code and message; data is never set. It blocks on the network, so the overload below
	 * is the form to call when the caller must not wait.
	 */
	public Result<Boolean> suggestByBookId(final String content,final Long passengerId,final int evaluate,final Long bookId) {
		Result<Boolean> result = new Result<Boolean>();
		try {
			JSONObject param = new JSONObject();
			param.put("action", "proxyAction");
			param.put("method", "query");
			param.put("op", "suggestByBookId");
			param.put("cityId", TaxiState.Driver.cityId);
			param.put("content", content);
			param.put("evaluate", evaluate);
			param.put("_USER_ID", passengerId);
			param.put("_SUGGESTER_ID", TaxiState.Driver.id);
			param.put("type", 7);
			param.put("bookId", bookId);

			ETLog.d(TAG, "suggestByBookId:req:" + param.toString());
			JSONObject jObj = TcpClient.sendAction(TaxiState.Driver.id,param);
			ETLog.d(TAG, "suggestByBookId:res:" + jObj.toString());

			int error = jObj.getInt("error");
			result.setError(error);
			result.setErrorMsg(jObj.optString("errormsg"));

		} catch (Throwable e) {
			e.printStackTrace();
			result.setError(-1);
			result.setErrorMsg(TaxiApp.getInstance().getString(
					R.string.unknown_request_error));
			result.setThrowable(e);
		}

		return result;
	}
	
	public void suggestByBookId(final String content,final Long passengerId,final int evaluate,final Long bookId,final LoadCallback<Result<Boolean> > callback){
		AsyncUtil.goAsync(new Callable<Result<Boolean>>() {
			
			@Override
			public Result<Boolean> call() {
				return suggestByBookId(content,passengerId,evaluate,bookId);
			}
		}, callback);
	}
	
	/**
	 * Orders books by ascending distance from the point given at construction, using
	 * Util.getDistance on each book's start longitude and latitude; distances are recomputed on
	 * every comparison.
	 */
	private static class ComparatorNeer implements Comparator<BookBean> {
		private Integer lng;
		private Integer lat;

		public ComparatorNeer(Integer lng, Integer lat) {
			this.lng = lng;
			this.lat = lat;
		}

		@Override
		public int compare(BookBean object1, BookBean object2) {
			double distance1 = Util.getDistance(object1.getStartLongitude(),
					object1.getStartLatitude(), lng, lat);
			double distance2 = Util.getDistance(object2.getStartLongitude(),
					object2.getStartLatitude(), lng, lat);

			return Double.compare(distance1, distance2);
		}
	}

	/**
	 * Earliest use time first. A book with no use time compares equal to any other, so where it
	 * ends up depends on its neighbours in the list.
	 */
	private static class ComparatorUseTime implements Comparator<BookBean> {

		@Override
		public int compare(BookBean object1, BookBean object2) {
			if (object1.getUseTime() == null || object2.getUseTime() == null) {
				return 0;
			} else {
				return Long.compare(object1.getUseTime().getTime(), object2
						.getUseTime().getTime());
			}
		}
	}

	/**
	 * Longest forecast distance first: for forecasts 5 and 8, compare returns 8 - 5 = 3, so the
	 * book with 8 sorts ahead. A null distance on either side compares as equal.
	 */
	private static class ComparatorDistance implements Comparator<BookBean> {

		@Override
		public int compare(BookBean object1, BookBean object2) {
			if (object1.getForecastDistance() == null
					|| object2.getForecastDistance() == null) {
				return 0;
			} else {
				return object2.getForecastDistance()
						- object1.getForecastDistance();
			}
		}
	}

	/**
	 * Highest price first, by the same subtraction as ComparatorDistance; a null price on either
	 * side compares as equal.
	 */
	private static class ComparatorEarnst implements Comparator<BookBean> {

		@Override
		public int compare(BookBean object1, BookBean object2) {
			if (object1.getPrice() == null || object2.getPrice() == null) {
				return 0;
			} else {
				return object2.getPrice() - object1.getPrice();
			}
		}
	}

	
	/**
	 * Most recent reply time first, since the arguments are compared in reverse; a missing reply
	 * time compares as equal.
	 */
	private static class ComparatorReplyTime implements Comparator<BookBean> {

		@Override
		public int compare(BookBean object1, BookBean object2) {
			if (object1.getReplyTime() == null
					|| object2.getReplyTime() == null) {
				return 0;
			} else {
				return Long.compare(object2.getReplyTime().getTime(), object1
						.getReplyTime().getTime());
			}
		}
	}

	

}
