// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity.format;

public class CurrencyFormat {

    public void setCurrencySymbols(String currencySymbols) {
    }

    public void setMinimumFractionDigits(int minimumFractionDigits) {
    }
}
