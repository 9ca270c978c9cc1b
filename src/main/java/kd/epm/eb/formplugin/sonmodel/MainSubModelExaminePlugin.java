/*
 * Runs the list of examine rules for the main and sub model screens. On creation,
 * afterCreateNewData resolves the model id and caches it, builds the left tree of business models
 * with their examine categories, and loads the list. setFilter limits rows to the current model
 * and, in the main model, to the ids passed in as dataSet. The nested data provider reads the rows
 * and, for a sub model, renders sync info onto them. It rewrites formula and main dimension to
 * display text and stores the row count in the page cache, which its getRealCount then returns.
 */
package kd.epm.eb.formplugin.sonmodel;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.examine.ExamineServiceHelper;
import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.examine.bo.ExamineViewMember;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.examine.ExamineListPlugin;
import kd.epm.eb.formplugin.sonmodel.service.MainSubModelService;
import kd.epm.eb.formplugin.sonmodel.sync.service.BgmdMainSubModelSyncService;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 主子体系_勾稽管理列表插件
 */
public class MainSubModelExaminePlugin extends ExamineListPlugin {

    private static final String BILLLISTKEY = "billlistap";
    protected static final String TREE_VIEW_AP = "treeviewap";

    protected static final String CATEGORY_ROOT_CODE = "kingdeeVirtualRoot";

    /**
     * Routes hyperlink clicks and tree node clicks to this plugin, and sends the list's filter
     * event to setFilter.
     */
    @Override
    public void registerListener(EventObject e) {
        BillList billList = this.getControl(BILLLISTKEY);
        billList.addHyperClickListener(this);
        billList.addSetFilterListener(this::setFilter);
        this.addTreeNodeClickListener(this, "treeviewap");
    }

