/*
 * Carries a set of start-up options as plain mutable properties, with no logic beyond storage:
 * display flags, process ids, start parameters and a chat session id. Its toString renders the
 * object as JSON, so an instance can be passed on as a JSON string.
 */
package kd.epm.eb.formplugin.versionconstrast;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

public class GaiInitConfig {
    /**
     * The flags are Boolean wrappers, so each can stay null (unset) as distinct from false.
     */
    private Boolean showIcon;
    private Boolean switchSide;
    private Boolean lockSide;
    private String selectedProcessId;
    private String startProcessId;
    private Map<String,String> startParams;
    private String chatSessionId;
    public String getStartProcessId() {
        return startProcessId;
    }

    public void setStartProcessId(String startProcessId) {
        this.startProcessId = startProcessId;
    }

    public Boolean getLockSide() {
        return lockSide;
    }

    public void setLockSide(Boolean lockSide) {
        this.lockSide = lockSide;
    }

    public Boolean getShowIcon() {
        return showIcon;
    }

    public void setShowIcon(Boolean showIcon) {
        this.showIcon = showIcon;
    }

    public Boolean getSwitchSide() {
        return switchSide;
    }

    public void setSwitchSide(Boolean switchSide) {
        this.switchSide = switchSide;
    }



    public String getSelectedProcessId() {
        return selectedProcessId;
    }

    public void setSelectedProcessId(String selectedProcessId) {
        this.selectedProcessId = selectedProcessId;
    }

    /**
     * Serializes through fastjson's getter-based bean mapping, so each getter becomes a JSON key,
     * and fastjson's default leaves null properties out.
     */
    @Override
    public String toString() {
        return JSONObject.toJSONString(this);
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public Map<String, String> getStartParams() {
        return startParams;
    }

    public void setStartParams(Map<String, String> startParams) {
        this.startParams = startParams;
    }
}
