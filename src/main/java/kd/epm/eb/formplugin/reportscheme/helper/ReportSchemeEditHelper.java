/*
 * Builds the trees shown on the report-scheme allocation page and guards the scheme against
 * concurrent editing. The entity (organisation) tree, the entity custom-property tree and the
 * template tree are each built from the model. Each root node is then turned into JSON,
 * gzip-compressed, Base64-encoded and put in the page cache under a key the caller supplies, so
 * any reader must undo those steps in reverse order. The template tree joins budget templates and
 * declaration templates under one synthetic root and then prunes catalogs that hold no template. A
 * data mutex keyed by scheme id and model locks, unlocks and reports the editing user. A final
 * check tests the chosen version and data type against the page members of every budget template
 * assigned to the scheme.
 */
package kd.epm.eb.formplugin.reportscheme.helper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.impl.MutexFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.servicehelper.DimensionPropertyServiceHelper;
import kd.epm.eb.business.tree.CusPropertyTreeBuilder;
import kd.epm.eb.business.tree.DynamicTreeBuilder;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.ShowTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.F7TreeUtils;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.spread.util.GZIPUtils;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.IBaseEntry;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelHelper;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.TemplateMutexServiceHelper;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

import org.jetbrains.annotations.NotNull;

/**
 * 编制方案分配页面数据清洗
 */
public class ReportSchemeEditHelper {

    /**
     * Entity and operation keys passed to every require, release and getLockInfo call, so the
     * three must stay identical for a lock to be found and released.
     */
    private static final String ENTITY_KEY = "eb_rptscheme";
    private static final String OPERATION_KEY = "alter";
    private static final String separation = "!!";

    // 锁定时长，单位为毫秒
    private static final long LOCK_KEEP_TIME_MS = Long.parseLong(System.getProperty("mutex.maxkeeptime_h", "8")) * 60L * 60L * 1000L;

    /**
     * 根据业务模型获取粗粒度组织树
     *
     * @param fillOrgScheme
     * @param treeView
     */
    public static void refreshOrgTree(ShowTypeEnum showType, Long model, TreeView treeView, IPageCache pageCache, String fillOrgCacheKey, Long fillOrgScheme, Long bizModel) {
        IModelCacheHelper modeCache = ModelCacheContext.getOrCreate(model);
        // Multi-select F7 parameter bound to the model's Entity dimension, so the tree lists
        // organisation members of this model.
        MemberF7Parameter orgF7Parameter = NewF7Utils.multipleF7(model, modeCache.getDimension(SysDimensionEnum.Entity.getNumber()).getId());

        orgF7Parameter.setVerifyPermission(true);//权限过滤
        // "not like %offsetentry" drops every member whose number ends in offsetentry.
        QFilter f7FilterOrg = new QFilter("number", "not like", "%offsetentry");
        orgF7Parameter.setCustomFilters(f7FilterOrg.toSerializedString());
        orgF7Parameter.setShowDisableVisible(false);
        orgF7Parameter.setCanSelectRoot(false);
        orgF7Parameter.setShowType(showType);
        orgF7Parameter.setStepLoad(false);
        orgF7Parameter.setShowLeaf(true);
        orgF7Parameter.setBusModelId(bizModel);
        // The business model and view scheme narrow the members the builder loads.
        orgF7Parameter.setViewId(fillOrgScheme);

        DynamicTreeBuilder orgTree = DynamicTreeBuilder.get(orgF7Parameter);
        // The tree is loaded in full (step loading off, leaves shown), and the builder writes the
        // nodes into the tree view itself.
        TreeNode orgRoot = orgTree.buildTree(treeView, pageCache, Collections.emptySet());
        // The root is disabled and hidden, so only its descendants are visible and can be chosen.
        orgRoot.setDisabled(true);
        treeView.setRootVisible(false);

        String serializationOrg = SerializationUtils.toJsonString(orgRoot);
        // Written to the cache after the tree view is filled, so the cached copy matches what the
        // view shows.
        pageCache.put(fillOrgCacheKey, SerializationUtils.serializeToBase64(GZIPUtils.compress(serializationOrg)));

    }

