// Stand-in, not the real class: only what this project calls; it holds the value fields added (type number, operation -> value)
// and keeps them as JSON (a list of [type, operation, value]).
package kd.epm.eb.control.impl.model;

import java.util.Map;

public class BgControlSchemeValueField {

    public BgControlSchemeValueField() {
    }

    private final Map<kd.epm.eb.common.Pair<String, String>, String> valueFields = new java.util.LinkedHashMap<>();

    public Map<kd.epm.eb.common.Pair<String, String>, String> getValueFields() {
        return valueFields;
    }

    public void addFromControlProcess(Object fieldType, String operation, String value) {
        if (operation != null && value != null) {
            valueFields.put(new kd.epm.eb.common.Pair<>(fieldType instanceof kd.epm.eb.common.enums.BillFieldTypeEmum ? ((kd.epm.eb.common.enums.BillFieldTypeEmum) fieldType).getNumber() : String.valueOf(fieldType), operation), value);
        }
    }

    public String toJsonString() {
        java.util.List<java.util.List<String>> rows = new java.util.ArrayList<>();
        valueFields.forEach((k, v) -> rows.add(java.util.Arrays.asList(k.p1, k.p2, v)));
        return com.alibaba.fastjson.JSON.toJSONString(rows);
    }

    public void loadFromJson(String json) {
        if (json != null && !json.isEmpty()) {
            com.alibaba.fastjson.JSON.parseArray(json).forEach(r -> {
                com.alibaba.fastjson.JSONArray row = (com.alibaba.fastjson.JSONArray) r;
                valueFields.put(new kd.epm.eb.common.Pair<>(row.getString(0), row.getString(1)), row.getString(2));
            });
        }
    }
}
