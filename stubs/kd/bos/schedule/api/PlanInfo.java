// Stand-in, not the real class: a plan's job id, number, name, start and end time and cron expression, as set.
package kd.bos.schedule.api;

import java.util.Calendar;

/**
 * Each getter returns the very object its setter stored, Calendars included, with no check.
 */
public class PlanInfo {

    private String jobId;
    private Object number;
    private Object name;
    private Calendar startTime;
    private Calendar endTime;
    private String cronExpression;

    public PlanInfo() {
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getJobId() {
        return jobId;
    }

    public void setNumber(Object number) {
        this.number = number;
    }

    public Object getNumber() {
        return number;
    }

    public void setName(Object name) {
        this.name = name;
    }

    public Object getName() {
        return name;
    }

    public void setStartTime(Calendar startTimeCalendar) {
        this.startTime = startTimeCalendar;
    }

    public Calendar getStartTime() {
        return startTime;
    }

    public void setEndTime(Calendar endTime) {
        this.endTime = endTime;
    }

    public Calendar getEndTime() {
        return endTime;
    }

    public void setCronExpression(String cronExpression) {
        this.cronExpression = cronExpression;
    }

    public String getCronExpression() {
        return cronExpression;
    }
}
