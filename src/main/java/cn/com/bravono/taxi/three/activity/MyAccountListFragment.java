/*
 * Shows one paged list of account records of a single type (money, point or score) between a start
 * and an end date, with a total above it. Each date view carries its date as an int array tag of
 * year, zero-based month and day. check() and query() read those tags to build the range strings.
 * query() keeps the page number: a refresh resets it to 1 and clears the list, a next-page call
 * increments it, and a failed next page rolls it back. Picking a date re-queries only when the
 * range is valid.
 */
package cn.com.bravono.taxi.three.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.bravono.taxi.R;
import cn.com.bravono.taxi.bean.MyAccount;
import cn.com.bravono.taxi.common.LoadCallback;
import cn.com.bravono.taxi.custom.OrientListView;
import cn.com.bravono.taxi.datas.AccountTotle;
import cn.com.bravono.taxi.datas.AcountData;
import cn.com.bravono.taxi.library.datelibrary.DatePickerDialog;
import cn.com.bravono.taxi.three.adapter.MyAccountAdapter;
import cn.com.bravono.taxi.util.BehaviorUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class MyAccountListFragment extends Fragment implements View.OnClickListener {

    public static final int PAGE_SIZE = 10;
    private int currentPage = 1;
    /**
     * Used only to compare the two range strings. Parsing ignores the letter count when fields are
     * separated, so "Y-3-5" parses the same as "Y-03-05".
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    TextView totle, totleUnit, itemValue;
    OrientListView listView;
    MyAccountAdapter adapter;
    TextView startDate;
    TextView endDate;
    ArrayList<MyAccount> datas;
    // 是否在初始化的时候就加载数据
    private boolean loadOnInit = false;
    /**
     * 类型：1 金额 2 易达币 3 积分
     */
    private int showType;
    AcountData accData;

    /**
     * 构造函数。
     *
     * @param showType
     * @param loadOnInit
     */
    public MyAccountListFragment(int showType, boolean loadOnInit) {
        super();
        this.showType = showType;
        this.loadOnInit = loadOnInit;
        // Copies both values into the arguments bundle, so an instance rebuilt by the system
        // through the no-argument constructor gets them back in onCreate.
        Bundle args = new Bundle();
        args.putInt("showType", showType);
        args.putBoolean("loadOnInit", loadOnInit);
        setArguments(args);
    }

    /** 恢复时由系统调用，参数在 getArguments() 中 */
    public MyAccountListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are read here rather than trusting the fields, because a restored instance
        // never ran the two-argument constructor.
        showType = getArguments().getInt("showType");
        loadOnInit = getArguments().getBoolean("loadOnInit");
        // 获取数据的对象
        accData = new AcountData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = initView();
        // 初始化就加载数据，只加载一次
        if (loadOnInit) {
            initData();
            loadOnInit = false;
        }
        return root;
    }

    private void initData() {
        listView.onLoading();
        query(true);
    }

    /**
     * 初始化视图
     */
    private View initView() {
        // 这里给fragment添加的是同一个布局
        View root = LayoutInflater.from(getActivity()).inflate(R.layout.account_frag, null);
        startDate = (TextView) root.findViewById(R.id.acc_date_start);
        startDate.setOnClickListener(this);
        // 本月第一天
        Calendar tmp = Calendar.getInstance();
        // This is day 1 of the current month. The tag keeps Calendar's zero-based month and only
        // the label adds 1, so a tag of {Y, 2, 1} shows "3-1".
        tmp.set(Calendar.DATE, 1);
        int[] monthStart = { tmp.get(Calendar.YEAR), tmp.get(Calendar.MONTH),
                tmp.get(Calendar.DAY_OF_MONTH) };
        startDate.setTag(monthStart);
        startDate
                .setText((monthStart[1] + 1) + "-" + monthStart[2]);

        endDate = (TextView) root.findViewById(R.id.acc_date_end);
        endDate.setOnClickListener(this);
        // 今天
        tmp = Calendar.getInstance();
        int[] toDay = { tmp.get(Calendar.YEAR), tmp.get(Calendar.MONTH),
                tmp.get(Calendar.DAY_OF_MONTH) };
        endDate.setTag(toDay);
        endDate.setText((toDay[1] + 1) + "-"
                + toDay[2]);

        totle = (TextView) root.findViewById(R.id.acc_totle);
        totleUnit = (TextView) root.findViewById(R.id.acc_totle_unit);
        itemValue = (TextView) root.findViewById(R.id.acc_item_lable);
        // type 1 2 3
        // 金额
        if (showType == AcountData.TYPE_MONEY) {
            totleUnit.setText("元");
            itemValue.setText("金额(元)");
        } else if (showType == AcountData.TYPE_POINT) {
            totleUnit.setText("枚");
            itemValue.setText("易达币");
        } else {
            totleUnit.setText("个");
            itemValue.setText("积分");
        }

        listView = (OrientListView) root.findViewById(R.id.account_list);
        datas = new ArrayList<MyAccount>();
        adapter = new MyAccountAdapter(getActivity(), datas);
        listView.setAdapter(adapter);
        // Pull-to-refresh reloads page 1; reaching the end of the list asks for the next page.
        listView.setonRefreshListener(new OrientListView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                query(true);
            }

            @Override
            public void onNextPage() {
                query(false);
            }


        });
        return root;
    }

    @Override
    public void onClick(View v) {
        // 只能点击开始日期与结束按钮
        if (v == startDate || v == endDate)
            selectData((TextView) v);
    }

    /**
     * 选择时间
     *
     * @param v
     */
    private void selectData(final TextView v) {
        // The picker opens at the date already stored in this view's tag.
        int[] before = (int[]) v.getTag();
        DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
                this.getActivity(), new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePickerDialog paramsetListener,
                                          int year, int monthOfYear, int dayOfMonth) {
                        int[] after = new int[]{year, monthOfYear, dayOfMonth};
                        // The new date is stored before check(), since check() and query() read
                        // both tags rather than the picked values.
                        v.setTag(after);
                        v.setText( (monthOfYear + 1) + "-"+ dayOfMonth);
                        // An invalid range keeps the new date on screen but skips the query, so
                        // the list still holds the rows of the previous range.
                        if (check()) {
                            query(true);
                        } else {
                            Toast.makeText(MyAccountListFragment.this.getActivity(), "开始日期不能大于结束日期", Toast.LENGTH_SHORT).show();
                        }

                        // 统计事件
                        int[] start = (int[]) startDate.getTag();
                        String sstart = start[0] + "-" + (start[1] +1) + "-" + start[2];
                        int[] end = (int[]) endDate.getTag();
                        String send = end[0] + "-" + (end[1] +1) + "-" + end[2];
                        BehaviorUtil.putAction(11001, sstart + "-" + send);
                    }
                }, before[0], before[1], before[2], false);
        datePickerDialog.show();
    }

    /**
     * 查询的条件是否符合规则
     */
    private boolean check() {
        // 开始时间不能比结束时间大
        // 开始时间
        int[] start = (int[]) startDate.getTag();
        String sstart = start[0] + "-" + (start[1] + 1) + "-" + start[2];
        // 结束时间
        int[] end = (int[]) endDate.getTag();
        String send = end[0] + "-" + (end[1] + 1) + "-" + end[2];
        boolean result = true;
        try {
            // 结束时间早于开始时间则不符合
            if (sdf.parse(send).getTime() < sdf.parse(sstart).getTime()) {
                result = false;
            }
        } catch (ParseException e1) {
            result = false;
            e1.printStackTrace();
        }
        return result;
    }

    /**
     * 查询
     */
    private void query(final boolean refresh) {
        int[] start = (int[]) startDate.getTag();
        String sstart = start[0] + "-" + (start[1] + 1) + "-" + start[2];
        // 结束时间
        int[] end = (int[]) endDate.getTag();
        String send = end[0] + "-" + (end[1] + 1) + "-" + end[2];
        // A refresh resets the page to 1; otherwise the page advances, e.g. from 2 to 3, before it
        // is sent.
        if (refresh)
            this.currentPage = 1;
        else
            this.currentPage++;

        accData.getMyAccountList(showType, sstart, send, currentPage,
                new LoadCallback<AccountTotle>() {

                    @Override
                    public void onStart() {
                        super.onStart();
                        // Only a refresh empties the list before the new rows arrive. A next-page
                        // load keeps the old rows, and handle() appends to them.
                        if (refresh) {
                            listView.onLoading();
                            datas.clear();
                            adapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void handle(AccountTotle param) {
                        // Each response replaces the total text, while rows accumulate across
                        // pages.
                        totle.setText(param.getTotlle());
                        datas.addAll(param.getDatas());
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void complete() {
                        // Both indicators are ended because the same callback serves both refresh
                        // and next-page loads.
                        listView.onRefreshComplete();
                        listView.onNextPageComplete();
                    }

                    @Override
                    public void error(Throwable ex) {
                        // A failed next page undoes the increment, so the next attempt asks for
                        // the same page. A failed refresh leaves the page at 1.
                        if (!refresh) {
                            currentPage--;// 这一页没取到, 下次还取它
                        }
                        totle.setText("0");
                    }
                });
    }
}
