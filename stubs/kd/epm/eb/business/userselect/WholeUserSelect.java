// Stand-in, not the real class: only what this project calls; keeps the selected model, year, currency and version.
package kd.epm.eb.business.userselect;

import java.util.LinkedHashMap;
import java.util.Map;

public class WholeUserSelect {

    private final Map<String, Object> values = new LinkedHashMap<>();

    public WholeUserSelect() {
    }

    public Long getYear() {
        return (Long) values.get("year");
    }

    public Long getCurrency() {
        return (Long) values.get("currency");
    }

    public Long getVersion() {
        return (Long) values.get("version");
    }

    public Object getByPropertyName(String key) {
        return values.get(key);
    }

    public void putByPropertyName(String propertyName, Object value) {
        values.put(propertyName, value);
    }

    public void setModel(Long model) {
        values.put("model", model);
    }

    public Long getModel() {
        return (Long) values.get("model");
    }
}
