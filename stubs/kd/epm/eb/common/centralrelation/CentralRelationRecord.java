// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.centralrelation;

import java.util.Date;
import java.util.Map;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;

public class CentralRelationRecord {

    public CentralRelationRecord() {
    }

    public void setSchemeId(Long centralSchemeId) {
    }

    public void setEntityId(Object id) {
    }

    public void setStatus(Object centralRangeStatus) {
    }

    public void setEnableDate(Date formatDate) {
    }

    public void setDisableDate(Date date) {
    }

    public Long getEntityId() {
        return null;
    }

    public Map<String, MemberCondition> getCentralDimMemberInfo() {
        return null;
    }

    public boolean isStatus() {
        return false;
    }

    public Date getEnableDate() {
        return null;
    }

    public Date getDisableDate() {
        return null;
    }

    public Object getModifier() {
        return null;
    }

    public Object getModifyDate() {
        return null;
    }

    public Integer getSeq() {
        return null;
    }

    public void addCentralDimMemberInfo(Long viewId, Member member, Object range) {
    }

    public void setModifier(Object longValue) {
    }

    public void setModifyDate(Object date) {
    }

    public void setSeq(int seq) {
    }
}
