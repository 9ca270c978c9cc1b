package kd.epm.eb.formplugin.report.designer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.formplugin.report.query.ReportQueryHelper;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.metric.IMetricDimMmeber;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

/**
 * The report query designer's dimension controls: each dimension of the dataset has a member F7 whose key is
 * "ebf7_" and its number in lower case (custom dimensions "ebf7_customize" and their order), followed by its panel
 * ("_page", "_row" or "_col").
 */
public class ReportQueryDesignerHelper {

    /**
     * Eagerly created and stateless, so one shared instance serves all callers.
     */
    private static final ReportQueryDesignerHelper INSTANCE = new ReportQueryDesignerHelper();

    public static ReportQueryDesignerHelper getInstance() {
        return INSTANCE;
    }

    /**
     * The designer's view point: for each dimension of the template, its control key and the dimension (id,
     * number, name, order, member entity, key and panel), page and viewpoint dimensions first, then the rows and
     * the columns of its partitions.
     */
    public Map<String, Map<String, String>> getPointEntryFromTemplateModel(ITemplateModel templateModel, Long dataSetId) {
        Long modelId = templateModel.getModelId();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Map<String, Map<String, String>> pointEntry = new LinkedHashMap<>(16);
        for (IPageDimensionEntry page : templateModel.getPagemembentry()) {
            putPoint(pointEntry, modelCache, modelId, dataSetId, page.getDimension().getNumber(), "page");
        }
        // Viewpoint dimensions share the "page" suffix, so they map to page controls. A dimension
        // met twice overwrites the same key but keeps its first position in the LinkedHashMap.
        for (IViewPointDimensionEntry viewPoint : templateModel.getViewpointmembentry()) {
            putPoint(pointEntry, modelCache, modelId, dataSetId, viewPoint.getDimension().getNumber(), "page");
        }
        // Without a partition setting, only page and viewpoint dimensions get entries.
        if (templateModel.getPartitionSetting() != null) {
            for (String dimNumber : getPartitionDims(templateModel.getPartitionSetting().getRowPartition())) {
                putPoint(pointEntry, modelCache, modelId, dataSetId, dimNumber, "row");
            }
            for (String dimNumber : getPartitionDims(templateModel.getPartitionSetting().getColPartition())) {
                putPoint(pointEntry, modelCache, modelId, dataSetId, dimNumber, "col");
            }
        }
        return pointEntry;
    }

    private void putPoint(Map<String, Map<String, String>> pointEntry, IModelCacheHelper modelCache, Long modelId, Long dataSetId,
            String dimNumber, String suffix) {
        Dimension dimension = modelCache.getDimension(dimNumber);
        // Each call rebuilds the dataset's F7 map, so the cost grows with dimensions times dataset
        // size.
        String ctrlKey = getControlKeyByDimNum(modelId, dataSetId, dimNumber, suffix);
        // A dimension that is no longer in the model or the dataset has no control.
        if (dimension == null || ctrlKey == null) {
            return;
        }
        // The panel key is the suffix plus "dimpanel1", e.g. "rowdimpanel1".
        pointEntry.put(ctrlKey, ReportQueryHelper.getDimMap(dimension.getId(), dimension.getNumber(), dimension.getName(),
                dimension.getSeq(), dimension.getMemberModel(), ctrlKey, suffix + "dimpanel1"));
    }

    private static Set<String> getPartitionDims(List<RowColPartition> partitions) {
        // Insertion order keeps the first-seen order. Duplicates across partitions, or between
        // entries and metrics, collapse to one.
        Set<String> dims = new LinkedHashSet<>(16);
        for (RowColPartition partition : partitions) {
            for (IRowColDimensionEntry entry : partition.getRowColDimensionEntries()) {
                dims.add(entry.getDimension().getNumber());
            }
            for (IMetricDimMmeber metric : partition.getMetricDimMmebers()) {
                dims.add(metric.getDimnumber());
            }
        }
        return dims;
    }

    /**
     * A query template must place every dimension of its dataset (page, viewpoint, row or column); the missing
     * ones stop it.
     */
    public void checkDimensionisAll(ITemplateModel templateModel) {
        Set<String> templateDims = new LinkedHashSet<>(16);
        templateModel.getPagemembentry().forEach(e -> templateDims.add(e.getDimension().getNumber()));
        templateModel.getViewpointmembentry().forEach(e -> templateDims.add(e.getDimension().getNumber()));
        if (templateModel.getPartitionSetting() != null) {
            templateDims.addAll(getPartitionDims(templateModel.getPartitionSetting().getRowPartition()));
            templateDims.addAll(getPartitionDims(templateModel.getPartitionSetting().getColPartition()));
        }
        Long dataSetId = templateModel.getTemplateBaseInfo() == null ? null : templateModel.getTemplateBaseInfo().getDatasetID();
        List<String> missing = new ArrayList<>(4);
        for (Dimension dimension : ModelCacheContext.getOrCreate(templateModel.getModelId()).getDimensionList(dataSetId)) {
            // Numbers match case-insensitively, and the missing list keeps dimension names in the
            // dataset's order.
            if (templateDims.stream().noneMatch(dimension.getNumber()::equalsIgnoreCase)) {
                missing.add(dimension.getName());
            }
        }
        if (!missing.isEmpty()) {
            // Missing names are joined with "、", e.g. two missing dimensions give "A、B" in the
            // message.
            throw new KDBizException(ResManager.loadResFormat("模板缺少维度%1，请修改模板。", "ReportQueryDesignerHelper_0",
                    "epm-eb-formplugin", String.join("、", missing)));
        }
    }

    /**
     * The control key of a dimension in a panel ("ebf7_account_row"), null for a dimension not in the dataset.
     */
    public String getControlKeyByDimNum(Long modelId, Long dataSetId, String dimNumber, String suffix) {
        for (Map.Entry<String, String> entry : getAllF7Map(modelId, dataSetId, true).entrySet()) {
            // The first dimension whose number matches case-insensitively wins. Values are never
            // null, since a null number would already have thrown at toLowerCase.
            if (entry.getValue().equalsIgnoreCase(dimNumber)) {
                return entry.getKey() + "_" + suffix;
            }
        }
        return null;
    }

    /**
     * The base F7 key of each dimension (of the dataset when checked, else of the model) to its number.
     */
    public Map<String, String> getAllF7Map(Long modelId, Long dataSetId, boolean onlyDataSetDims) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // When onlyDataSetDims is false, all model dimensions are used, in the order of the model
        // cache's values.
        List<Dimension> dimensions = onlyDataSetDims ? modelCache.getDimensionList(dataSetId) : new ArrayList<>(modelCache.getDimensions().values());
        Map<String, String> f7KeyMap = new LinkedHashMap<>(16);
        // Custom dimensions are numbered from 1 in the order they are met.
        int userDefinedIndex = 1;
        for (Dimension dimension : dimensions) {
            String dimNumber = dimension.getNumber();
            String f7Key = "ebf7_" + dimNumber.toLowerCase();
            // Custom keys depend on position, not number. With custom dimensions A then B in the
            // model and only B in the dataset, B is "ebf7_customize1" for the dataset but
            // "ebf7_customize2" model-wide.
            if ("epm_userdefinedmembertree".equals(SysDimensionEnum.getMemberTreemodelByNumber(dimNumber))) {
                f7Key = "ebf7_customize" + userDefinedIndex++;
            }
            // Two system numbers differing only in case give the same key, and the later one
            // replaces the earlier.
            f7KeyMap.put(f7Key, dimNumber);
        }
        return f7KeyMap;
    }
}
