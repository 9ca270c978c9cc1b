// Stand-in, not the real class: a task of the stand-in scheduler, which runs tasks at once, so it has ended.
package kd.bos.schedule.api;

public class TaskInfo {

    public boolean isTaskEnd() {
        return true;
    }
}
