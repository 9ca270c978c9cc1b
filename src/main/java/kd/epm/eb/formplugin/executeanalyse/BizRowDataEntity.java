package kd.epm.eb.formplugin.executeanalyse;

import java.math.BigDecimal;
import java.util.List;

public class BizRowDataEntity {

    public BizRowDataEntity() {
    }

    public void setOrgunit(Object object) {
    }

    public void setAccount(Object object) {
    }

    public void setPeriod(Object name) {
    }

    public void setCurrency(Object name) {
    }

    public void setEntitynumber(Object entityNumber) {
    }

    public void setBillTypeName(Object object) {
    }

    public void setBizId(Object bizId) {
    }

    public void setChangeTypeMemNumber(Object number) {
    }

    public void setBiznumber(Object bizNumber) {
    }

    public void setBillShowFiledValue(Object orDefault) {
    }

    public void setUserId(Object applierId) {
    }

    public void setUserName(Object object) {
    }

    public Object getUserId() {
        return null;
    }

    public void setCreatetime(Object createTime) {
    }

    public void setMemberKey(String memberKeyByControlRecord) {
    }

    public void setOperation(String operationName) {
    }

    public void setDiffPeriod(boolean flag) {
    }

    public void setOccupy(BigDecimal amount) {
    }

    public void setNleftoccupy(BigDecimal bigDecimal) {
    }

    public void setExecute(BigDecimal amount) {
    }

    public void setRelBillNumber(String relBillNumbers) {
    }

    public String getGroupKey() {
        return null;
    }

    public boolean isDiffPeriod() {
        return false;
    }

    public List<BizRowDataEntity> getDetailRecord() {
        return null;
    }

    public void setNwriteoff(Object object) {
    }

    public void setNwriteexecute(Object object) {
    }

    public void addDetailRecord(BizRowDataEntity cloneRow) {
    }

    public void setCollect(boolean flag) {
    }

    public String getOrgunit() {
        return null;
    }

    public String getAccount() {
        return null;
    }

    public void addOccupy(Object occupy) {
    }

    public Object getOccupy() {
        return null;
    }

    public Object getNwriteoff() {
        return null;
    }

    public void addExecute(Object execute) {
    }

    public Object getExecute() {
        return null;
    }

    public Object getNwriteexecute() {
        return null;
    }

    public String getPeriod() {
        return null;
    }

    public String getCurrency() {
        return null;
    }

    public String getBillTypeName() {
        return null;
    }

    public String getEntityNumber() {
        return null;
    }

    public String getBizId() {
        return null;
    }

    public String getBiznumber() {
        return null;
    }

    public Object getCreatetime() {
        return null;
    }

    public String getOperation() {
        return null;
    }

    public String getRelBillNumber() {
        return null;
    }

    public Object getChangeTypeMemNumber() {
        return null;
    }

    public Object getNleftoccupy() {
        return null;
    }

    public String[] getBillShowFiledValue() {
        return null;
    }

    public boolean isCollect() {
        return false;
    }

    public Object getMemberKey() {
        return null;
    }

    public String getUserName() {
        return null;
    }
}
