/*
 * Drives the form that configures a report block on an analysis canvas. When the form opens, it
 * takes the block JSON, canvas id and referenced block id from the custom params and stores them
 * in the page cache. It then fills the model, dataset and template fields, and rebuilds the
 * dimension filter entry and the variable entry whenever those fields change. The page cache is
 * the state that all handlers share: "model", "dataset", "template", "canvasId", "customItem",
 * "usedBoxId", and per dimension "<dim>_select" and "dimselect<dim>". Clicks open member pickers
 * or dropdown configuration forms, and closedCallBack writes their results back. OK saves the
 * variable values, then returns a ReportModel to the parent; Cancel returns only the event.
 */
package kd.epm.eb.formplugin.analysiscanvas;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasVarService;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasVar;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DimensionModel;
import kd.epm.eb.business.analysiscanvas.model.ReportModel;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.analysiscanvas.constant.AnalysisCanvasEnum;
import kd.epm.eb.formplugin.analysiscanvas.helper.AnalysisCanvasControlHelper;
import kd.epm.eb.formplugin.analysiscanvas.helper.AnalysisCanvasPluginHelper;
import kd.epm.eb.formplugin.analysiscanvas.helper.AnalysisCanvasUserSelHelper;
import kd.epm.eb.formplugin.analysiscanvas.report.IReportHelper;
import kd.epm.eb.formplugin.qinganalysis.model.TextEditSelectItem;
import kd.epm.eb.olap.analysiscanvas.service.AnalysisCubeService;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelHelper;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.utils.ReportVar.TemplateDataVarType;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 分析画布 - 报表配置插件
 */
public class AnalysisCanvasReportConfigPlugin extends AbstractBasePlugin implements BeforeF7SelectListener, ClickListener {

    /**
     * Variable entry column that shows the chosen member's name; it is also registered as a
     * clickable control that opens the member picker.
     */
    private static final String VARIABLE = "variable";
    /**
     * Action id that links the picker opened in showMemberSelect to setSelectVariable in
     * closedCallBack.
     */
    private static final String SELECT_VARIABLE_CLOSE_CALLBACK = "selectVariableCloseCallBack";
    /**
     * Entry with one row for each template variable that matches a record in eb_periodvariable.
     */
    private static final String VARIABLE_ENTRY_ENTITY = "variableentryentity";

