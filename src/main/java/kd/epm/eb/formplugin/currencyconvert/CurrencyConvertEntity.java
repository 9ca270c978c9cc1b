package kd.epm.eb.formplugin.currencyconvert;

import java.util.List;

public class CurrencyConvertEntity {

    public CurrencyConvertEntity() {
    }

    public void setId(Object string) {
    }

    public void setCurrencyRaw(Object longValue) {
    }

    public void setCurrencyRate(Object longValue) {
    }

    public void setCreator(Object string) {
    }

    public void setCreateTime(Object date) {
    }

    public void setModel(Object longValue) {
    }

    public void setParitiesPrecision(String string) {
    }

    public void setParitiesOverturn(Boolean booleanValue) {
    }

    public void setState(boolean flag) {
    }

    public void setState(Boolean booleanValue) {
    }

    public void setDescription(Object string) {
    }

    public void setEntityrang(String entityrang) {
    }

    public void setEntityScope(List multiSelectF7ReturnValue) {
    }

    public Object getBeginDate() {
        return null;
    }

    public Object getEndDate() {
        return null;
    }

    public void setCurrencyList(List schemEntityList) {
    }

    public String getParitiesPrecision() {
        return null;
    }

    public boolean isParitiesOverturn() {
        return false;
    }

    public boolean isState() {
        return false;
    }

    public List<CurrencyEntity> getEntityScope() {
        return null;
    }

    public Object getEntityrang() {
        return null;
    }

    public List<CurrencySchemEntity> getCurrencyList() {
        return null;
    }

    public String getId() {
        return null;
    }

    public void setBeginDate(Object startdate) {
    }

    public void setEndDate(Object enddate) {
    }
}
