// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applytemplatecolumn;

import java.util.List;
import kd.bos.form.field.ComboItem;

public class DimensionDataColumn extends BaseColumn {

    public DimensionDataColumn() {
    }

    public String getFormula() {
        return null;
    }

    public List<DataMapDimension> getDataMapDimensions() {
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

    public void setHcolumnkey(String string) {
    }

    public void setScale(Integer integer) {
    }

    public void setOpenCalFormula(Boolean booleanValue) {
    }

    public void setFormula(String formula) {
    }

    public void setViewPercentageSign(boolean flag) {
    }

    public void setReportTemplates(List templateIds) {
    }

    public boolean getIspullfrommodel() {
        return false;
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

    public boolean getOpenCalFormula() {
        return false;
    }

    public java.util.List<Long> getReportTemplates() {
        return null;
    }

    public void setIssummary(boolean flag) {
    }

    public void setBaseVisible(boolean flag) {
    }

    public boolean isViewPercentageSign() {
        return false;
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

    public List<ComboItem> getEnumdata() {
        return null;
    }

    public void setIsmustinput(boolean flag) {
    }

    public void setSummaryDisplay(boolean flag) {
    }
}
