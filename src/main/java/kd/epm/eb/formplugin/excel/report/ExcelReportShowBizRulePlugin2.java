/*
 * Runs the business-rule display plugin for Excel requests by binding it to a form view created
 * from a cached "bizruleset" page id. Both the inherited logic and the overridden getters
 * therefore read the same page cache. Model, template, data set and data unit values come from
 * that cache, and the rule object built by the parent is reshaped into the Excel-specific type.
 */
package kd.epm.eb.formplugin.excel.report;

import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleBo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.excel.ExcelApiCommon;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelReportShowBizRuleBo;
import kd.epm.eb.formplugin.excel.submit.ExcelReportSubMitCommon;
import kd.epm.eb.formplugin.rulemanage.reportshowbizrule.ReportShowBizRulePlugin2;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.spread.template.spread.style.MetricCellStyleInfo;

/**
 * excel 联查处理
 *
 */


public class ExcelReportShowBizRulePlugin2 extends ReportShowBizRulePlugin2 {


    public  ExcelReportShowBizRulePlugin2(){
        super();
        IFormView view;
        // The view must be set in the constructor, before any getter runs, because every getter
        // reads getPageCache() from this view.
        String pageId =  ExcelApiCommon.getPageCacheId("bizruleset");
        view = ExcelReportSubMitCommon.iniFormView(pageId,"bizruleset",null);
        this.setView(view);
    }

    @Override
    public Long getDataSetId() {
        // Cached values are strings converted with IDUtils.toLong, and the keys must match those
        // written into the bizruleset page cache.
        return IDUtils.toLong(getPageCache().get("dataSetId"));
    }

    @Override
    public Long getTemplateId() {
        return IDUtils.toLong(getPageCache().get("templateId"));
    }

    @Override
    public String getDataUnit() {
        return getPageCache().get("dataUnit");
    }

    @Override
    public Long getModelId() {
        return  IDUtils.toLong(getPageCache().get("modelId"));
    }

    public void setMetricCellStyleInfoList(List<MetricCellStyleInfo> metricCellStyleInfoList) {
        // Assigns the inherited field, so getMetricCellStyleInfoList and any parent code reading
        // the field see the list supplied by the Excel caller.
        this.metricCellStyleInfoList  = metricCellStyleInfoList;
    }

    @Override
    public List<MetricCellStyleInfo> getMetricCellStyleInfoList() {
        return metricCellStyleInfoList;
    }

    @Override
    public ReportShowBizRuleBo getBizRuleObjByDimMembs(long modelId, Map<String, String> memberNumbers,
                                                       RuleDto ruleDto, AnalysisContext analyContext,Long busModelId){
       ReportShowBizRuleBo  reportShowBizRuleBo = super.getBizRuleObjByDimMembs(modelId, memberNumbers, ruleDto, analyContext, busModelId);
       // Value formatting is applied to the parent's result before serialization, so the JSON copy
       // carries the formatted values.
       handleValueFormat(reportShowBizRuleBo);
       // A JSON round trip copies the parent object into ExcelReportShowBizRuleBo; only fields
       // that serialize and map by name carry over.
       ExcelReportShowBizRuleBo excelReportShowBizRule =  (ExcelReportShowBizRuleBo)JsonUtils.readValue(JsonUtils.getJsonString(reportShowBizRuleBo),ExcelReportShowBizRuleBo.class);
       // Expression panels are computed from the original object and then set on the copy.
       excelReportShowBizRule.setExprPanels(getExprPanels(reportShowBizRuleBo));
       return excelReportShowBizRule;

    }

}
