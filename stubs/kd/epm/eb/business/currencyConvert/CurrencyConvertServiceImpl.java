// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.currencyConvert;

public class CurrencyConvertServiceImpl {

    public static CurrencyConvertServiceImpl getInstance() {
        return null;
    }

    public void executeConvertByScheme(Long modelId, Long schemeId) {
    }
}