    /**
     * Needs custom params customItem, canvasId and usedBoxId; each is read with toString, so a
     * missing one throws. Every later handler reads these values back from the page cache, so this
     * must run first.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        // 缓存选中区块
        getPageCache().put("customItem", params.get("customItem").toString());
        String canvasId = params.get("canvasId").toString();
        // 缓存画布id
        getPageCache().put("canvasId", canvasId);
        // 缓存画布被引用的区块id
        getPageCache().put("usedBoxId", params.get("usedBoxId").toString());

        // 处理载入的数据
        setInitData(canvasId, params);
    }

    /**
     * An existing block with a saved reportModel restores model, dataset, template, variables and
     * dimension filters from it. Otherwise the user's last model and dataset choices are applied.
     * Each value goes into the page cache before its field is set, so propertyChanged, if it runs
     * for that field, already sees the cached dataset and takes its restoring branch instead of
     * clearing the template.
     */
    private void setInitData(String canvasId, Map<String, Object> params) {
        CustomItem customItem = JSON.parseObject(params.get("customItem").toString(), CustomItem.class);
        // 如果是已添加的组件，则载入初始化数据
        JSONObject reportModelJson = customItem.getC().getJSONObject("reportModel");
        if (reportModelJson != null && !AnalysisCanvasControlHelper.isAdd(customItem)) {
            ReportModel reportModel = reportModelJson.toJavaObject(ReportModel.class);

            Long modelId = IDUtils.toLong(reportModel.getModel());
            Long dataSetId = IDUtils.toLong(reportModel.getDataset());
            Long tempId = IDUtils.toLong(reportModel.getTempId());
            // 模型
            getPageCache().put("model", String.valueOf(modelId));
            getModel().setValue("model", modelId);
            // 数据集
            getPageCache().put("dataset", String.valueOf(dataSetId));
            getModel().setValue("dataset", dataSetId);
            // 模板
            getPageCache().put("template", String.valueOf(tempId));
            getModel().setValue("template", tempId);
            // 变量
            initVariableEntryEntity(String.valueOf(tempId), true);

            // 其它维度筛选
            JSONObject dimensionViews = reportModel.getDimensionViews();
            // A saved model without dimension views gets an empty object, so the helpers below
            // never receive null.
            if (dimensionViews == null) {
                dimensionViews = new JSONObject();
            }
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
            List<DimensionModel> dims = reportModel.getDims();
            // 数据集中未配置的维度不参与筛选
            List<String> dimMembers = dims.stream().map(DimensionModel::getDim).collect(Collectors.toList());
            List<Dimension> dimensionList = modelCache.getDimensionList(dataSetId);
            List<String> ignoreDimNumbers = dimensionList.stream().map(BaseCache::getNumber).filter(number -> !dimMembers.contains(number)).collect(Collectors.toList());

            // The page cache and the entry rows are built with the same ignore list, so both skip
            // the same dimensions.
            AnalysisCanvasUserSelHelper.putDimMemAndViewToPageCache(this.getView(), modelCache, IDUtils.toLong(canvasId), dataSetId, dims, dimensionViews,
                    AnalysisCanvasEnum.report, ignoreDimNumbers);
            AnalysisCanvasUserSelHelper.initDimEntryEntityData(this.getView(), IDUtils.toLong(canvasId), this.getModelId(), dataSetId,
                    AnalysisCanvasEnum.report, ignoreDimNumbers);

        } else {
            // 组件用户配置选择
            String modelId = AnalysisCanvasUserSelHelper.getModel(getView());
            // Either id may come back null; each is applied only when present, and dimension
            // defaults are cached only once a dataset is known. An empty ignore list keeps every
            // dataset dimension.
            String datasetId = AnalysisCanvasUserSelHelper.getDataset(getView(), IDUtils.toLong(canvasId), IDUtils.toLong(modelId));
            // 设置模型
            if (modelId != null) {
                this.getModel().setValue("model", modelId);
                getPageCache().put("model", modelId);
            }

            // 设置数据集
            if (datasetId != null) {
                this.getModel().setValue("dataset", datasetId);
                getPageCache().put("dataset", datasetId);
                // 缓存维度的默认值和维度底下可选的成员值
                AnalysisCanvasUserSelHelper.initDimMemAndViewToPageCache(this.getView(), IDUtils.toLong(canvasId), this.getModelId(),
                        IDUtils.toLong(datasetId), AnalysisCanvasEnum.report, Collections.emptyList());
            }
        }
    }

