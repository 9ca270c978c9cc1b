package kd.epm.eb.formplugin.task.process.pojo;

import kd.epm.eb.formplugin.task.dto.TaskTransferDto;

public class TaskProcess {

    public TaskTransferDto getTaskInfo() {
        return null;
    }

    public Object getOrgId() {
        return null;
    }

    public Object getExecUsersId() {
        return null;
    }

    public Object getWatchUsersId() {
        return null;
    }

    public Object getTempId() {
        return null;
    }

    public Object getStatus() {
        return null;
    }
}
