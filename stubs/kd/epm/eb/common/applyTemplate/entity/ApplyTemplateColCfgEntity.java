// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applyTemplate.entity;

import java.sql.Date;
import java.util.List;

public class ApplyTemplateColCfgEntity {

    public ApplyTemplateColCfgEntity() {
    }

    public List<ApplyTemplateAtCfgEntity> getAtCfgEntities() {
        return null;
    }

    public String getColkey() {
        return null;
    }

    public String getFormtype() {
        return null;
    }

    public void setApplytemplateid(Long templateId) {
    }

    public void setApplytemplatenumber(String templateNumber) {
    }

    public void setAudittrailmemid(long value) {
    }

    public void setAudittrailmemnum(String string) {
    }

    public void setFormtype(Object code) {
    }

    public void setCreator(Object userId) {
    }

    public void setCreatedate(Date date) {
    }

    public void setModifier(Object userId) {
    }

    public void setModifydate(Date date) {
    }

    public String getAggregate() {
        return null;
    }

    public String getEdittype() {
        return null;
    }

    public String getSummarydisplay() {
        return null;
    }

    public void setEdittype(Object valueByDesc) {
    }

    public void setAtCfgEntities(List atCfgEntities) {
    }

    public void clearAtCfgEntities() {
    }

    public void setAggregate(Object object) {
    }

    public void setSummarydisplay(Object object) {
    }

    public void setApplytemplateid(long copyId) {
    }

    public void setColkey(Object copyColKey) {
    }
}
