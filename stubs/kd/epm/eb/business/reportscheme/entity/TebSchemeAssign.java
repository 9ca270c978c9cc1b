// Stand-in, not the real class: only what this project calls; an assignment of a scheme (an eb_schemeassign record of the
// store, not yet saved: scheme, year, data type, version, creator, model, business model, seq, apply scope, description, name, assign time).
package kd.epm.eb.business.reportscheme.entity;

import java.util.Date;

public class TebSchemeAssign {

    private final kd.bos.dataentity.entity.DynamicObject record = kd.bos.runner.Store.newObject("eb_schemeassign");

    public TebSchemeAssign() {
    }

    public TebSchemeAssign(Long key, Long yearId, Long datatypeId, Long versionId, Long userId, Long modelId, Long value, int seq, Date time, String applyScope, Object description, String name) {
        record.set("scheme", kd.bos.runner.Store.byId("eb_rptscheme", key));
        record.set("year", kd.bos.runner.Store.byId("epm_periodmembertree", yearId));
        record.set("datatype", kd.bos.runner.Store.byId("epm_datatypemembertree", datatypeId));
        record.set("version", kd.bos.runner.Store.byId("epm_versionmembertree", versionId));
        record.set("creator", kd.bos.runner.Store.byId("bos_user", userId));
        record.set("model", kd.bos.runner.Store.byId("epm_model", modelId));
        record.set("bizrange", kd.bos.runner.Store.byId("eb_dataset", value));
        record.set("seq", seq);
        record.set("modifydate", time);
        record.set("assigntime", time);
        record.set("applyscope", applyScope);
        record.set("description", description);
        record.set("name", name);
    }

    public void setCreatedate(Date time) {
        record.set("createdate", time);
    }

    /** The record to save. */
    public kd.bos.dataentity.entity.DynamicObject getRecord() {
        return record;
    }
}