    /**
     * 根据业务模型获取细粒度组织树
     *
     * @param fillOrgScheme
     * @param treeView
     */
    public static void refreshOrgPropTree(ShowTypeEnum showType, Long model, TreeView treeView, IPageCache pageCache, String fillOrgPropCacheKey, Long fillOrgScheme) {
        IModelCacheHelper modeCache = ModelCacheContext.getOrCreate(model);
        // Same Entity-dimension F7 as the coarse tree, but custom properties are shown instead of
        // the organisation hierarchy.
        MemberF7Parameter org = NewF7Utils.multipleF7(model, modeCache.getDimension(SysDimensionEnum.Entity.getNumber()).getId());

        org.setVerifyPermission(true);//权限过滤
        org.setShowDisableVisible(false);
        org.setShowCustomProperty(true);
        org.setCanSelectRoot(false);
        org.setShowType(showType);
        org.setViewId(fillOrgScheme);

        CusPropertyTreeBuilder entityPropTree = CusPropertyTreeBuilder.get(org);
        TreeNode orgPropRoot = entityPropTree.buildTree(treeView, pageCache);

        // Each top-level child is a custom property. It is disabled so that only property values
        // can be selected.
        List<TreeNode> orgPropNode = orgPropRoot.getChildren();
        if(CollectionUtils.isNotEmpty(orgPropNode)){
            for (TreeNode orgProp : orgPropNode) {
                orgProp.setDisabled(true);
                // The node is looked up again by id in the root, so the edits below act on the
                // instance held in the cached tree.
                TreeNode node = orgPropRoot.getTreeNode(orgProp.getId());
                if (node != null) {
                    // Only nodes whose children list exists but is empty are filled. A node with a
                    // null children list is left untouched.
                    if (node.getChildren() != null && node.getChildren().isEmpty()) {
                        // Property values are loaded from the database on demand, one query per
                        // empty property node.
                        List<TreeNode> iPropertyNodes = getChildrenNode(node, orgPropRoot, showType);

                        if (iPropertyNodes.isEmpty()) {
                            node.setChildren(null);
                            // 非叶子节点改为可展开
                            treeView.updateNode(node);
                        } else {
                            // The values are added both to the cached tree and to the view,
                            // keeping the two in step.
                            node.addChildren(iPropertyNodes);
                            treeView.addNodes(iPropertyNodes);
                        }
                    }
                }
            }
        } else {
            // With no property nodes the view is cleared, but the empty root is still cached
            // below.
            treeView.deleteAllNodes();
        }


        String serializationOrg = SerializationUtils.toJsonString(orgPropRoot);
        pageCache.put(fillOrgPropCacheKey, SerializationUtils.serializeToBase64(GZIPUtils.compress(serializationOrg)));

    }


    /**
     * The parent node's id is used as the dimension-property id, and its values become child
     * nodes. A null parent yields null, and a property with no values yields an immutable empty
     * list.
     */
    public static List<TreeNode> getChildrenNode(TreeNode parentNode, TreeNode orgTreeNode, ShowTypeEnum showType) {
        if (parentNode == null) {
            return null;
        }
        String entity = parentNode.getId();

        // An empty builder, so every value of the property is returned.
        QFBuilder qf = new QFBuilder();

        List<Map<String, Object>> treeDatas = DimensionPropertyServiceHelper.getInstance()
                .queryDimensionPropertyValue(IDUtils.toLong(entity), "id,number,name", qf);

        if (treeDatas == null || treeDatas.isEmpty()) {
            return Collections.emptyList();
        }
        for (Map<String, Object> treeData : treeDatas) {
            // Each row is stamped with the parent id so that transNode can set the parent link on
            // each child.
            treeData.put("parent.id", entity);
        }
        return transTreeNodes(treeDatas, false, showType);
    }

    /**
     * Converts the rows in order, skipping any null result. The output list is new and can be
     * changed by the caller.
     */
    public static List<TreeNode> transTreeNodes(@NotNull List<Map<String, Object>> treeDatas, boolean isGroup, ShowTypeEnum showType) {
        List<TreeNode> treeNodes = new ArrayList<>(treeDatas.size());
        for (Map<String, Object> treeData : treeDatas) {
            TreeNode treeNode = transNode(treeData, isGroup, showType);
            if (treeNode != null) {
                treeNodes.add(treeNode);
            }
        }
        return treeNodes;
    }

    /**
     * Id and parent id come from the "id" and "parent.id" keys. The text follows the show type,
     * applied to the row's number and name fields.
     */
    public static TreeNode transNode(@NotNull Map<String, Object> treeData, boolean isGroup, ShowTypeEnum showType) {
        TreeNode treeNode = new TreeNode();

        treeNode.setId(IDUtils.toString(treeData.get("id")));
        treeNode.setParentid(IDUtils.toString(treeData.get("parent.id")));

        treeNode.setText(F7TreeUtils.nodeShowType(treeData, F7TreeUtils.getShowType(showType)));

        return treeNode;
    }

