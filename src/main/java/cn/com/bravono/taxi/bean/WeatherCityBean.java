/*
 * One row of the weather city table: a display name plus its city number, both kept as text.
 */
package cn.com.bravono.taxi.bean;

/**
 * 天气城市 (citys.db: name, city_num)
 */
public class WeatherCityBean {
	private String name;
	private String number;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}
}
