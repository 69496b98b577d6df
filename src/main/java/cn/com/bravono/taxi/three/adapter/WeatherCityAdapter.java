/*
 * List adapter showing the name of each WeatherCityBean from a list it keeps by reference; changes
 * to that list appear after notifyDataSetChanged.
 */
package cn.com.bravono.taxi.three.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.bravono.taxi.R;
import cn.com.bravono.taxi.bean.WeatherCityBean;

import java.util.ArrayList;

/** 天气城市查询结果 */
public class WeatherCityAdapter extends BaseAdapter {

	Context ctx;
	ArrayList<WeatherCityBean> datas;

	public WeatherCityAdapter(Context ctx, ArrayList<WeatherCityBean> datas) {
		this.ctx = ctx;
		this.datas = datas;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(ctx).inflate(R.layout.weather_city_item, null);
		}
		((TextView) convertView.findViewById(R.id.weather_city_name)).setText(getItem(position).getName());
		return convertView;
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public WeatherCityBean getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions.
		return position;
	}
}
