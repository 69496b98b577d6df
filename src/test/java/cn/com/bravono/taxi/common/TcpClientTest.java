package cn.com.bravono.taxi.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TcpClientTest {
	private ServerSocket server;
	private final ExecutorService pool = Executors.newSingleThreadExecutor();

	@Before
	public void setUp() throws Exception {
		server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Config.SERVER_IP = "127.0.0.1";
		Config.SERVER_TCP_PORT = server.getLocalPort();
	}

	@After
	public void tearDown() throws Exception {
		server.close();
		pool.shutdownNow();
	}

	/** 接一个请求, 返回请求的 magic, msgId, id, length 与报文体; 回复 magic + reply (后面多写几个字节) */
	private Future<Object[]> serveOnce(final int magic, final byte[] reply) {
		return pool.submit(new Callable<Object[]>() {
			public Object[] call() throws Exception {
				Socket s = server.accept();
				try {
					DataInputStream in = new DataInputStream(s.getInputStream());
					Object[] req = { in.readInt(), in.readInt(), in.readLong(), in.readInt(), null };
					byte[] body = new byte[(Integer) req[3]];
					in.readFully(body);
					req[4] = new String(body, "UTF-8");
					DataOutputStream out = new DataOutputStream(s.getOutputStream());
					out.writeInt(magic);
					out.writeInt(Const.TCP_ACTION);
					out.writeLong(0);
					out.writeInt(reply.length);
					out.write(reply);
					out.write("}}}".getBytes("UTF-8"));
					out.flush();
					return req;
				} finally {
					s.close();
				}
			}
		});
	}

	@Test
	public void framesRequestAndReadsReplyByLength() throws Exception {
		char[] pad = new char[20000];
		Arrays.fill(pad, '单');
		JSONObject reply = new JSONObject().put("error", 0).put("errormsg", "接单成功").put("pad", new String(pad));
		Future<Object[]> seen = serveOnce(HeadBean.MAGIC, reply.toString().getBytes("UTF-8"));

		JSONObject req = new JSONObject().put("action", "scheduleAction").put("replyerName", "张师傅");
		JSONObject res = TcpClient.sendAction(42L, req);

		Object[] head = seen.get();
		assertEquals(553648128, head[0]);
		assertEquals(Const.TCP_ACTION, head[1]);
		assertEquals(42L, head[2]);
		assertEquals(req.toString().getBytes("UTF-8").length, head[3]);
		assertEquals("张师傅", new JSONObject((String) head[4]).getString("replyerName"));
		assertEquals("接单成功", res.getString("errormsg"));
		assertEquals(20000, res.getString("pad").length());
	}

	@Test
	public void rejectsReplyWithWrongMagic() throws Exception {
		serveOnce(0x12345678, "{\"error\":0}".getBytes("UTF-8"));
		try {
			TcpClient.sendAction(1L, new JSONObject().put("action", "utilAction"));
			fail("wrong magic accepted");
		} catch (Exception e) {
			assertEquals("获取数据头错误", e.getMessage());
		}
	}
}
