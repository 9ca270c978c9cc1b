/*
 * Backs a modal dialog that sets up an analysis-canvas slider parameter: a model, a dataset, one
 * parameter dimension with a list of members, each having a label and a start/end range, plus
 * member selections for the other dimensions. On creation it fills the form either with defaults
 * from the user's last selection or from a varModel JSON stored in the "customItem" custom
 * parameter. The page cache holds state shared across requests: "model", "dataset", "canvasId",
 * "usedBoxId", "customItem", "dimension_view", "vardim_select" and per-dimension "<dim>_select"
 * and "dimselect<dim>" entries. The F7 and dropdown dialogs report back through closedCallBack,
 * and btn_ok validates the form and returns the rebuilt VarModel to the parent.
 */
package kd.epm.eb.formplugin.analysiscanvas;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DimensionModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.VarModel;
import kd.epm.eb.business.analysiscanvas.model.VarRange;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.analysiscanvas.constant.AnalysisCanvasEnum;
import kd.epm.eb.formplugin.analysiscanvas.helper.AnalysisCanvasControlHelper;
import kd.epm.eb.formplugin.analysiscanvas.helper.AnalysisCanvasPluginHelper;
import kd.epm.eb.formplugin.analysiscanvas.helper.AnalysisCanvasRememberHelper;
import kd.epm.eb.formplugin.analysiscanvas.helper.AnalysisCanvasUserSelHelper;
import kd.epm.eb.formplugin.qinganalysis.model.TextEditSelectItem;
import kd.epm.eb.olap.analysiscanvas.service.AnalysisCubeService;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Handles field changes, button and field clicks, and F7 callbacks for the parameter dialog,
 * keeping entry rows and page-cache selections in step with the chosen model, dataset and
 * parameter dimension.
 */
public class AnalysisCanvasVarConfigPlugin extends AbstractBasePlugin implements BeforeF7SelectListener, ClickListener {

