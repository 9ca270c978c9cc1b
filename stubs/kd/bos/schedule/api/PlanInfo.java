// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.schedule.api;

import java.util.Calendar;

public class PlanInfo {

    public PlanInfo() {
    }

    public void setJobId(String jobId) {
    }

    public void setNumber(Object object) {
    }

    public void setName(Object object) {
    }

    public void setStartTime(Calendar startTimeCalendar) {
    }

    public void setEndTime(Calendar endTime) {
    }

    public void setCronExpression(String string) {
    }
}
