package kd.epm.eb.formplugin.datalock.bgmddatalockcase3;

import java.util.List;
import kd.epm.eb.common.pojo.EdgePojo;

public class DataLockEntityContext {

    private Object modelIdLong;

    private Object dataLockCaseIdLong;

    private Object periodNumberToColumnMap;

    private Object periodColumnPojoList;

    private List<EdgePojo> addEdgePojoList = new java.util.ArrayList<>();

    private List<EdgePojo> removeEdgePojoList = new java.util.ArrayList<>();

    private Object dataChangedBoolean;

    private List<Long> versionIdLongSet = new java.util.ArrayList<>();

    private List<Long> audittrailIdLongSet = new java.util.ArrayList<>();

    private List<Long> datatypeIdLongSet = new java.util.ArrayList<>();

    private Object entityViewIdLong;

    private Object businessModelIdLong;

    public DataLockEntityContext() {
    }

    public Object getModelIdLong() {
        return modelIdLong;
    }

    public Object getDataLockCaseIdLong() {
        return dataLockCaseIdLong;
    }

    public Object getPeriodNumberToColumnMap() {
        return periodNumberToColumnMap;
    }

    public Object getPeriodColumnPojoList() {
        return periodColumnPojoList;
    }

    public List<EdgePojo> getAddEdgePojoList() {
        return addEdgePojoList;
    }

    public void setAddEdgePojoList(List<EdgePojo> addEdgePojoList) {
        this.addEdgePojoList = addEdgePojoList;
    }

    public List<EdgePojo> getRemoveEdgePojoList() {
        return removeEdgePojoList;
    }

    public void setRemoveEdgePojoList(List<EdgePojo> removeEdgePojoList) {
        this.removeEdgePojoList = removeEdgePojoList;
    }

    public void setDataChangedBoolean(Object flag) {
        this.dataChangedBoolean = flag;
    }

    public List<Long> getVersionIdLongSet() {
        return versionIdLongSet;
    }

    public List<Long> getAudittrailIdLongSet() {
        return audittrailIdLongSet;
    }

    public List<Long> getDatatypeIdLongSet() {
        return datatypeIdLongSet;
    }

    public Object getEntityViewIdLong() {
        return entityViewIdLong;
    }

    public Object getBusinessModelIdLong() {
        return businessModelIdLong;
    }
}
