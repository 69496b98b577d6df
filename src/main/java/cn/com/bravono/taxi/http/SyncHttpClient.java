/*
 * Sends a URL-encoded form POST and blocks until the whole response has been read.
 */
package cn.com.bravono.taxi.http;

import android.util.Log;

import cn.com.bravono.taxi.util.HttpConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;

/**
 * 同步 HTTP 请求: 在调用线程上阻塞, 成功返回响应内容, 失败返回 onRequestFailed 的结果
 */
public class SyncHttpClient {
	private static final String TAG = "SyncHttpClient";

	/**
	 * Only status 200 returns the body; any other status goes to onRequestFailed with the body
	 * read so far, and any exception with null content. The client's connection manager is shut
	 * down when the call ends, whichever way it ends.
	 */
	public String post(String url, RequestParams params) {
		HttpClient client = HttpConnection.getHttpClient();
		try {
			HttpPost post = new HttpPost(url);
			post.setEntity(new UrlEncodedFormEntity(params.params, "UTF-8"));
			HttpResponse response = client.execute(post);
			int status = response.getStatusLine().getStatusCode();
			// The body is read before the status check so an error response can pass its content
			// to onRequestFailed; a response without an entity gives null.
			String content = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), "UTF-8");
			if (status == 200) {
				return content;
			}
			return onRequestFailed(new HttpResponseException(status, response.getStatusLine().getReasonPhrase()), content);
		} catch (Throwable e) {
			Log.e(TAG, "post " + url, e);
			return onRequestFailed(e, null);
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * By default every failure maps to null; a subclass can override this to give the caller
	 * another value.
	 */
	public String onRequestFailed(Throwable error, String content) {
		return null;
	}
}
