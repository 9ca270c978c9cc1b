// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.business.currencyConvert;

import java.util.List;
import java.util.Set;

public class CurrencyConvertSchemeServiceImpl {

    public static CurrencyConvertSchemeServiceImpl getInstance() {
        return new CurrencyConvertSchemeServiceImpl();
    }

    public void createOrUpdateSchemeUpdateLog(Long modelId, boolean enable, Long longValue) {
    }

    public List<CurrencyConvertSchemeVo> getSchemeVoByIds(Set schemeIds) {
        return null;
    }
}
