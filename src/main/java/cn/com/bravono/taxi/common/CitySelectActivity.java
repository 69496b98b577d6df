/*
 * Lists cities read from the raw city resource and, on a tap, broadcasts the chosen city's id and
 * name under the _CITY_ID and _CITY_NAME extras, then closes. cityIds and cityNames are filled in
 * step by loadCitys, so one list position indexes both; the broadcast reaches only receivers
 * holding the book permission.
 */
package cn.com.bravono.taxi.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.bravono.taxi.BaseActivity;
import cn.com.bravono.taxi.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 注册时选择城市: 城市列表来自 res/raw/city (同 Welcome), 选中后广播 cn.com.bravono.taxi.cityswitch
 */
public class CitySelectActivity extends BaseActivity {
	/**
	 * Parallel lists: index i in each describes the same city.
	 */
	private List<String> cityIds = new ArrayList<String>();
	private List<String> cityNames = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.city_select);
		((TextView) findViewById(R.id.title_name)).setText(R.string.city_select_title);
		Button back = (Button) findViewById(R.id.title_back);
		back.setText(R.string.title_back_text);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Runs before the adapter is set, so the first draw already has every city.
		loadCitys();
		ListView cityList = (ListView) findViewById(R.id.city_list);
		cityList.setAdapter(new ArrayAdapter<String>(self, android.R.layout.simple_list_item_1, cityNames));
		cityList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent("cn.com.bravono.taxi.cityswitch");
				intent.putExtra("_CITY_ID", cityIds.get(position));
				intent.putExtra("_CITY_NAME", cityNames.get(position));
				sendBroadcast(intent, "cn.com.bravono.taxi.permission.book");
				finish();
			}
		});
	}

	// 每行: id,省,城市名,纬度,经度,简称,类型
	private void loadCitys() {
		BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.city)));
		try {
			String line;
			while ((line = bufferedreader.readLine()) != null) {
				// Blank lines are skipped so they add no empty row; of the split fields, index 0
				// is kept as the id and index 2 as the name.
				if (!line.equals("")) {
					String[] infos = line.split(",");
					cityIds.add(infos[0]);
					cityNames.add(infos[2]);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				bufferedreader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
