/*
 * Backs a list of account entries, turning each MyAccount into a row showing its description,
 * value and date. getView inflates a row only when none is recycled, caching its three text views
 * in a Holder stored as the view's tag. bindData then fills them from the item at that position.
 * setDatas replaces the list wholesale.
 */
package cn.com.bravono.taxi.three.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.bravono.taxi.R;
import cn.com.bravono.taxi.bean.MyAccount;

import java.text.SimpleDateFormat;
import java.util.List;

public class MyAccountAdapter extends BaseAdapter {

	Context ctx;
	List<MyAccount> datas;
	/**
	 * Dates render as two-digit month and day followed by 24-hour hours and minutes, with no year;
	 * one formatter is shared by all instances.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");

	public MyAccountAdapter(Context ctx, List<MyAccount> datas) {
		super();
		this.ctx = ctx;
		this.datas = datas;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder h = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(ctx).inflate(
					R.layout.account_item, null);
			h = new Holder();
			h.desc = (TextView) convertView.findViewById(R.id.acc_item_desc);
			h.value = (TextView) convertView.findViewById(R.id.acc_item_value);
			h.date = (TextView) convertView.findViewById(R.id.acc_item_date);
			convertView.setTag(h);
		} else {
			h = (Holder) convertView.getTag();
		}
		MyAccount item = getItem(position);
		bindData(item, h);
		return convertView;
	}

	private void bindData(MyAccount item, Holder h) {
		h.date.setText(sdf.format(item.getDate()));
		h.value.setText(item.getValue());
		h.desc.setText(item.getDesc());
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public MyAccount getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are just positions, so they change when the list is replaced.
		return position;
	}

	private static class Holder {
		TextView desc;
		TextView value;
		TextView date;
	}

	public List<MyAccount> getDatas() {
		return datas;
	}

	public void setDatas(List<MyAccount> datas) {
		this.datas = datas;
	}

}
