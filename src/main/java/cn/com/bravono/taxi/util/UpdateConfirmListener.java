/*
 * Confirm-button handler for the update prompt: logs behavior action 15001, then starts
 * downloading the package at the given path under the given local file name, using the application
 * context it was built with.
 */
package cn.com.bravono.taxi.util;

import android.app.Application;
import android.content.DialogInterface;

class UpdateConfirmListener implements DialogInterface.OnClickListener {
    private final Application context;
    private final String path;
    private final String name;

    UpdateConfirmListener(Application context, String path, String name) {
        this.context = context;
        this.path = path;
        this.name = name;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        BehaviorUtil.putAction(15001);
        Util.startDownload(context, path, name);
    }
}
