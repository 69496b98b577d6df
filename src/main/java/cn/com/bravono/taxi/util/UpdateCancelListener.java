/*
 * Cancel-button handler for the update prompt: logs behavior action 15002 and clears the shared
 * TaxiState.updating flag.
 */
package cn.com.bravono.taxi.util;

import android.content.DialogInterface;

import cn.com.bravono.taxi.TaxiState;

class UpdateCancelListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
        BehaviorUtil.putAction(15002);
        TaxiState.updating = false;
    }
}