    /**
     * 获取所有模板节点
     * 多模板分配
     *
     * @param showType 显示名称
     * @param model    模型
     * @param pageCache
     */
    public static TreeNode getAllNode(ShowTypeEnum showType, List<TreeNode> selectNode, IPageCache pageCache, String templateCacheKey, Long bgRange, Long model, TreeView  templateTreeView, String templateMapKey) {
        // Returns null at once when no business range is given (null or 0), leaving the page cache
        // and the tree view untouched.
        TreeNode templateAllTreeNode = null;
        if(bgRange==null || bgRange==0){
            return null;
        }
        // Template ids checked earlier on the page are restored here. Matching nodes from both
        // builders are added to selectNode, so that list gains entries and is re-checked at the
        // end.
        String checkNodeStr = pageCache.get("cache_selected_template");
        Set<String> checkedNodeIds = new HashSet<>(16);
        if (StringUtils.isNotEmpty(checkNodeStr)) {
            checkedNodeIds = new HashSet<>((Collection<? extends String>) SerializationUtils.deSerializeFromBase64(checkNodeStr));
        }

        // Maps each template id to its kind, "0" for budget and "1" for declaration. An id found
        // by both queries keeps "1" because the declaration query runs second. The map is cached
        // only when it is non-empty.
        Map<String,String> templateTypeMap = new HashMap<>(16);
        TreeNode oneNode = getAllBudgetTemplateNode(bgRange, showType, checkedNodeIds, selectNode, model, pageCache,templateTypeMap);
        TreeNode twoNode = getAllApplyTemplateNode(bgRange, showType, checkedNodeIds, selectNode, model,templateTypeMap);
        if (templateTypeMap.size() > 0) {
            pageCache.put(templateMapKey, ObjectSerialUtil.toByteSerialized(templateTypeMap));
        }
        List<TreeNode> rootNodeChild = new ArrayList<>(16);
        if (oneNode != null) {
            oneNode.setText(ResManager.loadKDString("预算模板", "ReportSchemeEditPlugin_24", "epm-eb-formplugin", new Object[0]));
            rootNodeChild.add(oneNode);
        }
        if (twoNode != null) {
            twoNode.setText(ResManager.loadKDString("申报模板", "ReportSchemeEditPlugin_25", "epm-eb-formplugin", new Object[0]));
            rootNodeChild.add(twoNode);
        }
        if (oneNode != null || twoNode != null) {
            // The synthetic root has an empty id and flag "0". Under it sit the budget and
            // declaration catalog roots, renamed to fixed labels.
            templateAllTreeNode = new TreeNode("", "", ResManager.loadKDString("模板分类", "ReportSchemeEditPlugin_26", "epm-eb-formplugin", new Object[0]));
            Map<String, String> dataMap = new HashMap<>(16);
            dataMap.put("type", "template");
            dataMap.put("flag", "0");
            templateAllTreeNode.setData(dataMap);
            templateAllTreeNode.setChildren(rootNodeChild);
        }

        // The cache is written before pruning, so the cached tree still holds empty catalogs. It
        // is written even when the root is null.
        String serializationtemplate = SerializationUtils.toJsonString(templateAllTreeNode);
        pageCache.put(templateCacheKey, SerializationUtils.serializeToBase64(GZIPUtils.compress(serializationtemplate)));

        if(templateAllTreeNode != null) {
            // Empty catalogs are removed before the node reaches the view. The call also sets flag
            // "1" on every catalog that keeps a template.
            deleteNoTempCatalog(templateAllTreeNode);
            templateAllTreeNode.setParentid("");
            templateTreeView.updateNode(templateAllTreeNode);
            // The root is both updated and added, so the view holds the rebuilt node whether or
            // not one existed before.
            templateTreeView.addNode(templateAllTreeNode);
            templateTreeView.expand(templateAllTreeNode.getId());
            if (CollectionUtils.isNotEmpty(selectNode)) {
                templateTreeView.checkNodes(selectNode);
            }
        }

        TreeSearchUtil.TreeSearchParam treeSearchParam =
                new TreeSearchUtil.TreeSearchParam("templatetree", templateCacheKey);
        // Clears the cached search state of "templatetree" that is tied to this cache key, so a
        // later search runs against the rebuilt tree.
        TreeSearchUtil.clearSearchPageCache(pageCache, treeSearchParam);
        return templateAllTreeNode;
    }


