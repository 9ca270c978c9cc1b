/*
 * Carries one currency conversion scheme between the form and its handlers as a serializable bean.
 * It holds the currencyRaw and currencyRate values, the creator, creation time, model, parity
 * precision, overturn flag, enabled state, description, entity range and scope, the begin and end
 * dates, and the rate rows in currencyList. Most fields are typed Object, so whatever a setter was
 * given comes back unchanged and readers cast it. Both lists start as empty ArrayLists, so their
 * getters return null only after a setter passes null.
 */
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

    /**
     * Primitive, so a scheme whose state was never set reads as false from isState.
     */
    private boolean state;

    private Object description;

    private String entityrang;

    private List<CurrencyEntity> entityScope = new java.util.ArrayList<>();

    private Object beginDate;

    private Object endDate;

    private List<CurrencySchemEntity> currencyList = new java.util.ArrayList<>();

    public CurrencyConvertEntity() {
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setCurrencyRaw(Object currencyRaw) {
        this.currencyRaw = currencyRaw;
    }

    public void setCurrencyRate(Object currencyRate) {
        this.currencyRate = currencyRate;
    }

    public void setCreator(Object creator) {
        this.creator = creator;
    }

    public void setCreateTime(Object createTime) {
        this.createTime = createTime;
    }

    public void setModel(Object model) {
        this.model = model;
    }

    public void setParitiesPrecision(String paritiesPrecision) {
        this.paritiesPrecision = paritiesPrecision;
    }

    public void setParitiesOverturn(Boolean paritiesOverturn) {
        this.paritiesOverturn = paritiesOverturn;
    }

    public void setState(boolean state) {
        this.state = state;
    }

    public void setDescription(Object description) {
        this.description = description;
    }

    public void setEntityrang(String entityrang) {
        this.entityrang = entityrang;
    }

    /**
     * Keeps the list it is given rather than a copy, so later changes to that list show through
     * getEntityScope.
     */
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

    /**
     * Returns the wrapper as stored; it is null until setParitiesOverturn is called, so a caller
     * that unboxes it needs it set first.
     */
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
