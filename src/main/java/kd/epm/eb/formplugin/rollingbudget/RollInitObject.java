package kd.epm.eb.formplugin.rollingbudget;

import kd.epm.eb.common.ebcommon.common.enums.dimension.SysDimensionEnum;
import kd.epm.eb.common.model.Dimension;

public class RollInitObject {

    private Dimension tarTrial;

    private Dimension srcTrial;

    private Dimension actualSrcDataType;

    private Dimension actualSrcVersion;

    private Dimension actualSrcPeriod;

    private Dimension actualTarPeriod;

    private String rollType;

    private String intiType;

    private Dimension srcDataType;

    private Dimension tarDataType;

    private Dimension srcPeriod;

    private Dimension srcVersion;

    private SysDimensionEnum.Version tarVersion;

    private Long logRecordId;

    public RollInitObject() {
    }

    public RollInitObject(Object srcDataType, Object tarDataType, Object srcVersion, Object tarVersion, Object srcAT, Object tarAT, Object srcPeriod, Object tarPeriod) {
    }

    public Dimension getTarTrial() {
        return tarTrial;
    }

    public Dimension getSrcTrial() {
        return srcTrial;
    }

    public void setActualSrcDataType(Dimension acSrcDT) {
        this.actualSrcDataType = acSrcDT;
    }

    public void setActualSrcVersion(Dimension acSrcVersion) {
        this.actualSrcVersion = acSrcVersion;
    }

    public void setActualSrcPeriod(Dimension srcPrePeriod) {
        this.actualSrcPeriod = srcPrePeriod;
    }

    public void setActualTarPeriod(Dimension tarPrePeriod) {
        this.actualTarPeriod = tarPrePeriod;
    }

    public void setRollType(String rollType) {
        this.rollType = rollType;
    }

    public void setIntiType(String string) {
        this.intiType = string;
    }

    public Object getProgressKey(Long modelId) {
        return null;
    }

    public Dimension getActualSrcDataType() {
        return actualSrcDataType;
    }

    public Dimension getSrcDataType() {
        return srcDataType;
    }

    public Dimension getTarDataType() {
        return tarDataType;
    }

    public Dimension getActualSrcPeriod() {
        return actualSrcPeriod;
    }

    public Dimension getSrcPeriod() {
        return srcPeriod;
    }

    public Dimension getActualSrcVersion() {
        return actualSrcVersion;
    }

    public Dimension getSrcVersion() {
        return srcVersion;
    }

    public SysDimensionEnum.Version getTarVersion() {
        return tarVersion;
    }

    public Long getLogRecordId() {
        return logRecordId;
    }

    public String getIntiType() {
        return intiType;
    }

    public void setLogRecordId(Long longValue) {
        this.logRecordId = longValue;
    }

    public String getRollType() {
        return rollType;
    }

    public String getProgressKey(long modelId) {
        return null;
    }
}
