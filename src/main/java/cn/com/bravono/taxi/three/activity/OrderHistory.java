/*
 * Shows the user's order history in a pull-to-refresh list, loaded from TaxiApp.bds by row offset.
 * A pull reloads from offset 0 and replaces the rows. Reaching the last row appends the next
 * batch, starting at the current row count, and onCreate loads the first batch. The footer's
 * spinner also serves as the in-flight flag for paged loads, and pulling is switched off while any
 * load runs. Tapping a row opens its detail screen with the BookBean passed as the "order" extra.
 */
package cn.com.bravono.taxi.three.activity;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.bravono.taxi.BaseActivity;
import cn.com.bravono.taxi.R;
import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.bean.BookBean;
import cn.com.bravono.taxi.common.LoadCallback;
import cn.com.bravono.taxi.library.pullrefresh.PullToRefreshBase;
import cn.com.bravono.taxi.library.pullrefresh.PullToRefreshListView;
import cn.com.bravono.taxi.order.activity.OrderDetail;
import cn.com.bravono.taxi.three.adapter.HistoryAdapter;
import cn.com.bravono.taxi.util.BehaviorUtil;

import java.util.ArrayList;
import java.util.List;

public class OrderHistory extends BaseActivity implements AdapterView.OnItemClickListener {

    private Context context;
    private HistoryAdapter adapter;
    private ArrayList<BookBean> historyList;
    private View footerView;
    private PullToRefreshListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_history);
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        context = this;
        historyList = new ArrayList<BookBean>();
        TextView name = (TextView) findViewById(R.id.title_name);
        name.setText(getString(R.string.menu_history));
        final Button back = (Button) findViewById(R.id.title_back);
        back.setText(R.string.title_back_text);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        listView = (PullToRefreshListView) findViewById(R.id.history_list);
        footerView = getLayoutInflater().inflate(
                R.layout.listview_footer_layout, null);
        // The footer is added as not selectable, so the spinner row does not act as an item;
        // dismissFooterView hides it until a page load starts.
        listView.getRefreshableView().addFooterView(footerView, null, false);
        dismissFooterView();
        listView.setOnItemClickListener(this);
        adapter = new HistoryAdapter(context, historyList);
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                doRefresh();
            }
        });

        listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

            @Override
            public void onLastItemVisible() {
                doNextPage();
            }
        });
        // Loads the first batch; with the list still empty the offset is 0.
        doNextPage();
    }

    /**
     * 刷新则取最新的一页信息，一般滚动条会显示在最顶部
     */
    protected void doRefresh() {
        TaxiApp.bds.getHistoryList(0, true,
                new LoadCallback<List<BookBean>>() {

                    @Override
                    public void onStart() {
                        super.onStart();
                        listView.setMode(PullToRefreshBase.Mode.DISABLED);
                    }

                    @Override
                    public void handle(List<BookBean> result) {
                        // A null or empty result keeps the current rows instead of clearing the
                        // list.
                        if (result != null && !result.isEmpty()) {
                            historyList.clear();
                            historyList.addAll(result);
                            adapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void complete() {
                        // Pulling is re-enabled only here, after onStart disabled it, so a second
                        // pull cannot start while this load runs.
                        listView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
                        listView.onRefreshComplete();
                    }
                });
    }

    /**
     * 取一页，一般滚动条会显示在上一页取的最后一条位置
     */
    protected void doNextPage() {
        // The spinner is visible from onStart until complete, so a visible spinner means a page is
        // still loading and this call is dropped.
        if (footerView.findViewById(R.id.refresh).getVisibility() == View.VISIBLE) {
            return;// 上一页还在取
        }
        // The row count is the offset, so after 20 rows the next request starts at 20.
        TaxiApp.bds.getHistoryList(historyList.size(), false,
                new LoadCallback<List<BookBean>>() {

                    @Override
                    public void onStart() {
                        super.onStart();
                        showFooterView();
                        listView.setMode(PullToRefreshBase.Mode.DISABLED);
                    }

                    @Override
                    public void handle(List<BookBean> param) {
                        historyList.addAll(param);
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void complete() {
                        listView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
                        // Hiding the spinner is what lets the next doNextPage call through its
                        // guard.
                        dismissFooterView();
                    }
                });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // 统计事件
        BehaviorUtil.putAction("19001");

        // The row is fetched through the parent view rather than historyList, so the position is
        // resolved the same way the list reports it, including any header rows.
        BookBean clickedBook = (BookBean) parent.getItemAtPosition(position);
        Intent intent = new Intent();
        intent.setClass(context, OrderDetail.class);
        intent.putExtra("order", clickedBook);
        startActivity(intent);
    }

    private void showFooterView() {
        TextView tv = (TextView) footerView.findViewById(R.id.listview_footer);
        tv.setVisibility(View.VISIBLE);
        tv.setText(getString(R.string.refreshing));
        View view = footerView.findViewById(R.id.refresh);
        view.setVisibility(View.VISIBLE);
        // The spinner's animation runs until dismissFooterView clears it.
        view.startAnimation(AnimationUtils.loadAnimation(self, R.anim.refresh));
    }

    protected void dismissFooterView() {
        footerView.findViewById(R.id.refresh).setVisibility(View.GONE);
        // clearAnimation stops the animation started in showFooterView; without it, the hidden
        // view could keep animating.
        footerView.findViewById(R.id.refresh).clearAnimation();
        footerView.findViewById(R.id.listview_footer).setVisibility(View.GONE);
    }
}
