/*
 * Holds form fields as name-value pairs; SyncHttpClient reads the package-visible list and
 * URL-encodes it as UTF-8, and the constructor adds one pair.
 */
package cn.com.bravono.taxi.http;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * 表单参数 (application/x-www-form-urlencoded)
 */
public class RequestParams {
	final List<NameValuePair> params = new ArrayList<NameValuePair>();

	public RequestParams(String key, String value) {
		params.add(new BasicNameValuePair(key, value));
	}
}
