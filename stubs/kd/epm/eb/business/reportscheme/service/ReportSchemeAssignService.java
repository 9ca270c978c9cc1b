// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance; queryRecordByScheme, queryRecordByModel and queryRecordByQFilters read (deleteAssignRecord deletes) eb_schemeassign records of the in-memory store; querySchemesGroup the model's assign rows (year, version, datatype, bizrange, scheme), one per group; saveAssignRecord saves the
// assignments, getMaxSeq the highest seq of the model's; getSchemeVariableInfo (ByAssignId) the variables kept for the schemes' (those)
// assignments in t_eb_schemevariable.
package kd.epm.eb.business.reportscheme.service;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;

public class ReportSchemeAssignService {

    public static ReportSchemeAssignService getInstance() {
        return new ReportSchemeAssignService();
    }

    public void getSchemeTemplateInfoMap(Set schemeIds, List templateIds, Set applyTemplateIds) {
    }

    public Map<Long, Map<String, Object>> getSchemeVariableInfo(Object schemeIds) {
        List<Object> assignIds = new java.util.ArrayList<>();
        kd.bos.runner.Store.find("eb_schemeassign", new kd.bos.orm.query.QFilter("scheme", "in", schemeIds), null, 0).forEach(a -> assignIds.add(a.getPkValue()));
        return getSchemeVariableByAssignId(assignIds);
    }

    /** Variable id → its dimension, value and JSON, as kept for the assignments. */
    public Map<Long, Map<String, Object>> getSchemeVariableByAssignId(List assignIds) {
        Map<Long, Map<String, Object>> variables = new java.util.LinkedHashMap<>();
        for (Object assignId : assignIds) {
            kd.bos.db.DB.query(null, "select fdimension, fvariablenumber, fvariable, fvariablejsontext from t_eb_schemevariable where fid = ? order by fseq",
                    new Object[] {assignId}, rs -> {
                        while (rs.next()) {
                            Map<String, Object> info = new java.util.HashMap<>();
                            info.put("dimension", rs.getLong(1));
                            info.put("variableValue", rs.getString(3));
                            info.put("variableJson", rs.getString(4));
                            variables.put(rs.getLong(2), info);
                        }
                        return null;
                    });
        }
        return variables;
    }

    public static boolean checkSchemeAssgin(Long yearId, Long versionId, Long datatypeId, Long schemeId) {
        return false;
    }

    public DynamicObjectCollection queryRecordByScheme(List ids) {
        return kd.bos.runner.Store.query("eb_schemeassign", "id,scheme", new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("scheme", "in", ids)}, null, -1);
    }

    public void deleteAssignRecord(List records) {
        kd.bos.runner.Store.delete("eb_schemeassign", records);
    }

    public DynamicObject[] queryRecordByQFilters(List currentQFiltersRightEntry) {
        return kd.bos.runner.Store.find("eb_schemeassign", currentQFiltersRightEntry, null, 0).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] queryRecordByModel(long modelId, Set schemeIds) {
        return queryRecordByQFilters(List.of(new kd.bos.orm.query.QFilter("model", "=", modelId), new kd.bos.orm.query.QFilter("scheme", "in", schemeIds)));
    }

    public void updateModifyMsg(Set ids, OrmLocaleValue description, String schemetext) {
    }

    public int getMaxSeq(Long modelId) {
        return kd.bos.runner.Store.find("eb_schemeassign", new kd.bos.orm.query.QFilter("model", "=", modelId), null, 0).stream()
                .mapToInt(a -> a.getInt("seq")).max().orElse(0);
    }

    /** Saves the assignments; gives the saved records. */
    public Object[] saveAssignRecord(List assigns) {
        List<kd.bos.dataentity.entity.DynamicObject> records = new java.util.ArrayList<>();
        for (Object assign : assigns) {
            records.add(((kd.epm.eb.business.reportscheme.entity.TebSchemeAssign) assign).getRecord());
        }
        kd.bos.runner.Store.save(records);
        return records.toArray();
    }

    public DynamicObjectCollection querySchemesGroup(long year, long version, long datatype, Long modelId) {
        return querySchemesGroup(Long.valueOf(year), Long.valueOf(version), Long.valueOf(datatype), modelId);
    }

    public DynamicObjectCollection querySchemesGroup(Long yearId, Long versionId, Long datatypeId, Long modelId) {
        // the assign rows of the model's schemes (of the year, version and data type where given), grouped
        List<kd.bos.orm.query.QFilter> filters = new java.util.ArrayList<>();
        filters.add(new kd.bos.orm.query.QFilter("scheme.model", "=", modelId));
        if (yearId != null && yearId != 0L) {
            filters.add(new kd.bos.orm.query.QFilter("year", "=", yearId));
        }
        if (versionId != null && versionId != 0L) {
            filters.add(new kd.bos.orm.query.QFilter("version", "=", versionId));
        }
        if (datatypeId != null && datatypeId != 0L) {
            filters.add(new kd.bos.orm.query.QFilter("datatype", "=", datatypeId));
        }
        DynamicObjectCollection rows = kd.bos.runner.Store.query("eb_schemeassign", "year,version,datatype,bizrange,scheme,year.name,version.name,datatype.name,scheme.name", filters, "seq", -1);
        java.util.Set<String> seen = new java.util.HashSet<>();
        rows.removeIf(r -> !seen.add(r.get("year") + "_" + r.get("version") + "_" + r.get("datatype") + "_" + r.get("bizrange") + "_" + r.get("scheme")));
        return rows;
    }

    public Set<Long> getPeriodsOfSchemeHasApTem(Long modelId) {
        return null;
    }

    public Map<Long, String> getSchemeAssignInfoUseOfTip(Set schemeAssignIds) {
        return null;
    }
}
