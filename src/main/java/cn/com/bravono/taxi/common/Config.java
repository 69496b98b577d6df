/*
 * Static holder for server addresses and the build mode. recreate derives the http base and the
 * three info page URLs from WEB_SERVER_IP, so it runs at class load and must be called again
 * whenever WEB_SERVER_IP changes.
 */
package cn.com.bravono.taxi.common;

/**
 * 运行模式与服务器地址. 开发/测试模式下 TaxiApp.initConfig 用 "config" 配置覆盖地址后调用 recreate()
 */
public class Config {
	private static final int MODE_DEV = 0;
	private static final int MODE_TEST = 1;
	private static final int MODE_RELEASE = 2;
	private static final int MODE = MODE_TEST;

	public static String SERVER_IP = "127.0.0.1";
	public static int SERVER_TCP_PORT = 9090;
	public static int SERVER_UDP_PORT = 9091;
	/** 网页/账户服务器, 主机[:端口] */
	public static String WEB_SERVER_IP = "127.0.0.1:8080";

	public static String HTTP_SERVER_IP;
	public static String MORE_ABOUT;
	public static String MORE_CHEATS;
	public static String MORE_HONORS;

	public static String BAIDU_KEY = "";

	static {
		recreate();
	}

	/** 重新生成由服务器地址得出的配置 */
	public static void recreate() {
		// No trailing slash is added, so each page path begins with a slash.
		HTTP_SERVER_IP = "http://" + WEB_SERVER_IP;
		MORE_ABOUT = HTTP_SERVER_IP + "/more/about.html";
		MORE_CHEATS = HTTP_SERVER_IP + "/more/cheats.html";
		MORE_HONORS = HTTP_SERVER_IP + "/more/honors.html";
	}

	public static boolean isDev() {
		return MODE == MODE_DEV;
	}

	public static boolean isTest() {
		return MODE == MODE_TEST;
	}

	public static boolean isRelease() {
		return MODE == MODE_RELEASE;
	}
}
