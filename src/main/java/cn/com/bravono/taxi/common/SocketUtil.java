package cn.com.bravono.taxi.common;

public class SocketUtil {

	/** int 转 4 字节, 高字节在前 */
	public static byte[] toHH(int n) {
		return new byte[] { (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n };
	}
}
