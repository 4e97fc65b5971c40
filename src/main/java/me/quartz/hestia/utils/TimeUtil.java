package me.quartz.hestia.utils;

import com.allatori.annotations.DoNotRename;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Durations written as numbers with a unit, one or more in a row: 30s, 10m, 2h, 1d, 1w, 1M
 * (month, 30 days), 1y (365 days), 1d2h. Units are case-sensitive: m is minutes, M months.
 */
@DoNotRename
public class TimeUtil {

    private static final Pattern FORMAT = Pattern.compile("(\\d+[smhdwMy])+");
    private static final Pattern PART = Pattern.compile("(\\d+)([smhdwMy])");

    private static final long SECOND = 1000L;
    private static final long MINUTE = 60 * SECOND;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;
    private static final long WEEK = 7 * DAY;
    private static final long MONTH = 30 * DAY;
    private static final long YEAR = 365 * DAY;

    private final long milliseconds;

    private TimeUtil(long milliseconds) {
        this.milliseconds = milliseconds;
    }

    /**
     * True when parseString would accept the text. Words such as "cancel" or "perm" are not
     * durations.
     */
    public static boolean check(String s) {
        try {
            parseString(s);
            return true;
        } catch (TimeParseException e) {
            return false;
        }
    }

    public static TimeUtil parseString(String s) {
        if (s == null || !FORMAT.matcher(s).matches()) {
            throw new TimeParseException("Not a duration: " + s);
        }
        long millis = 0;
        Matcher matcher = PART.matcher(s);
        while (matcher.find()) {
            try {
                millis = Math.addExact(millis, Math.multiplyExact(Long.parseLong(matcher.group(1)), unit(matcher.group(2).charAt(0))));
            } catch (NumberFormatException | ArithmeticException e) {
                throw new TimeParseException("Duration too long: " + s, e);
            }
        }
        return new TimeUtil(millis);
    }

    public long toMilliseconds() {
        return milliseconds;
    }

    /**
     * Whole units from years down to seconds, e.g. 93600000 gives "1 day 2 hours". Anything under
     * one second, zero or negative included, gives "0 seconds".
     */
    public static String toString(long millis) {
        long[] sizes = {YEAR, MONTH, WEEK, DAY, HOUR, MINUTE, SECOND};
        String[] names = {"year", "month", "week", "day", "hour", "minute", "second"};
        StringBuilder sb = new StringBuilder();
        long rest = millis;
        for (int i = 0; i < sizes.length; i++) {
            long amount = rest / sizes[i];
            if (amount > 0) {
                rest = rest % sizes[i];
                sb.append(amount).append(" ").append(names[i]).append(amount == 1 ? "" : "s").append(" ");
            }
        }
        if (sb.length() == 0) {
            return "0 seconds";
        }
        return sb.toString().trim();
    }

    private static long unit(char c) {
        switch (c) {
            case 's':
                return SECOND;
            case 'm':
                return MINUTE;
            case 'h':
                return HOUR;
            case 'd':
                return DAY;
            case 'w':
                return WEEK;
            case 'M':
                return MONTH;
            default:
                return YEAR;
        }
    }
}
