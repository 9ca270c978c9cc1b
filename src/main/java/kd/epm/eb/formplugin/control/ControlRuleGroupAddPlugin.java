/*
 * Backs the dialog that adds or edits one grouped budget-control rule: a main rule row, its group
 * row, its organisation range, its group dimensions, the one-by-one member ranges per dimension,
 * and the list of selected member combinations. On creation it copies the custom parameters into
 * the page cache, builds a dimension list and one checkbox tree per shown dimension, and in edit
 * mode refills the page from the saved rule. The user checks leaves in the trees and adds them;
 * the Cartesian product of the checked leaves becomes grid rows, each keyed by an
 * 'account;dim_member;...' string so duplicates are skipped. Most state lives in page-cache keys
 * (trees as JSON, selections as Base64-serialized lists) that the save path reads back. Saving
 * runs in a transaction and either rebuilds the edited rule or inserts a new rule and group, then
 * writes an operation log.
 */
package kd.epm.eb.formplugin.control;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.central.OrgMemberDto;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dao.rulecontrol.GroupDimensionPojo;
import kd.epm.eb.common.dao.rulecontrol.OboMemberRangePojo;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.log.BcmLogFactory;
import kd.epm.eb.common.log.WatchLogger;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.utils.SingleMemberF7Util;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 分组新增-预算收支管控
 *
 */

