/*
 * Lets a user attach business rule catalogs of one model to that model's report templates, drop
 * those links again and set their execution order and type. The template grid is filled from the
 * model's templates, the catalog tree from the model's catalogs, and picking a template fills the
 * allocated grid with its allocation records sorted by execution sequence. The built tree is kept
 * as JSON in the page cache; allocate reads it back to resolve the checked node ids, so initTree
 * must have run first. After each save or reorder the allocated grid is reloaded from the database
 * through initAntiallocate, which needs a selected template row.
 */
package kd.epm.eb.formplugin.formula;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.formplugin.catalog.utils.CatalogServiceHelper;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;

import org.apache.commons.lang3.StringUtils;

public class DynamicAndStaticBizRuleAllocatePlugin extends AllocateTemplate {
    //分配树
    public static final String leftTree = "treeCacheName";
    /**
     * Button keys; click and registerListener match the same values as literal strings.
     */
    private static final String btn_moveup = "btn_moveup";
    private static final String btn_movedown = "btn_movedown";

    public DynamicAndStaticBizRuleAllocatePlugin() {
    }
    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Besides the two move buttons, the previous and next buttons step through the matches of
        // the last tree search.
        addClickListeners(new String[]{"btn_moveup", "btn_movedown","searchbefore","searchnext"});
        Search search = (Search) this.getControl("searchap");
        search.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent event) {
                // Only non-empty text is searched, lowercased and trimmed, against the nodes of
                // allocate_tree; an empty entry shows a hint instead.
                if (event.getText() != null && !"".equals(event.getText())) {
                    TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), getView(), getPageCache(), new TreeSearchUtil.TreeSearchParam("allocate_tree"));
                } else {
                    getView().showTipNotification(ResManager.loadKDString("输入名称后按回车键", "DynamicAndStaticBizRuleAllocatePlugin_11", "epm-eb-formplugin", new Object[0]));
                }
            }
        });

    }

    public void afterCreateNewData(EventObject e){
        // The model id comes from the form's custom parameter and is written before the parent's
        // handling runs, so anything that handling reads through getModelId already sees it.
        this.setValueOnModel("model",getFormCustomParam("KEY_MODEL_ID"));
        super.afterCreateNewData(e);
    }

    public void setValueOnModel(String propName, Object value) {
        this.setValueOnModel(this.getModel(),propName,value);
    }
    public void setValueOnModel(IDataModel model,String propName, Object value) {
        model.setValue(propName,value);
    }

    /**
     * Falls back to 0 when no model is set, so the later queries filter on model = 0 rather than
     * failing on a null id.
     */
    public Long getModelId(){
        Long modelId = (Long) this.getValue("model","id");
        if(modelId == null ){
            modelId = 0L;
        }
        return modelId;
    }
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        // Any other clicked key goes only to the parent's click handling.
        switch(control.getKey()) {
            case "btn_moveup":
                moveUp();
                break;
            case "btn_movedown":
                moveDown();
                break;
            case "searchbefore":
                TreeSearchUtil.getLeftOrRight(getPageCache(), getView(), new TreeSearchUtil.TreeSearchParam("allocate_tree", TreeSearchUtil.SearchBtnStatus.LEFT));
                break;
            case "searchnext":
                TreeSearchUtil.getLeftOrRight(getPageCache(), getView(), new TreeSearchUtil.TreeSearchParam("allocate_tree", TreeSearchUtil.SearchBtnStatus.RIGHT));
                break;
            default:
                break;
        }
    }

    /**
     * Moves each selected allocated row up one place for the template chosen in the template grid.
     * A leading block of selected rows that already starts at row 0 stays where it is. Changed
     * rows are sent to CatalogServiceHelper by their 1-based position, and then the grid is
     * reloaded and the moved rows are selected again.
     */
    private void moveUp() {
        EntryGrid tempEntry = this.getControl("allocate_template");
        int[] idxs = tempEntry.getSelectRows();
        if (idxs != null && idxs.length >= 1) {
            DynamicObject template = this.getModel().getEntryRowEntity("allocate_template", idxs[0]);
            long templateId = template.getLong("allocate_id");
            EntryGrid entryGrid = this.getControl("allocated_template");
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows != null && selectRows.length >= 1) {
                // temp counts the selected rows that form an unbroken run from row 0. Example:
                // selection [0,1,3] gives temp 2 and target rows [0,1,2], so only row 3 moves up.
                int[] finishSelectRows = new int[selectRows.length];
                int temp = 0;
                for(int i = 0; i < selectRows.length; ++i) {
                    int row = selectRows[i];
                    if (row - temp == 0) {
                        ++temp;
                        finishSelectRows[i] = row;
                    } else {
                        finishSelectRows[i] = row - 1;
                    }
                }
                // Every selected row is already pinned at the top, for example [0,1], so there is
                // nothing to move.
                if (temp == selectRows.length) {
                    return;
                }

                HashMap<Integer, String> moveup = new HashMap(16);
                for(int i = 0; i < finishSelectRows.length; ++i) {
                    // Only rows whose target differs from their current index go into the map,
                    // keyed by their 1-based position; for [0,1,3] the map is {4: catalog id of
                    // row 3}.
                    int row = selectRows[i];
                    if (row != finishSelectRows[i]) {
                        DynamicObject doj = this.getModel().getEntryRowEntity("allocated_template", row);
                        String id = doj.getString("allocated_id");
                        moveup.put(row + 1, id);
                    }
                }
                CatalogServiceHelper.moveup(templateId, moveup);
                this.initAntiallocate();
                // Restores the selection at the rows' new positions, with the first target row as
                // the focused row.
                entryGrid.selectRows(finishSelectRows, finishSelectRows[0]);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择已分配的业务规则分组。", "DynamicAndStaticBizRuleAllocatePlugin_13", "epm-eb-formplugin", new Object[0]), 3000);
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要分配的报表模板。", "DynamicAndStaticBizRuleAllocatePlugin_0", "epm-eb-formplugin", new Object[0]), 3000);
        }
    }

    /**
     * Mirror of moveUp: each selected allocated row moves down one place. A trailing block that
     * already ends at the last row stays, and the moved rows are keyed by their 1-based position
     * and passed to CatalogServiceHelper.movedown.
     */
    private void moveDown() {
        EntryGrid tempEntry = this.getControl("allocate_template");
        int[] idxs = tempEntry.getSelectRows();
        if (idxs != null && idxs.length >= 1) {
            DynamicObject template = this.getModel().getEntryRowEntity("allocate_template", idxs[0]);
            long templateId = template.getLong("allocate_id");
            EntryGrid entryGrid = this.getControl("allocated_template");
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows != null && selectRows.length >= 1) {
                int[] finishSelectRows = new int[selectRows.length];
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryGrid.getEntryKey());
                // temp starts at the last row index and walks backwards through the selection.
                // Example: 5 rows with selection [1,4] give temp 3 and targets [2,4], so only row
                // 1 moves.
                int temp = entryEntity.size() - 1;
                for(int i = selectRows.length - 1; i >= 0; --i) {
                    int row = selectRows[i];
                    if (row - temp == 0) {
                        --temp;
                        finishSelectRows[i] = row;
                    } else {
                        finishSelectRows[i] = row + 1;
                    }
                }
                // temp has dropped once for every selected row, for example [3,4] of 5 rows ends
                // at 2, which means the whole selection is pinned at the bottom and nothing moves.
                if (temp == entryEntity.size() - 1 - selectRows.length) {
                    return;
                }

                HashMap<Integer, String> movedown = new HashMap(16);
                for(int i = 0; i < finishSelectRows.length; ++i) {
                    // For the example above the map holds {2: catalog id of row 1}.
                    int row = selectRows[i];
                    if (row != finishSelectRows[i]) {
                        DynamicObject doj = this.getModel().getEntryRowEntity("allocated_template", row);
                        String id = doj.getString("allocated_id");
                        movedown.put(row + 1, id);
                    }
                }
                CatalogServiceHelper.movedown(templateId, movedown);
                this.initAntiallocate();
                entryGrid.selectRows(finishSelectRows, finishSelectRows[0]);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择已分配的业务规则分组。", "DynamicAndStaticBizRuleAllocatePlugin_13", "epm-eb-formplugin", new Object[0]), 3000);
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要分配的报表模板。", "DynamicAndStaticBizRuleAllocatePlugin_0", "epm-eb-formplugin", new Object[0]), 3000);
        }
    }
    @Override
    protected void initAllocate(){
        long modelId = getModelId();
        DynamicObjectCollection dynamicReport = QueryServiceHelper.query("eb_templateentity_bg", "id,number,name,templatetype", new QFilter("model", "=", modelId).toArray(), "number");
        this.getModel().deleteEntryData("allocate_template");
        if(dynamicReport.size()>0){
            this.getModel().batchCreateNewEntryRow("allocate_template", dynamicReport.size());
            int size = dynamicReport.size();
            for (int i = 0; i < size; i++) {
                DynamicObject dynamicObject = (DynamicObject) dynamicReport.get(i);
                DynamicObject entity = this.getModel().getEntryRowEntity("allocate_template", i);
                entity.set("allocate_id", dynamicObject.get("id"));
                entity.set("allocate_number", dynamicObject.get("number"));
                entity.set("allocate_name", dynamicObject.get("name"));
                entity.set("templatetype", dynamicObject.get("templatetype"));
            }
        }
    }

    @Override
    protected void initAllocateTree(){
        // Old nodes are removed before the rebuild so that a reload does not show the catalogs
        // twice.
        TreeView tree = this.getControl("allocate_tree");
        tree.deleteAllNodes();
        this.initTree();
    }

    /**
     * Builds the catalog tree in two passes. It first groups every catalog except the one numbered
     * root into lists keyed by parent id, then hangs those lists under the root recursively. If no
     * catalog is numbered root, the empty TreeNode created here stays the root. The finished tree
     * is cached, shown expanded at the root, and any stored search position is cleared.
     */
    private void initTree() {
        //1、构造树
        long modelId = getModelId();
        TreeNode rootNode = new TreeNode();
        Map<String, List<TreeNode>> catalogTreeMap = new HashMap<>(16);
        QFilter fmodel = new QFilter("model","=",modelId);
        // Sorting by name fixes the order of siblings inside each parent's list.
        DynamicObjectCollection catalogs = QueryServiceHelper.query("epm_bizrulecatalog", "id, name, number, parent", new QFilter[]{fmodel}, "name");
        if (catalogs != null && !catalogs.isEmpty()) {
            // 所有节点转为TreeNode放入map缓存
            for (DynamicObject catalog : catalogs) {
                if ("root".equals(catalog.getString("number"))) {
                    rootNode = convertCatalog2TreeNode(catalog);
                    // The root gets an empty parent id, so it is never filed as a child in the
                    // map.
                    rootNode.setParentid("");
                } else {
                    TreeNode treeNode = convertCatalog2TreeNode(catalog);
                    String parentid = treeNode.getParentid();
                    List<TreeNode> treeNodeList = catalogTreeMap.get(parentid);
                    if (treeNodeList == null) {
                        treeNodeList = new ArrayList<>(16);
                        treeNodeList.add(treeNode);
                        catalogTreeMap.put(parentid, treeNodeList);
                    } else {
                        treeNodeList.add(treeNode);
                    }
                }
            }
        }

        // 扩展下一层
        this.expandleftNextLevel(rootNode, catalogTreeMap);
        // 添加树
        TreeView t = this.getControl("allocate_tree");
        // allocate later reads this cached copy to look up the checked nodes.
        this.cacheLeftRoot(rootNode);
        t.addNode(rootNode);
        t.expand(rootNode.getId());
        TreeSearchUtil.clearSearchPageCache(getPageCache(), new TreeSearchUtil.TreeSearchParam());
    }
    /**
     * Depth-first: attaches this node's children from the map, then recurses into each of them. A
     * node whose child list is empty gets null children instead, which marks it as a leaf.
     */
    private void expandleftNextLevel(TreeNode parentNode, Map<String, List<TreeNode>> childrenDataMap) {
        List<TreeNode> treeNodes = (List)childrenDataMap.get(parentNode.getId());
        if (treeNodes != null) {
            parentNode.addChildren(treeNodes);
        }

        if (parentNode.getChildren() != null) {
            if (parentNode.getChildren().size() == 0) {
                parentNode.setChildren((List)null);
            } else {
                for (TreeNode child : parentNode.getChildren()) {
                    this.expandleftNextLevel(child, childrenDataMap);
                }
            }

        }
    }
    protected void cacheLeftRoot(TreeNode rootleft) {
        this.getPageCache().put("treeCacheName", SerializationUtils.toJsonString(rootleft));
    }
    protected TreeNode getCacheLeftRoot() {
        // Returns null when nothing is cached yet; otherwise it returns a new TreeNode
        // deserialized from the JSON.
        if (StringUtils.isNotEmpty(this.getPageCache().get("treeCacheName"))) {
            TreeNode leftRoot = (TreeNode)SerializationUtils.fromJsonString(this.getPageCache().get("treeCacheName"), TreeNode.class);
            return leftRoot;
        } else {
            return null;
        }
    }
    /**
     * The node text is "number name" and the long number holds the catalog number, which allocate
     * compares with root. The data map tags the node with type catalog.
     */
    private TreeNode convertCatalog2TreeNode(DynamicObject dynaObj) {
        TreeNode treeNode = new TreeNode();
        treeNode.setId(dynaObj.getString("id"));
        treeNode.setText(dynaObj.getString("number") + " " + dynaObj.getString("name"));
        treeNode.setLongNumber(dynaObj.getString("number"));
        treeNode.setParentid(dynaObj.getString("parent"));
        HashMap<Object, Object> map = new HashMap<>(16);
        map.put("type", "catalog");
        treeNode.setData(map);
        return treeNode;
    }

    @Override
    protected void initAntiallocate(){
        EntryGrid tempEntry = this.getControl("allocate_template");
        int[] idxs = tempEntry.getSelectRows();
        if(idxs == null || idxs.length == 0){
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要分配的报表模板。","DynamicAndStaticBizRuleAllocatePlugin_0", "epm-eb-formplugin", new Object[0]), 3000);
            return;
        }
        DynamicObject row = this.getModel().getEntryRowEntity("allocate_template", idxs[0]);
        if (row == null){
            return;
        }
        // The grid is cleared before the query, so a template without allocations ends with an
        // empty grid.
        this.getModel().deleteEntryData("allocated_template");
        long templateId = row.getLong("allocate_id");
        QFilter ftemp = new QFilter("template","=",templateId);
        DynamicObjectCollection bizrules = QueryServiceHelper.query("eb_brallocateentity", "id,catalog.id,catalog.number,catalog.name,executetype,execseq", ftemp.toArray(),"execseq");
        if(bizrules.size()<=0){
            return;
        }
        this.getModel().batchCreateNewEntryRow("allocated_template", bizrules.size());
        int size = bizrules.size();
        for (int i = 0; i < size; i++) {
            DynamicObject dynamicObject = (DynamicObject) bizrules.get(i);
            DynamicObject entity = this.getModel().getEntryRowEntity("allocated_template", i);
            // allocated_trueid holds the allocation record's own id, which propertyChanged uses,
            // while allocated_id holds the catalog id, which moveUp, moveDown and antiAllocate
            // use.
            entity.set("allocated_trueid", dynamicObject.get("id"));
            entity.set("allocated_id", dynamicObject.get("catalog.id"));
            entity.set("allocated_number", dynamicObject.get("catalog.number"));
            entity.set("allocated_name", dynamicObject.get("catalog.name"));
            entity.set("allocated_executetype", dynamicObject.get("executetype"));
            entity.set("execseq", dynamicObject.get("execseq"));
        }
        this.getView().updateView("allocated_template");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key){
            case "allocated_executetype":
                // The row is taken as the grid's current row, and rows without a record id are
                // skipped.
                int rowIndex = this.getModel().getEntryCurrentRowIndex("allocated_template");
                Object allocated_trueid = this.getModel().getValue("allocated_trueid", rowIndex);
                if(allocated_trueid != null){
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(allocated_trueid, "eb_brallocateentity");
                    ChangeData[] changeSet = e.getChangeSet();
                    // Only the first entry of the change set is used as the new value.
                    dynamicObject.set("executetype", changeSet[0].getNewValue());
                    SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                    MultiLangEnumBridge opName = new MultiLangEnumBridge("保存", "DynamicAndStaticBizRuleAllocatePlugin_1", "epm-eb-formplugin");
                    MultiLangEnumBridge opDesc = new MultiLangEnumBridge("保存成功", "DynamicAndStaticBizRuleAllocatePlugin_2", "epm-eb-formplugin");
                    OperationLogUtil.log(getBizAppId(), getBizEntityNumber(), null, "save", opName, opDesc, null);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void allocate() {
        TreeView treeView = this.getControl("allocate_tree");
        List<String> catalogIdList = treeView.getTreeState().getSelectedNodeId();
        if(catalogIdList.size()<1){
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要分配的业务规则分组。","DynamicAndStaticBizRuleAllocatePlugin_3", "epm-eb-formplugin", new Object[0]), 3000);
            return;
        }
        EntryGrid tempEntry = this.getControl("allocate_template");
        int[] idxs = tempEntry.getSelectRows();
        if (idxs == null || idxs.length<1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要分配的报表模板。","DynamicAndStaticBizRuleAllocatePlugin_0", "epm-eb-formplugin", new Object[0]), 3000);
            return;
        }
        DynamicObject row = this.getModel().getEntryRowEntity("allocate_template", idxs[0]);
        long templateId = row.getLong("allocate_id");
        long modelId =  this.getModelId();
        // The checked ids are resolved against the tree cached by initTree rather than the live
        // control.
        TreeNode leftRoot = this.getCacheLeftRoot();
        List<DynamicObject> saveCatalog = new ArrayList<>(16);
        int maxSeq = 0 ;
        // Records already linked to the template supply both the set of catalog ids to skip and
        // the highest execseq, which starts at 0 when there are none.
        Set<String> existCatalogId = new HashSet<>(16);
        QFilter templateQfilter = new QFilter("template", "=", templateId);
        DynamicObjectCollection catalogs = QueryServiceHelper.query("eb_brallocateentity", "id,catalog,execseq", new QFilter[]{templateQfilter});
        if (catalogs != null && !catalogs.isEmpty()) {
            for (DynamicObject catalog : catalogs) {
                existCatalogId.add(catalog.getString("catalog"));
                if (maxSeq < catalog.getInt("execseq")) {
                    maxSeq = catalog.getInt("execseq");
                }
            }
        }
        String templatetype = null;
        // The template type is the name of the entity that holds the id, checked first in
        // eb_templateentity and then in eb_templateentity_bg; an id found in neither stops the
        // allocation with an error.
        if(QueryServiceHelper.exists("eb_templateentity",templateId)){
            templatetype = "eb_templateentity";
        }else if(QueryServiceHelper.exists("eb_templateentity_bg",templateId)){
            templatetype = "eb_templateentity_bg";
        }else{
            //数据有问题
            throw new KDBizException(ResManager.loadResFormat("找不到当前模板，模板id = %1", "DynamicAndStaticBizRuleAllocatePlugin_12_repair", "epm-eb-formplugin", templateId));
        }
        for(int i = 0; i < catalogIdList.size(); ++i) {
            String catalogId = catalogIdList.get(i);
            // Each checked id is looked up in the cached tree to read its long number, so that the
            // root node can be excluded.
            TreeNode treeNode = leftRoot.getTreeNode(catalogId,20);
            String longNumber = treeNode.getLongNumber();
            if (!"root".equals(longNumber) && !existCatalogId.contains(catalogId)) {
                ++maxSeq;
                saveCatalog.add(this.genCatalogDO(templatetype,templateId, catalogId, modelId, maxSeq));
            }
        }
        // Any exception during save or logging marks the transaction for rollback and is rethrown
        // as a business exception carrying the same message.
        try (TXHandle tx = TX.required()) {
            try {
                SaveServiceHelper.save(saveCatalog.toArray(new DynamicObject[0]));
                MultiLangEnumBridge opName = new MultiLangEnumBridge("分配", "DynamicAndStaticBizRuleAllocatePlugin_4", "epm-eb-formplugin");
                MultiLangEnumBridge opDesc = new MultiLangEnumBridge("分配成功", "DynamicAndStaticBizRuleAllocatePlugin_5", "epm-eb-formplugin");
                OperationLogUtil.log(getBizAppId(), getBizEntityNumber(), null, "distribution", opName, opDesc, null);
            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
        // Reloads the allocated grid and unchecks the root to reset the tree's checked state.
        this.initAntiallocate();
        treeView.uncheckNode(leftRoot.getId());
        this.getView().showSuccessNotification(ResManager.loadKDString("分配成功","DynamicAndStaticBizRuleAllocatePlugin_5", "epm-eb-formplugin", new Object[0]), 3000);
    }

    /**
     * A new link starts with execution type "1" and the given sequence number, and it records the
     * template type, template, catalog and model.
     */
    private DynamicObject genCatalogDO(String templateType,long templateId,String catalog,long modelId,int execseq){
        DynamicObject DO = BusinessDataServiceHelper.newDynamicObject("eb_brallocateentity");
        DO.set("templatetype", templateType);
        DO.set("template", templateId);
        DO.set("catalog", catalog);
        DO.set("model",modelId);
        DO.set("executetype", "1");
        DO.set("execseq", execseq);
        return DO;
    }

    @Override
    protected void antiAllocate(){
        EntryGrid entryGrid = this.getControl("allocated_template");
        int[] idxs = entryGrid.getSelectRows();
        if(idxs == null || idxs.length<1){
            this.getView().showTipNotification(ResManager.loadKDString("请选择已分配的业务规则分组。","DynamicAndStaticBizRuleAllocatePlugin_6", "epm-eb-formplugin", new Object[0]), 3000);
            return;
        }
        EntryGrid ap = this.getControl("allocate_template");
        int[] ids = ap.getSelectRows();
        if (ids == null || ids.length<1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要分配的报表模板。","DynamicAndStaticBizRuleAllocatePlugin_0", "epm-eb-formplugin", new Object[0]), 3000);
            return;
        }
        DynamicObject row = this.getModel().getEntryRowEntity("allocate_template", ids[0]);
        Long templateId = row.getLong("allocate_id");
        // The catalog ids are collected into a set, so a duplicate is counted once in both the
        // removal and the logged count.
        Set<Long> catalogIds = new HashSet<>(16);
        for (int selectRow : idxs) {
            row = this.getModel().getEntryRowEntity("allocated_template", selectRow);
            catalogIds.add(row.getLong("allocated_id"));
        }
        CatalogServiceHelper.antiAllocate(templateId, catalogIds);
        MultiLangEnumBridge opName = new MultiLangEnumBridge("反分配", "DynamicAndStaticBizRuleAllocatePlugin_7", "epm-eb-formplugin");
        MultiLangEnumBridge opDesc = new MultiLangEnumBridge("反分配成功共%1$s条", "DynamicAndStaticBizRuleAllocatePlugin_8_repair", "epm-eb-formplugin");
        OperationLogUtil.log(getBizAppId(), getBizEntityNumber(), null, "dedistribution", opName, opDesc, new String[]{catalogIds.size() + ""});
        this.initAntiallocate();
        this.getView().showSuccessNotification(ResManager.loadKDString("反分配成功。","DynamicAndStaticBizRuleAllocatePlugin_10", "epm-eb-formplugin", new Object[0]), 3000);
    }
}
