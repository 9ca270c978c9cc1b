/*
 * Collects what an import produced: tips for the user, an error flag, an output file url, and maps
 * of SQL rows and of add and update counts keyed by string. DataModelImportDetail creates one per
 * import and returns it untouched when the file has no content. Otherwise it shares the result
 * with the table import service through DataModelInnerParam, so everything added through the
 * getters lands in the object returned to the caller.
 */
package kd.epm.eb.formplugin.dataModelTrans.entity;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataModelImportResult implements java.io.Serializable {

    /**
     * Both tip collections are sets, so a tip added twice is kept once; the Must set is kept apart
     * from the plain one.
     */
    private Set<Object> tipInfos = new java.util.HashSet<>();

    private Set<Object> tipInfosMust = new java.util.HashSet<>();

    private boolean hasErrorData;

    private String outFileUrl;

    /**
     * Each key maps to a list of Object arrays. Only the outer map exists at first, so whoever
     * adds a key must also create its list.
     */
    private Map<String, List<Object[]>> sqlValues = new java.util.HashMap<>();

    private Map<String, Integer> addMap = new java.util.HashMap<>();

    private Map<String, Integer> updateMap = new java.util.HashMap<>();

    /**
     * Four levels keyed by String, String, String and Long, ending in sets of Long. Only the top
     * map is created here; every inner map and set is created by whoever adds to it.
     */
    private Map<String, Map<String, Map<String, Map<Long, Set<Long>>>>> mainSubModelUpdateMap = new java.util.HashMap<>();

    private boolean createSuc;

    private Map<String, Map<String, List<Object>>> tipInfoMap = new java.util.HashMap<>();

    public DataModelImportResult() {
    }

    public Set<Object> getTipInfos() {
        return tipInfos;
    }

    public void setTipInfos(Set<Object> tipInfosMust) {
        this.tipInfos = tipInfosMust;
    }

    public Set<Object> getTipInfosMust() {
        return tipInfosMust;
    }

    public boolean isHasErrorData() {
        return hasErrorData;
    }

    public void setHasErrorData(boolean hasErrorData) {
        this.hasErrorData = hasErrorData;
    }

    public void setOutFileUrl(String url) {
        this.outFileUrl = url;
    }

    public String getOutFileUrl() {
        return outFileUrl;
    }

    public Map<String, List<Object[]>> getSqlValues() {
        return sqlValues;
    }

    public Map<String, Integer> getAddMap() {
        return addMap;
    }

    public Map<String, Integer> getUpdateMap() {
        return updateMap;
    }

    public Map<String, Map<String, Map<String, Map<Long, Set<Long>>>>> getMainSubModelUpdateMap() {
        return mainSubModelUpdateMap;
    }

    public boolean isCreateSuc() {
        return createSuc;
    }

    public Map<String, Map<String, List<Object>>> getTipInfoMap() {
        return tipInfoMap;
    }
}
