/*
 * Keeps selector controls (type "select") linked to a canvas control through the non-S dimensions
 * of the control's model. getModelDims pulls the old and new dimension lists out of the model
 * according to the control type. getNewItemSelector and getModifyItemSelector then compare those
 * lists with the existing selectors. For a dimension without a relSelectId they build a new
 * selector through addSelectItem; otherwise they add or remove the control's id in a selector's
 * relation list through modifySelectItem and removeSelectItem. Each touched selector is returned
 * in a list, and each new selector id is written back into its DimensionModel, so the passed
 * newModel is changed in place.
 */
package kd.epm.eb.formplugin.analysiscanvas.helper;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.epm.eb.business.analysiscanvas.model.BaseModel;
import kd.epm.eb.business.analysiscanvas.model.BizModel;
import kd.epm.eb.business.analysiscanvas.model.ChartModel;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DimensionModel;
import kd.epm.eb.business.analysiscanvas.model.DupontModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.ReportModel;
import kd.epm.eb.business.analysiscanvas.model.SelectModel;
import kd.epm.eb.business.analysiscanvas.model.TabModel;
import kd.epm.eb.business.analysiscanvas.model.TableModel;
import kd.epm.eb.business.analysiscanvas.model.VarModel;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Holds no state; every member is static and works only on the arguments it is given.
 */
public class AnalysisCanvasControlHelper {

    /**
     *  判断model是否编辑
     * @param customItem 控件
     * @return 是否编辑
     */
    public static Boolean isEdit(CustomItem customItem){
        // A control whose model cannot be resolved counts as not edited.
        BaseModel baseModel = ModelHelper.getModel(customItem);
        return baseModel != null && baseModel.getEdit();
    }

    /**
     *  判断model是否新增
     * @param customItem 控件
     * @return 是否新增
     */
    public static Boolean isAdd(CustomItem customItem){
        // A control whose model cannot be resolved counts as not newly added.
        BaseModel baseModel = ModelHelper.getModel(customItem);
        return baseModel != null && baseModel.getAdd();
    }

    /**
     * 获取新增元素产生的选值器、修改产生的选值器和点击控件对应的选值器
     * 用于关联控件与选值器
     * @param newModel model
     * @param item 控件
     * @param selectItems 所有选值器集合
     * @return 选值器控件
     */
    public static List<CustomItem> getNewItemSelector(BaseModel newModel, CustomItem item, List<CustomItem> selectItems){

        // Passing null as the old model makes getModelDims return an empty old list, so only the
        // right side, the new dimensions, matters here.
        Pair<List<DimensionModel>, List<DimensionModel>> pair = getModelDims(item,null,newModel);
        List<DimensionModel> newDims = pair.getRight();

        // 新增过滤、如果选值器为空新增选值器，否则修改
        Map<String,DimensionModel> newDimSelectIdMap = newDims.stream().filter(dim -> !dim.getS())
                .collect(Collectors.toMap(DimensionModel::getDim, v -> v, (o1, o2) -> o2));
        List<CustomItem> itemSelector = new ArrayList<>(newDimSelectIdMap.size());
        // With no non-S dimension, nothing is created or linked and an empty list is returned.
        if(MapUtils.isNotEmpty(newDimSelectIdMap)){
            // The toMap call has no merge function, so two selectors with the same id throw
            // IllegalStateException.
            final Map<String, CustomItem> selectItemMap = selectItems.stream()
                .collect(Collectors.toMap(CustomItem::getId, p -> p));
            newDimSelectIdMap.forEach((key,dimModel) -> {
                String relSelectId = dimModel.getRelSelectId();
                if(StringUtils.isEmpty(relSelectId)){
                    // The new selector inherits the control's model id and dataset, plus the view
                    // configured for this dimension, if there is one.
                    CustomItem newSelectItem = addSelectItem(newModel.getModel(),newModel.getDataset(),getDimensionView(newModel),  item.getId(), dimModel);
                    itemSelector.add(newSelectItem);
                    // Writing the generated id back into the dimension model means a later pass
                    // over the same model takes the else branch and reuses this selector.
                    dimModel.setRelSelectId(newSelectItem.getId());
                }else {
                    // If the stored id is absent from selectItems, the lookup returns null and
                    // the dimension is skipped.
                    CustomItem selectItem = selectItemMap.get(relSelectId);
                    if(selectItem != null){
                        modifySelectItem(item.getId(),selectItem);
                        itemSelector.add(selectItem);
                    }
                }
            });
        }
        return itemSelector;
    }

