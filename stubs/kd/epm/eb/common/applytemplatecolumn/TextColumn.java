// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applytemplatecolumn;

import java.util.List;

public class TextColumn extends BaseColumn {

    public TextColumn() {
    }

    public boolean isBeforesubmitnolook() {
        return false;
    }

    public boolean isRelationDimension() {
        return false;
    }

    public long getDimensionId() {
        return 0L;
    }

    public List<DimensionMemberRange> getDimensionMemberRanges() {
        return null;
    }

    public long getMetricmemberid() {
        return 0L;
    }

    public int getSourceTextEnum() {
        return 0;
    }

    public void setSort(int sort) {
    }

    public void setCategory(String string) {
    }

    public void setIsmustinput(Boolean booleanValue) {
    }

    public void setIspullfrommodel(Boolean booleanValue) {
    }

    public void setBeforesubmitnolook(Boolean booleanValue) {
    }

    public void setIsdoubletitle(Boolean booleanValue) {
    }

    public void setGrouptitle(String string) {
    }

    public void setRelationDimension(Boolean booleanValue) {
    }

    public void setDimensionId(long dynamicModelValue) {
    }

    public void setMetricmemberid(long dynamicModelValue) {
    }

    public void setDimensionMemberRanges(List dimensionMemberRange) {
    }

    public void setSourceTextEnum(Object value) {
    }

    public void setIsmustinput(boolean flag) {
    }

    public void setIgnoreDB(boolean flag) {
    }

    public void setEnable(boolean flag) {
    }

    public void setKey(Object object) {
    }

    public void setTitle(Object object) {
    }

    public void setType(Object others) {
    }

    public void setMaxLength(int value) {
    }

    public void setFieldtype(Object textField) {
    }

    public void setEditStyle(int value) {
    }

    public void setStyle(ColumnStyle columnStyle) {
    }

    public void setHyperLink(boolean flag) {
    }
}
