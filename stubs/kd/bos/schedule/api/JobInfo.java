// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.schedule.api;

import java.util.Map;

public class JobInfo {

    public JobInfo() {
    }

    public long getRunByUserId() {
        return 0L;
    }

    public void setRunByLang(Object object) {
    }

    public void setTaskClassname(String string) {
    }

    public void setId(String string) {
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
    }

    public void setSuccessNotify(boolean flag) {
    }

    public void setName(Object object) {
    }

    public void setNumber(Object object) {
    }

    public void setRunByOrgId(long value) {
    }

    public void setRunConcurrently(boolean flag) {
    }

    public void setAppId(Object string) {
    }

    public Object getId() {
        return null;
    }

    public void setParams(Object object) {
    }

    public String getAppId() {
        return null;
    }

    public Map<String, Object> getParams() {
        return null;
    }

    public Object getName() {
        return null;
    }

    public void setCaption(Object object) {
    }
}
