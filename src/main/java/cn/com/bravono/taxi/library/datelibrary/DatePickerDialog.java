/*
 * Wraps the platform date picker dialog so its confirm callback reports this wrapper instead of
 * the underlying DatePicker widget. The private constructor passes no platform listener to super
 * and then installs an adapter that forwards the picked year, month and day to the caller's
 * OnDateSetListener; newInstance is the way to build one.
 */
package cn.com.bravono.taxi.library.datelibrary;

import android.content.Context;
import android.widget.DatePicker;

/**
 * 选日期的对话框（系统的 DatePickerDialog），点确定把选中的年、月（0 起）、日交给 OnDateSetListener。
 */
public class DatePickerDialog extends android.app.DatePickerDialog {

    public interface OnDateSetListener {
        void onDateSet(DatePickerDialog datePickerDialog, int year, int monthOfYear, int dayOfMonth);
    }

    interface OnDateChangedListener {
        void onDateChanged();
    }

    private DatePickerDialog(Context context, final OnDateSetListener listener, int year, int monthOfYear,
                             int dayOfMonth) {
        super(context, null, year, monthOfYear, dayOfMonth);
        setOnDateSetListener(new android.app.DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // listener is not null-checked here, so newInstance must receive one or confirming
                // a date throws.
                listener.onDateSet(DatePickerDialog.this, year, monthOfYear, dayOfMonth);
            }
        });
    }

    /**
     * @param vibrate 选日期时是否振动；系统的日期控件不振动，不用
     */
    public static DatePickerDialog newInstance(Context context, OnDateSetListener listener, int year,
                                               int monthOfYear, int dayOfMonth, boolean vibrate) {
        return new DatePickerDialog(context, listener, year, monthOfYear, dayOfMonth);
    }
}
