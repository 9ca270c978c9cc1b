package kd.epm.eb.formplugin.decompose.plugin;

import java.math.BigDecimal;

public class DecomposeTreeNode {

    public DecomposeTreeNode() {
    }

    public void setExpand(boolean flag) {
    }

    public void setSrcdimensionjson(String srcdimensionjson) {
    }

    public void setTabDecdim1(Object name) {
    }

    public void setTabAggoprt(Object aggType) {
    }

    public void setIssueflag(String string) {
    }

    public void setTabValue(BigDecimal newAmount) {
    }

    public void setTabStatus(Object textByValue) {
    }

    public void setTabPendingtrial(BigDecimal newAmount) {
    }

    public void setTabResult(BigDecimal newAmount) {
    }

    public void setTabRatio(BigDecimal bigDecimal) {
    }

    public void setIsgroupnode(boolean flag) {
    }

    public BigDecimal getTabValue() {
        return null;
    }

    public Long getId() {
        return null;
    }

    public Object getPid() {
        return null;
    }

    public int getLevel() {
        return 0;
    }

    public String getSrcdimensionjson() {
        return null;
    }

    public Object getTabDecdim1() {
        return null;
    }

    public Object getTabStatus() {
        return null;
    }

    public Object getTabAggoprt() {
        return null;
    }

    public BigDecimal getTabChange() {
        return null;
    }

    public Object getIssueflag() {
        return null;
    }

    public BigDecimal getLastPeriod() {
        return null;
    }

    public Object isIsgroupnode() {
        return null;
    }

    public Object getDisable() {
        return null;
    }

    public Object getTabResult() {
        return null;
    }

    public Object getTabPendingtrial() {
        return null;
    }

    public Object getTabRatio() {
        return null;
    }

    public boolean isExpand() {
        return false;
    }

    public void setLevel(Object intValue) {
    }

    public void setTabChange(Object bigDecimal) {
    }

    public void setLastPeriod(Object newAmount) {
    }

    public void setPid(Object pid) {
    }

    public void setDisable(String disableStr) {
    }

    public void setId(Object longValue) {
    }
}
