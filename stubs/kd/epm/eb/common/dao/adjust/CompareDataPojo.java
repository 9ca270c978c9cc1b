// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.dao.adjust;

import java.math.BigDecimal;
import java.util.Map;

public class CompareDataPojo {

    public CompareDataPojo() {
    }

    public String getPreiod() {
        return null;
    }

    public int getRow() {
        return 0;
    }

    public void setRow(Integer i) {
    }

    public void setPreiod(String periodNumber) {
    }

    public void setDatatypeNumber(String dataTypeNumber) {
    }

    public void setChangetypeNumber(String changeTypeNumber) {
    }

    public void setVersionNumber(String versionNumber) {
    }

    public void setCurrencyNumber(String currencyNumber) {
    }

    public void setOrgnumber(String entryNumber) {
    }

    public void setAccountNumber(String accountNumber) {
    }

    public void setMetricNumber(String metricNumber) {
    }

    public void setModel(long model) {
    }

    public void setBizmodel(long bizmodel) {
    }

    public void setCustomdimMap(Map customDimMap) {
    }

    public void setCustomdimMemberMap(Map customDimMemberMap) {
    }

    public BigDecimal getSubmitValue() {
        return null;
    }

    public void setYearNumber(String yearNumber) {
    }

    public void setSubmitValue(Object bigDecimal) {
    }
}
