/*
 * Backs a settings page for central relations: a left tree lists central ranges, the selected node
 * id splits on "_" into a range id and an entity id, a tab strip lists that node's relation
 * schemes, and an entry grid holds the active scheme's rows. Shared state lives in the page cache:
 * model id, serialized tree, current node and tab ids, a dimension-to-column map and a dirty flag.
 * A node click maps the range's dimensions onto fixed grid columns, rebuilds the tabs and loads
 * the first scheme's rows. While the dirty flag is set, tree clicks, tab switches, close and
 * refresh ask to save first; saving replaces the scheme's stored relations with the grid rows.
 */
package kd.epm.eb.formplugin.centralrelation;

import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.approvetype.ApproveTypeUtils;
import kd.epm.eb.business.centralrelation.CentralRelationService;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.applyTemplate.helper.ExcelHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.centralrelation.CentralRelationRecord;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 归口关系设置.
 */
public class CentralRelationSettingPlugin extends AbstractFormPlugin implements TreeNodeClickListener, TabSelectListener, BeforeF7SelectListener {

    /**
     * Keys of items on the page toolbar TOOL_BARAP; while there are unsaved edits, beforeItemClick
     * intercepts BTN_CLOSE and BTN_REFRESH, and it also refuses BTN_SAVE when no scheme tab is
     * current.
     */
    private static final String BTN_REFRESH = "btn_refresh";
    private static final String BTN_SAVE = "btn_save";
    private static final String BTN_QUERY_CENTRAL_ORG = "btn_querycentralorg";
    private static final String BTN_CLOSE = "btn_close";
    private static final String TOOL_BARAP = "toolbarap";
    private static final String TREE_VIEW_AP = "treeviewap";
    /**
     * The tab strip's pages are rebuilt from scratch in buildTab; each page key is a scheme id, or
     * a freshly generated id for a default scheme that is not stored yet.
     */
    protected static final String TAB_AP = "tabap";

    private static final String ADD_SCHEME = "add_scheme";
    private static final String EDIT_SCHEME = "edit_scheme";
    private static final String DELETE_SCHEME = "delete_scheme";

    /**
     * 工具栏
     */
    private static final String TOOL_BAR = "advcontoolbarap";
    /**
     * Items of the grid toolbar TOOL_BAR; beforeItemClick cancels every item of this toolbar when
     * no scheme tab is current, so these handlers can rely on a scheme id being cached.
     */
    private static final String ADD_RELATION = "add_relation";
    private static final String DEL_RELATION = "del_relation";
    private static final String ENABLE_RELATION = "enable_relation";
    private static final String DISABLE_RELATION = "disable_relation";
    private static final String IMPORT_RELATION = "import_relation";
    private static final String EXPORT_SEL_RELATION = "export_selrelation";
    private static final String EXPORT_ALL_RELATION = "export_allrelation";
    private static final String BATCH_SET_RELATION = "batch_set_relation";

    private static final String ADD_RANGE = "add_range";
    private static final String EDIT_RANGE = "edit_range";
    private static final String DELETE_RANGE = "delete_range";

    protected static final String ENTRY_ENTITY = "entryentity";

    /**
     * Column key of the entity member; unlike the other dimension columns it gets a single-select
     * F7 and its name column is never written here.
     */
    private static final String DIM_ENTITY = "dim_entity";
    // 启用日期
    private static final String ENABLE_DATE = "enabledate";
    // 失效日期
    private static final String DISABLE_DATE = "disabledate";
    /**
     * Status is held in the grid as the strings "1"/"0" and read back with getBoolean when rows
     * are packed into records.
     */
    private static final String STATUS = "status";

    // 最后修改人
    private static final String MODIFIER = "modifier";
    // 最后修改时间
    private static final String MODIFY_DATE = "modifydate";

    /**
     * 回调及确认标识
     */
    private static final String ADD_RANGE_CALLBACK = "addRangeBack";
    /**
     * Close-callback ids dispatched in closedCallBack and confirm ids dispatched in
     * confirmCallBack; dispatch is by string equality, so each must stay distinct.
     */
    private static final String BATCH_SETTING_CALLBACK = "batchSettingCallBack";
    private static final String ADD_RELSCHEME_BACK = "addRelSchemeBack";
    private static final String DIM_F7_SELECT_CALL_BACK = "dimF7SelectCallBack";
    private static final String CENTRAL_IMPORT_CALL_BACK = "centralRelationCallBack";
    private static final String DELETE_RANGE_CONFIRM = "deleteRangeConfirm";
    private static final String DELETE_RELSCHEME_CONFIRM = "deleteRelSchemeConfirm";

    /**
     * Confirms raised only while edits are unsaved; the clicked node or tab key waits in page
     * cache under NODE_ID_FOR_CONFIRM or TAB_ID_FOR_CONFIRM until the answer arrives.
     */
    private static final String TREE_NODE_CLICK_CONFIRM = "treeNodeClickConfirm";
    private static final String TAB_SELECTED_CONFIRM = "tabSelectedConfirm";
    private static final String CLOSE_PAGE_CONFIRM = "closePageConfirm";
    private static final String REFRESH_PAGE_CONFIRM = "refreshPageConfirm";

    /**
     * Prefix of every dimension column key; beforeF7Select routes any property starting with it to
     * dimBeforeF7, and setCentralDimColVisible builds keys such as "dim_userdefine" + slot from
     * it.
     */
    private static final String PRE_DIM_FIELD = "dim_";
    private static final String USER_DEFINE = "userdefine";

    /**
     * LEFT_TREE_CACHE holds the JSON of the tree root, CURRENT_NODE_ID the selected node id,
     * CURRENT_TAB_ID the key of the active scheme tab, and DIM_TO_CONTROL_KEY a Base64 map from
     * dimension number to column key and back.
     */
    protected static final String LEFT_TREE_CACHE = "lefttreecache";
    private static final String CURRENT_NODE_ID = "currentClickNodeId";
    protected static final String CURRENT_TAB_ID = "currentSelectTabId";
    protected static final String DIM_TO_CONTROL_KEY = "dimToControlKeyMap";

    /**
     * The presence of DATA_CHANGE (value "1") means the grid has unsaved edits; its absence means
     * the grid matches storage.
     */
    private static final String DATA_CHANGE = "dataChangeSign";
    private static final String TAB_ID_FOR_CONFIRM = "tabIdForConfirm";
    private static final String NODE_ID_FOR_CONFIRM = "nodeIdForConfirm";

    /**
     * Set just before the code selects a tab, so tabSelected can tell a programmatic switch from a
     * user click and skip the save prompt for it.
     */
    private static final String SELECTING_SIGN = "selectingSign";


    /**
     * Fixed pool of twelve member columns: entity, account and ten user-defined slots,
     * index-aligned with preDimNameCols; setCentralDimColVisible shows only the ones the current
     * range uses.
     */
    public final static List<String> preDimCols = Arrays.asList(
            DIM_ENTITY, "dim_account",
            "dim_userdefine" + 1, "dim_userdefine" + 2, "dim_userdefine" + 3, "dim_userdefine" + 4, "dim_userdefine" + 5,
            "dim_userdefine" + 6, "dim_userdefine" + 7, "dim_userdefine" + 8, "dim_userdefine" + 9, "dim_userdefine" + 10);

    /**
     * Name columns paired by index with preDimCols; the account and user-defined ones show text of
     * the form "member name_range name".
     */
    public final static List<String> preDimNameCols = Arrays.asList(
            "dim_entityname", "dim_accountname",
            "dim_userdefinename" + 1, "dim_userdefinename" + 2, "dim_userdefinename" + 3, "dim_userdefinename" + 4,
            "dim_userdefinename" + 5, "dim_userdefinename" + 6, "dim_userdefinename" + 7,
            "dim_userdefinename" + 8, "dim_userdefinename" + 9, "dim_userdefinename" + 10);




    /**日志对象*/
    private static final Log log = LogFactory.getLog(CentralRelationSettingPlugin.class);

    /**
     * Shared service used for range dimensions and views, range status, scheme existence, and
     * loading, saving and quoting relation records.
     */
    private static final CentralRelationService centralRelationService = CentralRelationService.getInstance();

    /**
     * Builds the workbook for exportCentralRelation.
     */
    private static final CentralRelRelationExportUtils exportUtils = CentralRelRelationExportUtils.getInstance();


