// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.business.currencyConvert;

public class CurrencyConvertServiceImpl {

    public static CurrencyConvertServiceImpl getInstance() {
        return new CurrencyConvertServiceImpl();
    }

    public void executeConvertByScheme(Long modelId, Long schemeId) {
    }
}
