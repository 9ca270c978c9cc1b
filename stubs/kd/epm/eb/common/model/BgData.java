// Stand-in, not the real class: only what this project calls; keeps its model id and its members (dimension number ->
// member number).
package kd.epm.eb.common.model;

import java.util.Map;

public class BgData {

    private Long modelId;

    private final Map<String, String> memberMap = new java.util.LinkedHashMap<>();

    public BgData() {
    }

    public BgData(long modelId, Map members) {
        this.modelId = modelId;
        members.forEach((k, v) -> memberMap.put(String.valueOf(k), v == null ? null : String.valueOf(v)));
    }

    public BgData(Long moreModelId) {
        this.modelId = moreModelId;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getDatasetId() {
        return null;
    }

    public java.util.Map<String, String> getMemberMap() {
        return memberMap;
    }

    public String getMemberNumber(Object number) {
        return memberMap.get(String.valueOf(number));
    }

    public void setMember(String key, String value) {
        memberMap.put(key, value);
    }
}
