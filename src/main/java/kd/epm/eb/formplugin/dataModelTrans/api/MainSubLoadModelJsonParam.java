/*
 * Carries the settings and gathered state of one main/sub model transport run as a serializable
 * parameter object. It holds the transport type, main model id, sync date, model entity, several
 * sync flags, the admin and executing user ids, a parent level and number, a description, and the
 * maps and sets the run fills or reads. Nothing here checks or derives values: each setter stores
 * its argument and each getter returns the stored reference, so callers share the maps rather than
 * copies. The two cache helpers are transient, so a serialized copy comes back without them and
 * they must be set again before use.
 */
package kd.epm.eb.formplugin.dataModelTrans.api;

import java.util.Date;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.formplugin.dataModelTrans.enums.OutputTypeEnum;
import kd.epm.eb.formplugin.sonmodel.entity.MainSubModelPoJo;

public class MainSubLoadModelJsonParam implements java.io.Serializable {

    private transient IModelCacheHelper mainModelCacheHelper;

    private transient IModelCacheHelper subModelCacheHelper;

    /**
     * Starts as an empty HashMap of String keys to sets of Long ids; getParam returns null only
     * after setParam(null).
     */
    private Map<String, Set<Long>> param = new java.util.HashMap<>();

    private OutputTypeEnum transType;

    private Long mainModelId;

    private Date syncDate;

    private MainSubModelPoJo modelEntity;

    private boolean subModelSync;

    private boolean syncSpecialFilter;

    private boolean mainSubModel;

    private boolean subSync;

    private Long toMainSubModelAdmin;

    private Long executeUserId;

    /**
     * Primitive int, 0 until setParentLevel is called.
     */
    private int parentLevel;

    private String description;

    private String parentNumber;

    /**
     * Raw Map and Set types: element types are not checked, so readers cast what they take out.
     */
    private Map entityByIc = new java.util.HashMap<>();

    private Set excludeImportFormIds = new java.util.HashSet<>();

    /**
     * Has only a getter, so entries are added to the returned map in place. It starts empty and
     * nests String keys down to sets of String.
     */
    private Map<String, Map<String, Set<String>>> errorTransFormDataDesc = new java.util.HashMap<>();

    public MainSubLoadModelJsonParam() {
    }

    public IModelCacheHelper getMainModelCacheHelper() {
        return mainModelCacheHelper;
    }

    public IModelCacheHelper getSubModelCacheHelper() {
        return subModelCacheHelper;
    }

    public Map<String, Set<Long>> getParam() {
        return param;
    }

    public OutputTypeEnum getTransType() {
        return transType;
    }

    public Long getMainModelId() {
        return mainModelId;
    }

    public Date getSyncDate() {
        return syncDate;
    }

    public MainSubModelPoJo getModelEntity() {
        return modelEntity;
    }

    public boolean isSubModelSync() {
        return subModelSync;
    }

    public boolean isSyncSpecialFilter() {
        return syncSpecialFilter;
    }

    public void setModelEntity(MainSubModelPoJo modelEntity) {
        this.modelEntity = modelEntity;
    }

    public void setSubModelCacheHelper(IModelCacheHelper orCreate) {
        this.subModelCacheHelper = orCreate;
    }

    public void setSubModelSync(boolean subModelSync) {
        this.subModelSync = subModelSync;
    }

    public void setSyncSpecialFilter(boolean syncSpecialFilter) {
        this.syncSpecialFilter = syncSpecialFilter;
    }

    public void setParam(Map<String, Set<Long>> param) {
        this.param = param;
    }

    public void setMainModelCacheHelper(IModelCacheHelper mainModelCacheHelper) {
        this.mainModelCacheHelper = mainModelCacheHelper;
    }

    public void setTransType(OutputTypeEnum transTypeEnum) {
        this.transType = transTypeEnum;
    }

    public void setSyncDate(Date syncDate) {
        this.syncDate = syncDate;
    }

    public void setMainModelId(Long mainModelId) {
        this.mainModelId = mainModelId;
    }

    public void setMainSubModel(boolean mainSubModel) {
        this.mainSubModel = mainSubModel;
    }

    public void setSubSync(boolean isSubSync) {
        this.subSync = isSubSync;
    }

    public void setToMainSubModelAdmin(Long toMainModelAdmin) {
        this.toMainSubModelAdmin = toMainModelAdmin;
    }

    public void setExecuteUserId(Long executeUserId) {
        this.executeUserId = executeUserId;
    }

    public void setParentLevel(int level) {
        this.parentLevel = level;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setParentNumber(String parentNumber) {
        this.parentNumber = parentNumber;
    }

    public void setEntityByIc(Map entityByIc) {
        this.entityByIc = entityByIc;
    }

    public void setExcludeImportFormIds(Set excludeFormIds) {
        this.excludeImportFormIds = excludeFormIds;
    }

    public Map<String, Map<String, Set<String>>> getErrorTransFormDataDesc() {
        return errorTransFormDataDesc;
    }

    public boolean isMainSubModel() {
        return mainSubModel;
    }

    /**
     * Returns the flag stored by setSubSync. Unlike the other boolean flags here, it is named get
     * rather than is.
     */
    public boolean getSubSync() {
        return subSync;
    }

    public Long getToMainSubModelAdmin() {
        return toMainSubModelAdmin;
    }

    public int getParentLevel() {
        return parentLevel;
    }

    public String getParentNumber() {
        return parentNumber;
    }

    public String getDescription() {
        return description;
    }
}