    /**
     * 获取所有预算模板,多模板分配使用
     *
     * @param dataSetIds 业务范围id，用于查询其数据集
     * @param showType   显示名称类型
     */
    public static TreeNode getAllBudgetTemplateNode(Long dataSetIds, ShowTypeEnum showType, Set<String> checkedNodeIds, List<TreeNode> selectNode, Long model, IPageCache pageCache,Map<String,String> templateTypeMap) {
        // dataSetIds is a business-range id, not a dataset id. A null or 0 value returns null.
        if(dataSetIds==null || dataSetIds==0){
            return null;
        }
        // The range expands to its dataset ids, and only templates of those datasets are listed.
        List<Long> dataSets = BusinessModelServiceHelper.getInstance().queryDataSetIds(dataSetIds);
        QFilter modelFit = new QFilter("model", "=", model);
        // Templates whose status is "A" are excluded.
        QFilter statusFit = new QFilter("templatestatus", "!=", "A");
        QFilter templatedataFit = new QFilter("dataset", "in", dataSets);

        Map<String, List<TreeNode>> templateMap = new HashMap<>(16);
        TreeNode rootNode = null;
        Map<String, TreeNode> catalogMap = new HashMap<>(16);
        Set<String> tempIds = new HashSet<>(16);
        try (DataSet reportTemplate = QueryServiceHelper.queryDataSet("queryebtemplate", "eb_templateentity", // 报表模板
                "id,name,number,templatecatalog,templatetype,templatestatus", new QFilter[]{modelFit,statusFit,templatedataFit}, "number asc")) {
            while (reportTemplate.hasNext()) {
                Row row = reportTemplate.next();
                TreeNode tempNode = new TreeNode();
                String templateId = row.getString("id");
                tempNode.setId(templateId);
                // Every template row is recorded as budget type "0" and added to the cached id
                // set, even when its catalog is never found and the template does not appear in
                // the tree.
                templateTypeMap.put(templateId,"0");
                tempIds.add(row.getString("id"));
                tempNode.setLongNumber(row.getString("number"));

                // Show type "2" gives the name, "3" gives the number, a space and the name, and
                // any other value gives the number only.
                if ("2".equals(showType.getValue())) {
                    tempNode.setText(row.getString("name"));
                } else if ("3".equals(showType.getValue())) {
                    tempNode.setText(row.getString("number") + " " + row.getString("name"));
                } else {
                    tempNode.setText(row.getString("number"));
                }
                Map<String, String> dataMap = new HashMap<>(16);
                dataMap.put("type", "template");
                // Flag "1" marks a template leaf. getNeedDeleteList counts a catalog as non-empty
                // only through such flags.
                dataMap.put("flag", "1");
                dataMap.put("templatetype", "0");
                tempNode.setData(dataMap);
                // Templates are grouped by catalog id in number order, ready to attach when their
                // catalog row is read.
                List<TreeNode> children = templateMap.get(row.getString("templatecatalog"));
                tempNode.setParentid(row.getString("templatecatalog"));
                if (children == null) {
                    children = new ArrayList<>(16);
                    templateMap.put(row.getString("templatecatalog"), children);
                }
                children.add(tempNode);

                // A template whose id is among the restored checked ids goes into the caller's
                // selectNode list.
                if (CollectionUtils.isNotEmpty(checkedNodeIds) && checkedNodeIds.contains(tempNode.getId())) {
                    selectNode.add(tempNode);
                }
            }
        }
        // Ids of every budget template found are cached under a fixed key. Declaration templates
        // are not included.
        pageCache.put("cacheTmpIds", SerializationUtils.serializeToBase64(tempIds));
        try (DataSet catalogSet = QueryServiceHelper.queryDataSet("querytemplatecatalog", "eb_templatecatalog", // 模板目录 querytemplatecatalog
                "id,name,number,parent", modelFit.toArray(), "level,sequence")) {
            while (catalogSet.hasNext()) {
                Row dataSet = catalogSet.next();
                TreeNode treeNode = new TreeNode();
                treeNode.setId(dataSet.getString("id"));
                treeNode.setLongNumber(dataSet.getString("number"));
                treeNode.setText(dataSet.getString("name"));
                Map<String, String> dataMap = new HashMap<>(16);
                dataMap.put("type", "template");
                dataMap.put("flag", "0");
                dataMap.put("templatetype", "0");
                treeNode.setData(dataMap);
                catalogMap.put(dataSet.getString("id"), treeNode);

                String parentId = dataSet.getString("parent");
                // A catalog whose parent is empty or "0" becomes the root. If several qualify, the
                // last one read wins.
                if (StringUtils.isEmpty(parentId) || "0".equals(parentId)) {
                    rootNode = treeNode;
                } else {
                    treeNode.setParentid(parentId);
                    TreeNode parentTreeNode = catalogMap.get(parentId);
                    if (parentTreeNode != null) {
                        List<TreeNode> treeNodeChild = parentTreeNode.getChildren();
                        if (treeNodeChild == null) {
                            treeNodeChild = new ArrayList<>(16);
                            parentTreeNode.setChildren(treeNodeChild);
                        }
                        treeNodeChild.add(treeNode);
                    }
                }

                if (templateMap.containsKey(dataSet.getString("id"))) {
                    List<TreeNode> children = templateMap.get(dataSet.getString("id"));
                    // setChildren replaces the list with the template list. Because of the level
                    // ordering this runs before any sub-catalog is added. For catalog A holding
                    // templates T1 and T2 with sub-catalog B, A's children become [T1, T2, B].
                    treeNode.setChildren(children);
                }
            }
        }

        return rootNode;
    }

