package cn.com.bravono.taxi.util;

import android.util.Log;

import cn.com.bravono.taxi.common.LoadCallback;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

import java.util.concurrent.Callable;

/**
 * 异步 GET, 结果在UI线程交给 CallbackListener
 */
public class HttpConnection {
	private static final String TAG = "HttpConnection";
	private static final int TIMEOUT = 30000;

	public interface CallbackListener {
		void callBack(String result);
	}

	public static HttpClient getHttpClient() {
		RequestConfig config = RequestConfig.custom().setConnectTimeout(TIMEOUT)
				.setConnectionRequestTimeout(TIMEOUT).setSocketTimeout(TIMEOUT).build();
		return HttpClientBuilder.create().setDefaultRequestConfig(config).build();
	}

	public void get(final String url, final CallbackListener listener) {
		AsyncUtil.goAsync(new Callable<String>() {
			@Override
			public String call() throws Exception {
				HttpResponse response = getHttpClient().execute(new HttpGet(url));
				int status = response.getStatusLine().getStatusCode();
				if (status != 200) {
					throw new HttpResponseException(status, url);
				}
				return EntityUtils.toString(response.getEntity(), "UTF-8");
			}
		}, new LoadCallback<String>() {
			@Override
			public void handle(String result) {
				listener.callBack(result);
			}

			@Override
			public void error(Throwable e) {
				Log.e(TAG, "get " + url, e);
			}
		});
	}
}
