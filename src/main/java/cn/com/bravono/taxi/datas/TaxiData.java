/*
 * Builds JSON "proxyAction" requests about a taxi, sends each through TcpClient.sendAction keyed
 * by a taxi id, and turns the replies into beans with Gson. Every reply's "error" field decides
 * success, and "datas" holds the payload as a JSON array. Driver.id and Driver.cityId are read
 * from shared static state at call time, so they must be set before any call that uses them.
 * Blocking methods do the network work, and overloads taking a LoadCallback run them through
 * AsyncUtil instead.
 */
package cn.com.bravono.taxi.datas;

import cn.com.bravono.taxi.R;
import cn.com.bravono.taxi.TaxiState.Driver;
import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.bean.TaxiBean;
import cn.com.bravono.taxi.bean.UserComment;
import cn.com.bravono.taxi.bean.UserProfile;
import cn.com.bravono.taxi.common.ETException;
import cn.com.bravono.taxi.common.LoadCallback;
import cn.com.bravono.taxi.common.Result;
import cn.com.bravono.taxi.common.TcpClient;
import cn.com.bravono.taxi.util.AsyncUtil;
import cn.com.bravono.taxi.util.ETLog;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaxiData {

	private static final String TAG = "TaxiData";
	public static final String CACHE_EVALUATE = "evaluate";
	/**
	 * Shared Gson with DateAdapter registered for Date and its subclasses, used by getStatByTaxiId
	 * and getTaxiInfo; getUserComments builds its own.
	 */
	private static Gson gson = new GsonBuilder().registerTypeHierarchyAdapter(
				Date.class, new DateAdapter()).create();
	
	/**
	 * Never throws: any failure (network, missing key, parse) becomes error -1 with a localized
	 * message and the throwable. On a nonzero server error the data stays unset but error and
	 * errormsg are copied from the reply.
	 */
	private Result<UserProfile> getStatByTaxiId() {
		Result<UserProfile> result = new Result<UserProfile>();
		try {
			JSONObject param = new JSONObject();
			param.put("action", "proxyAction");
			param.put("method", "query");
			param.put("cityId", Driver.cityId);
			param.put("taxiId", Driver.id);
			param.put("op", "getStatByTaxiId");

			ETLog.d(TAG, "getStatByTaxiId:req:" + param.toString());
			JSONObject jObj = TcpClient.sendAction(Driver.id, param);
			ETLog.d(TAG, "getStatByTaxiId:res:" + jObj);

			int error = jObj.getInt("error");
			if (error == 0) {
				JSONArray arr = jObj.getJSONArray("datas");
				// Only the first element of "datas" is parsed; an empty array throws here and is
				// reported through the catch as error -1.
				UserProfile user = gson.fromJson(arr.getString(0), UserProfile.class);
				result.setData(user);
			}
			result.setError(error);
			// optString yields an empty string when "errormsg" is absent, so a successful reply
			// without it does not fail.
			result.setErrorMsg(jObj.optString("errormsg"));
		} catch (Throwable e) {
			e.printStackTrace();
			result.setError(-1);
			result.setErrorMsg(TaxiApp.getInstance().getString(R.string.unknown_request_error));
			result.setThrowable(e);
		}
		return result;
	}

	/**
	 * 获取车辆统计信息
	 */
	public void getStatByTaxiId(LoadCallback<Result<UserProfile>> callback) {
		Callable<Result<UserProfile>> task = new Callable<Result<UserProfile>>() {
			@Override
			public Result<UserProfile> call() throws Exception {
				return getStatByTaxiId();
			}

		};
		// Runs on AsyncUtil's pool; failures reach the callback inside the Result rather than as
		// exceptions.
		AsyncUtil.goAsyncInPool(task, callback);
	}

	/**
	 * 司机评价列表的获取，失败时返回空列表
	 */
	public List<UserComment> getUserComments(int startId,  String order){
		// Stays null on any failure, which the finally block turns into an empty list.
		List<UserComment> result = null;
		try{

			JSONObject param = new JSONObject();
			param.put("action", "proxyAction");
			param.put("method", "query");
			param.put("cityId", Driver.cityId);
			param.put("objectId", Driver.id);
			param.put("type", 7);
			param.put("op", "getEvaluateList");
			param.put("orderName", "_ID");
			param.put("startId", startId);
			param.put("order", order);
			ETLog.d(TAG, "getUserComment:req:" + param.toString());
			JSONObject jObj = TcpClient.sendAction(Driver.id, param);
			ETLog.d(TAG, "getUserComment:res:" + jObj);
			// A nonzero error is thrown only to reach the catch, so callers cannot tell a server
			// error from having no comments.
			if (jObj.getInt("error") != 0)
				throw new ETException(jObj.getString("errormsg"));
			// This local Gson maps only @Expose fields of UserComment and has no DateAdapter.
			Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
                    .create();
            Type type = new TypeToken<List<UserComment>>() {
            }.getType();
            result = gson.fromJson(jObj.getString("datas"), type);
		} catch (Throwable e) {
			e.printStackTrace();
		}finally{
				// Returning from finally discards anything thrown in the try, so the method always
				// returns a list.
				if(result!=null){
					return result;
				}else{
					return new ArrayList<UserComment>();
				}
		}
	}
	
	/**
	 * Sends an "execute" request filed against the current driver; the wrappers use type 5 for app
	 * feedback and 50 for a passenger complaint. Returns true on error 0, otherwise throws
	 * ETException; JSON and network failures also propagate.
	 */
	public boolean suggest(String content, int type, Long userId,
			int evaluate, Long bookId) throws Exception {
		JSONObject param = new JSONObject();
		param.put("action", "proxyAction");
		param.put("method", "execute");
		param.put("op", "suggest");
		param.put("objectId", Driver.id);
		param.put("_SUGGESTER_ID", Driver.id);
		param.put("_USER_ID",userId);
		param.put("evaluate", evaluate);
		param.put("cityId", Driver.cityId);
		param.put("content", content);
		param.put("type", type);
		// org.json's put with a null value removes the key, so a null bookId sends no _BOOK_ID.
		param.put("_BOOK_ID", bookId);

		ETLog.d(TAG, "suggest:req:" + param.toString());
		JSONObject jObj = TcpClient.sendAction(Driver.id, param);
		ETLog.d(TAG, "suggest:res:" + jObj.toString());
		if (jObj.getInt("error") != 0)
			throw new ETException(jObj.getString("errormsg"));
		return true;
	}
	
	/*
	 * 建议
	 */
	public boolean suggestApp(String content) throws Exception {
		// App feedback has no passenger or rating, so userId and evaluate are sent as 0.
		return suggest(content, 5,0L, 0,null);
	}
	
	/*
	 * 投诉乘客
	 */	
	public boolean complaints(String content, Long passengerId, Long bookId) throws Exception {
		return suggest(content, 50, passengerId,0,bookId);
	}
	
	public void complaints(final String content, final Long passengerId,
			final Long bookId, LoadCallback<Boolean> callback) {
		AsyncUtil.goAsync(new Callable<Boolean>() {

			@Override
			public Boolean call() throws Exception {
				return complaints(content,passengerId,bookId);
			}
			
		}, callback);
	}
	
	/**
	 * Synchronized on this instance, so concurrent calls on one TaxiData run one at a time. Uses
	 * the given id as both taxiId and the sendAction key and sends no cityId; returns null when
	 * "datas" is empty.
	 */
	public synchronized TaxiBean getTaxiInfo(final Long id) throws Exception {
		TaxiBean result = null;
		JSONObject param = new JSONObject();
		param.put("action", "proxyAction");
		param.put("method", "query");
		param.put("op", "getTaxiInfo");
		param.put("taxiId", id);
		ETLog.d(TAG, "getTaxiInfo:req:" + param.toString());
		JSONObject jObj = TcpClient.sendAction(id, param);
		ETLog.d(TAG, "getTaxiInfo:res:" + jObj.toString());
		if (jObj.getInt("error") != 0)
			throw new ETException(jObj.getString("errormsg"));
		// TypeToken of a non-generic class gives the same type as TaxiBean.class.
		Type type = new TypeToken<TaxiBean>() {
		}.getType();
		JSONArray arr = jObj.getJSONArray("datas");
		if (arr.length() > 0) {
			result = gson.fromJson(arr.getString(0), type);
		}
		return result;
	}
	
	public void getTaxiInfo(final Long id, LoadCallback<TaxiBean> callback) {
		AsyncUtil.goAsync(new Callable<TaxiBean>() {

			@Override
			public TaxiBean call() throws Exception {
				return getTaxiInfo(id);
			}
		}, callback);
	}

}
