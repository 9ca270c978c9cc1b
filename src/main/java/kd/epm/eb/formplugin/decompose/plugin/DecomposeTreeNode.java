/*
 * Plain data holder with no logic: each setter only stores its argument and each getter returns
 * the field, so nothing is checked or derived. Until set, level is 0, the two booleans are false
 * and every reference, including the BigDecimal amounts, is null.
 */
package kd.epm.eb.formplugin.decompose.plugin;

import java.math.BigDecimal;

/**
 * One row of the decomposition tree grid (tree_entryentity): DecomposeTaskPlugin builds the nodes
 * and copies each field into the row of the same name.
 */
public class DecomposeTreeNode {

    /**
     * id and pid are boxed, so an unset value is null rather than 0.
     */
    private Long id;
    private Long pid;
    private int level;
    /**
     * Kept as a JSON string; this class never parses it.
     */
    private String srcdimensionjson;
    /**
     * Typed Object, so it keeps whatever the builder passes, unchanged.
     */
    private Object tabDecdim1;
    /**
     * Amounts are BigDecimal, stored with the scale they are given; no rounding happens here.
     */
    private BigDecimal tabValue;
    private Object tabStatus;
    private Object tabAggoprt;
    private BigDecimal tabChange;
    /**
     * A String flag stored as given.
     */
    private String issueflag;
    private BigDecimal lastPeriod;
    /**
     * Primitive boolean read through isIsgroupnode; false until set.
     */
    private boolean isgroupnode;
    /**
     * A String, not a boolean, stored as given.
     */
    private String disable;
    private BigDecimal tabResult;
    private BigDecimal tabPendingtrial;
    private BigDecimal tabRatio;
    /**
     * False until set; its bean getter is isExpand.
     */
    private boolean expand;

    /**
     * Leaves every field at its default; values come only through the setters.
     */
    public DecomposeTreeNode() {
    }

    public void setExpand(boolean expand) {
        this.expand = expand;
    }

    public void setSrcdimensionjson(String srcdimensionjson) {
        this.srcdimensionjson = srcdimensionjson;
    }

    public void setTabDecdim1(Object name) {
        this.tabDecdim1 = name;
    }

    public void setTabAggoprt(Object aggType) {
        this.tabAggoprt = aggType;
    }

    public void setIssueflag(String issueflag) {
        this.issueflag = issueflag;
    }

    public void setTabValue(BigDecimal newAmount) {
        this.tabValue = newAmount;
    }

    public void setTabStatus(Object textByValue) {
        this.tabStatus = textByValue;
    }

    public void setTabPendingtrial(BigDecimal newAmount) {
        this.tabPendingtrial = newAmount;
    }

    public void setTabResult(BigDecimal newAmount) {
        this.tabResult = newAmount;
    }

    public void setTabRatio(BigDecimal tabRatio) {
        this.tabRatio = tabRatio;
    }

    public void setIsgroupnode(boolean isgroupnode) {
        this.isgroupnode = isgroupnode;
    }

    public BigDecimal getTabValue() {
        return tabValue;
    }

    public Long getId() {
        return id;
    }

    public Long getPid() {
        return pid;
    }

    public int getLevel() {
        return level;
    }

    public String getSrcdimensionjson() {
        return srcdimensionjson;
    }

    public Object getTabDecdim1() {
        return tabDecdim1;
    }

    public Object getTabStatus() {
        return tabStatus;
    }

    public Object getTabAggoprt() {
        return tabAggoprt;
    }

    public BigDecimal getTabChange() {
        return tabChange;
    }

    public String getIssueflag() {
        return issueflag;
    }

    public BigDecimal getLastPeriod() {
        return lastPeriod;
    }

    public boolean isIsgroupnode() {
        return isgroupnode;
    }

    public String getDisable() {
        return disable;
    }

    public BigDecimal getTabResult() {
        return tabResult;
    }

    public BigDecimal getTabPendingtrial() {
        return tabPendingtrial;
    }

    public BigDecimal getTabRatio() {
        return tabRatio;
    }

    public boolean isExpand() {
        return expand;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setTabChange(BigDecimal change) {
        this.tabChange = change;
    }

    public void setLastPeriod(BigDecimal newAmount) {
        this.lastPeriod = newAmount;
    }

    public void setPid(Long pid) {
        this.pid = pid;
    }

    public void setDisable(String disableStr) {
        this.disable = disableStr;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
