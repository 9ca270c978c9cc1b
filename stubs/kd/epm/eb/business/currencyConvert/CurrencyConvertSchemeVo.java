// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.currencyConvert;

public class CurrencyConvertSchemeVo {

    public String getName() {
        return null;
    }

}
