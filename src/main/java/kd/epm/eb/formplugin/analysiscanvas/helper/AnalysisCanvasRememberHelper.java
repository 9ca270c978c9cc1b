/*
 * Keeps per-canvas user choices for the analysis canvas in a shared cache: the chosen model, the
 * dataset for each model, dimension models and views for each dataset, and the items chosen in the
 * selector. Every key is built by of, and every put uses the same TIMEOUT. The getters fill gaps
 * in different ways: getModel falls back to the user's saved preference and checks the result
 * against the role's model set, and getDataset falls back to the model's dataset numbered
 * "default". getSelectItems returns an empty list when nothing is cached.
 */
package kd.epm.eb.formplugin.analysiscanvas.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.budget.formplugin.util.UserSelectUtil;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DimensionModel;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 缓存帮助类
 *
 */
public class AnalysisCanvasRememberHelper
{

    public static final String ANALYSIS_CANVAS = "AnalysisCanvas:";

    public static final String MODEL = "model";
    public static final String DATASET = "dataset";
    public static final String VIEW = "view";
    public static final String SELECTOR = "selector";

    public static final int TIMEOUT = 86400;

    /**
     * Joins the parts with colons after the fixed prefix: of("c1", "model") gives
     * "AnalysisCanvas:c1:model", and of("c1", "42", "dataset") gives
     * "AnalysisCanvas:c1:42:dataset".
     */
    private static String of(String... params)
    {
        return ANALYSIS_CANVAS + String.join(":", params);
    }

    /**
     * 保存模型缓存
     *
     * @param canvasId 分析画板Id
     * @param value    模型Id
     */
    public static void saveModel(String canvasId, String value)
    {
        CacheServiceHelper.put(of(canvasId, MODEL), value, TIMEOUT);
    }

    /**
     * 获取模型缓存，如果无缓存，根据个人偏向和角色取默认模型
     *
     * @param view     视图
     * @param canvasId 分析画板Id
     * @return 模型Id
     */
    public static String getModel(IFormView view, String canvasId)
    {
        // The cached value is used first; a missing or empty one falls back to the user's saved
        // selection.
        String modelId = (String) CacheServiceHelper.get(of(canvasId, MODEL), String.class);
        if (StringUtils.isEmpty(modelId))
        {
            // 如果无缓存，根据个人偏向和角色取默认模型
            modelId = UserSelectUtil.getModelIdAfterCreateNewData(view, MODEL, false);
        }

        // 判断模型ID是否在角色模型范围内, 如果不在则取角色默认模型(第一个)
        Set<Long> roleModels = ModelUtil.getModelIds(view, false);

        // If the role has models and the chosen id is not among them, it is replaced by the first
        // id in the set's iteration order; with no role models the chosen id is kept unchanged.
        if (CollectionUtils.isNotEmpty(roleModels) && !roleModels.contains(IDUtils.toLong(modelId)))
        {
            Long[] modelIds = roleModels.toArray(new Long[0]);
            modelId = String.valueOf(modelIds[0]);
        }

        // 记住模型
        UserSelectUtil.saveUserSelectWhenModelChange(view, modelId);

        // The result is saved as the user's selection on every call but is not written back to
        // this cache.
        return modelId;
    }

    /**
     * 移除模型缓存
     *
     * @param canvasId 分析画板Id
     */
    public static void removeModel(String canvasId)
    {
        CacheServiceHelper.remove(of(canvasId, MODEL));
    }

    /**
     * 获取数据集缓存，如果无缓存，则取默认数据集
     *
     * @param canvasId 分析画板Id
     * @param modelId  模型Id
     * @return 数据集Id
     */
    public static String getDataset(String canvasId, String modelId)
    {
        // Datasets are cached per canvas and model, so switching the model reads a separate entry.
        String dataSetId = (String) CacheServiceHelper.get(of(canvasId, modelId, DATASET), String.class);
        // A cached id whose dataset no longer exists is treated like a miss, and the fallback
        // result is returned without being cached.
        if (StringUtils.isEmpty(dataSetId) || !checkDatasetExisted(dataSetId))
        {
            // modelId must be a numeric string here, because Long.valueOf throws
            // NumberFormatException otherwise; null is returned when the model has no dataset
            // numbered "default".
            QFilter qFilter = new QFilter("model", "=", Long.valueOf(modelId));
            QFilter qFilter1 = new QFilter("number", "=", "default");
            DynamicObject dynamicObject =
                    QueryServiceHelper.queryOne("eb_dataset", "id", new QFilter[]{qFilter, qFilter1});
            dataSetId = dynamicObject == null ? null : dynamicObject.getString("id");
        }
        return dataSetId;
    }