    /**
     * dimmember, dimselect and variable are entry columns, and clicks on them are routed to
     * click() like the two buttons and btn_config.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 添加点击监听
        addClickListeners("btn_ok", "btn_cancel", "btn_config", "dimmember", "dimselect"
                , "variable"
        );

        // 添加下拉框选择监听
        BasedataEdit model = (BasedataEdit) this.getControl("model");
        model.addBeforeF7SelectListener(this);
        BasedataEdit dataSet = (BasedataEdit) this.getControl("dataset");
        dataSet.addBeforeF7SelectListener(this);
        BasedataEdit template = (BasedataEdit) this.getControl("template");
        template.addBeforeF7SelectListener(this);
    }

    /**
     * The shared helper runs for all three picker fields. Template lookups are also restricted to
     * the cached dataset and pass the model id to the list form; with no dataset cached, a
     * business exception stops the picker.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        AnalysisCanvasPluginHelper.beforeF7Select(e, getView());
        if ("template".equals(e.getProperty().getName())) {
            // 模板
            String datasetId = getPageCache().get("dataset");
            if (StringUtils.isNotBlank(datasetId)) {
                e.addCustomQFilter(new QFilter("dataset", "=", IDUtils.toLong(datasetId)));
                e.getFormShowParameter().setCustomParam("analysis.modelId", getModelId());
            } else {
                throw new KDBizException(ResManager.loadKDString("请选择数据集。", "AnalysisCanvasDesignPlugin_15", "epm-eb-formplugin", new Object[0]));
            }

        }
    }

    /**
     * Only the first change-set entry of each event is read. Each branch keeps the page cache in
     * step with the field and clears whatever depends on the changed value.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();

        // 模型改变，重新带出数据集
        if ("model".equals(key)) {
            DynamicObject newVal = (DynamicObject) e.getChangeSet()[0].getNewValue();
            // A new model picks the user's dataset for it. Clearing the model sets the field back
            // to getModelId().
            if (newVal != null) {
                String modelId = newVal.getString("id");
                getPageCache().put("model", modelId);
                String datasetId = AnalysisCanvasUserSelHelper.getDataset(getView(), IDUtils.toLong(getPageCache().get("canvasId")), IDUtils.toLong(modelId));
                getModel().setValue("dataset", datasetId);
            } else {
                getModel().setValue("model", String.valueOf(getModelId()));
            }
            // 数据集改变，置空维度筛选，报表模板
        } else if ("dataset".equals(key)) {
            DynamicObject newVal = (DynamicObject) e.getChangeSet()[0].getNewValue();
            DynamicObject oldVal = (DynamicObject) e.getChangeSet()[0].getOldValue();
            // Dimension views belong to the previous dataset, so they are dropped before anything
            // else.
            AnalysisCanvasPluginHelper.clearDimViewInPageCache("dimension_view", getView());
            // A new value is needed to accept the change. Clearing the dataset, or setting it for
            // the first time while a dataset is already cached, restores the cached dataset
            // instead. The dimension-view cache above is cleared in every case.
            if (newVal != null && (oldVal != null || getPageCache().get("dataset") == null)) {
                String dataSetId = newVal.getString("id");
                getPageCache().put("dataset", dataSetId);

                // 刷新用户选择信息
                AnalysisCanvasUserSelHelper.refreshUserSelByDataset(getView(), IDUtils.toLong(getPageCache().get("canvasId")),
                        this.getModelId(), IDUtils.toLong(dataSetId));
                // 缓存维度的默认值和维度底下可选的成员值
                AnalysisCanvasUserSelHelper.initDimMemAndViewToPageCache(this.getView(), IDUtils.toLong(getPageCache().get("canvasId")),
                        this.getModelId(), IDUtils.toLong(dataSetId), AnalysisCanvasEnum.report, Collections.emptyList());
                // Templates are filtered by dataset in beforeF7Select, so the old template may not
                // belong to the new dataset.
                getModel().setValue("template", null);
            } else {
                // Restores the cached dataset id, a string, in place of the rejected change.
                getModel().setValue("dataset", getPageCache().get("dataset"));
            }
            // 模板改变，置空维度筛选
        } else if ("template".equals(key)) {
            DynamicObject newVal = (DynamicObject) e.getChangeSet()[0].getNewValue();
            // A new template clears both entries, rebuilds the variables without saved values,
            // then rebuilds the dimension rows from the template's page dimensions.
            if (newVal != null) {
                String templateId = newVal.getString("id");
                getPageCache().put("template", templateId);
                this.clearDimEntry();
                this.initVariableEntryEntity(templateId, false);
                this.initDimEntry(templateId);
            } else {
                getPageCache().put("template", null);
                this.clearDimEntry();
            }
        } else if ("dimmember".equals(key)) {
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            // A blank value means the member text was cleared, so the cached selection for that
            // row's dimension is dropped and the next picker opens empty.
            if (StringUtils.isBlank(newVal)) {
                // 移除页面缓存的已选中信息
                String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(rowIndex, getView());
                getPageCache().remove(dimNumber + "_select");
            }
        } else if ("dimselect".equals(key)) {
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            // A custom dropdown condition and a direct member choice exclude each other: dimmember
            // is editable only while dimselect is blank.
            if (StringUtils.isBlank(newVal)) {
                // 移除页面缓存的已选中信息
                getPageCache().remove("dimselect" + AnalysisCanvasPluginHelper.getCurrEntryDim(rowIndex, getView()));
                getView().setEnable(true, rowIndex, "dimmember");
            } else {
                getView().setEnable(false, rowIndex, "dimmember");
            }
        } else if ("dimmemberismulti".equals(key)) {
            Boolean newVal = (Boolean) e.getChangeSet()[0].getNewValue();
            Boolean oldVal = (Boolean) e.getChangeSet()[0].getOldValue();
            // Nothing changes when the flag is set to the value it already had.
            if (newVal.equals(oldVal)) {
                return;
            }
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            // Dropdown conditions apply only to multi-select rows (click ignores dimselect
            // otherwise). Switching to single select therefore clears both values and both cache
            // keys for the row's dimension.
            if (!newVal) {
                // 是否多选由是->否，清空成员和自定义条件
                this.getView().setEnable(false, rowIndex, "dimselect");
                getModel().setValue("dimselect", null, rowIndex);
                getModel().setValue("dimmember", null, rowIndex);
                String currEntryDim = AnalysisCanvasPluginHelper.getCurrEntryDim(rowIndex, getView());
                getPageCache().remove(currEntryDim + "_select");
                getPageCache().remove("dimselect" + currEntryDim);
            } else {
                this.getView().setEnable(true, rowIndex, "dimselect");
            }

        }
    }

    /**
     * Every model-dependent lookup in this plugin uses this id, which the helper resolves from the
     * view.
     */
    @Override
    public Long getModelId() {
        return AnalysisCanvasPluginHelper.getModelId(this.getView());
    }

