/*
 * Edits the split (reference line) settings of an analysis canvas chart in a dialog and hands the
 * result back to the opening view. On open it parses a JSON SplitModel, a canvas id and a chart
 * type from the show parameters, fills the model and dataset fields, builds the dimension combo
 * and fills the dimension-member table. Editing the model picks a new dataset, and editing the
 * dataset rebuilds the dimension list and defaults the dimension to Account. F7 pickers store
 * their selections as JSON in the page cache under "<key>_select". On OK those cached selections
 * and the dimension views are assembled into a new SplitModel for the parent. The page cache keeps
 * canvasId, model and dataset as strings so that later events can read them back.
 */
package kd.epm.eb.formplugin.analysiscanvas;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.analysiscanvas.model.DimensionModel;
import kd.epm.eb.business.analysiscanvas.model.MemberModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.SplitModel;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.analysiscanvas.constant.AnalysisCanvasEnum;
import kd.epm.eb.formplugin.analysiscanvas.helper.AnalysisCanvasPluginHelper;
import kd.epm.eb.formplugin.analysiscanvas.helper.AnalysisCanvasUserSelHelper;
import kd.epm.eb.formplugin.qinganalysis.model.TextEditSelectItem;

import org.apache.commons.lang3.StringUtils;

public class AnalysisCanvasSplitConfigPlugin extends AbstractBasePlugin implements BeforeF7SelectListener, ClickListener {

    /**
     * Key of the combo that holds the chosen split dimension number.
     */
    private static final String DIM = "dim";
    /**
     * Key of the text field that shows the chosen member; also the prefix of the "member_select"
     * page cache entry that holds the picker result as JSON.
     */
    private static final String MEMBER = "member";
    /**
     * Action id of the member picker, so that closedCallBack can tell it apart from the entry-row
     * pickers.
     */
    private static final String CLOSE_CALLBACK_SPLIT_DIM_MEMBER = "closeCallbackSplitDimMember";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Expects the "splitModel" custom parameter to be a JSON string of a SplitModel.
        SplitModel splitModel = JSONObject.parseObject((String) this.getView().getFormShowParameter().getCustomParam("splitModel"), SplitModel.class);
        String canvasId = (String) this.getView().getFormShowParameter().getCustomParam("canvasId");
        // Cached because propertyChanged and buildSplitModel run in later requests and read the
        // canvas id back from the page cache.
        this.getPageCache().put("canvasId", canvasId);

        String chartType = (String) this.getView().getFormShowParameter().getCustomParam("chartType");
        // Only "gauge" keeps the default captions; any other value, null included, relabels both
        // fields as reference-line dimension and member.
        if (!"gauge".equals(chartType)) {
            //非仪表盘图表调整label为参考线
            ComboEdit dim = (ComboEdit) this.getControl(DIM);
            dim.setCaption(new LocaleString(ResManager.loadKDString("参考线维度", "AnalysisCanvasSplitConfigPlugin_0", "epm-eb-formplugin", new Object[0])));
            TextEdit member = (TextEdit) this.getControl(MEMBER);
            member.setCaption(new LocaleString(ResManager.loadKDString("参考线成员", "AnalysisCanvasSplitConfigPlugin_1", "epm-eb-formplugin", new Object[0])));
        }

