package kd.epm.eb.formplugin.rollingbudget;

import kd.epm.eb.common.ebcommon.common.enums.dimension.SysDimensionEnum;
import kd.epm.eb.common.model.Dimension;

public class RollInitObject {

    public RollInitObject() {
    }

    public RollInitObject(Object srcDataType, Object tarDataType, Object srcVersion, Object tarVersion, Object srcAT, Object tarAT, Object srcPeriod, Object tarPeriod) {
    }

    public Dimension getTarTrial() {
        return null;
    }

    public Dimension getSrcTrial() {
        return null;
    }

    public void setActualSrcDataType(Dimension acSrcDT) {
    }

    public void setActualSrcVersion(Dimension acSrcVersion) {
    }

    public void setActualSrcPeriod(Dimension srcPrePeriod) {
    }

    public void setActualTarPeriod(Dimension tarPrePeriod) {
    }

    public void setRollType(String rollType) {
    }

    public void setIntiType(String string) {
    }

    public Object getProgressKey(Long modelId) {
        return null;
    }

    public Dimension getActualSrcDataType() {
        return null;
    }

    public Dimension getSrcDataType() {
        return null;
    }

    public Dimension getTarDataType() {
        return null;
    }

    public Dimension getActualSrcPeriod() {
        return null;
    }

    public Dimension getSrcPeriod() {
        return null;
    }

    public Dimension getActualSrcVersion() {
        return null;
    }

    public Dimension getSrcVersion() {
        return null;
    }

    public SysDimensionEnum.Version getTarVersion() {
        return null;
    }

    public Long getLogRecordId() {
        return null;
    }

    public Object getIntiType() {
        return null;
    }

    public void setLogRecordId(Object longValue) {
    }

    public String getRollType() {
        return null;
    }

    public String getProgressKey(long modelId) {
        return null;
    }
}
