// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applytemplatecolumn;

import java.util.List;
import kd.bos.form.field.ComboItem;

public class BaseColumn {

    public BaseColumn() {
    }

    public BaseColumn(String fieldName, String fieldKey_real, Object baseDataField, Object object) {
    }

    public String getKey() {
        return null;
    }

    public String getTitle() {
        return null;
    }

    public String getBizPlanTabKey() {
        return null;
    }

    public String getGrouptitle() {
        return null;
    }

    public ColumnEnum getType() {
        return null;
    }

    public String getCategory() {
        return null;
    }

    public String getBaseEntityId() {
        return null;
    }

    public int getSort() {
        return 0;
    }

    public FieldTypeEnum getFieldtype() {
        return null;
    }

    public void setBizPlanTabKey(String bizTabKey) {
    }

    public boolean isIgnoreDB() {
        return false;
    }

    public boolean getIspullfrommodel() {
        return false;
    }

    public void setEnable(boolean flag) {
    }

    public boolean isBaseVisible() {
        return false;
    }

    public void setIgnoreDB(boolean flag) {
    }

    public void setType(Object others) {
    }

    public void setBaseVisible(boolean flag) {
    }

    public boolean isFinalVisible() {
        return false;
    }

    public boolean getIsmustinput() {
        return false;
    }

    public boolean isEnable() {
        return false;
    }

    public List<ComboItem> getEnumdata() {
        return null;
    }

    public void setTitle(Object object) {
    }

    public boolean isFreeze() {
        return false;
    }

    public Integer getScale() {
        return null;
    }

    public boolean isCustomVisible() {
        return false;
    }

    public void setCustomVisible(Object flag) {
    }

    public void setFreeze(Object flag) {
    }

    public void setSort(Object sort) {
    }

    public void setCategory(Object category) {
    }

    public void setIsmustinput(boolean flag) {
    }

    public void setBaseEntityId(Object baseEntityId) {
    }

    public void setKey(Object fieldKey_real) {
    }

    public void setFieldtype(Object fieldType) {
    }

    public void setEnumdata(List comboItemList) {
    }

    public boolean isIsdoubletitle() {
        return false;
    }
}
