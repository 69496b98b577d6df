/*
 * Runs on the given Looper and receives an update-check result as a JSONObject in Message.obj. If
 * the reported version is not newer than the installed one, it ends the check; a toast is shown
 * only when isInfo is true. Otherwise it derives a local APK file name from the download path. If
 * a valid APK of exactly that version is already stored, it opens the installer; if not, it shows
 * a dialog wired to UpdateConfirmListener and, unless the update is forced, UpdateCancelListener.
 * Every other exit clears TaxiState.updating, but the dialog path leaves the flag to the dialog's
 * handlers.
 */
package cn.com.bravono.taxi.util;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.bravono.taxi.R;
import cn.com.bravono.taxi.TaxiState;

import java.util.UUID;

import org.json.JSONObject;

class UpdateHandler extends Handler {

    private final Application context;
    private final boolean isInfo;
    private final int version;

    UpdateHandler(Looper looper, int version, boolean isInfo, Application context) {
        super(looper);
        this.version = version;
        this.isInfo = isInfo;
        this.context = context;
    }

    @Override
    public void handleMessage(Message msg) {
        try {

            JSONObject jobj = (JSONObject) msg.obj;
            // A null payload, or for example a server version of 12 against an installed 12, means
            // no update. A missing "version" key throws and is handled by the catch below.
            if (jobj == null || jobj.getInt("version") <= version) {
                if (isInfo) {
                    Toast.makeText(context, "已经是最新版本", Toast.LENGTH_LONG).show();
                }
                TaxiState.updating = false;

            } else {

                int newversion = jobj.getInt("version");
                boolean force = jobj.getBoolean("force");
                final String mark = jobj.getString("mark");
                final String path = jobj.getString("path");
                String name = null;
                // The name is the last path segment with ".apk" appended if absent, so
                // ".../taxi_2" becomes "taxi_2.apk".
                int index = path.lastIndexOf("/");
                if (index >= 0) {
                    name = path.substring(index + 1);
                    if (!name.endsWith(".apk")) {
                        name += ".apk";
                    }
                }
                if (name == null) {
                    // Reached only when the path has no "/": a random five-character UUID prefix
                    // plus ".apk".
                    name = UUID.randomUUID().toString().substring(0, 5) + ".apk";
                }

                // A stored file is reused only if it passes the check and its version equals the
                // advertised one; otherwise it is downloaded again.
                if (Util.checkApkCorrect(context, Util.storePath + name) && Util.getApkVersion(context, Util.storePath + name) == newversion) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    // NEW_TASK is required because the activity is started from an Application
                    // context, not an Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    intent.setDataAndType(Uri.parse("file://" + Util.storePath + name), "application/vnd.android.package-archive");
                    context.startActivity(intent);
                    TaxiState.updating = false;
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("升级提示");
                    View root = LayoutInflater.from(context).inflate(R.layout.update_dialog, null);
                    TextView info = (TextView) root.findViewById(R.id.update_info);
                    info.setText(mark);
                    builder.setView(root);
                    // Not cancelable, so the dialog closes only through its buttons; a forced
                    // update offers only the confirm button.
                    builder.setCancelable(false);
                    builder.setPositiveButton("确定", new UpdateConfirmListener(context, path, name));
                    if (!force) {
                        builder.setNegativeButton("取消", new UpdateCancelListener());
                    }
                    AlertDialog d = builder.create();
                    // 以系统窗口显示，Application上下文中也能弹出
                    d.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                    d.show();
                }
            }

        } catch (Throwable e) {
            if (isInfo) {
                Toast.makeText(context, "检查更新失败，请稍后再试", Toast.LENGTH_LONG).show();
            }
            TaxiState.updating = false;
            e.printStackTrace();
        }
    }


}
