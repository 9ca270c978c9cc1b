package kd.epm.eb.formplugin.executeanalyse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.HashSet;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.dataSet.BusinessModel;
import kd.epm.eb.common.execanalyse.AnalyseType;
import kd.epm.eb.formplugin.executeanalyse.entity.BizModel;

/**
 * What the analysis scheme lists share: the tree of scheme types, business models and their
 * datasets. A node id has the form type[_bizModel[_busModel]]; the root is the ALL type.
 */
public interface AnalyseCommonMethod {

    Long getModelId();

    /** Datasets that have execution-analysis schemes. */
    List<Long> getBusModelIdsByExecute();

    /** Datasets that have multi-dimensional analysis schemes. */
    List<Long> getBusModelIdsByMultiDim();

    /**
     * Business models of the model (all of them when bizModelIds is null), each with its
     * datasets, in number order.
     */
    default List<BizModel> getBizModels(List<Long> bizModelIds, Long modelId) {
        QFilter filter = new QFilter("model", "=", modelId);
        // When bizModelIds is null, no id filter is added.
        if (bizModelIds != null) {
            filter.and(new QFilter("id", "in", bizModelIds));
        }
        // Ordered by number, and the linked map keeps that order in the result.
        DynamicObjectCollection bizRows = QueryServiceHelper.query("eb_businessmodel", "id,number,name", filter.toArray(), "number");
        Map<Long, BizModel> bizModels = new LinkedHashMap<>(16);
        for (DynamicObject row : bizRows) {
            bizModels.put(row.getLong("id"), new BizModel(row.getLong("id"), row.getString("number"), row.getString("name")));
        }
        // With no business models, no dataset query is made.
        if (bizModels.isEmpty()) {
            return new ArrayList<>(0);
        }
        QFilter dsFilter = new QFilter("businessmodel", "in", new ArrayList<>(bizModels.keySet()));
        // Datasets are ordered by number, so each business model lists its datasets in number
        // order.
        DynamicObjectCollection dsRows = QueryServiceHelper.query("eb_dataset", "id,number,name,businessmodel", dsFilter.toArray(), "number");
        for (DynamicObject row : dsRows) {
            BizModel bizModel = bizModels.get(row.getLong("businessmodel"));
            if (bizModel != null) {
                bizModel.getBusModels().add(new BusinessModel(row.getLong("id"), row.getString("number"), row.getString("name")));
            }
        }
        return new ArrayList<>(bizModels.values());
    }

    /**
     * The datasets among busModels that have schemes of the type ("multidim" for multi-dimensional,
     * anything else for execution analysis).
     */
    default List<BusinessModel> getExistDataBusModels(List<BusinessModel> busModels, String type) {
        // Any type that does not resolve to MULTI_DIM uses the execution-analysis ids.
        AnalyseType analyseType = AnalyseType.getEnumByValue(type);
        // Copied into a set so each dataset check is a hash lookup. getRootNode calls this once
        // per business model and type, so with 3 business models the id lists are fetched 6 times.
        Set<Long> ids = new HashSet<>(analyseType == AnalyseType.MULTI_DIM ? getBusModelIdsByMultiDim() : getBusModelIdsByExecute());
        return busModels.stream().filter(b -> ids.contains(b.getId())).collect(Collectors.toList());
    }

    /**
     * Adds under parent a node for the business model and, below it, one node per dataset.
     */
    default void addNodeToChild(TreeNode parent, BizModel bizModel, List<BusinessModel> busModels) {
        // Node ids extend the parent's id. Under type node "T", business model 5 with dataset 9
        // gives "T_5" and "T_5_9".
        String bizNodeId = parent.getId() + "_" + bizModel.getId();
        TreeNode bizNode = new TreeNode(parent.getId(), bizNodeId, bizModel.getName());
        for (BusinessModel busModel : busModels) {
            bizNode.addChild(new TreeNode(bizNodeId, bizNodeId + "_" + busModel.getId(), busModel.getName()));
        }
        parent.addChild(bizNode);
    }

    /**
     * The scheme tree: the ALL root, a node per scheme type, and below each type the business
     * models and datasets that have schemes of that type.
     */
    default TreeNode getRootNode(Long modelId, IFormView view) {
        // The root has an empty parent id and uses the ALL type value as its own id.
        TreeNode root = new TreeNode("", AnalyseType.ALL.getValue(), AnalyseType.ALL.getDesc());
        root.setIsOpened(true);
        List<BizModel> bizModels = getBizModels(null, modelId);
        // Multi-dimensional comes before execution analysis in the tree.
        for (AnalyseType type : new AnalyseType[]{AnalyseType.MULTI_DIM, AnalyseType.EXECUTE}) {
            TreeNode typeNode = new TreeNode(root.getId(), type.getValue(), type.getDesc());
            for (BizModel bizModel : bizModels) {
                List<BusinessModel> busModels = getExistDataBusModels(bizModel.getBusModels(), type.getValue());
                // Business models with no dataset holding schemes of this type are left out. The
                // type node is added even when it has no children.
                if (!busModels.isEmpty()) {
                    addNodeToChild(typeNode, bizModel, busModels);
                }
            }
            root.addChild(typeNode);
        }
        return root;
    }
}
