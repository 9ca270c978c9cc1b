// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils;

import java.util.Date;

public class CalendarHelper {

    public CalendarHelper() {
    }

    public CalendarHelper(Date time) {
    }

    public Object getDayBefore(Date toChangeDate) {
        return null;
    }

    public void processClearTime() {
    }

    public Date getTime() {
        return null;
    }

    public static Date clearTime(Date date) {
        return null;
    }

    public Object getStartDate(Date date) {
        return null;
    }

    public void setTime(Object date) {
    }

    public Object getCurrentlyYear() {
        return null;
    }

    public int getCurrentlyMonth() {
        return 0;
    }

    public Object getBeoverDate(Date end) {
        return null;
    }

    public void setDay(Object year, Object currentlyMonth, Object object) {
    }

    public int getYear() {
        return 0;
    }

    public int getCurrentlyDay() {
        return 0;
    }
}
