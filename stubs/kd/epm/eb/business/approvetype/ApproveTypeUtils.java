// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance; the
// allocation rows of a type's current data version and audit type, the allocations of the approval types
// (eb_approvaltypeentity) of a filter by type, and the types whose allocations share a template with a record.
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
        List<DynamicObject> rows = new java.util.ArrayList<>();
        for (DynamicObject row : entryEntity) {
            String rowType = row.getString("audittype");
            if (row.getLong("dataversion") == curVersion && (rowType == null || rowType.isEmpty() || rowType.equals(type))) {
                rows.add(row);
            }
        }
        return rows;
    }

    public void addDropDown(XSSFWorkbook workbook, String[] values, int firstRow, int lastRow, int firstCol, int lastCol) {
    }

    public Entity.AllocateRecord buildAllocatedRecordFromDB(QFilter qFilter) {
        Entity.AllocateRecord record = new Entity.AllocateRecord();
        for (DynamicObject type : kd.bos.runner.Store.find("eb_approvaltypeentity", qFilter, null, 0)) {
            Entity.AllocateDetailRecord detail = new ApproveBaseType().buildHasAllocateRecords(filterCurVersionData(type.getDynamicObjectCollection("entryentity"),
                    type.getLong("curdataversion"), type.getString("audit_type")), new java.util.HashSet<>(), new java.util.HashSet<>(), qFilter).getTemplateRecords().get(0);
            detail.setTypeName(type.getString("name"));
            record.getTemplateRecords().add(detail);
        }
        return record;
    }

    public void checkRecordConflict(Entity.AllocateRecord record, Entity.AllocateRecord allocatedRecordFromDB, Set conflictTypeList, Long modelId, long viewId) {
        checkRecordConflict(record, allocatedRecordFromDB, conflictTypeList, modelId, Long.valueOf(viewId));
    }

    /** Adds the names of the types from the store whose templates the record allocates too; whether there is one. */
    public boolean checkRecordConflict(Entity.AllocateRecord allocateRecord, Entity.AllocateRecord allocatedRecordFromDB, Set conflictTypeList, Long modelId, Long viewId) {
        Set<Long> templates = new java.util.HashSet<>();
        allocateRecord.getTemplateRecords().forEach(d -> d.getTemplates().forEach(t -> templates.add(t.getId())));
        boolean conflict = false;
        for (Entity.AllocateDetailRecord detail : allocatedRecordFromDB.getTemplateRecords()) {
            if (detail.getTemplates().stream().anyMatch(t -> templates.contains(t.getId()))) {
                conflictTypeList.add(detail.getTypeName());
                conflict = true;
            }
        }
        return conflict;
    }

    public ApproveBaseType getApproveType(String auditType, Object view, Object model) {
        return new ApproveBaseType(view, model);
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

    public Set<String> getApproveTypeNameByCentralSchema(HashSet centralSchemeIds) {
        return null;
    }
}
