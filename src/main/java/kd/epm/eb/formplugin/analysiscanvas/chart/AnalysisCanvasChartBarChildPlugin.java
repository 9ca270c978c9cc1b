/*
 * Drives a child form that configures a bar, line or sortbar chart on an analysis canvas. The form
 * holds an axis dimension with its member range, a series dimension with its range, and an entry
 * grid of the remaining dimensions with their members. afterCreateNewData either restores a
 * serialized "chartModel" passed by the parent or starts empty. propertyChanged keeps the axis,
 * series and grid consistent, click opens selection dialogs whose results return through
 * closedCallBack, and dealMsg answers the parent's confirm, dataset and chart-type commands.
 * Selections are shared through page cache keys such as "herizontaldimrange_select",
 * "serialdimrange_range", "<dim>_select", "dimselect<dim>", "dimension_view" and "relationId",
 * which the later validation and model building read back.
 */
package kd.epm.eb.formplugin.analysiscanvas.chart;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.analysiscanvas.model.ChartConfigModel;
import kd.epm.eb.business.analysiscanvas.model.ChartModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.pageinteraction.SubPage;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.analysiscanvas.constant.AnalysisCanvasChartEnum;
import kd.epm.eb.formplugin.analysiscanvas.constant.AnalysisCanvasEnum;
import kd.epm.eb.formplugin.analysiscanvas.helper.AnalysisCanvasPluginHelper;
import kd.epm.eb.formplugin.analysiscanvas.helper.AnalysisCanvasUserSelHelper;
import kd.epm.eb.formplugin.qinganalysis.model.TextEditSelectItem;
import kd.epm.eb.olap.analysiscanvas.service.AnalysisCubeService;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Helpers called here but not defined in this class, such as getDimensionRange,
 * openChartRangePage, buildConfigModel and initMultipleMembers, come from the inherited base class
 * or interfaces. SubPage provides the sendMsg/dealMsg messaging with the parent canvas page.
 */
