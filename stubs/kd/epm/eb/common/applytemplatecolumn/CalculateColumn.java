// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applytemplatecolumn;

import java.util.List;

public class CalculateColumn extends BaseColumn {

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

    public String getFormula() {
        return null;
    }

    public void setSort(int sort) {
    }

    public void setTitle(String string) {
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

    public void setDataMapDimensions(List dataMapDiss) {
    }

    public void setFormula(String formula) {
    }

    public void setIssummary(Boolean booleanValue) {
    }

    public void setHcolumnkey(Object object) {
    }
}
