// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.business.approvetype;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.approvetype.aproveAuditType.ApproveBaseType;
import kd.epm.eb.common.approveBill.Entity;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ApproveTypeUtils {

    public static ApproveTypeUtils getInstance() {
        return new ApproveTypeUtils();
    }

    public void supportMultiLangForTitle(XSSFWorkbook workbook, boolean isNewEB) {
    }

    public List<DynamicObject> filterCurVersionData(DynamicObjectCollection entryEntity, long curVersion, String type) {
        return null;
    }

    public void addDropDown(XSSFWorkbook workbook, String[] values, int value, int value2, int colIndex, int colIndex2) {
    }

    public Entity.AllocateRecord buildAllocatedRecordFromDB(QFilter qFilter) {
        return null;
    }

    public void checkRecordConflict(Entity.AllocateRecord record, Entity.AllocateRecord allocatedRecordFromDB, Set conflictTypeList, Long modelId, long value) {
    }

    public boolean checkRecordConflict(Entity.AllocateRecord allocateRecord, Entity.AllocateRecord allocatedRecordFromDB, Set conflictTypeList, Long modelId, Long viewId) {
        return false;
    }

    public ApproveBaseType getApproveType(String auditType, Object view, Object model) {
        return null;
    }

    public Map<Long, String> getCentralOrgMap(Long modelId, Set centralSchemaIds) {
        return null;
    }

    public Set<String> getApproveTypeNameByCentralSchema(Set centralSchemeIds) {
        return null;
    }

    public void updateCentralRelationStatus(Set allCentralSchemes, boolean status) {
    }

    public void deleteCentralRelation(Set updateCentralSchemes) {
    }

    public Set<String> getApproveTypeNameByCentralSchema(HashSet hashSet) {
        return null;
    }
}
