/*
 * Formats the current date, and finds the first and last millisecond of a given day in the default
 * time zone.
 */
package kd.eafc.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtils {

    private DateUtils() {
    }

    /**
     * 按格式返回当前日期
     */
    public static String getDate(String pattern) {
        // Each call makes a new SimpleDateFormat, since instances are not thread-safe.
        return new SimpleDateFormat(pattern).format(new Date());
    }

    /**
     * 返回当天的开始（00:00:00.000）和结束（23:59:59.999）
     */
    public static Date[] getStartAndEndDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Date start = calendar.getTime();
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        // Adding a day and then subtracting one millisecond gives the same day's 23:59:59.999. A
        // start of 00:00 on the 5th gives an end of 23:59:59.999 on the 5th.
        calendar.add(Calendar.MILLISECOND, -1);
        return new Date[]{start, calendar.getTime()};
    }
}
