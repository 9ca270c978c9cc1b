package kd.epm.eb.formplugin.currencyconvert;

public class CurrencyEntity {

    public CurrencyEntity() {
    }

    public Object getNumber() {
        return null;
    }

    public Object getName() {
        return null;
    }

    public Object getCurrency() {
        return null;
    }

    public void setNumber(Object string) {
    }

    public void setName(Object string) {
    }

    public void setCurrency(Object string) {
    }
}
