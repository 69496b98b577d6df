/*
 * Fetches a driver's paged account log and the list of activities from the account service, and
 * runs a two-step prepaid-card recharge with polling and a timeout. Every request posts a single
 * form field "params", which holds a JSON object naming an action and a method, to
 * Config.HTTP_SERVER_IP plus "/YdAccount/do". The public list and activity methods hand a private
 * blocking call to AsyncUtil.goAsync together with the caller's LoadCallback. prepaidCardRecharge
 * starts two threads that each hold a reference to the other. The recharge thread submits the
 * card, polls its status and then interrupts the timer, while the timer interrupts the recharge
 * thread if its delay runs out first.
 */
package cn.com.bravono.taxi.datas;

import android.util.Log;

import cn.com.bravono.taxi.R;
import cn.com.bravono.taxi.TaxiState;
import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.bean.MyAccount;
import cn.com.bravono.taxi.bean.MyAccountMoney;
import cn.com.bravono.taxi.bean.MyAccountPoint;
import cn.com.bravono.taxi.bean.MyAccountScore;
import cn.com.bravono.taxi.common.Config;
import cn.com.bravono.taxi.common.ETException;
import cn.com.bravono.taxi.common.LoadCallback;
import cn.com.bravono.taxi.common.Result;
import cn.com.bravono.taxi.http.RequestParams;
import cn.com.bravono.taxi.http.SyncHttpClient;
import cn.com.bravono.taxi.util.AsyncUtil;
import cn.com.bravono.taxi.util.ETLog;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class AcountData {

    private static final String TAG = "AcountData";
    /**
     * A single static instance is shared by all callers; DateAdapter lets the date fields of log
     * entries arrive either as epoch milliseconds or as formatted strings.
     */
    private static Gson gson = new GsonBuilder().registerTypeHierarchyAdapter(Date.class, new DateAdapter()).create();

    /**
     * These values are sent as acctType, and they also choose which MyAccount subclass the log is
     * parsed into.
     */
    public static final int TYPE_MONEY = 1;
    public static final int TYPE_POINT = 2;
    public static final int TYPE_SCORE = 3;

    /**
     * @param type
     *            type:账户类型 1 金钱账户 2 积分账户 3 信用账户
     */
    private AccountTotle getMyAccountListRemote(int type, String startDate, String endDate, int pageNo) throws Exception {
        // Each call asks for one page of at most ten entries; pageNo and both dates are forwarded
        // exactly as the caller gives them.
        JSONObject req = new JSONObject();
        req.put("action", "accountAction");
        req.put("method", "findAcctLog");
        req.put("uId", TaxiState.Driver.id);
        req.put("uType", 1);// 用户类型：1 司机 2 乘客
        req.put("acctType", type);// 账户类型 1.金钱 2.点券 3.信用
        req.put("page", pageNo);
        req.put("count", 10);
        req.put("startDate", startDate);
        req.put("endDate", endDate);
        ETLog.d(TAG, "getMyAccountListRemote:req:" + req.toString());
        SyncHttpClient httpClient = new SyncHttpClient() {
            @Override
            public String onRequestFailed(Throwable error, String content) {
                return null;
            }
        };
        JSONObject jObj = new JSONObject(httpClient.post(Config.HTTP_SERVER_IP + "/YdAccount/do", new RequestParams("params", req.toString())));
        ETLog.d(TAG, "getMyAccountListRemote:res:" + jObj);
        // Only "error" equal to 0 counts as success; any other value throws the server's errormsg
        // as an ETException, and no list is built.
        if (jObj.getInt("error") == 0) {
            // The element class follows the type: 1 gives MyAccountMoney, 2 gives MyAccountPoint,
            // and every other value, 3 included, gives MyAccountScore.
            Type datatype;
            if (type == TYPE_MONEY) {
                datatype = new TypeToken<List<MyAccountMoney>>() {
                }.getType();
            } else if (type == TYPE_POINT) {
                datatype = new TypeToken<List<MyAccountPoint>>() {
                }.getType();
            } else {
                datatype = new TypeToken<List<MyAccountScore>>() {
                }.getType();
            }
            List<MyAccount> acountList;
            AccountTotle mAccountTotle;
            // Parsing and building the total run while holding this instance's monitor, which is
            // the same lock the synchronized recharge methods take.
            synchronized (this) {
                acountList = gson.fromJson(jObj.getJSONObject("datas").getString("logs"), datatype);
                // datas.money is kept as the server's string and is paired with the parsed log
                // entries.
                mAccountTotle = new AccountTotle(jObj.getJSONObject("datas").getString("money"), acountList);
            }
            // The entries are sorted newest first with ComparatorTime; a null or empty list is
            // left as it is.
            if (acountList != null && !acountList.isEmpty())
                Collections.sort(acountList, new ComparatorTime());
            return mAccountTotle;
        }else {
            throw new ETException(jObj.getString("errormsg"));
        }
    }


    /**
     * @param type
     *            type:账户类型 1 金钱账户 2 点券账户 3 信用账户
     */
    public void getMyAccountList(final int type, final String startDate, final String endDate, final int pageNo,
            LoadCallback<AccountTotle> callback) {
        // The parameters are final so that the anonymous Callable can capture them, and the
        // blocking request is handed to AsyncUtil.goAsync together with the callback.
        AsyncUtil.goAsync(new Callable<AccountTotle>() {
            @Override
            public AccountTotle call() throws Exception {
                return getMyAccountListRemote(type, startDate, endDate, pageNo);
            }
        }, callback);
    }




    /**
     * This method does not throw. On error 0 the "datas" array is copied in order into a String
     * array. On any other error code the server's code and errormsg are stored (an empty message
     * if the field is absent) and no data is set. Any exception, including a parse failure, sets
     * error -1 with the localized unknown-error message and attaches the throwable.
     */
    private Result<String[]> findActivityRemote() {
        Result<String[]> result = new Result<String[]>();
        try {
            JSONObject req = new JSONObject();
            req.put("action", "accountAction");
            req.put("method", "findActivity");
            ETLog.d(TAG, "findActivityRemote:req:" + req.toString());
            SyncHttpClient httpClient = new SyncHttpClient() {
                @Override
                public String onRequestFailed(Throwable error, String content) {
                    return null;
                }
            };
            JSONObject jObj = new JSONObject(httpClient.post(Config.HTTP_SERVER_IP + "/YdAccount/do", new RequestParams("params", req.toString())));
            ETLog.d(TAG, "findActivityRemote:res:" + jObj);
            int error = jObj.getInt("error");
            result.setError(error);
            result.setErrorMsg(jObj.optString("errormsg"));
            if (error == 0) {
                JSONArray jArr = jObj.getJSONArray("datas");
                String[] data = new String[jArr.length()];
                for (int i = 0; i < jArr.length(); i++) {
                    data[i] = jArr.getString(i);
                }
                result.setData(data);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            result.setError(-1);
            result.setErrorMsg(TaxiApp.getInstance().getString(R.string.unknown_request_error));
            result.setThrowable(e);
        }
        return result;
    }

    public void findActivity(LoadCallback<Result<String[]>> callback) {
        AsyncUtil.goAsync(new Callable<Result<String[]>>() {
            @Override
            public Result<String[]> call() throws Exception {
                return findActivityRemote();
            }
        }, callback);
    }

    /**
     * One recharge attempt: a single submit call, then up to ten status polls spaced three seconds
     * apart, with the outcome delivered to the callback from this thread.
     */
    private class PrepaidCardRechargeThread extends Thread {
        Thread brother;
        String number;
        String pwd;
        int fee;
        LoadCallback<PaymentStatus> callback;

        public void setBrother(Thread brother) {
            this.brother = brother;

        }

        public PrepaidCardRechargeThread(String number, String pwd, int fee, LoadCallback<PaymentStatus> callback) {
            super();
            this.number = number;
            this.pwd = pwd;
            this.fee = fee;
            this.callback = callback;
        }

        @Override
        public void run() {
            try {
                PaymentStatus status = null;
                String rechargeId = prepaidCardRechargeStep1(number, pwd, fee);
                // The loop keeps going only while the status is ready. If the status is ready ten
                // times, there are ten requests and ten sleeps of 3000 ms, about 30 s in total,
                // and ready is what gets reported. A null status from step 2 is not ready, so it
                // also ends the loop.
                for (int i = 0; i < 10; i++) {
                    ETLog.d(TAG, "prepaidCardRechargeStep2:tryRefreshCount:" + i);
                    status = prepaidCardRechargeStep2(rechargeId);
                    if (status != PaymentStatus.ready) {
                        break;
                    }
                    // An interrupt from the timer ends the poll here, or inside Thread.sleep,
                    // which throws InterruptedException; both paths reach the timeout error below.
                    if (isInterrupted()) {
                        throw new InterruptedException();
                    }
                    Thread.sleep(3000);
                }
                // Stops the timer once polling is over so that it cannot fire later; the timer
                // catches the interrupt and only logs it.
                if (brother != null) {
                    brother.interrupt();
                }
                // A null status, which means step 2 got no usable answer, is reported as failure.
                AsyncUtil.handle(callback, status == null ? PaymentStatus.failure : status);
            } catch (Throwable e) {
                e.printStackTrace();
                // An interrupt can only come from the timer, so it is reported as a network
                // timeout; anything else, such as the ETException from step 1 or an unknown status
                // name, is passed on unchanged.
                if (e instanceof InterruptedException) {
                    Log.d(TAG, "PrepaidCardRechargeThread is Interrupted");
                    AsyncUtil.error(callback, new ETException(TaxiApp.getInstance().getString(R.string.error_net_timeout)));
                } else {
                    AsyncUtil.error(callback, e);
                }
            } finally {
                // complete runs after either handle or error, and also when the error callback
                // itself throws.
                AsyncUtil.complete(callback);
            }
        }
    }

    /**
     * Sleeps for the given number of milliseconds and then interrupts its brother. If it is
     * interrupted while sleeping, because the recharge finished first, it logs the interrupt and
     * exits without touching the brother.
     */
    private class TimeoutThread extends Thread {
        Thread brother;
        long timeout;

        public TimeoutThread(long timeout) {
            super();
            this.timeout = timeout;
        }

        public void setBrother(Thread brother) {
            this.brother = brother;
        }

        @Override
        public void run() {
            try {
                Thread.sleep(timeout);
                if (brother != null) {
                    brother.interrupt();
                }
            } catch (InterruptedException e) {
                Log.d(TAG, "TimeoutThread is Interrupted");
                e.printStackTrace();
            }
        }

    }

    /**
     * The constant names must match the "datas" string returned by rechargeRefresh exactly,
     * because step 2 uses valueOf; an unknown name throws IllegalArgumentException, which the
     * recharge thread reports as an error.
     */
    public enum PaymentStatus {
        ready, // 初始状态
        timeout, // 超时
        invalid, // 无效
        success, // 成功
        failure; // 失败

    }

    /**
     * Orders entries by date in descending order, so the newest entry comes first.
     */
    public static class ComparatorTime implements Comparator<MyAccount> {

        @Override
        public int compare(MyAccount object1, MyAccount object2) {
            return object2.getDate().compareTo(object1.getDate());
        }

    }

    /**
     * Submits the card with payment mode 3 and returns the server's rechargeId. A non-200 status
     * throws HttpResponseException and a nonzero error throws ETException. Each call builds its
     * own client and shuts down its connection manager in the finally block.
     */
    public synchronized String prepaidCardRechargeStep1(String number, String pwd, int fee) throws Exception {
        String orderId = null;
        JSONObject req = new JSONObject();
        req.put("action", "accountAction");
        req.put("method", "rechargeSubmit");
        req.put("uId", TaxiState.Driver.id);
        req.put("fee", fee);
        req.put("uType", 1);// 用户类型：1司机2乘客
        req.put("pMode", 3);// 支付方式：3 充值卡
        req.put("sn", number);// 充值卡序列号
        req.put("password", pwd);// 充值密码
        List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
        httpParams.add(new BasicNameValuePair("params", req.toString()));
        HttpPost httppost = new HttpPost(Config.HTTP_SERVER_IP + "/YdAccount/do");
        ETLog.d(TAG, "prepaidCardRechargeStep1:req:" + httppost.getURI().toString());
        httppost.setEntity(new UrlEncodedFormEntity(httpParams, "UTF-8"));
        AbstractHttpClient httpclient = createHttpClient();
        try {
            HttpResponse response = httpclient.execute(httppost);

            if (response.getStatusLine().getStatusCode() == 200) {
                String res = EntityUtils.toString(response.getEntity());
                ETLog.d(TAG, "prepaidCardRechargeStep1:res:" + res);
                JSONObject jobj = new JSONObject(res);
                if (jobj.getInt("error") == 0) {
                    orderId = jobj.getJSONObject("datas").getString("rechargeId");
                } else {
                    throw new ETException(jobj.getString("errormsg"));
                }
            } else {
                throw new HttpResponseException(response.getStatusLine().getStatusCode(), "rechargeSubmit");
            }
        } finally {
            httpclient.getConnectionManager().shutdown();
        }

        return orderId;
    }

    /**
     * Unlike step 1, this method returns null instead of throwing when the HTTP status is not 200
     * or "error" is nonzero; only transport, JSON or valueOf failures throw.
     */
    public synchronized PaymentStatus prepaidCardRechargeStep2(String rechargeId) throws Exception {
        PaymentStatus status = null;
        JSONObject req = new JSONObject();
        req.put("action", "accountAction");
        req.put("method", "rechargeRefresh");
        req.put("rechargeId", rechargeId);// 充值ID
        List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
        httpParams.add(new BasicNameValuePair("params", req.toString()));
        HttpPost httppost = new HttpPost(Config.HTTP_SERVER_IP + "/YdAccount/do");
        ETLog.d(TAG, "prepaidCardRechargeStep2:req:" + httppost.getURI().toString() + ",params:" + req.toString());
        httppost.setEntity(new UrlEncodedFormEntity(httpParams, "UTF-8"));
        AbstractHttpClient httpclient = createHttpClient();
        try {
            HttpResponse response = httpclient.execute(httppost);

            if (response.getStatusLine().getStatusCode() == 200) {
                String res = EntityUtils.toString(response.getEntity());
                ETLog.d(TAG, "prepaidCardRechargeStep2:res:" + res);
                JSONObject jobj = new JSONObject(res);
                if (jobj.getInt("error") == 0) {
                    status = PaymentStatus.valueOf(jobj.getString("datas"));
                }
            }
        } finally {
            httpclient.getConnectionManager().shutdown();
        }

        return status;
    }

    /**
     * Both the connect timeout and the socket read timeout are 30000 ms, so one step can block for
     * up to about 30 s per phase, separately from the recharge timeout.
     */
    private AbstractHttpClient createHttpClient() {
        BasicHttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
        HttpConnectionParams.setSoTimeout(httpParameters, 30000);
        DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
        return httpclient;
    }

    /**
     * Each thread is given its brother before either one starts, so whichever finishes first can
     * interrupt the other. timeout is in milliseconds, because it goes to Thread.sleep. The method
     * returns at once, and the callback is invoked from the recharge thread.
     */
    public synchronized void prepaidCardRecharge(String number, String pwd, int fee, long timeout, LoadCallback<PaymentStatus> callback) {
        TimeoutThread timeoutThread = new TimeoutThread(timeout);
        PrepaidCardRechargeThread rechargeThread = new PrepaidCardRechargeThread(number, pwd, fee, callback);
        timeoutThread.setBrother(rechargeThread);
        rechargeThread.setBrother(timeoutThread);
        timeoutThread.start();
        rechargeThread.start();
    }

   

}
