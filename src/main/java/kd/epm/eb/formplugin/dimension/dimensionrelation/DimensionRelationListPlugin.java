/*
 * Form plugin for maintaining dimension relation schemes of one model and the member relations
 * stored under them. A tree lists the model's schemes under a root node "0". Focusing the root
 * shows the scheme list; focusing a scheme shows a paged member-relation grid whose columns follow
 * that scheme's dimension entries. The page cache is the shared state between requests: the model
 * id, the serialized root node, the serialized DimRelation of the focused scheme, the largest
 * scheme dseq, the clicked dimension slot and the search hits. The call chain is
 * afterCreateNewData → initTree → setDefaultNode → treeNodeClick → cacheDimRelationInfo →
 * refreshBillList. Pickers, the scheme form and the import form report back through closedCallBack
 * by action id, and confirmations come back through confirmCallBack.
 */
package kd.epm.eb.formplugin.dimension.dimensionrelation;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.dimension.dimensionrelation.DimRelation;
import kd.epm.eb.common.dimension.dimensionrelation.DimRelationEntry;
import kd.epm.eb.common.dimension.dimensionrelation.PropertyInfo;
import kd.epm.eb.common.dimension.dimensionrelation.dao.DimMemRelDao;
import kd.epm.eb.common.dimension.dimensionrelation.dao.DimRelDao;
import kd.epm.eb.common.dimension.dimensionrelation.dao.DimRelUpdateDao;
import kd.epm.eb.common.enums.PropRangeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.DimRelationScope;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.excel.CellDropdown;
import kd.epm.eb.common.utils.excel.ExcelImExportUtils;
import kd.epm.eb.common.utils.period.BgPeriodHelper;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.utils.PluginUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Registers itself for tree clicks, F7 opening, search entry, list row clicks and hyperlink
 * clicks, so one instance routes every user action on the page.
 */
