// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance; queryRecordByScheme reads eb_schemeassign records of the in-memory store; querySchemesGroup the model's assign rows (year, version, datatype, bizrange, scheme), one per group.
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

    public Map<Long, Map<String, Object>> getSchemeVariableInfo(Object object) {
        return null;
    }

    public Map<Long, Map<String, Object>> getSchemeVariableByAssignId(List assignIds) {
        return null;
    }

    public static boolean checkSchemeAssgin(Long yearId, Long versionId, Long datatypeId, Long schemeId) {
        return false;
    }

    public DynamicObjectCollection queryRecordByScheme(List ids) {
        return kd.bos.runner.Store.query("eb_schemeassign", "id,scheme", new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("scheme", "in", ids)}, null, -1);
    }

    public void deleteAssignRecord(List records) {
    }

    public DynamicObject[] queryRecordByQFilters(List currentQFiltersRightEntry) {
        return null;
    }

    public DynamicObject[] queryRecordByModel(long modelId, Set schemeIds) {
        return null;
    }

    public void updateModifyMsg(Set ids, OrmLocaleValue description, String schemetext) {
    }

    public int getMaxSeq(Long modelId) {
        return 0;
    }

    public Object[] saveAssignRecord(List list) {
        return null;
    }

    public DynamicObjectCollection querySchemesGroup(long year, long version, long datatype, Long modelId) {
        return null;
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

    public Map<Long, String> getSchemeAssignInfoUseOfTip(Set set) {
        return null;
    }
}
