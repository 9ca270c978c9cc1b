/*
 * Acts only on the drill-through item. Dynamic reports go to their own drillthrough. For other
 * reports, a drill model is built with FixDrillThroughHelper from the spread selection, the
 * template model and the spread manager. That model, its base info, the default members and the
 * process values from the inherited page cache are then passed as custom parameters to
 * eb_reportanalysis, which opens in a new main tab from the inherited form view.
 */
package kd.epm.eb.formplugin.task.command;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pojo.ReportOrTaskPojo;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.formplugin.report.reportview.DynamicReportProcess;
import kd.epm.eb.formplugin.template.templateview.FixDrillThroughHelper;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;

/**
 * 下钻: opens the query analysis of the selected cells of the task's report. A dynamic report
 * drills itself; for a fixed report the analysis model is built from the selected row, as the
 * Excel add-in does it.
 */
public class ShowInfoCommand extends BgTaskExecuteCommand {

    /**
     * Menu item key set at construction. The no-argument constructor leaves it null, and then
     * doExecute returns without doing anything.
     */
    private String itemKey;

    public ShowInfoCommand() {
    }

    public ShowInfoCommand(String itemKey) {
        this.itemKey = itemKey;
    }

    @Override
    public void doExecute(IBgTaskExecutePlugin formPlugin) {
        if (!"drillthrough".equals(itemKey)) {
            return;
        }
        // The report plugin comes from the executing form. A dynamic report returns right after
        // its own drill, so none of the code below runs for it.
        AbstractReportPlugin rptPlugin = formPlugin.getReportProcessPlugin();
        if (rptPlugin instanceof DynamicReportProcess) {
            ((DynamicReportProcess) rptPlugin).drillthrough(null);
            return;
        }
        ITemplateModel templateModel = rptPlugin.getTemplateModel();
        FixDrillThroughHelper helper = new FixDrillThroughHelper(rptPlugin.getSpreadSelector(), templateModel, rptPlugin.getSpreadManager()).getTemplateModel();
        // With the entity on rows or columns it is already in the model; otherwise the report's
        // entity filter gives the page members.
        Map<String, QFilter> extraQfilter = rptPlugin.getExtraQfilter();
        // The entity filter has to be set before initDefaultPageDimMember and collect run, so that
        // the collected model includes it. The step is skipped when the filter map is null or has
        // no entity entry.
        if (!templateModel.getRowcolDims().contains(SysDimensionEnum.Entity.getNumber())
                && extraQfilter != null && extraQfilter.get(SysDimensionEnum.Entity.getNumber()) != null) {
            helper.initEntityFilter(extraQfilter.get(SysDimensionEnum.Entity.getNumber()));
        }
        // Page members are filled using the form view, then collect returns the model that is
        // handed to the analysis form.
        ITemplateModel drillModel = helper.initDefaultPageDimMember(formView).collect();

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCaption(ResManager.loadResFormat("查询分析-%1", "ShowInfoCommand_0", "epm-eb-formplugin",
                new Object[]{drillModel.getTemplateBaseInfo().getName()}));
        formShowParameter.setFormId("eb_reportanalysis");
        // The base info is passed byte-serialized and the drill model as JSON text, each under its
        // own key.
        formShowParameter.setCustomParam("bgtemplate_info", ObjectSerialUtil.toByteSerialized(drillModel.getTemplateBaseInfo()));
        formShowParameter.setCustomParam("TemplateModel", TemplateModelJSONUtil.toJSONString(drillModel));
        formShowParameter.setCustomParam("f7_mapping_key", pageCache.get("f7_mapping_cache"));
        formShowParameter.setCustomParam("defaultmember", helper.getDefaultMember());
        formShowParameter.setCustomParam("current_processid", rptPlugin.getTaskProcessId() + "");
        formShowParameter.setCustomParam("processId", pageCache.get("processId"));
        formShowParameter.setCustomParam("processType", pageCache.get("processType"));
        // The report-or-task JSON is passed only when it is present and not blank. A missing cache
        // entry adds no parameter.
        String reportOrTaskPojoJsonString = CacheUtils.get(pageCache, ReportOrTaskPojo.class.getName());
        if (StringUtils.isNotBlank(reportOrTaskPojoJsonString)) {
            formShowParameter.setCustomParam(ReportOrTaskPojo.class.getName(), reportOrTaskPojoJsonString);
        }
        formView.showForm(formShowParameter);
    }
}
