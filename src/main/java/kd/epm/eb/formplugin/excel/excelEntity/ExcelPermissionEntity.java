package kd.epm.eb.formplugin.excel.excelEntity;

/**
 * One member of a dimension the user holds a permission on (read or write, by the index of the
 * permission type) in a business model, sent to the Excel add-in.
 */
public class ExcelPermissionEntity {

    /**
     * The no-argument constructor leaves every field null.
     */
    private Long modelId;

    private Long bizModelId;

    private String dimension;

    private String member;

    private Object userId;

    private Object permission;

    private Object creatorId;

    public ExcelPermissionEntity() {
    }

    /**
     * bizScopeId is stored in bizModelId and read back through getBizModelId. userId, permission
     * and creatorId are kept as Object exactly as given, so callers must agree on their types.
     */
    public ExcelPermissionEntity(Long modelId, Long bizScopeId, String dim, String membNumber, Object userId, Object permission, Object creatorId) {
        this.modelId = modelId;
        this.bizModelId = bizScopeId;
        this.dimension = dim;
        this.member = membNumber;
        this.userId = userId;
        this.permission = permission;
        this.creatorId = creatorId;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public String getDimension() {
        return dimension;
    }

    public String getMember() {
        return member;
    }

    public Object getUserId() {
        return userId;
    }

    public Object getPermission() {
        return permission;
    }

    public Object getCreatorId() {
        return creatorId;
    }
}
