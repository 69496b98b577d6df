/*
 * Runs the driver's four-tab main screen. It has a swipeable pager whose first two pages are
 * inflated order lists and whose last two pages are child activities. A tab strip sits below it,
 * with an underline image that follows page changes and finger drags. An EventBus observer pair, a
 * main-thread Handler and a broadcast receiver reload order data from TaxiApp.bds and write the
 * counts into the static tab badges. Handler message 0 opens an accept-order dialog; its submit
 * path shows a progress dialog and guards it with a 30-second timeout, and on completion it sets
 * reminder alarms and refreshes both lists.
 */
package cn.com.bravono.taxi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.bravono.taxi.adapter.TabAdapter;
import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.bean.BookBean;
import cn.com.bravono.taxi.bean.MenuBean;
import cn.com.bravono.taxi.common.Config;
import cn.com.bravono.taxi.common.ETException;
import cn.com.bravono.taxi.common.LoadCallback;
import cn.com.bravono.taxi.common.SessionAdapter;
import cn.com.bravono.taxi.common.Window;
import cn.com.bravono.taxi.custom.AlertDialog;
import cn.com.bravono.taxi.custom.HeadView;
import cn.com.bravono.taxi.custom.MyViewPager;
import cn.com.bravono.taxi.datas.UtilData;
import cn.com.bravono.taxi.dialog.activity.Dialog;
import cn.com.bravono.taxi.eventbus.EventBus;
import cn.com.bravono.taxi.eventbus.EventObserver;
import cn.com.bravono.taxi.four.activity.MeActivity;
import cn.com.bravono.taxi.order.activity.OrderDetail;
import cn.com.bravono.taxi.three.activity.MoreActivity;
import cn.com.bravono.taxi.three.activity.RechargeActivity;
import cn.com.bravono.taxi.util.AsyncUtil;
import cn.com.bravono.taxi.util.BehaviorUtil;
import cn.com.bravono.taxi.util.BookAlarmUtil;
import cn.com.bravono.taxi.util.UIUtil;
import cn.com.bravono.taxi.util.Util;
import cn.com.bravono.taxi.voice.VoiceBean;

import java.util.ArrayList;
import java.util.Date;

/**
 * Extends BaseActivityGroup so init() can embed MeActivity and MoreActivity through
 * getLocalActivityManager(), and acts as the click listener for the four tab views.
 */
public class TabGroup extends BaseActivityGroup implements View.OnClickListener {
    /**
     * Static so that NumberReceiver, which holds no reference to the activity, can write the
     * counts; they point at the views of whichever instance ran getViews() last. tab1Number shows
     * the pending-order count and tab2Number the accepted-order count.
     */
    public static TextView tab1Number;

    public static TextView tab2Number;

    public static TextView tab3Number;

    public static TextView tab4Number;

    private MyViewPager mViewPager = null;

    private static int viewpagerIndex = 0; //0,1,2,3

    /**
     * Number of pages and tabs; every width and boundary computation divides the screen width by
     * it, so it must match the four pages added in init() and the four tab views.
     */
    private static int viewpagerNumber = 4; //4个viewPager

    /**
     * Set in onStart and cleared in onDestroy; NumberReceiver checks it before touching the static
     * badges.
     */
    public static boolean isAppRunning = false;

    /** 来电时暂停语音, 每个界面只注册一次 */
    private PhoneStateListener callListener;

    private static int brack_count = 0;

    HeadView headView;

    ImageView img;

    ImageView tabimg1;

    ImageView tabimg2;

    ImageView tabimg3;

    ImageView tabimg4;

    /**
     * Display width in pixels, read once in initSomeData; the tab boundaries in dispatchTouchEvent
     * and in the page listener derive from it.
     */
    int screenW;

    /**
     * Space left in each tab slot beside the underline: slot width minus imgW, which is 20 px
     * whenever the slot width divides evenly (see initSomeData).
     */
    int offset;

    /**
     * Page the underline currently sits under; onPageSelected reads it to choose the animation
     * start and then overwrites it with the new position.
     */
    int currentItem = 0;

    int imgW;

    View tab1;

    View tab2;

    View tab3;

    View tab4;

    int x = 0;

    private TabAdapter tabAdapter;

    private AlertDialog confirm;

    /**
     * Progress dialog for an accept submission, shown by the accept button and dismissed either by
     * complete() or by the timeout runnable.
     */
    private ProgressDialog pdialog;

    private Activity context;

