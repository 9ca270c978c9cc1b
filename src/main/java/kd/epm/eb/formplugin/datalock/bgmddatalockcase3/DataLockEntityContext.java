/*
 * Carries one data-lock page's state between requests: case and model ids, entity view, business
 * model, scope id sets, period columns, and the pending locked and unlocked entity-period pairs.
 * AbstractDataLockEntityPlugin fills it in initEntity, keeps it in the page cache, and reads it to
 * refresh cells, compare the page and save. Getters return the stored collections themselves, so
 * changes made through them change the context.
 */
package kd.epm.eb.formplugin.datalock.bgmddatalockcase3;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.pojo.ColumnPojo;
import kd.epm.eb.common.pojo.EdgePojo;

public class DataLockEntityContext {

    private Long modelIdLong;

    private Long dataLockCaseIdLong;

    /**
     * Period number to grid column key; null until set, and saveDataLockCaseDetail reads it with
     * containsKey.
     */
    private Map<String, String> periodNumberToColumnMap;

    /**
     * When built by initEntity, columns are in first-seen order with no period number repeated.
     */
    private List<ColumnPojo> periodColumnPojoList;

    /**
     * Pairs marked locked, from entity number to period number; starts empty, not null, and on
     * save is replaced by the reduced set of locked cells.
     */
    private List<EdgePojo> addEdgePojoList = new java.util.ArrayList<>();

    /**
     * Pairs marked unlocked; emptied when the detail is saved.
     */
    private List<EdgePojo> removeEdgePojoList = new java.util.ArrayList<>();

    /**
     * Null until set; only Boolean.TRUE counts as a change.
     */
    private Boolean dataChangedBoolean;

    /**
     * The three scope sets start empty so initEntity can addAll into them;
     * sameParamBetweenPageAndContext compares them by set equality.
     */
    private Set<Long> versionIdLongSet = new java.util.HashSet<>();

    private Set<Long> audittrailIdLongSet = new java.util.HashSet<>();

    private Set<Long> datatypeIdLongSet = new java.util.HashSet<>();

    private Long entityViewIdLong;

    private Long businessModelIdLong;

    public DataLockEntityContext() {
    }

    public Long getModelIdLong() {
        return modelIdLong;
    }

    public Long getDataLockCaseIdLong() {
        return dataLockCaseIdLong;
    }

    public Map<String, String> getPeriodNumberToColumnMap() {
        return periodNumberToColumnMap;
    }

    public List<ColumnPojo> getPeriodColumnPojoList() {
        return periodColumnPojoList;
    }

    public void setPeriodNumberToColumnMap(Map<String, String> periodNumberToColumnMap) {
        this.periodNumberToColumnMap = periodNumberToColumnMap;
    }

    public void setPeriodColumnPojoList(List<ColumnPojo> periodColumnPojoList) {
        this.periodColumnPojoList = periodColumnPojoList;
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

    public void setDataChangedBoolean(Boolean flag) {
        this.dataChangedBoolean = flag;
    }

    public Set<Long> getVersionIdLongSet() {
        return versionIdLongSet;
    }

    public Set<Long> getAudittrailIdLongSet() {
        return audittrailIdLongSet;
    }

    public Set<Long> getDatatypeIdLongSet() {
        return datatypeIdLongSet;
    }

    public Long getEntityViewIdLong() {
        return entityViewIdLong;
    }

    public Long getBusinessModelIdLong() {
        return businessModelIdLong;
    }

    public void setModelIdLong(Long modelIdLong) {
        this.modelIdLong = modelIdLong;
    }

    public void setDataLockCaseIdLong(Long dataLockCaseIdLong) {
        this.dataLockCaseIdLong = dataLockCaseIdLong;
    }

    public void setBusinessModelIdLong(Long businessModelIdLong) {
        this.businessModelIdLong = businessModelIdLong;
    }

    public void setEntityViewIdLong(Long entityViewIdLong) {
        this.entityViewIdLong = entityViewIdLong;
    }

    public Boolean getDataChangedBoolean() {
        return dataChangedBoolean;
    }
}
