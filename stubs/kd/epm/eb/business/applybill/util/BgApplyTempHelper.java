// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance;
// getAdminApplyTemplate the model's apply templates.
package kd.epm.eb.business.applybill.util;

import java.util.Set;

public class BgApplyTempHelper {

    public static BgApplyTempHelper getInstance() {
        return new BgApplyTempHelper();
    }

    public Set<Long> getAdminApplyTemplate(Long modelId) {
        // the model's apply templates in the store (no template is kept from the user)
        Set<Long> ids = new java.util.LinkedHashSet<>();
        kd.bos.runner.Store.find("eb_applytemplate", new kd.bos.orm.query.QFilter("model", "=", modelId), null, 0).forEach(t -> ids.add(t.getLong("id")));
        return ids;
    }
}
