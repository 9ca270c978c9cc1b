// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance; a template refers to no variables; the section button opens eb_rptsection with the template's ids.
package kd.epm.eb.business.analyzeReport.service;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.analysereport.pojo.AnalyseRptEntity;
import kd.epm.eb.common.analysereport.pojo.MemberView;
import kd.epm.eb.common.analysereport.pojo.formula.FormulaCheckResult;
import kd.epm.eb.common.analysereport.pojo.quote.RefDimColInfo;
import kd.epm.eb.common.analysereport.pojo.quote.RefDimStrInfo;
import kd.epm.eb.common.analysereport.pojo.quote.VarQuoteInfo;
import kd.epm.eb.common.analysereport.pojo.var.MemberVarValObj;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.spread.template.ITemplateModel;

public class AnalyseReportUtil {

    public static java.util.List<String> dataTypes;

    public static AnalyseReportUtil getInstance() {
        return new AnalyseReportUtil();
    }

    public List<Map<String, String>> parseToFrontNodes(String formulaString) {
        return null;
    }

    public Object getMetricTypeQFilter() {
        return null;
    }

    public RefDimStrInfo getRefDimNumsStr(RefDimColInfo refDimColInfo, Long modelId, Long bizModelId) {
        return null;
    }

    public void selMemberEntryQ(long modelId, boolean flag, DynamicObjectCollection memberEntity, Object dimGroup, List quotes, RefDimColInfo refDimColInfo, long datasetId, long combineId) {
    }

    public FormulaCheckResult parseToFormulaNode(String formulaString, Long modelId, Long bizModelId, boolean flag) {
        return null;
    }

    public String parseToFormulaString(List formulaNodes, StringBuilder formulaToShow, Pair baseInfo) {
        return null;
    }

    public RefDimStrInfo getRefDimNumsByQuote(VarQuoteInfo varQuoteInfo, Long modelId, Long bizModelId) {
        return null;
    }

    public Long getBaseYearVarId(Long modelId) {
        return null;
    }

    public boolean buildVarEntryRows(DynamicObjectCollection entryRows, Map dimVarInfo, Map varValUserRecord, IModelCacheHelper modelCacheHelper) {
        return false;
    }

    /** Stand-in: the variable rows' values (variable, member, view) by their dimension's number. */
    public Map<String, List<MemberVarValObj>> selValInfo(DynamicObjectCollection rows, Long modelId, Long bizModelId) {
        Map<String, List<MemberVarValObj>> result = new java.util.LinkedHashMap<>();
        for (DynamicObject row : rows) {
            result.computeIfAbsent(row.getString("vardim.number"), k -> new java.util.ArrayList<>()).add(
                    new MemberVarValObj(row.getLong("varitem.id"), row.getLong("varvalid"), row.getLong("varvalviewid")));
        }
        return result;
    }

    public void openImportPage(IFormView view, boolean isTemplate, Long modelId, Long bizModelId, CloseCallBack closeCallBack) {
    }

    public BaseShowParameter getRptSectionForm(IFormView view, Long modelId, Long bizModelId, String formId) {
        return null;
    }

    public Map<String, List<MemberVarValObj>> getVarValInfoFromParam(Map data) {
        return null;
    }

    public Object getAndDelVarValInfoFromCache(Map customParams) {
        return null;
    }

    public Map<String, MemberView> parseVarInfo(AnalyseRptEntity templateData) {
        return null;
    }

    public void openBaseForm(Object id, boolean readOnly, AnalyseRptEntity templateData, IFormView view, CloseCallBack closeCallBack) {
    }

    public void openImportPage(IFormView view, boolean isTemplate, Long modelId, long bizModelId, CloseCallBack closeCallBack) {
    }

    public Map<String, MemberView> parseVarInfo(DynamicObjectCollection entryRows, Long modelId) {
        return null;
    }

    public Map<Long, Set<Long>> getDimGroupVarInfos(Set dimGroupIds) {
        return new java.util.HashMap<>();
    }

    public void selRefDimNumsOnCondition(RefDimColInfo refDimColInfo, Object refConditionIds) {
    }

    public void selRefDimNumsOnDimGroup(RefDimColInfo refDimColInfo, Collection refDimGroupIds) {
    }

    public void addVarValInfo4Params(Map varValInfo, Map params) {
    }

    public void buildVarEntryRows(Map varValObjs, DynamicObjectCollection entryRows, IModelCacheHelper modelCacheHelper) {
    }

    public Map<Long, Set<Long>> getTempRefVarInfos(Object rptTemplateId) {
        return new java.util.HashMap<>();
    }

    public void updateDimGroups(Long modelId, Long datasetId) {
    }

    public void selRptSectionRefDimInfo(DynamicObject sectionObj, List quotes) {
    }

    public void upRptSection4TempChange(ITemplateModel templateModel) {
    }

    /** Opens the section form (eb_rptsection) with the template's model, business model and id. */
    public void openRptSectionForm4BgTemp(ITemplateModel templateModel, Object view) {
        kd.bos.form.FormShowParameter param = new kd.bos.form.FormShowParameter();
        param.setFormId("eb_rptsection");
        param.getOpenStyle().setShowType(kd.bos.form.ShowType.Modal);
        param.setCustomParam("modelId", templateModel.getModelId());
        param.setCustomParam("bizModelId", templateModel.getTemplateBaseInfo().getBizModel());
        param.setCustomParam("templateId", templateModel.getTemplateBaseInfo().getId());
        ((kd.bos.form.IFormView) view).showForm(param);
    }
}
