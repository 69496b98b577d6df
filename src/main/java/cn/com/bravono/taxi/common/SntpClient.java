package cn.com.bravono.taxi.common;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * SNTP 客户端 (RFC 4330), 向主机的 UDP 123 端口查询时间
 */
public class SntpClient {
	private static final int NTP_PORT = 123;
	private static final int PACKET_SIZE = 48;
	private static final int MODE_CLIENT = 3;
	private static final int MODE_SERVER = 4;
	private static final int MODE_BROADCAST = 5;
	private static final int VERSION = 4;
	/** 1900-01-01 到 1970-01-01 的秒数 */
	private static final long OFFSET_1900_TO_1970 = 2208988800L;

	private long ntpTime;

	/**
	 * @param timeout 毫秒
	 * @return 成功取得时间
	 */
	public boolean requestTime(String host, int timeout) {
		DatagramSocket socket = null;
		try {
			InetAddress address = InetAddress.getByName(host);
			socket = new DatagramSocket();
			socket.connect(address, NTP_PORT);
			socket.setSoTimeout(timeout);
			byte[] buf = new byte[PACKET_SIZE];
			buf[0] = (byte) (VERSION << 3 | MODE_CLIENT);

			long requestTime = System.currentTimeMillis();
			long requestTicks = System.nanoTime();
			writeTimestamp(buf, 40, requestTime);
			socket.send(new DatagramPacket(buf, buf.length));

			DatagramPacket response = new DatagramPacket(new byte[PACKET_SIZE], PACKET_SIZE);
			socket.receive(response);
			long responseTime = requestTime + (System.nanoTime() - requestTicks) / 1000000;
			byte[] res = response.getData();

			int leap = (res[0] >> 6) & 0x3;
			int mode = res[0] & 0x7;
			int stratum = res[1] & 0xff;
			long originateTime = readTimestamp(res, 24);
			long receiveTime = readTimestamp(res, 32);
			long transmitTime = readTimestamp(res, 40);
			if (response.getLength() < PACKET_SIZE || leap == 3
					|| (mode != MODE_SERVER && mode != MODE_BROADCAST)
					|| stratum == 0 || stratum > 15 || transmitTime == 0
					|| (mode == MODE_SERVER && originateTime != readTimestamp(buf, 40))) {
				return false;
			}
			// 本地时钟偏差 ((T2 - T1) + (T3 - T4)) / 2
			long clockOffset = ((receiveTime - requestTime) + (transmitTime - responseTime)) / 2;
			ntpTime = responseTime + clockOffset;
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (socket != null) {
				socket.close();
			}
		}
	}

	/** 取得时的 NTP 时间 (毫秒, 1970 起) */
	public long getNtpTime() {
		return ntpTime;
	}

	/** NTP 时间戳 (1900 起的秒 + 2^-32 秒) 转为 1970 起的毫秒 */
	private static long readTimestamp(byte[] buf, int offset) {
		long seconds = readUnsigned32(buf, offset);
		long fraction = readUnsigned32(buf, offset + 4);
		if (seconds == 0 && fraction == 0) {
			return 0;
		}
		return (seconds - OFFSET_1900_TO_1970) * 1000 + fraction * 1000 / 0x100000000L;
	}

	private static long readUnsigned32(byte[] buf, int offset) {
		return ((buf[offset] & 0xffL) << 24) | ((buf[offset + 1] & 0xffL) << 16)
				| ((buf[offset + 2] & 0xffL) << 8) | (buf[offset + 3] & 0xffL);
	}

	private static void writeTimestamp(byte[] buf, int offset, long time) {
		long seconds = time / 1000 + OFFSET_1900_TO_1970;
		long fraction = (time % 1000) * 0x100000000L / 1000;
		for (int i = 3; i >= 0; i--, seconds >>= 8, fraction >>= 8) {
			buf[offset + i] = (byte) seconds;
			buf[offset + 4 + i] = (byte) fraction;
		}
	}
}
