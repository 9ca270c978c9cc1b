/*
 * Builds the rule catalog tree for the current tab of a list form. The tree is either a dataset
 * tree or a dependency tree of budget and apply template catalogs. Shared state lives in the
 * owning plugin's page cache: the active tab, the model id, the serialized trees, and the focus
 * and root node ids stored per tab. refreshTree is the entry point: it clears the tab's TreeView
 * and hands off to one builder, and both builders end in showTree. The dataset tree is reused from
 * the cache until clearTreeCache resets it.
 */
package kd.epm.eb.formplugin.bizRuleGroup2;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;

public class BizRuleGroupListTree2 {

    /**
     * The owning plugin supplies the controls and the page cache. The data model is read only to
     * get the business model id.
     */
    private AbstractListPlugin formPlugin;
    private IDataModel dataModel;


    /**
     * Each call wraps the same plugin and model in a new instance that holds no state of its own,
     * so anything shared between calls must live in the page cache.
     */
    public static BizRuleGroupListTree2 getInstance(AbstractListPlugin formPlugin, IDataModel dataModel) {

        return new BizRuleGroupListTree2(formPlugin, dataModel);
    }

    private BizRuleGroupListTree2(AbstractListPlugin formPlugin, IDataModel dataModel) {
        this.formPlugin = formPlugin;
        this.dataModel = dataModel;
    }

    /**
     * 根据当前页签重建规则目录树，未选择业务模型时给出提示
     */
    public void refreshTree() {
        Long bizModelID = BizRuleGroupListCommon2.getBizModelId(dataModel);

        // A missing or zero business model returns before the tree is cleared, so the old nodes
        // stay and only the label text changes.
        if (null == bizModelID || 0 == bizModelID) {
            Label label = (Label) formPlugin.getControl("bizmodellabel");
            label.setText(ResManager.loadKDString("请选择业务模型。", "BizRuleGroupListTree2_0", "epm-eb-formplugin", new Object[0]));
            return;
        }

        String tab = BizRuleGroupListCommon2.getTabInfo(getTab());
        TreeView tree = (TreeView) formPlugin.getControl(
                BizRuleGroupListCommon2.getControlNameFromTab("bizrulecatalog", getTab()));
        // All nodes are removed first because both builders add a fresh root with id "0".
        tree.deleteAllNodes();

        // Any tab other than "depend", compared without regard to case, gets the dataset tree.
        if (tab.equalsIgnoreCase("depend")) {
            initDependTree();
        } else {
            initCubeTree();
        }
    }

    /**
     * 清除树缓存
     */
    public void clearTreeCache() {
        // initCubeTree treats an empty "treelistdata1" entry as a miss, so nulling it forces the
        // next refresh to rebuild from the database.
        formPlugin.getPageCache().put("treelistdata1", null);
        formPlugin.getPageCache().put("treeCacheName", null);
    }

    private Long getModelID(){
        // Long.valueOf throws NumberFormatException when the cache holds no "KEY_MODEL_ID", so the
        // plugin must store the model id before any tree is built.
        return Long.valueOf(formPlugin.getPageCache().get("KEY_MODEL_ID"));
    }


