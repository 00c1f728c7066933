/*
 * Splits a date range into query filters of at most one calendar month each, using a Calendar in
 * the default time zone to find month boundaries. A neighbouring filter picks up each boundary
 * with "<" on one side and ">=" on the other, so no moment is matched twice.
 */
package kd.fi.calx.algox.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 日期工具
 */
public class DateUtils {

    private DateUtils() {
    }

    /**
     * 按自然月切分日期区间的过滤条件。
     *
     * Each filter covers one calendar month of the range: field >= the month start and field < the
     * next month start, except that the first filter starts at startDate and the last one ends with
     * field <= endDate. For example, 2024-01-15 to 2024-03-10 gives three filters: [01-15, 02-01),
     * [02-01, 03-01) and [03-01, 03-10]. When startDate is after endDate a single filter for the
     * (empty) range is returned, so callers always get at least one filter.
     *
     * @param startDate 开始日期
     * @param endDate   结束日期（含）
     * @param field     日期字段
     * @return 过滤条件列表
     */
    public static List<QFilter> getDateSplitFilters(Date startDate, Date endDate, String field) {
        List<QFilter> filters = new ArrayList<>(16);
        // startDate and endDate must not be null. A reversed range matches nothing but still
        // returns one filter.
        if (startDate.after(endDate)) {
            QFilter filter = new QFilter(field, ">=", startDate);
            filter.and(field, "<=", endDate);
            filters.add(filter);
            return filters;
        }
        Date chunkStart = startDate;
        // chunkStart always moves to a later month start, so the loop ends once the next month
        // start passes endDate.
        while (true) {
            Date nextMonthStart = getNextMonthStart(chunkStart);
            QFilter filter = new QFilter(field, ">=", chunkStart);
            if (nextMonthStart.after(endDate)) {
                filter.and(field, "<=", endDate);
                filters.add(filter);
                break;
            }
            filter.and(field, "<", nextMonthStart);
            filters.add(filter);
            chunkStart = nextMonthStart;
        }
        return filters;
    }

    /**
     * 取下个月第一天零点
     */
    private static Date getNextMonthStart(Date date) {
        // Month boundaries follow the default time zone of the JVM, so the split can differ
        // between servers with different zones.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Moving to the 1st at midnight before adding a month keeps month lengths out of it.
        // Example: a chunk starting on the 31st at 10:00 goes to the 1st at 00:00 and then exactly
        // one month on.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.MONTH, 1);
        return calendar.getTime();
    }
}
