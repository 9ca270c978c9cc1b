// Stand-in, not the real class: a calendar on a time (now unless given): its date, year, month (1-12) and day, a day's
// first and last moment, the day before.
package kd.epm.eb.common.utils;

import java.util.Calendar;
import java.util.Date;

public class CalendarHelper {
    private final Calendar calendar = Calendar.getInstance();

    public CalendarHelper() {
    }

    public CalendarHelper(Date time) {
        calendar.setTime(time);
    }

    public Object getDayBefore(Date toChangeDate) {
        return new Date(toChangeDate.getTime() - 24L * 3600 * 1000);
    }

    public void processClearTime() {
        calendar.setTime(clearTime(calendar.getTime()));
    }

    public Date getTime() {
        return calendar.getTime();
    }

    public static Date clearTime(Date date) {
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTime();
    }

    public Object getStartDate(Date date) {
        return clearTime(date);
    }

    public void setTime(Object date) {
        calendar.setTime((Date) date);
    }

    public Object getCurrentlyYear() {
        return calendar.get(Calendar.YEAR);
    }

    public int getCurrentlyMonth() {
        return calendar.get(Calendar.MONTH) + 1;
    }

    public Object getBeoverDate(Date end) {
        return new Date(clearTime(end).getTime() + 24L * 3600 * 1000 - 1);
    }

    public void setDay(Object year, Object currentlyMonth, Object day) {
        calendar.set(((Number) year).intValue(), ((Number) currentlyMonth).intValue() - 1, ((Number) day).intValue());
    }

    public int getYear() {
        return calendar.get(Calendar.YEAR);
    }

    public int getCurrentlyDay() {
        return calendar.get(Calendar.DAY_OF_MONTH);
    }
}