    /**
     * For "barLine" and "progress" charts, views live per chart config, so they are merged into
     * one object keyed by dimension. Example: configs A and B both have the non-S dim "Entity"
     * with views v1 and v2; A is written first and B overwrites it, giving Entity→v2.
     */
    private static JSONObject getDimensionView(BaseModel newModel) {
        if (newModel instanceof ChartModel && ("barLine".equals(((ChartModel) newModel).getType()) || "progress".equals(((ChartModel) newModel).getType()))) {
            // 混合图按各图表配置中的非S维度重新组装dimensionViews
            JSONObject dimensionViews = new JSONObject();
            ((ChartModel) newModel).getChartConfig().forEach(e -> {
                JSONObject chartDimensionViews = e.getDimensionViews();
                e.getDims().forEach(p -> {
                    if (!p.getS()) {
                        dimensionViews.put(p.getDim(), chartDimensionViews.get(p.getDim()));
                    }
                });
            });
            return dimensionViews;
        }

        // All other model types keep a single model-level dimensionViews object.
        return newModel.getDimensionViews();
    }

    /**
     * Dispatches on the control type string. For bizindicator, chart and dupontnode, dimensions
     * from all configs are flattened, S dimensions are dropped, and duplicates by dim are
     * collapsed keeping the first. For table, table2, slider and report, the model's own dims list
     * is returned unfiltered, which is why callers filter getS again. Unknown types return two
     * empty lists, so no selector is linked. A null oldModel gives an empty old list.
     */
    private static Pair<List<DimensionModel>,List<DimensionModel>> getModelDims(CustomItem item,BaseModel oldModel,BaseModel newModel){
        List<DimensionModel> oldDims = Collections.emptyList();
        List<DimensionModel> newDims = Collections.emptyList();
        switch (item.getType()){
            case "bizindicator":
                Map<String, DimensionModel> oldDimMaps;
                if(oldModel != null){
                    oldDimMaps = ((BizModel)oldModel).getBizConfig().stream().flatMap(p -> p.getDims().stream()).filter(p -> !p.getS())
                            .collect(Collectors.toMap(DimensionModel::getDim, p -> p, (p1, p2) -> p1));
                    oldDims = new ArrayList<>(oldDimMaps.values());
                }
                Map<String, DimensionModel> newBizDimMaps = ((BizModel)newModel).getBizConfig().stream().flatMap(p -> p.getDims().stream()).filter(p -> !p.getS())
                        .collect(Collectors.toMap(DimensionModel::getDim, p -> p, (p1, p2) -> p1));
                newDims = new ArrayList<>(newBizDimMaps.values());
                break;
            case "table":
                oldDims = oldModel == null ? Collections.emptyList() : ((TabModel)oldModel).getDims();
                newDims = ((TabModel)newModel).getDims();
                break;
            case "table2":
                oldDims = oldModel == null ? Collections.emptyList() : ((TableModel)oldModel).getDims();
                newDims = ((TableModel)newModel).getDims();
                break;
            case "chart":
                Map<String, DimensionModel> oldDimMaps1;
                if(oldModel != null){
                    // A "map" chart reads its dims from the map config and does not filter out S
                    // dimensions here.
                    oldDimMaps1 = ((ChartModel)oldModel).getType().equals("map") ?
                            ((ChartModel)oldModel).getMap().getDims().stream()
                                    .collect(Collectors.toMap(DimensionModel::getDim, p -> p, (p1, p2) -> p1))
                            : ((ChartModel)oldModel).getChartConfig().stream().flatMap(p -> p.getDims().stream()).filter(p -> !p.getS())
                            .collect(Collectors.toMap(DimensionModel::getDim, p -> p, (p1, p2) -> p1));
                    oldDims = new ArrayList<>(oldDimMaps1.values());
                }
                // Same rule as the old side, applied to the new model; the cast assumes a chart
                // control always carries a ChartModel.
                Map<String, DimensionModel> newDimMaps = ((ChartModel)newModel).getType().equals("map") ?
                        ((ChartModel)newModel).getMap().getDims().stream()
                                .collect(Collectors.toMap(DimensionModel::getDim, p -> p, (p1, p2) -> p1))
                        : ((ChartModel)newModel).getChartConfig().stream().flatMap(p -> p.getDims().stream()).filter(p -> !p.getS())
                        .collect(Collectors.toMap(DimensionModel::getDim, p -> p, (p1, p2) -> p1));
                newDims = new ArrayList<>(newDimMaps.values());
                break;
            case "slider":
                oldDims = oldModel == null ? Collections.emptyList() : ((VarModel)oldModel).getDims();
                newDims = ((VarModel)newModel).getDims();
                break;
            case "report":
                oldDims = oldModel == null ? Collections.emptyList() : ((ReportModel)oldModel).getDims();
                newDims = ((ReportModel)newModel).getDims();
                break;
            case "dupontnode":
                Map<String, DimensionModel> oldDimMaps2;
                if(oldModel != null){
                    oldDimMaps2 = ((DupontModel)oldModel).getDupontConfig().stream().flatMap(p -> p.getDims()
                                    .stream()).filter(p -> !p.getS())
                            .collect(Collectors.toMap(DimensionModel::getDim, p -> p, (p1, p2) -> p1));
                    oldDims = new ArrayList<>(oldDimMaps2.values());
                }
                Map<String, DimensionModel> newDupontDimMaps = ((DupontModel)newModel).getDupontConfig().stream().flatMap(p -> p.getDims().stream()).filter(p -> !p.getS())
                        .collect(Collectors.toMap(DimensionModel::getDim, p -> p, (p1, p2) -> p1));
                newDims = new ArrayList<>(newDupontDimMaps.values());
                break;
            default:
                break;
        }
        return Pair.of(oldDims,newDims);
    }


