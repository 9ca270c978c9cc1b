// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applytemplatecolumn;

public class NumberColumn extends BaseColumn {

    public NumberColumn() {
    }

    public boolean isIsFormula() {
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

    public Object getNumberType() {
        return null;
    }

    public boolean isIspercentage() {
        return false;
    }

    public Integer getDecimaldigit() {
        return null;
    }

    public String getFormula() {
        return null;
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

    public void setFormula(String formula) {
    }

    public void setIssummary(Boolean booleanValue) {
    }

    public void setNumberType(Object value) {
    }

    public void setIsFormula(Boolean booleanValue) {
    }

    public void setIspercentage(Boolean booleanValue) {
    }

    public void setDecimaldigit(Integer integer) {
    }

    public void setKey(String string) {
    }

    public void setTitle(Object object) {
    }

    public void setIgnoreDB(boolean flag) {
    }

    public void setEnable(boolean flag) {
    }

    public void setHcolumnkey(Object object) {
    }

    public void setSummaryDisplay(boolean flag) {
    }
}
