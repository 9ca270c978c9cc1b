/*
 * Carries four lookup maps from string keys to Long ids; the entity and account maps nest one such
 * map under each outer string key.
 */
package kd.epm.eb.formplugin.centerscheme;

import java.util.Map;

public class ValidDataInfo {

    private Map<String, Long> validBizModelInfo;
    /**
     * The entity and account maps start empty and have no setters, so callers fill them through
     * their getters, while the business model and user maps stay null until set.
     */
    private Map<String, Map<String, Long>> validEntityInfo = new java.util.HashMap<>(16);
    private Map<String, Map<String, Long>> validAccountInfo = new java.util.HashMap<>(16);
    private Map<String, Long> validUserInfo;

    public ValidDataInfo() {
    }

    public Map<String, Long> getValidBizModelInfo() {
        return validBizModelInfo;
    }

    public Map<String, Map<String, Long>> getValidEntityInfo() {
        return validEntityInfo;
    }

    public Map<String, Map<String, Long>> getValidAccountInfo() {
        return validAccountInfo;
    }

    public Map<String, Long> getValidUserInfo() {
        return validUserInfo;
    }

    public void setValidBizModelInfo(Map validBizModelInfo) {
        this.validBizModelInfo = (Map<String, Long>) validBizModelInfo;
    }

    public void setValidUserInfo(Map validUserInfo) {
        this.validUserInfo = (Map<String, Long>) validUserInfo;
    }
}
