// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.dataGather.entity;

import java.util.Set;

public class DataGatherHandCallParam {

    public DataGatherHandCallParam() {
    }

    public void setOrgNums(Set org) {
    }

    public void setSqlBatch(int sqlBatch) {
    }

    public void setPeriodNum(String periodNum) {
    }

    public void setYearNum(String yearNum) {
    }

    public void setAppNum(String appNum) {
    }
}
