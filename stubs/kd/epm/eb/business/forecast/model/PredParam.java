// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.forecast.model;

import java.util.ArrayList;
import java.util.List;

public class PredParam {

    public PredParam() {
    }

    public List<PredFactor> getFactors() {
        return null;
    }

    public Boolean getAutoWrite() {
        return null;
    }

    public void setNeedGuide(Object object) {
    }

    public void setWritable(Boolean booleanValue) {
    }

    public void setBackRunnable(Boolean booleanValue) {
    }

    public void setFactors(List distinctFactors) {
    }

    public void setBpStart(MemberDto memberDto) {
    }

    public void setBpEnd(MemberDto memberDto) {
    }

    public void setTargets(ArrayList arrayList) {
    }

    public void setTargets(List targets) {
    }

    public void setBpNum(Object intValue) {
    }

    public void setUseModel(Object string) {
    }

    public void setReqType(Object string) {
    }

    public List<PredTarget> getTargets() {
        return null;
    }

    public MemberDto getBpStart() {
        return null;
    }

    public MemberDto getBpEnd() {
        return null;
    }

    public Integer getBpNum() {
        return null;
    }

    public Object getUseModel() {
        return null;
    }

    public CharSequence getUnFill() {
        return null;
    }
}
