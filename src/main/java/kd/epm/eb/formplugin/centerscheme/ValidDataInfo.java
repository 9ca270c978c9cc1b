package kd.epm.eb.formplugin.centerscheme;

import java.util.Map;

public class ValidDataInfo {

    public ValidDataInfo() {
    }

    public Map<String, Long> getValidBizModelInfo() {
        return null;
    }

    public Map<String, Map<String, Long>> getValidEntityInfo() {
        return null;
    }

    public Map<String, Map<String, Long>> getValidAccountInfo() {
        return null;
    }

    public Map<String, Long> getValidUserInfo() {
        return null;
    }

    public void setValidBizModelInfo(Map validBizModelInfo) {
    }

    public void setValidUserInfo(Map validUserInfo) {
    }
}
