/*
 * Fetches the current driver's messages from the server a page at a time and marks messages read,
 * mirroring both into the local store. Both public methods return at once and do their network
 * work in a Callable handed to AsyncUtil.goAsync together with the caller's LoadCallback. Requests
 * are JSON objects sent through TcpClient.sendAction under the driver id from TaxiState; a
 * non-zero "error" field becomes an ETException carrying "errormsg".
 */
package cn.com.bravono.taxi.datas;

import cn.com.bravono.taxi.TaxiState;
import cn.com.bravono.taxi.bean.MsgBean;
import cn.com.bravono.taxi.common.ETException;
import cn.com.bravono.taxi.common.LoadCallback;
import cn.com.bravono.taxi.common.TcpClient;
import cn.com.bravono.taxi.util.AsyncUtil;
import cn.com.bravono.taxi.util.ETLog;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import org.json.JSONObject;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * 消息中心: 从服务器分页取消息 (存入本地库), 标记已读
 */
public class MsgData extends BaseData<MsgBean> {
	private static final String TAG = "MsgData";
	private static final int PAGE_COUNT = 10;
	/**
	 * Shared Gson with DateAdapter registered for Date and its subclasses, so date fields in the
	 * server JSON parse into Date values.
	 */
	private static Gson gson = new GsonBuilder().registerTypeHierarchyAdapter(Date.class, new DateAdapter()).create();

	/**
	 * Blocking; runs inside the async Callables. start is the number of messages already loaded,
	 * so start 20 asks for the ten messages after the first twenty.
	 */
	private List<MsgBean> getMsgListRemote(int start) throws Exception {
		JSONObject param = new JSONObject();
		param.put("action", "proxyAction");
		param.put("method", "query");
		param.put("op", "getMsgListByTaxiId");
		param.put("cityId", TaxiState.Driver.cityId);
		param.put("taxiId", TaxiState.Driver.id);
		param.put("startId", start);
		param.put("count", PAGE_COUNT);
		ETLog.d(TAG, "getMsgListRemote:req:" + param.toString());
		JSONObject jObj = TcpClient.sendAction(TaxiState.Driver.id, param);
		ETLog.d(TAG, "getMsgListRemote:res:" + jObj);
		if (jObj.getInt("error") != 0) {
			throw new ETException(jObj.getString("errormsg"));
		}
		Type type = new TypeToken<List<MsgBean>>() {
		}.getType();
		// "datas" must hold a JSON array; a missing key throws before anything is stored.
		List<MsgBean> result = gson.fromJson(jObj.getString("datas"), type);
		// The page is saved before it is returned, so the local table holds every fetched message,
		// and a refetched id replaces its stored row.
		insertOrReplace(result);
		return result;
	}

	/**
	 * @param start 已加载的条数
	 * @param refresh true 为重新加载第一页
	 */
	public void getMsgList(final int start, final boolean refresh, LoadCallback<List<MsgBean>> callback) {
		AsyncUtil.goAsync(new Callable<List<MsgBean>>() {
			@Override
			public List<MsgBean> call() throws Exception {
				// refresh ignores start and asks from 0, which gives the first page again.
				return getMsgListRemote(refresh ? 0 : start);
			}
		}, callback);
	}

	public void makeRead(final Long msgId, LoadCallback<Boolean> callback) {
		AsyncUtil.goAsync(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				JSONObject param = new JSONObject();
				param.put("action", "proxyAction");
				param.put("method", "execute");
				param.put("op", "makeMsgRead");
				param.put("taxiId", TaxiState.Driver.id);
				param.put("msgId", msgId);
				JSONObject jObj = TcpClient.sendAction(TaxiState.Driver.id, param);
				if (jObj.getInt("error") != 0) {
					throw new ETException(jObj.getString("errormsg"));
				}
				// The local copy is changed only after the server accepts; a message not stored
				// locally is skipped and the call still reports true.
				MsgBean msg = load(msgId);
				if (msg != null) {
					msg.setRead(true);
					update(msg);
				}
				return true;
			}
		}, callback);
	}
}
