// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.control.impl.model;

import java.math.BigDecimal;
import java.util.Date;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Member;

public class BgControlRecord extends AbstractBgControlRecord {

    public BgControlRecord() {
    }

    public String getEntityNumber() {
        return null;
    }

    public String getBizId() {
        return null;
    }

    public String getBizNumber() {
        return null;
    }

    public void setId(Object longValue) {
    }

    public void setModelId(Object longValue) {
    }

    public void setEntityNumber(Object string) {
    }

    public void setBizId(Object string) {
    }

    public void setBizNumber(Object string) {
    }

    public void setOperation(Object string) {
    }

    public void setBizModel(BizModel model) {
    }

    public void setRefBizId(Object string) {
    }

    public void setCreator(Object longValue) {
    }

    public void setSerialJson(Object string) {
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
        return null;
    }

    public Date getCreateTime() {
        return null;
    }

    public Long getOccPeriodId() {
        return null;
    }

    public String getMemberKey(boolean flag) {
        return null;
    }

    public BigDecimal getAmount() {
        return null;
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
        return null;
    }

    public String getMemberNumber(Object number) {
        return null;
    }

    public Object getSerialJson() {
        return null;
    }

    public Object get(Object object) {
        return null;
    }

    public void setCreateTime(Object time2) {
    }

    public String getReqKey() {
        return null;
    }

    public Object setRemove(boolean flag) {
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
        return null;
    }

    public Object getOccPeriod() {
        return null;
    }

    public String getOccPeriodNumber() {
        return null;
    }

    public void setAmount(Object occValue) {
    }
}
