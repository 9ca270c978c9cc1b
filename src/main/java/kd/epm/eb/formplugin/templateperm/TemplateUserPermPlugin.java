/*
 * Lets a user grant users and user groups access to budget and apply templates within one model,
 * optionally narrowed to organization members or custom property values. When a model is chosen it
 * builds a template tree from the catalog and template tables. It caches that tree, plus a map
 * from node id to node JSON, in the page cache for search and expansion. Picks from the user and
 * organization dialogs are added to two entry grids. Any change to the template, user or
 * organization selection rebuilds the allocated-records grid from eb_templateuser_entity.
 * Allocating saves new records, skipping existing sign keys, and reverse allocation deletes the
 * selected records after confirmation. Most methods share the page-cache keys "model" and
 * "showWay".
 */
package kd.epm.eb.formplugin.templateperm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.templateperm.TemplatePermQueryUtil;
import kd.epm.eb.business.templateperm.TemplatePermUpgradeHelper;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.TextColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.constant.TempUserPermConstant;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.F7RangeTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.model.UserSelectModel;
import kd.epm.eb.common.pojo.BasedataPojo;
import kd.epm.eb.common.templateperm.EntityTypeEnum;
import kd.epm.eb.common.templateperm.ShowWayEnum;
import kd.epm.eb.common.templateperm.TemplateTypeEnum;
import kd.epm.eb.common.templateperm.TemplateUserVo;
import kd.epm.eb.common.templateperm.UserTypeEnum;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.UserSelectServiceHelperNew;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.ebBusiness.serviceHelper.MemberPermHelper;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.reportscheme.helper.TemplateUserPermHelper;
import kd.epm.eb.formplugin.templateperm.vo.SearchResult;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * One instance receives tree, grid, F7, search-box and button events. The grid and tree listeners
 * all end in buildAllocatedRecords, so the allocated grid always follows the current selections.
 */
public class TemplateUserPermPlugin extends AbstractFormPlugin implements ClickListener, BeforeF7SelectListener, AfterF7SelectListener, SearchEnterListener, RowClickEventListener, TreeNodeClickListener, TreeNodeCheckListener {

    /**
     * Logs JSON dumps of the queried template and allocation data, and the error when saving
     * allocations fails.
     */
    private static final Log log = LogFactory.getLog(TemplateUserPermPlugin.class);

    /**
     * Wires every control this plugin reacts to. The search box reacts only to Enter, and moving
     * through hits is done by the searchnext and searchbefore buttons through click.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView treeView = this.getControl("tree_template");
        treeView.addTreeNodeClickListener(this);
        treeView.addTreeNodeCheckListener(this);

        EntryGrid entryGrid = this.getControl("entity_user");
        entryGrid.addRowClickListener(this);

        EntryGrid entryGrid1 = this.getControl("entity_entity");
        entryGrid1.addRowClickListener(this);

        this.addF7SelectListener(this, "model");
        this.addAfterF7SelectListener(this, "model");

        this.addItemClickListeners("toolbarap");

        this.addClickListeners("btn_allocate_cancel", "btn_allocate", "btn_select_user", "btn_select_usergroup",
                "btn_remove_user", "btn_select_entity", "btn_remove_entity", "searchnext", "searchbefore");

        Search searchCtro = this.getControl("searchap");
        searchCtro.addEnterListener(this);
    }

    /**
     * Rebuilds the metadata of the entity_allocate grid from scratch. Any rows it held must be
     * refilled afterwards, which is why handleShowWayPropertyChange calls buildAllocatedRecords
     * right after this.
     */
    private void updateGridColumns() {
        List<BaseColumn> toShowCols = getToShowCols();
        EntryAp entryAp = getEntryAp(toShowCols);
        addCtrlTip(entryAp);
        ExecuteAnalyseUtil.getInstance().updateGridColumns(entryAp, this.getView(), "entity_allocate");
    }

    /**
     * Sets hover tips only on field controls whose key getCtrlTip knows. Controls that are not
     * FieldAp, and keys without tip text, are left as they are.
     */
    private void addCtrlTip(EntryAp entryAp) {
        if (entryAp == null) return;
        List<ControlAp<?>> items = entryAp.getItems();
        if (CollectionUtils.isEmpty(items)) return;
        for(ControlAp<?> controlAp : items) {
            String key = controlAp.getKey();
            Tips colTip = getCtrlTip(key);
            if (colTip == null) continue;
            if (controlAp instanceof FieldAp) {
                ((FieldAp) controlAp).setCtlTips(colTip);
            }
        }
    }

    /**
     * Only entity_exclude has tip text. Every other key returns null, and the caller skips it.
     */
    private Tips getCtrlTip(String controlKey) {
        LocaleString content = null;
        if ("entity_exclude".equals(controlKey))
            content = new LocaleString(ResManager.loadKDString("移除为'是'，表示对应的组织范围和模板记录无权。", "TemplateUserPermPlugin_29", "epm-eb-formplugin", new Object[0]));
        if (content == null) return null;
        Tips tips = new Tips();
        tips.setTriggerType("hover");
        tips.setType("text");
        tips.setContent(content);
        return tips;
    }

    /**
     * Builds the grid as 20 rows per page with selection checkboxes, which handleAllocateCancel
     * and confirmCallBack read through getSelectRows. It is locked in new, edit and view states,
     * so users cannot edit cells.
     */
    private EntryAp getEntryAp(List<BaseColumn> toShowCols) {
        EntryAp entryAp = new EntryAp();

        entryAp.setKey("entity_allocate");
        entryAp.setPageRow(20);
        entryAp.setSplitPage(true);
        entryAp.setShowSelChexkbox(true);
        entryAp.setLock("new,edit,view");

        ApplyTemplateUtils.addFieldAps(entryAp, null, toShowCols, true, null);
        return entryAp;
    }

    /**
     * The show way sets only the column order. Its own columns come first, then those of the other
     * show ways in enum order, and all of these are created visible. Example: with USER_SHOW the
     * order is USER_SHOW_COLS, TEMPLATE_SHOW_COLS, ENTITY_SHOW_COLS and then HIDE_COLS.
     */
    private List<BaseColumn> getToShowCols() {
        ShowWayEnum baseShowWayEnum = getShowWayEnum();
        List<BaseColumn> cols = new ArrayList<>(16);
        addShowWayRelateCols(cols, baseShowWayEnum);
        for (ShowWayEnum showWayEnum : ShowWayEnum.values()) {
            if (showWayEnum != baseShowWayEnum)
                addShowWayRelateCols(cols, showWayEnum);
        }
        // HIDE_COLS is passed as both keys and titles, and these columns are created with base
        // visibility off. buildAllocatedRecords still writes values into columns such as
        // allocate_id for later reads.
        addCols(cols, TempUserPermConstant.HIDE_COLS, TempUserPermConstant.HIDE_COLS, false);

        return cols;
    }

    /**
     * Returns TEMPLATE_SHOW when the cached code is empty or matches no enum value, so callers
     * always receive a non-null show way.
     */
    private ShowWayEnum getShowWayEnum() {
        String showWay = this.getCache("showWay", String.class);
        ShowWayEnum baseShowWayEnum;
        if (StringUtils.isEmpty(showWay)) {
            baseShowWayEnum = ShowWayEnum.TEMPLATE_SHOW;
        } else {
            baseShowWayEnum = ShowWayEnum.getShowWayEnumByCode(showWay);
            if (baseShowWayEnum == null)
                baseShowWayEnum = ShowWayEnum.TEMPLATE_SHOW;
        }
        return baseShowWayEnum;
    }

    /**
     * An unmatched show way leaves both lists null, and addCols returns at once on a null key
     * list, so nothing is added.
     */
    private void addShowWayRelateCols(List<BaseColumn> cols, ShowWayEnum showWay) {
        List<String> toAddCols = null;
        List<String> toAddCols_names = null;
        switch (showWay) {
            case TEMPLATE_SHOW:
                toAddCols = TempUserPermConstant.TEMPLATE_SHOW_COLS;
                toAddCols_names = TempUserPermConstant.TEMPLATE_SHOW_COLS_NAMES;
                break;
            case USER_SHOW:
                toAddCols = TempUserPermConstant.USER_SHOW_COLS;
                toAddCols_names = TempUserPermConstant.USER_SHOW_COLS_NAMES;
                break;
            case ENTITY_SHOW:
                toAddCols = TempUserPermConstant.ENTITY_SHOW_COLS;
                toAddCols_names = TempUserPermConstant.ENTITY_SHOW_COLS_NAMES;
                break;
            default:
                break;
        }
        addCols(cols, toAddCols, toAddCols_names, true);
    }

    /**
     * Keys and titles are read by the same index, so the names list must be at least as long as
     * the key list. Columns are display-only: they are not stored, not required and not enabled,
     * and buildAllocatedRecords fills them directly.
     */
    private void addCols(List<BaseColumn> cols, List<String> toAddCols, List<String> toAddCols_names, boolean enableView) {
        if (toAddCols == null) return;
        for (int i = 0; i < toAddCols.size(); i++) {
            String colNumber = toAddCols.get(i);
            String colName = toAddCols_names.get(i);
            TextColumn column = new TextColumn();
            column.setKey(colNumber);
            column.setTitle(colName);
            column.setIsmustinput(false);
            column.setIgnoreDB(true);
            column.setBaseVisible(enableView);
            column.setEnable(false);
            cols.add(column);
        }
    }

    /**
     * Only the model field is registered for this event. Choosing a model rebuilds the tree and
     * clears the user, organization and allocated grids.
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        String name = ((BasedataEdit)afterF7SelectEvent.getSource()).getFieldKey();
        if ("model".equals(name))
            handleModelPropertyChange();
    }

    /**
     * Returns false. Whether a model is present is checked instead in beforeClick and
     * beforeItemClick, which throw when getModelId gives an empty id.
     */
    @Override
    public boolean isCheckModel() {
        return false;
    }

    /**
     * Empty text only shows a prompt. The cached search result and hits are left untouched, so
     * searchNext keeps working on the previous search.
     */
    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        String text = searchEnterEvent.getText();
        if (StringUtils.isNotEmpty(text)) {
            searchTemplate(text);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请输入编码或名称后按回车键。", "TemplateUserPermPlugin_4", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * Shared by the user and organization grids. Their selected rows feed the query filters, so
     * any row click recomputes the allocated records.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        buildAllocatedRecords();
    }


    /**
     * btn_exit (case-insensitive) and btn_query skip the model check and also skip the base
     * handling. Any other item throws a business exception when no model id can be resolved, which
     * stops the click.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (!(StringUtils.equalsIgnoreCase(itemKey, "btn_exit") || StringUtils.equals(itemKey, "btn_query"))) {
            Long modelIdStr = getModelId();
            if (IDUtils.isEmptyLong(modelIdStr)) {
                throw new KDBizException(ResManager.loadKDString("请选择体系。", "TemplateUserPermPlugin_16", "epm-eb-formplugin", new Object[0]));
            }
            super.beforeItemClick(evt);
        }
    }

    /**
     * Only btn_query does anything here. Allocation runs from the btn_allocate button through
     * click.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("btn_allocate".equals(key)) {
        } else if ("btn_query".equals(key)) {
            showTemplateQueryForm();
        }
    }

    /**
     * Opens the eb_usertemplatereport report in a new main tab, passing the current model id as
     * the custom parameter "model", then writes a view operation log.
     */
    private void showTemplateQueryForm() {
        ReportShowParameter reportShowParameter = new ReportShowParameter();
        Map<String, Object> paramMap = new HashMap<>(16);
        paramMap.put("model", getModelId());
        reportShowParameter.setCaption(ResManager.loadKDString("模板权限查询", "TemplateUserPermPlugin_21", "epm-eb-formplugin", new Object[0]));
        reportShowParameter.setCustomParams(paramMap);
        reportShowParameter.setFormId("eb_usertemplatereport");
        reportShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(reportShowParameter);
        writeLog("view",new MultiLangEnumBridge("查询","TemplateUserPermPlugin_28","epm-eb-formplugin"),
                new MultiLangEnumBridge("模板权限查询","TemplateUserPermPlugin_21","epm-eb-formplugin"));
    }