    /**
     * 获取新增元素产生的选值器、修改产生的选值器和点击控件对应的选值器
     * 用于关联控件与选值器
     * @param oldModel 旧model
     * @param newModel 新model
     * @param item 控件
     * @param selectItems 所有选值器集合
     * @return 选值器控件
     */
    public static List<CustomItem> getModifyItemSelector(BaseModel oldModel, BaseModel newModel, CustomItem item, List<CustomItem> selectItems){

        Pair<List<DimensionModel>, List<DimensionModel>> pair = getModelDims(item,oldModel,newModel);
        List<DimensionModel> oldDims = pair.getLeft();
        List<DimensionModel> newDims = pair.getRight();

        final Map<String, CustomItem> selectItemMap = selectItems.stream()
                .collect(Collectors.toMap(CustomItem::getId, p -> p));
        // A null relSelectId becomes "" so that the equals check and the isNotEmpty check below
        // can treat "no selector" as an ordinary string value.
        final Map<String, String> oldDimSelectIdMap = oldDims.stream().filter(dim -> !dim.getS())
                .collect(Collectors.toMap(DimensionModel::getDim, v -> (v.getRelSelectId() == null ? "":v.getRelSelectId()), (o1, o2) -> o2));
        // 新增过滤、如果选值器为空新增选值器，否则修改
        Map<String,DimensionModel> newDimSelectIdMap = newDims.stream().filter(dim -> !dim.getS())
                .collect(Collectors.toMap(DimensionModel::getDim, v -> v, (o1, o2) -> o2));
        List<CustomItem> itemSelector = new ArrayList<>(newDimSelectIdMap.size());
        // 修改：1.相同维度与之前选值器不同，判断之前的选值器指向是否为空，如果指定别的选值器将其关联改为新的选值器，否则将其移除
        // 2.相同维度之前未有选值器，且当前字段有指定，新维度与原选值器关联
        if(MapUtils.isNotEmpty(oldDimSelectIdMap)){
            // First pass, over the old dimensions. If the dim is gone or no longer names a
            // selector, the control is detached from the old selector. If it names a different
            // selector, the control is detached from the old one and attached to the new one. If
            // the id is unchanged, nothing happens in this pass.
            oldDimSelectIdMap.forEach((dim,oldFilterId) -> {
                DimensionModel dimModel = newDimSelectIdMap.get(dim);
                if(dimModel != null && !StringUtils.isEmpty(dimModel.getRelSelectId())){
                    if(!dimModel.getRelSelectId().equals(oldFilterId)){
                        if(StringUtils.isNotEmpty(oldFilterId)){
                            CustomItem selectItem = selectItemMap.get(oldFilterId);
                            removeSelectItem(item.getId(),selectItem);
                            // The detached selector is returned too, because its relation list
                            // changed.
                            itemSelector.add(selectItem);
                        }
                        CustomItem newSelectItem = selectItemMap.get(dimModel.getRelSelectId());
                        // A linked id missing from selectItems is skipped here and in the new-side
                        // pass below.
                        if(newSelectItem != null){
                            modifySelectItem(item.getId(),newSelectItem);
                            itemSelector.add(newSelectItem);
                        }
                    }
                }else {
                    if(StringUtils.isNotEmpty(oldFilterId)){
                        CustomItem selectItem = selectItemMap.get(oldFilterId);
                        removeSelectItem(item.getId(),selectItem);
                        itemSelector.add(selectItem);
                    }
                }
            });
        }
        // Second pass: every new non-S dimension either gets a fresh selector or is attached to
        // its linked one. Example: old {Entity:"s1"} and new {Entity:"s2"}. Pass one detaches from
        // s1 and attaches to s2; pass two attaches to s2 again, adding no second relation entry.
        // The result is [s1, s2, s2].
        if(MapUtils.isNotEmpty(newDimSelectIdMap)){
            newDimSelectIdMap.forEach((key,dimModel) -> {
                if (StringUtils.isEmpty(dimModel.getRelSelectId())) {
                    CustomItem newSelectItem = addSelectItem(newModel.getModel(),newModel.getDataset(),getDimensionView(newModel), item.getId(), dimModel);
                    itemSelector.add(newSelectItem);
                    dimModel.setRelSelectId(newSelectItem.getId());
                } else {
                    CustomItem selectItem = selectItemMap.get(dimModel.getRelSelectId());
                    if (selectItem != null) {
                        modifySelectItem(item.getId(),selectItem);
                        itemSelector.add(selectItem);
                    }
                }
            });
        }
        return itemSelector;
    }

