// Stand-in, not the real class: only what this project calls; a column of an apply template keeping what is set (BaseColumn's
// properties, read back from the template's JSON), its ColumnEnum type set by its class.
package kd.epm.eb.common.applytemplatecolumn;

import java.util.List;
import kd.bos.form.field.ComboItem;

public class MeasureColumn extends BaseColumn {

    public MeasureColumn() {
        put("type", ColumnEnum.Measure);
    }

    public List<DataMapDimension> getDataMapDimensions() {
        return prop("dataMapDimensions", new com.alibaba.fastjson.TypeReference<List<DataMapDimension>>() {}.getType());
    }

    public String getKey() {
        return prop("key", String.class);
    }

    public boolean isBeforesubmitnolook() {
        Object v = prop("beforesubmitnolook", Boolean.class);
        return v == null ? false : (Boolean) v;
    }

    public boolean isIssummary() {
        Object v = prop("issummary", Boolean.class);
        return v == null ? false : (Boolean) v;
    }

    public String getHcolumnkey() {
        return prop("hcolumnkey", String.class);
    }

    public void setIsaggregation(boolean isagg) {
        put("isaggregation", isagg);
    }

    public void setEnumdata(List comboItemList) {
        put("enumdata", comboItemList);
    }

    public void setSort(int sort) {
        put("sort", sort);
    }

    public void setCategory(String string) {
        put("category", string);
    }

    public void setIsmustinput(Boolean booleanValue) {
        put("ismustinput", booleanValue);
    }

    public void setIspullfrommodel(Boolean booleanValue) {
        put("ispullfrommodel", booleanValue);
    }

    public void setIsdoubletitle(Boolean booleanValue) {
        put("isdoubletitle", booleanValue);
    }

    public void setGrouptitle(String string) {
        put("grouptitle", string);
    }

    public void setBeforesubmitnolook(Boolean booleanValue) {
        put("beforesubmitnolook", booleanValue);
    }

    public void setContainRowDim(Object object) {
        put("containRowDim", object);
    }

    public void setIssummary(Boolean booleanValue) {
        put("issummary", booleanValue);
    }

    public FieldTypeEnum getFieldtype() {
        return prop("fieldtype", FieldTypeEnum.class);
    }

    public List<ComboItem> getEnumdata() {
        return prop("enumdata", new com.alibaba.fastjson.TypeReference<List<ComboItem>>() {}.getType());
    }

    public void setKey(String string) {
        put("key", string);
    }

    public void setTitle(Object object) {
        put("title", object);
    }

    public void setDataMapDimensions(Object dataMapDimensions) {
        put("dataMapDimensions", dataMapDimensions);
    }

    public void setType(ColumnEnum type) {
        put("type", type);
    }

    public void setFieldtype(Object fieldtype) {
        put("fieldtype", fieldtype);
    }

    public void setIsmustinput(boolean flag) {
        put("ismustinput", flag);
    }

    public void setHcolumnkey(Object object) {
        put("hcolumnkey", object);
    }

    public void setSummaryDisplay(boolean flag) {
        put("summaryDisplay", flag);
    }
}
