/*
 * Checks SyncHttpClient.post against a local JDK HttpServer bound to a free port. A 200 reply
 * returns the body, while a 500 reply and a refused connection both go through the overridden
 * onRequestFailed, whose arguments are kept in fields for the asserts.
 */
package cn.com.bravono.taxi.http;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SyncHttpClientTest {
	Throwable failure;
	String failedContent;

	SyncHttpClient client = new SyncHttpClient() {
		@Override
		public String onRequestFailed(Throwable error, String content) {
			failure = error;
			failedContent = content;
			return "failed";
		}
	};

	@Test
	public void postReturnsBodyOrOnRequestFailed() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				// The \A delimiter makes the whole body one token, which is then URL-decoded so
				// the echo shows the params as sent, e.g. params={"a":"中"}.
				String form = URLDecoder.decode(new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A").next(), "UTF-8");
				byte[] body = ("echo " + form).getBytes("UTF-8");
				// Only paths ending in /do get 200; /missing gets 500 with the same echo body,
				// which failedContent must then hold.
				ex.sendResponseHeaders(ex.getRequestURI().getPath().endsWith("/do") ? 200 : 500, body.length);
				OutputStream os = ex.getResponseBody();
				os.write(body);
				os.close();
			}
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			assertEquals("echo params={\"a\":\"中\"}", client.post(base + "/YdAccount/do", new RequestParams("params", "{\"a\":\"中\"}")));
			assertNull(failure);

			assertEquals("failed", client.post(base + "/missing", new RequestParams("params", "{}")));
			assertEquals("echo params={}", failedContent);
		} finally {
			server.stop(0);
		}

		// Binding to port 0 and closing at once leaves a port with nothing listening, so the post
		// cannot connect; failedContent being null afterwards shows the callback ran again with no
		// content.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		assertEquals("failed", client.post("http://127.0.0.1:" + closed.getLocalPort() + "/YdAccount/do", new RequestParams("params", "{}")));
		assertNotNull(failure);
		assertNull(failedContent);
	}
}
