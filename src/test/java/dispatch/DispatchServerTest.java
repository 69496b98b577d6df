/*
 * Runs the app's TcpClient, UdpChannelService and an account HTTP call against a DispatchServer
 * started anew for each test. The server's TCP, UDP and HTTP ports are given as 0 and read back
 * after start. Setup points Config at those ports and calls recreate before any client call. The
 * tests check that an order accepted by one taxi is refused to a second taxi, and that a new order
 * reaches the UDP channel of a taxi that reported itself on duty. They also check that refreshing
 * a just-submitted prepaid-card recharge reports it as invalid.
 */
package dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import cn.com.bravono.taxi.common.Config;
import cn.com.bravono.taxi.common.Const;
import cn.com.bravono.taxi.common.HeadBean;
import cn.com.bravono.taxi.common.SendMsgBean;
import cn.com.bravono.taxi.common.SocketUtil;
import cn.com.bravono.taxi.common.TcpClient;
import cn.com.bravono.taxi.service.UdpChannelService;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's TCP client, UDP channel and account HTTP call against the dispatch server stand-in. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = Application.class)
public class DispatchServerTest {
	private DispatchServer server;

	@Before
	public void startServer() throws Exception {
		server = new DispatchServer(0, 0, 0, -1, -1);
		server.start();
		Config.SERVER_IP = "127.0.0.1";
		// The real ports are known only after start, so Config is set here and not before.
		Config.SERVER_TCP_PORT = server.getTcpPort();
		Config.SERVER_UDP_PORT = server.getUdpPort();
		Config.WEB_SERVER_IP = "127.0.0.1:" + server.getHttpPort();
		Config.recreate();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void anOrderIsAcceptedOnce() throws Exception {
		// An order created with no parameters still gets a bookId.
		Object bookId = server.createOrder(new HashMap<String, String>()).get("bookId");
		JSONObject accept = new JSONObject().put("action", "scheduleAction").put("method", "handleBook")
				.put("bookId", bookId).put("taxiId", 7L).put("replyerId", 7L).put("replyerType", 1);
		JSONObject first = TcpClient.sendAction(7L, accept);
		assertEquals(0, first.getInt("error"));
		// The first taxi to accept gets error 0 and book state 5.
		assertEquals(5, first.getInt("bookState"));

		// put changes the same JSONObject, so only the taxi and replier ids differ from the first
		// request. The second taxi gets error 2, which says the order was taken by another driver.
		JSONObject again = TcpClient.sendAction(8L, accept.put("taxiId", 8L).put("replyerId", 8L));
		assertEquals(2, again.getInt("error"));
		assertEquals("该订单已被其他司机抢走", again.getString("errormsg"));
	}

	@Test
	public void aNewOrderIsPushedToTheChannelOfAnOnDutyTaxi() throws Exception {
		// The listener runs on the channel's own thread; the blocking queue hands its bodies to
		// the test thread, which waits in poll.
		final BlockingQueue<String> pushes = new LinkedBlockingQueue<String>();
		UdpChannelService channel = new UdpChannelService();
		channel.regMsgHandleListener(Const.UDP_BOOK_STATE_CHANGED, new UdpChannelService.MsgHandleListener() {
			public void handle(HeadBean head, byte[] body) {
				pushes.add(new String(body));
			}
		});
		channel.start(7L);
		ByteArrayOutputStream up = new ByteArrayOutputStream();
		for (int v : new int[] { 87600000, 43800000, 255, 0, 1 }) { // lng, lat, 255, on duty, city 1
			up.write(SocketUtil.toHH(v));
		}
		channel.sendMessage(new SendMsgBean(Const.UDP_LOCATION_UP, up.toByteArray()));

		Map<String, String> order = new HashMap<String, String>();
		order.put("cityId", "1");
		order.put("timeout", "20000");
		Map<String, Object> created;
		long until = System.currentTimeMillis() + 5000;
		// Each attempt creates a new order. Earlier attempts pushed to no one, so the only push
		// should belong to the last order, whose bookId is compared below.
		do { // the location datagram may still be on its way
			created = server.createOrder(order);
		} while (((List<?>) created.get("pushed")).isEmpty() && System.currentTimeMillis() < until);

		String push = pushes.poll(5, TimeUnit.SECONDS);
		channel.stop();
		assertNotNull(push);
		JSONObject json = new JSONObject(push);
		assertEquals("SCHEDULING", json.getString("state"));
		assertEquals(((Number) created.get("bookId")).longValue(), json.getLong("bookId"));
		// The timeout sent as the string 20000 comes back as a number in the push.
		assertEquals(20000L, json.getLong("timeout"));
	}

	@Test
	public void aPrepaidCardRechargeIsUnpaidByDefault() throws Exception {
		JSONObject submit = account(new JSONObject().put("action", "accountAction").put("method", "rechargeSubmit")
				.put("uId", 7L).put("fee", 30).put("uType", 1).put("pMode", 3).put("sn", "123456789012345")
				.put("password", "1234"));
		String rechargeId = submit.getJSONObject("datas").getString("rechargeId");
		JSONObject refresh = account(new JSONObject().put("action", "accountAction").put("method", "rechargeRefresh")
				.put("rechargeId", rechargeId));
		// A recharge that has just been submitted is not paid, and refreshing it answers invalid.
		assertEquals("invalid", refresh.getString("datas"));
	}

	private static JSONObject account(JSONObject params) throws Exception {
		// HTTP_SERVER_IP was rebuilt by recreate from the WEB_SERVER_IP set in the setup.
		HttpURLConnection c = (HttpURLConnection) new URL(Config.HTTP_SERVER_IP + "/YdAccount/do").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = c.getOutputStream();
		// The JSON goes as one URL-encoded form field named params.
		out.write(("params=" + URLEncoder.encode(params.toString(), "UTF-8")).getBytes("UTF-8"));
		out.close();
		// The \A delimiter matches only at the start of input, so next() returns the whole
		// response body.
		Scanner in = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
		return new JSONObject(in.next());
	}
}
