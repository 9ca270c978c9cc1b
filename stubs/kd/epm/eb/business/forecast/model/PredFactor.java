// Stand-in, not the real class: only what this project calls; keeps what is set and every field of its JSON, and gives them back.
package kd.epm.eb.business.forecast.model;

public class PredFactor implements java.io.Serializable, com.alibaba.fastjson.parser.deserializer.ExtraProcessable {

    /** What is set, by property name. */
    private final java.util.Map<String, Object> values = new java.util.LinkedHashMap<>();

    /** A JSON field without a setter is kept too. */
    @Override
    public void processExtra(String key, Object value) {
        values.put(key, value);
    }

    public CharSequence getFactorId() {
        return kd.epm.eb.common.utils.convert.Convert.toStr(values.get("factorId"));
    }
}
