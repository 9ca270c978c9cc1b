/*
 * Holds one execution-record row and the means to fold rows together. getGroupKey gives the key
 * that matches rows, addDetailRecord collects detail rows under a collect row, and addOccupy and
 * addExecute add to the sums while treating null as no amount. The class is a mutable bean, and
 * clone gives a shallow copy.
 */
package kd.epm.eb.formplugin.executeanalyse;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One row of the execution records (control records of bills) shown by RelQueryExecuteRecordPlugin.
 * Rows of the same bill, period and currency can be combined: the first row then becomes a collect
 * row holding the detail rows, and its amounts are the sums.
 */
public class BizRowDataEntity implements Serializable, Cloneable {

    /**
     * Fixed serial version that Java serialization checks when a row is read back, so change it
     * only when rows stored in the old form should no longer load.
     */
    private static final long serialVersionUID = 1L;

    private String orgunit;
    private String account;
    private String period;
    private String currency;
    private String entitynumber;
    private String billTypeName;
    private String bizId;
    private String changeTypeMemNumber;
    private String biznumber;
    private String[] billShowFiledValue;
    private Long userId;
    private String userName;
    private Date createtime;
    private String memberKey;
    private String operation;
    private boolean diffPeriod;
    private BigDecimal occupy;
    private BigDecimal nleftoccupy;
    private BigDecimal execute;
    private BigDecimal nwriteoff;
    private BigDecimal nwriteexecute;
    private String relBillNumber;
    private boolean collect;
    /**
     * Stays null until the first addDetailRecord, so rows that never get details keep a null list.
     * There is no setter, so addDetailRecord is the only way to fill it, and readers must allow
     * for null.
     */
    private List<BizRowDataEntity> detailRecord;

    public BizRowDataEntity() {
    }

    /**
     * Rows with the same key belong to the same bill, period and currency and may be combined.
     */
    public String getGroupKey() {
        // Built by string concatenation, so a null field appears as the text null. For example,
        // entitynumber bill, bizId 7, period P1 and currency USD give bill_7_P1_USD, and two rows
        // whose periods are both null still share a key.
        return entitynumber + "_" + bizId + "_" + period + "_" + currency;
    }

    public void addDetailRecord(BizRowDataEntity row) {
        if (detailRecord == null) {
            detailRecord = new ArrayList<>(16);
        }
        detailRecord.add(row);
    }

    /**
     * Sums through add, so a null value leaves occupy unchanged and a null occupy simply takes the
     * value; addExecute follows the same rules.
     */
    public void addOccupy(BigDecimal value) {
        occupy = add(occupy, value);
    }

    public void addExecute(BigDecimal value) {
        execute = add(execute, value);
    }

    /**
     * Null-tolerant sum: a = 3 and b = 5 give 8, a null gives 5, b null gives 3, and both null
     * stay null, so a sum of no amounts remains null rather than zero.
     */
    private static BigDecimal add(BigDecimal a, BigDecimal b) {
        if (b == null) {
            return a;
        }
        return a == null ? b : a.add(b);
    }

    @Override
    public BizRowDataEntity clone() {
        try {
            // Object.clone copies the fields one by one, so the clone shares detailRecord,
            // billShowFiledValue and createtime with its source. Once the list exists, adding a
            // detail row to either one adds it to both.
            return (BizRowDataEntity) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen while the class implements Cloneable; it is rewrapped unchecked so
            // callers need no try block.
            throw new IllegalStateException(e);
        }
    }

    public String getOrgunit() { return orgunit; }
    public void setOrgunit(String orgunit) { this.orgunit = orgunit; }
    public String getAccount() { return account; }
    public void setAccount(String account) { this.account = account; }
    public String getPeriod() { return period; }
    public void setPeriod(String period) { this.period = period; }
    public String getCurrency() { return currency; }
    public void setCurrency(String currency) { this.currency = currency; }
    public String getEntityNumber() { return entitynumber; }
    public void setEntitynumber(String entitynumber) { this.entitynumber = entitynumber; }
    public String getBillTypeName() { return billTypeName; }
    public void setBillTypeName(String billTypeName) { this.billTypeName = billTypeName; }
    public String getBizId() { return bizId; }
    public void setBizId(String bizId) { this.bizId = bizId; }
    public String getChangeTypeMemNumber() { return changeTypeMemNumber; }
    public void setChangeTypeMemNumber(String changeTypeMemNumber) { this.changeTypeMemNumber = changeTypeMemNumber; }
    public String getBiznumber() { return biznumber; }
    public void setBiznumber(String biznumber) { this.biznumber = biznumber; }
    public String[] getBillShowFiledValue() { return billShowFiledValue; }
    public void setBillShowFiledValue(String[] billShowFiledValue) { this.billShowFiledValue = billShowFiledValue; }
    public Long getUserId() { return userId; }
    public void setUserId(Long userId) { this.userId = userId; }
    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public Date getCreatetime() { return createtime; }
    public void setCreatetime(Date createtime) { this.createtime = createtime; }
    public String getMemberKey() { return memberKey; }
    public void setMemberKey(String memberKey) { this.memberKey = memberKey; }
    public String getOperation() { return operation; }
    public void setOperation(String operation) { this.operation = operation; }
    public boolean isDiffPeriod() { return diffPeriod; }
    public void setDiffPeriod(boolean diffPeriod) { this.diffPeriod = diffPeriod; }
    public BigDecimal getOccupy() { return occupy; }
    public void setOccupy(BigDecimal occupy) { this.occupy = occupy; }
    public BigDecimal getNleftoccupy() { return nleftoccupy; }
    public void setNleftoccupy(BigDecimal nleftoccupy) { this.nleftoccupy = nleftoccupy; }
    public BigDecimal getExecute() { return execute; }
    public void setExecute(BigDecimal execute) { this.execute = execute; }
    public BigDecimal getNwriteoff() { return nwriteoff; }
    public void setNwriteoff(BigDecimal nwriteoff) { this.nwriteoff = nwriteoff; }
    public BigDecimal getNwriteexecute() { return nwriteexecute; }
    public void setNwriteexecute(BigDecimal nwriteexecute) { this.nwriteexecute = nwriteexecute; }
    public String getRelBillNumber() { return relBillNumber; }
    public void setRelBillNumber(String relBillNumber) { this.relBillNumber = relBillNumber; }
    public boolean isCollect() { return collect; }
    public void setCollect(boolean collect) { this.collect = collect; }
    /**
     * Returns the live list, not a copy, or null when no detail row was ever added.
     */
    public List<BizRowDataEntity> getDetailRecord() { return detailRecord; }
}
