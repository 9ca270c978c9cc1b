/*
 * Drives the adjustment-record side panel of a budget report form and turns staged cell edits into
 * saved adjustments. The show methods (switchFloating, adjudtRecord, tabSelected, showAllRecords)
 * build custom parameters and either open the eb_adjustrecord form or push the parameters to an
 * already open view through an operation. Those parameters are page dimension members, the ordered
 * adjustment dimensions, metric formats and a base JSON of model, dataset, process and unit.
 * buildAdjParam walks the dynamic or fixed sheet cell by cell, keys each cell by the JSON of its
 * dimension members, records its position and unit-scaled value, and colours cells that already
 * carry adjustments. State is shared through page-cache keys such as adjustrecord_page_id,
 * adjustrecordprocessid, adjPageModel_<processId> and basePageJson_<processId>. Edits are staged
 * in AdjustRecordCacheHelper by saveAdjCellsCache and later written by saveAdjusts as adjustment
 * decompose records plus OLAP deltas.
 */
package kd.epm.eb.formplugin.adjustrecord;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.decompose.service.CusMemberServiceHelper;
import kd.epm.eb.business.decompose.service.DataDecomposeService;
import kd.epm.eb.common.adjrecord.AdjustRecordCacheHelper;
import kd.epm.eb.common.adjrecord.AdjustRecordParam;
import kd.epm.eb.common.adjrecord.AdjustSaveDto;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.AdjustRecordConstants;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.decompose.DecomposeStatus;
import kd.epm.eb.common.decompose.entity.AdjustDecomposeDetail;
import kd.epm.eb.common.decompose.entity.AdjustDecomposeQueryVO;
import kd.epm.eb.common.decompose.entity.AdjustDecomposeRecord;
import kd.epm.eb.common.decompose.entity.AdjustParam;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.enums.AdjustDecomposeTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CommonShowDetail;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.adjustdecompose.AdjustServiceHelper;
import kd.epm.eb.common.versionconstrast.VersionConstrastCheckDto;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.report.reportview.DynamicReportProcess;
import kd.epm.eb.formplugin.report.reportview.FixReportProcess;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.utils.ReportAdjustUtils;
import kd.epm.eb.olap.api.base.IKDValue;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spread.style.MetricCellStyleInfo;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.MetricCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.utils.DimPropertyHelper;
import kd.epm.eb.spread.utils.ReportHelper;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;

import org.jetbrains.annotations.NotNull;

/**
 * 调整记录相关功能
 */
public class AdjustRecordHelper implements AdjustRecordConstants {

    private static final Log log = LogFactory.getLog(AdjustRecordHelper.class);


    /**
     * Reopens the adjustment-record form either as a floating window or inside the
     * adjustrecordpanel container, replacing the view registered under adjustrecord_page_id.
     * Command parameters are read by position: index 1 must be the custom-parameter map, index 2
     * (only when the list has more than two entries) is the floating flag, and index 3 (only with
     * four or more entries) is stored as adjustRecordCacheMap. Any throwable is logged and handed
     * to dealExceptionNoShowForm instead of propagating to the caller.
     */
    public static void switchFloating(CommandParam com, IFormView formView, IFormPlugin formPlugin) {
        try {
            // Floating is the default when the caller passes only the first two parameters.
            Boolean showFloating = true;
            if (com.getParam().size() > 2) {
                showFloating = (Boolean) com.getParam().get(2);
            }
            FormShowParameter showParameter = new FormShowParameter();
            IFormView predictView = null;
            // When a previous panel view is still registered, its custom parameters are taken over
            // before the command's own map is applied.
            if (formView.getPageCache().get("adjustrecord_page_id") != null) {
                predictView = formView.getView(formView.getPageCache().get("adjustrecord_page_id"));
                if (predictView != null) {
                    showParameter.setCustomParams(predictView.getFormShowParameter().getCustomParams());
                }
            }

            // The page id embeds the floating flag, so the floating and docked copies get
            // different ids; for parent page id P they are Peb_adjustrecordtrue and
            // Peb_adjustrecordfalse.
            String pageId = formView.getPageId() + "eb_adjustrecord" + showFloating;
            // Registers the new id in the pagePool map together with its form id.
            cachePageId(formView.getPageCache(), "eb_adjustrecord", pageId);
            showParameter.setFormId("eb_adjustrecord");
            showParameter.setCustomParams((Map<String, Object>) com.getParam().get(1));
            if (com.getParam().size() >= 4) {
                showParameter.setCustomParam("adjustRecordCacheMap", com.getParam().get(3));
            }
            showParameter.setParentPageId(formView.getPageId());

            // Default close callback for the floating case; the docked branch below replaces it
            // with closeAdjustRecord.
            showParameter.setCloseCallBack(new CloseCallBack(formPlugin, "adjustRecordCloseCallback"));
            if (showFloating) {
                showParameter.getOpenStyle().setShowType(ShowType.Floating);
                showParameter.setPageId(pageId);

                StyleCss css = new StyleCss();
                css.setWidth("700px");
                css.setHeight("600px");
                showParameter.getOpenStyle().setInlineStyleCss(css);
                showParameter.getOpenStyle().setFloatingDirection(FloatingDirection.RightCenter);
                showParameter.getOpenStyle().setNoSwitchFocus(true);
                showParameter.setShowTitle(true);
                showParameter.setShowClose(true);
                // In floating mode the docked container is hidden so the form is not shown twice.
                formView.setVisible(false, "adjustrecordpanel");
            } else {
                // Docked mode renders the form into the adjustrecordpanel container without title
                // or close button.
                showParameter.getOpenStyle().setShowType(ShowType.InContainer);
                showParameter.setPageId(pageId);
                showParameter.getOpenStyle().setTargetKey("adjustrecordpanel");
                formView.setVisible(true, "adjustrecordpanel");
                showParameter.setShowTitle(false);
                showParameter.setShowClose(false);
                showParameter.setCloseCallBack(new CloseCallBack(formPlugin, "closeAdjustRecord"));
                formView.setVisible(true, "adjustrecordpanel");
            }

            // The old view is flagged isClose in its own page cache, closed, and the close is
            // pushed to the client with sendFormAction before the new form is shown.
            if (predictView != null) {
                predictView.getPageCache().put("isClose", "true");
                predictView.close();
                formView.sendFormAction(predictView);
            }
            formView.showForm(showParameter);
            // The new id is stored only after showForm succeeds, so getAdjustRecordView resolves
            // the fresh view from now on.
            formView.getPageCache().put("adjustrecord_page_id", pageId);
        } catch (Throwable e) {
            // Errors are logged and reported without opening an error form.
            log.error(e);
            CommonServiceHelper.dealExceptionNoShowForm(formView, "switchFloating", new RuntimeException(e));
        }
    }

