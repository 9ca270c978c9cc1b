// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.templateperm;

import kd.epm.eb.common.enums.RangeEnum;

public class TemplateUserVo {

    public TemplateUserVo() {
    }

    public void setId(Object longValue) {
    }

    public void setTemplateId(Object longValue) {
    }

    public void setTemplateType(TemplateTypeEnum templateTypeEnum) {
    }

    public Object getTemplateId() {
        return null;
    }

    public void setTemplateName(Object string) {
    }

    public void setTemplateNumber(Object string) {
    }

    public void setUserType(Object object) {
    }

    public void setUserId(long userId) {
    }

    public void setEntityRange(Object rangeByVal) {
    }

    public void setEntityType(EntityTypeEnum entityTypeEnum) {
    }

    public void setEntityExclude(Object booleanValue) {
    }

    public void setEntityId(long entityId) {
    }

    public void setViewGroupId(Long viewGroupId) {
    }

    public Long getUserId() {
        return null;
    }

    public void setUserName(Object string) {
    }

    public void setUserNumber(Object string) {
    }

    public Long getEntityId() {
        return null;
    }

    public void setEntityName(Object name) {
    }

    public void setEntityNumber(Object number) {
    }

    public Long getViewGroupId() {
        return null;
    }

    public void setViewGroupName(Object name) {
    }

    public void setViewGroupNumber(Object number) {
    }

    public TemplateTypeEnum getTemplateType() {
        return null;
    }

    public String getTemplateNumber() {
        return null;
    }

    public String getTemplateName() {
        return null;
    }

    public String getUserName() {
        return null;
    }

    public String getEntityName() {
        return null;
    }

    public RangeEnum getEntityRange() {
        return null;
    }

    public boolean isEntityExclude() {
        return false;
    }

    public EntityTypeEnum getEntityType() {
        return null;
    }

    public String getViewGroupName() {
        return null;
    }

    public Object getId() {
        return null;
    }

    public String getViewGroupNumber() {
        return null;
    }

    public String getEntityNumber() {
        return null;
    }

    public String getUserNumber() {
        return null;
    }

    public UserTypeEnum getUserType() {
        return null;
    }
}