    /**
     * Filled from TaxiApp.self.session when the accept button is pressed; supplies the driver's
     * id, phone, company, name and number.
     */
    private SessionAdapter session;

    /**
     * Fires on "net_change" events; the payload is ignored and the current TaxiState.network value
     * is passed to the adapter, which may still be null before init() has run.
     */
    EventObserver netChangeObserver = new EventObserver() {
        @Override
        public void update(Object data) {
            if (tabAdapter != null) {
                tabAdapter.showNetErrorNotice(TaxiState.network);
            }
        }
    };

    /**
     * Fires on "book_state_change_UI" events and hands the payload to AsyncUtil.handle with a
     * callback that reloads both order lists from storage.
     */
    EventObserver bookStateChangeObserver = new EventObserver() {
        @Override
        public void update(Object data) {
            AsyncUtil.handle(new LoadCallback<Object>() {

                @Override
                public void handle(Object param) {
                    // Each block is skipped while its static adapter on TabAdapter is still null.
                    // Otherwise pending orders come from getPendingListAll and accepted ones from
                    // getHandledListByUseTime; each result is stored back on TaxiApp, fed to its
                    // adapter, and its size is written to the matching badge.
                    if (TabAdapter.orderAdapter != null) {
                        TaxiApp.pendingList = TaxiApp.bds.getPendingListAll();
                        TabAdapter.orderAdapter.onRefreshData(TaxiApp.pendingList);
                        TabAdapter.orderAdapter.notifyDataSetChanged();
                        tab1Number.setText(String.valueOf(TaxiApp.pendingList.size()));
                    }
                    if (TabAdapter.twoAdapter != null) {
                        TaxiApp.handledList = TaxiApp.bds.getHandledListByUseTime();
                        TabAdapter.twoAdapter.onRefreshData(TaxiApp.handledList);
                        TabAdapter.twoAdapter.notifyDataSetChanged();
                        tab2Number.setText(String.valueOf(TaxiApp.handledList.size()));
                    }

                }
            }, data);
        }
    };

    private VoiceBean voice;

    /**
     * Order matters: getViews resolves img, the pager and the badges that initSomeData and init
     * use; initSomeData computes imgW before init sizes the underline; setTabBackground(0) then
     * highlights the first tab to match page 0.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tabgroup);
        context = this;
        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        getViews();
        initSomeData();
        init();
        addObservers();
        setTabBackground(0);
        UtilData.loadSpreadAudioInfo();
    }

    /**
     * Registered here and removed in deleteObservers from onDestroy under the same event names, so
     * the bus stops calling into a destroyed activity.
     */
    private void addObservers() {
        EventBus.getInstance().addObserver("net_change", this.netChangeObserver);
        EventBus.getInstance().addObserver("book_state_change_UI", this.bookStateChangeObserver);
    }

    /**
     * Adds window flags that keep the screen on, dismiss the keyguard and show the window over the
     * lock screen.
     */
    @SuppressWarnings("unused")
    private void holdScreenAndKeyBord() {
        android.view.Window win = getWindow();
        // 拦截屏幕键盘and屏
        win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }


