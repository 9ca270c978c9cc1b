// Stand-in, not the real class: a task of the stand-in scheduler, which runs tasks at once, so it has ended; data is
// what it reported last (feedbackCustomdata) as JSON.
package kd.bos.schedule.api;

public class TaskInfo {

    private String data;

    public boolean isTaskEnd() {
        return true;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
