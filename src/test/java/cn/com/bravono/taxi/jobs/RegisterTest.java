/*
 * Tests driver registration and login from the register screen against one local server for the
 * whole class, loaded with the app's city list. The main test places the phone near the city and
 * checks the located city and plate prefix. It then picks another city, reads the code from the
 * SMS the server recorded and submits, expecting Welcome, then TabGroup, with the session holding
 * the permit and city ids. Other tests cover the validation toasts per field, a permit already
 * registered, login through the login screen's result, and keeping typed fields after the screen
 * stops. Registrations persist across tests, so each test uses its own permit.
 */
package cn.com.bravono.taxi.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import cn.com.bravono.taxi.R;
import cn.com.bravono.taxi.TabGroup;
import cn.com.bravono.taxi.XinJiangLoginActivity;
import cn.com.bravono.taxi.XinJiangRegisterActivity;
import cn.com.bravono.taxi.common.SessionAdapter;
import cn.com.bravono.taxi.datas.UtilData;
import cn.com.bravono.taxi.host.AppHost;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
	@BeforeClass
	public static void server() throws Exception {
		AppHost.startServer().loadCities("src/main/res/raw/city");
	}

	@AfterClass
	public static void stop() {
		AppHost.stopServer();
	}

	@After
	public void end() {
		AppHost.finish();
	}

	/** a fresh install started near Urumqi: the register screen */
	static XinJiangRegisterActivity registerScreen() throws Exception {
		// The position lets the register screen name the located city.
		AppHost.standAt(43.80, 87.60);
		AppHost.launcher();
		// A fresh install's launcher leads to the register screen; anything else fails the cast.
		return (XinJiangRegisterActivity) AppHost.next();
	}

	static void type(XinJiangRegisterActivity reg, int id, String text) {
		((TextView) reg.findViewById(id)).setText(text);
	}

	@Test
	public void registersThroughTheScreen() throws Exception {
		final XinJiangRegisterActivity reg = registerScreen();
		final TextView city = (TextView) reg.findViewById(R.id.register_city_name);
		AppHost.waitFor(() -> "乌鲁木齐市".equals(city.getText().toString()));
		assertEquals("新", ((TextView) reg.findViewById(R.id.register_licence)).getText().toString());

		reg.findViewById(R.id.register_city).performClick();
		ListView list = (ListView) AppHost.next().findViewById(R.id.city_list);
		shadowOf(list).performItemClick(1);
		AppHost.waitFor(() -> "克拉玛依市".equals(city.getText().toString()));

		type(reg, R.id.register_mobile, "13912340001");
		// The count is taken before the click, so the new message is found by index even with SMS
		// from earlier tests on the shared server.
		int before = AppHost.server.getSentMms().size();
		reg.findViewById(R.id.register_sendmsg).performClick();
		AppHost.waitFor(() -> AppHost.server.getSentMms().size() > before);
		// Each recorded SMS is a pair: the number, then the text.
		String[] sms = AppHost.server.getSentMms().get(before);
		assertEquals("13912340001", sms[0]);
		// The code is the run of digits after the label in the text.
		Matcher code = Pattern.compile("注册验证码：(\\d+)").matcher(sms[1]);
		assertTrue(code.find());

		type(reg, R.id.register_licence, "新B12345");
		type(reg, R.id.register_company, "克拉玛依出租公司");
		type(reg, R.id.register_name, "李师傅");
		type(reg, R.id.register_permit, "650200777");
		type(reg, R.id.register_code, code.group(1));
		reg.findViewById(R.id.register_submit).performClick();
		AppHost.prepareActivityGroup();
		AppHost.next(); // Welcome
		// Submitting leads through Welcome to the main tab screen.
		assertTrue(AppHost.next() instanceof TabGroup);
		SessionAdapter session = new SessionAdapter(AppHost.app());
		assertEquals("650200777", session.get("_TAXI_ID"));
		// The city id comes from the city picked in the list, not from the located one.
		assertEquals("650200", session.get("_CITY_ID"));
		session.close();
	}

	static String toastAfter(XinJiangRegisterActivity reg, int click) {
		reg.findViewById(click).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void checksEachFieldThenShowsTheServerError() throws Exception {
		// Registers this permit directly, so the final submit meets a driver who already exists.
		new UtilData().regist(650100555L, "650100", "乌鲁木齐市", "王师傅", "650100555", "13912340002", "天山出租公司", "新A54321", null, null, 255);
		// without the city list Welcome stores, the located city is not known
		XinJiangRegisterActivity reg = AppHost.launch(XinJiangRegisterActivity.class, null);
		final TextView city = (TextView) reg.findViewById(R.id.register_city_name);
		// Launched directly, with no stored city list, the screen cannot resolve the located city
		// and asks for a choice.
		AppHost.waitFor(() -> "定位失败，请选择".equals(city.getText().toString()));
		// Submitting before a city is chosen is refused first.
		assertEquals("请选择城市", toastAfter(reg, R.id.register_submit));
		reg.findViewById(R.id.register_city).performClick();
		shadowOf((ListView) AppHost.next().findViewById(R.id.city_list)).performItemClick(0);
		AppHost.waitFor(() -> "乌鲁木齐市".equals(city.getText().toString()));

		type(reg, R.id.register_mobile, "1391234");
		// A seven-digit number is refused both when sending the code and when submitting.
		assertEquals("请输入正确的手机号码", toastAfter(reg, R.id.register_sendmsg));
		assertEquals("请输入正确的手机号码", toastAfter(reg, R.id.register_submit));
		type(reg, R.id.register_mobile, "13912340002");
		type(reg, R.id.register_licence, "新12345");
		// 新12345 is refused and 新A54321 accepted, which moves the check on to the permit.
		assertEquals("请输入正确的车牌号码", toastAfter(reg, R.id.register_submit));
		type(reg, R.id.register_licence, "新A54321");
		// An empty permit is refused, then A100 as well.
		assertEquals("请输入正确的准驾号", toastAfter(reg, R.id.register_submit));
		type(reg, R.id.register_permit, "A100");
		assertEquals("请输入正确的准驾号", toastAfter(reg, R.id.register_submit));
		type(reg, R.id.register_permit, "650100555");
		type(reg, R.id.register_company, "天");
		// A one-character company name is refused.
		assertEquals("请输入正确的公司名称", toastAfter(reg, R.id.register_submit));
		type(reg, R.id.register_company, "天山出租公司");
		assertEquals("请输入正确的姓名", toastAfter(reg, R.id.register_submit));
		type(reg, R.id.register_name, "王师傅");
		type(reg, R.id.register_code, "0000");
		// A wrong code is refused and the code field is cleared.
		assertEquals("请输入正确的验证码", toastAfter(reg, R.id.register_submit));
		assertEquals("", ((TextView) reg.findViewById(R.id.register_code)).getText().toString());

		int sent = AppHost.server.getSentMms().size();
		reg.findViewById(R.id.register_sendmsg).performClick();
		AppHost.waitFor(() -> AppHost.server.getSentMms().size() > sent);
		String sms = AppHost.server.getSentMms().get(sent)[1];
		// Takes everything after the full-width colon as the code.
		type(reg, R.id.register_code, sms.substring(sms.indexOf("：") + 1));
		reg.findViewById(R.id.register_submit).performClick();
		AppHost.waitFor(() -> "该准驾证号已注册，请直接登录".equals(ShadowToast.getTextOfLatestToast()));
		// The server's refusal of a known permit shows a toast and starts no activity.
		assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
	}

	/** the login screen finishes with its result, which Android hands back to the register screen */
	static void loginWith(XinJiangRegisterActivity reg, String permit) throws Exception {
		reg.findViewById(R.id.go_login).performClick();
		final XinJiangLoginActivity login = (XinJiangLoginActivity) AppHost.next();
		((TextView) login.findViewById(R.id.login_permit)).setText(permit);
		login.findViewById(R.id.login_submit).performClick();
		AppHost.waitFor(() -> login.isFinishing());
		// receiveResult passes the login screen's result code and intent to the register screen's
		// onActivityResult.
		shadowOf(reg).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
	}

	@Test
	public void logsInAKnownDriver() throws Exception {
		new UtilData().regist(650100888L, "650100", "乌鲁木齐市", "赵师傅", "650100888", "13912340003", "天山出租公司", "新A88888", null, null, 255);
		XinJiangRegisterActivity reg = registerScreen();
		loginWith(reg, "650100999");
		// An unknown permit comes back as the register error, and the permit is copied into the
		// register form.
		assertEquals(reg.getString(R.string.error_regist), ShadowToast.getTextOfLatestToast());
		assertEquals("650100999", ((TextView) reg.findViewById(R.id.register_permit)).getText().toString());

		reg.findViewById(R.id.go_login).performClick();
		XinJiangLoginActivity login = (XinJiangLoginActivity) AppHost.next();
		((TextView) login.findViewById(R.id.login_permit)).setText("A88");
		login.findViewById(R.id.login_submit).performClick();
		// A short permit is refused on the login screen itself, which stays open.
		assertEquals("请输入正确的服务证号", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());

		// A known permit logs in, and the session then holds the city and name stored at
		// registration.
		loginWith(reg, "650100888");
		AppHost.prepareActivityGroup();
		AppHost.next(); // Welcome
		assertTrue(AppHost.next() instanceof TabGroup);
		SessionAdapter session = new SessionAdapter(AppHost.app());
		assertEquals("650100", session.get("_CITY_ID"));
		assertEquals("赵师傅", session.get("_TAXI_NAME"));
		session.close();
	}

	@Test
	public void keepsTypedFieldsWhenTheProcessDiesWhileReadingTheSms() throws Exception {
		XinJiangRegisterActivity reg = registerScreen();
		type(reg, R.id.register_name, "钱师傅");
		type(reg, R.id.register_company, "天山出租公司");
		// the driver switches to the SMS app; Android stops the screen, then ends the process
		ShadowInstrumentation.getInstrumentation().callActivityOnStop(reg);
		// A new instance, launched after the stop, must show the name and company typed before it.
		XinJiangRegisterActivity again = AppHost.launch(XinJiangRegisterActivity.class, null);
		assertEquals("钱师傅", ((TextView) again.findViewById(R.id.register_name)).getText().toString());
		assertEquals("天山出租公司", ((TextView) again.findViewById(R.id.register_company)).getText().toString());
	}
}
