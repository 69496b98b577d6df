/*
 * Stands in for the 易达打车 dispatch server, which cannot be had: a small in-memory server on
 * loopback that speaks the app's TCP frames, UDP channel and HTTP paths and answers each op from
 * its own state (taxis, orders with states, flags and action times, evaluations, messages, menus,
 * accounts). It also answers for the fixed hosts the app names, once -Djdk.net.hosts.file points
 * them here: the weather site (HTTP GET /data/<city_num>.html) and NTP (SNTP on UDP).
 * What passengers and other taxis do comes through the Java API below or POST /admin/<cmd>?k=v.
 *
 * Frames: HeadBean (magic, msgId, id, length; big-endian) + body.
 *  TCP: request body = UTF-8 JSON {action, method[, op], ...}; reply = header + UTF-8 JSON
 *       {error (0 = ok), errormsg, ...}, except utilAction/getSpeexFile (raw Speex bytes) and
 *       geoCodingAction/* (a plain string).
 *  UDP up (Const.UDP_LOCATION_UP, header id = taxi id): 5 ints lng E6, lat E6, 255, state (0 on duty), cityId.
 *  UDP down (pushes to the address the taxi last sent from; header id = taxi id, msgId, length),
 *  body = UTF-8 JSON:
 *   Const.UDP_BOOK_STATE_CHANGED: {"state":S,"bookId":n,...}; the notifier publishes EventBus topic
 *       "book_state_change_" + S + "_LOGIC" with the JSONObject:
 *       S = "SCHEDULING" new order: + "timeout" (ms), "replyTimeout" (ms)
 *       S = "CANCEL"     cancelled by the passenger: + "bookState", "bookFlags"
 *       S = "HANDLE"     taken by a taxi: + "bookState", "bookFlags", "replyerId"
 *   Const.UDP_MESSAGE: one message {"id","msgType" (1 system, 2 personal),"title","body","url",
 *       "createTime" (ms),"read"}, the same object as in getMsgListByTaxiId's datas.
 * Messages (datas.MsgData): proxyAction/query/getMsgListByTaxiId {taxiId, startId (offset), count
 * (default 10)} -> datas, newest first; proxyAction/execute/makeMsgRead {taxiId, msgId} -> error.
 */
package dispatch;

import cn.com.bravono.taxi.common.BookConst;
import cn.com.bravono.taxi.common.Const;
import cn.com.bravono.taxi.common.HeadBean;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.xiph.speex.OggSpeexWriter;
import org.xiph.speex.SpeexEncoder;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

public class DispatchServer {
	// driver-side flag bits finishBookComfirmByTaxi may set: 5 agree to end, 7 confirm aboard, 25 dispute
	static final long DRIVER_BITS = (1L << 5) | (1L << 7) | (1L << 25);
	// findAcctLog: the key of a log's amount, by acctType
	static final String[] VALUE_KEYS = { "", "money", "point", "score" };

	static class Taxi {
		long id;
		String cityId, cityName, phone, driverName, taxiNumber, taxiCompany, drivingPermit;
		boolean registered;
		SocketAddress addr;
		int state = 1, lng, lat, city, packets;
		long lastOnline;
		Map<String, Long> onlineMs = new TreeMap<String, Long>(); // yyyyMMdd -> ms on duty
		long[] balance = new long[4]; // by acctType: 1 money, 2 points (易币), 3 credit
		List<AcctLog> logs = new ArrayList<AcctLog>();
	}

	static class Order {
		long id, flags, useTime, replyTime, timeout, replyTimeout, passengerId;
		int cityId, state = 1, bookType, priceMode, price, points, forecastDistance, auto;
		int startLng, startLat, endLng, endLat;
		String startAddress, endAddress, passengerPhone, passengerName, onlinePayment, audioName, vCode;
		Long replyerId;
		String replyerName, replyerPhone, replyerCompany, replyerNumber;
		Integer replyerType, evaluate, taxiEvaluate;
		String evaluateContent, taxiEvaluateContent;
		Map<Integer, Long> actionTimes = new TreeMap<Integer, Long>(); // flag bit -> when it was set
		Set<Long> notified = new HashSet<Long>();
	}

	static class Evaluation {
		long id, suggesterId, userId, createDate;
		Long bookId;
		int type, evaluate;
		String content;
	}

	static class Msg {
		long id, createTime;
		Long taxiId; // null: every taxi
		int msgType;
		String title, body, url;
		Set<Long> readBy = new HashSet<Long>();
	}

	static class AcctLog {
		int acctType;
		long date, value;
		String desc;
	}

	private final Gson gson = new Gson();
	private final Random random = new Random();
	private long nextId = 1000;
	private final int[] ports; // tcp, udp, http, weather, ntp; -1 = off, 0 = any free port
	private ServerSocket tcp;
	private DatagramSocket udp, ntp;
	private HttpServer http, weather;

	final Map<Long, Taxi> taxis = new LinkedHashMap<Long, Taxi>();
	final Map<Long, Order> orders = new LinkedHashMap<Long, Order>();
	final List<Evaluation> suggestions = new ArrayList<Evaluation>();
	final List<Msg> messages = new ArrayList<Msg>();
	final List<Map<String, Object>> menus = new ArrayList<Map<String, Object>>();
	final List<String> activities = new ArrayList<String>();
	final List<String[]> cities = new ArrayList<String[]>(); // id, province, name, latE6, lngE6
	final Map<String, Map<String, String>> weathers = new HashMap<String, Map<String, String>>();
	final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>(); // path -> content, served at http://host:port/<path>
	final List<String[]> mms = new ArrayList<String[]>(); // phone, content
	final Map<Long, Object[]> recharges = new HashMap<Long, Object[]>(); // taxiId, fee, status
	private String rechargeResult = "invalid";
	private int updateVersion;
	private volatile long clockOffset; // ms the NTP answers are off the real time

	public DispatchServer(int tcpPort, int udpPort, int httpPort, int weatherPort, int ntpPort) {
		ports = new int[] { tcpPort, udpPort, httpPort, weatherPort, ntpPort };
	}

