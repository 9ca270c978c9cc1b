// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.versionconstrast;

import kd.bos.dataentity.entity.DynamicObject;

public class VersionConstrastData extends VersionConstrastSimpleData {

    public static String queryFields;

    public VersionConstrastData() {
    }

    public void setDiffValue(String string) {
    }

    public void setColSeq(int y) {
    }

    public void setRowSeq(int x) {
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

    public void setId(Long longValue) {
    }

    public String getMember() {
        return null;
    }

    public int getRowSeq() {
        return 0;
    }

    public int getColSeq() {
        return 0;
    }

    public boolean isDetail() {
        return false;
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

    public String getFullMember() {
        return null;
    }

    public void setFullMember(String string) {
    }

    public void setTargetNote(String string) {
    }
}
