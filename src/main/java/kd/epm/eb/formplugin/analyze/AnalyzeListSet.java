/*
 * Drives a list page of analysis schemes (entity eb_costtype) for a chosen model, with a category
 * tree beside it: root "0" for all, "1" for private and "2" for shared. The clicked tree node id
 * is kept in the page cache under focusnodeid. getqFilter turns that node and the model field into
 * the list filter, and the list's setFilter listener adds per-user visibility rules on every load.
 * Toolbar clicks pass first through beforeItemClick, which checks the cached node and the selected
 * row, then through itemClick, which opens the eb_costtype form modally or changes a scheme's
 * type. When a user who is not the creator makes a shared scheme private, a copy is saved whose
 * sourceid points at the original, and getSourceIds hides those originals from that user.
 */
package kd.epm.eb.formplugin.analyze;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.utils.EpmTreeUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.model.utils.UserSelectUtil;

/**
 * 分析方案
 */
public class AnalyzeListSet extends AbstractListPlugin implements HyperLinkClickListener, ItemClickListener, BeforeF7SelectListener{

    private static final Log log = LogFactory.getLog(AnalyzeListSet.class);
    /**
     * Page-cache key under which afterCreateNewData stores the initial model id; its text differs
     * from the value of KEY_MODEL_ID, which is the field name model.
     */
    private static final String modelCacheKey = "KEY_MODEL_ID";

    /**
     * Key of the bill list control; every list lookup and refresh in this class goes through it.
     */
    public static final String BILLLISTAP = "billlistap";
    public static final String KEY_MODEL_ID = "model";
    /**
     * Page-cache key of the tree node last clicked: "0", "1" or "2", or null after a model change
     * until the tree is rebuilt. It decides both the list filter and which kind of scheme addtype
     * and copy_add create.
     */
    private static final String FOCUSNODEID = "focusnodeid";
    /**
     * Page-cache key for the root node id, set to "0" by initTree and cleared on a model change.
     */
    private static final String HEADNODEID = "headnodeid";
    private static final String CTRL_KEY_CATALOGTREE = "catalogtree";