        setInitData(canvasId, splitModel);
    }

    private void setInitData(String canvasId, SplitModel splitModel) {
        // 模型
        Long modelId = IDUtils.toLong(splitModel.getModel());

        // 账页
        Long dataSetId = IDUtils.toLong(splitModel.getDataset());
        // Both ids are written to the page cache before initSpitDim runs, because initSpitDim and
        // openDimSelect read the dataset from the cache, not from the field.
        this.getPageCache().put("model", String.valueOf(modelId));
        this.getModel().setValue("model", modelId);
        this.getPageCache().put("dataset", String.valueOf(dataSetId));
        this.getModel().setValue("dataset", dataSetId);

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

        // Clearing comes first so that a member selection left over in the cache cannot outlive a
        // rebuilt dimension list.
        clearSplitDim();
        initSpitDim();

        // 维度成员
        initSplitData(canvasId, splitModel, dataSetId, modelCache);
    }

    /**
     * 初始化维度成员数据
     */
    private void initSplitData(String canvasId, SplitModel splitModel, Long dataSetId, IModelCacheHelper modelCache) {
        // Dimensions of the current dataset, used to resolve the saved dimension and member into
        // the form fields.
        List<Dimension> dimensionList = modelCache.getDimensionList(dataSetId);
        JSONObject dimensionViews = splitModel.getDimensionViews();
        if (dimensionViews == null) {
            dimensionViews = new JSONObject();
        }
        // Shared list passed to initSingleMembers and then, as the same object, to the cache and
        // table builders.
        List<String> ignoreDimNumbers = new ArrayList<>(4);
        //分割指标，指标维，及指标值
        if (splitModel.getDim() != null && splitModel.getMember() != null) {
            // Restores the saved dimension and member only when both are present; otherwise the
            // fields stay empty.
            AnalysisCanvasUserSelHelper.initSingleMembers(this.getView(), modelCache, dimensionList, dimensionViews, splitModel.getDim(),
                    splitModel.getMember().getNum(), ignoreDimNumbers, DIM, MEMBER, AnalysisCanvasEnum.split);
        }
        // 维度成员写入缓存
        AnalysisCanvasUserSelHelper.putDimMemAndViewToPageCache(this.getView(), modelCache,
                IDUtils.toLong(canvasId), dataSetId, splitModel.getDims(), dimensionViews, AnalysisCanvasEnum.split, ignoreDimNumbers);

        // 维度成员表格
        AnalysisCanvasUserSelHelper.initDimEntryEntityData(this.getView(), IDUtils.toLong(canvasId),
                getModelId(), dataSetId, AnalysisCanvasEnum.split, ignoreDimNumbers);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The member text field and the "dimmember" entry cell are registered for clicks so that
        // clicking them opens a member picker.
        this.addClickListeners("btn_ok", "btn_cancel", MEMBER, "dimmember", "dimselect");
        // Filtering of the model and dataset F7 lists is delegated to the shared canvas helper.
        BasedataEdit model = this.getControl("model");
        model.addBeforeF7SelectListener(this);
        BasedataEdit dataSet = this.getControl("dataset");
        dataSet.addBeforeF7SelectListener(this);

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        AnalysisCanvasPluginHelper.beforeF7Select(e, this.getView());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if ("dataset".equals(key)) {
            DynamicObject newVal = (DynamicObject) e.getChangeSet()[0].getNewValue();
            DynamicObject oldVal = (DynamicObject) e.getChangeSet()[0].getOldValue();
            // Cached dimension views belong to the old dataset, so they are dropped on every
            // dataset change.
            AnalysisCanvasPluginHelper.clearDimViewInPageCache("dimension_view", this.getView());
            // A real switch needs both values. If either is null, for example when the user clears
            // the field, the cached dataset id is written back, so the field never stays empty.
            if (newVal != null && oldVal != null) {
                String dataSetId = newVal.getString("id");
                getPageCache().put("dataset", dataSetId);

                //账页修改，则指标维度跟着修改
                AnalysisCanvasUserSelHelper.refreshUserSelByDataset(this.getView(),
                        IDUtils.toLong(getPageCache().get("canvasId")), getModelId(), IDUtils.toLong(dataSetId));
                // Account is passed in the same argument slot where initSplitData passes
                // ignoreDimNumbers, matching the Account default set below.
                AnalysisCanvasUserSelHelper.initDimMemAndViewToPageCache(this.getView(),
                        IDUtils.toLong(getPageCache().get("canvasId")),
                        getModelId(), IDUtils.toLong(dataSetId), AnalysisCanvasEnum.split,
                        Collections.singletonList(SysDimensionEnum.Account.getNumber()));

                clearSplitDim();
                initSpitDim();

                // Setting null first makes the next line a real change even when DIM already held
                // Account. The null step returns early in the DIM branch, then null to Account
                // passes the equality check and rebuilds the entry table.
                this.getModel().setValue(DIM, null);

                //默认指标为科目
                this.getModel().setValue(DIM, SysDimensionEnum.Account.getNumber());


            } else {
                // Restores the cached dataset id.
                this.getModel().setValue("dataset", getPageCache().get("dataset"));
            }
        } else if ("model".equals(key)) {
            DynamicObject newVal = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (newVal != null) {
                String modelId = newVal.getString("id");
                getPageCache().put("model", modelId);

                //修改模型，则修改账页
                String datasetId = AnalysisCanvasUserSelHelper.getDataset(this.getView(),
                        IDUtils.toLong(getPageCache().get("canvasId")), IDUtils.toLong(modelId));
                // Setting the dataset fires the dataset branch above, which rebuilds the
                // dimensions for the new model.
                this.getModel().setValue("dataset", datasetId);

            } else {
                // Clearing the model is undone by writing back the id that getModelId reads from
                // the view.
                this.getModel().setValue("model", String.valueOf(getModelId()));
            }
        } else if (DIM.equals(key)) {
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            String oldValue = (String) e.getChangeSet()[0].getOldValue();
            // Ignores null and unchanged values. This also lets the null step in the dataset
            // branch pass through without clearing anything.
            if (newVal == null || newVal.equals(oldValue)) {
                return;
            }
            // A member chosen for the previous dimension is no longer valid, so the field and its
            // cached selection are cleared.
            clearSplitDim();
            //只初始化用户自定义的维度，其他维度写死
            AnalysisCanvasUserSelHelper.initDimEntryEntityData(this.getView(),
                    IDUtils.toLong(getPageCache().get("canvasId")), getModelId(),
                    IDUtils.toLong(getPageCache().get("dataset")), AnalysisCanvasEnum.split,
                    Collections.singletonList(newVal));
        } else if ("dimmember".equals(key)) {
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            int rowIndex = (int) e.getChangeSet()[0].getRowIndex();
            //如果输入框内容清空
            if (StringUtils.isBlank(newVal)) {
                String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(rowIndex, this.getView());
                //如果编辑框内容被清空，那么清除维度成员缓存数据
                this.getPageCache().remove(dimNumber + "_select");
            }
        }
    }

    @Override
    public Long getModelId() {
        return AnalysisCanvasPluginHelper.getModelId(this.getView());
    }

    @Override
    public void click(EventObject evt) {
        Control ctrl = (Control) evt.getSource();
        String ctrlKey = ctrl.getKey();
        // buildSplitModel throws KDBizException when validation fails, so the dialog stays open
        // and nothing is returned.
        if ("btn_ok".equals(ctrlKey)) {
            Map<String, Object> returnMap = new HashMap<>();
            returnMap.put("event", "ok");
            returnMap.put("data", buildSplitModel());
            this.getView().returnDataToParent(returnMap);
            this.getView().close();
        } else if ("btn_cancel".equals(ctrlKey)) {
            Map<String, Object> returnMap = new HashMap<>();
            returnMap.put("event", "cancel");
            this.getView().returnDataToParent(returnMap);
            this.getView().close();
        } else if (MEMBER.equals(ctrlKey)) {
            // The member picker needs a dimension to browse, so a missing dimension stops the
            // click with a message.
            Object bizDim = this.getModel().getValue(DIM);
            if (bizDim == null) {
                throw new KDBizException(ResManager.loadKDString("请选择指标维度。", "AnalysisCanvasDupontConfigPlugin_2", "epm-eb-formplugin", new Object[0]));
            }
            String dimNumber = bizDim.toString();
            openDimSelect(dimNumber, CLOSE_CALLBACK_SPLIT_DIM_MEMBER, true);
        } else if ("dimmember".equals(ctrlKey)) {
            // Dimension of the currently focused entry row. A blank value means no usable row, and
            // nothing opens.
            String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(null, this.getView());
            if (StringUtils.isBlank(dimNumber)) {
                return;
            }
            // closedCallBack matches this action id by prefix.
            openDimSelect(dimNumber, "varMemberCloseCallback", true);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // Any other action id is left to the base class.
        if (CLOSE_CALLBACK_SPLIT_DIM_MEMBER.equals(actionId) || actionId.startsWith("varMemberCloseCallback")) {
            cacheSelectedDim(actionId, evt);
        }
    }

    /**
     * Fills the combo with every dimension of the cached dataset except Metric. The dataset must
     * already be in the page cache.
     */
    private void initSpitDim() {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
        List<Dimension> dimensionList = modelCache.getDimensionList(IDUtils.toLong(getPageCache().get("dataset")));
        ComboEdit comboEdit = this.getControl(DIM);
        List<ComboItem> data = new ArrayList<>();
        dimensionList.stream().filter(dimension -> !SysDimensionEnum.Metric.getNumber().equals(dimension.getNumber()))
                .forEach(dimension -> data.add(new ComboItem(new LocaleString(dimension.getName()), dimension.getNumber())));
        comboEdit.setComboItems(data);

    }

    /**
     * Empties the member field and removes its cached picker result together, so the two cannot
     * disagree.
     */
    private void clearSplitDim() {
        this.getModel().setValue(MEMBER, null);
        this.getPageCache().remove(MEMBER + "_select");
    }

    /**
     * Validates the dimension and member, checks that the dimension views are complete, builds the
     * dimension models from the entry table, and takes the member from the cached picker result.
     */
    private SplitModel buildSplitModel() {
        Object indicatorDim = this.getModel().getValue(DIM);
        if (indicatorDim == null) {
            throw new KDBizException(ResManager.loadKDString("请选择指标维度。", "AnalysisCanvasDupontConfigPlugin_2", "epm-eb-formplugin", new Object[0]));
        }
        Object indexDimMember = this.getModel().getValue(MEMBER);
        if (indexDimMember == null || StringUtils.isBlank(String.valueOf(indexDimMember))) {
            throw new KDBizException(ResManager.loadKDString("请选择指标成员。", "AnalysisCanvasDupontConfigPlugin_1", "epm-eb-formplugin", new Object[0]));
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
        String datasetId = getPageCache().get("dataset");
        JSONObject dimensionViews = AnalysisCanvasPluginHelper.getDimensionView("dimension_view", this.getView());
        //必填校验
        ModelHelper.checkViewIdExisted(dimensionViews);
        List<DimensionModel> dimModels = AnalysisCanvasPluginHelper.buildDimensionModel(this.getView(), modelCache,
                dimensionViews, datasetId, AnalysisCanvasEnum.split);

        // 参考线
        String indexDim = getPageCache().get(MEMBER + "_select");
        // Only the first item is used, because every picker call in this class asks for single
        // selection. The scope is stored as a string and parsed to an int.
        List<TextEditSelectItem> indexItemList = JSON.parseArray(indexDim, TextEditSelectItem.class);
        MemberModel member = new MemberModel();
        member.setNum(indexItemList.get(0).getNumber());
        member.setScope(Integer.parseInt(indexItemList.get(0).getScope()));

        SplitModel splitModel = new SplitModel();
        // The model id comes from the view, and the dataset id is the cached string.
        splitModel.setModel(getModelId().toString());
        splitModel.setDataset(datasetId);
        splitModel.setDimensionViews(dimensionViews);
        splitModel.setDim(indicatorDim.toString());
        splitModel.setMember(member);
        splitModel.setDims(dimModels);
        return splitModel;
    }

    /**
     * 维度成员选择
     *
     * @param dimNumber    维度
     * @param callback         关闭回调 ActionId
     * @param singleSelect 是否单选
     */
    private void openDimSelect(String dimNumber, String callback, boolean singleSelect) {
        // Builds the picker filters from the dimension: every picker is limited to the model,
        // Account is also limited to the dataset, and Metric is also limited to the currency,
        // non-monetary and rate data types.
        Long modelId = getModelId();
        Long dataSetId = IDUtils.toLong(getPageCache().get("dataset"));
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Long bizModelId = modelCache.getBusModelByDataSet(dataSetId);

        List<QFilter> qFilters = new ArrayList<>(16);
        qFilters.add(new QFilter("model", "=", modelId));
        if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
            qFilters.add(new QFilter("dataset", "=", dataSetId));
        } else if (SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
            //指标维度只取货币、非货币、比率类型
            qFilters.add(new QFilter("datatype", "in", Lists.newArrayList(
                    MetricDataTypeEnum.CURRENCY.getIndex(),
                    MetricDataTypeEnum.NONMONETARY.getIndex(),
                    MetricDataTypeEnum.RATE.getIndex())));
        }
        // View id of the dimension, taken from the cached dimension views, so the picker shows the
        // members of the view in use.
        long viewId = AnalysisCanvasPluginHelper.getViewId(modelId, dataSetId, dimNumber, "dimension_view", this.getView());

        String selectItemStr;
        String selectKey;
        // The member picker uses the "member_select" cache key, and row pickers use the dimension
        // number. Each reopens with its own earlier selection preselected.
        if (CLOSE_CALLBACK_SPLIT_DIM_MEMBER.equals(callback)) {
            selectKey = MEMBER;
        } else {
            selectKey = dimNumber;
        }
        selectItemStr = getPageCache().get(selectKey + "_select");
        // Every call in this class passes true, so openCustomF7Range is not reached from here.
        if (singleSelect) {
            AnalysisCanvasPluginHelper.openNewF7(modelId, dataSetId, dimNumber,
                    viewId, callback, qFilters, selectItemStr, this.getView(), this);
        } else {
            AnalysisCanvasPluginHelper.openCustomF7Range(modelId, bizModelId, dataSetId, dimNumber,
                    viewId, callback, qFilters, selectItemStr, this.getView(), this);
        }

    }

    private void cacheSelectedDim(String actionId, ClosedCallBackEvent evt) {
        // Null return data means the picker was closed without a choice, and the earlier selection
        // is kept.
        if (evt.getReturnData() == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        List<TextEditSelectItem> list = new ArrayList<>();
        // The helper writes the display text into sb and the selected items into list.
        AnalysisCanvasPluginHelper.buildSelectF7ReturnValue(sb, list, evt, "dimension_view", this.getView());
        if (CLOSE_CALLBACK_SPLIT_DIM_MEMBER.equals(actionId)) {
            this.getPageCache().put(MEMBER + "_select", JSON.toJSONString(list));
            // When sb holds a comma after position 0, its last character is dropped, so "1001,"
            // becomes "1001"; otherwise the field is set to an empty string.
            this.getModel().setValue(MEMBER, sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "");
        } else {
            // The row dimension is read first, so the cache key matches the row whose cell is
            // written below.
            String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(null, this.getView());
            this.getModel().setValue("dimmember", sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "",
                    AnalysisCanvasPluginHelper.getCurrEntryRow(this.getView()));
            this.getPageCache().put(dimNumber + "_select", JSON.toJSONString(list));
        }
    }
}
