// Stand-in, not the real class: only what this project calls; a permission record's values, kept as set.
package kd.epm.eb.common.templateperm;

import kd.epm.eb.common.enums.RangeEnum;

public class TemplateUserVo {

    private Object id;
    private Object templateId;
    private TemplateTypeEnum templateType;
    private Object templateName;
    private Object templateNumber;
    private Object userType;
    private Long userId;
    private Object entityRange;
    private EntityTypeEnum entityType;
    private Object entityExclude;
    private Long entityId;
    private Long viewGroupId;
    private Object userName;
    private Object userNumber;
    private Object entityName;
    private Object entityNumber;
    private Object viewGroupName;
    private Object viewGroupNumber;

    public TemplateUserVo() {
    }

    public void setId(Object id) {
        this.id = id;
    }

    public void setTemplateId(Object templateId) {
        this.templateId = templateId;
    }

    public void setTemplateType(TemplateTypeEnum templateTypeEnum) {
        this.templateType = templateTypeEnum;
    }

    public Object getTemplateId() {
        return templateId;
    }

    public void setTemplateName(Object templateName) {
        this.templateName = templateName;
    }

    public void setTemplateNumber(Object templateNumber) {
        this.templateNumber = templateNumber;
    }

    public void setUserType(Object userType) {
        this.userType = userType;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setEntityRange(Object rangeByVal) {
        this.entityRange = rangeByVal;
    }

    public void setEntityType(EntityTypeEnum entityTypeEnum) {
        this.entityType = entityTypeEnum;
    }

    public void setEntityExclude(Object entityExclude) {
        this.entityExclude = entityExclude;
    }

    public void setEntityId(long entityId) {
        this.entityId = entityId;
    }

    public void setViewGroupId(Long viewGroupId) {
        this.viewGroupId = viewGroupId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserName(Object userName) {
        this.userName = userName;
    }

    public void setUserNumber(Object userNumber) {
        this.userNumber = userNumber;
    }

    public Long getEntityId() {
        return entityId;
    }

    public void setEntityName(Object name) {
        this.entityName = name;
    }

    public void setEntityNumber(Object number) {
        this.entityNumber = number;
    }

    public Long getViewGroupId() {
        return viewGroupId;
    }

    public void setViewGroupName(Object name) {
        this.viewGroupName = name;
    }

    public void setViewGroupNumber(Object number) {
        this.viewGroupNumber = number;
    }

    public TemplateTypeEnum getTemplateType() {
        return templateType;
    }

    public String getTemplateNumber() {
        return (String) templateNumber;
    }

    public String getTemplateName() {
        return (String) templateName;
    }

    public String getUserName() {
        return (String) userName;
    }

    public String getEntityName() {
        return (String) entityName;
    }

    public RangeEnum getEntityRange() {
        return (RangeEnum) entityRange;
    }

    public boolean isEntityExclude() {
        return Boolean.TRUE.equals(entityExclude);
    }

    public EntityTypeEnum getEntityType() {
        return entityType;
    }

    public String getViewGroupName() {
        return (String) viewGroupName;
    }

    public Object getId() {
        return id;
    }

    public String getViewGroupNumber() {
        return (String) viewGroupNumber;
    }

    public String getEntityNumber() {
        return (String) entityNumber;
    }

    public String getUserNumber() {
        return (String) userNumber;
    }

    public UserTypeEnum getUserType() {
        return (UserTypeEnum) userType;
    }
}
