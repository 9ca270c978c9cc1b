package kd.epm.eb.formplugin.dataModelTrans.api;

import java.util.Date;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.formplugin.dataModelTrans.enums.OutputTypeEnum;
import kd.epm.eb.formplugin.sonmodel.entity.MainSubModelPoJo;

public class MainSubLoadModelJsonParam {

    public MainSubLoadModelJsonParam() {
    }

    public IModelCacheHelper getMainModelCacheHelper() {
        return null;
    }

    public IModelCacheHelper getSubModelCacheHelper() {
        return null;
    }

    public Map<String, Set<Long>> getParam() {
        return null;
    }

    public OutputTypeEnum getTransType() {
        return null;
    }

    public Long getMainModelId() {
        return null;
    }

    public Date getSyncDate() {
        return null;
    }

    public MainSubModelPoJo getModelEntity() {
        return null;
    }

    public boolean isSubModelSync() {
        return false;
    }

    public boolean isSyncSpecialFilter() {
        return false;
    }

    public void setModelEntity(MainSubModelPoJo modelEntity) {
    }

    public void setSubModelCacheHelper(IModelCacheHelper orCreate) {
    }

    public void setSubModelSync(boolean flag) {
    }

    public void setSyncSpecialFilter(boolean flag) {
    }

    public void setParam(Object object) {
    }

    public void setMainModelCacheHelper(IModelCacheHelper mainModelCacheHelper) {
    }

    public void setTransType(Object transTypeEnum) {
    }

    public void setSyncDate(Object object) {
    }

    public void setMainModelId(Object object) {
    }

    public void setMainSubModel(boolean flag) {
    }

    public void setSubSync(boolean isSubSync) {
    }

    public void setToMainSubModelAdmin(Long toMainModelAdmin) {
    }

    public void setExecuteUserId(Long executeUserId) {
    }

    public void setParentLevel(int level) {
    }

    public void setDescription(String description) {
    }

    public void setParentNumber(String parentNumber) {
    }

    public void setEntityByIc(Map entityByIc) {
    }

    public void setExcludeImportFormIds(Set excludeFormIds) {
    }

    public Map<String, Map<String, Set<String>>> getErrorTransFormDataDesc() {
        return null;
    }

    public boolean isMainSubModel() {
        return false;
    }

    public boolean getSubSync() {
        return false;
    }

    public Long getToMainSubModelAdmin() {
        return null;
    }

    public int getParentLevel() {
        return 0;
    }

    public Object getParentNumber() {
        return null;
    }

    public Object getDescription() {
        return null;
    }
}
