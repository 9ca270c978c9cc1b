// Stand-in, not the real class: only what this project calls, with plain defaults; a record of the store (BgControlRecordUtils.query)
// gives its values: bill, operation (as the ChangeType member: Occupation, Execute), amount (setAmount keeps a new one), create time,
// occupation period (occperiod), and its balance's members, member key and business model.
package kd.epm.eb.control.impl.model;

import java.math.BigDecimal;
import java.util.Date;
import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.control.face.IBudgetBalance;

public class BgControlRecord extends AbstractBgControlRecord {

    private DynamicObject record;
    private IBudgetBalance balance;
    private BigDecimal amount;

    public BgControlRecord() {
    }

    public BgControlRecord(DynamicObject record, IBudgetBalance balance) {
        this.record = record;
        this.balance = balance;
        this.amount = record.getBigDecimal("amount");
    }

    private String value(String field) {
        return record == null ? null : record.getString(field);
    }

    public String getEntityNumber() {
        return value("entitynumber");
    }

    public String getBizId() {
        return value("bizid");
    }

    public String getBizNumber() {
        return value("biznumber");
    }

    public void setId(Object id) {
    }

    public void setModelId(Object modelId) {
    }

    public void setEntityNumber(Object entityNumber) {
    }

    public void setBizId(Object bizId) {
    }

    public void setBizNumber(Object bizNumber) {
    }

    public void setOperation(Object operation) {
    }

    public void setBizModel(BizModel model) {
    }

    public void setRefBizId(Object refBizId) {
    }

    public void setCreator(Object creator) {
    }

    public void setSerialJson(Object serialJson) {
    }

    public void setOccPeriod(Member member) {
    }

    public void setReqOrgUnit(Member member) {
    }

    public Member getReqOrgUnit() {
        return null;
    }

    public void setReqAccount(Member member) {
    }

    public Member getReqAccount() {
        return null;
    }

    public void setMember(Member member) {
    }

    public String getRefBizId() {
        return value("refbizid");
    }

    public Date getCreateTime() {
        return record == null ? null : record.getDate("createtime");
    }

    public Long getOccPeriodId() {
        return null;
    }

    public String getMemberKey(boolean isBudget) {
        return balance == null ? null : balance.getMemberKey(isBudget, null);
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public Member getMember(Object number) {
        return null;
    }

    public String getReqEntBaseData() {
        return null;
    }

    public Long getReqEntId() {
        return null;
    }

    public Long getReqOrgUnitId() {
        return null;
    }

    public String getReqAccBaseData() {
        return null;
    }

    public Long getReqAccId() {
        return null;
    }

    public Long getReqAccountId() {
        return null;
    }

    public Long getCreator() {
        return null;
    }

    public Long getApplierId() {
        return null;
    }

    public String getOperation() {
        return value("operation");
    }

    public String getMemberNumber(Object number) {
        if (record != null && "ChangeType".equals(number)) {
            return "occupation".equals(getOperation()) ? "Occupation" : "Execute";
        }
        return balance == null ? null : balance.getMember(true, number).getNumber();
    }

    public Object getSerialJson() {
        return null;
    }

    public Object get(Object key) {
        return null;
    }

    public void setCreateTime(Object time2) {
    }

    public String getReqKey() {
        return null;
    }

    public Object setRemove(boolean remove) {
        return null;
    }

    public boolean isRemove() {
        return false;
    }

    public void setNewAmount(BigDecimal value) {
    }

    public Object getReqAccountName() {
        return null;
    }

    public Object getReqOrgUnitName() {
        return null;
    }

    public BigDecimal getNewAmount() {
        return null;
    }

    public BizModel getBizModel() {
        return balance == null ? null : balance.getBizModel();
    }

    public Object getOccPeriod() {
        return record == null ? null : record.get("occperiod");
    }

    public String getOccPeriodNumber() {
        return getOccPeriod() == null ? null : ((DynamicObject) getOccPeriod()).getString("number");
    }

    public void setAmount(Object occValue) {
        if (record != null) {
            amount = (BigDecimal) occValue;
        }
    }
}