public class AnalysisCanvasChartBarChildPlugin extends AbstractBasePlugin implements SubPage, AnalysisCanvasChartHelper {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String canvasId = getCanvasId(this.getView());
        String datasetId = getDatasetId(this.getView());
        if (StringUtils.isEmpty(datasetId)) {
            return;
        }
        ChartModel chartModel = JSONObject.parseObject((String) this.getView().getFormShowParameter().getCustomParam("chartModel"), ChartModel.class);
        if (chartModel != null) {
            // Only the first chart config is read; the series dimension, series members and grid
            // dimensions all come from it.
            ChartConfigModel chartConfig = chartModel.getChartConfig().get(0);
            // relationId is kept as JSON so that buildChartModel can parse it back and return it
            // unchanged to the parent.
            this.getPageCache().put("relationId", JSON.toJSONString(chartModel.getRelationId()));
            this.getModel().setValue("horizontaldim", chartModel.getHorDim());
            this.getModel().setValue("serialdim", chartConfig.getSerDim());
            String chartType = chartModel.getType();
            this.switchChartType(chartType);
            JSONObject dimensionViews = chartConfig.getDimensionViews();
            if (dimensionViews == null) {
                dimensionViews = new JSONObject();
            }
            // 缓存维度视图
            this.getPageCache().put("dimension_view", dimensionViews.toJSONString());
            // The ranges are cleared before initDimData so stale caches cannot survive.
            // initComboBox also runs first, so the horizontal combo has items before the saved
            // members are restored.
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
            this.clear();
            this.initComboBox();
            this.initDimData(canvasId, chartModel, IDUtils.toLong(datasetId), dimensionViews, modelCache);
        } else {
            this.initComboBox();
            // For a new chart the user's default members and views are cached first, and then the
            // grid is built with no dimensions excluded.
            AnalysisCanvasUserSelHelper.initDimMemAndViewToPageCache(this.getView(), IDUtils.toLong(canvasId), this.getModelId(), IDUtils.toLong(datasetId), AnalysisCanvasEnum.chart, Collections.emptyList());
            AnalysisCanvasUserSelHelper.initDimEntryEntityData(this.getView(), IDUtils.toLong(canvasId), this.getModelId(), IDUtils.toLong(datasetId), AnalysisCanvasEnum.chart, Collections.emptyList());
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks are used because the two range fields and the grid member and dropdown fields are
        // filled from dialogs rather than typed.
        this.addClickListeners(new String[]{"herizontaldimrange", "serialdimrange", "dimmember", "dimselect"});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // Each branch reacts to one field by its name; fields not listed are ignored.
        if ("horizontaldim".equals(key)) {
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            this.clearHorizontalRange();
            String serialDim = this.getModel().getValue("serialdim") != null ? this.getModel().getValue("serialdim").toString() : "";
            // If any dimension in the new horizontal range also appears in the series range, the
            // series is cleared. Example: horizontal "Entity" and series "Entity" clear the
            // series, and the grid is rebuilt excluding only Entity. Otherwise the grid excludes
            // both selections.
            if (StringUtils.isNotBlank(newVal) && getDimensionRange(newVal).stream().anyMatch(p -> getDimensionRange(serialDim).contains(p))) {
                this.clearSerialDim();
                // 横轴与系列维度重复时清空系列维度
                this.rebuildDimEntry(newVal, null);
            } else {
                this.rebuildDimEntry(newVal, serialDim);
            }
            // The series combo is refilled so that it no longer offers the dimensions now on the
            // horizontal axis.
            this.initSerialDim(newVal);
        } else if ("serialdim".equals(key)) {
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            String horDim = this.getModel().getValue("horizontaldim") != null ? this.getModel().getValue("horizontaldim").toString() : "";
            // The old series members belong to the previous dimension, so the range and its caches
            // are dropped before the grid is rebuilt.
            this.clearSerialRange();
            // 重置表格数据
            this.rebuildDimEntry(horDim, newVal);
        } else if ("dimmember".equals(key)) {
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            // 清空成员后移除选择缓存
            if (StringUtils.isBlank(newVal)) {
                String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(rowIndex, this.getView(), AnalysisCanvasEnum.chart);
                this.getPageCache().remove(dimNumber + "_select");
            }
        } else if ("herizontaldimrange".equals(key)) {
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            // 编辑不能输入，清空后需要删除缓存数据
            if (StringUtils.isBlank(newVal)) {
                this.getPageCache().remove("herizontaldimrange_select");
                this.getPageCache().remove("herizontaldimrange_range");
            }
        } else if ("serialdimrange".equals(key)) {
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            // 编辑不能输入，清空后需要删除缓存数据
            if (StringUtils.isBlank(newVal)) {
                this.getPageCache().remove("serialdimrange_select");
                this.getPageCache().remove("serialdimrange_range");
            }
        } else if ("dimselect".equals(key)) {
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            // Clearing the dropdown config drops its cached relation and lets the user pick
            // members again. Setting it locks the member field, because the members then follow
            // the dropdown config.
            if (StringUtils.isBlank(newVal)) {
                this.getPageCache().remove("dimselect" + AnalysisCanvasPluginHelper.getCurrEntryDim(rowIndex, this.getView(), AnalysisCanvasEnum.chart));
                this.getView().setEnable(true, rowIndex, "dimmember");
            } else {
                this.getView().setEnable(false, rowIndex, "dimmember");
            }
        } else if ("dimmemberismulti".equals(key)) {
            Boolean newVal = (Boolean) e.getChangeSet()[0].getNewValue();
            Boolean oldVal = (Boolean) e.getChangeSet()[0].getOldValue();
            // An unchanged value is ignored, so the enable, clear and cache steps below do not
            // rerun.
            if (newVal.equals(oldVal)) {
                return;
            }
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            // Switching a row to single selection disables the dropdown config. It also clears
            // both the dropdown and member values and their caches, so a multi-member choice
            // cannot persist in single mode.
            if (!newVal) {
                this.getView().setEnable(false, rowIndex, "dimselect");
                this.getModel().setValue("dimselect", null, rowIndex);
                this.getModel().setValue("dimmember", null, rowIndex);
                String currEntryDim = AnalysisCanvasPluginHelper.getCurrEntryDim(rowIndex, this.getView(), AnalysisCanvasEnum.chart);
                this.getPageCache().remove(currEntryDim + "_select");
                this.getPageCache().remove("dimselect" + currEntryDim);
            } else {
                this.getView().setEnable(true, rowIndex, "dimselect");
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Control ctrl = (Control) evt.getSource();
        String ctrlKey = ctrl.getKey();
        if ("herizontaldimrange".equals(ctrlKey)) {
            Object dim = this.getModel().getValue("horizontaldim");
            // getHorizontalTip always throws, so the toString below is never reached with a
            // missing dimension.
            if (dim == null || StringUtils.isBlank(dim.toString())) {
                this.getHorizontalTip();
            }
            String dimNumber = dim.toString();
            // 维度范围包含多个维度时打开范围配置页面
            List<String> dimensionRange = this.getDimensionRange(dimNumber);
            // A value that expands to several dimensions opens the range configuration page. A
            // single dimension opens the member dialog in multi-select mode, since singleSelect is
            // false.
            if (CollectionUtils.isNotEmpty(dimensionRange) && dimensionRange.size() > 1) {
                String chartType = this.getView().getParentView().getModel().getValue("charttype").toString();
                // For sortbar the axis is vertical, so the range page title uses the vertical
                // wording; every other chart type uses the horizontal wording.
                String caption = "sortbar".equals(chartType) ? ResManager.loadKDString("纵轴取值范围", "AnalysisCanvasChartBarChildPlugin_8", "epm-eb-formplugin") : ResManager.loadKDString("横轴取值范围", "AnalysisCanvasChartBarChildPlugin_10", "epm-eb-formplugin");
                openChartRangePage(this, this.getView(), this.getModelId(this.getView()), this.getDatasetId(this.getView()), dimensionRange, this.getDimMemberRange(this.getView(), ctrlKey), ctrlKey, caption, "dimension_view");
            } else {
                this.openDimSelect(this.getDimensionString(dimNumber), "chartHorRangeCloseCallback", false, "dimension_view");
            }
        } else if ("serialdimrange".equals(ctrlKey)) {
            Object dim = this.getModel().getValue("serialdim");
            if (dim == null || StringUtils.isBlank(dim.toString())) {
                // Unlike the axis case, the series field uses one fixed message for every chart
                // type.
                throw new KDBizException(ResManager.loadKDString("请选择系列维度。", "AnalysisCanvasChartBarChildPlugin_3", "epm-eb-formplugin"));
            }
            String dimNumber = dim.toString();
            // 维度范围包含多个维度时打开范围配置页面
            List<String> dimensionRange = this.getDimensionRange(dimNumber);
            if (CollectionUtils.isNotEmpty(dimensionRange) && dimensionRange.size() > 1) {
                openChartRangePage(this, this.getView(), this.getModelId(this.getView()), this.getDatasetId(this.getView()), dimensionRange, this.getDimMemberRange(this.getView(), ctrlKey), ctrlKey, null, "dimension_view");
            } else {
                this.openDimSelect(this.getDimensionString(dimNumber), "chartSerRangeCloseCallback", false, "dimension_view");
            }
        } else if ("dimmember".equals(ctrlKey)) {
            // A null row index asks the helper for the current entry row; a blank dimension means
            // no usable row, so nothing opens.
            String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(null, this.getView(), AnalysisCanvasEnum.chart);
            if (StringUtils.isBlank(dimNumber)) {
                return;
            }
            boolean isMulti = AnalysisCanvasPluginHelper.getCurrEntryIsMulti(this.getView(), AnalysisCanvasEnum.chart);
            // Single-member rows open the single-select dialog (!isMulti is true); multi-member
            // rows open the range dialog.
            this.openDimSelect(dimNumber, "chartMemberCloseCallback", !isMulti, "dimension_view");
        } else if ("dimselect".equals(ctrlKey)) {
            String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(null, this.getView(), AnalysisCanvasEnum.chart);
            boolean isMulti = AnalysisCanvasPluginHelper.getCurrEntryIsMulti(this.getView(), AnalysisCanvasEnum.chart);
            // Dropdown configuration exists only for multi-member rows. The last relation id saved
            // for this dimension is passed so that the dialog can show it.
            if (!isMulti) {
                return;
            }
            String relateId = this.getPageCache().get("dimselect" + dimNumber);
            openDropdownConfig(this, this.getView(), getModelId(), dimNumber, relateId, "dropdownConfigCloseCallback");
        }
    }

    @Override
    public void dealMsg(CommandParam command) {
        if ("btn_ok".equals(command.getOperation())) {
            // Validation inside buildChartModel throws KDBizException when something required is
            // missing, and then no message is sent to the parent.
            ChartModel chartModel = this.buildChartModel();
            CommandParam cmd = new CommandParam(AnalysisCanvasChartEnum.map.getFormName(), "eb_analysiscanvas_parent", "btn_ok", (Object) chartModel);
            sendMsg(this.getView(), cmd);
        }
        if ("dataset".equals(command.getOperation())) {
            // On a dataset change the old views are dropped. The defaults and grid are then
            // rebuilt for the new dataset with Account excluded from the grid.
            AnalysisCanvasPluginHelper.clearDimViewInPageCache("dimension_view", this.getView());
            String dataSetId = (String) command.getParam().get(0);
            AnalysisCanvasUserSelHelper.initDimMemAndViewToPageCache(this.getView(), IDUtils.toLong(getCanvasId(this.getView())), this.getModelId(), IDUtils.toLong(dataSetId), AnalysisCanvasEnum.chart, Collections.singletonList(SysDimensionEnum.Account.getNumber()));
            AnalysisCanvasUserSelHelper.initDimEntryEntityData(this.getView(), IDUtils.toLong(getCanvasId(this.getView())), this.getModelId(), IDUtils.toLong(dataSetId), AnalysisCanvasEnum.chart, Collections.singletonList(SysDimensionEnum.Account.getNumber()));
            this.initComboBox();
            // The axis values are reset after the combos are refilled, and clear() then drops both
            // ranges and their caches.
            this.getModel().setValue("horizontaldim", null);
            this.getModel().setValue("serialdim", null);
            this.clear();
        }
        if ("charttype".equals(command.getOperation())) {
            // Only the captions change on a chart-type switch; the selections and caches stay as
            // they are.
            String chartType = this.getView().getParentView().getModel().getValue("charttype").toString();
            this.switchChartType(chartType);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        // The two range callbacks and the grid member callback all feed cacheSelectedDim. The
        // dropdown and range-page callbacks go to their own helpers.
        if("chartHorRangeCloseCallback".equals(actionId) || actionId.startsWith("chartSerRangeCloseCallback") || actionId.startsWith("chartMemberCloseCallback")){
            this.cacheSelectedDim(actionId, evt);
        } else if("dropdownConfigCloseCallback".equals(actionId)){
            setSelectedDim(evt, this.getView(), AnalysisCanvasEnum.chart);
        } else if("close_callback_member_range".equals(actionId)){
           closeCallbackRangeData(this.getView(), evt);
        }
    }

    /**
     * 缓存弹框返回的已选成员，返回数据为空时不处理
     */
    protected void cacheSelectedDim(String actionId, ClosedCallBackEvent evt) {
        if (evt.getReturnData() == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        List<TextEditSelectItem> list = new ArrayList<>();
        // The helper fills sb with the display text and list with the selected items. The pair it
        // returns is passed unchanged to calcDimMemberRange.
        Pair<String, Long> dimInfo = AnalysisCanvasPluginHelper.buildSelectF7ReturnValue(sb, list, evt, "dimension_view", this.getView());

        if ("chartHorRangeCloseCallback".equals(actionId)) {
            // Each member in the text is followed by a comma, which is cut off. Example: "A,B,"
            // gives indexOf 1 > 0 and becomes "A,B". Text that is empty or starts with a comma
            // becomes "".
            this.getModel().setValue("herizontaldimrange", sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "");
            this.getPageCache().put("herizontaldimrange_select", JSON.toJSONString(list));
            // The "_select" cache written above is what checkRequiredData tests for a
            // single-dimension axis.
            calcDimMemberRange(actionId, this.getView(), dimInfo.getLeft(), dimInfo.getRight(), list);
        } else if ("chartSerRangeCloseCallback".equals(actionId)) {
            this.getModel().setValue("serialdimrange", sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "");
            this.getPageCache().put("serialdimrange_select", JSON.toJSONString(list));
            calcDimMemberRange(actionId, this.getView(), dimInfo.getLeft(), dimInfo.getRight(), list);
        } else if ("chartMemberCloseCallback".equals(actionId)) {
            // Grid selections are cached per dimension as "<dim>_select". This is the same key
            // that openDimSelect reads for preselection and that propertyChanged removes when the
            // member is cleared.
            String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(null, this.getView(), AnalysisCanvasEnum.chart);
            this.getModel().setValue("dimmember", sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "", AnalysisCanvasPluginHelper.getCurrEntryRow(this.getView(), AnalysisCanvasEnum.chart));
            this.getPageCache().put(dimNumber + "_select", JSON.toJSONString(list));
        }
    }

    /**
     * Validates first, then assembles the model from the form fields, the page caches and the
     * dimension views, and loads the dataset before returning.
     */
    private ChartModel buildChartModel() {
        /*校验字段*/
        this.checkRequiredData();
        String chartType = this.getView().getParentView().getModel().getValue("charttype").toString();
        // The series config type collapses every non-line chart to "bar", while the model keeps
        // the full type. Example: "sortbar" gives config type "bar" and model type "sortbar".
        String type = chartType.equals("line") ? "line" : "bar";
        String datasetId = getDatasetId(this.getView());
        String canvasId = getCanvasId(this.getView());
        String boxId = getBoxId(this.getView());
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
        JSONObject dimensionViews = AnalysisCanvasPluginHelper.getDimensionView("dimension_view", this.getView());
        // 校验视图ID是否存在
        ModelHelper.checkViewIdExisted(dimensionViews);
        ChartConfigModel chartConfig = this.buildConfigModel(this.getView(), modelCache, datasetId, "serialdim", "serialdimrange", "_select", dimensionViews, type, AnalysisCanvasEnum.chart);
        ChartModel chartModel = new ChartModel();
        chartModel.setModel(String.valueOf(this.getModelId()));
        chartModel.setDataset(datasetId);
        chartModel.setType(chartType);
        // The horizontal dimension and range are written straight into chartModel by the helper,
        // from the same "_select" cache suffix as the series.
        this.buildHorRangeData(this.getView(), modelCache, datasetId, "horizontaldim", "herizontaldimrange", "_select", dimensionViews, chartModel);
        chartModel.setChartConfig(Collections.singletonList(chartConfig));
        List<String> relationId = JSONObject.parseArray(this.getPageCache().get("relationId"), String.class);
        chartModel.setRelationId(relationId);
        // Both flags are always false for a model built here.
        chartModel.setAdd(false);
        chartModel.setEdit(false);
        chartModel.setDimensionViews(dimensionViews);
        // 加载分析数据集
        AnalysisCubeService.getInstance().getAnalysisDataset(IDUtils.toLong(canvasId), IDUtils.toLong(boxId), IDUtils.toLong(datasetId));
        return chartModel;
    }

    /**
     * Sortbar charts reuse the same fields for the vertical axis, so only the two captions change;
     * every other type gets the horizontal wording.
     */
    private void switchChartType(String chartType) {
        ComboEdit comboEdit = (ComboEdit) this.getView().getControl("horizontaldim");
        TextEdit textEdit = (TextEdit) this.getView().getControl("herizontaldimrange");
        if ("sortbar".equals(chartType)) {
            comboEdit.setCaption(new LocaleString(ResManager.loadKDString("纵轴维度", "AnalysisCanvasChartBarChildPlugin_7", "epm-eb-formplugin")));
            textEdit.setCaption(new LocaleString(ResManager.loadKDString("纵轴取值范围", "AnalysisCanvasChartBarChildPlugin_8", "epm-eb-formplugin")));
        } else {
            comboEdit.setCaption(new LocaleString(ResManager.loadKDString("横轴维度", "AnalysisCanvasChartBarChildPlugin_9", "epm-eb-formplugin")));
            textEdit.setCaption(new LocaleString(ResManager.loadKDString("横轴取值范围", "AnalysisCanvasChartBarChildPlugin_10", "epm-eb-formplugin")));
        }
    }


    /**
     * Always throws, with a message that depends on the chart type. String.valueOf turns a missing
     * chart type into "null", which gives the horizontal message.
     */
    private void getHorizontalTip() {
        String chartType = String.valueOf(this.getView().getParentView().getModel().getValue("charttype"));
        if ("sortbar".equals(chartType)) {
            throw new KDBizException(ResManager.loadKDString("请选择纵轴维度。", "AnalysisCanvasChartBarChildPlugin_1", "epm-eb-formplugin"));
        }
        throw new KDBizException(ResManager.loadKDString("请选择横轴维度。", "AnalysisCanvasChartBarChildPlugin_2", "epm-eb-formplugin"));
    }

    /**
     * Drops both ranges but keeps the chosen dimensions.
     */
    private void clear() {
        this.clearHorizontalRange();
        this.clearSerialRange();
    }

    /**
     * The field and both cache keys are cleared together because checkRequiredData treats a
     * missing "_select" or "_range" entry as an unselected range.
     */
    private void clearHorizontalRange() {
        this.getModel().setValue("herizontaldimrange", null);
        this.getPageCache().remove("herizontaldimrange_select");
        this.getPageCache().remove("herizontaldimrange_range");
    }

    /**
     * The combo items are emptied as well; in propertyChanged, initSerialDim then refills them
     * without the horizontal dimensions.
     */
    private void clearSerialDim() {
        this.getModel().setValue("serialdim", null);
        ComboEdit comboEdit = (ComboEdit) this.getControl("serialdim");
        comboEdit.setComboItems(null);
        this.clearSerialRange();
    }


    private void clearSerialRange() {
        this.getModel().setValue("serialdimrange", null);
        this.getPageCache().remove("serialdimrange_select");
        this.getPageCache().remove("serialdimrange_range");
    }

    /**
     * The horizontal combo is built first because the series list excludes whatever horizontal
     * value is currently set.
     */
    private void initComboBox() {
        this.initHorizontalDim();
        String horDim = this.getModel().getValue("horizontaldim") != null ? this.getModel().getValue("horizontaldim").toString() : "";
        this.initSerialDim(horDim);
    }

    /**
     * Without a model id the horizontal combo keeps its previous items. The Metric dimension is
     * never offered as an axis.
     */
    private void initHorizontalDim() {
        Long modelId = this.getModelId();
        if (IDUtils.isEmptyLong(modelId)) {
            return;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensionList = modelCache.getDimensionList(IDUtils.toLong(this.getDatasetId(this.getView())));
        ComboEdit comboEdit = (ComboEdit) this.getView().getControl("horizontaldim");
        List<ComboItem> data = new ArrayList<>();
        dimensionList.stream().filter(dimension -> !SysDimensionEnum.Metric.getNumber().equals(dimension.getNumber())).forEach(dimension ->
                data.add(new ComboItem(new LocaleString(dimension.getName()), dimension.getNumber())));
        comboEdit.setComboItems(data);
    }


    /**
     * Example: dataset dimensions Entity, Account, Metric and Period with horDim "Entity" give the
     * series options Account and Period.
     */
    private void initSerialDim(String horDim) {
        Long modelId = this.getModelId();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensionList = modelCache.getDimensionList(IDUtils.toLong(this.getDatasetId(this.getView())));
        ComboEdit comboEdit = (ComboEdit) this.getView().getControl("serialdim");
        List<ComboItem> data = new ArrayList<>();
        List<String> horDimList = this.getDimensionRange(horDim);
        dimensionList.forEach(dimension -> {
            String dimNumber = dimension.getNumber();
            // 移除横轴维度和指标维度
            if (!horDimList.contains(dimNumber) && !SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
                data.add(new ComboItem(new LocaleString(dimension.getName()), dimension.getNumber()));
            }
        });
        comboEdit.setComboItems(data);
    }

    /**
     * The ignore list starts empty and is handed to both axis initializers. It is then used to
     * keep the axis dimensions out of the cached defaults and the grid.
     */
    private void initDimData(String canvasId, ChartModel chartModel, Long dataSetId, JSONObject dimensionViews, IModelCacheHelper modelCache) {
        if (CollectionUtils.isEmpty(chartModel.getChartConfig())){
            return;
        }
        ChartConfigModel chartConfig = chartModel.getChartConfig().get(0);
        List<Dimension> dimensionList = modelCache.getDimensionList(dataSetId);
        List<String> ignoreDimNumbers = new ArrayList<>(4);
        /*初始化横轴维度成员*/
        List<String> horDimensionRange = this.getDimensionRange(chartModel.getHorDim());
        // A single dimension restores its saved members through the user-selection helper. A
        // multi-dimension value restores the saved range from getHorRange instead.
        if (horDimensionRange.size() == 1) {
            AnalysisCanvasUserSelHelper.initMultipleMembers(this.getView(), modelCache, dimensionList, dimensionViews, chartModel.getHorDim(), chartModel.getHorMems(), ignoreDimNumbers, "horizontaldim", "herizontaldimrange", AnalysisCanvasEnum.chart);
        } else {
            initMultipleMembers(this.getView(), dimensionList, horDimensionRange, ignoreDimNumbers, "horizontaldim", "herizontaldimrange", chartModel.getHorRange());
        }
        // The series follows the same single-versus-multiple split, using the series members or
        // the series range.
        List<String> serDimensionRange = this.getDimensionRange(chartConfig.getSerDim());
        if (serDimensionRange.size() == 1) {
            AnalysisCanvasUserSelHelper.initMultipleMembers(this.getView(), modelCache, dimensionList, dimensionViews, chartConfig.getSerDim(), chartConfig.getSerMems(), ignoreDimNumbers, "serialdim", "serialdimrange", AnalysisCanvasEnum.chart);
        } else {
            initMultipleMembers(this.getView(), dimensionList, serDimensionRange, ignoreDimNumbers, "serialdim", "serialdimrange", chartConfig.getSerRange());
        }
        AnalysisCanvasUserSelHelper.putDimMemAndViewToPageCache(this.getView(), modelCache, IDUtils.toLong(canvasId), dataSetId, chartConfig.getDims(), dimensionViews, AnalysisCanvasEnum.chart, ignoreDimNumbers);
        AnalysisCanvasUserSelHelper.initDimEntryEntityData(this.getView(), IDUtils.toLong(canvasId), this.getModelId(), dataSetId, AnalysisCanvasEnum.chart, ignoreDimNumbers);
    }

    /**
     * The model filter is always applied. Account members are further limited to the dataset, and
     * Metric members to the currency, non-monetary and rate data types.
     */
    private void openDimSelect(String dimNumber, String callback, boolean singleSelect, String viewKey) {
        Long modelId = this.getModelId();
        Long dataSetId = IDUtils.toLong(this.getDatasetId(this.getView()));
        // 获取模型
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Long bizModelId = modelCache.getBusModelByDataSet(dataSetId);
        List<QFilter> qFilters = new ArrayList<>(16);
        qFilters.add(new QFilter("model", "=", modelId));
        if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
            qFilters.add(new QFilter("dataset", "=", dataSetId));
        } else if (SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
            qFilters.add(new QFilter("datatype", "in", Lists.newArrayList(MetricDataTypeEnum.CURRENCY.getIndex(), MetricDataTypeEnum.NONMONETARY.getIndex(), MetricDataTypeEnum.RATE.getIndex())));
        }
        // The view id is resolved from the views cached under viewKey, so the dialog uses the same
        // view as the saved chart.
        long viewId = AnalysisCanvasPluginHelper.getViewId(modelId, dataSetId, dimNumber, viewKey, this.getView());

        String selectKey;
        // The cache key must match the one cacheSelectedDim writes. The range callbacks use the
        // field name, and grid members use the dimension number.
        if ("chartHorRangeCloseCallback".equals(callback)) {
            selectKey = "herizontaldimrange";
        } else if ("chartSerRangeCloseCallback".equals(callback)) {
            selectKey = "serialdimrange";
        } else {
            selectKey = dimNumber;
        }

        String selectItemStr = this.getPageCache().get(selectKey + "_select");
        // Single-select opens the plain F7. Multi-select opens the range dialog, which also needs
        // the business model of the dataset.
        if (singleSelect) {
            AnalysisCanvasPluginHelper.openNewF7(modelId, dataSetId, dimNumber, viewId, callback, qFilters, selectItemStr, this.getView(), this);
        } else {
            AnalysisCanvasPluginHelper.openCustomF7Range(modelId, bizModelId, dataSetId, dimNumber, viewId, callback, qFilters, selectItemStr, this.getView(), this);
        }
    }

    /**
     * The grid excludes the union of both axis ranges, and blank values add nothing. Example:
     * horizontal "Entity" and series "Period" give a grid without those two dimensions.
     */
    private void rebuildDimEntry(String horDim, String serialDim) {
        Long modelId = this.getModelId();
        if (IDUtils.isEmptyLong(modelId)) {
            return;
        }
        List<String> ignoreDimNumbers = new ArrayList<>(4);
        if (StringUtils.isNotBlank(horDim)) {
            ignoreDimNumbers.addAll(this.getDimensionRange(horDim));
        }
        if (StringUtils.isNotBlank(serialDim)) {
            ignoreDimNumbers.addAll(this.getDimensionRange(serialDim));
        }
        AnalysisCanvasUserSelHelper.initDimEntryEntityData(this.getView(), IDUtils.toLong(getCanvasId(this.getView())), this.getModelId(), IDUtils.toLong(getDatasetId(this.getView())), AnalysisCanvasEnum.chart, ignoreDimNumbers);
    }

    private void checkRequiredData() {
        Object horDim = this.getModel().getValue("horizontaldim");
        if (horDim == null) {
            // getHorizontalTip throws, so horDim is non-null from here on.
            this.getHorizontalTip();
        }
        List<String> horDimRange = this.getDimensionRange(horDim.toString());
        String horDimRanges = this.getPageCache().get("herizontaldimrange_select");
        String horDimRanges1 = this.getPageCache().get("herizontaldimrange_range");
        // A single-dimension axis must have a "_select" cache, and a multi-dimension axis a
        // "_range" cache. Example: a two-dimension axis with only "_select" set still fails.
        if ((horDimRange.size() == 1 && StringUtils.isBlank(horDimRanges)) ||
                (horDimRange.size() > 1 && StringUtils.isBlank(horDimRanges1))) {
            String chartType = String.valueOf(this.getView().getParentView().getModel().getValue("charttype"));
            if ("sortbar".equals(chartType)) {
                throw new KDBizException(ResManager.loadKDString("请选择纵轴维度取值。", "AnalysisCanvasChartBarChildPlugin_5", "epm-eb-formplugin"));
            }
            throw new KDBizException(ResManager.loadKDString("请选择横轴维度取值。", "AnalysisCanvasChartBarChildPlugin_4", "epm-eb-formplugin"));
        }

        // The series is checked only after the axis passes, so axis errors are reported first.
        Object serDim = this.getModel().getValue("serialdim");
        if (serDim == null) {
            throw new KDBizException(ResManager.loadKDString("请选择系列维度。", "AnalysisCanvasChartBarChildPlugin_3", "epm-eb-formplugin"));
        }

        List<String> serDimRange = this.getDimensionRange(serDim.toString());
        String serDimRanges = this.getPageCache().get("serialdimrange_select");
        String serDimRanges1 = this.getPageCache().get("serialdimrange_range");
        // The same rule as the axis applies: "_select" for one dimension, "_range" for several.
        if ((serDimRange.size() == 1 && StringUtils.isBlank(serDimRanges)) || (serDimRange.size() > 1 && StringUtils.isBlank(serDimRanges1))) {
            throw new KDBizException(ResManager.loadKDString("请选择系列维度的取值。", "AnalysisCanvasChartBarChildPlugin_6", "epm-eb-formplugin"));
        }
    }

    @Override
    public Long getModelId() {
        return IDUtils.toLong(getModelId(this.getView()));
    }
}