    /**
     * 切换处理器，打开或关闭
     *
     * @param bgFormPlugin
     * @param reportProcessPlugin
     */
    public static void tabSelected(AbstractFormPlugin bgFormPlugin, @NotNull AbstractReportPlugin reportProcessPlugin) {
        // Syncs the open panel to the report tab just selected and does nothing when no panel view
        // is registered. A process that has opened the panel before is moved to remark mode. Any
        // other process has the panel hidden unless it has a cached page model. When the panel is
        // shown, dimensions, members, styles and a rebuilt parameter are pushed through the
        // switchprocess operation.
        IFormView adjustrecordview = getAdjustRecordView(bgFormPlugin);
        if (adjustrecordview == null) {
            return;
        }
        Boolean isShow = true;
        // The process ids come back as strings, so the report's process id is converted with
        // String.valueOf before the membership test.
        if ((getAdjustRecordProcessIds(bgFormPlugin.getView())
                .contains(String.valueOf(reportProcessPlugin.getProcessId())))) {
            //打开当前页面防止切换窗口口径变化时
            if (reportProcessPlugin.getPageCache().get("adjPageModel_" + reportProcessPlugin.getProcessId()) != null) {
                // Restores the container visibility with this process's cached page model, so
                // switching tabs keeps each report's own panel state.
                openAdjustRecordPanel(reportProcessPlugin,
                        reportProcessPlugin.getPageCache().get("adjPageModel_" + reportProcessPlugin.getProcessId()), true);
            }
            // The panel already shows this process, so the method returns early and skips both the
            // parameter refresh and the cell-style restore at the end.
            if ((reportProcessPlugin.getProcessId().equals(getProcessId(adjustrecordview)))) {
                return;
            }
            adjustrecordview.getFormShowParameter().setCustomParam("processId",
                    String.valueOf(reportProcessPlugin.getProcessId()));
            // A previously opened process is always switched into remark mode when it is
            // reselected.
            adjustrecordview.getFormShowParameter().setCustomParam("pageModel", AdjustRecordPlugin.PageModel.ADJREMARK.getCode());
        } else {
            // The process never opened the panel and has no cached page model: the panel is
            // hidden, a null page model is cached, and isShow false skips the parameter refresh
            // below.
            if (reportProcessPlugin.getPageCache().get("adjPageModel_" + reportProcessPlugin.getProcessId()) == null) {
                isShow = false;
                openAdjustRecordPanel(reportProcessPlugin, null, false);
                // When the panel view was in full-screen, flexpanelap8 on the parent form is made
                // visible again.
                if (Boolean.parseBoolean(adjustrecordview.getPageCache().get("showFullScreen"))) {
                    bgFormPlugin.getView().setVisible(true, "flexpanelap8");
                }
            } else {
                // The process is not registered but has a cached page model, so the panel is
                // reopened with that model.
                openAdjustRecordPanel(reportProcessPlugin, reportProcessPlugin.getPageCache().get("adjPageModel_" + reportProcessPlugin.getProcessId()), true);
            }
        }
        if (isShow) {
            BgTemplate templateBaseInfo = reportProcessPlugin.getTemplateModel().getTemplateBaseInfo();
            // A per-process cached data unit overrides the template's default unit.
            String unit = reportProcessPlugin.getPageCache().get("cacheDataUnit" + reportProcessPlugin.getProcessId());
            unit = (unit == null) ? templateBaseInfo.getDataunit() : unit;
            String baseJson = null;
            // An existing base JSON keeps its pageModel and isShowAll and only gets the current
            // unit. Otherwise a new one is built in remark mode with isShowAll false.
            if (reportProcessPlugin.getView().getPageCache().get("basePageJson_" + reportProcessPlugin.getProcessId()) != null) {
                baseJson =
                        reportProcessPlugin.getView().getPageCache().get("basePageJson_" + reportProcessPlugin.getProcessId());
                Map<String, String> json = JSONUtils.parse(baseJson, HashMap.class);
                json.put("unit", unit);
                baseJson = JSONUtils.toString(json);
            } else {
                baseJson = createBaseParamJosn(reportProcessPlugin.getModelId(), templateBaseInfo.getBizModel(),
                        templateBaseInfo.getDatasetID(), reportProcessPlugin.getProcessId(), unit,
                        AdjustRecordPlugin.PageModel.ADJREMARK.getCode());

            }

            // The rebuilt JSON is cached again per process, so the next switch starts from the
            // updated unit.
            reportProcessPlugin.getView().getPageCache().put("basePageJson_" + reportProcessPlugin.getProcessId(),
                    baseJson);
            List<String> allDims = new ArrayList<>();

            Map<String, String> pagemembers = new HashMap<>(10);
            IEbSpreadManager spreadManager = reportProcessPlugin.getSpreadManager();
            IModelCacheHelper modelcache = reportProcessPlugin.getIModelCacheHelper();
            // Dynamic reports list the row partition dimensions followed by the column ones. Fixed
            // reports use the key order of getAlldimensionWithMembers.
            if (reportProcessPlugin instanceof DynamicReportProcess) {

                if (spreadManager.getPageViewDims() != null) {
                    spreadManager.getPageViewDims().entrySet().forEach(entry -> {
                        // Page view dims are keyed by dimension key, so the model cache translates
                        // each key into the dimension number used in member JSON.
                        String s = pagemembers.put(modelcache.getDimension(entry.getKey()).getNumber(),
                                ((PageViewDimMember) entry.getValue()).getNumber());
                    });
                }
                allDims.addAll(spreadManager.getRowpartitionDims());
                allDims.addAll(spreadManager.getColpartitionDims());
            } else if (reportProcessPlugin instanceof FixReportProcess) {
                //固定报表过滤出当前视图
                if (spreadManager.getPageViewDims() != null) {
                    for (Map.Entry<String, PageViewDimMember> entry : spreadManager.getPageViewDims().entrySet()) {
                        // viewId only feeds the diagnostic message; a failing dimension lookup is
                        // logged with its key, member number and view id and then rethrown.
                        Long viewId = null;
                        try {
                            Dimension dim = modelcache.getDimension(entry.getKey());
                            viewId = DimensionViewServiceHelper
                                    .getViewId(spreadManager.getDimemsionViews(), spreadManager.getDatasetid(), dim.getNumber(), null);
                            pagemembers.put(dim.getNumber(), entry.getValue().getNumber());
                        } catch (Throwable e) {
                            log.info("key:" + entry.getKey() + " number = " + entry.getValue().getNumber() + " viewId = " + viewId);
                            throw e;
                        }
                    }
                }
                allDims.addAll(spreadManager.getAlldimensionWithMembers().keySet());
            }
            List<MetricCellStyleInfo> metricCellStyleInfo = reportProcessPlugin.getTemplateModel().getMetricCellStyleInfo();
            if (metricCellStyleInfo != null) {
                // Maps each metric number to its format; Collectors.toMap throws
                // IllegalStateException when two entries share a metric number.
                Map<String, String> metricStyle =
                        metricCellStyleInfo.stream().collect(Collectors.toMap(MetricCellStyleInfo::getMetricNumber, MetricCellStyleInfo::getFm));
                adjustrecordview.getFormShowParameter().setCustomParam("metricStyle", metricStyle);
            }
            adjustrecordview.getFormShowParameter().setCustomParam("pageDimMember", pagemembers); //报表的过滤维度
            adjustrecordview.getFormShowParameter().setCustomParam("adjDimensions", allDims);//所有维度一定要有序

            adjustrecordview.getFormShowParameter().setCustomParam("basePageJson", baseJson);
            Map<String, String> pageJson = JSONUtils.parse(baseJson, HashMap.class);
            Map<String, String> rowColMaps = new HashMap<>();
            AdjustRecordParam adjustRecordParam = null;
            // A failure while reloading the sheet or building the parameter only shows a tip;
            // rowColMaps is still sent, possibly partly filled, and the switch goes ahead.
            try {
                //切换处理器时需重新渲染
                refreshSpread(bgFormPlugin, reportProcessPlugin);
                // pageModel and isShowAll come from the base JSON, so the panel keeps its current
                // mode and show-all choice across tab switches.
                adjustRecordParam = AdjustRecordHelper.buildAdjParam(reportProcessPlugin
                        , pageJson.get("pageModel")
                        , "true".equals(pageJson.get("isShowAll"))
                        , rowColMaps);
                // The parameter is compressed with CommonShowDetail before it is stored as a
                // custom parameter.
                adjustrecordview.getFormShowParameter().setCustomParam("adjustRecordParam", CommonShowDetail.compressDetail(adjustRecordParam));
            } catch (Exception e) {
                bgFormPlugin.getView().showTipNotification(e.getMessage());
            }
            adjustrecordview.getFormShowParameter().setCustomParam("rowColMaps", rowColMaps);
            OperateOption op = OperateOption.create();
            // The complete custom-parameter map is serialised to JSON under
            // showparameter.setcustomparam and passed to the open view's switchprocess operation.
            op.setVariableValue("showparameter.setcustomparam", JSONUtils.toString(adjustrecordview.getFormShowParameter().getCustomParams()));
            adjustrecordview.invokeOperation("switchprocess", op);
            // Stamps noCellClicks in the parent page cache with the current time in milliseconds.
            bgFormPlugin.getView().getPageCache().put("noCellClicks", String.valueOf(new Date().getTime()));

            // Pushes the actions queued on the panel view to the client.
            bgFormPlugin.getView().sendFormAction(adjustrecordview);
        }
        reportProcessPlugin.setNofityCellClick(false); //切换不需要更新单元信息
        // Re-applies the cell styles cached as a Base64-serialised List of AreasStyle under
        // remarkAdjrecord<processId>; nothing happens when the entry is missing or the list is
        // empty.
        String pageCache = bgFormPlugin.getView().getPageCache().get("remarkAdjrecord" + reportProcessPlugin.getProcessId());
        if (pageCache != null) {
            List<AreasStyle> lastAreaStyles =
                    (List<AreasStyle>) SerializationUtils.deSerializeFromBase64(pageCache);
            if (lastAreaStyles != null && !lastAreaStyles.isEmpty()) {
                reportProcessPlugin.getspreadContainer().setCellStyle(lastAreaStyles);
            }
        }
    }

    /**
     * Removes every per-report trace for the closed tabs: the id in adjustrecordprocessid and the
     * adjustRecordResult entry. It also drops the AdjustRecordCacheHelper cache under
     * pageId#reportId, the page model and the cached remark styles. Nothing happens when the
     * plugin is not an AbstractFormPlugin or the id set is null or empty.
     */
    public static void closeTab(IBgTaskExecutePlugin bgFormPlugin, Set<String> reportIds) {
        if (!(bgFormPlugin instanceof AbstractFormPlugin) || reportIds == null || reportIds.isEmpty()) {
            return;
        }
        AbstractFormPlugin _bgFormPlugin = (AbstractFormPlugin) bgFormPlugin;
        removeAdjustRecordProcessId(_bgFormPlugin.getView(), reportIds);
        for (String id : reportIds) {
            bgFormPlugin.getView().getPageCache().remove("adjustRecordResult" + id);
            // The cache key has the form <parent page id>#<report id>, e.g. P#42, which is the key
            // shape saveAdjCellsCache is given as page+processId.
            AdjustRecordCacheHelper.clearCache(bgFormPlugin.getView().getPageId() + "#" + id);
            if (bgFormPlugin.getView().getPageCache().get("adjPageModel_" + id) != null) {
                bgFormPlugin.getView().getPageCache().remove("adjPageModel_" + id);
            }
            if (bgFormPlugin.getView().getPageCache().get("remarkAdjrecord" + id) != null) {
                bgFormPlugin.getView().getPageCache().remove("remarkAdjrecord" + id);
            }
        }

        IFormView adjustrecordview = getAdjustRecordView(_bgFormPlugin);
        if (adjustrecordview == null) {
            return;
        }
    }

    /**
     * Reads the process id the panel view stored under currenctprocessId and converts it with
     * IDUtils.toLong.
     */
    public static Long getProcessId(IFormView versionconstrastview) {
        return IDUtils.toLong(versionconstrastview.getPageCache().get("currenctprocessId"));
    }

    /**
     * Stored through String.valueOf, so a null id is written as the text null.
     */
    public static void setProcessId(IFormView versionconstrastview, Long currentProcessId) {
        versionconstrastview.getPageCache().put("currenctprocessId", String.valueOf(currentProcessId));
    }

    /**
     * Read-modify-write of the JSON set in the page cache; adding an id that is already present
     * leaves the set unchanged.
     */
    private static void addAdjustRecordProcessId(AbstractFormPlugin bgFormPlugin, Long processId) {
        Set<String> vcp = getAdjustRecordProcessIds(bgFormPlugin.getView());
        vcp.add(String.valueOf(processId));
        bgFormPlugin.getView().getPageCache().put("adjustrecordprocessid", JSONUtils.toString(vcp));
    }

    /**
     * Drops each process's adjPageModel_ entry as well as its registration; ids that are not
     * registered are ignored by removeAll.
     */
    private static void removeAdjustRecordProcessId(IFormView formView, Set<String> processIds) {
        Set<String> vcp = getAdjustRecordProcessIds(formView);
        for (String rptId : processIds) {
            formView.getPageCache().remove("adjPageModel_" + rptId);
        }
        vcp.removeAll(processIds);
        formView.getPageCache().put("adjustrecordprocessid", JSONUtils.toString(vcp));
    }

    /**
     * Returns a new mutable HashSet on each call, empty when the cache key is missing or empty;
     * callers that change it must write it back.
     */
    public static Set<String> getAdjustRecordProcessIds(IFormView view) {
        String vp = view.getPageCache().get("adjustrecordprocessid");
        Set<String> vcp = new HashSet<>();
        if (StringUtils.isNotEmpty(vp)) {
            vcp.addAll(JSONUtils.parse(vp, Set.class));
        }
        return vcp;
    }

    /**
     * pagePool is a JSON map from page id to form id; registering the same page id again
     * overwrites its form id.
     */
    public static void cachePageId(IPageCache pageCache, String formId, String pageId) {
        String cache = pageCache.get("pagePool");
        Map<String, String> map = new HashMap<>();
        if (cache != null) {
            map = SerializationUtils.fromJsonString(cache, Map.class);
        }
        map.put(pageId, formId);
        pageCache.put("pagePool", SerializationUtils.toJsonString(map));
    }

    /**
     * 填报点击调整来源记录
     *
     * @param formPlugin
     * @param reportPlugin
     * @param showPageModel
     */

