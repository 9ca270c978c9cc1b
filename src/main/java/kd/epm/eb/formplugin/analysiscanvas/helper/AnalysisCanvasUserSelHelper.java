/*
 * Remembers a user's last analysis-canvas choices per page and turns them into form state. The
 * choices are a model, a dataset, and per-dimension members and views, held as one JSON-serialized
 * AnalysisCanvasUserSel under a page-cache key. cacheUserSel fills that key when the page loads,
 * getModel and getDataset read it when a widget is created, and saveUserSel rebuilds it from a
 * widget model and persists it through AnalysisCanvasUserSelService. initDimMemAndViewToPageCache
 * expands the snapshot into per-dimension cache keys, which initDimEntryEntityData then reads to
 * fill the entry rows, so the two must run in that order for the same field. Methods given a child
 * form keep the snapshot on its parent view.
 */
package kd.epm.eb.formplugin.analysiscanvas.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.util.UserSelectUtil;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasUserSelService;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasUserSel;
import kd.epm.eb.business.analysiscanvas.model.BaseModel;
import kd.epm.eb.business.analysiscanvas.model.BizModel;
import kd.epm.eb.business.analysiscanvas.model.BizValue;
import kd.epm.eb.business.analysiscanvas.model.ChartConfigModel;
import kd.epm.eb.business.analysiscanvas.model.ChartModel;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DimensionModel;
import kd.epm.eb.business.analysiscanvas.model.DupontModel;
import kd.epm.eb.business.analysiscanvas.model.MapModel;
import kd.epm.eb.business.analysiscanvas.model.MapValue;
import kd.epm.eb.business.analysiscanvas.model.MemberModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.SelectModel;
import kd.epm.eb.business.analysiscanvas.model.TabModel;
import kd.epm.eb.business.analysiscanvas.model.TableModel;
import kd.epm.eb.business.analysiscanvas.model.VarModel;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.analysiscanvas.constant.AnalysisCanvasEnum;
import kd.epm.eb.formplugin.qinganalysis.model.TextEditSelectItem;
import kd.epm.eb.model.utils.ModelUtil;

public class AnalysisCanvasUserSelHelper {
    /**
     * Page-cache key of the remembered selection JSON; a blank value means nothing is remembered,
     * because refreshUserSel writes "" for null and both readers treat blank or empty as absent.
     */
    public static final String ANALYSIS_CANVAS_REMEMBER = "analysisCanvas:userSel";
    /**
     * Key handed to UserSelectUtil when resolving the default model of a newly created item.
     */
    public static final String MODEL = "model";
    /**
     * Number of the dataset used as fallback in getDataset when the remembered dataset cannot be
     * reused.
     */
    public static final String DEFAULT = "default";

    /**
     * 获取创建时的模型ID
     * @param formView
     * @return
     */
    public static String getModel(IFormView formView) {
        // Precedence is: the UserSelectUtil default, then the remembered model if one is cached,
        // then a permission override. For example, a remembered model 5 with permitted models {3,
        // 7} is replaced by one of the permitted ids; an empty permission set skips the check and
        // keeps 5.
        IFormView parentView = formView.getParentView();
        // 根据默认选择的id
        String modelId = UserSelectUtil.getModelIdAfterCreateNewData(parentView, MODEL, false);
        // 根据上次选择的模型id
        AnalysisCanvasUserSel model = getRememberModel(parentView);
        if (model != null) {
            modelId = String.valueOf(model.getModelId());
        }
        // 检测当前用户其模型权限
        Set<Long> roleModels = FunPermissionHelper.getRoleModel(UserUtils.getUserId(), "epm_model", ModelUtil.queryApp(parentView));
        if (CollectionUtils.isNotEmpty(roleModels)
                && !roleModels.contains(IDUtils.toLong(modelId))) {
            // The replacement is element 0 of the set's array, so which permitted model wins
            // follows the set's iteration order.
            Long[] modelIds = roleModels.toArray(new Long[0]);
            modelId = String.valueOf(modelIds[0]);
        }
        // 将模型ID更新至上次选择中
        UserSelectUtil.saveUserSelectWhenModelChange(parentView, modelId);
        return modelId;
    }

    /**
     * 获取创建时的数据集ID
     * @param formView
     * @param canvasId
     * @param modelId
     * @return
     */
    public static String getDataset(IFormView formView, Long canvasId, Long modelId) {
        IFormView parentView = formView.getParentView();
        // The remembered dataset is reused only if it belongs to the requested model and its
        // eb_dataset row still exists; otherwise the model's dataset numbered DEFAULT is looked
        // up.
        AnalysisCanvasUserSel model = getRememberModel(parentView);
        Long dataSetId;
        if (model != null
                && Objects.equals(modelId, model.getModelId())
                && checkDatasetExisted(model.getDataSetId())) {
            dataSetId = model.getDataSetId();
        } else {
            // 获取默认集
            QFilter qFilter = new QFilter("model", "=", modelId);
            QFilter qFilter1 = new QFilter("number", "=", DEFAULT);
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_dataset", "id", new QFilter[]{qFilter, qFilter1});
            if (dynamicObject == null) {
                // With no default dataset for the model, null is returned and the cached selection
                // is left unchanged.
                return null;
            }
            dataSetId = dynamicObject.getLong("id");
            // 根据默认集初始化维度维度成员
            model = initUserSel(canvasId, modelId, dataSetId);
            refreshUserSel(formView.getParentView(), model);
        }
        return String.valueOf(dataSetId);
    }

