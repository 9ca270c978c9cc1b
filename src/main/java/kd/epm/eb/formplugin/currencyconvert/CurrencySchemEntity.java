/*
 * Holds one rate row of a conversion scheme, as kept in CurrencyConvertEntity.currencyList: the
 * row id, last modifier and modify time as untyped values, the budget date, and the three
 * BigDecimal values meanParities, addMeanParities and endParities. Every field is null until set.
 * Getters return exactly what was stored, with no scaling or rounding.
 */
package kd.epm.eb.formplugin.currencyconvert;

import java.math.BigDecimal;
import java.util.Date;

public class CurrencySchemEntity implements java.io.Serializable {

    private Object id;

    private Object endModifier;

    private Object endModifyTime;

    /**
     * A java.util.Date kept as given, so any time-of-day part the caller set stays in it.
     */
    private Date budgetDate;

    private BigDecimal meanParities;

    private BigDecimal addMeanParities;

    private BigDecimal endParities;

    public CurrencySchemEntity() {
    }

    public void setId(Object string) {
        this.id = string;
    }

    public void setEndModifier(Object longValue) {
        this.endModifier = longValue;
    }

    public void setEndModifyTime(Object date) {
        this.endModifyTime = date;
    }

    public void setBudgetDate(Date time) {
        this.budgetDate = time;
    }

    public BigDecimal getMeanParities() {
        return meanParities;
    }

    public BigDecimal getAddMeanParities() {
        return addMeanParities;
    }

    public BigDecimal getEndParities() {
        return endParities;
    }

    public Date getBudgetDate() {
        return budgetDate;
    }

    public Object getEndModifier() {
        return endModifier;
    }

    public Object getEndModifyTime() {
        return endModifyTime;
    }

    public void setMeanParities(BigDecimal meanParities) {
        this.meanParities = meanParities;
    }

    public void setEndParities(BigDecimal endParities) {
        this.endParities = endParities;
    }

    public void setAddMeanParities(BigDecimal addMeanParities) {
        this.addMeanParities = addMeanParities;
    }
}
