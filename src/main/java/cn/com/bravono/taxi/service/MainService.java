/*
 * Keeps the taxi client's background work alive as a foreground Android service. onCreate builds
 * the UDP channel and location service, maps push message types to notifiers, starts the periodic
 * loops and registers the city-switch and connectivity receivers. The first start command after
 * creation starts the channel for the taxi id, resolves the city and then starts location
 * tracking, and can reload the booking lists. The static self reference and started flag tie the
 * static switchNotification and later start commands to the live instance, and onDestroy undoes
 * the setup and clears started.
 */
package cn.com.bravono.taxi.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

import cn.com.bravono.taxi.R;
import cn.com.bravono.taxi.TaxiState;
import cn.com.bravono.taxi.Welcome;
import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.bean.BookBean;
import cn.com.bravono.taxi.bean.TaxiBean;
import cn.com.bravono.taxi.common.Const;
import cn.com.bravono.taxi.common.LoadCallback;
import cn.com.bravono.taxi.common.LoopCallback;
import cn.com.bravono.taxi.common.LoopService;
import cn.com.bravono.taxi.common.SessionAdapter;
import cn.com.bravono.taxi.common.SntpClient;
import cn.com.bravono.taxi.custom.AlertDialog;
import cn.com.bravono.taxi.datas.BookData;
import cn.com.bravono.taxi.datas.TaxiData;
import cn.com.bravono.taxi.eventbus.EventBus;
import cn.com.bravono.taxi.eventbus.EventObserver;
import cn.com.bravono.taxi.notify.BookStateChangeNotifier;
import cn.com.bravono.taxi.notify.MsgNotifier;
import cn.com.bravono.taxi.notify.ParamNotifier;
import cn.com.bravono.taxi.util.AsyncUtil;
import cn.com.bravono.taxi.util.BehaviorUtil;
import cn.com.bravono.taxi.util.BookUtil;
import cn.com.bravono.taxi.util.TimeTool;
import cn.com.bravono.taxi.util.UIUtil;
import cn.com.bravono.taxi.util.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.concurrent.Callable;

public class MainService extends Service {
    private final String TAG = "MainService";
    /**
     * Static so other classes can reach the channel and location services; onCreate replaces both
     * each time the service is created.
     */
    public static UdpChannelService udpChannelService;
    public static LocationService locationService;
    private CitySwitchReceiver citySwitchReceiver;
    private NetReceiver netReceiver;

    /**
     * Set in onCreate and read by the static switchNotification, which does nothing while this is
     * still null.
     */
    private static MainService self;