    /**
     * onStart runs on every return to the foreground, so the phone-state listener is created and
     * registered only while callListener is still null; onDestroy unregisters it with LISTEN_NONE.
     */
    @Override
    protected void onStart() {
        super.onStart();
        isAppRunning = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (callListener == null) tm.listen(callListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE:

                        // When the call returns to idle, the TTS player resumes after a 3 s sleep
                        // on a background thread, so the main thread is not blocked; any
                        // exception, including a missing player, is swallowed.
                        new Thread() {
                            public void run() {
                                try {
                                    Thread.sleep(3000);
                                    TaxiApp.voice.mTtsPlayer.resume();
                                } catch (Exception e) {
                                }
                            }
                        }.start();

                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        Log.e("systemReceiner", "接听");
                        break;
                    case TelephonyManager.CALL_STATE_RINGING:
                        // When a call starts ringing the TTS player is paused; catching Throwable
                        // keeps a missing player from breaking the listener.
                        try {
                            TaxiApp.voice.mTtsPlayer.pause();
                        } catch (Throwable e) {
                        }
                        break;
                }
                super.onCallStateChanged(state, incomingNumber);
            }
        }, PhoneStateListener.LISTEN_CALL_STATE);
    }


    /**
     * During a drag below the tab strip's top edge, the finger's x picks a tab, moves the
     * underline's padding with the finger and clicks that tab, which also switches the pager. The
     * event is always passed to the superclass afterwards, so child views still receive it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                int loc[] = new int[2];
                img.getLocationOnScreen(loc);
                // loc[1] is the underline's top in screen coordinates, compared directly with
                // event.getY().
                int y = loc[1];// 获取tab上面一排控件的y

                // 滑动的坐标(x,y)去掉上面控件的y就是鼠标在指定tab上面的相对坐标
                if (event.getY() > y) {
                    // Same boundaries as the page listener. Example with screenW 720: width 180,
                    // imgW 160, offset 20, so one 9, two 191, three 373, four 553.
                    int width = screenW / viewpagerNumber;
                    int one = offset / viewpagerNumber + 4;
                    int two = one + width + 2;
                    int three = two + width + 2;
                    int four = three + width;
                    // Left padding follows the finger and right padding adds one slot width.
                    img.setPadding((int) event.getX(), img.getPaddingTop(), (int) event.getX() + width, img.getPaddingBottom());

                    // The ranges overlap, but the checks run in order: with the 720 px numbers, x
                    // 100 gives tab 0, x 300 gives tab 1 (not below 191, inside 9..373), x 400
                    // gives tab 2, and x 600 falls through to tab 3.
                    if (event.getX() < two) {
                        setTabBackground(0);
                        tab1.performClick();
                    } else if (event.getX() > one && event.getX() < three) {
                        setTabBackground(1);
                        tab2.performClick();
                    } else if (event.getX() > two && event.getX() < four) {
                        setTabBackground(2);
                        tab3.performClick();
                    } else {
                        setTabBackground(3);
                        tab4.performClick();
                    }
                }
                break;
            default:

                break;
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Looks up every view the rest of the activity uses and attaches the header and tab listeners,
     * so it must run before initSomeData and init.
     */
    private void getViews() {
        headView = (HeadView) findViewById(R.id.headView);
        Button leftBtn = headView.getLeftBut();
        leftBtn.setText(R.string.main_title_left);
        leftBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                BehaviorUtil.putAction(18002);
                call();
            }
        });

        // The long-press shortcut to ConfigActivity is attached only when Config reports a dev or
        // test build.
        if (Config.isDev() || Config.isTest()) {
            leftBtn.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    showIpConfirm();
                    return true;
                }
            });
        }


        Button rightBtn = headView.getRightBut();
        rightBtn.setVisibility(View.VISIBLE);
        rightBtn.setText(R.string.menu_honor);
        rightBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                BehaviorUtil.putAction(18003);

                // Builds an internal menu entry of action type 1 so the honours button uses the
                // same path as menu items: handleMenuClick opens Config.MORE_HONORS in WebActivity
                // with the button label as title.
                MenuBean m = new MenuBean();
                m.setInternal(true);
                m.setId(0L);
                m.setSeq(0);
                m.setName(context.getString(R.string.menu_honor));
                m.setActionType(1);
                m.setAction(Config.MORE_HONORS);

                handleMenuClick(m);
            }
        });


        mViewPager = (MyViewPager) findViewById(R.id.viewpager);
        tab1 = findViewById(R.id.tab1);
        tab1.setOnClickListener(this);

        tab2 = findViewById(R.id.tab2);
        tab2.setOnClickListener(this);

        tab3 = findViewById(R.id.tab3);
        tab3.setOnClickListener(this);

        tab4 = findViewById(R.id.tab4);
        tab4.setOnClickListener(this);

        img = (ImageView) findViewById(R.id.img);
        tabimg1 = (ImageView) findViewById(R.id.tab1_img);
        tabimg2 = (ImageView) findViewById(R.id.tab2_img);
        tabimg3 = (ImageView) findViewById(R.id.tab3_img);
        tabimg4 = (ImageView) findViewById(R.id.tab4_img);

        // Assigning the static badge fields here rebinds them to this instance's views.
        tab1Number = (TextView) findViewById(R.id.tab1number);
        tab2Number = (TextView) findViewById(R.id.tab2number);
        tab3Number = (TextView) findViewById(R.id.tab3number);
        tab4Number = (TextView) findViewById(R.id.tab4number);
    }


    /**
     * Dispatches on action type: 1 opens the action string as a URL in WebActivity, 2 treats it as
     * a class name in this context's package and launches it through UIUtil.safeOpenLink, 3 runs
     * the entry's callback with this activity. Other types do nothing, and any exception is
     * printed rather than thrown.
     */
    public void handleMenuClick(MenuBean menu) {
        try {
            switch (menu.getActionType()) {
                case 1:
                    Intent intent = new Intent(context, WebActivity.class);
                    intent.putExtra("url", menu.getAction());
                    intent.putExtra("title", menu.getName());
                    context.startActivity(intent);
                    break;
                case 2:
                    String action = menu.getAction();
                    // A null action for type 2 is skipped because ComponentName needs a class
                    // name.
                    if (action != null) {
                        Intent intent2 = new Intent();
                        intent2.setComponent(new ComponentName(context, action));
                        UIUtil.safeOpenLink(context, intent2);
                    }
                    break;
                case 3:
                    if (menu.getCallback() != null) {
                        menu.getCallback().handle(context);
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void showIpConfirm() {
        startActivity(new Intent(context, ConfigActivity.class));
    }

    /**
     * Asks for confirmation through Window.confirm; only its callback records the action and dials
     * through Util.call.
     */
    protected void call() {
        Window.confirm(context, "您确定拨打客服电话么？", new cn.com.bravono.taxi.common.Callback<Object>() {
            public void handle(Object param) {
                BehaviorUtil.putAction("call", "true");
                Util.call(context, "4000000000", false, false);
            }
        });
    }

    /**
     * Runs after getViews because it animates img, and before init, which needs imgW.
     */
    private void initSomeData() {
        /**
         * viewpager栏图片宽度
         */
        screenW = getWindowManager().getDefaultDisplay().getWidth();
        // With screenW 720 and four tabs: imgW = 720 / 4 - 20 = 160, and offset = 180 - 160 = 20.
        imgW = screenW / viewpagerNumber - 20;

        offset = screenW / viewpagerNumber - imgW;

        // Shifts the underline right by offset / 3 + 5, which is 20 / 3 + 5 = 11 px in the
        // example, over 100 ms; fillAfter keeps it there afterwards.
        TranslateAnimation animation = new TranslateAnimation(0, offset / 3 + 5, 0, 0);
        animation.setFillAfter(true);
        animation.setDuration(100);
        img.startAnimation(animation);
    }

    /**
     * Builds the four pages in tab order: two inflated layouts, then the decor views of MeActivity
     * and MoreActivity, which the local activity manager starts under the ids "me" and "more".
     */
    private void init() {
        ArrayList<View> listViews;
        LayoutInflater inflater = LayoutInflater.from(this);
        View oneView = inflater.inflate(R.layout.one_single, null);
        View twoView = inflater.inflate(R.layout.two, null);

        View meView = getLocalActivityManager().startActivity("me", new Intent(this, MeActivity.class)).getDecorView();
        View moreView = getLocalActivityManager().startActivity("more", new Intent(this, MoreActivity.class)).getDecorView();

        listViews = new ArrayList<View>();
        listViews.add(oneView);
        listViews.add(twoView);
        listViews.add(meView);
        listViews.add(moreView);

        // Sizes the underline to imgW, one slot minus 20 px.
        img.setLayoutParams(new RelativeLayout.LayoutParams(imgW, RelativeLayout.LayoutParams.WRAP_CONTENT));

        // The adapter receives this activity's main-thread handler, whose message codes are
        // handled further down.
        tabAdapter = new TabAdapter(listViews, context, this.handler);

        mViewPager.setAdapter(tabAdapter);
        mViewPager.setTouchEventEnabled(true);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {


            // Fixed when the listener is built, from screenW and offset; these are the x positions
            // the underline animates between for tabs 0 to 3.
            int width = screenW / viewpagerNumber;
            int one = offset / viewpagerNumber + 4;
            int two = one + width + 2;
            int three = two + width + 2;
            int four = three + width;

            public void onPageScrollStateChanged(int arg0) {

            }

            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            // Highlights the selected tab, then animates the underline from the previous tab's
            // position to the new one, chosen by the pair (currentItem, position). Example: going
            // from page 0 to page 2 with the 720 px numbers animates x from 9 to 373 over 300 ms,
            // and fillAfter leaves the underline there.
            public void onPageSelected(int position) {
                Animation animation = null;
                setTabBackground(position);

                switch (position) {
                    case 0:
                        if (currentItem == 1) {
                            animation = new TranslateAnimation(two, one, 0, 0);
                        } else if (currentItem == 2) {
                            animation = new TranslateAnimation(three, one, 0, 0);
                        } else if (currentItem == 3) {
                            animation = new TranslateAnimation(four, one, 0, 0);
                        }
                        break;
                    case 1:
                        if (currentItem == 0) {
                            animation = new TranslateAnimation(one, two, 0, 0);
                        } else if (currentItem == 2) {
                            animation = new TranslateAnimation(three, two, 0, 0);
                        } else if (currentItem == 3) {
                            animation = new TranslateAnimation(four, two, 0, 0);
                        }
                        break;
                    case 2:
                        if (currentItem == 0) {
                            animation = new TranslateAnimation(one, three, 0, 0);
                        } else if (currentItem == 1) {
                            animation = new TranslateAnimation(two, three, 0, 0);
                        } else if (currentItem == 3) {
                            animation = new TranslateAnimation(four, three, 0, 0);
                        }
                        break;
                    case 3:
                        if (currentItem == 0) {
                            animation = new TranslateAnimation(one, four, 0, 0);
                        } else if (currentItem == 1) {
                            animation = new TranslateAnimation(two, four, 0, 0);
                        } else if (currentItem == 2) {
                            animation = new TranslateAnimation(three, four, 0, 0);
                        }
                        break;
                }
                // Updated only after the switch, because the switch reads the old value to pick
                // the start point.
                currentItem = position;
                animation.setFillAfter(true);
                animation.setDuration(300);
                img.startAnimation(animation);
            }
        });

        // Initial badge values come from the lists already loaded into TaxiApp; later updates come
        // from the observer, the handler and NumberReceiver.
        tab2Number.setText(String.valueOf(TaxiApp.handledList.size()));
        tab1Number.setText(String.valueOf(TaxiApp.pendingList.size()));
    }

    /**
     * Each tab moves the pager and highlights itself; when the page actually changes, the page
     * listener runs setTabBackground again and animates the underline.
     */
    public void onClick(View v) {

        if (v == tab1) {
            mViewPager.setCurrentItem(0);
            setTabBackground(0);
        }
        if (v == tab2) {
            mViewPager.setCurrentItem(1);
            setTabBackground(1);
        }
        if (v == tab3) {
            mViewPager.setCurrentItem(2);
            setTabBackground(2);

        }
        if (v == tab4) {
            mViewPager.setCurrentItem(3);
            setTabBackground(3);
        }

    }

    /**
     * Resets all four tab icons to their normal drawables, then swaps in the selected drawable for
     * index 0 to 3; any other index leaves every tab unselected.
     */
    private void setTabBackground(int viewpagerIndex) {
        /**
         * TODO 设置背景
         */

        tabimg1.setImageResource(R.drawable.tabhost_one_bg);
        tabimg2.setImageResource(R.drawable.tabhost_two_bg);
        tabimg3.setImageResource(R.drawable.tabhost_three_bg);
        tabimg4.setImageResource(R.drawable.tabhost_four_bg);
        // The parameter shadows the static field of the same name, so the assignment reaches the
        // field through this.
        this.viewpagerIndex = viewpagerIndex;
        switch (viewpagerIndex) {
            case 0:
                tabimg1.setImageResource(R.drawable.tabhost_one_bg_sel);
                break;

            case 1:
                tabimg2.setImageResource(R.drawable.tabhost_two_bg_sel);
                break;
            case 2:
                tabimg3.setImageResource(R.drawable.tabhost_three_bg_sel);
                break;
            case 3:
                tabimg4.setImageResource(R.drawable.tabhost_four_bg_sel);
                break;
        }
    }

    /**
     * Bound to the main looper, so its handling can touch views whichever thread sends the
     * message. Codes: 0 opens the accept dialog, -1 opens a pending order's detail, -3 refreshes
     * the pending list and badge, -4 opens an accepted order's detail.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            int what = msg.what;
            Bundle data = msg.getData();
            Intent intent = new Intent();
            System.out.println("message ------>" + what);
            switch (what) {
                case 0:
                    confirm = createDialog(data);
                    break;
                // The order is fetched again by id; if it is no longer pending, a toast is shown
                // and the pending list is reloaded instead of opening the detail.
                case -1: // 跳转到detail
                    Long orderid = data.getLong("orderId");
                    BookBean book1 = TaxiApp.bds.getPendingBookById(orderid);
                    if (book1 == null) {
                        Toast.makeText(context, "该订单已失效！", Toast.LENGTH_LONG).show();
                        TaxiApp.pendingList = TaxiApp.bds.getPendingListAll();
                        TabAdapter.orderAdapter.onRefreshData(TaxiApp.pendingList);
                        TabAdapter.orderAdapter.notifyDataSetChanged();
                    } else {
                        intent.setClass(context, OrderDetail.class);
                        intent.putExtra("voice", true);
                        intent.putExtra("order", book1);
                        // Request code 1 is the one onActivityResult acts on.
                        startActivityForResult(intent, 1);
                    }

                    break;
                // Reuses TaxiApp.pendingList as already loaded and takes the badge text from the
                // bundle's "listSize" string instead of counting.
                case -3: // 刷新listview
                    TabAdapter.orderAdapter.onRefreshData(TaxiApp.pendingList);
                    TabAdapter.orderAdapter.notifyDataSetChanged();
                    String size = data.getString("listSize");
                    tab1Number.setText(size);
                    break;
                // Same flow as -1 but for accepted orders, looked up with getHandledBookById; a
                // miss still reloads the pending list.
                case -4:
                    Long id = data.getLong("orderId");
                    BookBean book4 = TaxiApp.bds.getHandledBookById(id);
                    if (book4 == null) {
                        Toast.makeText(context, "该订单已失效！", Toast.LENGTH_LONG).show();
                        TaxiApp.pendingList = TaxiApp.bds.getPendingListAll();
                        TabAdapter.orderAdapter.onRefreshData(TaxiApp.pendingList);
                        TabAdapter.orderAdapter.notifyDataSetChanged();
                    } else {
                        intent.setClass(context, OrderDetail.class);
                        intent.putExtra("voice", true);
                        intent.putExtra("order", book4);
                        startActivityForResult(intent, 4);
                    }

                    break;
            }
        }
    };

    /**
     * A detail screen opened with code 1 that returns RESULT_OK can send the pager to a page and
     * scroll the accepted-order list; both extras default to 0.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    int index = data.getIntExtra("setCurrentItem", 0);
                    int selection = data.getIntExtra("setSelection", 0);
                    mViewPager.setCurrentItem(index);
                    // The list is found by id through the pager's view tree, so it must be inside
                    // one of the pager's pages.
                    ListView lv = (ListView) mViewPager.findViewById(R.id.two_listview);
                    lv.setSelection(selection);
                }
                break;
        }

    }

    /**
     * Builds and shows the accept-order confirmation from the bundle keys "orderTime",
     * "orderStart", "orderEnd" and "orderId", and returns it. Accepting submits through
     * TaxiApp.bds.handleBook and arms dialogDismissThread; complete() or the timeout then
     * dismisses the progress dialog.
     */
    protected AlertDialog createDialog(final Bundle data) {


        /***
         * 弹出询问对话框的代码
         */

        AlertDialog.Builder adb = new AlertDialog.Builder(TaxiApp.getInstance()).setTitle("接单确认");

        final View confirmView = LayoutInflater.from(context).inflate(R.layout.order_confirm_dialog_body, null);

        final TextView time2 = (TextView) confirmView.findViewById(R.id.dialog_time);
        final TextView start2 = (TextView) confirmView.findViewById(R.id.dialog_start_address);
        final TextView end2 = (TextView) confirmView.findViewById(R.id.dialog_end_address);
        final View endView2 = confirmView.findViewById(R.id.dialog_end);

        String time = data.getString("orderTime");
        String start = data.getString("orderStart");
        String end = data.getString("orderEnd");

        time2.setText(time);
        start2.setText(start);

        // The destination row is hidden when the end address is null or empty; otherwise it is
        // shown with the text.
        if ("".equals(end) || end == null) {
            endView2.setVisibility(View.GONE);
        } else {
            end2.setText(end);
            endView2.setVisibility(View.VISIBLE);
        }

        adb.setView(confirmView);

        // Voice prompts in this dialog play only when TaxiApp.isVoicePlayer is set, except on the
        // recharge error path.
        if (TaxiApp.isVoicePlayer) {
            TaxiApp.voice.player("您确定接丹吗？");
        }

        adb.setPositiveButton("接单", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The progress dialog appears before the request, and the 30 s timeout is posted
                // only after handleBook has been called.
                pdialog = ProgressDialog.show(context, "", "正在提交接单数据，请稍后...");

                Long orderId = data.getLong("orderId");
                session = TaxiApp.self.session;

                // Driver fields come from the session; _TAXI_ID must parse as a long, or
                // Long.parseLong throws before anything is submitted.
                Long replyerId = Long.parseLong(session.get("_TAXI_ID"));
                String replyerPhone = session.get("_TAXI_PHONE");
                String replyerCompany = session.get("_TAXI_COMPANY");
                String replyerName = session.get("_TAXI_NAME");
                String replyerNumber = session.get("_TAXI_NUMBER");

                // Sends status 1 and the driver's current longitude and latitude from TaxiApp.self
                // along with the order id.
                TaxiApp.bds.handleBook(replyerId, orderId, replyerPhone, 1,
                        replyerCompany, replyerName, replyerNumber, TaxiApp.self.lng, TaxiApp.self.lat, new LoadCallback<Integer>() {

                            // Stays -1 unless handle() receives a result, so complete() can tell a
                            // delivered result from a failure.
                            int isSuccess = -1;

                            @Override
                            public void handle(Integer param) {
                                isSuccess = param;
                            }

                            @Override
                            public void error(Throwable e) {
                                // An ETException with error code 3 opens the recharge dialog;
                                // other ETExceptions show their message, and any other throwable
                                // shows a generic no-data message.
                                if (e instanceof ETException) {
                                    //接单失败提示充值
                                    if (((ETException) e).errorCode == 3) {
                                        showRechargeDialog();
                                        TaxiApp.voice.player("接丹失败" + e.getMessage());
                                    } else {
                                        String msg = e.getMessage();
                                        if (TaxiApp.isVoicePlayer) {
                                            TaxiApp.voice.player("接丹失败" + msg);
                                        }
                                        Toast.makeText(TaxiApp.getInstance(), "接单失败" + msg, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    if (TaxiApp.isVoicePlayer) {
                                        TaxiApp.voice.player("接丹失败，服务器没有返回接丹数据");
                                    }
                                    Toast.makeText(TaxiApp.getInstance(), "接单失败，服务器没有返回接单数据", Toast.LENGTH_LONG).show();
                                }
                            }

                            @Override
                            public void complete() {
                                // Removes the pending timeout before dismissing the progress
                                // dialog, so the timeout toast does not also appear.
                                try {
                                    handler.removeCallbacks(dialogDismissThread);
                                    pdialog.dismiss();

                                    // Results 0, 1 and 2 each show their own success toast. Any
                                    // delivered result then moves the pager to the accepted page,
                                    // schedules reminders, passes the result to Util.isCall and
                                    // highlights the order.
                                    if (isSuccess != -1) {
                                        switch (isSuccess) {
                                            case 0:
                                                Toast.makeText(TaxiApp.getInstance(), "接单成功，请尽快与乘客联系", Toast.LENGTH_LONG).show();
                                                if (TaxiApp.isVoicePlayer) {
                                                    TaxiApp.voice.player("接丹成功，请尽快与乘客联系");
                                                }
                                                break;
                                            case 1:
                                                Toast.makeText(TaxiApp.getInstance(), "接单成功，正在拨打乘客电话！", Toast.LENGTH_LONG).show();
                                                if (TaxiApp.isVoicePlayer) {
                                                    TaxiApp.voice.player("接丹成功，正在拨打乘客电话。");
                                                }
                                                break;
                                            case 2:
                                                Toast.makeText(TaxiApp.getInstance(), "接单成功，是否拨打乘客电话！", Toast.LENGTH_LONG).show();
                                                if (TaxiApp.isVoicePlayer) {
                                                    TaxiApp.voice.player("接丹成功，是否拨打乘客电话。");
                                                }
                                                break;
                                        }

                                        mViewPager.setCurrentItem(1, true);

                                        Long orderid = data.getLong("orderId");

                                        BookBean book1 = TaxiApp.bds.getHandledBookById(orderid);
                                        if (book1 != null) {
                                            // Two alarms relative to the booked use time: 30
                                            // minutes before, set only if still in the future, and
                                            // 25 minutes after, always set. Example: use time
                                            // 10:00 and now 9:00 give alarms at 9:30 and 10:25; at
                                            // 9:45 only the 10:25 alarm is set.
                                            long triggerAtTime = book1.getUseTime().getTime() - 30 * 60 * 1000;
                                            long triggerAtTime2 = book1.getUseTime().getTime() + 25 * 60 * 1000;

                                            if (triggerAtTime > new Date().getTime()) {
                                                BookAlarmUtil.set(TaxiApp.getInstance(), true, triggerAtTime, book1.getId());
                                            }
                                            BookAlarmUtil.set(TaxiApp.getInstance(), true, triggerAtTime2, book1.getId());
                                            Util.isCall(context, book1.getPassengerPhone(), true, isSuccess);
                                        }
                                        TaxiApp.bds.makeBookHighLight(orderid, true);

                                    }

                                    //更新待接订单
                                    TaxiApp.pendingList = TaxiApp.bds.getPendingListAll();
                                    // Both lists are reloaded from storage whether or not the
                                    // accept succeeded, and the state-change broadcast below lets
                                    // NumberReceiver recount the badges.
                                    TabAdapter.orderAdapter.onRefreshData(TaxiApp.pendingList);
                                    TabAdapter.orderAdapter.notifyDataSetChanged();

                                    //更新已接订单
                                    TaxiApp.handledList = TaxiApp.bds.getHandledListByUseTime();
                                    TabAdapter.twoAdapter.onRefreshData(TaxiApp.handledList);
                                    TabAdapter.twoAdapter.notifyDataSetChanged();

                                    context.sendBroadcast(new Intent("cn.com.bravono.taxi.book.state_change"));

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }


                            @Override
                            public void onStart() {
                            }


                        });

                // If complete() has not removed it within 30 s, dialogDismissThread dismisses the
                // progress dialog and reports that the server returned nothing.
                handler.postDelayed(dialogDismissThread, 30 * 1000);
            }
        });
        adb.setNegativeButton(R.string.dialog_cancel, null);
        AlertDialog dialog = adb.create();
        // The builder was given the application instance rather than this activity, and the window
        // is typed as a system alert, which Android allows only with the overlay permission.
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.show();

        Window.makeNotFullScreen(dialog);

        return dialog;
    }

    /**
     * Reached on error code 3: offers to open RechargeActivity, recording behaviour action 18001
     * when the user accepts.
     */
    private void showRechargeDialog() {
        new AlertDialog.Builder(context)
                .setTitle(R.string.dialog_title)
                .setMessage(R.string.handle_error_recharge)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BehaviorUtil.putAction(18001);
                        startActivity(new Intent(context, RechargeActivity.class));
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, null)
                .show();
    }

    /**
     * Posted on the handler by the accept button and removed in complete(); it dismisses the
     * pdialog shown by that button press.
     */
    Runnable dialogDismissThread = new Runnable() {

        public void run() {

            pdialog.dismiss();
            Toast.makeText(context, "服务器没有返回数据", Toast.LENGTH_LONG).show();
            if (TaxiApp.isVoicePlayer) {
                TaxiApp.voice.player("服务器没有返回数据");
            }
        }
    };

    /**
     * When the running activity receives a new intent, it reads the same extras as
     * onActivityResult: page index and list position, each defaulting to 0.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        int index = intent.getIntExtra("setCurrentItem", 0);
        int selection = intent.getIntExtra("setSelection", 0);
        mViewPager.setCurrentItem(index);
        ListView lv = (ListView) mViewPager.findViewById(R.id.two_listview);
        lv.setSelection(selection);
    }

    /**
     * Removes the bus observers, clears isAppRunning so NumberReceiver stops writing badges, and
     * stops the phone-state callbacks registered in onStart.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        deleteObservers();
        isAppRunning = false;
        if (callListener != null) {
            ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(callListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    /**
     * 监听系统Home按键
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Home-key releases are consumed here and close Dialog.context if it is set; every other
        // key event goes to the superclass.
        boolean isDisPatch = true;
        if (event.getKeyCode() == KeyEvent.KEYCODE_HOME && event.getAction() == KeyEvent.ACTION_UP) {
            isDisPatch = false;
            try {
                if (Dialog.context != null) {
                    Dialog.context.finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            isDisPatch = super.dispatchKeyEvent(event);
        }
        return isDisPatch;
    }

    /**
     * Uses the same names and observer instances as addObservers, so the bus can match and drop
     * them.
     */
    private void deleteObservers() {
        EventBus.getInstance().deleteObserver("net_change", netChangeObserver);
        EventBus.getInstance().deleteObserver("book_state_change_UI", this.bookStateChangeObserver);
    }

    /**
     * Static receiver that reacts to new-pending, timeout, cancel and state-change broadcasts by
     * recounting both lists from storage; unlike the observer, it counts accepted orders with
     * getHandledListAll.
     */
    public static class NumberReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            //更新待接单
            String action = intent.getAction();

            // Acts only while isAppRunning is set, since the static badges are bound by a started
            // instance.
            if ((action.equals("cn.com.bravono.taxi.book.new_pengding") || action.equals("cn.com.bravono.taxi.book.timeout") || action.equals("cn.com.bravono.taxi.book.cancel") || action.equals("cn.com.bravono.taxi.book.state_change")) && isAppRunning) {
                tab2Number.setText(String.valueOf(TaxiApp.bds.getHandledListAll().size()));
                tab1Number.setText(String.valueOf(TaxiApp.bds.getPendingListAll().size()));
            }
        }

    }
}
