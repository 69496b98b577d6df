package cn.com.bravono.taxi.common;

import static org.junit.Assert.*;

import cn.com.bravono.taxi.custom.Cities;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SessionAdapterTest {

	static Cities.City city(int id, String provice, String name, String simple) {
		Cities.City c = new Cities.City();
		c.id = id;
		c.provice = provice;
		c.name = name;
		c.cityNameSimple = simple;
		c.type = 2;
		return c;
	}

	@Test
	public void keepsKeysAndLooksUpCities() {
		SessionAdapter session = new SessionAdapter(RuntimeEnvironment.getApplication());
		session.set("_TAXI_ID", "1001");
		session.saveCityList(Arrays.asList(city(650100, "新疆", "乌鲁木齐市", "乌鲁木齐"), city(440300, "广东", "深圳市", "深圳")));
		session.close();

		// a second instance sees what the first stored
		SessionAdapter other = new SessionAdapter(RuntimeEnvironment.getApplication());
		assertEquals("1001", other.get("_TAXI_ID"));
		assertNull(other.get("_CITY_ID"));
		assertEquals("4", other.get("_CITY_ID", "4"));

		assertEquals("乌鲁木齐", other.getCityInfo("650100").get("_SIMPLE"));
		assertTrue(other.getCityInfo("1").isEmpty());
		assertEquals("650100", other.getCityIdBySimple("乌鲁"));
		assertEquals("440300", other.getCityIdBySimple("深圳"));
		assertNull(other.getCityIdBySimple("拉萨"));
		assertEquals("新", other.getCarLicense("乌鲁木齐市"));
		assertEquals("粤", other.getCarLicense("深圳市"));
		assertNull(other.getCarLicense("定位中..."));

		other.delete("_TAXI_ID");
		assertNull(other.get("_TAXI_ID"));
		other.set("a", "b");
		other.clear();
		assertNull(other.get("a"));
		assertEquals("650100", other.getCityIdBySimple("乌鲁"));
		other.close();
	}
}
