/*
 * Drives a rule-set list page with two tabs, "depend" (templates) and "data" (datasets), each with
 * its own catalog tree and search box, above one shared bill list "billlistap". Listeners are
 * registered in initialize. Tab switches and tree clicks update a BizRuleGroupListContext kept in
 * the page cache, and then refreshBillList rebuilds the list filter from the current model, the
 * business model, that context and any serialized search filters. Shared state lives in the page
 * cache under keys such as "cache_tab", "KEY_MODEL_ID", "bizModel" and "searchFilters", so callers
 * must write "cache_tab" and a context before a refresh reads them. The class also opens variable,
 * log and rule-execution forms, and runs upgrade routines, one of which rewrites YearValue
 * formulas inside its own transaction.
 */
package kd.epm.eb.formplugin.bizRuleGroup2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.bizrule.RuleGraphService;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.pojo.ExecuteRuleCasePojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.CollUtils;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.filterContainerModelListPlugin;
import kd.epm.eb.formplugin.rulemanage.RuleManageQueryOp;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.ExecuteRuleCaseUtils;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;
import kd.epm.eb.olap.impl.bizrule.RuleService;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * 规则体系树（含模板和数据集）
 *
 */
public class BizRuleGroupList2 extends filterContainerModelListPlugin implements ClickListener,
        BeforeF7SelectListener, RuleGroupListPlugin2Constant {

    /**
     * Logger used by modelChange through doLog, and by updateYearValueFun to record the cause
     * before a rollback.
     */
    private static final Log log = LogFactory.getLog(BizRuleGroupList2.class);

    /**
     * Form plugin whose view, controls and page cache all listeners and refresh methods address;
     * tab, tree and list keys are looked up through it.
     */
    protected AbstractListPlugin formPlugin;

    /**
     * Data model holding the "model" and "bizmodel" fields; the tree helper is also built from it.
     */
    protected IDataModel dataModel;

    @Override
    public void initialize() {
        // Listeners are added only after the parent has initialized; any exception is passed to
        // dealException with a location tag instead of propagating from initialize.
        try {
            super.initialize();
            addListeners();
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "BizRuleGroupList2#initialize", e);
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

    @Override
    public String getBizEntityNumber() {
        // Entity behind the list; refreshBillList queries the same entity, and
        // updateYearValueRuleTable writes its table t_eb_bizruleset.
        return "eb_bizruleset";
    }

    //tab 切换监听
    private void addTabListeners() {
        // Only the tab key "data" means datasets; every other key is treated as the template tab.
        try {
            Tab tab = this.formPlugin.getControl("tabap");
            tab.addTabSelectListener(new TabSelectListener() {
                @Override
                public void tabSelected(TabSelectEvent tabEvent) {
                    String tab = tabEvent.getTabKey();
                    final BizRuleGroupListContext bizRuleGroupListContext = CacheUtils.get(getPageCache(), BizRuleGroupListContext.class);

                    // When the selected tab already matches the context's enum, the listener
                    // returns early, so neither "cache_tab" nor the tree and list are refreshed.
                    if (bizRuleGroupListContext != null) {
                        if ("data".equals(tab)) {
                            if (BizRuleGroupEnum.DATASET == bizRuleGroupListContext.getBizRuleGroupEnum()) {
                                return;
                            }
                            bizRuleGroupListContext.setBizRuleGroupEnum(BizRuleGroupEnum.DATASET);

                            //数据集Tab，模板上下文相关的信息可以清空
                            bizRuleGroupListContext.setTemplateIdLong(null);
                            bizRuleGroupListContext.setTemplateRuleIdLongList(null);
                        } else {
                            if (BizRuleGroupEnum.TEMPLATE == bizRuleGroupListContext.getBizRuleGroupEnum()) {
                                return;
                            }
                            bizRuleGroupListContext.setBizRuleGroupEnum(BizRuleGroupEnum.TEMPLATE);

                            //模板Tab，数据集上下文相关的信息可以清空
                            bizRuleGroupListContext.setDatasetIdLong(null);
                        }
                        // The changed context is written back so later reads of the page cache,
                        // such as the one in refreshBillList, see the new tab and the cleared
                        // fields.
                        CacheUtils.put(getPageCache(), bizRuleGroupListContext);
                    }

                    // "cache_tab" is written even when no context exists; getTab and the
                    // visibility logic read it during refreshAll.
                    formPlugin.getPageCache().put("cache_tab", tab);
                    refreshAll();
                }
            });
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "BizRuleGroupList2#addTabListeners", e);
        }
    }

    /**
     * 刷新  含树 和list
     */
    public void refreshAll() {
        // The tree is rebuilt first, then the list, whose filter depends on the tab and context
        // state that the tree listeners maintain.
        final BizRuleGroupListTree2 tree2 = BizRuleGroupListTree2.getInstance(this, this.dataModel);
        tree2.refreshTree();
        this.refreshBillList();
    }

    /**
     * Wires the given catalog tree and the shared bill list; addCtlListeners calls it once for the
     * "depend" tree and once for the "data" tree.
     */
    private void addTreeDataListeners(String control_tree) {
        try {
            final TreeView treeView = this.formPlugin.getControl(control_tree);
            final BillList billList = this.formPlugin.getControl("billlistap");

            // A pager click rebuilds the whole filter through refreshBillList, so the
            // context-based id filters also apply on later pages.
            billList.addPagerClickListener(pagerClickEvent -> {
                this.refreshBillList();
            });

            treeView.addTreeNodeClickListener(new TreeNodeClickListener() {
                @Override
                public void treeNodeClick(TreeNodeEvent evt) {
                    TreeNodeClickListener.super.treeNodeClick(evt);

                    String tabString = getTab();
                    String nodeIdString = evt.getNodeId().toString();

                    // The clicked node is remembered per tab, under a key built from
                    // "focus_node_id_" and the tab string.
                    formPlugin.getPageCache().put(BizRuleGroupListCommon2.getControlNameFromTab("focus_node_id_", tabString), nodeIdString);

                    BizRuleGroupListContext bizRuleGroupListContext = CacheUtils.get(getPageCache(), BizRuleGroupListContext.class);
                    if (bizRuleGroupListContext != null) {
                        if ("data".equals(tabString)) {
                            bizRuleGroupListContext.setBizRuleGroupEnum(BizRuleGroupEnum.DATASET);
                            // On the data tab the node id is the dataset id; refreshBillList later
                            // compares it as a string with each rule's "bizmodels" value.
                            bizRuleGroupListContext.setDatasetIdLong(ObjUtils.getLong(nodeIdString));
                        } else {
                            bizRuleGroupListContext.setBizRuleGroupEnum(BizRuleGroupEnum.TEMPLATE);
                            String parentNodeIdString = ObjUtils.getString(evt.getParentNodeId());
                            // Node "0" and direct children of node "0" clear the template
                            // selection; only deeper nodes count as templates. For example, node
                            // "123" with parent "45" selects template 123, while node "45" with
                            // parent "0" clears it.
                            if (!"0".equals(nodeIdString) && !"0".equals(parentNodeIdString)) {
                                Long templateIdLong = ObjUtils.getLong(nodeIdString);
                                //记录选择的在模板节点的上下文
                                bizRuleGroupListContext.setTemplateIdLong(templateIdLong);
                                // Rule ids are resolved once, at click time, and stored in the
                                // context; refreshBillList reuses this list rather than querying
                                // again.
                                List<Long> templateRuleIdLongList = RuleRelationService.getInstance().listRuleByTemplateId(templateIdLong);
                                //当前选中模板的分配表也都要算进去
                                List<Long> applyRuleList = RuleRelationService.getInstance().listRuleByApplyTemplateId(Collections.singleton(templateIdLong));
                                // Rules of the assignment tables that apply this template are
                                // appended; an id that appears in both lists is harmless inside
                                // the "in" filter.
                                templateRuleIdLongList.addAll(applyRuleList);
                                bizRuleGroupListContext.setTemplateRuleIdLongList(templateRuleIdLongList);
                            } else {
                                bizRuleGroupListContext.setTemplateIdLong(null);
                                bizRuleGroupListContext.setTemplateRuleIdLongList(null);
                            }
                        }
                        CacheUtils.put(getPageCache(), bizRuleGroupListContext);
                    }

                    // The selection is cleared so rows chosen under the previous node do not stay
                    // selected once the filter changes.
                    billList.clearSelection();
                    refreshBillList();
                }
            });
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "BizRuleGroupList2#addTreeDataListeners", e);
        }
    }

    /**
     * 搜索框事件监听
     *
     * @param control_Tree   搜索ID
     * @param control_Search tabType = {depend,data}
     */
    private void addSearchListeners(final String control_Tree, final String control_Search) {
        // Despite the names, control_Tree holds the search control key ("searchap" plus suffix)
        // and control_Search holds the tab suffix, as addListeners_SearchAp passes them.
        try {
            Search search = this.getControl(control_Tree);
            search.addEnterListener(new SearchEnterListener() {
                @Override
                public void search(SearchEnterEvent event) {
                    // A null or empty entry only shows a hint; no search runs.
                    if (event.getText() == null || "".equals(event.getText())) {
                        formPlugin.getView().showTipNotification(
                                ResManager.loadKDString("输入名称后按回车键", "BizRuleGroupList2_0", "epm-eb-formplugin",
                                        new Object[0]));
                    } else {
                        // The target tree key is "bizrulecatalog" plus the tab suffix, the same
                        // key addListeners_BizRuleCatalog registers, e.g. "bizrulecatalogdata".
                        String ctlName = "bizrulecatalog" + control_Search;
                        final TreeSearchUtil.TreeSearchParam param;
                        // Only the data tab passes the extra "treelistdata1" key and the tab
                        // suffix to the search parameter; the other tab uses the tree key alone.
                        if (control_Search.equalsIgnoreCase("data")) {
                            param = new TreeSearchUtil.TreeSearchParam(ctlName, "treelistdata1", control_Search);
                        } else {
                            param = new TreeSearchUtil.TreeSearchParam(ctlName);
                        }
                        //跳过根节点
                        param.setSkipRoot(Boolean.TRUE);

                        // The search text is lower-cased and trimmed before matching.
                        TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(),
                                formPlugin.getView(),
                                formPlugin.getPageCache(),
                                param);
                    }
                }
            });
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "BizRuleGroupList2#addSearchListeners", e);
        }
    }

    /**
     * Registers this plugin as click listener on "searchbefore" plus suffix, for example
     * "searchbeforedepend".
     */
    private void addListeners_SearchBefore(String ctl_Name) {
        addClickListeners(getControlNameString("searchbefore", ctl_Name));
    }

    private void addListeners_SearchNext(String ctl_Name) {
        addClickListeners(getControlNameString("searchnext", ctl_Name));
    }

    private void addListeners_SearchAp(String ctl_Name) {
        addSearchListeners(getControlNameString("searchap", ctl_Name), ctl_Name);
    }

    private void addListeners_BizRuleCatalog(String ctl_Name) {
        addTreeDataListeners(getControlNameString("bizrulecatalog", ctl_Name));
    }

    /**
     * Routes all list events to this plugin: hyperlink clicks, column creation and data-provider
     * creation; rows are ordered by modification date, newest first.
     */
    private void addListener_BillList() {
        BillList billList = this.formPlugin.getControl("billlistap");
        billList.setOrderBy("modifydate desc");
        //监听事件集中注册到当前插件
        billList.addHyperClickListener(this);
        billList.addCreateListColumnsListener(this::beforeCreateListColumns);
        billList.addCreateListDataProviderListener(args -> {
            this.beforeCreateListDataProvider(args);
        });
        billList.addSetFilterListener(new SetFilterListener() {
            @Override
            public void setFilter(SetFilterEvent event) {
                // Every time the list builds its query, the model and business-model filter is
                // added to whatever filters it already has.
                event.getQFilters().add(setQFilterByTab());
            }
        });
    }

    private void addListener_BizModelSelect(String ctlNameString) {
        addClickListeners(ctlNameString);
    }

    /**
     * Control keys are the prefix plus the tab suffix; for example "searchap" and "data" give
     * "searchapdata", so both tabs need the same set of controls.
     */
    private void addCtlListeners() {
        //树搜索
        addListeners_SearchAp("depend");
        addListeners_SearchAp("data");

        //树向上查找
        addListeners_SearchBefore("depend");
        addListeners_SearchBefore("data");

        //树向下查找
        addListeners_SearchNext("depend");
        addListeners_SearchNext("data");

        //树节点点击事件
        addListeners_BizRuleCatalog("depend");
        addListeners_BizRuleCatalog("data");

        addListener_BillList();
        addListener_BizModelSelect("bizmodelselect");
    }

    /**
     * 注册事件
     */
    public void addListeners() {
        // Control listeners go first, then the toolbar, the tab switch and the model F7, all
        // against controls of formPlugin.
        this.addCtlListeners();
        addItemClickListeners("toolbarap");
        //tab切换事件处理
        this.addTabListeners();
        //模型监听
        BasedataEdit modelEdit = this.formPlugin.getControl("model");
        modelEdit.addBeforeF7SelectListener(this);
    }

    /**
     * Key of the model field, shared by getModelId, beforeF7Select, propertyChanged and
     * afterCreateNewData.
     */
    public String getModelSign() {
        return "model";
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public String getBizAppId() {
        // App id comes from the form's show parameter; afterCreateNewData stops early when that
        // value is blank.
        return this.formPlugin.getView().getFormShowParameter().getAppId();
    }

    /**
     * 修改模型过滤条件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // The model F7 receives the standard model filter; in the BGMD application the same
        // field's F7 is also pointed at the "epm_model" list form.
        String key = e.getProperty().getName();
        if (key.equals("model")) {
            PluginUtils.setModelFilter(e, this.getView());
        }
        // 增加bgmd，模型过滤  补齐关联模型条件
        if (ApplicationTypeEnum.BGMD == ModelUtil.queryApp(this.getView()) && getModelSign().equals(key)) {
            ListShowParameter rel_show = (ListShowParameter) e.getFormShowParameter();
            rel_show.setBillFormId("epm_model");
            e.setFormShowParameter(rel_show);
        }
    }


    /**
     * Plain concatenation with no separator: ("searchnext", "data") gives "searchnextdata".
     */
    public String getControlNameString(String prefix, String suffix) {
        return prefix + suffix;
    }

    /**
     * Returns null until "cache_tab" is written; setButtonAndListVisibleByTab dereferences the
     * result, so afterCreateNewData writes the key before any refresh.
     */
    @SuppressWarnings("squid:S2259")
    protected String getTab() {
        return (String) this.formPlugin.getPageCache().get("cache_tab");
    }

    /**
     * The billList argument is not read. On "depend", setVisible(FALSE) leads to
     * setBtnVisible(TRUE), so the buttons show; on any other tab they are hidden.
     */
    public void setButtonAndListVisibleByTab(BillList billList) {
        String tab = this.getTab();
        if (tab.equalsIgnoreCase("depend")) {
            setVisible(Boolean.FALSE);
        } else {
            setVisible(Boolean.TRUE);
        }
    }

    private void setVisible(Boolean isData) {
        if (isData) {
            // 数据集
            setBtnVisible(Boolean.FALSE);
        } else {
            //模板方案
            setBtnVisible(Boolean.TRUE);
        }
    }

    /**
     * Toggles the recalculation button and the two move buttons together.
     */
    private void setBtnVisible(Boolean visible) {
        this.formPlugin.getView().setVisible(visible, "bar_recal");
        this.formPlugin.getView().setVisible(visible, "bar_moveup");
        this.formPlugin.getView().setVisible(visible, "bar_movedown");
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        e.getQFilters().add(getCommonFilter());
    }

    @Override
    public Long getModelId() {
        // Returns 0, never null, when no model is selected; the filters built from it then match
        // model 0.
        long modelIdLong = 0L;
        DynamicObject model = (DynamicObject) this.dataModel.getValue(getModelSign());
        if (model != null) {
            modelIdLong = model.getLong("id");
        }
        return modelIdLong;
    }

    /**
     * Equality on "bizmodel" against the business model id resolved from the data model.
     */
    private QFilter getCommonFilter() {
        return new QFilter("bizmodel", "=", BizRuleGroupListCommon2.getBizModelId(this.getModel()));
    }

    /**
     * Rebuilds the list query in layers: a base filter, then an id filter from the tab context,
     * then any serialized search filters, and finally clears the selection and reloads.
     */
    public void refreshBillList() {
        BillList billList = this.formPlugin.getControl("billlistap");
        setButtonAndListVisibleByTab(billList);

        QFilter qFilter1 = setQFilterByTab();
        billList.setFilter(qFilter1);

        //按选中的数据集或模板过滤
        BizRuleGroupListContext bizRuleGroupListContext = CacheUtils.get(getPageCache(), BizRuleGroupListContext.class);
        // Requires a context in the page cache; afterCreateNewData and modelChange put one there.
        if (BizRuleGroupEnum.DATASET == bizRuleGroupListContext.getBizRuleGroupEnum()) {
            if (ObjUtils.notNullOrZero(bizRuleGroupListContext.getDatasetIdLong())) {
                // Dataset matching happens in memory: every rule passing the base filter is
                // loaded, and only those whose "bizmodels" string equals the dataset id are kept.
                // For example, dataset 1001 keeps the rows whose bizmodels is "1001".
                DynamicObjectCollection query = QueryServiceHelper.query("eb_bizruleset", "id,bizmodels", qFilter1.toArray());
                if (query != null && !query.isEmpty()) {
                    Set<Long> idSet = new HashSet<>(query.size());
                    String bizModels = ObjUtils.getString(bizRuleGroupListContext.getDatasetIdLong());
                    for (DynamicObject dynamicObject : query) {
                        if (bizModels.equals(dynamicObject.getString("bizmodels"))) {
                            idSet.add(dynamicObject.getLong("id"));
                        }
                    }
                    // If rows were found but none matched, idSet is empty and the "in" filter
                    // matches nothing; if the query returned no rows at all, no id filter is
                    // added.
                    QFilter qFilter = new QFilter("id", "in", idSet);
                    billList.getQueryFilterParameter().getQFilters().add(qFilter);
                }
            }
        } else if (BizRuleGroupEnum.TEMPLATE == bizRuleGroupListContext.getBizRuleGroupEnum()) {
            //参考 BizRuleGroupList2#addTreeDataListeners
            if (ObjUtils.notNullOrZero(bizRuleGroupListContext.getTemplateIdLong())) {
                // Uses the rule-id list captured by the tree click listener; template id 0 or null
                // skips this filter.
                QFilter qFilter = new QFilter("id", "in", bizRuleGroupListContext.getTemplateRuleIdLongList());
                billList.getQueryFilterParameter().getQFilters().add(qFilter);
            }
        }

        // Search filters are stored elsewhere as a Base64-serialized List of QFilter; blank or
        // empty values add nothing.
        String filterStr = getPageCache().get("searchFilters");
        if (StringUtils.isNotBlank(filterStr)) {
            List<QFilter> searchFilters = SerializationUtils.deSerializeFromBase64(filterStr);
            if (CollectionUtils.isNotEmpty(searchFilters)) {
                billList.getQueryFilterParameter().getQFilters().addAll(searchFilters);
            }
        }

        billList.clearSelection();
        billList.refresh();
    }

    /**
     * 字段修改
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        try {
            super.propertyChanged(e);
            // Only the "model" field is handled; changes to other fields just reach the parent.
            switch (e.getProperty().getName()) {
                case "model":
                    LambdaUtils.run(() -> {
                        Long modelId = UserSelectUtil.getF7SelectId(formPlugin.getView(), getModelSign());
                        // A cleared model F7 is restored from "KEY_MODEL_ID" instead of leaving
                        // the page without a model.
                        if (IDUtils.isNull(modelId)) {
                            dataModel.setValue(getModelSign(), formPlugin.getPageCache().get("KEY_MODEL_ID"));
                            return;
                        }
                        // Choosing the model already cached does nothing, which avoids a full
                        // reset and refresh.
                        if (modelId.equals(IDUtils.toLong(formPlugin.getPageCache().get("KEY_MODEL_ID")))) {
                            return;
                        }
                        // The choice is saved for the user, and the cached business model is
                        // cleared so that getBizModel resolves it again for the new model during
                        // modelChange.
                        UserSelectUtils.saveUserSelectModelId(this.getView(), modelId);
                        this.setBizModelCache(null);
                        this.modelChange(modelId);
                    });
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "BizRuleGroupList2#propertyChanged", ex);
        }
    }

    public Map<Long, String> getSelectRuleIdAndName(BillList list) {
        return this.getSelectRuleIdAndName_Data(list);
    }

    /**
     * Returns rule id to name for the selected rows, loaded in one batch call; no selection gives
     * an immutable empty map.
     */
    private Map<Long, String> getSelectRuleIdAndName_Data(BillList list) {
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        if (CollectionUtils.isEmpty(selectedRows)) {
            return Collections.emptyMap();
        }
        //规则id -> 规则名称
        Map<Long, String> ruleMap = new HashMap<>(16);
        // 批量获取选中行引用实体数据包
        Object[] idObjectArray = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
        Map<Object, DynamicObject> objectMap = list.getModel().loadReferenceDataBatch(list.getEntityType(), idObjectArray);
        for (Map.Entry<Object, DynamicObject> entry : objectMap.entrySet()) {
            DynamicObject value = entry.getValue();
            ruleMap.put(value.getLong("id"), value.getString("name"));
        }
        return ruleMap;
    }

    /**
     * Resets the page for a new model; the order matters, because setDefaultBusinessModel parses
     * "KEY_MODEL_ID", which must already be written.
     */
    private void modelChange(Long modelId) {
        this.formPlugin.getPageCache().put("KEY_MODEL_ID", modelId.toString());
        // Only the current tab's focus node and root node keys are cleared.
        this.formPlugin.getPageCache().put(BizRuleGroupListCommon2.getControlNameFromTab("focus_node_id_", this.getTab()), null);
        this.formPlugin.getPageCache().put(BizRuleGroupListCommon2.getControlNameFromTab("rootnodeid_", this.getTab()), null);
        this.dataModel.setValue("bizmodel", null);
        BizRuleGroupListCommon2.doLog("[BizRuleGroup]List--modelChange--KEY_MODEL_ID:--" + modelId, log);

        // 刷新billList
        FilterParameter filterParameter = new FilterParameter();
        // Replaces the list's filter parameter with a model equality and drops the current
        // selection.
        filterParameter.setFilter(new QFilter("model", "=", modelId));
        this.iniBillListFilter(filterParameter);
        // 设置默认的业务模型
        this.setDefaultBusinessModel();

        // 增加清理树缓存
        this.clearTreeCache();

        this.refreshAll();
        // 重置缓存，防止更换模型后，缓存的上下文错位
        CacheUtils.put(getPageCache(), new BizRuleGroupListContext());
    }

    private void iniBillListFilter(FilterParameter fp) {
        BillList billList = this.formPlugin.getControl("billlistap");
        billList.setFilterParameter(fp);
        billList.clearSelection();
    }

    /**
     * 设置默认的业务模型
     */
    private void setDefaultBusinessModel() {
        // Chooses the business model: the cached or user-selected one when the model's datasets
        // still reference it, otherwise the lowest id among them.
        Long bizModelIdLong = this.getBizModel();
        String modelid = getPageCache().get("KEY_MODEL_ID");
        // Long.valueOf needs "KEY_MODEL_ID" to hold a number; modelChange writes it just before
        // this call.
        QFilter fmodelid = new QFilter("model", "=", Long.valueOf(modelid));
        DynamicObjectCollection businessModelCollection = QueryServiceHelper.query("eb_dataset",
                "businessmodel.id,businessmodel.name,businessmodel.number", new QFilter[]{fmodelid});

        // With no dataset rows, the method returns before the cache, the field or the label are
        // set.
        if (businessModelCollection == null || businessModelCollection.size() == 0) return;

        // A TreeMap keeps keys ascending, so the "first" entry is the smallest id; for ids {300,
        // 120}, id 120 is chosen.
        Map<Long, String> businessmodelMap = new TreeMap<Long, String>();
        String businessmodelNameString;
        long businessmodelIdLong;
        for (DynamicObject businessModelDynamicObject : businessModelCollection) {
            businessmodelIdLong = businessModelDynamicObject.getLong("businessmodel.id");
            businessmodelNameString = businessModelDynamicObject.getString("businessmodel.name");
            // Rows with id 0 or a blank name are skipped, so they can never become the default.
            if (businessmodelIdLong != 0L && !StringUtils.isBlank(businessmodelNameString)) {
                businessmodelMap.put(businessmodelIdLong, businessmodelNameString);
            }
        }

        // 1、业务模型逻辑：如果当前缓存的模型到当前bom关联的业务模型里找不到则使用当前关联的业务模型list里的第一个
        // 2、 当前的模型为空的时候，也使用正确的模型
        if (MapUtils.isNotEmpty(businessmodelMap)) {
            boolean updatebizModelIdLongBoolean = false;
            if (bizModelIdLong == null || bizModelIdLong.equals(0L)) {
                updatebizModelIdLongBoolean = true;
            } else {
                businessmodelNameString = businessmodelMap.get(bizModelIdLong);
                // A cached id that is missing from the map counts as stale and is replaced.
                if (StringUtils.isBlank(businessmodelNameString)) {
                    updatebizModelIdLongBoolean = true;
                }
            }
            if (updatebizModelIdLongBoolean) {
                final List<Map.Entry<Long, String>> mapEntryList = CollUtils.getMapEntryList(businessmodelMap);
                Map.Entry<Long, String> firstEntry = mapEntryList.get(0);
                bizModelIdLong = firstEntry.getKey();
                Label label = this.getControl("bizmodellabel");
                label.setText(firstEntry.getValue());
            }
        }
        // 给获取业务模型的自定义接口赋值(添加记录的时候使用)
        this.setBizModelCache(bizModelIdLong.toString());
        // 给业务模型f7赋值
        this.getModel().setValue("bizmodel", bizModelIdLong);
        this.updateBizModelLabels();
    }

    /**
     * 工具栏按钮点击前
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
    }

    /**
     * 新增完成后处理
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Entry point for the page: sets up the context, the tab, the model and the business model
        // before the first refresh.
        try {
            super.afterCreateNewData(e);
            // Without an app id the method returns before any context or "cache_tab" is stored.
            if (StringUtils.isBlank(this.formPlugin.getView().getFormShowParameter().getAppId())) {
                return;
            }
            BizRuleGroupListContext bizRuleGroupListContext = new BizRuleGroupListContext();
            CacheUtils.put(this.getPageCache(), bizRuleGroupListContext);

            // The model id comes from the "MODELID" parameter and falls back to the user's saved
            // model.
            Long modelIdLong = IDUtils.toLong(this.formPlugin.getView().getFormShowParameter().getCustomParam("MODELID"));
            // A "bizModel" parameter is put in the cache so that getBizModel prefers it when
            // modelChange picks the default.
            String bizModelIdString = ObjUtils.getString(this.formPlugin.getView().getFormShowParameter().getCustomParam("bizModelId"));
            if (StringUtils.isNotBlank(bizModelIdString)) {
                this.getView().getPageCache().put("bizModel", bizModelIdString);
            }

            if (IDUtils.isNull(modelIdLong)) {
                modelIdLong = UserSelectUtils.getUserSelectModelId(this.getView());
            }
            this.writeLog("save", new MultiLangEnumBridge("保存", "BizRuleGroupList2_1", "epm-eb-formplugin"),
                    new MultiLangEnumBridge("保存成功", "BizRuleGroupList2_2", "epm-eb-formplugin"));
            // 每次进入 默认第一次tab
            String defaultTabKey = this.getDefaultTabKey();
            // "cache_tab" must be set before modelChange, whose refresh reads it through getTab.
            this.formPlugin.getPageCache().put("cache_tab", defaultTabKey);
            if (IDUtils.isNull(modelIdLong)) {
                //没有体系时列表不显示任何数据
                BillList billList = (BillList) this.formPlugin.getView().getControl("billlistap");
                // The condition "1 != 1" is always false, so the list shows no rows while no model
                // exists.
                billList.setFilter(new QFilter("1", "!=", 1));
                this.formPlugin.getView().showTipNotification(
                        ResManager.loadKDString("不存在任何体系，请新增体系。", "BizRuleGroupList2_3", "epm-eb-formplugin", new Object[0]));
                return;
            }
            this.dataModel.setValue(getModelSign(), modelIdLong);
            this.modelChange(modelIdLong);

            Tab firstTab = this.formPlugin.getControl("tabap");
            // The default tab is activated only after the model has been loaded.
            firstTab.activeTab(defaultTabKey);
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "BizRuleGroupList2#afterCreateNewData", ex);
        }
    }

    /**
     * New EB forms open on the template tab; all others open on the data tab.
     */
    private String getDefaultTabKey() {
        if (this.isNewEbForm()) {
            return "depend";
        }
        return "data";
    }

    /**
     * Despite the name, the filter is the same on every tab: model equals the current model id,
     * and bizctrlrange equals the current business model id.
     */
    private QFilter setQFilterByTab() {
        QFilter qFilter = new QFilter("model", "=", getModelId());
        qFilter.and(new QFilter("bizctrlrange", "=", BizRuleGroupListCommon2.getBizModelId(this.getModel())));
        return qFilter;
    }

    protected void clearTreeCache() {
        final BizRuleGroupListTree2 tree2 = BizRuleGroupListTree2.getInstance(this, this.dataModel);
        tree2.clearTreeCache();
    }

    /**
     * Passing null removes the cached choice, so getBizModel falls back to the user's selection.
     */
    protected void setBizModelCache(String bizModelId) {
        this.getView().getPageCache().put("bizModel", bizModelId);
    }

    /**
     * Resolution order: a non-blank cached value, then 0 when no model is set, then the
     * user-selected business model for the model. For example, a cache value of "88" returns 88.
     */
    protected Long getBizModel() {
        String bizModelString = this.getView().getPageCache().get("bizModel");
        if (StringUtils.isNotBlank(bizModelString)) {
            return NumberUtils.createLong(bizModelString);
        }
        Long modelIdLong = getModelId();
        if (modelIdLong == null || modelIdLong.longValue() == 0) {
            return 0L;
        }
        return UserSelectUtils.getUserSelectBusinessModelId(getView(), getModelId());
    }

    /**
     * 点击tab 业务模型后 更新label
     */
    protected void updateBizModelLabels() {
        // Expects the "bizmodel" field to hold an object; setDefaultBusinessModel sets it just
        // before this call.
        String modelname = ((DynamicObject) this.getModel().getValue("bizmodel")).getString("name");
        Label label = this.getControl("bizmodellabel");
        label.setText(modelname);
    }

    /**
     * 变量赋值
     * */
    public void showVariableSetFrom(){
        // Opens the type-1 variable form for the current model in edit mode, loading the existing
        // record when one is found; the close callback key is "showvariableset".
        Map<String,Object> params = new HashMap<>(16);
        long modelId = this.getModelId();

        QFilter qFilter = new QFilter("model", "=", modelId).and("type", "=", "1");
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_rule_varible", "id", qFilter.toArray());

        params.put("model", modelId);
        params.put("type", "1");

        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("eb_rule_varible");
        parameter.setCustomParams(params);
        if (dynamicObject != null) {
            parameter.setPkId(Long.toString(dynamicObject.getLong("id")));
        }
        parameter.setCaption(ResManager.loadKDString("变量赋值", "BizRuleGroupListPlugin2_37",
                "epm-eb-formplugin", new Object[0]));

        parameter.setBillStatus(BillOperationStatus.EDIT);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, "showvariableset");
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);
    }

    /**
     * 查看规则日志
     * */
    public void showGraphLog(){
        ListShowParameter lsp = new ListShowParameter();
        // The page id joins the model id and the current page id, so this view opens one log tab
        // per model and page.
        lsp.setPageId(getModelId() + "_" + this.getView().getPageId());

        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        lsp.setBillFormId("eb_rule_graph_change_log");
        lsp.getListFilterParameter().setQFilters(Collections.singletonList(new QFilter("model", "=", getModelId())));
        this.getView().showForm(lsp);
    }


    public void showInstanLog() {
        // Opens the rule instance list for the current model in a new main tab, passes the model
        // id as a string parameter, and returns through the "log_close" callback.
        final ListShowParameter lsp = new ListShowParameter();
        lsp.setPageId(lsp.getBillFormId() + getModelId() + "_" + this.getView().getPageId());
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        lsp.setBillFormId("eb_rule_instance");
        lsp.getListFilterParameter().setQFilters(Collections.singletonList(new QFilter("model", "=", getModelId())));
        lsp.setCloseCallBack(new CloseCallBack(this, "log_close"));
        lsp.setCustomParam("modelId", String.valueOf(getModelId()));
        this.getView().showForm(lsp);
    }

    /**
     * v2 执行规则
     */
    public void executeCase() {
        // Passes the current model and business model (0 when unset) to the execution dialog.
        ExecuteRuleCasePojo executeRuleCasePojo = new ExecuteRuleCasePojo();
        executeRuleCasePojo.setModelIdLong(this.getModelId());
        executeRuleCasePojo.setBusinessModelIdLong(this.getBizModelId());
        ExecuteRuleCaseUtils.open(this.getView(), executeRuleCasePojo, null);
    }

    /**
     * v1 执行规则
     */
    public void executeCaseOld() {
        ExecuteRuleCasePojo executeRuleCasePojo = new ExecuteRuleCasePojo();
        executeRuleCasePojo.setModelIdLong(this.getModelId());
        executeRuleCasePojo.setBusinessModelIdLong(this.getBizModelId());
        ExecuteRuleCaseUtils.openOld(this.getView(), executeRuleCasePojo, null);
    }

    //一键升级：按体系更新规则图
    public void updateRules() {
        // Updates the rule graphs for every rule of the model, then reports success and refreshes
        // the tree and list.
        RuleGraphService.getInstance().updateGraphByModel(this.getModelId());
        this.getView().showSuccessNotification(
                ResManager.loadKDString("升级成功。", "BizRuleGroupListPlugin2_12", "epm-eb-formplugin", new Object[0]));
        this.refreshAll();
    }

    //一键升级旧数据，并把 YearValue 函数转换成一级函数
    public void updateOld() {
        // Order matters: old data is migrated first, then YearValue formulas are rewritten, then
        // the model's cached rules are evicted so later reads see the new formulas.
        RuleRelationService.getInstance().updateOldData(this.getModelId(), false);
        this.updateYearValueFun(this.getModelId());
        RuleService.getInstance().deleteRuleFromCacheByModel(this.getModelId());
        this.getView().showSuccessNotification(
                ResManager.loadKDString("升级成功。", "BizRuleGroupListPlugin2_12", "epm-eb-formplugin", new Object[0]));
        this.refreshAll();
    }

    /**
     * 在独立事务中把YearValue函数公式转换成一级函数，失败时回滚
     */
    private void updateYearValueFun(long modelId) {
        // Runs in a new transaction, separate from any caller's; on failure it logs, marks the
        // rollback and throws a localized KDBizException, and the handle is closed by
        // try-with-resources.
        try (TXHandle tx = TX.requiresNew(this.getClass().getName())) {
            try {
                this.updateYearValueRuleTable(modelId);
            } catch (Exception e) {
                log.error(e);
                tx.markRollback();
                throw new KDBizException(
                        ResManager.loadKDString("YearValue函数升级失败", "BizRuleGroupListPlugin2_61", "epm-eb-formplugin", new Object[0]));
            }
        }
    }

    /**
     * YearValue函数公式转换成一级函数
     */
    private void updateYearValueRuleTable(long modelId) {
        String sql;
        // Finds the YearValue function rows that belong to rules of this model; only their rule
        // ids are used further.
        List<Map<String, Object>> ruleFunctionMapList = DbUtils.getRowMapList(this.getClass().getName(), DBRoute.of("epm"),
                "select fid,fruleid from t_eb_rulefunction where fruleid in (select fid from t_eb_bizruleset where fmodel = ?) and ffunctiontype = 'YearValue'", new Object[]{modelId});
        if (CollectionUtils.isEmpty(ruleFunctionMapList)) {
            return;
        }
        // Grouping by "fruleid" turns the rows into one key per rule; the cast expects the column
        // to arrive as Long.
        Map<Long, List<Map<String, Object>>> ruleFuncMapGroupRuleId =  ruleFunctionMapList.stream().collect(Collectors.groupingBy(e -> (Long)e.get("fruleid")));
        List<RuleManageRowPojo> ruleManageRowPojoList = RuleManageQueryOp.getRuleManageRowPojoList(ruleFuncMapGroupRuleId.keySet());
        if (CollectionUtils.isNotEmpty(ruleManageRowPojoList)) {
            List<Object[]> ruleValues = new ArrayList<>(16);
            for (RuleManageRowPojo ruleManageRowPojo : ruleManageRowPojoList) {
                // Index 1 holds the rule id and index 0 the formula, matching the parameter order
                // of the update statement.
                Object[] oneRowRuleVal = new Object[2];
                oneRowRuleVal[1] = IDUtils.toLong(ruleManageRowPojo.getIdString());
                StringBuilder stringBuilderAll = new StringBuilder();
                List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
                // A YearValue function part takes the joined values of its sub-parts, then all
                // parts are joined. For example, parts "=", YearValue with sub-parts "a" and "b",
                // and "+1" give "=ab+1".
                for (FormulaPojo formulaPojo : formulaPojoList) {
                    if (formulaPojo.getTypeString().equals("function") &&
                            formulaPojo.getToolEnumKeyString().equals(RuleFunctionEnum.YearValue.getName())) {
                        StringBuilder stringBuilder = new StringBuilder();
                        List<FormulaPojo> subFormulaPojoList = formulaPojo.getSubFormulaPojoList();
                        for (FormulaPojo pojo : subFormulaPojoList) {
                            stringBuilder.append(pojo.getValueString());
                        }
                        formulaPojo.setValueString(stringBuilder.toString());
                    }
                    stringBuilderAll.append(formulaPojo.getValueString());
                }
                //设置-写入数据
                oneRowRuleVal[0] = stringBuilderAll.toString();
                ruleValues.add(oneRowRuleVal);
            }

            if(ruleValues.size() > 0){
                sql = "update t_eb_bizruleset set fformulashow = ? where fid = ?";
                // All rewritten formulas are written to fformulashow in one batch, keyed by fid.
                DB.executeBatch(BgFormConstant.DBROUTE, sql, ruleValues);
            }
        }
    }

    public Long getBizModelId() {
        // Returns 0 instead of null when no business model is chosen.
        DynamicObject bizModel = (DynamicObject)this.getModel().getValue("bizmodel");
        if (bizModel == null) {
            return 0L;
        }
        return bizModel.getLong("id");
    }

    /**
     * 打开业务模型的F7界面
     */
    public void showBizModelForm() {
        // Opens a modal single-select business model F7 of 960 by 580 pixels; the choice returns
        // through the "bizmodelclick" callback.
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("bos_listf7");
        listShowParameter.setBillFormId("eb_businessmodel");
        listShowParameter.setShowApproved(true);
        listShowParameter.setShowUsed(true);
        listShowParameter.setLookUp(true);
        listShowParameter.setMultiSelect(false);
        listShowParameter.setShowTitle(false);
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        listShowParameter.getOpenStyle().setInlineStyleCss(css);
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "bizmodelclick"));
        // Starts from the bizmodel control's filters, or from a new list, and adds the current
        // model so only its business models are listed.
        List<QFilter> qFilterList = ((BasedataEdit) this.getControl("bizmodel")).getQFilters();
        if (qFilterList == null) {
            qFilterList = new ArrayList<>(16);
        }
        qFilterList.add(new QFilter("model", "=", this.getModelId()));
        // The flag is set only when the show parameter already has a custom-parameter map.
        if (listShowParameter.getCustomParams() != null) {
            listShowParameter.getCustomParams().put("noNeedDefaultQFilter", "true");
        }
        listShowParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        this.getView().showForm(listShowParameter);
    }

    /**
     * 清除树缓存并重置billList
     * */
    public void resetFilter(){
        // Clears the tree cache and refreshes; cached "searchFilters" stay in the page cache, so
        // refreshBillList still applies them.
        final BizRuleGroupListTree2 tree2 = BizRuleGroupListTree2.getInstance(this, this.dataModel);
        tree2.clearTreeCache();
        refreshAll();
    }
}