    /**
     * 获取记住的添加时用户的选择
     * @param formView
     * @return
     */
    public static AnalysisCanvasUserSel getRememberModel(IFormView formView) {
        // Callers pass the view that owns the cache, usually the parent view; a blank entry yields
        // null rather than a parse error.
        String remember = formView.getPageCache().get(ANALYSIS_CANVAS_REMEMBER);
        if (StringUtils.isBlank(remember)) {
            return null;
        }
        return JSONObject.parseObject(remember, AnalysisCanvasUserSel.class);
    }

    /**
     * 页面加载时缓存用户选择
     * @param formView
     * @param canvasId
     */
    public static void cacheUserSel(IFormView formView, Long canvasId) {
        // Picks the record to cache in priority order: the current user's first record whose model
        // the user may access, then any other user's first permitted record, then whatever
        // queryOtherCanvas returns. "First" follows the list order of queryCurrentCanvas.
        List<AnalysisCanvasUserSel> analysisCanvasUsers = AnalysisCanvasUserSelService.getInstance().queryCurrentCanvas(canvasId);
        Set<Long> roleModels = ModelUtil.getModelIds(formView, false);
        List<AnalysisCanvasUserSel> currentUser = analysisCanvasUsers.stream()
                .filter(q -> RequestContext.get().getCurrUserId() == q.getModifierId())
                .collect(Collectors.toList());
        Optional<AnalysisCanvasUserSel> first = currentUser.stream()
                .filter(q -> roleModels.contains(q.getModelId()))
                .findFirst();
        if (first.isPresent()) {
            formView.getPageCache().put(ANALYSIS_CANVAS_REMEMBER, JSONObject.toJSONString(first.get()));
        } else {
            List<AnalysisCanvasUserSel> noCurrentUser = analysisCanvasUsers.stream()
                    .filter(q -> RequestContext.get().getCurrUserId() != q.getModifierId())
                    .collect(Collectors.toList());
            Optional<AnalysisCanvasUserSel> noFirst = noCurrentUser.stream()
                    .filter(q -> roleModels.contains(q.getModelId()))
                    .findFirst();
            if (noFirst.isPresent()) {
                formView.getPageCache().put(ANALYSIS_CANVAS_REMEMBER, JSONObject.toJSONString(noFirst.get()));
            } else {
                AnalysisCanvasUserSel model = AnalysisCanvasUserSelService.getInstance().queryOtherCanvas(canvasId);
                // The fallback record is not checked against the permitted models, and a null
                // result caches an empty string.
                refreshUserSel(formView, model);
            }
        }
    }

    /**
     * 更新缓存当前用户选择
     * @param formView
     * @param model
     */
    public static void refreshUserSel(IFormView formView, AnalysisCanvasUserSel model) {
        // Null is stored as "" instead of removing the key; every reader treats the blank value as
        // no selection.
        if (model == null) {
            formView.getPageCache().put(ANALYSIS_CANVAS_REMEMBER, "");
        } else {
            formView.getPageCache().put(ANALYSIS_CANVAS_REMEMBER, JSONObject.toJSONString(model));
        }
    }

    /**
     * 画布切数据集后，更新用户选择
     * @param formView
     * @param canvasId
     * @param modelId
     * @param datasetId
     */
    public static void refreshUserSelByDataset(IFormView formView, Long canvasId, Long modelId, Long datasetId) {
        // When the user may not access the model, nothing is updated and the previous selection
        // stays cached.
        Set<Long> roleModels = ModelUtil.getModelIds(formView.getParentView(), false);
        if (roleModels.contains(modelId)) {
            // A stored selection for this canvas and dataset wins; only without one are defaults
            // built.
            AnalysisCanvasUserSel model = AnalysisCanvasUserSelService.getInstance().queryByDataset(canvasId, datasetId);
            if (model == null) {
                model = initUserSel(canvasId, modelId, datasetId);
            }
            refreshUserSel(formView.getParentView(), model);
        }
    }

