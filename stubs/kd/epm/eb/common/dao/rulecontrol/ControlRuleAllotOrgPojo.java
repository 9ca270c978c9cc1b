// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.dao.rulecontrol;

import java.util.Date;
import java.util.Map;
import java.util.Set;

public class ControlRuleAllotOrgPojo {

    public ControlRuleAllotOrgPojo() {
    }

    public Map<Long, Map<Long, Set<Integer>>> getOblIndex() {
        return null;
    }

    public Long getMaxCountNoOblDimId() {
        return null;
    }

    public Object getMaxNoOblDimCount() {
        return null;
    }

    public Map getNoOblMembers() {
        return null;
    }

    public Object getUserDefineDimCompose() {
        return null;
    }

    public Date getEffectiveDate() {
        return null;
    }

    public Date getInvalidDate() {
        return null;
    }

    public void setRuleId(Object longValue) {
    }

    public void setEffectiveDate(Object date) {
    }

    public void setInvalidDate(Object date) {
    }

    public Object getAllMemberDimIds() {
        return null;
    }

    public void setOblMembers(Object object) {
    }

    public Long[] getOblDimIds() {
        return null;
    }

    public void setOblDimIds(Long[] oblDimIds) {
    }

    public Object getOblMembers() {
        return null;
    }

    public void setUserDefineDimCompose(String string) {
    }

    public void setUserDefineDimCount(Integer userDefineDimCount) {
    }

    public void setMaxNoOblDimCount(int max) {
    }

    public void setMaxCountNoOblDimId(Long maxCountControlDimId) {
    }

    public void setOblIndex(Map ruleDimMembersIndexMap) {
    }

    public Object getRuleId() {
        return null;
    }

    public Object getUserDefineDimCount() {
        return null;
    }

    public Map getOblDimIndexes() {
        return null;
    }
}
