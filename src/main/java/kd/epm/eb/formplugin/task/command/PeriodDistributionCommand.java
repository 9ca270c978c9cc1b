/*
 * Opens the period distribution page for the cells selected in a report. execute runs
 * beforeExecute, doExecute and afterExecute in a fixed order. beforeExecute stores the view and
 * page cache, and doExecute uses them. doExecute rejects selections that span several views of one
 * dimension, that have no complete members or that fail the dimension relation check. It then
 * builds a PeriodDisPageDomain, serializes it to JSON and opens eb_perioddistribution in a new
 * main tab. The TypeEnum passed to the constructor decides whether the page receives "average" or
 * "rate".
 */
package kd.epm.eb.formplugin.task.command;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.perioddistribution.domain.PeriodDisPageDomain;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.PeriodDistribution.PeriodDistributionUtils;
import kd.epm.eb.formplugin.task.BgTaskExecutePlugin;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.spread.style.MetricCellStyleInfo;
import kd.epm.eb.spread.utils.ReportEditHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Triple;

/**
 * 周期分配
 */
public class PeriodDistributionCommand {

    /**
     * Each constant's description is the string sent to the page through
     * PeriodDisPageDomain.setType.
     */
    public enum TypeEnum {

        average("average"),
        rate("rate");

        private String description;
        public String getDescription() {
            return description;
        }
        TypeEnum(String description){
            this.description = description;
        }
    }

    /**
     * Fixed for the life of the instance and read only when the page domain is built.
     */
    private TypeEnum type;
    public PeriodDistributionCommand(TypeEnum type){
        this.type = type;
    }

    /**
     * These three fields are null until beforeExecute fills them, and doExecute calls formView.
     * Calling doExecute on its own before beforeExecute therefore fails, and execute guarantees
     * the order.
     */
    protected AbstractReportPlugin formPlugin = null;
    protected IFormView formView = null;
    protected IPageCache pageCache = null;

    /**
     * 执行前处理
     * @param formPlugin
     */
    public void beforeExecute(AbstractReportPlugin formPlugin){
        this.formPlugin = formPlugin;
        this.formView = formPlugin.getView();
        this.pageCache = (IPageCache)this.formView.getService(
            IPageCache.class);
    }

