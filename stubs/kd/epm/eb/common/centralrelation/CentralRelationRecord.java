// Stand-in, not the real class: only what this project calls, a data holder of a central relation: its scheme, entity,
// status, enable and disable dates, modifier, modify date, seq and the members of its central dimensions.
package kd.epm.eb.common.centralrelation;

import java.util.Date;
import java.util.Map;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;

public class CentralRelationRecord {

    private Long schemeId;
    private Long entityId;
    private boolean status;
    private Date enableDate;
    private Date disableDate;
    private Object modifier;
    private Object modifyDate;
    private Integer seq;
    private final Map<String, MemberCondition> centralDimMemberInfo = new java.util.LinkedHashMap<>();

    public CentralRelationRecord() {
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long centralSchemeId) {
        this.schemeId = centralSchemeId;
    }

    public void setEntityId(Object id) {
        this.entityId = id == null ? null : Long.valueOf(id.toString());
    }

    public void setStatus(Object centralRangeStatus) {
        this.status = Boolean.TRUE.equals(centralRangeStatus) || "1".equals(String.valueOf(centralRangeStatus)) || "true".equals(String.valueOf(centralRangeStatus));
    }

    public void setEnableDate(Date formatDate) {
        this.enableDate = formatDate;
    }

    public void setDisableDate(Date date) {
        this.disableDate = date;
    }

    public Long getEntityId() {
        return entityId;
    }

    public Map<String, MemberCondition> getCentralDimMemberInfo() {
        return centralDimMemberInfo;
    }

    public boolean isStatus() {
        return status;
    }

    public Date getEnableDate() {
        return enableDate;
    }

    public Date getDisableDate() {
        return disableDate;
    }

    public Object getModifier() {
        return modifier;
    }

    public Object getModifyDate() {
        return modifyDate;
    }

    public Integer getSeq() {
        return seq;
    }

    /** The member of a central dimension (by its dimension's number), in the view, with its range. */
    public void addCentralDimMemberInfo(Long viewId, Member member, Object range) {
        MemberCondition condition = new MemberCondition(member.getId(), member.getNumber(), member.getName(), viewId, range);
        condition.setViewId(viewId);
        centralDimMemberInfo.put(member.getDimension() == null ? member.getNumber() : member.getDimension().getNumber(), condition);
    }

    public void setModifier(Object longValue) {
        this.modifier = longValue;
    }

    public void setModifyDate(Object date) {
        this.modifyDate = date;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }
}