public class ControlRuleGroupAddPlugin extends AbstractFormPlugin
        implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener, AllotOrg {
    /**
     * 模型
     */
    private static final String MODEL_KEY = "model";
    /**
     * 当前选择维度
     */
    private static final String CUR_DIMENSION_ID = "cur_dimension_id";
    /**
     * 左侧树形控件
     */
    private static final String TREE_LEFT = "treeleft";
    /**
     * 左侧树形缓存
     */
    private static final String CACHE_LEFT_TREE = "cache_left_tree";

    private static final String ENTRY_ENTITY = "entryentity";
    /**
     * 左侧列表搜索
     */
    private static final String LEFT_SEARCH_LIST = "llist";

    private static final String LEFTFOCUS = "lfocus";

    /**
     * Initial capacity passed to most lists and maps in this class. It only sizes their backing
     * storage and limits nothing.
     */
    private static final int DEFAULT_SIZE = 16;

    /**
     * 成员组合上限
     */
    private static final int CHOOSE_GROUP_MEMBER_SIZE = 100000;

    /**
     * 页面维护的主信息字段
     */
    private static final String MAIN_FIELDS =
            "bussmodel,controltype,periodclassify,coefficient,isbeyond,effectivedate,invaliddate,illustrate";

    /**
     * Page-cache key of a JSON map. putCommonCache and a business-model change reset it to the
     * text of an empty HashMap, which reads back as an empty map. checkDataChanged compares it
     * with the snapshot stored under oldcache_right, so a page that never touched it compares
     * equal.
     */
    private static final String CACHE_RIGHT = "cache_right";
    /**
     * Page-cache key of the Base64-serialized map from list position to dimension id, built by
     * getControlDimIndexAndIdMap. It is computed once and reset to null when the business model
     * changes, so the next read queries the dimensions again.
     */
    private static final String CACHE_CONTROL_DIM_MAP_KEY_INDEX = "cache_control_dim_map_key_index";
    /**
     * Page-cache key of the reverse map, dimension id to list position, built by
     * getControlDimIdAndIndexMap from the same dimension query. It is reset together with the
     * previous key, so the two maps always come from the same business model.
     */
    private static final String CACHE_CONTROL_DIM_MAP_KEY_ID = "cache_control_dim_map_key_id";

    /**
     * Field key of the business model. Its F7 list is filtered to the current model in
     * beforeF7Select, and a change to it rebuilds every dimension cache, tree and grid column on
     * the page in propertyChanged.
     */
    private static final String BUSSMODEL = "bussmodel";

    /**
     * 已选择维度的页面参数 key
     */
    private static final String USER_DEFINED_DIM_IDS = "userDefinedDimIds";

    /**
     * 分组维度页面参数
     */
    private static final String GROUP_USER_DEFINE_DIM = "groupuserdefinedim";

    /**
     * 逐一成员范围页面参数
     */
    private static final String OBO_MEM_RANGE = "obomemrange";

    /**
     * 添加分组按钮
     */
    private static final String BUTTON_ADD = "buttonadd";

    /**
     * 移除分组按钮
     */
    private static final String BUTTON_DELETE = "buttondelete";

    /**
     * 分组维度信息结构（多行）
     */
    private static final String GROUP_DIMS_ENTRY_ENTITY = "groupdims";

    /**
     * 逐一成员范围信息结构（多行）
     */
    private static final String OBO_MEM_RANGES_ENTRY_ENTITY = "obomemranges";

    /**
     * 文本控件0，记录已选择的科目
     */
    private static final String TEXT_FIELD_0 = "textfield0";

    private static final String TEXT_FIELD = "textfield";

    /**
     * 已选择的分组内容
     */
    private static final String SEL_GROUP_ENTRY_ENTITY = "selentryentity";
    /**
     * Grid column prefixes. groupdim1..groupdim7 hold dimension ids and groupmem0..groupmem7 hold
     * member references, position 0 being the account. sellongcontent keeps the concatenated
     * number and name text that the right-hand search matches against.
     */
    private static final String GROUP_DIM_COLUMN = "groupdim";
    private static final String GROUP_MEM_COLUMN = "groupmem";
    private static final String SEL_LONG_CONTENT = "sellongcontent";

    /**
     * Property of a saved combination row that references the account. The other positions are
     * stored in userdefineddimid1..7 and userdefined1..7, matching grid columns groupdim1..7 and
     * groupmem1..7.
     */
    private static final String GROUP_ACCOUNT = "groupaccount";

    /**
     * 最大自定义维度数量
     */
    private static final Integer MAX_USER_DEFINED_DIM_NUM = 7;

    /**
     * 编辑时选择的逐一成员范围的维度编码（按序号）
     */
    private static final String CACHE_OBO_DIM_NUMBER = "cache_obo_dim_number";

    /**
     * 科目维度id
     */
    private static final String CACHE_DIMENSION_ACCOUNT_ID = "dimension_account_id";

    /**
     * 维度列表信息缓存
     */
    private static final String CACHE_DIMENSION_LIST = "dimensionList";

    /**
     * 分组维度列表信息缓存
     */
    private static final String CACHE_GROUP_DIMENSION_LIST = "cache_group_dimension_list";

    /**
     * 主表一行数据的id
     */
    private static final String CACHE_PK_ID = "pkid";

    /**
     * 已选择的分组维度
     */
    private static final String CACHE_SEL_GROUP_DIMS = "cache_sel_group_dims";

    /**
     * 逐一成员范围用到的成员信息
     */
    private static final String CACHE_OBO_MEMBERS = "cache_obo_members";

    /**
     * 记录所有已选择的科目
     */
    private static final String CACHE_ALL_CHECK_ACCOUNT = "cache_all_check_account";

    /**
     * 记录所有已选择的科目成员
     */
    private static final String CACHE_ALL_CHECK_MEMBER = "cache_all_check_member";

    /**
     * 已选择的需要在标签页展示的分组维度编码，格式为list
     */
    private static final String CACHE_GROUP_DIM_TAB_NUMBERS = "cache_group_dim_tab_numbers";

    /**
     * 是否清除分组维度成员
     */
    private static final String GROUP_MEMBERS_CLEAR = "group_members_clear";

    /**
     * 左侧待选分组成员面板
     */
    private static final String FLEX_PANEL_AP_LEFT_CHOOSE = "flexpanelapleftchoose";

    /**
     * 左侧待选分组成员区域
     */
    private static final String LEFT_CHOOSE_MEMBERS = "leftchoosemembers";

    /**
     * Prefix of the label above each left tree; handleLeftChooseMembers sets its text to a
     * localized caption built from the dimension name.
     */
    private static final String LABEL_LEFT_CHOOSE = "labelleftchoose";

    /**
     * 展开
     */
    private static final String EXPAND = "expand";
    /**
     * 收起
     */
    private static final String SHRINK = "shrink";

    /**
     * 左侧搜索
     */
    private static final String SEARCH_AP_LEFT = "searchapleft";

    /**
     * 左侧搜索上一个
     */
    private static final String SEARCH_LEFT_BEFORE = "searchleftbefore";

    /**
     * 左侧搜索下一个
     */
    private static final String SEARCH_LEFT_NEXT = "searchleftnext";

    /**
     * Field keys of the display styles: the left one drives the node texts of every left tree, the
     * right one drives the member columns of the combination grid. For both, '1' is number, '2' is
     * name, and '3' or blank is number and name.
     */
    private static final String SHOW_TYPE_LEFT = "showtypeleft";
    private static final String SHOW_TYPE_RIGHT = "showtyperight";

    /**
     * Logger for errors while saving and while building combinations. Both catch blocks log the
     * exception before rethrowing it as a business exception.
     */
    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(true,
            ControlRuleGroupAddPlugin.class);

    /**
     * Wires the F7, click, search and tree-check listeners. The per-dimension controls exist in
     * eight copies suffixed 0..7, while the one-by-one range fields exist only for 1..7 because
     * position 0 belongs to the account column.
     */
    @Override
    public void registerListener(EventObject e) {
        // 模型监听
        BasedataEdit basedataEditModel = this.getControl(MODEL_KEY);
        if (basedataEditModel != null) {
            basedataEditModel.addBeforeF7SelectListener(this);
        }
        BasedataEdit bussmodel = this.getControl(BUSSMODEL);
        if (bussmodel != null) {
            bussmodel.addBeforeF7SelectListener(this);
        }

        // 监听适用组织按钮事件
        addClickListeners("orgrange");

        // 保存新增按钮
        addClickListeners("bar_save", "bar_addnew");

        // 搜索按钮
        addClickListeners("searchbefore","searchnext","searchbefore1","searchnext1");

        // 单成员添加移除按钮的监听
        addClickListeners("btngo", "btnallgo", "btnback", "btnallback");

        // 分组维度成员选择
        addClickListeners(GROUP_USER_DEFINE_DIM, BUTTON_ADD, BUTTON_DELETE, "showtypeleft", "showtyperight");

        // 逐一成员范围选择
        for (int i = 1; i <= MAX_USER_DEFINED_DIM_NUM; i++) {
            addClickListeners(OBO_MEM_RANGE + i);
        }

        // 维度树多选框事件
        IPageCache pageCache = this.getView()
                .getPageCache();
        // Suffix i ties together the tree, its search box, its expand and shrink buttons, its
        // search arrows, its grid member column and its tree cache key. The same i is the
        // dimension's position in the dimension list, so all these controls follow that list's
        // order.
        for (int i = 0; i <= MAX_USER_DEFINED_DIM_NUM; i++) {
            this.addClickListeners("expand" + i, "shrink" + i, "searchleftbefore" + i, "searchleftnext" + i);

            BasedataEdit member = this.getControl(GROUP_MEM_COLUMN + i);
            if (bussmodel != null) {
                member.addBeforeF7SelectListener(this);
            }
            // 左树过滤框内容改变
            TreeView leftTreeView = this.getControl(TREE_LEFT + i);
            final Search sl = this.getControl(SEARCH_AP_LEFT + i);
            // Copied to a local because the anonymous listeners below may only capture an
            // effectively final variable, and the loop counter is not one.
            Integer finalI = i;
            sl.addEnterListener(new SearchEnterListener() {
                @Override
                public void search(SearchEnterEvent event) {
                    if (null != event.getText() && !"".equals(event.getText())) {
                        String text = event.getText()
                                .toLowerCase()
                                .trim();
                        // The search runs on the tree cached for this suffix, so it finds matches
                        // only after initLeftTree has stored that tree in the page cache.
                        TreeSearchUtil.searchMember(text, getView(), getPageCache(), new TreeSearchUtil.TreeSearchParam(TREE_LEFT + finalI, CACHE_LEFT_TREE + finalI));
                    } else {
                        // An empty query drops the stored match list for this tree before the hint
                        // is shown, so the arrow buttons no longer step through an old result.
                        pageCache.put(LEFT_SEARCH_LIST + finalI, null);
                        getView()
                                .showTipNotification(ResManager.loadKDString("请输入编码或名称后按回车键确认。","ControlRuleGroupAddPlugin_23",
                                        "epm-eb-formplugin", new Object[0]));
                    }
                }
            });

            TreeView treeViewLeft = this.getView().getControl(TREE_LEFT + i);
            treeViewLeft.addTreeNodeCheckListener(new TreeNodeCheckListener() {

                @Override
                public void treeNodeCheck(TreeNodeCheckEvent evt) {
                    doTreeNodeCheckEvent(evt, finalI);
                }
            });
        }

        final Search sr = this.getControl("searchapright");
        sr.addEnterListener(new SearchEnterListener() {

            @Override
            public void search(SearchEnterEvent event) {
                if (null != event.getText() && !"".equals(event.getText())) {
                    // The right-hand search looks in the rows of the combination grid, not in a
                    // tree; its text is lowered and trimmed before matching.
                    searchIt(event.getText()
                            .toLowerCase()
                            .trim());
                } else {
                    getView()
                            .showTipNotification(ResManager.loadKDString("请输入编码或名称后按回车键确认。","ControlRuleGroupAddPlugin_23",
                                    "epm-eb-formplugin", new Object[0]));
                }
            }
        });

    }

    /**
     * Prefers the model id copied into the page cache by putCommonCache. Before that has run, or
     * when the parameter was blank, the base class supplies the id.
     */
    @Override
    public Long getModelId() {
        String modelId = this.getPageCache().get("KEY_MODEL_ID");
        if (StringUtils.isBlank(modelId)) {
            return super.getModelId();
        } else {
            return Long.valueOf(modelId);
        }
    }

    @Override
    public boolean isCheckModel() {
        return true;
    }

    @Override
    public Long getUserId() {
        return super.getUserId();
    }

    /**
     * The check event carries only the node id, so the node is looked up in the cached JSON copy
     * of the tree to reach its children. Nothing happens when no tree is cached for this suffix.
     */
    private void doTreeNodeCheckEvent(TreeNodeCheckEvent evt, Integer finalI) {
        String curLeftNoteID = evt.getNodeId().toString();
        boolean bolChecked = evt.getChecked();
        TreeNode leftRoot = this.getCacheLeftRoot(finalI);
        if (null != leftRoot) {
            TreeNode leftFocusNode = leftRoot.getTreeNode(curLeftNoteID, 20);
            this.doSetTreeNodeCheck(leftFocusNode, bolChecked, finalI);
        }
    }

    /**
     * Rebuilds the chosen-account list from combination keys: the text before the first ';' is the
     * account id, so '101;7_55;0_0;…' contributes '101'. Repeated accounts collapse in the set,
     * and the list is stored as JSON for the save path to read through getChooseAccountList.
     */
    private void updateChooseAccountsCache(Set<String> groupMemberIds) {
        // 更新已选择的科目
        Set<String> chooseAccountSet = new HashSet<>(groupMemberIds.size());
        for (String cacheGroupMemberId : groupMemberIds) {
            String[] split = cacheGroupMemberId.split(";");
            chooseAccountSet.add(split[0]);
        }

        List<String> chooseAccountList = new ArrayList<>(chooseAccountSet);
        this.getPageCache()
                .put(CACHE_ALL_CHECK_ACCOUNT, SerializationUtils.toJsonString(chooseAccountList));
    }

    /**
     * Checking a node also checks its whole subtree, collected by getChildren. Unchecking walks
     * the subtree through allClear only when the node has children; a leaf is left to the control.
     */
    private void doSetTreeNodeCheck(TreeNode leftFocusNode, Boolean bolChecked, Integer finalI) {
        TreeView treeleft = this.getView()
                .getControl(TREE_LEFT + finalI);
        if (bolChecked) {
            // 选中子节点
            treeleft.checkNodes(this.getChildren(leftFocusNode, new ArrayList<TreeNode>(DEFAULT_SIZE)));

        } else {
            if (null != leftFocusNode.getChildren()) {
                this.allClear(leftFocusNode, treeleft);
            }
        }
    }

    /**
     * Depth-first: unchecks the given node, then each child in turn, down to the leaves.
     */
    private void allClear(TreeNode leftRoot, TreeView treeleft) {
        treeleft.uncheckNode(leftRoot.getId());
        if (null != leftRoot.getChildren()) {
            leftRoot.getChildren()
                    .forEach(new Consumer<TreeNode>() {
                        @Override
                        public void accept(TreeNode t) {
                            allClear(t, treeleft);
                        }
                    });
        }
    }

    /**
     * Collects the positions of every grid row whose sellongcontent contains the query, selects
     * the first and resets the cursor rowCount to 0. The Base64 list stored under indexList drives
     * the previous and next buttons in getUpOrDown. With no match, the stored list is empty and
     * the cursor is left as it was.
     */
    private void searchIt(String text) {

        List<Integer> resultIndexs = new ArrayList<Integer>(DEFAULT_SIZE);
        int selectCount = this.getModel()
                .getEntryRowCount(SEL_GROUP_ENTRY_ENTITY);
        for (int i = 0; i < selectCount; i++) {
            DynamicObject tempRow = this.getModel()
                    .getEntryRowEntity(SEL_GROUP_ENTRY_ENTITY, i);
            String selLongContent = tempRow.getString(SEL_LONG_CONTENT);
            if (selLongContent.contains(text)) {
                resultIndexs.add(i);
            }
        }

        if (!resultIndexs.isEmpty()) {
            EntryGrid grid = this.getControl(SEL_GROUP_ENTRY_ENTITY);
            grid.selectRows(resultIndexs.get(0));
            this.getPageCache()
                    .put("rowCount", "0");
        } else {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("暂无相关数据。","ControlRuleGroupAddPlugin_0",
                            "epm-eb-formplugin", new Object[0]));
        }

        this.getPageCache()
                .put("indexList", SerializationUtils.serializeToBase64(resultIndexs));

    }

    /**
     * Order matters here. putCommonCache must run first because getModelId and the page state are
     * read from the page cache; initInitialDimension fills the dimension list that
     * handleGroupDimensionListCache filters; trees and grid columns are built from that filtered
     * list; initEntryEntity refills an edited rule; putOldCache snapshots last, so refilled values
     * count as unchanged.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        this.putCommonCache();
        this.initInitialDimension();
        this.handleGroupDimensionListCache();

        this.initGourpseq();// 设置顺序号
        this.handleLeftChooseMembers();
        this.initEntryEntity();
        this.setDTAndATVisible();
        this.setSelGroupMembersEntryEntityVisible();
        this.putOldCache();

        // 去掉下拉框的清空按钮
        Map<String, Object> prop = new HashMap<>(DEFAULT_SIZE);
        Map<String, Object> item = new HashMap<>(DEFAULT_SIZE);
        item.put("showClearButton", false);
        prop.put("item", item);
        this.getView()
                .updateControlMetadata(GROUP_USER_DEFINE_DIM, prop);
        for (int i = 1; i <= MAX_USER_DEFINED_DIM_NUM; i++) {
            this.getView()
                    .updateControlMetadata(OBO_MEM_RANGE + i, prop);
        }
    }

    /**
     * Hides all eight member areas and drops every cached tree first, so a dimension that left the
     * list keeps no stale tree. Then each dimension in the group list is shown, labelled and
     * rebuilt; the account tree entity is chosen when its id equals the cached account dimension
     * id, otherwise the custom-dimension entity.
     */
    private void handleLeftChooseMembers() {
        for (int i = 0; i <= MAX_USER_DEFINED_DIM_NUM; i++) {
            this.getView()
                    .setVisible(false, LEFT_CHOOSE_MEMBERS + i);
            this.getPageCache()
                    .put(CACHE_LEFT_TREE + i, null);
        }

        String str = this.getPageCache()
                .get(CACHE_GROUP_DIMENSION_LIST);
        List<Object> list = com.alibaba.fastjson.JSONArray.parseArray(str);
        // String.valueOf turns an unset field into the text 'null', which
        // getTreeNodeTextByShowType treats like any unknown style and so shows only the name.
        String showTypeLeft = String.valueOf(this.getModel().getValue(SHOW_TYPE_LEFT));
        for (Object object : list) {
            Map<String, Object> map = (Map<String, Object>) object;

            Integer index = (Integer) map.get("index");
            this.getView()
                    .setVisible(true, LEFT_CHOOSE_MEMBERS + index);

            String dimId = (String) map.get("id");
            String name = (String) map.get("name");

            Label label = this.getView()
                    .getControl(LABEL_LEFT_CHOOSE + index);
            label.setText(ResManager.loadResFormat("待选%1成员","ControlRuleGroupAddPlugin_33",
                            "epm-eb-formplugin", new Object[]{name}));

            String accountId = this.getPageCache()
                    .get(CACHE_DIMENSION_ACCOUNT_ID);
            String entity = dimId.equals(accountId) ? "epm_accountmembertree"
                    : "epm_userdefinedmembertree";
            this.initLeftTree(entity, IDUtils.toLong(dimId), index, map, showTypeLeft);
        }
    }

    /**
     * Hides the eight member columns, then shows and retitles only those whose position appears in
     * the group list, using the dimension name as header. Nothing changes when the list cache is
     * blank.
     */
    private void setSelGroupMembersEntryEntityVisible() {
        String str = this.getPageCache()
                .get(CACHE_GROUP_DIMENSION_LIST);
        if (StringUtils.isNotBlank(str)) {

            for (int i = 0; i <= MAX_USER_DEFINED_DIM_NUM; i++) {
                this.getView()
                        .setVisible(false, GROUP_MEM_COLUMN + i);
            }

            EntryGrid selGrid = this.getControl(SEL_GROUP_ENTRY_ENTITY);

            List<Object> list = com.alibaba.fastjson.JSONArray.parseArray(str);
            for (Object object : list) {
                Map<String, Object> map = (Map<String, Object>) object;
                Integer index = (Integer) map.get("index");
                this.getView()
                        .setVisible(true, GROUP_MEM_COLUMN + index);

                Object name = map.get("name");

                if (name != null) {
                    selGrid.setColumnProperty(GROUP_MEM_COLUMN + index, "header", new LocaleString(name.toString()));
                }
            }
        }
    }

    /**
     * Keeps from the full dimension list only the account and the group dimensions that are not
     * one-by-one, so each kept entry gets a tree and a grid column. Entries keep their original
     * position, which is the suffix of those controls.
     */
    private void handleGroupDimensionListCache() {
        List<String> groupUserDefinedDims = this.getGroupUserDefinedDims();

        List<Map<String, Object>> groupDimensionList = new ArrayList<>(DEFAULT_SIZE);
        // 科目及分组维度
        String str = this.getPageCache()
                .get(CACHE_DIMENSION_LIST);
        List<Object> list = com.alibaba.fastjson.JSONArray.parseArray(str);
        for (Object object : list) {
            Map<String, Object> map = (Map<String, Object>) object;
            if (SysDimensionEnum.Account.getNumber()
                    .equals(map.get("number")) || groupUserDefinedDims.contains(map.get("number"))) {
                groupDimensionList.add(map);
            }
        }
        this.getPageCache()
                .put(CACHE_GROUP_DIMENSION_LIST, JSON.toJSONString(groupDimensionList));

        // 动态设定左树区域的flex面板的宽度
        String flexPanel1 = FLEX_PANEL_AP_LEFT_CHOOSE;
        Map<String, Object> ctl = new HashMap<>();
        ctl.put("id", flexPanel1);
        ctl.put("type", "flexpanel");
        String flexPanel2 = "flexpanelap17";
        Map<String, Object> ctl2 = new HashMap<>();
        ctl2.put("id", flexPanel2);
        ctl2.put("type", "flexpanel");
        // With more than two dimensions to show, the left panel gets 60% and the other panel 30%;
        // otherwise 54% and 40%. The account plus one group dimension counts as two.
        if (groupDimensionList.size() > 2) {
            ctl.put("w", new LocaleString("60%"));
            ctl2.put("w", new LocaleString("30%"));
        } else {
            ctl.put("w", new LocaleString("54%"));
            ctl2.put("w", new LocaleString("40%"));
        }
        this.getView()
                .updateControlMetadata(flexPanel1, ctl);
        this.getView()
                .updateControlMetadata(flexPanel2, ctl2);
    }

    /**
     * Returns the numbers of the group dimensions that get a tree. The page cache wins; otherwise
     * the saved rule's group dimensions not flagged one-by-one are read, and the result, even an
     * empty list, is cached, so later calls do not read the rule again.
     */
    private List<String> getGroupUserDefinedDims() {
        List<String> groupUserDefinedDims = new ArrayList<>(DEFAULT_SIZE);
        String groupUserDefinedDimsStr = this.getPageCache()
                .get(CACHE_GROUP_DIM_TAB_NUMBERS);
        if (StringUtils.isNotBlank(groupUserDefinedDimsStr)) {
            groupUserDefinedDims = (List<String>)SerializationUtils.deSerializeFromBase64(groupUserDefinedDimsStr);
        } else {

            String pkId = this.getPageCache().get(CACHE_PK_ID);
            DynamicObject controlMain = BusinessDataServiceHelper.loadSingleFromCache(IDUtils.toLong(pkId),"eb_bgcontrolrulemain");
            if (controlMain!=null){
                DynamicObjectCollection groupDims = controlMain.getDynamicObjectCollection("groupdims");

                if (groupDims!=null&&!groupDims.isEmpty()){
                    for (DynamicObject groupDim:groupDims){
                        if (!groupDim.getBoolean("isobodim")&&groupDim.getDynamicObject("groupdim")!=null){
                            groupUserDefinedDims.add(groupDim.getDynamicObject("groupdim").getString("number"));
                        }
                    }
                }
            }

            this.getPageCache()
                    .put(CACHE_GROUP_DIM_TAB_NUMBERS, SerializationUtils.serializeToBase64(groupUserDefinedDims));
        }

        return groupUserDefinedDims;
    }

    /**
     * Snapshots what checkDataChanged compares later, each under the key prefixed 'old'. Main
     * fields are stored as String.valueOf text, so an unset field becomes 'null'; range and
     * group-dimension caches are copied as they are.
     */
    private void putOldCache() {
        IDataModel model = this.getModel();
        // 主表属性
        this.getPageCache()
                .put("oldperiodclassify", String.valueOf(model.getValue("periodclassify")));
        this.getPageCache()
                .put("oldcontroltype", String.valueOf(model.getValue("controltype")));
        this.getPageCache()
                .put("oldcoefficient", String.valueOf(model.getValue("coefficient")));
        this.getPageCache()
                .put("oldisbeyond", String.valueOf(model.getValue("isbeyond")));

        // 组织
        this.getPageCache()
                .put("oldorgRangeIds", ObjectSerialUtil.toByteSerialized(this.getOrgRangeIds()));

        // 分组
        this.getPageCache()
                .put("oldgroupname", String.valueOf(model.getValue("groupname")));

        for (int i = 1; i <= MAX_USER_DEFINED_DIM_NUM; i++) {
            this.getPageCache()
                    .put("oldcache_obo_members" + i, this.getPageCache()
                            .get(CACHE_OBO_MEMBERS + i));
        }
        this.getPageCache()
                .put("oldcache_sel_group_dims", this.getPageCache()
                        .get(CACHE_SEL_GROUP_DIMS));
    }

    /**
     * 初始化顺序号，并回填业务模型
     */
    private void initGourpseq() {

        Object pkId = this.getView()
                .getFormShowParameter()
                .getCustomParam("pkid");
        Long bussmodelId = null;

        // Both values come from the non-default rules of this model. bussmodel is taken from the
        // row whose id equals the pkid parameter and stays null when none matches. groupseq
        // becomes the largest non-zero sequence of their groups plus one, or 1 without any:
        // sequences 1, 3 and 0 give 2, then 4, and the zero is skipped, so 4.
        int maxSeq = 1;// 查询出顺序号的最大值+1
        QFilter qf = new QFilter("model", "=", this.getModelId()).and(
                new QFilter("isdefault", "=", '0'));
        DynamicObjectCollection mains = QueryServiceHelper.query("eb_bgcontrolrulemain",
                "id,bussmodel,model,group,controltype,periodclassify,coefficient,isbeyond,isfreetype,effectivedate,invaliddate,illustrate",
                new QFilter[] {qf});
        if (mains.size() > 0) {
            List<Long> groupIds = new ArrayList<>(DEFAULT_SIZE);
            for (DynamicObject main : mains) {
                groupIds.add(main.getLong("group"));
                if (pkId != null && pkId.toString()
                        .equals(main.getString("id"))) {
                    bussmodelId = main.getLong("bussmodel");
                }
            }
            QFilter qfGroup = new QFilter("id", "in", groupIds);
            DynamicObjectCollection groups = QueryServiceHelper
                    .query("eb_bgcontrolrulegroup", "id,groupname,groupseq", new QFilter[] {qfGroup});
            for (DynamicObject doc : groups) {
                if (doc.getInt("groupseq") != 0 && doc.getInt("groupseq") >= maxSeq) {
                    maxSeq = doc.getInt("groupseq") + 1;
                }
            }
        }

        // When no saved row matched, this writes null; the business-model branch of
        // propertyChanged answers a null new value by writing the old one back.
        this.getModel()
                .setValue("bussmodel", bussmodelId);

        this.getModel()
                .setValue("groupseq", maxSeq);
        this.getView()
                .setEnable(false, "groupseq");

    }

    /**
     * Builds the dimension list cache: one map per dimension with its position, id, name and
     * number, in the order of getAllDimensions(true); that position becomes the control suffix.
     * The account dimension id is cached separately and also set as the current dimension. For a
     * BGMD model without a business model the list is emptied, so no tree is shown.
     */
    private void initInitialDimension() {

        String accountId = "";

        // 维度列表
        List<Map<String, Object>> dimensionList = new ArrayList<>(DEFAULT_SIZE);

        DynamicObjectCollection docs = this.getAllDimensions(true);
        if (CommonUtils.isBgmdModel(this.getModelId()) && this.getBussModelId() == 0) {
            docs.clear();
        }
        if (!docs.isEmpty()) {
            for (int i = 0; i < docs.size(); i++) {
                DynamicObject doc = (DynamicObject) docs.get(i);
                String id = doc.get("id")
                        .toString();
                String name = doc.getString("name");
                Map<String, Object> map = new HashMap<>(DEFAULT_SIZE);
                map.put("index", i);
                map.put("id", id);
                map.put("name", name);
                map.put("number", doc.getString("number"));
                dimensionList.add(map);
                if (SysDimensionEnum.Account.getNumber()
                        .equals(doc.getString("number"))) {
                    accountId = doc.getString("id");
                }
            }
        }
        this.getPageCache()
                .put(CACHE_DIMENSION_ACCOUNT_ID, accountId);

        this.getPageCache()
                .put(CUR_DIMENSION_ID, accountId);// 默认展示科目的树

        this.getPageCache()
                .put(CACHE_DIMENSION_LIST, JSON.toJSONString(dimensionList));
    }

    /**
     * Reads this model's dimensions ordered by dseq then createtime: the non-system ones, plus the
     * account when asked. Outside EB models the result is narrowed by the control-dimension
     * setting of the current business model: when that setting lists dimension ids only those
     * remain, and when it lists none only the account remains.
     */
    private DynamicObjectCollection getAllDimensions(boolean isHasAccount) {

        // 当前模型下的所有维度

        long modelId = this.getModelId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        boolean isEB = modelCacheHelper.getModelobj().isModelByEB();

        Set<Long> bgmControlDimIds = new HashSet<>(10);

        QFBuilder qb1 = new QFBuilder();
        qb1.add(new QFilter("issysdimension", "=", "0"));
        if (isHasAccount){
            qb1.or("number", "=", SysDimensionEnum.Account.getNumber());
        }

        qb1.and("model", "=", modelId);
        DynamicObjectCollection docs = QueryServiceHelper
            .query("epm_dimension", "id,name,issysdimension,number,description,dseq", qb1.toArray(),
                "dseq, createtime");

        if (!isEB){
            Collection<DynamicObject> bgmControlDims=
                BusinessDataServiceHelper.loadFromCache("eb_bgmcontroldimension",
                    new QFilter("model", "=", modelId).and("businessmodel", "=", this.getBussModelId()).toArray())
                    .values();

            List<Set<Long>> dimIds =
                bgmControlDims.stream().map(p -> p.getDynamicObjectCollection("entryentity").stream()
                    .map(m -> m.getLong("dimensionid")).collect(
                        Collectors.toSet())).collect(Collectors.toList());
            // Only the first setting record returned is used when several are found for the model
            // and business model.
            if (dimIds.size()>0){
                bgmControlDimIds.addAll(dimIds.get(0));
            }

            if (bgmControlDimIds.size() >0){
                docs.removeIf(p->!bgmControlDimIds.contains(p.getLong("id")));
            }

            if (bgmControlDimIds.size()==0){
                Iterator<DynamicObject> iterator = docs.iterator();
                while (iterator.hasNext()){
                    DynamicObject next = iterator.next();
                    if (!SysDimensionEnum.Account.getNumber().equals(next.getString("number"))){
                        iterator.remove();
                    }
                }
            }
        }
        return docs;
    }

    /**
     * Builds the tree for one dimension, caches it as JSON under this suffix and replaces the
     * control's nodes with it. For the account tree of a BGMD model, dataset nodes are inserted as
     * disabled parents and accounts move under their dataset; with a single dataset that dataset
     * is expanded instead of the root. A null root returns before the control or cache are
     * touched.
     */
    private void initLeftTree(String dimensionEntity, Long dimensionId, Integer seq, Map<String, Object> map,
                                  String showTypeLeft) {
        TreeNode rootleft = null;
        String expandId = "";
        if (dimensionEntity.equals("epm_accountmembertree")) {
            rootleft = this.getAccountTreeRoot(showTypeLeft);
            if (ModelServiceHelper.isBGMDModel(this.getModelId())) {
                Map<String, TreeNode> datasets = this.queryDatasetNode(rootleft, showTypeLeft);
                if (null != rootleft && null != datasets && datasets.size() > 0) {
                    List<TreeNode> children = rootleft.getChildren();
                    rootleft.setChildren(new ArrayList<>(datasets.values()));
                    updateAccountByDataset(rootleft, children, datasets);
                    if (datasets.size() == 1) {
                        expandId = datasets.values().iterator().next().getId();
                    }
                }

            }
        } else {
            rootleft = this.getLeftRoot(dimensionEntity, dimensionId, map, seq, showTypeLeft);
        }
        if (null == rootleft) {
            return;
        }
        // A blank parent id marks the root; getCurChooseGroupMemberIds relies on it to skip the
        // root when collecting checked members.
        rootleft.setParentid("");
        this.getPageCache()
                .put(CACHE_LEFT_TREE + seq, SerializationUtils.toJsonString(rootleft));
        TreeView treeleft = this.getView()
                .getControl(TREE_LEFT + seq);
        treeleft.deleteAllNodes();
        treeleft.updateNode(rootleft);
        treeleft.addNode(rootleft);

        if (StringUtils.isNotEmpty(expandId)) {
            treeleft.expand(expandId);
        } else {
            treeleft.expand(rootleft.getId());
        }
    }

    /**
     * Loads the model's datasets, narrowed to the business model when one is set, ordered by
     * number, as disabled nodes under the given root. The linked map keeps that order and is keyed
     * by dataset id, so accounts can find their dataset in updateAccountByDataset.
     */
    private Map<String, TreeNode> queryDatasetNode(TreeNode root, String showTypeLeft) {
        Map<String, TreeNode> datasets = Maps.newLinkedHashMap();
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", this.getModelId());
        if (IDUtils.isNotEmptyLong(this.getBussModelId())) {
            builder.add("businessmodel", "=", this.getBussModelId());
        }
        Map<Object, DynamicObject> _datasets = BusinessDataServiceHelper.loadFromCache("eb_dataset",
                "id, name, number", builder.toArray(), "number");
        if (null != _datasets) {
            for (DynamicObject _dataset : _datasets.values()) {
                TreeNode _node = this.transNode(_dataset, showTypeLeft);
                _node.setParentid(root.getId());
                _node.setDisabled(true);
                datasets.put(_node.getId(), _node);
            }
        }
        return datasets;
    }

    /**
     * Re-parents each former root child under the dataset named by its bussmodelId data entry,
     * which getAccountTreeRoot fills with the account's dataset id. Children without a matching
     * dataset are added back under the root. Any null argument leaves the tree as it is.
     */
    private void updateAccountByDataset(TreeNode root, List<TreeNode> children, Map<String, TreeNode> datasetMap) {
        if (null == root || null == children || null == datasetMap) {

        } else {
            for (TreeNode child : children) {
                String datasetId = IDUtils.toString(this.getTreeNodeProperty(child, "bussmodelId"));
                TreeNode datasetNode = datasetMap.get(datasetId);
                if (null != datasetNode) {
                    child.setParentid(datasetNode.getId());
                    datasetNode.addChild(child);
                } else {
                    root.addChild(child);
                }
            }
        }
    }

    /**
     * Reads one entry of a node's data map; returns null for a null node or name, or when the data
     * is not a map.
     */
    private Object getTreeNodeProperty(TreeNode node, String propertyName) {
        if (null == node || null == propertyName) {
            return null;
        } else {
            if (node.getData() instanceof Map) {
                return ((Map)node.getData()).get(propertyName);
            } else {
                return null;
            }
        }
    }

    /**
     * Dataset node: its id is the dataset id, its text is the localized dataset caption around the
     * number or name chosen by the show type, and its data map carries id, name and number.
     */
    protected TreeNode transNode(DynamicObject dataset, String showTypeLeft) {
        TreeNode node = new TreeNode();
        node.setId(dataset.getString("id"));
        node.setText(ResManager.loadResFormat("数据集：%1","ControlRuleGroupAddPlugin_42",
                        "epm-eb-formplugin", new Object[]{this.getTreeNodeTextByShowType(showTypeLeft, dataset.getString("number"),
                                dataset.getString("name"))}));
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("id", dataset.get("id"));
        dataMap.put("name", dataset.getString("name"));
        dataMap.put("number", dataset.getString("number"));
        node.setData(dataMap);
        return node;
    }

    /**
     * 获取指定维度的成员树根节点
     */
    private TreeNode getLeftRoot(String dimensionEntity, Long dimensionId, Map<String, Object> dimProps, Integer seq,
                                     String showTypeLeft) {
        // Members of this dimension in this model, leaving out those whose source is the analysis
        // view.
        QFilter qf = new QFilter("model", "=", this.getModelId());
        qf.and("dimension", "=", dimensionId);
        qf.and("membersource", "!=",
                MemberSourceEnum.ANALYZE_VIEW.getIndex());

        // 指定维度有权限的成员id

        Long bussModelId = this.getBussModelId();
        // The read-permission filter is added only when the passed properties describe this same
        // dimension; a null permission set adds no id filter, so all members are read.
        if (null != dimProps && dimensionId.equals(IDUtils.toLong(dimProps.get("id")))) {

            Set<Long> hasPermIds = DimMembPermHelper.getPermMemberIds(String.valueOf(dimProps.get("number")), this.getModelId(),
                    bussModelId, null, DimMembPermType.READ, true);
            if (hasPermIds != null) {
                qf.and("id", "in", hasPermIds);
            }
        }

        String selectFields = "id,name,number,parent.id,isleaf,level,dimension dimensionId,membersource";
        Map<String, TreeNode> allNode = new HashMap<String, TreeNode>(DEFAULT_SIZE);
        TreeNode rootleft = null;

        Long viewid = null;
        DynamicObject query = null;
        Boolean isBgm = CommonUtils.isBgmdModel(this.getModelId());
        // For a BGMD model and a custom dimension, the dimension view set for the business model
        // is looked up; its source decides which table the members are read from.
        if (isBgm && null != dimProps && (dimProps.size() != 0)
                && dimensionEntity.equals("epm_userdefinedmembertree")) {
            viewid = BusinessModelServiceHelper.getInstance()
                    .getViewId(bussModelId, dimProps.get("number")
                            .toString(), this.getModelId());

            query = QueryServiceHelper.queryOne("eb_dimensionview", "source",
                    new QFilter[] {new QFilter("id", "=", viewid)});
        }
        DataSet ds = null;
        // The member table is used when the model is not BGMD or the view's source is '1'.
        // Otherwise members come from the view's member rows, whose memberid column is kept as
        // memberId, so combinations store the member id rather than the view row id.
        Boolean isBaseView = (query != null && "1".equals(query.getString("source"))) || !isBgm;

        if (isBaseView) {
            ds = QueryServiceHelper.queryDataSet(this.getClass()
                    .getName(), dimensionEntity, selectFields, qf.toArray(), "level,longnumber");
        } else {

            selectFields += ",memberid";

            ds = QueryServiceHelper.queryDataSet(this.getClass()
                            .getName(), "eb_viewmember", selectFields,
                    new QFilter[] {new QFilter("view", "=", viewid)}, "level,longnumber");
        }
        Map<String, Map<String, String>> memberMap = new HashMap<>(DEFAULT_SIZE);

        // Rows arrive ordered by level then longnumber, so a parent row comes before its children.
        // The first row becomes the root, later rows attach to an already-seen parent, and a row
        // whose parent was not seen is not attached anywhere.
        Iterator<Row> it = ds.iterator();
        while (it.hasNext()) {
            Row rootRow = it.next();
            TreeNode node = new TreeNode();
            node.setId(rootRow.getString("id"));
            Map<String, String> detailMap =
                    memberMap.computeIfAbsent(rootRow.getString("id"), f -> new HashMap<>(DEFAULT_SIZE));

            detailMap.put("number", rootRow.getString("number"));
            detailMap.put("name", rootRow.getString("name"));

            node.setText(this.getTreeNodeTextByShowType(showTypeLeft, rootRow.getString("number"),
                    rootRow.getString("name")));
            node.setParentid(rootRow.getString("parent.id"));
            Map<String, String> data = new HashMap<>();
            data.put("name", rootRow.getString("name"));
            data.put("number", rootRow.getString("number"));
            data.put("dimension", rootRow.getString("dimensionId"));
            data.put("id", rootRow.getLong("id")
                    .toString());
            if (isBaseView) {
                data.put("memberId", rootRow.getString("id"));
            } else {
                data.put("memberId", rootRow.getString("memberid"));
            }
            node.setData(data);

            if (null == rootleft) {
                rootleft = node;
            } else {
                // 按层级排序，父节点总在子节点之前出现
                if (allNode.containsKey(node.getParentid())) {
                    TreeNode parentNode = allNode.get(node.getParentid());
                    if (parentNode.getChildren() == null) {
                        parentNode.setChildren(new ArrayList<TreeNode>(DEFAULT_SIZE));
                    }
                    parentNode.getChildren()
                            .add(node);
                }
            }
            allNode.put(node.getId(), node);
        }
        // With no rows, a single node built from the dimension properties serves as the root. When
        // the id there is absent, String.valueOf gives 'null' and the node is labelled with the
        // localized root text.
        if (null == rootleft) {
            TreeNode node = new TreeNode();
            String id = String.valueOf(dimProps.get("id"));
            String number = String.valueOf(dimProps.get("number"));
            String name = String.valueOf(dimProps.get("name"));

            node.setId(id);
            Map<String, String> detailMap = memberMap.computeIfAbsent(id, f -> new HashMap<>(DEFAULT_SIZE));
            detailMap.put("number", number);
            detailMap.put("name", name);

            node.setText(this.getTreeNodeTextByShowType(showTypeLeft, number, name));
            if (node.getId()
                    .equals("null")) {
                node.setText(ResManager.loadKDString("根节点","ControlRuleGroupAddPlugin_100",
                                "epm-eb-formplugin", new Object[0]));
            }
            return node;
        }
        return rootleft;
    }

    /**
     * 返回科目树的根节点
     * 
     * @return
     */
    private TreeNode getAccountTreeRoot(String showTypeLeft) {

        RequestContext.get().getUserId();
        Long bussModelId = this.getBussModelId();

        // 管报/预算模型未选择业务模型时不展示科目树
        if ((CommonUtils.isBgmdModel(this.getModelId()) || ModelUtil.isBGModel(this.getModelId()))
                && bussModelId == 0) {
            return null;
        } else {
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());

            Map<Long, Long> allBusmodelandDataset = CommonUtils.getAllBusmodelandDataset(this.getModelId());

            // 科目权限
            Set<Long> hasPermIds = DimMembPermHelper.getReadPermMembIds(SysDimensionEnum.Account.getNumber(),
                    this.getModelId(), bussModelId, null, true);

            List<Member> accounts = modelCacheHelper.getMembers(null, SysDimensionEnum.Account.getNumber());
            // Sorted by level, then long number, so parents come before their children, as in
            // getLeftRoot.
            accounts = accounts.stream().sorted(Comparator.comparing(Member::getLevel).thenComparing((Function<Member, String>) Member::getLongNumber)).collect(Collectors.toList());
            Map<String, TreeNode> allNode = new HashMap<String, TreeNode>(DEFAULT_SIZE);
            TreeNode rootleft = null;
            Map<String, Map<String, String>> accountMemMap = new HashMap<>(DEFAULT_SIZE);

            for (Member account : accounts) {
                // The first account becomes the root whatever its permission; later accounts are
                // skipped without read permission. A null permission set restricts nothing.
                if (rootleft != null && null != hasPermIds && !hasPermIds.contains(account.getId())) {
                    continue;

                }

                TreeNode node = new TreeNode();
                String id = String.valueOf(account.getId());
                node.setId(id);
                Map<String, String> detailMap = accountMemMap.computeIfAbsent(id, f -> new HashMap<>(DEFAULT_SIZE));
                detailMap.put("number", account.getNumber());
                detailMap.put("name", account.getName());

                node.setText(this.getTreeNodeTextByShowType(showTypeLeft, account.getNumber(), account.getName()));

                if (account.getParentId() == null || account.getParentId()
                        .equals(0L)) {
                    node.setParentid("");
                } else {
                    node.setParentid(String.valueOf(account.getParentId()));
                }

                Map<String, String> data = new HashMap<String, String>(DEFAULT_SIZE);
                data.put("id", String.valueOf(account.getId()));
                data.put("name", account.getName());
                data.put("number", account.getNumber());
                data.put("dimensionid", String.valueOf(account.getDimension()
                        .getId()));
                Long datasetId = account.getDatasetId();
                if (datasetId != null) {
                    data.put("bussmodelId", datasetId.toString());
                }
                node.setData(data);

                if (rootleft == null) {
                    rootleft = node;
                } else {
                    // An account stays only when its dataset maps to the current business model; a
                    // dataset unknown to the map counts as business model 0, so with no business
                    // model those accounts stay. The parent lookup falls back to the root when the
                    // parent was skipped or dropped, so such accounts hang directly under the
                    // root.
                    Long bussmodelId = allBusmodelandDataset.get(datasetId);
                    if (bussmodelId == null) {
                        bussmodelId = 0L;
                    }

                    if (bussModelId.longValue() == bussmodelId) {
                        // 父节点
                        TreeNode parentNode = allNode.get(node.getParentid());
                        if (parentNode == null) {
                            parentNode = rootleft;
                        }

                        List<TreeNode> children = parentNode.getChildren();
                        if (children == null) {
                            children = new ArrayList<TreeNode>(DEFAULT_SIZE);
                        }
                        children.add(node);
                        parentNode.setChildren(children);
                    } else {
                        // A dropped account is never registered in allNode, so its children also
                        // fall back to the root when their own business-model check passes.
                        node = null;
                    }

                }
                if (null != node) {
                    allNode.put(node.getId(), node);
                }
            }
            return rootleft;
        }

    }

    /**
     * Example: number '6001' and name 'Sales' give '6001' for '1', 'Sales' for '2', and '6001
     * Sales' for '3' or blank; any other value shows the name.
     */
    private String getTreeNodeTextByShowType(String showType, String number, String name) {
        String text = name;
        showType = StringUtils.isBlank(showType) ? "3" : showType;
        switch (showType) {
            case "1":
                text = number;
                break;
            case "2":
                text = name;
                break;
            case "3":
                text = number + " " + name;
                break;
            default:
                break;
        }
        return text;
    }

    /**
     * 编辑时回显数据
     */
    private void initEntryEntity() {
        // Hides the seven range fields and all eight dimension and member columns; later steps
        // show only the ones in use.
        for (int i = 1; i <= MAX_USER_DEFINED_DIM_NUM; i++) {
            getView().setVisible(false, OBO_MEM_RANGE + i);
        }

        for (int i = 0; i < 8; i++) {
            getView().setVisible(false, GROUP_DIM_COLUMN + i);
            getView().setVisible(false, GROUP_MEM_COLUMN + i);
        }

        Map<String, Object> customParams = this.getView()
                .getFormShowParameter()
                .getCustomParams();
        // pageState decides the mode. editGroup refills the page from the saved rule and locks the
        // business model when control records already exist for it. addGroup takes the business
        // model id from the custom parameter, which must then parse as a Long.
        if ("editGroup".equals(customParams.get("pageState"))) {
            // 编辑
            Long pkid = IDUtils.toLong(customParams.get("pkid"));
            this.backfillData2Page(pkid);

            boolean isExit = BgControlUtils.hasBgControlRecord(this.getModelId(), this.getBussModelId());
            if (isExit) {
                this.getView()
                        .setEnable(false, BUSSMODEL);
            }

        } else if ("addGroup".equals(customParams.get("pageState"))) {
            // 新增
            Long bussModelId = Long.valueOf((String)customParams.get("bussmodel"));
            this.getModel().setValue("bussmodel", bussModelId);
        }

    }

    /**
     * 回填编辑时的数据
     * 
     * @param pkid
     */
    private void backfillData2Page(Long pkid) {
        // 回填主表数据
        DynamicObject mainRow = QueryServiceHelper.queryOne("eb_bgcontrolrulemain",
                ControlRuleHelper.MAIN_SELECTFIELDS, new QFilter[] {new QFilter("id", "=", pkid)});
        // Copies each main field by name, so every name in MAIN_FIELDS must be among the selected
        // fields of the query; illustrate is then loaded again through loadSingle and overwrites
        // the copied value.
        IDataModel model = this.getModel();
        String[] params = MAIN_FIELDS.split(",");
        for (String param : params) {
            model.setValue(param, mainRow.get(param));
        }
        // 控制方式与时间范围同步
        String periodclassify = mainRow.getString("periodclassify");

        // 说明字段单独加载
        DynamicObject illustrateObj = BusinessDataServiceHelper.loadSingle(pkid, "eb_bgcontrolrulemain", "id,illustrate");
        Object illustrate = illustrateObj.get("illustrate");
        model.setValue("illustrate", illustrate);

        // needNull is false, so the control type just copied from the row is kept while the combo
        // items are narrowed to its period classification.
        this.setControlType(periodclassify, false);
        // 分组信息回填
        QFilter qGroupId = new QFilter("id", "=", mainRow.getLong("group"));
        DynamicObject groupRow = QueryServiceHelper.queryOne("eb_bgcontrolrulegroup",
                "id,groupname,groupseq", new QFilter[] {qGroupId});
        model.setValue("groupname", groupRow.get("groupname"));
        model.setValue("groupseq", groupRow.get("groupseq"));
        // 适用组织回填
        List<OrgMemberDto> records = ControlRuleHelper
                .getOrgList(new QFilter[] {new QFilter("controlrulemainid", "=", pkid)});
        String orgrange = records.stream()
                .map(OrgMemberDto::getName)
                .collect(Collectors.joining(","));
        // The organisations go to checkedOrgs, the key getCheckedOrg reads, and their names joined
        // by commas fill the display field.
        this.getPageCache()
                .put("checkedOrgs", ObjectSerialUtil.toByteSerialized(records));
        this.getModel()
                .setValue("orgrange", orgrange);

        // 将顺序号、适用组织、期间分类置灰
        this.getView()
                .setEnable(false, "groupseq", "orgrange", "periodclassify");

        // 已选择的分组维度
        List<GroupDimensionPojo> selGroupUserDefinedDimensions = this.getSelGroupUserDefinedDimensions(pkid);
        // 回显分组维度
        this.writeBackGroupUserDefineDim(selGroupUserDefinedDimensions, new ArrayList<>(DEFAULT_SIZE));

        // 逐一成员范围回显
        List<OboMemberRangePojo> selOboMemRanges = this.getSelOboMemRanges(pkid);
        // Ranges are grouped by dimension id and written only for dimensions still among the
        // control dimensions; the control position becomes the suffix of the range field and
        // cache.
        Map<Long, List<OboMemberRangePojo>> grpOboMemberRangeMap = selOboMemRanges.stream()
                .collect(Collectors.groupingBy(k -> k.getOboDim()));
        Map<Long, Integer> map = this.getControlDimIdAndIndexMap();

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());

        for (Map.Entry<Long, Integer> entry : map.entrySet()) {
            // 维度id
            Long dimId = entry.getKey();
            // 维度在预算收支管控中维度的顺序
            Integer index = entry.getValue();

            List<OboMemberRangePojo> oboMemberRangePojos = grpOboMemberRangeMap.get(dimId);

            if (CollectionUtils.isNotEmpty(oboMemberRangePojos)) {
                Dimension dimension = modelCacheHelper.getDimension(dimId);
                if (dimension == null || !this.getControlDims()
                        .contains(dimension.getId())) {
                    continue;// 维度已被删除
                }
                this.writeBackObOMemRange(oboMemberRangePojos, index, modelCacheHelper, dimension);
            }
        }

        // 回显分组成员
        this.writeBackGroupMembers(pkid);
    }

    /**
     * 回显分组成员到页面
     * 
     * @param mainId
     */
    private void writeBackGroupMembers(Long mainId) {

        // Refills the combination grid from the saved rule through getGroupMems, so rows saved
        // without an account are expanded first. Also rebuilds the chosen-account cache that the
        // save path reads.
        DynamicObject controlMain = BusinessDataServiceHelper.loadSingleFromCache(mainId, "eb_bgcontrolrulemain");
        if (null == controlMain) {
            return;
        }
        DynamicObjectCollection dimentions = controlMain.getDynamicObjectCollection("dimentions");
        if (null == dimentions || dimentions.isEmpty()) {
            return;
        }
        DynamicObjectCollection groupMems = this.getGroupMems(controlMain, dimentions);

        Set<String> chooseAccountSet = new HashSet<>(groupMems.size());

        Map<String, Set<Long>> allGroupMembers = new HashMap<String, Set<Long>>(DEFAULT_SIZE);

        IDataModel model = this.getModel();
        // Rows are created and filled between beginInit and endInit, then the grid is refreshed
        // once with updateView.
        model.beginInit();
        model.batchCreateNewEntryRow(SEL_GROUP_ENTRY_ENTITY, groupMems.size());
        for (int i = 0; i < groupMems.size(); i++) {
            DynamicObject entity = model.getEntryRowEntity(SEL_GROUP_ENTRY_ENTITY, i);
            DynamicObject groupMem = (DynamicObject)groupMems.get(i);
            // Each row's search text is the number and name of every filled member appended
            // without a separator between members, e.g. '6001 Sales' then '55 North' give '6001
            // Sales55 North'.
            StringBuilder numberAndName = new StringBuilder();
            // 科目
            DynamicObject groupAccount = groupMem.getDynamicObject(GROUP_ACCOUNT);
            entity.set("groupmem0", groupAccount);
            if (groupAccount != null) {
                long groupAccountId = groupAccount.getLong("id");
                chooseAccountSet.add(IDUtils.toString(groupAccountId));
                numberAndName.append(groupAccount.getString("number"))
                        .append(" ")
                        .append(groupAccount.getString("name"));
                Set<Long> groupMembers =
                        allGroupMembers.computeIfAbsent("groupdim0", f -> Sets.newLinkedHashSet());
                groupMembers.add(groupAccountId);
            }

            // Dimension id and member are copied for every position 1..7, empty ones included, but
            // only filled positions add search text.
            for (int j = 1; j <= MAX_USER_DEFINED_DIM_NUM; j++) {
                long dimId = groupMem.getLong("userdefineddimid" + j);
                DynamicObject member = groupMem.getDynamicObject("userdefined" + j);

                entity.set(GROUP_DIM_COLUMN + j, dimId);
                entity.set(GROUP_MEM_COLUMN + j, member);
                if (dimId > 0 && member != null) {
                    numberAndName.append(member.getString("number"))
                            .append(" ")
                            .append(member.getString("name"));
                    Set<Long> groupMembers =
                            allGroupMembers.computeIfAbsent("groupdim" + j, f -> Sets.newLinkedHashSet());
                    groupMembers.add(member.getLong("id"));
                }

            }

            entity.set(SEL_LONG_CONTENT, numberAndName.toString());
        }
        model.endInit();

        this.getView()
                .updateView(SEL_GROUP_ENTRY_ENTITY);

        List<String> chooseAccountList = new ArrayList<>(chooseAccountSet);
        this.getPageCache()
                .put(CACHE_ALL_CHECK_ACCOUNT, SerializationUtils.toJsonString(chooseAccountList));

    }

    /**
     * 编辑数据
     * 
     * @return
     */
    private List<String> editData() {
        // Rebuilds the edited rule from the page: main fields, accounts, group dimensions,
        // one-by-one ranges and combinations, then validates. Returned messages end the method
        // before anything is deleted or written; the caller shows them as conflicts.
        Map<String, String> cache = this.getCacheRight();// 获取维度左树的勾选情况

        List<String> accountIds = this.getChooseAccountList();

        Long mainId = IDUtils.toLong(this.getPageCache()
                .get(CACHE_PK_ID));
        DynamicObject mainRow = BusinessDataServiceHelper.loadSingle(mainId, "eb_bgcontrolrulemain");

        // 更新人
        mainRow.set("modifier", UserUtils.getUserId());
        // 修改时间
        mainRow.set("modifydate", TimeServiceHelper.now());

        this.setModelData2DynamicObject(mainRow, MAIN_FIELDS.split(","));

        // 科目信息
        for (int i = 0; i < accountIds.size(); i++) {
            DynamicObjectCollection childAccounts = mainRow.getDynamicObjectCollection("accounts");
            DynamicObject rowAccount = new ORMImpl().newDynamicObject("eb_bgcontrolrulemain.accounts");

            rowAccount.set("account", IDUtils.toLong(accountIds.get(i)));
            childAccounts.add(rowAccount);
        }

        // 显示用科目名称
        DynamicObjectCollection accountNameList = QueryServiceHelper.query("epm_accountmembertree", "name", new QFilter("id", "in", IDUtils.toLongs(accountIds))
                .toArray());
        String showAccount = accountNameList.stream()
                .map(k -> k.getString("name"))
                .collect(Collectors.joining(","));
        // showaccount is set only when the joined names are non-empty and shorter than 600
        // characters; otherwise the field keeps its earlier value.
        if (StringUtils.isNotEmpty(showAccount) && showAccount.length() < 600) {
            mainRow.set("showaccount", showAccount);
        }

        // 分组维度
        DynamicObjectCollection groupUserDefineDims = mainRow.getDynamicObjectCollection(GROUP_DIMS_ENTRY_ENTITY);
        String groupUserDefineDim = (String)this.getModel()
                .getValue(GROUP_USER_DEFINE_DIM);
        Map<Long, Integer> map = this.getControlDimIdAndIndexMap();

        if (StringUtils.isNotBlank(groupUserDefineDim)) {
            String cacheGroupDims = this.getPageCache()
                    .get(CACHE_SEL_GROUP_DIMS);
            if (StringUtils.isNotBlank(cacheGroupDims)) {

                // Rows are replaced only when the cache holds a selection; a filled field with an
                // empty cache leaves the saved rows as they were.
                groupUserDefineDims.clear();
                List<GroupDimensionPojo> groupDimensionPojos =
                        (List<GroupDimensionPojo>)SerializationUtils.deSerializeFromBase64(cacheGroupDims);
                for (GroupDimensionPojo groupDimensionPojo : groupDimensionPojos) {
                    DynamicObject rowDimention = new DynamicObject(groupUserDefineDims.getDynamicObjectType());
                    rowDimention.set("groupdim", groupDimensionPojo.getGroupDim());
                    rowDimention.set("isobodim", groupDimensionPojo.getOboDim());

                    // 控制维度的顺序
                    Integer integer = map.get(groupDimensionPojo.getGroupDim());
                    // obodimindex stores the dimension's control position; a dimension absent from
                    // the map gives a null Integer, which is passed to IDUtils.toLong as it is.
                    rowDimention.set("obodimindex", IDUtils.toLong(integer));

                    rowDimention.set("ismemberrange", groupDimensionPojo.getMemberRange());
                    groupUserDefineDims.add(rowDimention);
                }
            }

            // Keeps at most 50 characters, e.g. a 60-character text keeps its first 50.
            mainRow.set("showgroupdim", groupUserDefineDim.substring(0, groupUserDefineDim.length() > 50 ? 50
                    : groupUserDefineDim.length()));

        } else {
            // 没有选择分组维度
            groupUserDefineDims.clear();
        }

        DynamicObjectCollection oboMemRanges = mainRow.getDynamicObjectCollection(OBO_MEM_RANGES_ENTRY_ENTITY);
        String cacheOboMembers = "";
        // Either branch ends with the collection emptied, so the ranges are always rebuilt from
        // the seven caches below.
        for (int i = 1; i <= MAX_USER_DEFINED_DIM_NUM; i++) {
            cacheOboMembers = this.getPageCache()
                    .get(CACHE_OBO_MEMBERS + i);
            if (StringUtils.isNotBlank(cacheOboMembers)) {
                oboMemRanges.clear();
                break;
            }
        }
        if (StringUtils.isBlank(cacheOboMembers)) {
            // 所有逐一成员维度均没有选择成员
            oboMemRanges.clear();
        }
        for (int i = 1; i <= MAX_USER_DEFINED_DIM_NUM; i++) {
            cacheOboMembers = this.getPageCache()
                    .get(CACHE_OBO_MEMBERS + i);
            if (StringUtils.isNotBlank(cacheOboMembers)) {

                List<OboMemberRangePojo> oboMemberRangePojos =
                    (List<OboMemberRangePojo>)SerializationUtils.deSerializeFromBase64(cacheOboMembers);
                for (OboMemberRangePojo oboMemberRangePojo : oboMemberRangePojos) {
                    DynamicObject rowDimention = new DynamicObject(oboMemRanges.getDynamicObjectType());
                    rowDimention.set("obomember", oboMemberRangePojo.getOboMember());
                    rowDimention.set("obodim", oboMemberRangePojo.getOboDim());
                    rowDimention.set("memrange", oboMemberRangePojo.getMemRange());

                    oboMemRanges.add(rowDimention);
                }

            }
        }

        // Combination rows are rebuilt from the grid: position 0 goes to groupaccount, positions
        // 1..7 to the dimension id and member columns.
        DynamicObjectCollection groupMems = mainRow.getDynamicObjectCollection("dimentions");
        groupMems.clear();
        DynamicObjectCollection selGroupEntity = this.getModel()
                .getEntryEntity(SEL_GROUP_ENTRY_ENTITY);
        for (DynamicObject dynamicObject : selGroupEntity) {
            DynamicObject rowDynamicObject = new DynamicObject(groupMems.getDynamicObjectType());
            rowDynamicObject.set("groupaccount", dynamicObject.getDynamicObject("groupmem0"));

            for (int i = 1; i <= MAX_USER_DEFINED_DIM_NUM; i++) {
                rowDynamicObject.set("userdefineddimid" + i, dynamicObject.getLong(GROUP_DIM_COLUMN + i));
                rowDynamicObject.set("userdefined" + i, dynamicObject.getDynamicObject(GROUP_MEM_COLUMN + i));
            }

            groupMems.add(rowDynamicObject);
        }

        List<String> result = this.valideBeforeSave(new DynamicObject[] {mainRow});

        if (!result.isEmpty()) {
            return result;
        }

        // 业务组织范围
        this.setOrg(mainRow);

        // 保存前先删除
        DeleteServiceHelper.delete("eb_bgcontrolruleaccount", new QFilter[] {new QFilter("id", "=", mainId)});
        DeleteServiceHelper
                .delete("eb_bgcontrolruledefineds", new QFilter[] {new QFilter("id", "=", mainId)});
        SaveServiceHelper.save(new DynamicObject[] {mainRow});

        // 修改分组
        QFilter qfGroup = new QFilter("id", "=", mainRow.get("group.id"));
        DynamicObject groupRow = BusinessDataServiceHelper.loadSingle("eb_bgcontrolrulegroup",
                "id,groupname,groupseq", new QFilter[] {qfGroup});
        groupRow.set("groupname", this.getModel()
                .getValue("groupname"));
        groupRow.set("groupseq", this.getModel()
                .getValue("groupseq"));
        SaveServiceHelper.save(new DynamicObject[] {groupRow});

        ILogService logService = ServiceFactory.getService(ILogService.class);
        String isbeyond = String.valueOf(this.getModel()
                .getValue("isbeyond"));
        String cacheIsBeyond = this.getPageCache()
                .get("cacheIsBeyond");
        String groupSign =
                this.getModel()
                        .getValue("groupname") + "(" + this.getModel()
                                .getValue("groupseq") + ")";
        // cacheIsBeyond is written by propertyChanged when the over-budget flag changes. A value
        // different from the current flag logs an on or off entry naming the model code, group and
        // accounts; otherwise a plain save entry naming the group is logged.
        if (cacheIsBeyond != null && !isbeyond.equals(cacheIsBeyond)) {
            // 是否允许超预算有变更时记录日志
            Map<String, Object> customParams = this.getView()
                    .getFormShowParameter()
                    .getCustomParams();
            String modelCode = (String)customParams.get("modelCode");
            List<String> accountNames = new ArrayList<>(DEFAULT_SIZE);
            if (StringUtils.isNotBlank(cache.get(TEXT_FIELD_0))) {
                String[] accountArr = cache.get(TEXT_FIELD_0)
                        .split(",");
                for (String name : accountArr) {
                    if (StringUtils.isNotBlank(name)) {
                        accountNames.add(name.substring(name.indexOf('-') + 1));
                    }
                }
            }
            accountNames.toString();

            if ("true".equals(isbeyond)) {
                writeLog(null, "save", new MultiLangEnumBridge("修改保存","ControlRuleGroupAddPlugin_2",
                                "epm-eb-formplugin"),
                        new MultiLangEnumBridge("体系编码“%1$s”，分组控制方式“%2$s”，科目“%3$s”已开启允许超预算。","ControlRuleGroupAddPlugin_28",
                                "epm-eb-formplugin"), new String[] {modelCode, groupSign, showAccount});
            } else if ("false".equals(isbeyond)) {
                writeLog(null, "save", new MultiLangEnumBridge("修改保存","ControlRuleGroupAddPlugin_2",
                                "epm-eb-formplugin"),
                        new MultiLangEnumBridge("体系编码“%1$s”，分组控制方式“%2$s”，科目“%3$s”已关闭允许超预算。","ControlRuleGroupAddPlugin_29",
                                "epm-eb-formplugin"), new String[] {modelCode, groupSign, showAccount});
            }
        } else {
            // 常规日志
            MultiLangEnumBridge opName = new MultiLangEnumBridge("修改保存","ControlRuleGroupAddPlugin_2",
                    "epm-eb-formplugin");
            MultiLangEnumBridge opDescription =
                    new MultiLangEnumBridge("编号“%1$s”，保存成功。","ControlRuleGroupAddPlugin_3",
                            "epm-eb-formplugin");
            OperationLogUtil.log(this.getBizAppId(), this.getBizEntityNumber(), null, null, opName, opDescription,
                    new String[] {groupSign});
        }

        return result;
    }

    /**
     * 校验柔性系数及已选分组成员
     */
    private String checkData() {
        // The coefficient must lie in (0, 9.99]: 0 and 10 fail, 0.01 and 9.99 pass, and null
        // fails. Then at least one combination row is required. An empty string means the page
        // passed.
        IDataModel model = this.getModel();
        BigDecimal coefficient = (BigDecimal)model.getValue("coefficient");
        if (coefficient != null && coefficient.compareTo(new BigDecimal("9.99")) <= 0
                && coefficient.compareTo(new BigDecimal("0")) > 0) {

        } else {
            return ResManager.loadKDString("请按要求填写“柔性系数”。","ControlRuleGroupAddPlugin_4",
                    "epm-eb-formplugin", new Object[0]);
        }

        int selectCount = this.getModel()
                .getEntryRowCount(SEL_GROUP_ENTRY_ENTITY);
        if (selectCount == 0) {
            return ResManager.loadKDString("已选择分组成员不允许为空。","ControlRuleGroupAddPlugin_36",
                    "epm-eb-formplugin", new Object[0]);
        }
        return "";
    }

    /**
     * Organisation ids from the orgRangeIds key, deserialized from bytes; an absent key gives an
     * empty list.
     */
    private List<String> getOrgRangeIds() {
        String orgIdsStr = this.getPageCache()
                .get("orgRangeIds");
        List<String> orgRangeIds = orgIdsStr == null ? new ArrayList<>(DEFAULT_SIZE)
                : (List<String>)ObjectSerialUtil.deSerializedBytes(orgIdsStr);
        return orgRangeIds;
    }

    /**
     * 新增数据
     * 
     * @return
     */
    private List<String> saveData() {

        // Inserts a new rule: builds the main row from the page, validates it, saves it, then
        // creates its group row with the id generated here, so the rule points at that group.
        DynamicObject main = BusinessDataServiceHelper.newDynamicObject("eb_bgcontrolrulemain");

        // 科目信息
        List<String> accountIds = this.getChooseAccountList();
        for (int i = 0; i < accountIds.size(); i++) {
            DynamicObjectCollection childAccounts = main.getDynamicObjectCollection("accounts");
            DynamicObject rowAccount = new DynamicObject(childAccounts.getDynamicObjectType());
            rowAccount.set("account", accountIds.get(i));
            childAccounts.add(rowAccount);
        }

        // 显示用科目名称
        DynamicObjectCollection accountNameList = QueryServiceHelper.query("epm_accountmembertree", "name", new QFilter("id", "in", IDUtils.toLongs(accountIds))
                .toArray());
        String showAccount = accountNameList.stream()
                .map(k -> k.getString("name"))
                .collect(Collectors.joining(","));
        if (StringUtils.isNotEmpty(showAccount) && showAccount.length() < 600) {
            main.set("showaccount", showAccount);
        }

        // 需要给illustrate赋值
        Object illustrate = this.getModel()
                .getDataEntity()
                .get("illustrate");
        this.setModelData2DynamicObject(main,
                "bussmodel,controltype,periodclassify,coefficient,isbeyond,effectivedate,invaliddate,illustrate"
                        .split(","));

        // Both ids are generated up front, so the rule can reference its group before either row
        // is saved.
        Long mainId = DBServiceHelper.genGlobalLongId();
        main.set("id", mainId);
        main.set("model", this.getModelId());
        main.set("bussmodel", this.getBussModelId());
        main.set("isdefault", 0);// 0 或 1

        main.set("creater", UserUtils.getUserId());
        main.set("createdate", TimeServiceHelper.now());

        long groupId = DBServiceHelper.genGlobalLongId();
        main.set("group", groupId);

        main.set("illustrate", illustrate);

        // 分组维度
        DynamicObjectCollection groupUserDefineDims = main.getDynamicObjectCollection(GROUP_DIMS_ENTRY_ENTITY);
        String groupUserDefineDim = (String)this.getModel()
                .getValue(GROUP_USER_DEFINE_DIM);
        String cacheGroupDims = this.getPageCache()
                .get(CACHE_SEL_GROUP_DIMS);
        // Group-dimension rows are written only when both the display field and the selection
        // cache are filled.
        if (StringUtils.isNotBlank(groupUserDefineDim) && StringUtils.isNotBlank(cacheGroupDims)) {
            List<GroupDimensionPojo> groupDimensionPojos =
                    (List<GroupDimensionPojo>)SerializationUtils.deSerializeFromBase64(cacheGroupDims);
            Map<Long, Integer> map = this.getControlDimIdAndIndexMap();
            for (GroupDimensionPojo groupDimensionPojo : groupDimensionPojos) {
                DynamicObject rowDimention = new DynamicObject(groupUserDefineDims.getDynamicObjectType());
                rowDimention.set("groupdim", groupDimensionPojo.getGroupDim());
                rowDimention.set("isobodim", groupDimensionPojo.getOboDim());

                // 控制维度的顺序
                Integer integer = map.get(groupDimensionPojo.getGroupDim());
                rowDimention.set("obodimindex", IDUtils.toLong(integer));

                rowDimention.set("ismemberrange", groupDimensionPojo.getMemberRange());
                groupUserDefineDims.add(rowDimention);
            }
            main.set("showgroupdim", groupUserDefineDim.substring(0, groupUserDefineDim.length() > 50 ? 50
                    : groupUserDefineDim.length()));
        }

        // 逐一成员范围
        DynamicObjectCollection oboMemRanges = main.getDynamicObjectCollection(OBO_MEM_RANGES_ENTRY_ENTITY);
        String cacheOboMembers = "";
        for (int i = 1; i <= MAX_USER_DEFINED_DIM_NUM; i++) {
            cacheOboMembers = this.getPageCache()
                    .get(CACHE_OBO_MEMBERS + i);
            if (StringUtils.isNotBlank(cacheOboMembers)) {

                List<OboMemberRangePojo> oboMemberRangePojos =
                    (List<OboMemberRangePojo>)SerializationUtils.deSerializeFromBase64(cacheOboMembers);
                for (OboMemberRangePojo oboMemberRangePojo : oboMemberRangePojos) {
                    DynamicObject rowDimention = new DynamicObject(oboMemRanges.getDynamicObjectType());
                    rowDimention.set("obomember", oboMemberRangePojo.getOboMember());
                    rowDimention.set("obodim", oboMemberRangePojo.getOboDim());
                    rowDimention.set("memrange", oboMemberRangePojo.getMemRange());

                    oboMemRanges.add(rowDimention);
                }

            }
        }

        // 已选择分组维度成员
        DynamicObjectCollection groupMems = main.getDynamicObjectCollection("dimentions");
        DynamicObjectCollection selGroupEntity = this.getModel()
                .getEntryEntity(SEL_GROUP_ENTRY_ENTITY);
        for (DynamicObject dynamicObject : selGroupEntity) {
            DynamicObject rowDynamicObject = new DynamicObject(groupMems.getDynamicObjectType());
            rowDynamicObject.set("groupaccount", dynamicObject.getDynamicObject("groupmem0"));

            for (int i = 1; i <= MAX_USER_DEFINED_DIM_NUM; i++) {
                rowDynamicObject.set("userdefineddimid" + i, dynamicObject.getLong(GROUP_DIM_COLUMN + i));
                rowDynamicObject.set("userdefined" + i, dynamicObject.getDynamicObject(GROUP_MEM_COLUMN + i));
            }

            groupMems.add(rowDynamicObject);
        }

        List<String> result = this.valideBeforeSave(new DynamicObject[] {main});
        // 去重
        result = result.stream().distinct().collect(Collectors.toList());

        if (!result.isEmpty()) {
            return result;
        }

        // 业务组织范围
        this.setOrg(main);

        SaveServiceHelper.save(new DynamicObject[] {main});

        // 新增分组
        DynamicObject group = BusinessDataServiceHelper.newDynamicObject("eb_bgcontrolrulegroup");
        group.set("groupname", this.getModel()
                .getValue("groupname"));

        // The sequence is recomputed from the database just before inserting the group, giving the
        // largest saved sequence plus one at that moment.
        this.initGourpseq();
        group.set("groupseq", this.getModel()
                .getValue("groupseq"));
        group.set("id", groupId);
        SaveServiceHelper.save(new DynamicObject[] {group});

        // 记录日志
        String groupSign =
                this.getModel()
                        .getValue("groupname") + "(" + this.getModel()
                                .getValue("groupseq") + ")";

        OperationLogUtil.log(this.getBizAppId(), this.getBizEntityNumber(), null, null,
                new MultiLangEnumBridge("新增保存","ControlRuleGroupAddPlugin_6",
                        "epm-eb-formplugin"),
                new MultiLangEnumBridge("编号“%1$s”，保存成功。","ControlRuleGroupAddPlugin_3",
                        "epm-eb-formplugin"), new String[] {groupSign});

        return result;

    }

    /**
     * Chosen account ids as strings, from the JSON written by updateChooseAccountsCache or
     * writeBackGroupMembers; empty when the cache is blank.
     */
    private List<String> getChooseAccountList() {
        List<String> accountIds = new ArrayList<String>(DEFAULT_SIZE);
        String cache = this.getPageCache()
                .get(CACHE_ALL_CHECK_ACCOUNT);
        if (StringUtils.isNotBlank(cache)) {
            accountIds = (List<String>)SerializationUtils.fromJsonString(cache, List.class);
        }

        return accountIds;
    }

    /**
     * Copies each named model field onto the object under the same property name.
     */
    private void setModelData2DynamicObject(DynamicObject dy, String... keys) {
        IDataModel model = this.getModel();
        for (String key : keys) {
            dy.set(key, model.getValue(key));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String key = e.getProperty()
                .getName();

        switch (key) {
            case "orgrange":
                // 清空时清除组织缓存
                if ("".equals(e.getChangeSet()[0].getNewValue())) {
                    this.getPageCache()
                            .put("orgRangeIds", null);
                    this.getPageCache()
                            .put("checkedOrgs", null);
                }
                break;
            case "periodclassify":
                String newVal = String.valueOf(e.getChangeSet()[0].getNewValue());
                // A new period classification narrows the control-type items and clears the chosen
                // control type.
                this.setControlType(newVal, true);
                break;
            case BUSSMODEL:
                if (BUSSMODEL.equals(key)) {
                    // A null new value is undone by writing the old one back. A real change clears
                    // the organisation range, the group dimensions, the range fields and their
                    // caches, the cached dimension maps and the combination grid, then rebuilds
                    // the dimension list, trees and columns for the new business model.
                    if ((null != e.getChangeSet() && e.getChangeSet().length > 0)
                            && e.getChangeSet()[0].getNewValue() == null) {
                        this.getModel()
                                .setValue(BUSSMODEL, e.getChangeSet()[0].getOldValue());
                        return;
                    }

                    this.getModel()
                            .setValue("orgrange", null);
                    // 清除分组维度字段缓存
                    this.getModel()
                            .setValue(GROUP_USER_DEFINE_DIM, null);
                    // 逐一成员范围
                    for (int i = 1; i <= MAX_USER_DEFINED_DIM_NUM; i++) {
                        this.getModel()
                                .setValue(OBO_MEM_RANGE + i, null);
                        this.getView()
                                .setVisible(false, OBO_MEM_RANGE + i);
                        // 清除逐一成员范围的维度缓存
                        this.getPageCache()
                                .put(CACHE_OBO_DIM_NUMBER + i, null);
                        // 清除逐一成员范围的成员缓存
                        this.getPageCache()
                                .put(CACHE_OBO_MEMBERS + i, null);
                    }

                    this.getPageCache()
                            .put(CACHE_RIGHT, String.valueOf(new HashMap<String, String>(DEFAULT_SIZE)));
                    // 清除适用组织缓存
                    this.getPageCache()
                            .put("checkedOrgs", null);

                    this.getPageCache()
                            .put(CACHE_CONTROL_DIM_MAP_KEY_INDEX, null);
                    this.getPageCache()
                            .put(CACHE_CONTROL_DIM_MAP_KEY_ID, null);
                    this.getPageCache()
                            .put(CACHE_GROUP_DIM_TAB_NUMBERS, null);
                    this.getPageCache()
                            .put(CACHE_SEL_GROUP_DIMS, null);
                    this.getModel()
                            .deleteEntryData(SEL_GROUP_ENTRY_ENTITY);
                    this.initInitialDimension();
                    this.handleGroupDimensionListCache();
                    this.handleLeftChooseMembers();
                    this.setSelGroupMembersEntryEntityVisible();
                }

                break;
            case "effectivedate":
                // A new effective date clears the invalid date, so it has to be chosen again.
                this.updateValueForNull(Collections.singletonList("invaliddate"));
                break;
            case "invaliddate":
                this.checkDate();
                break;
            case "isbeyond":

                // cacheIsBeyond gets the opposite of the new flag; editData compares it with the
                // flag at save time to decide which log entry to write.
                String isbeyond = String.valueOf(this.getModel()
                        .getValue("isbeyond"));
                if ("true".equals(isbeyond)) {
                    getPageCache().put("cacheIsBeyond", "false");
                } else {
                    getPageCache().put("cacheIsBeyond", "true");
                }

                break;

            case SHOW_TYPE_LEFT:
                this.updateTreeLeftTextByShowType();
                break;
            case SHOW_TYPE_RIGHT:
                this.updateSelEntryEntityMetadata();
                break;
            default:
                break;
        }
    }

    /**
     * Maps the right show type to the display property of the member columns: '1' number, '2'
     * name, '3' or blank both, anything else an empty string. It is pushed to each of the eight
     * columns through a client-side control method.
     */
    private void updateSelEntryEntityMetadata() {
        String showTypeRight = String.valueOf(this.getModel().getValue(SHOW_TYPE_RIGHT));

        showTypeRight = StringUtils.isBlank(showTypeRight) ? "3" : showTypeRight;

        String value;
        switch (showTypeRight) {
            case "1":
                value = "number";
                break;
            case "2":
                value = "name";
                break;
            case "3":
                value = "number,name";
                break;
            default:
                value = "";
                break;
        }

        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);

        for (int i = 0; i <= MAX_USER_DEFINED_DIM_NUM; i++) {
            clientViewProxy.invokeControlMethod(SEL_GROUP_ENTRY_ENTITY, "setColEditorProp", new Object[] {GROUP_MEM_COLUMN + i, "dsp", value});
        }
    }

    /**
     * Rebuilds every shown tree with the new show type; each rebuild also replaces the tree's
     * cached JSON copy.
     */
    private void updateTreeLeftTextByShowType() {
        String showTypeLeft = String.valueOf(this.getModel().getValue(SHOW_TYPE_LEFT));

        String str = this.getPageCache().get(CACHE_GROUP_DIMENSION_LIST);
        List<Object> list = com.alibaba.fastjson.JSONArray.parseArray(str);
        for (Object object : list) {
            Map<String, Object> map = (Map<String, Object>) object;

            Integer index = (Integer) map.get("index");

            String dimId = (String) map.get("id");
            String name = (String) map.get("name");

            String accountId = this.getPageCache()
                    .get(CACHE_DIMENSION_ACCOUNT_ID);
            String entity = dimId.equals(accountId) ? "epm_accountmembertree"
                    : "epm_userdefinedmembertree";
            this.initLeftTree(entity, IDUtils.toLong(dimId), index, map, showTypeLeft);
        }
    }

    /**
     * 检查生效日期、失效日期是否正确
     */
    private void checkDate() {

        // Without an effective date the invalid date is cleared with a hint; an invalid date
        // strictly before the effective date is cleared too, so equal dates pass.
        Object effObj = this.getModel()
                .getValue("effectivedate");
        if (effObj == null) {

            this.getView()
                    .showTipNotification(ResManager.loadKDString("请设置“生效日期”。","ControlVersionEditPlugin_5",
                                    "epm-eb-formplugin"
                            , new Object[0]));
            this.updateValueForNull(Collections.singletonList("invaliddate"));
        } else {
            Object invaobj = this.getModel()
                    .getValue("invaliddate");
            if (invaobj != null) {
                if (((Date)invaobj).before((Date)effObj)) {

                    this.getView()
                            .showTipNotification(ResManager.loadKDString("失效日期必须大于生效日期。","ControlVersionEditPlugin_6",
                                            "epm-eb-formplugin"
                                    , new Object[0]));
                    this.updateValueForNull(Collections.singletonList("invaliddate"));
                }
            }
        }

    }

    /** 将指定字段置空 */
    private void updateValueForNull(List<String> keys) {
        // Values are set between beginInit and endInit, and each field is refreshed on the view.
        this.getModel()
                .beginInit();
        for (String key : keys) {
            this.getModel()
                    .setValue(key, null);
            this.getView()
                    .updateView(key);
        }
        this.getModel()
                .endInit();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {

        // Dispatches on the action id given when the child page was opened: the organisation
        // picker, the group-dimension dialog and the seven range dialogs.
        String key = e.getActionId();

        switch (key) {
            case "orgSelect":

                if ((null == e.getReturnData())) {
                    return;
                }

                DynamicObjectCollection returnData = (DynamicObjectCollection)e.getReturnData();
                // Each returned row is wrapped in an OrgMemberDto and written back as display text
                // and as the checkedOrgs cache.
                List<OrgMemberDto> chooseOrgIds =
                        returnData.stream().map(k -> new OrgMemberDto(k)).collect(Collectors.toList());
                if (chooseOrgIds != null) {
                    // 选中存缓存供保存时使用
                    this.writebackOrg(chooseOrgIds);
                }
                break;
            case GROUP_USER_DEFINE_DIM:
                Map<String, String> returnDataMap = (Map<String, String>)e.getReturnData();
                if (returnDataMap == null) {
                    return;
                }

                String groupDimsStr = returnDataMap.get("returnData");
                String groupDimChange = returnDataMap.get("groupdimchange");
                // groupdimchange '1' removes every combination row before the new dimensions are
                // written.
                if (StringUtils.equals(groupDimChange, "1")) {
                    // 分组维度内容变更
                    this.getModel()
                            .deleteEntryData(SEL_GROUP_ENTRY_ENTITY);
                }
                // The old selection is read before the cache is cleared, so
                // writeBackGroupUserDefineDim can close the ranges of one-by-one dimensions that
                // were dropped.
                String oldGroupDimStr = this.getPageCache()
                        .get(CACHE_SEL_GROUP_DIMS);
                List<GroupDimensionPojo> oldGroupDims = StringUtils.isNotBlank(oldGroupDimStr)
                        ? (List<GroupDimensionPojo>)SerializationUtils.deSerializeFromBase64(oldGroupDimStr)
                        : new ArrayList<>(DEFAULT_SIZE);
                this.getModel()
                        .setValue(GROUP_USER_DEFINE_DIM, null);// 设置下拉框为空
                this.getPageCache()
                        .put(CACHE_SEL_GROUP_DIMS, null);
                if (StringUtils.isNotBlank(groupDimsStr)) {
                    List<GroupDimensionPojo> groupDimensionPojos =
                        (List<GroupDimensionPojo>)SerializationUtils.deSerializeFromBase64(groupDimsStr);

                    // Each returned dimension gets its control position as dimIndex;
                    // writeBackGroupUserDefineDim uses it as the suffix of the range field.
                    Map<Long, Integer> map = this.getControlDimIdAndIndexMap();
                    for (GroupDimensionPojo groupDimensionPojo : groupDimensionPojos) {
                        if (map.get(groupDimensionPojo.getGroupDim()) != null) {
                            groupDimensionPojo
                                    .setDimIndex(IDUtils.toLong(map.get(groupDimensionPojo.getGroupDim())));
                        }
                    }

                    this.writeBackGroupUserDefineDim(groupDimensionPojos, oldGroupDims);
                }
                // The lists, trees and columns are rebuilt even when the dialog returned no
                // dimensions, so the page matches the cleared field.
                this.handleGroupDimensionListCache();

                this.handleLeftChooseMembers();
                this.setSelGroupMembersEntryEntityVisible();
                break;
            case "obomemrange1":
            case "obomemrange2":
            case "obomemrange3":
            case "obomemrange4":
            case "obomemrange5":
            case "obomemrange6":
            case "obomemrange7":
                this.handleOboMemberRangeReturnData(e);
                break;
            default:
                break;
        }
    }

    /**
     * The suffix comes from the action id, e.g. 'obomemrange3' gives 3, which maps to the
     * dimension at that control position. A non-empty return replaces the range, an empty one
     * clears field and cache, and null changes nothing.
     */
    private void handleOboMemberRangeReturnData(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        String replace = actionId.replace("obomemrange", "");
        Integer index = Integer.valueOf(replace);

        Map<Integer, Long> map = this.getControlDimIndexAndIdMap();
        Long dimId = map.get(index);

        DynamicObjectCollection oboMemRanges = (DynamicObjectCollection)e.getReturnData();
        if (oboMemRanges != null) {
            if (oboMemRanges.size() > 0) {
                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
                Dimension dimension = modelCacheHelper.getDimension(dimId);

                List<OboMemberRangePojo> oboMemberRangePojos = this.getOboMemRangesByReTurnData(oboMemRanges, dimId);
                if (CollectionUtils.isNotEmpty(oboMemberRangePojos)) {
                    this.writeBackObOMemRange(oboMemberRangePojos, index, modelCacheHelper, dimension);

                }
            } else {
                this.getModel()
                        .setValue(OBO_MEM_RANGE + index, null);
                this.getPageCache()
                        .put(CACHE_OBO_MEMBERS + index, null);
            }
        }
    }

    /**
     * 将逐一成员范围选择结果转换为对象
     * 
     * @param oboMemRanges
     * @param dimId
     * @return
     */
    private List<OboMemberRangePojo> getOboMemRangesByReTurnData(DynamicObjectCollection oboMemRanges, Long dimId) {
        // Turns each returned row (mid, name, number, scope) into a range object tied to the given
        // dimension id.
        List<OboMemberRangePojo> oboMemberRangePojos = new ArrayList<>(oboMemRanges.size());
        for (DynamicObject oboMemRange : oboMemRanges) {

            Long id = oboMemRange.getLong("mid");
            String name = oboMemRange.getString("name");
            String number = oboMemRange.getString("number");
            String scope = oboMemRange.getString("scope");

            OboMemberRangePojo oboMemberRangePojo = new OboMemberRangePojo(id, number, name, scope, dimId);

            oboMemberRangePojos.add(oboMemberRangePojo);
        }
        return oboMemberRangePojos;
    }

    /**
     * 逐一成员范围回写页面和页面缓存
     * 
     * @param oboMemberRangePojos
     * @param index
     * @param modelCacheHelper
     * @param dimension
     */
    private void writeBackObOMemRange(List<OboMemberRangePojo> oboMemberRangePojos, Integer index,
                                      IModelCacheHelper modelCacheHelper, Dimension dimension) {
        // Members no longer found in the model cache by dimension number and member number are
        // removed from the list itself, so the cache below holds only the kept ones. Display text
        // is name and range name joined by '_', entries joined by ';', e.g. 'A_x;B_y'.
        List<String> oboMemberScopes = new ArrayList<>(oboMemberRangePojos.size());

        Iterator<OboMemberRangePojo> iterator = oboMemberRangePojos.iterator();
        while (iterator.hasNext()) {
            OboMemberRangePojo oboMemberRangePojo = iterator.next();

            Member member = modelCacheHelper.getMemberByAnyView(dimension.getNumber(),
                    oboMemberRangePojo.getOboMemberNumber());
            if (member == null) {
                iterator.remove();
                continue;
            }
            String name = oboMemberRangePojo.getOboMemberName();
            String scope = oboMemberRangePojo.getMemRange();
            RangeEnum range = RangeEnum.getRangeByVal(Integer.parseInt(scope));
            oboMemberScopes.add(name + "_" + range.getName());
        }
        this.getModel()
                .setValue(OBO_MEM_RANGE + index, String.join(";", oboMemberScopes));
        this.getPageCache()
                .put(CACHE_OBO_MEMBERS + index, SerializationUtils.serializeToBase64(oboMemberRangePojos));
    }

    /**
     * 写回分组维度到页面
     * 
     * @param groupDimensionPojos
     */
    private void writeBackGroupUserDefineDim(List<GroupDimensionPojo> groupDimensionPojos,
                                             List<GroupDimensionPojo> oldGroupDims) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        List<String> groupDimNames = new ArrayList<>(DEFAULT_SIZE);
        List<String> groupDimTabNumbers = new ArrayList<>(DEFAULT_SIZE);

        // One-by-one dimensions selected before but no longer selected lose their member cache,
        // visibility and value at their old index.
        List<GroupDimensionPojo> oldOboDims = oldGroupDims.stream().filter(GroupDimensionPojo::getOboDim).collect(Collectors.toList());
        List<Long> oboDims = groupDimensionPojos.stream().filter(GroupDimensionPojo::getOboDim).map(GroupDimensionPojo::getGroupDim).collect(Collectors.toList());
        for (GroupDimensionPojo oldOboDim : oldOboDims) {
            if (!oboDims.contains(oldOboDim.getGroupDim())) {
                Long oldOboDimIndex = oldOboDim.getDimIndex();
                // 移除逐一成员选择的缓存
                this.getPageCache().put(CACHE_OBO_MEMBERS + oldOboDimIndex, null);

                // 逐一成员范围 清空
                this.getView().setVisible(false, OBO_MEM_RANGE + oldOboDimIndex);
                this.getModel().setValue(OBO_MEM_RANGE + oldOboDimIndex, null);
            }
        }

        Iterator<GroupDimensionPojo> iterator = groupDimensionPojos.iterator();
        while (iterator.hasNext()) {
            GroupDimensionPojo groupDimensionPojo = iterator.next();
            Dimension dimension = modelCacheHelper.getDimension(groupDimensionPojo.getGroupDim());
            // Dimensions gone from the model or no longer among the control dimensions are dropped
            // from the list, which is then cached as it stands.
            if (dimension == null || !this.getControlDims()
                    .contains(dimension.getId())) {
                iterator.remove();
                continue;// 维度已被删除
            }
            String groupDimName = dimension.getName();
            // A one-by-one dimension gets a marked name and, when member ranges are on and its
            // index is above 0, a visible range field captioned with the dimension name; otherwise
            // its range is cleared and hidden. Only other dimensions go to the tab numbers, so
            // only they get a left tree.
            if (groupDimensionPojo.getOboDim()) {
                Long oboDimIndex = groupDimensionPojo.getDimIndex();

                groupDimName = ResManager.loadResFormat("%1（逐一成员分组）","ControlRuleGroupAddPlugin_30",
                                "epm-eb-formplugin"
                        , new Object[] {groupDimName});
                String oboDimName = dimension.getName();
                String oboDimNumber = dimension.getNumber();
                if (groupDimensionPojo.getMemberRange() && oboDimIndex > 0) {
                    this.getView()
                            .setVisible(true, OBO_MEM_RANGE + oboDimIndex);

                    TextEdit oboMemRangeEdit = this.getControl(OBO_MEM_RANGE + oboDimIndex);
                    oboMemRangeEdit.setCaption(new LocaleString(ResManager.loadResFormat("%1成员范围","ControlRuleGroupAddPlugin_32",
                                    "epm-eb-formplugin"
                            , new Object[] {oboDimName})));
                    // 维度变化时清空已选成员范围
                    if (!StringUtils.equals(oboDimNumber,
                            this.getPageCache()
                                    .get(CACHE_OBO_DIM_NUMBER + oboDimIndex))) {
                        this.getModel()
                                .setValue(OBO_MEM_RANGE + oboDimIndex, null);
                    }
                    this.getPageCache()
                            .put(CACHE_OBO_DIM_NUMBER + oboDimIndex, oboDimNumber);
                } else {
                    // 清除之前的缓存
                    this.getPageCache()
                            .put(CACHE_OBO_MEMBERS + oboDimIndex, null);

                    this.getView()
                            .setVisible(false, OBO_MEM_RANGE + oboDimIndex);
                    this.getModel()
                            .setValue(OBO_MEM_RANGE + oboDimIndex, null);
                }

            } else {
                groupDimTabNumbers.add(dimension.getNumber());
            }
            groupDimNames.add(groupDimName);
        }

        // Names are joined by ';' into the display field, and both caches are rewritten from the
        // kept dimensions.
        this.getModel()
                .setValue(GROUP_USER_DEFINE_DIM, String.join(";", groupDimNames));
        this.getPageCache()
                .put(CACHE_SEL_GROUP_DIMS, SerializationUtils.serializeToBase64(groupDimensionPojos));
        this.getPageCache()
                .put(CACHE_GROUP_DIM_TAB_NUMBERS, SerializationUtils.serializeToBase64(groupDimTabNumbers));
    }

    private void writebackOrg(List<OrgMemberDto> params) {

        // 显示名称
        String rangeStr = params.stream()
                .map(k -> k.getName())
                .collect(Collectors.joining(","));
        this.getModel()
                .setValue("orgrange", rangeStr);
        this.getPageCache()
                .put("checkedOrgs", ObjectSerialUtil.toByteSerialized(params));
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        String replace = "";
        switch (key) {
            case "orgrange":
                // For a BGMD model the organisation picker needs a business model; without one the
                // click fails with a business exception.
                if (CommonUtils.isBgmdModel(this.getModelId()) && IDUtils.isEmptyLong(this.getBussModelId())) {
                    throw new KDBizException(ResManager.loadKDString("请选择业务模型。","AddDimmaterule_10",
                                    "epm-eb-formplugin"
                            , new Object[0]));
                }
                showOrgAllotForm(this);
                break;
            case SEARCH_LEFT_BEFORE + 0:
            case SEARCH_LEFT_BEFORE + 1:
            case SEARCH_LEFT_BEFORE + 2:
            case SEARCH_LEFT_BEFORE + 3:
            case SEARCH_LEFT_BEFORE + 4:
            case SEARCH_LEFT_BEFORE + 5:
            case SEARCH_LEFT_BEFORE + 6:
            case SEARCH_LEFT_BEFORE + 7:
                // The text after the prefix picks the tree and its cache key, e.g.
                // 'searchleftbefore2' uses tree 2.
                replace = key.replace(SEARCH_LEFT_BEFORE, "");
                TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam(TREE_LEFT + replace, CACHE_LEFT_TREE + replace, TreeSearchUtil.SearchBtnStatus.LEFT));
                break;
            case SEARCH_LEFT_NEXT + 0:
            case SEARCH_LEFT_NEXT + 1:
            case SEARCH_LEFT_NEXT + 2:
            case SEARCH_LEFT_NEXT + 3:
            case SEARCH_LEFT_NEXT + 4:
            case SEARCH_LEFT_NEXT + 5:
            case SEARCH_LEFT_NEXT + 6:
            case SEARCH_LEFT_NEXT + 7:
                replace = key.replace(SEARCH_LEFT_NEXT, "");
                TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam(TREE_LEFT + replace, CACHE_LEFT_TREE + replace, TreeSearchUtil.SearchBtnStatus.RIGHT));
                break;
            case "searchbefore":
            case "searchnext":

                // The previous and next buttons of the grid search share getUpOrDown, which tells
                // them apart by the first array entry.
                String[] btn = {"searchbefore", "searchnext"};
                EntryGrid grid = this.getControl(SEL_GROUP_ENTRY_ENTITY);
                this.getUpOrDown(btn, key, grid);
                break;
            case EXPAND + 0:
            case EXPAND + 1:
            case EXPAND + 2:
            case EXPAND + 3:
            case EXPAND + 4:
            case EXPAND + 5:
            case EXPAND + 6:
            case EXPAND + 7:
                replace = key.replace(EXPAND, "");
                this.spread(Integer.valueOf(replace));
                break;
            case SHRINK + 0:
            case SHRINK + 1:
            case SHRINK + 2:
            case SHRINK + 3:
            case SHRINK + 4:
            case SHRINK + 5:
            case SHRINK + 6:
            case SHRINK + 7:
                replace = key.replace(SHRINK, "");
                this.collapse(Integer.valueOf(replace));
                break;
            case "bar_save":
            case "bar_addnew":
                this.saveRule(key);
                break;
            // 分组维度操作
            case GROUP_USER_DEFINE_DIM:
                this.openGroupUserDefineDimPage();
                break;
            case OBO_MEM_RANGE + 1:
            case OBO_MEM_RANGE + 2:
            case OBO_MEM_RANGE + 3:
            case OBO_MEM_RANGE + 4:
            case OBO_MEM_RANGE + 5:
            case OBO_MEM_RANGE + 6:
            case OBO_MEM_RANGE + 7:
                replace = key.replace(OBO_MEM_RANGE, "");
                this.openOneByOneMemberRangePage(Integer.parseInt(replace));
                break;
            case BUTTON_ADD:
                // 分组按钮
                this.addGroupMembers();
                break;
            case BUTTON_DELETE:
                this.deleteGroupMembers();
                break;
            default:
                break;
        }
    }

    /**
     * 打开分组维度界面
     */
    private void openGroupUserDefineDimPage() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bgc_groupdimselect");
        Map<String, Object> params = new HashMap<>(DEFAULT_SIZE);
        // Candidate dimensions exclude the account and go through the same business-model
        // narrowing as the page's own list.
        DynamicObjectCollection allControlUserDefinedDimensions = this.getAllDimensions(false);
        params.put("controlUserDefinedDims",
                SerializationUtils.serializeToBase64(allControlUserDefinedDimensions));
        // 当选择的维度为空时，清除共享缓存以及成员范围选择
        String groupDims = (String)this.getModel()
                .getValue(GROUP_USER_DEFINE_DIM);
        // A blank field means nothing is selected, so the selection cache and all seven range
        // values and caches are cleared before the dialog opens.
        if (StringUtils.isBlank(groupDims)) {
            this.getPageCache()
                    .put(CACHE_SEL_GROUP_DIMS, null);
            for (int i = 1; i <= MAX_USER_DEFINED_DIM_NUM; i++) {
                this.getModel()
                        .setValue(OBO_MEM_RANGE + i, null);
                this.getPageCache()
                        .put(CACHE_OBO_MEMBERS + i, null);
            }
        }

        String groupDImsStr = this.getPageCache()
                .get(CACHE_SEL_GROUP_DIMS);
        int rowLength = this.getModel()
                .getEntryRowCount(SEL_GROUP_ENTRY_ENTITY);
        // The dialog receives the current selection, the combination row count as text and the
        // model id; its result returns through closedCallBack under the group-dimension key.
        params.put("selGroupUserDefinedDims", groupDImsStr);
        params.put("selGroupMembersSize", IDUtils.toString(rowLength));
        params.put(MODEL_KEY, IDUtils.toString(this.getModelId()));

        formShowParameter.setCustomParams(params);
        CloseCallBack closeCallBack = new CloseCallBack(this, GROUP_USER_DEFINE_DIM);
        formShowParameter.setCloseCallBack(closeCallBack);
        // 模态弹窗
        formShowParameter.getOpenStyle()
                .setShowType(ShowType.Modal);
        this.getView()
                .showForm(formShowParameter);
    }

    /**
     * 获取控制规则已选择的分组维度
     *
     * @return
     */
    private List<GroupDimensionPojo> getSelGroupUserDefinedDimensions(Long mainId) {

        // Rows whose dimension reference is gone are skipped; each kept row carries the one-by-one
        // flag, the member-range flag and the saved control position.
        List<GroupDimensionPojo> groupDimensionPojos = new ArrayList<>(DEFAULT_SIZE);

        DynamicObject controlMain = BusinessDataServiceHelper.loadSingleFromCache(mainId, "eb_bgcontrolrulemain");
        if (null == controlMain) {
            return groupDimensionPojos;
        }
        DynamicObjectCollection selGroupUserDefinedDimensions = controlMain.getDynamicObjectCollection("groupdims");
        if (selGroupUserDefinedDimensions != null) {
            if (!selGroupUserDefinedDimensions.isEmpty()) {
                for (DynamicObject selGroupUserDefinedDimension : selGroupUserDefinedDimensions) {
                    if (selGroupUserDefinedDimension.getDynamicObject("groupdim") == null) {// 数据不存在
                        continue;
                    }
                    long dimId = selGroupUserDefinedDimension.getDynamicObject("groupdim")
                            .getLong("id");
                    GroupDimensionPojo groupDimensionPojo =
                            new GroupDimensionPojo(dimId, selGroupUserDefinedDimension.getBoolean("isobodim"));
                    groupDimensionPojo.setMemberRange(selGroupUserDefinedDimension.getBoolean("ismemberrange"));
                    groupDimensionPojo.setDimIndex(selGroupUserDefinedDimension.getLong("obodimindex"));

                    groupDimensionPojos.add(groupDimensionPojo);
                }
            }
        }
        return groupDimensionPojos;
    }

    /**
     * 逐一成员选择页面
     *
     * @param index
     */
    private void openOneByOneMemberRangePage(int index) {
        // The dimension number is cached by writeBackGroupUserDefineDim; without it no range
        // dialog opens and a hint is shown.
        String oboDimNumber = this.getPageCache()
                .get(CACHE_OBO_DIM_NUMBER + index);
        if (StringUtils.isBlank(oboDimNumber)) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("未选择逐一成员分组维度。","ControlRuleGroupAddPlugin_31",
                            "epm-eb-formplugin", new Object[0]));
            return;
        }
        Long viewId = 0L;
        RangeF7Param param = new RangeF7Param();
        CloseCallBack closeCallBack = new CloseCallBack(this, OBO_MEM_RANGE + index);
        param.setCloseCallBack(closeCallBack);
        param.setNeedPermCheck(true);
        param.setEnableView(true); // 配置视图
        Object pkid = this.getPageCache()
                .get(CACHE_PK_ID);
        String oboMemRangeStr = (String)this.getModel()
                .getValue(OBO_MEM_RANGE + index);
        // 页面显示为空时以页面为准，清除缓存
        if (StringUtils.isBlank(oboMemRangeStr)) {
            this.getPageCache()
                    .put(CACHE_OBO_MEMBERS + index, null);
        }
        String oboMembersStr = this.getPageCache()
                .get(CACHE_OBO_MEMBERS + index);
        List<MemberCondition> members = new ArrayList<>(DEFAULT_SIZE);
        // Existing ranges are passed as preselected conditions of number, name and range.
        if (StringUtils.isNotBlank(oboMembersStr)) {
            List<OboMemberRangePojo> oboMemberRangePojos =
                    (List<OboMemberRangePojo>)SerializationUtils.deSerializeFromBase64(oboMembersStr);
            for (OboMemberRangePojo oboMemberRangePojo : oboMemberRangePojos) {
                members.add(new MemberCondition(oboMemberRangePojo.getOboMemberNumber(),
                        oboMemberRangePojo.getOboMemberName(), null, oboMemberRangePojo.getMemRange()));
            }
        }
        param.setCon_list(members);

        param.setEnableView(false); // 配置视图
        param.setShowView(false);
        param.setBizModelId(this.getBussModelId());
        List<String> useRange = new ArrayList<String>();
        useRange.add("50");
        useRange.add("90");

        param.setUserRange(useRange);
        param.setDefaultRange(RangeEnum.ALL_DETAIL);
        param.setMustSelected(false);// 控制规则设置是否可以不选

        // The dialog opens for the cached dimension with view id 0; its result returns under the
        // action id obomemrange plus the index.
        CustomF7utils.openCustomF7Range(this.getModelId(), oboDimNumber, viewId, this.getView(), param);
    }

    /**
     * 从控制规则数据对象中获取逐一成员范围选择的成员
     *
     * @param mainId
     * @return
     */
    private List<OboMemberRangePojo> getSelOboMemRanges(Long mainId) {
        // Rows whose member or dimension reference is gone are skipped.
        List<OboMemberRangePojo> oboMemberRangePojos = new ArrayList<>(DEFAULT_SIZE);
        DynamicObject controlMain = BusinessDataServiceHelper.loadSingleFromCache(mainId, "eb_bgcontrolrulemain");
        if (null == controlMain) {
            return oboMemberRangePojos;
        }
        DynamicObjectCollection selOboMemRanges = controlMain.getDynamicObjectCollection("obomemranges");
        if (selOboMemRanges != null) {
            if (!selOboMemRanges.isEmpty()) {
                for (DynamicObject dynamicObject : selOboMemRanges) {
                    DynamicObject oboMember = dynamicObject.getDynamicObject("obomember");
                    if (oboMember == null) {// 数据不存在
                        continue;
                    }
                    DynamicObject oboDim = dynamicObject.getDynamicObject("obodim");
                    if (oboDim == null) {// 数据不存在
                        continue;
                    }
                    OboMemberRangePojo oboMemberRangePojo = new OboMemberRangePojo(oboMember.getLong("id"),
                            oboMember.getString("number"), oboMember.getString("name"),
                            dynamicObject.getString("memrange"), oboDim.getLong("id"));
                    oboMemberRangePojos.add(oboMemberRangePojo);
                }
            }
        }
        return oboMemberRangePojos;
    }

    /**
     * 分组按钮
     */
    private void addGroupMembers() {
        // Every shown tree must have a selected node; the names of those without one are listed in
        // a single hint and nothing is added. After a successful add, the selected nodes of each
        // tree are unchecked.
        String str = this.getPageCache()
                .get(CACHE_GROUP_DIMENSION_LIST);
        List<Object> list = com.alibaba.fastjson.JSONArray.parseArray(str);
        List<String> noChooseTreeNodeDimNames = new ArrayList<>(list.size());
        List<TreeView> treeViews = new ArrayList<>(list.size());

        for (Object object : list) {
            Map<String, Object> map = (Map<String, Object>) object;
            Integer index = (Integer) map.get("index");
            TreeView treeLeft = this.getView()
                    .getControl(TREE_LEFT + index);
            treeViews.add(treeLeft);
            List<String> selectIds = treeLeft.getTreeState()
                    .getSelectedNodeId();
            if (CollectionUtils.isEmpty(selectIds)) {
                // 未选择节点
                noChooseTreeNodeDimNames.add(map.get("name")
                        .toString());
            }
        }
        if (CollectionUtils.isNotEmpty(noChooseTreeNodeDimNames)) {
            String join = StringUtils.join(noChooseTreeNodeDimNames, ",");
            this.getView()
                    .showTipNotification(ResManager.loadResFormat("维度%1未选择成员。","ControlRuleGroupAddPlugin_35",
                            "epm-eb-formplugin", new Object[] {join}));
            return;
        }
        if(this.moveSelectElements()){
            for (TreeView treeView : treeViews) {
                // 清除已添加成员在待选树中的勾选
                List<String> selectIds = treeView.getTreeState()
                        .getSelectedNodeId();
                treeView.uncheckNodes(selectIds);
            }
        }

    }

    /**
     * 移除分组
     */
    private void deleteGroupMembers() {
        // Removes the selected rows between beginInit and endInit, refreshes the grid, and
        // rebuilds the chosen-account cache from the keys of the remaining rows. With no row
        // selected a business exception is thrown.
        EntryGrid selEntry = this.getControl(SEL_GROUP_ENTRY_ENTITY);
        if (selEntry != null) {
            int[] rows = selEntry.getSelectRows();
            if (rows != null && rows.length != 0) {
                this.getModel()
                        .beginInit();
                this.getModel()
                        .deleteEntryRows(SEL_GROUP_ENTRY_ENTITY, rows);
                this.getModel()
                        .endInit();
                this.getView()
                        .updateView(SEL_GROUP_ENTRY_ENTITY);

                DynamicObject billObj = this.getModel()
                        .getDataEntity(true);
                DynamicObjectCollection groupRows = billObj.getDynamicObjectCollection(SEL_GROUP_ENTRY_ENTITY);
                Set<String> groupMemberIds = this.getExistGroupMembers(groupRows);

                this.updateChooseAccountsCache(groupMemberIds);
            } else {
                throw new KDBizException(ResManager.loadKDString("请选择要移除的行。","ControlRuleGroupAddPlugin_15",
                                "epm-eb-formplugin"
                        , new Object[0]));
            }
        }
    }

    /**
     * 保存规则
     */
    private void saveRule(String key) {
        // Runs in a required transaction: any exception marks it for rollback, is logged and
        // rethrown as a business exception. Validation messages and rule conflicts return early
        // and leave the page open; only a full save reaches the close at the end.
        try (TXHandle th = TX.required()) {
            try {
                String msg = this.checkData();
                if (StringUtils.isNotBlank(msg)) {
                    this.getView()
                            .showTipNotification(msg);
                    return;
                }
                List<String> result = new ArrayList<>(DEFAULT_SIZE);
                // pageState here is the copy put into the page cache by putCommonCache.
                if ("editGroup".equals(this.getPageCache()
                        .get("pageState"))) {
                    result = this.editData();
                } else {
                    result = this.saveData();
                }
                if (!result.isEmpty()) {
                    CommonServiceHelper.showErrorInfoForm(this.getView(), result,
                            ResManager.loadKDString("规则冲突列表","ControlRuleGroupAddPlugin_10",
                                    "epm-eb-formplugin", new Object[0]));
                    return;
                }
                // Caches and snapshots are refreshed, so the page counts as unchanged after the
                // save.
                this.putCommonCache();
                this.putOldCache();
                // For save-and-new, the parent is told to open the page again when the permission
                // check returns non-zero.
                if ("bar_addnew".equals(key)) {
                    int is = this.checkItemPermission(this.getUserId(), this.getModelId(), "bgc", "eb_rulecontrollist",
                            "47156aff000000ac");
                    if (is != 0) {
                        this.getView()
                                .returnDataToParent("newAgain");
                    }
                }
            } catch (Exception e) {
                th.markRollback();
                log.error("controlrulegroupadd_save_error:", e);
                throw new KDBizException(e.getMessage());
            }
        }
        // isClose makes beforeClosed skip its unsaved-changes prompt.
        this.getPageCache()
                .put("isClose", "true");
        this.getView()
                .close();
    }

    /**
     * 搜索结果的上一个、下一个
     */
    private void getUpOrDown(String[] btn, String key, EntryGrid grid) {
        // Steps a cursor through the stored match positions: previous stops at 0 and next stops at
        // the last entry. Example: matches [2, 5, 9] with cursor 0; next moves to 1 and selects
        // row 5; previous from 0 only shows a hint.
        String rowcache = this.getPageCache()
                .get("indexList");
        if (rowcache == null) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请先输入需要搜索的内容，按回车键搜索。","ControlRuleGroupAddPlugin_11",
                            "epm-eb-formplugin", new Object[0]));
            return;
        }
        List<Integer> indexList = (List<Integer>)SerializationUtils.deSerializeFromBase64(rowcache);
        if (indexList != null && !indexList.isEmpty()) {
            String count = this.getPageCache()
                    .get("rowCount");
            if (StringUtils.isEmpty(count)) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("暂无相关数据。","ControlRuleGroupAddPlugin_0",
                                "epm-eb-formplugin", new Object[0]));
                return;
            }
            int rowCount = Integer.parseInt(count);
            if (btn[0].equals(key)) {
                if (0 == rowCount) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("当前是第一条数据。","ControlRuleGroupAddPlugin_12",
                                    "epm-eb-formplugin", new Object[0]));
                    return;
                }
                rowCount--;
            } else {
                if (indexList.size() - 1 == rowCount) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("当前是最后一条数据。","ControlRuleGroupAddPlugin_13",
                                    "epm-eb-formplugin", new Object[0]));
                    return;
                }
                rowCount++;
            }
            this.getPageCache()
                    .put("rowCount", String.valueOf(rowCount));
            Integer integer = indexList.get(rowCount);
            grid.selectRows(integer);
            return;
        }
        this.getView()
                .showTipNotification(ResManager.loadKDString("暂无相关数据。","ControlRuleGroupAddPlugin_0",
                        "epm-eb-formplugin", new Object[0]));
    }

    /**
     * 将左侧勾选的成员组合后添加到已选择分组
     *
     * @return 是否添加成功
     */
    private boolean moveSelectElements() {
        // Combines the checked leaves of all trees into rows: each position's leaves are crossed,
        // existing and repeated combinations are dropped, and the rest are appended to the grid.
        // Returns false, with a hint, when nothing is added.
        IDataModel dataModel = this.getModel();
        DynamicObject billObj = dataModel.getDataEntity(true);
        DynamicObjectCollection groupRows = billObj.getDynamicObjectCollection(SEL_GROUP_ENTRY_ENTITY);
        Map<Long, String> memberNumberAndNameMap = new HashMap<>(DEFAULT_SIZE);
        // Key 0 maps to an empty text, so placeholder positions add nothing to the search text.
        memberNumberAndNameMap.put(0L, "");
        List<List<Long>> curGroupMemberIds = this.getCurChooseGroupMemberIds(memberNumberAndNameMap);
        try {
            // Example: accounts [101, 102], position 1 [55] and [0] elsewhere give two
            // combinations of eight ids each. More than 100000 are refused; a product too large
            // for an int makes Guava throw IllegalArgumentException, reported with the same
            // message.
            curGroupMemberIds = Lists.cartesianProduct(curGroupMemberIds);
            if (curGroupMemberIds.size() > CHOOSE_GROUP_MEMBER_SIZE) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("已选择分组成员组合后数量超过十万条，请重新选择。","ControlRuleGroupAddPlugin_37",
                                "epm-eb-formplugin", new Object[0]));
                return false;
            }
        } catch (IllegalArgumentException e) {
            log.error("moveSelectElements_error:", e);
            throw new KDBizException(ResManager.loadKDString("已选择分组成员组合后数量超过十万条，请重新选择。","ControlRuleGroupAddPlugin_37",
                    "epm-eb-formplugin", new Object[0]));
        }
        // Keys of rows already in the grid; new keys join the same set, so repeats within this
        // batch are dropped too.
        Set<String> groupMemberIds = this.getExistGroupMembers(groupRows);
        Map<Integer, Long> cacheDimIdMap = this.getControlDimIndexAndIdMap();
        List<List<Long>> curGroupMemberIdArrayList = new ArrayList<>(curGroupMemberIds);
        Iterator<List<Long>> listIterator = curGroupMemberIdArrayList.iterator();
        while (listIterator.hasNext()) {
            List<Long> next = listIterator.next();
            StringBuilder dimAndMember = new StringBuilder();
            for (int i = 0; i < next.size(); i++) {
                // Position 0 writes the account id and ';'; a filled position writes dimension id,
                // '_', member id and ';'; an empty one writes '0_0;'. Example with account 101 and
                // member 55 of dimension 7 at position 1: '101;7_55;0_0;0_0;0_0;0_0;0_0;0_0;'.
                Long dimId = cacheDimIdMap.get(i) == null ? Long.valueOf(0L) : cacheDimIdMap.get(i);
                Long memberId = next.get(i);
                if (i == 0) {
                    dimAndMember.append(IDUtils.toString(memberId))
                            .append(";");
                } else if (dimId != null && dimId > 0L && memberId != null && memberId > 0L) {
                    dimAndMember.append(IDUtils.toString(dimId))
                            .append("_")
                            .append(IDUtils.toString(memberId))
                            .append(";");
                } else {
                    dimAndMember.append(0L)
                            .append("_")
                            .append(0L)
                            .append(";");
                }
            }
            // 已存在的组合不再重复添加
            if (groupMemberIds.contains(dimAndMember.toString())) {
                listIterator.remove();
                continue;
            }
            groupMemberIds.add(dimAndMember.toString());
        }
        int entitySize = groupRows.size();
        // When every combination already exists, a hint is shown and the trees keep their checks.
        if (curGroupMemberIdArrayList.size() == 0) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("所选分组成员已存在，请重新选择。","ControlRuleGroupAddPlugin_38",
                            "epm-eb-formplugin", new Object[0]));
            return false;
        }
        dataModel.beginInit();
        dataModel.batchCreateNewEntryRow(SEL_GROUP_ENTRY_ENTITY, curGroupMemberIdArrayList.size());
        // New rows start after the existing ones; positions holding 0 leave their columns empty.
        int newEntryRow = entitySize;
        for (List<Long> curRowGroupMemberIds : curGroupMemberIdArrayList) {
            StringBuilder numberAndName = new StringBuilder();
            Long groupAccountId = curRowGroupMemberIds.get(0);
            dataModel.setValue("groupmem0", groupAccountId, newEntryRow);
            numberAndName.append(memberNumberAndNameMap.get(groupAccountId));
            for (int i = 1; i < curRowGroupMemberIds.size(); i++) {
                Long dimId = cacheDimIdMap.get(i) == null ? Long.valueOf(0L) : cacheDimIdMap.get(i);
                Long memberId = curRowGroupMemberIds.get(i);
                if (memberId != null && memberId.longValue() != 0L) {
                    dataModel.setValue(GROUP_DIM_COLUMN + i, dimId, newEntryRow);
                    dataModel.setValue(GROUP_MEM_COLUMN + i, memberId, newEntryRow);
                    numberAndName.append(memberNumberAndNameMap.get(memberId));
                }
            }
            dataModel.setValue(SEL_LONG_CONTENT, numberAndName.toString(), newEntryRow);
            newEntryRow++;
        }
        dataModel.endInit();
        this.getView()
                .updateView(SEL_GROUP_ENTRY_ENTITY);
        // The account cache is refreshed from the union of old and new keys.
        this.updateChooseAccountsCache(groupMemberIds);
        return true;
    }

    /**
     * 按维度顺序获取左侧树勾选的叶子成员，未参与分组的维度以0占位
     */
    private List<List<Long>> getCurChooseGroupMemberIds(Map<Long, String> memberNumberAndNameMap) {
        // Always returns eight lists, one per position 0..7; a position without a cached tree
        // holds just 0, so the Cartesian product keeps its width.
        List<List<Long>> curGroupMemberIds = new ArrayList<>(DEFAULT_SIZE);
        for (int i = 0; i <= MAX_USER_DEFINED_DIM_NUM; i++) {
            List<Long> curGroupMembersByDim = new ArrayList<>(DEFAULT_SIZE);
            TreeNode leftRoot = this.getCacheLeftRoot(i);
            if (leftRoot == null) {
                curGroupMembersByDim.add(0L);
                curGroupMemberIds.add(curGroupMembersByDim);
            } else {
                List<TreeNode> actNodes = new ArrayList<>(DEFAULT_SIZE);
                TreeView treeLeft = this.getView()
                        .getControl(TREE_LEFT + i);
                List<Map<String, Object>> checkedNodes = treeLeft.getTreeState()
                        .getCheckedNodes();
                for (Map<String, Object> checkedNode : checkedNodes) {
                    String id = checkedNode.get("id")
                            .toString();
                    TreeNode selectNode = leftRoot.getTreeNode(id, 20);
                    // 排除根节点
                    if (StringUtils.isNotBlank(selectNode.getParentid())) {
                        actNodes.add(selectNode);
                    }
                }
                for (TreeNode actNode : actNodes) {
                    // 只取叶子节点
                    if (actNode.getChildren() != null) {
                        continue;
                    }
                    Map<String, Object> actNodeMap = (Map<String, Object>) actNode.getData();
                    Long id = actNodeMap.containsKey("memberId") ? IDUtils.toLong(actNodeMap.get("memberId"))
                            : IDUtils.toLong(actNodeMap.get("id"));
                    curGroupMembersByDim.add(id);
                    memberNumberAndNameMap.put(id,
                            actNodeMap.get("number").toString() + (actNodeMap.get("name") != null
                                    ? actNodeMap.get("name").toString() : ""));
                }
                // A tree that has nodes but no checked leaf ends the add with an exception naming
                // the dimension from the group list.
                if (CollectionUtils.isEmpty(curGroupMembersByDim)) {
                    String dimName = "";
                    String str = this.getPageCache()
                            .get(CACHE_GROUP_DIMENSION_LIST);
                    List<Object> list = com.alibaba.fastjson.JSONArray.parseArray(str);
                    for (Object object : list) {
                        Map<String, Object> map = (Map<String, Object>) object;
                        if (Integer.valueOf(i).equals(map.get("index"))) {
                            dimName = map.get("name").toString();
                            break;
                        }
                    }
                    throw new KDBizException(ResManager.loadResFormat("维度“%1”仅选择了根成员，请检查。","ControlRuleGroupAddPlugin_41",
                            "epm-eb-formplugin", new Object[] {dimName}));
                }
                curGroupMemberIds.add(curGroupMembersByDim);
            }
        }
        return curGroupMemberIds;
    }

    /**
     * 已选择分组的成员组合标识，格式：科目id;维度id_成员id;...
     */
    private Set<String> getExistGroupMembers(DynamicObjectCollection groupMembers) {
        // Builds keys in the format of moveSelectElements from grid rows; one builder is reused
        // and reset after each row. An empty collection gives an empty set.
        Set<String> existGroupMembers = new HashSet<>(groupMembers.size());
        if (CollectionUtils.isEmpty(groupMembers)) {
            return existGroupMembers;
        }
        StringBuilder dimAndMemId = new StringBuilder();
        for (DynamicObject groupMember : groupMembers) {
            for (int i = 0; i <= MAX_USER_DEFINED_DIM_NUM; i++) {
                DynamicObject member = groupMember.getDynamicObject(GROUP_MEM_COLUMN + i);
                if (member == null) {
                    dimAndMemId.append("0")
                            .append("_")
                            .append("0")
                            .append(";");
                } else if (i == 0) {
                    dimAndMemId.append(IDUtils.toString(member.getLong("id")))
                            .append(";");
                } else {
                    Long dim = groupMember.getLong(GROUP_DIM_COLUMN + i);
                    dimAndMemId.append(IDUtils.toString(dim))
                            .append("_")
                            .append(IDUtils.toString(member.getLong("id")))
                            .append(";");
                }
            }
            existGroupMembers.add(dimAndMemId.toString());
            dimAndMemId.setLength(0);
        }
        return existGroupMembers;
    }

    private Map<String, String> getCacheRight() {
        // Reads the right-side map from its JSON cache; putCommonCache has stored an empty one
        // before any read.
        Map<String, String> cacheRight = (Map<String, String>)SerializationUtils.fromJsonString(this.getPageCache()
                .get(CACHE_RIGHT), Map.class);
        return cacheRight;
    }

    /**
     * Deserializes the tree cached for this suffix from JSON, a fresh copy on each call; null when
     * the suffix has no tree.
     */
    private TreeNode getCacheLeftRoot(Integer index) {
        if (this.getPageCache()
                .get(CACHE_LEFT_TREE + index) == null) {
            return null;
        }
        TreeNode leftRoot = SerializationUtils.fromJsonString(this.getPageCache()
                .get(CACHE_LEFT_TREE + index), TreeNode.class);
        return leftRoot;
    }

    /**
     * Collects the node and its descendants depth-first into the passed list, so a whole subtree
     * can be checked at once.
     */
    private List<TreeNode> getChildren(TreeNode treeNode, List<TreeNode> treeNodes) {
        treeNodes.add(treeNode);
        if (treeNode.getChildren() != null && treeNode.getChildren()
                .size() > 0) {
            for (TreeNode node : treeNode.getChildren()) {
                this.getChildren(node, treeNodes);
                if (node != null && node.getChildren() != null) {
                    treeNodes.addAll(node.getChildren());
                }
            }
        }
        return treeNodes;
    }

    /**
     * 展开选中节点
     */
    private void spread(Integer index) {
        // Marks each selected node that has children, and its descendant parents, as opened,
        // unchecks those nodes and pushes them to the control. The cached JSON tree itself is not
        // rewritten.
        TreeNode leftRoot = this.getCacheLeftRoot(index);
        if (null == leftRoot) {
            return;
        }
        TreeView treeleft = this.getView()
                .getControl(TREE_LEFT + index);
        List<Map<String, Object>> selectedNodes = treeleft.getTreeState()
                .getSelectedNodes();
        if (CollectionUtils.isEmpty(selectedNodes)) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请选择要展开的节点。","ControlRuleGroupAddPlugin_39",
                            "epm-eb-formplugin", new Object[0]));
            return;
        }
        List<TreeNode> selectedNodeList = new ArrayList<>(selectedNodes.size());
        List<String> selectedNodeIdList = new ArrayList<>(selectedNodes.size());
        for (Map<String, Object> selectedNode : selectedNodes) {
            TreeNode treeNode = leftRoot.getTreeNode((String) selectedNode.get("id"));
            selectedNodeList.add(treeNode);
            if (treeNode.getChildren() != null) {
                selectedNodeIdList.add(treeNode.getId());
                treeNode.setIsOpened(true);
                this.spreadChild(treeNode, treeleft);
            }
        }
        treeleft.uncheckNodes(selectedNodeIdList);
        treeleft.updateNodes(selectedNodeList);
    }

    /**
     * Recurses only into children that have children of their own; leaves have no open state to
     * set.
     */
    private void spreadChild(TreeNode leftRoot, TreeView treeleft) {
        leftRoot.getChildren()
                .forEach(new Consumer<TreeNode>() {
                    @Override
                    public void accept(TreeNode t) {
                        if (t.getChildren() != null) {
                            t.setIsOpened(true);
                            spreadChild(t, treeleft);
                        }
                    }
                });
    }

    /**
     * 收缩选中节点
     */
    protected void collapse(Integer index) {
        // Works like spread but sets nodes closed, with its own hint when nothing is selected.
        TreeNode leftRoot = this.getCacheLeftRoot(index);
        if (null == leftRoot) {
            return;
        }
        TreeView treeleft = this.getView()
                .getControl(TREE_LEFT + index);
        List<Map<String, Object>> selectedNodes = treeleft.getTreeState()
                .getSelectedNodes();
        if (CollectionUtils.isEmpty(selectedNodes)) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请选择要收缩的节点。","ControlRuleGroupAddPlugin_40",
                            "epm-eb-formplugin", new Object[0]));
            return;
        }
        List<TreeNode> selectedNodeList = new ArrayList<>(selectedNodes.size());
        List<String> selectedNodeIdList = new ArrayList<>(selectedNodes.size());
        for (Map<String, Object> selectedNode : selectedNodes) {
            TreeNode treeNode = leftRoot.getTreeNode((String) selectedNode.get("id"));
            selectedNodeList.add(treeNode);
            if (leftRoot.getChildren() != null) {
                selectedNodeIdList.add(treeNode.getId());
                this.collapseChild(leftRoot, treeleft);
            }
        }
        treeleft.uncheckNodes(selectedNodeIdList);
        treeleft.updateNodes(selectedNodeList);
    }

    protected void collapseChild(TreeNode leftRoot, TreeView treeleft) {
        leftRoot.getChildren()
                .forEach(new Consumer<TreeNode>() {
                    @Override
                    public void accept(TreeNode t) {
                        if (t.getChildren() != null) {
                            t.setIsOpened(false);
                            collapseChild(t, treeleft);
                        }
                    }
                });
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
    }

    /**
     * Gives this page its own clone of the main entity type; a failed clone is rethrown unchecked.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            e.setNewEntityType((MainEntityType) e.getOriginalEntityType()
                    .clone());
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * 根据期间分类设置控制方式下拉项
     */
    private void setControlType(String periodclassify, boolean needNull) {
        // Period classification '2' allows control types '1' and '4', and '3' allows '1', '4', '2'
        // and '5'; '1' passes an empty list to the helper; any other value sets null items.
        // needNull also clears the chosen type.
        ComboEdit combo = this.getControl("controltype");
        List<ComboItem> items = null;
        switch (periodclassify) {
            case "1":
                items = ControlRuleHelper.createControlTypeList(new ArrayList<>(DEFAULT_SIZE));
                break;
            case "2":
                items = ControlRuleHelper.createControlTypeList(Arrays.asList("1", "4"));
                break;
            case "3":
                items = ControlRuleHelper.createControlTypeList(Arrays.asList("1", "4", "2", "5"));
                break;
            default:
                break;
        }
        combo.setComboItems(items);
        if (needNull) {
            this.getModel()
                    .setValue("controltype", null);
        }
    }

    /**
     * Copies the custom parameters (model, pageState, user dimension ids, pkid) into the page
     * cache and resets the right-side map and its snapshot to empty maps, so both start equal for
     * checkDataChanged.
     */
    private void putCommonCache() {
        IPageCache pageCache = this.getPageCache();
        Map<String, Object> customParams = this.getView()
                .getFormShowParameter()
                .getCustomParams();
        String modelId = (String) customParams.get("model");
        String pageState = (String) customParams.get("pageState");
        String userDefinedDimIds = (String) customParams.get(USER_DEFINED_DIM_IDS);
        Long pkid = IDUtils.toLong(customParams.get("pkid"));
        pageCache.put(CACHE_PK_ID, pkid.toString());
        pageCache.put(USER_DEFINED_DIM_IDS, userDefinedDimIds);
        pageCache.put("KEY_MODEL_ID", modelId);
        pageCache.put("pageState", pageState);
        pageCache.put(CACHE_RIGHT, String.valueOf(new HashMap<String, String>(DEFAULT_SIZE)));
        this.getPageCache()
                .put("oldcache_right", SerializationUtils.toJsonString(new HashMap<String, String>(DEFAULT_SIZE)));
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String isClose = this.getPageCache()
                .get("isClose");
        // An unsaved change cancels the close and asks for confirmation; isClose, set by a save or
        // by the confirmation, lets the close through.
        if (isClose == null && this.checkDataChanged()) {
            this.getView()
                    .showConfirm(ResManager.loadKDString("数据已更改，确认保存并退出？","ControlRuleGroupAddPlugin_21",
                            "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener("isClose"));
            e.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String actionKey = messageBoxClosedEvent.getCallBackId();
        String okCancle = messageBoxClosedEvent.getResultValue();
        // Only the Yes answer to this prompt sets isClose and closes the page.
        if (actionKey.equals("isClose") && okCancle.equals(MessageBoxResult.Yes.name())) {
            this.getPageCache()
                    .put("isClose", "true");
            this.getView()
                    .close();
        }
    }

    /**
     * 页面数据是否有修改
     */
    private boolean checkDataChanged() {
        // Returns true at the first difference, checking in order: the right-side map, the main
        // fields against their 'old' snapshots, the combination keys against the saved rule, the
        // seven range caches, the group-dimension cache and the organisation ids. Values are
        // compared as text, and null on only one side counts as a change.
        IPageCache pageCache = this.getPageCache();
        Map<String, String> oldCacheRight = (Map<String, String>)SerializationUtils.fromJsonString(this.getPageCache()
                .get("oldcache_right"), Map.class);
        Map<String, String> newCacheRight = (Map<String, String>)SerializationUtils.fromJsonString(this.getPageCache()
                .get(CACHE_RIGHT), Map.class);
        if (!oldCacheRight.equals(newCacheRight)) {
            return true;
        }
        String rule_entity_selectfiles = "periodclassify,controltype,coefficient,isbeyond,groupname";
        String[] params = rule_entity_selectfiles.split(",");
        for (String param : params) {
            Object oldVal = pageCache.get("old" + param);
            Object newVal = this.getModel()
                    .getValue(param);
            if (newVal != null && oldVal != null) {
                if (!String.valueOf(newVal).equals(String.valueOf(oldVal))) {
                    return true;
                }
            } else if (newVal != null && oldVal == null || newVal == null && oldVal != null) {
                return true;
            }
        }
        if (this.checkChangeByCheckMember()) {
            return true;
        }
        for (int i = 1; i <= MAX_USER_DEFINED_DIM_NUM; i++) {
            if (this.checkChangeByPageCache(pageCache, "oldcache_obo_members" + i, CACHE_OBO_MEMBERS + i)) {
                return true;
            }
        }
        if (this.checkChangeByPageCache(pageCache, "oldcache_sel_group_dims", CACHE_SEL_GROUP_DIMS)) {
            return true;
        }
        Object oldVal = pageCache.get("oldorgRangeIds");
        List<String> oldOrgIds = oldVal == null ? new ArrayList<>(DEFAULT_SIZE)
                : (List<String>)ObjectSerialUtil.deSerializedBytes(String.valueOf(oldVal));
        List<String> newOrgIds = this.getOrgRangeIds();
        // A different count of organisation ids is a change; with equal counts, any old id absent
        // from the new list is one.
        if (oldOrgIds.size() != newOrgIds.size()) {
            return true;
        }
        oldOrgIds.removeAll(newOrgIds);
        if (oldOrgIds.size() != 0) {
            return true;
        }
        return false;
    }

    private boolean checkChangeByCheckMember() {
        boolean hasChange = false;
        DynamicObject billObj = this.getModel()
                .getDataEntity(true);
        DynamicObjectCollection groupRows = billObj.getDynamicObjectCollection(SEL_GROUP_ENTRY_ENTITY);
        Set<String> groupMemberIds = this.getExistGroupMembers(groupRows);
        Set<String> originalMemberIds = this.getOriginalGroupMembers();
        if (groupMemberIds != null && originalMemberIds != null) {
            // The two set differences make the check symmetric: an added or a removed combination
            // both count.
            Sets.SetView<String> difference = Sets.difference(groupMemberIds, originalMemberIds);
            Sets.SetView<String> difference1 = Sets.difference(originalMemberIds, groupMemberIds);
            if (CollectionUtils.isNotEmpty(difference) || CollectionUtils.isNotEmpty(difference1)) {
                hasChange = true;
            }
        }
        return hasChange;
    }

    /**
     * 获取编辑前已保存的分组成员组合标识
     */
    private Set<String> getOriginalGroupMembers() {
        // Keys of the combinations saved for the edited rule, in the same shape as
        // getExistGroupMembers; outside edit mode the rule id stays 0.
        Set<String> groupMemberIds = new HashSet<>(DEFAULT_SIZE);
        Map<String, Object> customParams = this.getView()
                .getFormShowParameter()
                .getCustomParams();
        Long pkid = 0L;
        if ("editGroup".equals(customParams.get("pageState"))) {
            pkid = IDUtils.toLong(customParams.get("pkid"));
        }
        DynamicObject controlMain = BusinessDataServiceHelper.loadSingleFromCache(pkid, "eb_bgcontrolrulemain");
        if (null == controlMain) {
            return groupMemberIds;
        }
        DynamicObjectCollection dimentions = controlMain.getDynamicObjectCollection("dimentions");
        if (dimentions != null && !dimentions.isEmpty()) {
            DynamicObjectCollection groupMems = this.getGroupMems(controlMain, dimentions);
            for (int i = 0; i < groupMems.size(); i++) {
                DynamicObject groupMem = (DynamicObject)groupMems.get(i);
                StringBuilder dimAndMember = new StringBuilder();
                DynamicObject groupAccount = groupMem.getDynamicObject(GROUP_ACCOUNT);
                if (groupAccount != null) {
                    dimAndMember.append(groupAccount.getLong("id"))
                            .append(";");
                }
                for (int j = 1; j <= MAX_USER_DEFINED_DIM_NUM; j++) {
                    long dimId = groupMem.getLong("userdefineddimid" + j);
                    DynamicObject member = groupMem.getDynamicObject("userdefined" + j);
                    if (dimId > 0L && member != null) {
                        dimAndMember.append(IDUtils.toString(dimId))
                                .append("_")
                                .append(member.getString("id"))
                                .append(";");
                    } else {
                        dimAndMember.append(0L)
                                .append("_")
                                .append(0L)
                                .append(";");
                    }
                }
                groupMemberIds.add(dimAndMember.toString());
            }
        }
        return groupMemberIds;
    }

    /**
     * 获取分组成员行；首行未记录科目时，按已选科目及各维度成员重新组合
     */
    private DynamicObjectCollection getGroupMems(DynamicObject controlMain, DynamicObjectCollection dimentions) {
        // When the first saved row has an account, the stored rows are used as they are. Otherwise
        // rows are regenerated: members per position are gathered from all rows, accounts from the
        // rule's account list, and their Cartesian product becomes new rows. Example: accounts
        // {101, 102} and position 1 {55} give two rows.
        DynamicObjectCollection groupMems;
        if (dimentions.get(0).getDynamicObject(GROUP_ACCOUNT) != null
                && dimentions.get(0).getDynamicObject(GROUP_ACCOUNT).getLong("id") != 0L) {
            groupMems = dimentions;
        } else {
            Map<String, Set<Long>> chooseMemberIdMap = new HashMap<>(DEFAULT_SIZE);
            Map<Long, DynamicObject> chooseDynamicObjectMap = new HashMap<>(DEFAULT_SIZE);
            DynamicObject main = BusinessDataServiceHelper.newDynamicObject("eb_bgcontrolrulemain");
            groupMems = main.getDynamicObjectCollection("dimentions");
            for (DynamicObject groupMem : dimentions) {
                for (int i = 1; i <= MAX_USER_DEFINED_DIM_NUM; i++) {
                    DynamicObject member = groupMem.getDynamicObject("userdefined" + i);
                    if (member != null) {
                        Set<Long> memberIdSet =
                                chooseMemberIdMap.computeIfAbsent(GROUP_DIM_COLUMN + i, f -> Sets.newLinkedHashSet());
                        long memberId = member.getLong("id");
                        memberIdSet.add(memberId);
                        // Member objects are rebuilt with only id, name and number, which is what
                        // the refill and key code read.
                        DynamicObject chooseDynamicObject = chooseDynamicObjectMap.computeIfAbsent(memberId,
                                f -> BusinessDataServiceHelper.newDynamicObject("epm_userdefinedmembertree"));
                        chooseDynamicObject.set("id", memberId);
                        chooseDynamicObject.set("name", member.getString("name"));
                        chooseDynamicObject.set("number", member.getString("number"));
                    }
                }
            }
            DynamicObjectCollection accounts = controlMain.getDynamicObjectCollection("accounts");
            for (DynamicObject controlRuleAccount : accounts) {
                DynamicObject account = controlRuleAccount.getDynamicObject("account");
                if (account == null) {
                    continue;
                }
                long accountId = account.getLong("id");
                Set<Long> memberIdSet = chooseMemberIdMap.computeIfAbsent("groupdim0", f -> Sets.newLinkedHashSet());
                memberIdSet.add(accountId);
                DynamicObject chooseDynamicObject = chooseDynamicObjectMap.computeIfAbsent(accountId,
                        f -> BusinessDataServiceHelper.newDynamicObject("epm_accountmembertree"));
                chooseDynamicObject.set("id", accountId);
                chooseDynamicObject.set("name", account.getString("name"));
                chooseDynamicObject.set("number", account.getString("number"));
            }
            List<List<Long>> groupMemberList = new ArrayList<>(DEFAULT_SIZE);
            for (int i = 0; i <= MAX_USER_DEFINED_DIM_NUM; i++) {
                List<Long> groupMembers = new ArrayList<>(DEFAULT_SIZE);
                Set<Long> members = chooseMemberIdMap.get(GROUP_DIM_COLUMN + i);
                if (CollectionUtils.isEmpty(members)) {
                    // Empty positions hold 0, which has no object in the map, so those columns
                    // stay null in the regenerated rows.
                    groupMembers.add(0L);
                } else {
                    groupMembers.addAll(members);
                }
                groupMemberList.add(groupMembers);
            }
            Map<Integer, Long> cacheDimIdMap = this.getControlDimIndexAndIdMap();
            groupMemberList = Lists.cartesianProduct(groupMemberList);
            for (List<Long> longs : groupMemberList) {
                DynamicObject rowDynamicObject = new DynamicObject(groupMems.getDynamicObjectType());
                for (int i = 0; i < longs.size(); i++) {
                    Long memberId = longs.get(i);
                    if (i > 0) {
                        rowDynamicObject.set("userdefineddimid" + i, cacheDimIdMap.get(i));
                        rowDynamicObject.set("userdefined" + i, chooseDynamicObjectMap.get(memberId));
                    } else {
                        rowDynamicObject.set("groupaccount", chooseDynamicObjectMap.get(memberId));
                    }
                }
                groupMems.add(rowDynamicObject);
            }
        }
        return groupMems;
    }

    /**
     * Compares two cached values as text; null on only one side counts as a change, null on both
     * does not.
     */
    private boolean checkChangeByPageCache(IPageCache pageCache, String oldCacheKey, String newCacheKey) {
        Object oldVal = pageCache.get(oldCacheKey);
        Object newVal = pageCache.get(newCacheKey);
        if (newVal != null && oldVal != null) {
            if (!String.valueOf(newVal).equals(String.valueOf(oldVal))) {
                return true;
            }
        } else if (newVal != null && oldVal == null || newVal == null && oldVal != null) {
            return true;
        }
        return false;
    }

    @Override
    public void beforeSingleMemberF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Hides the add-new-share option and the dimension combo in the single-member picker and
        // sets its caption.
        FormShowParameter showParam = beforeF7SelectEvent.getFormShowParameter();
        showParam.setCustomParam("addNewShare", null);
        showParam.setCustomParam("showDimCombo", "false");
        showParam.setCaption(ResManager.loadKDString("成员选择","ControlRuleGroupAddPlugin_22",
                "epm-eb-formplugin", new Object[0]));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // For currency, requires a chosen model when the entity has a model field, and limits the
        // list to that model, leaving out the numbers 'PC' and 'Currency'. For the business model,
        // limits the list to the current model. The field's own filters are kept and extended.
        String keySource = ((BasedataEdit)beforeF7SelectEvent.getSource()).getKey();
        if ("currency".equals(keySource)) {
            if (!this.isEntityContainsModel()) {
                return;
            }
            Object model = this.getModel()
                    .getValue(MODEL_KEY);
            if (model == null) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("请先选择体系","ControlRuleGroupAddPlugin_25",
                                "epm-eb-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            if (beforeF7SelectEvent.getFormShowParameter() instanceof ListShowParameter) {
                ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                BasedataEdit modelEdit = this.getControl(MODEL_KEY);
                List<QFilter> qFilterList = modelEdit.getQFilters();
                if (qFilterList == null) {
                    qFilterList = new ArrayList<>(DEFAULT_SIZE);
                }
                qFilterList.add(new QFilter("number", "not in", new Object[] {"PC", "Currency"}));
                qFilterList.add(new QFilter("model", "=", ((DynamicObject)model).getLong("id")));
                showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
            }
        } else if (BUSSMODEL.equals(keySource)) {
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            BasedataEdit bussmodelEdit = this.getControl(BUSSMODEL);
            List<QFilter> qFilterList = bussmodelEdit.getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>(DEFAULT_SIZE);
            }
            qFilterList.add(new QFilter("model", "=", this.getModelId()));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }
    }

    private boolean isEntityContainsModel() {
        return this.getModel()
                .getDataEntity(true)
                .getDataEntityType()
                .getProperties()
                .containsKey(MODEL_KEY);
    }

    /**
     * 按模型类型设置业务模型、期间分类的显示与可用
     */
    private void setDTAndATVisible() {
        // BGMD models show the business model; EB models hide it and take the period
        // classification from the model's detailed period, narrowing the control types to match;
        // other models hide it. The period classification stays read-only in every case.
        DynamicObject model = ModelUtils.getModel(this.getModelId());
        String reportType = model.getString("reporttype");
        if (ApplicationTypeEnum.isBGMD(reportType)) {
            this.getView()
                    .setVisible(Boolean.TRUE, BUSSMODEL);
        } else if (ApplicationTypeEnum.isEB(reportType)) {
            String periodclassify = ModelUtils.getDetailedPeriod(model.getLong("id"));
            this.getModel()
                    .setValue("periodclassify", periodclassify);
            this.setControlType(periodclassify, false);
            this.getView()
                    .setVisible(Boolean.FALSE, BUSSMODEL);
        } else {
            this.getView()
                    .setVisible(Boolean.FALSE, BUSSMODEL);
        }
        this.getView()
                .setEnable(false, "periodclassify");
    }

    @Override
    public List<kd.epm.eb.common.central.OrgMemberDto> getCheckedOrg() {

        // Organisations from the checkedOrgs key, deserialized from bytes; an absent key gives an
        // empty list.
        String orgIdsStr = this.getPageCache()
                .get("checkedOrgs");
        List<OrgMemberDto> orgRangeIds = orgIdsStr == null ? new ArrayList<>(DEFAULT_SIZE)
                : (List<OrgMemberDto>)ObjectSerialUtil.deSerializedBytes(orgIdsStr);
        return orgRangeIds;
    }

    @Override
    public Long getBussModelId() {
        // Reads the business model field; when it is empty, models that are neither BGMD nor BG
        // give 0, and the others parse the bussmodel custom parameter as a Long.
        Object bussmodel = this.getModel()
                .getValue("bussmodel");

        if (bussmodel != null) {
            return ((DynamicObject)bussmodel).getLong("id");
        } else {
            if ((!CommonUtils.isBgmdModel(this.getModelId())) && (!ModelUtil.isBGModel(this.getModelId()))) {
                return 0L;
            } else {
                Map<String, Object> customParams = this.getView()
                        .getFormShowParameter()
                        .getCustomParams();
                return Long.valueOf((String)customParams.get("bussmodel"));
            }
        }

    }

    /**
     * 获取预算收支管控单据上的【维度】列表的顺序，从0开始
     *
     * @return
     */
    private Map<Integer, Long> getControlDimIndexAndIdMap() {
        // Position i of getAllDimensions(true) maps to that dimension's id; these positions are
        // the control suffixes and the groupdim column numbers. Computed once and cached until a
        // business-model change clears the key.
        Map<Integer, Long> dimIdMap = new HashMap<>(DEFAULT_SIZE);
        String controlDimList = this.getPageCache()
                .get(CACHE_CONTROL_DIM_MAP_KEY_INDEX);
        if (StringUtils.isNotBlank(controlDimList)) {
            dimIdMap = (Map<Integer, Long>)SerializationUtils.deSerializeFromBase64(controlDimList);
        } else {
            DynamicObjectCollection docs = this.getAllDimensions(true);
            if (!docs.isEmpty()) {
                for (int i = 0; i < docs.size(); i++) {
                    DynamicObject doc = (DynamicObject)docs.get(i);

                    Long id = doc.getLong("id");
                    dimIdMap.put(i, id);
                }
            }
            this.getPageCache()
                    .put(CACHE_CONTROL_DIM_MAP_KEY_INDEX, SerializationUtils.serializeToBase64(dimIdMap));
        }
        return dimIdMap;
    }

    private List<Long> getControlDims() {
        // The dimension ids of the control list, used to drop group dimensions and ranges whose
        // dimension is no longer controlled.
        Map<Integer, Long> map = this.getControlDimIndexAndIdMap();
        return map.values()
                .stream()
                .collect(Collectors.toList());
    }

    /**
     * 获取预算收支管控单据上的【维度】列表的顺序，从0开始
     *
     * @return
     */
    private Map<Long, Integer> getControlDimIdAndIndexMap() {
        // Dimension id maps to its position in getAllDimensions(true), the reverse of
        // getControlDimIndexAndIdMap; cached under its own key and cleared with it.
        Map<Long, Integer> dimIdAndIndexMap = new HashMap<>(DEFAULT_SIZE);
        String controlDimList = this.getPageCache()
                .get(CACHE_CONTROL_DIM_MAP_KEY_ID);
        if (StringUtils.isNotBlank(controlDimList)) {
            dimIdAndIndexMap = (Map<Long, Integer>)SerializationUtils.deSerializeFromBase64(controlDimList);
        } else {
            DynamicObjectCollection docs = this.getAllDimensions(true);
            if (!docs.isEmpty()) {
                for (int i = 0; i < docs.size(); i++) {
                    DynamicObject doc = (DynamicObject)docs.get(i);
                    Long id = doc.getLong("id");
                    dimIdAndIndexMap.put(id, i);
                }
            }
            this.getPageCache()
                    .put(CACHE_CONTROL_DIM_MAP_KEY_ID, SerializationUtils.serializeToBase64(dimIdAndIndexMap));
        }
        return dimIdAndIndexMap;
    }

}
