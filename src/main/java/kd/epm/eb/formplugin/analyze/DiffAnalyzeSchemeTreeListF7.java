/*
 * Drives the F7 selection list of diff analysis schemes, with a tree on the left whose leaves
 * stand for datasets. On a new list (skipped for new EB models) the tree is built from the
 * business models, fully expanded and cached as JSON in the page cache. A click on the root is
 * then simulated. Each tree click reads the cached copy, gathers dataset ids from the clicked
 * node's leaves and filters the "billlistap" list by them. Deleting is guarded by a permission
 * check and by a ban on "D-" default schemes, and a successful delete re-runs the focused node's
 * click to refresh the list.
 */
package kd.epm.eb.formplugin.analyze;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.common.dataSet.BusinessModel;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.permission.EBPermissionUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.formplugin.executeanalyse.AnalyseCommonMethod;
import kd.epm.eb.formplugin.executeanalyse.entity.BizModel;

/**
 * 差异分析方案 F7回选列表。
 */
public class DiffAnalyzeSchemeTreeListF7 extends StandardTreeListPlugin implements EBPermission, AnalyseCommonMethod {
    /**
     * Used both as the tree control key and as the page cache key for the serialized tree.
     */
    private static final String TREEVIEW_KEY = "treeview";

    @Override
    public void afterCreateNewData(EventObject e) {
        if (NewEbAppUtil.isNewEbModel(getModelId())) {
            return;
        }
        this.initLeftTree();

    }

    private void initLeftTree() {
        TreeNode leftNode = this.generateTree();
        TreeView treeLeft = (TreeView)this.getControl("treeview");
        treeLeft.deleteAllNodes();
        // generateTree returns null when the list has no filter parameters, leaving the tree empty
        // and the list unfiltered.
        if(null != leftNode){
            treeLeft.updateNode(leftNode);
            treeLeft.addNode(leftNode);
            this.spreadAllNode(leftNode);
            // treeNodeClick looks nodes up in this cached copy, not in the control, so the cache
            // must be written before the simulated click below.
            this.cacheLeftRoot(leftNode);
            treeLeft.focusNode(leftNode);
            // Simulating a root click filters the list by every dataset in the tree as soon as it
            // opens.
            treeNodeClick(new TreeNodeEvent(treeLeft, null, leftNode.getId()));
        }

    }

    private TreeNode generateTree() {
        List<QFilter> qFilters = ((ListShowParameter)this.getView().getFormShowParameter()).getListFilterParameter().getQFilters();
        if(qFilters == null){
            return null;
        }
        // The root has id "0", which has no "_" segments, so a root with no children adds no
        // dataset id.
        TreeNode rootLeft = new TreeNode("","0",
                ResManager.loadKDString("全部","DiffAnalyzeSchemeTreeListF7_0",
                        "epm-eb-formplugin", new Object[0]));
        List<BizModel> bizModels = this.getBizModels(null,getModelId());

            bizModels.forEach(k -> {
                List<BusinessModel> busModels = this.getExistDataBusModels(k.getBusModels(), "multidim");
                // Business models whose filtered list comes back empty get no node under the root.
                if(busModels.size() !=0){
                    addNodeToChild(rootLeft, k, busModels);
                }
            });

        return rootLeft;
    }

    private void spreadAllNode(TreeNode treenode) {
        if(treenode == null){
            return;
        }
        // Recurses through every descendant so the whole tree shows expanded.
        treenode.setIsOpened(true);
        if (null != treenode.getChildren()) {
            List<TreeNode> nodes = treenode.getChildren();
            for (TreeNode t : nodes) {
                this.spreadAllNode(t);
            }
        }
    }