public class DimensionRelationListPlugin extends AbstractFormPlugin implements TreeNodeClickListener, BeforeF7SelectListener,
        SearchEnterListener, ListRowClickListener, HyperLinkClickListener {

    /**
     * Resource project passed to every ResManager lookup and MultiLangEnumBridge in this class.
     */
    private static final String EB_FORMPLUGIN = "epm-eb-formplugin";

    /**
     * Toolbar button keys for adding, editing and deleting a scheme. Add and edit both open the
     * scheme form, which returns through the ADD&MODIFY callback.
     */
    private static final String BTN_ADDDIMRELAT = "btn_adddimrelat";
    private static final String BTN_EDITDIMRELAT = "btn_editdimrelat";
    private static final String BTN_DELDIMRELAT = "btn_deldimrelat";

    /**
     * Item key handled in itemClick rather than click. It checks for unsaved rows before it
     * rebuilds the tree.
     */
    private static final String BTN_REFRESH = "btn_refresh";


    /**
     * Keys of the member-grid buttons. BTN_SAVEMEMBER is an item key handled in itemClick, and
     * treeNodeClick enables it only while a scheme is focused.
     */
    private static final String BTN_ADDMEMBER = "btn_addmember";
    private static final String BTN_DELMEMBER = "btn_delmember";
    private static final String BTN_SAVEMEMBER = "btn_savemember";
    private static final String BTN_ENABLE = "btn_enable";
    private static final String BTN_DISABLE = "btn_disable";
    private static final String BTN_UPMOVE = "btn_upmove";
    private static final String BTN_DOWNMOVE = "btn_downmove";
    private static final String BTN_CUT = "btn_cut";
    private static final String BTN_PASTE = "btn_paste";
    private static final String BTN_IMPORT = "btn_import";
    private static final String BTN_EXPORT = "btn_export";

    /**
     * Key of the scheme tree. Its focused node id doubles as the current scheme id through
     * getSchemeId.
     */
    private static final String DIMRELATTREE = "dimrelattree";
    /**
     * Key of the member-relation entry grid. onGetControl replaces its control with
     * RelationEntryGridControl.
     */
    private static final String TREEENTRYENTITY = "treeentryentity";

    /**
     * Search box keys. search() routes the member box to memberSearch and any other box to
     * relationSearch.
     */
    private static final String REALTIONSEARCH = "searchdimrelat";
    private static final String MEMBERSEARCH = "searchmember";

    /**
     * Previous/next controls that step through the scheme hits cached by relationSearch.
     */
    private static final String UPDIMRELAT = "updimrelat";
    private static final String DOWNDIMRELAT = "downdimrelat";

    /**
     * Previous/next controls that step through the row hits cached by memberSearch.
     */
    private static final String UPMEMBER = "upmember";
    private static final String DOWNMEMBER = "downmember";


    /**
     * Custom-parameter key under which the import form receives the focused scheme id.
     */
    private static final String CURRENT_SCHEME_ID = "currentNodeId";
    /**
     * Action id of the import dialog's close callback, handled by importCloseBack.
     */
    private static final String CALLBCAK_IMPORT_CLOSE = "import_close";

    /**
     * Excel template that exportExcel fills through ExcelImExportUtils.writeWithTemplate.
     */
    public static final String tempPath = "dimensionrelation/dimensionrelation.xlsx";

    private static final String TOOLBARAP = "toolbarap";

    /**
     * One action id is shared by the member F7 and the property value list. Both therefore end in
     * the DIMENSION_CALLBACK branch of setSelectValue.
     */
    private static final String DIMENSION_CALLBACK = "dimension_callback";

    /**
     * Validity period field keys of a member row. The period F7 also uses these keys as action
     * ids, so closedCallBack can tell which field to fill.
     */
    private static final String START_PERIOD = "startperiod";
    private static final String END_PERIOD = "endperiod";


    /**
     * Boolean enable flag. It is stored on epm_dimmemberrelation and mirrored on the grid row, and
     * both enableMember and the export read it.
     */
    private static final String STATUS = "status";

    private static final String SPILTSTR = "$_$";


    private static final Log log = LogFactory.getLog(DimensionRelationListPlugin.class);

    /**
     * Optional F7 field keys. addBeforeF7SelectListener hooks those that exist on the form, and
     * initVisible hides all of them.
     */
    private final static Set<String> dimSet = new HashSet<>(Arrays.asList("entity", "account", "year", "period",
            "budgetperiod", "version", "currency", "datatype", "changetype", "audittrail", "metric",
            "internalcompany", "scenario", "process"));

    /**
     * Grid column slots. The scheme's i-th dimension entry is shown in slot "dimension" + (i + 1);
     * its derived columns add the suffixes name, range, id, vid, vnumber and vname.
     */
    private final static String DIMENSION1 = "dimension1";
    private final static String DIMENSION2 = "dimension2";
    private final static String DIMENSION3 = "dimension3";
    private final static String DIMENSION4 = "dimension4";
    private final static String DIMENSION5 = "dimension5";
    private final static String DIMENSION6 = "dimension6";

    /**
     * Used by click to detect slot-cell clicks, and by propertyChanged and rowValueChange to
     * detect member edits.
     */
    private final static Set<String> DIMENSION_SET = new HashSet<>(Arrays.asList(DIMENSION1, DIMENSION2, DIMENSION3,
                                                                                 DIMENSION4, DIMENSION5, DIMENSION6));

    /**
     * Derived range column keys, e.g. "dimension3" becomes "dimension3range". Edits to these
     * columns also go through rowValueChange.
     */
    private final static Set<String> DIMENSION_RANGE_SET = DIMENSION_SET.stream()
            .map(k -> k + "range").collect(Collectors.toSet());


    /**
     * Hooks the scheme list's data provider, filter, row click and hyperlink events. It registers
     * the entry grid as a custom control so that onGetControl is asked for it.
     */
    @Override
    public void initialize() {
        super.initialize();
        BillList schemeBillList = this.getControl("schemebilllist");
        // Method references keep the scheme list's ordering and model filter inside this plugin.
        schemeBillList.addCreateListDataProviderListener(this::schemeBeforeCreateListDataProvider);
        schemeBillList.addSetFilterListener(this::setSchemeFilter);
        schemeBillList.addListRowClickListener(this);
        schemeBillList.addHyperClickListener(this);
        // Without this registration the framework would build a plain EntryGrid, and the casts to
        // RelationEntryGridControl elsewhere would fail.
        this.getView().addCustomControls(new String[]{TREEENTRYENTITY});
    }

    /**
     * Supplies a RelationEntryGridControl with split paging for the entry grid key and leaves
     * every other key to the framework.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        if (StringUtils.equals(key, TREEENTRYENTITY)) {
            RelationEntryGridControl entryGrid = new RelationEntryGridControl();
            entryGrid.setView(getView());
            entryGrid.setModel(getModel());
            entryGrid.setKey(key);
            entryGrid.setEntryKey(key);
            entryGrid.setSplitPage(true);
            // The event may carry no control yet. In that case the designed grid is found by
            // walking the form tree, so that its column items can be copied and the columns keep
            // their layout.
            Control oldGrid = e.getControl();
            if (oldGrid == null) {
                oldGrid = findControl(TREEENTRYENTITY);
            }
            if (oldGrid instanceof EntryGrid) {
                entryGrid.getItems().addAll(((EntryGrid)oldGrid).getItems());
            }
            e.setControl(entryGrid);
        }
    }

    /**
     * Looks up a control by key, starting from the form root.
     */
    private Control findControl(String key) {
        FormRoot root = (FormRoot) getView().getRootControl();
        return findControl(key, root.getItems());
    }

    /**
     * Depth-first, pre-order search that recurses into containers. It returns the first control
     * whose key matches, or null when none does.
     */
    private Control findControl(String key, List<Control> items) {
        for (Control ctl : items) {
            if (kd.bos.dataentity.utils.StringUtils.equals(key, ctl.getKey())) {
                return ctl;
            }
            if (ctl instanceof Container) {
                Control subCtl = findControl(key, ((Container) ctl).getItems());
                if (subCtl != null) {
                    return subCtl;
                }
            }
        }
        return null;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These keys arrive in click(). The toolbar items (refresh, save) arrive separately in
        // itemClick through addItemClickListeners.
        addClickListeners(BTN_ADDDIMRELAT, BTN_EDITDIMRELAT, BTN_DELDIMRELAT, BTN_ADDMEMBER, BTN_DELMEMBER,
                BTN_UPMOVE, BTN_DOWNMOVE, BTN_CUT, BTN_PASTE, UPDIMRELAT, DOWNDIMRELAT, UPMEMBER, DOWNMEMBER,
                BTN_IMPORT, BTN_EXPORT, BTN_ENABLE, BTN_DISABLE);
        this.addItemClickListeners(TOOLBARAP);

        TreeView treeView = this.getView().getControl(DIMRELATTREE);
        treeView.addTreeNodeClickListener(this);

        addBeforeF7SelectListener();
        addEnterListeners(REALTIONSEARCH, MEMBERSEARCH);
        // The six slot text cells are clickable and open the member or property picker through
        // dimensionClick. Slots missing from the form are skipped.
        for(String dim:DIMENSION_SET){
            TextEdit textEdit = (TextEdit) this.getControl(dim);
            if(textEdit!=null){
                textEdit.addClickListener(this);
            }
        }
    }

    /**
     * Each key must name a Search control, because the result is used without a null check.
     */
    private void addEnterListeners(String... keys) {
        for (String key : keys) {
            Search relationSearch = this.getControl(key);
            relationSearch.addEnterListener(this);
        }
    }

    /**
     * The dimSet fields are optional and null-checked. The model, start period and end period
     * fields are used directly, so the form must contain them.
     */
    private void addBeforeF7SelectListener() {
        BasedataEdit f7 = null;
        for (String dim : dimSet) {
            f7 = this.getControl(dim);
            if (f7 != null) {
                f7.addBeforeF7SelectListener(this);
            }
        }
        BasedataEdit model = this.getControl("model");
        model.addBeforeF7SelectListener(this);
        BasedataEdit startPeriod = this.getControl(START_PERIOD);
        BasedataEdit endPeriod = this.getControl(END_PERIOD);
        startPeriod.addBeforeF7SelectListener(this);
        endPeriod.addBeforeF7SelectListener(this);
    }

    /**
     * The caller must pass a Long "modelId" custom parameter, since it is converted to a string
     * without a null check. The relation refresh through updateRel and the page-cache entry come
     * before the tree build, because initTree reads the model through getModelId.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("modelId");
        DimRelUpdateDao.getInstance().updateRel(modelId, Collections.emptyList());
        this.getModel().setValue("model", modelId);
        this.getPageCache().put("modelId", modelId.toString());
        initVisible();
        initTree();
    }

    /**
     * Hides every optional F7 field and all six slots with their derived columns.
     * cacheDimRelationInfo then re-shows only the slots the focused scheme uses.
     */
    private void initVisible() {
        for (String dim : dimSet) {
            this.setVisible(Boolean.FALSE, dim);
        }
        for (String dim : DIMENSION_SET) {
            this.setVisible(Boolean.FALSE, dim);
        }
    }

    /**
     * Toggles a slot and its derived columns together. For example, key "dimension2" affects
     * dimension2, dimension2name, dimension2range, dimension2vnumber and dimension2vname.
     */
    private void setVisible(Boolean visible, String key) {
        this.getView().setVisible(visible, key, StringUtils.join(key, "name"),
                StringUtils.join(key, "range"),
                StringUtils.join(key, "vnumber"), StringUtils.join(key, "vname"));
    }

    /**
     * Shows or hides the view columns only for dimensions outside View.NoViewDimNums that are not
     * property slots. Property slots and view-less dimensions keep their view columns untouched,
     * and therefore hidden after initVisible.
     */
    private void setVisible(Boolean visible, String key, String dimNumber, Boolean isProperty) {
        if (View.NoViewDimNums.contains(dimNumber) || isProperty) {
            this.getView().setVisible(visible, key, StringUtils.join(key, "name"),
                    StringUtils.join(key, "range"));
        } else {
            this.getView().setVisible(visible, key, StringUtils.join(key, "name"),
                    StringUtils.join(key, "range"),
                    StringUtils.join(key, "vnumber"), StringUtils.join(key, "vname"));
        }
    }

    /**
     * Both refresh entry points rebuild the tree. That rebuild also re-focuses a node and reloads
     * the right-hand panel.
     */
    private void refreshAll() {
        refreshTree();
    }

    private void refreshTree() {
        this.initTree();
    }

    /**
     * Rebuilds the scheme tree for the current model from epm_dimensionrelation, ordered by dseq.
     * It caches the root node and the largest dseq, then focuses a default node.
     */
    private void initTree() {
        int maxSeq = 0;

        TreeView treeView = this.getView().getControl(DIMRELATTREE);
        treeView.deleteAllNodes();

        String selects = "id, name,dseq";
        // Ascending dseq order makes the tree match the scheme list and makes the last row carry
        // the largest dseq.
        DynamicObjectCollection relationId = QueryServiceHelper.query("epm_dimensionrelation",
                selects, new QFilter[]{new QFilter("model", "=", this.getModelId())}, "dseq");

        String rootNodeId = "0";
        String text = ResManager.loadKDString("全部", "DimensionRelationListPlugin_53",
                EB_FORMPLUGIN, new Object[0]);
        // Root id "0" is the sentinel that treeNodeClick, deleteRelationConfirm and
        // openDimensionPage test for "no scheme selected".
        TreeNode root = createTreeNode("", rootNodeId, text, "1");
        // With no schemes, the cached scheme state and the grid rows are cleared. biggestTreeSeq
        // is removed, so a new scheme gets dseq 0 from getIntCacheByKey.
        if ((relationId == null) || relationId.size() == 0) {
            clearAllCache();
            this.getModel().deleteEntryData(TREEENTRYENTITY);
            treeView.addNode(root);
        } else {
            for (DynamicObject relation : relationId) {
                String id = relation.getString("id");
                String name = relation.getString("name");
                List<TreeNode> children = root.getChildren();
                if (children == null) {
                    children = new ArrayList(16);
                    root.setChildren(children);
                }
                TreeNode relationNode = createTreeNode(rootNodeId, id, name, "2");
                children.add(relationNode);
            }

            // Example: schemes with dseq 1, 3 and 7 give maxSeq 7. openDimensionPage passes that
            // value to a new scheme's form.
            maxSeq = relationId.get(relationId.size() - 1).getInt("dseq");

            treeView.addNode(root);
            treeView.expand(rootNodeId);
            this.getPageCache().put("biggestTreeSeq", String.valueOf(maxSeq));
        }

        // The root is serialized into the page cache on every rebuild, because getRootNode,
        // getNode and relationSearch read the tree from the cache rather than from the control.
        this.getPageCache().put("rootNode", ObjectSerialUtil.toByteSerialized(root));
        // Runs after the cache write because setDefaultNode reads the root through getRootNode.
        this.setDefaultNode();
    }

    /**
     * Builds a node whose data map repeats id and name and adds a level, "1" for the root and "2"
     * for a scheme.
     */
    private TreeNode createTreeNode(String parentId, String id, String name, String level) {
        TreeNode node = new TreeNode();
        node.setParentid(parentId);
        node.setId(id);
        node.setText(name);
        Map<String, Object> data = new HashMap<>(16);
        data.put("id", id);
        data.put("name", name);
        data.put("level", level);
        node.setData(data);
        return node;
    }

    /**
     * Re-focuses the scheme held in the cached DimRelation if there is one, and otherwise the
     * root. If that scheme is no longer in the tree, it falls back to the first scheme. It then
     * replays a click so the right-hand panel matches the focus.
     */
    private void setDefaultNode() {
        TreeView treeView = this.getView().getControl(DIMRELATTREE);
        TreeNode root = getRootNode();
        treeView.focusNode(root);

        List<TreeNode> childNodeList = root.getChildren();
        String nodeId = null;
        DimRelation dimRelation = getCurRelation();
        if (dimRelation != null) {
            Long relateId = dimRelation.getRelationId();
            // 跳转到指定节点
            nodeId = String.valueOf(relateId);
        }
        TreeNode currentNode;
        // After deleteRelation, or an empty tree, the cached relation has been removed, so the
        // root is focused.
        if (StringUtils.isEmpty(nodeId)) {
            currentNode = root;
        } else {
            currentNode = this.getNode(nodeId);
            if (currentNode == null) {
                currentNode = childNodeList.get(0);
            }
        }

        treeView.focusNode(currentNode);

        // A synthetic event sends the panel switch through the same treeNodeClick path as a user
        // click.
        treeNodeClick(new TreeNodeEvent(new Object(), root.getId(), currentNode.getId()));
    }

    /**
     * The model field gets the model filter; every other F7 field gets dimension-member handling.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String f7Key = event.getProperty().getName();
        if ("model".equals(f7Key)) {
            beforeF7SelectModel(event);
        } else {
            beforeF7SelectDim(event);
        }
    }

    /**
     * Applies the shared model filter, then lets NewF7Utils adjust the list parameter for the
     * current selection.
     */
    private void beforeF7SelectModel(BeforeF7SelectEvent event) {
        PluginUtils.setModelFilter(event, this.getView());

        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        NewF7Utils.dealSelectRows(showParameter, event);
    }

    /**
     * Restricts member lists to the current model and to level greater than 1. For the two period
     * fields it also limits choices to leaf members of the budget period dimension. Other
     * dimension fields receive only the model and level filters.
     */
    private void beforeF7SelectDim(BeforeF7SelectEvent event) {
        String f7Key = event.getProperty().getName();
        ListShowParameter showP = (ListShowParameter) event.getFormShowParameter();
        List<QFilter> qs = showP.getListFilterParameter().getQFilters();
        String dimNum = "";
        long modelId = getModelId();

        qs.add(new QFilter("model", QCP.equals, modelId));
        qs.add(new QFilter("level", QCP.greater_than, 1));
        if (f7Key.equals(START_PERIOD) || f7Key.equals(END_PERIOD)) {
            dimNum = SysDimensionEnum.BudgetPeriod.getNumber();

            //单选
            BasedataEdit basedataEdit = (BasedataEdit) event.getSource();
            // A click on the F7 button cancels the standard list and opens a single-select member
            // F7 instead. Its callback action id is the field key, so setSelectValue can validate
            // and fill the right period.
            if (basedataEdit.isF7Click()) {
                event.setCancel(true);
                // 构建参数
                MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNum), ListSelectedRow.class.getName());
                f7Param.setOnlySelLeaf(true);
                // 打开F7
                NewF7Utils.openF7(this.getView(), f7Param, new CloseCallBack(this, f7Key));
            } else {
                // 增加过滤条件
                qs.add(new QFilter("isleaf", "=", "1"));
                showP.setListFilterParameter(new ListFilterParameter(qs, null));
                event.setFormShowParameter(showP);
            }
        }
    }

    /**
     * Replaces the scheme list's data provider so that rows stay in tree order.
     */
    private void schemeBeforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public void setOrderByExpr(String orderByExpr) {
                // Whatever sort the list requests, dseq is used.
                super.setOrderByExpr("dseq");
            }

            @Override
            public List<ListField> getKeyFields() {
                return super.getKeyFields();
            }
        });
    }

    /**
     * Limits the scheme list to schemes of the current model.
     */
    private void setSchemeFilter(SetFilterEvent setFilterEvent) {
        List<QFilter> qFilters = setFilterEvent.getQFilters();
        long modelId = getModelId();
        QFilter qModel = new QFilter("model", QCP.equals, modelId);
        qFilters.add(qModel);
    }

    /**
     * Switches panels on node focus. The root shows the refreshed scheme list with save disabled.
     * A scheme shows its member grid with columns rebuilt, relation re-cached, first page loaded
     * and member search cleared.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = evt.getNodeId().toString();
        // The previous scheme's relation is dropped first, so a failed load cannot leave a stale
        // relation behind for dimensionClick, import or export.
        this.getPageCache().remove("dimRelation");
        if ("0".equals(nodeId)) {
            this.getView().setVisible(true, "schemepanel");
            this.getView().setVisible(false, "memberpanel");
            this.getView().setEnable(Boolean.FALSE, BTN_SAVEMEMBER);

            BillList schemeBillList = this.getControl("schemebilllist");
            schemeBillList.refresh();
            schemeBillList.clearSelection();
        } else {
            this.getView().setVisible(true, "memberpanel");
            this.getView().setVisible(false, "schemepanel");
            this.getView().setEnable(Boolean.TRUE, BTN_SAVEMEMBER);

            // Column visibility is reset before cacheDimRelationInfo, so slots used only by the
            // previous scheme end up hidden.
            this.initVisible();
            this.cacheDimRelationInfo(nodeId);
            this.refreshBillList();
            this.clearMemberSearchCache();
        }
    }


    /**
     * Loads the scheme, stores it as a Base64-serialized DimRelation under "dimRelation", and
     * labels and shows the grid columns for each configured dimension entry. If the scheme is not
     * found, nothing is cached.
     */
    private void cacheDimRelationInfo(String nodeId) {
        EntryGrid treeEntry = this.getControl(TREEENTRYENTITY);

        Long pkId = IDUtils.toLong(nodeId);
        log.info("current relation scheme id = " + pkId);
        DynamicObject doc = DimRelDao.getInstance().getRelationById(getModelId(), pkId);
        if (doc != null) {
            DynamicObjectCollection dimCollection = doc.getDynamicObjectCollection("entryentity");
            DimRelation dimRelation = new DimRelation(getModelId(), doc);
            // 设置业务模型
            List<Long> businessmodels = doc.getDynamicObjectCollection("businessmodel").stream()
                    .map(e -> e.getLong("fbasedataid_id")).collect(Collectors.toList());
            dimRelation.setBizModel(businessmodels);
            this.getPageCache().put("dimRelation", SerializationUtils.serializeToBase64(dimRelation));
            // Schemes scoped to business models have no validity period, so both period fields are
            // hidden.
            if (DimRelationScope.BIZMODEL.getIndex().equals(dimRelation.getAffectRange())) {
                this.getView().setVisible(false, START_PERIOD, END_PERIOD);
            } else {
                this.getView().setVisible(true, START_PERIOD, END_PERIOD);
            }
            // Entry i maps to slot dimension{i+1}. An entry without a dimension is skipped but
            // still uses up its slot number: entries [A, null, C] show dimension1 and dimension3.
            for (int i = 0; i < dimCollection.size(); i++) {
                DynamicObject object = dimCollection.get(i);
                DynamicObject dimension = object.getDynamicObject("dimension");
                if (dimension==null){
                    continue;
                }
                String dimName = dimension.getString("name");
                String dimensionControl = StringUtils.join("dimension", i + 1);
                String dimensionControlName = StringUtils.join(dimensionControl, "name");
                String dimensionControlRange = StringUtils.join(dimensionControl, "range");
                DynamicObject dimproperty = object.getDynamicObject("dimproperty");
                setVisible(Boolean.TRUE, dimensionControl, dimension.getString("number"),
                        dimproperty != null);
                // A property slot's header prefix becomes "dimension-property" and gets no view
                // columns. Member slots get view-number and view-name headers instead.
                if(dimproperty != null){
                    dimName += new LocaleString(ResManager.loadKDString("-",
                            "DimensionRelationListPlugin_40", EB_FORMPLUGIN, new Object[0]));
                    dimName += dimproperty.getString("name");
                }else{
                    String dimensionControlViewNumber = StringUtils.join(dimensionControl, "vnumber");
                    String dimensionControlViewName = StringUtils.join(dimensionControl, "vname");
                    treeEntry.setColumnProperty(dimensionControlViewNumber,"header",new LocaleString(StringUtils.join(dimName,ResManager.loadKDString("视图编码","DimensionRelationListPlugin_67",EB_FORMPLUGIN,new Object[0]))));
                    treeEntry.setColumnProperty(dimensionControlViewName,"header",new LocaleString(StringUtils.join(dimName,ResManager.loadKDString("视图名称","DimensionRelationListPlugin_66",EB_FORMPLUGIN,new Object[0]))));

                }
                // Each header is the dimension or property label followed by a localized suffix,
                // so the number, name, id and range columns of a slot share one prefix.
                treeEntry.setColumnProperty(dimensionControlName, "header", new LocaleString(StringUtils.join(dimName, ResManager.loadKDString("名称", "DimensionRelationListPlugin_1", EB_FORMPLUGIN, new Object[0]))));
                treeEntry.setColumnProperty(dimensionControl, "header",
                        new LocaleString(StringUtils.join(dimName, ResManager.loadKDString("内码", "DimensionRelationListPlugin_2", EB_FORMPLUGIN, new Object[0]))));
                treeEntry.setColumnProperty(dimensionControlRange, "header",
                        new LocaleString(StringUtils.join(dimName, ResManager.loadKDString("范围", "DimensionRelationListPlugin_61", EB_FORMPLUGIN, new Object[0]))));

                // When a scheme relates the budget period dimension itself, separate validity
                // periods are hidden. The export omits them on the same condition.
                if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getString("number"))) {
                    this.getView().setVisible(false, START_PERIOD, END_PERIOD);
                }
            }
        }
    }

    /**
     * Dispatches button and slot-cell clicks by control key. Keys it does not list are ignored.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);

        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case BTN_ADDDIMRELAT:
            case BTN_EDITDIMRELAT:
                openDimensionPage(key);
                break;
            case BTN_DELDIMRELAT:
                deleteRelationConfirm();
                break;
            case BTN_ADDMEMBER:
                addMemberEntry();
                break;
            case BTN_DELMEMBER:
                deleteMemberConfirm();
                break;
            case UPDIMRELAT:
            case DOWNDIMRELAT:
                dimUpAndDown(key);
                break;
            case UPMEMBER:
            case DOWNMEMBER:
                memberUpAndDown(key);
                break;
            case BTN_IMPORT:
                importExcel();
                break;
            case BTN_EXPORT:
                exportExcel();
                break;
            case DIMENSION1:
            case DIMENSION2:
            case DIMENSION3:
            case DIMENSION4:
            case DIMENSION5:
            case DIMENSION6:
                dimensionClick(key);
                break;
            case BTN_ENABLE:
                enableMember(true);
                break;
            case BTN_DISABLE:
                enableMember(false);
                break;
            default:
                break;
        }
    }

    /**
     * Only the scheme list's "number" column opens the scheme form, using the focused row's
     * primary key.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        super.hyperLinkClick(hyperLinkClickEvent);
        String column = hyperLinkClickEvent.getFieldName();
        BillList billList = this.getControl("schemebilllist");
        String focusRowPkId = String.valueOf(billList.getFocusRowPkId());

        if ("number".equals(column)) {
            showSchemeForm(focusRowPkId);
        }
    }

    /**
     * Opens the scheme form modally for an existing scheme. Its ADD&MODIFY callback rebuilds the
     * tree when the form closes.
     */
    private void showSchemeForm(String rowId) {
        Map<String, Object> openParameter = new HashMap(16);
        openParameter.put("formId", "epm_dimensionrelation");
        openParameter.put("pkId", rowId);
        FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(openParameter);
        formShowParameter.setCustomParam("pkId", rowId);
        formShowParameter.setFormId("epm_dimensionrelation");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("modelId", this.getModelId());
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "ADD&MODIFY"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * Opens the picker for the clicked slot of the current grid row: a member F7 for dimension
     * slots, a property value list for property slots. The slot key is cached under "dimensionKey"
     * because the close callback does not carry it. A focused scheme, cached as "dimRelation", is
     * required.
     */
    private void dimensionClick(String key) {
        this.getPageCache().put("dimensionKey", key);
        long modelId = this.getModelId();

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

        String dimRelationStr = this.getPageCache().get("dimRelation");
        if (StringUtils.isEmpty(dimRelationStr)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择维度关系。",
                    "DimensionRelationListPlugin_8", EB_FORMPLUGIN, new Object[0]));
            return;
        }
        DimRelation dimRelation = (DimRelation) SerializationUtils.deSerializeFromBase64(dimRelationStr);
        Map<String, DimRelationEntry> dimMap = dimRelation.getDimMap();
        DimRelationEntry entry = dimMap.get(key);
        Long dimensionId = entry.getDimensionId();
        Long viewId = IDUtils.toLong(this.getModel().getValue(key + "vid"));
        List<Long> viewIds = entry.getViewIds();
        Long propertyId = entry.getPropertyId();
        Dimension dimension = modelCache.getDimension(dimensionId);

        // A null or zero property id marks a plain dimension slot.
        if (propertyId == null || propertyId == 0L) {
            Object memberId = null;
            // The id column may be absent from the model, so the existing member is read only when
            // the property exists.
            if (this.getModel().getProperty(key + "id") != null) {
                memberId = this.getModel().getValue(key + "id");
            }
            // 构建参数
            MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(dimensionId), ListSelectedRow.class.getName());
            f7Param.setCanSelectRoot(false);
            f7Param.setVerifyPermission(false);
            // The row's own view wins. Otherwise the first view configured on the scheme entry is
            // preselected, and the full configured list bounds what can be chosen.
            if (IDUtils.isNotNull(viewId)){
                f7Param.setViewId(viewId);
            }else if(CollectionUtils.isNotEmpty(viewIds)){
                f7Param.setViewId(viewIds.get(0));
            }
            if(CollectionUtils.isNotEmpty(viewIds)){
                f7Param.setViewIds(viewIds);
            }
            f7Param.setEnableView(true);
            // 处理业务模型的过滤
            if (DimRelationScope.BIZMODEL.getIndex().equals(dimRelation.getAffectRange())
                    && SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
                // 获取多个业务模型下的所有数据集id
                Set<Long> datasetIds = new LinkedHashSet<>();
                List<Long> bizModels = dimRelation.getBizModel();
                for (Long bizModel : bizModels) {
                    QFilter qFilter = new QFilter("model", QCP.equals, modelId);
                    qFilter.and(new QFilter("businessmodel", QCP.equals, bizModel));
                    DynamicObjectCollection dataSets = QueryServiceHelper.query("eb_dataset", "id", qFilter.toArray());
                    Set<Long> dataSetIds = dataSets.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
                    datasetIds.addAll(dataSetIds);
                }
                f7Param.setDatasetIds(new ArrayList<>(datasetIds));
            }
            // The current member is preselected only when the stored id is a Long.
            if (memberId instanceof Long) {
                f7Param.setSelectId((Long) memberId);
            }
            f7Param.setLoadDefaultBusModel(false);
            // 打开F7
            CloseCallBack closeCallBack = new CloseCallBack(this, DIMENSION_CALLBACK);
            NewF7Utils.openF7(this.getView(), f7Param, closeCallBack);
        } else {
            showDimPropertyForm(propertyId);
        }
    }

    /**
     * 弹出属性单选页面
     */
    private void showDimPropertyForm(long propertyId) {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("bos_listf7");
        listShowParameter.setBillFormId("eb_cuspropertyvalueselect");
        listShowParameter.setShowUsed(true);
        listShowParameter.setLookUp(true);
        listShowParameter.setMultiSelect(false);
        listShowParameter.setShowApproved(true);
        listShowParameter.setShowTitle(false);
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        listShowParameter.getOpenStyle().setInlineStyleCss(css);
        listShowParameter.setCloseCallBack(new CloseCallBack(this, DIMENSION_CALLBACK));

        List<QFilter> qFilterList = new ArrayList<>(16);
        qFilterList.add(new QFilter("property", QCP.equals, propertyId));
        // Sets the "noNeedDefaultQFilter" flag, so the list is filtered only by the property
        // passed here.
        if(listShowParameter.getCustomParams()!=null){
            listShowParameter.getCustomParams().put("noNeedDefaultQFilter","true");
        }
        listShowParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        this.getView().showForm(listShowParameter);
    }

    /**
     * Asks for confirmation before deletion. The OK result arrives in confirmCallBack as
     * "deleteRelationMember".
     */
    private void deleteMemberConfirm() {
        int[] rows = getSelectRows();
        if (rows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要删除的行。",
                    "DimensionRelationListPlugin_14", EB_FORMPLUGIN, new Object[0]));
            return;
        }

        this.getView().showConfirm(ResManager.loadKDString("确认删除所选行？",
                "DimensionRelationListPlugin_15", EB_FORMPLUGIN, new Object[0]),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("deleteRelationMember", this));
    }


    /**
     * Returns the indexes of the grid rows currently selected.
     */
    private int[] getSelectRows() {
        EntryGrid entity = (EntryGrid) this.getView().getControl(TREEENTRYENTITY);
        return entity.getSelectRows();
    }

    /**
     * Refuses when nothing or only the root is focused, because getSchemeId would not name a
     * scheme. Otherwise it asks for confirmation, since members are deleted along with the scheme.
     */
    private void deleteRelationConfirm() {
        TreeView treeView = this.getView().getControl(DIMRELATTREE);
        String nodeId = treeView.getTreeState().getFocusNodeId();
        if (StringUtils.isEmpty(nodeId) || "0".equals(nodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要删除的维度关系方案。",
                    "DimensionRelationListPlugin_3", EB_FORMPLUGIN, new Object[0]));
            return;
        }

        this.getView().showConfirm(ResManager.loadKDString("删除方案将同时删除所有成员关系，是否确认删除？",
                "DimensionRelationListPlugin_4", EB_FORMPLUGIN, new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("deleteRelation", this));
    }


    /**
     * A Cancel result stops here. OK results are routed by callback id, and unknown ids are
     * ignored.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);

        if (mbce.getResult().equals(MessageBoxResult.Cancel)) {
            return;
        }
        String callBackId = mbce.getCallBackId();
        switch (callBackId){
            case "deleteRelation":
                deleteRelation();
                break;
            case "deleteRelationMember":
                deleteRelationMember();
                break;
            case "refresh":
                refreshAll();
                break;
            default:
                break;
        }
    }

    /**
     * 删除维度关系方案
     */
    private void deleteRelation() {
        Long nodeId = IDUtils.toLong(getSchemeId());
        QFilter qFilter = new QFilter("dimrelationinfo2.fbasedataid_id", QCP.equals, nodeId);
        DimRelation curRelation = this.getCurRelation();
        // No cached relation means no scheme has been loaded into the panel, so nothing is
        // deleted.
        if (curRelation == null) {
            return;
        }
        if (DimRelationScope.TEMPLATE.getIndex().equals(curRelation.getAffectRange())
                && QueryServiceHelper.exists("eb_templateentity", qFilter.toArray())) {
            this.getView().showTipNotification(ResManager.loadKDString("方案已被模板使用，不允许删除。",
                    "DimensionRelationListPlugin_46", EB_FORMPLUGIN, new Object[0]));
            return;
        }
        log.info("DimensionRelationList.deleteRelation: " + nodeId);
        DimRelDao.getInstance().deleteRelation(nodeId);

        MultiLangEnumBridge opName = new MultiLangEnumBridge("维度关系方案删除", "DimensionRelationListPlugin_65", EB_FORMPLUGIN);
        MultiLangEnumBridge opDescription = new MultiLangEnumBridge("删除成功", "DimensionRelationListPlugin_5", EB_FORMPLUGIN);

        writeLog("delete", opName, opDescription);

        this.getView().showSuccessNotification(opDescription.loadKDString());
        // Removing the cached relation before refreshAll makes setDefaultNode land on the root
        // instead of the deleted scheme.
        this.getView().getPageCache().remove("dimRelation");
        this.refreshAll();
    }

    /**
     * 删除维度关系成员
     */
    private void deleteRelationMember() {
        int[] rows = this.getSelectRows();
        Set<Long> ids = Sets.newHashSetWithExpectedSize(rows.length);
        for (int row : rows) {
            Object id = this.getModel().getValue("id", row);
            if(!Objects.isNull(id) && !Objects.equals("", id)){
                ids.add(IDUtils.toLong(id));
            }
        }
        RelationEntryGridControl entryGridControl = (RelationEntryGridControl)this.getView().getControl(TREEENTRYENTITY);
        final AbstractGrid.GridState entryState = entryGridControl.getEntryState();
        int pageRows = entryState.getPageRows();
        int entryRowCount = this.getModel().getEntryRowCount(TREEENTRYENTITY);
        final Integer currentPageIndex = entryState.getCurrentPageIndex();
        // Ceiling division: 45 rows with 20 per page gives maxPage 3.
        int maxPage = entryRowCount % pageRows == 0 ? entryRowCount / pageRows : entryRowCount / pageRows + 1;
        //先根据id删除数据,再按页删除
        DimMemRelDao.getInstance().deleteById(getModelId(),IDUtils.toLong(getSchemeId()), ids);
        // On a page other than the last, the current page is reloaded so later rows move up. On
        // the last page the rows are removed locally and the page info is rewritten; for example,
        // page 3 with 45 rows and 2 deleted gives count 43 and start index 40.
        if (currentPageIndex != maxPage) {
            entryGridControl.setPageIndex(currentPageIndex);
        }else {
            entryRowCount -= rows.length;
            int startRowIndex = (currentPageIndex - 1) * pageRows;
            this.getModel().deleteEntryRows(TREEENTRYENTITY, rows);
            entryGridControl.setEntryPageInfo(pageRows, entryRowCount, startRowIndex);
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "DimensionRelationListPlugin_7", EB_FORMPLUGIN, new Object[0]));
    }





    /**
     * Handles toolbar items. Save passes the rows the grid reports as pending to saveMember. With
     * none pending, it only bumps the scheme version and reports success.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String key = evt.getItemKey();
        switch (key) {
            case BTN_REFRESH:
                refresh();
                break;
            case BTN_SAVEMEMBER:
                RelationEntryGridControl entryGridControl = (RelationEntryGridControl) this.getView().getControl(TREEENTRYENTITY);

                List<Integer> rows = entryGridControl.getRowsToSave();
                if (rows.size() > 0) {
                    entryGridControl.saveMember(rows, true);
                } else {
                    DimRelDao.getInstance().updateVersion(getModelId(), IDUtils.toLong(this.getSchemeId()));
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                            "DimensionRelationListPlugin_12", EB_FORMPLUGIN, new Object[0]));
                }
                break;
            default:
                break;
        }
    }

    /**
     * 启用/禁用成员关系
     * @param enable true ：启用 false：禁用
     */
    private void enableMember(boolean enable) {
        int[] rows = this.getSelectRows();
        if (rows.length < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要操作的行。",
                    "DimensionRelationListPlugin_56", EB_FORMPLUGIN, new Object[0]));
            return;
        }
        Set<Long> ids = Sets.newHashSetWithExpectedSize(rows.length);
        for (int row : rows) {
            Object id = this.getModel().getValue("id", row);
            if(Objects.isNull(id) || Objects.equals("", id)){
                this.getView().showTipNotification(ResManager.loadKDString("请保存所选数据后再进行操作。",
                        "DimensionRelationListPlugin_55", EB_FORMPLUGIN, new Object[0]));
                return;
            }
            ids.add(IDUtils.toLong(id));
        }

        // Only the status field is loaded, which keeps the loaded objects small.
        DynamicObject[] objects = BusinessDataServiceHelper.load("epm_dimmemberrelation", STATUS, new QFilter[]{new QFilter("id", "in", ids)});
        for (DynamicObject object : objects) {
            object.set(STATUS, enable);
        }
        SaveServiceHelper.save(objects);

        // 更新界面行上的状态
        for (int row : rows) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(TREEENTRYENTITY, row);
            entryRowEntity.set(STATUS, enable);
        }
        this.getView().updateView(TREEENTRYENTITY);
        this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "DimensionRelationListPlugin_54", EB_FORMPLUGIN, new Object[0]));
    }

    /**
     * 刷新，存在未保存数据时先确认
     */
    private void refresh() {
        RelationEntryGridControl entryGridControl = (RelationEntryGridControl) this.getView().getControl(TREEENTRYENTITY);
        List<Integer> rowsToSave = entryGridControl.getRowsToSave();
        if (rowsToSave.size() != 0) {
            this.getView().showConfirm(ResManager.loadKDString("存在未保存的数据，刷新后将丢失这些修改，是否刷新？",
                    "DimensionRelationListPlugin_36", EB_FORMPLUGIN, new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("refresh", this));
        } else {
            this.refreshTree();
        }
    }

    /**
     * Checks period order before a typed period value is applied. A KDBizException from the
     * validators rejects the change. Only the first change entry is examined.
     */
    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.beforePropertyChanged(e);
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        if (changeSet.length > 0) {
            Object newValue = changeSet[0].getNewValue();
            int rowIndex = changeSet[0].getRowIndex();
            if (START_PERIOD.equals(name)) {
                if (newValue instanceof DynamicObject) {
                    DynamicObject period = (DynamicObject) newValue;
                    validStartPeriod(rowIndex, period.getLong("id"));
                }
            } else if (END_PERIOD.equals(name)) {
                if (newValue instanceof DynamicObject) {
                    DynamicObject period = (DynamicObject) newValue;
                    validEndPeriod(rowIndex, period.getLong("id"));
                }
            }
        }
    }

    /**
     * A model change caches the new id ("0" when cleared), refreshes its relations, resets columns
     * and caches, and rebuilds the tree. Edits to a slot, range, status or period cell go to
     * rowValueChange.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if ("model".equals(key)) {
            DynamicObject model = (DynamicObject) this.getModel().getValue("model");
            if (model != null) {
                this.getPageCache().put("modelId", model.getString("id"));
                DimRelUpdateDao.getInstance().updateRel(model.getLong("id"), Collections.emptyList());
            } else {
                this.getPageCache().put("modelId", "0");
            }
            initVisible();
            clearAllCache();
            refreshAll();
        } else if (DIMENSION_SET.contains(key) || DIMENSION_RANGE_SET.contains(key)
                || STATUS.equals(key) || START_PERIOD.equals(key) || END_PERIOD.equals(key)) {
            rowValueChange(e, key);
        }
    }

    /**
     * Marks the edited row with rowtype "2" when the grid holds a select id for it and "1"
     * otherwise, then clears its background colour.
     */
    private void rowValueChange(PropertyChangedArgs e, String key) {
        ChangeData changeData = e.getChangeSet()[0];
        int row = changeData.getRowIndex();
        RelationEntryGridControl entryGridControl = (RelationEntryGridControl) this.getView().getControl(TREEENTRYENTITY);
        String selectId = entryGridControl.getSelectId(row);
        if (StringUtils.isNotEmpty(selectId)) {
            this.getModel().setValue("rowtype", "2", row);
        } else {
            this.getModel().setValue("rowtype", "1", row);
        }
        entryGridControl.setRowBackcolor("", new int[]{row});
        // Clearing a slot's number also resets its id, name, view id, view number and view name,
        // so no member or view value is left behind in that slot.
        if (DIMENSION_SET.contains(key) && (changeData.getNewValue() == null || StringUtils.isEmpty(String.valueOf(changeData.getNewValue())))) {
            // 清空关联数据
            this.getModel().setValue(key + "id", 0L, row);
            this.getModel().setValue(key + "name", "", row);
            this.getModel().setValue(key + "vid", 0L, row);
            this.getModel().setValue(key + "vnumber", "", row);
            this.getModel().setValue(key + "vname", "", row);
        }
    }

    /**
     * Drops the scheme and sequence caches and resets both search boxes with their cached hits.
     */
    private void clearAllCache() {
        this.getPageCache().remove("dimRelation");
        this.getPageCache().remove("biggestTreeSeq");
        this.clearAllSearchCache();
    }

    private void clearAllSearchCache() {
        this.clearTreeSearchCache();
        this.clearMemberSearchCache();
    }

    /**
     * Empties the scheme search box and forgets its hits, so dimUpAndDown does nothing until the
     * next search.
     */
    private void clearTreeSearchCache() {
        Search search = this.getControl(REALTIONSEARCH);
        search.setSearchKey("");
        this.getPageCache().remove("relatSearchResult");
    }

    /**
     * Empties the member search box and forgets its hits, so memberUpAndDown does nothing until
     * the next search.
     */
    private void clearMemberSearchCache() {
        Search search = this.getControl(MEMBERSEARCH);
        search.setSearchKey("");
        this.getPageCache().remove("memberSearchResult");
    }

    /**
     * Opens the scheme form modally. Edit requires a focused scheme other than the root and passes
     * its pkId. Add passes the cached largest dseq (0 when there is none). Both pass the model and
     * use the ADD&MODIFY callback.
     */
    private void openDimensionPage(String key) {
        FormShowParameter formShowParameter = null;
        if (BTN_EDITDIMRELAT.equals(key)) {
            TreeView treeView = this.getView().getControl(DIMRELATTREE);
            String nodeId = treeView.getTreeState().getFocusNodeId();
            if (StringUtils.isEmpty(nodeId) || "0".equals(nodeId)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择维度关系。",
                        "DimensionRelationListPlugin_8", EB_FORMPLUGIN, new Object[0]));
                return;
            }
            Map<String, Object> openParameter = new HashMap(16);
            openParameter.put("formId", "epm_dimensionrelation");
            openParameter.put("pkId", nodeId);
            formShowParameter = FormShowParameter.createFormShowParameter(openParameter);
            formShowParameter.setCustomParam("pkId", nodeId);
        } else {
            formShowParameter = new FormShowParameter();
            int seq = getIntCacheByKey("biggestTreeSeq");
            formShowParameter.setCustomParam("dseq", seq);
        }
        formShowParameter.setFormId("epm_dimensionrelation");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("modelId", getModelId());
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "ADD&MODIFY"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * Routes dialog results by action id. Scheme form closes rebuild the tree, and picker closes
     * fill grid cells.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        switch (key) {
            case "ADD&MODIFY":
                refreshTree();
                break;
            case CALLBCAK_IMPORT_CLOSE:
                importCloseBack(closedCallBackEvent);
                break;
            case DIMENSION_CALLBACK:
            case START_PERIOD:
            case END_PERIOD:
                setSelectValue(key, closedCallBackEvent);
                break;
            default:
                break;
        }
    }

    /**
     * Writes a picker result into the first selected grid row. Results that are not a
     * ListSelectedRowCollection, and empty selections, are ignored.
     */
    private void setSelectValue(String key, ClosedCallBackEvent closedCallBackEvent) {
        if (closedCallBackEvent.getReturnData() instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (returnData.size() == 0) {
                return;
            }
            ListSelectedRow selectedRow = returnData.get(0);
            int[] rows = this.getSelectRows();
            int row = rows[0];
            if (DIMENSION_CALLBACK.equals(key)) {
                // The slot comes from the key cached by dimensionClick. Id, number and name are
                // written in that order.
                String dimensionKey = this.getPageCache().get("dimensionKey");
                this.getModel().setValue(dimensionKey + "id", selectedRow.getPrimaryKeyValue(), row);
                this.getModel().setValue(dimensionKey, selectedRow.getNumber(), row);
                this.getModel().setValue(dimensionKey + "name", selectedRow.getName(), row);
                // View fields are filled only when the picker's data map names a view-capable
                // dimension and the view id resolves to a view record.
                if (selectedRow.getDataMap() != null
                    && !View.NoViewDimNums.contains(selectedRow.getDataMap().get("dimNumber"))){
                    Long viewId = IDUtils.toLong(selectedRow.getDataMap().get("viewid"));
                    DynamicObject viewInfo = DimensionViewServiceHelper.getInstance().getViewInfo(viewId);
                    if (viewInfo != null) {
                        this.getModel().setValue(dimensionKey + "vid", viewInfo.getLong("id"), row);
                        this.getModel().setValue(dimensionKey + "vnumber", viewInfo.getString("number"), row);
                        this.getModel().setValue(dimensionKey + "vname", viewInfo.getString("name"), row);
                    }
                }
            } else if (START_PERIOD.equals(key)) {
                Long primaryKeyValue = (Long) selectedRow.getPrimaryKeyValue();
                // Validation runs before setValue, so a period that breaks the order throws and is
                // never stored.
                validStartPeriod(row, primaryKeyValue);
                this.getModel().setValue(START_PERIOD, selectedRow.getPrimaryKeyValue(), row);
            } else if (END_PERIOD.equals(key)) {
                Long primaryKeyValue = (Long) selectedRow.getPrimaryKeyValue();
                validEndPeriod(row, primaryKeyValue);
                this.getModel().setValue(END_PERIOD, primaryKeyValue, row);
            }
        }
    }

    /**
     * 验证开始期间是否可用,启用期间小于或等于禁用期间
     */
    private void validStartPeriod(int row, Long endPeriodId) {
        DynamicObject endPeriod = (DynamicObject) this.getModel().getValue(END_PERIOD, row);
        if (endPeriod != null) {
            String endNumber = endPeriod.getString("number");
            DynamicObject startPeriod = BusinessDataServiceHelper.loadSingleFromCache(endPeriodId, "epm_bperiodmembertree");
            if (startPeriod != null && BgPeriodHelper.comparePeriod(startPeriod.getString("number"), endNumber) > 0) {
                throw new KDBizException(ResManager.loadResFormat("启用期间应小于或等于禁用期间。",
                        "DimensionRelationListPlugin_42", EB_FORMPLUGIN, new Object[0]));
            }
        }
    }

    /**
     * 验证结束期间是否可用,禁用期间大于或等于启用期间
     */
    private void validEndPeriod(int row, Long endPeriodId) {
        DynamicObject startPeriod = (DynamicObject) this.getModel().getValue(START_PERIOD, row);
        if (startPeriod != null) {
            String startNumber = startPeriod.getString("number");
            DynamicObject endPeriod = BusinessDataServiceHelper.loadSingleFromCache(endPeriodId, "epm_bperiodmembertree");
            if (endPeriod != null && BgPeriodHelper.comparePeriod(startNumber, endPeriod.getString("number")) > 0) {
                throw new KDBizException(ResManager.loadResFormat("禁用期间应大于或等于启用期间。",
                        "DimensionRelationListPlugin_41", EB_FORMPLUGIN, new Object[0]));
            }
        }
    }

    /**
     * 导入关闭回调，刷新成员列表
     *
     * @param closedCallBackEvent
     */
    private void importCloseBack(ClosedCallBackEvent closedCallBackEvent) {
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        Map<String, Object> resultMap = (Map<String, Object>) closedCallBackEvent.getReturnData();
        int count = (int) resultMap.get("count");
        if (count < 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("导入文件数据有误，请检查。",
                    "DimensionRelationListPlugin_9", EB_FORMPLUGIN, new Object[0]));
        } else if (count != 0) {
            boolean repeat = (boolean) resultMap.get("repeat");
            if (repeat) {
                this.getView().showSuccessNotification(ResManager.loadKDString("导入成功。已跳过重复数据。",
                        "DimensionRelationListPlugin_52", EB_FORMPLUGIN, new Object[0]));
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("导入成功。",
                        "DimensionRelationListPlugin_37", EB_FORMPLUGIN, new Object[0]));
            }
            this.refreshBillList();
        }
    }

    /**
     * Search text is trimmed and lower-cased before matching. The member box searches the grid and
     * any other box searches scheme names.
     */
    @Override
    public void search(SearchEnterEvent event) {
        Search search = (Search) event.getSource();
        String key = search.getKey();
        String text = event.getText().trim().toLowerCase();
        if (MEMBERSEARCH.equals(key)) {
            memberSearch(text);
        } else {
            relationSearch(text);
        }
    }

    /**
     * Reloads the grid from its first page. Both scheme switches and imports use it.
     */
    private void refreshBillList() {
        RelationEntryGridControl entryGridControl = (RelationEntryGridControl) this.getView().getControl(TREEENTRYENTITY);
        entryGridControl.setPageIndex(1, false);
    }

    /**
     * Returns the focused scheme's relation from the page cache, or null when no scheme has been
     * loaded since the last tree click or reset.
     */
    private DimRelation getCurRelation() {
        DimRelation dimRelation = null;
        String relationCache = this.getPageCache().get("dimRelation");
        if (StringUtils.isNotEmpty(relationCache)) {
            dimRelation = (DimRelation) SerializationUtils.deSerializeFromBase64(relationCache);
        }
        return dimRelation;
    }

    /**
     * Prefers the cached model id. When that converts to 0, it falls back to the model field, and
     * returns 0 when the field is empty too.
     */
    @Override
    public Long getModelId() {
        Long model = IDUtils.toLong(this.getCacheByKey("modelId"));
        if (model == 0L) {
            DynamicObject modelObj = (DynamicObject) this.getModel().getValue("model");
            model = modelObj != null ? modelObj.getLong("id") : 0;
        }
        return model;
    }

    /**
     * The focused tree node id: "0" for the root, otherwise a scheme id.
     */
    private String getSchemeId() {
        TreeView treeView = this.getView().getControl(DIMRELATTREE);
        return treeView.getTreeState().getFocusNodeId();
    }

    /**
     * Converts a missing cache entry to an empty string, so callers can rely on isEmpty checks.
     */
    private String getCacheByKey(String key) {
        String cacheValue = this.getPageCache().get(key);
        return cacheValue == null ? "" : cacheValue;
    }

    /**
     * Missing or empty entries give 0. Any other value must parse as an int.
     */
    private int getIntCacheByKey(String key) {
        String cacheValue = getCacheByKey(key);
        return StringUtils.isEmpty(cacheValue) ? 0 : Integer.parseInt(cacheValue);
    }

    /**
     * Selects a single grid row. The search navigation uses this to show the current hit.
     */
    private void focusRow(int row) {
        EntryGrid treeEntry = this.getControl(TREEENTRYENTITY);

        treeEntry.selectRows(row);
    }

    /**
     * Appends a blank grid row through the custom grid control. It checks only that some tree node
     * is focused.
     */
    private void addMemberEntry() {
        if (StringUtils.isNotEmpty(getSchemeId())) {
            RelationEntryGridControl entryGridControl = (RelationEntryGridControl) this.getView().getControl(TREEENTRYENTITY);
            entryGridControl.addRow();
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择维度关系。",
                    "DimensionRelationListPlugin_16", EB_FORMPLUGIN, new Object[0]));
        }
    }

    /**
     * Filter that matches the member relations stored under one scheme id.
     */
    private QFilter getMemberQFilter(Long relationId) {
        return new QFilter("relationid", QCP.equals, relationId);
    }

    /**
     * Matches text against the number and name of every slot on the rows between the grid's
     * current start and end indexes. Each row is recorded once, the first hit is selected, and the
     * hit list is cached for memberUpAndDown. Empty text and an unloaded scheme are silently
     * ignored.
     */
    private void memberSearch(String text) {
        if (StringUtils.isEmpty(text)) {
            return;
        }

        EntryGrid entryGrid = this.getView().getControl(TREEENTRYENTITY);
        int startIndex = entryGrid.getEntryData().getStartIndex();
        int maxIndex = entryGrid.getEntryData().getEndIndex();
        int selectRow = -1;

        DimRelation curRelation = this.getCurRelation();
        if (curRelation == null) {
            return;
        }
        List<Integer> searchResult = new ArrayList(16);

        Map<String, DimRelationEntry> dimMap = curRelation.getDimMap();
        for (int row = startIndex; row < maxIndex; row++) {
            for (Map.Entry<String, DimRelationEntry> entry : dimMap.entrySet()) {
                String number = (String) this.getModel().getValue(entry.getKey(), row);
                String name = (String) this.getModel().getValue(entry.getKey() + "name", row);

                if (number.toLowerCase().contains(text.toLowerCase())
                        || name.toLowerCase().contains(text.toLowerCase())) {
                    if (selectRow == -1) {
                        selectRow = row;
                    }
                    searchResult.add(row);
                    break;
                }
            }
        }
        if (selectRow == -1) {
            this.getView().showTipNotification(ResManager.loadKDString("未查询到相关信息。",
                    "DimensionRelationListPlugin_20", EB_FORMPLUGIN, new Object[0]));
        } else {
            this.focusRow(selectRow);
            this.getPageCache().put("memberSearchResult", ObjectSerialUtil.toByteSerialized(searchResult));
        }
    }

    /**
     * Matches text against scheme names in the cached tree, focuses and opens the first hit, and
     * caches all hits for dimUpAndDown. Empty text gives a tip.
     */
    private void relationSearch(String text) {
        if (StringUtils.isEmpty(text)) {
            this.getView().showTipNotification(ResManager.loadKDString("请输入要查询的内容。",
                    "DecomposeTaskProcessPlugin_4", EB_FORMPLUGIN, new Object[0]));
            return;
        }
        // Switching scheme reloads the grid, so the search is blocked while edited rows are
        // unsaved.
        if (checkSelectEntry()) {
            return;
        }

        TreeView treeView = (TreeView) this.getControl(DIMRELATTREE);

        TreeNode focusNode = null;
        List<TreeNode> resultNode = new ArrayList(16);

        TreeNode root = getRootNode();
        List<TreeNode> childNode = root.getChildren();
        if (childNode != null) {
            for (TreeNode cNode : childNode) {
                String info = cNode.getText().trim();
                if (info.toLowerCase().contains(text.toLowerCase())) {
                    if (focusNode == null) {
                        focusNode = cNode;
                    }
                    resultNode.add(cNode);
                }
            }
        }
        if (focusNode == null) {
            this.getView().showTipNotification(ResManager.loadKDString("未查询到相关信息。",
                    "DimensionRelationListPlugin_20", EB_FORMPLUGIN, new Object[0]));
        } else {
            treeView.focusNode(focusNode);
            treeNodeClick(new TreeNodeEvent(new Object(), root.getId(), focusNode.getId()));
            this.getPageCache().put("relatSearchResult", ObjectSerialUtil.toByteSerialized(resultNode));
        }

    }

    /**
     * Steps to the previous or next scheme among the cached hits. If the focused scheme is not a
     * hit, it jumps to the first hit. At either end it shows a tip and stays. For example, with
     * hits [A, B, C] and B focused, "down" opens C.
     */
    private void dimUpAndDown(String key) {
        String resultCache = this.getCacheByKey("relatSearchResult");
        if (StringUtils.isEmpty(resultCache)) {
            return;
        }
        int currentNodeIndex = -1;
        List<TreeNode> nodes = (List<TreeNode>) ObjectSerialUtil.deSerializedBytes(resultCache);
        TreeView treeView = (TreeView) this.getControl(DIMRELATTREE);
        String nodeId = getSchemeId();
        TreeNode node = null;
        for (int i = 0; i < nodes.size(); i++) {
            node = nodes.get(i);
            if (node.getId().equalsIgnoreCase(nodeId)) {
                currentNodeIndex = i;
                break;
            }
        }
        TreeNode root = getRootNode();
        if (currentNodeIndex == -1) {
            TreeNode searchedNode = nodes.get(0);
            treeView.focusNode(searchedNode);

            treeNodeClick(new TreeNodeEvent(new Object(), root.getId(), searchedNode.getId()));
        } else if (currentNodeIndex == 0 && UPDIMRELAT.equals(key)) {
            this.getView().showTipNotification(ResManager.loadKDString("已是第一行数据。",
                    "DimensionRelationListPlugin_21", EB_FORMPLUGIN, new Object[0]));
        } else if (currentNodeIndex == nodes.size() - 1 && DOWNDIMRELAT.equals(key)) {
            this.getView().showTipNotification(ResManager.loadKDString("已是最后一行数据。",
                    "DimensionRelationListPlugin_22", EB_FORMPLUGIN, new Object[0]));
        } else {
            if (UPDIMRELAT.equals(key)) {
                currentNodeIndex--;
            } else {
                currentNodeIndex++;
            }
            TreeNode searchedNode = nodes.get(currentNodeIndex);
            treeView.focusNode(searchedNode);
            treeNodeClick(new TreeNodeEvent(new Object(), root.getId(), searchedNode.getId()));
        }
    }

    /**
     * Steps through the cached row hits. Unless exactly one row is selected, or the selected row
     * is not a hit, it selects the first hit. At either end it shows a tip.
     */
    private void memberUpAndDown(String key) {
        String resultCache = this.getCacheByKey("memberSearchResult");
        if (StringUtils.isEmpty(resultCache)) {
            return;
        }
        int currentRowIndex = -1;
        List<Integer> rows = (List<Integer>) ObjectSerialUtil.deSerializedBytes(resultCache);
        int[] selectRows = this.getSelectRows();
        if(selectRows.length !=1){
            this.focusRow(rows.get(0));
            return;
        }
        for (int i = 0; i < rows.size(); i++) {
            int row = rows.get(i);
            if (row == selectRows[0]) {
                currentRowIndex = i;
                break;
            }
        }
        if (currentRowIndex == -1) {
            this.focusRow(rows.get(0));
        } else if (currentRowIndex == 0 && UPMEMBER.equals(key)) {
            this.getView().showTipNotification(ResManager.loadKDString("已是第一行数据。",
                    "DimensionRelationListPlugin_21", EB_FORMPLUGIN, new Object[0]));
        } else if (currentRowIndex == rows.size() - 1 && DOWNMEMBER.equals(key)) {
            this.getView().showTipNotification(ResManager.loadKDString("已是最后一行数据。",
                    "DimensionRelationListPlugin_22", EB_FORMPLUGIN, new Object[0]));
        } else {
            if (UPMEMBER.equals(key)) {
                currentRowIndex--;
            } else {
                currentRowIndex++;
            }

            this.focusRow(rows.get(currentRowIndex));
        }
    }

    /**
     * Finds a node by id within ten levels below the cached root. It returns null when the node is
     * absent, which setDefaultNode handles.
     */
    private TreeNode getNode(String nodeId) {
        TreeNode root = getRootNode();
        return root.getTreeNode(nodeId, 10);
    }

    /**
     * Deserializes the root cached by initTree. It throws a business exception if the tree has not
     * been built yet.
     */
    private TreeNode getRootNode() {
        TreeNode root = null;
        String rootCache = this.getCacheByKey("rootNode");
        if (StringUtils.isEmpty(rootCache)) {
            throw new KDBizException(ResManager.loadKDString("根节点为空。",
                    "DimensionRelationListPlugin_38", EB_FORMPLUGIN, new Object[0]));
        } else {
            root = (TreeNode) ObjectSerialUtil.deSerializedBytes(rootCache);
        }
        return root;
    }

    /**
     * Returns true and lists pending rows as 1-based numbers when the grid reports unsaved rows;
     * for example, rows [0, 4] appear as "1, 5".
     */
    private Boolean checkSelectEntry() {
        RelationEntryGridControl entryGridControl = (RelationEntryGridControl) this.getView().getControl(TREEENTRYENTITY);
        List<Integer> rows = entryGridControl.getRowsToSave();
        if (rows.size() != 0) {
            this.getView().showTipNotification(ResManager.loadResFormat("已新增或修改第%1行的数据，请保存。",
                    "DimensionRelationListPlugin_25", EB_FORMPLUGIN, new Object[]{rows.stream().map(e -> e + 1 + "").collect(Collectors.joining(", "))}));
            return true;
        }
        return false;
    }

    /**
     * 导入Excel
     */
    private void importExcel() {
        try{
            DimRelation curRelation = this.getCurRelation();
            if (curRelation == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择维度关系。",
                        "DimensionRelationListPlugin_16", EB_FORMPLUGIN, new Object[0]));
                return;
            }
            Long modelId = this.getModelId();
            String schemeId = this.getSchemeId();
            Map<String, Object> openParameter = new HashMap(16);
            openParameter.put("formId", "epm_import");
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("model", modelId);
            showParameter.setCustomParam(CURRENT_SCHEME_ID, schemeId);
            showParameter.setCustomParam("head", Arrays.asList(getHeadDataInfo().getLeft().get(0)));
            // Collectors.toMap throws when two entries share a dimension number. The catch below
            // turns that into the generic error.
            showParameter.setCustomParam("property", kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils.getRelationDimension(getSchemeId()).stream()
                    .collect(Collectors.toMap(key -> key.getString("entryentity.dimension.number"), volue -> volue.getString("entryentity.dimproperty"))));
            FormConfig formConfig = (FormConfig) FormMetadataCache.getFormConfig("epm_import");
            // The plugin list of the config taken from FormMetadataCache is cleared, then
            // DimensionRelationUploadPlugin is added as a custom plugin to handle the upload.
            formConfig.getPlugins().clear();
            showParameter.setFormConfig(formConfig);
            showParameter.addCustPlugin("kd.epm.eb.formplugin.dimension.dimensionrelation.DimensionRelationUploadPlugin");
            showParameter.setCloseCallBack(new CloseCallBack(this, CALLBCAK_IMPORT_CLOSE));
            this.getView().showForm(showParameter);
        }catch (Exception e){
            log.info(e.getMessage(),e);
            throw new KDBizException(ResManager.loadKDString("方案数据异常，请修复后重试。",
                    "DimensionRelationListPlugin_51", EB_FORMPLUGIN, new Object[0]));

        }

    }

    /**
     * 导出Excel
     */
    private void exportExcel() {
        DimRelation curRelation = this.getCurRelation();
        if (curRelation == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择维度关系。",
                    "DimensionRelationListPlugin_16", EB_FORMPLUGIN, new Object[0]));
            return;
        }


        List<String[]> dataLists = getExportRowDys(curRelation);


        Pair<List<String[]>, List<CellDropdown>> headDataInfo = getHeadDataInfo();
        if (dataLists.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要导出的数据。",
                    "DimensionRelationListPlugin_45", EB_FORMPLUGIN, new Object[0]));
            return;
        }
        String filename = this.getFileName("");
        // The title goes in row 0 and the required-field tip in row 1 of the template sheet.
        ExcelImExportUtils.Sheet sheet = new ExcelImExportUtils.Sheet(0, 2, 0, 0, (short) 10);
        sheet.setTitle(ResManager.loadKDString("维度关系记录", "DimensionRelationUploadPlugin_19", EB_FORMPLUGIN, new Object[0]));
        sheet.setTip(ResManager.loadKDString("红色*必填", "DimensionRelationUploadPlugin_20", EB_FORMPLUGIN, new Object[0]));
        sheet.setTitlePosition(0, 0);
        sheet.setTipPosition(1, 0);
        String url = ExcelImExportUtils.getInstance().writeWithTemplate(tempPath, filename, headDataInfo.getLeft(), dataLists, sheet, null, headDataInfo.getRight());
        if (StringUtils.isNotEmpty(url)) {
            ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("download", url);
        }
    }

    /**
     * 获取导出行数据
     * @param curRelation 维度关系组件
     * @return List<String[]>
     */
    private List<String[]> getExportRowDys(DimRelation curRelation) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());

        List<String[]> dataLists = new ArrayList<>(16);
        int[] rows = this.getSelectRows();

        IDataModel dataModel = this.getModel();
        boolean hasPeriodDim = false;
        List<String> dimList = new ArrayList<>(10);
        for (Map.Entry<String, DimRelationEntry> entry : curRelation.getDimMap().entrySet()) {
            dimList.add(entry.getKey());
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(entry.getValue().getDimNumber())) {
                hasPeriodDim = true;
            }
        }

        Map<String, DimRelationEntry> dimMap = curRelation.getDimMap();
        // With no rows selected, every relation stored under the scheme is exported, not only the
        // loaded page.
        if (rows == null || rows.length==0) {
            //未选行时导出方案下的全部成员关系
            QFilter qFilter = getMemberQFilter(curRelation.getRelationId());
            List<DynamicObject> data = DimMemRelDao.getInstance().getData(qFilter, 0, 0);
            // Property slot values are resolved through a map keyed by the stored member id. Ids
            // not in the map export as empty number and name.
            Map<Long, PropertyInfo> propertyInfoMap = kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils.getPropertyInfoMap(data, curRelation);
            for (DynamicObject doj : data) {
                List<String> dataList = new ArrayList<>(16);
                for (Map.Entry<String, DimRelationEntry> entry : dimMap.entrySet()) {
                    DimRelationEntry relationEntry = entry.getValue();
                    Long propertyId = relationEntry.getPropertyId();
                    Long viewId = doj.getLong(entry.getKey() + "view_id");
                    Dimension dimension = modelCache.getDimension(relationEntry.getDimensionId());
                    long memberId = doj.getLong(entry.getKey());
                    String memberRange = doj.getString(entry.getKey() + "range");
                    if (propertyId != null && propertyId != 0L) {
                        PropertyInfo propertyInfo = propertyInfoMap.get(memberId);
                        dataList.add(propertyInfo != null ? propertyInfo.getNumber() : "");
                        dataList.add(propertyInfo != null ? propertyInfo.getName() : "");

                        // Property slots translate the stored range through PropRangeEnum and
                        // member slots through RangeEnum. Unknown values export as empty text.
                        PropRangeEnum range = PropRangeEnum.getRangeByVal(memberRange);
                        String rangeName = range == null ? "" : range.getName();
                        dataList.add(rangeName);
                    } else {
                        String dimNumber = dimension.getNumber();
                        Member member;
                        // A stored relation without a view is looked up with view id 0.
                        if(IDUtils.isEmptyLong(viewId)){
                            member = modelCache.getMember(dimNumber,0L, memberId);
                        }else{
                            member = modelCache.getMember(dimNumber,viewId, memberId);
                        }
                        dataList.add(member != null ? member.getNumber() : "");
                        dataList.add(member != null ? member.getName() : "");

                        RangeEnum range = RangeEnum.getRangeByVal(memberRange);
                        String rangeName = range == null ? "" :  range.getName();
                        dataList.add(rangeName);
                        if(!View.NoViewDimNums.contains(dimNumber)){
                            dataList.add(doj.getString(entry.getKey()+"view.number"));
                            dataList.add(doj.getString(entry.getKey()+"view.name"));
                        }
                    }
                }
                String stateStr = doj.getBoolean(STATUS) ? ResManager.loadKDString("启用", "DimensionRelationListPlugin_29", EB_FORMPLUGIN, new Object[0])
                        : ResManager.loadKDString("禁用", "DimensionRelationListPlugin_30", EB_FORMPLUGIN, new Object[0]);
                dataList.add(stateStr);

                // Same condition under which cacheDimRelationInfo hides the period fields, so
                // exported columns match the visible grid.
                if (!hasPeriodDim && !DimRelationScope.BIZMODEL.getIndex().equals(curRelation.getAffectRange())) {
                    Member startperiod = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(),0L, doj.getLong("startperiod_id"));
                    Member endperiod = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(),0L, doj.getLong("endperiod_id"));
                    dataList.add(startperiod != null ? startperiod.getNumber() : "");
                    dataList.add(endperiod != null ? endperiod.getNumber() : "");
                }
                dataLists.add(dataList.toArray(new String[0]));
            }
        } else{
            for (int i : rows) {
                DynamicObject row = dataModel.getEntryRowEntity(TREEENTRYENTITY, i);
                List<String> dataList = new ArrayList<>(16);
                for (String entry : dimList) {
                    // Grid values are taken through toString, so the slot, name, range and view
                    // cells of a selected row must be non-null.
                    dataList.add(row.get(entry).toString());
                    dataList.add(row.get(entry + "name").toString());
                    DimRelationEntry relationEntry = dimMap.get(entry);
                    Long propertyId = relationEntry.getPropertyId();
                    String rangeName = "" ;
                    if (propertyId != null && propertyId != 0L) {
                        PropRangeEnum range = PropRangeEnum.getRangeByVal(row.get(entry + "range").toString());
                        rangeName = range == null ? "" : range.getName();
                    }else {
                        RangeEnum range = RangeEnum.getRangeByVal(row.get(entry + "range").toString());
                        rangeName = range == null ? "" : range.getName();
                    }
                    dataList.add(rangeName);
                    if(! (propertyId != null && propertyId != 0L) && !View.NoViewDimNums.contains(relationEntry.getDimNumber())){
                        dataList.add(row.get(entry+"vnumber").toString());
                        dataList.add(row.get(entry+"vname").toString());
                    }
                }

                String stateStr = row.getBoolean(STATUS) ? ResManager.loadKDString("启用", "DimensionRelationListPlugin_29", EB_FORMPLUGIN, new Object[0])
                        : ResManager.loadKDString("禁用", "DimensionRelationListPlugin_30", EB_FORMPLUGIN, new Object[0]);
                dataList.add(stateStr);
                if (!hasPeriodDim && !DimRelationScope.BIZMODEL.getIndex().equals(curRelation.getAffectRange())) {
                    dataList.add(row.getString("startperiod.number"));
                    dataList.add(row.getString("endperiod.number"));
                }
                dataLists.add(dataList.toArray(new String[0]));
            }
        }

        return dataLists;
    }

    /**
     * Localized file name filled with extName and today's date as yyyyMMdd. exportExcel passes an
     * empty extName.
     */
    private String getFileName(String extName) {
        return ResManager.loadResFormat("维度成员关系%1_%2",
                "DimensionRelationUploadPlugin_21", EB_FORMPLUGIN, new Object[]{
                        extName, DateFormatUtils.format(new Date(), "yyyyMMdd")});
    }

    /**
     * Left holds the header rows and right the cell dropdowns for the focused scheme. importExcel
     * sends only the first header row.
     */
    private Pair<List<String[]>, List<CellDropdown>> getHeadDataInfo() {
        return kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils.getHeadDataInfo(getSchemeId());
    }
}
