// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.schedule.api;

public class ScheduleManager {

    public void afterDeleteJob(Object string) {
    }

    public void afterDeleteSchedule(Object string) {
    }
}
