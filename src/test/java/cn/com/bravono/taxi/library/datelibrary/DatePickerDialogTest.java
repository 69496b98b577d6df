/*
 * Opens a DatePickerDialog on one date, moves its picker to another, and checks that the positive
 * button gives the listener the picker's date and the dialog itself.
 */
package cn.com.bravono.taxi.library.datelibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DatePickerDialogTest {

    /**
     * Written by the listener and read after the click, since an anonymous class cannot assign
     * local variables.
     */
    int[] date;
    DatePickerDialog from;

    /** 点确定交回选中的年、月（0 起）、日 */
    @Test
    public void handsBackTheDateSet() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DatePickerDialog d = DatePickerDialog.newInstance(activity, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
                from = dialog;
                date = new int[] { year, monthOfYear, dayOfMonth };
            }
        }, 2024, 1, 29, false);
        d.show();
        // Month 11 is December because months count from 0. The picked date differs from the
        // initial 29 February 2024, so the values passed can only come from the picker.
        d.getDatePicker().updateDate(2023, 11, 31);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs any work still queued on the main looper, so the listener has fired even if the
        // dialog posts it instead of calling it at once.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(d, from);
        assertArrayEquals(new int[] { 2023, 11, 31 }, date);
    }
}
