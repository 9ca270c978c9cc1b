// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance;
// createOrUpdateSchemeUpdateLog keeps an enabled scheme's update record.
package kd.epm.eb.business.currencyConvert;

import java.util.List;
import java.util.Set;

public class CurrencyConvertSchemeServiceImpl {

    public static CurrencyConvertSchemeServiceImpl getInstance() {
        return new CurrencyConvertSchemeServiceImpl();
    }

    /** Enabling a scheme puts it among those waiting for their conversion: its eb_currconvertupdate record (model, scheme) with status "0". */
    public void createOrUpdateSchemeUpdateLog(Long modelId, boolean enable, Long schemeId) {
        if (!enable) {
            return;
        }
        kd.bos.dataentity.entity.DynamicObject update = kd.bos.runner.Store.find("eb_currconvertupdate", new kd.bos.orm.query.QFilter("scheme", "=", schemeId),
                null, 1).stream().findFirst().orElse(kd.bos.runner.Store.newObject("eb_currconvertupdate"));
        update.set("model", kd.bos.runner.Store.byId("epm_model", modelId));
        update.set("scheme", kd.bos.runner.Store.byId("eb_currencyconvertschem", schemeId));
        update.set("status", "0");
        kd.bos.runner.Store.save(update);
    }

    public List<CurrencyConvertSchemeVo> getSchemeVoByIds(Set schemeIds) {
        return null;
    }
}