    /**
     * Wires the list hyperlink, the model F7 and the tree click. The tree listener caches the
     * clicked node id before calling refreshBillList, because that method reads the node through
     * getqFilter to filter by the new category.
     */
    @Override
    public void initialize() {
        super.initialize();
        BillList billList = (BillList) this.getControl(BILLLISTAP);
        billList.addHyperClickListener(this);
        BasedataEdit basedataEdit = (BasedataEdit) this.getView().getControl(KEY_MODEL_ID);
        basedataEdit.addBeforeF7SelectListener(this);
        TreeView tview = this.getControl(CTRL_KEY_CATALOGTREE);
        tview.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                TreeNodeClickListener.super.treeNodeClick(evt);
                getPageCache().put(FOCUSNODEID, evt.getNodeId().toString());
                refreshBillList();
            }
        });
        // Runs on each list load and adds filters on top of the one set by refreshBillList; a row
        // shows only when all of them hold.
        billList.addSetFilterListener(new SetFilterListener() {
            @Override
            public void setFilter(SetFilterEvent e) {

                if (getModel().getValue(KEY_MODEL_ID) != null) {
                    QFilter qFilter1 = getqFilter();
                    if(qFilter1==null){
                        qFilter1 = new QFilter("model", QCP.equals, ((DynamicObject) getModel().getValue(KEY_MODEL_ID)).getLong("id"));
                    }
                    e.getQFilters().add(qFilter1);
                    // A row is shown when it is a private copy owned by the current user
                    // (typemodifyer), or when it is an original (typemodifyer 0) that is shared,
                    // or private and created by this user. Example: user 9 sees a shared original
                    // and his own copy with typemodifyer 9, but not another user's private
                    // original.
                    e.getQFilters().add(new QFilter("typemodifyer",QCP.equals, UserUtils.getUserId()).or(
                            new QFilter("typemodifyer", QCP.equals, 0).and(
                                    new QFilter("schemetype",QCP.equals,"2").or(
                                            new QFilter("schemetype",QCP.equals,"1").and(
                                                    new QFilter("creater",QCP.equals,UserUtils.getUserId())
                                            )
                                    )
                            )
                    ));
                    // Hides each original that the current user already holds a private copy of,
                    // so the user sees the copy instead of both; getSourceIds supplies those
                    // originals' ids for this model.
                    e.getQFilters().add(new QFilter("id", QCP.not_in, IDUtils.toLongs(getSourceIds(((DynamicObject) getModel().getValue(KEY_MODEL_ID)).getLong("id")))));

                } else {
                    // The condition 1 != 1 matches no row, so the list stays empty until a model
                    // is chosen.
                    e.getCustomQFilters().add(new QFilter("1", QCP.not_equals, 1));
                }
            }
        });

    }


    /**
     * Pushes the model-and-category filter to the list, drops the old selection, whose row may not
     * match the new filter, then reloads; the setFilter listener adds its own filters during that
     * reload.
     */
    protected void refreshBillList() {
        QFilter qFilter1 = getqFilter();
        BillList billList = (BillList) this.getView().getControl(BILLLISTAP);
        billList.setFilter(qFilter1);
        billList.setClearSelection(true);
        billList.refresh();
    }

    /**
     * Builds the list filter from the model field and the cached tree node. No model gives a
     * filter matching nothing. Node "0" or no node gives model only, and node "1" or "2" also
     * requires schemetype equal to the node id. Example: model 42 with node "2" yields model = 42
     * and schemetype = 2.
     */
    protected QFilter getqFilter() {
        if(getModel().getValue(KEY_MODEL_ID) == null){
            return new QFilter("1", QCP.not_equals, 1);
        }
        QFilter modelqf = new QFilter("model", QCP.equals, ((DynamicObject) getModel().getValue(KEY_MODEL_ID)).getLong("id"));
        if (getPageCache().get(FOCUSNODEID) != null) {
            String nodeid = getPageCache().get(FOCUSNODEID);
            if (!"0".equals(nodeid)) {
                QFilter qFilter1 = new QFilter("schemetype", QCP.equals, nodeid);
                return modelqf.and(qFilter1);
            }
        }
        return modelqf;
    }

    /**
     * Clears and rebuilds the category tree. initTree resets the cached focus node to the root, so
     * the next list load shows all schemes of the model.
     */
    private void refreshTree() {
        TreeView Tree = this.getControl(CTRL_KEY_CATALOGTREE);
        Tree.deleteAllNodes();
        initTree();
    }
    /**
     * Builds the fixed tree: root "0" labelled all, with children "1" private and "2" shared,
     * whose ids are the schemetype values that the filters and toolbar actions use.
     */
    private void initTree() {
        TreeNode catalog = new TreeNode();
        List<Map<String, String>> treeList = new ArrayList<Map<String, String>>(16);

        String headid = "";
        long[] ids = {0,1,2};

        headid = ids[0]+"";
        catalog.setId(headid);
        catalog.setText(ResManager.loadKDString("全部" , "AnalyzeListSet_7", "epm-eb-formplugin"));

        catalog.addChild(new TreeNode(headid, "1", ResManager.loadKDString("私有", "AnalyzeListSet_8", "epm-eb-formplugin")));
        catalog.addChild(new TreeNode(headid, "2", ResManager.loadKDString("共享", "AnalyzeListSet_9", "epm-eb-formplugin")));
        // Focus and head are reset to the root, matching the node focused on the tree below.
        getPageCache().put(FOCUSNODEID, headid);
        getPageCache().put(HEADNODEID, headid);
        // treeList gains no entries in this method before it is cached and passed on.
        getPageCache().put("treelist", SerializationUtils.toJsonString(treeList));
        EpmTreeUtils.setEntryNode(catalog, treeList, headid);
        EpmTreeUtils.spreadAllNode(catalog);
        TreeView tree = this.getControl(CTRL_KEY_CATALOGTREE);
        tree.addNode(catalog);
        tree.focusNode(catalog);
    }

    /**
     * Returns, as strings, the sourceid of each scheme in the model that is a private copy owned
     * by the current user; rows with a null or zero sourceid, or with another typemodifyer, are
     * skipped. Example: rows (sourceid 500, typemodifyer 9) and (sourceid 0, typemodifyer 9) give
     * ["500"] for user 9 and an empty list for anyone else.
     */
    private List<String> getSourceIds(Long modelId){
        String entityName = "eb_costtype";
        String selects = "id,schemetype,sourceid,typemodifyer";
        QFilter qFilter = new QFilter("model", QCP.equals,modelId);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(entityName, selects, new QFilter[]{qFilter});
        List<String> ids=new ArrayList<>(16);
        for (DynamicObject dynamicObject:dynamicObjects){
            if(dynamicObject.get("sourceid")!= null && dynamicObject.getLong("sourceid") != 0 &&
                    dynamicObject.get("typemodifyer")!= null && UserUtils.getUserId().equals(dynamicObject.getLong("typemodifyer"))){
                ids.add(dynamicObject.get("sourceid").toString());
            }
        }
        return ids;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if (KEY_MODEL_ID.equals(name)) {
            Object obj = getModel().getValue(KEY_MODEL_ID);
            if (obj instanceof DynamicObject) {
                Long modelId = ((DynamicObject) obj).getLong("id");
                // 用户选择，模型发生改变时，进行相关处理
                UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
            }
            getPageCache().put(FOCUSNODEID, null);
            getPageCache().put(HEADNODEID, null);
            refreshTree();
            refreshBillList();
            getPageCache().remove("cacheData");//切换模型时数据应清空
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String key = evt.getItemKey();
        // Queried for every item, since delet needs it; null means no selection or no stored
        // record.
        String type = getSelectedRowType();
        if ("addtype".equals(key) ) {
            if (getPageCache().get(FOCUSNODEID) == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择分类。", "AnalyzeListSet_20", "epm-eb-formplugin"));
                evt.setCancel(true);
                return;
            }
            else{
                String nodeid = getPageCache().get(FOCUSNODEID);
                // itemClick maps only "1" and "2" to a scheme type, so the root is stopped here
                // with a tip.
                if("0".equals(nodeid)) {
                    this.getView().showTipNotification(ResManager.loadKDString("根节点不允许新增分析方案。", "AnalyzeListSet_19", "epm-eb-formplugin"));
                    evt.setCancel(true);
                    return;
                }
                if("2".equals(nodeid)){
                    super.beforeItemClick(evt);
                }
            }
        }
        if("setshare".equals(key)) {
            super.beforeItemClick(evt);
        }
        if("delet".equals(key)){
            if (type == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的行。", "AnalyzeListSet_21", "epm-eb-formplugin"));
                evt.setCancel(true);
                return;
            }
            if("2".equals(type)){
                super.beforeItemClick(evt);
            }
        }
        // Root "0" is not rejected here; itemClick shows the tip for it instead.
        if ("copy_add".equals(key)) {
            if (getPageCache().get(FOCUSNODEID) == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择分类。", "AnalyzeListSet_20", "epm-eb-formplugin"));
                evt.setCancel(true);
                return;
            }
            BillList billList = (BillList) this.getControl(BILLLISTAP);
            ListSelectedRow selectedRow = billList.getCurrentSelectedRowInfo();
            if (selectedRow == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择需要复制的方案。", "AnalyzeListSet_22", "epm-eb-formplugin"));
                evt.setCancel(true);
                return;
            }
            super.beforeItemClick(evt);
        }
    }

    /**
     * Looks up the stored schemetype of the selected row: "1" private, "2" shared, or null when
     * nothing is selected or the record is gone.
     */
    private String getSelectedRowType(){
        BillList billList = (BillList) this.getControl(BILLLISTAP);
        ListSelectedRow selectedRow = billList.getCurrentSelectedRowInfo();
        if (selectedRow == null) {
            return null;
        }
        Long primaryKeyValue = (Long) selectedRow.getPrimaryKeyValue();
        String entityName = "eb_costtype";
        String selects = "id,schemetype";
        QFilter qFilter = new QFilter("id", QCP.equals, primaryKeyValue);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(entityName, selects, new QFilter[]{qFilter});
        if(dynamicObject==null) return null;
        return dynamicObject.getString("schemetype");
    }

        @Override
        public void itemClick(ItemClickEvent evt) {
            super.itemClick(evt);
            String key = evt.getItemKey();
            switch (key){
                case "addtype":
                    // For root or null nothing opens; beforeItemClick already rejects both.
                    String nodeid = getPageCache().get(FOCUSNODEID);
                    if("1".equals(nodeid)){
                        openPage(null,false,false);
                    }else if ("2".equals(nodeid)){
                        openPage(null,true,false);
                    }
                    break;
                case "delet":
                    BillList billList = (BillList) this.getControl(BILLLISTAP);
                    ListSelectedRow selectedRow = billList.getCurrentSelectedRowInfo();
                    if (selectedRow == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的行。", "AnalyzeListSet_21", "epm-eb-formplugin"));
                        break;
                    }
                    // Nothing is deleted here; confirmCallBack deletes only after the user
                    // confirms, and del_data ties the answer back to this action.
                    this.getView().showConfirm(ResManager.loadKDString("确定删除已选中的内容？", "AnalyzeListSet_23", "epm-eb-formplugin"),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("del_data", this));
                    break;
                case "setshare"://设为共享
                    BillList billshare = (BillList) this.getControl(BILLLISTAP);
                    ListSelectedRow row = billshare.getCurrentSelectedRowInfo();
                    if (row == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "AnalyzeListSet_24", "epm-eb-formplugin"));
                    } else {
                        Long primaryKeyValue = (Long) row.getPrimaryKeyValue();
                        DynamicObject costType = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "eb_costtype");
                        if(costType == null) return;
                        if("2".equals(costType.getString("schemetype"))){
                            this.getView().showTipNotification(ResManager.loadKDString("所选方案已为共享类型。", "AnalyzeListSet_25", "epm-eb-formplugin"));
                            return;
                        }
                        // A row with a sourceid is a user's private copy of a shared original.
                        // Making it shared deletes the copy and its accountrang rows in one
                        // transaction. The original is then no longer hidden by getSourceIds and
                        // shows again. Example: deleting copy 800 with sourceid 500 makes scheme
                        // 500 visible to user 9 again.
                        if(costType.get("sourceid") != null && costType.getLong("sourceid") != 0L){
                            try (TXHandle th = TX.required()) {
                                try {
                                    DynamicObject doc = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "eb_costtype");
                                    DeleteServiceHelper.delete(doc.getDynamicObjectType(), new Long[]{primaryKeyValue});
                                    DynamicObjectCollection dcs = (DynamicObjectCollection)doc.get("accountrang");
                                    Object[] id = new Object[dcs.size()];
                                    int i = 0;
                                    for (DynamicObject dynamicObject : dcs) {
                                        id[i] = dynamicObject.get("pkid");
                                        i++;
                                    }
                                    if(dcs.size()>0){
                                        DeleteServiceHelper.delete(dcs.get(0).getDynamicObjectType(), id);
                                    }
                                    this.getView().showSuccessNotification(ResManager.loadKDString("设为共享方案成功。", "AnalyzeListSet_26", "epm-eb-formplugin"));
                                } catch (Exception e) {
                                    log.error(e);
                                    // Rolls back both deletes before the error is raised, so a
                                    // half-finished delete is not kept.
                                    th.markRollback();
                                    throw new KDBizException(ResManager.loadResFormat("设为共享方案失败：%1。", "AnalyzeListSet_27", "epm-eb-formplugin", e.getMessage()));
                                }
                            }
                        }else{
                            // A private original is turned shared in place, with the modify date
                            // stamped.
                            costType.set("schemetype", "2");
                            costType.set("modifydate", TimeServiceHelper.now());
                            SaveServiceHelper.save(costType.getDynamicObjectType(), new DynamicObject[]{costType});
                        }
                    }
                    billshare.refresh();
                    break;
                case "copy_add":
                    String node_id=getPageCache().get(FOCUSNODEID);
                    if("1".equals(node_id)){
                        openPage(null,false,true);
                    }else if ("2".equals(node_id)){
                        openPage(null,true,true);
                    }else{
                        // Reached for root "0", which beforeItemClick lets through for copy_add.
                        this.getView().showTipNotification(ResManager.loadKDString("根节点不允许新增方案。", "AnalyzeListSet_28", "epm-eb-formplugin"));
                    }
                    break;
                case "cancelshare"://设为私有
                    BillList billcan = (BillList) this.getControl(BILLLISTAP);
                    ListSelectedRow row_cancel = billcan.getCurrentSelectedRowInfo();
                    if(row_cancel != null){
                        try{
                            Long primaryKeyValue = (Long) row_cancel.getPrimaryKeyValue();
                            DynamicObject costType = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "eb_costtype");
                            if(costType==null) return;
                            if("1".equals(costType.getString("schemetype"))){
                                this.getView().showTipNotification(ResManager.loadKDString("所选方案已为私有类型。", "AnalyzeListSet_29", "epm-eb-formplugin"));
                                return;
                            }
                            // The creator converts the shared scheme itself. Any other user gets a
                            // private copy with sourceid set to the original and typemodifyer set
                            // to that user, which leaves the shared original in place for others.
                            // Example: user 9 acting on shared scheme 500 created by user 7 saves
                            // a new private row with sourceid 500 and typemodifyer 9.
                            Long userId = UserUtils.getUserId();
                            if(userId == costType.getLong("creater.id")){
                                costType.set("schemetype", "1");
                                costType.set("modifydate", TimeServiceHelper.now());
                                SaveServiceHelper.save(costType.getDynamicObjectType(), new DynamicObject[]{costType});
                            } else {
                                DynamicObject dynamicObject = copyDynamicObject("eb_costtype", costType);
                                dynamicObject.set("schemetype", "1");
                                dynamicObject.set("createdate", TimeServiceHelper.now());
                                dynamicObject.set("modifydate", TimeServiceHelper.now());
                                dynamicObject.set("sourceid",primaryKeyValue);
                                dynamicObject.set("typemodifyer",userId);
                                SaveServiceHelper.save(costType.getDynamicObjectType(), new DynamicObject[]{dynamicObject});
                            }
                            this.getView().showSuccessNotification(ResManager.loadKDString("设为私有方案成功。", "AnalyzeListSet_30", "epm-eb-formplugin"));
                        }catch (Exception e){
                            log.error(e);
                            // Any failure in this branch, including the save, surfaces as a
                            // generic failure message; the exception itself goes only to the log.
                            throw new KDBizException(ResManager.loadKDString("设为私有方案失败。", "AnalyzeListSet_31", "epm-eb-formplugin"));
                        }
                    }else {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "AnalyzeListSet_24", "epm-eb-formplugin"));
                    }
                    billcan.refresh();
                    break;
                case "refresh":
                    BillList bill = (BillList) this.getControl(BILLLISTAP);
                    bill.refresh();
                    break;
                default:
                    break;
            }
        }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        if ("del_data".equals(callBackId) && MessageBoxResult.Yes.getValue() == event.getResult().getValue()) {
            BillList billList = (BillList) this.getControl(BILLLISTAP);
            ListSelectedRow selectedRow = billList.getCurrentSelectedRowInfo();
            DynamicObject doc = null;
            try (TXHandle th = TX.required()) {
                try {
                    Long primaryKeyValue = (Long) selectedRow.getPrimaryKeyValue();
                    doc = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "eb_costtype");
                    if(doc == null) return;
                    DeleteServiceHelper.delete(doc.getDynamicObjectType(), new Long[]{primaryKeyValue});
                    DynamicObjectCollection dcs = (DynamicObjectCollection)doc.get("accountrang");
                    // The entry type is taken from the first row, so the row delete runs only when
                    // at least one row exists.
                    Object[] id = new Object[dcs.size()];
                    int i = 0;
                    for (DynamicObject dynamicObject : dcs) {
                        id[i] = dynamicObject.get("pkid");
                        i++;
                    }
                    if(dcs.size()>0){
                        DeleteServiceHelper.delete(dcs.get(0).getDynamicObjectType(), id);
                    }
                    writeLog("delete", new MultiLangEnumBridge("删除", "AnalyzeListSet_1","epm-eb-formplugin"),
                            new MultiLangEnumBridge("方案：%1$s已删除。", "AnalyzeListSet_37", "epm-eb-formplugin"),doc.getString("typename"));
                    this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "AnalyzeListSet_32", "epm-eb-formplugin"));
                } catch (Exception e) {
                    log.error(e);
                    // On failure the deletes roll back, the failure is logged with the scheme name
                    // if it was loaded (empty otherwise) and the error is rethrown.
                    th.markRollback();
                    writeLog("delete", new MultiLangEnumBridge("删除", "AnalyzeListSet_1","epm-eb-formplugin"),
                            new MultiLangEnumBridge("方案：%1$s删除失败。", "AnalyzeListSet_38", "epm-eb-formplugin"),doc==null?"":doc.getString("typename"));
                    throw new KDBizException(ResManager.loadResFormat("删除失败：%1。", "AnalyzeListSet_33", "epm-eb-formplugin", e.getMessage()));
                }
            }
            billList.refresh();
            return;
        }
    }

    /**
     * Builds a new unsaved entityName object holding every property of doc except id, so saving it
     * creates a new record. accountrang is not copied row by row. The ids of its fbasedataid
     * values are set on this form's mulaccountrang field, and the collection the model builds from
     * them is taken over, which also overwrites that field on the list page.
     */
    private DynamicObject copyDynamicObject(String entityName,DynamicObject doc){
        DynamicObjectType dynamicObjectType = doc.getDynamicObjectType();
        DataEntityPropertyCollection dataEntityProperties = dynamicObjectType.getProperties();
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(entityName);
        if (dataEntityProperties != null) {
            for(IDataEntityProperty dataEntityProperty : dataEntityProperties){
                if("accountrang".equals(dataEntityProperty.getName())){
                    DynamicObjectCollection dynamicObjects = (DynamicObjectCollection)doc.get(dataEntityProperty.getName());
                    Long[] ids = new Long[dynamicObjects.size()];
                    for(int i=0;i<dynamicObjects.size();i++){
                        // Each entry row holds the referenced base data in fbasedataid; only its
                        // id is kept.
                        DynamicObject dynamicObject1 = (DynamicObject)dynamicObjects.get(i).get("fbasedataid");
                        ids[i] = dynamicObject1.getLong("id");
                    }
                    this.getModel().setValue("mulaccountrang", ids);
                    DynamicObjectCollection dcs = (DynamicObjectCollection)getModel().getValue("mulaccountrang");
                    dynamicObject.set("accountrang", dcs);
                }else if ("id".equals(dataEntityProperty.getName())) {
                    continue;
                }else{
                    dynamicObject.set(dataEntityProperty, doc.get(dataEntityProperty.getName()));
                }
            }
        }
        return dynamicObject;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), KEY_MODEL_ID, false);
        if (IDUtils.isNotNull(modelId)) {
            getPageCache().put(modelCacheKey, modelId.toString());
            this.getModel().setValue("model", modelId);
            getPageCache().put("model", modelId.toString());
            refreshTree();
            refreshBillList();
        }
    }

    /**
     * Opens the eb_costtype form modally in the sub main tab. A non-null id opens that record for
     * editing. Otherwise a new scheme is created, seeded with the selected row's id when copying,
     * or with cacheData from the last closed form when not, and given isShare 1 for private or 2
     * for shared. The model id is passed whenever the form opens, and closedCallBack handles the
     * return.
     */
    private void openPage(String id,boolean isShare,boolean isCopy) {
        if(getModel().getValue(KEY_MODEL_ID) == null){
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "AnalyzeListSet_34", "epm-eb-formplugin"));
            return;
        }
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("eb_costtype");
        if (id != null) {
            Map<String, Object> openParameter = new HashMap<>();
            openParameter.put("formId", "eb_costtype");
            openParameter.put("pkId", id);
            // For editing, the platform rebuilds the parameter from formId and pkId, replacing the
            // one made above.
            showParameter = (BaseShowParameter) FormShowParameter.createFormShowParameter(openParameter);
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.setCaption(ResManager.loadKDString("修改设置", "AnalyzeListSet_5", "epm-eb-formplugin"));
        } else {
            showParameter.setStatus(OperationStatus.ADDNEW);
            if(isCopy){
                BillList billList = (BillList) this.getControl(BILLLISTAP);
                ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
                if (!Objects.nonNull(currentSelectedRowInfo)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("获取Id失败","AnalyzeListSet_35", "epm-eb-formplugin"));
                    return;
                }
                String copy_id = currentSelectedRowInfo.getPrimaryKeyValue().toString();
                showParameter.setCustomParam("id",copy_id);
            }else{
                String cacheData = getPageCache().get("cacheData");
                if(StringUtils.isNotEmpty(cacheData)){//将关闭弹窗时缓存的最后修改数据传给新打开的方案
                    Object retData=(Object) SerializationUtils.fromJsonString(cacheData, Object.class);
                    showParameter.setCustomParam("cacheData",retData);
                }
            }
            if(!isShare){
                showParameter.setCustomParam("isShare",1);
            }else{
                showParameter.setCustomParam("isShare",2);
            }
        }
        showParameter.setCustomParam("model",((DynamicObject) getModel().getValue("model")).getString("id"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.getOpenStyle().setTargetKey("_submaintab_");
        CloseCallBack closeCallBack = new CloseCallBack(this, "closerefreshkey");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (org.apache.commons.lang3.StringUtils.equals(actionId, "closerefreshkey")) {
            this.getView().updateView(BILLLISTAP);
            Object retData = closedCallBackEvent.getReturnData();
            if (Objects.nonNull(retData)) {
                getPageCache().put("cacheData",SerializationUtils.toJsonString(retData));
            }
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        super.hyperLinkClick(hyperLinkClickEvent);
        String type = getSelectedRowType();
        if (type == null) {
            return;
        }
        if("2".equals(type)){
            super.hyperLinkClick(hyperLinkClickEvent);
        }
        BillList list = (BillList) hyperLinkClickEvent.getSource();
        ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
        if (Objects.nonNull(currentSelectedRowInfo)) {
            String id = currentSelectedRowInfo.getPrimaryKeyValue().toString();
            openPage(id,false,false);
        }else {
            this.getView().showErrorNotification(ResManager.loadKDString("行ID为空。", "AnalyzeListSet_36", "epm-eb-formplugin"));
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if (KEY_MODEL_ID.equals(key)) {
            PluginUtils.setModelFilter(e,getView());
        }
    }

    @Override
    public Long getModelId() {
        Long modelId = 0L;
        DynamicObject model = getSelModel();
        if(model != null) modelId = model.getLong("id");
        return modelId;
    }

    protected DynamicObject getSelModel(){
       return (DynamicObject) getModel().getValue(KEY_MODEL_ID);
    }
}
