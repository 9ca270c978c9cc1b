// Stand-in, not the real class: a report scheme to save (ReportSchemeService.saveScheme), keeping what is set.
package kd.epm.eb.business.reportscheme.entity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import kd.bos.dataentity.entity.ILocaleString;

public class TebScheme {

    private Long id;
    private String number;
    private ILocaleString name;
    private Object applyscope;
    private Object description;
    private Object creatorId;
    private Date createTime;
    private Object modifierId;
    private Date modifyTime;
    private int seq;
    private Long modelId;
    private List<TebTemplateAssignOrg> allocateRecords = new ArrayList<>();
    private Object bizRangeId;
    private Object orgViewId;
    private Object status;
    private Boolean commitcheck;

    public TebScheme() {
    }

    public Object getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setName(ILocaleString name) {
        this.name = name;
    }

    public void setApplyscope(Object applyscope) {
        this.applyscope = applyscope;
    }

    public void setDescription(Object description) {
        this.description = description;
    }

    public void setCreatorId(Object creatorId) {
        this.creatorId = creatorId;
    }

    public void setCreateTime(Date now) {
        this.createTime = now;
    }

    public void setModifierId(Object modifierId) {
        this.modifierId = modifierId;
    }

    public void setModifyTime(Date now) {
        this.modifyTime = now;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public void setAllocateRecords(List tempAssignOrgRecord) {
        this.allocateRecords = tempAssignOrgRecord == null ? new ArrayList<>() : tempAssignOrgRecord;
    }

    public Long getBizRangeId() {
        return bizRangeId == null ? null : Long.valueOf(String.valueOf(bizRangeId));
    }

    public java.util.List<TebTemplateAssignOrg> getAllocateRecords() {
        return allocateRecords;
    }

    public Object isCommitcheck() {
        return commitcheck;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setStatus(Object status) {
        this.status = status;
    }

    public void setCommitcheck(Boolean commitcheck) {
        this.commitcheck = commitcheck;
    }

    public void setBizRangeId(Object bizRangeId) {
        this.bizRangeId = bizRangeId;
    }

    public void setOrgViewId(Object orgView) {
        this.orgViewId = orgView;
    }

    public String getNumber() {
        return number;
    }

    public ILocaleString getName() {
        return name;
    }

    public Object getApplyscope() {
        return applyscope;
    }

    public Object getDescription() {
        return description;
    }

    public Object getCreatorId() {
        return creatorId;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public Object getModifierId() {
        return modifierId;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public int getSeq() {
        return seq;
    }

    public Long getModelId() {
        return modelId;
    }

    public Object getOrgViewId() {
        return orgViewId;
    }

    public Object getStatus() {
        return status;
    }
}
