// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.permission.pojo;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;

public class DimMembPermRecord {

    public DimMembPermRecord() {
    }

    public DimMembPermRecord(long mainId, Long modelId, Object object, long userId, long value, Object object2, Long modifierId, Timestamp timestamp) {
    }

    public DimMembPermRecord(long mainId, Long modelId, String dimShortNumsStr, long userId, Long bizModel, Object object, Long modifierId, Timestamp timestamp) {
    }

    public Long getUid() {
        return null;
    }

    public String getDimNumsStr() {
        return null;
    }

    public Map<Integer, DimMembPermDetailRecord[]> getAllDetailRecords() {
        return null;
    }

    public Date getModifytime() {
        return null;
    }

    public Long getId() {
        return null;
    }

    public void setAllDetailRecords(Map allDetailRecords) {
    }

    public Long getModelId() {
        return null;
    }

    public DimMembPermRecord cloneObj() {
        return null;
    }

    public void setUid(Long targetUser) {
    }

    public void setModifierId(Long cUser) {
    }

    public void setModifytime(Timestamp now) {
    }
}
