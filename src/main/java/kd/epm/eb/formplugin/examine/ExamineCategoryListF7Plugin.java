/*
 * Shows the examine-category groups of one business model as a tree grid, so the user can pick
 * groups to hand back to the calling form, and lets the user add or edit groups in a modal
 * sub-form. After binding, the groups are queried and built into a tree, which is cached in
 * serialized form in the page cache. The tree is then written row by row into the grid, with rows
 * for the ids passed in "currentids" preselected and only dimension columns that carry a member
 * scope left visible. The model and business-model fields must be filled from the show parameters
 * first, because the tree query and every dialog read them and throw when they are empty. Closing
 * the add/edit form with returned data rebuilds the grid, and the OK button returns the selected
 * ids and closes this form.
 */
package kd.epm.eb.formplugin.examine;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.base.Objects;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.model.permission.MemberPermHelper;

import org.apache.commons.collections4.CollectionUtils;

public class ExamineCategoryListF7Plugin extends AbstractFormPlugin {

    protected static final String MODEL_KEY = "model";

    protected static final String BIZ_MODEL = "bizmodel";

    /**
     * Prefix of the ten custom dimension columns, custom0 through custom9, built in getAllDimCols.
     */
    private static final String PRE_CUSTOM ="custom";

    private static final String BIZMODEL_KEY = "bizmodel";

    private static final String BTNOK = "btnok";

    /**
     * Key of the tree entry grid; whenever the grid is filled, row 0 holds the root node and the
     * following rows hold the groups in depth-first order.
     */
    private static final String TREE_ENTRY_ENTITY = "treeentryentity";