    /**
     * OK calls buildReportModel first, so a failed validation throws before returnDataToParent and
     * the form stays open. The parent receives {event: ok, data: ReportModel} or {event: cancel}.
     */
    @Override
    public void click(EventObject evt) {
        Control ctrl = (Control) evt.getSource();
        String ctrlKey = ctrl.getKey();
        if ("btn_ok".equals(ctrlKey)) {
            // 确定添加区块
            Map<String, Object> returnMap = new HashMap<>();
            returnMap.put("event", "ok");
            returnMap.put("data", this.buildReportModel());
            this.getView().returnDataToParent(returnMap);
            this.getView().close();
        } else if ("btn_cancel".equals(ctrlKey)) {
            Map<String, Object> returnMap = new HashMap<>();
            returnMap.put("event", "cancel");
            this.getView().returnDataToParent(returnMap);
            this.getView().close();
        } else if ("dimmember".equals(ctrlKey)) {
            //其它维度
            String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(null, getView());
            if (StringUtils.isBlank(dimNumber)) {
                return;
            }
            // The third argument means single select, so the flag is negated: multi-select rows
            // get the range picker and single-select rows get the member picker.
            boolean isMulti = AnalysisCanvasPluginHelper.getCurrEntryIsMulti(getView());
            this.openDimSelect(dimNumber, "reportMemberCloseCallback", !isMulti);
        } else if ("dimselect".equals(ctrlKey)) {
            String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(null, getView());
            boolean isMulti = AnalysisCanvasPluginHelper.getCurrEntryIsMulti(getView());
            // Dropdown configuration is offered only for multi-select rows.
            if (!isMulti) {
                return;
            }
            // The id cached for this dimension from an earlier dropdown configuration; it is null
            // the first time.
            String relateId = getPageCache().get("dimselect" + dimNumber);
            this.openDropdownConfig(dimNumber, relateId);
        } else if ("variable".equals(ctrlKey)) {
            int rowIndex = getModel().getEntryCurrentRowIndex(VARIABLE_ENTRY_ENTITY);
            DynamicObject row = getModel().getEntryRowEntity(VARIABLE_ENTRY_ENTITY, rowIndex);
            String dimNumber = row.getString("number");
            // A row without a dimension number has nothing to pick from.
            if (StringUtils.isBlank(dimNumber)) {
                return;
            }
            this.showMemberSelect(dimNumber);
        }
    }

    /**
     * Empties the dimension entry and the variable entry; page-cache selections for the dimensions
     * are left as they are.
     */
    private void clearDimEntry() {
        this.getModel().deleteEntryData("entryentity");
        this.getModel().deleteEntryData(VARIABLE_ENTRY_ENTITY);
    }

