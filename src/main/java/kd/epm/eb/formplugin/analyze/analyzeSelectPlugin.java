/*
 * Shows the cost-type records of one model in a selectable list and returns the chosen record to
 * the parent form. The model id arrives as a show parameter and is kept in the page cache under
 * "model", where both the list filter and the filter listener read it. A three-node tree (all,
 * private, shared) stores the focused node id, which narrows the list by schemetype. A filter
 * listener further limits rows by owner and sharing and hides records already used as a source by
 * the current user. OK loads the selected record, hands it to the parent and closes the dialog.
 */
package kd.epm.eb.formplugin.analyze;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.EpmTreeUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;

public class analyzeSelectPlugin extends AbstractListPlugin {

    public static final String BILLLISTAP = "billlistap";
    public static final String EB_COSTTYPE = "eb_costtype";
    public static final String KEY_MODEL_ID = "model";

    /**
     * Page cache keys for the focused tree node, the tree root and the serialized tree list.
     */
    private static final String FOCUSNODEID = "focusnodeid";
    private static final String HEADNODEID = "headnodeid";
    private static final String CTRL_KEY_CATALOGTREE = "treeviewap";

    @Override
    public void initialize() {
        super.initialize();

        //动态绑定bill列表的表单元数据Id
        BillList billList = getView().getControl(BILLLISTAP);
        // Binds the list control to the eb_costtype form at initialize time, before any filter or
        // refresh runs.
        billList.setBillFormId(EB_COSTTYPE);
        TreeView tview = (TreeView) this.getControl(CTRL_KEY_CATALOGTREE);
        tview.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                TreeNodeClickListener.super.treeNodeClick(evt);
                // Records the clicked node id before refreshing, because getqFilter reads the
                // focus from the page cache.
                getPageCache().put(FOCUSNODEID, evt.getNodeId().toString());
                refreshBillList();
            }
        });

        addClickListeners("btnok","btnclose");

        billList.addSetFilterListener(new SetFilterListener() {
            @Override
            public void setFilter(SetFilterEvent e) {
                // Combines the model filter with the focused node's schemetype filter; the
                // listener creates a bare model filter itself if none comes back.
                QFilter modelFilter = getqFilter();
                if (modelFilter == null) {
                    modelFilter = new QFilter("model", "=", IDUtils.toLong(getPageCache().get("model")));
                }
                // The current user sees rows they modified, plus unmodified rows (typemodifyer 0)
                // that are either shared (schemetype "2") or private (schemetype "1") and created
                // by them.
                e.getCustomQFilters().add(new QFilter("typemodifyer","=", UserUtils.getUserId())
                        .or(new QFilter("typemodifyer","=",0L)
                                .and(new QFilter("schemetype","=","2")
                                        .or(new QFilter("schemetype","=","1").and(new QFilter("creater","=",UserUtils.getUserId()))))));
                // Hides every record that a row modified by the current user names as its
                // sourceid, so the user is not offered both a record and their own derived row.
                e.getQFilters().add(new QFilter("id","not in",IDUtils.toLongs(getSourceIds(IDUtils.toLong(getPageCache().get("model"))))));
                e.getQFilters().add(modelFilter);
            }
        });

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long modelId = (Long)getView().getFormShowParameter().getCustomParam(KEY_MODEL_ID);


        // A missing or zero model id gets the always-false filter 1 != 1, so the list shows no
        // rows and the user is told to add a system first.
        if (modelId == null || modelId == 0L) {
            BillList billList = getView().getControl(BILLLISTAP);
            billList.setFilter(new QFilter("1", "!=", 1));
            getView().showTipNotification(ResManager.loadKDString("不存在任何体系，请先新增体系。", "analyzeSelectPlugin_0", "epm-eb-formplugin", new Object[0]));
        } else {
            // The model id is cached before the tree and list are built, because getqFilter and
            // the filter listener read it from there.
            getPageCache().put(KEY_MODEL_ID, String.valueOf(modelId));
            refreshTree();
            refreshBillList();
        }
    }

    /**
     * Selection is cleared on each refresh so that a row chosen under a previous tree filter is
     * not kept.
     */
    protected void refreshBillList() {
        QFilter qFilter = getqFilter();
        BillList billList = getView().getControl(BILLLISTAP);

        billList.setFilter(qFilter);
        billList.setClearSelection(true);
        billList.refresh();
    }

    protected QFilter getqFilter() {

        QFilter modelqf = new QFilter("model", "=", IDUtils.toLong(getPageCache().get("model")));

        // Node "1" or "2" adds schemetype = node id; the root "0" or no focus yet leaves only the
        // model filter.
        if (getPageCache().get(FOCUSNODEID) != null) {
            String nodeid = getPageCache().get(FOCUSNODEID);
            if (!"0".equals(nodeid)) {
                QFilter nodeFilter = new QFilter("schemetype", "=", nodeid);
                return modelqf.and(nodeFilter);
            }
        }
        return modelqf;
    }

    private void refreshTree() {
        TreeView tree = (TreeView) this.getControl(CTRL_KEY_CATALOGTREE);
        tree.deleteAllNodes();
        initTree();
    }

    private void initTree() {
        TreeNode catalog = new TreeNode();

        List<Map<String, String>> treeList = new ArrayList<>(16);
        String headid = "";
        // The root gets id "0", which getqFilter treats as "no schemetype filter"; ids 1 and 2
        // match the two schemetype values.
        long[] ids = {0,1,2};
        headid = ids[0] + "";
        catalog.setId(headid);
        catalog.setText(ResManager.loadKDString("全部","analyzeSelectPlugin_1","epm-eb-formplugin"));
        TreeNode node1 = new TreeNode(headid,"1",ResManager.loadKDString("私有","analyzeSelectPlugin_2","epm-eb-formplugin"));
        catalog.addChild(node1);
        TreeNode node2 = new TreeNode(headid,"2",ResManager.loadKDString("共享","analyzeSelectPlugin_3","epm-eb-formplugin"));
        catalog.addChild(node2);
        // Every rebuild resets the focus to the root, so the list starts unfiltered by scheme
        // type.
        getPageCache().put(FOCUSNODEID, headid);
        getPageCache().put(HEADNODEID, headid);
        getPageCache().put("treelist", SerializationUtils.toJsonString(treeList));
        EpmTreeUtils.setEntryNode(catalog, treeList,headid);
        // Expands all nodes before the root is added to the control and focused.
        EpmTreeUtils.spreadAllNode(catalog);
        TreeView tree = (TreeView) this.getControl(CTRL_KEY_CATALOGTREE);
        tree.addNode(catalog);
        tree.focusNode(catalog);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();

        // Toolbar items and buttons both route the "btnok" key to the same return path.
        if("btnok".equals(key)){
            exitAndReturnData();
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if("btnok".equals(key)){
            exitAndReturnData();
        }
    }

    private void exitAndReturnData(){
        BillList billList = (BillList) this.getControl(BILLLISTAP);
        ListSelectedRow selectedRow = billList.getCurrentSelectedRowInfo();
        // With no selected row the user gets a tip and the dialog stays open.
        if(selectedRow == null){
            this.getView().showTipNotification(ResManager.loadKDString("请选择数据行","analyzeSelectPlugin_4","epm-eb-formplugin"));
            return;
        }
        Long primaryKeyValue = (Long) selectedRow.getPrimaryKeyValue();

        // The full eb_costtype object is loaded by primary key and passed to the parent before the
        // view is closed.
        DynamicObject doc = BusinessDataServiceHelper.loadSingle(primaryKeyValue, EB_COSTTYPE);				//加载单据

        this.getView().returnDataToParent(doc);
        this.getView().close(); 	//关闭界面
    }
    private List<String> getSourceIds(Long modelId){

        String entityName = EB_COSTTYPE; // 实体名称（对应基础资料标识）
        String selects = "id,schemetype,sourceid,typemodifyer"; // 需要查询的字段（逗号分割）
        QFilter qFilter = new QFilter("model", "=", modelId); // 单个过滤条件

        // 查询，返回数据类似HashMap
        DynamicObjectCollection dynamicObjects =
                QueryServiceHelper.query(entityName, selects, new QFilter[] {qFilter});
        List<String> ids = new ArrayList<>(16);
        for(DynamicObject dynamicObject : dynamicObjects){
            // Keeps only rows that have a non-zero sourceid and a typemodifyer equal to the
            // current user; for example a row with sourceid 7 modified by this user puts "7" into
            // the exclusion list.
            if(dynamicObject.get("sourceid")!=null && dynamicObject.getLong("sourceid")!=0 && dynamicObject.get("typemodifyer")!=null && UserUtils.getUserId().equals(dynamicObject.getLong("typemodifyer"))){
                ids.add(dynamicObject.get("sourceid").toString());
            }
        }
        return ids;
    }

}
