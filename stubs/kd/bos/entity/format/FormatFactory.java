// Stand-in, not the real class: the format of a format object: an amount with the currency format's symbol before it,
// grouped by thousands, with its fraction digits (rounded half up).
package kd.bos.entity.format;

import java.text.Format;

public class FormatFactory {

    public static FormatFactory get(Object currency) {
        return new FormatFactory();
    }

    public Format getFormat(FormatObject fobj) {
        CurrencyFormat currency = fobj.getCurrencyFormat();
        java.text.DecimalFormat format = new java.text.DecimalFormat("#,##0", java.text.DecimalFormatSymbols.getInstance(java.util.Locale.ROOT));
        format.setMinimumFractionDigits(currency.getMinimumFractionDigits());
        format.setMaximumFractionDigits(currency.getMinimumFractionDigits());
        format.setRoundingMode(java.math.RoundingMode.HALF_UP);
        String symbol = currency.getCurrencySymbols() == null ? "" : currency.getCurrencySymbols();
        format.setPositivePrefix(symbol);
        format.setNegativePrefix("-" + symbol);
        return format;
    }
}
