// Stand-in, not the real class: only what this project calls; a user's member permissions on a model, business model
// and dimension combination (dimension numbers joined with ","), one detail array per row, keyed by row seq.
package kd.epm.eb.common.permission.pojo;

import java.sql.Timestamp;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class DimMembPermRecord implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private Long modelId;
    private String dimNumsStr;
    private Long uid;
    private Long bizModel;
    private Object permGroup;
    private Long modifierId;
    private Date modifytime;
    private Map<Integer, DimMembPermDetailRecord[]> allDetailRecords = new LinkedHashMap<>();

    public DimMembPermRecord() {
    }

    public DimMembPermRecord(long mainId, Long modelId, Object dimShortNumsStr, long userId, long bizModel, Object permGroup, Long modifierId, Timestamp modifyTime) {
        this(mainId, modelId, dimShortNumsStr == null ? null : dimShortNumsStr.toString(), userId, Long.valueOf(bizModel), permGroup, modifierId, modifyTime);
    }

    public DimMembPermRecord(long mainId, Long modelId, String dimShortNumsStr, long userId, Long bizModel, Object permGroup, Long modifierId, Timestamp modifyTime) {
        this.id = mainId;
        this.modelId = modelId;
        this.dimNumsStr = dimShortNumsStr;
        this.uid = userId;
        this.bizModel = bizModel;
        this.permGroup = permGroup;
        this.modifierId = modifierId;
        this.modifytime = modifyTime;
    }

    public Long getUid() {
        return uid;
    }

    public String getDimNumsStr() {
        return dimNumsStr;
    }

    public Map<Integer, DimMembPermDetailRecord[]> getAllDetailRecords() {
        return allDetailRecords;
    }

    public Date getModifytime() {
        return modifytime;
    }

    public Long getId() {
        return id;
    }

    public Long getBizModel() {
        return bizModel;
    }

    public Object getPermGroup() {
        return permGroup;
    }

    public Long getModifierId() {
        return modifierId;
    }

    public void setAllDetailRecords(Map allDetailRecords) {
        this.allDetailRecords = allDetailRecords;
    }

    public Long getModelId() {
        return modelId;
    }

    public DimMembPermRecord cloneObj() {
        DimMembPermRecord copy = new DimMembPermRecord(id, modelId, dimNumsStr, uid == null ? 0L : uid, bizModel, permGroup, modifierId,
                modifytime == null ? null : new Timestamp(modifytime.getTime()));
        copy.allDetailRecords = new LinkedHashMap<>(allDetailRecords);
        return copy;
    }

    public void setUid(Long targetUser) {
        this.uid = targetUser;
    }

    public void setModifierId(Long cUser) {
        this.modifierId = cUser;
    }

    public void setModifytime(Timestamp now) {
        this.modifytime = now;
    }
}