    /**
     * 初始化用户选择
     * @param canvasId
     * @param modelId
     * @param datasetId
     * @return
     */
    private static AnalysisCanvasUserSel initUserSel(Long canvasId, Long modelId, Long datasetId) {
        // Builds the default selection for a dataset: a default view for every dimension that has
        // views, and a single member per dimension with scope ONLY. For example, dimensions
        // Entity, Account, Currency and Version produce members Currency=CNY and Version=its none
        // member. Entity, Account and BudgetPeriod get no member, so addNoneMember later fills
        // them unless the caller ignores them.
        AnalysisCanvasUserSel model = new AnalysisCanvasUserSel();
        model.setCanvasId(canvasId);
        model.setModelId(modelId);
        model.setDataSetId(datasetId);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
        List<DimensionModel> dimensionModels = new ArrayList<>(dimensionList.size());
        // 维度默认视图
        JSONObject defaultView = new JSONObject();
        dimensionList.forEach(dimension -> {
            String dimNumber = dimension.getNumber();
            // The default view is recorded before the skip checks below, so Entity, Account and
            // BudgetPeriod still keep their view even though they get no member entry.
            if (!View.NoViewDimNums.contains(dimNumber)) {
                // 如果不是特殊维度，获取默认视图
                Long dimDefaultViewId = getDimDefaultView(modelCache, datasetId, dimNumber);
                if (IDUtils.isNotEmptyLong(dimDefaultViewId)) {
                    // View ids are stored as strings; initDimMemAndViewToPageCache converts any
                    // non-string value to the same form when reading.
                    defaultView.put(dimNumber, String.valueOf(dimDefaultViewId));
                }
            }
            if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
                // A return inside the forEach lambda only skips this dimension, not the loop.
                return;
            }
            if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                return;
            }
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
                return;
            }
            DimensionModel dim = new DimensionModel();
            dim.setDim(dimNumber);
            dim.setS(true);
            MemberModel memberModel = new MemberModel();
            memberModel.setScope(RangeEnum.ONLY.getIndex());
            if (SysDimensionEnum.Currency.getNumber().equals(dimNumber)) {
                memberModel.setNum("CNY");
            } else if (SysDimensionEnum.AuditTrail.getNumber().equals(dimNumber)) {
                memberModel.setNum("EntityInput");
            } else if (SysDimensionEnum.ChangeType.getNumber().equals(dimNumber)) {
                memberModel.setNum("CurrentPeriod");
            } else if (SysDimensionEnum.DataType.getNumber().equals(dimNumber)) {
                memberModel.setNum("Budget");
            } else if (SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
                memberModel.setNum("Money");
            } else {
                // Any dimension without a fixed default number falls back to its none member.
                memberModel.setNum(dimension.getNoneNumber());
            }
            dim.setMems(Collections.singletonList(memberModel));
            dimensionModels.add(dim);
        });
        model.setDimView(defaultView.toJSONString());
        model.setDimMember(JSONObject.toJSONString(dimensionModels));
        return model;
    }

    /**
     * 保存用户选择
     * @param formView
     * @param newModel
     * @param canvasId
     */
    public static void saveUserSel(IFormView formView, BaseModel newModel, Long canvasId) {
        // Copies model and dataset ids from the widget, builds members and views from it, caches
        // the result on the given view, and then persists it.
        AnalysisCanvasUserSel model = new AnalysisCanvasUserSel();
        model.setCanvasId(canvasId);
        model.setModelId(IDUtils.toLong(newModel.getModel()));
        model.setDataSetId(IDUtils.toLong(newModel.getDataset()));
        // 设置维度成员、缓存中也保存一份
        buildDimMember(model, newModel);
        // The cache is refreshed before the length check, so a selection too long to persist is
        // still remembered for the current page.
        refreshUserSel(formView, model);
        // 若超过最大长度，则不保存数据库
        if (model.getDimMember().length() > 2000) {
            return;
        }
        // 保存数据库
        AnalysisCanvasUserSelService.getInstance().save(model);
    }

    /**
     * 构建维度成员
     * @param model
     * @param newModel
     */
    private static void buildDimMember(AnalysisCanvasUserSel model, BaseModel newModel) {
        // The instanceof checks are independent ifs rather than else-if, so a model matching
        // several types ends with the last match. A model matching none leaves "[]" members and
        // "{}" views. Chart (non-map), business and Dupont models read config index 0 and expect
        // at least one config.
        List<DimensionModel> dims = new ArrayList<>(16);
        JSONObject view = new JSONObject();
        if (newModel instanceof VarModel) {
            dims = buildVarModel((VarModel) newModel);
            view = newModel.getDimensionViews();
        }
        if (newModel instanceof ChartModel) {
            dims = buildChartModel((ChartModel) newModel);
            // Map charts keep their views on the chart model itself; other charts keep them on the
            // first chart config.
            view = "map".equals(((ChartModel) newModel).getType()) ?
                    newModel.getDimensionViews() :
                    ((ChartModel) newModel).getChartConfig().get(0).getDimensionViews();
        }
        if (newModel instanceof BizModel) {
            dims = buildBizModel((BizModel) newModel);
            view = ((BizModel) newModel).getBizConfig().get(0).getDimensionViews();
        }
        if (newModel instanceof TabModel) {
            dims = buildTabModel((TabModel) newModel);
            view = newModel.getDimensionViews();
        }
        if (newModel instanceof TableModel) {
            List<DimensionModel> dimensionModels = buildTableModel((TableModel) newModel);
            dims = dimensionModels;
            view = newModel.getDimensionViews();
        }
        if (newModel instanceof DupontModel) {
            dims = buildDupontModel((DupontModel) newModel);
            view = ((DupontModel) newModel).getDupontConfig().get(0).getDimensionViews();
        }
        // Dimensions linked to a canvas selector through relSelectId take their members and view
        // from that selector. The view object is changed in place before being serialized below.
        List<CustomItem> selectItems = AnalysisCanvasRememberHelper.getSelectItems(String.valueOf(model.getCanvasId()));
        for (DimensionModel dim : dims) {
            if (StringUtils.isNotEmpty(dim.getRelSelectId())) {
                buildSelectModel(dim, view, selectItems);
            }
        }
        model.setDimMember(JSONObject.toJSONString(dims));
        model.setDimView(view.toJSONString());
    }

    /**
     * Adds the variable dimension with one ONLY-scoped member per variable number to the widget's
     * dimension list.
     */
    private static List<DimensionModel> buildVarModel(VarModel newModel) {
        List<DimensionModel> dims = newModel.getDims();
        DimensionModel dimension = new DimensionModel();
        dimension.setDim(newModel.getVarDim());
        dimension.setS(false);
        List<MemberModel> vars = newModel.getVars().stream().map(var -> {
            MemberModel memberModel = new MemberModel();
            memberModel.setNum(var.getNum());
            memberModel.setScope(RangeEnum.ONLY.getIndex());
            return memberModel;
        }).collect(Collectors.toList());
        dimension.setMems(vars);
        dims.add(dimension);
        return dims;
    }

    private static List<DimensionModel> buildChartModel(ChartModel newModel) {
        // Map charts take dims from the map sub-model; other charts add the horizontal-axis
        // dimension from the chart model and the series dimension from the first config. Each is
        // added only when both its dimension number and its member list are non-empty.
        if ("map".equals(newModel.getType())) {
            return buildMapModel(newModel.getMap());
        }
        ChartConfigModel config = newModel.getChartConfig().get(0);
        List<DimensionModel> dims = config.getDims();
        if (StringUtils.isNotEmpty(newModel.getHorDim())
                && CollectionUtils.isNotEmpty(newModel.getHorMems())) {
            DimensionModel dimension = new DimensionModel();
            dimension.setDim(newModel.getHorDim());
            dimension.setS(false);
            dimension.setMems(newModel.getHorMems());
            dims.add(dimension);
        }
        if (StringUtils.isNotEmpty(config.getSerDim())
                && CollectionUtils.isNotEmpty(config.getSerMems())) {
            DimensionModel dimension = new DimensionModel();
            dimension.setDim(config.getSerDim());
            dimension.setS(false);
            dimension.setMems(config.getSerMems());
            dims.add(dimension);
        }
        return dims;
    }

    private static List<DimensionModel> buildBizModel(BizModel newModel) {
        return buildBizOrDupontModel(newModel.getBizConfig().get(0));
    }

    private static List<DimensionModel> buildTabModel(TabModel newModel) {
        List<DimensionModel> dims = newModel.getDims();
        // Tab dimensions are added only when the tab dimension field and the tab list are both
        // non-empty.
        if (StringUtils.isNotEmpty(newModel.getTabDims()) && CollectionUtils.isNotEmpty(newModel.getTabs())) {
            dims.addAll(newModel.getTabs());
        }
        return dims;
    }

    private static List<DimensionModel> buildTableModel(TableModel newModel) {
        return newModel.getDims();
    }

    private static List<DimensionModel> buildDupontModel(DupontModel newModel) {
        return buildBizOrDupontModel(newModel.getDupontConfig().get(0));
    }

    /**
     * Shared by business and Dupont widgets: when the config names both a dimension and a member
     * number, that pair is added as one ONLY-scoped member.
     */
    private static List<DimensionModel> buildBizOrDupontModel(BizValue config) {
        List<DimensionModel> dims = config.getDims();
        if (StringUtils.isNotEmpty(config.getDim()) && StringUtils.isNotEmpty(config.getNum())) {
            DimensionModel dimension = new DimensionModel();
            dimension.setDim(config.getDim());
            dimension.setS(false);
            MemberModel memberModel = new MemberModel();
            memberModel.setNum(config.getNum());
            memberModel.setScope(RangeEnum.ONLY.getIndex());
            dimension.setMems(Collections.singletonList(memberModel));
            dims.add(dimension);
        }
        return dims;
    }

    private static List<DimensionModel> buildMapModel(MapModel newModel) {
        List<DimensionModel> dims = newModel.getDims();
        if (StringUtils.isNotEmpty(newModel.getMapDim()) && CollectionUtils.isNotEmpty(newModel.getMapValues())) {
            DimensionModel dimension = new DimensionModel();
            dimension.setDim(newModel.getMapDim());
            dimension.setS(false);
            // Null members are dropped, and the TreeSet keyed on member number removes duplicates
            // and sorts by number. For example, values A, null, B, A give [A, B].
            List<MemberModel> members = newModel.getMapValues().stream()
                    .map(MapValue::getMember)
                    .filter(Objects::nonNull)
                    .collect(Collectors.collectingAndThen(Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(MemberModel::getNum))), ArrayList::new));
            dimension.setMems(members);
            dims.add(dimension);
        }
        return dims;
    }

    private static void buildSelectModel(DimensionModel dim, JSONObject view, List<CustomItem> selectItems) {
        // Uses the first selector with a matching id; if none matches, the dimension keeps its own
        // members and the view is untouched.
        Optional<CustomItem> optional = selectItems.stream().filter(item -> item.getId().equals(dim.getRelSelectId())).findFirst();
        if (optional.isPresent()) {
            SelectModel model = ModelHelper.getModel(optional.get(), SelectModel.class);
            dim.setMems(model.getDim().getMems());
            // The selector's view for this dimension overwrites the widget's entry in the shared
            // view object.
            view.put(dim.getDim(), model.getDimensionViews().get(dim.getDim()));
        }
    }

    public static boolean checkDatasetExisted(Long dataSetId) {
        // Checks for an eb_dataset row with this id; getDataset uses it to decide whether a
        // remembered dataset is still valid.
        return QueryServiceHelper.exists("eb_dataset", dataSetId);
    }

    /**
     * 用户选择缓存更新至页面缓存
     * @param formView
     * @param canvasId
     * @param modelId
     * @param datasetId
     * @param field
     * @param ignoreLeftDimNumbers
     */
    public static void initDimMemAndViewToPageCache(IFormView formView, Long canvasId, Long modelId, Long datasetId, AnalysisCanvasEnum field, List<String> ignoreLeftDimNumbers) {
        IFormView parentView = formView.getParentView();
        // The snapshot comes from the parent view; when it is empty, defaults are built on the fly
        // but not cached.
        String remember = parentView.getPageCache().get(ANALYSIS_CANVAS_REMEMBER);
        AnalysisCanvasUserSel model;
        if (StringUtils.isEmpty(remember)) {
            model = initUserSel(canvasId, modelId, datasetId);
        } else {
            model = JSONObject.parseObject(remember, AnalysisCanvasUserSel.class);
        }
        JSONObject view = JSONObject.parseObject(model.getDimView());
        // View ids may parse as numbers; converting them to strings, for example 123 to "123",
        // keeps later getString and IDUtils conversions uniform.
        for (Map.Entry<String, Object> entry : view.entrySet()) {
            if (!(entry.getValue() instanceof String)) {
                entry.setValue(String.valueOf(entry.getValue()));
            }
        }
        String dimMember = model.getDimMember();
        if (StringUtils.isBlank(dimMember)) {
            // Returning here writes nothing, so per-dimension keys stored earlier for this field
            // are left as they were.
            return;
        }
        List<DimensionModel> dims = JSONObject.parseArray(dimMember, DimensionModel.class);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        if (field == AnalysisCanvasEnum.split) {
            // For the split field the dimensions first go through
            // AnalysisCanvasPluginHelper.getDimensionModelFromSelectItem before being written.
            putDimMemAndViewToPageCache(formView, modelCache, canvasId, datasetId, AnalysisCanvasPluginHelper.getDimensionModelFromSelectItem(dims, String.valueOf(canvasId)), view, field, ignoreLeftDimNumbers);
        } else {
            putDimMemAndViewToPageCache(formView, modelCache, canvasId, datasetId, dims, view, field, ignoreLeftDimNumbers);
        }
    }

    /**
     * Writes one field's state into the page cache in a fixed order. It clears every key of the
     * dataset's dimensions, fills missing dimensions with defaults, stores the view JSON under
     * field.getDimView(), and then stores each dimension's members as TextEditSelectItem JSON
     * under dimNumber plus the field postfix. A dimension linked to a selector also stores the
     * selector id under field.getDimSelect() plus dimNumber.
     */
    public static void putDimMemAndViewToPageCache(IFormView formView, IModelCacheHelper modelCache, Long canvasId, Long datasetId, List<DimensionModel> dims, JSONObject view, AnalysisCanvasEnum field, List<String> ignoreLeftDimNumbers) {
        // 清除缓存中的维度和维度成员
        List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
        // Clearing first means a dimension absent from the new selection cannot keep members or a
        // selector from an earlier run.
        removePageCache(formView, dimensionList, field);
        // 补充剩余的未选定成员的维度为其默认成员
        Map<String, DimensionModel> dimMaps = dims.stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(DimensionModel::getDim, o -> o, (o1, o2) -> o1));
        // This fills dimMaps and view in place, so the view written next already holds default
        // views for the added dimensions.
        addNoneMember(modelCache, datasetId, dimensionList, dimMaps, view, ignoreLeftDimNumbers);
        // 缓存用户选择的维度视图
        formView.getPageCache().put(field.getDimView(), view.toJSONString());
        List<CustomItem> canvasAllSelectItems = AnalysisCanvasRememberHelper.getSelectItems(String.valueOf(canvasId));
        dimensionList.forEach(dimension -> {
            String dimNumber = dimension.getNumber();
            // Only selectors for the same model, dataset and dimension are considered, so a stale
            // relSelectId pointing elsewhere is ignored.
            List<CustomItem> selectItems = AnalysisCanvasPluginHelper.filterSameDimSelector(canvasAllSelectItems, String.valueOf(modelCache.getModelobj().getId()), String.valueOf(datasetId), dimNumber);
            if (dimMaps.containsKey(dimNumber)) {
                DimensionModel dimensionModel = dimMaps.get(dimNumber);
                String relSelectId = dimensionModel.getRelSelectId();
                // When the linked selector is found, its dimension model replaces the stored
                // members and its id is cached. Otherwise the stored members are used and no
                // selector key is written.
                if (StringUtils.isNotEmpty(relSelectId) && !selectItems.isEmpty()) {
                    Optional<CustomItem> first = selectItems.stream().filter(item -> relSelectId.equals(item.getId())).findFirst();
                    if (first.isPresent()) {
                        CustomItem selectItem = first.get();
                        SelectModel selectModel = ModelHelper.getModel(selectItem, SelectModel.class);
                        formView.getPageCache().put(field.getDimSelect() + dimNumber, relSelectId);
                        dimensionModel = selectModel.getDim();
                    }
                }
                // 缓存用户选择，转换为format：[{"id":1969568724615488000,"number":"MainEntityC","scope":"2"}...]
                List<TextEditSelectItem> list = dimensionToText(modelCache, dimensionModel, IDUtils.toLong(view.get(dimNumber)));
                formView.getPageCache().put(dimNumber + field.getPostfix(), JSONObject.toJSONString(list));
            }
        });

    }

    /**
     * 移除坐标轴所有维度
     * @param formView
     * @param dimensionList
     * @param field
     */
    private static void removePageCache(IFormView formView, List<Dimension> dimensionList, AnalysisCanvasEnum field) {
        // Each dimension has two keys, its member list and its selector id, hence the capacity of
        // twice the dimension count.
        List<String> removeKeys = new ArrayList<>(dimensionList.size() * 2);
        dimensionList.forEach(dimension -> {
            String dimNumber = dimension.getNumber();
            // 移除维度成员
            removeKeys.add(dimNumber + field.getPostfix());
            // 移除维度选择器
            removeKeys.add(field.getDimSelect() + dimNumber);
        });
        // 批量移除缓存
        formView.getPageCache().batchRemove(removeKeys);
    }

    /**
     * 填充未被选择过的维度为默认值
     * @param modelCache
     * @param datasetId
     * @param dimensionList
     * @param dimMaps
     * @param view
     * @param ignoreLeftDimNumbers
     */
    private static void addNoneMember(IModelCacheHelper modelCache, Long datasetId, List<Dimension> dimensionList, Map<String, DimensionModel> dimMaps, JSONObject view, List<String> ignoreLeftDimNumbers) {
        // Only dimensions that are neither selected nor in the ignore list get a default: their
        // none member with ONLY scope, plus the default view, which overwrites any view already
        // stored for them.
        dimensionList.forEach(dimension -> {
            String dimNumber = dimension.getNumber();
            if (!dimMaps.containsKey(dimNumber) && !ignoreLeftDimNumbers.contains(dimNumber)) {
                DimensionModel dimensionModel = new DimensionModel();
                dimensionModel.setDim(dimNumber);
                dimensionModel.setS(Boolean.TRUE);
                MemberModel memberModel = new MemberModel();
                memberModel.setNum(dimension.getNoneNumber());
                memberModel.setScope(RangeEnum.ONLY.getIndex());
                dimensionModel.setMems(Collections.singletonList(memberModel));
                // Because containsKey was checked above, this always inserts.
                dimMaps.computeIfAbsent(dimNumber, k -> dimensionModel);
                if (!View.NoViewDimNums.contains(dimNumber)) {
                    // 如果不是特殊维度，获取默认视图
                    Long dimDefaultViewId = getDimDefaultView(modelCache, datasetId, dimNumber);
                    if (IDUtils.isNotEmptyLong(dimDefaultViewId)) {
                        view.put(dimNumber, String.valueOf(dimDefaultViewId));
                    }
                }
            }
        });
    }

    /**
     * 初始化单据上的坐标轴的分录数据
     * @param formView
     * @param canvasId
     * @param modelId
     * @param datasetId
     * @param field
     * @param ignoreDimNumbers
     */
    public static void initDimEntryEntityData(IFormView formView, Long canvasId, Long modelId, Long datasetId, AnalysisCanvasEnum field, List<String> ignoreDimNumbers) {
        // 当前画布的所有选择器
        List<CustomItem> selectItems = AnalysisCanvasRememberHelper.getSelectItems(String.valueOf(canvasId));
        String s = formView.getPageCache().get(field.getDimView());
        // The view JSON must already be stored under field.getDimView() for this field.
        JSONObject view = JSONObject.parseObject(s);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // 数据集下的维度
        List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
        // Ignored numbers not in the dataset are pruned so the row count matches. For example, 8
        // dimensions and ignores {Entity, Foo}, where Foo is not in the dataset, give 7 rows.
        Set<String> ignoreDimSet = new HashSet<>(ignoreDimNumbers);
        if (CollectionUtils.isNotEmpty(ignoreDimSet)) {
            // 模型有的才忽略
            ignoreDimSet.removeIf(e -> dimensionList.stream().noneMatch(d -> e.equals(d.getNumber())));
        }
        // 删除分录行
        formView.getModel().deleteEntryData(field.getEntity());
        // 创建行
        formView.getModel().batchCreateNewEntryRow(field.getEntity(), dimensionList.size() - ignoreDimSet.size());
        // 从0开始
        AtomicInteger row = new AtomicInteger(0);
        // An AtomicInteger serves as a mutable row counter inside the lambda; it advances only for
        // dimensions that get a row.
        dimensionList.forEach(dimension -> {
            String dimNumber = dimension.getNumber();
            if (ignoreDimSet.contains(dimNumber)) {
                return;
            }
            int i = row.getAndIncrement();
            // 更新分录中的维度名称，数据集不会改变，顺序不会变
            formView.getModel().setValue(field.getDimName(), dimension.getName(), i);
            formView.getModel().setValue(field.getDimNumber(), dimNumber, i);
            // 更新分录的维度成员名称
            String selectId = formView.getPageCache().get(field.getDimSelect() + dimNumber);
            List<TextEditSelectItem> list;
            String members = formView.getPageCache().get(dimNumber + field.getPostfix());
            // 优先选择器
            if (StringUtils.isNotEmpty(selectId) && selectItems.stream().anyMatch(item -> item.getId().equals(selectId))) {
                list = getTextFormSelectItem(modelCache, selectId, String.valueOf(canvasId));
                // Only fields with a multiple-flag column toggle editability; without one only the
                // member list is resolved.
                if (StringUtils.isNotEmpty(field.getDimMultiple())) {
                    // 多选则不可编辑
                    formView.setEnable(false, i, field.getDimMember());
                    // 可改选择器
                    formView.setEnable(true, i, field.getDimSelect());
                    formView.getModel().setValue(field.getDimMultiple(), true, i);
                    // 保存至选择器缓存
                    formView.getPageCache().put(field.getDimSelect() + dimNumber, selectId);
                    formView.getModel().setValue(field.getDimSelect(), AnalysisCanvasRememberHelper.getSelectName(String.valueOf(canvasId), selectId), i);
                }
            } else if (StringUtils.isNotEmpty(members)) {
                list = JSONObject.parseArray(members, TextEditSelectItem.class);
                if (StringUtils.isNotEmpty(field.getDimMultiple())) {
                    // 成员个数超过一个，或存在非仅本成员的范围时可编辑
                    boolean isMultiple = list.size() > 1 || list.stream().anyMatch(e -> !String.valueOf(RangeEnum.ONLY.getIndex()).equals(e.getScope()));
                    formView.setEnable(isMultiple, i, field.getDimSelect());
                    formView.getModel().setValue(field.getDimMultiple(), isMultiple, i);
                }
            } else {
                // With neither a selector nor members, the row is cleared and the selector key
                // removed so later reads see no selector.
                list = Collections.emptyList();
                formView.getModel().setValue(field.getDimMember(), "", i);
                // 清除选择器
                formView.getPageCache().remove(field.getDimSelect() + dimNumber);
                if (StringUtils.isNotEmpty(field.getDimMultiple())) {
                    formView.setEnable(false, i, field.getDimSelect());
                    formView.getModel().setValue(field.getDimMultiple(), false, i);
                }
            }
            StringBuilder sb = buildDimMembersName(list, modelCache, dimNumber, IDUtils.toLong(view.get(dimNumber)));
            // 更新名称
            formView.getModel().setValue(field.getDimMember(), sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "", i);
        });
    }

    /**
     * 初始化单据上-单值的成员
     * @param formView
     * @param modelCache
     * @param dimensionList
     * @param views
     * @param dim
     * @param dimMember
     * @param ignoreDimNumbers
     * @param dimField
     * @param dimMemberField
     * @param field
     */
    public static void initSingleMembers(IFormView formView, IModelCacheHelper modelCache, List<Dimension> dimensionList, JSONObject views, String dim, String dimMember, List<String> ignoreDimNumbers, String dimField, String dimMemberField, AnalysisCanvasEnum field) {
        // Wraps the single member number as an ONLY-scoped member and reuses the multi-member
        // path.
        MemberModel memberModel = new MemberModel();
        memberModel.setNum(dimMember);
        memberModel.setScope(RangeEnum.ONLY.getIndex());
        initMultipleMembers(formView, modelCache, dimensionList, views, dim, Collections.singletonList(memberModel), ignoreDimNumbers, dimField, dimMemberField, field);
    }

    /**
     * 初始化单据上的多成员
     * @param formView
     * @param modelCache
     * @param dimensionList
     * @param views
     * @param dim
     * @param memberModels
     * @param ignoreDimNumbers
     * @param dimField
     * @param dimMemberField
     * @param field
     */
    public static void initMultipleMembers(IFormView formView, IModelCacheHelper modelCache, List<Dimension> dimensionList, JSONObject views, String dim, List<MemberModel> memberModels, List<String> ignoreDimNumbers, String dimField, String dimMemberField, AnalysisCanvasEnum field) {
        // 模型没有此维度则不处理
        if (dimensionList.stream().noneMatch(dimension -> dimension.getNumber().equals(dim))) {
            // When the dimension is missing from the dataset, neither the form, the cache nor the
            // ignore list is touched.
            return;
        }
        formView.getModel().setValue(dimField, dim);
        // The dimension is added to the caller's list, which must therefore allow add. Generic
        // entry rows and default filling later skip it because it has its own field.
        ignoreDimNumbers.add(dim);
        StringBuilder serSb = new StringBuilder();
        List<TextEditSelectItem> serMemItemList = new ArrayList<>();
        buildMemberList(serMemItemList, memberModels, modelCache, serSb, dim, views);
        // The cache key and the member field are set only if at least one member resolved;
        // otherwise both keep their previous values.
        if (CollectionUtils.isNotEmpty(serMemItemList)) {
            formView.getPageCache().put(dimMemberField + field.getPostfix(), JSON.toJSONString(serMemItemList));
            formView.getModel().setValue(dimMemberField, serSb.indexOf(",") > 0 ? serSb.substring(0, serSb.length() - 1) : "");
        }
    }

    /**
     * Appends resolved members to memItemList and their display names to sb, both owned by the
     * caller. The view id comes from dimensionViews for this dimension, and members that
     * AnalysisCanvasPluginHelper.getMember cannot find are skipped.
     */
    public static void buildMemberList(List<TextEditSelectItem> memItemList, List<MemberModel> Members, IModelCacheHelper modelCache, StringBuilder sb, String dimNumber, JSONObject dimensionViews) {
        Long viewId = IDUtils.toLong(dimensionViews.getString(dimNumber));
        for (MemberModel memberModel : Members) {
            String memberNumber = memberModel.getNum();
            Integer scope = memberModel.getScope();
            Member member = AnalysisCanvasPluginHelper.getMember(modelCache, dimNumber, viewId, memberNumber);
            if (member != null) {
                TextEditSelectItem item = new TextEditSelectItem();
                item.setScope(String.valueOf(scope));
                item.setNumber(memberNumber);
                item.setId(member.getId().toString());
                AnalysisCanvasPluginHelper.buildMultiSelectF7ReturnValue(sb, member.getName(), scope);
                memItemList.add(item);
            }
        }
    }

    /**
     * 维度成员转text格式
     * @param modelCache
     * @param dimensionModel
     * @param viewId
     * @return
     */
    public static List<TextEditSelectItem> dimensionToText(IModelCacheHelper modelCache, DimensionModel dimensionModel, Long viewId) {
        // Resolves each member by number in the given view and keeps its id, number and scope as
        // strings; unresolved members are dropped, so 3 members with one missing give 2 items.
        return dimensionModel.getMems().stream().map(memberModel -> {
            Member member = getMember(modelCache, dimensionModel.getDim(), viewId, memberModel.getNum());
            if (member != null) {
                TextEditSelectItem text = new TextEditSelectItem();
                text.setId(String.valueOf(member.getId()));
                text.setNumber(memberModel.getNum());
                text.setScope(String.valueOf(memberModel.getScope()));
                return text;
            }
            return null;
        }).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * 基于选择器id初始化成员
     * @param modelCache
     * @param selectId
     */
    private static List<TextEditSelectItem> getTextFormSelectItem(IModelCacheHelper modelCache, String selectId, String canvasId) {
        // Reloads the canvas selectors and resolves the selector's own dimension with the
        // selector's own view; an unknown id gives an empty list.
        List<CustomItem> selectItems = AnalysisCanvasRememberHelper.getSelectItems(canvasId);
        Optional<CustomItem> first = selectItems.stream().filter(item -> item.getId().equals(selectId)).findFirst();
        if (first.isPresent()) {
            CustomItem customItem = first.get();
            SelectModel selectModel = ModelHelper.getModel(customItem, SelectModel.class);
            DimensionModel dimensionModel = selectModel.getDim();
            return dimensionToText(modelCache, dimensionModel, IDUtils.toLong(selectModel.getDimensionViews().get(selectModel.getDim().getDim())));
        }
        return Collections.emptyList();
    }

    /**
     * 获取设置到模型名称的字符串
     * @param list
     * @param modelCache
     * @param dimNumber
     * @param viewId
     * @return
     */
    public static StringBuilder buildDimMembersName(List<TextEditSelectItem> list, IModelCacheHelper modelCache, String dimNumber, Long viewId) {
        StringBuilder sb = new StringBuilder();
        list.forEach(text -> {
            String memberNumber = text.getNumber();
            // The scope must be a numeric string, as written by dimensionToText and
            // buildMemberList.
            int scope = Integer.parseInt(text.getScope());
            Member member = getMember(modelCache, dimNumber, viewId, memberNumber);
            if (member != null) {
                buildMultiSelectF7ReturnValue(sb, member.getName(), scope);
            }
        });
        return sb;
    }

    /**
     * 若视图id不存在，则返回空
     * @param modelCache
     * @param dimNumber
     * @param viewId
     * @param memNumber
     * @return
     */
    public static Member getMember(IModelCacheHelper modelCache, String dimNumber, Long viewId, String memNumber) {
        // A zero or null view id skips the existence check and queries the cache directly. A
        // non-zero id whose view no longer exists returns null, so callers drop that member.
        if (IDUtils.toLong(viewId).longValue() != 0L && !ModelHelper.viewExisted(viewId)) {
            return null;
        }
        return modelCache.getMember(dimNumber, viewId, memNumber);
    }

    private static void buildMultiSelectF7ReturnValue(StringBuilder sb, String name, int val) {
        // ONLY scope appends "name,"; any other scope appends the name, a localized connector and
        // the range name, then a comma. The trailing comma is always added, and callers trim it.
        if (RangeEnum.getRangeByVal(val) == RangeEnum.ONLY) {
            sb.append(name).append(',');
        } else {
            sb.append(name).append(ResManager.loadKDString("的", "AnalysisCanvasVarConfigPlugin_0", "epm-eb-formplugin"))
                    .append(RangeEnum.getRangeByVal(val).getName())
                    .append(',');
        }
    }

    /**
     * 获取维度的默认视图
     * @param modelCache
     * @param datasetId
     * @param dimNumber
     * @return
     */
    public static Long getDimDefaultView(IModelCacheHelper modelCache, long datasetId, String dimNumber) {
        // Looks up the view assigned to this dimension in the dataset; callers test the result
        // with IDUtils.isNotEmptyLong and store it only when one exists.
        return IDUtils.toLong(modelCache.getViewByDataSetAndDimNumber(datasetId, dimNumber));
    }
}
