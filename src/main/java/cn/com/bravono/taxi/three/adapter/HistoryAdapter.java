/*
 * Binds a list of BookBean orders to rows built from the order history item layout. getView looks
 * up the row's child views and hides the state and both evaluation views. It then fills in the
 * points, the addresses, a relative pickup label, the full use time and the price, and sets the
 * state text from the book state code. The adapter keeps the caller's list itself rather than a
 * copy.
 */
package cn.com.bravono.taxi.three.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.bravono.taxi.R;
import cn.com.bravono.taxi.bean.BookBean;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class HistoryAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private ArrayList<BookBean> data;
	private Context context;

	/**
	 * Stores the given list reference, so later changes to that list are what getCount and getView
	 * read.
	 */
	public HistoryAdapter(Context context, final ArrayList<BookBean> list) {

		data = list;
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public BookBean getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id comes from the bean's own id rather than the position.
		return getItem(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A recycled row is reused as is, so every view below must be reset for the new bean.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.order_history_item, null);
		}

		TextView start = (TextView) convertView
				.findViewById(R.id.history_list_item_start_address);
		TextView end = (TextView) convertView
				.findViewById(R.id.history_list_item_end_address);
		TextView time = (TextView) convertView
				.findViewById(R.id.history_list_item_time);
		TextView usetime = (TextView) convertView // 用车时间
				.findViewById(R.id.history_list_item_usetime);
		TextView price = (TextView) convertView
				.findViewById(R.id.history_list_item_price);
		View endView = convertView
				.findViewById(R.id.history_list_item_end_view);
		TextView stateView = (TextView) convertView
				.findViewById(R.id.list_item_state);

		View p_EvaluateState = convertView
				.findViewById(R.id.p_list_item_evaluate_view);
		TextView p_Evaluate = (TextView) convertView
				.findViewById(R.id.p_evaluate_icon);
		TextView p_EvaluateContent = (TextView) convertView
				.findViewById(R.id.p_evaluate_content);

		View t_EvaluateState = convertView
				.findViewById(R.id.t_list_item_evaluate_view);
		TextView t_Evaluate = (TextView) convertView
				.findViewById(R.id.t_evaluate_icon);
		TextView t_EvaluateContent = (TextView) convertView
				.findViewById(R.id.t_evaluate_content);

		// Hiding these on every call stops a recycled row from showing views left over from an
		// earlier bean.
		stateView.setVisibility(View.GONE);

		p_EvaluateState.setVisibility(View.GONE);
		p_Evaluate.setVisibility(View.GONE);
		p_EvaluateContent.setVisibility(View.GONE);

		t_EvaluateState.setVisibility(View.GONE);
		t_Evaluate.setVisibility(View.GONE);
		t_EvaluateContent.setVisibility(View.GONE);

		TextView eb = (TextView) convertView
				.findViewById(R.id.history_list_item_eb);

		BookBean bean = data.get(position);

		// A null points value shows as "+0枚". A non-negative value gets an explicit plus, for
		// example 5 gives "+5枚". A negative value already carries its minus sign, so -3 gives
		// "-3枚".
		Integer points = bean.getPoints();
		if (points != null) {
			if (points >= 0) {
				eb.setText("+" + bean.getPoints() + "枚"); // 电子货币
			} else {
				eb.setText(bean.getPoints() + "枚"); // 电子货币
			}
		} else {
			eb.setText("+" + 0 + "枚"); // 电子货币
		}

		start.setText(bean.getStartAddress());

		// Null and empty end addresses both hide the end row. The else branch must set VISIBLE
		// again because a recycled row may have been hidden.
		if (bean.getEndAddress() == null || "".equals(bean.getEndAddress())) {
			endView.setVisibility(View.GONE);
		} else {
			end.setText(bean.getEndAddress());
			endView.setVisibility(View.VISIBLE);
		}

		// Milliseconds from now until the use time; 600000 ms is ten minutes.
		long orderTime = bean.getUseTime().getTime() - System.currentTimeMillis();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// Only for book types 3 and up that are more than ten minutes away is a day label shown;
		// every other case shows "马上用车".
		if (orderTime > 600000L && bean.getBookType() >= 3) {
			// 今天 — 明天 — 其它
			String useTime = sdf.format(bean.getUseTime());
			String[] strs = useTime.split(" ");
			String[] dates = strs[0].split("-");
			Calendar c = Calendar.getInstance();
			int y = c.get(Calendar.YEAR);
			int m = c.get(Calendar.MONTH) + 1;
			int d = c.get(Calendar.DAY_OF_MONTH);
			// Today's y, m and d are read before this step, which moves c to tomorrow for the
			// second check.
			c.add(Calendar.DAY_OF_MONTH, 1);
			if (Integer.parseInt(dates[0]) == y && Integer.parseInt(dates[1]) == m
					&& Integer.parseInt(dates[2]) == d) {
				time.setText("今天" + strs[1]);
			} else if (strs[0].equals(String.format("%tF", c))) {
				time.setText("明天" + strs[1]);
			} else {
				// Any other date drops the year and shows MM-dd HH:mm.
				time.setText(dates[1] + "-" + dates[2] + " " + strs[1]);
			}
		} else {
			time.setText("马上用车");
		}

		usetime.setText(sdf.format(bean.getUseTime()));
		price.setText("" + bean.getPrice());

		switch (bean.getBookState()) {
		case 1:
			stateView.setText(R.string.book_state_SCHEDULING);
			break;
		case 4:
			stateView.setText(R.string.book_state_CANCEl);
			break;
		case 6:
			stateView.setText(R.string.book_state_ENDING);
			break;
		case 7:
			stateView.setText(R.string.book_state_COMPLETE);
			break;
		case 5:
			stateView.setText(R.string.book_state_HANDLE);
			break;
		case 8:
			stateView.setText(R.string.book_state_HANDEL_FAIL);
			break;
		case 9:
			stateView.setText(R.string.book_state_DEBATE);
			break;
		// Codes with no case of their own show the unknown-state string formatted with the numeric
		// code.
		default:
			stateView.setText(context.getString(
					R.string.book_state_UNKNOWN, bean.getBookState()));
			break;
		}
		return convertView;
	}
}
