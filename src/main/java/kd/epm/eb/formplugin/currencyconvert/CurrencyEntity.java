/*
 * Holds one entity of a conversion scheme's scope list: number, name and currency as Object
 * values, stored and returned unchanged, so readers cast them to whatever the setter was given.
 */
package kd.epm.eb.formplugin.currencyconvert;

public class CurrencyEntity implements java.io.Serializable {

    private Object number;

    private Object name;

    private Object currency;

    public CurrencyEntity() {
    }

    public Object getNumber() {
        return number;
    }

    public Object getName() {
        return name;
    }

    public Object getCurrency() {
        return currency;
    }

    public void setNumber(Object string) {
        this.number = string;
    }

    public void setName(Object string) {
        this.name = string;
    }

    public void setCurrency(Object string) {
        this.currency = string;
    }
}
