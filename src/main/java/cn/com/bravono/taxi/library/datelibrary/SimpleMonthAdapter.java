/*
 * Holds a plain year, month and day triple as a nested package-level value type.
 */
package cn.com.bravono.taxi.library.datelibrary;

/**
 * 月份视图的数据；只有 DatePickerController 用到它的 CalendarDay。
 */
class SimpleMonthAdapter {

    static class CalendarDay {
        int year;
        int month;
        int day;
    }
}
