// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance; checkRpaIntegrationByRef, checkEntityByRpaSchemeRef, queryStatus, checkDataBelongToCurrentUser, copyRpaScheme, deleteById and updateStatus use the store's eb_rpa_scheme records; loadToDyObj loads the store's record.
package kd.epm.eb.business.rpa.dao;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.eb.business.rpa.RpaConstants;
import kd.epm.eb.business.rpa.entity.RpaScheme;

public class RpaSchemeDao {

    public static RpaSchemeDao getInstance() {
        return new RpaSchemeDao();
    }

    public DynamicObjectCollection loadByModel(Long modelId) {
        return null;
    }

    /** Whether an eb_rpa_scheme record of the store of one of these org maps' integrations has its organisation (entryentity). */
    public boolean checkEntityByRpaSchemeRef(DynamicObject[] dys) {
        return dys != null && java.util.Arrays.stream(dys).anyMatch(ref -> kd.bos.runner.Store.find("eb_rpa_scheme", new kd.bos.orm.query.QFilter("rpaintegration",
                "=", ref.getLong("rpainte")), null, 0).stream().anyMatch(s -> s.getDynamicObjectCollection("entryentity").stream()
                .anyMatch(row -> java.util.Objects.equals(row.getLong("entity"), ref.getLong("entity")))));
    }

    /** Whether the user created each of these eb_rpa_scheme records of the store (creater). */
    public boolean checkDataBelongToCurrentUser(List ids, Long userId) {
        return kd.bos.runner.Store.find("eb_rpa_scheme", new kd.bos.orm.query.QFilter("id", "in", ids), null, 0).stream()
                .allMatch(s -> userId != null && userId.equals(s.getLong("creater")));
    }

    public boolean existsNumber(Long modelId, String number) {
        return false;
    }

    /** The eb_rpa_scheme record of the store. */
    public DynamicObject loadToDyObj(long rpaSchemeId) {
        return kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(rpaSchemeId, "eb_rpa_scheme");
    }

    public RpaScheme loadToModel(long rpaSchemeId) {
        return null;
    }

    public void deleteById(List ids) {
        kd.bos.runner.Store.delete("eb_rpa_scheme", ids);
    }

    /** A new eb_rpa_scheme record with the scheme's values, the number with "_copy", disabled. */
    public void copyRpaScheme(Long id) {
        DynamicObject source = kd.bos.runner.Store.byId("eb_rpa_scheme", id);
        if (source == null) {
            return;
        }
        DynamicObject copy = kd.bos.runner.Store.newObject("eb_rpa_scheme");
        copy.getValues().putAll(source.getValues());
        copy.set("id", null);
        copy.set("number", source.getString("number") + "_copy");
        copy.set("status", RpaConstants.Status.DISABLE.getBoolVal());
        kd.bos.runner.Store.save(copy);
    }

    public RpaScheme loadToModel(Long rpaSchemeId) {
        return null;
    }

    /** The id and status of these eb_rpa_scheme records of the store. */
    public DynamicObjectCollection queryStatus(List ids) {
        return kd.bos.runner.Store.query("eb_rpa_scheme", "id, status", new kd.bos.orm.query.QFilter("id", "in", ids), null, 0);
    }

    public void updateStatus(RpaConstants.Status status, List ids) {
        kd.bos.runner.Store.find("eb_rpa_scheme", new kd.bos.orm.query.QFilter("id", "in", ids), null, 0).forEach(o -> o.set("status", status.getBoolVal()));
    }

    /** Whether an eb_rpa_scheme record of the store refers to one of these integrations (with that status, when given). */
    public boolean checkRpaIntegrationByRef(List ids, RpaConstants.Status status) {
        return kd.bos.runner.Store.find("eb_rpa_scheme", new kd.bos.orm.query.QFilter("rpaintegration", "in", ids), null, 0).stream()
                .anyMatch(s -> status == null || String.valueOf(status.getValue()).equals(s.getString("status")));
    }
}
