// Stand-in, not the real class: only what this project calls; keeps what is set and every field of its JSON, and gives them back.
package kd.epm.eb.business.forecast.model;

import java.util.ArrayList;
import java.util.List;

public class PredParam implements java.io.Serializable, com.alibaba.fastjson.parser.deserializer.ExtraProcessable {

    /** What is set, by property name. */
    private final java.util.Map<String, Object> values = new java.util.LinkedHashMap<>();

    /** A JSON field without a setter is kept too. */
    @Override
    public void processExtra(String key, Object value) {
        values.put(key, value);
    }

    public PredParam() {
    }

    public List<PredFactor> getFactors() {
        Object factors = values.get("factors");
        return factors == null ? null : ((java.util.Collection<?>) factors).stream().map(o -> o instanceof com.alibaba.fastjson.JSONObject
                ? ((com.alibaba.fastjson.JSONObject) o).toJavaObject(PredFactor.class) : (PredFactor) o).collect(java.util.stream.Collectors.toList());
    }

    public Boolean getAutoWrite() {
        return kd.epm.eb.common.utils.convert.Convert.toBool(values.get("autoWrite"), false);
    }

    public void setNeedGuide(Object needGuide) {
        values.put("needGuide", needGuide);
    }

    public void setWritable(Boolean writable) {
        values.put("writable", writable);
    }

    public void setBackRunnable(Boolean backRunnable) {
        values.put("backRunnable", backRunnable);
    }

    public void setFactors(List distinctFactors) {
        values.put("factors", distinctFactors);
    }

    public void setBpStart(MemberDto memberDto) {
        values.put("bpStart", memberDto);
    }

    public void setBpEnd(MemberDto memberDto) {
        values.put("bpEnd", memberDto);
    }

    public void setTargets(ArrayList targets) {
        values.put("targets", targets);
    }

    public void setTargets(List targets) {
        values.put("targets", targets);
    }

    public void setBpNum(Object bpNum) {
        values.put("bpNum", bpNum);
    }

    public void setUseModel(Object useModel) {
        values.put("useModel", useModel);
    }

    public void setReqType(Object reqType) {
        values.put("reqType", reqType);
    }

    public List<PredTarget> getTargets() {
        Object targets = values.get("targets");
        return targets == null ? null : ((java.util.Collection<?>) targets).stream().map(o -> o instanceof com.alibaba.fastjson.JSONObject
                ? ((com.alibaba.fastjson.JSONObject) o).toJavaObject(PredTarget.class) : (PredTarget) o).collect(java.util.stream.Collectors.toList());
    }

    public MemberDto getBpStart() {
        Object bean = values.get("bpStart");
        return bean instanceof com.alibaba.fastjson.JSONObject ? ((com.alibaba.fastjson.JSONObject) bean).toJavaObject(MemberDto.class) : (MemberDto) bean;
    }

    public MemberDto getBpEnd() {
        Object bean = values.get("bpEnd");
        return bean instanceof com.alibaba.fastjson.JSONObject ? ((com.alibaba.fastjson.JSONObject) bean).toJavaObject(MemberDto.class) : (MemberDto) bean;
    }

    public Integer getBpNum() {
        return kd.epm.eb.common.utils.convert.Convert.toInt(values.get("bpNum"));
    }

    public Object getUseModel() {
        return values.get("useModel");
    }

    public CharSequence getUnFill() {
        return kd.epm.eb.common.utils.convert.Convert.toStr(values.get("unFill"));
    }
}
