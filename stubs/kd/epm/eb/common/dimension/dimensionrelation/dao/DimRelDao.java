// Stand-in, not the real class: only what this project calls; getInstance gives an instance; the schemes are the
// epm_dimensionrelation records, their member relations epm_dimmemberrelation records (relationid).
package kd.epm.eb.common.dimension.dimensionrelation.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Store;

public class DimRelDao {

    public static DimRelDao getInstance() {
        return new DimRelDao();
    }

    /** A new version id on the scheme (its member relations changed). */
    public void updateVersion(Long modelId, Long relationId) {
        DynamicObject scheme = getRelationById(modelId, relationId);
        if (scheme != null) {
            scheme.set("version", Store.newId());
            Store.save(scheme);
        }
    }

    /** The scheme of this id in the model, or null. */
    public DynamicObject getRelationById(Long modelId, Long pkId) {
        DynamicObject scheme = pkId == null ? null : Store.byId("epm_dimensionrelation", pkId);
        return scheme != null && modelId != null && modelId.equals(scheme.getLong("model")) ? scheme : null;
    }

    /** Deletes the scheme and its member relations. */
    public void deleteRelation(Long nodeId) {
        Store.delete("epm_dimmemberrelation", new QFilter("relationid", "=", nodeId));
        Store.delete("epm_dimensionrelation", new Object[] {nodeId});
    }
}
