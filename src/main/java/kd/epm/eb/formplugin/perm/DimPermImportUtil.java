package kd.epm.eb.formplugin.perm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.permission.pojo.DimMembPermDetailRecord;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Shared pieces of the member permission export (DimMembPermBasePlugin) and import (DimMembPermImportPlugin).
 */
public class DimPermImportUtil {

    private static final DimPermImportUtil INSTANCE = new DimPermImportUtil();

    private static final Map<String, String> LOCAL_NAMES = new HashMap<>(32);

    static {
        LOCAL_NAMES.put("user", ResManager.loadKDString("用户", "DimPermImportUtil_0", "epm-eb-formplugin"));
        LOCAL_NAMES.put("userGroup", ResManager.loadKDString("用户组", "DimPermImportUtil_1", "epm-eb-formplugin"));
        LOCAL_NAMES.put("userNumber", ResManager.loadKDString("用户编码", "DimPermImportUtil_2", "epm-eb-formplugin"));
        LOCAL_NAMES.put("userType", ResManager.loadKDString("用户类型", "DimPermImportUtil_3", "epm-eb-formplugin"));
        LOCAL_NAMES.put("model", ResManager.loadKDString("体系", "DimPermImportUtil_4", "epm-eb-formplugin"));
        LOCAL_NAMES.put("bizModel", ResManager.loadKDString("业务模型", "DimPermImportUtil_5", "epm-eb-formplugin"));
        LOCAL_NAMES.put("dimension", ResManager.loadKDString("维度", "DimPermImportUtil_6", "epm-eb-formplugin"));
        LOCAL_NAMES.put("dimensionNumber", ResManager.loadKDString("维度编码", "DimPermImportUtil_7", "epm-eb-formplugin"));
        LOCAL_NAMES.put("membOrPropNumber", ResManager.loadKDString("成员/属性值编码", "DimPermImportUtil_8", "epm-eb-formplugin"));
        LOCAL_NAMES.put("include", ResManager.loadKDString("范围", "DimPermImportUtil_9", "epm-eb-formplugin"));
        LOCAL_NAMES.put("viewNumber", ResManager.loadKDString("视图编码", "DimPermImportUtil_10", "epm-eb-formplugin"));
        LOCAL_NAMES.put("viewName", ResManager.loadKDString("视图名称", "DimPermImportUtil_11", "epm-eb-formplugin"));
        LOCAL_NAMES.put("entityNumber", ResManager.loadKDString("组织编码", "DimPermImportUtil_12", "epm-eb-formplugin"));
        LOCAL_NAMES.put("entityName", ResManager.loadKDString("组织名称", "DimPermImportUtil_13", "epm-eb-formplugin"));
        LOCAL_NAMES.put("accountNumber", ResManager.loadKDString("科目编码", "DimPermImportUtil_14", "epm-eb-formplugin"));
        LOCAL_NAMES.put("accountName", ResManager.loadKDString("科目名称", "DimPermImportUtil_15", "epm-eb-formplugin"));
        LOCAL_NAMES.put("rejectUserNumber", ResManager.loadKDString("排除用户编码", "DimPermImportUtil_16", "epm-eb-formplugin"));
        LOCAL_NAMES.put("rejectUserName", ResManager.loadKDString("排除用户名称", "DimPermImportUtil_17", "epm-eb-formplugin"));
    }

    public static DimPermImportUtil getInstance() {
        return INSTANCE;
    }

    public String getMemberStr(DynamicObject dynamicObject, String dimensionStr) {
        return null;
    }

    public Map<String, Boolean> getPermMap(DynamicObject dynamicObject, String dimensionStr, String formType) {
        return null;
    }

    public void transSheetName(Workbook sheets, String formType, String dimensionStr, Long modelId) {
    }

    /** A permission flag as the import reads it back: Y, N, or blank when unset. */
    public String translateToString(Boolean booleanValue) {
        if (booleanValue == null) {
            return "";
        }
        return booleanValue ? "Y" : "N";
    }

    public void buildDimensionColumn(String dimensionStr, Sheet sheetAt) {
    }

    /** The column or sheet title used in the permission Excel for the given key. */
    public String getLocalName(String string) {
        return LOCAL_NAMES.getOrDefault(string, string);
    }


    public Map<String, DimMembPermDetailRecord[]> getRefDetailRecordMap(DimMembPermRecord mainPermRecord, boolean flag) {
        return null;
    }

    public void connectLevelStr(Set groupLevelSet, Set levelTemSet, boolean flag) {
    }

    public List<Member> getMember(String dimensionStr, String membOrProp, boolean flag, Map viewMap, IModelCacheHelper modelCacheHelper, Map accountMemberMap) {
        return null;
    }

    public Map<String, Map<String, Map<String, Set<String>>>> getRefPermMap(DimMembPermRecord mainPermRecord, List dimensionList, MemberPropCache propCache, Map viewMap, Map accountIdMemberMap) {
        return null;
    }

    public Map<String, Map<String, Set<String>>> getDataMemberOrProp(DimMembPermRecord mainPermRecord, List dimensionList, MemberPropCache propCache, Map viewMap, Map accountIdMemberMap) {
        return null;
    }

    public Map<String, Map<String, Map<String, List<Member>>>> getDataLevelKeyMap(DimMembPermRecord mainPermRecord, List dimensionList, Map viewMap, Map accountIdMemberMap) {
        return null;
    }

    public Boolean getPermFromDatabase(Object object, Map refDetailRecordMap, Object object2) {
        return null;
    }

    public Map<String, Set<String>> getCurrentRefRowMap(Map allFileDataMemberMap, Map fileLevelKeyMap, Map currentMemberMap, Map dataLevelKeyMap, String string, Set groupLevelSet, String[] dimensionSplit) {
        return null;
    }

    public Set<String> validRepeatPerm(String rowKey, Map permMap, Map currentMemberMap, Map allFileRowDataMap, Map dataPermMap, Map dataMemberOrPropMap, Map allFilePermLevelMap, Set groupLevelSet, boolean containProp) {
        return null;
    }

    public void setDetailRecord(DimMembPermDetailRecord[] permDetailRecords, Object object, Boolean booleanValue) {
    }

    public Member getSourceMemberById(String string, Object value, IModelCacheHelper modelCacheHelper, Long bizModel, Map accountIdMemberMap) {
        return null;
    }
}
