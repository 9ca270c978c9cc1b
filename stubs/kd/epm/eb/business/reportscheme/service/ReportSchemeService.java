// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance; querySchemeByModelId reads eb_rptscheme records of the in-memory store; queryRecordBySchemeIds the schemes' apply-template/org rows (eb_templateorg), queryTemplateBySchemeIds all their template/org rows, queryRecordBySchemeAndTemplate their rows of given apply templates;
// loadSchemes, saveScheme (the scheme and its assignment rows), getMaxSeq, updateStatus, deleteSchemes, deleteRecordById and
// queryRecordBySchemeId2 work on eb_rptscheme and eb_templateorg in the store; getTemplateByID the model's budget and apply
// templates by id.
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

    public DynamicObject[] loadSchemes(Long[] ids) {
        return kd.bos.servicehelper.BusinessDataServiceHelper.load("eb_rptscheme", "", new kd.bos.orm.query.QFilter("id", "in", java.util.Arrays.asList(ids)), "seq", 0);
    }

    public DynamicObject saveScheme(TebScheme scheme, boolean isNew) {
        DynamicObject o = isNew ? null : kd.bos.runner.Store.byId("eb_rptscheme", scheme.getId());
        if (o == null) {
            o = kd.bos.runner.Store.newObject("eb_rptscheme");
            o.set("id", scheme.getId());
            o.set("creator", scheme.getCreatorId());
            o.set("createdate", scheme.getCreateTime());
        }
        o.set("number", scheme.getNumber());
        o.set("name", scheme.getName());
        o.set("model", scheme.getModelId());
        o.set("bizrange", scheme.getBizRangeId());
        o.set("orgview", scheme.getOrgViewId());
        o.set("status", scheme.getStatus());
        o.set("applyscope", scheme.getApplyscope());
        o.set("description", scheme.getDescription());
        o.set("commitcheck", scheme.isCommitcheck());
        o.set("seq", scheme.getSeq());
        o.set("modifier", scheme.getModifierId());
        o.set("modifydate", scheme.getModifyTime());
        kd.bos.runner.Store.save(o);
        for (kd.epm.eb.business.reportscheme.entity.TebTemplateAssignOrg r : scheme.getAllocateRecords()) {
            DynamicObject row = kd.bos.runner.Store.newObject("eb_templateorg");
            row.set("id", r.getId());
            row.set("scheme", r.getSchemeId());
            row.set("1".equals(r.getTemplatetype()) ? "applytemplate" : "template", r.getTemplateId());
            row.set("org", r.getOrgId());
            row.set("orgrange", r.getOrgRange());
            row.set("templatetype", r.getTemplatetype());
            row.set("recordseq", r.getSeq());
            row.set("creator", r.getUserId());
            row.set("createdate", r.getTime());
            kd.bos.runner.Store.save(row);
        }
        return o;
    }

    public DynamicObjectCollection queryRecordBySchemeId2(Long oldId) {
        return kd.bos.runner.Store.query("eb_templateorg", "id,org,orgrange,templatetype,template,applytemplate.id",
                new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("scheme", "=", oldId)}, "recordseq", -1);
    }

    public int getMaxSeq(Long modelId) {
        return kd.bos.runner.Store.find("eb_rptscheme", new kd.bos.orm.query.QFilter("model", "=", modelId), null, 0).stream()
                .mapToInt(o -> o.get("seq") == null ? 0 : o.getInt("seq")).max().orElse(0);
    }

    public void updateStatus(String status, List ids) {
        for (DynamicObject o : loadSchemes((Long[]) ids.toArray(new Long[0]))) {
            o.set("status", status);
            kd.bos.runner.Store.save(o);
        }
    }

    public void deleteSchemes(List ids) {
        kd.bos.runner.Store.delete("eb_templateorg", new kd.bos.orm.query.QFilter("scheme", "in", ids));
        kd.bos.runner.Store.delete("eb_rptscheme", ids);
    }

    public boolean isExistApReport(Long modelId, Long schemeId, Long yearId, Long versionId, Long dataTypeId) {
        return false;
    }

    public DynamicObjectCollection querySchemeByQFilters(String selects, List currentQFiltersLeftEntry) {
        return null;
    }

    public DynamicObjectCollection querySchemeByModelId(String selects, Long modelId) {
        return kd.bos.runner.Store.query("eb_rptscheme", selects, new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("model", "=", modelId)}, "number", -1);
    }

    public DynamicObjectCollection queryTemplateBySchemeIds(List schemeIds) {
        // the template/org rows of the schemes, budget (templatetype 0) and apply (1) templates
        return kd.bos.runner.Store.query("eb_templateorg", "scheme,scheme.name,templatetype,template,template.name,applytemplate,applytemplate.name,org",
                new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("scheme", "in", schemeIds)}, "recordseq", -1);
    }

    public void deleteRecordById(List needDeleteRecordIds) {
        kd.bos.runner.Store.delete("eb_templateorg", needDeleteRecordIds);
    }

    public boolean isExistApReport(Long id, List list, IModelCacheHelper modelCacheHelper, Long orgView) {
        return false;
    }

    public DynamicObjectCollection queryApRecordBySchemeId(Long id) {
        return null;
    }

    public void deleteRecordByIdTemplateIdAndOrgId(Long id, Set selectTemplate, Set selectOrg, Set hasReocrdId, String range) {
    }

    public boolean exist(Long modelId, String field, String value, Long id) {
        return false;
    }

    public Map<String, DynamicObject> getTemplateByID(Long modelId) {
        Map<String, DynamicObject> templates = new java.util.HashMap<>();
        for (String entity : new String[] {"eb_templateentity", "eb_applytemplate"}) {
            kd.bos.runner.Store.find(entity, new kd.bos.orm.query.QFilter("model", "=", modelId), null, 0).forEach(t -> templates.put(t.getString("id"), t));
        }
        return templates;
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
        // the apply-template rows (templatetype 1) of those schemes with those templates
        return kd.bos.runner.Store.query("eb_templateorg", "scheme,scheme.name,applytemplate,applytemplate.name",
                new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("scheme", "in", schemeSet), new kd.bos.orm.query.QFilter("applytemplate", "in", templateSet),
                        new kd.bos.orm.query.QFilter("templatetype", "=", "1")}, "recordseq", -1);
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

    public DynamicObjectCollection queryRecordBySchemeIds(Object schemeIds) {
        // the apply-template rows (templatetype 1) of the schemes: scheme, template, org and its range
        return kd.bos.runner.Store.query("eb_templateorg", "scheme,applytemplate,org,org.number,orgrange,scheme.createdate,scheme.orgview",
                new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("scheme", "in", schemeIds), new kd.bos.orm.query.QFilter("templatetype", "=", "1")}, "recordseq", -1);
    }
}
