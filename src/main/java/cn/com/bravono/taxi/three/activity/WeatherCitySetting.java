/*
 * Lets the user type a city name, lists the matching cities from Util.getCityId, and hands the
 * tapped city back to the caller. The data list is shared by the adapter and both listeners: each
 * text change refills it in place and refreshes the adapter, and a row tap reads from it. The
 * chosen city's "name" and "number" extras are returned under Setting._WEATHER_CITY_RESULT_CODE,
 * and the page then closes.
 */
package cn.com.bravono.taxi.three.activity;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.bravono.taxi.BaseActivity;
import cn.com.bravono.taxi.R;
import cn.com.bravono.taxi.bean.WeatherCityBean;
import cn.com.bravono.taxi.three.adapter.WeatherCityAdapter;
import cn.com.bravono.taxi.util.Util;

import java.util.ArrayList;

/**
 * 天气城市设置页面
 * 
 * */

public class WeatherCitySetting extends BaseActivity {
	private Context context;
	private EditText cityEdit;
	private ListView cityList;
	/**
	 * Same list object the adapter holds, so change it in place and never reassign it, or the list
	 * view stops updating.
	 */
	private ArrayList<WeatherCityBean> data;
	private WeatherCityAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weather_city_setting);
		context = this;
		data = new ArrayList<WeatherCityBean>();
		// 设置音量键只控制媒体音量
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		((TextView) findViewById(R.id.title_name)).setText("城市设置");

		// 展示返回按钮
		Button back = (Button) findViewById(R.id.title_back);
		back.setText(R.string.title_back_text);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		cityEdit = (EditText) findViewById(R.id.weather_city_edit);
		cityList = (ListView) findViewById(R.id.weather_city_list);
		adapter = new WeatherCityAdapter(context, data);
		cityList.setAdapter(adapter);
		cityList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes the same list the adapter shows, so it matches the tapped row.
				WeatherCityBean bean = data.get(position);
				Intent intent = new Intent();
				intent.putExtra("name", bean.getName());
				intent.putExtra("number", bean.getNumber());
				// The caller reads the city from the "name" and "number" extras when this result
				// code comes back.
				setResult(Setting._WEATHER_CITY_RESULT_CODE, intent);
				finish();

			}
		});

		cityEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// Clearing and refilling rather than replacing keeps the adapter's reference
				// valid; each keystroke reruns the search on the whole current text.
				data.clear();
				data.addAll(Util.getCityId(context, cityEdit.getText().toString()));
				adapter.notifyDataSetChanged();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

}
