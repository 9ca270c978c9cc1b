package kd.epm.eb.formplugin.perm;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.permission.pojo.DimMembPermDetailRecord;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class DimPermImportUtil {

    public static DimPermImportUtil getInstance() {
        return null;
    }

    public String getMemberStr(DynamicObject dynamicObject, String dimensionStr) {
        return null;
    }

    public Map<String, Boolean> getPermMap(DynamicObject dynamicObject, String dimensionStr, String formType) {
        return null;
    }

    public void transSheetName(Workbook sheets, String formType, String dimensionStr, Long modelId) {
    }

    public Object translateToString(Boolean booleanValue) {
        return null;
    }

    public void buildDimensionColumn(String dimensionStr, Sheet sheetAt) {
    }

    public CharSequence getLocalName(String string) {
        return null;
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
