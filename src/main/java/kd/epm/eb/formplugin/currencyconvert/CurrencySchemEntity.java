package kd.epm.eb.formplugin.currencyconvert;

import java.math.BigDecimal;
import java.util.Date;

public class CurrencySchemEntity {

    public CurrencySchemEntity() {
    }

    public void setId(Object string) {
    }

    public void setEndModifier(Object longValue) {
    }

    public void setEndModifyTime(Object date) {
    }

    public void setBudgetDate(Object time) {
    }

    public BigDecimal getMeanParities() {
        return null;
    }

    public BigDecimal getAddMeanParities() {
        return null;
    }

    public BigDecimal getEndParities() {
        return null;
    }

    public Date getBudgetDate() {
        return null;
    }

    public Object getEndModifier() {
        return null;
    }

    public Object getEndModifyTime() {
        return null;
    }

    public void setMeanParities(Object meanParities) {
    }

    public void setEndParities(Object endParities) {
    }

    public void setAddMeanParities(Object addMeanParities) {
    }
}