    /**
     * 执行命令
     * @param formPlugin
     */
    public void doExecute(AbstractReportPlugin formPlugin) {
        List<String> rangePosition = formPlugin.getSpreadSelector().getRangePosition();
        Triple<Map<String, Long>, Map<String, Map<String, Long>>, Map<String, Map<String, Long>>>  viewByRange = formPlugin.getDimensionViewByRange(rangePosition);
        // Multi-view checks run whenever the range maps at least one dimension.
        if (!viewByRange.getMiddle().isEmpty() || !viewByRange.getRight().isEmpty()) {
            ReportEditHelper reportEditHelper = new ReportEditHelper(formView);
            if (reportEditHelper.existsMultiView(viewByRange.getMiddle()) || reportEditHelper.existsMultiView(viewByRange.getRight())) {
                formView.showTipNotification(ResManager.loadKDString("选择的报表区域同一维度存在多个视图，请分开选择。", "PeriodDistributionCommand_3", "epm-eb-formplugin", new Object[0]));
                return;
            }
        }
        // Dimension views are read from the first selected position only. With no selection an
        // empty position string is passed.
        Map<String, Long> dimensionView = formPlugin.getDimensionViewByPos(CollectionUtils.isNotEmpty(rangePosition) ? rangePosition.get(0) : "");

        //获取选择单元格的所有维度及成员
        List<Map<String, String>> cells = formPlugin.getAllDimMemNumByRange(rangePosition);

        //判断坐标信息的维度成员长度
        if (cells.isEmpty()) {
            formView.showTipNotification(ResManager.loadKDString("请选择完整的维度成员。", "PeriodDistributionCommand_0", "epm-eb-formplugin", new Object[0]));
            return;
        }
        IModelCacheHelper modelCache = formPlugin.getModelCacheHelper();
        ITemplateModel templateModel = formPlugin.getTemplateModel();
        //模板度量小数位设置
        List<MetricCellStyleInfo> metricCellStyleInfos = templateModel.getMetricCellStyleInfo();
        Long datasetID = templateModel.getTemplateBaseInfo().getDatasetID();
        Long bizModelId = templateModel.getTemplateBaseInfo().getBizModel();

        // Any KDBizException raised in this block, including from the relation check or domain
        // building, is caught below and shown as a tip rather than propagated.
        try {
            List<Long> dimRelList = formPlugin.getDimRelation();
            Map<String, Set<String>> dimRelMap = formPlugin.getDimRelationMap();
            // The current period id comes from the plugin's own page cache under CURRENT_PERIOD
            // and feeds the dimension relation check.
            Long currPeriod = IDUtils.toLong(formPlugin.getPageCache().get("CURRENT_PERIOD"));
            PeriodDistributionUtils.checkDimRelation(cells,modelCache,bizModelId,currPeriod,dimRelMap,dimRelList);

            //数据处理
            PeriodDisPageDomain pageDomain = PeriodDistributionUtils.filterDetailMember(cells,dimensionView,datasetID,modelCache);
            // A null domain ends the command silently, with no notification to the user.
            if (pageDomain == null){
                return;
            }
            pageDomain.setModelId(templateModel.getModelId());
            pageDomain.setTemplateId(templateModel.getTemplateBaseInfo().getId());
            pageDomain.setDataSetId(datasetID);
            // Passes the template's per-metric decimal places so the page can round values the
            // same way the report displays them.
            pageDomain.setMetricScale(style2Scale(metricCellStyleInfos));
            pageDomain.setType(type.getDescription());

            //发起页面
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setCustomParam("pageDomain", JSON.toJSONString(pageDomain));
            formShowParameter.setFormId("eb_perioddistribution");
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The operation log is written before the form is shown, so it is recorded even if
            // showing the form fails afterwards.
            writeLog("perioddistribution", new MultiLangEnumBridge("期间变动", "PeriodDistributionCommand_1", "epm-eb-formplugin"), formView);
            // The close callback goes to a new BgTaskExecutePlugin instance under the action id
            // "perioddistribution".
            formShowParameter.setCloseCallBack(new CloseCallBack(new BgTaskExecutePlugin(),"perioddistribution"));
            formView.showForm(formShowParameter);

        } catch (KDBizException e) {
            formView.showTipNotification(e.getMessage());
        }
    }

    /**
     * Maps each metric number to its decimal places. A null list gives an empty map. If two
     * entries share a metric number, the later one wins.
     */
    private Map<String,Integer> style2Scale(List<MetricCellStyleInfo> metricCellStyleInfos){
        if (metricCellStyleInfos == null){
            return new HashMap<>();
        }
        Map<String,Integer> stringIntegerHashMap = new HashMap<>(metricCellStyleInfos.size());

        for (MetricCellStyleInfo metricCellStyleInfo : metricCellStyleInfos) {
            stringIntegerHashMap.put(metricCellStyleInfo.getMetricNumber(),fmToDecimalnum(metricCellStyleInfo.getFm()));
        }

        return stringIntegerHashMap;
    }

    /**
     * Counts the digits after the single dot in a format string. For "#,##0.000" the split gives
     * "#,##0" and "000", so the result is 3. A format with no dot, such as "0", gives 0, and so
     * does one with more than one dot. Only a null format gets the default of 2.
     */
    private int fmToDecimalnum(String fm){
        //default
        int decimalnum = 2;
        if (fm != null){
            String[] fmSplit = fm.split("\\.");
            if (fmSplit.length == 2){
                decimalnum = fmSplit[1].length();
            }else{
                decimalnum = 0;
            }
        }
        return decimalnum;
    }

    /**
     * 执行后
     * @param formPlugin
     */
    public void afterExecute(AbstractReportPlugin formPlugin) {
    }

    /**
     * 模板方法
     * @param formPlugin
     */
    public final void execute(AbstractReportPlugin formPlugin) {
        this.beforeExecute(formPlugin);
        this.doExecute(formPlugin);
        this.afterExecute(formPlugin);
    }

    /**
     * 操作日志
     *
     * @param opKey
     * @param opName
     * @param formView
     */
    public void writeLog(String opKey, MultiLangEnumBridge opName, IFormView formView) {
        // Logs against the app id from the view's show parameter and the name of its model's
        // entity type, with no bill id.
        OperationLogUtil.log(formView.getFormShowParameter().getAppId(), formView.getModel().getDataEntityType().getName(), null, opKey, opName);
    }
}
