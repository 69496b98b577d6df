/*
 * Holds one shared formatter for year-first, second-precision date-time text.
 */
package cn.com.bravono.taxi.util;

import java.text.SimpleDateFormat;

public class DateUtil {

    public static final SimpleDateFormat DEFAULT_DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
}
