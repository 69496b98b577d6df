/*
 * Holds city records that SessionAdapter.saveCityList writes into its city table.
 */
package cn.com.bravono.taxi.custom;

/**
 * 城市列表（res/raw/city 每行一个城市）。
 */
public class Cities {

	public static class City {
		public int id;
		public String provice;
		public String name;
		public int lat;
		public int lng;
		public String cityNameSimple;
		public int type;
	}
}