	/** Arguments: [tcp udp http weather ntp] ports (default 9090 9091 8080 80 123; -1 = off) [cities file]. */
	public static void main(String[] args) throws Exception {
		int[] p = { 9090, 9091, 8080, 80, 123 };
		for (int i = 0; i < Math.min(5, args.length); i++) {
			p[i] = Integer.parseInt(args[i]);
		}
		DispatchServer s = new DispatchServer(p[0], p[1], p[2], p[3], p[4]);
		String cityFile = args.length > 5 ? args[5] : "src/main/res/raw/city";
		if (new File(cityFile).exists()) {
			s.loadCities(cityFile);
		}
		s.start();
		System.out.println("dispatch server: tcp " + s.getTcpPort() + ", udp " + s.getUdpPort()
				+ ", http " + s.getHttpPort() + ", cities " + s.cities.size());
	}

	public void start() throws IOException {
		InetAddress lo = InetAddress.getLoopbackAddress();
		putFile("welcome.spx", speexTone());
		tcp = new ServerSocket(ports[0], 50, lo);
		udp = new DatagramSocket(new InetSocketAddress(lo, ports[1]));
		http = HttpServer.create(new InetSocketAddress(lo, ports[2]), 0);
		http.createContext("/YdAccount/do", x -> reply(x, json(account(body(x)))));
		http.createContext("/", x -> {
			byte[] b;
			synchronized (this) {
				b = files.get(x.getRequestURI().getPath().substring(1));
			}
			x.getResponseHeaders().set("Content-Type", "application/octet-stream");
			x.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : 0); // files stream out chunked, with no length
			OutputStream os = x.getResponseBody();
			os.write(b == null ? new byte[0] : b);
			os.close();
		});
		http.createContext("/upload", x -> reply(x, json(upload(body(x)))));
		http.createContext("/admin/", x -> reply(x, json(admin(x.getRequestURI().getPath().substring(7),
				query(x.getRequestURI().getRawQuery()), readAll(x.getRequestBody())))));
		http.createContext("/data/", this::weather);
		http.setExecutor(Executors.newCachedThreadPool(daemon()));
		http.start();
		if (ports[3] >= 0) {
			weather = HttpServer.create(new InetSocketAddress(lo, ports[3]), 0);
			weather.createContext("/data/", this::weather);
			weather.start();
		}
		if (ports[4] >= 0) {
			ntp = new DatagramSocket(new InetSocketAddress(lo, ports[4]));
			daemon().newThread(this::ntpLoop).start();
		}
		daemon().newThread(this::tcpLoop).start();
		daemon().newThread(this::udpLoop).start();
	}

	public void stop() {
		try {
			tcp.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		udp.close();
		http.stop(0);
		if (weather != null) {
			weather.stop(0);
		}
		if (ntp != null) {
			ntp.close();
		}
	}

	public int getTcpPort() {
		return tcp.getLocalPort();
	}

	public int getUdpPort() {
		return udp.getLocalPort();
	}

	public int getHttpPort() {
		return http.getAddress().getPort();
	}

	private static java.util.concurrent.ThreadFactory daemon() {
		return r -> {
			Thread t = new Thread(r, "dispatch");
			t.setDaemon(true);
			return t;
		};
	}

	// ---------------------------------------------------------------- TCP

	private void tcpLoop() {
		while (!tcp.isClosed()) {
			try {
				final Socket c = tcp.accept();
				daemon().newThread(() -> serve(c)).start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket c) {
		try {
			c.setSoTimeout(20000);
			DataInputStream in = new DataInputStream(c.getInputStream());
			byte[] h = new byte[HeadBean.size()];
			in.readFully(h);
			HeadBean head = HeadBean.parseHead(h);
			if (head.getMagic().intValue() != HeadBean.MAGIC) {
				return;
			}
			byte[] body = new byte[head.getLength()];
			in.readFully(body);
			Object r = action(head.getId(), JsonParser.parseString(new String(body, StandardCharsets.UTF_8))
					.getAsJsonObject(), "http://" + c.getLocalAddress().getHostAddress() + ":" + getHttpPort());
			byte[] out = r instanceof byte[] ? (byte[]) r
					: (r instanceof String ? (String) r : gson.toJson(r)).getBytes(StandardCharsets.UTF_8);
			HeadBean back = new HeadBean();
			back.setId(head.getId());
			back.setMsgId(head.getMsgId());
			back.setLength(out.length);
			OutputStream os = c.getOutputStream();
			os.write(back.toArrayBytes());
			os.write(out);
			os.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	synchronized Object action(Long headId, JsonObject q, String base) {
		String op = str(q, "action") + "/" + str(q, "method") + (q.has("op") ? "/" + str(q, "op") : "");
		long self = q.has("taxiId") ? num(q, "taxiId") : headId == null ? 0 : headId;
		switch (op) {
		case "scheduleAction/handleBook":
			return handleBook(q);
		case "scheduleAction/getBookListByReplyer": {
			List<Object> books = new ArrayList<Object>();
			for (Order o : orders.values()) {
				if (o.replyerId != null && o.replyerId == num(q, "replyerId") && (o.state == 5 || o.state == 6)) {
					books.add(book(o, true));
				}
			}
			return ok("books", books);
		}
		case "scheduleAction/getScheduleBook": {
			Order o = orders.get(num(q, "bookId"));
			if (o == null) {
				return fail(1, "订单不存在");
			}
			Map<String, Object> r = book(o, o.replyerId != null && o.replyerId == self);
			r.putAll(ok());
			return r;
		}
		case "scheduleAction/finishBookByTaxi":
		case "scheduleAction/finishBookComfirmByTaxi":
		case "scheduleAction/cancelBookByTaxi":
			return byTaxi(op.substring(15), headId, q);
		case "proxyAction/query/getHistoryBookListByTaxiId": {
			List<Order> mine = new ArrayList<Order>();
			for (Order o : orders.values()) {
				if (o.replyerId != null && o.replyerId == self) {
					mine.add(o);
				}
			}
			mine.sort((a, b) -> "desc".equals(str(q, "order")) ? Long.compare(b.useTime, a.useTime)
					: Long.compare(a.useTime, b.useTime));
			List<Object> page = new ArrayList<Object>();
			for (Order o : page(mine, (int) num(q, "startId"), 10)) {
				page.add(newBook(o));
			}
			return ok("datas", page);
		}
		case "proxyAction/query/getBookInfoByTaxi": {
			Order o = orders.get(num(q, "bookId"));
			return o == null ? fail(1, "订单不存在") : ok("datas", Arrays.asList(newBook(o)));
		}
		case "proxyAction/query/getBookActionTimeList": {
			Order o = orders.get(num(q, "bookId"));
			if (o == null) {
				return fail(1, "订单不存在");
			}
			List<Object> times = new ArrayList<Object>();
			for (Long t : o.actionTimes.values()) {
				times.add(map("_CREATE_TIME", t));
			}
			return ok("datas", times);
		}
		case "proxyAction/query/getSuggestByBookId":
		case "proxyAction/query/getEvaluateList": {
			List<Object> list = new ArrayList<Object>();
			boolean byBook = op.endsWith("getSuggestByBookId");
			for (Evaluation e : suggestions) {
				if (e.type == 7 && (byBook ? e.bookId != null && e.bookId == num(q, "bookId")
						: e.userId == num(q, "objectId"))) {
					list.add(map("_ID", e.id, "_SUGGESTER_ID", e.suggesterId, "_USER_ID", e.userId, "_BOOK_ID", e.bookId,
							"_EVALUATE", e.evaluate, "_CONTENT", e.content, "_CREATE_DATE",
							new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(e.createDate)));
				}
			}
			return ok("datas", byBook ? list : page(list, (int) num(q, "startId"), 10));
		}
		case "proxyAction/query/suggestByBookId":
		case "proxyAction/execute/suggest":
			return suggest(q, op.endsWith("suggestByBookId"));
		case "proxyAction/query/getMoreMenus":
			return ok("datas", menus);
		case "proxyAction/query/getStatByTaxiId":
			return ok("datas", Arrays.asList(stat(taxi(self))));
		case "proxyAction/query/getTaxiInfo": {
			Taxi t = taxis.get(self);
			List<Object> list = new ArrayList<Object>();
			if (t != null && t.registered) {
				list.add(map("_ID", t.id, "_CITY_ID", t.cityId, "_CITY_NAME", t.cityName, "_DRIVER_NAME", t.driverName,
						"_DRIVING_PERMIT", t.drivingPermit, "_PHONE", t.phone, "_TAXI_COMPANY", t.taxiCompany,
						"_TAXI_NUMBER", t.taxiNumber));
			}
			return ok("datas", list);
		}
		case "proxyAction/query/getWelcome": {
			byte[] b = files.get("welcome.spx");
			if (b == null) {
				return ok("datas", new ArrayList<Object>());
			}
			CRC32 crc = new CRC32();
			crc.update(b);
			return ok("datas", Arrays.asList(map("_MP3", base + "/welcome.spx",
					"_MP3_CRC", Long.toHexString(crc.getValue()))));
		}
		case "proxyAction/query/getLogUrl":
		case "proxyAction/query/getPictureUploadUrl":
			return ok("datas", Arrays.asList(map("url", base + "/upload")));
		case "proxyAction/query/getMsgListByTaxiId": {
			List<Object> list = new ArrayList<Object>();
			for (int i = messages.size() - 1; i >= 0; i--) {
				Msg m = messages.get(i);
				if (m.taxiId == null || m.taxiId == self) {
					list.add(msg(m, self));
				}
			}
			return ok("datas", page(list, (int) num(q, "startId"), q.has("count") ? (int) num(q, "count") : 10));
		}
		case "proxyAction/execute/makeMsgRead":
			for (Msg m : messages) {
				if (m.id == num(q, "msgId") && (m.taxiId == null || m.taxiId == self)) {
					m.readBy.add(self);
					return ok();
				}
			}
			return fail(1, "消息不存在");
		case "userAction/regTaxi": {
			Taxi t = taxi(num(q, "id"));
			if (t.registered) {
				return fail(1, "该准驾证号已注册，请直接登录");
			}
			t.registered = true;
			t.cityId = str(q, "cityId");
			t.cityName = str(q, "cityName");
			t.phone = str(q, "phone");
			t.driverName = str(q, "driverName");
			t.taxiNumber = str(q, "taxiNumber");
			t.taxiCompany = str(q, "taxiCompany");
			t.drivingPermit = str(q, "drivingPermit");
			return ok("taxiId", t.id);
		}
		case "utilAction/sendMms":
			if (str(q, "phone").isEmpty()) {
				return fail(1, "手机号码为空");
			}
			mms.add(new String[] { str(q, "phone"), str(q, "content") });
			return ok();
		case "utilAction/getSpeexFile": {
			byte[] b = files.get(str(q, "audioName"));
			return b == null ? new byte[0] : b;
		}
		case "versionAction/updateClient": {
			boolean newer = updateVersion > num(q, "version");
			return ok("datas", map("res", newer ? 1 : 0,
					"updateUrl", newer ? base + "/update-" + updateVersion + ".apk" : ""));
		}
		case "geoCodingAction/getCityByLocation":
		case "geoCodingAction/getAddressByLocation": {
			String[] c = nearestCity((int) num(q, "lat"), (int) num(q, "lng"));
			return c == null ? "" : op.endsWith("getCityByLocation") ? c[2] : c[1] + c[2];
		}
		default:
			return fail(99, "不支持的操作:" + op);
		}
	}

	private Object handleBook(JsonObject q) {
		Order o = orders.get(num(q, "bookId"));
		if (o == null) {
			return fail(1, "订单不存在");
		}
		if (o.state != 1) {
			return fail(2, o.state == 4 ? "乘客已取消该订单" : "该订单已被其他司机抢走");
		}
		Taxi t = taxi(num(q, "replyerId"));
		if (o.points < 0 && t.balance[2] + o.points < 0) {
			return fail(3, "易币不足，请充值");
		}
		o.replyerName = str(q, "replyerName");
		o.replyerPhone = str(q, "replyerPhone");
		o.replyerCompany = str(q, "replyerCompany");
		o.replyerNumber = str(q, "replyerNumber");
		o.replyerType = (int) num(q, "replyerType");
		take(o, t);
		return ok("bookState", o.state, "bookFlags", o.flags, "passengerPhone", o.passengerPhone, "auto", o.auto);
	}

	private void take(Order o, Taxi t) {
		o.state = 5;
		o.replyerId = t.id;
		o.replyTime = System.currentTimeMillis();
		flag(o, 2);
		if (o.points != 0) {
			log(t, 2, o.points, "订单" + o.id);
		}
		pushState(o, "HANDLE", t.id);
	}

	private Object byTaxi(String method, Long headId, JsonObject q) {
		Order o = orders.get(num(q, "bookId"));
		if (o == null || o.replyerId == null || headId == null || o.replyerId.longValue() != headId) {
			return fail(1, "订单不存在");
		}
		if (o.state != 5 && o.state != 6) {
			return fail(2, "订单已结束");
		}
		if (method.equals("finishBookByTaxi")) {
			if (!str(q, "vCode").equals(o.vCode)) {
				return fail(4, "验证码错误");
			}
			flag(o, 27);
			flag(o, 7);
			o.state = 7;
		} else if (method.equals("finishBookComfirmByTaxi")) {
			long bits = num(q, "bookFlags") & DRIVER_BITS & ~o.flags;
			for (int i = 0; i < 64; i++) {
				if ((bits >> i & 1) == 1) {
					flag(o, i);
				}
			}
			o.state = has(o, 25) ? 9 : has(o, 5) ? 8 : has(o, 7) ? 7 : o.state;
		} else {
			// cancelBookByTaxi: the passenger's breach (flag 17) or the driver's own reason (18)
			flag(o, num(q, "reason") == BookConst.CANCEL_REASON_PASSENDER_BREACH ? 17 : 18);
			o.state = 6;
		}
		return ok("bookState", o.state, "bookFlags", o.flags);
	}

	private Object suggest(JsonObject q, boolean evaluation) {
		if (str(q, "content").isEmpty() && !evaluation) {
			return fail(1, "内容不能为空");
		}
		Evaluation e = new Evaluation();
		e.id = nextId++;
		e.type = (int) num(q, "type");
		e.suggesterId = num(q, "_SUGGESTER_ID");
		e.userId = num(q, "_USER_ID");
		e.bookId = q.has("bookId") ? (Long) num(q, "bookId") : q.has("_BOOK_ID") ? (Long) num(q, "_BOOK_ID") : null;
		e.evaluate = (int) num(q, "evaluate");
		e.content = str(q, "content");
		e.createDate = System.currentTimeMillis();
		Order o = e.bookId == null ? null : orders.get(e.bookId);
		if (evaluation) {
			if (o == null || o.replyerId == null || o.replyerId != e.suggesterId) {
				return fail(1, "订单不存在");
			}
			if (o.taxiEvaluate != null) {
				return fail(2, "您已评价过该订单");
			}
			o.taxiEvaluate = e.evaluate;
			o.taxiEvaluateContent = e.content;
		}
		suggestions.add(e);
		return ok();
	}

	private Map<String, Object> stat(Taxi t) {
		int calls = 0, breaches = 0;
		for (Order o : orders.values()) {
			if (o.replyerId != null && o.replyerId == t.id) {
				calls++;
				breaches += has(o, 9) ? 1 : 0;
			}
		}
		String day = new SimpleDateFormat("yyyyMMdd").format(System.currentTimeMillis());
		long month = 0;
		for (Map.Entry<String, Long> e : t.onlineMs.entrySet()) {
			month += e.getKey().startsWith(day.substring(0, 6)) ? e.getValue() : 0;
		}
		Long today = t.onlineMs.get(day);
		return map("_YD_MONEY", "" + t.balance[2], "_CALL_NUMBER", "" + calls, "_BREACH_COUNT", "" + breaches,
				"_SCORE", "" + t.balance[3], "_RMB", "" + t.balance[1], "_ONLINE_MINUTE_OF_TODAY",
				today == null ? 0 : today / 60000, "_ONLINE_HOURS_OF_MONTH", month / 3600000,
				"_ONLINE_DAYS", t.onlineMs.size());
	}

	private Map<String, Object> book(Order o, boolean replyer) {
		Map<String, Object> m = map("id", o.id, "bookState", o.state, "bookFlags", o.flags,
				"bookType", o.bookType, "useTime", o.useTime, "priceMode", o.priceMode,
				"price", o.price, "points", o.points, "forecastDistance", o.forecastDistance,
				"startLongitude", o.startLng, "startLatitude", o.startLat, "endLongitude", o.endLng,
				"endLatitude", o.endLat, "startAddress", o.startAddress, "endAddress", o.endAddress,
				"passengerId", o.passengerId, "passengerName", o.passengerName, "onlinePayment", o.onlinePayment,
				"audioName", o.audioName, "evaluate", o.evaluate, "evaluateContent", o.evaluateContent,
				"taxiEvaluate", o.taxiEvaluate, "taxiEvaluateContent", o.taxiEvaluateContent);
		if (o.replyerId != null) {
			m.putAll(map("replyTime", o.replyTime, "replyerId", o.replyerId, "replyerName", o.replyerName,
					"replyerPhone", o.replyerPhone, "replyerType", o.replyerType));
		}
		if (replyer) {
			m.put("passengerPhone", o.passengerPhone);
		}
		return m;
	}

	/** The same order with the column-style keys of proxyAction replies (useTime -> _USE_TIME). */
	private Map<String, Object> newBook(Order o) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, Object> e : book(o, true).entrySet()) {
			m.put("_" + e.getKey().replaceAll("([A-Z])", "_$1").toUpperCase(), e.getValue());
		}
		return m;
	}

	private Map<String, Object> msg(Msg m, long taxiId) {
		return map("id", m.id, "msgType", m.msgType, "title", m.title, "body", m.body, "url", m.url,
				"createTime", m.createTime, "read", m.readBy.contains(taxiId));
	}

	// ---------------------------------------------------------------- HTTP

	synchronized Object account(Map<String, byte[]> form) {
		JsonObject q = JsonParser.parseString(text(form.get("params"))).getAsJsonObject();
		switch (str(q, "method")) {
		case "findAcctLog": {
			Taxi t = taxi(num(q, "uId"));
			int type = (int) num(q, "acctType");
			long from = day(str(q, "startDate")), to = day(str(q, "endDate")) + 86400000L;
			List<Object> logs = new ArrayList<Object>();
			for (int i = t.logs.size() - 1; i >= 0; i--) {
				AcctLog l = t.logs.get(i);
				if (l.acctType == type && l.date >= from && l.date < to) {
					logs.add(map("date", l.date, VALUE_KEYS[type], l.value, "desc", l.desc));
				}
			}
			int count = q.has("count") ? (int) num(q, "count") : 10;
			return ok("datas", map("logs", page(logs, ((int) num(q, "page") - 1) * count, count),
					"money", "" + t.balance[type]));
		}
		case "findActivity":
			return ok("datas", activities);
		case "rechargeSubmit": {
			if (str(q, "sn").isEmpty() || str(q, "password").isEmpty() || num(q, "fee") <= 0) {
				return fail(1, "充值卡号、密码或金额有误");
			}
			long id = nextId++;
			recharges.put(id, new Object[] { num(q, "uId"), num(q, "fee"), rechargeResult });
			if ("success".equals(rechargeResult)) {
				log(taxi(num(q, "uId")), 2, num(q, "fee"), "充值卡充值");
			}
			return ok("datas", map("rechargeId", "" + id));
		}
		case "rechargeRefresh": {
			Object[] r = recharges.get(num(q, "rechargeId"));
			return r == null ? fail(1, "充值记录不存在") : ok("datas", r[2]);
		}
		default:
			return fail(99, "不支持的操作:" + str(q, "method"));
		}
	}

	synchronized Object upload(Map<String, byte[]> form) {
		byte[] file = form.get("file");
		if (file == null) {
			return fail(1, "没有文件");
		}
		String name = "logs/" + (nextId++) + "-" + text(form.get("file.filename"));
		files.put(name, file);
		return ok("datas", map("name", name, "size", file.length));
	}

	private void weather(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath();
		Map<String, String> w;
		synchronized (this) {
			// Only the fields given to setWeather, plus date_y and week worked out from this
			// machine's clock, are answered, and an unknown city number gets 404 with no body. The
			// public weather site gives a fuller, fixed set of weatherinfo fields for each city.
			w = weathers.get(path.substring(6, path.length() - 5));
		}
		if (w == null) {
			send(x, 404, new byte[0], "text/html");
			return;
		}
		Map<String, Object> info = new LinkedHashMap<String, Object>(w);
		Calendar c = Calendar.getInstance();
		info.put("date_y", new SimpleDateFormat("yyyy年M月d日").format(c.getTime()));
		info.put("week", "星期" + "日一二三四五六".charAt(c.get(Calendar.DAY_OF_WEEK) - 1));
		send(x, 200, json(map("weatherinfo", info)), "text/html;charset=UTF-8");
	}

	// ---------------------------------------------------------------- UDP and NTP

	private void udpLoop() {
		byte[] buf = new byte[1024];
		while (!udp.isClosed()) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				udp.receive(p);
			} catch (IOException e) {
				return;
			}
			if (p.getLength() < HeadBean.size() + 20) {
				continue;
			}
			HeadBean head = HeadBean.parseHead(Arrays.copyOf(buf, HeadBean.size()));
			if (head.getMagic().intValue() == HeadBean.MAGIC && head.getMsgId().intValue() == Const.UDP_LOCATION_UP) {
				ByteBuffer b = ByteBuffer.wrap(buf, HeadBean.size(), 20);
				location(head.getId(), p.getSocketAddress(), b.getInt(), b.getInt(), b.getInt(), b.getInt(), b.getInt());
			}
		}
	}

	synchronized void location(long id, SocketAddress from, int lng, int lat, int flag, int state, int city) {
		Taxi t = taxi(id);
		t.addr = from;
		t.packets++;
		t.state = state;
		t.city = city;
		long now = System.currentTimeMillis();
		if (state == 0) {
			if (lng != 0 || lat != 0) {
				t.lng = lng;
				t.lat = lat;
			}
			if (t.lastOnline > 0 && now - t.lastOnline < 5 * 60000L) {
				String day = new SimpleDateFormat("yyyyMMdd").format(now);
				Long ms = t.onlineMs.get(day);
				t.onlineMs.put(day, (ms == null ? 0 : ms) + now - t.lastOnline);
			}
			t.lastOnline = now;
		} else {
			t.lastOnline = 0;
		}
	}

	private void ntpLoop() {
		byte[] buf = new byte[48];
		while (!ntp.isClosed()) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				ntp.receive(p);
				if (p.getLength() < 48) {
					continue;
				}
				ByteBuffer b = ByteBuffer.allocate(48);
				// Reply header: leap indicator 0, the request's version bits kept, and mode 4
				// (server), then stratum 1, the request's poll copied and precision -20 (about a
				// microsecond). A real server reports the stratum of its own sync; this one always
				// answers stratum 1.
				b.put((byte) ((buf[0] & 0x38) | 4)).put((byte) 1).put(buf[2]).put((byte) -20);
				// Root delay and root dispersion are always 0 here, and the reference id is always
				// "LOCL", whatever this machine's own clock sync is.
				b.putInt(0).putInt(0).put("LOCL".getBytes(StandardCharsets.US_ASCII));
				// The reference, receive and transmit times all come from this machine's clock
				// shifted by clockOffset, so a client measures an offset of about clockOffset. A
				// real server gives its own synced time, and its reference time is when its clock
				// was last set rather than the moment of the reply.
				long now = System.currentTimeMillis() + clockOffset;
				// The originate field echoes the request's transmit time (bytes 40 to 47) as SNTP
				// asks, so the client can pair the reply with its request and work out delay and
				// offset.
				b.putLong(ntpTime(now)).put(buf, 40, 8).putLong(ntpTime(now)).putLong(ntpTime(System.currentTimeMillis() + clockOffset));
				ntp.send(new DatagramPacket(b.array(), 48, p.getSocketAddress()));
			} catch (IOException e) {
				return;
			}
		}
	}

	private static long ntpTime(long ms) {
		return (ms / 1000 + 2208988800L) << 32 | ((ms % 1000) << 32) / 1000;
	}

	private void push(Taxi t, int msgId, Object body) {
		if (t.addr == null) {
			return;
		}
		byte[] b = json(body);
		HeadBean head = new HeadBean();
		head.setId(t.id);
		head.setMsgId(msgId);
		head.setLength(b.length);
		ByteBuffer packet = ByteBuffer.allocate(HeadBean.size() + b.length).put(head.toArrayBytes()).put(b);
		try {
			udp.send(new DatagramPacket(packet.array(), packet.capacity(), t.addr));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void pushState(Order o, String state, Long except) {
		for (Long id : o.notified) {
			if (!id.equals(except)) {
				push(taxis.get(id), Const.UDP_BOOK_STATE_CHANGED, map("state", state, "bookId", o.id,
						"bookState", o.state, "bookFlags", o.flags, "replyerId", o.replyerId));
			}
		}
	}

	// ---------------------------------------------------------------- passengers, other taxis, operators

	/**
	 * A passenger books a taxi; pushed to the on-duty taxis of its city (all cities if cityId is 0).
	 * Fields (all optional): cityId, startAddress, endAddress, startLng, startLat, endLng, endLat (E6),
	 * useTime (epoch ms; default now + inMinutes, default 10), bookType (-1 immediate), priceMode
	 * (0 add-on, 1 total), price (-1 metered), points (易币 the taxi gains, negative: pays), passengerId,
	 * passengerName, passengerPhone, onlinePayment ("true"), audioName (a file put with putFile), auto
	 * (0, 1 dial, 2 confirm then dial), vCode (the passenger's code; default 4 random digits), timeout
	 * (ms, default 30000), replyTimeout (ms, default 5000). Answers bookId, vCode and the taxis pushed.
	 */
	public synchronized Map<String, Object> createOrder(Map<String, String> p) {
		Order o = new Order();
		o.id = nextId++;
		o.cityId = (int) arg(p, "cityId", 0);
		o.useTime = arg(p, "useTime", System.currentTimeMillis() + arg(p, "inMinutes", 10) * 60000L);
		o.bookType = (int) arg(p, "bookType", -1);
		o.priceMode = (int) arg(p, "priceMode", 0);
		o.price = (int) arg(p, "price", 0);
		o.points = (int) arg(p, "points", 0);
		o.startLng = (int) arg(p, "startLng", 0);
		o.startLat = (int) arg(p, "startLat", 0);
		o.endLng = (int) arg(p, "endLng", 0);
		o.endLat = (int) arg(p, "endLat", 0);
		o.forecastDistance = o.endLat == 0 ? 0 : (int) distance(o.startLat, o.startLng, o.endLat, o.endLng);
		o.startAddress = p.get("startAddress");
		o.endAddress = p.get("endAddress");
		o.passengerId = arg(p, "passengerId", 0);
		o.passengerName = p.get("passengerName");
		o.passengerPhone = p.get("passengerPhone");
		o.onlinePayment = p.get("onlinePayment");
		o.audioName = p.get("audioName");
		o.auto = (int) arg(p, "auto", 0);
		o.vCode = p.containsKey("vCode") ? p.get("vCode") : String.format("%04d", random.nextInt(10000));
		o.timeout = arg(p, "timeout", 30000);
		o.replyTimeout = arg(p, "replyTimeout", 5000);
		flag(o, 0);
		orders.put(o.id, o);
		for (Taxi t : taxis.values()) {
			if (t.state == 0 && t.addr != null && (o.cityId == 0 || t.city == o.cityId)) {
				o.notified.add(t.id);
				push(t, Const.UDP_BOOK_STATE_CHANGED, map("state", "SCHEDULING", "bookId", o.id,
						"timeout", o.timeout, "replyTimeout", o.replyTimeout));
			}
		}
		return map("bookId", o.id, "vCode", o.vCode, "pushed", new ArrayList<Long>(o.notified));
	}

	/** The passenger cancels: a pending order ends (state 4); an accepted one waits on the driver (state 6). */
	public synchronized Object cancelOrder(long bookId, boolean driverDidNotCome) {
		Order o = orders.get(bookId);
		if (o == null || (o.state != 1 && o.state != 5)) {
			return fail(1, "订单不能取消");
		}
		flag(o, 1);
		flag(o, driverDidNotCome ? 9 : 10);
		o.state = o.state == 1 ? 4 : 6;
		if (o.replyerId != null) {
			o.notified.add(o.replyerId);
		}
		pushState(o, "CANCEL", null);
		return ok("bookState", o.state, "bookFlags", o.flags);
	}

	/** The passenger confirms being aboard (flag 8): the order waits on the driver's confirmation (state 6). */
	public synchronized Object confirmAboard(long bookId) {
		Order o = orders.get(bookId);
		if (o == null || o.state != 5) {
			return fail(1, "订单不能确认");
		}
		flag(o, 8);
		o.state = 6;
		return ok("bookState", o.state, "bookFlags", o.flags);
	}

	/** Another taxi takes the order. */
	public synchronized Object takeOrder(long bookId, long taxiId) {
		Order o = orders.get(bookId);
		if (o == null || o.state != 1) {
			return fail(2, "订单不可接");
		}
		take(o, taxi(taxiId));
		return ok("bookState", o.state, "bookFlags", o.flags);
	}

	/** The passenger evaluates the taxi of an order (10 bad, 100 good, 150 very good). */
	public synchronized Object evaluate(long bookId, int evaluate, String content) {
		Order o = orders.get(bookId);
		if (o == null || o.replyerId == null) {
			return fail(1, "订单不存在");
		}
		o.evaluate = evaluate;
		o.evaluateContent = content;
		Evaluation e = new Evaluation();
		e.id = nextId++;
		e.type = 7;
		e.bookId = bookId;
		e.suggesterId = o.passengerId;
		e.userId = o.replyerId;
		e.evaluate = evaluate;
		e.content = content;
		e.createDate = System.currentTimeMillis();
		suggestions.add(e);
		return ok();
	}

	/** A message (msgType 1 system, 2 personal) for one taxi, or every taxi when taxiId is null; pushed to those online. */
	public synchronized Map<String, Object> pushMessage(Long taxiId, int msgType, String title, String body, String url) {
		Msg m = new Msg();
		m.id = nextId++;
		m.taxiId = taxiId;
		m.msgType = msgType;
		m.title = title;
		m.body = body;
		m.url = url;
		m.createTime = System.currentTimeMillis();
		messages.add(m);
		for (Taxi t : taxis.values()) {
			if (taxiId == null || taxiId == t.id) {
				push(t, Const.UDP_MESSAGE, msg(m, t.id));
			}
		}
		return ok("msgId", m.id);
	}

	/**
	 * What the card billing answers for later rechargeSubmit calls: ready, timeout, invalid (default:
	 * unpaid), success, failure. Billing: only a test's own call sets it, there is no admin command.
	 */
	public synchronized void setRechargeResult(String result) {
		rechargeResult = result;
	}

	public synchronized void addMenu(String name, int actionType, String action, int seq) {
		menus.add(map("_ID", nextId++, "_SEQ", seq, "_NAME", name, "_ACTION_TYPE", actionType, "_ACTION", action,
				"_STATE", 0));
	}

	public synchronized void addActivity(String text) {
		activities.add(text);
	}

	/** Weather of a weather.com.cn city number: city, weather1, temp1, index48_d. */
	public synchronized void setWeather(String number, Map<String, String> info) {
		weathers.put(number, new LinkedHashMap<String, String>(info));
	}

	public synchronized void addCity(String id, String province, String name, int latE6, int lngE6) {
		cities.add(new String[] { id, province, name, "" + latE6, "" + lngE6 });
	}

	/** Reads the app's city list format: id,province,name,latE6,lngE6,simple,type per line. */
	public void loadCities(String path) throws IOException {
		BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8));
		try {
			for (String line; (line = r.readLine()) != null;) {
				String[] f = line.split(",");
				if (f.length >= 5) {
					addCity(f[0], f[1], f[2], Integer.parseInt(f[3].trim()), Integer.parseInt(f[4].trim()));
				}
			}
		} finally {
			r.close();
		}
	}

	/** Publishes an app update: clients older than versionCode get res 1 and its URL. */
	public synchronized void setUpdate(int versionCode, byte[] apk) {
		updateVersion = versionCode;
		files.put("update-" + versionCode + ".apk", apk);
	}

	/**
	 * A file served at /<path> and, for a plain name, by getSpeexFile (order audio). "welcome.spx" is the promo
	 * audio; "more/about.html", "more/cheats.html", "more/honors.html" are the pages Config.MORE_* name.
	 */
	public synchronized void putFile(String name, byte[] content) {
		files.put(name, content);
	}

	public synchronized byte[] getFile(String name) {
		return files.get(name);
	}

	/** The names of the files put or uploaded (uploads under "logs/"), in order. */
	public synchronized List<String> getFileNames() {
		return new ArrayList<String>(files.keySet());
	}

	/** A server clock off the real time by ms: what its NTP answers give. */
	public void setClockOffset(long ms) {
		clockOffset = ms;
	}

	/** What a taxi's UDP location packets told: {lng E6, lat E6, state (0 on duty), packets}; null before any. */
	public synchronized long[] getTaxiLocation(long taxiId) {
		Taxi t = taxis.get(taxiId);
		return t == null || t.packets == 0 ? null : new long[] { t.lng, t.lat, t.state, t.packets };
	}

	/** The short messages sendMms asked for: {phone, content}. */
	public synchronized List<String[]> getSentMms() {
		return new ArrayList<String[]>(mms);
	}

	Object admin(String cmd, Map<String, String> p, byte[] body) {
		switch (cmd) {
		case "order":
			return createOrder(p);
		case "cancel":
			return cancelOrder(arg(p, "bookId", 0), "taxi".equals(p.get("reason")));
		case "take":
			return takeOrder(arg(p, "bookId", 0), arg(p, "taxiId", 0));
		case "evaluate":
			return evaluate(arg(p, "bookId", 0), (int) arg(p, "evaluate", 150), p.get("content"));
		case "msg":
			return pushMessage(p.containsKey("taxiId") ? arg(p, "taxiId", 0) : null, (int) arg(p, "msgType", 1),
					p.get("title"), p.get("body"), p.get("url"));
		case "menu":
			addMenu(p.get("name"), (int) arg(p, "actionType", 1), p.get("action"), (int) arg(p, "seq", 0));
			break;
		case "activity":
			addActivity(p.get("text"));
			break;
		case "weather":
			setWeather(p.remove("number"), p);
			break;
		case "city":
			addCity(p.get("id"), p.get("province"), p.get("name"), (int) arg(p, "lat", 0), (int) arg(p, "lng", 0));
			break;
		case "update":
			setUpdate((int) arg(p, "version", 0), body);
			break;
		case "file":
			putFile(p.get("name"), body);
			break;
		default:
			return fail(99, "不支持的命令:" + cmd);
		}
		return ok();
	}

	// ---------------------------------------------------------------- helpers

	private Taxi taxi(long id) {
		Taxi t = taxis.get(id);
		if (t == null) {
			t = new Taxi();
			t.id = id;
			taxis.put(id, t);
		}
		return t;
	}

	private void log(Taxi t, int acctType, long value, String desc) {
		AcctLog l = new AcctLog();
		l.acctType = acctType;
		l.date = System.currentTimeMillis();
		l.value = value;
		l.desc = desc;
		t.logs.add(l);
		t.balance[acctType] += value;
	}

	private static void flag(Order o, int bit) {
		o.flags |= 1L << bit;
		o.actionTimes.put(bit, System.currentTimeMillis());
	}

	private static boolean has(Order o, int bit) {
		return (o.flags >> bit & 1) == 1;
	}

	private String[] nearestCity(int lat, int lng) {
		String[] best = null;
		double min = Double.MAX_VALUE;
		for (String[] c : cities) {
			double d = distance(lat, lng, Integer.parseInt(c[3]), Integer.parseInt(c[4]));
			if (d < min) {
				min = d;
				best = c;
			}
		}
		return best;
	}

	/** Metres between two E6 points. */
	static double distance(int lat1, int lng1, int lat2, int lng2) {
		double a = Math.toRadians(lat1 / 1e6), b = Math.toRadians(lat2 / 1e6);
		double h = Math.pow(Math.sin((b - a) / 2), 2)
				+ Math.cos(a) * Math.cos(b) * Math.pow(Math.sin(Math.toRadians((lng2 - lng1) / 1e6) / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	private static <T> List<T> page(List<T> list, int start, int count) {
		return new ArrayList<T>(list.subList(Math.min(Math.max(start, 0), list.size()),
				Math.min(Math.max(start, 0) + count, list.size())));
	}

	private static long day(String yMd) {
		try {
			return new SimpleDateFormat("yyyy-M-d").parse(yMd).getTime();
		} catch (Exception e) {
			return 0;
		}
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	static Map<String, Object> ok(Object... kv) {
		Map<String, Object> m = map("error", 0, "errormsg", "");
		m.putAll(map(kv));
		return m;
	}

	static Map<String, Object> fail(int error, String msg) {
		return map("error", error, "errormsg", msg);
	}

	private static String str(JsonObject q, String k) {
		JsonElement e = q.get(k);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	private static long num(JsonObject q, String k) {
		try {
			return Long.parseLong(str(q, k));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static long arg(Map<String, String> p, String k, long def) {
		return p.containsKey(k) ? Long.parseLong(p.get(k)) : def;
	}

	private byte[] json(Object o) {
		return gson.toJson(o).getBytes(StandardCharsets.UTF_8);
	}

	private static String text(byte[] b) {
		return b == null ? "" : new String(b, StandardCharsets.UTF_8);
	}

	private static void reply(HttpExchange x, byte[] body) throws IOException {
		send(x, 200, body, "application/json;charset=UTF-8");
	}

	private static void send(HttpExchange x, int code, byte[] body, String type) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream os = x.getResponseBody();
		os.write(body);
		os.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0;) {
			out.write(b, 0, n);
		}
		return out.toByteArray();
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> m = new LinkedHashMap<String, String>();
		if (raw != null) {
			for (String kv : raw.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0) {
					m.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
				}
			}
		}
		return m;
	}

	/** Form fields of a url-encoded or multipart body; a file part's name is also under "<field>.filename". */
	private static Map<String, byte[]> body(HttpExchange x) throws IOException {
		byte[] b = readAll(x.getRequestBody());
		String type = x.getRequestHeaders().getFirst("Content-Type");
		Map<String, byte[]> m = new HashMap<String, byte[]>();
		if (type == null || !type.startsWith("multipart/")) {
			for (Map.Entry<String, String> e : query(new String(b, StandardCharsets.ISO_8859_1)).entrySet()) {
				m.put(e.getKey(), e.getValue().getBytes(StandardCharsets.UTF_8));
			}
			return m;
		}
		byte[] sep = ("--" + type.replaceAll(".*boundary=\"?([^\";]+).*", "$1")).getBytes(StandardCharsets.ISO_8859_1);
		Pattern name = Pattern.compile("[; ]name=\"([^\"]*)\"(.*filename=\"([^\"]*)\")?");
		for (int p = indexOf(b, sep, 0), next; p >= 0; p = next) {
			next = indexOf(b, sep, p + sep.length);
			int head = p + sep.length + 2, split = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), head);
			if (next < 0 || split < 0 || split > next) {
				break;
			}
			Matcher n = name.matcher(new String(b, head, split - head, StandardCharsets.UTF_8));
			if (n.find()) {
				m.put(n.group(1), Arrays.copyOfRange(b, split + 4, next - 2));
				if (n.group(3) != null) {
					m.put(n.group(1) + ".filename", n.group(3).getBytes(StandardCharsets.UTF_8));
				}
			}
		}
		return m;
	}

	private static int indexOf(byte[] b, byte[] s, int from) {
		outer: for (int i = from; i <= b.length - s.length; i++) {
			for (int j = 0; j < s.length; j++) {
				if (b[i + j] != s[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/** Two seconds of a 440 Hz tone as Ogg Speex (narrowband, 8 kHz): the promo audio until one is put. */
	static byte[] speexTone() throws IOException {
		SpeexEncoder enc = new SpeexEncoder();
		enc.init(0, 8, 8000, 1);
		File f = File.createTempFile("promo", ".spx");
		OggSpeexWriter w = new OggSpeexWriter(0, 8000, 1, 1, false);
		w.open(f);
		w.writeHeader("dispatch");
		short[] pcm = new short[enc.getFrameSize()];
		byte[] out = new byte[1024];
		for (int frame = 0; frame < 100; frame++) {
			for (int i = 0; i < pcm.length; i++) {
				pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (frame * pcm.length + i) / 8000.0));
			}
			enc.processData(pcm, 0, pcm.length);
			w.writePacket(out, 0, enc.getProcessedData(out, 0));
		}
		w.close();
		byte[] b = Files.readAllBytes(f.toPath());
		f.delete();
		return b;
	}
}