    /**
     * Wires the toolbars, range and scheme buttons, search arrows, tree clicks, the member F7
     * hooks, the model F7 hook, search enter and tab selection.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(new String[]{TOOL_BAR, TOOL_BARAP});
        addClickListeners(new String[]{ADD_RANGE, EDIT_RANGE, DELETE_RANGE, ADD_SCHEME, EDIT_SCHEME, DELETE_SCHEME, "searchbefore", "searchnext"});


        // 树事件
        TreeView leftTree = this.getControl(TREE_VIEW_AP);
        leftTree.addTreeNodeClickListener(this);

        // Only dimension columns present on the form get the F7 hook; a missing control is
        // skipped.
        for(String preDimCol: preDimCols){
            BasedataEdit dimF7 = this.getControl(preDimCol);
            if(dimF7 != null){
                dimF7.addBeforeF7SelectListener(this);
            }
        }

        // 体系下拉框监听 选择体系时
        BasedataEdit model = (BasedataEdit) this.getControl("model");
        model.addBeforeF7SelectListener(this);


        Search search = this.getControl("searchap");
        // Search is refused while edits are unsaved, because the node change that follows a hit
        // would reload the grid.
        search.addEnterListener((SearchEnterEvent event) -> {
            if (getDataChange()){
                this.getView().showTipNotification(ResManager.loadKDString("归口关系信息未保存，请先保存。", "CentralRelationSettingPlugin_26", "epm-eb-formplugin"));
                return;
            }
            // The search text is lower-cased and trimmed before TreeSearchUtil matches it against
            // the cached tree.
            TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), this.getView(), this.getPageCache(), new TreeSearchUtil.TreeSearchParam(TREE_VIEW_AP, LEFT_TREE_CACHE));
            afterSearchClick();
        });

        Tab tab = this.getControl(TAB_AP);
        tab.addTabSelectListener(this);
    }

    /**
     * After TreeSearchUtil moves the focus, replays a click on the node it landed on so the tabs
     * and grid follow the new selection.
     */
    private void afterSearchClick() {
        String treeViewCache = getPageCache().get(LEFT_TREE_CACHE);
        if (StringUtils.isEmpty(treeViewCache)) {
            return;
        }
        TreeNode root = SerializationUtils.fromJsonString(treeViewCache, TreeNode.class);
        String oldNodeCacheName = getPageCache().get("oldNodeCacheName");
        String currentNodeId = getCurrentTreeNodeId();
        TreeNode treeNode = root.getTreeNode(currentNodeId);
        // A Base64-serialized node stored under oldNodeCacheName takes precedence over the current
        // node looked up in the cached tree.
        if (StringUtils.isNotEmpty(oldNodeCacheName)) {
            treeNode = SerializationUtils.deSerializeFromBase64(oldNodeCacheName);
        }
        if (treeNode != null) {
            // Goes through treeNodeClick rather than doTreeNodeClick, so the dirty check still
            // applies.
            treeNodeClick(new TreeNodeEvent(this, treeNode.getParentid(), treeNode.getId()));
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // UserSelectUtil resolves the initial model for the "model" field; an empty result leaves
        // the page blank and only shows the prompt.
        Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model", false);
        if (IDUtils.isNotNull(modelId)) {
            this.getModel().setValue("model", modelId);
            // Cached because getModelId reads the cache before the field value.
            this.getPageCache().put("model", modelId.toString());
            refreshLeftTree();
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "CentralRelationSettingPlugin_1", "epm-eb-formplugin"));
        }
    }


    /**
     * 刷新左侧树
     */
    private void refreshLeftTree(){
        // Everything is cleared before the model check, so a missing model leaves an empty page
        // rather than stale rows.
        clearDataAndCache();
        Long modelId = getModelId();
        if(IDUtils.isNull(modelId)){
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "CentralRelationSettingPlugin_1", "epm-eb-formplugin"));
            return;
        }
        // buildLeftTree also caches the tree, but only when at least one range exists.
        TreeNode root = buildLeftTree();
        TreeView treeView = this.getControl(TREE_VIEW_AP);
        List<TreeNode> children = root.getChildren();
        if(CollectionUtils.isNotEmpty(children)){
            // 展开全部树
            for(TreeNode child: root.getChildren()){
                treeView.expand(child.getId());
            }

            // 选中归口范围下的第一个子节点，并加载对应的归口关系方案tab
            for(TreeNode child: children){
                List<TreeNode> treeNodeChildren = child.getChildren();
                if(CollectionUtils.isNotEmpty(treeNodeChildren)){
                    TreeNode node = treeNodeChildren.get(0);
                    treeView.focusNode(node);
                    // Called directly, skipping the save prompt; clearDataAndCache has already
                    // cleared the dirty flag.
                    doTreeNodeClick(node.getId());
                }
            }
        }
    }

    /**
     * 构建左侧树
     * @return 根节点
     */
    private TreeNode buildLeftTree(){
        // Root id "0" is skipped by the display-mode walkers, so its text stays fixed; it is
        // marked disabled and uses the long number "all".
        TreeNode root = new TreeNode();
        root.setId("0");
        root.setText(ResManager.loadKDString("全部", "CentralRelationSettingPlugin_32", "epm-eb-formplugin"));
        root.setDisabled(true);
        root.setLongNumber("all");

        // 根据模型id查询所有归口管理范围
        QFilter qFilter = new QFilter("model", "=", getModelId());
        TreeView treeView = this.getControl(TREE_VIEW_AP);
        treeView.deleteAllNodes();

        // Ranges of the current model load newest first, with the listed fields, and each one
        // becomes a child of the root through buildTreeNode.
        DynamicObject[] relRanges = BusinessDataServiceHelper.load("eb_centralrelrange",
                "model,bizmodel,status,entryentity.dimension,entryentity.dimensionview,entityrange",
                qFilter.toArray(), "createdate desc");
        // With no ranges the bare root is shown but not cached, so LEFT_TREE_CACHE stays empty and
        // search and display-mode changes return early.
        if(relRanges == null || relRanges.length == 0){
            treeView.addNode(root);
            return root;
        }

        for(DynamicObject relRange: relRanges){
            TreeNode child = centralRelationService.buildTreeNode(relRange, true, false, true);
            root.addChild(child);
        }
        treeView.addNode(root);
        getPageCache().put(LEFT_TREE_CACHE, SerializationUtils.toJsonString(root));
        return root;
    }


    /**
     * 清空所有数据和缓存
     */
    private void clearDataAndCache() {
        // 清空左侧树
        TreeView treeView = this.getControl(TREE_VIEW_AP);
        // Resets all page state tied to the current model; the "model" cache entry is kept, and
        // only afterCreateNewData and modelChange write it.
        treeView.deleteAllNodes();
        this.getView().updateView(TREE_VIEW_AP);

        // 清空tab
        clearTab();

        // 清空表格，隐藏动态列
        this.getModel().deleteEntryData(ENTRY_ENTITY);
        // All dimension columns and their name columns are hidden until setCentralDimColVisible
        // shows the ones the next range uses.
        this.getView().setVisible(false, preDimCols.toArray(new String[0]));
        this.getView().setVisible(false, preDimNameCols.toArray(new String[0]));

        // 清空缓存
        getPageCache().batchRemove(Arrays.asList(
                LEFT_TREE_CACHE, CURRENT_NODE_ID, CURRENT_TAB_ID, DIM_TO_CONTROL_KEY));

        // 清空数据变更标志
        setDataChange(false);
    }







    /**
     * 点击事件
     */
    @Override
    public void click(EventObject evt) {
        Control c = (Control) evt.getSource();
        String key = c.getKey();

        // Read up front because the search arrows do nothing until a tree with ranges has been
        // cached.
        String treeCache = getPageCache().get(LEFT_TREE_CACHE);
        switch(key) {
            // 新增/编辑归口管理范围
            case ADD_RANGE:
            case EDIT_RANGE:
                openRangeForm(key);
                break;
            case DELETE_RANGE:
                deleteRange();
                break;
            case ADD_SCHEME:
            case EDIT_SCHEME:
                openRelScheme(key);
                break;
            case DELETE_SCHEME:
                deleteRelScheme();
                break;
            case "searchbefore":
                if (StringUtils.isEmpty(treeCache)){
                    return;
                }
                if (getDataChange()){
                    this.getView().showTipNotification(ResManager.loadKDString("归口关系信息未保存，请先保存。", "CentralRelationSettingPlugin_26", "epm-eb-formplugin"));
                    return;
                }
                // Steps the tree search one hit in the LEFT direction, then afterSearchClick
                // replays the click on the node reached; "searchnext" does the same with RIGHT.
                TreeSearchUtil.getLeftOrRight(getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam(TREE_VIEW_AP, LEFT_TREE_CACHE, "",
                        TreeSearchUtil.SearchBtnStatus.LEFT));
                afterSearchClick();
                break;
            case "searchnext":
                if (StringUtils.isEmpty(treeCache)){
                    return;
                }
                if (getDataChange()){
                    this.getView().showTipNotification(ResManager.loadKDString("归口关系信息未保存，请先保存。", "CentralRelationSettingPlugin_26", "epm-eb-formplugin"));
                    return;
                }
                TreeSearchUtil.getLeftOrRight(getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam(TREE_VIEW_AP,  LEFT_TREE_CACHE, "",
                        TreeSearchUtil.SearchBtnStatus.RIGHT));
                afterSearchClick();
                break;
            default:
                break;
        }
    }

    /**
     * Asks for confirmation when an approve type references the scheme or when relations are
     * stored under it, otherwise deletes at once; the DELETE_RELSCHEME_CONFIRM answer re-reads the
     * current tab id rather than carrying this one.
     */
    private void deleteRelScheme() {
        Long curCentralSchemeId = getCurrentSchemeTabId();
        if(IDUtils.isEmptyLong(curCentralSchemeId)){
            this.getView().showTipNotification(ResManager.loadKDString("请选择一个归口关系方案。","CentralRelationSettingPlugin_2", "epm-eb-formplugin"));
            return;
        }

        // 是否被审批类型引用，给出提示
        Set<String> approveTypeNameByCentralSchema = ApproveTypeUtils.getInstance().getApproveTypeNameByCentralSchema(Sets.newHashSet((curCentralSchemeId)));
        if (CollectionUtils.isNotEmpty(approveTypeNameByCentralSchema)){
            // The referencing approve type names are joined with ";" into the message.
            this.getView().showConfirm(ResManager.loadResFormat("选中的归口关系方案被审批类型引用，是否删除？引用审批类型“%1”。", "CentralRelationSettingPlugin_3", "epm-eb-formplugin", new Object[]{String.join(";",approveTypeNameByCentralSchema)}),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener(DELETE_RELSCHEME_CONFIRM, this));
            return;
        }

        // 方案下存在归口关系，给出提示
        boolean exists = QueryServiceHelper.exists("eb_centralrelation",
                new QFilter("scheme", "=", curCentralSchemeId).toArray());
        if (exists) {
            this.getView().showConfirm(ResManager.loadKDString("是否删除选中的归口关系方案？", "CentralRelationSettingPlugin_4", "epm-eb-formplugin"),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener(DELETE_RELSCHEME_CONFIRM, this));
            return;
        }

        doDeleteRelScheme(curCentralSchemeId);
    }

    /**
     * Deletes the scheme record, then its relations and approve type links through the services,
     * logs the action, and reloads the tabs of the same node with needPresetTab false, so no
     * default tab is synthesized when no stored scheme remains.
     */
    private void doDeleteRelScheme(Long curCentralSchemeId){
        DeleteServiceHelper.delete("eb_centralrelscheme", new QFilter("id", "=", curCentralSchemeId).toArray());

        Set<Long> centralSchemeIds = Sets.newHashSet(curCentralSchemeId);
        centralRelationService.delCentralRelation(centralSchemeIds);

        ApproveTypeUtils.getInstance().deleteCentralRelation(centralSchemeIds);

        // 成功提示
        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "CentralRelationSettingPlugin_5", "epm-eb-formplugin"));
        // 写入日志
        writeLog("delete",  new MultiLangEnumBridge("删除", "CentralRangePlugin_16", "epm-eb-formplugin"),
                new MultiLangEnumBridge("归口关系方案已删除。", "CentralRangePlugin_19", "epm-eb-formplugin"));

        // 刷新归口方案
        String lefttreecache = getPageCache().get(LEFT_TREE_CACHE);
        // The grid is emptied and CURRENT_TAB_ID dropped before refreshTab, so the first remaining
        // scheme becomes the current tab.
        if(StringUtils.isNotEmpty(lefttreecache)) {
            String nodeId = getCurrentTreeNodeId();
            removeCache(CURRENT_TAB_ID);
            this.getModel().deleteEntryData(ENTRY_ENTITY);
            // 刷新默认选中的tab
            refreshTab(nodeId, null, false);
        }

        // Cleared because the deleted scheme's rows are no longer in the grid.
        setDataChange(false);
    }


    /**
     * Opens the scheme form modally; it requires a model, no unsaved edits and a selected node,
     * and passes the node's range and entity ids plus the model. On close, ADD_RELSCHEME_BACK
     * reloads the tabs from storage.
     */
    private void openRelScheme(String key) {
        Long modelId = getModelId();
        if (IDUtils.isNull(modelId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "CentralRelationSettingPlugin_1", "epm-eb-formplugin"));
            return;
        }

        if (getDataChange()){
            this.getView().showTipNotification(ResManager.loadKDString("归口关系信息未保存，请先保存。", "CentralRelationSettingPlugin_26", "epm-eb-formplugin"));
            return;
        }

        if (StringUtils.isEmpty(getCurrentTreeNodeId())) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择左侧树节点。", "CentralRelationSettingPlugin_6", "epm-eb-formplugin"));
            return;
        }

        // 组装参数
        BaseShowParameter formShowParameter = new BaseShowParameter();
        if (EDIT_SCHEME.equals(key)) {
            Long currentSchemeId = getCurrentSchemeTabId();
            if (IDUtils.isNull(currentSchemeId)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一个归口关系方案。", "CentralRelationSettingPlugin_2", "epm-eb-formplugin"));
                return;
            }
            // 方案已保存则按主键打开，否则以编辑方式打开
            boolean exists = QueryServiceHelper.exists("eb_centralrelscheme", currentSchemeId);
            if (exists) {
                formShowParameter.setPkId(currentSchemeId);
            } else {
                formShowParameter.setCustomParam("openType", "edit");
            }
        } else {
            // 保存默认 归口关系方案
            saveDefaultRelScheme(getCurrentSchemeTabId());
        }

        String id = getCurrentTreeNodeId();
        // Assumes the node id has the "rangeId_entityId" shape: split[0] is passed as centralrange
        // and split[1] as entity.
        String[] split = id.split("_");
        formShowParameter.setCustomParam("entity", IDUtils.toLong(split[1]));
        formShowParameter.setCustomParam("centralrange", IDUtils.toLong(split[0]));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, ADD_RELSCHEME_BACK));
        formShowParameter.setCustomParam("model", modelId);
        formShowParameter.setFormId("eb_centralrelscheme");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }



    /**
     * 归口关系方案不存在时，保存默认归口关系方案
     */
    private void saveDefaultRelScheme(Long curCentralSchemeId) {
        // Inserts an eb_centralrelscheme row under the tab's own key as primary key, so the tab
        // key and the stored id stay equal; nothing is written when that id is already stored or
        // the node id does not split into exactly two parts. Example: node "101_202" with tab key
        // 9001 and no stored scheme yields scheme 9001 for range 101 and entity 202, with the
        // default name and a number from getDefaultRelSchemeNumber.
        String nodeId = getCurrentTreeNodeId();
        // 树节点无归口管理范围
        if(StringUtils.isEmpty(nodeId) && IDUtils.isNull(curCentralSchemeId)){
            return;
        }
        boolean exists = QueryServiceHelper.exists("eb_centralrelscheme", curCentralSchemeId);
        if (!exists) {
            DynamicObject dynamicObject = BusinessDataServiceHelper
                    .newDynamicObject("eb_centralrelscheme");
            String[] split = nodeId.split("_");
            if (split.length == 2) {
                dynamicObject.set("centralrange", IDUtils.toLong(split[0]));
                dynamicObject.set("entity", IDUtils.toLong(split[1]));
                dynamicObject.set("name",
                        ResManager.getLocaleString("默认归口关系方案", "CentralRelationSettingPlugin_7", "epm-eb-formplugin"));
                String defaultRelSchemeNumber = CentralRelationService.getInstance().getDefaultRelSchemeNumber(getModelId(), IDUtils.toLong(split[1]), IDUtils.toLong(split[0]));
                dynamicObject.set("number",defaultRelSchemeNumber);
                dynamicObject.set("id", curCentralSchemeId);
                SaveServiceHelper.save(new DynamicObject[] { dynamicObject });
            }
        }
    }

    /**
     * Collects every scheme under the range part of the node id, asks for confirmation with an
     * approve-type warning when any are referenced, and stashes the ids for the confirm callback.
     */
    private void deleteRange() {
        String nodeId = getCurrentTreeNodeId();
        if (StringUtils.isEmpty(nodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择左侧树节点。", "CentralRelationSettingPlugin_6", "epm-eb-formplugin"));
            return;
        }
        DynamicObjectCollection query = QueryServiceHelper.query("eb_centralrelscheme",
                "id", new QFilter("centralrange", "=", IDUtils.toLong(nodeId.split("_")[0])).toArray());
        // Only the ids are kept; an empty set still lets the range itself be deleted.
        Set<Long> relSchemeIds = query.stream().map(v -> v.getLong("id")).collect(Collectors.toSet());

        // 是否被审批类型引用，给出提示
        Set<String> approveTypeNameByCentralSchema = ApproveTypeUtils.getInstance().getApproveTypeNameByCentralSchema(relSchemeIds);
        if (CollectionUtils.isNotEmpty(approveTypeNameByCentralSchema)){
            this.getView().showConfirm(ResManager.loadResFormat("选中的归口关系方案被审批类型引用，是否删除？引用审批类型“%1”。", "CentralRelationSettingPlugin_3", "epm-eb-formplugin", new Object[]{String.join(";", approveTypeNameByCentralSchema)}),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener(DELETE_RANGE_CONFIRM, this));
        } else {
            this.getView().showConfirm(ResManager.loadKDString("是否删除选中的归口管理范围？", "CentralRelationSettingPlugin_8", "epm-eb-formplugin"),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener(DELETE_RANGE_CONFIRM, this));
        }

        // Stored as Base64 so confirmCallBack can hand the same ids to doDeleteRange without
        // querying again.
        getPageCache().put("needDeleteRelSchemeIds", SerializationUtils.serializeToBase64(relSchemeIds));
    }

    /**
     * Dispatches confirm answers by callback id; a "No" answer only has an effect for the
     * tree-click and tab-switch confirms, where it discards the edits.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        MessageBoxResult result = event.getResult();
        switch (callBackId) {
            case DELETE_RANGE_CONFIRM:
                if (MessageBoxResult.Yes == result) {
                    String needDeleteRelSchemeIds = getPageCache().get("needDeleteRelSchemeIds");
                    Set<Long> relSchemeIds = SerializationUtils.deSerializeFromBase64(needDeleteRelSchemeIds);
                    doDeleteRange(relSchemeIds);
                }
                break;
            case DELETE_RELSCHEME_CONFIRM:
                if (MessageBoxResult.Yes == result) {
                    doDeleteRelScheme(getCurrentSchemeTabId());
                }
                break;
            case TREE_NODE_CLICK_CONFIRM:
                if(MessageBoxResult.Yes == result){
                    // checkBeforeSaveCentralRel returns true on failure; focus then goes back to
                    // the node still cached as current, since CURRENT_NODE_ID has not changed yet.
                    if (checkBeforeSaveCentralRel()) {
                        // 校验失败 恢复原左侧树选中节点
                        focusTreeNode(getCurrentTreeNodeId());
                        break;
                    }
                    // 保存数据 并切换tab
                    saveCentralRelation();

                    // 切换到点击的左侧树节点
                    doTreeNodeClick((String) getCache(NODE_ID_FOR_CONFIRM, String.class));
                    // 刷新tab
                    refreshCentralRelation();
                }else {
                    // 不保存，切换到选中节点的tab
                    doTreeNodeClick((String) getCache(NODE_ID_FOR_CONFIRM, String.class));
                    // 刷新tab
                    refreshCentralRelation();
                }
                break;

            case TAB_SELECTED_CONFIRM:
                if(MessageBoxResult.Yes == result){
                    if (checkBeforeSaveCentralRel()) {
                        // 校验失败 不切换tab
                        Tab tab = this.getControl(TAB_AP);
                        // The previous tab is reselected with SELECTING_SIGN set, so the resulting
                        // tabSelected event does not prompt a second time.
                        putCache(SELECTING_SIGN, "1");
                        String tabKey = String.valueOf(getCurrentSchemeTabId());
                        tab.selectTab(tabKey);
                        tab.activeTab(tabKey);
                        break;
                    }
                    saveCentralRelation();
                    doSelectTab((String) getCache(TAB_ID_FOR_CONFIRM, String.class));
                }else {
                    doSelectTab((String) getCache(TAB_ID_FOR_CONFIRM, String.class));
                    setDataChange(false);
                }
                break;

            case CLOSE_PAGE_CONFIRM:
                if(MessageBoxResult.Yes == result){
                    this.getView().close();
                }
                break;

            case REFRESH_PAGE_CONFIRM:
                // The tree, tabs and grid are rebuilt from storage, which discards the unsaved
                // edits, and the current display mode is applied to the new tree.
                if(MessageBoxResult.Yes == result){
                    refreshLeftTree();
                    refreshCentralRelation();

                    // 显示设置刷新一下
                    showTypeChange(this.getModel().getValue("showtype"));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Uses the tree's focused node to get the range id from its data map under "rangeId", removes
     * node rangeId + "_1" from the cached tree and redraws it, then deletes the range record, its
     * range quotes, the schemes' relations, their relation quotes and approve type links, and
     * rebuilds the tree. relSchemeIds arrive from deleteRange through page cache.
     */
    private void doDeleteRange(Set<Long> relSchemeIds) {
        TreeView treeView = this.getControl(TREE_VIEW_AP);

        String nodeId = treeView.getTreeState().getFocusNodeId();
        String lefttreecache = getPageCache().get(LEFT_TREE_CACHE);
        TreeNode root = SerializationUtils.fromJsonString(lefttreecache, TreeNode.class);
        TreeNode treeNode = root.getTreeNode(nodeId);
        Map<String, String> data = (Map<String, String>) treeNode.getData();
        String rangeId = data.get("rangeId");
        root.deleteChildNode(rangeId + "_1");

        // 刷新左侧树
        treeView.updateNode(root);


        // 删除归口管理范围
        Long centralRangeId = IDUtils.toLong(rangeId);
        // Deleted by primary key through the entity type rather than by a filter.
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("eb_centralrelrange"), new Object[]{centralRangeId});

        // 删除归口范围引用
        DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "delete", new Object[]{MemberQuoteResourceEnum.CentralRelRange.getType(), Sets.newHashSet(centralRangeId)});
        // 删除归口管理范围关联的归口关系方案
        centralRelationService.delCentralRelation(relSchemeIds);
        // 删除关系引用
        centralRelationService.delCentralRelationRelationMemberQuote(new ArrayList<>(relSchemeIds));

        ApproveTypeUtils.getInstance().deleteCentralRelation(relSchemeIds);

        // 写入日志
        writeLog("delete",  new MultiLangEnumBridge("删除", "CentralRangePlugin_16", "epm-eb-formplugin"),
                new MultiLangEnumBridge("归口管理范围已删除。", "CentralRangePlugin_17", "epm-eb-formplugin"));

        // The rebuild clears every cache, including CURRENT_NODE_ID, and selects a node again.
        refreshLeftTree();
    }






    /**
     * 树点击事件
     * @param evt
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // With unsaved edits the clicked id waits under NODE_ID_FOR_CONFIRM and the switch is
        // decided in TREE_NODE_CLICK_CONFIRM; CURRENT_NODE_ID keeps naming the old node until
        // then.
        String nodeId = (String) evt.getNodeId();

        // 若有数据变更 切换树点击需要提示是否保存
        if (getDataChange()) {
            putCache(NODE_ID_FOR_CONFIRM, nodeId);
            this.getView().showConfirm(ResManager.loadKDString("归口关系信息未保存，是否保存？", "CentralRelationSettingPlugin_9", "epm-eb-formplugin"),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener(TREE_NODE_CLICK_CONFIRM, this));
            return;
        }

        doTreeNodeClick(nodeId);
    }


    /**
     * focusNode needs the node object, so it is looked up in the cached tree; without a cached
     * tree nothing happens.
     */
    private void focusTreeNode(String nodeId) {
        String leftTreeCache = getPageCache().get(LEFT_TREE_CACHE);
        if (StringUtils.isNotEmpty(leftTreeCache)) {
            TreeNode root = SerializationUtils.fromJsonString(leftTreeCache, TreeNode.class);
            TreeNode node = root.getTreeNode(nodeId);
            TreeView control = this.getControl(TREE_VIEW_AP);
            control.focusNode(node);
        }
    }

    private String getCurrentTreeNodeId() {
        return getPageCache().get(CURRENT_NODE_ID);
    }

    /**
     * Returns 0 when nothing is selected or the id does not split into exactly two parts, and
     * callers pass that 0 on to the service lookups. Example: "101_202" gives 101.
     */
    protected Long getCurrentCentralRangeId() {
        String treeNodeId = getCurrentTreeNodeId();
        if(StringUtils.isEmpty(treeNodeId) || (treeNodeId.split("_").length != 2)){
            return 0L;
        }else{
            return IDUtils.toLong(treeNodeId.split("_")[0]);
        }
    }


    /**
     * The node id is cached first because setCentralDimColVisible reads the range from it;
     * CURRENT_TAB_ID and the grid rows are dropped so no stale scheme is used before refreshTab
     * selects the new one.
     */
    private void doTreeNodeClick(String nodeId) {
        getPageCache().put(CURRENT_NODE_ID, nodeId);

        //  清空旧数据
        removeCache(CURRENT_TAB_ID);
        this.getModel().deleteEntryData(ENTRY_ENTITY);

        // 设置归集维度列的可见性
        setCentralDimColVisible();

        // 刷新上部tab归口关系方案
        refreshTab(nodeId, null, true);
    }





    /**
     * 刷新 上面的tab
     * 1、默认选中该范围下的第一个方案
     * 2、选中归口关系方案
     */
    private void refreshTab(String nodeId, String selectTabKey, boolean needPresetTab) {
        // 左树节点对应方案查询条件
        String[] split = nodeId.split("_");
        // A node id not made of two parts leaves the tabs untouched; schemes load oldest first, so
        // the tab order is creation order.
        if (split.length != 2) {
            return;
        }
        QFilter qFilter = new QFilter("centralrange", "=", IDUtils.toLong(split[0]))
                .and("entity", "=", IDUtils.toLong(split[1]));

        DynamicObject[] centralRelSchemes = BusinessDataServiceHelper.load("eb_centralrelscheme",
                "id,number,name",
                qFilter.toArray(), "createdate");
        buildTab(centralRelSchemes, selectTabKey, needPresetTab);
    }

    /**
     * Replaces the tab metadata with one page per scheme, keyed by scheme id and labelled with its
     * name. With no scheme and needPresetTab true, a single default page with a new global id is
     * shown; saveDefaultRelScheme stores it later under that same id. The first page is chosen
     * unless selectTabKey is given, SELECTING_SIGN is set so the tabSelected this may raise does
     * not prompt, and the chosen key becomes CURRENT_TAB_ID.
     */
    protected void buildTab(DynamicObject[] centralRelSchemes, String selectTabKey, boolean needPresetTab) {
        Tab tabEdit = this.getControl(TAB_AP);
        TabAp tabap = new TabAp();
        tabap.setKey(tabEdit.getKey());
        tabap.setGrow(0);

        if (centralRelSchemes.length == 0 && needPresetTab) {
            // 预置 默认归口关系方案
            TabPageAp page = new TabPageAp();
            // 生成key
            page.setKey(String.valueOf(GlobalIdUtil.genGlobalLongId()));
            page.setName(new LocaleString(ResManager.loadKDString("默认归口关系方案", "CentralRelationSettingPlugin_7", "epm-eb-formplugin")));
            tabap.getItems().add(page);
        } else {
            for (DynamicObject centralRelScheme : centralRelSchemes) {
                TabPageAp page = new TabPageAp();
                page.setKey(centralRelScheme.getString("id"));
                page.setName(new LocaleString(centralRelScheme.getString("name")));
                tabap.getItems().add(page);
            }
        }
        Map<String, Object> features = tabap.createControl();

        // Adds a zh_CN busy text to the control metadata that is pushed to the view.
        Map<String, Object> busyTips = new HashMap<>(1);
        busyTips.put("zh_CN", ResManager.loadKDString("数据加载中，请稍侯。", "ReportQueryProcess_52", "epm-eb-formplugin"));
        features.put("busyTip", busyTips);
        this.getView().updateControlMetadata(tabap.getKey(), features);

        // 设置默认选中的tab
        if (StringUtils.isEmpty(selectTabKey) && CollectionUtils.isNotEmpty(tabap.getItems())) {
            selectTabKey = ((ControlAp) tabap.getItems().get(0)).getKey();
        }
        // 标记为代码切换tab，tabSelected中不提示保存
        putCache(SELECTING_SIGN, "1");
        tabEdit.selectTab(selectTabKey);
        tabEdit.activeTab(selectTabKey);

        getPageCache().put(CURRENT_TAB_ID, selectTabKey);
    }

    /**
     * Pushes tab metadata with no pages, removing every scheme tab.
     */
    protected void clearTab() {
        Tab tabEdit = this.getControl(TAB_AP);
        TabAp tabap = new TabAp();
        tabap.setKey(tabEdit.getKey());
        tabap.setGrow(0);
        Map<String, Object> features = tabap.createControl();
        this.getView().updateControlMetadata(tabap.getKey(), features);
    }

    /**
     * 打开归口管理范围form
     * @param key
     */
    private void openRangeForm(String key) {
        // Add opens an empty range form; edit opens the range whose id is the text before the
        // first "_" of the node id. Both return through ADD_RANGE_CALLBACK, which rebuilds the
        // tree.
        Long modelId = getModelId();
        if (IDUtils.isNull(modelId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "CentralRelationSettingPlugin_1", "epm-eb-formplugin"));
        } else {
            if (getDataChange()) {
                this.getView().showTipNotification(ResManager.loadKDString("归口关系信息未保存，请先保存。", "CentralRelationSettingPlugin_26", "epm-eb-formplugin"));
                return;
            }
            BaseShowParameter formShowParameter = new BaseShowParameter();
            if (EDIT_RANGE.equals(key)) {
                String nodeId = getCurrentTreeNodeId();
                if (StringUtils.isEmpty(nodeId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择左侧树节点。", "CentralRelationSettingPlugin_6", "epm-eb-formplugin"));
                    return;
                }
                // 编辑 当前选中节点所属的归口管理范围
                Long pkId = (IDUtils.toLong(nodeId.substring(0, nodeId.indexOf("_"))));
                formShowParameter.setPkId(pkId);
            }
            formShowParameter.setCloseCallBack(new CloseCallBack(this, ADD_RANGE_CALLBACK));
            formShowParameter.setCustomParam("model", modelId);
            formShowParameter.setFormId("eb_centralrelrange");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(formShowParameter);
        }

    }


    /**
     * 监听属性变更：显示方式、分录数据、体系选择变化
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // showtype relabels the tree, any field of the entry rows goes to
        // centralRelationDataChange, which itself ignores fields that don't count as edits, and
        // model switches the whole page.
        String name = e.getProperty().getName();
        IDataEntityType parent = e.getProperty().getParent();
        if ("showtype".equals(name)) {
            // Only the first change set's new value is used.
            Object newValue = e.getChangeSet()[0].getNewValue();
            showTypeChange(newValue);
        }
        else if (parent!=null && "entryentity".equals(parent.getName())) {
            // 归口子表数据修改
            centralRelationDataChange(name);
        }
        // 选择体系 数据变化
        else if ("model".equals(name)) {
            modelChange();
        }
    }

    /**
     * When the F7 is cleared or the choice equals the cached model, the field is set back to the
     * cached model and nothing else happens. Otherwise the cache is updated first, since
     * getModelId reads it, the choice is saved for the user, and the tree and labels are rebuilt;
     * the dirty check was already done in modelBeforeF7.
     */
    private void modelChange() {
        DynamicObject object = (DynamicObject) this.getModel().getValue("model");
        if (object == null || IDUtils.equals(getModelId(), Long.valueOf(object.getLong("id")))) {
            this.getModel().setValue("model", getModelId());
            return;
        }
        getPageCache().put("model", object.getString("id"));
        // 保存用户最后使用体系
        UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), object.getLong("id"));
        refreshLeftTree();
        showTypeChange(this.getModel().getValue("showtype"));
    }





    /**
     * Relabels every node of the cached tree for the given mode, redraws the tree, caches it again
     * and expands the range nodes; a null mode or a tree without ranges returns at once.
     */
    private void showTypeChange(Object currentShowType) {
        if(currentShowType == null){
            return;
        }

        String lefttreecache = getPageCache().get(LEFT_TREE_CACHE);
        TreeNode root = new TreeNode();
        if(StringUtils.isNotEmpty(lefttreecache)){
            // 从左树缓存中，取出当前树结构
            root = SerializationUtils.fromJsonString(lefttreecache, TreeNode.class);
        }
        if(root == null || CollectionUtils.isEmpty(root.getChildren())){
            return;
        }

        // 遍历左树节点 更新左树节点的显示内容
        doShowTypeChange(String.valueOf(currentShowType), root);

        // 根据显示设置类型，修改左树的显示
        TreeView treeView = this.getControl(TREE_VIEW_AP);
        treeView.updateNode(root);

        // 更新缓存
        getPageCache().put(LEFT_TREE_CACHE, SerializationUtils.toJsonString(root));

        // 展开全部树
        for(TreeNode child: root.getChildren()){
            treeView.expand(child.getId());
        }
    }

    /**
     * Only dimension columns, status and the two dates count as edits; other fields return without
     * marking the page dirty. The modifier and time are stamped inside beginInit/endInit, and for
     * non-entity dimension columns the paired name column is rewritten as "member name_range
     * name", where a leaf gives RangeEnum.ONLY and a parent ALL.
     */
    private void centralRelationDataChange(String name) {
        // 管理维度 状态 启用失效时间 有改变 标记数据变更
        Set<String> preDimColsSet = new HashSet<>(preDimCols);
        if (!preDimColsSet.contains(name) && !STATUS.equals(name) && !ENABLE_DATE.equals(name) && !DISABLE_DATE.equals(name)) {
            return;
        }
        this.getModel().beginInit();
        // 最后修改人 最后修改时间
        this.getModel().setValue(MODIFIER, UserUtils.getUserId());
        this.getModel().setValue(MODIFY_DATE, TimeServiceHelper.now());

        if (preDimColsSet.contains(name) && !DIM_ENTITY.equals(name)) {
            Long currentCentralRangeId = getCurrentCentralRangeId();
            Map<String, Long> centralRangeDimView = centralRelationService.getCentralRangeDimView(currentCentralRangeId);
            Object value = this.getModel().getValue(name);
            String dimNumber = getDimToControlKeyMap().get(name);
            // Account's name column is the key plus "name"; user-defined columns swap "userdefine"
            // for "userdefinename", so dim_userdefine3 pairs with dim_userdefinename3.
            String dimNameColKey = "Account".equals(dimNumber) ? name + "name" : name.replace("userdefine", "userdefinename");
            if (value instanceof DynamicObject){
                Long memberId = ((DynamicObject) value).getLong("id");
                // The member is resolved in the view configured on the range for this dimension;
                // an unknown member leaves the name column unchanged.
                Member member = getIModelCacheHelper().getMember(dimNumber, centralRangeDimView.get(dimNumber), memberId);
                if (member != null) {
                    RangeEnum rangeEnum = member.isLeaf() ? RangeEnum.ONLY : RangeEnum.ALL;
                    String rangeNameValue = member.getName() + "_" + rangeEnum.getName();
                    this.getModel().setValue(dimNameColKey, rangeNameValue);
                }
            }else {
                // A cleared member also clears its name text.
                this.getModel().setValue(dimNameColKey, null);
            }
        }

        this.getModel().endInit();
        this.getView().updateView(ENTRY_ENTITY);
        setDataChange(true);
    }


    /**
     * Unknown modes leave the texts unchanged.
     */
    private void doShowTypeChange(String showType, TreeNode root){
        switch (showType){
            case "all":
                showAllTreeNode(root);
                break;
            case "name":
                showNameTreeNode(root);
                break;
            case "number":
                showNumberTreeNode(root);
                break;
            default:
                break;
        }
    }


    /**
     * Sets each node's text from the "number" entry of its data map, recursing through the
     * children; root id "0" and nodes with an empty id keep their text.
     */
    private void showNumberTreeNode(TreeNode treeNode){
        String id = treeNode.getId();
        if(StringUtils.isNotEmpty(id)
                && !"0".equals(id)){
            Object data = treeNode.getData();
            String number = ((Map<String, String>) data).get("number");
            treeNode.setText(number);
        }

        if(CollectionUtils.isNotEmpty(treeNode.getChildren())){
            for(TreeNode childChild: treeNode.getChildren()){
                showNumberTreeNode(childChild);
            }
        }
    }

    /**
     * Same walk as showNumberTreeNode, but uses the "name" entry.
     */
    private void showNameTreeNode(TreeNode treeNode){
        String id = treeNode.getId();
        if(StringUtils.isNotEmpty(id)
                && !"0".equals(id)){
            Object data = treeNode.getData();
            String name = ((Map<String, String>) data).get("name");
            treeNode.setText(name);
        }

        if(CollectionUtils.isNotEmpty(treeNode.getChildren())){
            for(TreeNode childChild: treeNode.getChildren()){
                showNameTreeNode(childChild);
            }
        }
    }

    private void showAllTreeNode(TreeNode treeNode){
        String id = treeNode.getId();
        if(StringUtils.isNotEmpty(id)
                && !"0".equals(id)){
            Object data = treeNode.getData();
            String name = ((Map<String, String>) data).get("name");
            String number = ((Map<String, String>) data).get("number");
            // "all" shows number and name separated by a space, e.g. "R01 Range A".
            treeNode.setText((number + " " + name));
        }

        if(CollectionUtils.isNotEmpty(treeNode.getChildren())){
            for(TreeNode childChild: treeNode.getChildren()){
                showAllTreeNode(childChild);
            }
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        // A null return ends the callback for every action id, so closing a child form without
        // data changes nothing.
        if(returnData == null){
            return;
        }

        if(ADD_RANGE_CALLBACK.equals(actionId)){
            // 新增/编辑 归口管理范围后刷新左侧树
            addRangeBack();
        } else if(BATCH_SETTING_CALLBACK.equals(actionId)){
            // 批量设置
            batchSettingRelationCallBack(returnData);
        } else if(ADD_RELSCHEME_BACK.equals(actionId)){
            // 新增：刷新tab
            addRelSchemeBack(returnData);
        } else if (DIM_F7_SELECT_CALL_BACK.equals(actionId)) {
            // 维度选择回调
            dimF7SelectCallBack(returnData);
        } else if(CENTRAL_IMPORT_CALL_BACK.equals(actionId)){
            // 导入回调
            centralRelationImportCallBack(returnData);
        }
    }

    /**
     * Expects the record list from the import form and ignores any other type. Records whose
     * dimension combination already exists are removed, the rest are appended after the current
     * rows, and the notice depends on whether any were skipped. Example: 5 imported, 2 already on
     * the page gives 3 appended rows and the skip notice.
     */
    private void centralRelationImportCallBack(Object returnData) {
        if(!(returnData instanceof List)){
            return;
        }
        List<CentralRelationRecord> records = (List<CentralRelationRecord>)returnData;
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        // 移除维度成员组合重复的数据
        int beforeRemoveSize = records.size();
        removeSaveDimMemberGroupData(modelCacheHelper,records);

        // When all records were duplicates or the list is empty, no rows are added and the dirty
        // flag stays as it was.
        if(records.size() > 0){
            fillCentralRelationData(modelCacheHelper, records);
            setDataChange(true);
        }

        // 删除重复数据后，提示导入成功
        if(records.size() < beforeRemoveSize){
            this.getView().showTipNotification(ResManager.loadKDString("导入成功。自动跳过维度成员组合重复的数据。",
                    "CentralRelationSettingPlugin_10", "epm-eb-formplugin"));
        }else{
            this.getView().showSuccessNotification(ResManager.loadKDString("导入成功。",
                    "CentralRelationSettingPlugin_11", "epm-eb-formplugin"));
        }
    }

    /**
     * 移除页面中已存在或导入数据中重复的维度成员组合数据
     * @param modelCacheHelper
     * @param records
     */
    private void removeSaveDimMemberGroupData(IModelCacheHelper modelCacheHelper, List<CentralRelationRecord> records){
        // Builds a signature per row as a sequence of "dimension_memberNumber;" parts and drops
        // every imported record whose signature is already known, from page rows or from earlier
        // records of the same import; page rows therefore win, and among duplicate imports the
        // first one is kept.
        Map<String, String> dimToControlKeyMap = getDimToControlKeyMap();
        Long currentCentralRangeId = getCurrentCentralRangeId();
        Set<String> centralRangeDim = centralRelationService.getCentralRangeDim(currentCentralRangeId);

        Map<String, Long> centralRangeDimView = centralRelationService.getCentralRangeDimView(currentCentralRangeId);
        Set<String> existDimGroup = new HashSet<>(16);

        //页面已经存在的维度组合数据
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRY_ENTITY);
        if(CollectionUtils.isNotEmpty(entryEntity)){
            for(DynamicObject object: entryEntity){
                StringBuilder builder = new StringBuilder();
                //记录维度成员信息
                for(String dimNumber: centralRangeDim){
                    String colKey = dimToControlKeyMap.get(dimNumber);
                    // Dimensions without a mapped column are left out of the signature.
                    if(colKey == null){
                        continue;
                    }
                    String memNum = object.getString(colKey + ".number");
                    // Empty cells add nothing, so rows that differ only in blank dimensions get
                    // the same signature.
                    if(StringUtils.isNotEmpty(memNum)){
                        builder.append(dimNumber)
                                .append("_")
                                .append(memNum)
                                .append(";");
                    }
                }
                existDimGroup.add(builder.toString());
            }
        }

        //判断导入数据是不是已经存在的维度成员组合数据
        List<CentralRelationRecord> needRemoveRel = new ArrayList<>(10);
        for(CentralRelationRecord record: records){
            StringBuilder builder = new StringBuilder();
            //记录实体
            Long entityId = record.getEntityId();
            // The entity id is resolved to its number in the range's entity view; an entity not
            // found there adds nothing.
            Member entity = modelCacheHelper.getMember("Entity", centralRangeDimView.get("Entity"), entityId);
            if(entity != null){
                builder.append("Entity")
                        .append("_")
                        .append(entity.getNumber())
                        .append(";");
            }

            Map<String, MemberCondition> centralDimMemberInfo = record.getCentralDimMemberInfo();
            if(centralDimMemberInfo != null && centralDimMemberInfo.size() > 0){
                for(Map.Entry<String, MemberCondition> entry: centralDimMemberInfo.entrySet()){
                    builder.append(entry.getKey())
                            .append("_")
                            .append(entry.getValue().getNumber())
                            .append(";");
                }
            }

            // 如果重复则表示该组合已在页面或之前的导入数据中存在，页面中的数据优先，因此删除掉
            if(!existDimGroup.add(builder.toString())){
                needRemoveRel.add(record);
            }
        }

        if(!needRemoveRel.isEmpty()){
            // Changes the caller's list, which centralRelationImportCallBack then fills into the
            // grid.
            records.removeAll(needRemoveRel);
        }
    }


    /**
     * The returned value is treated as the new scheme's id and used as the tab key to select after
     * the tabs reload from storage.
     */
    private void addRelSchemeBack(Object returnData) {
        refreshTab(getCurrentTreeNodeId(), String.valueOf(returnData), false);
    }

    /**
     * Applies a member F7 choice to the focused cell: the first member fills the focused row, and
     * each further member is inserted as a new row below, copying the focused row's other
     * dimensions, status and dates. Example: focus on row 2 of dim_account, pick A1, A2, A3: row 2
     * gets A1, and new rows 3 and 4 get A2 and A3.
     */
    private void dimF7SelectCallBack(Object returnData) {
        // 焦点
        EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
        String focusField = entryGrid.getEntryState().getFocusField();
        // No focused field ("" or "0") means there is no cell to fill.
        if (StringUtils.isEmpty(focusField) || "0".equals(focusField)) {
            return;
        }
        if (returnData instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection rowData = (ListSelectedRowCollection) returnData;
            if (rowData.size() < 1) {
                return;
            }
            int focusRelationRow = getFocusRelationRow();
            Map<String, String> dimToControlKeyMap = getDimToControlKeyMap();
            this.getModel().beginInit();

            fillFirstRow(focusField, focusRelationRow, rowData, dimToControlKeyMap);

            if (rowData.size() > 1) {
                // Removes the first pick so fillRemainRow only sees the extra members.
                rowData.remove(0);
                fillRemainRow(focusField, focusRelationRow, rowData, dimToControlKeyMap);
            }


            this.getModel().endInit();

            this.getView().updateView(ENTRY_ENTITY);
            setDataChange(true);
        }
    }

    /**
     * 获取指定行中有读权限的维度成员及状态、启用失效日期
     * @param row
     * @param dimToControlKeyMap
     * @param centralRangeDim
     * @return
     */
    private Map<String,Object> getCentralRelationRowData(int row, Map<String, String> dimToControlKeyMap, Set<String> centralRangeDim){
        // Reads the focused row into a map keyed by dimension number; dimensions whose column is
        // not on the row are left out, and so are members outside the user's read permission when
        // a permission set is returned. A null set filters nothing. Status and both dates are
        // added under their column keys.
        Long modelId = getModelId();
        Long bizModelId = centralRelationService.getCentralRangeBizModelId(getCurrentCentralRangeId());
        Map<String, Long> centralRangeDimView = centralRelationService.getCentralRangeDimView(getCurrentCentralRangeId());
        Map<String, Object> rowDataMap = new HashMap<>(16);
        DynamicObject rowEntity = this.getModel().getEntryRowEntity(ENTRY_ENTITY, row);
        DataEntityPropertyCollection properties = rowEntity.getDataEntityType().getProperties();
        for(String dim: centralRangeDim){
            Set<Long> readPermMembIds = DimMembPermHelper.getReadPermMembIds(dim, modelId, bizModelId, centralRangeDimView.get(dim), true);

            String dimColKey = dimToControlKeyMap.get(dim);
            String propertyName = dimColKey + "_id";
            if(!properties.containsKey(propertyName)){
                continue;
            }else{
                Long value = rowEntity.getLong(propertyName);
                if(readPermMembIds!= null && !readPermMembIds.contains(value)){
                    continue;
                }
                rowDataMap.put(dim, value);
            }
        }

        rowDataMap.put(STATUS, rowEntity.get(STATUS));
        rowDataMap.put(ENABLE_DATE, rowEntity.get(ENABLE_DATE));
        rowDataMap.put(DISABLE_DATE, rowEntity.get(DISABLE_DATE));
        return rowDataMap;
    }

    /**
     * 填充新选中的第一个维成员
     * @param focusField
     * @param focusRelationRow
     * @param rowData
     * @param dimToControlKeyMap
     */
    private void fillFirstRow(String focusField, int focusRelationRow, ListSelectedRowCollection rowData, Map<String, String> dimToControlKeyMap) {
        // Writes the pick only when it resolves in the view named by the F7 row's "viewid". The
        // entity column gets no name text, Account writes key + "name", and user-defined columns
        // use the "userdefinename" key; modifier and time are stamped only when a member was
        // written.
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        Object firstRowPk = rowData.get(0).getPrimaryKeyValue();
        DynamicObject rowEntity = this.getModel().getEntryRowEntity(ENTRY_ENTITY, focusRelationRow);
        Map<String, Object> dataMap = rowData.get(0).getDataMap();
        Long viewId = IDUtils.toLong(dataMap.get("viewid"));

        // 成员不存在时不填充
        Member member = modelCacheHelper.getMember(dimToControlKeyMap.get(focusField), viewId, IDUtils.toLong(firstRowPk));
        if(member != null){
            rowEntity.set(focusField + "_id", firstRowPk);
            String dimNumber = dimToControlKeyMap.get(focusField);
            if(!"Entity".equals(dimNumber)){
                RangeEnum rangeEnum = member.isLeaf() ? RangeEnum.ONLY : RangeEnum.ALL;
                String dimNameRangeValue = member.getName() + "_" +rangeEnum.getName();
                if("Account".equals(dimNumber)){
                    rowEntity.set(focusField + "name", dimNameRangeValue);
                }else{
                    rowEntity.set(focusField.replace(USER_DEFINE, "userdefinename"), dimNameRangeValue);
                }
            }
            rowEntity.set(MODIFIER+"_id", UserUtils.getUserId());
            rowEntity.set(MODIFY_DATE, TimeServiceHelper.now());
        }
    }

    /**
     * 填充选中的非第一个维成员
     * @param focusField
     * @param focusRelationRow
     * @param rowData
     * @param dimToControlKeyMap
     */
    private void fillRemainRow(String focusField, int focusRelationRow, ListSelectedRowCollection rowData, Map<String, String> dimToControlKeyMap) {
        // Extra picks are inserted at focusRelationRow + 1, + 2 and so on, in selection order. For
        // each range dimension, the focused column takes the picked member and the others copy the
        // focused row's values; name columns are recomputed in the range's view for every
        // non-entity dimension.
        Long centralRangeId = getCurrentCentralRangeId();
        Set<String> centralRangeDim = centralRelationService.getCentralRangeDim(centralRangeId);
        Map<String, Object> rowDataMap = getCentralRelationRowData(focusRelationRow, dimToControlKeyMap, centralRangeDim);
        Map<String, Long> centralRangeDimView = centralRelationService.getCentralRangeDimView(centralRangeId);
        // One user id and one timestamp are shared by all inserted rows.
        Long userId = UserUtils.getUserId();
        Date now = TimeServiceHelper.now();
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        int insertRow = focusRelationRow + 1;
        for(ListSelectedRow data: rowData){
            this.getModel().insertEntryRow(ENTRY_ENTITY, insertRow);
            DynamicObject object = this.getModel().getEntryRowEntity(ENTRY_ENTITY, insertRow);

            for(String dim: centralRangeDim){
                String dimColKey = dimToControlKeyMap.get(dim);
                String propertyName = dimColKey + "_id";
                Long viewId = centralRangeDimView.get(dim);
                Long value = IDUtils.toLong(StringUtils.equals(dimColKey, focusField) ?
                        data.getPrimaryKeyValue() : rowDataMap.get(dim));
                object.set(propertyName, value);

                if(!"Entity".equals(dim)){
                    if("Account".equals(dim)){
                        String dimNameColKey = dimColKey+"name";
                        Member member = modelCacheHelper.getMember(dim, viewId, value);
                        if(member != null){
                            RangeEnum rangeEnum = member.isLeaf() ? RangeEnum.ONLY : RangeEnum.ALL;
                            object.set(dimNameColKey, member.getName() + "_" + rangeEnum.getName());
                        }
                    }else{
                        String dimNameColKey = dimColKey.replace(USER_DEFINE, "userdefinename");
                        Member member = modelCacheHelper.getMember(dim, viewId, value);
                        if(member != null){
                            RangeEnum rangeEnum = member.isLeaf() ? RangeEnum.ONLY : RangeEnum.ALL;
                            object.set(dimNameColKey, member.getName() + "_" + rangeEnum.getName());
                        }
                    }
                }
            }

            object.set(STATUS, rowDataMap.get(STATUS));
            object.set(ENABLE_DATE, rowDataMap.get(ENABLE_DATE));
            object.set(DISABLE_DATE, rowDataMap.get(DISABLE_DATE));
            object.set(MODIFIER + "_id", userId);
            object.set(MODIFY_DATE, now);

            insertRow += 1;
        }
    }

    /**
     * After the range form closes, rebuilds the tree and clicks the previously selected node again
     * when it is still in the new tree, otherwise the first child of the first range. The click
     * goes through treeNodeClick, so the dirty check still applies; afterwards the cache,
     * expansion, grid rows and display mode are refreshed.
     */
    private void addRangeBack() {
        TreeNode root = buildLeftTree();
        TreeView treeView = this.getControl(TREE_VIEW_AP);
        treeView.deleteAllNodes();
        treeView.addNode(root);

        String currentClickNodeId = getPageCache().get(CURRENT_NODE_ID);
        // 当前选择的归口范围  变更管理维度
        if (StringUtils.isNotEmpty(currentClickNodeId)) {
            TreeNode focusNode = root.getTreeNode(currentClickNodeId, 20);
            if (focusNode != null) {
                treeView.focusNode(focusNode);
                treeNodeClick(new TreeNodeEvent(this, focusNode.getParentid(), focusNode.getId()));
            } else {
                List<TreeNode> treeNodeChildren = root.getChildren();
                if (CollectionUtils.isNotEmpty(treeNodeChildren)) {
                    TreeNode node = treeNodeChildren.get(0);
                    List<TreeNode> children = node.getChildren();
                    if (CollectionUtils.isNotEmpty(children)) {
                        TreeNode childNode = children.get(0);
                        treeView.focusNode(childNode);
                        treeNodeClick(new TreeNodeEvent(this, childNode.getParentid(), childNode.getId()));
                    }
                }
            }

        } else {
            List<TreeNode> treeNodeChildren = root.getChildren();
            if (CollectionUtils.isNotEmpty(treeNodeChildren)) {
                TreeNode node = treeNodeChildren.get(0);
                List<TreeNode> children = node.getChildren();
                if (CollectionUtils.isNotEmpty(children)) {
                    TreeNode childNode = children.get(0);
                    treeView.focusNode(childNode);
                    treeNodeClick(new TreeNodeEvent(this, childNode.getParentid(), childNode.getId()));
                }
            }

        }

        // 更新左树缓存
        getPageCache().put(LEFT_TREE_CACHE, SerializationUtils.toJsonString(root));
        // 展开全部树
        for (TreeNode node : root.getChildren()) {
            treeView.expand(node.getId());
        }
        refreshCentralRelation();

        // 显示设置刷新一下
        showTypeChange(this.getModel().getValue("showtype"));
    }


    /**
     * Runs before itemClick for both toolbars: with unsaved edits, close and refresh are cancelled
     * in favour of a confirm; every item except close needs a model; grid-toolbar items and save
     * need a current scheme tab; and save is cancelled when validation fails, so
     * saveCentralRelation only runs on valid rows.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        Toolbar toolbar = (Toolbar) evt.getSource();

        // 若有数据变更 关闭/刷新 需要提示
        if (getDataChange()){
            if(BTN_CLOSE.equals(itemKey)){
                this.getView().showConfirm(ResManager.loadKDString("归口关系发生变化未保存，是否退出？", "CentralRelationSettingPlugin_29", "epm-eb-formplugin"),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener(CLOSE_PAGE_CONFIRM, this));
                evt.setCancel(true);
                return ;
            }else if(BTN_REFRESH.equals(itemKey)){
                this.getView().showConfirm(ResManager.loadKDString("归口关系发生变化未保存，是否刷新？", "CentralRelationSettingPlugin_30", "epm-eb-formplugin"),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener(REFRESH_PAGE_CONFIRM, this));
                evt.setCancel(true);
                return ;
            }
        }

        // 点击关闭按钮不校验模型
        if (IDUtils.isEmptyLong(getModelId()) && !BTN_CLOSE.equals(itemKey)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "CentralRelationSettingPlugin_1", "epm-eb-formplugin"));
            evt.setCancel(true);
            return;
        }
        // 表格工具栏校验 无归口关系方案
        if (IDUtils.isEmptyLong(getCurrentSchemeTabId()) && (TOOL_BAR.equals(toolbar.getKey()) || BTN_SAVE.equals(itemKey))) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一个归口关系方案。", "CentralRelationSettingPlugin_2", "epm-eb-formplugin"));
            evt.setCancel(true);
            return;
        }

        if (BTN_SAVE.equals(itemKey)) {
            // checkBeforeSaveCentralRel returns true on error, which is exactly the cancel flag.
            evt.setCancel(checkBeforeSaveCentralRel());
        }
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case ADD_RELATION:
                addCentralRelation();
                break;
            case DEL_RELATION:
                delCentralRelation();
                break;
            case ENABLE_RELATION:
                // 保存时判断权限
                enableCentralRelation(true);
                break;
            case DISABLE_RELATION:
                enableCentralRelation(false);
                break;
            case IMPORT_RELATION:
                importCentralRelation();
                break;

            case EXPORT_SEL_RELATION:
                exportCentralRelation(false);
                break;

            case EXPORT_ALL_RELATION:
                exportCentralRelation(true);
                break;
            case BATCH_SET_RELATION:
                batchSettingRelation();
                break;
            // Reached only without unsaved edits; with edits, beforeItemClick has already diverted
            // to the refresh confirm.
            case BTN_REFRESH:
                refreshLeftTree();
                // 显示设置刷新一下
                showTypeChange(this.getModel().getValue("showtype"));
                break;
            case BTN_QUERY_CENTRAL_ORG:
                queryCentralEntity();
                break;
            case BTN_SAVE:
                saveCentralRelation();
                break;
            case BTN_CLOSE:
                this.getView().close();
                break;
            default:
                break;
        }
    }

    /**
     * Requires a node id of two parts that does not end in "_1", and at least one stored relation
     * whose scheme matches both the range and the entity; only then does it open the query form
     * with those ids and the model.
     */
    private void queryCentralEntity() {
        String cacheTreeNodeId = getCurrentTreeNodeId();
        if (StringUtils.isEmpty(cacheTreeNodeId) || cacheTreeNodeId.endsWith("_1") || cacheTreeNodeId.split("_").length != 2) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择存在归口关系的归口范围查询。", "CentralRelationSettingPlugin_12", "epm-eb-formplugin"));
            return;
        }
        String[] split = cacheTreeNodeId.split("_");
        Long centralRangeId = IDUtils.toLong(split[0]);
        Long centralManageEntityId = IDUtils.toLong(split[1]);

        // 查询当前归口范围下管理实体是否有归口关系数据
        QFilter qFilter = new QFilter("scheme.centralrange", "=", centralRangeId)
                .and("scheme.entity", "=", centralManageEntityId);
        boolean exists = QueryServiceHelper.exists("eb_centralrelation", qFilter.toArray());
        if (!exists) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择存在归口关系的归口范围查询。", "CentralRelationSettingPlugin_12", "epm-eb-formplugin"));
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_centralentityquery");
        showParameter.setCustomParam("centralRangeId", centralRangeId);
        showParameter.setCustomParam("centralManageEntityId", centralManageEntityId);
        showParameter.setCustomParam("model", getModelId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }


    /**
     * 画面表格：刷新归口关系
     */
    protected void refreshCentralRelation() {
        // 清空标志
        setDataChange(false);

        // 当前tab
        Long schemeId = getCurrentSchemeTabId();
        // 维度成员 缓存
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();

        // tab刷新后 可能无数据
        boolean exists = centralRelationService.existRelScheme(schemeId);
        // The dirty flag is cleared even on early return; when the current tab has no stored
        // scheme, the method returns before touching the grid.
        if (!exists) {
            return;
        }
        // 清空表格
        this.getModel().deleteEntryData(ENTRY_ENTITY);
        List<CentralRelationRecord> record = centralRelationService.getCentralRelationRecord(schemeId, false);
        fillCentralRelationData(modelCacheHelper, record);
    }



    /**
     * 填充归口关系的行数据
     * @param centralRelationList
     */
    protected void fillCentralRelationData(IModelCacheHelper modelCacheHelper, List<CentralRelationRecord> centralRelationList) {
        // Appends one row per record in one batch. The entity id goes in directly; other
        // dimensions are looked up by member number in the record's view and written only when
        // both the member and a column mapping exist, together with the "member name_range name"
        // text; status becomes "1"/"0".
        if (CollectionUtils.isEmpty(centralRelationList)) {
            return;
        }
        Map<String, String> dimToControlKeyMap = getDimToControlKeyMap();

        this.getModel().beginInit();
        // Returns the indexes of the new rows, consumed in record order through i.
        int[] index = this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, centralRelationList.size());
        int i = 0;
        for (CentralRelationRecord relation : centralRelationList) {
            DynamicObject rowEntity = this.getModel().getEntryRowEntity(ENTRY_ENTITY, index[i]);
            rowEntity.set(DIM_ENTITY + "_id", relation.getEntityId());
            Map<String, MemberCondition> dimMemberInfo = relation.getCentralDimMemberInfo();
            if (dimMemberInfo != null && dimMemberInfo.size() > 0) {
                for (Map.Entry<String, MemberCondition> entry : dimMemberInfo.entrySet()) {
                    String dimNumber = entry.getKey();
                    MemberCondition condition = entry.getValue();
                    Member member = modelCacheHelper.getMember(dimNumber, IDUtils.toLong(condition.getViewId()), condition.getNumber());
                    String dimColKey = dimToControlKeyMap.get(dimNumber);
                    if(dimColKey != null && member != null){
                        rowEntity.set(dimColKey + "_id", member.getId());
                        String dimNameColKey = "Account".equals(dimNumber) ? (dimColKey+"name") : dimColKey.replace("userdefine", "userdefinename");
                        // 范围  若为叶子节点，只显示 “自身”；若非叶子节点，显示“自身及下级”
                        RangeEnum rangeEnum = member.isLeaf() ? RangeEnum.ONLY : RangeEnum.ALL;
                        rowEntity.set(dimNameColKey, member.getName() + "_" + rangeEnum.getName());
                    }
                }
            }
            rowEntity.set(STATUS, relation.isStatus() ? "1" : "0");
            rowEntity.set(ENABLE_DATE, relation.getEnableDate());
            rowEntity.set(DISABLE_DATE, relation.getDisableDate());
            rowEntity.set(MODIFIER + "_id", relation.getModifier());
            rowEntity.set(MODIFY_DATE, relation.getModifyDate());
            i++;
        }
        this.getModel().endInit();
        this.getView().updateView(ENTRY_ENTITY);
    }


    /**
     * 设置归集维度列的可见性，根据当前树节点的归集范围 设置列标题 并初始化可见性
     */
    protected void setCentralDimColVisible() {
        /*
         *  维度编码与列标识的双向映射
         */
        Map<String, String> dimToControlKeyMap = new HashMap<>(16);
        // 维度 缓存
        Set<String> centralRangeDim = centralRelationService.getCentralRangeDim(getCurrentCentralRangeId());
        // Rebuilds the column mapping for the current range: Entity and Account use dim_entity and
        // dim_account, and every other dimension takes the next user-defined slot in the set's
        // iteration order, with captions from the dimension name. Example: dims Entity, Account,
        // Product, Region iterated in that order give Product to dim_userdefine1 and Region to
        // dim_userdefine2.
        int i = 1;
        Set<String> visibleCols = new HashSet<>(16);
        String dimColKey, dimColNameKey;
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        for (String dimNumber : centralRangeDim) {
            if ("Entity".equals(dimNumber) || "Account".equals(dimNumber)) {
                dimColKey = PRE_DIM_FIELD + dimNumber.toLowerCase();
                dimColNameKey = dimColKey + "name";
            } else {
                dimColKey = PRE_DIM_FIELD + USER_DEFINE + i;
                dimColNameKey = PRE_DIM_FIELD + USER_DEFINE + "name" + i;
                // 动态设置维度列名称
                BasedataEdit dimCol = this.getControl(dimColKey);
                Dimension dimension = modelCacheHelper.getDimension(dimNumber);
                if(dimCol != null && dimension != null){
                    dimCol.setCaption(new LocaleString(dimension.getName()));
                }
                TextEdit dimNameCol = this.getControl(dimColNameKey);
                if(dimNameCol != null && dimension != null){
                    dimNameCol.setCaption(new LocaleString(ResManager.loadResFormat("%1名称","CentralRelationSettingPlugin_13", "epm-eb-formplugin",
                            new Object[]{dimension.getName()})));
                }
                i++;
            }
            // One map holds both directions, so lookups work by dimension number and by column
            // key.
            dimToControlKeyMap.put(dimNumber, dimColKey);
            dimToControlKeyMap.put(dimColKey, dimNumber);
            visibleCols.add(dimColKey);
            visibleCols.add(dimColNameKey);
        }
        // All columns are hidden first and only the mapped pairs shown again, so columns of the
        // previous range disappear.
        this.getView().setVisible(false, preDimCols.toArray(new String[0]));
        this.getView().setVisible(false, preDimNameCols.toArray(new String[0]));
        this.getView().setVisible(true, visibleCols.toArray(new String[0]));

        // 维度列key与名称的转换
        this.getPageCache().put(DIM_TO_CONTROL_KEY, SerializationUtils.serializeToBase64(dimToControlKeyMap));
    }

    /**
     * Empty before any node has been clicked; callers then find no column or dimension and skip.
     */
    private Map<String, String> getDimToControlKeyMap(){
        String cache = getPageCache().get(DIM_TO_CONTROL_KEY);
        if(cache != null){
            return SerializationUtils.deSerializeFromBase64(cache);
        }else{
            return new HashMap<>(0);
        }
    }

    /**
     * Returns true when saving must be blocked: a missing required field or reversed dates
     * (packCentralRelation shows its own tip and returns null), or overlapping member ranges. An
     * empty grid passes.
     */
    private boolean checkBeforeSaveCentralRel() {
        // 界面构造方案
        Long schemeId = getCurrentSchemeTabId();
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        List<CentralRelationRecord> records = packCentralRelation(schemeId, modelCacheHelper, true, null);
        if(records == null){
            return true;
        }

        return checkMemberRangeIntersect(records);
    }

    /**
     * 判断记录集合中是否存在 相同归口实体在生效期间内成员范围存在交集的数据
     * @param records
     * @return
     */
    private boolean checkMemberRangeIntersect(List<CentralRelationRecord> records){
        // Compares each record with every earlier one. Two records clash when they share the
        // entity, their periods overlap, and in each non-entity dimension the members are equal,
        // nested, or blank on either side; the first clash shows a tip naming both seq numbers and
        // returns true.
        if(CollectionUtils.isNotEmpty(records)){
            Set<String> centralRangeDim = centralRelationService.getCentralRangeDim(getCurrentCentralRangeId());
            if(centralRangeDim.size() < 1){
                // With no dimension at all the array size below would be negative.
                throw new KDBizException("centralRangeDim is error!");
            }
            // 维度信息, value:数组中存放的是除实体外其它维度的longNumber
            Map<Integer, String[]> rowDimMemberInfo = new HashMap<>(16);
            // 方案信息
            Map<Integer, CentralRelationRecord> rowCentralRelationInfo = new HashMap<>(16);

            IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
            for(CentralRelationRecord record: records){
                // One slot per range dimension except Entity, in the range's dimension order.
                String[] longNumbers = new String[centralRangeDim.size()-1];

                // 记录维度成员信息
                Map<String, MemberCondition> centralDimMemberInfo = record.getCentralDimMemberInfo();
                if(centralDimMemberInfo != null){
                    int i = 0;
                    for(String dim: centralRangeDim){
                        if("Entity".equals(dim)){
                            continue;
                        }
                        MemberCondition condition = centralDimMemberInfo.get(dim);
                        if(condition != null){
                            Member member = modelCacheHelper.getMember(dim, IDUtils.toLong(condition.getViewId()), condition.getNumber());
                            if(member != null){
                                longNumbers[i] = member.getLongNumber();
                            }
                        }
                        // i advances even when the member is missing, keeping slot positions
                        // aligned across records.
                        i ++;
                    }
                }

                // 当前记录的实体、生效期间
                Long centralEntityId = record.getEntityId();
                Date enableDate = record.getEnableDate();
                Date disableDate = record.getDisableDate();
                for(Map.Entry<Integer, String[]> entry: rowDimMemberInfo.entrySet()){
                    Integer rowSeq = entry.getKey();
                    CentralRelationRecord rowRelation = rowCentralRelationInfo.get(rowSeq);
                    // 归口实体不同
                    if(rowRelation == null || !IDUtils.equals(centralEntityId, rowRelation.getEntityId())){
                        continue;
                    }
                    // 归口实体相同，判断生效期间是否有交集
                    Date rowEnableDate = rowRelation.getEnableDate();
                    Date rowDisableDate = rowRelation.getDisableDate();
                    // 与已比较行的生效期间无交集 不需校验
                    if(enableDate != null && rowEnableDate != null && ((rowDisableDate != null && rowDisableDate.compareTo(enableDate) <= 0)
                            || (disableDate != null && rowEnableDate.compareTo(disableDate) > 0))){
                        continue;
                    }

                    // 归口实体相同、生效期间有交集，比较成员范围
                    // 首先假设存在交集，只要有一个维度的成员互不包含，则认为不存在交集
                    boolean isExistIntersect = true;
                    String[] memLongNumbers = entry.getValue();
                    for(int i = 0; i < memLongNumbers.length; i ++){
                        // One dimension with both members set, different, and neither long number
                        // prefixed by the other plus "!" makes the rows disjoint. Example: "A1"
                        // and "A1!A11" nest, so they don't separate the rows; "A1" and "A2" do.
                        if(StringUtils.isNotEmpty(memLongNumbers[i]) && StringUtils.isNotEmpty(longNumbers[i])
                                && !StringUtils.equals(memLongNumbers[i], longNumbers[i])
                                && !memLongNumbers[i].startsWith(longNumbers[i] + "!") && !longNumbers[i].startsWith(memLongNumbers[i] + "!")){
                            isExistIntersect = false;
                            break;
                        }
                    }
                    // 相同主体生效期间有交集且成员范围存在交集,给出提示
                    if(isExistIntersect){
                        this.getView().showTipNotification(ResManager.loadResFormat("归口关系第%1行和第%2行生效期间内成员范围存在交集，请修改。",
                                "CentralRelationSettingPlugin_14", "epm-eb-formplugin",
                                new Object[]{rowSeq, record.getSeq()}));
                        return true;
                    }
                }

                // 记录该行维度成员信息
                rowDimMemberInfo.put(record.getSeq(), longNumbers);
                rowCentralRelationInfo.put(record.getSeq(), record);
            }
        }
        return false;
    }


    /**
     * 保存当前方案下的归口关系
     */
    private void saveCentralRelation() {
        // 保存时判断权限 如无修改权限 提示没有权限。
        if (!checkHasModifyPerm()) {
            // Throws when the user lacks modify permission. Otherwise it stores the default scheme
            // if needed, packs rows without validation (both callers validate first), deletes
            // every stored relation of the scheme, saves the packed records, replaces the scheme's
            // member quotes under the model and the range's business model, and reloads the grid
            // from storage.
            throw new KDBizException(ResManager.loadKDString("暂无“归口关系设置”的“修改”操作权限。",
                    "CentralRelationSettingPlugin_34", "epm-eb-formplugin"));
        }
        Long modelId = getModelId();
        Long schemeId = getCurrentSchemeTabId();
        Long centralRangeId = getCurrentCentralRangeId();

        // 维度成员
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();

        // 保存默认归口关系方案
        saveDefaultRelScheme(schemeId);

        Long bizModelId = centralRelationService.getCentralRangeBizModelId(centralRangeId);
        // 界面构造方案
        List<CentralRelationRecord> records = packCentralRelation(schemeId, modelCacheHelper, false ,null);
        // 清除方案
        centralRelationService.delCentralRelation(Sets.newHashSet(schemeId));
        // 保存
        centralRelationService.saveCentralRelationRecord(records);

        // 更新引用数据
        centralRelationService.delCentralRelationRelationMemberQuote(Collections.singletonList(schemeId));
        centralRelationService.addCentralRelationRecordQuote(modelId, bizModelId, records);

        // 成功提示
        this.getView().showSuccessNotification((ResManager.loadKDString("保存成功。", "CentralRelationSettingPlugin_15", "epm-eb-formplugin")));
        // 写入日志
        writeLog("save",  new MultiLangEnumBridge("保存", "CentralRangePlugin_14", "epm-eb-formplugin"),
                new MultiLangEnumBridge("归口关系已保存。", "CentralRangePlugin_20", "epm-eb-formplugin"));

        // 刷新画面数据
        refreshCentralRelation();

        setDataChange(false);
    }


    /**
     * Turns grid rows into records for schemeId, optionally only rows whose zero-based index is in
     * selectRows. Start dates are set to 00:00:00 and end dates to 23:59:59. With needCheck, a
     * missing entity or start, or a start after the end, shows a tip and returns null. A record is
     * enabled only when both the row and the range are enabled.
     */
    private List<CentralRelationRecord> packCentralRelation(Long schemeId,
                                             IModelCacheHelper modelCacheHelper,
                                             boolean needCheck, Set<Integer> selectRows){
        List<CentralRelationRecord> records = new ArrayList<>(10);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        if (CollectionUtils.isNotEmpty(entryEntity)) {
            boolean centralRangeStatus = centralRelationService.getCentralRangeStatus(getCurrentCentralRangeId());
            //管理实体与维度视图
            Map<String, Long> centralRangeDimView = centralRelationService.getCentralRangeDimView(getCurrentCentralRangeId());
            Map<String, String> dimToControlKeyMap = getDimToControlKeyMap();
            RangeEnum range = RangeEnum.ALL;

            for (DynamicObject object : entryEntity) {
                int seq = object.getInt("seq");
                // seq is 1-based while grid indexes are 0-based. Example: selection {0, 2} keeps
                // rows with seq 1 and 3.
                if(selectRows != null && !selectRows.contains(seq-1)){
                    continue;
                }

                CentralRelationRecord record = new CentralRelationRecord();

                // 统一为启用时间的 0点 0分 0秒  失效时间的 23点 59分 59秒
                Date enableDate = object.getDate(ENABLE_DATE);
                Date disableDate = object.getDate(DISABLE_DATE);
                if(enableDate != null){
                    enableDate.setHours(0);
                    enableDate.setMinutes(0);
                    enableDate.setSeconds(0);
                }
                if(disableDate != null){
                    disableDate.setHours(23);
                    disableDate.setMinutes(59);
                    disableDate.setSeconds(59);
                }

                // 保存时  1.归口实体、启用日期需要填写  2.启用日期不能晚于失效日期
                if (needCheck) {
                    if (object.get(DIM_ENTITY) == null || enableDate == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("归口关系存在必录项未填。", "CentralRelationSettingPlugin_16", "epm-eb-formplugin"));
                        return null;
                    } else if (disableDate != null && enableDate.compareTo(disableDate) > 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("禁用时间应晚于启用时间，或不填。", "CentralRelationSettingPlugin_17", "epm-eb-formplugin"));
                        return null;
                    }
                }
                record.setSchemeId(schemeId);
                record.setEntityId(object.getLong("dim_entity_id"));

                // Non-entity dimensions come from the range's dimension-view map; only members
                // found in that view are added, all with RangeEnum.ALL.
                for(Map.Entry<String,Long> entry : centralRangeDimView.entrySet()){
                    String dimNumber = entry.getKey();
                    if("Entity".equals(dimNumber)){
                        continue;
                    }
                    Long viewId = entry.getValue();
                    String colKey = dimToControlKeyMap.get(dimNumber);

                    Member member = modelCacheHelper.getMember(dimNumber, centralRangeDimView.get(dimNumber),
                            Long.valueOf(object.getLong(colKey + "_id")));
                    if(member != null){
                        record.addCentralDimMemberInfo(viewId, member, range);
                    }
                }

                record.setStatus(centralRangeStatus && object.getBoolean(STATUS));
                record.setEnableDate(enableDate);
                record.setDisableDate(disableDate);
                record.setModifier(object.getLong(MODIFIER + "_id"));
                record.setModifyDate(object.getDate(MODIFY_DATE));
                record.setSeq(seq);
                records.add(record);
            }
        }
        return records;
    }




    /**
     * 新增
     */
    private void addCentralRelation() {
        // 新行携带选中的最后一行或表格最后一行的管理实体
        int[] rows = getSelCentralRelationRows();
        // Adds one row that carries over the entity of the last selected row, or of the last row
        // when nothing is selected, unless the user lacks read permission on that entity. The row
        // starts enabled only if the range is enabled, starts today, and is stamped with the user
        // and time.
        int rowCount = this.getModel().getEntryRowCount(ENTRY_ENTITY);
        Object entity = null;
        if (rows == null || rows.length == 0) {
            if (rowCount > 0) {
                entity = this.getModel().getValue(DIM_ENTITY, rowCount - 1);
            }
        } else {
            entity = this.getModel().getValue(DIM_ENTITY, rows[rows.length-1]);
        }
        Long centralRangeId = getCurrentCentralRangeId();
        Long bizModelId = centralRelationService.getCentralRangeBizModelId(centralRangeId);

        // 没有实体数据权限则设置实体为空
        Map<String, Long> centralRangeDimView = centralRelationService.getCentralRangeDimView(centralRangeId);
        Set<Long> readPermMembIds = DimMembPermHelper.getReadPermMembIds("Entity", getModelId(),
                bizModelId, centralRangeDimView.get("Entity"), true);
        if(entity instanceof DynamicObject && readPermMembIds != null && !readPermMembIds.contains(((DynamicObject) entity).getLong("id"))){
            entity = null;
        }

        boolean centralRangeStatus = centralRelationService.getCentralRangeStatus(centralRangeId);
        this.getModel().beginInit();
        int row = this.getModel().createNewEntryRow(ENTRY_ENTITY);
        DynamicObject rowEntity = this.getModel().getEntryRowEntity(ENTRY_ENTITY, row);
        // 若归口实体没有权限 则显示为空
        rowEntity.set(DIM_ENTITY, entity);
        rowEntity.set(STATUS, centralRangeStatus ? "1" : "0");
        rowEntity.set(ENABLE_DATE, TimeServiceHelper.now());
        rowEntity.set(MODIFIER + "_id", UserUtils.getUserId());
        rowEntity.set(MODIFY_DATE, TimeServiceHelper.now());
        this.getModel().endInit();
        this.getView().updateView(ENTRY_ENTITY);
        // 新增标识
        setDataChange(true);
    }


    /**
     * 删除归口关系  选中行
     */
    private void delCentralRelation() {
        // Removes the rows from the grid only; storage changes when the page is saved.
        int[] rows = getSelCentralRelationRows();
        if (rows == null || rows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的数据。", "CentralRelationSettingPlugin_18", "epm-eb-formplugin"));
        } else {
            this.getModel().deleteEntryRows(ENTRY_ENTITY, rows);
            this.getView().updateView(ENTRY_ENTITY);
            setDataChange(true);
        }
    }


    /**
     * 打开归口关系导入界面
     */
    private void importCentralRelation() {
        // Opens the generic import form with its configured plugins cleared and
        // CentralRelationImportPlugin added, passing the model, scheme and range; the records it
        // returns go to centralRelationImportCallBack.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("epm_import");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("model", getModelId());
        showParameter.setCustomParam("centralSchemeId", getCurrentSchemeTabId());
        showParameter.setCustomParam("centralRangeId", getCurrentCentralRangeId());
        showParameter.setCaption(ResManager.loadKDString("归口方案导入", "CentralRelationSettingPlugin_19", "epm-eb-formplugin"));
        FormConfig formConfig = FormMetadataCache.getFormConfig("epm_import");
        formConfig.getPlugins().clear();
        showParameter.setFormConfig(formConfig);
        showParameter.addCustPlugin("kd.epm.eb.formplugin.centralrelation.CentralRelationImportPlugin");
        CloseCallBack callBack = new CloseCallBack(this, CENTRAL_IMPORT_CALL_BACK);
        showParameter.setCloseCallBack(callBack);
        this.getView().showForm(showParameter);
    }


    /**
     * 导出到excel
     * isAll： true   全部导出   否则  选中的导出
     * @param isAll
     */
    private void exportCentralRelation(boolean isAll) {
        // "All" selects indexes 0 to rowCount - 1, otherwise the grid selection; either set is
        // matched against seq - 1 in packCentralRelation.
        Set<Integer> selectRows;
        if(isAll){
            int rowCount = this.getModel().getEntryRowCount(ENTRY_ENTITY);
            if(rowCount == 0){
                this.getView().showTipNotification(ResManager.loadKDString("暂无可导出的数据。", "CentralRelationSettingPlugin_20", "epm-eb-formplugin"));
                return;
            }
            selectRows = new HashSet<>(rowCount);
            for(int i = 0; i < rowCount; i ++){
                selectRows.add(i);
            }
        }else{
            int[] rows = getSelCentralRelationRows();
            if (rows == null || rows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择需要导出的数据。", "CentralRelationSettingPlugin_28", "epm-eb-formplugin"));
                return;
            }
            selectRows = Arrays.stream(rows).boxed().collect(Collectors.toSet());
        }
        exportCentralRelation(selectRows);
    }

    /**
     * Exports packed but unvalidated rows, so the grid's current content is exported even if
     * unsaved. A download failure is logged and rethrown as a business exception carrying the
     * cause text.
     */
    private void exportCentralRelation(Set<Integer> selectRows) {
        // 维度成员信息 缓存
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        // 归口范围的维度
        Set<String> centralRangeDim = centralRelationService.getCentralRangeDim(getCurrentCentralRangeId());
        // 维度视图信息
        Map<String, Long> centralRangeDimView = centralRelationService.getCentralRangeDimView(getCurrentCentralRangeId());

        List<CentralRelationRecord> records = packCentralRelation(getCurrentSchemeTabId(), modelCacheHelper, false ,selectRows);
        XSSFWorkbook exportDataExcelBook = exportUtils.getExportDataExcelBook(0, modelCacheHelper, centralRangeDim, records, centralRangeDimView);
        try {
            ExcelHelper.downloadExcel(exportDataExcelBook,
                    ResManager.loadKDString("归口关系", "CentralRelationSettingPlugin_21", "epm-eb-formplugin"), getView());
        } catch (IOException e) {
            log.error(e);
            // 弹出错误信息
            throw new KDBizException(ResManager.loadResFormat("下载Excel发生异常：%1。", "CentralRelationImportPlugin_2",
                    "epm-eb-formplugin", new Object[]{ThrowableHelper.toString(e)}));
        }
    }


    /**
     * 启用/禁用
     */
    private void enableCentralRelation(boolean enable) {
        // Enabling is refused while the range is disabled, disabling always proceeds. Only the
        // grid changes: the selected rows get the new status and stamps, are selected again after
        // the view update, and the dirty flag makes the change reach storage on save.
        int[] rows = getSelCentralRelationRows();
        if (rows == null || rows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要操作的数据。", "CentralRelationSettingPlugin_22", "epm-eb-formplugin"));
        } else {

            // 归口管理范围不启用，归口关系无法启用
            if (!centralRelationService.getCentralRangeStatus(getCurrentCentralRangeId()) && enable){
                this.getView().showTipNotification(ResManager.loadKDString("当前归口关系方案的归口管理范围已禁用，不允许启用归口关系。",
                        "CentralRelationSettingPlugin_23", "epm-eb-formplugin"));
                return;
            }

            String status = enable ? "1" : "0";
            Long userId = UserUtils.getUserId();
            Date now = TimeServiceHelper.now();
            this.getModel().beginInit();
            for (int row : rows) {
                DynamicObject rowEntity = this.getModel().getEntryRowEntity(ENTRY_ENTITY, row);
                rowEntity.set(STATUS, status);
                rowEntity.set(MODIFIER + "_id", userId);
                rowEntity.set(MODIFY_DATE, now);
            }
            this.getModel().endInit();
            this.getView().updateView(ENTRY_ENTITY);
            doSelCentralRelationRows(rows);
            this.getView().showSuccessNotification(enable ?
                    ResManager.loadKDString("启用成功。", "CentralRelationSettingPlugin_24", "epm-eb-formplugin") :
                    ResManager.loadKDString("禁用成功。", "CentralRelationSettingPlugin_25", "epm-eb-formplugin"));
            // 状态发生改变
            setDataChange(true);
        }
    }

    /**
     * Model F7 and dimension column F7 are handled separately; other fields keep the default
     * behaviour.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String f7Key = event.getProperty().getName();
        if ("model".equals(f7Key)) {
            modelBeforeF7(event);
        }
        else if(f7Key.startsWith(PRE_DIM_FIELD)){
            dimBeforeF7(event);
        }
    }

    /**
     * Replaces the default basedata F7 with the member F7: single select for Entity, multiple
     * select for other dimensions (extra picks become new rows in dimF7SelectCallBack), limited to
     * the range's business model and to its view when one is set. A column without a mapping keeps
     * the default F7.
     */
    private void dimBeforeF7(BeforeF7SelectEvent event){
        Long modelId = getModelId();
        Long centralRangeId = getCurrentCentralRangeId();
        Map<String, String> dimToControlKeyMap = getDimToControlKeyMap();
        String dimNumber = dimToControlKeyMap.get(event.getProperty().getName());
        if(dimNumber == null){
            return;
        }
        Long bizModelId = centralRelationService.getCentralRangeBizModelId(centralRangeId);
        Map<String, Long> centralRangeDimView = centralRelationService.getCentralRangeDimView(centralRangeId);
        Long viewId = centralRangeDimView.get(dimNumber);

        MemberF7Parameter f7Param;
        if("Entity".equals(dimNumber)){
            f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());
        }else{
            f7Param = NewF7Utils.multipleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());
        }
        // The root can be selected only for dimensions that SysDimensionEnum.include does not
        // match.
        f7Param.setCanSelectRoot(!SysDimensionEnum.include(dimNumber, true));
        f7Param.setBusModelId(bizModelId);

        // 传入视图
        if(IDUtils.isNotEmptyLong(viewId)){
            f7Param.setViewId(viewId);
        }
        NewF7Utils.openF7(event, f7Param, NewF7Utils.closeCallBack(this, DIM_F7_SELECT_CALL_BACK));
    }


    /**
     * Switching models is refused while edits are unsaved; otherwise the list is filtered by the
     * field's own filters plus the model filter from ModelUtil.
     */
    private void modelBeforeF7(BeforeF7SelectEvent e) {
        if (getDataChange()){
            this.getView().showTipNotification(ResManager.loadKDString("归口关系信息未保存，请先保存。", "CentralRelationSettingPlugin_26", "epm-eb-formplugin"));
            e.setCancel(true);
            return;
        }
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();

        // 追加体系过滤条件
        List<QFilter> qFilterList = ((BasedataEdit) this.getControl("model")).getQFilters();
        if (qFilterList == null) {
            qFilterList = new ArrayList<>();
        }
        qFilterList.addAll(ModelUtil.getModelFilter(this.getView()));
        showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
    }

    /**
     * Needs at least one selected row; the batch form returns the field and value to write through
     * BATCH_SETTING_CALLBACK.
     */
    private void batchSettingRelation() {
        int[] selectRows = getSelCentralRelationRows();
        if (selectRows == null || selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "CentralRelationSettingPlugin_27", "epm-eb-formplugin"));
            return;
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_centralrel_batchset");
        showParameter.setCustomParam("scheme", getCurrentSchemeTabId());
        showParameter.setCustomParam("model", getModelId());
        showParameter.setCustomParam("centralRangeId",  getCurrentCentralRangeId());
        showParameter.setCloseCallBack(new CloseCallBack(this, BATCH_SETTING_CALLBACK));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * Writes the returned value into the given field of every row selected when the callback runs,
     * stamping modifier and time. For non-entity dimension columns the name text is computed once
     * from the member and applied to all those rows; an unresolved member clears it.
     */
    private void batchSettingRelationCallBack(Object returnData){
        Map<String, Object> data = (Map<String, Object>) returnData;
        String curBatchEditField = (String) data.get("curBatchEditField");
        Object value = data.get("value");

        // 批量设置 更新最后修改人和最后修改时间
        Long userId = UserUtils.getUserId();
        Date now = TimeServiceHelper.now();

        Long centralRangeId = getCurrentCentralRangeId();
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();

        int[] selectRows = getSelCentralRelationRows();
        this.getModel().beginInit();
        for(int selectRow: selectRows){
            this.getModel().setValue(curBatchEditField, value, selectRow);
            this.getModel().setValue(MODIFIER + "_id", userId, selectRow);
            this.getModel().setValue(MODIFY_DATE, now, selectRow);
        }

        // 设置的是非实体的管理维度时，同步更新维度名称列
        Set<String> preDimColsSet = new HashSet<>(preDimCols);
        if (preDimColsSet.contains(curBatchEditField) && !DIM_ENTITY.equals(curBatchEditField)) {
            String dimNumber = getDimToControlKeyMap().get(curBatchEditField);
            // A dimension without a configured view falls back to view 0.
            Long viewId = centralRelationService.getCentralRangeDimView(centralRangeId).getOrDefault(dimNumber, 0L);

            String rangeNameValue = null;
            if(value instanceof DynamicObject){
                Long memberId = ((DynamicObject)value).getLong("id");
                Member member = modelCacheHelper.getMember(dimNumber, viewId, memberId);
                if(member!= null){
                    RangeEnum rangeEnum = member.isLeaf() ? RangeEnum.ONLY : RangeEnum.ALL;
                    rangeNameValue = member.getName() + "_" + rangeEnum.getName();
                }
            }

            String dimNameColKey = "Account".equals(dimNumber) ? (curBatchEditField+"name") : curBatchEditField.replace("userdefine", "userdefinename");
            for(int selectRow: selectRows){
                this.getModel().setValue(dimNameColKey, rangeNameValue, selectRow);
            }
        }

        this.getModel().endInit();

        this.getView().updateView(ENTRY_ENTITY);
        setDataChange(true);

        doSelCentralRelationRows(selectRows);
    }

    /**
     * Selects the given rows and puts the focus on the first one; expects at least one row.
     */
    private void doSelCentralRelationRows(int[] selectRows){
        EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
        entryGrid.selectRows(selectRows, selectRows[0]);
    }


    /**
     * 返回选中行数据
     *
     * @return 选中行
     */
    private int[] getSelCentralRelationRows() {
        // Zero-based indexes of the selected grid rows.
        EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
        int[] rows = entryGrid.getSelectRows();
        return rows;
    }

    private int getFocusRelationRow() {
        EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
        int row = entryGrid.getEntryState().getFocusRow();
        return row;
    }

    /**
     * Converts the cached tab key through IDUtils.toLong; an unstored default tab still yields its
     * generated id, so callers that need a stored scheme check existence separately.
     */
    private Long getCurrentSchemeTabId() {
        String cache = (String) getCache(CURRENT_TAB_ID, String.class);
        return IDUtils.toLong(cache);
    }

    /**
     * Clearing removes the key rather than storing "0", because getDataChange only tests presence.
     */
    private void setDataChange(boolean dataChange) {
        if (dataChange) {
            getPageCache().put(DATA_CHANGE, "1");
        } else {
            getPageCache().remove(DATA_CHANGE);
        }
    }

    private boolean getDataChange() {
        return getPageCache().get(DATA_CHANGE) != null;
    }

    /**
     * 获取当前体系id
     * 优先取页面缓存，其次取体系字段的值
     */
    @Override
    public Long getModelId() {
        // Cache first, then the field value, then 0; modelChange compares the field against this
        // value to detect a real change.
        String cache = getPageCache().get("model");
        if (StringUtils.isNotEmpty(cache)) {
            return IDUtils.toLong(cache);
        }
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        if (model != null) {
            return model.getLong("id");
        }
        return 0L;
    }

    /**
     * 切换tab页
     * 代码切换tab也会触发此函数，通过特殊标识区分
     *
     * @param evt
     */
    @Override
    public void tabSelected(TabSelectEvent evt) {
        // selecting is true for user clicks: it is the absence of SELECTING_SIGN, which buildTab
        // and the failed-save branch set before a programmatic selection; the sign is removed at
        // once so it covers a single event. A user click with unsaved edits waits for the confirm,
        // a programmatic selection while dirty does nothing more, and any selection with no
        // unsaved edits loads that tab.
        String tabKey = evt.getTabKey();
        boolean selecting = getPageCache().get(SELECTING_SIGN) == null;
        removeCache(SELECTING_SIGN);
        // 有未保存的数据变更时 提示是否保存
        if (getDataChange() && selecting) {
            putCache(TAB_ID_FOR_CONFIRM, tabKey);
            this.getView().showConfirm(ResManager.loadKDString("归口关系信息未保存，是否保存？", "CentralRelationSettingPlugin_9", "epm-eb-formplugin"),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener(TAB_SELECTED_CONFIRM, this));
            return;
        }
        if(!getDataChange()){
            doSelectTab(tabKey);
        }
    }

    /**
     * The tab id is cached before the reload because refreshCentralRelation reads the scheme from
     * CURRENT_TAB_ID.
     */
    protected void doSelectTab(String tabId) {
        getPageCache().put(CURRENT_TAB_ID, tabId);
        refreshCentralRelation();
    }

    /**
     * Users with root permission on the model pass at once; others pass when checkItemPermission
     * for this entity and permission item returns non-zero.
     */
    private boolean checkHasModifyPerm() {
        Long userId = getUserId();
        Long modelId = getModelId();
        if (!MemberPermHelper.ifUserHasRootPermByModel(userId, modelId)) {
            return checkItemPermission(userId, modelId, getBizAppId(), this.getView().getEntityId(), "4715a0df000000ac") != 0;
        }
        return true;
    }
}
