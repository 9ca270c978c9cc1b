// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance; querySchemeByModelId reads eb_rptscheme records of the in-memory store.
package kd.epm.eb.business.reportscheme.service;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.eb.business.reportscheme.entity.TebScheme;
import kd.epm.eb.common.cache.IModelCacheHelper;

public class ReportSchemeService {

    public static ReportSchemeService getInstance() {
        return new ReportSchemeService();
    }

    public DynamicObject[] loadSchemes(Long[] longs) {
        return null;
    }

    public DynamicObject saveScheme(TebScheme scheme, boolean flag) {
        return null;
    }

    public DynamicObjectCollection queryRecordBySchemeId2(Long oldId) {
        return null;
    }

    public int getMaxSeq(Long modelId) {
        return 0;
    }

    public void updateStatus(String status, List ids) {
    }

    public void deleteSchemes(List ids) {
    }

    public boolean isExistApReport(Long modelId, Long longValue, Long longValue2, Long longValue3, Long longValue4) {
        return false;
    }

    public DynamicObjectCollection querySchemeByQFilters(String selects, List currentQFiltersLeftEntry) {
        return null;
    }

    public DynamicObjectCollection querySchemeByModelId(String selects, Long modelId) {
        return kd.bos.runner.Store.query("eb_rptscheme", selects, new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("model", "=", modelId)}, "number", -1);
    }

    public DynamicObjectCollection queryTemplateBySchemeIds(List schemeIds) {
        return null;
    }

    public void deleteRecordById(List needDeleteRecordIds) {
    }

    public boolean isExistApReport(Long id, List list, IModelCacheHelper modelCacheHelper, Long orgView) {
        return false;
    }

    public DynamicObjectCollection queryApRecordBySchemeId(Long id) {
        return null;
    }

    public void deleteRecordByIdTemplateIdAndOrgId(Long id, Set selectTemplate, Set selectOrg, Set hasReocrdId, String range) {
    }

    public boolean exist(Long modelId, String string, String number, Long id) {
        return false;
    }

    public Map<String, DynamicObject> getTemplateByID(Long modelId) {
        return null;
    }

    public Set<Long> queryRecordId(Long schemeId, Set templateIdset, Set parentOrgSet, Long modelId, Long orgView, Set orgSelectSet) {
        return null;
    }

    public void deleteRecord(Long id) {
    }

    public DynamicObjectCollection queryReocrdBySchemeIdTemplateIdAndOrgId(Long schemeId, Set templateIdset, Set orgSelectSet) {
        return null;
    }

    public DynamicObjectCollection queryRecordBySchemeAndTemplate(List schemeSet, List templateSet) {
        return null;
    }

    public boolean isSchemeClose(Long schemeId) {
        return false;
    }

    public Boolean isExistCurrentApCoBill(Long modelId, Long billId) {
        return null;
    }

    public Boolean isExistCurrentAuditBill(Long modelId, Long billId) {
        return null;
    }

    public DynamicObjectCollection queryRecordBySchemeIds(Object object) {
        return null;
    }
}
