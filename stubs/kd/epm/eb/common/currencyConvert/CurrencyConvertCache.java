// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.common.currencyConvert;

import java.util.Set;

public class CurrencyConvertCache {

    public static CurrencyConvertCache getInstance() {
        return new CurrencyConvertCache();
    }

    public void clearSchemeCacheForModelId(Long modelId) {
    }

    public Set<String> getSchemeIdFromCacheByModelIdAndEntityNumber(long modelId, String number) {
        return null;
    }
}
