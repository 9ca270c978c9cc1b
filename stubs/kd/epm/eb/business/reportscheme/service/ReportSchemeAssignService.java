// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance; queryRecordByScheme reads eb_schemeassign records of the in-memory store.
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
        return null;
    }

    public Set<Long> getPeriodsOfSchemeHasApTem(Long modelId) {
        return null;
    }

    public Map<Long, String> getSchemeAssignInfoUseOfTip(Set set) {
        return null;
    }
}
