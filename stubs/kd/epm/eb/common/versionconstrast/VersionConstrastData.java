// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.versionconstrast;

import kd.bos.dataentity.entity.DynamicObject;

public class VersionConstrastData {

    public static String queryFields;

    public VersionConstrastData() {
    }

    public void setDiffValue(String string) {
    }

    public void setColSeq(int y) {
    }

    public void setRowSeq(int x) {
    }

    public void setMetricDataType(Object byIndex) {
    }

    public Object getMetricDataType() {
        return null;
    }

    public void setDetail(boolean isDetail) {
    }

    public void convertCurDecimal() {
    }

    public void setTargetValue(String string) {
    }

    public void convertTargetDecimal() {
    }

    public void setDynamicrow(boolean flag) {
    }

    public void setMember(Object object) {
    }

    public void setCurValue(Object object) {
    }

    public void setCurNote(Object object) {
    }

    public void setId(Object longValue) {
    }

    public Long getId() {
        return null;
    }

    public Object getMember() {
        return null;
    }

    public Object getRowSeq() {
        return null;
    }

    public Object getColSeq() {
        return null;
    }

    public boolean isDynamicrow() {
        return false;
    }

    public boolean isDetail() {
        return false;
    }

    public Object getCurValue() {
        return null;
    }

    public Object getTargetValue() {
        return null;
    }

    public String getDiffValue() {
        return null;
    }

    public Object getDifRate() {
        return null;
    }

    public String getCurNote() {
        return null;
    }

    public String getTargetNote() {
        return null;
    }

    public Object getUnit() {
        return null;
    }

    public Object getPrecision() {
        return null;
    }

    public String getFullMember() {
        return null;
    }

    public void build(DynamicObject vcreport) {
    }

    public void setFullMember(String string) {
    }

    public void setTargetNote(String string) {
    }
}
