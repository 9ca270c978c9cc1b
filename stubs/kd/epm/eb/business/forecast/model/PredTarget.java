// Stand-in, not the real class: only what this project calls; keeps what is set and every field of its JSON, and gives them back.
package kd.epm.eb.business.forecast.model;

public class PredTarget implements java.io.Serializable, com.alibaba.fastjson.parser.deserializer.ExtraProcessable {

    /** What is set, by property name. */
    private final java.util.Map<String, Object> values = new java.util.LinkedHashMap<>();

    /** A JSON field without a setter is kept too. */
    @Override
    public void processExtra(String key, Object value) {
        values.put(key, value);
    }

    public PredTarget() {
    }

    public void setHashId(String hashId) {
        values.put("hashId", hashId);
    }

    public void setName(String name) {
        values.put("name", name);
    }

    public void setNumber(String number) {
        values.put("number", number);
    }

    public void setSampleName(String sampleName) {
        values.put("sampleName", sampleName);
    }

    public void setSampleNumber(String sampleNumber) {
        values.put("sampleNumber", sampleNumber);
    }

    public void setDimView(String dimView) {
        values.put("dimView", dimView);
    }

    public Object getDimView() {
        return values.get("dimView");
    }

    public void setUnPeriodName(String unPeriodName) {
        values.put("unPeriodName", unPeriodName);
    }

    public void setUnPeriodNumber(String unPeriodNumber) {
        values.put("unPeriodNumber", unPeriodNumber);
    }

    public String getSampleName() { // what the page shows for the target's sample members (in its JSON)
        return kd.epm.eb.common.utils.convert.Convert.toStr(values.get("sampleName"));
    }

    public String getSampleNumber() {
        return kd.epm.eb.common.utils.convert.Convert.toStr(values.get("sampleNumber"));
    }

    public CharSequence getNumber() {
        return kd.epm.eb.common.utils.convert.Convert.toStr(values.get("number"));
    }

    public String getUnPeriodNumber() {
        return kd.epm.eb.common.utils.convert.Convert.toStr(values.get("unPeriodNumber"));
    }

    public Object getDataUnit() {
        return values.get("dataUnit");
    }

    public CharSequence getHashId() {
        return kd.epm.eb.common.utils.convert.Convert.toStr(values.get("hashId"));
    }

    public void setDataUnit(Object dataUnit) {
        values.put("dataUnit", dataUnit);
    }
}
