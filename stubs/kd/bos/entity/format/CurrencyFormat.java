// Stand-in, not the real class: a currency format's symbol and minimum fraction digits, kept as set.
package kd.bos.entity.format;

public class CurrencyFormat {
    private String currencySymbols = "";
    private int minimumFractionDigits;

    public void setCurrencySymbols(String currencySymbols) {
        this.currencySymbols = currencySymbols;
    }

    public void setMinimumFractionDigits(int minimumFractionDigits) {
        this.minimumFractionDigits = minimumFractionDigits;
    }

    public String getCurrencySymbols() {
        return currencySymbols;
    }

    public int getMinimumFractionDigits() {
        return minimumFractionDigits;
    }
}
