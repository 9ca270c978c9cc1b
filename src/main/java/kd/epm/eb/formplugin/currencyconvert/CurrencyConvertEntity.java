package kd.epm.eb.formplugin.currencyconvert;

import java.util.List;

public class CurrencyConvertEntity implements java.io.Serializable {

    private String id;

    private Object currencyRaw;

    private Object currencyRate;

    private Object creator;

    private Object createTime;

    private Object model;

    private String paritiesPrecision;

    private Boolean paritiesOverturn;

    private boolean state;

    private Object description;

    private String entityrang;

    private List<CurrencyEntity> entityScope = new java.util.ArrayList<>();

    private Object beginDate;

    private Object endDate;

    private List<CurrencySchemEntity> currencyList = new java.util.ArrayList<>();

    public CurrencyConvertEntity() {
    }

    public void setId(String string) {
        this.id = string;
    }

    public void setCurrencyRaw(Object longValue) {
        this.currencyRaw = longValue;
    }

    public void setCurrencyRate(Object longValue) {
        this.currencyRate = longValue;
    }

    public void setCreator(Object string) {
        this.creator = string;
    }

    public void setCreateTime(Object date) {
        this.createTime = date;
    }

    public void setModel(Object longValue) {
        this.model = longValue;
    }

    public void setParitiesPrecision(String string) {
        this.paritiesPrecision = string;
    }

    public void setParitiesOverturn(Boolean booleanValue) {
        this.paritiesOverturn = booleanValue;
    }

    public void setState(boolean flag) {
        this.state = flag;
    }

    public void setDescription(Object string) {
        this.description = string;
    }

    public void setEntityrang(String entityrang) {
        this.entityrang = entityrang;
    }

    public void setEntityScope(List<CurrencyEntity> multiSelectF7ReturnValue) {
        this.entityScope = multiSelectF7ReturnValue;
    }

    public Object getBeginDate() {
        return beginDate;
    }

    public Object getEndDate() {
        return endDate;
    }

    public void setCurrencyList(List<CurrencySchemEntity> schemEntityList) {
        this.currencyList = schemEntityList;
    }

    public String getParitiesPrecision() {
        return paritiesPrecision;
    }

    public Boolean isParitiesOverturn() {
        return paritiesOverturn;
    }

    public boolean isState() {
        return state;
    }

    public List<CurrencyEntity> getEntityScope() {
        return entityScope;
    }

    public String getEntityrang() {
        return entityrang;
    }

    public List<CurrencySchemEntity> getCurrencyList() {
        return currencyList;
    }

    public String getId() {
        return id;
    }

    public void setBeginDate(Object startdate) {
        this.beginDate = startdate;
    }

    public void setEndDate(Object enddate) {
        this.endDate = enddate;
    }
}