    /**
     * 检查数据集是否存在
     *
     * @param dataSetId 数据集Id
     * @return 是否存在
     */
    public static boolean checkDatasetExisted(String dataSetId)
    {
        return QueryServiceHelper.exists("eb_dataset", IDUtils.toLong(dataSetId));
    }

    /**
     * 保存数据集缓存
     *
     * @param canvasId 分析画板Id
     * @param modelId  模型Id
     * @param value    数据集Id
     */
    public static void saveDataset(String canvasId, String modelId, String value)
    {
        // An id that doesn't match an existing dataset raises a localized business exception and
        // leaves the cache unchanged.
        if (!checkDatasetExisted(value))
        {
            throw new KDBizException(ResManager.loadKDString("请选择要配置的数据集。",
                    "AnalysisCanvasDesignPlugin_18", "epm-eb-formplugin", new Object[0]));

        }
        CacheServiceHelper.put(of(canvasId, modelId, DATASET), value, TIMEOUT);
    }

    /**
     * 移除数据集缓存
     *
     * @param canvasId 分析画板Id
     * @param modelId  模型Id
     */
    public static void removeDataset(String canvasId, String modelId)
    {
        CacheServiceHelper.remove(of(canvasId, modelId, DATASET));
    }

    /**
     * 保存维度模型缓存
     *
     * @param canvasId  分析画板Id
     * @param datasetId 数据集Id
     * @param value     维度模型对象
     */
    public static void saveDimensionModel(String canvasId, String datasetId, String dimNumber, DimensionModel value)
    {
        // This key has no type segment, for example "AnalysisCanvas:c1:7:Entity", while dimension
        // views insert "view" before the dimension number.
        CacheServiceHelper.put(of(canvasId, datasetId, dimNumber), value, TIMEOUT);
    }

    /**
     * 获取维度模型缓存
     *
     * @param canvasId  分析画板Id
     * @param datasetId 数据集Id
     */
    public static DimensionModel getDimensionModel(String canvasId, String datasetId, String dimNumber)
    {
        return CacheServiceHelper.get(of(canvasId, datasetId, dimNumber), DimensionModel.class);
    }

    /**
     * 保存维度视图缓存
     *
     * @param canvasId  分析画板Id
     * @param datasetId 数据集Id
     * @param viewId    视图Id
     */
    public static void saveDimensionView(String canvasId, String datasetId, String dimNumber, String viewId)
    {
        // A blank view id is ignored, so any view cached earlier for this dimension stays in
        // place.
        if (StringUtils.isNotBlank(viewId))
        {
            CacheServiceHelper.put(of(canvasId, datasetId, VIEW, dimNumber), viewId, TIMEOUT);
        }
    }

    /**
     * 获取维度视图缓存
     *
     * @param canvasId  分析画板Id
     * @param datasetId 数据集Id
     * @return 视图Id
     */
    public static String getDimensionView(String canvasId, String datasetId, String dimNumber)
    {
        return CacheServiceHelper.get(of(canvasId, datasetId, VIEW, dimNumber), String.class);
    }

    /**
     * 保存选择器中选择的项缓存
     *
     * @param canvasId    分析画板Id
     * @param selectItems 选择器中选择的项
     */
    public static void saveSelectItems(String canvasId, List<CustomItem> selectItems)
    {
        // Items are stored as a JSON array string, which getSelectItems parses back into
        // CustomItem objects.
        String s = JSON.toJSONString(selectItems);
        CacheServiceHelper.put(of(canvasId, SELECTOR), s, TIMEOUT);
    }

    /**
     * 获取选择器中选择的项缓存
     *
     * @param canvasId 分析画板Id
     * @return 选择器中选择的项
     */
    public static List<CustomItem> getSelectItems(String canvasId)
    {
        String s = (String) CacheServiceHelper.get(of(canvasId, SELECTOR), String.class);
        if (StringUtils.isEmpty(s))
        {
            // Collections.emptyList is immutable, so callers must not add to the list returned
            // when nothing is cached.
            return Collections.emptyList();
        }
        return JSONObject.parseArray(s, CustomItem.class);
    }

    /**
     * 获取选择器中选择的项名称
     *
     * @param canvasId 分析画板Id
     * @param id       选择项Id
     * @return 选择器中选择的项名称
     */
    public static String getSelectName(String canvasId, String id)
    {
        // Returns the name of the first cached item whose id equals the given id, or an empty
        // string when nothing matches or nothing is cached.
        Optional<CustomItem> optional = getSelectItems(canvasId).stream()
                .filter(item -> item.getId()
                        .equals(id))
                .findFirst();
        if (optional.isPresent())
        {
            return optional.get()
                    .getName();
        }
        return "";
    }

    /**
     * 移除选择器中选择的项缓存
     *
     * @param canvasId 分析画板Id
     */
    public static void removeSelectItems(String canvasId)
    {
        CacheServiceHelper.remove(of(canvasId, SELECTOR));
    }

}
