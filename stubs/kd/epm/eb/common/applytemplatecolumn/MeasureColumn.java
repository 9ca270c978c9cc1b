// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applytemplatecolumn;

import java.util.List;
import kd.bos.form.field.ComboItem;

public class MeasureColumn extends BaseColumn {

    public MeasureColumn() {
    }

    public List<DataMapDimension> getDataMapDimensions() {
        return null;
    }

    public String getKey() {
        return null;
    }

    public boolean isBeforesubmitnolook() {
        return false;
    }

    public boolean isIssummary() {
        return false;
    }

    public String getHcolumnkey() {
        return null;
    }

    public void setIsaggregation(boolean isagg) {
    }

    public void setEnumdata(List comboItemList) {
    }

    public void setSort(int sort) {
    }

    public void setCategory(String string) {
    }

    public void setIsmustinput(Boolean booleanValue) {
    }

    public void setIspullfrommodel(Boolean booleanValue) {
    }

    public void setIsdoubletitle(Boolean booleanValue) {
    }

    public void setGrouptitle(String string) {
    }

    public void setBeforesubmitnolook(Boolean booleanValue) {
    }

    public void setContainRowDim(Object object) {
    }

    public void setIssummary(Boolean booleanValue) {
    }

    public FieldTypeEnum getFieldtype() {
        return null;
    }

    public List<ComboItem> getEnumdata() {
        return null;
    }

    public void setKey(String string) {
    }

    public void setTitle(Object object) {
    }

    public void setDataMapDimensions(Object dataMapDimensions) {
    }

    public void setType(ColumnEnum type) {
    }

    public void setFieldtype(Object fieldtype) {
    }

    public void setIsmustinput(boolean flag) {
    }

    public void setHcolumnkey(Object object) {
    }

    public void setSummaryDisplay(boolean flag) {
    }
}
