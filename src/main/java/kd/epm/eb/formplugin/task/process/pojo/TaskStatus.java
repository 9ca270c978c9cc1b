package kd.epm.eb.formplugin.task.process.pojo;

public class TaskStatus {

    public static TaskStatus valueOf(String string) {
        return null;
    }
}
