/*
 * Drives the map page of the chart editor. The page has an area-dimension dropdown, an area view
 * field, and an area-mapping grid. The grid holds one row per region name from a bundled JSON
 * resource, and each row can be linked to one member of the chosen dimension. On creation it
 * either restores a saved ChartModel passed as the custom parameter "chartModel" or builds
 * defaults around the Entity dimension. propertyChanged keeps the view, the mapping rows and the
 * filter-row fields consistent, and clicks open member selectors whose close callbacks write rows
 * or page-cache entries. dealMsg answers the parent page: "btn_ok" validates and sends back a
 * ChartModel, and "dataset" resets the page for a new dataset.
 */
package kd.epm.eb.formplugin.analysiscanvas.chart;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.analysiscanvas.model.ChartModel;
import kd.epm.eb.business.analysiscanvas.model.DimensionModel;
import kd.epm.eb.business.analysiscanvas.model.MapModel;
import kd.epm.eb.business.analysiscanvas.model.MapValue;
import kd.epm.eb.business.analysiscanvas.model.MemberModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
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

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Description: 图表编辑的子插件，图表类型为地图的操作
 **/
public class AnalysisCanvasChartMapChildPlugin extends AbstractBasePlugin implements SubPage,
        BeforeF7SelectListener, AnalysisCanvasChartHelper {
    /**
     * Used only to log a failure while closing the map resource stream.
     */
    private static final Log log = LogFactory.getLog(AnalysisCanvasChartMapChildPlugin.class);

    /**
     * Keys of page fields and entry columns. AREA_MAPPING is the grid, and each of its rows
     * carries AREA (region name) plus ID, NAME and NUMBER of the linked member.
     */
    private static final String AREA_DIM = "areadim";
    private static final String MAPPING = "mapping";
    private static final String TEMPLATE = "template";
    private static final String AREA_VIEW = "areaview";
    private static final String AREA_MAPPING = "areamapping";
    private static final String AREA = "area";
    private static final String ID = "id";
    private static final String NUMBER = "number";
    private static final String NAME = "name";
    /**
     * Serves as the action id that makes openDimSelect take the mapping-selector branch, and as
     * the id that routes the close callback to setSelectedDimMember.
     */
    private static final String CLOSE_CALLBACK_AREA_MAPPING = "closeCallbackAreaMapping";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String canvasId = getCanvasId(getView());
        String datasetId = getDatasetId(getView());
        // Without a dataset nothing is filled. The "dataset" branch of dealMsg is the other path
        // that fills the dropdown and sets the area dimension.
        if (StringUtils.isEmpty(datasetId)) {
            return;
        }
        // 查看图表
        ChartModel chartModel = JSONObject.parseObject((String) getView()
                .getFormShowParameter().getCustomParam("chartModel"), ChartModel.class);

        // Restore order matters: template first, then dropdown items, then the area dimension with
        // its view and filter rows, and last the mapping rows. The rows come last so the saved
        // member links land on freshly rebuilt rows.
        if (chartModel != null) {
            // 地图模板
            this.getModel().setValue(TEMPLATE, chartModel.getMap().getArea());
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
            initMapDim();
            initMapData(canvasId, chartModel, IDUtils.toLong(datasetId), modelCache);
            initMappingData(chartModel.getMap().getMapValues(), chartModel.getMap().getMapDim());
            // 新增
        } else {
            // 初始化地图维度下拉选项
            initMapDim();
            // 初始地图维度为实体
            this.getModel().setValue(AREA_DIM, SysDimensionEnum.Entity.getNumber());
            // New chart: the mapping rows carry only the region names of the template's current
            // value, with no member linked yet.
            List<MapValue> mapValues = initMapValues(this.getModel().getValue(TEMPLATE).toString());
            initMappingData(mapValues, SysDimensionEnum.Entity.getNumber());
            // The singleton list holds the area dimension, the same role the list plays as
            // ignoreDimNumbers in initMapData.
            AnalysisCanvasUserSelHelper.initDimMemAndViewToPageCache(getView(), IDUtils.toLong(canvasId), getModelId(), IDUtils.toLong(datasetId),
                    AnalysisCanvasEnum.map, Collections.singletonList(SysDimensionEnum.Entity.getNumber()));
            AnalysisCanvasUserSelHelper.initDimEntryEntityData(getView(), IDUtils.toLong(canvasId), getModelId(), IDUtils.toLong(datasetId),
                    AnalysisCanvasEnum.map, Collections.singletonList(SysDimensionEnum.Entity.getNumber()));
            // A null view makes setAreaDimView fall back to the default view for Entity.
            setAreaDimView(SysDimensionEnum.Entity.getNumber(), null);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // NAME is the member column of the mapping grid; clicking it opens the mapping selector
        // rather than editing text.
        this.addClickListeners(new String[]{MAPPING, "dimmember", "dimselect", NAME});
        // 若实体按主要视图过滤，用于自定义前置过滤参数
        BasedataEdit areaView = this.getControl(AREA_VIEW);
        areaView.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // The shared helper handles the other F7 fields first; the branch below only narrows the
        // area view list.
        AnalysisCanvasPluginHelper.beforeF7Select(e, getView());
        if (AREA_VIEW.equals(e.getProperty().getName())) {
            Long modelId = getModelId();
            Long datasetId = IDUtils.toLong(this.getDatasetId(getView()));
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

            // Views are limited to this model and to the dimension currently in the area dropdown.
            String dimNumber = String.valueOf(this.getModel().getValue(AREA_DIM));
            Dimension dimension = modelCache.getDimension(dimNumber);
            e.addCustomQFilter(new QFilter("model", "=", modelId));
            e.addCustomQFilter(new QFilter("dimension", "=", dimension.getId()));
            Long viewId = AnalysisCanvasUserSelHelper.getDimDefaultView(modelCache, datasetId, dimNumber);
            // When the dataset defines a default view for the dimension, only that view and views
            // whose parent is that view are offered. The ChangeType dimension is exempt from this
            // narrowing.
            if (IDUtils.isNotEmptyLong(viewId) && !SysDimensionEnum.ChangeType.getNumber().equals(dimNumber)) {
                e.addCustomQFilter(new QFilter("id", "=", viewId).or(new QFilter("parent", "=", viewId)));
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if (AREA_DIM.equals(key)) {
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            String oldValue = (String) e.getChangeSet()[0].getOldValue();
            // Ignores clearing and re-setting the same value. The "dataset" branch of dealMsg
            // relies on this when it sets null before Entity.
            if (newVal == null || newVal.equals(oldValue)) {
                return;
            }
            // For a dimension that has views, setAreaDimView sets a non-null view. That change
            // runs the areaview branch below, which clears the member links; the branch below
            // covers dimensions without views.
            setAreaDimView(newVal, null);
            // 无视口维度或变动类型维度,清空映射数据
            if (View.NoViewDimNums.contains(newVal) || SysDimensionEnum.ChangeType.getNumber().equals(newVal)) {
                clearMappingData();
            }
            // Rebuilds the filter entry rows, leaving out the new area dimension.
            AnalysisCanvasUserSelHelper.initDimEntryEntityData(getView(), IDUtils.toLong(getCanvasId(getView())), getModelId(), IDUtils.toLong(getDatasetId(getView())),
                    AnalysisCanvasEnum.map,  Collections.singletonList(newVal));
        } else if ("dimmember".equals(key)) {
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            // 清空文本按钮选中值
            if (StringUtils.isBlank(newVal)) {
                String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(rowIndex, getView());
                getPageCache().remove(dimNumber + "_select");
            }
        } else if ("dimselect".equals(key)) {
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            // 清空文本按钮选中值 并 设置成员选择是否可用
            if (StringUtils.isBlank(newVal)) {
                getPageCache().remove("dimselect" + AnalysisCanvasPluginHelper
                        .getCurrEntryDim(rowIndex, getView()));
                this.getView().setEnable(true, rowIndex, "dimmember");
            } else {
                this.getView().setEnable(false, rowIndex, "dimmember");
            }
        } else if ("dimmemberismulti".equals(key)) {
            Boolean newVal = (Boolean) e.getChangeSet()[0].getNewValue();
            Boolean oldVal = (Boolean) e.getChangeSet()[0].getOldValue();
            // Both values are unboxed here, so a null new value would throw. An unchanged value
            // skips the reset below.
            if (newVal.equals(oldVal)) {
                return;
            }
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            // 清空文本按钮选中值 并 设置文本按钮是否可用
            if (!newVal) {
                this.getView().setEnable(false, rowIndex, "dimselect");
                this.getModel().setValue("dimselect", null, rowIndex);
                this.getModel().setValue("dimmember", null, rowIndex);
                // 清空选中的成员，重新选择
                String currEntryDim = AnalysisCanvasPluginHelper.getCurrEntryDim(rowIndex, getView());
                getPageCache().remove(currEntryDim + "_select");
                getPageCache().remove("dimselect" + currEntryDim);
            } else {
                // 设置文本按钮可用
                this.getView().setEnable(true, rowIndex, "dimselect");
            }
        } else if (TEMPLATE.equals(key)) {
            // The dimension number comes from the page cache under the areadim key, not from the
            // field. It is unused here, because initMapValues sets no members and each row comes
            // back with only its region name.
            List<MapValue> mapValues = initMapValues(this.getModel().getValue(TEMPLATE).toString());
            initMappingData(mapValues, this.getPageCache().get(AREA_DIM));
        } else if (AREA_VIEW.equals(key)) {
            DynamicObject newVal = (DynamicObject) e.getChangeSet()[0].getNewValue();
            String dimNumber = String.valueOf(this.getModel().getValue(AREA_DIM));
            // A cleared view is replaced by the default view. Setting that value re-enters this
            // method with a non-null value and so ends in the else branch.
            if (newVal == null) {
                // 取默认视图
                Long datasetId = IDUtils.toLong(this.getDatasetId(getView()));
                long viewId = AnalysisCanvasPluginHelper.getViewId(getModelId(), datasetId, dimNumber, "dimension_view", getView());
                if (IDUtils.isNotEmptyLong(viewId)) {
                    this.getModel().setValue(AREA_VIEW, viewId);
                }
            } else {
                // Records the view for the dimension in the page's dimension_view state. Member
                // links are cleared because they were picked under the previous view.
                AnalysisCanvasPluginHelper.setDimView(dimNumber, "dimension_view", newVal.getLong("id"), getView());
                clearMappingData();
            }
        } else if (NAME.equals(key)) {
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            // 名称清空时同步清空成员id和编码
            if (StringUtils.isBlank(newVal)) {
                this.getModel().setValue(ID, null, rowIndex);
                this.getModel().setValue(NUMBER, null, rowIndex);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Control ctrl = (Control) evt.getSource();
        String ctrlKey = ctrl.getKey();
        if ("dimmember".equals(ctrlKey)) {
            String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(null, getView());
            if (StringUtils.isBlank(dimNumber)) {
                return;
            }
            boolean isMulti = AnalysisCanvasPluginHelper.getCurrEntryIsMulti(getView());
            // A row not marked multi gets the single-select F7, otherwise the range selector.
            // closedCallBack matches this action id by prefix.
            openDimSelect(dimNumber, "varMemberCloseCallback", !isMulti);
        } else if ("dimselect".equals(ctrlKey)) {
            String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(null, getView());
            boolean isMulti = AnalysisCanvasPluginHelper.getCurrEntryIsMulti(getView());
            // Dropdown config applies only to multi-value rows. relateId is the id cached under
            // "dimselect"+dim and removed when the dimselect field is cleared.
            if (!isMulti) {
                return;
            }
            String relateId = getPageCache().get("dimselect" + dimNumber);
            openDropdownConfig(this, getView(), getModelId(), dimNumber, relateId, "dropdownConfigCloseCallback");
        } else if (NAME.equals(ctrlKey)) {
            Object dimNumber = this.getModel().getValue(AREA_DIM);
            // Passing singleSelect=true has no effect here. openDimSelect branches to
            // openMappingDimSelect before reading the flag, and that selector is always
            // multi-select.
            openDimSelect(dimNumber.toString(), CLOSE_CALLBACK_AREA_MAPPING, true);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if (CLOSE_CALLBACK_AREA_MAPPING.equals(actionId)) {
            // Mapping selector result: members are written into consecutive grid rows.
            setSelectedDimMember(evt);
        }
        // 选中的成员存缓存
        if (actionId.startsWith("varMemberCloseCallback")) {
            // Matched by prefix, so any action id beginning with varMemberCloseCallback is cached
            // as a filter-row selection.
            cacheSelectedDim(evt);
        }
        // 回调回来填到分录行
        if ("dropdownConfigCloseCallback".equals(actionId)) {
            setSelectedDim(evt, getView(), AnalysisCanvasEnum.chart);
        }
    }

    public void dealMsg(CommandParam command) {
        // 保存图表编辑数据
        if ("btn_ok".equals(command.getOperation())) {
            // buildChartModel throws KDBizException on missing input, so nothing is sent to the
            // parent in that case.
            ChartModel chartModel = buildChartModel();
            CommandParam cmd = new CommandParam(AnalysisCanvasChartEnum.map.getFormName(),
                    "eb_analysiscanvas_parent", "btn_ok", new Object[]{chartModel});
            sendMsg(getView(), cmd);
        }
        if ("dataset".equals(command.getOperation())) {
            // Dataset switch: the stored views are dropped and the page cache is rebuilt for the
            // new dataset with Entity left out again.
            AnalysisCanvasPluginHelper.clearDimViewInPageCache("dimension_view", getView());
            String dataSetId = (String) command.getParam().get(0);
            AnalysisCanvasUserSelHelper.initDimMemAndViewToPageCache(this.getView(), IDUtils.toLong(getCanvasId(getView())), getModelId(), IDUtils.toLong(dataSetId),
                    AnalysisCanvasEnum.map, Collections.singletonList(SysDimensionEnum.Entity.getNumber()));
            // 初始化地图维度下拉选项
            initMapDim();
            // Setting null first forces a real change event. If Entity was already selected,
            // setting Entity alone would hit the equal-value early return in propertyChanged. With
            // null in between, the null step returns early and the Entity step runs fully.
            this.getModel().setValue(AREA_DIM, null);
            this.getModel().setValue(AREA_DIM, SysDimensionEnum.Entity.getNumber());
        }
    }

    /**
     * @Description 获取图表参数值
     * @return kd.epm.eb.business.analysiscanvas.model.ChartModel
     */
    private ChartModel buildChartModel() {
        Object mapDim = this.getModel().getValue(AREA_DIM);
        if (mapDim == null) {
            throw new KDBizException(ResManager.loadKDString("请选择区域维度。","AnalysisCanvasChartMapChildPlugin_1", "epm-eb-formplugin", new Object[0]));
        }
        DynamicObjectCollection sheetMapping = this.getModel().getEntryEntity(AREA_MAPPING);
        // noneMatch is true on an empty grid too, so a template with no rows also fails here. At
        // least one row needs a non-empty member ID.
        if (sheetMapping.stream().noneMatch(p -> IDUtils.isNotEmptyLong(p.getLong(ID)))) {
            throw new KDBizException(ResManager.loadKDString("请选择至少一行区域映射成员数据。","AnalysisCanvasChartMapChildPlugin_2", "epm-eb-formplugin", new Object[0]));
        }

        Object area = this.getModel().getValue(TEMPLATE);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
        String datasetId = getDatasetId(getView());
        String canvasId = getCanvasId(getView());
        String boxId = getBoxId(getView());

        //维度口径
        JSONObject dimensionViews = AnalysisCanvasPluginHelper.getDimensionView("dimension_view", getView());
        //校验视图是否存在
        ModelHelper.checkViewIdExisted(dimensionViews);
        // Builds the filter dimensions from the page cache and the views, for the map chart type.
        List<DimensionModel> dimModels = AnalysisCanvasPluginHelper.buildDimensionModel(getView(), modelCache, dimensionViews,
                datasetId, AnalysisCanvasEnum.map);
        List<MapValue> mapModels = buildMappingData();
        ChartModel chartModel = new ChartModel();
        chartModel.setModel(String.valueOf(getModelId()));
        chartModel.setDataset(datasetId);
        // The returned model is flagged as neither new nor edited.
        chartModel.setAdd(false);
        chartModel.setEdit(false);
        chartModel.setDimensionViews(dimensionViews);
        //图表类型
        chartModel.setType(this.getView().getParentView().getModel().getValue("charttype").toString());
        MapModel mapModel = new MapModel();
        mapModel.setDims(dimModels);
        mapModel.setArea(area.toString());
        mapModel.setMapDim(mapDim.toString());
        mapModel.setMapValues(mapModels);
        chartModel.setMap(mapModel);

        AnalysisCubeService.getInstance().getAnalysisDataset(IDUtils.toLong(canvasId), IDUtils.toLong(boxId), IDUtils.toLong(datasetId));
        return chartModel;
    }

    /**
     * @Description 打开地图维度成员选择窗口（另外判断打开的是否是映射维度成员的）
     * @param dimNumber
     */
    private void openDimSelect(String dimNumber, String callback, boolean singleSelect) {
        Long modelId = getModelId();
        Long dataSetId = IDUtils.toLong(this.getDatasetId(this.getView()));
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Long bizModelId = modelCache.getBusModelByDataSet(dataSetId);
        List<QFilter> qFilters = new ArrayList<>(16);
        // The model filter always applies. Account is further limited to the dataset, and Metric
        // to the currency, non-monetary and rate data types.
        qFilters.add(new QFilter("model", "=", modelId));
        if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
            qFilters.add(new QFilter("dataset", "=", dataSetId));
        } else if (SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
            // 指标需过滤货币型、非货币型、比率类型
            qFilters.add(new QFilter("datatype", "in", Lists.newArrayList(
                    MetricDataTypeEnum.CURRENCY.getIndex(), MetricDataTypeEnum.NONMONETARY.getIndex(),
                    MetricDataTypeEnum.RATE.getIndex())));
        }

        long viewId = AnalysisCanvasPluginHelper.getViewId(modelId, dataSetId, dimNumber, "dimension_view", getView());
        //打开映射维度成员选择窗口
        if (CLOSE_CALLBACK_AREA_MAPPING.equals(callback)) {
            openMappingDimSelect(modelId, dataSetId, dimNumber, qFilters, callback);
            return;
        }

        String selectKey = dimNumber;
        // The JSON cached by cacheSelectedDim under dim_select preselects the previous choice.
        String selectItemStr = getPageCache().get(selectKey + "_select");
        //选择成员
        if (singleSelect) {
            AnalysisCanvasPluginHelper.openNewF7(modelId, dataSetId, dimNumber, viewId, callback, qFilters, selectItemStr, this.getView(), this);
            //设置范围
        } else {
            AnalysisCanvasPluginHelper.openCustomF7Range(modelId, bizModelId, dataSetId, dimNumber, viewId, callback,
                    qFilters, selectItemStr, this.getView(), this);
        }
    }

    /**
     * @Description 打开映射维度成员选择窗口
     */
    private void openMappingDimSelect(Long modelId, Long dataSetId, String dimNumber, List<QFilter> qFilters, String callback) {
        // Multi-select member F7 whose result comes back as ListSelectedRow entries, which
        // setSelectedDimMember expects.
        MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        f7Param.setMultiSelect(true);
        f7Param.setBusModelId(modelCache.getBusModelByDataSet(dataSetId));
        f7Param.setDatasetId(dataSetId);
        f7Param.addCustomFilter(qFilters);

        long viewId = AnalysisCanvasPluginHelper.getViewId(modelId, dataSetId, dimNumber, "dimension_view", getView());
        f7Param.setViewId(viewId);
        // Preselects the member already linked on the current grid row, if it has one.
        int rowIndex = this.getModel().getEntryCurrentRowIndex(AREA_MAPPING);
        DynamicObject row = (DynamicObject) this.getModel().getEntryRowEntity(AREA_MAPPING, rowIndex);
        if (row != null && IDUtils.isNotEmptyLong(row.getLong(ID))) {
            Set<Long> ids = new HashSet<>(1);
            ids.add(row.getLong(ID));
            f7Param.setSelectIds(ids);
        }
        f7Param.setShowDisable(true);
        f7Param.setHideDecompose(false);
        // 设置 按视图过滤、主要、备选 不可用
        f7Param.setEnableView(false);

        // The callback carries the action id, so closedCallBack can route the result.
        NewF7Utils.openF7(this.getView(), f7Param, new CloseCallBack(AnalysisCanvasChartMapChildPlugin.this, callback));
    }

    /**
     * @Description 获取地图模板的映射值
     * @return java.util.List<kd.epm.eb.business.analysiscanvas.model.MapValue>
     */
    private List<MapValue> buildMappingData() {
        DynamicObjectCollection sheetMapping = this.getModel().getEntryEntity(AREA_MAPPING);
        // One MapValue per grid row in grid order, mapped or not, each with value 0. Only rows
        // with a non-empty ID get a member, identified by number with RangeEnum.ONLY scope.
        return sheetMapping.stream().map(dynamicObject -> {
            MapValue mapValue = new MapValue();
            mapValue.setName(dynamicObject.getString(AREA));
            mapValue.setValue(0);
            if (IDUtils.isNotEmptyLong(dynamicObject.getLong(ID))) {
                mapValue.setMemberName(dynamicObject.getString(NAME));
                MemberModel member = new MemberModel();
                member.setNum(dynamicObject.getString(NUMBER));
                member.setScope(RangeEnum.ONLY.getIndex());
                mapValue.setMember(member);
            }
            return mapValue;
        }).collect(Collectors.toList());
    }

    /**
     * @Description 设置关联字段的成员，字段有id、name、number
     * @param evt
     */
    private void setSelectedDimMember(ClosedCallBackEvent evt) {
        if (evt.getReturnData() == null) {
            return;
        }
        // Other return types are ignored.
        if (evt.getReturnData() instanceof ListSelectedRowCollection) {
            // 设置维度成员
            ListSelectedRowCollection members = (ListSelectedRowCollection) evt.getReturnData();

            // 将选中的成员从当前行起依次填充
            int size = this.getModel().getEntryEntity(AREA_MAPPING).size();
            // Example: with 6 rows, current row 3 and 5 selected members, rows 3, 4 and 5 get
            // members 0 to 2. Members 3 and 4 are dropped when the loop reaches row 6.
            int rowIndex = this.getModel().getEntryCurrentRowIndex(AREA_MAPPING);
            for (int i = 0; i < members.size(); i++) {
                int currentRow = i + rowIndex;
                if (currentRow >= size) {
                    return;
                }
                this.getModel().setValue(ID, IDUtils.toLong(members.get(i).getPrimaryKeyValue()), currentRow);
                this.getModel().setValue(NAME, members.get(i).getName(), currentRow);
                this.getModel().setValue(NUMBER, members.get(i).getNumber(), currentRow);
            }
        }
    }

    /**
     * @Description 缓存该条维度选择的成员，缓存键为 dimensionNum_select
     * @param evt
     */
    private void cacheSelectedDim(ClosedCallBackEvent evt) {
        if (evt.getReturnData() == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        List<TextEditSelectItem> list = new ArrayList<>();

        // The helper appends the selected members as text into sb and as items into list.
        AnalysisCanvasPluginHelper.buildSelectF7ReturnValue(sb, list, evt, "dimension_view", this.getView());

        String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(null, this.getView());
        // Drops the last character when a comma appears after position 0, so "A,B," becomes "A,B".
        // Text with no such comma is written as empty. The value goes to the current entry row.
        this.getModel().setValue("dimmember", sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "",
                AnalysisCanvasPluginHelper.getCurrEntryRow(this.getView()));

        // Read back by openDimSelect to preselect, and removed when the dimmember field is
        // cleared.
        getPageCache().put(dimNumber + "_select", JSON.toJSONString(list));
    }

    /**
     * @Description 初始化地图维度，排除指标维度
     */
    private void initMapDim() {
        //所有维度
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
        // Lists the dataset's dimensions minus Metric; each item shows the dimension name and
        // stores its number.
        List<Dimension> dimensionList = modelCache.getDimensionList(IDUtils.toLong(this.getDatasetId(this.getView())));
        ComboEdit comboEdit = this.getControl(AREA_DIM);
        List<ComboItem> data = new ArrayList<>();
        // 排除指标维度
        dimensionList.stream().filter(dimension ->
                !SysDimensionEnum.Metric.getNumber().equals(dimension.getNumber()))
                .forEach(dimension ->
                data.add(new ComboItem(new LocaleString(dimension.getName()), dimension.getNumber())));
        comboEdit.setComboItems(data);
    }

    /**
     * @Description 初始化地图数据
     * @param canvasId
     * @param chartModel
     * @param dataSetId
     * @param modelCache
     */
    private void initMapData(String canvasId, ChartModel chartModel, Long dataSetId, IModelCacheHelper modelCache) {
        JSONObject dimensionViews = chartModel.getDimensionViews();
        // With no saved views, getLong below returns null and setAreaDimView falls back to the
        // default view.
        if (dimensionViews == null) {
            dimensionViews = new JSONObject();
        }

        String mapDim = chartModel.getMap().getMapDim();
        // This runs before setAreaDimView: its propertyChanged resets the view to the default for
        // a dimension that has views, and the stored view is set after it. It does not clear the
        // mapping rows restored in the next step.
        this.getModel().setValue(AREA_DIM, mapDim);
        setAreaDimView(mapDim, dimensionViews.getLong(mapDim));
        // The area dimension is kept out of the filter dimensions that are restored into the page
        // cache and the entry rows.
        List<String> ignoreDimNumbers = new ArrayList<>(4);
        ignoreDimNumbers.add(mapDim);
        AnalysisCanvasUserSelHelper.putDimMemAndViewToPageCache(getView(), modelCache, IDUtils.toLong(canvasId),
                dataSetId, chartModel.getMap().getDims(), dimensionViews, AnalysisCanvasEnum.map, ignoreDimNumbers);
        AnalysisCanvasUserSelHelper.initDimEntryEntityData(getView(), IDUtils.toLong(canvasId), getModelId(),
                dataSetId, AnalysisCanvasEnum.map, ignoreDimNumbers);
    }

    /**
     * @Description 初始化映射成员编码、id
     * @param mapValues
     */
    private void initMappingData(List<MapValue> mapValues, String dimNumber) {
        // An empty list leaves the existing rows untouched, and the loop below then does nothing.
        // Otherwise the grid is recreated with exactly one row per value.
        if (mapValues.size() > 0) {
            this.getModel().deleteEntryData(AREA_MAPPING);
            this.getModel().batchCreateNewEntryRow(AREA_MAPPING, mapValues.size());
        }
        int i = 0;
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
        Long dataSetId = IDUtils.toLong(this.getDatasetId(this.getView()));
        // Each member is looked up by number under the dataset's view for the given dimension.
        Map<String, Long> viewIds = modelCache.getViewsByDataSet(dataSetId);
        for (MapValue mapValue : mapValues) {
            if (mapValue.getMember() != null) {
                Member member = modelCache.getMember(dimNumber, viewIds.get(dimNumber), mapValue.getMember().getNum());
                this.getModel().setValue(ID, member.getId(), i);
                this.getModel().setValue(NAME, member.getName(), i);
                this.getModel().setValue(NUMBER, member.getNumber(), i);
            }
            // Every row gets its region name, whether or not a member is linked.
            this.getModel().setValue(AREA, mapValue.getName(), i);
            i++;
        }
    }

    /**
     * @Description 设置地图维度对应视口
     * @param areaDim 地图维度
     * @param viewId 视图id，图表编辑数据id
     */
    private void setAreaDimView(String areaDim, Long viewId) {
        // 部分维度没有视口概念
        if (View.NoViewDimNums.contains(areaDim) || SysDimensionEnum.ChangeType.getNumber().equals(areaDim)) {
            this.getModel().setValue(AREA_VIEW, null);
            this.getView().setVisible(Boolean.FALSE, new String[]{AREA_VIEW});
        } else {
            // Uses the default view when none is given, so both callers can pass null or a stored
            // view.
            if (IDUtils.isEmptyLong(viewId)) {
                viewId = AnalysisCanvasPluginHelper.getViewId(getModelId(), IDUtils.toLong(getDatasetId(getView())),
                        areaDim, "dimension_view", this.getView());
            }
            this.getView().setVisible(Boolean.TRUE, new String[]{AREA_VIEW});
            this.getModel().setValue(AREA_VIEW, viewId);
        }
    }

    /**
     * @Description 清空值映射
     */
    private void clearMappingData() {
        // Keeps the rows and their region names and clears only the member columns, so the row
        // count matches the template.
        DynamicObjectCollection sheetMapping = this.getModel().getEntryEntity(AREA_MAPPING);
        for (int i = 0; i < sheetMapping.size(); i++) {
            this.getModel().setValue(ID, null, i);
            this.getModel().setValue(NAME, null, i);
            this.getModel().setValue(NUMBER, null, i);
        }
    }

    /**
     * @Description 初始化地图模板内中地图省市数组
     * @return kd.epm.eb.business.analysiscanvas.model.MapValue
     */
    private List<MapValue> initMapValues(String template) {
        String resources = getStringFromResources();
        JSONObject data = JSONObject.parseObject(resources);
        // The resource is a JSON object keyed by template value; each array element's text becomes
        // a region name, in array order.
        JSONArray array = (JSONArray) data.get(template);
        return array.stream().map(p -> {
            MapValue mapValue = new MapValue();
            mapValue.setName(p.toString());
            return mapValue;
        }).collect(Collectors.toList());
    }

    /**
     * @Description 从resource资源包里获取到地图区域名
     * @fileName mapData.json
     * @return java.lang.String
     */
    private String getStringFromResources() {
        InputStream in = null;
        try {
            in = this.getClass().getClassLoader().getResourceAsStream("analysiscanvas/mapData.json");
            assert in != null;
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A read failure surfaces as a localized business error; a failure on close is only
            // logged.
            throw new KDBizException(ResManager.loadKDString("资源文件读取失败。","AnalysisCanvasChartMapChildPlugin_3", "epm-eb-formplugin", new Object[0]));
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    log.error(e.getMessage(), e);
                }
            }
        }
    }


    @Override
    public Long getModelId() {
        // Reads the model id from the view and converts it to Long for the cache and filter calls
        // above.
        return IDUtils.toLong(getModelId(getView()));
    }
}