    protected void cacheLeftRoot(TreeNode rootleft) {
        this.getPageCache().put("treeview", SerializationUtils.toJsonString(rootleft));
    }
    protected TreeNode getCacheLeftRoot() {
        String str = (String)this.getPageCache().get("treeview");
        TreeNode leftRoot = null;
        if (str != null) {
            leftRoot = (TreeNode)SerializationUtils.fromJsonString(str, TreeNode.class);
        }
        return leftRoot;
    }


    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        super.treeNodeClick(e);
        TreeNode leftRoot = getCacheLeftRoot();
        BillList billList = getView().getControl("billlistap");
        if(leftRoot != null && billList != null){
            // When the clicked id is not found, getLeafTreeNodes gets null and returns an empty
            // set.
            TreeNode treeNode = leftRoot.getTreeNode(String.valueOf(e.getNodeId()),3);
            Set<TreeNode> leafTreeNodes = getLeafTreeNodes(treeNode);
            Set<Long> datasetIds = new HashSet<>(16);
            leafTreeNodes.forEach(k ->{
                // Leaf ids are split on "_" and the third segment is read as the dataset id, e.g.
                // "a_b_42" yields 42; ids with fewer segments are ignored, and a non-numeric third
                // segment makes Long.parseLong throw NumberFormatException.
                String[] split = k.getId().split("_");
                if(split.length >= 3){
                    datasetIds.add(Long.parseLong(split[2]));
                }
            });
            // The dataset ids, the model id and the "dataset" and "creator" field names go into
            // one filter that replaces the list's current filter before refresh.
            QFilter qf = ExecuteAnalyseUtil.getInstance().getQFilter(
                    datasetIds, "dataset", "creator", getModelId(), true, true);
            billList.setFilter(qf);
            billList.refresh();
        }
    }
    /**
     * A node with no children counts as its own leaf; otherwise the leaves of every child are
     * merged, and duplicates collapse in the set.
     */
    private Set<TreeNode> getLeafTreeNodes(TreeNode treeNode) {
        Set<TreeNode> result = new HashSet<>(16);
        if(treeNode != null){
            if(treeNode.getChildren() == null || treeNode.getChildren().size() == 0){
                result.add(treeNode);
            }else{
                if(treeNode.getChildren() != null){
                    for(TreeNode node : treeNode.getChildren()){
                        result.addAll(getLeafTreeNodes(node));
                    }
                }
            }
        }
        return result;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        //权限校验
        checkPermission(operateKey);
        if ("delete".equals(operateKey)) {
            ListSelectedRowCollection listSelectedRows = args.getListSelectedData();
            if (listSelectedRows != null) {
                for (ListSelectedRow selectedRow : listSelectedRows) {
                    // One selected row numbered "D-" aborts the whole delete, including the other
                    // selected rows.
                    if (null != selectedRow.getNumber() && selectedRow.getNumber().startsWith("D-")) {
                        throw new KDBizException(ResManager.loadKDString("不允许删除系统创建的默认方案。",
                                "DiffAnalyzeSchemeTreeListF7_1",
                                "epm-eb-formplugin", new Object[0]));
                    }
                }
            }
        }
    }

    /**
     * Only delete is checked, using the permission item registered for "btn_editscheme" on
     * "eb_diffanalysis", split on "@" into three parts; a missing entry or fewer than three parts
     * skips the check.
     */
    private void checkPermission(String operateKey){
        if ("delete".equals(operateKey)) {
            Map<String, Map<String, String>> permItemsMap = EBPermissionUtils.getInstance().getPermItem().getPermItemsMap();
            Map<String, String> entityItems = permItemsMap.get("eb_diffanalysis");
            if(entityItems != null){
                String permItem = entityItems.get("btn_editscheme");
                if(permItem != null){
                    String[] items = permItem.split("@");
                    if(items != null && items.length >= 3){
                        this.doEBCheckPermission(items[0], items[1],items[2]);
                    }
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if ("delete".equals(e.getOperateKey())) {
            if(e.getOperationResult().isSuccess()){
                TreeView treeLeft = (TreeView) this.getControl(TREEVIEW_KEY);
                // Re-running the click on the focused node reapplies its dataset filter so deleted
                // rows drop out of the list.
                treeNodeClick(new TreeNodeEvent(treeLeft, null, treeLeft.getTreeState().getFocusNodeId()));
            }
        }
    }

    public Long getModelId() {
        // The model id comes from the "KEY_MODEL_ID" parameter and is cast to Long, so a value of
        // another type throws ClassCastException.
        return (Long)((ListShowParameter)this.getView().getFormShowParameter()).getCustomParam("KEY_MODEL_ID");
    }

    public String getBizAppId() {
        return this.getView().getFormShowParameter().getAppId();
    }

    public boolean isCheckModel() {
        return true;
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args){
        super.beforeCreateListColumns(args);
        List<IListColumn> listColumns = args.getListColumns();
        // The dataset name column is dropped for new EB models, which also get no tree.
        if(NewEbAppUtil.isNewEbModel(getModelId())){
            //数据集
            removeColumn(listColumns, "dataset.name");
        }
        // The "bardelete" column is removed for every model.
        removeColumn(listColumns,"bardelete");
        args.setListColumns(listColumns);
    }

    private void removeColumn(List<IListColumn> listColumns, String colKey) {
        IListColumn specialColumn = getSpecialColumn(listColumns, colKey);
        if(specialColumn == null){
            return;
        }
        listColumns.remove(specialColumn);
    }

    /**
     * Returns the first column whose list field key matches, or null when none does.
     */
    private IListColumn getSpecialColumn(List<IListColumn> listColumns, String colKey) {
        IListColumn column = null;
        for(IListColumn listColumn : listColumns){
            String listFieldKey = listColumn.getListFieldKey();
            if(colKey.equals(listFieldKey)){
                column = listColumn;
                break;
            }
        }
        return column;
    }

    @Override
    public List<Long> getBusModelIdsByExecute() {
        // Returns null, not an empty list.
        return null;
    }

    @Override
    public List<Long> getBusModelIdsByMultiDim() {
        List<Long> busModelIds = new ArrayList<>(16);
        List<QFilter> qFilters = ((ListShowParameter)this.getView().getFormShowParameter()).getListFilterParameter().getQFilters();
        // Without filters an empty list is returned instead of querying every scheme.
        if(qFilters == null || qFilters.size() == 0){
            return busModelIds;
        }
        // Collects the dataset id of each scheme matching the list's own filters; several schemes
        // on one dataset add that id more than once.
        DynamicObjectCollection multiSchemes = QueryServiceHelper.query("eb_diffanalyzescheme", "dataset.id",
                qFilters.toArray(new QFilter[]{}));
        if(multiSchemes != null){
            multiSchemes.forEach(e -> {
                busModelIds.add(e.getLong("dataset.id"));
            });
        }
        return busModelIds;
    }
}
