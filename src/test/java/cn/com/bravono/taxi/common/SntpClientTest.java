package cn.com.bravono.taxi.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Test;

/** 本机 UDP 123 端口上的 NTP 应答 (需要能绑定 123 端口, CI 以 root 运行) */
public class SntpClientTest {
	private static final long SKEW = 3600000L;

	@Test
	public void takesTimeFromServerAnswer() throws Exception {
		final DatagramSocket server = new DatagramSocket(123, InetAddress.getLoopbackAddress());
		final int[] requestMode = { -1 };
		Thread answer = new Thread() {
			public void run() {
				try {
					DatagramPacket p = new DatagramPacket(new byte[48], 48);
					server.receive(p);
					byte[] req = p.getData();
					requestMode[0] = req[0] & 0x7;
					byte[] res = new byte[48];
					res[0] = (byte) (4 << 3 | 4); // 版本 4, 服务器模式
					res[1] = 2; // stratum
					System.arraycopy(req, 40, res, 24, 8); // originate = 客户端的 transmit
					long now = System.currentTimeMillis() + SKEW;
					putTimestamp(res, 32, now);
					putTimestamp(res, 40, now);
					server.send(new DatagramPacket(res, 48, p.getSocketAddress()));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		answer.start();
		try {
			SntpClient client = new SntpClient();
			assertTrue(client.requestTime("127.0.0.1", 5000));
			answer.join();
			assertEquals(3, requestMode[0]);
			assertEquals(System.currentTimeMillis() + SKEW, client.getNtpTime(), 1000);
		} finally {
			server.close();
		}
	}

	private static void putTimestamp(byte[] buf, int offset, long ms) {
		long seconds = ms / 1000 + 2208988800L;
		long fraction = (ms % 1000) * 0x100000000L / 1000;
		for (int i = 0; i < 4; i++) {
			buf[offset + i] = (byte) (seconds >> (24 - 8 * i));
			buf[offset + 4 + i] = (byte) (fraction >> (24 - 8 * i));
		}
	}
}