    /**
     * 获取所有申报模板
     *
     * @param dataSetIds 业务范围id，用于查询其数据集
     * @param showType   显示名称类型
     */
    public static TreeNode getAllApplyTemplateNode(Long dataSetIds, ShowTypeEnum showType, Set<String> checkedNodeIds, List<TreeNode> selectNode, Long model, Map<String,String> templateTypeMap) {


        // No null guard here: callers must pass a non-null range. getAllNode ensures this.
        List<Long> dataSets = BusinessModelServiceHelper.getInstance().queryDataSetIds(dataSetIds);
        QFilter modelFit = new QFilter("model", "=", model);
        // Only declaration templates whose status is "1" are listed.
        QFilter statusFit = new QFilter("templatestatus", "=", "1");
        QFilter templatedataFit = new QFilter("dataset", "in", dataSets);

        Map<String, List<TreeNode>> templateMap = new HashMap<>(16);
        try (DataSet reportTemplate = QueryServiceHelper.queryDataSet("queryApplyTemplate", "eb_applytemplate", // 申报模板
                "id,name,number,templatetype as templatecatalog,templatestatus", new QFilter[]{modelFit, statusFit, templatedataFit}, "number")) {
            while (reportTemplate.hasNext()) {
                Row row = reportTemplate.next();
                TreeNode tempNode = new TreeNode();
                String templateId = row.getString("id");
                tempNode.setId(templateId);
                // Every declaration template is recorded as type "1". A template whose group
                // matches no catalog still appears in the map and in selectNode.
                templateTypeMap.put(templateId,"1");
                tempNode.setLongNumber(row.getString("number"));

                if ("2".equals(showType.getValue())) {
                    tempNode.setText(row.getString("name"));
                } else if ("3".equals(showType.getValue())) {
                    tempNode.setText(row.getString("number") + " " + row.getString("name"));
                } else {
                    tempNode.setText(row.getString("number"));
                }
                Map<String, String> dataMap = new HashMap<>(16);
                dataMap.put("type", "template");
                dataMap.put("flag", "1");
                // templatetype "1" in the node data tells declaration nodes apart from budget
                // nodes ("0").
                dataMap.put("templatetype", "1");
                tempNode.setData(dataMap);
                List<TreeNode> children = templateMap.get(row.getString("templatecatalog"));
                tempNode.setParentid(row.getString("templatecatalog"));
                if (children == null) {
                    children = new ArrayList<>(16);
                    templateMap.put(row.getString("templatecatalog"), children);
                }
                children.add(tempNode);

                if (CollectionUtils.isNotEmpty(checkedNodeIds) && checkedNodeIds.contains(tempNode.getId())) {
                    selectNode.add(tempNode);
                }
            }
        }

        TreeNode rootNode = null;
        Map<String, TreeNode> catalogMap = new HashMap<>(16);
        try (DataSet catalogSet = QueryServiceHelper.queryDataSet("queryApplyTemplateCatalog", "eb_applytemplatelog", // 模板目录
                "id,name,number,parent", modelFit.toArray(), "level,sequence")) {
            while (catalogSet.hasNext()) {
                Row dataSet = catalogSet.next();
                TreeNode treeNode = new TreeNode();
                treeNode.setId(dataSet.getString("id"));
                treeNode.setLongNumber(dataSet.getString("number"));
                treeNode.setText(dataSet.getString("name"));
                Map<String, String> dataMap = new HashMap<>(16);
                dataMap.put("type", "template");
                dataMap.put("flag", "0");
                dataMap.put("templatetype", "1");
                treeNode.setData(dataMap);
                catalogMap.put(dataSet.getString("id"), treeNode);

                String parentId = dataSet.getString("parent");
                if (StringUtils.isEmpty(parentId) || "0".equals(parentId)) {
                    rootNode = treeNode;
                } else {
                    treeNode.setParentid(parentId);
                    TreeNode parentTreeNode = catalogMap.get(parentId);
                    if (parentTreeNode != null) {
                        List<TreeNode> treeNodeChild = parentTreeNode.getChildren();
                        if (treeNodeChild == null) {
                            treeNodeChild = new ArrayList<>(16);
                            parentTreeNode.setChildren(treeNodeChild);
                        }
                        treeNodeChild.add(treeNode);
                    }
                }

                // The declaration templates of the group are attached as this catalog's children
                // before its sub-catalogs are added.
                if (templateMap.containsKey(dataSet.getString("id"))) {
                    List<TreeNode> children = templateMap.get(dataSet.getString("id"));
                    treeNode.setChildren(children);
                }
            }
        }
        return rootNode;
    }