    /**
     * Loads the template model and keeps only its page dimensions in the filter entry. Example:
     * dataset dims Entity, Account, Period, Version with page dims Entity, Version give ignore
     * list [Account, Period].
     */
    private void initDimEntry(String templateId) {
        if (StringUtils.isBlank(templateId)) {
            return;
        }
        Pair<ITemplateModel, String> pair = IReportHelper.getTemplateModel(templateId);
        if (pair != null && pair.getLeft() != null) {
            ITemplateModel templateModel = pair.getLeft();
            // Floating templates are rejected: the template field is cleared and a tip is shown.
            if (TemplateModelHelper.hasFloat(templateModel)) {
                this.getModel().setValue("template", null);
                this.getView().showTipNotification(ResManager.loadKDString("不支持浮动模板，请重新选择。", "AnalysisCanvasReportConfigPlugin_7", "epm-eb-formplugin", new Object[0]));
                return;
            }
            List<IPageDimensionEntry> pageMemEntry = templateModel.getPagemembentry();
            // A template without page dimensions leaves the filter entry empty.
            if (CollectionUtils.isEmpty(pageMemEntry)) {
                return;
            }
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
            String canvasId = this.getPageCache().get("canvasId");
            String datasetId = this.getPageCache().get("dataset");
            // 只保留模板页面维度，其余维度忽略
            List<String> dimMembers = pageMemEntry.stream().map(e -> e.getDimension().getNumber()).collect(Collectors.toList());
            List<Dimension> dimensionList = modelCache.getDimensionList(IDUtils.toLong(datasetId));
            List<String> ignoreDimNumbers = dimensionList.stream().map(BaseCache::getNumber).filter(number -> !dimMembers.contains(number)).collect(Collectors.toList());
            AnalysisCanvasUserSelHelper.initDimEntryEntityData(this.getView(), IDUtils.toLong(canvasId), this.getModelId(), IDUtils.toLong(datasetId),
                    AnalysisCanvasEnum.report, ignoreDimNumbers);
            // Returns so the clear below runs only when the template model could not be loaded.
            return;
        }
        this.getModel().setValue("template", null);
    }

