/*
 * Static helpers that format the current time, or a given epoch-millisecond timestamp, into
 * display strings, plus relative-age text and mm:ss duration text. Each call builds a fresh
 * SimpleDateFormat, so the default locale and time zone apply at call time and no formatter is
 * shared between threads.
 */
package com.kk.kkpicbook.util;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 时间、日期工具类
 */
public final class DateUtils {
    /**
     * Throws even when the constructor is reached through reflection, so the class can never be
     * instantiated.
     */
    private DateUtils() throws InstantiationException {
        throw new InstantiationException("This course is not for instantiation");
    }

    /**
     * 获取当前时间
     */
    public static String getCurrentTime() {
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
        Date curDate = new Date();
        String str = formatter.format(curDate);
        return str;
    }

    public static String getCurrentDateTime() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date();
        String str = formatter.format(curDate);
        return str;
    }

    public static String getCurrentDateChinese(){
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日");
        Date curDate = new Date();
        String str = formatter.format(curDate);
        return str;
    }

    public static String getCurrentHourMinute(){
        // getCurrentTime yields HH:mm:ss, so the first two split parts are the hour and the
        // minute; for example, 09:05:31 becomes 09:05.
        String currentTime = getCurrentTime();
        String[] split = currentTime.split(":");
        return split[0]+":"+split[1];
    }

    /**
     * 获取当前星期
     */
    public static String getCurrentWeekday() {
        long sysTime = System.currentTimeMillis();
        Date date = new Date(sysTime);
        // EEEE gives the full weekday name in the default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE");
        String str = sdf.format(date);
        return str;
    }

    public static String formatDate(long timestamp) {
        Date date = new Date(timestamp);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
        String time = sdf.format(date);
        return time;
    }

    @SuppressLint("SimpleDateFormat")
    public static String getTimeAgo(long timestamp) {
        Date d = new Date();
        // Every unit below comes from this one difference by integer division, so each value
        // truncates toward zero.
        long diff = d.getTime() - timestamp;

        long dd = diff / (1000 * 60 * 60 * 24);

        long hh = diff / (1000 * 60 * 60);

        long mm = diff / (1000 * 60);

        long ss = diff / (1000);

        // Days are checked first, and below a day any nonzero hour count is shown. For example, a
        // 90-minute gap gives hh=1 and returns 1小时前, a 45-second gap gives hh=mm=0 and returns
        // 45秒前, and a 5-minute gap falls through to 5分钟前.
        if (dd > 0) {
            return dd + "天前";
        } else if (hh != 0) {
            return hh + "小时前";
        } else if (hh == 0 && mm == 0) {
            return ss + "秒前";
        } else {
            return mm + "分钟前";
        }
    }

    public static String formatDateTime(long timestamp) {
        Date date = new Date(timestamp);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String time = sdf.format(date);
        return time;
    }

    public static String formatSecondsAsMinutes(long seconds) {
        StringBuilder timeStringBuilder = new StringBuilder();
        // For example, 125 seconds gives minutes 2 and second 5, producing 02:05. Minutes are
        // never wrapped into hours, so 6000 seconds gives 100:00.
        int minutes = (int) (seconds / 60);
        if (minutes < 10) {
            timeStringBuilder.append("0");
        }
        timeStringBuilder.append(minutes);

        timeStringBuilder.append(":");
        int second = (int) (seconds - minutes * 60);
        if (second < 10) {
            timeStringBuilder.append("0");
        }
        timeStringBuilder.append(second);

        return timeStringBuilder.toString();
    }

    public static String formatMillisAsMinutes(long miliseconds) {
        StringBuilder timeStringBuilder = new StringBuilder();
        int minutes = (int) (miliseconds / 60 / 1000);
        if (minutes < 10) {
            timeStringBuilder.append("0");
        }
        timeStringBuilder.append(minutes);

        timeStringBuilder.append(":");
        // Leftover milliseconds below a full second are dropped; for example, 125500 gives 02:05.
        int second = (int) ((miliseconds - minutes * 60 * 1000) / 1000);
        if (second < 10) {
            timeStringBuilder.append("0");
        }
        timeStringBuilder.append(second);

        return timeStringBuilder.toString();
    }
}