    /**
     * Builds a selector control with an empty "c" object and a SelectModel marked add=true and
     * edit=false. The model is related only to itemId and holds the dimension. Its view map holds
     * at most this one dimension's view; an absent or empty view id leaves the map empty.
     */
    private static CustomItem addSelectItem(String modelId, String dataSetId, JSONObject dimensionViews, String itemId, DimensionModel dim){
        CustomItem newItem = new CustomItem();
        JSONObject c = new JSONObject();
        newItem.setC(c);
        newItem.setType("select");

        SelectModel newSelectModel = new SelectModel();
        newSelectModel.setAdd(true);
        newSelectModel.setEdit(false);
        newSelectModel.setModel(modelId);
        newSelectModel.setDataset(dataSetId);
        newSelectModel.setRelationId(Collections.singletonList(itemId));
        newSelectModel.setDim(dim);
        JSONObject viewMap = new JSONObject();
        if(dimensionViews != null && StringUtils.isNotEmpty(dimensionViews.getString(dim.getDim()))){
            String viewId = dimensionViews.getString(dim.getDim());
            viewMap.fluentPut(dim.getDim(),viewId);
        }
        newSelectModel.setDimensionViews(viewMap);
        // The model is stored into the control first, and the global id is assigned afterwards.
        ModelHelper.updateModel(newItem,newSelectModel);
        newItem.setId(String.valueOf(GlobalIdUtil.genGlobalLongId()));
        return newItem;
    }

    /**
     * Attaching is idempotent: relationId is appended only when absent, then the model is written
     * back into the control with updateModel.
     */
    private static CustomItem modifySelectItem(String relationId,CustomItem selectItem){

        SelectModel selectModel = (SelectModel)ModelHelper.getModel(selectItem, SelectModel.class);
        if(!selectModel.getRelationId().contains(relationId)){
            selectModel.getRelationId().add(relationId);
        }
        ModelHelper.updateModel(selectItem,selectModel);
        return selectItem;
    }

    private static CustomItem removeSelectItem(String relationId,CustomItem selectItem){

        SelectModel selectModel = (SelectModel)ModelHelper.getModel(selectItem, SelectModel.class);
        // List.remove(Object) drops the first matching entry; an id that is not present leaves the
        // list unchanged.
        selectModel.getRelationId().remove(relationId);
        ModelHelper.updateModel(selectItem,selectModel);
        return selectItem;
    }

    /**
     * Returns a two-key JSON string, with userId converted to a string and userName as given by
     * UserUtils.
     */
    public static String getUserInfo() {
        JSONObject userInfoJson = new JSONObject(2);
        userInfoJson.put("userId", String.valueOf(UserUtils.getUserId()));
        userInfoJson.put("userName", UserUtils.getUserName());
        return userInfoJson.toJSONString();
    }

}