    /**
     * 初始化变量数据
     */
    private void initVariableEntryEntity(String templateId, boolean isLoadData) {
        // The entry is emptied first, so a template without variables leaves no stale rows.
        this.getModel().deleteEntryData(VARIABLE_ENTRY_ENTITY);
        Set<Long> templateIds = new HashSet<>();
        templateIds.add(IDUtils.toLong(templateId));
        Map<Long, TemplateDataVarType> tempDataVarTypeInfo = TemplateVarCommonUtil.getTempDataVarTypeInfo(this.getModelId(), templateIds);
        TemplateDataVarType tempVarInfo = tempDataVarTypeInfo.get(IDUtils.toLong(templateId));
        if (tempVarInfo == null) {
            getView().setVisible(false, "tabap");
            return;
        }
        Map<String, List<String>> templateVarDim = new HashMap<>(16);
        TemplateVarCommonUtil.getVarDimFromTemplateData(tempVarInfo.getData(), templateVarDim, false);
        if (templateVarDim.isEmpty()) {
            getView().setVisible(false, "tabap");
            return;
        }
        getView().setVisible(true, "tabap");
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
        QFilter qFilter = null;
        for (Map.Entry<String, List<String>> stringListEntry : templateVarDim.entrySet()) {
            String dimNumber = stringListEntry.getKey();
            Dimension dimension = modelCache.getDimension(dimNumber);
            List<String> variable = stringListEntry.getValue();
            // Nulls are dropped and duplicates merge in the set. Any value containing @BaseY,
            // @NextY or @LastY is looked up as "@BaseY", so those forms share one variable record.
            Set<String> variables = variable.stream().filter(Objects::nonNull)
                    .map(v -> (v.contains("@BaseY") || v.contains("@NextY") || v.contains("@LastY")) ? "@BaseY" : v)
                    .collect(Collectors.toSet());
            // Each dimension adds a model, number-list and dimension condition, and the groups are
            // OR-ed together. getDimension(dimNumber) is assumed to find the dimension.
            if (qFilter == null) {
                qFilter = new QFilter("model", "=", getModelId()).and("number", "in", variables).and("dimension", "=", dimension.getId());
            } else {
                qFilter.or(new QFilter("model", "=", getModelId()).and("number", "in", variables).and("dimension", "=", dimension.getId()));
            }
        }
        if (qFilter == null) {
            return;
        }
        DynamicObjectCollection data = QueryServiceHelper.query("eb_periodvariable", "name, number, grouptype, dimension", new QFilter[]{qFilter});
        // When nothing matches, the entry stays empty while the tab stays visible.
        if (data.isEmpty()) {
            return;
        }
        // Saved values are read only on the initial load; a newly chosen template starts with
        // blank variables.
        List<AnalysisCanvasVar> varList = isLoadData ? AnalysisCanvasVarService.getInstance().query(IDUtils.toLong(this.getPageCache().get("canvasId")),
                IDUtils.toLong(JSON.parseObject(this.getPageCache().get("customItem"), CustomItem.class).getId())) : Collections.emptyList();
        // All rows are created first and then filled by index. The AtomicInteger gives the lambda
        // a counter it can change.
        this.getModel().batchCreateNewEntryRow(VARIABLE_ENTRY_ENTITY, data.size());
        AtomicInteger row = new AtomicInteger(0);
        data.forEach(dataRow -> {
            int i = row.getAndIncrement();
            Dimension varDimension = modelCache.getDimension(Long.valueOf(dataRow.getLong("dimension")));
            this.getModel().setValue("variablename", dataRow.getString("name"), i);
            this.getModel().setValue("variablenumber", dataRow.getString("number"), i);
            this.getModel().setValue("name", varDimension.getName(), i);
            this.getModel().setValue("number", varDimension.getNumber(), i);
            this.getModel().setValue("variabletype", dataRow.getString("grouptype"), i);
            // A saved value matches on dimension number and variable number, and the first match
            // wins. Its JSON and its "name" entry refill the row.
            Optional<AnalysisCanvasVar> var = varList.stream().filter(v -> v.getDimension().equals(varDimension.getNumber()) &&
                    v.getVariable().equals(dataRow.getString("number"))).findFirst();
            var.ifPresent(analysisCanvasVar -> {
                this.getModel().setValue("variablejson", analysisCanvasVar.getVariableJson(), i);
                Map<String, Object> valueMap = SerializationUtils.fromJsonString(analysisCanvasVar.getVariableJson(), Map.class);
                String name = valueMap.get("name").toString();
                this.getModel().setValue(VARIABLE, name, i);
            });
        });
    }


    /**
     * 打开变量设置成员的弹窗
     */
    private void showMemberSelect(String dimNumber) {
        int rowIndex = getModel().getEntryCurrentRowIndex(VARIABLE_ENTRY_ENTITY);
        DynamicObject row = getModel().getEntryRowEntity(VARIABLE_ENTRY_ENTITY, rowIndex);
        Long modelId = this.getModelId();
        Long dataSetId = IDUtils.toLong(this.getPageCache().get("dataset"));
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Long bizModelId = modelCache.getBusModelByDataSet(dataSetId);
        // 设置f7基本参数
        MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());

