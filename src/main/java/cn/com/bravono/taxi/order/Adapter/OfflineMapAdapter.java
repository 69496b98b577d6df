/*
 * Lists offline map downloads, one row per entry with a title, a 0–100 progress bar and one button
 * whose action depends on state 0, 1 or 2. setStatus redraws a row and rebinds its button, and
 * each click changes the state and calls setStatus again. Download takes the city id from the
 * shared MapUtil.cityIdName map; a missing id is searched for on a new thread, cached, and the row
 * redrawn through the handler.
 */
package cn.com.bravono.taxi.order.Adapter;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.bravono.taxi.R;
import cn.com.bravono.taxi.bean.SimpleDownloadInfo;
import cn.com.bravono.taxi.util.MapUtil;

import com.baidu.mapapi.map.MKOLSearchRecord;
import com.baidu.mapapi.map.MKOfflineMap;

import java.util.ArrayList;

public class OfflineMapAdapter extends BaseAdapter{

	MKOfflineMap offline;
	ArrayList<SimpleDownloadInfo> datas;
	LayoutInflater inflater;
	Handler handler;
	
	public OfflineMapAdapter(MKOfflineMap offline, ArrayList<SimpleDownloadInfo> datas, LayoutInflater inflater, Handler handler) {
		super();
		this.offline = offline;
		this.datas = datas;
		this.inflater = inflater;
		this.handler = handler;
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public SimpleDownloadInfo getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.offline_map_download_item, null);
			holder = new Holder();
			holder.title = (TextView) convertView.findViewById(R.id.download_title);
			holder.progress = (ProgressBar) convertView.findViewById(R.id.download_progressBar);
			holder.opt = (Button) convertView.findViewById(R.id.download_opt);

			// The holder is stored under the layout's resource id as tag key, and the same key
			// reads it back for recycled rows.
			convertView.setTag(R.layout.offline_map_download_item, holder);
		}else{
			holder = (Holder) convertView.getTag(R.layout.offline_map_download_item);
		}
		
		SimpleDownloadInfo info = getItem(position);
		setStatus(info, holder);
		
		
		return convertView;
	}
	public void setStatus(final SimpleDownloadInfo info, final Holder holder) {
		
		TextView  titleView = holder.title;
		titleView.setText(info.title);
		
		ProgressBar progressBar = holder.progress;
		progressBar.setTag(info.title);
		progressBar.setMax(100);
		// Progress is read against a fixed max of 100, so info.progress is a percentage.
		progressBar.setProgress(info.progress);
		
		Button optBut = holder.opt;
		//根据下载状态设置按钮：0未下载，1下载中，2已安装
		if(info.state == 0) {
			optBut.setEnabled(true);
			optBut.setText("下载");
			
			optBut.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					Integer cityId = MapUtil.cityIdName.get(info.title);
					if(cityId == null) {//为空，就去搜索相关的cityId
						searchAndStart(info, holder);
					}else{//不为空直接下载，并改变状态
						offline.start(cityId);
						// The state is set and the row redrawn at once, so the button turns into
						// "暂停" without waiting for the map's own callbacks.
						info.state = 1;
						setStatus(info, holder);
					}
				}
			});
			
		}else if(info.state == 1) {
			optBut.setEnabled(true);
			optBut.setText("暂停");
			
			optBut.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					Integer cityId = MapUtil.cityIdName.get(info.title);
					
					offline.pause(cityId);
					info.state = 0;
					setStatus(info, holder);
				}
			});
		}else if(info.state == 2) {
			// No listener is set here; the disabled button ignores clicks, so an earlier listener
			// is left in place.
			optBut.setEnabled(false);
			optBut.setText("已安装");
		}
		
		
	}
	protected void searchAndStart(final SimpleDownloadInfo info, final Holder holder) {
		new Thread(){

			@Override
			public void run() {
				
				ArrayList<MKOLSearchRecord> records = offline.searchCity(info.title);
				// Only one exact match is used; with no match or several, nothing starts and the
				// button stays "下载".
				if(records != null && records.size() == 1) {
					
					Integer cityId = records.get(0).cityID;
					
					
					// Caching the id lets later clicks on this city skip the search.
					MapUtil.cityIdName.put(info.title, cityId);
					offline.start(cityId);
					info.state = 1;
					
					// setStatus touches views, so it runs on the handler's thread rather than this
					// worker thread.
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							setStatus(info, holder);
						}
					});
					
				}
			}
			
		}.start();
		
	}
	/**
	 * The fields are filled once in getView and reused while the row view is recycled.
	 */
	public static class Holder {
		TextView title;
		ProgressBar progress;
		Button opt;
	}

}