    public static void adjudtRecord(AbstractFormPlugin formPlugin, AbstractReportPlugin reportPlugin, String showPageModel,
                                    boolean isRefresh) {
        // Opens or refreshes the panel for one report in the given page model. It returns without
        // work when the panel already shows ADJRECORD for this process and isRefresh is false. An
        // existing view is reused and updated through refreshadjusterecord or, when refreshing,
        // switchprocess; otherwise a container is created and the form shown. Exceptions are
        // logged and passed to dealExceptionNoShowForm.
        if (formPlugin == null || reportPlugin == null) {
            return;
        }
        try {
            // isOpenAdjustRecord is true only for a repeated ADJRECORD request on the same
            // process, which makes a second click a no-op.
            if (isOpenAdjustRecord(showPageModel, reportPlugin) && !isRefresh) {
                return;
            }
            IFormView adjustRecordView = getAdjustRecordView(formPlugin);
            IModelCacheHelper modelcache = reportPlugin.getIModelCacheHelper();
            String pageId = null;
            FormShowParameter showParameter = null;
            // Reusing the open view means only its show parameter is changed; the page model is
            // replaced right away.
            if (adjustRecordView != null) {
                pageId = adjustRecordView.getPageId();
                showParameter = adjustRecordView.getFormShowParameter();
                showParameter.setCustomParam("pageModel", showPageModel);
            } else {
                // No panel exists yet, so the adjustrecordpanel container is built at runtime as a
                // non-growing, non-shrinking, non-wrapping 700px column and pushed to the client
                // before the form is shown in it.
                FlexPanelAp flex = new FlexPanelAp();
                flex.setKey("adjustrecordpanel");
                flex.setGrow(0);
                flex.setShrink(0);
                flex.setDirection("column");
                flex.setWrap(false);
                flex.setWidth(new LocaleString("700px"));
                //此方法需要动态新增面板
                reportPlugin.getView().updateControlMetadata("adjustrecordpanel", flex.createControl());

                // The page id joins parent page id, process id, form id and the current
                // milliseconds, so every newly created panel gets a distinct id.
                pageId = reportPlugin.getView().getPageId() + reportPlugin.getProcessId() + "eb_adjustrecord"
                        + System.currentTimeMillis();
                reportPlugin.cachePageId(reportPlugin.getPageCache(), "eb_adjustrecord", pageId);
                showParameter = new FormShowParameter();
                showParameter.setFormId("eb_adjustrecord");
                showParameter.getOpenStyle().setShowType(ShowType.InContainer);
                showParameter.getOpenStyle().setTargetKey("adjustrecordpanel");
                showParameter.setShowTitle(false);
                showParameter.setShowClose(false);
                showParameter.setCustomParam("pageModel", showPageModel);
                showParameter.setCloseCallBack(new CloseCallBack(formPlugin, "closeAdjustRecord"));
            }
            List<String> allDims = new ArrayList<>();
            Map<String, String> pagemembers = new HashMap<>(10);
            IEbSpreadManager spreadManager = reportPlugin.getSpreadManager();
            // Dimension lists and dimensionViews are set only when a spread manager with page view
            // dims exists; otherwise adjDimensions is sent as an empty list.
            if (reportPlugin instanceof DynamicReportProcess) {

                if (spreadManager != null && spreadManager.getPageViewDims() != null) {
                    spreadManager.getPageViewDims().entrySet().forEach(entry -> {
                        String s = pagemembers.put(modelcache.getDimension(entry.getKey()).getNumber(),
                                ((PageViewDimMember) entry.getValue()).getNumber());
                    });
                    allDims.addAll(spreadManager.getRowpartitionDims());
                    allDims.addAll(spreadManager.getColpartitionDims());
                    showParameter.setCustomParam("dimensionViews", spreadManager.getDimemsionViews());
                }
            } else if (reportPlugin instanceof FixReportProcess) {
                if (spreadManager != null && spreadManager.getPageViewDims() != null) {
                    // viewId is only used in the diagnostic message when the dimension lookup
                    // fails; the error is rethrown to the outer handler.
                    for (Map.Entry<String, PageViewDimMember> entry : spreadManager.getPageViewDims().entrySet()) {
                        Long viewId = null;
                        try {

                            Dimension dim = modelcache.getDimension(entry.getKey());
                            viewId = DimensionViewServiceHelper
                                    .getViewId(spreadManager.getDimemsionViews(), spreadManager.getDatasetid(), dim.getNumber(), null);
                            pagemembers.put(dim.getNumber(), entry.getValue().getNumber());
                        } catch (Throwable e) {
                            log.info("key:" + entry.getKey() + " number = " + entry.getValue().getNumber() + " viewId = " + viewId);
                            throw e;
                        }
                    }
                    allDims.addAll(spreadManager.getAlldimensionWithMembers().keySet());
                    showParameter.setCustomParam("dimensionViews", spreadManager.getDimemsionViews());
                }
            }
            showParameter.setCustomParam("pageDimMember", pagemembers);
            showParameter.setCustomParam("adjDimensions", allDims);

            List<MetricCellStyleInfo> metricCellStyleInfo = reportPlugin.getTemplateModel().getMetricCellStyleInfo();
            if (metricCellStyleInfo != null) {
                Map<String, String> metricStyle =
                        metricCellStyleInfo.stream().collect(Collectors.toMap(MetricCellStyleInfo::getMetricNumber, MetricCellStyleInfo::getFm));
                showParameter.setCustomParam("metricStyle", metricStyle);
            }
            showParameter.setPageId(pageId);
            showParameter.setCustomParam("processId", reportPlugin.getProcessId());
            // The per-process cached data unit wins over the template unit, as in tabSelected.
            String unit = reportPlugin.getPageCache().get("cacheDataUnit" + reportPlugin.getProcessId());
            BgTemplate templateBaseInfo = reportPlugin.getTemplateModel().getTemplateBaseInfo();
            unit = (unit == null) ? templateBaseInfo.getDataunit() : unit;
            String baseParamJosn = createBaseParamJosn(reportPlugin.getModelId(), templateBaseInfo.getBizModel(),
                    templateBaseInfo.getDatasetID(), reportPlugin.getProcessId(), unit, showPageModel);
            showParameter.setCustomParam("basePageJson", baseParamJosn);
            // Caches the base JSON per process; tabSelected later reuses it and only replaces the
            // unit.
            reportPlugin.getView().getPageCache().put("basePageJson_" + reportPlugin.getProcessId(), baseParamJosn);
            // Closes the predict and version-contrast panels before this panel opens.
            reportPlugin.openPredictPanel(false);
            reportPlugin.openVersionConstastPanel(false);
            Map<String, String> rowColMaps = new HashMap<>();
            // If reloading the sheet or building the parameter fails, a tip is shown and the
            // method returns before the panel is shown or the process is registered.
            try {
                refreshSpread(formPlugin, reportPlugin);
                AdjustRecordParam adjustRecordParam = AdjustRecordHelper.buildAdjParam(reportPlugin, showPageModel, false, rowColMaps);
                showParameter.setCustomParam("adjustRecordParam", CommonShowDetail.compressDetail(adjustRecordParam));
            } catch (Exception e) {
                reportPlugin.getView().showTipNotification(e.getMessage());
                return;
            }
            // Makes the container visible and caches showPageModel as adjPageModel_<processId>,
            // the value isOpenAdjustRecord compares against.
            AdjustRecordHelper.openAdjustRecordPanel(reportPlugin, showPageModel, true);

            showParameter.setCustomParam("rowColMaps", rowColMaps);
            if (adjustRecordView != null) {
                // Actions are pushed to the client both before and after the operation is invoked
                // on the reused view.
                reportPlugin.getView().sendFormAction(adjustRecordView);
                OperateOption op = OperateOption.create();
                op.setVariableValue("showparameter.setcustomparam",
                        JSONUtils.toString(showParameter.getCustomParams()));
                // A normal open uses refreshadjusterecord; an explicit refresh uses switchprocess,
                // the same operation tabSelected sends.
                if (!isRefresh) {
                    adjustRecordView.invokeOperation("refreshadjusterecord", op);
                } else {
                    adjustRecordView.invokeOperation("switchprocess", op);
                }
                reportPlugin.getView().getPageCache().put("noCellClicks", String.valueOf(new Date().getTime()));
                reportPlugin.getView().sendFormAction(adjustRecordView);
            } else {
                // First opening: the form is shown into the new container and its page id is
                // recorded for getAdjustRecordView.
                reportPlugin.getView().showForm(showParameter);
                reportPlugin.getView().getPageCache().put("adjustrecord_page_id", pageId);
            }
            // Registering the process is what makes tabSelected treat it as one that has opened
            // the panel before.
            addAdjustRecordProcessId(formPlugin, reportPlugin.getProcessId());

        } catch (Exception e) {
            log.error(e);
            CommonServiceHelper.dealExceptionNoShowForm(reportPlugin.getView(), "adjustrecord", e);
        }
    }

    /**
     * Rebuilds the parameter for an open panel with the isShowAll flag taken from pageJson and
     * pushes it through switchprocess; does nothing when no panel is open. Unlike adjudtRecord,
     * the sheet is not reloaded first and exceptions from buildAdjParam reach the caller.
     */
    public static void showAllRecords(AbstractFormPlugin formPlugin, AbstractReportPlugin reportPlugin, Map<String, String> pageJson) {
        IFormView adjustRecordView = getAdjustRecordView(formPlugin);
        if (adjustRecordView != null) {
            FormShowParameter showParameter = adjustRecordView.getFormShowParameter();
            Map<String, String> rowColMaps = new HashMap<>();
            // isShowAll is true only for the exact string true; a missing or other value means
            // false.
            AdjustRecordParam adjustRecordParam =
                    AdjustRecordHelper.buildAdjParam(reportPlugin, pageJson.get("pageModel"), pageJson.get("isShowAll") != null && "true".equals(pageJson.get("isShowAll")), rowColMaps);
            IModelCacheHelper modelcache = reportPlugin.getIModelCacheHelper();
            IEbSpreadManager spreadManager = reportPlugin.getSpreadManager();
            Map<String, String> pagemembers = new HashMap<>(10);
            spreadManager.getPageViewDims().entrySet().forEach(entry -> {
                String s = pagemembers.put(modelcache.getDimension(entry.getKey()).getNumber(),
                        ((PageViewDimMember) entry.getValue()).getNumber());
            });
            showParameter.setCustomParam("adjustRecordParam", CommonShowDetail.compressDetail(adjustRecordParam));
            showParameter.setCustomParam("rowColMaps", rowColMaps);
            showParameter.setCustomParam("pageDimMember", pagemembers);

            List<MetricCellStyleInfo> metricCellStyleInfo = reportPlugin.getTemplateModel().getMetricCellStyleInfo();
            if (metricCellStyleInfo != null) {
                Map<String, String> metricStyle =
                        metricCellStyleInfo.stream().collect(Collectors.toMap(MetricCellStyleInfo::getMetricNumber, MetricCellStyleInfo::getFm));
                showParameter.setCustomParam("metricStyle", metricStyle);
            }
            // The caller's pageJson, including its isShowAll choice, becomes the panel's new base
            // JSON.
            showParameter.setCustomParam("basePageJson", JSONUtils.toString(pageJson));
            OperateOption op = OperateOption.create();
            op.setVariableValue("showparameter.setcustomparam",
                    JSONUtils.toString(showParameter.getCustomParams()));
            adjustRecordView.invokeOperation("switchprocess", op);
            reportPlugin.getView().getPageCache().put("noCellClicks", String.valueOf(new Date().getTime()));
            reportPlugin.getView().sendFormAction(adjustRecordView);
        }
    }

