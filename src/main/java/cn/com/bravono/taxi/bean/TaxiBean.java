/*
 * Read-only driver and vehicle record that Gson fills from underscore-prefixed keys; there are no
 * setters, so values only change by parsing a new response.
 */
package cn.com.bravono.taxi.bean;

import com.google.gson.annotations.SerializedName;

/**
 * 司机/车辆信息 (getTaxiInfo)
 */
public class TaxiBean {
	@SerializedName("_ID")
	private Long id;
	/**
	 * The city id is text here, matching the ids CitySelectActivity reads from the city file as
	 * strings.
	 */
	@SerializedName("_CITY_ID")
	private String cityId;
	@SerializedName("_CITY_NAME")
	private String cityName;
	@SerializedName("_DRIVER_NAME")
	private String driverName;
	@SerializedName("_DRIVING_PERMIT")
	private String drivingPermit;
	@SerializedName("_PHONE")
	private String phone;
	@SerializedName("_TAXI_COMPANY")
	private String taxiCompany;
	@SerializedName("_TAXI_NUMBER")
	private String taxiNumber;

	public Long getId() {
		return id;
	}

	public String getCityId() {
		return cityId;
	}

	public String getCityName() {
		return cityName;
	}

	public String getDriverName() {
		return driverName;
	}

	public String getDrivingPermit() {
		return drivingPermit;
	}

	public String getPhone() {
		return phone;
	}

	public String getTaxiCompany() {
		return taxiCompany;
	}

	public String getTaxiNumber() {
		return taxiNumber;
	}
}
