// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.model;

import java.util.Map;

public class BgData {

    public BgData() {
    }

    public BgData(long modelId, Map map) {
    }

    public BgData(Long moreModelId) {
    }

    public Long getDatasetId() {
        return null;
    }

    public java.util.Map<String, String> getMemberMap() {
        return null;
    }

    public String getMemberNumber(Object number) {
        return null;
    }

    public void setMember(String key, String value) {
    }
}