    /**
     * 删除没有模板的目录
     *
     * @param orignalRoot
     */
    public static void deleteNoTempCatalog(TreeNode orignalRoot){
        // Collects the empty catalogs first and deletes them afterwards, so the tree is not
        // changed while it is being walked.
        List<TreeNode> needDelete = new ArrayList<>(16);
        getNeedDeleteList(orignalRoot,needDelete);
        if(needDelete.size() == 0){
            return;
        }
        for(TreeNode node : needDelete){
            String id = node.getId();
            TreeNode treeNode = orignalRoot.getTreeNode(id, 20);
            // Each collected id is deleted from the whole tree below the given root.
            orignalRoot.deleteChildNode(id);
        }
    }

    /**
     * Post-order walk. A child whose flag is "1" (a template, or a catalog already marked
     * non-empty) sets its parent's flag to "1", and any other child is added to the list. Example:
     * R > A > B where B is empty, so B and then A are listed. If B holds template T, B and then A
     * are marked "1" and nothing is listed.
     */
    public static void getNeedDeleteList(TreeNode root,List<TreeNode> list){
        if( root == null || root.getChildren() == null || root.getChildren().size() == 0 ){
            return ;
        }
        List<TreeNode> childs = root.getChildren();
        for(TreeNode child : childs){
            getNeedDeleteList(child,list);
            // Every node's data must be a String map with a "flag" key, as the template builders
            // create it.
            Map<String, String> dataMap = (Map<String, String>)child.getData();
            String flag = dataMap.get("flag");
            if("1".equals(flag)){
                Map<String, String> nodeMap = (Map<String, String>)root.getData();
                // The flag is changed in place in the node's data, so surviving catalogs carry
                // flag "1" afterwards.
                nodeMap.put("flag", "1");
            } else {
                list.add(child);
            }
        }
    }


    // 锁定操作
    public static boolean lock(Long schemeId, Long model){
        // Tries to take the mutex for this scheme and model and returns whether it was granted. An
        // IOException when closing the mutex is rethrown unchecked.
        try (DataMutex dataMutex = MutexFactory.createDataMutex()) {
            return dataMutex.require(String.valueOf(schemeId), String.valueOf(model), ENTITY_KEY, OPERATION_KEY, true);
        } catch (IOException ex) {
            throw new RuntimeException("IOException when closing data mutex!", ex);
        }
    }

    // 解锁操作
    public static boolean unlock(Long schemeId, Long model){
        // Releases only a lock held by the current user. With no lock the user id is null and
        // false is returned.
        Map<String, String> lockinfo = getLockInfo(schemeId,model);

        String userid = lockinfo.get("userid");
        if (userid != null && userid.equals(UserUtils.getUserId().toString())) {
            try (DataMutex dataMutex = MutexFactory.createDataMutex()) {
                return dataMutex.release(String.valueOf(schemeId), ENTITY_KEY, OPERATION_KEY);
            } catch (IOException ex) {
                throw new RuntimeException("IOException when closing data mutex!", ex);
            }
        }
        return false;
    }

    // 获取锁信息
    public static Map<String, String> getLockInfo(Long schemeId, Long model){
        try (DataMutex dataMutex = MutexFactory.createDataMutex()) {
            Map<String, String> lockinfo = dataMutex.getLockInfo(String.valueOf(schemeId), String.valueOf(model), ENTITY_KEY);
            // A missing lock is turned into an empty map, so callers can test size without a null
            // check.
            lockinfo = lockinfo == null ? Collections.emptyMap() : lockinfo;
            return lockinfo;
        } catch (IOException ex) {
            throw new RuntimeException("IOException when closing data mutex!", ex);
        }
    }


    /**
     * Does nothing when the scheme is unlocked. The lockedTime entry must be a numeric millisecond
     * value, or parseLong throws.
     */
    public static void checkIsLock(Long schemeId, Long model){
        Map<String, String> lockinfo = getLockInfo(schemeId,model);

        if (lockinfo == null || lockinfo.size() == 0) {
            return;
        }
        String lockTime = lockinfo.get("lockedTime");
        // The age limit is the mutex.maxkeeptime_h system property in hours, 8 by default, which
        // is 28,800,000 ms. A lock older than that is passed to unlock, which releases it only for
        // its owner. The method returns without error in that case.
        if (System.currentTimeMillis() - Long.parseLong(lockTime) > LOCK_KEEP_TIME_MS) {
            unlock(schemeId,model);
        } else {
            // A lock that has not expired always ends in a KDBizException, once the scheme record
            // can be loaded.
            showTips(lockinfo,schemeId);
        }
    }

