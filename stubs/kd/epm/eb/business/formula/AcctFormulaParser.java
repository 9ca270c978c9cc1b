// Stand-in, not the real class: parser reads the text of BudFormulaConfig.toString back into a config, the numbers
// resolved in the runner's store: the model (epm_model by shownumber), its data set (eb_dataset by number) and each
// dimension's member in the model cache ("@", a variable, and an empty member stay as they are).
package kd.epm.eb.business.formula;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Store;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.formula.BudFormulaConfig;
import kd.epm.eb.common.pojo.BasedataPojo;
import kd.epm.eb.common.pojo.DimViewMember;

public class AcctFormulaParser {

    public static BudFormulaConfig parser(String formulaStr) {
        BudFormulaConfig config = new BudFormulaConfig();
        Long modelId = null;
        for (String part : formulaStr.split(";")) {
            String key = part.substring(0, part.indexOf('='));
            String value = part.substring(part.indexOf('=') + 1);
            if ("model".equals(key)) {
                DynamicObject model = Store.find("epm_model", new QFilter("shownumber", "=", value), null, 1).stream().findFirst().orElse(null);
                modelId = model == null ? null : model.getLong("id");
                config.setModel(new BasedataPojo(modelId, null, value));
            } else if ("dataset".equals(key)) {
                DynamicObject dataset = Store.find("eb_dataset", new QFilter("number", "=", value).and(new QFilter("model", "=", modelId)), null, 1)
                        .stream().findFirst().orElse(null);
                config.setDataset(new BasedataPojo(dataset == null ? null : dataset.getLong("id"), null, value));
            } else if (value.isEmpty()) {
                config.getDimMembers().put(key, null);
            } else {
                String number = value.split("/")[0];
                Long viewId = value.contains("/") ? Long.valueOf(value.split("/")[1]) : 0L;
                Member member = "@".equals(number) ? null : ModelCacheContext.getOrCreate(modelId).getMember(key, null, number);
                config.getDimMembers().put(key, new DimViewMember(member == null ? 0L : member.getId(), null, number, viewId, null));
            }
        }
        return config;
    }
}
