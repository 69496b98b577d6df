/*
 * Issues HTTP GET requests on a background thread through AsyncUtil and passes the UTF-8 body of a
 * 200 response to a CallbackListener on the main thread. Each request builds its own HttpClient,
 * with 30-second timeouts, the http scheme only and no connection reuse, and shuts its connection
 * manager down afterwards. Non-200 statuses and other failures are only logged, and the listener
 * is not called for them.
 */
package cn.com.bravono.taxi.util;

import android.util.Log;

import cn.com.bravono.taxi.common.LoadCallback;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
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

	/**
	 * 只注册 http: 宿主里 android-all 自带的 org.apache.http.conn.ssl 旧类与 httpclient 4.5 的 SSL 工厂冲突
	 */
	public static HttpClient getHttpClient() {
		RequestConfig config = RequestConfig.custom().setConnectTimeout(TIMEOUT)
				.setConnectionRequestTimeout(TIMEOUT).setSocketTimeout(TIMEOUT).build();
		// Only the http scheme is registered, so an https URL fails inside execute and ends up in
		// the error log.
		Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory> create()
				.register("http", PlainConnectionSocketFactory.getSocketFactory()).build();
		return HttpClientBuilder.create().setConnectionManager(new BasicHttpClientConnectionManager(registry))
				.setConnectionReuseStrategy(NoConnectionReuseStrategy.INSTANCE)
				.setDefaultRequestConfig(config).build();
	}

	public void get(final String url, final CallbackListener listener) {
		AsyncUtil.goAsync(new Callable<String>() {
			@Override
			public String call() throws Exception {
				HttpClient client = getHttpClient();
				try {
					HttpResponse response = client.execute(new HttpGet(url));
					int status = response.getStatusLine().getStatusCode();
					// Any status other than 200, including other 2xx codes, becomes an exception
					// and takes the error path.
					if (status != 200) {
						throw new HttpResponseException(status, url);
					}
					return EntityUtils.toString(response.getEntity(), "UTF-8");
				} finally {
					// Runs even when execute or the status check throws, so the connection is
					// released either way.
					client.getConnectionManager().shutdown();
				}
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