    /**
     * 按数据集构建规则目录树，并缓存树结构
     */
    private void initCubeTree() {
        String rootNodeId = "0";
        TreeNode rootTreeNode;
        //取缓存
        String rootCache = formPlugin.getPageCache().get("treelistdata1");
        // When the cache entry is empty, the tree is rebuilt from the database. Otherwise the
        // saved JSON is deserialized and shown as it is, so database changes made after caching
        // appear only after clearTreeCache.
        if (StringUtils.isEmpty(rootCache)) {
            Long modelIdLong = getModelID();
            Long bizModelIdLong = BizRuleGroupListCommon2.getBizModelId(dataModel);

            List<Map<String, Object>> rowMapList = DbUtils.getRowMapList(this.getClass().getName(), DBRoute.of("epm"),
                    "select fid,fbizmodels from t_eb_bizruleset where fmodel = ? and fbizctrlrangeid = ?",
                    ObjUtils.getObjectArray(modelIdLong, bizModelIdLong));
            if (CollectionUtils.isEmpty(rowMapList)) {
                // With no matching rule sets, nothing is added or cached and the cleared tree
                // stays empty.
                return;
            }
            // fbizmodels holds comma-separated dataset ids. For example, "101,0,102" adds 101 and
            // 102, because null and non-positive values are skipped. The set also drops ids that
            // several rule sets share.
            Set<Long> appScenIdLongSet = new LinkedHashSet<>();
            for (Map<String, Object> rowMap : rowMapList) {
                String fbizmodelsString = ObjUtils.getString(rowMap.get("fbizmodels"));
                if (StringUtils.isBlank(fbizmodelsString)) {
                    continue;
                }
                String[] fbizmodelIdLongStringArray = StringUtils.split(fbizmodelsString, ",");
                if (ArrayUtils.isEmpty(fbizmodelIdLongStringArray)) {
                    continue;
                }

                for (String fbizmodelIdLongString : fbizmodelIdLongStringArray) {
                    Long fbizmodelIdLong = ObjUtils.getLong(fbizmodelIdLongString);
                    if (null == fbizmodelIdLong || fbizmodelIdLong <= 0) {
                        continue;
                    }
                    appScenIdLongSet.add(fbizmodelIdLong);
                }
            }

            // Ids with no eb_dataset row drop out. The children follow this map's iteration order,
            // not the order of the id set.
            final Map<Long, String> datasetMap = QueryServiceHelper.query("eb_dataset", "id,name",
                            new QFilter[]{new QFilter("id", "in", appScenIdLongSet)})
                    .stream()
                    .collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getString("name")));

            rootTreeNode = new TreeNode();

