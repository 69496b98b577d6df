/*
 * List adapter showing each MsgBean's title, body and creation time from the list the caller
 * passed in, which it keeps by reference. notifySortDataSetChanged sorts that list in place,
 * newest first, before refreshing. getView reuses rows through a Holder stored as the view's tag.
 */
package cn.com.bravono.taxi.three.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.bravono.taxi.R;
import cn.com.bravono.taxi.bean.MsgBean;
import cn.com.bravono.taxi.util.TimeTool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/** 消息列表: 新消息在前, 未读消息标题加粗 */
public class MessageAdapter extends BaseAdapter {

	Context ctx;
	ArrayList<MsgBean> datas;

	public MessageAdapter(Context ctx, ArrayList<MsgBean> datas) {
		this.ctx = ctx;
		this.datas = datas;
	}

	public void notifySortDataSetChanged() {
		Collections.sort(datas, new Comparator<MsgBean>() {
			@Override
			public int compare(MsgBean m1, MsgBean m2) {
				// m2 is compared against m1, reversing the natural order, so a later time sorts
				// first.
				return m2.getCreateTime().compareTo(m1.getCreateTime());
			}
		});
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder h;
		if (convertView == null) {
			convertView = LayoutInflater.from(ctx).inflate(R.layout.msg_item, null);
			h = new Holder();
			h.title = (TextView) convertView.findViewById(R.id.msg_item_title);
			h.body = (TextView) convertView.findViewById(R.id.msg_item_body);
			h.time = (TextView) convertView.findViewById(R.id.msg_item_time);
			convertView.setTag(h);
		} else {
			h = (Holder) convertView.getTag();
		}
		MsgBean msg = getItem(position);
		h.title.setText(msg.getTitle());
		// Set on every bind, not only for unread messages, because recycled rows keep the previous
		// message's bold state.
		h.title.getPaint().setFakeBoldText(!msg.isRead());
		h.body.setText(msg.getBody());
		h.time.setText(TimeTool.f_no_second.format(msg.getCreateTime()));
		return convertView;
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public MsgBean getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change when the list is re-sorted.
		return position;
	}

	private static class Holder {
		TextView title;
		TextView body;
		TextView time;
	}
}
