/*
 * Shows a full-screen list of newly pending bookings: intents carrying booking ids add matching
 * beans to the shared TaxiApp.newOrderList, which backs the list adapter, and queue each bean in
 * the BookVoiceEngin singleton for playback. The voice listener highlights the row being played
 * and clears the highlight when playback ends. Each added bean also gets a RemoveView posted on
 * the main-thread handler to run after the intent's timeout. Leaving the screen by back key, stop
 * or destroy clears the shared list and resets count, and onStop also finishes the activity, so
 * the screen never stays in the background.
 */
package cn.com.bravono.taxi.dialog.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import cn.com.bravono.taxi.BaseActivity;
import cn.com.bravono.taxi.R;
import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.bean.BookBean;
import cn.com.bravono.taxi.common.LoadCallback;
import cn.com.bravono.taxi.common.SessionAdapter;
import cn.com.bravono.taxi.dialog.Adapter.DialogListAdapter;
import cn.com.bravono.taxi.receiver.RemoveView;
import cn.com.bravono.taxi.util.AsyncUtil;
import cn.com.bravono.taxi.util.BookVoiceEngin;
import cn.com.bravono.taxi.util.UIUtil;
import cn.com.bravono.taxi.util.Util;

import java.util.ArrayList;

public class Dialog extends BaseActivity {

    final String TAG = "Dialog";
    ListView listView;
    public static Dialog context;
    public static int count = 0;

    public static DialogListAdapter adapter;
    private SessionAdapter session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog);
        // The instance and the adapter are published statically, so other classes can reach the
        // current dialog.
        context = this;
        Util.lightOn(context);
        Util.unlockKeyguard(context);
        session = new SessionAdapter(context);
        try {
            // A stored value that is missing or fails to parse as an integer resets the switch to
            // "1"; a parseable value is left as it is.
            Integer.parseInt(session.get("_animation_switch"));
        } catch (Exception e) {
            session.set("_animation_switch", "1");
        }
        count = 0;
        listView = (ListView) findViewById(R.id.dialog_list);
        // The adapter wraps the shared list itself, so any change to newOrderList followed by
        // notifyDataSetChanged shows up in the rows.
        adapter = new DialogListAdapter(context, TaxiApp.newOrderList, handler, listView);
        listView.setAdapter(adapter);
        addToListData(getIntent());
        // If the launching intent added nothing (the device is in a call, the action differs, or
        // no id resolved to a new pending bean), the dialog closes at once.
        if (TaxiApp.newOrderList.isEmpty()) {
            finish();
        } else {
            Util.lightOn(context);
            Util.unlockKeyguard(context);
        }
    }

    /**
     * Bound to the main looper, so the RemoveView tasks and the deferred voice and selection work
     * all run on the UI thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        addToListData(intent);
    }

    private void addToListData(Intent intent) {
        System.out.println(">>>" + intent.getAction());
        String action = intent.getAction();
        // While a call is active, incoming bookings are dropped, not queued for later.
        if (!Util.isCalling(context)) {
            if (action.equals("cn.com.bravono.taxi.book.new_pengding")) {
                final long[] ids = intent.getLongArrayExtra("ids");
                // Each bean is removed by its RemoveView after this many milliseconds, 60000 (one
                // minute) when the intent gives no timeout.
                long timeout = intent.getLongExtra("timeout", 60000);
                final ArrayList<BookBean> arrayList = new ArrayList<BookBean>();
                for (int i = 0; i < ids.length; i++) {
                    BookBean b = TaxiApp.bds.getPendingBookById(ids[i]);
                    if (b != null) {
                        // Skips beans already in the list, so a repeated id gets no second row, no
                        // second removal timer and no second voice entry.
                        if (!TaxiApp.newOrderList.contains(b)) {
                            TaxiApp.newOrderList.add(b);
                            arrayList.add(b);
                            RemoveView removeview = new RemoveView(b);
                            handler.postDelayed(removeview, timeout);
                        }
                    }
                }
                adapter.notifyDataSetChanged();
                // Posting to the handler runs voice queuing and scrolling as a later main-loop
                // message, not inside this call.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        addToVoiceEngin(arrayList);
                        setSelection();
                    }
                });
            }
        }
    }

    public void setSelection() {
        // Scrolls to the bean the voice engine is currently playing, found by its position in the
        // shared list.
        listView.setSelection(TaxiApp.newOrderList.indexOf(BookVoiceEngin.getInstance().getCurrentPlaying()));
    }

    protected void addToVoiceEngin(ArrayList<BookBean> arrayList) {
        for (BookBean bookBean : arrayList) {
            BookVoiceEngin.getInstance().addVoice(bookBean, new BookVoiceEngin.VoiceListener() {
                @Override
                public void onStart(final BookBean book) {
                    // Voice callbacks are handed to AsyncUtil before any row view or adapter state
                    // is touched.
                    AsyncUtil.handle(new LoadCallback<Void>() {
                        @Override
                        public void handle(Void param) {
                            int index = TaxiApp.newOrderList.indexOf(book);
                            // A bean no longer in the list (for example, already removed by its
                            // timeout) gets no highlight.
                            if (index >= 0) {
                                // Only a row that currently has a view can be recolored; otherwise
                                // just a log line is written.
                                View view = UIUtil.getIndexView(listView, index);
                                if (view != null) {
                                    view.setBackgroundResource(R.drawable.list_item_highlight_bg);
                                    adapter.setPlaying(book);
                                } else {
                                    Log.d(TAG, "countDown:onDown:找不到view,可能是当前bean已经不在界面显示");
                                }
                            }
                        }
                    }, null);
                }


                @Override
                public void onFinish(final BookBean book) {
                    AsyncUtil.handle(new LoadCallback<Void>() {
                        @Override
                        public void handle(Void param) {
                            // Clears the highlight and the adapter's playing marker once the
                            // bean's voice has finished.
                            View view = UIUtil.getIndexView(listView, TaxiApp.newOrderList.indexOf(book));
                            if (view != null) {
                                view.setBackgroundResource(R.drawable.list_item_bg);
                                adapter.resetPlaying();
                            } else {
                                Log.d(TAG, "countDown:onDown:找不到view,可能是当前bean已经不在界面显示");
                            }
                        }
                    }, null);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        count = 0;
        // Clearing the shared list and stopping the voice engine keep a later dialog from starting
        // with stale bookings or speech.
        TaxiApp.newOrderList.clear();
        BookVoiceEngin.getInstance().stop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                TaxiApp.newOrderList.clear();
                count = 0;
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The session is closed here, and finish() follows, so the activity does not return from
        // the background with a closed session.
        session.close();
        count = 0;
        TaxiApp.newOrderList.clear();
        this.finish();
    }

}
