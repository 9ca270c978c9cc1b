/*
 * Renders the report items of an analysis canvas. Each report item's template is loaded from
 * eb_templateentity and given the item's dimension views. A fixed or dynamic helper is chosen by
 * template type and run through a fixed series of spread steps, then the model is written back to
 * the item. Filter dimensions come from the selector items in the same list. Failures are logged
 * and collected per item, then shown together, so one bad item does not stop the rest.
 */
package kd.epm.eb.formplugin.analysiscanvas.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.analysiscanvas.exception.AnalysisCanvasException;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.ReportModel;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.SpreadTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

public interface IReportHelper {

    /**
     * Interface fields are implicitly static final, so this one logger is shared by the static
     * build method.
     */
    Log log = LogFactory.getLog(IReportHelper.class);

    /**
     * First step of the build sequence; filterDim is the map resolved from the selector items for
     * this report item.
     */
    void initSpreadManager(String itemId, ReportModel reportModel, ITemplateModel templateModel,
                           IModelCacheHelper modelCache, Map<String, String> filterDim);

    IFormView getView();

    kd.epm.eb.spread.control.ISpreadContainer getSpreadContainer();

    kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager getSpreadManager();

    ITemplateModel getTemplateModel();

    static void build(List<CustomItem> itemList, IFormView formView) {

        // A null or empty list returns before any query or view message.
        if (CollectionUtils.isEmpty(itemList)) {
            return;
        }

        List<String> errMsgList = new ArrayList<>(16);
        // Items are split by type string; every report item looks up its filters in the same
        // selector list.
        List<CustomItem> filterItemList = ModelHelper.getItems("select", itemList);
        List<CustomItem> reportItemList = ModelHelper.getItems("report", itemList);
        reportItemList.forEach(item -> {

            try {
                Map<String, String> filterDim = ModelHelper.getFilterFromSelector(item.getId(), filterItemList);
                ReportModel reportModel = ModelHelper.getModel(item, ReportModel.class);
                long modelId = IDUtils.toLong(reportModel.getModel());
                IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
                Pair<ITemplateModel, String> pair = getTemplateModel(reportModel.getTempId(), reportModel);

                // A null pair means the template has no data or it failed to parse; this return
                // exits only the lambda, so the item is skipped with no message and its model is
                // not updated.
                if (pair == null) {
                    return;
                }

                String templateData = pair.getRight();
                ITemplateModel templateModel = pair.getLeft();
                AbstractReportHelper reportHelper;

                // The template type is compared with the EBFIX number parsed to int; any other
                // type gets the dynamic helper, which also forces the spread type to report.
                if (Integer.parseInt(BgTemplateTypeEnum.EBFIX.getNumber()) == templateModel.getTemplateBaseInfo().getTemplatetype()) {
                    reportHelper = new FixReportHelper(item, reportModel, templateModel, modelCache, formView);
                } else {
                    reportHelper = new DynamicReportHelper(item, reportModel, templateModel, modelCache, formView);
                    templateModel.getTemplateBaseInfo().setSpreadType(SpreadTypeEnum.SPREADTYPE_REPORT.getIndex());
                }
                // 加载spreadManager
                reportHelper.initSpreadManager(item.getId(), reportModel, templateModel, modelCache, filterDim);
                // Steps run in this order: styles before and after the spread JSON and work
                // operations, then the manager and raw template JSON are cached before the command
                // is built.
                reportHelper.beforeResolveStyles();
                reportHelper.invokeSpreadJson();
                reportHelper.invokeWorkOperations();
                reportHelper.afterResolveStyles();
                reportHelper.cacheSpreadManager();
                reportHelper.cacheTemplate(templateData);
                // 构建命令
                reportHelper.buildSpreadCommand();
                // Reached only when every step above succeeded, so a failed item keeps its
                // previous model.
                ModelHelper.updateModel(item, reportModel);
            } catch (Exception e) {
                log.error(e.getMessage(),e);
                // Only the message is kept for the user; the full stack trace goes to the log.
                errMsgList.add(e.getMessage());
            }

        });
        if (CollectionUtils.isNotEmpty(errMsgList)) {
            // All collected messages appear in one dialog, one per line, after every item has been
            // tried.
            formView.showMessage(String.join("\n", errMsgList));
        }

    }

    /**
     * Dimension views from the report model are put into the template's map, so a key present in
     * both takes the report model's value.
     */
    static Pair<ITemplateModel, String> getTemplateModel(String tempId, ReportModel reportModel) {
        Pair<ITemplateModel, String> pair = getTemplateModel(tempId);

        if (pair != null) {
            ITemplateModel templateModel = pair.getLeft();
            if (templateModel != null) {
                Map<String, Long> modelViewMap = ModelHelper.getViewMap(reportModel.getDimensionViews());
                templateModel.getDimemsionViews().putAll(modelViewMap);
            }
        }

        return pair;
    }

    /**
     * A missing row throws, which build turns into a shown error, while empty or unparsable data
     * returns null, which build skips silently.
     */
    static Pair<ITemplateModel, String> getTemplateModel(String tempId) {

        String selectFields = "id,name,number,templatetype,dataunit,model,templateCatalog,dataset,dataset.businessmodel,isrelation,dimrelationinfo,data,dimmemdefaultdisplaytype,varbaseforeb,spreadserial";
        DynamicObject dyna = QueryServiceHelper.queryOne("eb_templateentity", selectFields, new QFilter("id", "=", IDUtils.toLong(tempId)).toArray());

        if (dyna == null) {
            throw new AnalysisCanvasException(ResManager.loadResFormat("引用的报表模板不存在，请检查。", "AnalysisCanvasDesignPlugin_22", "epm-eb-formplugin"));
        }
        BgTemplate templateBaseInfo = new BgTemplate();
        templateBaseInfo.setId(dyna.getLong("id"));
        templateBaseInfo.setName(dyna.getString("name"));
        templateBaseInfo.setNumber(dyna.getString("number"));
        templateBaseInfo.setTemplatetype(dyna.getInt("templatetype"));
        templateBaseInfo.setDataunit(dyna.getString("dataunit"));
        templateBaseInfo.setModelID(dyna.getLong("model"));
        templateBaseInfo.setCatalog(dyna.getLong("templateCatalog"));
        templateBaseInfo.setDatasetID(dyna.getLong("dataset"));
        // The boolean flag is stored as the string "1" or "0".
        templateBaseInfo.setIsDimRelation(dyna.getBoolean("isrelation") ? "1" : "0"); // 是否开启维度关联
        templateBaseInfo.setVarBase(dyna.getString("varbaseforeb"));
        templateBaseInfo.setBizModel(dyna.getLong("dataset.businessmodel"));
        templateBaseInfo.setDimMemDefaultDisplayType(dyna.getInt("dimmemdefaultdisplaytype")); // 统一设置维度成员展示类型
        String data = dyna.getString("data");
        if (StringUtils.isEmpty(data)) {
            return null;
        }
        ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(data);
        if (templateModel == null) {
            return null;
        }
        // The base info built from the queried row replaces what the parsed JSON carried.
        templateModel.setTemplateBaseInfo(templateBaseInfo);
        templateModel.setSpreadSerilal(dyna.getString("spreadserial"));

        // The raw JSON is returned beside the parsed model so build can cache it unchanged.
        return Pair.of(templateModel, data);
    }

}