    /**
     * Checking a node changes the tree's selected nodes, which getSelectedTemplate reads, so the
     * allocated grid is rebuilt.
     */
    @Override
    public void treeNodeCheck(TreeNodeCheckEvent treeNodeCheckEvent) {
        buildAllocatedRecords();
    }

    /**
     * Clicking a node can change the selection as well. searchNext also triggers this through
     * treeNodeClick to refresh the grid after moving to a hit.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        buildAllocatedRecords();
    }

    /**
     * Every registered button needs a model. getModelId may first resolve one from the user's
     * saved selection or permitted models, so this throws only when none can be found.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        Long modelIdStr = getModelId();
        if (IDUtils.isEmptyLong(modelIdStr)) {
            throw new KDBizException(ResManager.loadKDString("请选择体系。", "TemplateUserPermPlugin_16", "epm-eb-formplugin", new Object[0]));
        }
        super.beforeClick(evt);
    }


    /**
     * Dispatches by control key. Keys outside the switch, such as the search box, fall to default
     * and do nothing.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btn_allocate_cancel":
                handleAllocateCancel();
                break;
            case "btn_select_usergroup":
                handleSelectUserGroup();
                break;
            case "btn_select_user":
                handleSelectUser();
                break;
            case "btn_remove_user":
                handleRemoveUser();
                break;
            case "searchbefore":
                searchNext(-1);
                break;
            case "searchnext":
                searchNext(1);
                break;
            case "btn_select_entity":
                handleSelectEntity();
                break;
            case "btn_remove_entity":
                handleRemoveEntity();
                break;
            case "btn_allocate":
                // Any exception from allocation other than a save failure, such as a failed query,
                // is rethrown as a business exception carrying the full throwable text. Save
                // failures are caught inside handleAllocate.
                try {
                    handleAllocate();
                } catch (Exception exception) {
                    throw new KDBizException(ThrowableHelper.toString(exception));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Searches the cached full tree, not the rendered view. It returns silently when no tree is
     * cached, for example before a model has been chosen.
     */
    private void searchTemplate(String text) {
        TreeView treeView = this.getControl("tree_template");
        TreeNode root = this.getCache("treeCacheName", TreeNode.class);
        if (root == null) return;
        List<TreeNode> hitNode = new ArrayList<>(16);
        //获取包含text的节点
        root.getTreeNodeListByText(hitNode, text, 999);
        // 排除id为空的根节点
        TreeNode exceptNode = null;
        // The synthetic root from getAllNode has an empty id, so it is removed from the hits. Only
        // the first empty-id node found is removed.
        for (TreeNode treeNode : hitNode) {
            String id = treeNode.getId();
            if (StringUtils.isEmpty(id)) {
                exceptNode = treeNode;
                break;
            }
        }
        if (exceptNode != null)
            hitNode.remove(exceptNode);
        SearchResult result = null;
        //有满足条件的节点,选中第一个满足条件的节点，并更新缓存的SearchResult
        if (hitNode.size() > 0) {
            // Unchecks the nodes hit by the previous search, read back from the page cache as maps
            // keyed by "id", so checks from an older search do not pile up.
            List<Map<String, String>> hitNodesCache = this.getCache("hitNodes", ArrayList.class);
            if (CollectionUtils.isNotEmpty(hitNodesCache)) {
                for (Map<String, String> node : hitNodesCache) {
                    treeView.uncheckNode(node.get("id"));
                }
            }
            // SearchResult keeps the hit list and a position, and next(1) gives the first hit of
            // the new search.
            result = new SearchResult(hitNode);
            TreeNode next = result.next(1);
            List<TreeNode> children = next.getChildren();
            // Marks the node as a leaf when it has no children before checking it in the view.
            next.setLeaf(children == null || children.size() == 0);
            treeView.checkNode(next);
            Map<String, String> treeNodeMap = this.getCache("treeNodeMapCache", HashMap.class);
            // Without the node map, parents cannot be expanded. The method then returns here
            // without saving the new hit list or search result.
            if (treeNodeMap == null) return;
            expandSearchTreeNode(treeView, next, treeNodeMap);
            // Fires the node check event for the hit. That reaches treeNodeCheck, which rebuilds
            // the allocated grid for the new selection.
            treeView.treeNodeCheck(next.getParentid(), next.getId(), true);
            treeView.focusNode(next);
            this.putCache("hitNodes", hitNode);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("未找到相关节点，请重新输入名称后重新搜索。", "TemplateUserPermPlugin_5", "epm-eb-formplugin", new Object[0]));
        }
        // When nothing matched, the stored search result is cleared, and searchNext then prompts
        // the user to search first.
        if (result == null) {
            this.getPageCache().remove("search_result");
        }
        this.getPageCache().put("search_result", result == null ? (String) null : ObjectSerialUtil.toByteSerialized(result));
    }

    /**
     * Walks up the parent chain through the map of node id to node JSON, expanding the node and
     * each ancestor. It stops at a node whose parent id is empty, as top-level catalogs have.
     * Example: template T in catalog C1, which sits under root catalog R: expand T, load C1,
     * expand C1, recurse; expand C1, load R, expand R, recurse; R has no parent, so stop.
     */
    private void expandSearchTreeNode(TreeView treeView, TreeNode node, Map<String, String> treeNodeMap) {
        if (node == null || treeView == null || StringUtils.isEmpty(node.getParentid())) return;
        String parentId = node.getParentid();
        treeView.expand(node.getId());
        TreeNode parentNode = SerializationUtils.fromJsonString(treeNodeMap.get(parentId), TreeNode.class);
        treeView.expand(parentNode.getId());
        expandSearchTreeNode(treeView, parentNode, treeNodeMap);
    }


    /**
     * i is +1 for next and -1 for previous. The position lives in the serialized SearchResult, so
     * it is deserialized, moved and written back only after a successful move. At either end, next
     * returns null and only a tip is shown.
     */
    private void searchNext(int i) {
        IPageCache pageCache = this.getPageCache();
        String searchResultCache = pageCache.get("search_result");
        if (searchResultCache != null) {
            SearchResult result = (SearchResult) ObjectSerialUtil.deSerializedBytes(searchResultCache);
            TreeNode next = result.next(i);
            TreeView tree = getControl("tree_template");
            if (next == null) {
                if (i > 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("选中的是最后一行内容。", "TemplateUserPermPlugin_6", "epm-eb-formplugin", new Object[0]));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("选中的是第一行内容。", "TemplateUserPermPlugin_7", "epm-eb-formplugin", new Object[0]));
                }
            } else {
                //取消选中之前的节点
                TreeNode pre = result.pre(i);
                if (pre != null) {
                    String id = pre.getId();
                    tree.uncheckNode(id);
                }
                List<TreeNode> children = next.getChildren();
                next.setLeaf(children == null || children.size() == 0);
                tree.checkNode(next);
                Map<String, String> treeNodeMap = this.getCache("treeNodeMapCache", HashMap.class);
                if (treeNodeMap == null) return;
                expandSearchTreeNode(tree, next, treeNodeMap);
                // Uses a node click rather than a check event. That triggers treeNodeClick, which
                // rebuilds the allocated grid.
                tree.treeNodeClick(next.getParentid(), next.getId());
                tree.focusNode(next);
                pageCache.put("search_result", ObjectSerialUtil.toByteSerialized(result));
            }

        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请搜索需要的内容。", "TemplateUserPermPlugin_8", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * Removes rows from the grid only and deletes no stored allocation. When rows remain, the
     * first row is selected and clicked, which already triggers a rebuild through entryRowClick,
     * and then the grid is rebuilt once more.
     */
    private void handleRemoveUser() {
        EntryGrid userEntity = this.getControl("entity_user");
        int[] selectedRows = userEntity.getSelectRows();
        if (selectedRows == null || selectedRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要移除的用户组或用户记录。",
                    "TemplateUserPermPlugin_3", "epm-eb-formplugin", new Object[0]));
            return;
        }
        this.getModel().deleteEntryRows("entity_user", selectedRows);
        this.getView().updateView("entity_user");
        int currentUserCount = this.getModel().getEntryRowCount("entity_user");
        if (currentUserCount > 0) {
            userEntity.selectRows(0);
            userEntity.entryRowClick(0);
        }
        buildAllocatedRecords();
    }

    /**
     * Return data is null when a dialog closes without a choice, and such closes are ignored.
     * addBaseUser and addBaseUserGroup come from showUserOrGroupForm, and select_entity comes from
     * handleSelectEntity.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionKey = closedCallBackEvent.getActionId();
        Object backData = closedCallBackEvent.getReturnData();
        if (backData == null) return;
        switch (actionKey) {
            case "addBaseUser":
            case "addBaseUserGroup":
                handleUserClosedCallBack(actionKey, backData);
                buildAllocatedRecords();
                break;

            case "select_entity":
                handleEntityClosedCallBack(backData);
                buildAllocatedRecords();
                break;
            default:
                break;
        }

    }

    /**
     * Skips members already in the grid by comparing "entityId_viewGroupId" signs. Returned rows
     * carry a view id, which is mapped to its view group first. Example: a grid row holds entity
     * 100 in view group 7, giving "100_7". A returned row with mid 100, whose view maps to group
     * 7, is dropped from selectedRows in place.
     */
    private void handleEntityClosedCallBack(Object backData) {
        DynamicObjectCollection selectedRows = (DynamicObjectCollection) backData;
        DynamicObjectCollection entity = this.getModel().getEntryEntity("entity_entity");
        Set<String> selectEntitySigns = new HashSet<>(16);
        // Both flags start from the existing rows, so columns already shown for old property or
        // exclude rows stay visible after new rows are added.
        boolean containProperty = false;
        boolean containExclude = false;
        for (DynamicObject object : entity) {
            String type = object.getString("entitytype");
            Long entityId = object.getLong("selectentity_id");
            Long viewGroupId = object.getLong("viewgroup_id");
            selectEntitySigns.add(String.format("%d_%d", entityId, viewGroupId));
            if (EntityTypeEnum.DEFINED_PROPERTY.getCode().equals(type))
                containProperty = true;
            if (object.getBoolean("isexclude"))
                containExclude = true;
        }
        Long modelId = getModelId();
        Map<Long, Long> viewGroupIdOfView = TemplatePermQueryUtil.getViewToViewGroupMap(modelId);
        boolean remove = selectedRows.removeIf(e -> selectEntitySigns.contains(String.format("%d_%d", e.getLong("mid"), viewGroupIdOfView.get(e.getLong("viewid")))));
        if (remove) {
            this.getView().showTipNotification(ResManager.loadKDString("已自动跳过已选择的组织", "TemplateUserPermPlugin_30", "epm-eb-formplugin", new Object[0]));
            // If every returned row was a duplicate, nothing is added and the current selection
            // stays as it is.
            if (selectedRows.isEmpty())
                return;
        }

        EntryGrid entryGrid = this.getControl("entity_entity");
        // Takes the selection and row count before adding rows, so that setDefaultSelectRows can
        // select the new rows at indexes counts to counts+n-1 while keeping the earlier selection.
        int[] selectRows = entryGrid.getSelectRows();
        int counts = entity.size();
        fillOrgEntryEntity(selectedRows, containProperty, containExclude, viewGroupIdOfView);
        setDefaultSelectRows(selectedRows.size(), counts, "entity_entity", selectRows);
    }

    /**
     * Batch-loads number and name objects by id from the entity member tree, custom property
     * values, views and view groups. It then fills one new entity_entity row for each returned
     * row. Every member id is looked up in both the entity and property maps, and the row type
     * decides which one is used.
     */
    private void fillOrgEntryEntity(DynamicObjectCollection dynamicObjects, boolean containProperty, boolean containExclude, Map<Long, Long> viewGroupIdOfView) {
        Set<Long> entityIds = new HashSet<>(16);
        Set<Long> viewIds = new HashSet<>(16);
        Set<Long> viewGroupIds = new HashSet<>(16);
        dynamicObjects.forEach(e -> {
            entityIds.add(e.getLong("mid"));
            viewIds.add(e.getLong("viewid"));
            viewGroupIds.add(viewGroupIdOfView.get(e.getLong("viewid")));
        });
        Map<Object, DynamicObject> entityMap = BusinessDataServiceHelper.loadFromCache(SysDimensionEnum.Entity.getMemberTreemodel(), "id,number,name", new QFilter("id", "in", entityIds).toArray());
        Map<Object, DynamicObject> propertyMap = BusinessDataServiceHelper.loadFromCache("eb_custompropertyvalue", "id,number,name", new QFilter("id", "in", entityIds).toArray());
        Map<Object, DynamicObject> viewMap = BusinessDataServiceHelper.loadFromCache("eb_dimensionview", "id,number,name", new QFilter("id", "in", viewIds).toArray());
        Map<Object, DynamicObject> viewGroupMap = BusinessDataServiceHelper.loadFromCache("eb_dimensionview_group", "id,number,name", new QFilter("id", "in", viewGroupIds).toArray());

        this.getModel().getDataEntity(true);
        this.getModel().beginInit();
        // Creates all rows in one call. The returned index array matches the list order, so
        // index[i] is the row for dynamicObjects[i].
        int[] index = this.getModel().batchCreateNewEntryRow("entity_entity", dynamicObjects.size());
        for (int i = 0; i < dynamicObjects.size(); i++) {
            DynamicObject selectedRow = (DynamicObject) dynamicObjects.get(i);
            DynamicObject rowEntity = this.getModel().getEntryRowEntity("entity_entity", index[i]);
            EntityTypeEnum type = getType(selectedRow);
            Long mid = selectedRow.getLong("mid");
            Long viewId = selectedRow.getLong("viewid");
            Long viewGroupId = viewGroupIdOfView.get(viewId);
            // A property-type row takes its base data from eb_custompropertyvalue, and any other
            // row takes it from the entity member tree. An id missing from that map sets a null
            // reference, which checkEntityExist later reports.
            Object entity = EntityTypeEnum.DEFINED_PROPERTY == type ? propertyMap.get(mid) : entityMap.get(mid);
            if (EntityTypeEnum.DEFINED_PROPERTY == type)
                containProperty = true;
            if (selectedRow.getBoolean("exclude"))
                containExclude = true;
            rowEntity.set("entitytype", type.getCode());
            rowEntity.set("selectentity", entity);
            rowEntity.set("selectentityrange", selectedRow.getString("scope"));
            rowEntity.set("isexclude", selectedRow.getString("exclude"));
            rowEntity.set("view", viewMap.get(viewId));
            rowEntity.set("viewgroup", viewGroupMap.get(viewGroupId));
        }
        this.getModel().endInit();
        this.getView().updateView("entity_entity");
        // Shows the type column only when some row is a property, and the exclude column only when
        // some row is excluded.
        this.getView().setVisible(containProperty, new String[]{"entitytype"});
        this.getView().setVisible(containExclude, new String[]{"isexclude"});
    }

    /**
     * Any type other than the Property index, including null, counts as an organization entity.
     */
    private EntityTypeEnum getType(DynamicObject selectedRow) {
        String type = selectedRow.getString("type");
        if (RangeF7PropertyCataEnum.Property.getIndex().equals(type))
            return EntityTypeEnum.DEFINED_PROPERTY;
        return EntityTypeEnum.ENTITY;
    }

    /**
     * Builds the allocation query from the selected templates, users and organizations. With
     * nothing selected anywhere, it returns an empty list without querying. Each dimension that
     * has a selection adds an AND condition, and a dimension with no selection does not restrict
     * the result.
     */
    private List<TemplateUserVo> queryTemplateUserList() {
        List<Map<String, Object>> selectedTemplate = getSelectedTemplate();
        List<DynamicObject> selectedUser = getSelectedUser();
        List<DynamicObject> selectedEntity = getSelectedEntity();
        List<Long> templateIds = new ArrayList<>(16);
        List<Long> userIds = new ArrayList<>(16);
        Map<Long, Set<Long>> viewGroupEntityIdsMap = new HashMap<>(16);

        if (CollectionUtils.isEmpty(selectedTemplate) && CollectionUtils.isEmpty(selectedUser) && CollectionUtils.isEmpty(selectedEntity)) {
            return new ArrayList<>(16);
        }
        for (Map<String, Object> stringObjectMap : selectedTemplate) {
            templateIds.add(Convert.toLong(stringObjectMap.get("id")));
        }
        for (DynamicObject dynamicObject : selectedUser) {
            userIds.add(dynamicObject.getLong("selectuser_id"));
        }
        for (DynamicObject dynamicObject : selectedEntity) {
            long entityId = dynamicObject.getLong("selectentity_id");
            long viewGroupId = dynamicObject.getLong("viewgroup_id");
            Set<Long> entityIds = viewGroupEntityIdsMap.computeIfAbsent(viewGroupId, e -> new HashSet<>(16));
            entityIds.add(entityId);
        }
        QFilter filter = new QFilter("modelid", "=", getModelId());
        if (CollectionUtils.isNotEmpty(templateIds)) {
            // A template id matches either column, because records store budget templates in
            // templateid and apply templates in applytemplate, as set by buildEntryRecord.
            filter.and(new QFilter("templateid", "in", templateIds)
                    .or("applytemplate", "in", templateIds));
        }
        if (CollectionUtils.isNotEmpty(userIds)) {
            filter.and("userid", "in", userIds);
        }
        // Filters by the union of all selected entity ids and the union of view groups, which also
        // matches cross pairs. Example: selecting (entity 1, group A) and (entity 2, group B) also
        // matches entity 2 in group A. buildTemplateUserVoListFromDB drops such rows by checking
        // each entity against its own view group's set.
        if (viewGroupEntityIdsMap.size() > 0) {

            Set<Long> entityIds = new HashSet<>(16);
            viewGroupEntityIdsMap.values().forEach(entityIds::addAll);
            filter.and("entityid", "in", entityIds)
                    .and("viewgroup", "in", viewGroupEntityIdsMap.keySet());
        }
        return buildTemplateUserVoListFromDB(filter, viewGroupEntityIdsMap);
    }

    /**
     * Turns each queried record into a TemplateUserVo, then batch-loads names and numbers for
     * users, user groups, entities, properties and view groups. A second pass fills those names
     * and discards records whose references no longer resolve. Template names come from
     * getTemplate, which reads both template tables of the current model.
     */
    private List<TemplateUserVo> buildTemplateUserVoListFromDB(QFilter filter, Map<Long, Set<Long>> viewGroupEntityIdsMap) {
        List<TemplateUserVo> templateUserVos = new ArrayList<>(16);
        if (filter == null) return templateUserVos;
        Map<Long, DynamicObject> templates = getTemplate();
        log.info("allTemplateDataFormDB" + SerializationUtils.toJsonString(templates));
        Set<Long> userIds = new HashSet<>(16);
        Set<Long> userGrpIds = new HashSet<>(16);
        Set<Long> entityIds = new HashSet<>(16);
        Set<Long> definedProperties = new HashSet<>(16);
        Set<Long> viewGroupIds = new HashSet<>(16);

        DynamicObjectCollection query = QueryServiceHelper.query("eb_templateuser_entity",
                "id, templateid, userid, usertype, modelid, applytemplate, templatetype, entityid, entity_range, entity_exclude, entitytype, viewgroup",
                filter.toArray());

        for (DynamicObject object : query) {
            TemplateUserVo templateUserVo = new TemplateUserVo();
            templateUserVo.setId(object.getLong("id"));
            String templateType = object.getString("templatetype");
            // An unknown template type code leaves the VO's template id and type unset.
            // buildAllocatedRecords later calls getTemplateType().getDesc() on each kept VO.
            TemplateTypeEnum templateTypeEnum = TemplateTypeEnum.getTemplateTypeEnumByCode(templateType);
            if (templateTypeEnum != null) {
                if (TemplateTypeEnum.APPLY == templateTypeEnum) {
                    templateUserVo.setTemplateId(object.getLong("applytemplate"));
                } else {
                    templateUserVo.setTemplateId(object.getLong("templateid"));
                }
                templateUserVo.setTemplateType(templateTypeEnum);
                DynamicObject templateInfo = templates.get(templateUserVo.getTemplateId());
                if (templateInfo != null) {
                    templateUserVo.setTemplateName(templateInfo.getString("name"));
                    templateUserVo.setTemplateNumber(templateInfo.getString("number"));
                }
            }

            String userType = object.getString("usertype");
            long userId = object.getLong("userid");
            // User ids and group ids are collected apart because they are resolved through
            // different lookups. A usertype matching neither code leaves the user type unset.
            if (UserTypeEnum.USER.getCode().equals(userType)) {
                userIds.add(userId);
                templateUserVo.setUserType(UserTypeEnum.USER);
            } else if (UserTypeEnum.USERGROUP.getCode().equals(userType)) {
                userGrpIds.add(userId);
                templateUserVo.setUserType(UserTypeEnum.USERGROUP);
            }
            templateUserVo.setUserId(userId);

            long entityId = object.getLong("entityid");
            // An entityid of 0 marks a record with no organization limit, which
            // buildTemplateUserEntity writes as 0. Range, exclude and type are read only for
            // non-zero ids, and entity_range must then hold an integer string.
            if (entityId != 0) {
                String entityType = object.getString("entitytype");
                EntityTypeEnum entityTypeEnum = EntityTypeEnum.getEnumByCode(entityType);
                if (EntityTypeEnum.ENTITY == entityTypeEnum) {
                    entityIds.add(entityId);
                } else if (EntityTypeEnum.DEFINED_PROPERTY == entityTypeEnum) {
                    definedProperties.add(entityId);
                }
                templateUserVo.setEntityRange(RangeEnum.getRangeByVal(Integer.parseInt(object.getString("entity_range"))));
                if (entityTypeEnum != null) {
                    templateUserVo.setEntityType(entityTypeEnum);
                }
                templateUserVo.setEntityExclude(object.getBoolean("entity_exclude"));
            }
            templateUserVo.setEntityId(entityId);

            // Collected even when 0. A 0 group id is skipped in the second pass, so such records
            // keep no view-group name.
            Long viewGroupId = object.getLong("viewgroup");
            viewGroupIds.add(viewGroupId);
            templateUserVo.setViewGroupId(viewGroupId);

            templateUserVos.add(templateUserVo);
        }
        Map<Long, BasedataPojo> userInfos = new HashMap<>(16);
        Map<Object, DynamicObject> userGroupInfos = new HashMap<>(16);

        if (userIds.size() != 0) {
            Map<Object, DynamicObject> userInfoByID = TemplatePermQueryUtil.getUsrObjById(new ArrayList<>(userIds));
            for (Map.Entry<Object, DynamicObject> userInfo : userInfoByID.entrySet()) {
                Object id = userInfo.getKey();
                Long pkId = ConvertUtils.toLong(id);
                DynamicObject userDetail = userInfo.getValue();
                userInfos.put(pkId, new BasedataPojo(pkId, userDetail.getString("name"), userDetail.getString("number")));
            }
        }

        if (userGrpIds.size() != 0) {
            userGroupInfos.putAll(TemplatePermQueryUtil.getUsrGrpObjById(new ArrayList<>(userGrpIds)));
        }

        Map<Long, BasedataPojo> entityInfos = new HashMap<>(16);
        Map<Long, BasedataPojo> definedMap = new HashMap<>(16);
        Map<Long, BasedataPojo> viewGroupMap = new HashMap<>(16);
        if (entityIds.size() != 0) {
            QFilter qFilter = new QFilter("id", "in", entityIds);
            DynamicObjectCollection entities = QueryServiceHelper.query(SysDimensionEnum.Entity.getMemberTreemodel(), "id, name, number", new QFilter[]{qFilter});
            for (DynamicObject entity : entities) {
                long id = entity.getLong("id");
                entityInfos.put(id, new BasedataPojo(id, entity.getString("name"), entity.getString("number")));
            }
        }

        if (definedProperties.size() != 0) {
            QFilter qFilter = new QFilter("id", "in", definedProperties);
            DynamicObjectCollection entities = QueryServiceHelper.query(EntityTypeEnum.DEFINED_PROPERTY.getCode(), "id, name, number", new QFilter[]{qFilter});
            for (DynamicObject entity : entities) {
                long id = entity.getLong("id");
                definedMap.put(id, new BasedataPojo(id, entity.getString("name"), entity.getString("number")));
            }
        }
        if (viewGroupIds.size() != 0) {
            QFilter qFilter = new QFilter("id", "in", viewGroupIds);
            DynamicObjectCollection entities = QueryServiceHelper.query("eb_dimensionview_group", "id, name, number", new QFilter[]{qFilter});
            for (DynamicObject entity : entities) {
                long id = entity.getLong("id");
                viewGroupMap.put(id, new BasedataPojo(id, entity.getString("name"), entity.getString("number")));
            }
        }
        // Resolution rules applied to each VO. The user id is tried as a user first and then as a
        // user group; if neither is found, the record is dropped. Records without an entity stop
        // here and are kept. A missing entity or view group marks the record for removal, and a
        // record can be marked more than once.
        List<TemplateUserVo> toRemoveTemplateVos = new ArrayList<>(16);
        for (TemplateUserVo templateUserVo : templateUserVos) {
            Long userId = templateUserVo.getUserId();
            BasedataPojo userInfo = userInfos.get(userId);
            if (userInfo == null) {
                DynamicObject usrGrpUser = userGroupInfos.get(userId);
                if (usrGrpUser == null) {
                    toRemoveTemplateVos.add(templateUserVo);
                    continue;
                } else {
                    templateUserVo.setUserName(usrGrpUser.getString("name"));
                    templateUserVo.setUserNumber(usrGrpUser.getString("number"));
                }
            } else {
                templateUserVo.setUserName(userInfo.getName());
                templateUserVo.setUserNumber(userInfo.getNumber());
            }
            Long entityId = templateUserVo.getEntityId();
            // Records with no organization keep empty entity and view-group fields and skip the
            // checks below.
            if (entityId == 0) continue;
            BasedataPojo entityInfo = entityInfos.get(entityId);
            if (entityInfo == null) {
                entityInfo = definedMap.get(entityId);
            }
            if (entityInfo != null) {
                templateUserVo.setEntityName(entityInfo.getName());
                templateUserVo.setEntityNumber(entityInfo.getNumber());
            } else {
                toRemoveTemplateVos.add(templateUserVo);
            }
            Long viewGroupId = templateUserVo.getViewGroupId();
            if (viewGroupId == 0) continue;
            BasedataPojo viewGroupInfo = viewGroupMap.get(viewGroupId);
            if (viewGroupInfo != null) {
                templateUserVo.setViewGroupName(viewGroupInfo.getName());
                templateUserVo.setViewGroupNumber(viewGroupInfo.getNumber());
            } else {
                toRemoveTemplateVos.add(templateUserVo);
            }
            // Applies the per-group check that the combined filter could not. When the user chose
            // entities in this view group but not this entity, the record is removed.
            if (viewGroupEntityIdsMap.get(viewGroupId) != null && !viewGroupEntityIdsMap.get(viewGroupId).contains(entityId)) {
                toRemoveTemplateVos.add(templateUserVo);
            }
        }
        templateUserVos.removeAll(toRemoveTemplateVos);

        return templateUserVos;
    }

    /**
     * Appends one entity_user row for each picked id after the existing rows. The usertype comes
     * from the action key: addBaseUserGroup means group and anything else means user. Example:
     * with 3 existing rows and 2 picks, rows 3 and 4 are filled and selected along with the
     * earlier selection.
     */
    private void handleUserClosedCallBack(String actionKey, Object backData) {
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) backData;
        List<Object> selectIds = new ArrayList<>(16);
        selectedRows.forEach(row -> selectIds.add(row.getPrimaryKeyValue()));
        IDataModel dataModel = this.getModel();
        String userType = UserTypeEnum.USER.getCode();
        if ("addBaseUserGroup".equals(actionKey)) {
            userType = UserTypeEnum.USERGROUP.getCode();
        }
        int counts = dataModel.getEntryRowCount("entity_user");
        dataModel.batchCreateNewEntryRow("entity_user", selectIds.size());
        for (int i = counts; i < (counts + selectIds.size()); i++) {
            this.getModel().setValue("usertype", userType, i);
            this.getModel().setValue("selectuser", selectIds.get(i - counts), i);
        }
        EntryGrid entryGrid = this.getControl("entity_user");
        setDefaultSelectRows(selectIds.size(), counts, "entity_user", entryGrid.getSelectRows());
    }


    /**
     * Merges the new row indexes with the previous selection, sorts them, and sets the focus on
     * the smallest. Example: size 2, counts 3 and an earlier selection of [0] give [0, 3, 4] with
     * focus on row 0. Earlier indexes are all below counts, so the merge has no duplicates.
     */
    private void setDefaultSelectRows(int size, int counts, String entryKey, int[] selectRows) {

        List<Integer> toSelects = new ArrayList<>(10);
        for (int i = 0; i < size; i++) {
            toSelects.add(counts + i);
        }
        for (int selectRow : selectRows) {
            toSelects.add(selectRow);
        }
        toSelects.sort(Comparator.comparingInt(Integer::intValue));

        int[] rowIndex = toSelects.stream().mapToInt(Integer::intValue).toArray();
        if (rowIndex.length > 0) {
            EntryGrid entryGrid = (EntryGrid) this.getControl(entryKey);
            entryGrid.selectRows(rowIndex, rowIndex[0]);
        }

    }

    private void handleSelectUser() {
        showUserOrGroupForm(UserTypeEnum.USER.getCode(), "addBaseUser");
    }

    private void handleSelectUserGroup() {
        showUserOrGroupForm(UserTypeEnum.USERGROUP.getCode(), "addBaseUserGroup");
    }

    /**
     * entityType, a UserTypeEnum code, is passed as the list form's entity id. The multi-select
     * list hides ids excluded by addUserAndGroupFilter and shows only records with status C and
     * enable 1.
     */
    private void showUserOrGroupForm(String entityType, String callBackKey) {
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(entityType, true);
        addUserAndGroupFilter(entityType, listShowParameter);

        List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
        qFilters.add(new QFilter("status", "=", "C"));
        qFilters.add(new QFilter("enable", "=", "1"));
        // 关闭回调
        listShowParameter.setCloseCallBack(new CloseCallBack(this, callBackKey));
        //打开表单
        this.getView().showForm(listShowParameter);
    }

    /**
     * Opens the multi-select member F8 for the Entity dimension. It returns full DynamicObject
     * rows, allows custom properties, the exclude flag and a view choice, and opens on the
     * dimension's first view if it has one. handleEntityClosedCallBack reads the returned mid,
     * viewid, type, scope and exclude fields.
     */
    private void handleSelectEntity() {
        Long modelId = getModelId();
        MemberF7Parameter f8Param = NewF7Utils.multipleF8(modelId, NewF7Utils.getDimension(modelId, SysDimensionEnum.Entity.getNumber()), DynamicObject.class.getName());
        // 组织范围设置为包括包含属性
        f8Param.setShowCustomProperty(true);
        f8Param.setReturnAllData(true);
        f8Param.setShowExclude(true);
        f8Param.setEnableView(true);
        f8Param.setRangeType(F7RangeTypeEnum.CUSTOMIZE);
        f8Param.setLoadDefaultBusModel(false);

        List<Long> entityViewIds = this.getIModelCacheHelper().getDimension(SysDimensionEnum.Entity.getNumber()).getViewList();
        if (entityViewIds.size() > 0) {
            f8Param.setViewId(entityViewIds.get(0));
        }
        // Limits the range choices to these seven values, with ONLY as the default. The chosen
        // range is stored as selectentityrange and saved as entity_range.
        f8Param.setCusRange(Arrays.asList(
                RangeEnum.ONLY.getIndStr(),
                RangeEnum.DIRECTSUB_EXCLUDE.getIndStr(),
                RangeEnum.DIRECTSUB.getIndStr(),
                RangeEnum.ALL_EXCLUDE.getIndStr(),
                RangeEnum.ALL.getIndStr(),
                RangeEnum.ALL_DETAIL.getIndStr(),
                RangeEnum.ALL_NOTDETAIL.getIndStr()
        ));
        f8Param.setDefRangeValue(RangeEnum.ONLY);
        NewF7Utils.openF8(this.getView(), f8Param, new CloseCallBack(this, "select_entity"));
    }

    /**
     * Changes only the grid and leaves stored allocations alone. The visibility of the type and
     * exclude columns is worked out again from the remaining rows, since removed rows may have
     * been the only ones needing them.
     */
    private void handleRemoveEntity() {
        EntryGrid entityEntry = this.getControl("entity_entity");
        int[] selectedRows = entityEntry.getSelectRows();
        if (selectedRows == null || selectedRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要移除的组织记录。",
                    "TemplateUserPermPlugin_22", "epm-eb-formplugin", new Object[0]));
            return;
        }
        this.getModel().deleteEntryRows("entity_entity", selectedRows);
        DynamicObjectCollection entity = this.getModel().getEntryEntity("entity_entity");
        boolean containProperty = false;
        boolean containExclude = false;
        for (DynamicObject dynamicObject : entity) {
            String entityType = dynamicObject.getString("entitytype");
            if (EntityTypeEnum.DEFINED_PROPERTY.getCode().equals(entityType))
                containProperty = true;
            if (dynamicObject.getBoolean("isexclude"))
                containExclude = true;
        }
        this.getView().setVisible(containProperty, new String[]{"entitytype"});
        this.getView().setVisible(containExclude, new String[]{"isexclude"});

        buildAllocatedRecords();
    }


    /**
     * Builds the list of ids to hide. These are the users or groups of the same type already in
     * the grid, skipping a row whose entry id equals the current user id, plus the admin users or
     * groups that TemplateUserPermHelper returns for the model. No filter is added when the list
     * is empty.
     */
    private void addUserAndGroupFilter(String userType, ListShowParameter listShowParameter) {
        DynamicObjectCollection us = this.getModel().getEntryEntity("entity_user");
        List<Long> selectedIds = new ArrayList<>(16);

        long currentUserId = this.getUserId();
        if (us != null && !us.isEmpty()) {
            us.forEach(u -> {
                if (StringUtils.equals(userType, u.getString("usertype"))) {
                    if (currentUserId != u.getLong("id")) {
                        selectedIds.add(u.getLong("selectuser_id"));
                    }
                }
            });
        }

        selectedIds.addAll(TemplateUserPermHelper.getAdminUserOrGroups(userType, getModelId()));

        List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
        if (!selectedIds.isEmpty()) {
            qFilters.add(new QFilter("id", "not in", selectedIds));
        }
    }


    /**
     * Validates in order: a template is chosen, those templates still exist, a user is chosen,
     * those users still exist, and any chosen organizations still exist. Organizations are
     * optional. Each failed check shows a tip and returns without saving.
     */
    private void handleAllocate() {
        List<Map<String, Object>> selectTemplateNodes = getSelectedTemplate();
        if (CollectionUtils.isEmpty(selectTemplateNodes)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要分配的模板。",
                    "TemplateUserPermPlugin_9", "epm-eb-formplugin", new Object[0]));
            return;
        }
        if (checkTemplateExist(selectTemplateNodes))
            return;
        List<DynamicObject> selectUsers = getSelectedUser();
        if (CollectionUtils.isEmpty(selectUsers)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要分配的用户组或用户。",
                    "TemplateUserPermPlugin_10", "epm-eb-formplugin", new Object[0]));
            return;
        }
        if (checkUserExist(selectUsers))
            return;
        List<DynamicObject> selectedEntities = getSelectedEntity();
        if (checkEntityExist(selectedEntities)) return;
        List<DynamicObject> dynamicObjects = new ArrayList<>(16);
        boolean existSame = buildTemplateUserEntity(dynamicObjects, selectTemplateNodes, selectUsers, selectedEntities);
        // existSame means at least one combination already had a stored sign key. If every
        // combination was a duplicate, nothing is saved; otherwise the new ones are saved after a
        // tip about the skipped ones.
        if (existSame) {
            if (dynamicObjects.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("数据没有变化，无需保存。",
                        "TemplateUserPermPlugin_11", "epm-eb-formplugin", new Object[0]));
                return;
            } else this.getView().showTipNotification(ResManager.loadKDString("重复的模板、用户、组织组合不会添加到已分配列表。",
                    "TemplateUserPermPlugin_23", "epm-eb-formplugin", new Object[0]));
        }
        Set<String> userNumbers = new HashSet<>(16);
        for (DynamicObject selectUser : selectUsers) {
            DynamicObject dynamicObject = selectUser.getDynamicObject("selectuser");
            if (dynamicObject != null) {
                userNumbers.add(dynamicObject.getString("number"));
            }
        }
        Long modelId = this.getModelId();

        // The model cache helper supplies the model number for the operation log message.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        try {
            SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
            this.getView().showSuccessNotification(ResManager.loadKDString("分配成功。",
                    "TemplateUserPermPlugin_13", "epm-eb-formplugin", new Object[0]));
            this.writeLog(null, "allocation"
                    , new MultiLangEnumBridge("分配", "TemplateUserPermPlugin_24", "epm-eb-formplugin"),
                    new MultiLangEnumBridge("对用户/用户组“%1$s”分配体系“%2$s”的模板权限记录", "TemplateUserPermPlugin_25", "epm-eb-formplugin"),
                    new String[]{String.join("、", userNumbers), modelCacheHelper.getModelobj().getNumber()});
        } catch (Throwable throwable) {
            // A save failure is logged and shown as a tip and is not rethrown. The grid is rebuilt
            // either way, so it shows what was actually stored.
            log.error(throwable);
            this.getView().showTipNotification(ResManager.loadKDString("分配失败。",
                    "TemplateUserPermPlugin_12", "epm-eb-formplugin", new Object[0]));
        }
        buildAllocatedRecords();
    }

    /**
     * Organizations are optional, so an empty list passes. Returns true at the first row whose
     * member reference is null and names that row by its seq.
     */
    private boolean checkEntityExist(List<DynamicObject> selectedEntities) {
        if (CollectionUtils.isEmpty(selectedEntities))
            return false;
        for (DynamicObject selectedEntity : selectedEntities) {
            if (selectedEntity.getDynamicObject("selectentity") == null) {
                this.getView().showTipNotification(
                        ResManager.loadResFormat("选择的第%1行组织成员或属性不存在，可能已经被删除，请重新选择。",
                                "UserTemplatePermListDataPlugin_3", "epm-eb-formplugin", new Object[]{selectedEntity.getInt("seq")}));
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true at the first user row whose user or group reference is null and names that row
     * by its seq. handleAllocate has already rejected an empty list.
     */
    private boolean checkUserExist(List<DynamicObject> selectedEntities) {
        if (CollectionUtils.isEmpty(selectedEntities))
            return false;
        for (DynamicObject selectedEntity : selectedEntities) {
            if (selectedEntity.getDynamicObject("selectuser") == null) {
                this.getView().showTipNotification(
                        ResManager.loadResFormat("选择的第%1行用户或用户组不存在，可能已经被删除，请重新选择。",
                                "UserTemplatePermListDataPlugin_4", "epm-eb-formplugin", new Object[]{selectedEntity.getInt("seq")}));
                return true;
            }
        }
        return false;
    }

    /**
     * Looks up the selected ids in both the budget and apply template tables. Any selected node
     * whose id is not in the combined set of ids found triggers a tip naming the node text, and
     * the method returns true.
     */
    private boolean checkTemplateExist(List<Map<String, Object>> selectTemplateNodes) {
        if (CollectionUtils.isEmpty(selectTemplateNodes))
            return false;
        Set<Long> ids = selectTemplateNodes
                .stream()
                .map(e -> IDUtils.toLong(e.get("id")))
                .collect(Collectors.toSet());
        Set<String> existTemplateIds = new HashSet<>(16);
        DynamicObjectCollection query = QueryServiceHelper.query("eb_templateentity", "id", new QFilter("id", "in", ids).toArray());
        if (CollectionUtils.isNotEmpty(query)) {
            query.forEach(e -> existTemplateIds.add(e.getString("id")));
        }
        DynamicObjectCollection query1 = QueryServiceHelper.query("eb_applytemplate", "id", new QFilter("id", "in", ids).toArray());
        if (CollectionUtils.isNotEmpty(query1)) {
            query1.forEach(e -> existTemplateIds.add(e.getString("id")));
        }
        for (Map<String, Object> node : selectTemplateNodes) {
            if (!existTemplateIds.contains(node.get("id"))) {
                this.getView().showTipNotification(
                        ResManager.loadResFormat("模板“%1”不存在，可能已经被删除，请重新选择。",
                                "UserTemplatePermListDataPlugin_2", "epm-eb-formplugin", new Object[]{node.get("text")}));
                return true;
            }
        }
        return false;
    }

    /**
     * The single refresh point for the allocated grid. It always clears the grid first and then
     * refills it from the current selections. With no matching records, it also hides the type and
     * exclude columns and stops.
     */
    private void buildAllocatedRecords() {
        this.getModel().deleteEntryData("entity_allocate");
        List<TemplateUserVo> templateUserFormDB = queryTemplateUserList();
        log.info("allocateTemplateDataFormDB" + SerializationUtils.toJsonString(templateUserFormDB));
        if (templateUserFormDB.size() == 0) {
            this.getView().setVisible(false, new String[]{"entity_type", "entity_exclude"});
            return;
        }

        // Records are keyed by the show-way key and ordered with sortTemplateRecordKeys. The grid
        // is therefore grouped by template, user or organization, depending on the cached show
        // way.
        Map<String, TemplateUserVo> templateUserVoMap = collectTemplateUserRecordKey(templateUserFormDB);

        this.getModel().getDataEntity(true);
        this.getModel().beginInit();
        int[] rows = this.getModel().batchCreateNewEntryRow("entity_allocate", templateUserFormDB.size());

        boolean containProperty = false;
        boolean containExclude = false;
        List<String> sortedKeys = sortTemplateRecordKeys(templateUserVoMap.keySet());
        // Excluded records show this localized "yes" text, and all others leave the cell null.
        String excludeText = ResManager.loadKDString("是", "UserTemplatePermListDataPlugin_1", "epm-eb-formplugin", new Object[0]);
        for (int i = 0; i < sortedKeys.size(); i++) {
            String sortedKey = sortedKeys.get(i);
            TemplateUserVo templateUserVo = templateUserVoMap.get(sortedKey);
            int row = rows[i];
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entity_allocate", row);
            entryRowEntity.set("temp_type", templateUserVo.getTemplateType().getDesc());
            entryRowEntity.set("temp_number", templateUserVo.getTemplateNumber());
            entryRowEntity.set("temp_name", templateUserVo.getTemplateName());
            entryRowEntity.set("user_name", templateUserVo.getUserName());
            entryRowEntity.set("entity", templateUserVo.getEntityName());
            RangeEnum entityRange = templateUserVo.getEntityRange();
            if (entityRange != null) {
                entryRowEntity.set("entity_range", entityRange.getName());
            }

            entryRowEntity.set("entity_exclude", templateUserVo.isEntityExclude() ? excludeText : null);
            if (templateUserVo.isEntityExclude())
                containExclude = true;
            EntityTypeEnum entityType = templateUserVo.getEntityType();
            if (entityType != null) {
                entryRowEntity.set("entity_type", entityType.getDesc());
                if (EntityTypeEnum.DEFINED_PROPERTY == entityType) {
                    containProperty = true;
                }
            }
            entryRowEntity.set("entity_viewgroup", templateUserVo.getViewGroupName());
            // Stores the record id in a hidden column. confirmCallBack reads it to delete the
            // stored record when rows are reverse-allocated.
            entryRowEntity.set("allocate_id", templateUserVo.getId());
        }
        this.getModel().endInit();
        this.getView().setVisible(containProperty, new String[]{"entity_type"});
        this.getView().setVisible(containExclude, new String[]{"entity_exclude"});
        this.getModel().updateCache();
        this.getView().updateView("entity_allocate");
        EntryGrid entryGrid = (EntryGrid) this.getControl("entity_allocate");
        // The refreshed list can be shorter than before, so a view on page 2 or later is reset to
        // page 1.
        Integer index = entryGrid.getEntryState().getCurrentPageIndex();
        if (index > 1) {
            entryGrid.setPageIndex(1);
        }

    }

    /**
     * Compares keys character by character, with '!' ordered before every other character, so that
     * ordering stays field by field. Example: "A!x" sorts before "A x!" although a space sorts
     * before '!' in plain string order. When one key is a prefix of the other, the comparator
     * returns 0, and the stable sort keeps the keySet order for those keys.
     */
    private List<String> sortTemplateRecordKeys(Set<String> recordKeys) {
        List<String> toSortKeys = new ArrayList<>(recordKeys);
        toSortKeys.sort((key1, key2) -> {
            char[] chars1 = key1.toCharArray();
            char[] chars2 = key2.toCharArray();
            int i = 0;
            while (i < chars1.length && i < chars2.length) {
                if (chars1[i] == chars2[i]) {
                    i++;
                    continue;
                }
                if (chars1[i] == '!') {
                    return -1;
                } else if (chars2[i] == '!') {
                    return 1;
                } else if (chars1[i] < chars2[i]) {
                    return -1;
                } else {
                    return 1;
                }

            }
            return 0;
        });
        return toSortKeys;
    }

    /**
     * One VO per show-way key; when keys collide, the later VO replaces the earlier one.
     */
    private Map<String, TemplateUserVo> collectTemplateUserRecordKey(List<TemplateUserVo> templateUserFormDB) {
        Map<String, TemplateUserVo> templatePermRecordMap = new HashMap<>(16);
        ShowWayEnum showWayEnum = getShowWayEnum();
        if (showWayEnum == null) showWayEnum = ShowWayEnum.TEMPLATE_SHOW;
        for (TemplateUserVo templateUserVo : templateUserFormDB) {
            String keyByShowWay = getKeyByShowWay(templateUserVo, showWayEnum);
            if (templatePermRecordMap.containsKey(keyByShowWay)) {
                templatePermRecordMap.put(keyByShowWay, templateUserVo);
            }
            templatePermRecordMap.put(keyByShowWay, templateUserVo);
        }
        return templatePermRecordMap;
    }

    /**
     * The field order sets how rows are grouped and sorted. ENTITY_SHOW starts with view group and
     * entity, USER_SHOW with the user, and TEMPLATE_SHOW with the template. Entity-versus-property
     * and user-versus-group become "0" or "1", so entities and users sort first. Example for
     * TEMPLATE_SHOW: template T01, group G1, entity E1 and user U1 give "T01!G1!E1!U1!", then the
     * template type code, then "!0!0".
     */
    private String getKeyByShowWay(TemplateUserVo templateUserVo, ShowWayEnum showWayEnum) {
        List<String> recordKeys = new ArrayList<>(16);
        switch (showWayEnum) {
            case ENTITY_SHOW:
                addToKey(recordKeys, templateUserVo.getViewGroupNumber());
                addToKey(recordKeys, templateUserVo.getEntityNumber());
                addToKey(recordKeys, templateUserVo.getTemplateNumber());
                addToKey(recordKeys, templateUserVo.getUserNumber());
                addToKey(recordKeys, EntityTypeEnum.ENTITY == templateUserVo.getEntityType() ? "0" : "1");
                addToKey(recordKeys, templateUserVo.getTemplateType().getCode());
                addToKey(recordKeys, UserTypeEnum.USER == templateUserVo.getUserType() ? "0" : "1");
                break;
            case USER_SHOW:
                addToKey(recordKeys, templateUserVo.getUserNumber());
                addToKey(recordKeys, templateUserVo.getTemplateNumber());
                addToKey(recordKeys, templateUserVo.getViewGroupNumber());
                addToKey(recordKeys, templateUserVo.getEntityNumber());
                addToKey(recordKeys, UserTypeEnum.USER == templateUserVo.getUserType() ? "0" : "1");
                addToKey(recordKeys, templateUserVo.getTemplateType().getCode());
                addToKey(recordKeys, EntityTypeEnum.ENTITY == templateUserVo.getEntityType() ? "0" : "1");
                break;
            case TEMPLATE_SHOW:
                addToKey(recordKeys, templateUserVo.getTemplateNumber());
                addToKey(recordKeys, templateUserVo.getViewGroupNumber());
                addToKey(recordKeys, templateUserVo.getEntityNumber());
                addToKey(recordKeys, templateUserVo.getUserNumber());
                addToKey(recordKeys, templateUserVo.getTemplateType().getCode());
                addToKey(recordKeys, EntityTypeEnum.ENTITY == templateUserVo.getEntityType() ? "0" : "1");
                addToKey(recordKeys, UserTypeEnum.USER == templateUserVo.getUserType() ? "0" : "1");
            default:
                break;
        }
        return String.join("!", recordKeys);
    }

    /**
     * A null or empty number becomes "", so every field keeps its place. A record with no
     * organization gives adjacent separators such as "T01!!!U1".
     */
    private void addToKey(List<String> recordKeys, String number) {
        if (StringUtils.isNotEmpty(number)) {
            recordKeys.add(number);
        } else {
            recordKeys.add("");
        }
    }

    /**
     * Clears only the rendered tree. The tree and node map in the page cache are left in place.
     */
    private void clearTreeNodes() {
        TreeView treeView = (TreeView) this.getControl("tree_template");
        treeView.deleteAllNodes();
    }

    private void unSelectUserList() {
        this.getModel().deleteEntryData("entity_user");
    }

    private void unSelectEntityList() {
        this.getModel().deleteEntryData("entity_entity");
    }

    /**
     * Returns only the checked rows of entity_user, not all of its rows, and an empty list when
     * none are checked.
     */
    private List<DynamicObject> getSelectedUser() {
        List<DynamicObject> selectUser = new ArrayList<>(16);
        EntryGrid entryGrid = (EntryGrid) this.getControl("entity_user");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows != null && selectRows.length != 0) {
            for (int selectRow : selectRows) {
                DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entity_user", selectRow);
                selectUser.add(entryRowEntity);
            }
            return selectUser;
        }

        return selectUser;
    }

    /**
     * Same as getSelectedUser for entity_entity, except that rows the model returns as null are
     * skipped.
     */
    private List<DynamicObject> getSelectedEntity() {
        List<DynamicObject> selectEntity = new ArrayList<>(16);
        EntryGrid entryGrid = (EntryGrid) this.getControl("entity_entity");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows != null && selectRows.length != 0) {
            for (int selectRow : selectRows) {
                DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entity_entity", selectRow);
                if (entryRowEntity != null)
                    selectEntity.add(entryRowEntity);
            }
            return selectEntity;
        } else {
            return selectEntity;
        }
    }

    /**
     * Reads the checked nodes from the tree state and keeps only template leaves. As a side effect
     * it caches their ids under selecttemplate_key.
     */
    private List<Map<String, Object>> getSelectedTemplate() {
        List<Map<String, Object>> selectTemplate = new ArrayList<>(16);
        List<String> selectTemplateIds = new ArrayList<>(16);
        TreeView treeView = (TreeView) this.getControl("tree_template");
        List<Map<String, Object>> selectedNodes = treeView.getTreeState().getSelectedNodes();
        if (CollectionUtils.isEmpty(selectedNodes))
            return selectTemplate;
        for (Map<String, Object> selectedNode : selectedNodes) {
            Object isParent = selectedNode.get("isParent");
            Object leaf = selectedNode.get("leaf");
            Object parentId = selectedNode.get("parentid");
            // Since && binds tighter than ||, a node is skipped when it has neither isParent nor
            // leaf, or when its parent id is null or empty. The synthetic root has an empty parent
            // id, so it is always skipped.
            if (isParent == null && leaf == null || parentId == null || StringUtils.isEmpty(parentId.toString()))
                continue;
            // isParent decides when present; otherwise the node is a folder unless leaf is true.
            // Catalog nodes are folders and are not returned.
            boolean isFolder = isParent == null ? !Convert.toBool(leaf) : Convert.toBool(isParent);
            if (!isFolder) {
                selectTemplate.add(selectedNode);
                selectTemplateIds.add(selectedNode.get("id").toString());
            }
        }
        this.putCache("selecttemplate_key", selectTemplateIds);
        return selectTemplate;
    }

    /**
     * Loads every stored sign key of the model once. It then builds the cross product of templates
     * and users, times either the chosen organizations or a single no-organization entry. Each
     * combination whose sign key already exists is skipped and sets the returned flag; the new
     * records are added to templateUserEntityList.
     */
    private boolean buildTemplateUserEntity(List<DynamicObject> templateUserEntityList, List<Map<String, Object>> selectTemplateNodes,
                                            List<DynamicObject> selectUsers, List<DynamicObject> selectedEntities) {
        boolean existSame = false;
        Long modelId = getModelId();
        QFilter filter = new QFilter("modelid", "=", modelId);
        DynamicObjectCollection signKeyCollections = QueryServiceHelper.query("eb_templateuser_entity", "sign_key", filter.toArray());
        Set<String> signKeys = signKeyCollections.stream().map(e -> e.getString("sign_key")).collect(Collectors.toSet());
        TreeNode rootNode = this.getCache("treeCacheName", TreeNode.class);
        for (Map<String, Object> selectTemplateNode : selectTemplateNodes) {
            // The template type comes from the cached tree node data: "0" for budget templates and
            // "1" for apply templates, as set by the tree builders.
            String templateType = getTemplateType(selectTemplateNode, rootNode);
            for (DynamicObject userDynamic : selectUsers) {
                Long selectTemplateId = ConvertUtils.toLong(selectTemplateNode.get("id"));
                // selectuser is known to be non-null here because checkUserExist ran first in
                // handleAllocate.
                long selectUserId = userDynamic.getDynamicObject("selectuser")
                        .getLong("id");
                String userType = userDynamic.getString("usertype");
                StringBuilder signKey = new StringBuilder().append(selectTemplateId).append('!')
                        .append(selectUserId).append('!');
                // With no organization the key ends in "0!0", and the record is saved with entity
                // 0, view group 0, range ONLY and no exclude. Example: template 11 and user 22
                // give "11!22!0!0".
                if (selectedEntities.size() == 0) {
                    signKey.append("0!").append("0");
                    if (signKeys.contains(signKey.toString())) {
                        existSame = true;  //重复数据
                        continue;
                    }
                    templateUserEntityList.add(buildEntryRecord(modelId, selectTemplateId,
                            templateType, selectUserId,
                            userType,
                            Long.valueOf(0), Long.valueOf(0),
                            String.valueOf(RangeEnum.ONLY.getIndex()),
                            false, SysDimensionEnum.Entity.getMemberTreemodel(),
                            signKey.toString()));
                } else {
                    for (DynamicObject selectedEntity : selectedEntities) {
                        // Each organization starts from a copy of the "templateId!userId!" prefix.
                        // Example: template 11, user 22 and entity 33 in view group 44 give
                        // "11!22!33!44".
                        StringBuilder signKey_tmp = new StringBuilder();
                        signKey_tmp.append(signKey);
                        Long selectEntityId = selectedEntity.getLong("selectentity_id");
                        Long entityViewGroupId = selectedEntity.getLong("viewgroup_id");
                        String selectEntityRange = selectedEntity.getString("selectentityrange");
                        boolean isExclude = selectedEntity.getBoolean("isexclude");
                        String entityType = selectedEntity.getString("entitytype");
                        signKey_tmp.append(selectEntityId).append("!")
                                .append(entityViewGroupId);
                        // Only keys that were stored before this call are checked, and keys built
                        // in the same pass are not added to signKeys.
                        if (signKeys.contains(signKey_tmp.toString())) {
                            existSame = true;
                            continue;
                        }
                        templateUserEntityList.add(buildEntryRecord(modelId, selectTemplateId,
                                templateType, selectUserId,
                                userType,
                                selectEntityId, entityViewGroupId,
                                selectEntityRange,
                                isExclude, entityType,
                                signKey_tmp.toString()));
                    }
                }
            }
        }
        return existSame;
    }

    /**
     * Creates an unsaved eb_templateuser_entity record. The template id goes to applytemplate when
     * the type equals the APPLY code and to templateid otherwise, which is the same split
     * buildTemplateUserVoListFromDB reads back. The current user and a single timestamp are
     * written as both creator and modifier.
     */
    private DynamicObject buildEntryRecord(Long modelId, Long selectTemplateId, String templateType,
                                           Long selectUserId, String userType, Long selectEntityId,
                                           Long viewGroupId, String rangeIndex, boolean isExclude, String entityType, String signKey) {
        DynamicObject templateUserEntity = BusinessDataServiceHelper
                .newDynamicObject("eb_templateuser_entity");
        templateUserEntity.set("templatetype", templateType);
        if (TemplateTypeEnum.APPLY.getCode().equals(templateType)) {
            templateUserEntity.set("applytemplate", selectTemplateId);
        } else {
            templateUserEntity.set("templateid", selectTemplateId);
        }
        templateUserEntity.set("usertype", userType);
        templateUserEntity.set("userid", selectUserId);
        templateUserEntity.set("modelid", modelId);
        templateUserEntity.set("entityid", selectEntityId);
        templateUserEntity.set("entity_range", rangeIndex);
        templateUserEntity.set("entity_exclude", isExclude);
        templateUserEntity.set("entitytype", entityType);
        templateUserEntity.set("viewgroup", viewGroupId);
        templateUserEntity.set("sign_key", signKey);

        Long userId = (Long) this.getUserId();
        Date now = TimeServiceHelper.now();
        templateUserEntity.set("creator", userId);
        templateUserEntity.set("createtime", now);
        templateUserEntity.set("modifier", userId);
        templateUserEntity.set("modifydate", now);

        return templateUserEntity;
    }

    /**
     * Only asks for confirmation. The deletion happens in confirmCallBack under the callback id
     * "handleCancelAllocate".
     */
    private void handleAllocateCancel() {
        EntryGrid entryGrid = (EntryGrid) this.getControl("entity_allocate");
        int[] selectedRows = entryGrid.getSelectRows();
        if (selectedRows == null || selectedRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要反分配的记录。",
                    "TemplateUserPermPlugin_14", "epm-eb-formplugin", new Object[0]));
            return;
        }
        this.getView().showConfirm(
                ResManager.loadKDString("确定反分配？",
                        "TemplateUserPermPlugin_15", "epm-eb-formplugin", new Object[0]),
                MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener("handleCancelAllocate", this));
    }

    /**
     * For the model F7, combines the control's own filters with the model filter from ModelUtil.
     * It adds reporttype BGMD or BG, status C and enable not 0, and keeps only model ids this view
     * is permitted to use. The current model is preselected.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

        String propName = beforeF7SelectEvent.getProperty().getName();
        if (StringUtils.equals(propName, "model")) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

            List<QFilter> qFilterList = ((BasedataEdit) this.getControl("model")).getQFilters();
            if (qFilterList == null) qFilterList = new ArrayList<>(16);

            qFilterList.addAll(ModelUtil.getModelFilter(this.getView()));

            QFilter qFilter = new QFilter("reporttype", "in",
                    new String[]{ApplicationTypeEnum.BGMD.getIndex(), ApplicationTypeEnum.BG.getIndex()});
            qFilter.and("status", "=", "C").and("enable", "!=", "0");
            qFilterList.add(qFilter);

            Set<Long> modelIds = ModelUtil.getModelIds(this.getView(), true);
            QFilter qIds = new QFilter("id", "in", modelIds);
            qFilterList.add(qIds);

            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
            showParameter.setSelectedRow(this.getModelId());
            beforeF7SelectEvent.setFormShowParameter(showParameter);
        }
    }

    /**
     * Reacts only to the show-way field. A change to or from null, such as the first value being
     * set, is ignored, and the current model must still be one the user may use.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        Object newValueObj = e.getChangeSet()[0].getNewValue();
        Object oldValueObj = e.getChangeSet()[0].getOldValue();
        if ("select_showway".equals(key)) {
            if (newValueObj == null || oldValueObj == null) {
                return;
            }
            boolean hasPermModelList = isHasPermModelList(this.getModelId());
            if (!hasPermModelList) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择体系。",
                        "TemplateUserPermPlugin_16", "epm-eb-formplugin", new Object[0]));
                return;
            }
            String newValue = newValueObj.toString();
            handleShowWayPropertyChange(newValue);
        }
    }

    /**
     * The show way is cached first because updateGridColumns and collectTemplateUserRecordKey both
     * read it from the cache.
     */
    private void handleShowWayPropertyChange(String newValue) {
        this.putCache("showWay", newValue);
        updateGridColumns();
        buildAllocatedRecords();
    }

    /**
     * For a permitted model it saves it as the user's selection, caches it, rebuilds the tree and
     * runs the template-permission data upgrade for it. A model that is not permitted is reset to
     * null and returns before the grids are cleared. With no model, the cached id is removed and
     * the tree is cleared. Otherwise all three grids are cleared, because their rows belong to the
     * previous model.
     */
    private void handleModelPropertyChange() {
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        if (model != null) {
            Long modelId = model.getLong("id");
            boolean hasPermModelList = isHasPermModelList(modelId);

            if (!hasPermModelList) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择体系。",
                        "TemplateUserPermPlugin_16", "epm-eb-formplugin", new Object[0]));
                this.getModel().setValue("model", null);
                return;
            }
            UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
            this.putCache("model", modelId);
            initLeftTree();
            // 模板权限数据迁移处理
            TemplatePermUpgradeHelper.getInstance().upgradeModelTemplatePermData(modelId);
        } else {
            this.getPageCache().remove("model");
            clearTreeNodes();
        }
        this.getModel().deleteEntryData("entity_allocate");
        unSelectUserList();
        unSelectEntityList();
    }

    /**
     * Starts from getModelId, which reads the cache, then the saved user selection, then the first
     * permitted model. When the user has no permitted models, the model is cleared. If the
     * resolved model is not in the permitted list, the most recently modified permitted model is
     * used. The show way always starts as TEMPLATE_SHOW, and the type and exclude columns start
     * hidden.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Long modelId = this.getModelId();

        if (IDUtils.isNull(modelId)) {
            this.getPageCache().remove("model");
            this.putCache("showWay", ShowWayEnum.TEMPLATE_SHOW.getCode());

            this.getView().showTipNotification(ResManager.loadKDString("请选择体系。",
                    "TemplateUserPermPlugin_16", "epm-eb-formplugin", new Object[0]));
        } else {

            Set<Long> limitedModelListByUser = MemberPermHelper.getLimitedModelListByUser();
            if (CollectionUtils.isEmpty(limitedModelListByUser)) {
                this.getPageCache().remove("model");
                this.getModel().setValue("model", null);

            } else {
                boolean hasPermModelList = limitedModelListByUser.contains(modelId);
                if (!hasPermModelList) {
                    QFilter qFilter = new QFilter("id", "in", limitedModelListByUser);
                    // Sorted by modifytime descending, so get(0) is the most recently modified
                    // permitted model.
                    DynamicObjectCollection query = QueryServiceHelper.query("epm_model", "id", qFilter.toArray(), "modifytime desc");
                    DynamicObject object = (DynamicObject) query.get(0);
                    if (object != null) {
                        modelId = object.getLong("id");
                    }
                }
                if (IDUtils.isNotEmptyLong(modelId)) {
                    this.putCache("model", modelId);
                    UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
                    this.getModel().setValue("model", modelId);
                    initLeftTree();
                    // 模板权限数据迁移处理
                    TemplatePermUpgradeHelper.getInstance().upgradeModelTemplatePermData(modelId);
                }
            }

            this.putCache("showWay", ShowWayEnum.TEMPLATE_SHOW.getCode());

            this.getView().setVisible(false, new String[]{"entitytype", "entity_type", "entity_exclude", "isexclude"});
        }
    }

    /**
     * Loads the models that ModelUtil's filter allows for this view and reports whether the given
     * id is among their keys.
     */
    private boolean isHasPermModelList(Long modelId) {
        List<QFilter> modelFilter = ModelUtil.getModelFilter(this.getView());
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper
                .loadFromCache("epm_model", modelFilter.toArray(new QFilter[0]));
        DynamicObject dynamicObject = dynamicObjectMap.get(modelId);
        return dynamicObject != null;
    }

    /**
     * Resolves the model in order: the page cache, then the user's saved BGMD selection, then the
     * first id of the permitted BGMD set, then the first of the BG set. The result is cached, and
     * a null result removes the cache key instead. Which id counts as first depends on the set's
     * iteration order.
     */
    @Override
    public Long getModelId() {
        Long modelId = this.getCache("model", Long.class);
        if (IDUtils.isEmptyLong(modelId)) {
            UserSelectModel userSelect = UserSelectServiceHelperNew.getUserSelect(UserUtils.getUserId(),
                    "id,model,application,entity,period,currency,modifier,onlymodel,formid,date,version,bizmodel,modeltype",
                    ApplicationTypeEnum.BGMD, this.getView());
            if (userSelect != null) {
                modelId = userSelect.getModel();
            } else {
                Set<Long> modelIds = ModelServiceHelper.getLimitedModelListByUser(ApplicationTypeEnum.BGMD);
                if (modelIds.size() != 0) {
                    modelId = modelIds.iterator().next();
                } else {
                    modelIds = ModelServiceHelper.getLimitedModelListByUser(ApplicationTypeEnum.BG);
                    if (modelIds.size() != 0) {
                        modelId = modelIds.iterator().next();
                    }
                }
            }
            if (modelId == null) {
                this.getPageCache().remove("model");

            } else {
                this.putCache("model", modelId);
            }
        }

        return modelId;
    }

    /**
     * Rebuilds the tree fully and caches the combined root under treeCacheName. Catalogs without
     * any template are pruned. The root's parent id is set to "" so it shows at the top level and
     * is skipped by getSelectedTemplate. Tree-search state is also cleared, so stale hits are not
     * reused.
     */
    private void initLeftTree() {
        TreeView treeView = (TreeView) this.getControl("tree_template");
        treeView.deleteAllNodes();
        TreeNode allNode = getAllNode();
        this.putCache("treeCacheName", allNode);
        if (allNode != null) {
            deleteNoTempCatalog(allNode);
            allNode.setParentid("");
            treeView.updateNode(allNode);
            treeView.addNode(allNode);
            treeView.expand(allNode.getId());
        }
        TreeSearchUtil.clearSearchPageCache(getPageCache(), new TreeSearchUtil.TreeSearchParam("tree_template"));
    }

    /**
     * Deletes each collected node from the tree by its id.
     */
    private void deleteNoTempCatalog(TreeNode root) {
        List<TreeNode> list = new ArrayList<>(16);
        getNeedDeleteList(root, list);
        if (list.size() == 0) {
            return;
        }

        for (TreeNode treeNode : list) {
            String nodeId = treeNode.getId();
            root.getTreeNode(nodeId, 20);
            root.deleteChildNode(nodeId);
        }
    }

    /**
     * A post-order walk where flag "1" marks a template or a catalog that contains one. Children
     * are handled before their own flag is read, so a catalog holding a template anywhere below is
     * marked "1" before its parent checks it. Example: catalog C with an empty subcatalog S and
     * template T: S is collected, T sets C's flag to "1", and C is kept.
     */
    private void getNeedDeleteList(TreeNode root, List<TreeNode> list) {
        if (root == null || root.getChildren() == null || root.getChildren().size() == 0) {
            return;
        }

        List<TreeNode> childs = root.getChildren();
        for (TreeNode child : childs) {
            getNeedDeleteList(child, list);
            Map<String, String> dataMap = (Map<String, String>) child.getData();
            if ("1".equals(dataMap.get("flag"))) {
                Map<String, String> rootMap = (Map<String, String>) root.getData();
                rootMap.put("flag", "1");
            } else {
                list.add(child);
            }
        }
    }

    /**
     * Puts the budget tree, then the apply tree, under a synthetic root with an empty id and flag
     * "0". Returns null when both are missing.
     */
    private TreeNode getAllNode() {
        TreeNode rootNode = null;
        // The budget builder must run first. It replaces treeNodeMapCache with a fresh map, and
        // the apply builder then reads that map from the cache and adds its own entries.
        TreeNode budgetNodes = getAllBudgetTemplateNode();
        TreeNode applyNodes = getAllApplyTemplateNode();
        List<TreeNode> children = new ArrayList<>(16);
        if (budgetNodes != null) {
            budgetNodes.setText(ResManager.loadKDString("预算模板", "TemplateUserPermPlugin_18", "epm-eb-formplugin", new Object[0]));
            children.add(budgetNodes);
        }
        if (applyNodes != null) {
            applyNodes.setText(ResManager.loadKDString("申报模板", "TemplateUserPermPlugin_19", "epm-eb-formplugin", new Object[0]));
            children.add(applyNodes);
        }
        if (budgetNodes != null || applyNodes != null) {
            rootNode = new TreeNode("", "",
                    ResManager.loadKDString("模板分类", "TemplateUserPermPlugin_20", "epm-eb-formplugin", new Object[0]));
            Map<String, String> dataMap = new HashMap<>(16);
            dataMap.put("type", "template");
            dataMap.put("flag", "0");
            rootNode.setData(dataMap);
            rootNode.setChildren(children);
        }
        return rootNode;
    }

    /**
     * Builds the tree in two passes. Templates are grouped by catalog id, and then catalogs,
     * ordered by level and sequence so that parents come before children, are linked and given
     * their templates. Templates carry flag "1" and catalogs flag "0", both with templatetype "1".
     * Every node is also written as JSON into the shared node map for search expansion.
     */
    private TreeNode getAllApplyTemplateNode() {
        QFilter modelQf = new QFilter("model", "=", getModelId());
        Map<String, List<TreeNode>> map = new HashMap<>(16);
        Map<String, String> treeNodeMapCache = this.getCache("treeNodeMapCache", HashMap.class, () -> new HashMap<>(16));
        DataSet templateDataSet = QueryServiceHelper.queryDataSet(
                "queryApplyTemplate",
                "eb_applytemplate",
                "id,name,number,templatetype as templatecatalog,templatestatus",
                new QFilter[]{modelQf},
                "number");
        try {
            while (templateDataSet.hasNext()) {
                Row next = templateDataSet.next();
                TreeNode treeNode = new TreeNode();
                treeNode.setId(next.getString("id"));
                treeNode.setLongNumber(next.getString("number"));
                treeNode.setText(next.getString("number") + " " + next.getString("name"));
                Map<String, String> dataMap = new HashMap<>(16);
                dataMap.put("type", "template");
                dataMap.put("flag", "1");
                dataMap.put("templatetype", "1");
                treeNode.setData(dataMap);
                List<TreeNode> treeNodes = map.get(next.getString("templatecatalog"));
                treeNode.setParentid(next.getString("templatecatalog"));
                if (treeNodes == null) {
                    treeNodes = new ArrayList<>(16);
                    map.put(next.getString("templatecatalog"), treeNodes);
                }
                treeNodes.add(treeNode);
                treeNodeMapCache.put(treeNode.getId(), SerializationUtils.toJsonString(treeNode));
            }
        } finally {
            templateDataSet.close();
        }
        TreeNode rootNode = null;
        Map<String, TreeNode> catalogMap = new HashMap<>(16);
        DataSet catalogDataSet = QueryServiceHelper.queryDataSet(
                "queryApplyTemplateCatalog",
                "eb_applytemplatelog",
                "id,name,number,parent",
                modelQf.toArray(),
                "level,sequence");
        try {
            while (catalogDataSet.hasNext()) {
                Row next = catalogDataSet.next();
                TreeNode treeNode = new TreeNode();
                treeNode.setId(next.getString("id"));
                treeNode.setLongNumber(next.getString("number"));
                treeNode.setText(next.getString("name"));
                Map<String, String> dataMap = new HashMap<>(16);
                dataMap.put("type", "template");
                dataMap.put("flag", "0");
                dataMap.put("templatetype", "1");
                treeNode.setData(dataMap);
                catalogMap.put(next.getString("id"), treeNode);
                String parent = next.getString("parent");
                // A parent that is empty or "0" marks a top-level catalog, which becomes the
                // returned root. Any other catalog is attached to its parent, which is already in
                // catalogMap.
                if (StringUtils.isEmpty(parent) || "0".equals(parent)) {
                    rootNode = treeNode;
                } else {
                    treeNode.setParentid(parent);
                    TreeNode treeNode1 = catalogMap.get(parent);
                    List<TreeNode> children = treeNode1.getChildren();
                    if (children == null) {
                        children = new ArrayList<>(16);
                        treeNode1.setChildren(children);
                    }
                    children.add(treeNode);
                }
                treeNodeMapCache.put(treeNode.getId(), SerializationUtils.toJsonString(treeNode));
                if (map.containsKey(next.getString("id"))) {
                    List<TreeNode> treeNodes = map.get(next.getString("id"));
                    treeNode.setChildren(treeNodes);
                }
            }
        } finally {
            catalogDataSet.close();
        }
        this.putCache("treeNodeMapCache", treeNodeMapCache);
        return rootNode;
    }


    /**
     * Same two-pass build over eb_templateentity and eb_templatecatalog, with templatetype "0". It
     * starts a new node map and caches the template ids under templatecacheids. Only the first
     * top-level catalog becomes the root. Catalogs that are later roots or whose parent is not yet
     * known are skipped, and they are not added to the node map.
     */
    private TreeNode getAllBudgetTemplateNode() {
        QFilter modelQf = new QFilter("model", "=", getModelId());
        Map<String, List<TreeNode>> map = new HashMap<>(16);
        Set<String> templateIds = new HashSet<>(16);
        Map<String, String> treeNodeMapCache = new HashMap<>(128);
        DataSet templateDataSet = QueryServiceHelper.queryDataSet(
                "queryebtemplate",
                "eb_templateentity",
                "id,name,number,templatecatalog,templatetype,templatestatus",
                new QFilter[]{modelQf},
                "number");
        try {
            while (templateDataSet.hasNext()) {
                Row next = templateDataSet.next();
                TreeNode treeNode = new TreeNode();
                treeNode.setId(next.getString("id"));
                templateIds.add(next.getString("id"));
                treeNode.setLongNumber(next.getString("number"));
                treeNode.setText(next.getString("number") + " " + next.getString("name"));
                Map<String, String> dataMap = new HashMap<>(16);
                dataMap.put("type", "template");
                dataMap.put("flag", "1");
                dataMap.put("templatetype", "0");
                treeNode.setData(dataMap);
                List<TreeNode> treeNodes = map.get(next.getString("templatecatalog"));
                treeNode.setParentid(next.getString("templatecatalog"));
                if (treeNodes == null) {
                    treeNodes = new ArrayList<>(16);
                    map.put(next.getString("templatecatalog"), treeNodes);
                }
                treeNodes.add(treeNode);
                treeNodeMapCache.put(treeNode.getId(), SerializationUtils.toJsonString(treeNode));
            }
        } finally {
            templateDataSet.close();
        }
        this.putCache("templatecacheids", templateIds);
        TreeNode rootNode = null;
        Map<String, TreeNode> catalogMap = new HashMap<>(16);
        DataSet catalogDataSet = QueryServiceHelper.queryDataSet(
                "querytemplatecatalog",
                "eb_templatecatalog",
                "id,name,number,parent",
                modelQf.toArray(),
                "level,sequence");
        try {
            while (catalogDataSet.hasNext()) {
                Row next = catalogDataSet.next();
                TreeNode treeNode = new TreeNode();
                treeNode.setId(next.getString("id"));
                treeNode.setLongNumber(next.getString("number"));
                treeNode.setText(next.getString("name"));
                Map<String, String> dataMap = new HashMap<>(16);
                dataMap.put("type", "template");
                dataMap.put("flag", "0");
                dataMap.put("templatetype", "0");
                treeNode.setData(dataMap);
                catalogMap.put(next.getString("id"), treeNode);
                String parent = next.getString("parent");
                if (StringUtils.isEmpty(parent) || "0".equals(parent)) {
                    if (rootNode == null) {
                        rootNode = treeNode;
                    } else {
                        continue;
                    }
                } else {
                    TreeNode treeNode1 = catalogMap.get(parent);
                    if (treeNode1 == null) continue;
                    treeNode.setParentid(parent);
                    List<TreeNode> children = treeNode1.getChildren();
                    if (children == null) {
                        children = new ArrayList<>(16);
                        treeNode1.setChildren(children);
                    }
                    children.add(treeNode);
                }
                treeNodeMapCache.put(treeNode.getId(), SerializationUtils.toJsonString(treeNode));
                if (map.containsKey(next.getString("id"))) {
                    List<TreeNode> treeNodes = map.get(next.getString("id"));
                    treeNode.setChildren(treeNodes);
                }
            }
        } finally {
            catalogDataSet.close();
        }
        this.putCache("treeNodeMapCache", treeNodeMapCache);
        return rootNode;
    }

    /**
     * Runs only when the user confirms the reverse allocation. It reads allocate_id from the
     * selected grid rows and looks up their user ids and types to collect user or group numbers
     * for the log. It then deletes the records, removes the rows from the grid and writes the log.
     * It stops early with a prompt when no show way is cached.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("handleCancelAllocate".equals(callBackId) && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            String showWay = this.getCache("showWay", String.class);
            if (StringUtils.isEmpty(showWay)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择展示方式。",
                        "TemplateUserPermPlugin_17", "epm-eb-formplugin", new Object[0]));
                return;
            }
            EntryGrid entryGrid = (EntryGrid) this.getControl("entity_allocate");
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entity_allocate");
            List<Long> deleteTemplateIds = new ArrayList<>(16);
            int[] selectedRows = entryGrid.getSelectRows();
            for (int selectedRow : selectedRows) {
                DynamicObject dynamicObject = (DynamicObject) entryEntity.get(selectedRow);
                long templateUserId = dynamicObject.getLong("allocate_id");
                if (!IDUtils.isNull(templateUserId)) {
                    deleteTemplateIds.add(templateUserId);
                }
            }
            Set<String> userNumbers = new HashSet<>(16);
            Set<Long> userIds = new HashSet<>(16);
            Set<Long> userGroupIds = new HashSet<>(16);
            // Any usertype that is not the user code is treated as a group when collecting numbers
            // for the log.
            DynamicObjectCollection records = QueryServiceHelper.query("eb_templateuser_entity", "userid, usertype", new QFilter[]{new QFilter("id", "in", deleteTemplateIds)});
            for (DynamicObject record : records) {
                if (UserTypeEnum.USER.getCode().equals(record.getString("usertype"))) {
                    userIds.add(record.getLong("userid"));
                } else {
                    userGroupIds.add(record.getLong("userid"));
                }
            }
            if (userIds.size() != 0) {
                List<Map<String, Object>> userInfos = UserServiceHelper.getUserInfoByID(new ArrayList<>(userIds));
                userInfos.forEach(e -> userNumbers.add((String) e.get("number")));
            }
            if (userGroupIds.size() != 0) {
                Map<Object, DynamicObject> usrGrpInfoMapByIds = TemplatePermQueryUtil.getUsrGrpObjById(new ArrayList<>(userGroupIds));
                usrGrpInfoMapByIds.forEach((key, value) -> userNumbers.add(value.getString("number")));
            }
            Long modelId = this.getModelId();
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            // The delete is also limited to the current model id, so only records of this model
            // can be removed.
            QFilter filter = new QFilter("id", "in", deleteTemplateIds)
                    .and("modelid", "=", modelId);
            DeleteServiceHelper.delete("eb_templateuser_entity", filter.toArray());
            this.getModel().deleteEntryRows("entity_allocate", selectedRows);
            this.writeLog(null, "unAllocation",
                    new MultiLangEnumBridge("反分配", "TemplateUserPermPlugin_26", "epm-eb-formplugin"),
                    new MultiLangEnumBridge("对用户/用户组“%1$s”反分配体系“%2$s”的模板权限记录", "TemplateUserPermPlugin_27", "epm-eb-formplugin"),
                    new String[]{String.join("、", userNumbers), modelCacheHelper.getModelobj().getNumber()});

        }

    }

    /**
     * Finds the node in the cached tree, passing 20 as the second argument, and returns its
     * "templatetype" data. Returns null when no tree is cached.
     */
    private String getTemplateType(Map<String, Object> selectedNode, TreeNode rootNode) {
        String templateType = null;
        if (rootNode != null) {
            TreeNode node = rootNode.getTreeNode((String) selectedNode.get("id"), 20);
            HashMap<String, String> map = (HashMap) node.getData();
            templateType = map.get("templatetype");
        }
        return templateType;
    }

    /**
     * Maps id to a row with name and number from both template tables of the current model. If an
     * id appears in both tables, the apply template row replaces the budget one.
     */
    private Map<Long, DynamicObject> getTemplate() {
        Map<Long, DynamicObject> templates = new HashMap<>();
        QFilter filter = new QFilter("model", "=", this.getModelId());
        DynamicObjectCollection query = QueryServiceHelper.query("querytemplatecatalog", "eb_templateentity", "id, name, number", new QFilter[]{filter}, null);
        DynamicObjectCollection query1 = QueryServiceHelper.query("queryApplyTemplateCatalog", "eb_applytemplate", "id, name, number", new QFilter[]{filter}, null);
        if (query != null) {
            for (DynamicObject object : query) {
                templates.put(object.getLong("id"), object);
            }
        }
        if (query1 != null) {
            for (DynamicObject object : query1) {
                templates.put(object.getLong("id"), object);
            }
        }
        return templates;
    }


}
