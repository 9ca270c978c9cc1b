// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.business.rpa.dao;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;

public class RpaIntegrationCateDao {

    public static RpaIntegrationCateDao getInstance() {
        return new RpaIntegrationCateDao();
    }

    public DynamicObject load(Long parentId) {
        return null;
    }

    public int getCurNodeSequence(Long modelId, Long parentId) {
        return 0;
    }

    public boolean checkNumberExisted(Long longValue, Long longValue2, String number) {
        return false;
    }

    public void deleteById(List currentCateChildIds) {
    }
}
