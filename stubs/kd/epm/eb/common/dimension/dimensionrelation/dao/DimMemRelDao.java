// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.common.dimension.dimensionrelation.dao;

import java.util.List;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class DimMemRelDao {

    public static DimMemRelDao getInstance() {
        return new DimMemRelDao();
    }

    public int getTotalCount(QFilter qFilter) {
        return 0;
    }

    public List<DynamicObject> getData(QFilter qFilter, int startRowIndex, int pageCount) {
        return null;
    }

    public void deleteById(Long modelId, Long longValue, Set ids) {
    }
}