    /**
     * Field keys of the parameter-dimension combo and of the parameter entry (member number,
     * label, member name, range start and end) and the key of that entry itself.
     */
    private final static String VAR_DIM = "vardim",
            VAR_NUMBER = "varnumber",
            VAR_LABEL = "varlabel",
            VAR_NAME = "varname",
            VAR_START = "varstart",
            VAR_END = "varend",
            VAR_ENTRY = "varentryentity";

    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);
        // The customItem, canvasId and usedBoxId parameters are called with toString, so the
        // caller must pass all three; the ids are cached because later requests read them from the
        // page cache.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        this.getPageCache().put("customItem", customParams.get("customItem").toString());
        String canvasId = customParams.get("canvasId").toString();
        this.getPageCache().put("canvasId", canvasId);
        this.getPageCache().put("usedBoxId", customParams.get("usedBoxId").toString());
        this.setInitData(canvasId, customParams);
    }

    /**
     * 设置维度默认值或已存值
     */
    private void setInitData(String canvasId, Map<String, Object> customParams) {
        // A missing varModel or an item flagged as new by isAdd takes the defaults branch; any
        // other item restores its saved configuration.
        CustomItem customItem = JSON.parseObject(customParams.get("customItem").toString(), CustomItem.class);
        JSONObject varModelJson = customItem.getC().getJSONObject("varModel");
        // 参数配置为空 或 参数配置新增
        if (varModelJson == null || AnalysisCanvasControlHelper.isAdd(customItem)) {
            // Model and dataset come from the user's remembered selection; either may be null, and
            // the dimension setup runs only when a dataset is known.
            String modelId = AnalysisCanvasUserSelHelper.getModel(this.getView());
            String datasetId = AnalysisCanvasUserSelHelper.getDataset(this.getView(), IDUtils.toLong(canvasId), IDUtils.toLong(modelId));
            if (modelId != null) {
                this.getModel().setValue("model", modelId);
                this.getPageCache().put("model", modelId);
            }
            if (datasetId != null) {
                this.getModel().setValue("dataset", datasetId);
                // The dataset is cached before initVarDim, because initVarDim reads the dataset id
                // from the page cache to list its dimensions.
                this.getPageCache().put("dataset", datasetId);
                this.initVarDim();
                this.getModel().setValue("vardim", SysDimensionEnum.Account.getNumber());
                // Account is excluded from the ordinary dimension entry, since it is preselected
                // here as the parameter dimension.
                AnalysisCanvasUserSelHelper.initDimMemAndViewToPageCache(this.getView(), IDUtils.toLong(canvasId), this.getModelId(), IDUtils.toLong(datasetId),
                        AnalysisCanvasEnum.slider, Collections.singletonList(SysDimensionEnum.Account.getNumber()));
                AnalysisCanvasUserSelHelper.initDimEntryEntityData(this.getView(), IDUtils.toLong(canvasId), this.getModelId(), IDUtils.toLong(datasetId), AnalysisCanvasEnum.slider,
                        Collections.singletonList(SysDimensionEnum.Account.getNumber()));
            }
            return;
        }
        VarModel varModel = varModelJson.toJavaObject(VarModel.class);
        // Saved ids are strings in the VarModel and are converted to Long before being written to
        // both the model fields and the page cache.
        Long modelId = IDUtils.toLong(varModel.getModel()),
                dataSetId = IDUtils.toLong(varModel.getDataset());
        this.getPageCache().put("model", String.valueOf(modelId));
        this.getModel().setValue("model", modelId);
        this.getPageCache().put("dataset", String.valueOf(dataSetId));
        this.getModel().setValue("dataset", dataSetId);

        JSONObject dimensionViews = varModel.getDimensionViews();
        if (dimensionViews == null) {
            dimensionViews = new JSONObject();
        }
        // Saved dimension views are cached as JSON under "dimension_view", with an empty object
        // when none were stored, so later view lookups always find a JSON object.
        this.getPageCache().put("dimension_view", dimensionViews.toJSONString());

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
        // The parameter entry is emptied and the combo rebuilt for the restored dataset before
        // initVarData refills the rows.
        this.clearVarDim();
        this.initVarDim();
        this.initVarData(canvasId, varModel, dataSetId, modelCache, dimensionViews);
    }

    /**
     * Rebuilds the parameter entry from saved ranges, then loads the remaining dimensions' member
     * selections and views into the page cache and the dimension entry.
     */
    private void initVarData(String canvasId, VarModel varModel, Long dataSetId, IModelCacheHelper modelCache, JSONObject dimensionViews) {
        List<Dimension> dimensionList = modelCache.getDimensionList(dataSetId);
        String varDim = varModel.getVarDim();
        List<String> ignoreDimNumbers = new ArrayList<>(4);
        // The saved parameter dimension is restored only if the dataset still has it; otherwise
        // the ignore list stays empty and every dimension goes to the ordinary dimension entry.
        if (dimensionList.stream().anyMatch(dimension -> dimension.getNumber().equals(varDim))) {
            this.getModel().setValue("vardim", varDim);
            ignoreDimNumbers.add(varDim);
            // The member lookup uses the view id stored under the parameter dimension's number in
            // the saved dimension views.
            Long varDimViewId = IDUtils.toLong(dimensionViews.getString(varDim));
            List<VarRange> vars = varModel.getVars();
            List<TextEditSelectItem> varItemList = new ArrayList<>(vars.size());
            // One row is created per saved range up front, and rows are filled in order through
            // the varRow counter, so skipped members leave no gaps in the used rows.
            this.getModel().batchCreateNewEntryRow(VAR_ENTRY, vars.size());
            AtomicInteger varRow = new AtomicInteger(0);
            vars.forEach(var -> {
                String num = var.getNum();
                Member member = AnalysisCanvasPluginHelper.getMember(modelCache, varDim, varDimViewId, num);
                // A saved member that no longer resolves in the dimension or view is dropped
                // without error and does not consume a row.
                if (member == null) {
                    return;
                }
                int i = varRow.getAndIncrement();
                // Each restored member also becomes a select item with scope ONLY, and the list is
                // cached as "vardim_select" so the range F7 opens with these members preselected.
                TextEditSelectItem item = new TextEditSelectItem();
                item.setName(member.getName());
                item.setNumber(num);
                item.setScope(String.valueOf(RangeEnum.ONLY.getIndex()));
                varItemList.add(item);
                this.getModel().setValue(VAR_LABEL, var.getLabel(), i);
                this.getModel().setValue(VAR_NAME, member.getName(), i);
                this.getModel().setValue(VAR_NUMBER, num, i);
                this.getModel().setValue(VAR_START, var.getS(), i);
                this.getModel().setValue(VAR_END, var.getE(), i);
            });
            if (varItemList.isEmpty()) {
                this.getModel().deleteEntryData(VAR_ENTRY);
            } else {
                // Pre-created rows left unused by skipped members are removed from the end.
                for (int r = vars.size() - 1; r >= varItemList.size(); r--) {
                    this.getModel().deleteEntryRow(VAR_ENTRY, r);
                }
            }
            this.getPageCache().put("vardim_select", JSON.toJSONString(varItemList));
        }
        // Same view map as dimensionViews, read again from the VarModel with the same empty-object
        // fallback.
        JSONObject mainViews = varModel.getDimensionViews();
        if (mainViews == null) {
            mainViews = new JSONObject();
        }
        // The parameter dimension, if restored, is in ignoreDimNumbers, so it is left out of the
        // ordinary dimension selections.
        AnalysisCanvasUserSelHelper.putDimMemAndViewToPageCache(this.getView(), modelCache, IDUtils.toLong(canvasId), dataSetId,
                varModel.getDims(), mainViews, AnalysisCanvasEnum.slider, ignoreDimNumbers);
        AnalysisCanvasUserSelHelper.initDimEntryEntityData(this.getView(), IDUtils.toLong(canvasId), this.getModelId(), dataSetId, AnalysisCanvasEnum.slider, ignoreDimNumbers);
    }

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // dimmember and dimselect are entry fields whose clicks open the member F7 and the
        // dropdown configuration dialog respectively.
        this.addClickListeners("btn_ok", "btn_cancel", "btn_config", "dimmember", "dimselect");

        BasedataEdit model = this.getControl("model");
        model.addBeforeF7SelectListener(this);
        BasedataEdit dataSet = this.getControl("dataset");
        dataSet.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // F7 filtering for model and dataset is delegated to the shared canvas helper.
        AnalysisCanvasPluginHelper.beforeF7Select(evt, this.getView());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        // Dispatches on the changed property; every branch reads only the first entry of the
        // change set.
        String key = evt.getProperty().getName();

        if ("dataset".equals(key)) {
            DynamicObject newVal = (DynamicObject) evt.getChangeSet()[0].getNewValue();
            DynamicObject oldVal = (DynamicObject) evt.getChangeSet()[0].getOldValue();
            // Any dataset change drops the cached dimension views, since view ids belong to the
            // previous dataset's dimensions.
            AnalysisCanvasPluginHelper.clearDimViewInPageCache("dimension_view", this.getView());
            // A dataset can be switched but not cleared. Clearing it, or setting it for the first
            // time while a dataset is already cached, restores the cached dataset instead.
            if (newVal != null && (oldVal != null || this.getPageCache().get("dataset") == null)) {
                String dataSetId = newVal.getString("id");
                this.getPageCache().put("dataset", dataSetId);
                // 切换数据集之后 需清空维度配置
                AnalysisCanvasUserSelHelper.refreshUserSelByDataset(this.getView(), IDUtils.toLong(this.getPageCache().get("canvasId")), this.getModelId(), IDUtils.toLong(dataSetId));
                AnalysisCanvasUserSelHelper.initDimMemAndViewToPageCache(this.getView(), IDUtils.toLong(this.getPageCache().get("canvasId")), this.getModelId(), IDUtils.toLong(dataSetId),
                        AnalysisCanvasEnum.slider, Collections.singletonList(SysDimensionEnum.Account.getNumber()));
                this.initVarDim();
                // Setting vardim to null first makes the next assignment a real change: the null
                // is ignored by the vardim branch, then Account differs from null, so that branch
                // clears the parameter entry and reloads the dimension entry even if Account was
                // already selected.
                this.getModel().setValue("vardim", null);
                this.getModel().setValue("vardim", SysDimensionEnum.Account.getNumber());
            } else {
                this.getModel().setValue("dataset", this.getPageCache().get("dataset"));
            }
        }
        else if ("model".equals(key)) {
            DynamicObject newVal = (DynamicObject) evt.getChangeSet()[0].getNewValue();
            if (newVal != null) {
                // A new model caches its id and switches the dataset to the one remembered for
                // this canvas and model, which in turn runs the dataset branch.
                String modelId = newVal.getString("id");
                this.getPageCache().put("model", modelId);
                String datasetId = AnalysisCanvasRememberHelper.getDataset(this.getPageCache().get("canvasId"), modelId);
                this.getModel().setValue("dataset", datasetId);
            } else {
                // The model cannot be cleared; clearing it puts back the id from getModelId.
                this.getModel().setValue("model", String.valueOf(this.getModelId()));
            }
        }
        else if (VAR_DIM.equals(key)) {
            String newVal = (String) evt.getChangeSet()[0].getNewValue();
            String oldValue = (String) evt.getChangeSet()[0].getOldValue();
            // A null or unchanged value is ignored; this lets the null-then-Account reset in the
            // dataset branch work in two steps.
            if (newVal == null || newVal.equals(oldValue)) {
                return;
            }

            // Changing the parameter dimension discards its entry rows and cached selection, then
            // rebuilds the ordinary dimension entry without the new parameter dimension.
            this.clearVarDim();
            AnalysisCanvasUserSelHelper.initDimEntryEntityData(this.getView(), IDUtils.toLong(this.getPageCache().get("canvasId")), this.getModelId(), IDUtils.toLong(this.getPageCache().get("dataset")), AnalysisCanvasEnum.slider,
                    Collections.singletonList(newVal));
        }
        else if ("dimmember".equals(key)) {
            String newVal = (String) evt.getChangeSet()[0].getNewValue();
            int rowIndex = evt.getChangeSet()[0].getRowIndex();
            // Clearing a row's member text also drops that dimension's cached preselection, so the
            // next F7 opens empty.
            if (StringUtils.isBlank(newVal)) {
                String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(rowIndex, this.getView());
                this.getPageCache().remove(dimNumber + "_select");
            }
        }
        else if ("dimselect".equals(key)) {
            String newVal = (String) evt.getChangeSet()[0].getNewValue();
            int rowIndex = evt.getChangeSet()[0].getRowIndex();
            // While a dropdown configuration is set the member field is locked; clearing the
            // configuration removes its cached relate id and unlocks the field.
            if (StringUtils.isBlank(newVal)) {
                this.getPageCache().remove("dimselect" + AnalysisCanvasPluginHelper.getCurrEntryDim(rowIndex, this.getView()));
                this.getView().setEnable(true, rowIndex, "dimmember");
            } else {
                this.getView().setEnable(false, rowIndex, "dimmember");
            }
        }
        else if ("dimmemberismulti".equals(key)) {
            Boolean newVal = (Boolean) evt.getChangeSet()[0].getNewValue();
            Boolean oldVal = (Boolean) evt.getChangeSet()[0].getOldValue();
            // An unchanged value is skipped so that the clearing below runs only on a real switch
            // to single.
            if (newVal.equals(oldVal)) {
                return;
            }
            int rowIndex = evt.getChangeSet()[0].getRowIndex();
            // Switching a row to single selection disables the dropdown configuration and clears
            // both the member and dropdown values and their cache entries for that row's
            // dimension.
            if (!newVal) {
                this.getView().setEnable(false, rowIndex, "dimselect");
                this.getModel().setValue("dimselect", null, rowIndex);
                this.getModel().setValue("dimmember", null, rowIndex);
                String currEntryDim = AnalysisCanvasPluginHelper.getCurrEntryDim(rowIndex, this.getView());
                this.getPageCache().remove(currEntryDim  + "_select");
                this.getPageCache().remove("dimselect" + currEntryDim);
            }
            else {
                this.getView().setEnable(true, rowIndex, "dimselect");
            }
        }

    }

    @Override
    public Long getModelId() {
        // The model id is resolved through the shared helper rather than read from this form's
        // model field.
        return AnalysisCanvasPluginHelper.getModelId(this.getView());
    }

    /**
     * Empties the parameter entry and forgets its cached preselection; used when the parameter
     * dimension is restored or changed.
     */
    private void clearVarDim() {
        this.getModel().deleteEntryData(VAR_ENTRY);
        this.getPageCache().remove("vardim_select");
    }

    /**
     * 获取非度量维作为参数维度下拉项
     */
    private void initVarDim() {
        // Reads the dataset id from the page cache, so callers must cache "dataset" first.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
        List<Dimension> dimensionList = modelCache.getDimensionList(IDUtils.toLong(this.getPageCache().get("dataset")));
        ComboEdit comboEdit = this.getControl("vardim");
        List<ComboItem> data = new ArrayList<>();
        // Every dataset dimension except Metric becomes a combo item, keyed by dimension number
        // and shown by name.
        dimensionList.stream().filter(dimension -> !SysDimensionEnum.Metric.getNumber().equals(dimension.getNumber()))
                .forEach(dimension -> {
                    data.add(new ComboItem(new LocaleString(dimension.getName()), dimension.getNumber()));
                });
        comboEdit.setComboItems(data);
    }

    @Override
    public void click(EventObject evt) {
        Control ctrl = (Control) evt.getSource();
        String ctrlKey = ctrl.getKey();

        if ("btn_ok".equals(ctrlKey)) {
            Map<String, Object> returnMap = new HashMap<>();
            returnMap.put("event", "ok");
            // buildVarModel throws KDBizException on invalid input, in which case nothing is
            // returned and the dialog stays open.
            returnMap.put("data", this.buildVarModel());
            this.getView().returnDataToParent(returnMap);
            this.getView().close();
        }
        else if ("btn_cancel".equals(ctrlKey)) {
            Map<String, Object> returnMap = new HashMap<>();
            returnMap.put("event", "cancel");
            this.getView().returnDataToParent(returnMap);
            this.getView().close();
        }
        else if ("btn_config".equals(ctrlKey)) {

            // Model, dataset and parameter dimension are checked in that order, and the first
            // missing one aborts with its own message.
            Object model = this.getModel().getValue("model");
            if (model == null) {
                throw new KDBizException(ResManager.loadKDString("请选择体系。", "AnalysisCanvasVarConfigPlugin_7", "epm-eb-formplugin", new Object[0]));
            }
            // 校验数据集
            Object dataset = this.getModel().getValue("dataset");
            if (dataset == null) {
                throw new KDBizException(ResManager.loadKDString("请选择数据集。", "AnalysisCanvasVarConfigPlugin_8", "epm-eb-formplugin", new Object[0]));
            }
            // 校验维度
            Object varDim = this.getModel().getValue("vardim");
            if (varDim == null) {
                throw new KDBizException(ResManager.loadKDString("请选择维度。", "AnalysisCanvasVarConfigPlugin_9", "epm-eb-formplugin", new Object[0]));
            }
            String dimNumber = varDim.toString();
            // The parameter members are picked with the range-capable F7 (not single select),
            // defaulting to RangeEnum.ONLY, and come back through varRangeCloseCallback.
            this.openDimSelect(dimNumber, "varRangeCloseCallback", false, RangeEnum.ONLY);
        }
        else if ("dimmember".equals(ctrlKey)) {
            // Member selection for the current entry row opens a single-select F7 unless the row
            // is marked multi; rows without a dimension are ignored.
            String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(null, this.getView());
            if (StringUtils.isBlank(dimNumber)) {
                return;
            }
            boolean isMulti = AnalysisCanvasPluginHelper.getCurrEntryIsMulti(this.getView());
            this.openDimSelect(dimNumber, "varMemberCloseCallback", !isMulti, null);
        }
        else if ("dimselect".equals(ctrlKey)) {
            String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(null, this.getView());
            boolean isMulti = AnalysisCanvasPluginHelper.getCurrEntryIsMulti(this.getView());
            // The dropdown configuration opens only for multi-select rows and receives the relate
            // id cached from an earlier configuration of that dimension.
            if (!isMulti) {
                return;
            }
            String relateId = this.getPageCache().get("dimselect" + dimNumber);
            this.openDropdownConfig(dimNumber, relateId);
        }
    }

    private void openDropdownConfig(String dimNumber, String relateId) {
        // Opens the modal dropdown configuration form with the item name, canvas, dataset, model
        // and dimension; its result is applied by closedCallBack through
        // dropdownConfigCloseCallback.
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("eb_analysiscanvas_select");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, "dropdownConfigCloseCallback"));

        fsp.setCustomParam("name", JSON.parseObject(this.getPageCache().get("customItem"), CustomItem.class).getName());
        fsp.setCustomParam("canvasId", this.getPageCache().get("canvasId"));
        fsp.setCustomParam("dataset", this.getPageCache().get("dataset"));
        fsp.setCustomParam("model", this.getModelId());
        fsp.setCustomParam("dimNumber", dimNumber);
        fsp.setCustomParam("relateId", relateId);
        this.getView().showForm(fsp);
    }

    /**
     * 组装参数配置
     */
    private VarModel buildVarModel() {
        // Checks run in order: parameter dimension, non-empty entry, existing view ids, then each
        // row; the first failure throws KDBizException.
        Object varDim = this.getModel().getValue("vardim");
        if (varDim == null) {
            throw new KDBizException(ResManager.loadKDString("请选择参数维度。", "AnalysisCanvasVarConfigPlugin_1", "epm-eb-formplugin", new Object[0]));
        }

        DynamicObjectCollection varEntry = this.getModel().getEntryEntity(VAR_ENTRY);
        if (CollectionUtils.isEmpty(varEntry)) {
            throw new KDBizException(ResManager.loadKDString("请配置参数列表。", "AnalysisCanvasVarConfigPlugin_2", "epm-eb-formplugin", new Object[0]));
        }

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());

        String datasetId = this.getPageCache().get("dataset");
        String canvasId = this.getPageCache().get("canvasId");
        String boxId = this.getPageCache().get("usedBoxId");

        JSONObject dimensionViews = AnalysisCanvasPluginHelper.getDimensionView("dimension_view", this.getView());
        ModelHelper.checkViewIdExisted(dimensionViews);

        // Rows are validated in entry order and the first bad row stops the whole build.
        List<VarRange> varRanges = varEntry.stream().map(entry -> {
            String varLabel = entry.getString(VAR_LABEL),
                    varName = entry.getString(VAR_NAME),
                    varNumber = entry.getString(VAR_NUMBER);
            BigDecimal varStart = entry.getBigDecimal(VAR_START),
                    varEnd = entry.getBigDecimal(VAR_END);
            // A range must be strictly increasing: equal bounds and reversed bounds each have
            // their own message naming the member.
            if (varStart.compareTo(varEnd) == 0) {
                throw new KDBizException(ResManager.loadResFormat("成员取值范围[%1]的最小值不能等于最大值。", "AnalysisCanvasVarConfigPlugin_3", "epm-eb-formplugin", new Object[]{varName}));
            }
            if (varStart.compareTo(varEnd) > 0) {
                throw new KDBizException(ResManager.loadResFormat("成员取值范围[%1]的最小值不能大于最大值。", "AnalysisCanvasVarConfigPlugin_4", "epm-eb-formplugin", new Object[]{varName}));
            }
            if (StringUtils.isEmpty(varLabel)) {
                throw new KDBizException(ResManager.loadResFormat("请配置参数名称。", "AnalysisCanvasVarConfigPlugin_10", "epm-eb-formplugin", new Object[]{varName}));
            }

            // Verifies that the row's member still exists in the parameter dimension under the
            // view stored for that dimension in the current dataset.
            AnalysisCanvasPluginHelper.checkDimension(modelCache, IDUtils.toLong(datasetId), varDim.toString(), IDUtils.toLong(dimensionViews.getString(varDim.toString())), varNumber);

            VarRange varRange = new VarRange();
            varRange.setLabel(varLabel);
            varRange.setName(varName);
            varRange.setNum(varNumber);

            // Bounds are stored as longs rounded toward positive infinity, for example 2.3 becomes
            // 3 and -2.3 becomes -2.
            varRange.setS(varStart.setScale(0, RoundingMode.CEILING).longValue());
            varRange.setE(varEnd.setScale(0, RoundingMode.CEILING).longValue());
            return varRange;
        }).collect(Collectors.toList());

        // 构建维度
        List<DimensionModel> dimModels =
                AnalysisCanvasPluginHelper.buildDimensionModel(this.getView(), modelCache, dimensionViews, datasetId, AnalysisCanvasEnum.slider);

        VarModel varModel = new VarModel();
        varModel.setModel(String.valueOf(this.getModelId()));
        varModel.setDataset(datasetId);
        varModel.setVarDim(varDim.toString());
        varModel.setVars(varRanges);
        varModel.setDims(dimModels);
        // The returned model is marked neither new nor edited, so a later open of this item takes
        // the restore branch of setInitData.
        varModel.setAdd(false);
        varModel.setEdit(false);
        varModel.setDimensionViews(dimensionViews);

        AnalysisCubeService.getInstance().getAnalysisDataset(IDUtils.toLong(canvasId), IDUtils.toLong(boxId), IDUtils.toLong(datasetId));
        return varModel;
    }

    /**
     * Opens a member F7 for one dimension, always filtered by model, with extra filters for
     * Account and Metric and preselection taken from the page cache.
     */
    private void openDimSelect(String dimNumber, String callback, boolean singleSelect, RangeEnum defaultRange) {
        Long modelId = this.getModelId();
        Long dataSetId = IDUtils.toLong(this.getPageCache().get("dataset"));
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // The business model is looked up from the dataset; only the range F7 receives it.
        Long bizModelId = modelCache.getBusModelByDataSet(dataSetId);
        List<QFilter> qFilters = new ArrayList<>(16);
        qFilters.add(new QFilter("model", "=", modelId));
        // Account members are limited to the current dataset; Metric members are limited to
        // currency, non-monetary and rate data types.
        if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
            qFilters.add(new QFilter("dataset", "=", dataSetId));
        }
        else if (SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
            qFilters.add(new QFilter("datatype", "in", Lists.newArrayList(MetricDataTypeEnum.CURRENCY.getIndex(), MetricDataTypeEnum.NONMONETARY.getIndex(), MetricDataTypeEnum.RATE.getIndex())));
        }
        long viewId = AnalysisCanvasPluginHelper.getViewId(modelId, dataSetId, dimNumber, "dimension_view", this.getView());

        // 预选值取值，以[参数维度]或[维度成员选择]编号拼接
        String selectKey = "varRangeCloseCallback".equals(callback) ? "vardim" : dimNumber;
        String selectItemStr = this.getPageCache().get(selectKey + "_select");

        if (singleSelect) {
            AnalysisCanvasPluginHelper.openNewF7(modelId, dataSetId, dimNumber, viewId, callback, qFilters, selectItemStr, this.getView(), this);
        }
        else {
            // The boolean after defaultRange is true only for the parameter range F7.
            AnalysisCanvasPluginHelper.openCustomF7Range(modelId, bizModelId, dataSetId, dimNumber, viewId, callback, qFilters, selectItemStr,
                    this.getView(), this, defaultRange, "varRangeCloseCallback".equals(callback), true);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();

        // Range and member results are cached; any action id starting with varMemberCloseCallback
        // is treated as a member result.
        if ("varRangeCloseCallback".equals(actionId) || actionId.startsWith("varMemberCloseCallback")) {
            this.cacheSelectedDim(actionId, evt);
        }
        if ("dropdownConfigCloseCallback".equals(actionId)) {
            // The dropdown configuration result is applied through the shared helper for the
            // slider item type.
            AnalysisCanvasPluginHelper.setSelectedDim(evt, this.getView(), AnalysisCanvasEnum.slider);
        }
    }

    private void cacheSelectedDim(String actionId, ClosedCallBackEvent evt) {
        // No return data means the F7 was closed without a choice, and current rows and caches are
        // kept.
        if (evt.getReturnData() == null) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        List<TextEditSelectItem> list = new ArrayList<>();
        // The helper fills sb with the chosen members' text and list with select items, reading
        // views from "dimension_view".
        AnalysisCanvasPluginHelper.buildSelectF7ReturnValue(sb, list, evt, "dimension_view", this.getView());

        if ("varRangeCloseCallback".equals(actionId)) {
            // A range result rebuilds the parameter entry and replaces the cached preselection for
            // the next open.
            this.initVarEntry(list);
            this.getPageCache().put("vardim_select", JSON.toJSONString(list));
        }
        else {
            String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(null, this.getView());
            // The member text is written to the current row with its last character removed when
            // it contains a comma after position 0, so "A,B," becomes "A,B"; otherwise the field
            // is set to an empty string.
            this.getModel().setValue("dimmember", sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "", AnalysisCanvasPluginHelper.getCurrEntryRow(this.getView()));
            this.getPageCache().put(dimNumber + "_select", JSON.toJSONString(list));
        }
    }

    /**
     * 按所选成员重建参数分录，已有成员保留原配置
     */
    private void initVarEntry(List<TextEditSelectItem> list) {
        // An empty selection returns early, leaving the existing rows untouched.
        if (CollectionUtils.isEmpty(list)) return;

        // The current rows are fetched before the entry is cleared, and each new row looks for its
        // earlier row by member number.
        DynamicObjectCollection currEntry = this.getModel().getEntryEntity(VAR_ENTRY);
        this.getModel().deleteEntryData(VAR_ENTRY);
        // Rows follow the order of the selected items, one row per item, filled through the row
        // counter.
        this.getModel().batchCreateNewEntryRow(VAR_ENTRY, list.size());
        AtomicInteger row = new AtomicInteger(0);
        list.forEach(item -> {
            String varNumber = item.getNumber();
            DynamicObject currRowObj = null;
            // Only the first row with the same number is used; a number selected twice yields two
            // rows.
            Optional<DynamicObject> optional = currEntry.stream().filter(obj -> varNumber.equals(obj.getString(VAR_NUMBER))).findFirst();
            if (optional.isPresent()) {
                currRowObj = optional.get();
            }
            int i = row.getAndIncrement();
            this.getModel().setValue(VAR_NUMBER, varNumber, i);
            this.getModel().setValue(VAR_NAME, item.getName(), i);

            // 如果原数据有已配置的，则保留
            if (currRowObj != null) {
                this.getModel().setValue(VAR_LABEL, currRowObj.getString(VAR_LABEL), i);
                // A matched member keeps its label and range; a new member gets its name as label
                // and no range, so buildVarModel's range checks apply to it before saving.
                this.getModel().setValue(VAR_START, currRowObj.getLong(VAR_START), i);
                this.getModel().setValue(VAR_END, currRowObj.getLong(VAR_END), i);
            }
            else {
                this.getModel().setValue(VAR_LABEL, item.getName(), i);
            }
        });
    }
}