        String type = row.getString("variabletype");
        List<QFilter> filters = new ArrayList<>(16);
        if ("2".equals(type)) {
            f7Param.setCanSelectRoot(false);
            filters.add(new QFilter("level", "<=", 2));
        }
        // 回填已设置的成员和视图
        String memberJson = (String) getModel().getValue("variablejson");
        // viewId stays 0 unless saved JSON exists. When it does, its id preselects the member and
        // its view reopens the same view.
        Long viewId = 0L;
        if (StringUtils.isNotEmpty(memberJson)) {
            Map<String, Object> memberInfoMap = SerializationUtils.fromJsonString(memberJson, Map.class);
            if (memberInfoMap != null) {
                // 成员id
                Long memberId = (Long) memberInfoMap.get("id");
                if (IDUtils.isNotNull(memberId)) {
                    f7Param.setSelectId(memberId);
                }
                viewId = IDUtils.toLong(memberInfoMap.get("view"));
            }
        }
        // 科目按数据集过滤
        if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
            filters.add(new QFilter("dataset", "=", dataSetId));
        }

        f7Param.setBusModelId(bizModelId);
        f7Param.setViewId(viewId);
        f7Param.setMultiSelect(true);
        f7Param.setEnableView(true);
        f7Param.addCustomCommFilter(filters);
        // 打开弹框
        NewF7Utils.openF7(this.getView(), f7Param, new CloseCallBack(this, SELECT_VARIABLE_CLOSE_CALLBACK));
    }

    /**
     * 打开下拉项配置项
     */
    private void openDropdownConfig(String dimNumber, String relateId) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("eb_analysiscanvas_select");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, "dropdownConfigCloseCallback"));
        // 设置自定义参数
        fsp.setCustomParam("name", JSON.parseObject(getPageCache().get("customItem"), CustomItem.class).getName());
        fsp.setCustomParam("canvasId", getPageCache().get("canvasId"));
        fsp.setCustomParam("dataset", getPageCache().get("dataset"));
        fsp.setCustomParam("model", this.getModelId());
        fsp.setCustomParam("dimNumber", dimNumber);
        fsp.setCustomParam("relateId", relateId);
        this.getView().showForm(fsp);
    }


    /**
     * 构建报表模型
     */
    private ReportModel buildReportModel() {
        Object template = this.getModel().getValue("template");
        if (template == null) {
            throw new KDBizException(ResManager.loadKDString("请选择模板。", "AnalysisCanvasReportConfigPlugin_1", "epm-eb-formplugin", new Object[0]));
        }
        String templateId = ((DynamicObject) template).getString("id");

        // 变量设置
        DynamicObjectCollection varData = this.getModel().getEntryEntity(VARIABLE_ENTRY_ENTITY);
        // An empty variable entry passes this check.
        if (varData.stream().anyMatch(v -> StringUtils.isEmpty(v.getString("variablejson")))) {
            throw new KDBizException(ResManager.loadKDString("请对所有变量进行赋值。", "AnalysisCanvasReportConfigPlugin_4", "epm-eb-formplugin", new Object[0]));
        }
        AnalysisCanvasVarService.getInstance().save(IDUtils.toLong(getPageCache().get("canvasId")),
                IDUtils.toLong(JSON.parseObject(this.getPageCache().get("customItem"), CustomItem.class).getId()), varData);

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
        String datasetId = getPageCache().get("dataset");
        String canvasId = this.getPageCache().get("canvasId");
        String boxId = this.getPageCache().get("usedBoxId");
        // 其它维度
        JSONObject dimensionViews = AnalysisCanvasPluginHelper.getDimensionView("dimension_view", this.getView());
        List<DimensionModel> dimModels = AnalysisCanvasPluginHelper.buildDimensionModel(this.getView(), modelCache, dimensionViews, datasetId, AnalysisCanvasEnum.report);

        // 组装模型数据
        ReportModel reportModel = new ReportModel();
        reportModel.setModel(String.valueOf(this.getModelId()));
        reportModel.setDataset(datasetId);
        reportModel.setDims(dimModels);
        // 模板
        reportModel.setTempId(templateId);
        // add and edit are both false on the returned model.
        reportModel.setAdd(false);
        reportModel.setEdit(false);
        // 维度视图
        reportModel.setDimensionViews(dimensionViews);

        // 获取画布区块的分析数据集
        AnalysisCubeService.getInstance().getAnalysisDataset(IDUtils.toLong(canvasId), IDUtils.toLong(boxId), IDUtils.toLong(datasetId));

        return reportModel;
    }

    /**
     * 打开维度选择框
     *
     * @param dimNumber    维度编码
     * @param callback     选中之后的回调标识
     * @param singleSelect 是否设置单选
     */
    private void openDimSelect(String dimNumber, String callback, boolean singleSelect) {
        Long modelId = this.getModelId();
        Long dataSetId = IDUtils.toLong(this.getPageCache().get("dataset"));
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Long bizModelId = modelCache.getBusModelByDataSet(dataSetId);

        // 其它维度
        List<QFilter> qFilters = new ArrayList<>(16);
        qFilters.add(new QFilter("model", "=", modelId));
        if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
            qFilters.add(new QFilter("dataset", "=", dataSetId));
        } else if (SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
            // 指标维度过滤，限制为货币、非货币和比率
            qFilters.add(new QFilter("datatype", "in", Lists.newArrayList(
                    MetricDataTypeEnum.CURRENCY.getIndex(), MetricDataTypeEnum.NONMONETARY.getIndex(), MetricDataTypeEnum.RATE.getIndex())));
        }

        // 设置维度视图信息
        long viewId = AnalysisCanvasPluginHelper.getViewId(modelId, dataSetId, dimNumber, "dimension_view", this.getView());
        // 回填已选择信息
        String selectItemStr = this.getPageCache().get(dimNumber + "_select");

        // 单选打开成员F7，多选打开自定义范围F7
        if (singleSelect) {
            AnalysisCanvasPluginHelper.openNewF7(modelId, dataSetId, dimNumber, viewId, callback, qFilters, selectItemStr, this.getView(), this);
        } else {
            AnalysisCanvasPluginHelper.openCustomF7Range(modelId, bizModelId, dataSetId, dimNumber, viewId, callback, qFilters, selectItemStr, this.getView(), this);
        }
    }

    /**
     * Dispatches on action id; each id is set by the method that opened the matching form or
     * picker.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if ("reportMemberCloseCallback".equals(actionId)) {
            // 其它维度回调
            this.cacheSelectedDim(actionId, evt);
        }
        if ("dropdownConfigCloseCallback".equals(actionId)) {
            AnalysisCanvasPluginHelper.setSelectedDim(evt, this.getView(), AnalysisCanvasEnum.report);
        }
        if (SELECT_VARIABLE_CLOSE_CALLBACK.equals(actionId)) {
            this.setSelectVariable(evt);
        }
    }

    /**
     * 缓存选中的维度信息
     */
    private void cacheSelectedDim(String actionId, ClosedCallBackEvent evt) {
        if (evt.getReturnData() == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        List<TextEditSelectItem> list = new ArrayList<>();
        AnalysisCanvasPluginHelper.buildSelectF7ReturnValue(sb, list, evt, "dimension_view", this.getView());
        String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(null, this.getView());
        // When the builder holds a comma after position 0, its last character is dropped, so
        // "A,B," becomes "A,B". Otherwise the member text is cleared.
        this.getModel().setValue("dimmember", sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "", AnalysisCanvasPluginHelper.getCurrEntryRow(this.getView()));
        // Cached as JSON so openDimSelect can pass the same items back to the picker.
        getPageCache().put(dimNumber + "_select", JSON.toJSONString(list));
    }

    /**
     * 设置变量值参数
     */
    private void setSelectVariable(ClosedCallBackEvent evt) {
        int rowIndex = getModel().getEntryCurrentRowIndex(VARIABLE_ENTRY_ENTITY);
        DynamicObject row = getModel().getEntryRowEntity(VARIABLE_ENTRY_ENTITY, rowIndex);
        String dimNumber = row.getString("number");

        ListSelectedRowCollection memberInfo = (ListSelectedRowCollection) evt.getReturnData();
        if (memberInfo == null) {
            return;
        }
        for (ListSelectedRow memberDetails : memberInfo) {
            DynamicObject dim = getModel().getEntryRowEntity(VARIABLE_ENTRY_ENTITY, rowIndex);
            if (dim == null || !dimNumber.equals(dim.getString("number"))) {
                break;
            }
            String groupType = dim.getString("variabletype");
            // For group type "2", members not at level 2 are skipped, and a skipped member does
            // not use up a row.
            if ("2".equals(groupType) && !"2".equals(memberDetails.getDataMap().get("level").toString())) {
                continue;
            }
            // Stores id, name, number and view, which showMemberSelect and initVariableEntryEntity
            // read back.
            Map<String, Object> memberInfoMap = new HashMap<>(16);
            memberInfoMap.put("id", memberDetails.getPrimaryKeyValue());
            memberInfoMap.put("name", memberDetails.getName());
            memberInfoMap.put("number", memberDetails.getNumber());
            memberInfoMap.put("view", memberDetails.getDataMap().get("viewid"));
            getModel().setValue(VARIABLE, memberDetails.getName(), rowIndex);
            String memberJson = SerializationUtils.toJsonString(memberInfoMap);
            getModel().setValue("variablejson", memberJson, rowIndex);
            rowIndex++;
        }
    }
}
