/*
 * Static helpers for the rest of the app: formatting distances, times and check codes, a serial
 * sound queue, downloading and validating update packages, dialing calls, file moves and scans,
 * city lookups in a local SQLite file, session shutdown, and multipart uploads. The class keeps
 * shared static state: the sound queue and its `playing` flag, the keyguard lock and its timer
 * thread, and `storePath`, the folder that downloads and log dumps are written to. `checkUpdate`
 * runs the longest chain: a background thread asks the server, a main-looper handler reads the
 * reply, and `startDownload` or `download` fetches the file, which `checkApkCorrect` then checks.
 * Class loading creates the storage folder and a handler thread and loads the native library
 * behind `patch`.
 */
package cn.com.bravono.taxi.util;

import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import cn.com.bravono.taxi.R;
import cn.com.bravono.taxi.TaxiState;
import cn.com.bravono.taxi.Welcome;
import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.bean.WeatherCityBean;
import cn.com.bravono.taxi.common.Callback;
import cn.com.bravono.taxi.common.Config;
import cn.com.bravono.taxi.common.Result;
import cn.com.bravono.taxi.common.SDInfo;
import cn.com.bravono.taxi.common.SessionAdapter;
import cn.com.bravono.taxi.common.Window;
import cn.com.bravono.taxi.datas.MsgData;
import cn.com.bravono.taxi.datas.UtilData;
import cn.com.bravono.taxi.eventbus.EventBus;
import cn.com.bravono.taxi.eventbus.Events;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.zip.CRC32;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public final class Util {
    private final static String TAG = "Util";
    /**
     * Matches exactly 11 characters: a leading 1, one character from the bracket class, then nine
     * digits.
     */
    public static String REGEX_MOBILE = "^1[3|5|8][0-9]{9}$";//11位手机号
    public static String REGEX_ZH_NAME = "^[\\u4E00-\\u9FA5\\uF900-\\uFA2D]{2,4}$";//2-4个汉字
    /**
     * Matches 15 or 18 characters: 14 digits, three optional digits, then one word character, so a
     * trailing letter is accepted.
     */
    public static String REGEX_CARD_ID = "^\\d{14}\\d{3}?\\w$";//二代身份证
    /**
     * Matches exactly 7 characters: one CJK character, one Latin letter, then five letters or
     * digits.
     */
    public static String REGEX_TAXI_NUM = "^[\\u4E00-\\u9FA5\\uF900-\\uFA2D][A-Za-z][a-zA-Z0-9]{5}$";//出租车牌照
    public static String REGEX_COMPANY = "^[\\u4E00-\\u9FA5\\uF900-\\uFA2D0-9a-zA-Z]{2,20}$";//2-20个汉字、数字、英文序列
    /**
     * Always prints three decimals and at least one integer digit, e.g. 1.5 becomes "1.500" and
     * 0.25 becomes "0.250"; one shared instance is used for every caller.
     */
    public static DecimalFormat df3 = new DecimalFormat("#0.000");
    public static String storePath;
    private static KeyguardManager keyguardManager;
    private static KeyguardManager.KeyguardLock mKeyguardLock;

    static {
        // Runs once when the class loads, so the folder exists before any download or log dump
        // writes into it.
        storePath = Environment.getExternalStorageDirectory() + "/cn.com.bravono/";
        File dir = new File(storePath);
        if (!dir.exists()) dir.mkdirs();
    }
    /**
     * Caches one MediaPlayer per resource id, so a repeated sound reuses its player instead of
     * creating a new one.
     */
    private static HashMap<Integer, MediaPlayer> soundMap = new HashMap<Integer, MediaPlayer>();
    /**
     * Resource ids waiting to be played, in FIFO order; `soundLine` is also the lock that guards
     * the queue and `playing`.
     */
    private static ArrayList<Integer> soundLine = new ArrayList<Integer>();
    /**
     * True while a sound is playing; `play` sets it and the completion listener clears it before
     * starting the next entry.
     */
    private static boolean playing = false;

    /**
     * Enqueues the sound and starts playback only when nothing is playing; otherwise the running
     * chain picks it up after the current sound ends.
     */
    public static void playSound(final Application context, int resId) {
        synchronized (soundLine) {
            soundLine.add(resId);
            if (!playing) {
                play(context);
            }
        }
    }

    /**
     * Divides by 1000 and rounds half-up to one decimal by reading the text form digit by digit;
     * zero or negative input gives the fixed unknown label.
     */
    public static String getDistance(int distance) {//四舍五入保留1位小数
        StringBuffer buffer = new StringBuffer();
        if(distance <= 0) {
            buffer.append("未知");
        } else {
            // Example: 1250 becomes "1.25" and splits into "1" and "25"; the first fraction digit
            // 2 is bumped to 3 because the second digit is 5, giving "1.3".
            String s[] = String.valueOf(((double)distance) / 1000).split("[.]");
            buffer.append(s[0]);
            try {
                int n = Integer.parseInt(s[1].substring(0, 1));//取第1位小数
                int m = s[1].length() > 1 ? Integer.parseInt(s[1].substring(1, 2)) : 0;//取第2位小数
                if(m >= 5) {
                    ++n;
                }
                // Example: 1960 gives "1.96", and 9 rounds up to 10, so the integer part becomes
                // 2, the fraction is dropped and the result is "2".
                if(n > 9) {//进位到整数部分
                    buffer.setLength(0);
                    buffer.append(Integer.parseInt(s[0]) + 1);
                    n = 0;
                }
                // A zero fraction is omitted, so 1000 gives "1" and not "1.0".
                if(n > 0) {
                    buffer.append(".").append(n);
                }
            } catch (Exception e) {
            }
        }
        return buffer.toString();
    }

    /**
     * Takes the head of the queue and plays it; the completion listener calls back in here, so
     * queued sounds play one after another.
     */
    private static void play(final Application context) {
        synchronized (soundLine) {
            if (!soundLine.isEmpty()) {
                playing = true;
                // An empty queue leaves `playing` unchanged, which is false by then because the
                // listener clears it before it calls in.
                final Integer resId = soundLine.remove(0);
                try {
                    MediaPlayer mediaPlayer = soundMap.get(resId);
                    if (mediaPlayer == null) {
                        mediaPlayer = MediaPlayer.create(context, resId);
                        soundMap.put(resId, mediaPlayer);
                    }
                    // The listener is set again on every play, because the cached player may
                    // already carry one from a previous use.
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        public void onCompletion(MediaPlayer mp) {
                            playing = false;
                            play(context);
                        }
                    });
                    mediaPlayer.start();
                } catch (Throwable e) {
                    e.printStackTrace();
                    playing = false;
                }
            }
        }
    }

    /**
     * Coordinates are integers in millionths of a degree (39.9° is 39900000), and longitude comes
     * first in the argument order, unlike `distanceBetween`.
     */
    public static double getDistance(int lng1, int lat1, int lng2, int lat2) {
        double distanceCurrent;
        // Zero in any coordinate is treated as a missing position and gives distance 0.
        if (lng1 == 0 || lat1 == 0 || lng2 == 0 || lat2 == 0) {
            distanceCurrent = 0;
        } else {
            float distances[] = new float[1];
            // The coordinates are divided back into degrees; `distanceBetween` writes the metre
            // distance into `distances[0]`.
            Location.distanceBetween(((double) lat1) / 1000000,
                    ((double) lng1) / 1000000, ((double) lat2) / 1000000,
                    ((double) lng2) / 1000000, distances);
            distanceCurrent = distances[0];
        }
        return distanceCurrent;
    }

    /**
     * Downloads `path` into `storePath + name` on a background task and reports progress as
     * {contentLength, bytesRead}. The result callback gets `handle(absolutePath)` on success or
     * `error` on failure, and then always `complete`, all on the UI thread.
     */
    public static void download(final Context context, final String path,
                                final String name, final Callback<String> resultCallback,
                                final Callback<Integer[]> progressCallback) {
        new AsyncTask<Object, Integer, String>() {
            @Override
            protected void onProgressUpdate(Integer... values) {
                if (progressCallback != null) {
                    progressCallback.handle(values);
                }
            }

            @Override
            protected void onPostExecute(String file) {
                // The worker returns "" for every failure, so an empty string is what selects the
                // error branch.
                if (file != null && !file.equals("")) {
                    if (resultCallback != null) {
                        resultCallback.handle(file);
                    }
                } else {
                    if (resultCallback != null) {
                        resultCallback.error(new Throwable("下载升级包失败"));
                    }
                }
                if (resultCallback != null) {
                    resultCallback.complete();
                }
            }

            @Override
            protected String doInBackground(Object... params) {
                // `TaxiState.updating` is raised for the whole transfer and lowered on each exit
                // path below.
                TaxiState.updating = true;
                // With `notifiy` true, a lack of space also shows an alert before failing.
                if (!checkSpace(context, true)) {
                    TaxiState.updating = false;
                    return "";
                }
                boolean hasSD = SDInfo.checkSdcard();
                File file;
                FileOutputStream out;
                if (hasSD) {
                    // Any old copy is deleted and a fresh empty file is created, so the stream
                    // always starts on an empty file.
                    file = new File(Util.storePath + name);
                    File dir = file.getParentFile();
                    if (dir != null && !dir.exists()) {
                        if (!dir.mkdirs()) {
                            TaxiState.updating = false;
                            return "";
                        }
                    }
                    if (file.exists()) {
                        if (!file.delete()) {
                            TaxiState.updating = false;
                            return "";
                        } else {
                            try {
                                file.createNewFile();
                            } catch (IOException e) {
                                e.printStackTrace();
                                TaxiState.updating = false;
                                return "";
                            }
                        }
                    } else {
                        try {
                            file.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                            TaxiState.updating = false;
                            return "";
                        }
                    }
                    try {
                        out = new FileOutputStream(file);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        TaxiState.updating = false;
                        return "";
                    }
                } else {
                    // Without a card, the bytes go to the stream from `SDInfo.saveInMemory`, while
                    // the returned path is still built from `storePath`.
                    file = new File(Util.storePath + name);
                    try {
                        out = SDInfo.saveInMemory(context, name);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        TaxiState.updating = false;
                        return "";
                    }
                }
                InputStream in = null;
                HttpURLConnection httpConn = null;
                try {
                    URL url = new URL(path);
                    httpConn = (HttpURLConnection) url.openConnection();
                    httpConn.setRequestMethod("GET");
                    httpConn.connect();
                    in = httpConn.getInputStream();
                    int size = httpConn.getContentLength();
                    // A known length gets a buffer of exactly that size. An unknown length (-1)
                    // starts at 8192 bytes and the buffer grows until the stream ends.
                    byte b[] = new byte[size < 0 ? 8192 : size];// 没有长度时读到流结束
                    int c = 0;
                    while (c < b.length) {
                        int read = in.read(b, c, b.length - c);
                        // End of stream is normal only when the length is unknown; a known length
                        // that comes up short is treated as a failed download.
                        if (read < 0) {
                            if (size < 0) {
                                break;
                            }
                            throw new IOException("unexpected end of stream");
                        }
                        c += read;
                        // When the length is unknown, the first progress value is negative.
                        publishProgress(size, c);
                        // Doubles the buffer when it is full, e.g. 8192 to 16384, so
                        // unknown-length bodies of any size fit.
                        if (size < 0 && c == b.length) {
                            b = Arrays.copyOf(b, c * 2);
                        }
                    }
                    // The whole body stays in memory and is written in one call after the read
                    // loop.
                    out.write(b, 0, c);
                    out.flush();
                } catch (Throwable e) {
                    e.printStackTrace();
                    TaxiState.updating = false;
                    return "";
                } finally {
                    try {
                        if (in != null) in.close();
                        if (out != null) out.close();
                        if (httpConn != null) httpConn.disconnect();
                    } catch (Throwable e) {
                        e.printStackTrace();
                        TaxiState.updating = false;
                        return "";
                    }
                }
                TaxiState.updating = false;
                return file.getAbsolutePath();
            }
        }.execute();
    }

    /**
     * Returns true if the card has enough room, or, failing that, if internal storage has enough
     * room. The alert, when requested, is posted to the main looper, so this can run on a worker
     * thread.
     */
    public static boolean checkSpace(final Context ctx, boolean notifiy) {
        boolean hasSD = SDInfo.hasSDCard();
        int type = -1;
        if (hasSD) {
            if (SDInfo.hasEnoughAvailableSize()) {
                return true;
            }
            type = 0;
        } else {
            type = 1;
        }
        // A card that is present but full still falls through to the internal check, and the
        // message then names the card.
        if (!SDInfo.hasEnoughAvailableSizeInternal()) {//手机内部空间不足
            if (notifiy) {
                String msg0 = null;
                if (type == 0) {
                    msg0 = "内存卡空间不足，不能下载";
                } else if (type == 1) {
                    msg0 = "手机空间不足，不能下载";
                }
                final String msg = msg0;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        Window.alert(ctx, msg, true);
                    }
                });
            }
            return false;
        }
        return true;
    }

    /**
     * Asks the server whether a newer build exists, on a background thread. With `isInfo` the user
     * sees toasts and alerts and the download runs with a progress dialog. Without it, the package
     * is fetched silently and `TaxiApp.handledHasNewApk` is set once the file checks out.
     */
    public static void checkUpdate(final Application context,
                                   final int version, final boolean isInfo) {
        if (isInfo) {
            Toast.makeText(context, "正在检查更新", Toast.LENGTH_LONG).show();
        }
        // Calls made while another check or download is in progress are ignored, apart from the
        // toast shown above.
        if (!TaxiState.updating) {
            TaxiState.updating = true;
            // Handles the reply on the main looper so it can show alerts and start the dialog; a
            // null payload means the request failed.
            final Handler handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    JSONObject jSonObject = (JSONObject) msg.obj;
                    if (jSonObject == null) {
                        TaxiState.updating = false;
                        if (isInfo) {
                            Window.alert(context, "检查更新失败，请稍后再试",
                                    false);
                        }
                    } else {
                        try {
                            jSonObject = jSonObject.getJSONObject("datas");
                            final String updateUrl = jSonObject
                                    .getString("updateUrl");
                            final int res = jSonObject.getInt("res");
                            // Only `res == 1` means an update is available; any other value counts
                            // as up to date.
                            if (res == 1) {
                                if (isInfo) {
                                    Util.startDownload(context, updateUrl,
                                            "app.apk");
                                } else {
                                    // The silent path removes the stale `app.apk` first, then
                                    // downloads with no progress callback.
                                    new Thread() {
                                        public void run() {
                                            File file = new File(Util.storePath
                                                    + "app.apk");
                                            if (file.exists()) {
                                                file.delete();
                                            }
                                            Util.download(context, updateUrl,
                                                    "app.apk",
                                                    new cn.com.bravono.taxi.common.Callback<String>() {
                                                        public void handle(
                                                                String data) {
                                                            try {
                                                                if (Util.checkApkCorrect(
                                                                        context,
                                                                        data)) {
                                                                    File file = new File(
                                                                            data);
                                                                    if (file
                                                                            .isFile()) {
                                                                        TaxiApp.handledHasNewApk = true;
                                                                    }
                                                                }
                                                            } catch (Throwable e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }, null);
                                        }
                                    }.start();
                                }
                            } else {
                                if (isInfo) {
                                    Window.alert(context, "当前已是最新版本", false);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (isInfo) {
                                Window.alert(context, "检查更新失败，请稍后再试",
                                        false);
                            }
                        } finally {
                            // Runs after every parsed reply, whether it succeeded or threw, so the
                            // flag is lowered here even when a download was just started.
                            TaxiState.updating = false;
                        }
                    }
                }
            };
            // Sends the installed versionCode and hands the JSON reply, or null on any error, to
            // the main-looper handler.
            new Thread() {
                public void run() {
                    try {
                        PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                        JSONObject jSonObject = new UtilData().checkUpdate(pi.versionCode);
                        handler.obtainMessage(0, jSonObject).sendToTarget();
                    } catch (Exception e) {
                        e.printStackTrace();
                        handler.obtainMessage(0, null).sendToTarget();
                    }
                }
            }.start();
        }
    }

    /**
     * Shows a non-cancelable horizontal progress dialog, downloads, and opens the package
     * installer when the file parses as a package.
     */
    static void startDownload(final Application context, final String path, final String name) {
        TaxiState.updating = true;
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        // The system-alert window type lets the dialog show from an Application context that has
        // no activity window.
        progressDialog.getWindow().setType(
                android.view.WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        progressDialog.show();
        download(context,
                path,
                name,
                new Callback<String>() {
                    public void handle(String param) {
                        try {
                            if (checkApkCorrect(context, param)) {
                                Intent intent = new Intent(
                                        Intent.ACTION_VIEW);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setDataAndType(Uri.parse("file://"
                                                + param),
                                        "application/vnd.android.package-archive");
                                context.startActivity(intent);
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void error(Throwable e) {
                        Toast.makeText(context, "下载失败，可能是网络问题",
                                Toast.LENGTH_SHORT).show();
                    }

                    // `complete` follows both `handle` and `error`, so the dialog is always
                    // dismissed and the flag lowered.
                    @Override
                    public void complete() {
                        progressDialog.dismiss();
                        TaxiState.updating = false;
                    }
                },
                new Callback<Integer[]>() {
                    // param[0] is the content length and param[1] the bytes read so far; with an
                    // unknown length the maximum is negative.
                    public void handle(Integer[] param) {
                        progressDialog.setMax(param[0]);
                        progressDialog.setProgress(param[1]);
                    }
                });
    }

    /**
     * Returns the package's versionCode, or -1 when the file cannot be read as a package, since a
     * null PackageInfo throws here and is caught.
     */
    public static int getApkVersion(Context ctx, String filePath) {
        int version = -1;
        try {
            PackageManager pmg = ctx.getPackageManager();
            PackageInfo pi = pmg.getPackageArchiveInfo(filePath, 0);
            version = pi.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * True only when the package manager can parse the file as a package; this is the only check
     * applied before an install or a patch is accepted.
     */
    public static boolean checkApkCorrect(Context ctx, String filePath) {
        boolean rest = false;
        try {
            PackageManager pmg = ctx.getPackageManager();
            PackageInfo pi = pmg.getPackageArchiveInfo(filePath, 0);
            if (pi != null) {
                rest = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rest;
    }

    public static boolean compareTime(String current, String unactived) {
        return compareTimeVal(current, unactived) > 0;
    }

    /**
     * Returns `current - unactived` in milliseconds, both parsed with `TimeTool.f`; a parse
     * failure returns 0, so `compareTime` then reports false.
     */
    public static long compareTimeVal(String current, String unactived) {
        long rest = 0;
        try {
            long current0 = TimeTool.f.parse(current).getTime();
            long unactived0 = TimeTool.f.parse(unactived).getTime();
            rest = current0 - unactived0;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return rest;
    }

    /**
     * Formats today's and tomorrow's times as a day word, a half-day word, the 24-hour hour and
     * the unpadded minute, e.g. 15:05 today gives the today word, the afternoon word and "15时5分".
     * Other days, or any exception, fall back to `TimeTool.f_no_second`.
     */
    public static String showTime(Date d) {
        String str = "";
        try {
            Calendar c = Calendar.getInstance();
            String c_day = String.format("%tF", c);
            c.add(Calendar.DAY_OF_MONTH, 1);
            // One Calendar is reused: today's date is read first, then one day is added for
            // tomorrow, then it is reset to `d`.
            String next_day = String.format("%tF", c);
            c.setTime(d);
            String d_day = String.format("%tF", c);
            if (d_day.equals(c_day)) {
                //今天
                str += "今天";
            } else if (d_day.equals(next_day)) {
                //明天
                str += "明天";
            } else {//其他日期
                str = TimeTool.f_no_second.format(d);
                return str;
            }
            // The half-day word comes from AM_PM, but the hour comes from HOUR_OF_DAY, so
            // afternoon hours show as 12–23.
            int ampm = c.get(Calendar.AM_PM);//上下午标志,0上午|1下午
            int minute = c.get(Calendar.MINUTE);
            if (ampm == Calendar.AM) {
                str += "上午" + c.get(Calendar.HOUR_OF_DAY) + "时" + minute + "分";
            } else {
                str += "下午" + c.get(Calendar.HOUR_OF_DAY) + "时" + minute + "分";
            }
        } catch (Exception e) {
            e.printStackTrace();
            str = TimeTool.f_no_second.format(d);
        }
        return str;
    }

    /**
     * True for any non-idle state, so ringing counts as well as an active call.
     */
    public static boolean isCalling(Context ctx) {
        TelephonyManager tel = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        return tel.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }


    /**
     * Uses the last GPS fix, or the last network fix if there is none, scaled to millionths of a
     * degree, e.g. latitude 39.9 becomes 39900000. Returns null when neither provider has a fix.
     */
    public static com.baidu.platform.comapi.basestruct.GeoPoint getLastGeoPoint(Context ctx) {
        com.baidu.platform.comapi.basestruct.GeoPoint gp;
        android.location.LocationManager lmp = (android.location.LocationManager) ctx
                .getSystemService(Context.LOCATION_SERVICE);
        Location l = lmp.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (l != null) {
            gp = new com.baidu.platform.comapi.basestruct.GeoPoint(
                    (int) (l.getLatitude() * 1000000),
                    (int) (l.getLongitude() * 1000000));
        } else {
            l = lmp.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (l == null) {
                return null;
            }
            gp = new com.baidu.platform.comapi.basestruct.GeoPoint(
                    (int) (l.getLatitude() * 1000000),
                    (int) (l.getLongitude() * 1000000));
        }
        return gp;
    }

    /**
     * Reads the whole file into memory and decodes it as GB2312; returns null on any error.
     */
    public static String readFile(String fn) {
        InputStream ins = null;
        try {
            ins = new FileInputStream(fn);
            byte b[] = new byte[1024];
            ByteArrayOutputStream sb = new ByteArrayOutputStream();
            while (true) {
                int c = ins.read(b);
                if (c == -1) break;
                sb.write(b, 0, c);
            }
            return sb.toString("gb2312");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (ins != null) {
                try {
                    ins.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Walks the tree depth-first and appends every regular file whose name ends with `suffix`; a
     * `sourceFolder` that is itself a matching file is added as-is.
     */
    public static void scanFile(String sourceFolder, String suffix,
                                ArrayList<File> resultFiles) {
        File f = new File(sourceFolder);
        if (f.exists()) {
            if (f.isFile()) {
                if (f.getName().endsWith(suffix)) {
                    resultFiles.add(f);
                }
            } else {
                File[] ff = f.listFiles();
                // `listFiles` returns null for unreadable folders, which are skipped.
                if (ff != null) {
                    for (File fn : ff) {
                        scanFile(fn.getAbsolutePath(), suffix, resultFiles);
                    }
                }
            }
        }
    }

    /**
     * Looks only at the direct children of the folder, not its subfolders; a null suffix or a
     * non-folder gives false.
     */
    public static boolean hasFile(String sourceFolder, String suffix) {
        File f = new File(sourceFolder);
        if (f.exists() && !f.isFile() && suffix != null) {
            File[] fs = f.listFiles();
            for (File file : fs) {
                if (file.getName().endsWith(suffix)) return true;
            }
        }
        return false;
    }

    /**
     * move file
     *
     * @param sourceFolder
     * @param destFolder
     * @param suffix
     * @return true if every matching file was moved
     */
    public static boolean moveFile(String sourceFolder, String destFolder, String suffix) {
        File s = new File(sourceFolder);
        File d = new File(destFolder);
        boolean result = false;
        // Fails at once when the source is not a folder or the destination is an existing file.
        if (s.exists() && !s.isFile() && !d.isFile()) {
            result = true;
            if (!d.exists()) {
                d.mkdirs();
            }
            for (File file : s.listFiles()) {
                // A null suffix moves every entry, subfolders included.
                if (suffix == null || file.getName().endsWith(suffix)) {
                    File ds = new File(destFolder + File.separator + file.getName());
                    // An existing target of the same name is deleted first, so the move
                    // overwrites.
                    if (ds.exists()) {
                        ds.delete();
                    }
                    // `renameTo` is a move within one filesystem; one failed entry makes the
                    // result false, but later entries are still tried.
                    boolean t = file.renameTo(ds);
                    if (!t) {
                        result = false;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Turns the screen on with a full wake lock that is released automatically after 60 seconds.
     */
    public static void lightOn(Context ctx) {
        PowerManager pManager = (PowerManager) ctx
                .getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock mWakeLock = pManager.newWakeLock(
                PowerManager.FULL_WAKE_LOCK
                        | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Util.lightOn");
        // Without reference counting, each new acquire replaces the earlier timeout instead of
        // stacking on it.
        mWakeLock.setReferenceCounted(false);
        mWakeLock.acquire(60000);
    }

    private static Handler keygroundHandler;
    private static Runnable rennableLock;

    static {
        // The dedicated thread gives the keyguard timer a looper that does not depend on the
        // calling thread.
        HandlerThread mHandlerThead = new HandlerThread("mHandlerThead");
        mHandlerThead.start();
        keygroundHandler = new Handler(mHandlerThead.getLooper());
        rennableLock = new Runnable() {
            public void run() {
            }
        };
        // Loads the native library that implements `patch`; if it is missing, class loading fails
        // and every method of this class becomes unusable.
        System.loadLibrary("bravono_p");
    }


    /**
     * Acts only when the lock screen is restricting input: it disables the keyguard and restarts a
     * 60-second timer on the handler thread.
     */
    public static void unlockKeyguard(Context ctx) {
        keyguardManager = (KeyguardManager) ctx
                .getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager.inKeyguardRestrictedInputMode()) {
            mKeyguardLock = keyguardManager
                    .newKeyguardLock("Util.unlockKeyground");
            mKeyguardLock.disableKeyguard();
            // Removing the pending runnable first means repeated calls restart the 60-second
            // countdown instead of queueing several.
            keygroundHandler.removeCallbacks(rennableLock);
            keygroundHandler.postDelayed(rennableLock, 60000);
        }
    }

    public static void openSpeaker(Context ctx) {
        AudioManager localAudioManager = (AudioManager) ctx
                .getSystemService(Context.AUDIO_SERVICE);
        localAudioManager.setSpeakerphoneOn(true);
    }

    /**
     * Does nothing in the dev configuration. `callMode` 1 dials straight away, 2 asks first, and
     * any other value does nothing.
     */
    public static void isCall(final Context ctx, final String number, final boolean openSpeaker, int callMode) {//是否要电话
        if (!Config.isDev()) {
            switch (callMode) {
                case 1://直接拨叫
                    call(ctx, number, openSpeaker, true);
                    break;
                case 2://确认后拨叫
                    Window.confirm(ctx, 10,
                            "温馨提示：", "是否给乘客拨打电话？", false,
                            new Callback<Object>() {
                                @Override
                                public void handle(Object param) {
                                    call(ctx, number, openSpeaker, true);
                                }
                            }, new Callback<Object>() {
                                @Override
                                public void handle(Object param) {
                                }
                            }, "拨打", "取消");
                    break;
            }
        }
    }

    /**
     * Dials from a new thread, after a 3-second pause when `isDelay` is set. The speaker thread
     * starts at the same moment and waits 5 seconds, so with the delay the speaker turns on about
     * 2 seconds after dialing.
     */
    public static void call(final Context ctx, final String number, final boolean openSpeaker, final boolean isDelay) {
        new Thread() {
            public void run() {
                if (isDelay) {
                    SystemClock.sleep(3000);
                }
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                callIntent.setData(Uri.parse("tel:" + number));
                // 设置我们自己的pkg到intent中
                callIntent.putExtra("pkg", "cn.com.bravono.taxi");
                ctx.startActivity(callIntent);
            }
        }.start();
        if (openSpeaker) {
            new Thread() {
                public void run() {
                    SystemClock.sleep(5000);
                    Util.openSpeaker(ctx);
                }
            }.start();
        }
    }

    /**
     * Like `checkNet`, but any exception is turned into false.
     */
    public static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager manger = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manger.getActiveNetworkInfo();
            return (info != null && info.isConnected());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Decodes Speex audio from memory into a WAV file. Success means the output file exists
     * afterwards; any Throwable deletes the output and returns false.
     */
    public static boolean spx2Wav(byte[] source, File output) {
        try {
            JSpeexDec decoder = new JSpeexDec();
            // The same decoder arguments are used by both overloads, so the two decode in the same
            // way.
            String[] args = {"-q", "8", ".spx", ".wav"};
            decoder.parseArgs(args);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(source));
            decoder.decode(dis, output);
            dis.close();
            return output.exists();
        } catch (Throwable e) {
            output.delete();
            return false;
        }
    }

    /**
     * Same as the byte-array overload, but it reads the Speex data from the file path `source`.
     */
    public static boolean spx2Wav(String source, File output) {
        DataInputStream dis = null;
        try {
            JSpeexDec decoder = new JSpeexDec();
            String[] args = {"-q", "8", ".spx", ".wav"};
            decoder.parseArgs(args);
            dis = new DataInputStream(new FileInputStream(source));
            decoder.decode(dis, output);
            dis.close();
            return output.exists();
        } catch (Throwable e) {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            output.delete();
            return false;
        }
    }

    /**
     * Builds a 4-character code from the first and last four characters of `tel`; input shorter
     * than 4 gives null, and non-digits in those positions throw NumberFormatException.
     */
    public static String genericCheckCode(String tel) {
        String code = null;
        if (!TextUtils.isEmpty(tel) && tel.length() >= 4) {
            int magic = 872;//魔数
            int prefx = Integer.valueOf(tel.substring(0, 4));//前四位
            int ends = Integer.valueOf(tel.substring(tel.length() - 4, tel.length()));//后四位
            // Example: prefix 1380 and suffix 1234 XOR to 438, and 438 XOR 872 is 734. That is
            // three digits, so it becomes "3734".
            int codeTmp = prefx ^ ends ^ magic;
            //转字符串，不足四位时在前面补固定数字
            if (codeTmp < 10) {
                code = "934" + String.valueOf(codeTmp);
            } else if (codeTmp < 100) {
                code = "89" + String.valueOf(codeTmp);
            } else if (codeTmp < 1000) {
                code = "3" + String.valueOf(codeTmp);
            } else {
                code = String.valueOf(codeTmp);
            }
            // A prefix up to 9999 can XOR to five digits (up to 16383), so the code is cut to its
            // first four characters.
            if (code.length() > 4) {
                code = code.substring(0, 4);
            }
        }
        return code;
    }

    /**
     * Exact-name lookup that returns only the first matching row; it gives null when no row
     * matches or on an SQLite error, for example when the database file is missing.
     */
    public static WeatherCityBean getCityIdByCityName(Context context, String cityName) {
        SQLiteDatabase checkDB = null;
        Cursor cursor = null;
        try {
            String path = context.getDatabasePath("citys.db").getPath();
            checkDB = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
            String sqlSelStatement = "select * from citys where name = ?";
            cursor = checkDB.rawQuery(sqlSelStatement, new String[]{cityName});
            while (cursor.moveToNext()) {
                WeatherCityBean city = new WeatherCityBean();
                city.setName(cursor.getString(cursor.getColumnIndex("name")));
                city.setNumber(cursor.getString(cursor.getColumnIndex("city_num")));
                return city;
            }
        } catch (SQLiteException e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (checkDB != null) {
                checkDB.close();
            }
        }
        return null;
    }

    /**
     * Substring search through LIKE with `%` on both sides, so `%` or `_` inside `cityName` also
     * act as wildcards; errors give an empty list.
     */
    public static ArrayList<WeatherCityBean> getCityId(Context context, String cityName) {
        ArrayList<WeatherCityBean> list = new ArrayList<WeatherCityBean>();
        SQLiteDatabase checkDB = null;
        Cursor cursor = null;
        try {
            String path = context.getDatabasePath("citys.db").getPath();
            checkDB = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
            String sqlSelStatement = "select * from citys where name like ?";
            cursor = checkDB.rawQuery(sqlSelStatement, new String[]{"%" + cityName + "%"});
            while (cursor.moveToNext()) {
                WeatherCityBean city = new WeatherCityBean();
                city.setName(cursor.getString(cursor.getColumnIndex("name")));
                city.setNumber(cursor.getString(cursor.getColumnIndex("city_num")));
                list.add(city);
            }
        } catch (SQLiteException e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (checkDB != null) {
                checkDB.close();
            }
        }
        return list;
    }

    /**
     * Same shutdown as `exit`, except that observers of KEY_FINISH receive false instead of true.
     */
    public static void exitKeepHeartbeat() {
        Log.d("Util", "exitKeepHeartbeat");
        TaxiApp.isStart = false;
        Util.clearMemCache();
        BookVoiceEngin.getInstance().stop();
        TaxiState.switchState(TaxiApp.getInstance(), TaxiState.STATE_OFF);
        // Listeners of KEY_FINISH receive the boolean, which is the only difference from `exit`.
        EventBus.getInstance().notifyObservers(Events.KEY_FINISH, false);
    }

    public static void exit() {
        Log.d("Util", "exit");
        Util.clearMemCache();
        TaxiApp.isStart = false;
        BookVoiceEngin.getInstance().stop();
        TaxiState.switchState(TaxiApp.getInstance(), TaxiState.STATE_OFF);
        EventBus.getInstance().notifyObservers(Events.KEY_FINISH, true);
    }

    /**
     * Runs `exit`, wipes the session, the driver ids and both caches, then schedules `Welcome` to
     * launch 3 seconds later through AlarmManager.
     */
    public static void signOut() {
        Log.d("Util", "signOut");
        exit();
        SessionAdapter session = TaxiApp.getInstance().session;
        session.clear();
        TaxiApp.getInstance().setId(null);
        TaxiState.Driver.cityId = null;
        TaxiState.Driver.id = null;
        TaxiApp.isStart = false;
        Util.clearCache();
        // 重启程序
        Intent intent = new Intent(TaxiApp.getInstance(), Welcome.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Context ctx = TaxiApp.getInstance();
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = PendingIntent.getActivity(ctx, 0, intent, 0);
        // RTC_WAKEUP fires even while the device is asleep.
        am.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis() + 3000, pi);
    }

    public static void clearCache() {
        Util.clearMemCache();
        Util.clearDiskCache();
    }

    /**
     * Deletes all persisted rows through `TaxiApp.bds` and `MsgData`, so it runs only on sign-out
     * through `clearCache`.
     */
    private static void clearDiskCache() {
        TaxiApp.bds.deleteAll();
        new MsgData().deleteAll();
    }

    /**
     * Empties only in-memory lists and counters; nothing on disk changes.
     */
    private static void clearMemCache() {
        TaxiApp.cacheService.clearAll();
        TaxiApp.handledList.clear();
        TaxiApp.handledUnreadSize = 0;
        TaxiApp.newOrderList.clear();
    }

    public static void createShortCut(Context context, SessionAdapter session) {
        // Skipped when the launcher already lists an entry with the app's title.
        if (!hasShortcut(context)) {
            // 创建快捷方式的Intent
            Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            // 快捷方式名称
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.app_name));
            // The "duplicate" extra set to false asks the launcher not to add a second icon.
            shortcutIntent.putExtra("duplicate", false); // 不允许重复创建
            Intent intent2 = new Intent(TaxiApp.self, Welcome.class);
            intent2.setAction(Intent.ACTION_MAIN);
            intent2.addCategory(Intent.CATEGORY_LAUNCHER);
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent2);
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                    Intent.ShortcutIconResource.fromContext(context, R.drawable.icon1001));
            // 发送广播
            context.sendBroadcast(shortcutIntent);
        }
    }

    /**
     * Queries the launcher's favorites provider for a row titled with the app name; a launcher
     * without this provider returns a null cursor, which reads as no shortcut.
     */
    public static boolean hasShortcut(Context context) {
        boolean isInstallShortcut = false;
        final ContentResolver cr;
        String url;
        // Devices older than FROYO use a different provider authority.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            url = "content://com.android.launcher.settings/favorites?notify=true";
        } else {
            url = "content://com.android.launcher2.settings/favorites?notify=true";
        }
        cr = context.getContentResolver();
        Cursor c = cr.query(Uri.parse(url), null, "title=?", new String[]{context.getString(R.string.app_name)}, null);
        if (c != null && c.moveToFirst()) {
            isInstallShortcut = true;
        }
        if (c != null) {
            c.close();
        }
        return isInstallShortcut;
    }

    /**
     * Same check as `isNetworkAvailable`, but exceptions propagate to the caller.
     */
    public static boolean checkNet(Context ctx) {
        ConnectivityManager manger = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manger.getActiveNetworkInfo();
        return (info != null && info.isConnected());
    }

    // 隐藏输入法
    public static void hideSoftInput(View paramEditText) {
        // Works only while the view is attached, since it needs the view's window token.
        InputMethodManager inputMethodManager = (InputMethodManager) TaxiApp.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(paramEditText.getWindowToken(), 0);
    }

    // 显示输入法
    public static void showKeyBoard(final View paramEditText) {
        paramEditText.requestFocus();
        // Posting runs the request after focus has settled on the view.
        paramEditText.post(new Runnable() {
            public void run() {
                InputMethodManager inputMethodManager = (InputMethodManager) TaxiApp.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(paramEditText, 0);
            }
        });
    }

    /**
     * Returns this app's own installed package path, or null when it is empty or the file is gone.
     */
    public static String loadApk(String packageName) {
        String path = TaxiApp.getInstance().getPackageCodePath();
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            path = null;
        }
        return path;
    }

    /**
     * Success needs both a zero return from the native patch and a parseable package at `newFile`.
     */
    public static boolean patchApk(String oldFile, String patch, String newFile) {
        // The native function takes old, new, patch, which is a different order from this method's
        // parameters.
        int result = patch(oldFile, newFile, patch);
        return result == 0 && Util.checkApkCorrect(TaxiApp.getInstance(), newFile);
    }

    /**
     * Joins the characters of `appName` with '-' (e.g. "AB" becomes "A-B") and looks the result up
     * in a fixed table. An unknown name yields null and throws NullPointerException when unboxed
     * to int; an empty name throws from `deleteCharAt`.
     */
    public static int getTypeMappin(String appName) {
        HashMap<String, Integer> mappin = new HashMap<String, Integer>();
        char[] chrs = appName.toCharArray();
        StringBuilder tmpName = new StringBuilder();
        for (char c : chrs) {
            tmpName.append(c);
            tmpName.append("-");
        }
        // Drops the trailing '-' left by the loop.
        tmpName.deleteCharAt(tmpName.length() - 1);
        mappin.put("易-达-打-车", 2);
        mappin.put("9-6-1-0-6-易-达-打-车", 21);
        return mappin.get(tmpName.toString());
    }

    private native static int patch(String oldFile, String newFile, String patch);

    /**
     * 根据手机的分辨率从 dp(像素) 的单位 转成为 px
     */
    public static int dip2px(int dipValue) {
        // Adding 0.5 before truncation rounds non-negative results to the nearest pixel, e.g. 7 dp
        // at density 1.5 gives 10.5 + 0.5, which is 11.
        float reSize = TaxiApp.getInstance().getResources().getDisplayMetrics().density;
        return (int) ((dipValue * reSize) + 0.5);
    }

    /**
     * 根据手机的分辨率从px(像素) 的单位 转成为 dp
     */
    public static int px2dip(int pxValue) {
        // Example: 100 px at density 1.5 is 66.67, plus 0.5 truncates to 67.
        float reSize = TaxiApp.getInstance().getResources().getDisplayMetrics().density;
        return (int) ((pxValue / reSize) + 0.5);
    }

    /**
     * *
     * 根据手机的分辨率从sp(文字) 的单位 转成为 px
     *
     * @return
     */
    public static float sp2px(int spValue) {
        // Unlike the dp helpers, this returns the unrounded float and also applies the user's font
        // scale.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, spValue,
                TaxiApp.getInstance().getResources().getDisplayMetrics());
    }

    /**
     * 使用BufferedInputStream获取文件的CRC32校验值 Cksum使用的就是这种算法
     */
    public static long checksumBufferedInputStream(String filepath) throws IOException {
        InputStream inputStream = new BufferedInputStream(new FileInputStream(filepath));
        CRC32 crc = new CRC32();
        int cnt;
        // Reads one byte at a time, which is cheap only because the buffered stream batches the
        // disk reads.
        while ((cnt = inputStream.read()) != -1) {
            crc.update(cnt);
        }
        inputStream.close();
        return crc.getValue();
    }

    /**
     * 把一个文本根据指定的位置，插入一些额外文本
     *
     * @param raw      被插入的文本
     * @param fill     插入额外的文本
     * @param position 插入的位置
     * @return 拼接的新文本
     */
    public static String formatText(final String raw, final String fill, final Integer... position) {

        // Empty raw or fill text, or a null position array, returns "" rather than the original
        // text.
        if (TextUtils.isEmpty(raw) || TextUtils.isEmpty(fill) || position == null) {
            return "";
        }

        StringBuffer sb = new StringBuffer(raw);

        int offset = 0;
        for (Integer p : position) {
            // Each position is counted from the end of the previous insert. Example: "abcdef",
            // fill "-", positions 2 and 2 give "ab-cdef", then index 5, which is "ab-cd-ef".
            int tarP = p + offset;
            // Positions at or past the current end are skipped, so fill is never appended at the
            // very end.
            if (tarP < sb.length()) {
                sb.insert(tarP, fill);
                offset += p + fill.length();
            }
        }
        return sb.toString();
    }

    /**
     * Dumps the current logcat buffer and exits (`-d`), writing it line by line to a timestamped
     * file under `storePath`.
     */
    public static void getLog() {
        System.out.println("--------func start--------");
        BufferedWriter bufferedWriter = null;
        Process process = null;
        try {
            ArrayList<String> commandLine = new ArrayList<String>();
            commandLine.add("logcat");
            commandLine.add("-d");

            process = Runtime.getRuntime().exec(commandLine.toArray(new String[commandLine.size()]));
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
                    process.getInputStream()));

            bufferedWriter = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(Util.storePath + "bug_tracker1_" + TimeTool.f.format(new Date()))));
            String line = null;

            while (true) {
                // A null line means the logcat process has finished writing its dump.
                if ((line = bufferedReader.readLine()) == null) {
                    System.out.println("--   is null   --");
                    break;
                } else {
                    //获取log
                    bufferedWriter.write(line);
                    bufferedWriter.newLine();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bufferedWriter != null) {
                try {
                    bufferedWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (process != null) {
                process.destroy();
            }
        }
        System.out.println("--------func end--------");
    }

    /**
     * Reads the whole file into memory and sends it through the byte-array overload; a read
     * failure returns an empty Result.
     */
    public static Result<JSONObject> post(String url, File file) {//分块
        Result<JSONObject> result = new Result<JSONObject>();
        try {
            byte[] bytes = FileUtil.getBytesFromFile(file);
            result = post(url, bytes, file.getName());
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    public static Result<JSONObject> post(String url, byte[] bytes, String fileName) {
        Result<JSONObject> result = new Result<JSONObject>();
        try {
            // Sends one multipart POST with a fixed JSON `params` field and the bytes as the
            // `file` part.
            HttpPost httpPost = new HttpPost(new URL(url).toURI());
            MultipartEntity m = new MultipartEntity();
            m.addPart("params", new StringBody("{\"op\":\"setObj\"}"));
            m.addPart("file", new ByteArrayBody(bytes, fileName));
            httpPost.setEntity(m);
            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpResponse res = httpclient.execute(httpPost);

            int stateCode = res.getStatusLine().getStatusCode();
            ETLog.d(TAG, "post:res:StateCode:" + stateCode);
            // A non-200 status puts the HTTP code into `error` with the generic network message,
            // and the body is not read.
            if (stateCode != 200) {
                result.setError(stateCode);
                result.setErrorMsg(TaxiApp.getInstance().getString(R.string.error_net));
                return result;
            }
            JSONObject jObj = new JSONObject(EntityUtils.toString(res.getEntity(),
                    "utf-8"));
            ETLog.d(TAG, "post:res:" + result);
            // The body's `error` and `errormsg` are copied as they are, and `datas` is attached
            // only when `error` is 0; a parse failure leaves whatever was already set.
            int error = jObj.getInt("error");
            result.setError(error);
            result.setErrorMsg(jObj.optString("errormsg"));
            if (error == 0) {
                result.setData(jObj.getJSONObject("datas"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

}