    /**
     * Page variant of the lock check. Instead of throwing, it switches the page to read-only and
     * leaves a marker in the page cache.
     */
    public static void checkIsLockInPage(Long schemeId, Long model, IFormView formView){
        Map<String, String> lockinfo = getLockInfo(schemeId,model);

        if (lockinfo == null || lockinfo.size() == 0) {
            return;
        }
        String lockTime = lockinfo.get("lockedTime");
        if (System.currentTimeMillis() - Long.parseLong(lockTime) > LOCK_KEEP_TIME_MS) {
            unlock(schemeId,model);
        }else{
            if (lockinfo == null || lockinfo.size() == 0) {
                return;
            }

            // The holder's user id is resolved to a display name. When no user is found, the
            // message shows the raw id.
            String username = getOrgNameById(IDUtils.toLong(lockinfo.get("userid")));

            String msg;
            if (username == null) {
                msg = ResManager.loadResFormat("用户id为%1正在编辑，只能查看。", "ReportSchemeEditPlugin_44",  "epm-eb-formplugin",
                    new Object[]{lockinfo.get("userid")});
            } else {
                msg = ResManager.loadResFormat("用户%1正在编辑，只能查看。", "ReportSchemeEditPlugin_43",  "epm-eb-formplugin",
                    new Object[]{username});
            }
            // Every button that could change the allocation is disabled, so the page stays
            // view-only.
            formView.setEnable(false, new String[] {"btn_save", "btn_allocate", "btn_unallocate",
                "btn_assign", "btn_templatesort", "btn_adddel", "btn_canceldel"});
            formView.showTipNotification(msg);
            // The "false" marker under "checkIsLockInPage" records for later handlers that the
            // page was opened read-only.
            formView.getPageCache().put("checkIsLockInPage", "false");

        }
    }


    /**
     * Looks the id up in bos_user and returns the user's name, or null when no row matches. If
     * several rows come back, the last one wins.
     */
    public static  String getOrgNameById(Long orgid){

        QFilter filter = new QFilter("id", "=", orgid);
        String name = null;
        try (DataSet mutexDataSet = QueryServiceHelper.queryDataSet(TemplateMutexServiceHelper.class.getName(), "bos_user", "name",
                new QFilter[]{filter}, null)) {
            while (mutexDataSet.hasNext()) {
                Row row = mutexDataSet.next();
                name = row.getString("name");
            }
        }
        return name;
    }

    /**
     * Throws a KDBizException naming the scheme number and the lock holder, and returns quietly
     * only when the lock info is empty.
     */
    public static  void showTips(Map<String, String> lockinfo,String schemeNum){

        if (lockinfo == null || lockinfo.size() == 0) {
            return;
        }

        String username = getOrgNameById(IDUtils.toLong(lockinfo.get("userid")));

        String msg;
        if (username == null) {
            msg = ResManager.loadResFormat("编码为%1的方案正在被用户id为%2的用户编辑，请先耐心等待，急用请联系管理员到系统管理-网络互斥中解锁。", "ReportSchemeEditPlugin_41",  "epm-eb-formplugin",
                new Object[]{schemeNum, lockinfo.get("userid")});
        } else {
            msg = ResManager.loadResFormat("编码为%1的方案正在被用户%2使用，请先耐心等待，急用请联系管理员到系统管理-网络互斥中解锁。", "ReportSchemeEditPlugin_42",  "epm-eb-formplugin",
                new Object[]{schemeNum, username});
        }
        throw new KDBizException(msg);
    }


    public static  void showTips(Map<String, String> lockinfo,Long schemeId){
        // The scheme's number is loaded for the message. If the scheme no longer exists, nothing
        // is thrown.
        DynamicObject schemeDy = BusinessDataServiceHelper.loadSingle(schemeId,"eb_rptscheme","id,number");
        if(schemeDy != null){
            showTips(lockinfo,schemeDy.getString("number"));
        }
    }


