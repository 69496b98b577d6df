/*
 * Runs a prepaid-card top-up screen: the user types a card number and password, picks an amount in
 * a radio group and confirms. onCreate builds the views first, then asks AcountData for activity
 * lines to show in a text view. Both input fields are regrouped with spaces as the user types. OK
 * runs check() then go(), which strips the spaces, sends number, password and fee, and holds a
 * non-cancelable progress dialog until complete(). Back and Cancel both pass through a
 * confirmation dialog before finish().
 */
package cn.com.bravono.taxi.three.activity;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.bravono.taxi.BaseActivity;
import cn.com.bravono.taxi.R;
import cn.com.bravono.taxi.common.ETException;
import cn.com.bravono.taxi.common.LoadCallback;
import cn.com.bravono.taxi.common.Result;
import cn.com.bravono.taxi.custom.AlertDialog;
import cn.com.bravono.taxi.custom.ProgressDialog;
import cn.com.bravono.taxi.datas.AcountData;
import cn.com.bravono.taxi.eventbus.EventBus;
import cn.com.bravono.taxi.util.BehaviorUtil;
import cn.com.bravono.taxi.util.Util;

public class RechargeActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener,
        View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    /**
     * Separator that the formatters insert and that is stripped before reformatting and before
     * submitting, so any space the user types is removed as well.
     */
    final String   fill = " ";

    RadioGroup     rdValues;
    EditText       etNumber;
    EditText       etPwd;
    TextView       btnOk;
    TextView       btnCancel;
    TextView       activityTv;
    CheckBox       cbTogglePwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recharge);
        // initView must run first because the asynchronous callback in initData writes to
        // activityTv.
        initView();
        initData();
    }

    private void initData() {
        AcountData ad = new AcountData();
        ad.findActivity(new LoadCallback<Result<String[]>>() {
            @Override
            public void handle(Result<String[]> param) {
                // Only a successful result fills and shows the text view; on failure it keeps its
                // layout state. Each entry is followed by CRLF, so ["a","b"] becomes "a\r\nb\r\n".
                if (param.ok()) {
                    String[] acts = param.getData();
                    StringBuilder sb = new StringBuilder();
                    for (String act : acts) {
                        sb.append(act).append("\r\n");
                    }
                    activityTv.setText(sb);
                    activityTv.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void initView() {
        rdValues = (RadioGroup) findViewById(R.id.recharge_radiogroup);
        rdValues.setOnCheckedChangeListener(this);
        etNumber = (EditText) findViewById(R.id.recharge_number);
        etNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!TextUtils.isEmpty(s)) {
                    // The listener is detached around setText because setText would otherwise call
                    // afterTextChanged again and recurse without end; it is re-attached once the
                    // text is replaced.
                    etNumber.removeTextChangedListener(this);
                    {
                        // Old separators are removed first so the text is regrouped from plain
                        // characters each time, with group lengths 3, 4, 4, 4 handed to
                        // Util.formatText.
                        String content = s.toString().replace(fill, "");
                        etNumber.setText(Util.formatText(content, fill, 3, 4, 4, 4));
                        // setText resets the cursor, so it is moved to the end; an edit in the
                        // middle therefore leaves the cursor at the end.
                        etNumber.setSelection(etNumber.length());
                    }
                    etNumber.addTextChangedListener(this);
                }
            }
        });
        etPwd = (EditText) findViewById(R.id.recharge_pwd);
        etPwd.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same remove, reformat and re-attach cycle as the card number field, with the
                // same group lengths.
                if (!TextUtils.isEmpty(s)) {
                    etPwd.removeTextChangedListener(this);
                    {
                        String content = s.toString().replace(fill, "");
                        etPwd.setText(Util.formatText(content, fill, 3, 4, 4, 4));
                        etPwd.setSelection(etPwd.length());
                    }
                    etPwd.addTextChangedListener(this);
                }
            }
        });
        btnOk = (TextView) findViewById(R.id.recharge_ok);
        btnOk.setOnClickListener(this);
        btnCancel = (TextView) findViewById(R.id.recharge_cancel);
        btnCancel.setOnClickListener(this);
        cbTogglePwd = (CheckBox) findViewById(R.id.toggle_pwd);
        cbTogglePwd.setOnCheckedChangeListener(this);

        activityTv = (TextView) findViewById(R.id.recharge_activities);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checked gives hidden password input in the default typeface; unchecked gives visible
        // password input in bold.
        if (isChecked) {
            etPwd.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
            etPwd.setTypeface(Typeface.DEFAULT);
        } else {
            etPwd.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
            etPwd.setTypeface(Typeface.DEFAULT_BOLD);
        }
        // Changing the input type resets the cursor, so it is put back at the end.
        etPwd.setSelection(etPwd.length());
    }

    /**
     * Nothing happens when the amount changes; the choice is read only at submit time through
     * getFee().
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

    }

    @Override
    public void onClick(View v) {
        if (v == btnOk) {
        	// The action is recorded before validation, so every tap is logged even when check()
        	// fails.
        	BehaviorUtil.putAction(12001);
            if (check()) {
                go();
            }
        } else if (v == btnCancel) {
        	BehaviorUtil.putAction(12002);
            cancel();
        }
    }

    private boolean check() {
        boolean check = true;
        View errorView = null;
        String errorMsg = null;
        String number = etNumber.getText().toString();
        String pwd = etPwd.getText().toString();
        // Lengths are measured on the formatted text, spaces included, and the card number is
        // tested before the password, so only the first failing field is reported.
        if (TextUtils.isEmpty(number) || number.length() < 2) {
            errorView = etNumber;
            errorMsg = "卡号格式不正确";
        } else if (TextUtils.isEmpty(pwd) || pwd.length() < 2) {
            errorView = etPwd;
            errorMsg = "密码格式不正确";
        }
        if (errorView != null) {// check error
            check = false;
            Toast.makeText(self, errorMsg, Toast.LENGTH_SHORT).show();
            errorView.requestFocus();
            errorView.startAnimation(AnimationUtils.loadAnimation(self, R.anim.shake));
            if (errorView instanceof EditText) {
                ((EditText) errorView).selectAll();
            }
            // setChecked notifies the listener only when the state actually changes; if the box
            // was checked, the field switches to visible-password input.
            if (errorView == etPwd) {// 密码时需要注意cbTogglePwd是否需要恢复
                cbTogglePwd.setChecked(false);
            }
        }
        return check;
    }

    @Override
    public void onBackPressed() {
        cancel();
    }

    private void cancel() {
        // The negative button has no listener, so it only dismisses the dialog and the form stays
        // open.
        new AlertDialog.Builder(self).setTitle(R.string.dialog_title).setMessage("确定取消购买？")
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).setNegativeButton(R.string.dialog_cancel, null).show();
    }

    private void go() {
        // The dialog cannot be cancelled by the user while the request runs; complete() is where
        // it is dismissed.
        final ProgressDialog pd = new ProgressDialog(self);
        pd.setTitle(R.string.dialog_title);
        pd.setMessage("操作进行中，请稍后...");
        pd.setCancelable(false);
        pd.show();
        String number = etNumber.getText().toString().replace(fill, "");// 去除格式化的空格
        String pwd = etPwd.getText().toString().replace(fill, "");// 去除格式化的空格
        // If no radio button is checked the fee is 0, and check() does not test for that, so 0 is
        // sent.
        int fee = getFee();
        new AcountData().prepaidCardRecharge(number, pwd, fee, 60000L, new LoadCallback<AcountData.PaymentStatus>() {
            @Override
            public void handle(final AcountData.PaymentStatus param) {
                String msg;
                // Any status other than success and timeout falls to the generic failure message.
                switch (param) {
                    case success:
                        msg = "购买成功";
                        break;
                    case timeout:
                        msg = getString(R.string.error_net_timeout);
                        break;
                    default:
                        msg = "购买失败，可能是网络问题";
                        break;
                }
                new AlertDialog.Builder(RechargeActivity.this).setTitle(R.string.dialog_title).setMessage(msg)
                        .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only success notifies observers with
                                // "taxi_realtime_state_change" and closes the screen; after any
                                // other status the form stays open for another try.
                                if (param == AcountData.PaymentStatus.success) {
                                    EventBus.getInstance().notifyObservers("taxi_realtime_state_change");
                                    finish();
                                }
                            }
                        }).show();
            }

            @Override
            public void complete() {
                // The progress dialog is dismissed here rather than in handle or error.
                super.complete();
                pd.dismiss();
            }

            @Override
            public void error(final Throwable e) {
                super.error(e);
                // An ETException shows its own message; every other throwable shows the network
                // timeout text.
                if (e instanceof ETException) {
                    new AlertDialog.Builder(RechargeActivity.this).setTitle(R.string.dialog_title).setMessage(e.getMessage())
                            .setPositiveButton(R.string.dialog_ok, null).show();
                } else {
                    new AlertDialog.Builder(RechargeActivity.this).setTitle(R.string.dialog_title).setMessage(getString(R.string.error_net_timeout))
                            .setPositiveButton(R.string.dialog_ok, null).show();
                }
            }
        });
    }

    /**
     * Maps the checked radio id to an amount: recharge_radio_50 gives 50, while no selection (-1)
     * or any other id gives 0.
     */
    private int getFee() {
        int fee;
        switch (rdValues.getCheckedRadioButtonId()) {
            case R.id.recharge_radio_30:
                fee = 30;
                break;
            case R.id.recharge_radio_50:
                fee = 50;
                break;
            case R.id.recharge_radio_100:
                fee = 100;
                break;
            default:
                fee = 0;
        }
        return fee;
    }
}
