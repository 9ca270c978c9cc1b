// Stand-in, not the real class: a job's id, name, app, task class, params and the user it runs by, as set; the rest plain defaults.
package kd.bos.schedule.api;

import java.util.Map;

public class JobInfo {

    private String id;
    private Object name;
    private Object appId;
    private String taskClassname;
    private Map<String, Object> params;

    public JobInfo() {
    }

    private long runByUserId;

    public long getRunByUserId() {
        return runByUserId;
    }

    public void setRunByLang(Object object) {
    }

    public void setTaskClassname(String string) {
        this.taskClassname = string;
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setId(String string) {
        this.id = string;
    }

    public void setCanStop(boolean flag) {
    }

    public void setFailNotify(boolean flag) {
    }

    public void setTimeout(int value) {
    }

    public void setOverTime(boolean flag) {
    }

    public void setExecuteTime(int value) {
    }

    public void setJobType(Object object) {
    }

    public void setRunByUserId(Object userId) {
        this.runByUserId = userId == null ? 0L : Long.parseLong(String.valueOf(userId));
    }

    public void setSuccessNotify(boolean flag) {
    }

    public void setName(Object object) {
        this.name = object;
    }

    public void setNumber(Object object) {
    }

    public void setRunByOrgId(long value) {
    }

    public void setRunConcurrently(boolean flag) {
    }

    public void setAppId(Object string) {
        this.appId = string;
    }

    public Object getId() {
        return id;
    }

    @SuppressWarnings("unchecked")
    public void setParams(Object object) {
        this.params = (Map<String, Object>) object;
    }

    public String getAppId() {
        return appId == null ? null : String.valueOf(appId);
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public Object getName() {
        return name;
    }

    public void setCaption(Object object) {
    }
}
