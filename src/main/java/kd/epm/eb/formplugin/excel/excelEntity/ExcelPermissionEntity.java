package kd.epm.eb.formplugin.excel.excelEntity;

public class ExcelPermissionEntity {


    public ExcelPermissionEntity() {
    }

    public ExcelPermissionEntity(Long modelId, Long bizScopeId, String dim, String membNumber, Object userId, Object index, Object userId2) {
    }
}
