// Stand-in, not the real class: only what this project calls; getInstance gives an instance; the member relations are
// the epm_dimmemberrelation records of the store (counted, read a page at a time in dseq order, all with no page size, deleted by id).
package kd.epm.eb.common.dimension.dimensionrelation.dao;

import java.util.List;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Store;

public class DimMemRelDao {

    public static DimMemRelDao getInstance() {
        return new DimMemRelDao();
    }

    public int getTotalCount(QFilter qFilter) {
        return Store.find("epm_dimmemberrelation", qFilter, null, -1).size();
    }

    /** The records of the filter from row startRowIndex, at most pageCount of them, in dseq order. */
    public List<DynamicObject> getData(QFilter qFilter, int startRowIndex, int pageCount) {
        List<DynamicObject> all = Store.find("epm_dimmemberrelation", qFilter, "dseq", -1);
        int from = Math.min(startRowIndex, all.size());
        return all.subList(from, pageCount <= 0 ? all.size() : Math.min(from + pageCount, all.size())); // no page size: all of them
    }

    /** Deletes the member relations of these ids of the scheme. */
    public void deleteById(Long modelId, Long relationId, Set ids) {
        if (!ids.isEmpty()) {
            Store.delete("epm_dimmemberrelation", new QFilter[] {new QFilter("relationid", "=", relationId), new QFilter("id", "in", ids)});
        }
    }
}