    /**
     * 检查版本或数据类型在模板范围内
     */
    public static boolean checkAssignVersionAndDataType(Long modelId, Long schemeId, Long versionId, Long dataTypeId,String versionName, String dataTypeName,
                                                        Map<Long, DynamicObject> templateDyCache, Map<String, Map<String, String>> currentVarValues,
                                                        Collection<String> yearValidMsg, List<String> errorMsg) {
        // With no shared cache passed in, a local map still avoids loading a template twice within
        // this call.
        if (templateDyCache == null){
            templateDyCache = new HashMap<>(16);
        }

        Map<Long, ITemplateModel> templateModelCache = new HashMap<>(16);
        SqlBuilder tplSql = new SqlBuilder();
        // Lists the distinct budget templates (type '0') assigned to the scheme. Grouping by
        // template id returns each one once.
        tplSql.append("select ftemplateid from t_eb_templateorg where ftemplatetype = '0' and fschemeid = ? ", new Object[] {schemeId});
        tplSql.append(" group by ftemplateid", new Object[0]);

        try (DataSet ds = DB.queryDataSet("reportSchemeAssignCheck", DBRoute.of("epm"), tplSql)) {
            if (ds == null) {
                // A null result set counts as passing.
                return true;
            }
            while (ds.hasNext()) {
                Row row = ds.next();
                long templateId = row.getLong("ftemplateid");
                //模板缓存
                DynamicObject templateObj = templateDyCache.computeIfAbsent(templateId, (key) -> {
                    // Loads only the fields needed: base info, the variable flag and the template
                    // JSON in "data".
                    return QueryServiceHelper.queryOne("eb_templateentity", "id,number,name,model.id,dataset.id, varbaseforeb, data", new QFilter[] {
                            new QFilter("id", "=", templateId)});
                });

                String templateData = templateObj.getString("data");
                String tpmName = templateObj.getString("name");

                // A varbaseforeb value of "1" marks a template that uses variables. The
                // period-formula check below runs only for such templates.
                boolean isExistVar = "1".equals(templateObj.getString("varbaseforeb"));

                ITemplateModel earlyTemplateModel = templateModelCache.get(templateId);
                if (earlyTemplateModel != null) {
                    continue;
                }
                // Templates whose JSON cannot be parsed into a model are skipped without any
                // message.
                earlyTemplateModel = TemplateModelJSONUtil.parseITemplateModel(templateData);
                if (earlyTemplateModel == null) {
                    continue;
                }
                templateModelCache.put(templateId, earlyTemplateModel);

                BgTemplate baseTemplateInfo = earlyTemplateModel.getTemplateBaseInfo();
                if (baseTemplateInfo == null) {
                    baseTemplateInfo = new BgTemplate();
                    earlyTemplateModel.setTemplateBaseInfo(baseTemplateInfo);
                }

                // Base info is overwritten from the database row, so the member lookups below see
                // this template's current id, model, dataset, number and name.
                baseTemplateInfo.setId(templateObj.getLong("id"));
                baseTemplateInfo.setModelID(templateObj.getLong("model.id"));
                baseTemplateInfo.setDatasetID(templateObj.getLong("dataset.id"));
                baseTemplateInfo.setNumber(templateObj.getString("number"));
                baseTemplateInfo.setName(templateObj.getString("name"));

                //可选期间不能与公式一起使用
                Map<String, String> yearVarValues = currentVarValues.get(SysDimensionEnum.BudgetPeriod.getNumber());
                if(yearVarValues != null && yearVarValues.size() > 0  && isExistVar){
                    Map<String, List<String>> templateVarInfo = new HashMap<>(16);
                    TemplateVarCommonUtil.getVarDimFromTemplateData(earlyTemplateModel, templateVarInfo, false);
                    // Finds the period variables that templates use in formulas. Invalid ones are
                    // reported through yearValidMsg, not errorMsg.
                    List<String> formulaVar = ReportVarUtil.checkYearVarHasFomula(templateVarInfo);
                   if(org.apache.commons.collections4.CollectionUtils.isNotEmpty(formulaVar)){
                       yearValidMsg.addAll(ReportVarUtil.getNoValiadPeriodVar(modelId, tpmName, formulaVar, yearVarValues));

                   }
                }

                // Page Version members resolve with the current variable values. An empty set
                // means the template does not restrict the version, so no message is added.
                Set<IDimensionMember> pageVersionMemberSet = TemplateModelHelper.getPageMembersFromEBTemplate(modelId, templateId, earlyTemplateModel, SysDimensionEnum.Version.getNumber(), currentVarValues);
                if (CollectionUtils.isNotEmpty(pageVersionMemberSet)) {
                    Set<Long> memberIdSet = pageVersionMemberSet.stream().map(IBaseEntry::getId).collect(Collectors.toSet());
                    if (!memberIdSet.contains(versionId)) {
                        errorMsg.add(ResManager.loadResFormat("版本：%1，不在模板%2范围内。", "ReportSchemeAssignPlugin_12", "epm-eb-formplugin",
                                new Object[] {versionName, tpmName}));
                    }
                }
                // The same rule for the DataType dimension: a message is added only when the
                // template restricts the page members and dataTypeId is not among them.
                Set<IDimensionMember> pageDataTypeMemberSet = TemplateModelHelper.getPageMembersFromEBTemplate(modelId, templateId, earlyTemplateModel, SysDimensionEnum.DataType.getNumber(), currentVarValues);
                if (CollectionUtils.isNotEmpty(pageDataTypeMemberSet)) {
                    Set<Long> memberIdSet = pageDataTypeMemberSet.stream().map(IBaseEntry::getId).collect(Collectors.toSet());
                    if (!memberIdSet.contains(dataTypeId)) {
                        errorMsg.add(ResManager.loadResFormat("数据类型：%1，不在模板\"%2\"范围内。", "ReportSchemeAssignPlugin_13", "epm-eb-formplugin",
                                new Object[] {dataTypeName, tpmName}));
                    }
                }
            }
        }
        // Always returns true when it finishes. The caller learns the result from the messages
        // added to errorMsg and yearValidMsg.
        return true;
    }


}