            //数据集节点
            this.getRooTreeNode(rootTreeNode, rootNodeId,
                    ResManager.loadKDString("数据集", "BizRuleGroupListTree2_1", "epm-eb-formplugin", new Object[0]));
            for (Map.Entry<Long, String> dataSetMapEntry : datasetMap.entrySet()) {


                // The root's child list is created on the first dataset, so a root without
                // datasets keeps a null child list.
                List<TreeNode> childrenTreeNodeList = rootTreeNode.getChildren();
                if (childrenTreeNodeList == null) {
                    childrenTreeNodeList = new ArrayList<>(16);
                    rootTreeNode.setChildren(childrenTreeNodeList);
                }
                TreeNode datasetNode = new TreeNode();
                datasetNode.setParentid(rootTreeNode.getId());
                datasetNode.setId(String.valueOf(dataSetMapEntry.getKey()));
                datasetNode.setText(dataSetMapEntry.getValue());

                Map<String, Object> data = new HashMap<>(16);
                data.put("id", datasetNode.getId());
                data.put("name", datasetNode.getText());
                // Dataset nodes are level "2" under the level "1" root.
                data.put("level", "2");
                datasetNode.setData(data);
                childrenTreeNodeList.add(datasetNode);

            }
            // The focus and root ids are stored under tab-specific keys, and both point at root
            // "0".
            formPlugin.getPageCache()
                    .put(BizRuleGroupListCommon2.getControlNameFromTab("focus_node_id_", getTab()), rootNodeId);
            formPlugin.getPageCache()
                    .put(BizRuleGroupListCommon2.getControlNameFromTab("rootnodeid_", getTab()), rootNodeId);
            formPlugin.getPageCache().put("treelistdata1", SerializationUtils.toJsonString(rootTreeNode));
            // Search state in the page cache is cleared whenever a new tree is built.
            TreeSearchUtil.clearSearchPageCache(formPlugin.getPageCache(), new TreeSearchUtil.TreeSearchParam());
        } else {
            rootTreeNode = (TreeNode) SerializationUtils.fromJsonString(rootCache, TreeNode.class);
        }
        showTree(rootTreeNode, rootNodeId);
    }

    /**
     * Builds a "全部" root on every call, without a cache lookup. It has up to two branches, budget
     * template catalogs and apply template catalogs, and each branch is pruned to catalogs that
     * lead to a template that has rules.
     */
    private void initDependTree() {
        ObjectNode objectNode = JsonUtils.createObjectNode();
        objectNode.put("modelIdLong", formPlugin.getModelId());
        objectNode.put("bizModelIdLong", BizRuleGroupListCommon2.getBizModelId(dataModel));

        String rootNodeId = "0";
        TreeNode root = new TreeNode();
        this.getRooTreeNode(root, rootNodeId,
                ResManager.loadKDString("全部", "BizRuleGroupListTree2_2", "epm-eb-formplugin", new Object[0]));
        // The flag is keyed by the JSON of the model and business model ids. When it reads true,
        // every query is skipped and only the bare root is shown.
        boolean noRuleBoolean = CacheUtils.getBoolean(formPlugin.getPageCache(), objectNode.toString());
        if (!noRuleBoolean) {
            Long bizModelIdLong = BizRuleGroupListCommon2.getBizModelId(dataModel);
            // Templates are limited to the business model's datasets and to the current model.
            DynamicObjectCollection dataSet = QueryServiceHelper.query("eb_dataset", "id", new QFilter[]{new QFilter("businessmodel", "=", bizModelIdLong)});
            Set<Long> dataSetId = dataSet.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());

            //获取报表模板
            QFilter qFilter = new QFilter("dataset", "in", dataSetId);
            qFilter.and("model", "=", getModelID());
            DynamicObjectCollection templateCollection = QueryServiceHelper.query("eb_templateentity",
                    "id, name, number, templatecatalog.id", new QFilter[]{qFilter});
            // tempMap maps each template id to a one-entry map of {catalog id -> template name}.
            Map<Long, Map<String, String>> tempMap = getTemplateMap(templateCollection, "id", "templatecatalog.id");
            Map<Long, Map<String, String>> templateMap = new HashMap<>(16);
            if (tempMap.size() != 0) {
                // Only templates with rule relations are kept, regrouped by catalog. For example,
                // templates 7 and 8 in catalog 3 give {3 -> {"7" -> name7, "8" -> name8}}.
                Set<Long> templateWithRule = RuleRelationService.getInstance()
                        .listTemplateByTemplateId(tempMap.keySet());

                templateWithRule.forEach(e -> {
                    Map<String, String> info = tempMap.get(e);
                    // A template id's inner map has exactly one entry, so its first key is the
                    // template's catalog id.
                    Map.Entry<String, String> entry = info.entrySet().iterator().next();
                    long tempCatalog = Long.parseLong(entry.getKey());
                    Map<String, String> info_new = templateMap.get(tempCatalog);
                    if (info_new == null) {
                        info_new = new HashMap<>(16);
                    }
                    info_new.put(e.toString(), entry.getValue());
                    templateMap.put(tempCatalog, info_new);
                });
            }

            //获取报表目录
            String selectFields = "id,name,number,parent,sequence,longnumber,level";
            QFilter fModelId = new QFilter("model", "=", getModelID());
            QFilter[] filters = {fModelId};
            String orderBys = "sequence";
            DynamicObjectCollection dys = QueryServiceHelper.query("eb_templatecatalog", selectFields, filters, orderBys);
            // Catalogs are grouped by parent, as {parent id -> {child id -> child name}}, which is
            // the shape getTreeNode walks down.
            Map<Long, Map<String, String>> templateArrMap = getTemplateMap(dys, "parent", "id");
            // The lowest-level catalog becomes the "预算模板" node at level "2". It keeps its own
            // catalog id so getTreeNode can find its children, and it is added even when no
            // template below it has rules.
            dys.stream().min(Comparator.comparingInt(e -> e.getInt("level"))).ifPresent(e -> {
                TreeNode minNode = getChildNode(root.getId(), e.getString("id"),
                        ResManager.loadKDString("预算模板", "TemplateUserPermPlugin_18", "epm-eb-formplugin", new Object[0]), "2");
                getTreeNode(minNode, templateArrMap, templateMap, "3", "budget");
                root.addChild(minNode);
            });

            //填报模板
            QFilter qFilter2 = new QFilter("dataset", "in", dataSetId);
            qFilter2.and("model", "=", getModelID());

            DynamicObjectCollection applyTemplateColl = QueryServiceHelper.query("eb_applytemplate",
                    "id, name, number, templatetype.id", new QFilter[]{qFilter2});
            Map<Long, Map<String, String>> applyTempMap = getTemplateMap(applyTemplateColl,
                    "id", "templatetype.id");
            Map<Long, Map<String, String>> applyTemplateMap = new HashMap<Long, Map<String, String>>(16);
            if (applyTempMap.size() > 0) {
                Set<Long> templateWithRule = RuleRelationService.getInstance()
                        .listApplyTemplateByTemplateId(applyTempMap.keySet());

                templateWithRule.forEach(e -> {
                    Map<String, String> info = applyTempMap.get(e);
                    Map.Entry<String, String> entry = info.entrySet().iterator().next();
                    long tempCatalog = Long.parseLong(entry.getKey());
                    // This is the same regrouping by catalog as for budget templates, using
                    // computeIfAbsent instead of a get-then-put.
                    Map<String, String> info_new = applyTemplateMap.computeIfAbsent(tempCatalog, v -> Maps.newHashMap());
                    info_new.put(e.toString(), entry.getValue());
                });
            }

            //获取申报类型
            String applyFields = "id,name,number,parent,sequence,longnumber,level";
            QFilter catFilter = new QFilter("model", "=", getModelID());
            DynamicObjectCollection applyDys = QueryServiceHelper.query("eb_applytemplatelog", applyFields,
                    catFilter.toArray(), "sequence");
            Map<Long, Map<String, String>> applyTemplateArrMap = getTemplateMap(applyDys, "parent", "id");
            // The apply branch mirrors the budget branch, using apply template types as catalogs.
            applyDys.stream().min(Comparator.comparingInt(e -> e.getInt("level"))).ifPresent(e -> {
                TreeNode applyMinNode = getChildNode(root.getId(), e.getString("id"),
                        ResManager.loadKDString("申报模板", "TemplateUserPermPlugin_19", "epm-eb-formplugin", new Object[0]), "2");
                getTreeNode(applyMinNode, applyTemplateArrMap, applyTemplateMap, "3", "apply");
                root.addChild(applyMinNode);
            });
        }

        // The tree is saved under "treeCacheName", but this builder itself never reads it back.
        formPlugin.getPageCache().put("treeCacheName", SerializationUtils.toJsonString(root));
        TreeSearchUtil.clearSearchPageCache(formPlugin.getPageCache(), new TreeSearchUtil.TreeSearchParam());
        formPlugin.getPageCache()
                .put(BizRuleGroupListCommon2.getControlNameFromTab("focus_node_id_", getTab()), rootNodeId);
        formPlugin.getPageCache()
                .put(BizRuleGroupListCommon2.getControlNameFromTab("rootnodeid_", getTab()), rootNodeId);

        showTree(root, rootNodeId);
    }


    /**
     * Groups rows by the value of the keyWord field, and each inner map maps the id field as a
     * string to the row's name. A later row with the same key and id overwrites the earlier name.
     */
    private Map<Long, Map<String, String>> getTemplateMap(DynamicObjectCollection templates, String keyWord, String id) {
        Map<Long, Map<String, String>> templateMap = new HashMap<>(16);
        for (DynamicObject template : templates) {
            Long key = template.getLong(keyWord);
            Map<String, String> templateInfoMap = templateMap.get(key);
            if (templateInfoMap == null) {
                templateInfoMap = new HashMap<>(16);
            }
            templateInfoMap.put(template.getString(id), template.getString("name"));
            templateMap.put(key, templateInfoMap);
        }
        return templateMap;
    }

    private void showTree(TreeNode root, String rootNodeId) {
        TreeView tree = (TreeView) formPlugin.getControl(
                BizRuleGroupListCommon2.getControlNameFromTab("bizrulecatalog", getTab()));
        // The root is added, focused and expanded before its children are expanded.
        tree.addNode(root);
        tree.focusNode(root);
        tree.expand(rootNodeId);
        expandAll(root,1);
    }

    /**
     * Starting from level 1, every direct child of the root is expanded, since the loop runs over
     * all of them. The recursive calls receive 0 or less and return at once, so deeper nodes stay
     * collapsed.
     */
    private void expandAll(TreeNode root, int level) {
        if (level < 1) {
            return;
        }
        TreeView tree = (TreeView) formPlugin.getControl(
                BizRuleGroupListCommon2.getControlNameFromTab("bizrulecatalog", getTab()));
        List<TreeNode> child = root.getChildren();
        if (child == null || child.size() == 0) {
            return;
        }
        for (TreeNode childNode : child) {
            tree.expand(childNode.getId());
            level--;
            expandAll(childNode,level);
        }

    }


    /**
     * Recursively attaches sub-catalogs and rule-bearing templates under a catalog node. It
     * returns null when nothing below the node has such a template, and that tells the caller to
     * prune the node.
     */
    private TreeNode getTreeNode(TreeNode node, Map<Long, Map<String, String>> templateArrays, Map<Long, Map<String, String>> templates,
                                 String level, String type) {
        List<TreeNode> children = node.getChildren();
        boolean hasNextNode = false;
        if (children == null) {
            children = new ArrayList<>(16);
        }
        // Node ids must parse as long, which holds for catalog ids but would fail for a template
        // leaf; leaves are never passed back in.
        Map<String, String> templateArraySet = templateArrays.get(Long.parseLong(node.getId()));
        Map<String, String> templateSet = templates.get(Long.parseLong(node.getId()));
        if (templateArraySet != null && templateArraySet.size() != 0) {
            for (Map.Entry<String, String> templateArray : templateArraySet.entrySet()) {
                TreeNode childNode = getChildNode(node.getId(), templateArray.getKey(), templateArray.getValue(), level);
                childNode.setType(type);
                // Child catalogs get the next level number, for example "3" then "4", and are
                // attached only when their own subtree is kept.
                TreeNode nextNode = getTreeNode(childNode, templateArrays, templates, String.valueOf(Integer.parseInt(level) + 1), type);
                if (nextNode != null) {
                    children.add(childNode);
                    // The list is set only once. If the node already had children, that existing
                    // list receives the adds directly.
                    if (node.getChildren() == null) {
                        node.setChildren(children);
                    }
                    hasNextNode = true;
                }

            }
        }
        if (templateSet != null && templateSet.size() != 0) {
            for (Map.Entry<String, String> template : templateSet.entrySet()) {
                // Template leaves get the level but no type, unlike the catalog nodes above.
                TreeNode childNode = getChildNode(node.getId(), template.getKey(), template.getValue(), level);
                children.add(childNode);
                if (node.getChildren() == null) {
                    node.setChildren(children);
                }
            }
        }
        // A node is kept when it has a kept sub-catalog or at least one template.
        if (!hasNextNode && (templateSet == null || templateSet.size() == 0)) {
            return null;
        } else {
            return node;
        }
    }

    /**
     * The data map repeats id, name and level so the node's data carries them alongside its id and
     * text.
     */
    private TreeNode getChildNode(String parentId, String id, String name, String level) {
        TreeNode childNode = new TreeNode();
        childNode.setParentid(parentId);
        childNode.setId(id);
        childNode.setText(name);
        Map<String, Object> data = new HashMap<>(16);
        data.put("id", id);
        data.put("name", name);
        data.put("level", level);
        childNode.setData(data);
        return childNode;
    }

    private String getTab() {
        // This returns null when no tab has been cached.
        return (String) formPlugin.getPageCache().get("cache_tab");
    }

    /**
     * Sets up the root with an empty parent id and level "1". The given text is passed to
     * loadKDString as its default text.
     */
    private void getRooTreeNode(TreeNode root, String rootNodeId, String text) {
        root.setId(rootNodeId);
        root.setParentid("");
        root.setText(ResManager.loadKDString(text, "bizRuleGroupListPlugin_6", "BizRuleGroupListTree2_3",
                new Object[0]));

        Map<String, Object> data = new HashMap<>();
        data.put("id", rootNodeId);
        data.put("name", root.getText());
        data.put("level", "1");
        root.setData(data);
    }

}