    public MainService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        // Registered first and removed first in onDestroy, so a "finish" event can stop the
        // service as soon as it exists.
        EventBus.getInstance().addObserver("finish", this.finishListener);
        self = this;
        // Created outside the try so the session exists even when a later setup step throws;
        // getRealCity and CitySwitchReceiver write to it.
        session = new SessionAdapter(self);
        // Any setup failure is only printed, and the steps after it are skipped: if
        // LocationService's constructor throws, no notifiers, loops or receivers are registered.
        try {
            udpChannelService = new UdpChannelService();
            locationService = new LocationService(this);
            // Needs udpChannelService, so it must stay after the channel is constructed.
            registPushNotifier();
            initLoopService();
            registReceiver();
            setForeground(true);
        } catch (Throwable t) {
            t.printStackTrace();
        }

    }

    /**
     * Becomes true only after a skew dialog has been shown, so the NTP check runs again on each
     * start command until a skew is found.
     */
    private boolean validatedTime = false;

    private void validateTime() {
        // The NTP query runs through AsyncUtil off the calling thread; a failed request returns 0,
        // which handle treats as no answer rather than as a time.
        AsyncUtil.goAsync(new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                SntpClient client = new SntpClient();
                if (client.requestTime("pool.ntp.org", 30000)) {
                    return client.getNtpTime();
                }
                return 0l;
            }
        }, new LoadCallback<Long>() {
            @Override
            public void handle(Long r) {
                if (validatedTime == false) {
                    // Example: if the NTP time is 700000 ms ahead of the local clock, the
                    // difference exceeds 600000 and the dialog appears; a 300000 ms difference
                    // does not.
                    long now = Calendar.getInstance().getTimeInMillis();
                    // warn once when the local clock is ten minutes or more off the NTP time
                    if (r != 0 && Math.abs(r - now) >= 600000L) {
                        validatedTime = true;
                        // Built with the application context because no activity is at hand, which
                        // is why its window type is changed to a system alert before show.
                        AlertDialog alertDialog = new AlertDialog.Builder(TaxiApp.getInstance())
                                .setTitle("信息提示")
                                .setMessage("检测到您手机时间与服务器时间相差较大，可能影响使用，建议调整手机时间")
                                .setNegativeButton("取消", null)
                                .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        BehaviorUtil.putAction(8001);
                                        Intent go = new Intent(Settings.ACTION_DATE_SETTINGS);
                                        // Starting an activity from a non-activity context
                                        // requires FLAG_ACTIVITY_NEW_TASK.
                                        go.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        UIUtil.safeOpenLink(
                                                getApplicationContext(),
                                                go);
                                    }
                                }).create();
                        alertDialog.getWindow().setType(
                                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                        alertDialog.show();
                    }
                }
            }
        });

    }

    /**
     * loopService must be assigned before addLoop, which registers callbacks on it.
     */
    private void initLoopService() {
        loopService = LoopService.getInstance(getApplication());
        loopService.start();
        addLoop();
    }

    private void registReceiver() {
        this.citySwitchReceiver = new CitySwitchReceiver();
        // City switch broadcasts are delivered only from senders that hold the book permission.
        IntentFilter filter = new IntentFilter("cn.com.bravono.taxi.cityswitch");
        this.registerReceiver(citySwitchReceiver, filter,
                "cn.com.bravono.taxi.permission.book", null);

        this.netReceiver = new NetReceiver();
        filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        this.registerReceiver(netReceiver, filter);
    }

    /**
     * The null checks and resetting to null mean a repeated call skips receivers that were already
     * removed.
     */
    private void unregistReceiver() {
        if (this.citySwitchReceiver != null) {
            this.unregisterReceiver(this.citySwitchReceiver);
            this.citySwitchReceiver = null;
        }
        if (this.netReceiver != null) {
            this.unregisterReceiver(this.netReceiver);
            this.netReceiver = null;
        }
    }

    private void registPushNotifier() {
        // Each of the three message types gets its own notifier bound to this service;
        // unregistPushNotifier removes these keys along with two others.
        udpChannelService.regMsgHandleListener(Const.UDP_MESSAGE, new MsgNotifier(this));
        udpChannelService.regMsgHandleListener(Const.UDP_PARAM, new ParamNotifier(this));
        udpChannelService.regMsgHandleListener(Const.UDP_BOOK_STATE_CHANGED,
                new BookStateChangeNotifier(this));
    }

    private void unregistPushNotifier() {
        udpChannelService.unregMsgHandleListener(Const.UDP_IMMEDIATE_BOOK);
        udpChannelService.unregMsgHandleListener(Const.UDP_PASSENGER_CANCEL_BOOK);
        udpChannelService.unregMsgHandleListener(Const.UDP_MESSAGE);
        udpChannelService.unregMsgHandleListener(Const.UDP_PARAM);
        udpChannelService.unregMsgHandleListener(Const.UDP_BOOK_STATE_CHANGED);
    }

    /**
     * Static, so it is shared across instances in the process; onDestroy clears it so the next
     * creation initializes again.
     */
    private static boolean started = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStart");
        // A null intent skips all work, including the notification refresh.
        if (intent != null) {
            // The time check and notification refresh run on every start command, before the
            // started guard, so repeated starts still update the notification.
            if (validatedTime == false) {
                validateTime();
            }
            switchNotification(TaxiState.state);
            try {

                // Only the first start after creation starts the channel, resolves the city and
                // loads data; later starts return here.
                if (!started) {
                    started = true;
                } else {
                    Log.d(TAG, "service already started");
                    return START_NOT_STICKY;
                }
                Log.d(TAG, "onStart");
                // Missing extras fall back to taxi id 0 and city id 1.
                long taxiId = intent.getLongExtra("id", 0);
                udpChannelService.start(taxiId);
                int cityId = intent.getIntExtra("cityId", 1);
                // Asynchronous: location tracking starts in the callback's complete(), not here.
                getRealCity(taxiId, cityId);
                if (intent.getBooleanExtra("load", false)) {
                    loadData(taxiId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * The server's city for this taxi overrides the local one and is stored in the session; a null
     * answer or a city id that Integer.valueOf rejects, such as "abc", routes to error(), which
     * keeps the local id. complete() then starts location with whichever id was set.
     */
    private void getRealCity(Long taxiId, final Integer localCityId) {
        TaxiData taxiData = new TaxiData();
        taxiData.getTaxiInfo(taxiId, new LoadCallback<TaxiBean>() {

            @Override
            public void handle(TaxiBean t) {
                if (t != null) {
                    try {
                        TaxiState.Driver.cityId = Integer.valueOf(t.getCityId());
                        session.set("_CITY_ID", t.getCityId());
                        session.set("_CITY_NAME", t.getCityName());
                    } catch (Throwable thr) {
                        error(new Exception());
                    }

                } else {
                    error(new Exception());
                }
            }

            @Override
            public void error(Throwable t) {
                TaxiState.Driver.cityId = localCityId;
            }

            @Override
            public void complete() {
                locationService.start(TaxiState.Driver.cityId);
            }
        });
    }

    /**
     * Runs on a plain thread so the remote reload stays off the caller's thread; it replaces
     * TaxiApp's handled and pending lists in that order.
     */
    private void loadData(final long taxiId) {
        new Thread() {

            public void run() {
                TaxiApp.handledList = TaxiApp.bds.reloadHandledListRemote(taxiId);
                TaxiApp.pendingList = TaxiApp.bds.getPendingListAll();
            };

        }.start();

    }

    /**
     * State 1 leaves the notification unchanged. Online, state 0 uses icon1001 and every other
     * state icon1002; offline always uses icon1002 with the network warning text.
     */
    public static void switchNotification(int state) {
        if (self != null && state != 1) {
            Notification notification;
            CharSequence contentTitle = self.getString(R.string.app_name);
            CharSequence contentText;
            if (TaxiState.network) {
                contentText = "\"" + self.getString(R.string.app_name) + "\"" + "管理平台";
                notification = new Notification(
                        state == 0 ? R.drawable.notify_icon1001 : R.drawable.notify_icon1002,
                        contentTitle, System.currentTimeMillis());
            } else {
                contentText = "网络不给力";
                notification =
                        new Notification(R.drawable.notify_icon1002, contentTitle,
                                System.currentTimeMillis());
            }

            // Tapping the notification opens Welcome as a launcher-style intent.
            Intent notificationIntent = new Intent(TaxiApp.self, Welcome.class);
            notificationIntent.setAction(Intent.ACTION_MAIN);
            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            PendingIntent contentIntent =
                    PendingIntent.getActivity(TaxiApp.self, 0, notificationIntent, 0);
            notification.setLatestEventInfo(TaxiApp.self, contentTitle, contentText,
                    contentIntent);
            // The ongoing flag keeps the notification in place, and reusing the same id makes each
            // call replace the previous foreground notification.
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            self.startForeground(19810803, notification);
        }
    }

    /**
     * Tears down in reverse: observer, channel and location, push listeners, receivers, loops and
     * session; started is reset last so a new start command initializes again.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        EventBus.getInstance().deleteObserver("finish", this.finishListener);
        udpChannelService.stop();
        locationService.stop();
        unregistPushNotifier();
        unregistReceiver();
        // Listeners are removed by the same keys used in addLoop before the loop service is
        // stopped and dropped.
        if (this.loopService != null) {
            this.loopService.unRegistListener("loop_book_timeout");
            this.loopService.unRegistListener("loop_state");
            this.loopService.unRegistListener("loop_update");
            this.loopService.stop();
            loopService = null;
        }

        if (this.session != null) {
            this.session.close();
            this.session = null;
        }
        setForeground(false);
        started = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    LoopService loopService;

    private void addLoop() {
        // Book timeout and day-change check; the numeric arguments are interpreted by LoopCallback
        // and LoopService, and the key must match the one removed in onDestroy.
        loopService.registListener("loop_book_timeout", new LoopCallback<Object>(60000L) {

            @Override
            public void handle(Object p) {
                checkBookTimeout();
            }

        }, 30000L);

        // Update check loop; checkUpdate itself limits the real check to once per service
        // instance.
        loopService.registListener("loop_update", new LoopCallback<Object>(3600000L) {

            @Override
            public void handle(Object p) {
                checkUpdate();
            }

        }, 10000L);
    }

    protected void checkNetWorkState() {
        Intent intent = new Intent("cn.com.bravono.magi.system.network.state");

        // Receivers always get a result: if Util.checkNet throws, the broadcast still goes out
        // with false.
        try {
            boolean isConnected = Util.checkNet(this);
            intent.putExtra("netWorkState", isConnected);
            this.sendBroadcast(intent, "cn.com.bravono.taxi.permission.book");
        } catch (Exception e) {
            intent.putExtra("netWorkState", false);
            this.sendBroadcast(intent, "cn.com.bravono.taxi.permission.book");
        }

    }

    /**
     * Walks the pending bookings, removes each timed-out one from BookData and from the iterated
     * list, and collects its id. All removed ids go out in a single broadcast, and the same pass
     * detects a change of day.
     */
    protected void checkBookTimeout() {
        try {
            ArrayList<Long> removes = new ArrayList<Long>();
            BookData ds = new BookData();
            for (Iterator<BookBean> itr = ds.getPendingListAll().iterator(); itr.hasNext();) {
                BookBean b = itr.next();
                if (BookUtil.isTimeout(b)) {
                    ds.removePendingBookById(b.getId());
                    itr.remove();
                    removes.add(b.getId());
                    Log.d(TAG,
                            "checkBookTimeout:removePending:id" + b.getId() + ",usetime:"
                                    + TimeTool.f.format(b.getUseTime()));
                }

            }

            if (!removes.isEmpty()) {
                // Unboxed into a long[] because intent extras take primitive arrays, not
                // ArrayList<Long>.
                long[] ids = new long[removes.size()];
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = removes.get(i);
                }

                Intent intent = new Intent("cn.com.bravono.taxi.book.timeout");
                intent.putExtra("ids", ids);
                this.sendBroadcast(intent, "cn.com.bravono.taxi.permission.book");
            }

            // 日期改变广播
            int toDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
            // The first run only records the day, since lastDay starts at -1. After that, any
            // change of DAY_OF_YEAR broadcasts, including the rollover from 365 to 1 at the new
            // year.
            if (toDay != lastDay) {
                if (lastDay != -1) {
                    Intent intent = new Intent("cn.com.bravono.taxi.book.state_change");
                    this.sendBroadcast(intent, "cn.com.bravono.taxi.permission.book");
                    Log.d(TAG, "checkBookTimeout:dateChange");
                }
                lastDay = toDay;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private int lastDay = -1;
    /**
     * Null or true stops the whole service; false only leaves the foreground and removes the
     * notification while the service keeps running.
     */
    EventObserver finishListener = new EventObserver() {
        @Override
        public void update(Object data) {
            if (data == null || ((Boolean) data)) {
                stopService(new Intent(TaxiApp.getInstance(), MainService.class));
            } else {
                stopForeground(true);
            }
        }
    };

    /**
     * Looks at the active network itself rather than TaxiState.network; with no active network
     * nothing happens and the next loop tries again.
     */
    protected void checkUpdate() {
        boolean isNetWorkConnected = false;
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if (networkInfo != null) {
            if (networkInfo.isConnected()) {
                isNetWorkConnected = true;
            }
        }

        if (isNetWorkConnected && !this.isChecked) {
            // Set before the check runs, so a check that throws is not retried for the lifetime of
            // this instance.
            this.isChecked = true;
            try {
                PackageManager manager = this.getPackageManager();
                PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
                Util.checkUpdate(TaxiApp.self, info.versionCode, false);
                Log.d(TAG, "checkupdate...");
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

    }

    private boolean isChecked = false;

    /**
     * Stores the city only when both id and name are present and non-empty; a partial broadcast
     * leaves the session unchanged.
     */
    private class CitySwitchReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String cityId = intent.getStringExtra("_CITY_ID");
            String cityName = intent.getStringExtra("_CITY_NAME");
            if (cityId != null && !cityId.equals("") && cityName != null && !cityName.equals("")) {
                session.set("_CITY_ID", cityId);
                session.set("_CITY_NAME", cityName);
            }
        }
    }

    SessionAdapter session;

    /**
     * A null active network counts as offline. After updating TaxiState.network it refreshes the
     * notification icon and text, notifies "net_change" observers and rebroadcasts the state to
     * book-permission holders.
     */
    private class NetReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            if (networkInfo != null) {
                if (networkInfo.isConnected()) {
                    Log.i(TAG, "net work connectted");
                    TaxiState.network = true;
                } else {
                    Log.i(TAG, "net work disconnectted");
                    TaxiState.network = false;
                }
            } else {
                Log.i(TAG, "net work disconnectted");
                TaxiState.network = false;
            }

            switchNotification(TaxiState.state);
            EventBus.getInstance().notifyObservers("net_change");
            checkNetWorkState();
        }

    }
}
