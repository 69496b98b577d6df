/*
 * Callbacks and bounds a date picker's views use to report picks and read the selected day.
 */
package cn.com.bravono.taxi.library.datelibrary;

interface DatePickerController {

    void onYearSelected(int year);

    void onDayOfMonthSelected(int year, int month, int day);

    void registerOnDateChangedListener(DatePickerDialog.OnDateChangedListener listener);

    void tryVibrate();

    SimpleMonthAdapter.CalendarDay getSelectedDay();

    int getMinYear();
    int getMaxYear();
    public int getFirstDayOfWeek();
}