    /**
     * Builds the base JSON shared with the panel from the model, business model, dataset, process,
     * unit and page model. isShowAll always starts as the string false, and showAllRecords later
     * passes a changed copy.
     */
    public static String createBaseParamJosn(Long modelId, Long businessModelId, Long dataSetId, Long processId,
                                             String unit, String pageModel) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("modelId", modelId);
        jsonObject.put("businessModelId", businessModelId);
        jsonObject.put("dataset", dataSetId);
        jsonObject.put("processId", processId);
        jsonObject.put("pageModel", pageModel);
        jsonObject.put("isShowAll", "false");
        jsonObject.put("unit", unit);
        return JSONUtils.toString(jsonObject);
    }

    /**
     * 是否打开调整来源面板
     *
     * @param pageModel
     * @param reportPlugin
     */
    private static boolean isOpenAdjustRecord(String pageModel, AbstractReportPlugin reportPlugin) {
        // True only when the requested model is ADJRECORD and the same code is already cached for
        // this process; a null report plugin gives false.
        if (reportPlugin == null) {
            return false;
        }
        return AdjustRecordPlugin.PageModel.ADJRECORD.getCode().equals(pageModel)
                && (pageModel.equals(reportPlugin.getPageCache().get("adjPageModel_" + reportPlugin.getProcessId())));
    }

    /**
     * 打开调整来源面板
     *
     * @param reportPlugin
     * @param pageModel
     * @param isShow
     */

    private static void openAdjustRecordPanel(AbstractReportPlugin reportPlugin, String pageModel, Boolean isShow) {
        // Sets container visibility and caches the page model for the process; a null model is
        // cached as well, which tabSelected later reads as never opened.
        if (reportPlugin == null) {
            return;
        }
        reportPlugin.getView().setVisible(isShow, "adjustrecordpanel");
        reportPlugin.getPageCache().put("adjPageModel_" + reportPlugin.getProcessId(), pageModel);
    }

    /**
     * Returns null when no page id is cached; otherwise the parent view looks the panel up by that
     * id.
     */
    private static IFormView getAdjustRecordView(AbstractFormPlugin bgFormPlugin) {
        String pageId = getAdjustRecordPageId(bgFormPlugin);
        if (StringUtils.isEmpty(pageId)) {
            return null;
        }

        IFormView versionconstrastview = bgFormPlugin.getView().getView(pageId);
        return versionconstrastview;
    }

    /**
     * Stores the panel page id in the parent view's page cache under adjustrecord_page_id.
     */
    private static void cacheAdjustRecordPageId(AbstractFormPlugin bgFormPlugin, String pageId) {
        bgFormPlugin.getView().getPageCache().put("adjustrecord_page_id", pageId);
    }

    /**
     * Reads the page id written by switchFloating or adjudtRecord.
     */
    private static String getAdjustRecordPageId(AbstractFormPlugin bgFormPlugin) {
        return bgFormPlugin.getView().getPageCache().get("adjustrecord_page_id");
    }

    /**
     * Runs from the panel side. It unregisters the given reports, which also drops their
     * adjPageModel_ entries, and then removes the whole process-id set and the page id from the
     * parent cache, so getAdjustRecordView returns null afterwards. Finally it sends a
     * clearAdjustRecord command naming eb_adjustrecord and the parent's form id.
     */
    public static void clearAdjustRecord(AdjustRecordPlugin adjustRcordPlugin, Set<String> rpts) {
        if (adjustRcordPlugin == null || adjustRcordPlugin.getView().getParentView() == null) {
            return;
        }
        removeAdjustRecordProcessId(adjustRcordPlugin.getView().getParentView(), rpts);
        adjustRcordPlugin.getView().getParentView().getPageCache().remove("adjustrecordprocessid");
        adjustRcordPlugin.getView().getParentView().getPageCache().remove("adjustrecord_page_id");
        adjustRcordPlugin.getView().sendFormAction(adjustRcordPlugin.getView().getParentView());
        String formId1 = adjustRcordPlugin.getView().getParentView().getFormShowParameter().getFormId();
        CommandParam cmd1 = new CommandParam("eb_adjustrecord", formId1, "clearAdjustRecord");
        adjustRcordPlugin.sendMsg(adjustRcordPlugin.getView(), cmd1);

    }

    public static AdjustRecordParam buildAdjParam(AbstractReportPlugin reportPlugin, String pageModel
            , Boolean isShowAll, Map<String, String> rowColMaps) {
        // Chooses the walk by report type; any other plugin gets an empty parameter and rowColMaps
        // stays untouched.
        if (reportPlugin instanceof DynamicReportProcess)
            return buildDynamicReportPos((DynamicReportProcess) reportPlugin, pageModel, isShowAll, rowColMaps);
        else if (reportPlugin instanceof FixReportProcess)
            return buildFixReportPos((FixReportProcess) reportPlugin, pageModel, isShowAll, rowColMaps);
        return new AdjustRecordParam();
    }


    /**
     * 构建修改单元位置的json串
     *
     * @param reportPlugin
     * @return
     */
    private static AdjustRecordParam buildDynamicReportPos(DynamicReportProcess reportPlugin,
                                                           String pageModel,
                                                           Boolean isShowAll,
                                                           Map<String, String> rowColMaps
    ) {
        // Walks the value area of sheet 0, or the current selection in remark mode, and builds
        // each cell's member map from page, row and column members. The key is the JSON of that
        // map without custom-dimension none members. In remark mode every visited cell is added
        // with its value and checked for adjustability. In record mode only cells matching a
        // stored adjustment get a value, the rest get a position only, and matches are coloured.
        AdjustRecordParam adjustRecordParam = new AdjustRecordParam();
        List<CellArea> cellAreas = new ArrayList<>();

        VersionConstrastCheckDto rowCol = new VersionConstrastCheckDto();
        IEbSpreadManager spreadManager = reportPlugin.getSpreadManager();

        ISheet sheet = spreadManager.getEbook().getSheet(0);
        // Sheet starts and real maxima are reduced by one to form inclusive bounds; a real max of
        // 10 rows makes the loop stop at index 9.
        int valueAreaRowStart = sheet.getValueAreaRowStart() - 1;
        int valueAreaColStart = sheet.getValueAreaColStart() - 1;
        int realMaxRows = sheet.getRealMaxRows() - 1;
        int realMaxCols = sheet.getRealMaxCols() - 1;
        if (AdjustRecordPlugin.PageModel.ADJREMARK.getCode().equals(pageModel)) {
            SpreadSelector spreadSelector = reportPlugin.getSpreadSelector();
            if (spreadSelector == null) {
                return adjustRecordParam;
            }
            // The selection's coordinates are used as they are, without the one-step shift applied
            // to the sheet bounds.
            valueAreaRowStart = spreadSelector.getStartRow();
            realMaxRows = spreadSelector.getEndRow();
            valueAreaColStart = spreadSelector.getStartCol();
            realMaxCols = spreadSelector.getEndCol();
            // 直接点击单元格在未选择时，按全表获取
            if (valueAreaRowStart == 0 && realMaxRows == 0 && valueAreaColStart == 0 && realMaxCols == 0) {
                // An all-zero selection collapses the range to the single cell at the value area
                // start; a start of row 5, column 2 visits only that cell.
                valueAreaRowStart = realMaxRows = spreadManager.getEbook().getSheet(0).getValueAreaRowStart();
                valueAreaColStart = realMaxCols = spreadManager.getEbook().getSheet(0).getValueAreaColStart();
            }
        }
        List<String> row_dimnums = spreadManager.getRowpartitionDims();
        List<String> col_dimnums = spreadManager.getColpartitionDims();
        IModelCacheHelper modelcache = reportPlugin.getIModelCacheHelper();

        StringBuilder rowDimJson = new StringBuilder();
        // The adjust parameter is loaded once and reused in every canAdjust check.
        AdjustParam adjustParam = CommonUtils.getAdjustParam(reportPlugin.getModelId());
        //收集数据集的所有维度
        modelcache.getDimensionList(spreadManager.getDatasetid()).forEach(dimension -> {
            rowCol.getDimensions().add(dimension.getId());
        });

        Map<String, String> members = new HashMap<>(10);

        Map<String, String> pagemembers = new HashMap<>(10); //报表的过滤维度
        Map<String, String> rowmembers = new HashMap<>(10);
        if (spreadManager.getPageViewDims() != null) {
            spreadManager.getPageViewDims().entrySet().forEach(entry -> {
                String s = pagemembers.put(modelcache.getDimension(entry.getKey()).getNumber(),
                        ((PageViewDimMember) entry.getValue()).getNumber());
            });
        }
        List<List<ECell>> table = sheet.getTable();
        // Fetches member combinations that already have adjustment records for these page members
        // and this process, honouring isShowAll. They are indexed by the same JSON key form the
        // cells use, so each cell's check is one map lookup; toMap throws if two combinations
        // reduce to the same key.
        Set<Map<String, String>> adjustMemberMap = AdjustServiceHelper.getAdjustMemberSet(modelcache, spreadManager.getBusModelid(),
                spreadManager.getDatasetid(), Collections.singletonList(pagemembers), spreadManager.getDimemsionViews(),
                null, isShowAll, reportPlugin.getProcessId());
        Map<String, Map<String, String>> memberMaps = adjustMemberMap.stream().collect(
                Collectors.toMap(
                        adjustMember -> JSON.toJSONString(AdjustServiceHelper.removeCustomDimNoneMember(adjustMember, modelcache)),
                        member -> member));
        // Rows without partition members are skipped, and so are columns without them in the inner
        // loop.
        for (int y = valueAreaRowStart; y <= realMaxRows; y++) {
            List<CellDimMember> row_dimMembers = spreadManager.getRowpartitionDimMems().get(y);
            if (row_dimMembers == null || row_dimMembers.size() == 0) {
                continue;
            }
            // rowmembers and members are reused across iterations and must be cleared. Page
            // members go in first, so row and then column members override them on a shared
            // dimension.
            rowmembers.clear();
            buildMembers(row_dimnums, row_dimMembers, null, modelcache, rowmembers);

            // With no table every value stays null, while positions and keys are still recorded.
            List<ECell> cells = table != null ? table.get(y) : null;
            for (int x = valueAreaColStart; x <= realMaxCols; x++) {
                List<CellDimMember> col_dimMembers = spreadManager.getColpartitionDimMems().get(x);
                if (col_dimMembers == null || col_dimMembers.size() == 0) {
                    continue;
                }
                members.clear();
                members.putAll(pagemembers);  //过滤维度一定
                members.putAll(rowmembers);  //行维度一定有
                buildMembers(col_dimnums, col_dimMembers, null, modelcache, members);
                ECell cell = cells != null ? cells.get(x) : null;
                // Removing custom-dimension none members makes keys match those of stored
                // adjustments; for example, a cell whose custom dimension holds only its none
                // member is keyed without that dimension.
                String jsonKey = JSON.toJSONString(AdjustServiceHelper.removeCustomDimNoneMember(members, modelcache));
                // Remark mode takes every visited cell with its value; record mode takes a value
                // only for cells that already have an adjustment.
                if (AdjustRecordPlugin.PageModel.ADJREMARK.getCode().equals(pageModel) || memberMaps.containsKey(jsonKey)) {
                    String posStr = ExcelUtils.xy2Pos(x, y);
                    String metricNumber = members.get(SysDimensionEnum.Metric.getNumber());
                    // The metric datatype drives unit scaling; currency and non-monetary values
                    // are multiplied by the data unit in getUnitValue.
                    String datatype = getMetricType(spreadManager, modelcache, y, x, false);
                    Object v = cell != null && cell.getValue() != null ? getUnitValue(cell.getValue(), datatype, metricNumber,
                            reportPlugin.getTemplateModel()) : null;
                    adjustRecordParam.addMember(jsonKey, posStr, v);
                    // Each key maps to the JSON list of row dimensions followed by column
                    // dimensions; in a dynamic report this list is the same for every cell.
                    rowColMaps.put(jsonKey, JSONUtils
                            .toString(Stream.concat(row_dimnums.stream(), col_dimnums.stream()).collect(Collectors.toList())));
                    if (memberMaps.containsKey(jsonKey)) {
                        // Only cells with stored adjustments are queued for colouring, in both
                        // modes.
                        cellAreas.add(new CellArea(y, x, 1, 1));
                    }
                } else {
                    // A record-mode cell without an adjustment is still registered by position,
                    // with no value, so the panel can locate it.
                    if(AdjustRecordPlugin.PageModel.ADJRECORD.getCode().equals(pageModel)){
                        String posStr = ExcelUtils.xy2Pos(x, y);
                        adjustRecordParam.addMember(jsonKey, posStr);
                    }

                }

                if (AdjustRecordPlugin.PageModel.ADJREMARK.getCode().equals(pageModel)) {
                    // The cell's dimension views come from the template view settings and the
                    // members of its row and column.
                    Map<String, String> viewMap = ReportAdjustUtils.getDimViewMap(reportPlugin.getTemplateModel().getDimensionView(), members, modelcache,
                            spreadManager.getRowpartitionDimMemsByRow(y), spreadManager.getColpartitionDimMemsByCol(x));
                    // Every cell in remark mode is validated against the adjustment rules for its
                    // members and views.
                    AdjustServiceHelper.canAdjust(modelcache, reportPlugin.getTemplateModel().getTemplateBaseInfo().getBizModel(), reportPlugin.getTemplateModel().getTemplateBaseInfo().getDatasetID(), viewMap, members, adjustParam, reportPlugin.getProcessId());
                    // 检查维度联动
                    ReportAdjustUtils.checkDimsRelation(reportPlugin.getView(), modelcache, members, spreadManager);
                }
            }
        }
        // 标记单元格颜色
        if (AdjustRecordPlugin.PageModel.ADJRECORD.getCode().equals(pageModel)) {
            // Uses the model's BG010 adjustcolor parameter, or #fb2323 when none is set; every
            // matched cell goes into one colour group tagged remarkAdjrecord.
            String color = ParamQueryServiceHelper.getChildString(modelcache.getModelobj().getId(), ParamEnum.BG010, "adjustcolor");
            if (color == null) {
                color = "#fb2323";
            }
            Map<String, List<CellArea>> colorMap = new HashMap<>();
            colorMap.put(color, cellAreas);
            reportPlugin.updateCellColorByPosition(colorMap, "remarkAdjrecord");
        }
        return adjustRecordParam;
    }

    private static AdjustRecordParam buildFixReportPos(FixReportProcess reportPlugin,
                                                       String pageModel,
                                                       Boolean isShowAll,
                                                       Map<String, String> rowColMaps) {
        // Fixed-report walk: each multi-area's sheet coordinates are translated into the area's
        // row and column partition indices. Unlike the dynamic walk, every resolvable cell is
        // added with its value in both modes; stored adjustments are coloured only in record mode.
        // In remark mode a missing selector returns an empty parameter and abandons all areas.
        AdjustRecordParam adjustRecordParam = new AdjustRecordParam();
        IEbSpreadManager spreadManager = reportPlugin.getSpreadManager();
        List<CellArea> cellAreas = new ArrayList<>();
        IModelCacheHelper modelcache = reportPlugin.getModelCacheHelper();

        Map<String, String> members = new HashMap<>(10);

        Map<String, String> pagemembers = new HashMap<>(10); //报表的过滤维度
        Map<String, String> rowmembers = new HashMap<>(10);
        if (spreadManager.getPageViewDims() != null) {
            // Page members are resolved through the model cache; a failing lookup is logged with
            // key, member number and view id, then rethrown.
            for (Map.Entry<String, PageViewDimMember> entry : spreadManager.getPageViewDims().entrySet()) {
                Long viewId = null;
                try {
                    Dimension dim = modelcache.getDimension(entry.getKey());
                    viewId = DimensionViewServiceHelper
                            .getViewId(spreadManager.getDimemsionViews(), spreadManager.getDatasetid(), dim.getNumber(), null);
                    pagemembers.put(dim.getNumber(), entry.getValue().getNumber());
                } catch (Throwable e) {
                    log.info("key:" + entry.getKey() + " number = " + entry.getValue().getNumber() + " viewId = " + viewId);
                    throw e;
                }
            }
        }

        // Same lookup of already adjusted combinations as the dynamic walk, keyed the same way so
        // cell keys can be matched directly.
        Set<Map<String, String>> adjustMemberMap = AdjustServiceHelper.getAdjustMemberSet(modelcache, spreadManager.getBusModelid(),
                spreadManager.getDatasetid(), Collections.singletonList(pagemembers), spreadManager.getDimemsionViews(),
                null, isShowAll, reportPlugin.getProcessId());
        Map<String, Map<String, String>> memberMaps = adjustMemberMap.stream().collect(
                Collectors.toMap(
                        adjustMember -> JSON.toJSONString(AdjustServiceHelper.removeCustomDimNoneMember(adjustMember, modelcache)),
                        member -> member));
        AdjustParam adjustParam = CommonUtils.getAdjustParam(reportPlugin.getModelId());
        for (MultiAreaManager multiAreaManager : spreadManager.getMultiAreaManager()) {
            MultiAreaManager.ValueArea valueRowColStart = multiAreaManager.getValueAreaStart();
            //区域开始行列
            int row_start = valueRowColStart.getRow_start();
            int col_start = valueRowColStart.getCol_start();
            //1 行维度 2 列维度
            List<String> row_dimnums = multiAreaManager.getRowpartitionDims();
            List<String> col_dimnums = multiAreaManager.getColpartitionDims();

            //行列维度的总个数
            int rowHeadDimsCount = row_dimnums.size();
            int colHeadDimsCount = col_dimnums.size();

            if (multiAreaManager.getDimPropertys() != null) {
                rowHeadDimsCount += DimPropertyHelper.getPropertyCount(multiAreaManager.getDimPropertys(), row_dimnums);
                colHeadDimsCount += DimPropertyHelper.getPropertyCount(multiAreaManager.getDimPropertys(), col_dimnums);
            }
            //行 列长度
            int rowSize = multiAreaManager.getRowpartitionDimMems().size();
            int colSize = multiAreaManager.getColpartitionDimMems().size();
            Map<String, PageViewDimMember> areaPageViewDims = multiAreaManager.getAreaPageViewDims();
            int starty = 0;
            // Default bounds run from 0 to the area extent plus start offset plus the opposite
            // header count; Y_end 10, row_start 2 and colHeadDimsCount 1 give endy 13. Positions
            // outside the area are dropped later by the index checks.
            int endy = multiAreaManager.getAreaRange().getY_end() + row_start + colHeadDimsCount;
            int startx = 0;
            int endx = multiAreaManager.getAreaRange().getX_end() + col_start + rowHeadDimsCount;
            // Remark mode limits the walk to the current selection, applied to every area.
            if (AdjustRecordPlugin.PageModel.ADJREMARK.getCode().equals(pageModel)) {
                SpreadSelector spreadSelector = reportPlugin.getSpreadSelector();
                if (spreadSelector == null) {
                    return new AdjustRecordParam();
                }
                starty = spreadSelector.getStartRow();
                endy = spreadSelector.getEndRow();
                startx = spreadSelector.getStartCol();
                endx = spreadSelector.getEndCol();
            }
            if (areaPageViewDims != null) {
                // Area-level page dimensions are added to the page members used for this area's
                // cells.
                areaPageViewDims.entrySet().forEach(entry -> {
                    String s = pagemembers.put(modelcache.getDimension(entry.getKey()).getNumber(),
                            entry.getValue().getNumber());
                });
            }
            for (int y = starty; y <= endy; y++) {
                // Converts a sheet row to the area's row index; when getFloatonWhere is 1, the
                // column-header rows are subtracted as well. With y 6, row_start 2 and
                // colHeadDimsCount 1 this gives 3 when it is 1 and 4 otherwise.
                int row = multiAreaManager.getFloatonWhere() == 1 ? y - row_start - colHeadDimsCount : y - row_start;

                // Rows outside the area's partition list are skipped.
                if (row < 0 || row > rowSize - 1) {
                    continue;
                }

                List<CellDimMember> row_dimMembers = multiAreaManager.getRowpartitionDimMems().get(row);
                if (row_dimMembers == null || row_dimMembers.size() == 0) {
                    continue;
                }
                // Rows whose count of non-null, non-property members differs from the number of
                // row dimensions are skipped, so each dimension can be read by position.
                long rowDimCount = row_dimMembers.stream().filter(dimmem -> dimmem != null && !dimmem.isProperty()).count();
                if (row_dimnums.size() != rowDimCount) {
                    continue;
                }
                rowmembers.clear();
                //添加行维度成员
                buildMembers(row_dimnums, row_dimMembers, multiAreaManager.getRowDimPosMap(), modelcache, rowmembers);
                for (Integer x = startx; x <= endx; x++) {
                    // Same translation for columns, with getFloatonWhere 0 subtracting the
                    // row-header width. With x 5, col_start 1 and rowHeadDimsCount 2 this gives 2
                    // when it is 0 and 4 otherwise.
                    int col = multiAreaManager.getFloatonWhere() == 0 ? x - col_start - rowHeadDimsCount : x - col_start;
                    if (col < 0 || col > colSize - 1) {
                        continue;
                    }
                    List<CellDimMember> col_dimMembers = multiAreaManager.getColpartitionDimMems().get(col);
                    if (col_dimMembers == null || col_dimMembers.size() == 0) {
                        continue;
                    }
                    members.clear();
                    members.putAll(pagemembers);  //过滤维度一定
                    members.putAll(rowmembers);  //行维度一定有
                    buildMembers(col_dimnums, col_dimMembers, multiAreaManager.getColDimPosMap(), modelcache, members);
                    ECell cell = null;
                    // The area info of the absolute position supplies the relative row and column
                    // used to read the value, and later the area index.
                    AreaInfo areaInfo = spreadManager.getAreaInfoByRowCol(y, x);
                    // A value is read only at or beyond the area's data start; header positions
                    // keep a null value.
                    if (multiAreaManager != null && y >= multiAreaManager.getValueAreaStart().getData_row_start()
                            && x >= multiAreaManager.getValueAreaStart().getData_col_start()) {
                        cell = multiAreaManager.getData().getECell(areaInfo.getRelativerow(), areaInfo.getRelativecol());
                    }
                    String metricNumber = members.get(SysDimensionEnum.Metric.getNumber());
                    String datatype = getMetricType(spreadManager, modelcache, y, x, true);
                    Object v =
                            cell != null && cell.getValue() != null ? getUnitValue(cell.getValue(), datatype, metricNumber, reportPlugin.getTemplateModel())
                                    : null;
                    String jsonKey = JSON.toJSONString(AdjustServiceHelper.removeCustomDimNoneMember(members, modelcache));
                    String posStr = ExcelUtils.xy2Pos(x, y);
                    // Every cell is registered with its position and value here, whatever the page
                    // model.
                    adjustRecordParam.addMember(jsonKey, posStr, v);
                    rowColMaps.put(jsonKey, JSONUtils.toString(Stream.concat(row_dimnums.stream(), col_dimnums.stream())
                            .collect(Collectors.toList())));

                    if (memberMaps.containsKey(jsonKey)) {
                        cellAreas.add(new CellArea(y, x, 1, 1));
                    }

                    if (AdjustRecordPlugin.PageModel.ADJREMARK.getCode().equals(pageModel)) {
                        // Dimension views are resolved for the area that contains the cell,
                        // through its area index.
                        Map<String, String> viewMap =
                                ReportAdjustUtils.getDimViewMapFix(reportPlugin.getTemplateModel().getDimensionView(), members, modelcache, areaInfo.getMultiAreaManager().getAreaIndex());
                        AdjustServiceHelper
                                .canAdjust(modelcache, reportPlugin.getTemplateModel().getTemplateBaseInfo().getBizModel(),
                                        reportPlugin.getTemplateModel().getTemplateBaseInfo().getDatasetID(), viewMap, members, adjustParam,
                                        reportPlugin.getProcessId());
                        // 检查维度联动
                        ReportAdjustUtils.checkDimsRelation(reportPlugin.getView(), modelcache, members, spreadManager);
                    }
                }
            }
        }
        // 标记单元格颜色
        if (AdjustRecordPlugin.PageModel.ADJRECORD.getCode().equals(pageModel)) {
            // Falls back to #fb2323 when the model's BG010 adjustcolor parameter is unset.
            String color = ParamQueryServiceHelper.getChildString(modelcache.getModelobj().getId(), ParamEnum.BG010, "adjustcolor");
            if (color == null) {
                color = "#fb2323";
            }
            Map<String, List<CellArea>> colorMap = new HashMap<>();
            colorMap.put(color, cellAreas);
            // Earlier remarkAdjrecord marks are removed before the new colouring is applied.
            reportPlugin.removeRemarkCol("remarkAdjrecord", true);
            reportPlugin.updateCellColorByPosition(colorMap, "remarkAdjrecord");
        }
        return adjustRecordParam;
    }

    /**
     * @param row_dimnums
     * @param row_dimMembers
     * @param dimensionIndexMap 存储特殊维度顺序维度的index
     * @param modelcache
     * @param rowmembers
     */
    private static void buildMembers(List<String> row_dimnums, List<CellDimMember> row_dimMembers,
                                     Map<String, Integer> dimensionIndexMap,
                                     IModelCacheHelper modelcache,
                                     Map<String, String> rowmembers) {
        // Fills the target map from dimension number to member number for one header line.
        // Dimension i normally reads member i, but dimensionIndexMap can redirect it; a key D
        // mapped to 2 makes D read the member at index 2. Null or empty members are skipped;
        // lookup failures are logged with the lists and index map, then rethrown.
        for (int i = 0; i < row_dimnums.size(); i++) {
            int dimIndex = i;
            if (dimensionIndexMap != null && dimensionIndexMap.get(row_dimnums.get(i)) != null) {
                dimIndex = dimensionIndexMap.get(row_dimnums.get(i));
            }
            if (row_dimMembers.get(dimIndex) == null || !StringUtils.isNotEmpty(row_dimMembers.get(dimIndex).getDimMemberNumber())) {
                continue;
            }
            try {
                // The map key is the dimension number from the model cache, not the raw key held
                // in the dimension list.
                rowmembers.put(modelcache.getDimension(row_dimnums.get(i)).getNumber(),
                        row_dimMembers.get(dimIndex).getDimMemberNumber());

            } catch (Throwable e) {
                log.info("index = " + i + "row-dimnums = " + JSONUtils.toString(row_dimnums) +
                        " row_dimMembers = " + JSONUtils.toString(row_dimMembers) +
                        "dimensionIndex = " + JSONUtils.toString(dimensionIndexMap));
                throw e;
            }
        }
    }


    /**
     * 临时缓存修改的单元信息
     *
     * @param cacheKey page+processId
     * @param memberMaps 成员map
     *
     */
    public static void saveAdjCellsCache(String cacheKey, List<Map<String, Object>> memberMaps) {
        // Merges a batch of edits into the cached list, matching existing entries by member JSON.
        // New entries take posStr (empty when absent), member JSON and data. Usage ends as 3 for
        // an empty-string value, else 1 for a new entry and 2 for an existing one; the whole list
        // is written back.
        List<AdjustSaveDto> adjustSaveDtoList = AdjustRecordCacheHelper.getAdjustRecordCache(cacheKey);
        for (Map<String, Object> memberMap : memberMaps) {
            AdjustSaveDto dto = null;
            Boolean isNew = false;
            for (AdjustSaveDto adjustSaveDto : adjustSaveDtoList) {
                // The first cached entry with an equal member JSON is reused; later entries with
                // the same JSON are left unchanged.
                if (adjustSaveDto.getAdjdimensionjson().equals(memberMap.get("memberJson"))) {
                    dto = adjustSaveDto;
                    break;
                }
            }
            if (dto == null) {
                isNew = true;
                dto = new AdjustSaveDto();
                dto.setUsage(1);
                dto.setPosStr(memberMap.get("posStr") != null ? (String) memberMap.get("posStr") : "");
                dto.setAdjdimensionjson((String) memberMap.get("memberJson"));
                dto.setData(memberMap.get("data"));
            }
            // These usage writes are replaced by the final choice below; a new entry with value ""
            // ends at 3, an existing one with value 5 ends at 2.
            dto.setUsage(2);
            dto.setLateramount(memberMap.get("value"));
            //过滤掉新增的空数据
            if ("".equals(memberMap.get("value"))) {
                dto.setUsage(3);
            } else {
                dto.setUsage(isNew ? 1 : 2);
            }
            // Only new entries are appended; existing ones were changed in place in the cached
            // list.
            if (isNew) {
                adjustSaveDtoList.add(dto);
            }
        }
        AdjustRecordCacheHelper.saveAdjustRecordCache(cacheKey, adjustSaveDtoList);
    }

    /**
     * 临时缓存修改的单元信息
     *
     * @param cacheKey
     * @param posStr
     * @param memberJson
     * @param data
     * @param adjLater
     */
    public static void saveAdjCellsCache(String cacheKey,
                                         String posStr,
                                         String memberJson,
                                         Object data,
                                         Object adjLater) {
        // Records one cell edit matched by position. Unlike the batch variant it stores a null
        // later value as an empty string, and usage always ends at 2. Every other cached cell with
        // the same member JSON gets the same later value.
        if (adjLater == null) adjLater = "";
        List<AdjustSaveDto> adjustSaveDtoList = AdjustRecordCacheHelper.getAdjustRecordCache(cacheKey);
        AdjustSaveDto dto = null;
        Boolean isNew = false;
        // The first entry with the same position is reused.
        for (AdjustSaveDto adjustSaveDto : adjustSaveDtoList) {
            if (posStr.equals(adjustSaveDto.getPosStr())) {
                dto = adjustSaveDto;
                break;
            }
        }
        if (dto == null) {
            isNew = true;
            dto = new AdjustSaveDto();
            // New entries also end with usage 2, because the next assignment replaces this one.
            dto.setUsage(1);
            dto.setPosStr(posStr);
            dto.setAdjdimensionjson(memberJson);
            dto.setData(data);
        }
        dto.setUsage(2);
        dto.setLateramount(adjLater);
        if (isNew) {
            adjustSaveDtoList.add(dto);
        }
        //同步更新同源维度单元调整后值
        for (AdjustSaveDto sameDto : adjustSaveDtoList) {
            // Cells at different positions with the same member JSON address the same data point,
            // so their later amounts are kept equal.
            if (memberJson.equals(sameDto.getAdjdimensionjson())
                    && !posStr.equals(sameDto.getPosStr()))
                sameDto.setLateramount(adjLater);
        }
        AdjustRecordCacheHelper.saveAdjustRecordCache(cacheKey, adjustSaveDtoList);
    }

    /**
     * 解析成员json，并为数据集中缺失的维度补上空成员
     *
     * @param modelCacheHelper
     * @param dataSetId
     * @param memberJson
     * @return
     */
    private static Map<String, String> getDataSetMemberMap(IModelCacheHelper modelCacheHelper, Long dataSetId, String memberJson) {
        // Every dataset dimension missing from the JSON gets that dimension's none member; a JSON
        // without the currency dimension receives its none number, so the map covers every
        // dimension of the dataset.
        Map<String, String> memberMap = JSONUtils.parse(memberJson, HashMap.class);
        List<Dimension> dimensions = modelCacheHelper.getDimensionList(dataSetId);
        for (Dimension dimension : dimensions) {
            if (!memberMap.containsKey(dimension.getNumber())) {
                memberMap.put(dimension.getNumber(), dimension.getNoneNumber());
            }
        }
        return memberMap;
    }


    /**
     * Turns staged cell edits into adjustment decompose records and OLAP changes. For each
     * distinct member combination it resolves the new value and computes its change against the
     * cube value. It then reconciles with a pending record of the current approval node and skips
     * combinations with no change, remark or attachment. Records are saved in one call and the
     * deltas go to adjustToOlap. Members whose old record was deleted are then cleaned up.
     */
    public static void saveAdjusts(List<AdjustSaveDto> saveCaches,
                                   ITemplateModel templateModel,
                                   IEbSpreadManager spreadManager,
                                   IModelCacheHelper modelCacheHelper,
                                   AbstractReportPlugin reportPlugin
    ) {
        // A null or empty list saves nothing and touches neither the record table nor the cube.
        if (saveCaches == null || saveCaches.isEmpty()) {
            return;
        }
        // 记录调整记录及调整明细
        List<AdjustDecomposeRecord> adjustDecomposeRecordList = new ArrayList<>(16);

        Long datasetId = templateModel.getTemplateBaseInfo().getDatasetID();
        Long bizModelId = modelCacheHelper.getBusModelByDataSet(datasetId);
        // Resolves to 0L when the process has no approval bill.
        Long approveBillId = getApproveBillIdByReportProcessId(reportPlugin.getProcessId());

        boolean isFixed = reportPlugin instanceof FixReportProcess;

        // Member maps are completed with none members so the cube is queried at full coordinates.
        List<Map<String, String>> memberList = saveCaches.stream()
                .map(saveCache -> getDataSetMemberMap(modelCacheHelper, datasetId, saveCache.getAdjdimensionjson()))
                .collect(Collectors.toList());
        // 调整时查询成员座标值== 待试算数据
        Map<String, IKDValue> cellValues = DataDecomposeService.getInstance().queryValues(datasetId, memberList, modelCacheHelper, templateModel.getDimensionView());

        // The record filter uses model, business model and dataset; the detail filter uses the
        // current user, the bill's current node, the process and the bill.
        AdjustDecomposeRecord recordQuery = new AdjustDecomposeRecord();
        recordQuery.setModelId(modelCacheHelper.getModelobj().getId());
        recordQuery.setBusinessModelId(bizModelId);
        recordQuery.setDataSetId(datasetId);

        AdjustDecomposeDetail adjustDecomposeDetailQuery = new AdjustDecomposeDetail();
        adjustDecomposeDetailQuery.setModifyOperator(UserUtils.getUserId());
        adjustDecomposeDetailQuery.setNode(ApproveUtils.getInstance().getCurNodeIdByApproveBill(approveBillId));
        adjustDecomposeDetailQuery.setReportProcessId(reportPlugin.getProcessId());
        adjustDecomposeDetailQuery.setApproveBillId(approveBillId);
        // If the process has a rejection record, its audit time is put into the detail filter as
        // the modify time.
        DynamicObject recentRejectRecord = AdjustServiceHelper.recentRejectRecord(reportPlugin.getProcessId());
        if (recentRejectRecord != null)
            adjustDecomposeDetailQuery.setModifytime(recentRejectRecord.getDate("audittime"));

        AdjustDecomposeQueryVO queryVO = new AdjustDecomposeQueryVO();
        queryVO.setAdjustDecomposeRecord(recordQuery);
        queryVO.setAdjustDecomposeDetail(adjustDecomposeDetailQuery);

        // 查询当前节点下的调整记录
        DynamicObjectCollection recordList = AdjustServiceHelper.queryAdjustDecomposeRecordList(queryVO);
        List<Map<String, String>> deleteMembers = new ArrayList<>();
        Map<String, Map<String, Long>> cellViewMap = new HashMap<>(saveCaches.size());
        List<BGCell> cells = new ArrayList<>(saveCaches.size());
        Set<String> adjdim = new HashSet<>(saveCaches.size());
        // The first staged entry for a combination decides position and views; a second cell with
        // the same member JSON is ignored.
        for (AdjustSaveDto saveDto : saveCaches) {//同一维度组合只处理一次
            if (adjdim.contains(saveDto.getAdjdimensionjson())) {
                continue;
            }
            adjdim.add(saveDto.getAdjdimensionjson());
            Object value = null;
            Map<String, String> memberMap = getDataSetMemberMap(modelCacheHelper, datasetId, saveDto.getAdjdimensionjson());

            // A staged later amount takes priority; otherwise the current cube value is used, or
            // an empty string when the cube has none.
            if (saveDto.getLateramount() != null) {
                value = saveDto.getLateramount();
            } else {
                IKDValue ikdValue = cellValues.get(JSON.toJSONString(AdjustServiceHelper.removeCustomDimNoneMember(memberMap, modelCacheHelper)));
                value = ikdValue != null ? ikdValue.getValue() : "";
            }

            // The metric is looked up with view 0L; metrics without a datatype are skipped
            // entirely.
            Member metricMember = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), 0L, memberMap.get(SysDimensionEnum.Metric.getNumber()));
            String datatype = metricMember.getDatatype();
            if (datatype == null) {
                continue;
            }
            String jsonKey = JSON.toJSONString(AdjustServiceHelper.removeCustomDimNoneMember(memberMap, modelCacheHelper));
            //更新原值
            Object change = value;
            Object pendingTrial = null;
            Object adjustTrial = null;
            // pendingTrial starts as the current cube value, unwrapped from KDValue when needed.
            if (cellValues.containsKey(jsonKey)) {
                pendingTrial = cellValues.get(jsonKey);
                if (pendingTrial instanceof KDValue) {
                    pendingTrial = ((KDValue) pendingTrial).getValue();
                }
            }
            boolean isNumberMetric = AdjustServiceHelper.isNumberMetric(datatype);
            // Numeric metrics treat empty values as zero, strip thousands separators and compute
            // change as new minus cube value; value "1,200" against cube 1000 gives change 200.
            if (isNumberMetric) {
                if (value == null || StringUtils.isEmpty(value.toString())) {
                    value = BigDecimal.ZERO;
                } else if (!(value instanceof BigDecimal)) {
                    value = value.toString().replaceAll(",", "");
                    value = new BigDecimal(value.toString());
                }
                if (pendingTrial == null) pendingTrial = BigDecimal.ZERO;
                change = ((BigDecimal) value).subtract((BigDecimal) pendingTrial);
            } else if (MetricDataTypeEnum.TEXT.getIndex().equals(datatype)) {
                //  超过600长度截取
                if (change != null && change.toString().length() > 600) {
                    change = change.toString().substring(0, 600);
                }
                if (value != null && value.toString().length() > 600) {
                    value = value.toString().substring(0, 600);
                }
                if (pendingTrial != null && pendingTrial.toString().length() > 600) {
                    pendingTrial = pendingTrial.toString().substring(0, 600);
                }
            }
            // The OLAP write uses this first change against the raw cube value; the reconciliation
            // below changes only the stored record values.
            Object toOlapValue = change;
            boolean deleteOld = false;
            // The staged position is turned back into a point; in a fixed report a point outside
            // every area skips the combination.
            Point point = ExcelUtils.pos2Point(saveDto.getPosStr());
            Map<String, String> viewMap = null;
            if (isFixed) {
                AreaInfo areaInfo = spreadManager.getAreaInfoByRowCol(point.y, point.x);
                if (areaInfo == null) continue;
                viewMap = ReportAdjustUtils.getDimViewMapFix(templateModel.getDimensionView(), memberMap, modelCacheHelper, areaInfo.getMultiAreaManager().getAreaIndex());
            } else {
                viewMap = ReportAdjustUtils.getDimViewMap(templateModel.getDimensionView(), memberMap, modelCacheHelper, spreadManager.getRowpartitionDimMemsByRow(point.y), spreadManager.getColpartitionDimMemsByCol(point.x));
            }
            // 查找未填报和不需要分解的同维度调整记录
            Optional<DynamicObject> first = recordList.stream()
                    .filter(detail -> (detail.getInt("status") == DecomposeStatus.WAIT.getValue()
                            || detail.getInt("status") == DecomposeStatus.NOT_NEED_DECOMPOSE.getValue())
                            && detail.getString("dimensionjson")
                            .equals(jsonKey)).findFirst();
            AdjustDecomposeDetail adjustDecomposeDetail = new AdjustDecomposeDetail();
            DynamicObject dynamicObject = null;
            if (first.isPresent()) {
                dynamicObject = first.get();
                long detailId = dynamicObject.getLong("entryid");
                adjustDecomposeDetail.setId(detailId);
                //调整前值 待试前值已调整未分解值 调整后值 待试后值
                if (isNumberMetric) {
                    // The earlier adjustment is taken out of the cube value to recover the base.
                    // Cube 1200 after an earlier +200 and a new value 1500 give base 1000 and
                    // change 500.
                    BigDecimal oldChange = dynamicObject.getBigDecimal("adjusttrial");
                    if (oldChange != null) {
                        pendingTrial = ((BigDecimal) pendingTrial).subtract(oldChange);
                    }
                    change = ((BigDecimal) value).subtract((BigDecimal) pendingTrial);
                    // 改为0  如果没有调整解释 且 没有附件，删除旧的
                    if ((BigDecimal.ZERO.compareTo((BigDecimal) change) == 0 )
                            && ((("").equals(saveDto.getAdjRemark()) || (saveDto.getAdjRemark() == null) && StringUtils.isEmpty(dynamicObject.getString("adjustExplain")))
                            && (saveDto.getAttachments() == null && !hasAttachment(dynamicObject.getLong("attachmentfield")) || (saveDto.getAttachments() != null && saveDto.getAttachments().isEmpty())))) {
                        // A deleted old record stays in the save list without trial values, and
                        // its member map is queued for custom-member cleanup.
                        AdjustServiceHelper.deleteAdjustDecomposeDetail(detailId);
                        deleteOld = true;
                    }
                } else {
                    //这次值与原来一样 && 没有解释 && 没有附件时删除旧的
                    Object oldChange = dynamicObject.get("adjusttrial");
					// Text values drop the old record when the new value equals its stored pending
					// value, the cube still holds its old adjustment, and there is no remark or
					// attachment.
					if ((Objects.equals(change, dynamicObject.get("pendingtrial")) && Objects.equals(oldChange, pendingTrial)
							&& (("").equals(saveDto.getAdjRemark()) || (saveDto.getAdjRemark() == null
							&& StringUtils.isEmpty(dynamicObject.getString("adjustExplain"))))
							&& (saveDto.getAttachments() == null && !hasAttachment(dynamicObject.getLong("attachmentfield"))
							|| (saveDto.getAttachments() != null && saveDto.getAttachments().isEmpty())))) {
                        // 删除旧的
                        AdjustServiceHelper.deleteAdjustDecomposeDetail(detailId);
                        deleteOld = true;
                    }
                    // 填报时会有分解在分解表存为待试算，这里相当于不变
                    pendingTrial = dynamicObject.get("pendingtrial");
                }
            } else if ((isNumberMetric ? ((BigDecimal) change).compareTo(BigDecimal.ZERO) == 0 :
                    (pendingTrial == null && ("").equals(saveDto.getLateramount())
                            || (pendingTrial != null && pendingTrial.equals(saveDto.getLateramount()))))
                    && saveDto.getAdjRemark() == null && saveDto.getAttachments() == null) {
                // 没有调整变化、说明和附件时不保存
                continue;
            }

            // The record carries ids of seven system dimensions, each resolved through the cell's
            // dimension views.
            AdjustDecomposeRecord record = new AdjustDecomposeRecord();
            record.setModelId(modelCacheHelper.getModelobj().getId());
            record.setBusinessModelId(bizModelId);
            record.setDataSetId(datasetId);
            record.setAccountId(AdjustServiceHelper.getMemberId(SysDimensionEnum.Account.getNumber(), memberMap, modelCacheHelper, viewMap));
            record.setAuditTrailId(AdjustServiceHelper.getMemberId(SysDimensionEnum.AuditTrail.getNumber(), memberMap, modelCacheHelper, viewMap));
            record.setBudgetPeriodId(AdjustServiceHelper.getMemberId(SysDimensionEnum.BudgetPeriod.getNumber(), memberMap, modelCacheHelper, viewMap));
            record.setDataTypeId(AdjustServiceHelper.getMemberId(SysDimensionEnum.DataType.getNumber(), memberMap, modelCacheHelper, viewMap));
            record.setCurrencyId(AdjustServiceHelper.getMemberId(SysDimensionEnum.Currency.getNumber(), memberMap, modelCacheHelper, viewMap));
            record.setEntityId(AdjustServiceHelper.getMemberId(SysDimensionEnum.Entity.getNumber(), memberMap, modelCacheHelper, viewMap));
            record.setVersionId(AdjustServiceHelper.getMemberId(SysDimensionEnum.Version.getNumber(), memberMap, modelCacheHelper, viewMap));
            record.setMemberMap(memberMap);
            adjustDecomposeDetail.setType(AdjustDecomposeTypeEnum.ADJUST.getNumber());
            adjustDecomposeDetail.setEntityViewId(IDUtils.toLong(viewMap.get(SysDimensionEnum.Entity.getNumber())));
            adjustDecomposeDetail.setViewMap(viewMap);
            adjustDecomposeDetail.setReportProcessId(reportPlugin.getProcessId());
            adjustDecomposeDetail.setApproveBillId(approveBillId);
            adjustDecomposeDetail.setNode(ApproveUtils.getInstance().getCurNodeIdByApproveBill(approveBillId));
            // A staged remark wins; without one, an existing record keeps its explanation.
            if (saveDto.getAdjRemark() != null)
                adjustDecomposeDetail.setAdjustExplain(saveDto.getAdjRemark());
            else if (dynamicObject != null) {
                //获取备注 此时调整为""
                adjustDecomposeDetail.setAdjustExplain(dynamicObject.getString("adjustExplain"));
            }
            // Attachments are passed as ids; when none are staged, attachment ids stay unset.
            if (saveDto.getAttachments() != null) {
                List<Long> attachmentIds = new ArrayList<>();
                for (DynamicObject attachment : saveDto.getAttachments()) {
                    attachmentIds.add(attachment.getLong("id"));
                }
                adjustDecomposeDetail.setAttachmentIds(attachmentIds);
            }
            record.setDetails(Collections.singletonList(adjustDecomposeDetail));
            // Kept records store change, base and new value as adjust, pending and fix trial; the
            // example above gives 500, 1000 and 1500.
            if (!deleteOld) {
                adjustDecomposeDetail.setAdjustTrial(change != null ? change.toString() : "");
                adjustDecomposeDetail.setPendingTrial(pendingTrial != null ? pendingTrial.toString() : "");
                adjustDecomposeDetail.setFixTrial(value != null ? value.toString() : "");
                adjustDecomposeDetail.setType(AdjustDecomposeTypeEnum.ADJUST.getNumber());

                String entityView = viewMap.get(SysDimensionEnum.Entity.getNumber());
                // The entity view id is set again only when the view map holds a non-empty entry.
                if (StringUtils.isNotEmpty(entityView)) {
                    adjustDecomposeDetail.setEntityViewId(Long.parseLong(entityView));
                }
                adjustDecomposeDetail.setViewMap(viewMap);
                record.setDetails(Collections.singletonList(adjustDecomposeDetail));
            } else {
                deleteMembers.add(memberMap);
            }
            adjustDecomposeRecordList.add(record);
            // 调整后也要同步olap cube
            BGCell cell = new BGCell(memberMap, toOlapValue);
            cells.add(cell);
            cellViewMap.put(memberMap.toString(), AdjustServiceHelper.getDimViewMap(viewMap));
        }
        // Records are saved before the cube write. Trace info and the AdjustDecompose save context
        // are set first, and the flag tells adjustToOlap whether any records were deleted.
        AdjustServiceHelper.saveAdjustDecomposeRecord(adjustDecomposeRecordList);
        OlapTraceServiceHelper.setTraceOpInfo(templateModel.getTemplateBaseInfo().getNumber());
        OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.AdjustDecompose));
        DataDecomposeService.getInstance().adjustToOlap(modelCacheHelper.getModelobj().getId(), datasetId, cells, !deleteMembers.isEmpty(), cellViewMap);
        // 删除后清理非业务维度数据
        if (!deleteMembers.isEmpty())
            deleteMembers.forEach(memberMap -> {
                CusMemberServiceHelper.deleteCosmicMember(modelCacheHelper.getModelobj().getId(), memberMap, templateModel.getDimensionView());
            });

    }

    /**
     * Resolves a cell's member map through the fixed or dynamic ReportHelper lookup, chosen by
     * isFixed.
     */
    private static Map<String, String> memberMap(IEbSpreadManager spreadManager, int row, int col, boolean isFixed) {
        if (isFixed) {
            return ReportHelper.getMemberMapByCellFix(spreadManager, row, col);
        }
        return ReportHelper.getMemberMapByCell(spreadManager, row, col);
    }

    /**
     * 根据写数过程id获取审批单
     *
     * @param reportProcessId
     * @return
     */
    public static Long getApproveBillIdByReportProcessId(Long reportProcessId) {
        // Loads only the approvebill field of the process; returns 0L rather than null when the
        // process or its bill is missing.
        DynamicObject dy = BusinessDataServiceHelper
                .loadSingle("eb_reportprocess",
                        "approvebill", new QFilter[]{new QFilter("id", "=", reportProcessId)});
        if (dy != null) {
            DynamicObject approvebill = dy.getDynamicObject("approvebill");
            if (approvebill != null) {
                return approvebill.getLong("id");
            }
        }
        return 0L;
    }

    /**
     * 获取指标类型 固定报表时 行列交叉无指标 根据区域获取
     *
     * @param ebSpreadManager
     * @param r
     * @param c
     * @return
     */
    public static String getMetricType(IEbSpreadManager ebSpreadManager, IModelCacheHelper cacheHelper, int r, int c, boolean isFixed) {
        // Dynamic reports read the metric from the axis holding the Metric dimension: row r if the
        // rows contain it, else column c, using the first MetricCellDimMember found. Fixed reports
        // check a report or area page metric first, then the area row, then the column. Null means
        // no datatype could be found.
        List<CellDimMember> cellDimMembers = null;
        if (!isFixed) {
            if (ebSpreadManager.getRowpartitionDims().contains(SysDimensionEnum.Metric.getNumber())) {
                cellDimMembers = ebSpreadManager.getRowpartitionDimMems().get(r);
            } else {
                cellDimMembers = ebSpreadManager.getColpartitionDimMems().get(c);
            }
            if (cellDimMembers != null) {
                for (CellDimMember cellDimMember : cellDimMembers) {
                    if (cellDimMember instanceof MetricCellDimMember) {
                        return String.valueOf(((MetricCellDimMember) cellDimMember).getDatatype());
                    }
                }
            }
        } else {
            AreaInfo areaInfo = ebSpreadManager.getAreaInfoByRowCol(r, c);
            // && binds tighter than ||, so null is returned when there is no area or when both
            // relative row and column are negative.
            if (areaInfo == null || areaInfo.getRelativerow() < 0 && areaInfo.getRelativecol() < 0)
                return null;
            PageViewDimMember pageViewDimMember = ebSpreadManager.getPageViewDims().get(SysDimensionEnum.Metric.getNumber());
            if (pageViewDimMember == null) {
                pageViewDimMember = areaInfo.getMultiAreaManager().getAreaPageViewDims().get(SysDimensionEnum.Metric.getNumber());
            }
            if (pageViewDimMember != null) {
                // A page-level metric is resolved with a null view, and its datatype is returned
                // when the member exists.
                Member cacheMember = cacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), null, pageViewDimMember.getNumber());
                if (cacheMember != null) return cacheMember.getDatatype();
            }
            Map<String, CellDimMember> dimMemberMap = null;
            if (areaInfo.getRelativerow() >= 0) {
                dimMemberMap = areaInfo.getMultiAreaManager().getRowpartitionDimMemsByRow(areaInfo.getRelativerow());
                if (dimMemberMap != null && dimMemberMap.get(SysDimensionEnum.Metric.getNumber()) instanceof MetricCellDimMember) {
                    return String.valueOf(((MetricCellDimMember) dimMemberMap.get(SysDimensionEnum.Metric.getNumber())).getDatatype());
                }
            }
            if (areaInfo.getRelativecol() >= 0) {
                dimMemberMap = areaInfo.getMultiAreaManager().getColpartitionDimMemsByCol(areaInfo.getRelativecol());
                if (dimMemberMap != null && dimMemberMap.get(SysDimensionEnum.Metric.getNumber()) instanceof MetricCellDimMember) {
                    return String.valueOf(((MetricCellDimMember) dimMemberMap.get(SysDimensionEnum.Metric.getNumber())).getDatatype());
                }
            }
        }

        return null;
    }

    public static Object getUnitValue(Object value, String datatype, String merticMember, ITemplateModel templateModel) {
        // Scales currency and non-monetary values by the data unit; other types are returned
        // unchanged, including null. A per-metric setting whose first flag is FALSE and whose unit
        // is set replaces the template unit. If the unit resolves to 1000, a value of 12.5 becomes
        // 12500.
        Map<String, Pair<Boolean, BigDecimal>> unitSettings = OlapQuerySync.getUnitSettings(templateModel);

        BigDecimal unit = OlapQuerySync.getDataUnit(templateModel.getTemplateBaseInfo().getDataunit().trim());
        if (MetricDataTypeEnum.CURRENCY.getIndex().equals(datatype) || MetricDataTypeEnum.NONMONETARY.getIndex().equals(datatype)) {
            // Null numeric values become zero before scaling.
            if (value == null) {
                value = BigDecimal.ZERO;
            }
            Pair<Boolean, BigDecimal> unitSetting = unitSettings.get(merticMember);
            if (unitSetting != null && Boolean.FALSE.equals(unitSetting.p1) && unitSetting.p2 != null) {
                unit = unitSetting.p2;
            }
            if (unit != null) {
                if (!(value instanceof BigDecimal)) {
                    value = new BigDecimal(value.toString());
                }
                value = ((BigDecimal) value).multiply(unit);
            }
        }
        return value;
    }

    /**
     * 获取有调整记录的审批单
     *
     * @param approveBillIds
     * @return
     */
    public static Set<Long> hasAdjustRecords(Long modelId, Set<Long> approveBillIds) {
        // 每个审批单最近一次提交时间
        DynamicObjectCollection approveRd = QueryServiceHelper.query("eb_historyapproverecord",
                "approvebill,audittime", QFBuilder.newQFilter()
                        .and("approvebill", "in", approveBillIds)
                        .add("operation", "=", "submit").toArray());
        // Collects approval bills whose adjustment details still count after their last submit.
        // For each bill the latest submit audit time is kept, since the merge picks the later of
        // two dates for the same bill.
        Map<Long, Date> grpUpdateDate = (Map<Long, Date>) approveRd.stream()
                .collect(Collectors.toMap(
                        record -> record.getLong("approvebill"),
                        record -> record.getDate("audittime"),
                        (o1, o2) -> o1.before(o2) ? o2 : o1));


        // Reads every adjustment detail of the model that belongs to the requested bills.
        DynamicObjectCollection collection = QueryServiceHelper.query("eb_decomposeadjust",
                "eb_decomposeadjustsub.approvebill,eb_decomposeadjustsub.node,eb_decomposeadjustsub.adjusttrial,eb_decomposeadjustsub.adjustexplain,eb_decomposeadjustsub.attachmentfield,eb_decomposeadjustsub.modifytime",
                QFBuilder.newQFilter()
                        .add("model", "=", modelId)
                        .add("eb_decomposeadjustsub.approvebill", "in", approveBillIds)
                        .toArray());
        Set<Long> billIds = new HashSet<>();
        for (DynamicObject dynamicObject : collection) {
            // A detail counts when it has a non-empty adjustment other than "0", an explanation or
            // an attachment, and the bill was never submitted or was last submitted no later than
            // the detail's modify time. A detail with adjustment "0", no explanation and no
            // attachment never counts.
            long approveId = dynamicObject.getLong("eb_decomposeadjustsub.approvebill");
            // 有调整或调整说明或附件，且上次提交时间在调整之前
            if (((!StringUtils.isEmpty(dynamicObject.getString("eb_decomposeadjustsub.adjusttrial")) && !"0".equals(dynamicObject.getString("eb_decomposeadjustsub.adjusttrial")))
                    || (!StringUtils.isEmpty(dynamicObject.getString("eb_decomposeadjustsub.adjustexplain"))) || dynamicObject.get("eb_decomposeadjustsub.attachmentfield") != null)
                    && (!grpUpdateDate.containsKey(approveId)
                    || !grpUpdateDate.get(approveId).after(dynamicObject.getDate("eb_decomposeadjustsub.modifytime")))) {
                billIds.add(approveId);
            }

        }

        return billIds;
    }

    private static Boolean hasAttachment(Long entryId) {

        // Looks for any attachment row with this entry id; one row is enough, and the data set is
        // closed in the finally block.
        final SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fbasedataid from t_eb_adjustsub_attach where ");
        sqlBuilder.append(" fentryid = ? ", new Object[]{entryId});

        DataSet ds = DB.queryDataSet("hasAttachment", BgBaseConstant.epm, sqlBuilder);
        try {
            if (ds != null && ds.hasNext()) {
                return true;
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }

        return false;
    }

    /**
     * 首次调用时加载报表全部数据
     *
     * @param formPlugin
     * @param reportPlugin
     */
    private static void refreshSpread(AbstractFormPlugin formPlugin, AbstractReportPlugin reportPlugin) {
        // Loads the whole report once per parent page, marked by loadAllSpread, asking for rows 0
        // to 1,000,000 and columns up to the fixed manager's value end column. Any throwable,
        // including a failed cast to FixSpreadManager, is logged at debug level. The flag is then
        // left unset, so a later call tries again. The elapsed time is logged at info level either
        // way.
        Long before = System.currentTimeMillis();
        try {
            IEbSpreadManager spreadManager = reportPlugin.getSpreadManager();
            if (formPlugin.getView().getPageCache().get("loadAllSpread") == null) {
                LinkedHashMap<String, Object> dataInfo = new LinkedHashMap<>(10);
                Map<String, Integer> data = new LinkedHashMap<String, Integer>(16);
                dataInfo.put("data", data);
                data.put("topRow", 0);
                data.put("bottomRow", 1000000);
                data.put("leftCol", 0);
                data.put("rightCol", ((FixSpreadManager) spreadManager).getValueStartEnds().getX_end());
                reportPlugin.virtualModelCallBack(dataInfo);
                formPlugin.getView().getPageCache().put("loadAllSpread", "true");
            }
        } catch (Throwable e) {
            log.debug("", e);
        }
        log.info("load-report-cost" + (new Date().getTime() - before) + "ms");
    }
}
