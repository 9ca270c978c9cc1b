// Stand-in, not the real class: only what this project calls; keeps what is set and gives it back.
package kd.epm.eb.business.dataGather.entity;

import java.util.Set;

/**
 * Fields that were never set read back as null, and sqlBatch as 0; setOrgNums stores the caller's
 * own set, not a copy.
 */
public class DataGatherHandCallParam {

    private Set orgNums;
    private int sqlBatch;
    private String periodNum;
    private String yearNum;
    private String appNum;

    public DataGatherHandCallParam() {
    }

    public void setOrgNums(Set org) {
        this.orgNums = org;
    }

    public void setSqlBatch(int sqlBatch) {
        this.sqlBatch = sqlBatch;
    }

    public void setPeriodNum(String periodNum) {
        this.periodNum = periodNum;
    }

    public void setYearNum(String yearNum) {
        this.yearNum = yearNum;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }

    public Set getOrgNums() {
        return orgNums;
    }

    public int getSqlBatch() {
        return sqlBatch;
    }

    public String getPeriodNum() {
        return periodNum;
    }

    public String getYearNum() {
        return yearNum;
    }

    public String getAppNum() {
        return appNum;
    }
}
