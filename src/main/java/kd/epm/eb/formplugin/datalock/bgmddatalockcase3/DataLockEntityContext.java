package kd.epm.eb.formplugin.datalock.bgmddatalockcase3;

import java.util.List;
import kd.epm.eb.common.pojo.EdgePojo;

public class DataLockEntityContext {

    public DataLockEntityContext() {
    }

    public Object getModelIdLong() {
        return null;
    }

    public Object getDataLockCaseIdLong() {
        return null;
    }

    public Object getPeriodNumberToColumnMap() {
        return null;
    }

    public Object getPeriodColumnPojoList() {
        return null;
    }

    public List<EdgePojo> getAddEdgePojoList() {
        return null;
    }

    public void setAddEdgePojoList(List addEdgePojoList) {
    }

    public List<EdgePojo> getRemoveEdgePojoList() {
        return null;
    }

    public void setRemoveEdgePojoList(List removeEdgePojoList) {
    }

    public void setDataChangedBoolean(Object flag) {
    }

    public List<Long> getVersionIdLongSet() {
        return null;
    }

    public List<Long> getAudittrailIdLongSet() {
        return null;
    }

    public List<Long> getDatatypeIdLongSet() {
        return null;
    }

    public Object getEntityViewIdLong() {
        return null;
    }

    public Object getBusinessModelIdLong() {
        return null;
    }
}
