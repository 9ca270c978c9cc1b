/*
 * Runs the settings sub-page for a pie chart on an analysis canvas. afterCreateNewData fills the
 * series-dimension combo and either restores a saved ChartModel or seeds default dimension
 * entries. click and propertyChanged handle user edits and open member pickers, whose results come
 * back through closedCallBack. dealMsg then answers the parent's commands by building the
 * ChartModel or resetting for a new dataset. The page cache holds the shared state under keys such
 * as "relationId", "dimension_view", "serialdimrange_select", "serialdimrange_range",
 * "<dim>_select" and "dimselect<dim>", and blanking a field removes its keys so old selections
 * never reach buildChartModel.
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
 * Implementing SubPage gives the parent canvas the dealMsg entry point for sending commands; the
 * range, config and selection routines called without a prefix come from the base plugin and
 * AnalysisCanvasChartHelper.
 */
public class AnalysisCanvasChartPieChildPlugin extends AbstractBasePlugin implements SubPage, AnalysisCanvasChartHelper {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String canvasId = getCanvasId(getView());
        String datasetId = getDatasetId(getView());
        // Without a dataset there is no dimension list to fill the combo or entries from, so the
        // page is left empty.
        if (StringUtils.isEmpty(datasetId)) {
            return;
        }

        // A "chartModel" custom parameter means an existing chart is being edited; when it is
        // absent the page is set up for a new chart.
        ChartModel chartModel = JSONObject.parseObject((String) getView().getFormShowParameter().getCustomParam("chartModel"), ChartModel.class);
        if (chartModel != null) {
            // Only the first config is read, which matches buildChartModel saving a pie chart as a
            // single-element config list.
            ChartConfigModel chartConfig = chartModel.getChartConfig().get(0);
            // The relation ids are cached as JSON so that buildChartModel can parse them back and
            // keep them on the saved model.
            getPageCache().put("relationId", JSON.toJSONString(chartModel.getRelationId()));
            getModel().setValue("serialdim", chartConfig.getSerDim());

            JSONObject dimensionViews = chartConfig.getDimensionViews();
            // An empty object stands in for a missing value so the "dimension_view" cache entry
            // always holds parseable JSON.
            if (dimensionViews == null) {
                dimensionViews = new JSONObject();
            }
            getPageCache().put("dimension_view", dimensionViews.toJSONString());

            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
            // 清除系列维度范围
            clear();
            // 初始化 组合框
            initComboBox();
            // 初始化维度成员菜单
            initDimData(canvasId, chartModel, IDUtils.toLong(datasetId), dimensionViews, modelCache);

        } else {
            // 初始化 组合框
            initComboBox();
            // 初始化维度成员菜单
            AnalysisCanvasUserSelHelper.initDimMemAndViewToPageCache(getView(), IDUtils.toLong(canvasId), getModelId(),
                    IDUtils.toLong(datasetId), AnalysisCanvasEnum.chart, Collections.emptyList());
            // 初始化 维度分录
            AnalysisCanvasUserSelHelper.initDimEntryEntityData(getView(), IDUtils.toLong(canvasId), getModelId(),
                    IDUtils.toLong(datasetId), AnalysisCanvasEnum.chart, Collections.emptyList());
        }
    }

    /**
     * The view stores the model id as a string; this converts it to a Long for cache lookups and
     * QFilter conditions.
     */
    @Override
    public Long getModelId() {
        return IDUtils.toLong(getModelId(getView()));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These three text fields act as buttons: clicking them opens a picker or config page in
        // click instead of letting the user type.
        this.addClickListeners("serialdimrange", "dimmember", "dimselect");
    }

    /**
     * 属性值值变化时，调用该方法。
     *
     * @param e 属性值变化参数类
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // A new series dimension makes the old range meaningless, and it also changes which
        // dimensions the entry rows must leave out.
        if ("serialdim".equals(key)) {
            // 系列维度
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            // 清除选中的范围
            clearSerialRange();
            // A pie chart has no horizontal dimension, so only the series dimension is excluded
            // when the entry is rebuilt.
            rebuildDimEntry(null, newVal);
        } else if ("dimmember".equals(key)) {
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            // Blanking a row's member text also drops that dimension's cached selection, so the
            // next picker opens with nothing preselected.
            if (StringUtils.isBlank(newVal)) {
                String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(rowIndex, getView());
                getPageCache().remove(dimNumber + "_select");
            }
        } else if ("serialdimrange".equals(key)) {
            // 系列维度成员范围
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            if (StringUtils.isBlank(newVal)) {
                getPageCache().remove("serialdimrange_select");
                getPageCache().remove("serialdimrange_range");
            }
        } else if ("dimselect".equals(key)) {
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            // In each row the dropdown view config and the member field exclude each other: while
            // a config is set the member field is locked, and clearing the config removes its
            // cached id and unlocks the field.
            if (StringUtils.isBlank(newVal)) {
                getPageCache().remove("dimselect" +
                        AnalysisCanvasPluginHelper.getCurrEntryDim(rowIndex, getView()));
                getView().setEnable(true, rowIndex, new String[]{"dimmember"});
            } else {
                getView().setEnable(false, rowIndex, new String[]{"dimmember"});
            }
        } else if ("dimmemberismulti".equals(key)) {
            Boolean newVal = (Boolean) e.getChangeSet()[0].getNewValue();
            Boolean oldVal = (Boolean) e.getChangeSet()[0].getOldValue();
            // Setting the same value again changes nothing, so the handler returns before touching
            // the row.
            if (newVal.equals(oldVal)) {
                return;
            }
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            // A row switched to single-select loses its dropdown config and its members, together
            // with both cache keys, because a dropdown config only applies to multi-select rows.
            if (!newVal) {
                getView().setEnable(false, rowIndex, new String[]{"dimselect"});
                getModel().setValue("dimselect", null, rowIndex); // 不可多选时清除选中维度视图
                getModel().setValue("dimmember", null, rowIndex); // 不可多选时清除选中的维度成员
                String currEntryDim = AnalysisCanvasPluginHelper.getCurrEntryDim(rowIndex, getView());
                getPageCache().remove(currEntryDim + "_select");
                getPageCache().remove("dimselect" + currEntryDim);
            } else {
                getView().setEnable(true, rowIndex, new String[]{"dimselect"});
            }
        }
    }

    /**
     * 点击事件
     *
     * @param evt 点击对象
     */
    @Override
    public void click(EventObject evt) {
        Control ctrl = (Control) evt.getSource();
        String ctrlKey = ctrl.getKey();
        if ("serialdimrange".equals(ctrlKey)) {
            // 系列维度范围
            Object dim = getModel().getValue("serialdim");
            if (dim == null || StringUtils.isBlank(dim.toString())) {
                throw new KDBizException(ResManager.loadKDString("请选择系列维度。",
                        "AnalysisCanvasChartPieChildPlugin_1", "epm-eb-formplugin", new Object[0]));
            }

            String dimNumber = dim.toString();
            List<String> dimensionRange = getDimensionRange(dimNumber);
            // When the series dimension expands to more than one dimension, the range page opens
            // with the current range. A single dimension instead opens the multi-member picker,
            // because singleSelect is false.
            if (CollectionUtils.isNotEmpty(dimensionRange) && dimensionRange.size() > 1) {
                openChartRangePage(this, getView(), getModelId(getView()), getDatasetId(getView()), dimensionRange,
                        getDimMemberRange(getView(), ctrlKey), ctrlKey, null, "dimension_view");
                return;
            }
            openDimSelect(getDimensionString(dimNumber), "chartSerRangeCloseCallback", false,
                    "dimension_view");
        } else if ("sourcedimmember".equals(ctrlKey)) {
            // 源维度成员
            Object dim = getModel().getValue("serialdim");
            // Source and target member pickers do nothing until a series dimension has been
            // chosen.
            if (dim == null || StringUtils.isBlank(dim.toString())) {
                return;
            }

            String dimNumber = dim.toString();
            openDimSelect(dimNumber, "chartSourceDimMemberCloseCallback", true, "dimension_view");
        } else if ("targetdimmember".equals(ctrlKey)) {
            // 目标维度成员
            Object dim = getModel().getValue("serialdim");
            if (dim == null || StringUtils.isBlank(dim.toString())) {
                return;
            }

            String dimNumber = dim.toString();
            openDimSelect(dimNumber, "chartTargetDimMemberCloseCallback", true, "dimension_view");
        } else if ("dimmember".equals(ctrlKey)) {
            // A null row index means the entry's currently focused row.
            String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(null, getView());
            if (StringUtils.isBlank(dimNumber)) {
                return;
            }
            boolean isMulti = AnalysisCanvasPluginHelper.getCurrEntryIsMulti(getView());
            // The flag is inverted: a multi-select row opens the range picker, and a single-select
            // row opens the single F7.
            openDimSelect(dimNumber, "chartMemberCloseCallback", !isMulti, "dimension_view");
        } else if ("dimselect".equals(ctrlKey)) {
            String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(null, getView());
            boolean isMulti = AnalysisCanvasPluginHelper.getCurrEntryIsMulti(getView());
            // Dropdown configs exist only for multi-select rows, so a click on a single-select row
            // is ignored.
            if (!isMulti) {
                return;
            }
            // The config id chosen earlier for this dimension is passed in so that the config page
            // can show it.
            String relateId = getPageCache().get("dimselect" + dimNumber);
            openDropdownConfig(this, getView(), getModelId(), dimNumber, relateId, "dropdownConfigCloseCallback");
        }
    }

    /**
     * Handles commands that the parent canvas sends to this sub-page, dispatching on the operation
     * string.
     */
    public void dealMsg(CommandParam command) {
        if ("btn_ok".equals(command.getOperation())) {
            // buildChartModel throws KDBizException when required fields are missing, and in that
            // case no message reaches the parent.
            ChartModel chartModel = buildChartModel();
            CommandParam cmd = new CommandParam(AnalysisCanvasChartEnum.map.getFormName(), "eb_analysiscanvas_parent", "btn_ok",
                    new Object[]{chartModel});
            sendMsg(getView(), cmd);
        }
        // After a dataset switch the dimension views, member menus and entry rows are rebuilt for
        // the new dataset, leaving the Account dimension out of both.
        if ("dataset".equals(command.getOperation())) {
            // 清除缓存的维度成员信息
            AnalysisCanvasPluginHelper.clearDimViewInPageCache("dimension_view", getView());
            // 初始化维度成员菜单
            String dataSetId = (String) command.getParam().get(0);
            AnalysisCanvasUserSelHelper.initDimMemAndViewToPageCache(getView(), IDUtils.toLong(getCanvasId(getView())),
                    getModelId(), IDUtils.toLong(dataSetId), AnalysisCanvasEnum.chart,
                    Collections.singletonList(SysDimensionEnum.Account.getNumber()));
            // 初始化维度分录弹框
            AnalysisCanvasUserSelHelper.initDimEntryEntityData(getView(), IDUtils.toLong(getCanvasId(getView())),
                    getModelId(), IDUtils.toLong(dataSetId), AnalysisCanvasEnum.chart,
                    Collections.singletonList(SysDimensionEnum.Account.getNumber()));

            // 初始化 组合框
            initComboBox();
            // The old series dimension may not exist in the new dataset's combo items, so it is
            // cleared along with its range.
            getModel().setValue("serialdim", null);
            // 清除系列维度范围
            clear();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        // The series-range and member callbacks are matched by prefix, while the horizontal-range
        // callback must match exactly.
        if ("chartHorRangeCloseCallback".equals(actionId) ||
                actionId.startsWith("chartSerRangeCloseCallback") ||
                actionId.startsWith("chartMemberCloseCallback")) {
            // 系列维度成员
            cacheSelectedDim(actionId, evt);
        } else if ("dropdownConfigCloseCallback".equals(actionId)) {
            // 选择下拉列表类型维度回调
            setSelectedDim(evt, getView(), AnalysisCanvasEnum.chart);
        } else if ("close_callback_member_range".equals(actionId)) {
            // 维度成员范围
            closeCallbackRangeData(getView(), evt);
        }
    }

    /**
     * buildSelectF7ReturnValue fills sb with the comma-terminated display text, fills list with
     * the chosen items, and returns the dimension number paired with the view id.
     */
    protected void cacheSelectedDim(String actionId, ClosedCallBackEvent evt) {
        if (evt.getReturnData() == null) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        List<TextEditSelectItem> list = new ArrayList<>();
        Pair<String, Long> dimInfo = AnalysisCanvasPluginHelper.buildSelectF7ReturnValue(sb, list, evt,
                "dimension_view", getView());
        if ("chartSerRangeCloseCallback".equals(actionId)) {
            // The trailing comma is trimmed, so "A,B," becomes "A,B". When the only comma is at
            // index 0, or there is none, the field is set to "".
            getModel().setValue("serialdimrange", sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "");
            getPageCache().put("serialdimrange_select", JSON.toJSONString(list));
            // The dimension number and view id returned by the picker are passed on with the
            // items, so the range can be recalculated for the series field.
            calcDimMemberRange(actionId, getView(), dimInfo.getLeft(), dimInfo.getRight(), list);
        } else if ("chartMemberCloseCallback".equals(actionId)) {
            String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(null, getView());
            // The text goes into the entry row that is current when the picker returns, and the
            // items are cached under "<dim>_select" for openDimSelect to preselect.
            getModel().setValue("dimmember", sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "",
                    AnalysisCanvasPluginHelper.getCurrEntryRow(getView()));
            getPageCache().put(dimNumber + "_select", JSON.toJSONString(list));
        }
    }

    private ChartModel buildChartModel() {
        // 检查必填数据
        this.checkRequiredData();
        // 图表类型
        String chartType = getView().getParentView().getModel().getValue("charttype").toString();

        String datasetId = getDatasetId(getView());
        String canvasId = getCanvasId(getView());
        String boxId = getBoxId(getView());

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());

        JSONObject dimensionViews = AnalysisCanvasPluginHelper.getDimensionView("dimension_view", this.getView());
        // The saved dimension views are checked before the config is built.
        ModelHelper.checkViewIdExisted(dimensionViews);

        // 构建配置信息模型
        ChartConfigModel chartConfig = this.buildConfigModel(this.getView(), modelCache, datasetId, "serialdim", "serialdimrange", "_select",
                dimensionViews, "pie", AnalysisCanvasEnum.chart);

        // The assembled model carries the model id as a string, the dataset, the chart type, the
        // single config, the cached relation ids and the dimension views.
        ChartModel chartModel = new ChartModel();
        chartModel.setModel(String.valueOf(getModelId()));
        chartModel.setDataset(datasetId);
        // 图表类型
        chartModel.setType(chartType);
        // 图表配置
        chartModel.setChartConfig(Collections.singletonList(chartConfig));
        // 关联ID
        List<String> relationId = JSONObject.parseArray(getPageCache().get("relationId"), String.class);
        chartModel.setRelationId(relationId);
        // 非编辑模式
        chartModel.setAdd(false);
        // Both flags are false, which marks the returned model as neither a new chart nor a chart
        // still being edited.
        chartModel.setEdit(false);
        chartModel.setDimensionViews(dimensionViews);
        AnalysisCubeService.getInstance().getAnalysisDataset(IDUtils.toLong(canvasId), IDUtils.toLong(boxId), IDUtils.toLong(datasetId));
        return chartModel;
    }

    /**
     * For a pie chart the series range is the only grouping state, so clearing it resets
     * everything.
     */
    protected void clear() {
        clearSerialRange();
    }

    protected void clearSerialRange() {
        getModel().setValue("serialdimrange", null);
        getPageCache().remove("serialdimrange_select");
        getPageCache().remove("serialdimrange_range");
    }

    protected void initComboBox() {
        initSerialDim(null);
    }

    /**
     * The combo offers every dataset dimension except horDim and Metric. With horDim null, as on
     * this page, only Metric is left out.
     */
    protected void initSerialDim(String horDim) {
        Long modelId = getModelId();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensionList = modelCache.getDimensionList(IDUtils.toLong(getDatasetId(getView())));
        ComboEdit comboEdit = (ComboEdit) getView().getControl("serialdim");
        List<ComboItem> data = new ArrayList<>();
        dimensionList.forEach(dimension -> {
            String dimNumber = dimension.getNumber();
            // Returning inside forEach skips just this dimension; the loop goes on with the rest.
            if (dimNumber.equals(horDim) || SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
                return;
            }
            data.add(new ComboItem(new LocaleString(dimension.getName()), dimension.getNumber()));
        });
        comboEdit.setComboItems(data);
    }

    /**
     * 初始化维度
     */
    protected void initDimData(String canvasId, ChartModel chartModel, Long dataSetId,
                               JSONObject dimensionViews, IModelCacheHelper modelCache) {
        // A model without configs leaves the menus and entries unset.
        if (CollectionUtils.isEmpty(chartModel.getChartConfig())) {
            return;
        }

        ChartConfigModel chartConfig = chartModel.getChartConfig().get(0);
        List<Dimension> dimensionList = modelCache.getDimensionList(dataSetId);
        // The helpers below add the series dimensions to this list, so they are left out of the
        // member menus and entry rows.
        List<String> ignoreDimNumbers = new ArrayList<>(4);

        List<String> serDimensionRange = getDimensionRange(chartConfig.getSerDim());
        // A series that expands to a single dimension restores its saved members. One that expands
        // to several restores its saved range instead.
        if (serDimensionRange.size() == 1) {
            AnalysisCanvasUserSelHelper.initMultipleMembers(this.getView(), modelCache, dimensionList, dimensionViews, chartConfig.getSerDim(),
                    chartConfig.getSerMems(), ignoreDimNumbers, "serialdim", "serialdimrange", AnalysisCanvasEnum.chart);
        } else {
            initMultipleMembers(this.getView(), dimensionList, serDimensionRange, ignoreDimNumbers, "serialdim",
                    "serialdimrange", chartConfig.getSerRange());
        }

        // 初始化菜单上维度成员缓存
        AnalysisCanvasUserSelHelper.putDimMemAndViewToPageCache(getView(), modelCache, IDUtils.toLong(canvasId), dataSetId,
                chartConfig.getDims(), dimensionViews, AnalysisCanvasEnum.chart, ignoreDimNumbers);
        // 初始化维度分录数据
        AnalysisCanvasUserSelHelper.initDimEntryEntityData(getView(), IDUtils.toLong(canvasId), getModelId(), dataSetId,
                AnalysisCanvasEnum.chart, ignoreDimNumbers);
    }

    /**
     * 维度成员设置
     *
     * @param dimNumber   维度编号
     * @param callback    回调
     * @param singleSelect 是否单选
     * @param viewKey     视图值在缓存中key
     */
    private void openDimSelect(String dimNumber, String callback, boolean singleSelect, String viewKey) {
        // Opens a member picker for dimNumber restricted to this model; the chosen items come back
        // to closedCallBack under the given callback id.
        Long modelId = getModelId();
        Long dataSetId = IDUtils.toLong(getDatasetId(getView()));
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Long bizModelId = modelCache.getBusModelByDataSet(dataSetId);
        List<QFilter> qFilters = new ArrayList<>(16);
        qFilters.add(new QFilter("model", "=", modelId));
        // Account members are narrowed to this dataset, and Metric members to the currency,
        // non-monetary and rate data types; every other dimension is filtered by model alone.
        if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
            qFilters.add(new QFilter("dataset", "=", dataSetId));
        } else if (SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
            qFilters.add(new QFilter("datatype", "in", Lists.newArrayList(MetricDataTypeEnum.CURRENCY.getIndex(),
                    MetricDataTypeEnum.NONMONETARY.getIndex(), MetricDataTypeEnum.RATE.getIndex())));
        }

        long viewId = AnalysisCanvasPluginHelper.getViewId(modelId, dataSetId, dimNumber, viewKey, this.getView());
        String selectKey;
        // Series range selections are cached under "serialdimrange_select" and entry members under
        // "<dim>_select", which are the same keys cacheSelectedDim writes.
        if ("chartSerRangeCloseCallback".equals(callback)) {
            selectKey = "serialdimrange";
        } else {
            selectKey = dimNumber;
        }
        // 获取已经选中的内容
        String selectItemStr = getPageCache().get(selectKey + "_select");
        // 单选打开F7，多选打开范围选择页面
        if (singleSelect) {
            AnalysisCanvasPluginHelper.openNewF7(modelId, dataSetId, dimNumber, viewId, callback, qFilters,
                    selectItemStr, this.getView(), this);
        } else {
            AnalysisCanvasPluginHelper.openCustomF7Range(modelId, bizModelId, dataSetId, dimNumber, viewId, callback, qFilters,
                    selectItemStr, this.getView(), this);
        }
    }

    /**
     * 根据分组维度（系列/横向）动态刷新维度分录
     *
     * @param horDim    横向维度编码
     * @param serialDim 系列维度
     */
    protected void rebuildDimEntry(String horDim, String serialDim) {
        // Without a model id there are no dimensions to exclude or list, so the entry is left
        // unchanged.
        Long modelId = getModelId();
        if (IDUtils.isEmptyLong(modelId)) {
            return;
        }
        List<String> ignoreDimNumbers = new ArrayList<>(4);
        if (StringUtils.isNotBlank(horDim)) {
            ignoreDimNumbers.add(horDim);
        }
        if (StringUtils.isNotBlank(serialDim)) {
            // Every dimension that the series expands to is excluded, not only the series
            // dimension itself.
            ignoreDimNumbers.addAll(getDimensionRange(serialDim));
        }

        AnalysisCanvasUserSelHelper.initDimEntryEntityData(getView(), IDUtils.toLong(getCanvasId(getView())), getModelId(),
                IDUtils.toLong(getDatasetId(getView())), AnalysisCanvasEnum.chart, ignoreDimNumbers);
    }

    /**
     * Throws KDBizException when the series dimension, or the value required for it, is missing.
     */
    private void checkRequiredData() {
        Object serDim = getModel().getValue("serialdim");
        if (serDim == null) {
            throw new KDBizException(ResManager.loadKDString("请选择系列维度。",
                    "AnalysisCanvasChartPieChildPlugin_1", "epm-eb-formplugin", new Object[0]));
        }
        List<String> serDimRange = getDimensionRange(serDim.toString());
        String serDimRanges = getPageCache().get("serialdimrange_select");
        String serDimRanges1 = getPageCache().get("serialdimrange_range");
        // Since && binds tighter than ||, a single-dimension series needs "serialdimrange_select"
        // and a multi-dimension series needs "serialdimrange_range". For example, a series that
        // expands to two dimensions with no cached range is rejected.
        if (serDimRange.size() == 1 && StringUtils.isBlank(serDimRanges) ||
                serDimRange.size() > 1 && StringUtils.isBlank(serDimRanges1)) {
            throw new KDBizException(ResManager.loadKDString("请选择系列维度的取值。",
                    "AnalysisCanvasChartPieChildPlugin_2", "epm-eb-formplugin", new Object[0]));
        }
    }
}
