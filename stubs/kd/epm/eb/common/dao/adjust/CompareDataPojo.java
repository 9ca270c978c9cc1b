// Stand-in, not the real class: only what this project calls; an adjustment row's members of one period as the page sets
// them (row, period, year, organisation, account, metric, user-defined dimension members by dimension number, submit value).
package kd.epm.eb.common.dao.adjust;

import java.math.BigDecimal;
import java.util.Map;

public class CompareDataPojo {

    private int row;
    private String period;
    private String orgNumber;
    private String accountNumber;
    private String metricNumber;
    private Map customdimMemberMap;
    private BigDecimal submitValue;
    private String yearNumber;

    public CompareDataPojo() {
    }

    public String getPreiod() {
        return period;
    }

    public int getRow() {
        return row;
    }

    public void setRow(Integer i) {
        row = i;
    }

    public void setPreiod(String periodNumber) {
        period = periodNumber;
    }

    public void setDatatypeNumber(String dataTypeNumber) {
    }

    public void setChangetypeNumber(String changeTypeNumber) {
    }

    public void setVersionNumber(String versionNumber) {
    }

    public void setCurrencyNumber(String currencyNumber) {
    }

    public String getOrgnumber() {
        return orgNumber;
    }

    public void setOrgnumber(String entryNumber) {
        orgNumber = entryNumber;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getMetricNumber() {
        return metricNumber;
    }

    public void setMetricNumber(String metricNumber) {
        this.metricNumber = metricNumber;
    }

    public void setModel(long model) {
    }

    public void setBizmodel(long bizmodel) {
    }

    public void setCustomdimMap(Map customDimMap) {
    }

    public Map getCustomdimMemberMap() {
        return customdimMemberMap;
    }

    public void setCustomdimMemberMap(Map customDimMemberMap) {
        customdimMemberMap = customDimMemberMap;
    }

    public BigDecimal getSubmitValue() {
        return submitValue;
    }

    public void setYearNumber(String yearNumber) {
        this.yearNumber = yearNumber;
    }

    public String getYearNumber() {
        return yearNumber;
    }

    public void setSubmitValue(Object bigDecimal) {
        submitValue = (BigDecimal) bigDecimal;
    }
}
