// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.reportscheme.entity;

import java.util.Date;
import java.util.List;
import kd.bos.dataentity.entity.ILocaleString;

public class TebScheme {

    public TebScheme() {
    }

    public Object getId() {
        return null;
    }

    public void setId(long id) {
    }

    public void setNumber(String string) {
    }

    public void setName(ILocaleString name) {
    }

    public void setApplyscope(Object string) {
    }

    public void setDescription(Object string) {
    }

    public void setCreatorId(Object object) {
    }

    public void setCreateTime(Date now) {
    }

    public void setModifierId(Object object) {
    }

    public void setModifyTime(Date now) {
    }

    public void setSeq(int seq) {
    }

    public void setModelId(Long modelId) {
    }

    public void setAllocateRecords(List tempAssignOrgRecord) {
    }

    public Long getBizRangeId() {
        return null;
    }

    public java.util.List<TebTemplateAssignOrg> getAllocateRecords() {
        return null;
    }

    public Object isCommitcheck() {
        return null;
    }

    public void setId(Long id) {
    }

    public void setStatus(Object string) {
    }

    public void setCommitcheck(Boolean booleanValue) {
    }

    public void setBizRangeId(Object bizRangeId) {
    }

    public void setOrgViewId(Object orgView) {
    }
}
