// Stand-in, not the real class: only what this project calls; getInstance gives an instance; the categories are the store's
// eb_rpa_integration_cate records (model, parent, number, name, sequence).
package kd.epm.eb.business.rpa.dao;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;

public class RpaIntegrationCateDao {

    public static RpaIntegrationCateDao getInstance() {
        return new RpaIntegrationCateDao();
    }

    public DynamicObject load(Long parentId) {
        return kd.bos.runner.Store.byId("eb_rpa_integration_cate", parentId);
    }

    /** The next sequence under the parent: one past the largest of its categories' (1 for none). */
    public int getCurNodeSequence(Long modelId, Long parentId) {
        return cates(modelId).stream().filter(c -> java.util.Objects.equals(c.getLong("parent"), parentId)).mapToInt(c -> c.getInt("sequence")).max().orElse(0) + 1;
    }

    /** Whether another category of the model (not this id) has the number. */
    public boolean checkNumberExisted(Long id, Long modelId, String number) {
        return cates(modelId).stream().anyMatch(c -> !java.util.Objects.equals(c.getLong("id"), id) && String.valueOf(number).equals(c.getString("number")));
    }

    public void deleteById(List currentCateChildIds) {
        kd.bos.runner.Store.delete("eb_rpa_integration_cate", currentCateChildIds);
    }

    private static List<DynamicObject> cates(Long modelId) {
        return kd.bos.runner.Store.find("eb_rpa_integration_cate", new kd.bos.orm.query.QFilter("model", "=", modelId), null, 0);
    }
}