    @Override
    public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
        // In sync mode the provider gets the sub model number, which makes getData keep only base
        // filters and render sync info. Otherwise it gets no number and keeps every filter.
        if(isSubModelSync()){
            args.setListDataProvider(new ExamineListDataProvider(getSubModelNumber()));
        }else {
            args.setListDataProvider(new ExamineListDataProvider());
        }

    }

    /**
     * Returns an empty string when the param is absent, so the provider's isNotBlank checks treat
     * it as having no sub model.
     */
    private String getSubModelNumber() {
        Object subModelNumber = this.getView().getFormShowParameter().getCustomParam("subModelNumber");
        if(subModelNumber == null){
            return "";
        }
        return subModelNumber.toString();
    }

    /**
     * Acts only in the main model, and only when the "bizmodel" custom param holds at least one
     * id. A missing or empty list leaves qf as it is.
     */
    private void setOtherFilter(QFilter qf) {
        if (MainSubModelService.getInstance().isMainModel(this.getView())) {
            List<Long> bizmodel = (List<Long>) this.getView().getFormShowParameter().getCustomParam("bizmodel");
            if (bizmodel != null && bizmodel.size() > 0) {
                qf.and(new QFilter("id", "in", bizmodel));
            }
        }
    }

    /**
     * Supplies the list rows. It runs the query, then post-processes every row for display and
     * records the count for paging.
     */
    class ExamineListDataProvider extends ListDataProvider {
        private String subModelNumber;
        public ExamineListDataProvider(String subModelNumber){
            this.subModelNumber = subModelNumber;
        }
        public ExamineListDataProvider(){

        }
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // Splits the filters by property: those in
            // MainSubListDataFilterUtil.templateProperties go to userFilter, and all others go to
            // baseFilter.
            List<QFilter> qFilters = getQFilters();
            List<QFilter> baseFilter = new ArrayList<>(qFilters.size());
            List<QFilter> userFilter = new ArrayList<>(10);
            for (QFilter qFilter : qFilters) {
                String property = qFilter.getProperty();
                if (MainSubListDataFilterUtil.templateProperties.contains(property)) {
                    userFilter.add(qFilter);
                } else {
                    baseFilter.add(qFilter);
                }
            }
            // This first read uses the provider's filters as they stand before being replaced
            // below, returning up to 10000 rows from start.
            DynamicObjectCollection allRows = super.getData(start, 10000);
            // With a sub model number the user filters are dropped from the provider's own
            // filters. Without one, all filters are kept.
            if (StringUtils.isNotBlank(subModelNumber)) {
                setQFilters(baseFilter);
            }else{
                setQFilters(qFilters);
            }
            QueryBuilder queryBuilder = getQueryBuilder();

            // The query builder always gets only the base filters, whatever branch ran above.
            queryBuilder.setFilters(baseFilter.toArray(new QFilter[0]));

            setQueryBuilder(queryBuilder);

            // When any user filter exists, the rows are read again from row 0 up to the base
            // class's real count, replacing the paged first read.
            if (CollectionUtils.isNotEmpty(userFilter)) {
                allRows = super.getData(0, super.getRealCount());
            }
            // The id-to-index map is cached even for an empty result, so the cache reflects the
            // current, empty list.
            if (allRows == null || allRows.size() == 0) {
                getMainSubModelCacheHelper().cacheBillListIdAndIndexMap(allRows);
                return allRows;
            }
            getMainSubModelCacheHelper().cacheBillListIdAndIndexMap(allRows);

            if(StringUtils.isNotBlank(subModelNumber)) {
                new BgmdMainSubModelSyncService().renderSyncInfoToBillList(allRows, subModelNumber, "eb_examine", userFilter);
            }
            // Member info strings from every row's formula are gathered first, so member details
            // are looked up in one batch below instead of per row.
            List<String> membInfoStrList = new ArrayList<>(16);
            for (DynamicObject row : allRows) {
                String formulaStr = row.getString("formula");
                ExamineServiceHelper.findMembInfoStr(membInfoStrList, formulaStr);
            }
            Map<String, Set<ExamineViewMember>> dimMapMembNums = ExamineServiceHelper.mapDimMembNums(null,
                    membInfoStrList, null, null);

            Map<String, DynamicInfoCollection> dimMembFullInfo = ExamineServiceHelper.qureyDimMembInfo(dimMapMembNums,
                    MainSubModelExaminePlugin.this.getCurModelId());
            Map<Long, String> templateInfoMap = ExamineServiceImpl.getInstance().getTemplateInfoMap(MainSubModelExaminePlugin.this.getModelId());
            IModelCacheHelper modelCacheHelper = MainSubModelExaminePlugin.this.getIModelCacheHelper();
            for (DynamicObject row : allRows) {
                String formulaStr = row.getString("formula");
                String maindimension = row.getString("maindimension");
                String dimNum;
                // A blank main dimension means the Account dimension. Otherwise the number is the
                // second "-"-separated part, so "x-Entity" yields "Entity".
                if (org.apache.commons.lang.StringUtils.isBlank(maindimension)) {
                    dimNum = SysDimensionEnum.Account.getNumber();
                } else {
                    dimNum = maindimension.split("-")[1];
                }
                Dimension dimension = modelCacheHelper.getDimension(dimNum);
                // Both fields are overwritten with display text: the dimension name and the
                // formula rendered with member and template names.
                row.set("maindimension", dimension.getName());
                row.set("formula", ExamineServiceHelper.changeFormulaShow(formulaStr, dimMembFullInfo, templateInfoMap,
                        modelCacheHelper.getDimension(dimNum)));
            }
            // The count is taken after any full reread, so with user filters it is the size of all
            // rows, not a page. It is cached as a string for getRealCount.
            MainSubModelExaminePlugin.this.setUserSelect(allRows, start);
            this.getQueryResult().setDataCount(allRows.size());

            MainSubModelExaminePlugin.this.getView().getPageCache().put("realCount", allRows.size() + "");
            return allRows;
        }

        @Override
        public int getRealCount() {
            // Uses the count cached by getData when present. Before the first getData it falls
            // back to the base class count.
            String realCount = MainSubModelExaminePlugin.this.getView().getPageCache().get("realCount");
            if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(realCount)) {
                return Integer.parseInt(realCount);
            }
            return super.getRealCount();
        }

    }

    @Override
    protected TreeView getLeftTreeView() {
        return this.getControl(TREE_VIEW_AP);
    }

    @Override
    protected TreeNode getLeftTreeViewRootNode() {
        // Rebuilds the left tree root from the JSON stored under "lefttree", or returns null when
        // nothing is cached.
        String lefttreeStr = this.getPageCache().get("lefttree");
        if (StringUtils.isBlank(lefttreeStr)) {
            return null;
        } else {
            return SerializationUtils.fromJsonString(lefttreeStr, TreeNode.class);
        }
    }
    /**
     * Delegates to the cache helper with the list control and the row offset of this page.
     */
    public void setUserSelect(DynamicObjectCollection data, int startIndex) {
        getMainSubModelCacheHelper().setUserSelect(data,this.getBillList(),getMainSubModelCacheHelper(),startIndex);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        examineGroupTabFilter(e);
        e.getQFilters().add(new QFilter("model", "=", this.getModelId()));
        // 主体系下只显示 dataSet 中的记录，无 dataSet 时不显示任何记录
        if (MainSubModelService.getInstance().isMainModel(this.getView())) {
            String dataSet = (String)this.getView().getFormShowParameter().getCustomParam("dataSet");
            if (StringUtils.isNotEmpty(dataSet)) {
                // dataSet is a JSON array of record ids, deserialized to a Set and used in an "in"
                // filter.
                Set<Long> set = (Set)SerializationUtils.fromJsonString(dataSet, Set.class);
                e.getQFilters().add(new QFilter("id", "in", set));
            } else {
                e.getQFilters().add(new QFilter("1", "!=", 1));
            }

        }

    }

    /**
     * checkSource runs first in every case. Only the main model or sync mode returns the source
     * model id; otherwise null lets afterCreateNewData skip setting the model.
     */
    @Override
    protected Long getModelIdAfterCreateNewData() {
        MainSubModelService.getInstance().checkSource(this.getView(), "flexpanelap1", "flexpanel_treebtn");
        if (MainSubModelService.getInstance().isMainModel(this.getView())||isSubModelSync()) {
            return MainSubModelService.getInstance().getSourceModelId(this.getView());
        }
        return null;

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The model id goes into the "model" field and the page cache before pageRefresh, because
        // the tree and list queries read the current model id.
        Long modelId = this.getModelIdAfterCreateNewData();
        if (IDUtils.isNotNull(modelId)) {
            this.getModel().setValue("model", modelId);
            this.getPageCache().put("KEY_MODEL_ID", modelId.toString());
        }

        this.pageRefresh();
        setMainSubModelSyncVisible();
    }

    /**
     * Builds the tree first, which caches its focused node, and then loads the list.
     */
    @Override
    protected void pageRefresh() {
        this.initExamineGroupTree();
        this.initBillList();
    }

    /**
     * Replaces all tree nodes, expands them and caches the root. It then focuses the first
     * business model node, or the root when there are none, and caches that node as clicked.
     */
    private void initExamineGroupTree() {
        TreeView treeLeft = (TreeView)this.getView().getControl("treeviewap");
        TreeNode leftNode = this.generateExamineGroupTree();
        treeLeft.deleteAllNodes();
        treeLeft.updateNode(leftNode);
        treeLeft.addNode(leftNode);
        this.spreadAllNode(leftNode);
        this.putLeftRootToCache(leftNode, false);
        TreeNode lastNode = null;
        if (leftNode.getChildren() != null && !leftNode.getChildren().isEmpty()) {
            lastNode = (TreeNode)leftNode.getChildren().get(0);
        } else {
            lastNode = leftNode;
        }

        if (lastNode != null) {
            treeLeft.focusNode(lastNode);
            this.putClickNodeToCache(lastNode.getId(), false);
        }

    }

    /**
     * Categories for the model are read ordered by level, parent and createdate. Business models
     * are read with the same model filter plus setOtherFilter's narrowing. Each business model
     * becomes a level 2 node under root "0" whose text is the "全部" resource on the new form, else
     * its name. Its children come from the overload built from its own categories.
     */
    private TreeNode generateExamineGroupTree() {
        QFilter qf = new QFilter("model", "=", this.getModelId());
        String categorysFields = "id,name,code,parent.id,isleaf,level,businessmodel,modifier.name,parent.name,modifydate";
        DynamicObjectCollection categorys = QueryServiceHelper.query("eb_examinecategory", categorysFields, qf.toArray(), "level,parent,createdate");
        this.setOtherFilter(qf);
        DynamicObjectCollection businessModels = QueryServiceHelper.query("eb_businessmodel", "id,name, number", qf.toArray(), "number,createdate");
        List<TreeNode> level2Nodes = new ArrayList(16);

        boolean isNewEb=isNewEbForm();
        String level2NodeText=ResManager.loadKDString("全部", "ExamineListPlugin_30", "epm-eb-formplugin");
        String rootId = "0";
        TreeNode rootLeft = new TreeNode("", rootId, level2NodeText);
        Map<Long, DynamicObjectCollection> cataMap = new HashMap(16);
        for (DynamicObject category : categorys) {
            long businessmodel = category.getLong("businessmodel");
            // Groups categories by business model id. A business model with no categories gets
            // null from cataMap.get below.
            DynamicObjectCollection dynamicObjects = cataMap.computeIfAbsent(businessmodel, (t) -> {
                return new DynamicObjectCollection();
            });
            dynamicObjects.add(category);
        }

        for (DynamicObject businessModel : businessModels) {
            TreeNode node = new TreeNode();
            String nodeText=isNewEb? level2NodeText:businessModel.getString("name");
            node.setId(businessModel.getString("id"));
            node.setText(nodeText);
            node.setParentid(rootId);
            Map<String, Object> data = new HashMap<>();
            data.put("name", nodeText);
            data.put("level", "2");
            data.put("id", businessModel.getLong("id"));
            data.put("businessModelId", businessModel.getLong("id"));
            node.setData(data);
            TreeNode node1 = this.generateExamineGroupTree(businessModel.getLong("id"), cataMap.get(businessModel.getLong("id")));
            List<TreeNode> children = node1.getChildren();
            if (CollectionUtils.isNotEmpty(children)) {
                // The overload's children are re-parented to the business model node so they hang
                // under it rather than under the overload's own root.
                for (TreeNode child : children) {
                    child.setParentid(businessModel.getString("id"));
                }
            }

            node.addChildren(node1.getChildren());
            level2Nodes.add(node);
        }

        rootLeft.addChildren(level2Nodes);
        return rootLeft;
    }

    /**
     * Builds a node from a category row. The parent id is first copied and then cleared to null,
     * so the node comes out with no parent.
     */
    private TreeNode setRootLeft(DynamicObject rootObj) {
        TreeNode rootLeft = new TreeNode();
        rootLeft.setId(rootObj.getString("id"));
        rootLeft.setText(rootObj.getString("name"));
        rootLeft.setParentid(rootObj.getString("parent.id"));
        Map<String, Object> data = new HashMap<>(16);
        data.put("name", rootObj.getString("name"));
        data.put("level", rootObj.getString("level"));
        data.put("id", rootObj.getLong("id"));
        rootLeft.setParentid((String)null);
        rootLeft.setData(data);
        return rootLeft;
    }

    /**
     * Caches the clicked node id before reloading, so the list reload runs after the new selection
     * is stored.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = (String)evt.getNodeId();
        this.putClickNodeToCache(nodeId, false);
        this.initBillList();
    }

    /**
     * The syncdate and syncstatus fields are shown only in sync mode.
     */
    private void setMainSubModelSyncVisible(){
        this.getView().setVisible(isSubModelSync(),"syncdate", "syncstatus");
    }

    /**
     * Only a Boolean "isSync" param counts. A missing value or any other type, such as the string
     * "true", gives false.
     */
    private boolean isSubModelSync() {
        Object isSync = this.getView().getFormShowParameter().getCustomParam("isSync");
        if (isSync instanceof Boolean) {
            return (Boolean) isSync;
        }
        return false;
    }
}