    @Override
    public void initialize() {
        super.initialize();
        // Hyperlink clicks in the grid are routed to this plugin.
        TreeEntryGrid entry =  this.getControl(TREE_ENTRY_ENTITY);
        entry.addHyperClickListener(this);
    }

    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        this.addClickListeners(new String[]{BTNOK, "addnew", "edit"});
    }

    @Override
    public void afterCreateNewData(EventObject e){
        super.afterCreateNewData(e);
        // Copies the model and business model from the show parameters into the form fields, since
        // getModelId and getBizModel read them from there.
        this.initModel();
        // getModelId throws when the model field is unset, so this guard only skips the business
        // model when the model carries an empty id.
        if(IDUtils.isEmptyLong(getModelId()))
            return;
        this.initBizModel();
    }

    /**
     * Rebuilds the grid from scratch. It queries the groups of the current business model ordered
     * by level, creation date and sequence, fetches each group's dimension member scopes, builds
     * the tree, then fills the rows and preselects those whose ids are in currentIds. With no
     * groups, the grid and column visibility are left as they were.
     */
    private void initExamineGroupTree(Set<Long> currentIds) {
        QFilter qf = new QFilter("businessmodel", "=", getBizModel());
        DynamicObjectCollection catalogs = QueryServiceHelper.query("eb_examinecategory", "id,name,code,parent.id,isleaf,level,"
            + "businessmodel,modifier.name,parent.name,modifydate",
                qf.toArray(),"level,createdate,realseq");
        if(CollectionUtils.isEmpty(catalogs))
            return;
        Set<Long> ids = catalogs.stream().map(x->x.getLong("id")).collect(Collectors.toSet());
        Map<Long, Map<String, String>> examineGroupDimMemberScope = ExamineServiceImpl.getInstance().getExamineGroupDimMemberScope(
                ids);
        Map<Long, DynamicObject> maps = catalogs.stream().collect(Collectors.toMap(x->x.getLong("id"), x->x));
        // The tree gives the row order, while the maps lookup supplies each row's field values.
        TreeNode treeNode = ExamineListPlugin.generateExamineGroupTree(getBizModel(),catalogs);
        //缓存
        getPageCache().put("cacheExamineGroupTreeParam", ObjectSerialUtil.toByteSerialized(treeNode));
        List<Integer> rowNums = new ArrayList<>(16);
        getModel().beginInit();
        getModel().deleteEntryData(TREE_ENTRY_ENTITY);
        // One row per queried group plus one for the root; for example, 5 groups give 6 rows, with
        // row 0 filled here and rows 1 to 5 filled by handleTree.
        getModel().batchCreateNewEntryRow(TREE_ENTRY_ENTITY, catalogs.size() + 1);
        DynamicObject rowObject = getModel().getEntryRowEntity(TREE_ENTRY_ENTITY, 0);
        rowObject.set("number", treeNode.getLongNumber());
        rowObject.set("name", treeNode.getText());
        rowObject.set("id", Long.parseLong(treeNode.getId()));
        rowObject.set("pid", 0);
        // Children start at row 1; rowNums collects the rows to preselect.
        handleTree(getModel(), treeNode.getChildren(), examineGroupDimMemberScope, maps, 1, rowNums, currentIds);
        TreeEntryGrid treeEntry = this.getControl(TREE_ENTRY_ENTITY);
        treeEntry.setCollapse(false);
        getModel().endInit();
        getView().updateView(TREE_ENTRY_ENTITY);
        // The first preselected row is passed as the focused row.
        if(!rowNums.isEmpty()){
            int[] rowIndexs = rowNums.stream().mapToInt(Integer::valueOf).toArray();
            treeEntry.selectRows(rowIndexs, rowIndexs[0]);
        }
        // Column visibility is based on every queried group id, not only the preselected ones.
        this.showHasDataDimCol(ids);
    }

    /**
     * Writes each node into the given row and its descendants into the rows right after it, then
     * returns the next free row, so each sibling continues after the last row of the previous
     * subtree. Example: children A (with child A1) and B starting at row 1 land at rows 1, 2 and
     * 3, and 4 is returned. Each node id must be found in maps, that is, among the queried groups.
     */
    private int handleTree(IDataModel model, List<TreeNode> treeNodes, Map<Long, Map<String, String>> examineGroupDimMemberScope,
            Map<Long, DynamicObject> maps, int row, List<Integer> rowNums, Set<Long> currentId) {
        if(CollectionUtils.isEmpty(treeNodes))
            return row;
        for(TreeNode treeNode : treeNodes){
            // The row index is recorded before row is advanced below, so it names this node's own
            // row.
            if(currentId.contains(Long.valueOf(treeNode.getId())))
                rowNums.add(row);
            DynamicObject child = maps.get(Long.parseLong(treeNode.getId()));
            DynamicObject rowObject = model.getEntryRowEntity(TREE_ENTRY_ENTITY, row++);
            rowObject.set("number", child.getString("code"));
            rowObject.set("name", child.getString("name"));
            rowObject.set("groupmodifier1", child.getString("modifier.name"));
            rowObject.set("parent", child.get("parent.name"));
            rowObject.set("modifydate1", child.getDate("modifydate"));
            Map<String, String> dimMemberScopeMap = examineGroupDimMemberScope.get(child.getLong("id"));
            if(dimMemberScopeMap != null && dimMemberScopeMap.size() > 0){
                for(Map.Entry<String, String> entry : dimMemberScopeMap.entrySet()){
                    // Only keys recognised as system dimensions are written, to the column whose
                    // key is the lowercased dimension number; other scope entries are dropped.
                    if(!SysDimensionEnum.include(entry.getKey(), true))
                        continue;
                    rowObject.set(entry.getKey().toLowerCase(), entry.getValue());
                }
            }
            rowObject.set("id", child.getLong("id"));
            // pid links the row to its parent row so the grid can nest it.
            rowObject.set("pid", treeNode.getParentid());
            if(CollectionUtils.isNotEmpty(treeNode.getChildren())){
                row = handleTree(getModel(), treeNode.getChildren(), examineGroupDimMemberScope, maps, row, rowNums, currentId);
            }
        }
        return row;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The business-model field is hidden on the new form variant.
        this.getView().setVisible(!isNewEbForm(), BIZMODEL_KEY);
        // currentids is a JSON array of group ids to preselect.
        String  currentIdJson = (String) this.getView().getFormShowParameter().getCustomParam("currentids");
        Set<Long> currentIds = JsonUtils.readValue(currentIdJson, new TypeReference<Set<Long>>() {});
        initExamineGroupTree(currentIds);
    }

    private void initBizModel(){
        Object businessmodel = this.getView().getFormShowParameter().getCustomParam("businessmodel");
        if(businessmodel==null)
            return;
        getModel().setValue(BIZMODEL_KEY, businessmodel);
    }

    private void initModel(){
        Object model = this.getView().getFormShowParameter().getCustomParam(MODEL_KEY);
        if(model==null)
            return;
        getModel().setValue(MODEL_KEY, model);
    }


    /**
     * OK validates and returns the selected group ids; addnew and edit each check a permission
     * item and then open the group form.
     */
    @Override
    public void click(EventObject evt) {
        String key = ((Button) evt.getSource()).getKey();
        switch (key){
            case BTNOK:
                TreeEntryGrid entryGrid = this.getControl(TREE_ENTRY_ENTITY);
                TreeNode clickNode = null;
                // Form eb_examinecategory_f7_s is used to pick a parent group; only there is the
                // click node from "clickNodePageParam" read and the extra checks below applied.
                String formId = this.getView().getFormShowParameter().getFormId();
                if("eb_examinecategory_f7_s".equals(formId)){
                     //获取传输进来的点击树形父节点参数
                    String clickNodeString = (String) getView().getFormShowParameter().getCustomParam("clickNodePageParam");
                    if(StringUtils.isNotEmpty(clickNodeString)){
                        clickNode = (TreeNode) ObjectSerialUtil.deSerializedBytes(clickNodeString);
                    }
                }
                int[] rowNums = entryGrid.getSelectRows();
                if(rowNums == null || rowNums.length == 0)
                    throw new KDBizException(ResManager.loadKDString("没有选中行。", "ControlProcessAddPlugin_6",
                        "epm-eb-formplugin"));
                // A set, so duplicate ids collapse and the selection order is not kept.
                Set<Long> ids = new HashSet<>(rowNums.length);
                for(int row : rowNums){
                    Long id = this.getModel().getEntryRowEntity(TREE_ENTRY_ENTITY, row).getLong("id");
                    if("eb_examinecategory_f7_s".equals(formId)){
                        // A group with a dimension member scope cannot receive child groups, so
                        // picking it as a parent stops the whole return.
                        if(ExamineServiceImpl.getInstance().existDimMemberScope(id)){
                            this.getView().showTipNotification(ResManager.loadKDString("勾稽关系分组设置了维度成员范围，不允许增加下级勾稽关系分组。",
                                "EbExamineEditPlugin_60", "epm-eb-formplugin"));
                            return;
                        }
                        // When not adding, the chosen parent must not be the edited node or one of
                        // its descendants; getTreeNode searches the click node's subtree for the
                        // id.
                        if(clickNode !=null&&!OperationStatus.ADDNEW.equals(getView().getFormShowParameter().getStatus())){
                            TreeNode treeNode = clickNode.getTreeNode(id.toString(), 10); //判断当前节点下是否有该子孙节点
                            if(treeNode!=null){
                                this.getView().showTipNotification(ResManager.loadKDString("不能修改上级分组为当前节点及下级节点。",
                                    "EbExamineEditPlugin_56", "epm-eb-formplugin"));
                                return;
                            }
                        }
                    }
                    ids.add(id);
                }
                // The parent receives the id set only when every selected row passed the checks
                // above.
                this.getView().returnDataToParent(ids);
                this.getView().close();
                break;
            case "addnew":
                checkExamineGroupPermItem("47156aff000000ac");
                this.showTreeAddOrEditForm("1");
                break;
            case "edit":
                checkExamineGroupPermItem("4715a0df000000ac");
                this.showTreeAddOrEditForm("2");
                break;
            default:
                break;
        }
    }

    /**
     * 树形节点勾稽分组权限点校验
     * @param key 权限项
     */
    private void checkExamineGroupPermItem(String key){
        Long modelId = getModelId();
        if (IDUtils.isEmptyLong(modelId)) {
            return;
        }
        Long userId = UserUtils.getUserId();
        // A result of 0 counts as lacking the permission item: users with root permission on the
        // model pass anyway, and others get an exception that stops the click. With an empty model
        // id the check is skipped.
        int permission = checkItemPermission(userId, modelId, getBizAppId(), "eb_examinelist", key);
        if (permission == 0) {
            // 最高管理员默认赋值权限
            if(MemberPermHelper.ifUserHasRootPermByModel(userId, modelId)){
                return;
            }
            throw new KDBizException(ResManager.loadKDString("您没有勾稽关系的勾稽关系分组操作权限。","", "epm-eb-formplugin"));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event){
        super.closedCallBack(event);
        // Only the add/edit group form's callback is handled; when it returns no data, the grid is
        // kept as it is.
        if("examineGroupCloseCallBack".equals(event.getActionId())){
            if(event.getReturnData() ==  null )
                return;
            String  currentIdJson = (String) this.getView().getFormShowParameter().getCustomParam("currentids");
            Set<Long> currentIds = JsonUtils.readValue(currentIdJson, new TypeReference<Set<Long>>() {});
            initExamineGroupTree(currentIds);
        }
    }

    /**
     * type =1新增 2修改
     *
     * @param type 1新增 2修改
     */
    private void showTreeAddOrEditForm(String type){
        TreeEntryGrid entryGrid;
        TreeNode rootNode = null;
        // For add, the node passed on has the business model id as its id, the localized group
        // caption as its text, level 2 and long number "root".
        if("1".equals(type)){
            rootNode = new TreeNode("", getBizModel().toString(), ResManager.loadKDString("勾稽关系分组", "ExamineListPlugin_43", "epm-eb-formplugin"));
            Map<String, Object> data = new HashMap<>(16);
            data.put("level", 2);
            data.put("name", rootNode.getText());
            rootNode.setData(data);
            rootNode.setLongNumber("root");

            if("root".equals(rootNode.getLongNumber()) && type.equals("2")){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择一个勾稽关系分组。", "ExamineListPlugin_8", "epm-eb-formplugin"));
                return;
            }
            //勾稽关系分组勾选了维度成员范围，那么不允许增加勾稽关系分组
            if (type.equals("1")&&ExamineServiceImpl.getInstance().existDimMemberScope(IDUtils.toLong(rootNode.getId()))) {
                this.getView().showTipNotification(ResManager.loadKDString("该勾稽关系分组设置了维度成员范围，不可以增加下级勾稽关系分组。", "ExamineCategoryListF7Plugin_1", "epm-eb-formplugin"));
                return;
            }
        }else{
            // Edit needs exactly one selected row and refuses the root row; the group is then
            // reloaded from the database so that the passed node carries its stored name, level,
            // leaf flag and code.
            entryGrid = this.getControl(TREE_ENTRY_ENTITY);
            int[] rows = entryGrid.getSelectRows();
            if(rows.length != 1){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择一个勾稽关系分组。", "ExamineListPlugin_8", "epm-eb-formplugin"));
                return;
            }

            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TREE_ENTRY_ENTITY);
            DynamicObject dynamicObject = entryEntity.get(rows[0]);
            String number = dynamicObject.getString("number");
            if("root".equals(number)){
                this.getView().showTipNotification(ResManager.loadKDString("根节点不能修改。", "ExamineListPlugin_26", "epm-eb-formplugin"));
                return;
            }
            DynamicObject catalog = QueryServiceHelper.queryOne("eb_examinecategory", "id,name,code,parent.id,isleaf,level,businessmodel", new QFilter
                    ("id", "=", dynamicObject.getLong("id")).toArray());
               if (catalog == null){
                   this.getView().showTipNotification(ResManager.loadKDString("请先选择一个勾稽关系分组。", "ExamineListPlugin_8", "epm-eb-formplugin"));
                   return;
               }
            rootNode = new TreeNode(catalog.getString("parent.id"), catalog.getString("id"), catalog.getString("name"));
            Map<String, Object> data = new HashMap<>(16);
            data.put("level", catalog.getInt("level"));
            data.put("name", rootNode.getText());
            rootNode.setData(data);
            rootNode.setLeaf(catalog.getBoolean("isleaf"));
            rootNode.setLongNumber(catalog.getString("code"));
            // When the parent view holds an id, that record is excluded from the reference check
            // below, so only other examine records that reference this group trigger the
            // confirmation.
            Object id = getView().getParentView().getModel().getValue("id");
            if("root".equals(rootNode.getLongNumber()) && type.equals("2")){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择一个勾稽关系分组。", "ExamineListPlugin_8", "epm-eb-formplugin"));
                return;
            }

            //勾稽关系分组勾选了维度成员范围，那么不允许增加勾稽关系分组
            if (type.equals("1")&&ExamineServiceImpl.getInstance().existDimMemberScope(IDUtils.toLong(rootNode.getId()))) {
                this.getView().showTipNotification(ResManager.loadKDString("该勾稽关系分组设置了维度成员范围，不可以增加下级勾稽关系分组。", "ExamineCategoryListF7Plugin_1", "epm-eb-formplugin"));
                return;
            }
            //以下代码用来校验修改时候其他勾稽关系的分组引用提示
            QFilter qFilter = new QFilter("mutigroup.fbasedataid","=",catalog.getLong("id"));
            if (id!=null){
                qFilter.and("id","!=",Long.parseLong(id.toString()));
            }
            // Stored before the confirm dialog opens, because the answer arrives in
            // confirmCallBack, which reads the node back from the page cache.
            this.getPageCache().put("rootNode", SerializationUtils.toJsonString(rootNode));
            // If another examine record references the group in its mutigroup field, the edit form
            // opens only after the user confirms.
            if (QueryServiceHelper.exists("eb_examine",qFilter.toArray())){
                this.getView().showConfirm(ResManager.loadKDString("当前分组已被多个勾稽关系引用，修改将同时影响所有引用的勾稽关系，请确定是否修改？", "ExamineListPlugin_48", "epm-eb-formplugin")
                        , MessageBoxOptions.OKCancel, new ConfirmCallBackListener("editConfirm", this));
                return;
            }
        }
        openExamineGroupPage(rootNode, type);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        switch (callBackId){
            case "editConfirm":{
                if (event.getResult().equals(MessageBoxResult.Yes)) {
                    String rootNodeString = getPageCache().get("rootNode");
                    if (StringUtils.isEmpty(rootNodeString)) {
                        return;
                    }
                    TreeNode rootNode = SerializationUtils.fromJsonString(rootNodeString,TreeNode.class);
                    openExamineGroupPage(rootNode, "2");
                }
                break;
            }
            default:break;
        }
    }

    /**
     *
     * @param clickNode
     *         当前分组节点
     * @param type
     *         1->新增
     */
    private void openExamineGroupPage(TreeNode clickNode, String type){
        // Opens eb_examinecategory as a modal, passing the model, the business model, the cached
        // tree and the serialized click node. Its closing is reported to closedCallBack under
        // examineGroupCloseCallBack, which reloads the grid.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_examinecategory");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> paramsMap = new HashMap<>(16);
        paramsMap.put(MODEL_KEY, getModelId());
        paramsMap.put("businessmodel", getBizModel());
        //树形结构  用来重新加载
        String treeNodeString = getPageCache().get("cacheExamineGroupTreeParam");
        paramsMap.put("cacheExamineGroupTreeParam", treeNodeString);
        paramsMap.put("clickNodePageParam", ObjectSerialUtil.toByteSerialized(clickNode));
        showParameter.setCustomParams(paramsMap);
        showParameter.setCloseCallBack(new CloseCallBack(this, "examineGroupCloseCallBack"));
        // Type "1" opens in add status; any other type opens in edit status and also flags, as "1"
        // or "0", whether the group's member-scope dimensions are to be locked.
        if(Objects.equal("1", type)){
            showParameter.setStatus(OperationStatus.ADDNEW);
            showParameter.setCaption(ResManager.loadKDString("新增分组", "ExamineListPlugin_9", "epm-eb-formplugin"));

        }else{
            paramsMap.put("needLockMemberScope", isNeedLockMemberScope(clickNode)?"1":"0");
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.setCaption(ResManager.loadKDString("修改分组", "ExamineListPlugin_11", "epm-eb-formplugin"));
        }
        this.getView().showForm(showParameter);
    }

    private boolean isNeedLockMemberScope(TreeNode clickNode) {
        //叶子分组需锁定维度成员范围的维度
        return ExamineServiceImpl.getInstance().isLeaf(IDUtils.toLong(clickNode.getId()));
    }

    /**
     * All dimension columns are hidden first, then only the dimensions that have a member scope in
     * any of the given groups are shown again; with an empty result every dimension column stays
     * hidden.
     */
    private void showHasDataDimCol(Set<Long> groupIds) {
        String[] dimCols = getAllDimCols();
        this.getView().setVisible(false, dimCols);
        Set<String> hasMemberScopeDim = ExamineServiceImpl.getInstance().getHasMemberScopeDim(groupIds);
        if (hasMemberScopeDim.size() > 0) {
            this.getView().setVisible(true, hasMemberScopeDim.toArray(new String[0]));
        }
    }

    /**
     * Column keys are the lowercased numbers of all system dimensions followed by custom0 to
     * custom9; with N system dimensions the array has N + 10 entries.
     */
    private String[] getAllDimCols(){
        SysDimensionEnum[] values = SysDimensionEnum.values();
        String[] dimCols = new String[values.length + 10];
        for(int i = 0; i < values.length; i++){
            dimCols[i] = values[i].getNumber().toLowerCase();
        }
        for(int j = 0; j < 10; j++){
            dimCols[values.length + j] = PRE_CUSTOM+j;
        }
        return dimCols;
    }

    /**
     * Returns the id held in the business model field and throws a business exception asking the
     * user to choose one when the field is unset; the tree query and both dialogs depend on it.
     */
    private Long getBizModel() {
        DynamicObject bizModel = (DynamicObject)getModel().getValue(BIZMODEL_KEY);
        if (bizModel == null)
            throw new KDBizException(
                ResManager.loadKDString("请先选择业务模型。", "", ""));
        return bizModel.getLong("id");
    }

    /**
     * Overrides the base lookup so the model id comes from this form's own model field, throwing
     * when no model is set.
     */
    @Override
    public Long getModelId() {
        DynamicObject curModel = (DynamicObject)getModel().getValue(MODEL_KEY);
        if (curModel == null) {
            throw new KDBizException(
                ResManager.loadKDString("请先选择体系。", "", ""));
        }

        return curModel.getLong("id");
    }

}
