// Stand-in, not the real class: only what this project calls, with plain defaults; it keeps its template id, column key,
// edit type, aggregate and summary display.
package kd.epm.eb.common.applyTemplate.entity;

import java.sql.Date;
import java.util.List;

public class ApplyTemplateColCfgEntity {

    private Long applytemplateid;
    private String colkey;
    private String edittype;
    private String aggregate;
    private String summarydisplay;

    public ApplyTemplateColCfgEntity() {
    }

    public List<ApplyTemplateAtCfgEntity> getAtCfgEntities() {
        return null;
    }

    public String getColkey() {
        return colkey;
    }

    public String getFormtype() {
        return null;
    }

    public void setApplytemplateid(Long templateId) {
        applytemplateid = templateId;
    }

    public Long getApplytemplateid() {
        return applytemplateid;
    }

    public void setApplytemplatenumber(String templateNumber) {
    }

    public void setAudittrailmemid(long value) {
    }

    public void setAudittrailmemnum(String auditTrailMemNum) {
    }

    public void setFormtype(Object code) {
    }

    public void setCreator(Object userId) {
    }

    public void setCreatedate(Date createDate) {
    }

    public void setModifier(Object userId) {
    }

    public void setModifydate(Date modifyDate) {
    }

    public String getAggregate() {
        return aggregate;
    }

    public String getEdittype() {
        return edittype;
    }

    public String getSummarydisplay() {
        return summarydisplay;
    }

    public void setEdittype(Object valueByDesc) {
        edittype = valueByDesc == null ? null : valueByDesc.toString();
    }

    public void setAtCfgEntities(List atCfgEntities) {
    }

    public void clearAtCfgEntities() {
    }

    public void setAggregate(Object aggregateValue) {
        aggregate = aggregateValue == null ? null : aggregateValue.toString();
    }

    public void setSummarydisplay(Object summaryDisplay) {
        summarydisplay = summaryDisplay == null ? null : summaryDisplay.toString();
    }

    public void setApplytemplateid(long copyId) {
        applytemplateid = copyId;
    }

    public void setColkey(Object copyColKey) {
        colkey = copyColKey == null ? null : copyColKey.toString();
    }
}
