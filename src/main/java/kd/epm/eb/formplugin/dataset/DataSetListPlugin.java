package kd.epm.eb.formplugin.dataset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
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
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.analyzeReport.service.AnalyseReportUtil;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.quote.CheckQuote;
import kd.epm.eb.business.quote.MemberQuote;
import kd.epm.eb.business.quote.QuoteBuilder;
import kd.epm.eb.business.quote.QuoteCheckResult;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.business.servicehelper.SearchHelper;
import kd.epm.eb.business.utils.DatasetCheckUtil;
import kd.epm.eb.business.utils.TreeEntryEntityUtils;
import kd.epm.eb.common.applyTemplate.TempDimConfig;
import kd.epm.eb.common.applyTemplate.TempDimConfigType;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.DataSetPresetDimEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.DimMembActionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.eventbus.EventBusUtil;
import kd.epm.eb.common.eventbus.event.DataSetAddDimEvent;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.model.MemberInfo;
import kd.epm.eb.common.rule.edit.OpenRulePojo;
import kd.epm.eb.common.rule.edit.OpenRulePojoTypeEnum;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.excelImport.POIUtils;
import kd.epm.eb.cube.dimension.ImportAndExport.Export.AccountMemberExport;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.AbstractDimFormPlugin;
import kd.epm.eb.formplugin.dimension.action.ActionFactory;
import kd.epm.eb.formplugin.dimension.action.IAction;
import kd.epm.eb.formplugin.dimension.action.MemberCustomPropertyAction;
import kd.epm.eb.formplugin.dimension.action.MemberCutAction;
import kd.epm.eb.formplugin.dimension.action.MemberDownAction;
import kd.epm.eb.formplugin.dimension.action.MemberPasteAction;
import kd.epm.eb.formplugin.dimension.action.MemberSortAction;
import kd.epm.eb.formplugin.dimension.action.MemberUpAction;
import kd.epm.eb.formplugin.rulemanage.eventbus.RuleEvent;
import kd.epm.eb.formplugin.rulemanage.eventbus.RuleEventBusUtils;
import kd.epm.eb.formplugin.rulemanage.eventbus.RuleEventTypeEnum;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import kd.epm.eb.formplugin.utils.BizRuleGroup.DataSetTreeCommon;
import kd.epm.eb.formplugin.utils.OpenMenuPageUtil;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.jetbrains.annotations.NotNull;

public class DataSetListPlugin extends AbstractDimFormPlugin implements BeforeF7SelectListener, HyperLinkClickListener {

    public static final Log log = LogFactory.getLog(DataSetListPlugin.class);

    private static final String BTN_ADD_MEMBER = "baritemaddsub";
    private static final String BTN_ADD_LEVEL = "baritemaddlevel";
    private static final String BTN_DEL_MEMBER = "baritemdel";
    private static final String BTN_REFRESH = "baritemrefresh";
    private static final String BTN_CLOSE = "baritemclose";
    private static final String BTN_CUT = "baritemcut";
    private static final String BTN_PASTE = "baritempaste";
    private static final String BTN_DISABLE = "btn_disable";
    private static final String BTN_ENABLE = "btn_enable";
    private static final String BTN_CUSTOM_PROPERTY = "barcustomproperty";
    /**
     * Page-cache key for the id of the dataset in which members were cut; memberCutAndPaste
     * refuses a paste when the focused dataset differs, and clearCutCache removes it.
     */
    private static final String CACHE_DATASET_ID = "cache-dataset-id";
    private static final String BILLLISTAP = "billlistap";
    /**
     * Page-cache keys handed to DataSetTreeCommon in initTree; FOCUSNODEID also receives the
     * clicked node id, and showFormCatalog compares an edited node with the HEADNODEID entry to
     * refuse editing the root.
     */
    private static final String FOCUSNODEID = "focusnodeid";
    private static final String HEADNODEID = "headnodeid";
    /**
     * Page-cache key for the id of the model's Account dimension; getAndCacheDimId fills it on
     * first use and modelChanged resets it so the next model is looked up again.
     */
    public static final String KEY_DIM_ID = "KEY_DIM_ID";
    public static final String ACCOUNTDIM = "ACCOUNTDIM";

    /**
     * Action ids of the dialogs opened by this plugin; closedCallBack switches on them to decide
     * how the returned data is applied.
     */
    private static final String ADD_CATALOG_CLOSECALLBACK = "ADD_CATALOG_CLOSECALLBACK";
    private static final String ADD_DATASET_CLOSECALLBACK = "ADD_DATASET_CLOSECALLBACK";
    private static final String ADD_DIM_CLOSECALLBACK = "addDimension";
    private static final String ADD_DIM_CLOSECALLBACK_NO_DEAL = "addDimensionNoDeal";

    private static final String TREEENTRYENTITY = "treeentryentity";
    private static final String ENTRYENTITY = "entryentity";
    private static final String ADVCONTOOLBARAP = "advcontoolbarap";
    private static final String TOOLBARAP = "toolbarap";
    protected static final String TREEVIEWAP = "treeviewap";

    public static final String MODELSWITCH = "modelswitch";
    public static final String MODELLABEL = "modellabel";

    /**
     * Page-cache keys of the member search: rowlist holds the matched member ids as JSON, rowcount
     * the position of the hit now shown, and allshowrowid is reset by Search. clearSearchCache
     * removes all three, so after any refresh preAndNextSearch asks for a new search.
     */
    private static String allshowrowid = "allshowrowid";
    private static String rowlist = "rowlist";
    private static String rowcount = "rowcount";

    /**
     * Keys of the data map each left-tree node carries: the "type" entry is "catalog" or
     * "dataset", and only dataset nodes enable the member and dimension tools.
     */
    private static final String TREE_MAPKEY_CATEGORY = "catalog";
    private static final String TREE_MAPKEY_DATA = "dataset";
    private static final String TREE_MAPKEY_TYPE = "type";

    /**
     * Columns copied from each loaded account member into the tree grid; the names must match grid
     * fields, and getPropertiesAndLeaf copies this list before adding isleaf.
     */
    private static final List<String> proArr = Arrays.asList( "number", "shownumber", "name", "aggoprt", "storagetype", "drcrdirect", "metricdatatype", "initdatabytime", "defaultmetricname", "ctview", "ctformula", "modifier", "modifytime", "disable");

    /**
     * Hooks the account tree grid: hyperlink clicks go to hyperLinkClick, and double-clicks on the
     * modifytime column feed a counter that can open the re-sort confirmation.
     */
    @Override
    public void initialize() {
        super.initialize();
        TreeEntryGrid treeEntry = this.getControl(TREEENTRYENTITY);
        treeEntry.addHyperClickListener(this);
        treeEntry.addCellClickListener(new CellClickListener() {
            @Override
            public void cellClick(CellClickEvent event) {

            }
            @Override
            public void cellDoubleClick(CellClickEvent event) {

                // Each double-click on modifytime raises the counter and a double-click on any
                // other column resets it; the sixth in a row makes it 6, which passes the check,
                // resets it to 0 and asks whether to regenerate the display order.
                if("modifytime".equals(event.getFieldKey())){
                    doubleClick++;
                    if(doubleClick>5){
                        doubleClick = 0;
                        beforeSortMember();
                    }
                }else{
                    doubleClick = 0;
                }

            }
        });
    }

    /**
     * Consecutive double-click counter read by the cell listener; it is declared static, so its
     * value belongs to the class rather than to one page.
     */
    private static int doubleClick = 0;

    /**
     * Asks for confirmation with the callback id sortMemberConfirmBack; on a Yes answer
     * confirmCallBack passes that id to executeAction, and getAction maps it to a MemberSortAction
     * with the edit permission key.
     */
    protected void beforeSortMember() {
        String description = ResManager.loadKDString("是否重新按编码顺序生成当前选择的维度成员及兄弟成员的显示顺序？", "DataSetListPlugin_77", "epm-eb-formplugin", new Object[0]);
        this.getView().showConfirm(description, MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener("sortMemberConfirmBack", this));
    }


    /**
     * Wires controls to this plugin: button clicks reach click, toolbar items reach itemClick, the
     * model field's F7 reaches beforeF7Select, and tree, tab, search and list events are handled
     * by the listeners below.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btnaddcatalog", "btnadd", "btnedit", "btndel","imageup","imagedown",MODELSWITCH});
        this.addItemClickListeners(new String[]{TOOLBARAP, ADVCONTOOLBARAP, "toolbarap1"});
        this.addClickListeners(new String[] { "btn_disable", "btn_enable" });

        BasedataEdit model = this.getView().getControl("model");
        model.addBeforeF7SelectListener(this);

        TreeView tree = this.getView().getControl(TREEVIEWAP);
        // A node click only forwards the node id; all loading happens in treeViewMapTreeNodeClick,
        // which closedCallBack also calls after a new dataset is saved.
        tree.addTreeNodeClickListener(new TreeNodeClickListener() {

			public void treeNodeClick(TreeNodeEvent evt) {
				TreeNodeClickListener.super.treeNodeClick(evt);
				treeViewMapTreeNodeClick(evt.getNodeId().toString());
			}
		});
        // Hyperlinks in the dimension grid go to the same hyperLinkClick, which tells them apart
        // by the dimnumber field name.
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        entryGrid.addHyperClickListener(this);

        Tab tab = this.getControl("tabap");
        // On the dimension tab the search panel and member editing buttons are hidden, and any
        // other tab shows them again; outside tab changes treeOnClick sets them by node type.
        tab.addTabSelectListener(evt -> {
            String key = evt.getTabKey();
            if("dimtab".equalsIgnoreCase(key)){
                this.getView().setVisible(Boolean.FALSE, "flexpanelap3", BTN_ADD_MEMBER,BTN_DEL_MEMBER, BTN_CUT,"baritemup",
                    "baritemsysimp", "baritembatchupdate","barimportcc",BTN_DISABLE,BTN_ENABLE);
            }else{
                this.getView().setVisible(Boolean.TRUE, "flexpanelap3", BTN_ADD_MEMBER,BTN_DEL_MEMBER, BTN_CUT,"baritemup",
                    "baritemsysimp", "baritembatchupdate","barimportcc",BTN_DISABLE,BTN_ENABLE);
            }
        });

	    Search se = this.getControl("searchap");
	    // The search starts from the first selected row of the account grid, or row 0 when nothing
	    // is selected.
	    se.addEnterListener(evt -> {
		    int selectRow = 0;
            TreeEntryGrid treeEntry = this.getControl(TREEENTRYENTITY);
            int[] rows = treeEntry.getSelectRows();
            if(rows.length >0){
                selectRow = rows[0];
            }
            DynamicObject select = (DynamicObject) this.getModel().getEntryRowEntity(TREEENTRYENTITY,selectRow);
            // No entity at that row means the grid is empty: with no focused node or a catalog
            // node the user is told to search inside a dataset, with an untyped node nothing
            // happens, and with a dataset node the user is told to add accounts.
            if (select == null)
            {
                TreeNode node = this.getSelectedNode(this.getCurrentNodeId());
                if(node == null){
                    this.getView().showTipNotification(ResManager.loadKDString("请在数据集中进行搜索。", "DataSetListPlugin_0", "epm-eb-formplugin", new Object[0]));
                    return;
                }
				Map<String, String> dataMap = (Map<String, String>) node.getData();
				String type = dataMap.get(TREE_MAPKEY_TYPE);
				if (StringUtils.isEmpty(type))
				{
					return;
				}
                if (!TREE_MAPKEY_DATA.equals(type)){
                    this.getView().showTipNotification(ResManager.loadKDString("请在数据集中进行搜索。", "DataSetListPlugin_0", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                this.getView().showTipNotification(ResManager.loadKDString("请添加科目。", "DataSetListPlugin_1", "epm-eb-formplugin", new Object[0]));
                return;
            }
            String selectPk = select.getString("id");
		    if(evt.getText()==null||"".equals(evt.getText())){
				this.getView().showTipNotification(ResManager.loadKDString("请输入编码或名称，按回车键确认。", "DataSetListPlugin_2", "epm-eb-formplugin", new Object[0]));
				return;
			}
            // The text is lowercased and trimmed before matching; the selected row and its member
            // id let Search move to the next hit after that row instead of the first one.
            Search(evt.getText().toLowerCase().trim(),selectRow,selectPk);
	    });

        BillList billList = this.getControl(BILLLISTAP);
        // Paging reapplies the node filter, so every page stays limited to the focused catalog.
        billList.addPagerClickListener(evt -> {
            refreshBillList();
        });

        // Every list query gets the focused node's filter added, so datasets outside that node
        // never enter the list.
        billList.addSetFilterListener(evt -> {
            QFilter qFilter1 = getQFilter(getCurrentNodeId());
            evt.getQFilters().add(qFilter1);
        });
    }


    /**
     * A blank id is ignored; otherwise the id is cached as the focus, treeOnClick fills the
     * account grid or the list, and refreshDimEntry then fills the dimension grid for dataset
     * nodes.
     */
    public void treeViewMapTreeNodeClick(String nodeIdString){
    	if(org.apache.commons.lang3.StringUtils.isBlank(nodeIdString)) {
    		return;
    	}
        TreeView tree = this.getView().getControl(TREEVIEWAP);
        this.getPageCache().put(FOCUSNODEID, nodeIdString);
        treeOnClick(tree);
        refreshDimEntry();
    }

    /**
     * Reapplies the focused node's filter, clears the list selection and reloads, so rows selected
     * under a previous node do not stay selected.
     */
    protected void refreshBillList(){
        String nodeId = this.getCurrentNodeId();
        QFilter qFilter1 = getQFilter(nodeId);
        BillList billList = this.getControl(BILLLISTAP);
        billList.setFilter(qFilter1);
        billList.setClearSelection(true);
        billList.refresh();
    }

    /**
     * Builds the list filter for a tree node: with no node it filters catalog = -1; for the root,
     * whose parent id is empty, it shows every dataset of the model; otherwise it matches datasets
     * whose catalog is the node or any catalog returned by getNodeAllChildId. Example: if catalog
     * 9's longname contains "7", node 7 yields catalog in [7, 9].
     */
    protected QFilter getQFilter(String nodeId){
        if(nodeId == null) {
            return new QFilter("catalog", "=", -1);
        }
        TreeNode root = getCacheLefTreeRoot();
        TreeNode node = root.getTreeNode(nodeId, 20);
        if(node != null && StringUtils.isEmpty(node.getParentid() )){//根节点显示体系下全部数据集
            return new QFilter("model", "=", getModelId());
        }
        List<Long> childNodeIds = getNodeAllChildId(nodeId);
        QFilter qFilter;
        if(!childNodeIds.isEmpty()) {
            qFilter = new QFilter("catalog", "in", childNodeIds);
        }else {
            qFilter = new QFilter("catalog", "=", -1);
        }
        return qFilter;
    }

    /**
     * With no model available the list is hidden and loading stops; otherwise the model is set in
     * the field and page cache, modelChanged builds the tree, the account dimension id is cached,
     * and the tabs and member buttons stay hidden until treeOnClick shows them for a dataset node.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), "model", false);
        if(IDUtils.isNull(modelId)){
            getView().setVisible(Boolean.FALSE, BILLLISTAP);
            getView().showTipNotification(ResManager.loadKDString("请先选择体系", "DataSetListPlugin_3", "epm-eb-formplugin", new Object[0]));
            return;
        }
        modelId = getModelIdAfterCreateNewData(modelId);
        this.getModel().setValue("model",modelId);
        this.getPageCache().put("KEY_MODEL_ID",modelId.toString());
        this.modelChanged(modelId);
        this.refreshDimEntry();
        this.getAndCacheDimId();//缓存科目维度id
        this.getView().updateView(TREEENTRYENTITY);
        this.getView().setVisible(Boolean.FALSE, "tabap", BTN_ADD_MEMBER,BTN_DEL_MEMBER,"writerule","rulelist", BTN_CUT,"baritemup","baritemsysimp", "baritembatchupdate","barimportcc","model",BTN_DISABLE,BTN_ENABLE, BTN_CUSTOM_PROPERTY);
        this.getView().setVisible(Boolean.TRUE, BILLLISTAP);
        this.getView().setVisible(false, "ctview", "ctformula");
        // The model label shows the model name, or an empty text when the model field holds
        // nothing.
        DynamicObject modelDy = (DynamicObject) this.getModel().getValue("model");
        String modelName = "";
        if(modelDy!=null)
            modelName = modelDy.getString("name");
        ((Label) this.getControl(MODELLABEL)).setText(modelName);
    }

    /**
     * Handles the answers of the confirmations shown by this plugin; any answer other than Yes
     * ends here, so cancelled deletes, pastes and sorts change nothing.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        if(MessageBoxResult.Yes != evt.getResult()) {
            return;
        }
        // The three member-action confirmations are run through executeAction with the callback id
        // as the action key, and getAction maps each id to the action that asked.
        switch (evt.getCallBackId()) {
            case "delMemberConfirmBack":
            case "pasteMemberConfirmBack":
            case "sortMemberConfirmBack":
                executeAction(evt.getCallBackId(), true);
                break;
            default:
                break;
        }
        if ("delete_comfirm".equals(evt.getCallBackId()) || "paste_comfirm".equals(evt.getCallBackId())) {
        } else if ("delete_catalog".equals(evt.getCallBackId())) {
            // Deleting a catalog uses whatever node is focused when the answer arrives.
            String currentNodeId = getCurrentNodeId();
            deleteCatalog(currentNodeId);
        } else if ("delete_dataset".equals(evt.getCallBackId())) {
            // A dataset delete is checked again at answer time: any account member left in it or
            // any bgm_targetscheme row pointing to it stops the delete; otherwise the dataset is
            // removed and the account grid reloaded.
            String currentNodeId = getCurrentNodeId();
            if (existAccountInDataSet(currentNodeId, String.valueOf(getModelId()))) {
                getView().showTipNotification(ResManager.loadKDString("数据集下存在科目成员，无法删除。", "DataSetListPlugin_4", "epm-eb-formplugin", new Object[0]));
                return;
            }
            if (isDataSetQuote(currentNodeId)) {
                getView().showTipNotification(ResManager.loadKDString("数据集已被引用，不允许删除。", "DataSetListPlugin_76", "epm-eb-formplugin", new Object[0]));
            } else {
                deleteDataSet(currentNodeId);
                refreshList();
            }
        } else if ("delete_dimNoAccount".equalsIgnoreCase(evt.getCallBackId())) {
            // Removes the selected dimension rows from the grid, then saveDims writes the
            // remaining rows to the dataset and updates the cube when the model needs it.
            setTab(false);
            EntryGrid eg = this.getControl(ENTRYENTITY);
            int[] rows = eg.getSelectRows();
            if (rows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "DataSetListPlugin_5", "epm-eb-formplugin", new Object[0]));
                return;
            }
            // The dimension of the first selected row is read before the rows are deleted, since
            // the rows are gone afterwards.
            DynamicObject dim = (DynamicObject) this.getModel().getValue("dimname", rows[0]);
            this.getModel().beginInit();
            this.getModel().deleteEntryRows("entryentity", rows);
            this.getModel().endInit();
            this.getView().updateView("entryentity");

            this.saveDims();
            dealDeleteDim(dim);
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "DataSetListPlugin_6", "epm-eb-formplugin", new Object[0]));

        }
    }

    /**
     * True when any bgm_targetscheme row has this dataset id in bizmodel; the id must parse as a
     * long or Long.parseLong throws.
     */
    private boolean isDataSetQuote(String dataSetId) {
        return QueryServiceHelper.exists("bgm_targetscheme",
                new QFilter("bizmodel", "=", Long.parseLong(dataSetId)).toArray());
    }

    /**
     * Drops the search hits and the cut state together, so row positions and cut ids from before a
     * reload or move are not reused.
     */
    public void clearCache(){
        clearSearchCache();
        clearCutCache();
    }

    protected void clearSearchCache(){
        this.getPageCache().remove(allshowrowid);
        this.getPageCache().remove(rowlist);
        this.getPageCache().remove(rowcount);
    }

    protected void clearCutCache(){
        this.getPageCache().remove("cutMemberIds");
        this.getPageCache().remove("cutViewMemberIds");
        this.getPageCache().remove(CACHE_DATASET_ID);
    }

    private void dealDeleteDim(DynamicObject dim){
        if(dim == null){
            return;
        }
        dim.getString("number");
    }

    /**
     * Only ever switches to the account tab: true activates accounttab unless it is already
     * current, and false does nothing, so callers passing false leave the tab as it is.
     */
    public void setTab(boolean isAccountTab) {
        Tab tab = this.getControl("tabap");
        if (isAccountTab && !"accounttab".equals(tab.getCurrentTab())) {
            tab.activeTab("accounttab");
        }
    }

    /**
     * Rebuilds the dimension grid from the stored dataset: the grid is cleared first and only a
     * dataset node reloads it, so a catalog node or no focus leaves it empty. A dataset that no
     * longer exists raises a business error.
     */
    protected void refreshDimEntry() {
        this.getModel().deleteEntryData(ENTRYENTITY);
        String nodeId = this.getCurrentNodeId();
        if (nodeId == null)
            return;

        TreeNode node = this.getSelectedNode(nodeId);
        Map<String, String> dataMap = (Map<String, String>) node.getData();
        String type = dataMap.get(TREE_MAPKEY_TYPE);
        if (StringUtils.isEmpty(type)) {
            return;
        }
        //数据集下，显示关联的维度
        if (TREE_MAPKEY_DATA.equals(type)) {
            List<String> sysSet = DataSetPresetDimEnum.getNumberExcludeAccount();
            QFilter qf = new QFilter("id", "=", Long.parseLong(nodeId));
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_dataset",
                    "entryentity.datasetdim.id,entryentity.datasetdim.number", new QFilter[]{qf});
            if (CollectionUtils.isEmpty(dynamicObjects)) {
                throw new KDBizException(ResManager.loadKDString("数据集已被删除。", "DataSetListPlugin_80", "epm-eb-formplugin", new Object[0]));
            }
            // Rows are created in one batch, one per query row, and filled by the same index; a
            // query row with a null or "0" dimension id leaves its grid row blank.
            this.getModel().batchCreateNewEntryRow("entryentity", dynamicObjects.size());
            int in = dynamicObjects.size();
            for (int i = 0; i < in; i++) {
                DynamicObject dynamicObject = (DynamicObject) dynamicObjects.get(i);
                String id = dynamicObject.getString("entryentity.datasetdim.id");
                if (id == null || "0".equals(id)) {
                    continue;
                } else {
                    this.getModel().setValue("dimname", Long.valueOf(dynamicObject.getLong("entryentity.datasetdim.id")), i);
                    String number = dynamicObject.getString("entryentity.datasetdim.number");
                    this.getModel().setValue("dimnumber", number, i);

                    // issysset becomes "1" for the preset dimensions other than Account and "0"
                    // for added ones; deleteSelectDim refuses to remove the preset ones.
                    if (sysSet.contains(number)) {
                        this.getModel().setValue("issysset", "1", i);
                    } else {
                        this.getModel().setValue("issysset", "0", i);
                    }
                }
            }
            this.getView().updateView(ENTRYENTITY);
        }

    }

    /**
     * Switches the page for the focused node: the account grid is always cleared, then a dataset
     * node shows the tabs and member tools, hides the list and reloads accounts, while a catalog
     * node hides them, shows the list and refreshes it. It ends by clearing search and cut state
     * and caching the focus.
     */
    protected void treeOnClick(TreeView tree) {

        IFormView view = this.getView();
        view.setEnable(Boolean.TRUE, "btnaddcatalog","btnadd");
        TreeEntryGrid treeEntry = this.getControl(TREEENTRYENTITY);
        String nodeId = tree.getTreeState().getFocusNodeId();
        if (nodeId == null) {
            return;
        }
        TreeNode treeNode = getSelectedNode(nodeId);
        Map<String, String> dataMap = (Map<String, String>) treeNode.getData();
        String type = dataMap.get(TREE_MAPKEY_TYPE);
        if (StringUtils.isEmpty(type)) {
            return;
        }

        this.getModel().deleteEntryData(TREEENTRYENTITY);
        if (TREE_MAPKEY_DATA.equals(type)) {
            view.setVisible(Boolean.TRUE, "tabap", "flexpanelap3", BTN_ADD_MEMBER,BTN_DEL_MEMBER,"writerule","rulelist", BTN_CUT,"baritemup","baritemsysimp", "baritembatchupdate","barimportcc",BTN_DISABLE,BTN_ENABLE, BTN_CUSTOM_PROPERTY);
            view.setVisible(Boolean.FALSE, "billlistap");
            view.setEnable(Boolean.FALSE, "btnaddcatalog","btnadd");
            setTab(true);

            refreshAccountEntry(treeEntry, nodeId);
        } else {
            // Catalogs nest at most three levels: getCatalogLevel counts the dot-separated parts
            // of longname, so "a.b.c" gives 3 and disables adding a sub-catalog.
            int level = getCatalogLevel(nodeId);
            if (level >= 3) {
                view.setEnable(Boolean.FALSE, "btnaddcatalog");
            } else {
                view.setEnable(Boolean.TRUE, "btnaddcatalog");
            }
            view.setVisible(Boolean.FALSE, "flexpanelap3", "tabap", BTN_ADD_MEMBER,BTN_DEL_MEMBER,"writerule","rulelist", BTN_CUT,"baritemup","baritemsysimp", "baritembatchupdate","barimportcc",BTN_DISABLE,BTN_ENABLE, BTN_CUSTOM_PROPERTY);
            view.setVisible(Boolean.TRUE, "billlistap");

            refreshBillList();
        }
        clearCache();
        getPageCache().put(FOCUSNODEID, nodeId);
    }

    /**
     * Loads the dataset's account members plus the member numbered Account, ordered by dseq, lets
     * reGetMember replace the array, derives the metric columns, and fills the tree grid.
     */
    private void refreshAccountEntry(TreeEntryGrid treeEntry, String datasetId) {

        String menberentityid = "epm_accountmembertree";
        String selectMemberFields = getSelectMemberField();
        long modelId = getModelId();
        QFilter qFilter = new QFilter("dataset", "=", Long.parseLong(datasetId));
        QFilter rootQf = new QFilter("number", "=", "Account");
        QFilter modelQf = new QFilter("model", "=", modelId);

        QFilter[] memberFilters = null;

        // The dataset-or-root condition is one OR filter; the model filter and the exclusion of
        // the COSMIC_INVISIBLE source apply to both branches.
        memberFilters = new QFilter[]{qFilter.or(rootQf), modelQf, new QFilter("membersource", "!=", MemberSourceEnum.COSMIC_INVISIBLE.getIndex())};

        Map<String, String> formulaMap = new HashMap<>();
        DynamicObject[] dobjs = BusinessDataServiceHelper.load(menberentityid, selectMemberFields, memberFilters, "dseq");
        dobjs = reGetMember(dobjs, menberentityid, selectMemberFields);

        for (DynamicObject dobj : dobjs) {
            DynamicObjectCollection d = dobj.getDynamicObjectCollection("entryentity");
            if (d == null || d.size() == 0) {
                continue;
            }
            // Each member shows the values of its metric row whose metric number is Money, the
            // last such row if several; with none it uses row 0. Example: metric rows [Count,
            // Money] give index 1, and [Count, Rate] give index 0.
            int index = 0;
            for (int i = 0; i < d.size(); i++) {
                if ("Money".equals(((DynamicObject) d.get(i)).getString("metric.number"))) {
                    index = i;
                }
            }
            dobj.set("defaultmetricname", (((DynamicObject) d.get(index)).getString("metric.name")));
            dobj.set("metricdatatype", (((DynamicObject) d.get(index)).getLong("metric.datatype")));
            dobj.set("initdatabytime", (((DynamicObject) d.get(index)).getLong("databytime")));
            if (StringUtils.isNotEmpty(dobj.getString("ctmember"))) {
                String formula = formulaMap.get(dobj.getString("ctmember")+"_"+dobj.getString("ctview.id"));
                if (StringUtils.isNotEmpty(formula)) {
                    dobj.set("ctformula", formula);
                }
            }

        }
        DynamicObjectCollection members = new DynamicObjectCollection();
        members.addAll(Arrays.asList(dobjs));

        List<String> properties = this.getProperties();

        // With no members the grid stays as the caller cleared it and nothing is drawn.
        if (members.size() == 0)
            return;

        // The grid is filled from the members, fully collapsed, and only row 0 is expanded.
        TreeEntryEntityUtils.fillTreeEntryEntityUserSeq(getModel(), members, properties, true);
        treeEntry.setCollapse(true);
        treeEntry.expandOne(0);
        this.getView().updateView(TREEENTRYENTITY);

    }

    private List<String> getProperties() {
        return proArr;
    }

    /**
     * Fields loaded for each account member in refreshAccountEntry; entryentity.metric and
     * entryentity.databytime feed the metric columns set there.
     */
    protected String getSelectMemberField() {
        String selectMemberFields = "id,name,number,shownumber,dseq,parent,aggoprt,storageType,isleaf,level,drcrdirect,description, accounttype,metricdatatype,initdatabytime,defaultmetricname,entryentity.metric,entryentity.databytime,ctview,ctformula,ctmember,modifytime,modifier,disable";
        return selectMemberFields;
    }

    /**
     * Returns the id of the model's Account dimension, reading the page cache first; when the
     * model has no such dimension it returns 0 without caching, so the next call queries again.
     */
    public Long getAndCacheDimId() {
        String dimId = getPageCache().get(KEY_DIM_ID);
        if (dimId != null)
            return Long.valueOf(dimId);

        QFilter modelQf = new QFilter("model", "=", getModelId());
        QFilter numberQf = new QFilter("number", "=", "Account");
        DynamicObject  dynamicObject = QueryServiceHelper.queryOne("epm_dimension", "id", new QFilter[] {modelQf, numberQf });
        if (dynamicObject == null)
            return 0l;
        dimId = dynamicObject.getString("id");
        getPageCache().put(KEY_DIM_ID, dimId);
        return Long.valueOf(dimId);
    }

    /**
     * Looks up a dimension of the current model by number and returns its id as text, or null when
     * the model has none with that number.
     */
    private String getDimensionId(String number) {
        QFilter modelQf = new QFilter("model", "=", getModelId());
        QFilter numberQf = new QFilter("number", "=", number);
        DynamicObject  dynamicObject = QueryServiceHelper.queryOne("epm_dimension", "id", new QFilter[] {modelQf, numberQf });
        if (dynamicObject == null) {
            return null;
        }
        return dynamicObject.getString("id");

    }

    /**
     * Returns the number of the first selected account row, or null with no selection.
     */
    private String getSelectNumber() {
        TreeEntryGrid treeEntry = this.getControl(TREEENTRYENTITY);
        int[] rows = treeEntry.getSelectRows();
        if (rows.length > 0) {
            DynamicObject d = getModel().getEntryRowEntity(TREEENTRYENTITY, rows[0]);
            return d.getString("number");
        }
        return null;
    }

    // add sibling or child member
    private void addNew(String key, String datasetId) {

        // Opens the account member form to add a child (baritemaddsub) or a sibling
        // (baritemaddlevel) of the selected member; nothing opens without a selected member.
        Long selectMemberId = this.getSelectMemberId();
        if (IDUtils.isNull(selectMemberId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择行。", "DataSetListPlugin_12", "epm-eb-formplugin", new Object[0]));
            return;
        }

        // permission check
        Long dimensionId = getAndCacheDimId();
        Long modelId = getModelId();
        DimManagerInfo dimInfo = new DimManagerInfo(modelId, dimensionId, selectMemberId);
        // The ADDCHILD action is used only for its pre-check: beforeAction runs the permission
        // check and isBeforeAction reports the outcome, so false stops before the form opens.
        IAction action = ActionFactory.getAction(DimMembActionEnum.ADDCHILD, getView(), this, getModel(), getPageCache(), dimInfo);

        // before Auth
        action.beforeAction();
        if(!action.isBeforeAction()) {
            return;
        }

        // action
        clearCache();
        String dimensionName = ResManager.loadKDString("科目", "DataSetListPlugin_14", "epm-eb-formplugin", new Object[0]);
        String entityId = "epm_accountmembertree";
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId(entityId);
        showParameter.setCustomParam("id", selectMemberId);
        showParameter.setCustomParam("dimensionName", dimensionName);
        showParameter.setCustomParam("entityId", entityId);
        showParameter.setCustomParam("model", modelId);
        showParameter.setCustomParam("KEY_MODEL_ID", modelId);
        showParameter.setCustomParam("actionName", key);
        showParameter.setCustomParam("dimensionId", this.getAndCacheDimId());
        showParameter.setCustomParam("dimensionNumber", "Account");
        showParameter.setCustomParam("pageid", this.getView().getPageId());
        showParameter.setCustomParam("dataset", datasetId);
        showParameter.setCustomParam("isSysDim", "1");
        showParameter.setCustomParam("addcontinue", "0");

        showParameter.setCaption(
            ResManager.loadResFormat("%1成员", "DataSetListPlugin_15", "epm-eb-formplugin", new Object[]{dimensionName}));
        // The selected member's level sets the new member's level: a child gets level + 1 and the
        // selected member as parentId, while a sibling keeps the same level. Example: a selected
        // member at level 2 gives 3 for a child and 2 for a sibling. get(0) is read directly, so
        // the member must still exist.
        String selectFields = "level,number,membersource";
        QFilter fdimenId = new QFilter("id", "=", selectMemberId);

        QFilter[] filters = {fdimenId};
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), entityId, selectFields, filters, null);
        int level = dcs.get(0).getInt("level");
        if (BTN_ADD_MEMBER.equals(key)) {// sub member
            showParameter.setCustomParam("level", String.valueOf(level+1));
            showParameter.setCustomParam("parentId", selectMemberId);

        } else if (BTN_ADD_LEVEL.equals(key)){
            showParameter.setCustomParam("level", String.valueOf(level));
        }
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.getOpenStyle().setTargetKey("_submaintab_");

        // The close callback carries the button key as its action id, so closedCallBack can tell
        // which button opened the form.
        CloseCallBack closeCallBack = new CloseCallBack(this, key);
        showParameter.setCloseCallBack(closeCallBack);

        this.getView().showForm(showParameter);
    }

    /**
     * Returns the member's id row, or null once it no longer exists; memberCutAndPaste uses the
     * null to ask for a refresh.
     */
    private DynamicObject getSelectMember(Long selectMemberId) {
        DynamicObject dy = QueryServiceHelper.queryOne("epm_accountmembertree", "id",
                new QFilter[] {new QFilter("id", "=", selectMemberId) });
        return dy;
    }

    /**
     * Returns the id of the last selected account row, or of row 0 when none is selected, and 0
     * when that row does not exist. Example: a selection of rows [2, 5] gives row 5's id.
     */
    protected Long getSelectMemberId() {
        int selectIndex = 0;
        TreeEntryGrid entryGrid = this.getControl(TREEENTRYENTITY);
        int[] rows = entryGrid.getSelectRows();

        if (rows != null && rows.length > 0) {
            selectIndex = rows[rows.length - 1];
        }
        if (selectIndex < 0)
            return 0L;

        DynamicObject select = (DynamicObject) this.getModel().getEntryRowEntity(TREEENTRYENTITY, selectIndex);
        if (select != null) {
            return select.getLong("id");
        }

        return 0L;

    }

    /**
     * A newly chosen model is saved as the user's choice, cached, and the tree and grids rebuilt;
     * choosing the cached model again does nothing, and a cleared field is set back to the cached
     * model. isModelAdmin is reset in both cases so it is worked out again for the current model.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if ("model".equals(e.getProperty().getName())) {
            Long modelId = UserSelectUtil.getF7SelectId(getView(), "model");
            if (IDUtils.isNotNull(modelId)) {
                if (modelId.equals(IDUtils.toLong(getPageCache().get("KEY_MODEL_ID")))) {
                    return;
                }
                UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);

                getPageCache().put("KEY_MODEL_ID", modelId.toString());
                this.modelChanged(modelId);
                this.refreshList();
            } else {
                this.getModel().setValue("model", getPageCache().get("KEY_MODEL_ID"));
            }
            getPageCache().put("isModelAdmin", null);
        }
    }

    /**
     * Clears both grids, rebuilds the tree for the model, and resets the cached model number,
     * account dimension id and ACCOUNTDIM so they are looked up again; the list is then refreshed
     * for the new focus.
     */
    public void modelChanged(Long modelId) {
        this.getModel().deleteEntryData("treeentryentity");
        this.getModel().deleteEntryData(ENTRYENTITY);
        initTree(null, modelId, Boolean.TRUE);
        this.getView().updateView(TREEVIEWAP);
        this.getPageCache().put("model", modelId.toString());
        this.getPageCache().put("modelNum", null);
        this.getPageCache().put(KEY_DIM_ID, null);
        getPageCache().put(ACCOUNTDIM, null);
        refreshBillList();
    }

    /**
     * Order matters here: close and refresh need no selection, disable and enable open an account
     * F7 for the current dataset, and every other key first needs getDimManagerInfo, which throws
     * when no account member is selected, and then memberPermCheck.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String actionKey = evt.getItemKey();
        if ("baritemclose".equals(actionKey))
            return;
        if ("baritemrefresh".equals(actionKey)) {
            this.refreshDimEntry();
            this.refreshMembers();
            return;
        }

        if(BTN_DISABLE.equals(actionKey) || BTN_ENABLE.equals(actionKey)){
            Long modelId = getModelId();
            String dimNumber = SysDimensionEnum.Account.getNumber();
            // The multi-select F7 opens in the mode matching the button, hides the root, shows
            // disabled members without the toggle, and checks manager permission instead of the
            // normal one; the result returns to closedCallBack under the button key.
            MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());
            f7Param.setCanSelectRoot(false);
            f7Param.setDatasetId(getCurrentDatasetId());
            if (BTN_DISABLE.equals(actionKey))
                f7Param.setForDisable(true);
            else
                f7Param.setForEnable(true);
            f7Param.setShowDisable(true);
            f7Param.setShowDisableVisible(false);
            f7Param.setVerifyManagerPermission(true);
            f7Param.setVerifyPermission(false);
            NewF7Utils.openF7(getView(), f7Param, new CloseCallBack(this, actionKey));
            return;
        }

        // get dimension manager info and check permission
        DimManagerInfo dimInfo = this.getDimManagerInfo();
        if (dimInfo == null) {
            return;
        }
        if(!memberPermCheck(actionKey, dimInfo))
        {
            return;
        }

        switch (actionKey) {
            case "add":
                // Dimension and account additions, imports, export and rule writing are refused
                // unless the focused node is a dataset.
                if (!checkBeforeClick()) {
                    this.getView().showTipNotification(ResManager.loadKDString("非数据集不可增加维度。", "DataSetListPlugin_16", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                addSelectDim(getCurrentNodeId());
                break;
            case "delete":
                deleteSelectDim(dimInfo.getModelId(), getCurrentNodeId());
                break;
            case "baritemaddsub":
            case "baritemaddlevel":
                if (!checkBeforeClick()) {
                    this.getView().showTipNotification(ResManager.loadKDString("非数据集不可增加科目。", "DataSetListPlugin_17", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                
                addNew(actionKey, this.getCurrentNodeId());

                break;
            case BTN_DEL_MEMBER: // delete
                beforeDeleteMember(actionKey);
                break;
            case BTN_CUT: // cut
            case "baritempaste": // paste
                setTab(true);
                memberCutAndPaste(actionKey, dimInfo);
                break;
            case "baritemdowm": // MoveDown
            case "baritemup": // MoveUp
                setTab(true);
                downAndUpMember(actionKey, dimInfo);
                break;
            case "baritemsysimp": // 系统导入
                if (!checkBeforeClick()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择数据集", "DataSetListPlugin_21", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                this.systemImport();
                break;
            case "barimportcc": // 导入
                if (!checkBeforeClick()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择数据集", "DataSetListPlugin_21", "epm-eb-formplugin", new Object[0]));
                    return;
                }

                this.openImportPage();
                break;
	        case "barexportcc": // 导出
		        if (!checkBeforeClick()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择数据集", "DataSetListPlugin_21", "epm-eb-formplugin", new Object[0]));
                    return;
		        }
		        this.accountExport();
		        break;
            case "baritembatchupdate":
                this.jumpToBatchUpdatePage();
                break;
            case "writerule":
                if (!checkBeforeClick()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择数据集", "DataSetListPlugin_21", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                // A new rule is opened for the business model that the model cache links to the
                // focused dataset.
                OpenRulePojo openRulePojo = new OpenRulePojo();
                openRulePojo.setTypeString(OpenRulePojoTypeEnum.NEW.name());
                openRulePojo.setModelIdLong(getModelId());
                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
                Long businessModelIdLong = modelCacheHelper.getBusModelByDataSet(ObjUtils.getLong(getCurrentNodeId()));
                openRulePojo.setBusinessModelIdLong(businessModelIdLong);
                RuleUtils.openRule(getView(),openRulePojo);
                break;
            case "rulelist":
                String ruleGroupEntityNumber="eb_bizrulegrouplist2";
                String caption = ResManager.loadKDString("规则列表", "DataSetListPlugin_23","epm-eb-formplugin",
                        new Object[0]);
                this.showRuleForm(ruleGroupEntityNumber,dimInfo.getModelId(),null,caption);
                break;
            case "barcustomproperty": 
                customProperty(actionKey);
                break;
        }
    }

    /**
     * Form operations are permission-checked first; adddim and deletedim then behave like the add
     * and delete items, and getDimManagerInfo throws when no account member is selected, so they
     * also need a selected row.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof FormOperate) {
            FormOperate operate = (FormOperate) args.getSource();
            checkPermission(this.getView(), operate.getOperateKey());
            DimManagerInfo dimInfo = this.getDimManagerInfo();
            if (dimInfo == null) {
                return;
            }
            switch (operate.getOperateKey()) {
                case "adddim":
                    if (!checkBeforeClick()) {
                        this.getView().showTipNotification(ResManager.loadKDString("非数据集不可增加维度。", "DataSetListPlugin_16", "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                    addSelectDim(getCurrentNodeId());
                    break;
                case "deletedim":
                    deleteSelectDim(dimInfo.getModelId(), getCurrentNodeId());
                    break;
            }
        }
    }

    /**
     * Builds the context of member actions from the selected account member, the model and the
     * Account dimension, plus the focused dataset id (0 for a catalog node); an unset member id
     * raises an error rather than returning null.
     */
    @Override
    protected DimManagerInfo getDimManagerInfo() {
        long selectMemberId = this.getSelectMemberId();
        if (IDUtils.isNull(selectMemberId)) {
            throw new KDBizException(ResManager.loadKDString("请选择一行数据。", "DataSetListPlugin_39", "epm-eb-formplugin", new Object[0]));
        }

        long modelId = this.getModelId();
        long dimensionId = this.getAndCacheDimId();
        DimManagerInfo dimInfo = new DimManagerInfo(modelId, dimensionId, selectMemberId);
        dimInfo.setDataset(getCurrentDatasetId());
        return dimInfo;
    }

    /**
     * Maps an item key or a confirmation callback id to a member action; cut, paste and sort get
     * the edit permission key, delete comes from ActionFactory, and any other key gives null,
     * which callers skip.
     */
    @Override
    protected IAction getAction(String actionKey, DimManagerInfo dimInfo) {
        IAction action = null;
        switch (actionKey) {
            case BTN_CUT: // cut
                action = new MemberCutAction(getView(), this, getModel(), getPageCache(), dimInfo);
                action.setActionKey("btn_cut");
                action.setPermKey(DimMembActionEnum.EDIT.getKey());
                break;
            case "baritempaste": // paste
            case "pasteMemberConfirmBack": // paste confirm
                action = new MemberPasteAction(getView(), this, getModel(), getPageCache(), dimInfo);
                action.setActionKey("btn_paste");
                action.setPermKey(DimMembActionEnum.EDIT.getKey());
                break;
            case BTN_DEL_MEMBER:
            case "delMemberConfirmBack":
                action = ActionFactory.getAction(DimMembActionEnum.DELETE, getView(), this, getModel(), getPageCache(), dimInfo);
                break;
            case "sortMemberConfirmBack":
                action = new MemberSortAction(getView(), this, getModel(), getPageCache(), dimInfo);
                action.setActionKey("btn_editmember");
                action.setPermKey(DimMembActionEnum.EDIT.getKey());
                break;
            case BTN_CUSTOM_PROPERTY:
                action = new MemberCustomPropertyAction(getView(), this, getModel(), getPageCache(), dimInfo);
                action.setActionKey("barcustomproperty");
                break;

        }
        return action;
    }


    /**
     * Removes a dimension from the dataset only after every check passes, in this order: a grid
     * row is selected, the dimension is not preset, the quote check finds no reference, no budget
     * template, business rule or apply template uses the dataset, and the cube check allows it; a
     * confirmation then leads to delete_dimNoAccount in confirmCallBack.
     */
    private void deleteSelectDim(Long modelId, String curNodeId) {
        setTab(false);
        EntryGrid eg = this.getControl(ENTRYENTITY);
        int[] rows = eg.getSelectRows();
        if (rows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "DataSetListPlugin_5", "epm-eb-formplugin", new Object[0]));
            return;
        }
        DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue("dimname", rows[0]);
        if (dynamicObject != null) {
			Long dimensionId = dynamicObject.getLong("id");
            String number = dynamicObject.getString("number");

			List<String> preList = DataSetPresetDimEnum.getNumberExcludeAccount();
			if(preList.contains(number)) {
                this.getView().showTipNotification(ResManager.loadKDString("预置维度不可删除。", "DataSetListPlugin_24", "epm-eb-formplugin", new Object[0]));
				return;
			}

            // The quote check is scoped to the focused dataset, or to 0 when no node is found.
            Long datasetId = 0L;
            TreeNode currentNode = getSelectedNode(this.getCurrentNodeId());
            if (currentNode != null) {
                datasetId = Long.valueOf(currentNode.getId());
            }
            CheckQuote checkQuote = QuoteBuilder.build(modelId, dimensionId, dimensionId, MemberTypeEnum.DIMENSION);
            checkQuote.setDatasetId(datasetId);
            //业务模型、维度视图及自定义属性不参与删除维度的引用关系校验。
            checkQuote.addExclude(MemberQuoteResourceEnum.BusinessModel);
            checkQuote.addExclude(MemberQuoteResourceEnum.DimView);
            checkQuote.addExclude(MemberQuoteResourceEnum.CustomProperty);
            QuoteCheckResult check = MemberQuote.get().checkQuoteResult(checkQuote);
            if (check.isHasQuote()) {
                this.getView().showMessage(
                        ResManager.loadKDString("维度已被引用，不允许删除。", "DimDeleteAction_0", "epm-eb-formplugin", new Object[0]),
                        check.getMsg(), MessageTypes.Default);
                return;
            }
    		if(DatasetCheckUtil.checkQutoByTemplate(modelId, Long.parseLong(curNodeId))) {
    			this.getView().showTipNotification(ResManager.loadKDString("预算模板已引用数据集，不允许删除维度。", "DataSetListPlugin_25", "epm-eb-formplugin", new Object[0]));
    			return;
    		}
			if(DatasetCheckUtil.checkQutoByBizrule(modelId, Long.parseLong(curNodeId))) {
                this.getView().showTipNotification(ResManager.loadKDString("业务规则已引用数据集，不允许删除维度。", "DataSetListPlugin_70", "epm-eb-formplugin", new Object[0]));
				return;
			}
			if(DatasetCheckUtil.checkQutoByApllyTemplate(modelId, Long.parseLong(curNodeId))) {
                this.getView().showTipNotification(ResManager.loadKDString("预算申报模板已引用数据集，不允许删除维度。", "DataSetListPlugin_72", "epm-eb-formplugin", new Object[0]));
				return;
			}
            if(checkDeleteDimension(modelId, curNodeId, dynamicObject.getLong("id"))){
				this.getView().showConfirm(ResManager.loadKDString("是否删除所选维度，请确认。", "DataSetListPlugin_26", "epm-eb-formplugin", new Object[0]),
						MessageBoxOptions.OKCancel,
						new ConfirmCallBackListener("delete_dimNoAccount", this));
			}
        }
    }

    /**
     * 校验维度能否从数据集中删除，不能删除时提示原因
    */
    private boolean checkDeleteDimension(Long modelId, String datasetId, Long dimensionId){
        // CubeUtils signals a refused delete by throwing KDBizException; its message is shown as a
        // tip and false is returned, so no confirmation is shown.
        boolean re = true;
        try {
            CubeUtils.get().checkDeleteDimension(modelId,Long.valueOf(datasetId),dimensionId);
        }catch (KDBizException ex) {
            re = false;
            this.getView().showTipNotification(ex.getMessage());
        }
        return re;
    }





    /**
     * 获取当前数据集下isrelated为true的科目ID
     */
    private List<Long> getIsRelateIds(){
        // Returns the ids of accounts in the focused dataset whose isrelated flag is set, and an
        // empty list when the dataset has no accounts.
        String dataSetId = getCurrentNodeId();
        List<Long> curIds = new ArrayList<>();
        DynamicObjectCollection currentDataAccount = loadAccountInDataSet(dataSetId);
        if(currentDataAccount == null || currentDataAccount.size() == 0) {
            return curIds;
        }
        for(DynamicObject dynamicObject : currentDataAccount){
            if(dynamicObject.getBoolean("isrelated")){
                curIds.add(dynamicObject.getLong("id"));
            }
        }
        return curIds;
    }

    /**
     * True only when a node is focused and its data type is "dataset".
     */
    private boolean checkBeforeClick() {
        TreeNode node = this.getSelectedNode(this.getCurrentNodeId());
        if (node == null) {
            return false;
        }
        Map<String, String> dataMap = (Map<String, String>) node.getData();
        String type = dataMap.get(TREE_MAPKEY_TYPE);
        if (!StringUtils.isEmpty(type) && TREE_MAPKEY_DATA.equals(type)) {
            return true;
        }
        return false;

    }
    /**
     * Opens the rule list form for the model. With a dataset id given it is shown directly;
     * otherwise a page id built from the app mark id and the main page id lets an already open
     * list be activated instead of opening a second one.
     */
    private void showRuleForm(String entity, Long modelId, Long dataSetId, String caption){

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("MODELID",modelId);
        formShowParameter.setFormId(entity);
        formShowParameter.setCaption(caption);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        // DATASETID is added only when the focused node id gives a non-zero long, and bizModelId
        // only when that dataset also has a business model.
        Long dataSetIdLong = ObjUtils.getLong(getCurrentNodeId());

        LambdaUtils.run(() -> {
            if(!ObjUtils.notNullOrZero(new Long[]{dataSetIdLong})){
                return;
            }
            formShowParameter.setCustomParam("DATASETID",dataSetIdLong);
            DynamicObject bizModelObj = DatasetServiceHelper.getBusModelObjByDataset(dataSetIdLong);
            if(bizModelObj == null){
                return;
            }
            formShowParameter.setCustomParam("bizModelId",bizModelObj.getLong("id"));
        });


        if (IDUtils.isNotNull(dataSetId)){
            getView().showForm(formShowParameter);
        } else{
            IFormView parentView = this.getView().getParentView();
            IFormView mainView = this.getView().getMainView();
            String markId = OpenMenuPageUtil.getMarkIdByFormApp(entity, parentView);
            String menuPageID = markId + mainView.getPageId();
            // An existing page with this id is activated and its action sent, rather than showing
            // a new form.
            if (mainView.getView(menuPageID) != null){
                IFormView childFormView = mainView.getView(menuPageID);
                childFormView.activate();
                this.getView().sendFormAction(childFormView);
            } else {
                // A new page is opened inside the parent app page with the computed page id, so
                // the next call finds it.
                formShowParameter.setStatus(OperationStatus.ADDNEW);
                formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
                formShowParameter.setPageId(menuPageID);
                IFormView appPageView = this.getView().getView(parentView.getPageId());
                appPageView.showForm(formShowParameter);
                this.getView().sendFormAction(appPageView);
            }
        }
    }


    /**
     * Opens batch update of accounts for the model; its close callback "batchUpdate" reloads the
     * account grid.
     */
    private void jumpToBatchUpdatePage() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("model", String.valueOf(this.getModelId()));
        formShowParameter.setFormId("eb_accountupdate");
        formShowParameter.setCaption(ResManager.loadKDString("批量修改", "DataSetListPlugin_27", "epm-eb-formplugin", new Object[0]));
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "batchUpdate"));
        this.getView().showForm(formShowParameter);

    }

	/**
	 * Exports the focused dataset's accounts and starts a download of the returned file; an empty
	 * url means nothing to download. Business errors pass through unchanged, while other errors go
	 * to dealException.
	 */
	public void accountExport() {
		try {
			AccountMemberExport export = new AccountMemberExport("epm_accountmembertree", getModelId(), getAndCacheDimId(), Long.parseLong(getCurrentNodeId()));
			String url = export.exportData();
			if (!kd.bos.util.StringUtils.isNotEmpty(url))
				return;
			POIUtils.downloadFile(this.getView(), url);
		} catch (KDBizException ex) {
			throw ex;
		} catch (Exception ex) {
			CommonServiceHelper.dealException(this, "accountExport", ex);
		}
	}

    // 打开导入页面
    public void openImportPage() {
        // Opens the modal import page for accounts of the focused dataset with AccountMemberImport
        // added as a plugin; the model id is parsed from the page cache, and a model that no
        // longer exists stops with a tip. On close, importPage checks the dimension and refreshes
        // members.
        Long modelId = Long.valueOf(this.getPageCache().get("KEY_MODEL_ID"));
        Long dimensionID = getAndCacheDimId();
        boolean exist = QueryServiceHelper.exists("epm_model", modelId);
        if (!exist) {
            this.getView().showTipNotification(ResManager.loadKDString("该体系错误或不存在。", "DataSetListPlugin_28", "epm-eb-formplugin", new Object[0]));
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("epm_import");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("model", modelId);
        showParameter.setCustomParam("dataset", Long.parseLong(getCurrentNodeId()));
        showParameter.setCustomParam("dimensionId", dimensionID);
        showParameter.setCustomParam("memberKey", "epm_accountmembertree");
        showParameter.setCustomParam("dimensionNumber", "Account");
        showParameter.setCustomParam("dimensionName",ResManager.loadKDString("科目", "DataSetListPlugin_14", "epm-eb-formplugin", new Object[0]));
        showParameter.setCaption(ResManager.loadKDString("科目 - 导入", "DataSetListPlugin_29", "epm-eb-formplugin", new Object[0]));
        FormConfig formConfig = FormMetadataCache.getFormConfig("epm_import");
        showParameter.setFormConfig(formConfig);
        showParameter.addCustPlugin("kd.epm.eb.formplugin.importplugin.AccountMemberImport");
        CloseCallBack callBack = new CloseCallBack(this, "importPage");
        showParameter.setCloseCallBack(callBack);
        this.getView().showForm(showParameter);
    }

    /**
     * Opens system import for accounts only when the Account dimension id matches exactly one
     * dimension row; the member entity comes from that dimension's membermodel.
     */
    private void systemImport() {
        clearCache();
        Long dimensionID = getAndCacheDimId();
        Long modelID = Long.valueOf(this.getPageCache().get("KEY_MODEL_ID"));
        String selectFields = "name,number,membermodel,issysdimension,dseq";
        QFilter fdimenId = new QFilter("id", "=", dimensionID);
        QFilter[] filters = {fdimenId};
        DynamicObjectCollection dcs = QueryServiceHelper.query("epm_dimension", selectFields, filters);
        if (dcs != null && dcs.size() == 1) {
            String dimensionName = dcs.get(0).getString("name");
            String membermodel = dcs.get(0).getString("membermodel");

            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("epm_sysimport_account");
            showParameter.setCustomParam("dimensionName", dimensionName);
            showParameter.setCustomParam("memberKey", membermodel);
            showParameter.setCustomParam("dimensionId", dimensionID);
            showParameter.setCustomParam("datasetId", getCurrentNodeId());
            showParameter.setCustomParam("dataset_number", getCurrentDatasetNumber());
            showParameter.setCustomParam("dimensionNumber", "Account");
            showParameter.setCustomParam("model", modelID);
            showParameter.setCaption(ResManager.loadKDString("系统导入 - 科目", "DataSetListPlugin_30", "epm-eb-formplugin", new Object[0]));
            CloseCallBack closeCallBack = new CloseCallBack(this, "sysimport");
            showParameter.setCloseCallBack(closeCallBack);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParameter);
        }

    }

    /**
     * Returns the dataset_number stored in the focused node's data; with no focused node it
     * throws, and a node without that entry gives null.
     */
    private String getCurrentDatasetNumber() {
        TreeView treeView = getControl(TREEVIEWAP);
        String nodeId = treeView.getTreeState().getFocusNodeId();
        TreeNode selectedNode = this.getSelectedNode(nodeId);
        if (selectedNode == null) {
            throw new KDBizException(ResManager.loadKDString("请选择数据集。", "DataSetListPlugin_31", "epm-eb-formplugin", new Object[0]));
        }
        Map<String, String> nodeDatas = (Map<String, String>) selectedNode.getData();
        return nodeDatas.get("dataset_number");
    }

    /**
     * Returns the focused node id as a long for a dataset node and 0 for a catalog; with no
     * focused node it throws.
     */
    private long getCurrentDatasetId() {
        TreeView treeView = getControl(TREEVIEWAP);
        String nodeId = treeView.getTreeState().getFocusNodeId();
        TreeNode selectedNode = this.getSelectedNode(nodeId);
        if (selectedNode == null) {
            throw new KDBizException(ResManager.loadKDString("请选择数据集。", "DataSetListPlugin_31", "epm-eb-formplugin", new Object[0]));
        }
        Map<String, String> dataMap = (Map<String, String>) selectedNode.getData();
        if (TREE_MAPKEY_DATA.equals(dataMap.get(TREE_MAPKEY_TYPE)))
            return Long.parseLong(nodeId);
        return 0l;
    }

    /**
     * Same row choice as getSelectMemberId, but returns the row entity itself or null.
     */
    private DynamicObject getSelectMember() {
        TreeEntryGrid treeEntry = this.getControl(TREEENTRYENTITY);
        int selectIndex = 0;
        int[] rows = treeEntry.getSelectRows();
        if (rows != null && rows.length > 0) {
            selectIndex = rows[rows.length - 1];
        }
        if (selectIndex < 0)
            return null;

        return (DynamicObject) this.getModel().getEntryRowEntity(TREEENTRYENTITY, selectIndex);

    }

    /**
     * Moves the selected member up or down with the edit permission key; afterAction runs even
     * when doAction throws, and the timing stats are logged in every case.
     */
    private void downAndUpMember(String actionKey, DimManagerInfo dimInfo) {

        clearCache();

        LogStats stats = new LogStats("member-log:");
        IAction action;
        if ("baritemup".equals(actionKey)) {
            action = new MemberUpAction(getView(), this, getModel(), getPageCache(), dimInfo);
            action.setActionKey("btn_upmove");
        } else {
            action = new MemberDownAction(getView(), this, getModel(), getPageCache(), dimInfo);
            action.setActionKey("btn_downmove");
        }

        action.setPermKey(DimMembActionEnum.EDIT.getKey());
        action.setStats(stats);
        stats.add("begin-" + action.getActionKey());
        try {

            action.beforeAction();
            if (action.isBeforeAction()) {
                try {
                    action.doAction();
                } finally {
                    action.afterAction();
                }
            }
        } finally {
            stats.addInfo("end-" + action.getActionKey());
            log.info(stats.toString());
        }
    }

    /**
     * Reselects the member named in dimInfo after a reload: first at its stored seq when the
     * number there still matches, else at the first row with that number. Example: seq 4 now
     * holding another number makes the loop scan from row 0. Nothing is selected when the number
     * is gone.
     */
    public void forceMember(DimManagerInfo dimInfo) {
        if(dimInfo == null)
            return;
        boolean force = false;
        DynamicObjectCollection dcs = this.getModel().getEntryEntity(TREEENTRYENTITY);
        if (dimInfo.getMember().getSeq() >= 0 && dimInfo.getMember().getSeq() < dcs.size()) {
            if (dcs.get(dimInfo.getMember().getSeq()).getString("number").equals(dimInfo.getMember().getNumber())) {
                TreeEntryGrid entryGrid = this.getControl(TREEENTRYENTITY);
                entryGrid.selectRows(dimInfo.getMember().getSeq());
                force = true;
            }
        }

        if (!force) {
            int count = dcs.size();
            for (int index = 0; index < count; index++) {
                if (dcs.get(index).getString("number").equals(dimInfo.getMember().getNumber())) {
                    TreeEntryGrid entryGrid = this.getControl(TREEENTRYENTITY);
                    entryGrid.selectRows(index);
                    break;
                }
            }
        }
    }

    /**
     * Cut records the dataset and, through cacheAllSub, the member's descendants; paste is refused
     * unless the dataset cached at cut equals the focused one.
     */
    private void memberCutAndPaste(String actionKey, DimManagerInfo dimInfo) {

        DynamicObject object = getSelectMember(dimInfo.getMemberId());
        if (object == null) {
            this.getView().showTipNotification(ResManager.loadKDString("选中的成员已经不存在，请刷新后操作。", "DataSetListPlugin_34", "epm-eb-formplugin",
                    new Object[0]));
            return;
        }

        String datasetId = getCurrentNodeId();
        dimInfo.setDataset(Long.parseLong(datasetId));
        if(BTN_CUT.equals(actionKey)) {
            cacheAllSub(dimInfo);
            getPageCache().put(CACHE_DATASET_ID, datasetId);
        } else {
            String oldDatasetId = getPageCache().get(CACHE_DATASET_ID);
            if(StringUtils.isEmpty(oldDatasetId) || !oldDatasetId.equals(datasetId)) {
                this.getView().showTipNotification(ResManager.loadKDString("不可将科目粘贴到其他数据集下。", "DataSetListPlugin_36", "epm-eb-formplugin",
                        new Object[0]));
                return;
            }
        }
        IAction action = this.getAction(actionKey, dimInfo);
        if (action != null) {
            this.executeAction(action, false);
        }
    }

    // delete
    protected void beforeDeleteMember(String actionKey) {
        // The delete action is looked up through getAction; its confirmation id
        // delMemberConfirmBack maps to the same action when confirmCallBack runs it.
        Long selectMemberId = getSelectMemberId();
        if (IDUtils.isNull(selectMemberId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "DataSetListPlugin_39", "epm-eb-formplugin", new Object[0]));
            return;
        }
        DimManagerInfo dimInfo = this.getDimManagerInfo();
        IAction action = this.getAction(actionKey, dimInfo);
        if (action != null) {
            this.executeAction(action, false);
        }
    }

    /**
     * Runs MemberCustomPropertyAction for the selected member; getDimManagerInfo throws when none
     * is selected.
     */
    protected void customProperty(String actionKey) {
        DimManagerInfo dimInfo = this.getDimManagerInfo();
        IAction action = this.getAction(actionKey, dimInfo);
        if (action != null)
            this.executeAction(action, false);
    }

    /**
     * Every button needs a focused node with a type; the key is lowercased before the switch, so
     * only lowercase case labels can match, which MODELSWITCH is.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        String currentNodeId = getCurrentNodeId();
        if (currentNodeId == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一个左树节点。", "DataSetListPlugin_41", "epm-eb-formplugin", new Object[0]));
            return;
        }
        TreeNode currentNode = this.getSelectedNode(currentNodeId);
        Map<String, String> dataMap = (Map<String, String>) currentNode.getData();
        String type = dataMap.get(TREE_MAPKEY_TYPE);
        if (StringUtils.isEmpty(type)) {
            return;
        }
        switch (c.getKey().toLowerCase()) {
            // Catalogs can be added only under catalogs, and datasets only under a catalog that is
            // not the root.
            case "btnaddcatalog":// add catalog
                if (TREE_MAPKEY_DATA.equals(type)) {
                    this.getView().showTipNotification(ResManager.loadKDString("数据集下不可新增分类。", "DataSetListPlugin_42", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                showFormCatalog(currentNodeId, true);
                break;
            case "btnadd": // add data set
                if (TREE_MAPKEY_DATA.equals(type)) {
                    this.getView().showTipNotification(ResManager.loadKDString("无法新增子级数据集。", "DataSetListPlugin_43", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                if (StringUtils.isEmpty(currentNode.getParentid())) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择数据集分类。", "DataSetListPlugin_44", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                showFormDataset(currentNodeId, true);
                break;
            case "btnedit":
                if (TREE_MAPKEY_CATEGORY.equals(type))
                    showFormCatalog(currentNodeId, false);
                else if (TREE_MAPKEY_DATA.equals(type))
                    showFormDataset(currentNodeId, false);
                break;
            case "btndel": // delete
                // The node whose dataset_number is "default" cannot be deleted.
                if ("default".equals(dataMap.get("dataset_number"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("不允许删除系统默认的分类或数据集。", "DataSetListPlugin_71", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                if (TREE_MAPKEY_CATEGORY.equals(type)) {
                    this.getView().showConfirm(ResManager.loadKDString("是否删除该数据集分类，请确认。", "DataSetListPlugin_45", "epm-eb-formplugin", new Object[0]),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("delete_catalog", this));
                } else if (TREE_MAPKEY_DATA.equals(type)) {
                    // A dataset delete needs no reference from the quote check, budget templates
                    // or analysis schemes; confirmCallBack then checks accounts and target schemes
                    // again before deleting.
                    Long modelId = getModelId();
                    Long datasetId = Long.valueOf(currentNode.getId());
                    CheckQuote checkQuote = QuoteBuilder.build(modelId, 0L, datasetId, MemberTypeEnum.DATASET);
                    QuoteCheckResult check = MemberQuote.get().checkQuoteResult(checkQuote);
                    if (check.isHasQuote()) {
                        this.getView().showMessage(
                                ResManager.loadKDString("数据集已被引用，不允许删除。", "DataSetListPlugin_76", "epm-eb-formplugin", new Object[0]),
                                check.getMsg(), MessageTypes.Default);
                        return;
                    }
                    if(DatasetCheckUtil.checkQutoByTemplate(modelId, datasetId)) {
                        this.getView().showTipNotification(ResManager.loadKDString("预算模板已引用数据集，不允许删除维度。", "DataSetListPlugin_46", "epm-eb-formplugin", new Object[0]));
                        return;
                    }

                    if (ExecuteAnalyseUtil.getInstance().checkQuoteByExec(modelId,datasetId)){
                        this.getView().showTipNotification(ResManager.loadKDString("所选数据集已被预算分析方案引用，不允许删除。", "DataSetListPlugin_75", "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                    this.getView().showConfirm(ResManager.loadKDString("是否删除该数据集，请确认。", "DataSetListPlugin_47", "epm-eb-formplugin", new Object[0]),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("delete_dataset", this));
                }
        		break;
            case "imageup":
            case "imagedown":
                setTab(true);
                preAndNextSearch(c.getKey().toLowerCase());
                break;
            case MODELSWITCH:
				// The switch opens the model F7; beforeF7Select adds the model filter and the
				// "model" callback that updates the label and field.
				BasedataEdit clickModel = this.getView().getControl("model");
				clickModel.addBeforeF7SelectListener(this);
				clickModel.click();
                break;
            default:
                break;
        }

    }



    /**
     * Returns the catalog's depth as the number of dot-separated parts in its longname, or 0 when
     * the catalog is missing or has no longname.
     */
    private int getCatalogLevel(String nodeId) {
        DynamicObject catalog = QueryServiceHelper.queryOne("eb_datasetcatalog", "id,longname",
                new QFilter[] { new QFilter("id", "=", Long.parseLong(nodeId)) });
        if (catalog != null && !kd.bos.util.StringUtils.isEmpty(catalog.getString("longname"))) {
            String longname = catalog.getString("longname");
            String[] number = longname.split("\\.");
            return number.length;

        }
        return 0;

    }

    /**
     * True when the model has any account member assigned to the dataset.
     */
    private boolean existAccountInDataSet(String datasetId, String modelId) {
        QFilter modelQf = new QFilter("model", "=", Long.parseLong(modelId));
        QFilter qFilter = new QFilter("dataset", "=", Long.parseLong(datasetId));
        return QueryServiceHelper.exists("epm_accountmembertree", new QFilter[] { modelQf, qFilter });

    }

    /**
     * Steps through cached search hits: rowcount is the position in rowlist, up stops at 0 and
     * down at the last index, and the new position is cached before the member is shown. Example:
     * three hits at position 1 go to 0 on up, and up again gives the first-item tip.
     */
    private void preAndNextSearch(String key) {
        if ("imageup".equals(key)||"imagedown".equals(key)) {
            String rowcache = this.getPageCache().get(rowlist);
            if (rowcache == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请搜索相关内容", "DataSetListPlugin_48", "epm-eb-formplugin", new Object[0]));
                return;
            }
            Long dimensionID = getAndCacheDimId();
            Long defaultModelId = Long.valueOf(this.getPageCache().get("KEY_MODEL_ID"));
            String menberentityid = "epm_accountmembertree";
            List<Long> rowList = SerializationUtils.fromJsonString(rowcache, List.class);
            int rowCount = Integer.parseInt(this.getPageCache().get(this.rowcount));

            if("imageup".equals(key)){
                if(0==rowCount){
                    this.getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。", "DataSetListPlugin_49", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                --rowCount;
                this.getPageCache().put(this.rowcount, String.valueOf(rowCount));
                Long focusID = rowList.get(rowCount);
                dealEbMembSearch(defaultModelId, dimensionID, String.valueOf(focusID), menberentityid, false);
            }else {
                if(rowList.size()-1 == rowCount){
                    this.getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。", "DataSetListPlugin_50", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                rowCount++;
                this.getPageCache().put(this.rowcount, String.valueOf(rowCount));
                Long focusID = rowList.get(rowCount);
                dealEbMembSearch(defaultModelId, dimensionID, String.valueOf(focusID), menberentityid, false);
            }
        }
    }


    /**
     * Opens the dimension picker for the dataset, passing the numbers already in the grid
     * Base64-serialized as existdims; a dataset with no business model is refused. The choice
     * returns under addDimension.
     */
    private void addSelectDim(@NotNull String datasetId) {
        List<String> dims = this.getEntryEntiryDimsNumber();

        Long businessModelId = DatasetServiceHelper.getInstance().queryBizmodelByDatasetId(Long.parseLong(datasetId));
        if(IDUtils.isNull(businessModelId)) {
            this.getView().showTipNotification(ResManager.loadKDString("业务模型为空。", "DataSetListPlugin_51", "epm-eb-formplugin", new Object[0]));
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_dimselect");
        showParameter.setCustomParam("model", this.getPageCache().get("KEY_MODEL_ID"));
        showParameter.setCustomParam("existdims", SerializationUtils.serializeToBase64(dims));
        showParameter.setCustomParam("dataset", datasetId);
        showParameter.setCustomParam("bizId",String.valueOf(businessModelId));

        CloseCallBack closeCallBack = new CloseCallBack(this, ADD_DIM_CLOSECALLBACK);
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setShowTitle(true);

        this.getView().showForm(showParameter);

    }

    /**
     * Returns the focused tree node id, or null when none is focused.
     */
    private String getCurrentNodeId() {
        TreeView treeView = (TreeView) this.getControl(TREEVIEWAP);
        return treeView.getTreeState().getFocusNodeId();
    }

    /**
     * Deletes a catalog with all catalogs found by getNodeAllChildId, unless it is the root
     * (parent "0" or empty) or any of them holds a dataset, and then rebuilds the tree.
     */
    private void deleteCatalog(String nodeId) {
        TreeNode currentNode = getSelectedNode(nodeId);
        if (currentNode == null) {
            throw new KDBizException(ResManager.loadKDString("节点信息获取失败。", "DataSetListPlugin_52", "epm-eb-formplugin", new Object[0]));
        }
        String parentId = currentNode.getParentid();

        if ("0".equals(parentId) || "".equals(parentId)) {
            this.getView().showTipNotification(ResManager.loadKDString("根节点不可删除。", "DataSetListPlugin_53", "epm-eb-formplugin", new Object[0]));
            return;
        }

        List<Long> childNodeIds = getNodeAllChildId(nodeId);
        if (!childNodeIds.isEmpty()) {
            QFBuilder qb = new QFBuilder(new QFilter("catalog", "in", childNodeIds));
            if (QueryServiceHelper.exists("eb_dataset", qb.toArrays())) {
                this.getView().showTipNotification(ResManager.loadKDString("当前节点或下级子节点存在数据集，无法删除。", "DataSetListPlugin_54", "epm-eb-formplugin", new Object[0]));
                return;
            }
            qb = new QFBuilder(new QFilter("id", "in", childNodeIds));
            DeleteServiceHelper.delete("eb_datasetcatalog", qb.toArrays());
            this.initTree(null, this.getModelId(), true);
        }


    }

    /**
     * CubeUtils removes the dataset's cube data when its check allows, an OLAP-backed model also
     * drops the dataset's cube, then the dataset row is deleted, logged and the tree rebuilt.
     */
    private void deleteDataSet(String nodeId) {
        if (nodeId == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一个节点。", "DataSetListPlugin_55", "epm-eb-formplugin", new Object[0]));
            return;
        }
        TreeNode currentNode = getSelectedNode(nodeId);
        if (currentNode == null) {
            throw new KDBizException(ResManager.loadKDString("节点信息获取失败。", "DataSetListPlugin_52", "epm-eb-formplugin", new Object[0]));
        }
        Long modelId = getModelId();
        Long datasetId = Long.valueOf(currentNode.getId());
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        if (model == null) {
            throw new KDBizException(ResManager.loadKDString("请选择体系。", "DataSetListPlugin_56", "epm-eb-formplugin", new Object[0]));
        }
        CubeUtils utils = CubeUtils.get();
        if (utils.checkDeleteDataSet(modelId, datasetId)) {
            utils.deleteDataSet(modelId, datasetId);
        }

        //删除数据集关联的cube
        if (ShrekOlapServiceHelper.needDMLOlap(model)) {
            Map<Object, DynamicObject> datasetMap = BusinessDataServiceHelper.loadFromCache("eb_dataset",
                    "id, number", new QFilter("id", "=", datasetId).toArray());
            Model cubeModel = Model.of(model);
            List<Dataset> datasets = Dataset.of(datasetMap);
            try {
                for (Dataset dataset : datasets) {
                    if (ShrekOlapServiceHelper.existCube(cubeModel, dataset)) {
                        ShrekOlapServiceHelper.dropCube(cubeModel, Collections.singletonList(dataset));
                    }
                }
            } catch (Exception ex) {
                // A failure while dropping the cube is shown but does not stop the dataset row
                // from being deleted.
                this.getView().showErrorNotification(ex.getMessage());
            }
        }

        QFBuilder qb = new QFBuilder(new QFilter("id", "=", datasetId));
        DeleteServiceHelper.delete("eb_dataset", qb.toArrays());
        writeLog("delete", new MultiLangEnumBridge("删除", "DataSetListPlugin_8", "epm-eb-formplugin"),
                new MultiLangEnumBridge("数据集删除成功。", "DataSetListPlugin_57", "epm-eb-formplugin"));
        this.initTree(null, getModelId(), true);
    }

    /**
     * Returns the node id first, followed by every catalog of the model whose longname contains
     * the id as text.
     */
    public List<Long> getNodeAllChildId(String nodeId) {
        List<Long> ids = new ArrayList<>(16);
        ids.add(Long.parseLong(nodeId));
        QFBuilder qb = new QFBuilder(new QFilter("model", "=", getModelId()));
        // The pattern has % on both sides, so the id may appear anywhere in longname.
        qb.add("longname", "like", "%" + nodeId + "%");
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "eb_datasetcatalog","id", qb.toArrays(), null);
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            ids.add(row.getLong("id"));
        }
        dataSet.close();

        return ids;
    }

    /**
     * New catalogs get the node as parent; editing the root, cached under HEADNODEID, is refused.
     */
    private void showFormCatalog(String nodeId, boolean isAddNew) {
        Map<String, Object> params = new HashMap<>();
        params.put("model", this.getPageCache().get("KEY_MODEL_ID"));
        CloseCallBack closeCallBack = new CloseCallBack(this, ADD_CATALOG_CLOSECALLBACK);
        if (isAddNew) {
            long id = Long.parseLong(nodeId);
            params.put("parent", id);
            showForm("eb_datasetcatalog", params, closeCallBack, 0L);
        } else {
            if (nodeId.equals(getPageCache().get(HEADNODEID))) {
                this.getView().showTipNotification(ResManager.loadKDString("根节点不可修改。", "DataSetListPlugin_58", "epm-eb-formplugin", new Object[0]));
            } else {
                long id = Long.parseLong(nodeId);
                showForm("eb_datasetcatalog", params, closeCallBack, id);
            }
        }
    }

    /**
     * A new dataset gets the node as its catalog, while an edit opens the node's own dataset.
     */
    private void showFormDataset(String nodeId, boolean isAddNew) {
        if (nodeId == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一个数据集分类。", "DataSetListPlugin_59", "epm-eb-formplugin", new Object[0]));
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("model", this.getPageCache().get("KEY_MODEL_ID"));
        CloseCallBack closeCallBack = new CloseCallBack(this, ADD_DATASET_CLOSECALLBACK);
        if (isAddNew) {
            params.put("catalog", nodeId);
            showForm("eb_dataset", params, closeCallBack, 0L);
        } else {
            long id = Long.parseLong(nodeId);
            showForm("eb_dataset", params, closeCallBack, id);
        }

    }

    /**
     * Opens a modal form, in edit mode for a non-zero id and as a new record for 0.
     */
    private void showForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, long id) {
        BaseShowParameter param = new BaseShowParameter();
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId(formId);
        if (id != 0) {
            param.setPkId(id);
            param.setStatus(OperationStatus.EDIT);
        }
        if (params.size() > 0) {
            param.setCustomParams(params);
        }
        if (closeCallBack != null) {
            param.setCloseCallBack(closeCallBack);
        }

        this.getView().showForm(param);
    }

    /**
     * Gives a new dataset the preset dimensions other than Account. If it already has any of them,
     * only the account data is synced to OLAP; otherwise each preset dimension the model has is
     * appended and saved, and an OLAP-backed model gets a cube.
     */
    private void setDefaultDim(Long modelId, String returnData) {
        long datasetId = Long.parseLong(returnData);
        QFilter dataQf = new QFilter("id", "=", datasetId);
        QFilter existdimQf = new QFilter("entryentity.datasetdim.number", "in", DataSetPresetDimEnum.getNumberExcludeAccount());
        boolean isExist = QueryServiceHelper.exists("eb_dataset", new QFilter[] { dataQf, existdimQf });
        if (isExist) {
            syncOlapData(datasetId);
            return;
        }
        String entity = "epm_dimension";
        String selects = "id,number,name,dseq";
        QFilter modelQf = new QFilter("model", "=", modelId);
        QFilter dimQf = new QFilter("number", "in", DataSetPresetDimEnum.getNumberExcludeAccount());
        DynamicObjectCollection dims = QueryServiceHelper.query(entity, selects, new QFilter[] { modelQf, dimQf });
        DynamicObject dataset = BusinessDataServiceHelper.loadSingle(datasetId, "eb_dataset");
        DynamicObjectCollection dcs = dataset.getDynamicObjectCollection(ENTRYENTITY);
        for (DynamicObject dim : dims) {
            DynamicObject d = new DynamicObject(dcs.getDynamicObjectType());
            d.set("datasetdim", dim.getLong("id"));
            dcs.add(d);
        }
        dataset.set(ENTRYENTITY, dcs);
        SaveServiceHelper.save(new DynamicObject[] { dataset });
        //启用OLAP时为数据集创建cube
        DynamicObject modelObj = (DynamicObject) dataset.getDynamicObject("model");
        if (ShrekOlapServiceHelper.needDMLOlap(modelObj)) {
            // The dataset is loaded again after saving so the cube is built from the stored
            // dimension rows.
            dataset = BusinessDataServiceHelper.loadSingle(datasetId, "eb_dataset");
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            ShrekOlapServiceHelper.createCube(Model.of(modelObj), Dataset.of(dataset), modelCache, ShrekConfigServiceHelper.getBgMDConfig());
        }
    }

    /**
     * Pushes the Account dimension of the dataset to OLAP when the model needs it.
     */
    private void syncOlapData(Long datasetId) {
        Long modelId = getModelId();
        DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "epm_model");
        String dimNumber = SysDimensionEnum.Account.getNumber();
        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(dimNumber)) {
            if (ShrekOlapServiceHelper.needDMLOlap(model)) {
                DynamicObject dataset = BusinessDataServiceHelper.loadSingle(datasetId, "eb_dataset");
                //同步成员数据
                ShrekOlapServiceHelper.updateDimension(Model.of(model), Collections.singletonList(Dataset.of(dataset)), dimNumber, null,
                		ShrekConfigServiceHelper.getBgMDConfig());
            }
        }
    }

    /**
     * Applies the result of each dialog by its action id; a null result for the catalog, dataset
     * and dimension dialogs changes nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        final String key = closedCallBackEvent.getActionId();
        final Object backData = closedCallBackEvent.getReturnData();
        List<String> dimList = DataSetPresetDimEnum.getNumberExcludeAccount();

        IDataModel iDataModel = this.getModel();
        Long dimensionId = this.getAndCacheDimId();

        switch (key) {
            case ADD_CATALOG_CLOSECALLBACK:
                if (backData != null) {
                    String newID;
                    // The catalog form may return a list of ids or a single id; the first or only
                    // one is passed to the tree rebuild.
                    if (backData instanceof List && !((List<?>) backData).isEmpty()) {
                        newID = IDUtils.toString(((List<?>) backData).get(0));
                    } else {
                        newID = String.valueOf(backData);
                    }
                    initTree(newID, getModelId(), Boolean.TRUE);
                }
                break;
            case ADD_DATASET_CLOSECALLBACK:
                if (backData != null) {
                    String newID = String.valueOf(backData);
                    // The new dataset gets its preset dimensions before the tree is rebuilt and
                    // the node clicked, so the dimension grid shows them.
                    setDefaultDim(this.getModelId(), newID);
                    initTree(newID, getModelId(), Boolean.TRUE);
                    treeViewMapTreeNodeClick(newID);
                }
                break;
            case ADD_DIM_CLOSECALLBACK: // addDimension
                if (backData != null) {
                    // The map's first key holds the chosen dimensions as id to number, and its
                    // value the account rows used by dealAccountRelate.
                    Map<Map<Long, String>, DynamicObjectCollection> dMap = (Map<Map<Long, String>, DynamicObjectCollection>) backData;
                    List<Long> curDims = this.getEntryEntiryDims();
                    Map<Long, String> dims = dMap.keySet().iterator().next();
                    // An empty grid is rebuilt with one row per new dimension; otherwise rows are
                    // inserted after the existing ones, starting at the current row count.
                    if (curDims.size() == 0) {
                        iDataModel.deleteEntryData(ENTRYENTITY);
                        iDataModel.batchCreateNewEntryRow(ENTRYENTITY, dims.size());
                        int index = 0;
                        for (Map.Entry<Long, String> entry : dims.entrySet()) {
                            iDataModel.setValue("dimnumber", entry.getValue(), index);
                            iDataModel.setValue("dimname", entry.getKey(), index);
                            if (dimList.contains(entry.getValue())) {
                                iDataModel.setValue("issysset", "1", index);
                            } else {
                                iDataModel.setValue("issysset", "0", index);
                            }
                            ++index;
                        }
                    } else {
                        int index = curDims.size();
                        iDataModel.beginInit();
                        for (Map.Entry<Long, String> entry : dims.entrySet()) {
                            iDataModel.insertEntryRow(ENTRYENTITY, index);
                            iDataModel.setValue("dimnumber", entry.getValue(), index);
                            iDataModel.setValue("dimname", entry.getKey(), index);
                            if (dimList.contains(entry.getValue())) {
                                iDataModel.setValue("issysset", "1", index);
                            } else {
                                iDataModel.setValue("issysset", "0", index);
                            }
                            ++index;
                        }
                        iDataModel.endInit();
                    }

                    this.getView().updateView(ENTRYENTITY);
                    // The grid is saved to the dataset before account relations are written; any
                    // failure is rethrown as a business error with its message.
                    try {
                        this.saveDims();
                        dealAccountRelate(dMap);
                    } catch (Exception e) {
                        throw new KDBizException(e.getMessage());
                    }
                }

                break;
            case ADD_DIM_CLOSECALLBACK_NO_DEAL:
                addDimCloseCallBack(backData, dimList);
                break;

            case BTN_ADD_MEMBER:
            case "sysimport":
            case "importPage":
                // After adding a sub member or importing, the Account dimension is checked before
                // the grid reloads.
                CubeUtils.get().checkDimension(getModelId(), dimensionId);
                this.refreshMembers();
                break;
            case "hyperLinkClose":
                this.refreshMembers();
                break;
            // With no break, a model choice continues into the disable and enable cases and runs
            // refreshMembers and refreshList, and disable and enable continue into refreshList as
            // well.
            case "model":
            	if (backData == null) 
            		return;
            	ListSelectedRowCollection seleModel =  (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
				String modelName = seleModel.get(0).getName();
				Object model = seleModel.get(0).getPrimaryKeyValue();
				((Label) this.getControl(MODELLABEL)).setText(modelName);
				this.getModel().setValue("model", model);
            case BTN_DISABLE :
            case BTN_ENABLE :
                this.refreshMembers();
            case "batchUpdate":
                this.refreshList();
                break;
        }
    }


    /**
     * Handles the picker variant that returns a Base64 map of id to number: rows are added as in
     * the addDimension case, then the dataset is saved, apply templates, dimension groups and old
     * rules are updated, and rule and add-dimension events are posted. The operation log is
     * written in the finally block, so it is written even when a step fails.
     */
    private void addDimCloseCallBack(Object backData, List<String> dimList) {
        if (backData != null) {
            Map<Long, String> dims = (Map<Long, String>) SerializationUtils.deSerializeFromBase64((String) backData);
            List<Long> curDims = this.getEntryEntiryDims();
            IDataModel iDataModel = this.getModel();
            if (curDims.size() == 0) {
                iDataModel.deleteEntryData(ENTRYENTITY);
                iDataModel.batchCreateNewEntryRow(ENTRYENTITY, dims.size());
                int index = 0;
                for (Map.Entry<Long, String> dim : dims.entrySet()) {
                    iDataModel.setValue("dimnumber", dim.getValue(), index);
                    iDataModel.setValue("dimname", dim.getKey(), index);
                    if (dimList.contains(dim.getValue())) {
                        iDataModel.setValue("issysset", "1", index);
                    } else {
                        iDataModel.setValue("issysset", "0", index);
                    }
                    ++index;
                }
            } else {
                int index = curDims.size();
                iDataModel.beginInit();
                for (Map.Entry<Long, String> dim : dims.entrySet()) {
                    int i = this.getModel().insertEntryRow(ENTRYENTITY, index);
                    iDataModel.setValue("dimnumber", dim.getValue(), i);
                    iDataModel.setValue("dimname", dim.getKey(), i);
                    if (dimList.contains(dim.getValue())) {
                        iDataModel.setValue("issysset", "1", index);
                    } else {
                        iDataModel.setValue("issysset", "0", index);
                    }
                    ++index;
                }
                iDataModel.endInit();
            }

            this.getView().updateView(ENTRYENTITY);
            Long modelId = getModelId();
            Long datasetId = IDUtils.toLong(getCurrentNodeId());
            try {
                this.saveDims();
                updateApplyTempAfterAddDim(dims);
                //更新数据集对应的维度组
                AnalyseReportUtil.getInstance().updateDimGroups(modelId,datasetId);
                //更新业务规则
                DispatchServiceHelper.invokeBizService("epm", "eb", "UpdateOldRuleService", "autoUpdateOldRule",
                        new Object[] {modelId, false});
                RuleEvent ruleEvent = new RuleEvent();
                ruleEvent.setRuleEventTypeEnum(RuleEventTypeEnum.ADD_DIMENSION);
                ruleEvent.setModelIdLong(modelId);
                RuleEventBusUtils.post(ruleEvent);

                DataSetAddDimEvent addDimEvent = new DataSetAddDimEvent();
                addDimEvent.setDataSetId(datasetId);
                addDimEvent.setModelId(modelId);
                addDimEvent.setDims(dims);
                EventBusUtil.asyncPost(addDimEvent);
            } catch (Exception e) {
                throw new KDBizException(e.getMessage());
            } finally {
                //增加维度时，记录操作日志
                MultiLangEnumBridge opName = new MultiLangEnumBridge("数据集增加维度", "DataSetListPlugin_78", "epm-eb-formplugin");
                MultiLangEnumBridge opDescription = new MultiLangEnumBridge("数据集增加维度：%1$s。", "DataSetListPlugin_79", "epm-eb-formplugin");
                writeLog(null, "addnew", opName, opDescription, new String[]{kd.epm.eb.common.utils.StringUtils.join(dims.values(), ',')});
            }
        }
    }



    /**
     * Loads the dataset's account members with their relation fields.
     */
    private DynamicObjectCollection loadAccountInDataSet(String datasetId) {
        String selectMemberFields = "id,number,name,dataset,isrelated,relatedaccount";
        QFilter qFilter = new QFilter("dataset", "=", Long.parseLong(datasetId));
        QFilter modelQf = new QFilter("model", "=", getModelId());
        return QueryServiceHelper.query("epm_accountmembertree", selectMemberFields, new QFilter[]{modelQf, qFilter});
    }

    /**
     * Returns primary keys of the dataset's account members; dealAccountRelate only tests whether
     * any exist.
     */
    private List<Object> loadAccountIds(String datasetId) {
        QFilter qFilter = new QFilter("dataset", "=", Long.parseLong(datasetId));
        QFilter modelQf = new QFilter("model", "=", getModelId());
        return QueryServiceHelper.queryPrimaryKeys("epm_accountmembertree", new QFilter[]{modelQf, qFilter}, null, 10);
    }

    /**
     * Writes relation rows for the new dimensions into the accounts listed in the picker result;
     * it does nothing when the dataset has no accounts.
     */
    private void dealAccountRelate(Map<Map<Long, String>, DynamicObjectCollection> dMap) {
        String dataSetId = getCurrentNodeId();
        List<Object> dynamicObjects = loadAccountIds(dataSetId);
        if (dynamicObjects == null || dynamicObjects.size() == 0) {
            return;
        }

        // The loop keeps the last entry, so with several map entries only that one is used; a
        // missing key or value raises a data error.
        Map<Long, String> newDims = null;
        DynamicObjectCollection entryentiry = null;
        for (Map.Entry<Map<Long, String>, DynamicObjectCollection> entry : dMap.entrySet()) {
            newDims = entry.getKey();
            entryentiry = entry.getValue();
        }

        if (newDims == null || entryentiry == null) {
            throw new KDBizException(ResManager.loadKDString("数据异常", "DataSetListPlugin_60",
                    "epm-eb-formplugin", new Object[0]));
        }

        Map<Long, DynamicObject> newDimMap = new HashMap<>();

        DynamicObjectCollection dimensions = DimensionServiceHelper.queryDimensionByIds(getModelId(), newDims.keySet().toArray(new Long[0]),
                "id,name,number,shortnumber,issysdimension,fieldmapped");
        // 查询所有新增的维度
        for (DynamicObject dimension : dimensions) {
            newDimMap.put(dimension.getLong("id"), dimension);
        }

        dealadd(newDimMap, entryentiry);

    }

    /**
     * @param dims 新增的维度，按是否系统维度及fieldmapped从关联行中取成员
     * @param rowData
     */
    private void dealadd(Map<Long, DynamicObject> dims, DynamicObjectCollection rowData) {
        // For each account in rowData, appends one entryentity3 row per new dimension, taking the
        // member from the row field named by the dimension's lowercase number for system
        // dimensions, or by fieldmapped otherwise. Example: a system dimension numbered Entity is
        // read from field "entity". An account with no matching row raises an error, and all
        // accounts are saved at the end.
        if (rowData.size() == 0 || dims.size() == 0) {
            return;
        }
        Map<Long, DynamicObject> maps = new HashMap<>();
        for (DynamicObject row : rowData) {
            DynamicObject account = row.getDynamicObject("account");
            maps.put(account.getLong("id"), row);
        }
        DynamicObject[] others = queryAccountById(maps.keySet().toArray(new Long[]{}));
        for (DynamicObject other : others) {
            DynamicObject row = maps.get(other.getLong("id"));
            if (row == null) {
                throw new KDBizException(ResManager.loadKDString("处理科目关联失败。", "DataSetListPlugin_61", "epm-eb-formplugin", new Object[0]));
            }
            DynamicObjectCollection dynamicObjects = other.getDynamicObjectCollection("entryentity3");
            for (Map.Entry<Long, DynamicObject> entry : dims.entrySet()) {
                DynamicObject member = entry.getValue();
                DynamicObject dim = entry.getValue();

                DynamicObject dynamicObject = dynamicObjects.addNew();
                String dimNumber = dim.getString("number");
                if (member.getBoolean("issysdimension")) {
                    member = row.getDynamicObject(dimNumber.toLowerCase());
                } else {
                    member = row.getDynamicObject(member.getString("fieldmapped"));
                }
                if (member == null) {
                    continue;
                }
                dynamicObject.set("dimid", dim.getString("id"));
                dynamicObject.set("dimnumber", dimNumber);
                dynamicObject.set("memberid", member.getString("id"));
                dynamicObject.set("membernumber", member.getString("number"));
                dynamicObject.set("source", "1");
            }
        }
        SaveServiceHelper.save(others);
    }

    /**
     * Loads full account member objects for the ids, using the type of a new epm_accountmembertree
     * object.
     */
    private DynamicObject[] queryAccountById(Long[] ids) {
        return BusinessDataServiceHelper.load(ids, BusinessDataServiceHelper.newDynamicObject("epm_accountmembertree").getDynamicObjectType());
    }

    /**
     * Rebuilds the left tree through DataSetTreeCommon, which gets the page-cache keys and the
     * tree control name; newId, or null, is passed on with the model.
     */
    private void initTree(String newId, Long modelId, Boolean isDataCube) {
        DataSetTreeCommon dataSetobj = new DataSetTreeCommon();
        dataSetobj.setCache_focusnodeid(FOCUSNODEID);
        dataSetobj.setCache_headnodeid(HEADNODEID);
        dataSetobj.setTreeViewctrlName(TREEVIEWAP);
        dataSetobj.initTree(newId, modelId, isDataCube, this);
    }

    /**
     * Hook called with the grid row of a search hit already in the grid; this class does nothing
     * with it.
     */
    protected void cacheSearchedRow(int searchedRow) {

    }

    /**
     * Reloads the account grid while keeping the view: the focused row and expanded node ids are
     * read first, keepTree is "true" during the reload, and each expanded node found again has its
     * children loaded before the rows are expanded in ascending order and the old row reselected.
     */
    public void refreshMembers() {
        clearCache();
        TreeEntryGrid treeEntry = getControl(TREEENTRYENTITY);
        int focusRowIndex = getModel().getEntryCurrentRowIndex(TREEENTRYENTITY);
        getPageCache().put("keepTree", "true");
        List<String> expandIds = treeEntry.getExpandNodes();
        if (expandIds == null) {
            expandIds = new ArrayList<>();
        }

        refreshList();

        Set<Integer> rowIndexs = new LinkedHashSet<>();

        DynamicObjectCollection objs = null;
        // Each pass takes the first row whose id is expanded and not yet handled; loading children
        // inserts rows, so objs is reset and the rows are read again on the next pass.
        for (int i = 0; i < expandIds.size(); i++) {

            int row = -1;
            if (objs == null) {
                objs = getModel().getEntryEntity(TREEENTRYENTITY);
            }
            for (int j = 0; j < objs.size(); j++) {
                if (expandIds.contains(((DynamicObject) objs.get(j)).getString("id"))) {
                    row = j;
                    if (!rowIndexs.contains(row)) {
                        rowIndexs.add(row);
                        break;
                    } else {
                        row = -1;
                    }
                }
            }

            if (row >= 0) {
                Map<String, Object> map = new HashMap<>();
                map.put("rowkey", row);
                map.put("id", objs.get(row).get("id"));
                treeEntry.loadChildrenData(map);
                objs = null;
            }

        }

        // Row indexes are sorted so expansion runs from the top of the grid down.
        treeEntry.expandOne(rowIndexs.stream().mapToInt(Integer::intValue).sorted().toArray());
        treeEntry.selectRows(focusRowIndex);
        getPageCache().put("keepTree", "false");
    }

    /**
     * Clears the account grid and reloads it for a focused dataset node, leaving it empty for a
     * catalog; nothing happens when no node is focused or the node has no type.
     */
    @SuppressWarnings("unchecked")
    public void refreshList() {
        TreeView tree = this.getView().getControl(TREEVIEWAP);
        TreeEntryGrid treeEntry = this.getControl(TREEENTRYENTITY);
        String nodeId = tree.getTreeState().getFocusNodeId();

        if (nodeId == null)
            return;
        TreeNode treeNode = getSelectedNode(nodeId);
        Map<String, String> dataMap = (Map<String, String>) treeNode.getData();
        String type = dataMap.get(TREE_MAPKEY_TYPE);
        if (StringUtils.isEmpty(type))
            return;
        this.getModel().deleteEntryData("treeentryentity");
        if (TREE_MAPKEY_DATA.equals(type)) {
            refreshAccountEntry(treeEntry, nodeId);
        }
        clearCache();
    }

    /**
     * Dimension ids of the grid rows, in row order; saveDims stores exactly this list.
     */
    private List<Long> getEntryEntiryDims() {
        DynamicObjectCollection entitys = this.getModel().getEntryEntity("entryentity");
        List<Long> dims = new ArrayList<>();
        for (DynamicObject entity : entitys) {
            dims.add(entity.getLong("dimname.id"));
        }
        return dims;
    }

    /**
     * Dimension numbers of the grid rows, in row order; addSelectDim sends them to the picker.
     */
    private List<String> getEntryEntiryDimsNumber() {
        DynamicObjectCollection entitys = this.getModel().getEntryEntity(ENTRYENTITY);
        List<String> dims = new ArrayList<>();
        for (DynamicObject entity : entitys) {
            dims.add(entity.getString("dimname.number"));
        }
        return dims;
    }

    /**
     * Replaces the dataset's stored dimension rows with the grid's dimensions, saves it, and runs
     * the dataset check and a dimension check that includes Account. With an OLAP-backed model, a
     * larger count adds the new dimensions to the cube and a smaller one drops the removed ones.
     * Example: stored {A, B, C} and grid {A, B} leave {C} to drop.
     */
    private void saveDims() {
        String dataSetId = this.getCurrentNodeId();
        List<Long> newDimIds = getEntryEntiryDims();

        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(Long.parseLong(dataSetId), "eb_dataset");

        DynamicObjectCollection dynamicObjects = dynamicObject.getDynamicObjectCollection("entryentity");
        Set<Long> oldDimIds = dynamicObjects.stream().map(p -> p.getLong("datasetdim.id")).collect(Collectors.toSet());
        dynamicObjects.clear();

        DynamicObjectType dynamicObjectType = dynamicObjects.getDynamicObjectType();
        for (Long dim : newDimIds) {
            DynamicObject d = new DynamicObject(dynamicObjectType);
            d.set("datasetdim", dim);
            dynamicObjects.add(d);
        }
        dynamicObject.set("entryentity", dynamicObjects);
        SaveServiceHelper.save(new DynamicObject[] { dynamicObject });
        //校验数据集及维度
        Long modelId = getModelId();
        CubeUtils.get().checkDataset(modelId,Long.valueOf(dataSetId));        
        Long accountId = getAndCacheDimId();
        List<Long> dimsList = new ArrayList<Long>();
        dimsList.addAll(newDimIds);
        dimsList.add(accountId);
        CubeUtils.get().checkDimension(modelId,dimsList.toArray(new Long[0]));
        //数据集创建olap 维度
        DynamicObject model = dynamicObject.getDynamicObject("model");
        //只有维度数量变化，才需要更新维度cube
        if (ShrekOlapServiceHelper.needDMLOlap(model)) {
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            Dataset dataset = new Dataset(Long.parseLong(dataSetId), dynamicObject.getString("number"));
            dataset.addViewIds(BusinessModelServiceHelper.getViewIds(Long.valueOf(dynamicObject.getLong("businessmodel.id"))));
            // newDimIds.removeAll leaves only the added ids; the other branch removes the kept ids
            // from oldDimIds to leave the dropped ones.
            if (newDimIds.size() > oldDimIds.size()) {
                newDimIds.removeAll(oldDimIds);
                for (Long dim : newDimIds) {
                    dataset.addDimension(modelCacheHelper.getDimension(dim));
                }
                ShrekOlapServiceHelper.addCubeDimension(Model.of(model), dataset, newDimIds, modelCacheHelper, ShrekConfigServiceHelper.getBgMDConfig());
            } else if (oldDimIds.size() > newDimIds.size()) {
                newDimIds.forEach(oldDimIds::remove);
                for (Long dim : oldDimIds) {
                    dataset.addDimension(modelCacheHelper.getDimension(dim));
                }
                ShrekOlapServiceHelper.dropCubeDimensions(Model.of(dynamicObject.getDynamicObject("model")), dataset);
            }
        }
    }

    /**
     * Hook with no behaviour in this class.
     */
    protected void setUserSelectIds() {

    }

    /**
     * For the model F7, the list is limited by the field's own filters plus the model filter for
     * this view, and the choice returns to closedCallBack under "model".
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = beforeF7SelectEvent.getProperty().getName();
        if ("model".equals(key)) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qFilterList = ((BasedataEdit) this.getControl("model")).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<QFilter>();
            }
            qFilterList.addAll(ModelUtil.getModelFilter(getView()));
            showParameter.setListFilterParameter(
                    new ListFilterParameter(qFilterList, null));
            showParameter.setCloseCallBack(new CloseCallBack(this, "model"));
            NewF7Utils.dealSelectRows(showParameter, beforeF7SelectEvent);

        }
    }

    /**
     * Returns the left tree kept Base64-serialized under "treelist" in the page cache; each call
     * deserializes it again, and a missing entry raises an error.
     */
    public TreeNode getCacheLefTreeRoot() {
        String rootStr = this.getPageCache().get("treelist");
        if (rootStr == null) {
            throw new KDBizException(ResManager.loadKDString("左树缓存获取失败。", "DataSetListPlugin_62", "epm-eb-formplugin", new Object[0]));
        }
        TreeNode root = (TreeNode) SerializationUtils.deSerializeFromBase64(rootStr);
        return root;
    }

    /**
     * Finds a node in the cached tree by id; a null id gives null without reading the cache.
     */
    private TreeNode getSelectedNode(String nodeId) {
        if (nodeId == null) {
            return null;
        }
        TreeNode root = this.getCacheLefTreeRoot();
        TreeNode selectedNode = root.getTreeNode(nodeId);
        return selectedNode;
    }

    /**
     * Prefers the model selected in the F7 field and falls back to the superclass's model when
     * none is selected.
     */
    @Override
    public Long getModelId() {
        Long f7SelectId = UserSelectUtil.getF7SelectId(getView(), "model");
        if (f7SelectId == null)
            return super.getModelId();
        return f7SelectId;
    }

    /**
     * A hyperlink on an account number opens that member, and one on a dimension number opens
     * dimension management for it.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent arg0) {
        super.hyperLinkClick(arg0);
        String key = arg0.getFieldName();
        if ("number".equals(key)) {
            DynamicObjectCollection dyc = this.getModel().getEntryEntity(TREEENTRYENTITY);
            DynamicObject dy = dyc.get(arg0.getRowIndex());
            String selectMemberId = dy.getString("id");
            onhyperLinkClick(selectMemberId);
        }
        if ("dimnumber".equals(key)) {
            DynamicObjectCollection dyc = this.getModel().getEntryEntity(ENTRYENTITY);
            DynamicObject dy = dyc.get(arg0.getRowIndex());
            String dimnumber = dy.getString("dimnumber");
            openDimensionDisplayList(dimnumber);

        }
    }

    /**
     * Opens dimension management in a tab, with the dimension id looked up by number in the
     * current model.
     */
    private void openDimensionDisplayList(String dimNumber) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("epm_dimensionmanager");
        showParameter.setCaption(ResManager.loadKDString("维度管理", "DataSetListPlugin_63", "epm-eb-formplugin", new Object[0]));
        showParameter.setCustomParam("model", this.getPageCache().get("KEY_MODEL_ID"));
        showParameter.setCustomParam("datasetDimId", getDimensionId(dimNumber));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    /**
     * A level 1 member opens the Account dimension in a modal edit form, and any other level opens
     * the member form in a tab through showAccountPage. When storagetype is "3" both forms get the
     * isstorage parameter. A missing member gives level 0, reaches the else branch and stops
     * there.
     */
    protected void onhyperLinkClick(String selectMemberId) {
        Long dimensionID = getAndCacheDimId();
        String selectFields = "membermodel,name";
        QFilter filter = new QFilter("id", "=", dimensionID);
        QFilter[] filters = { filter };
        DynamicObject dimension = QueryServiceHelper.queryOne("epm_dimension", selectFields, filters);
        if (dimension != null) {

            DynamicObject member = QueryServiceHelper.queryOne(dimension.getString("membermodel"),
                    "level,storagetype,membersource,number", new QFilter[] { new QFilter("id", "=", Long.parseLong(selectMemberId)) });
            int level = 0;
            String fStoragetype = "";
            if (member != null) {
                level = member.getInt("level");
                fStoragetype = member.getString("storagetype");
            }
            if (1 == level) {
                Map<String, Object> openParameter = new HashMap<>();
                openParameter.put("formId", "epm_dimension");
                openParameter.put("pkId", String.valueOf(dimensionID));
                FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);
                showParameter.setStatus(OperationStatus.EDIT);
                if ("3".equals(fStoragetype)) {
                    showParameter.setCustomParam("isstorage", ResManager.loadKDString("共享", "DataSetListPlugin_64", "epm-eb-formplugin", new Object[0]));
                }

                String dimensionName = ResManager.loadKDString("科目", "DataSetListPlugin_14", "epm-eb-formplugin", new Object[0]);
                showParameter.setCustomParam("dimensionName", dimensionName);
                showParameter.setCustomParam("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
                showParameter.setCustomParam("model", getPageCache().get("KEY_MODEL_ID"));
                showParameter.setCustomParam("dimensionId", dimensionID);
                showParameter.setCustomParam("dimensionNumber", "Account");
                showParameter.setCaption(ResManager.loadKDString("维度—编辑", "DataSetListPlugin_65", "epm-eb-formplugin", new Object[0]));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                CloseCallBack closeCallBack = new CloseCallBack(this, "hyperLinkClose");
                showParameter.setCloseCallBack(closeCallBack);

                this.getView().showForm(showParameter);

            } else {
                IFormView thisView = this.getView();
                if(member == null )return;
                String markId = member.getString("number");
                // The tab id joins the member number, this page id and the app number, so opening
                // the same member again targets the same tab id.
                String menuPageID = markId + thisView.getPageId() + ModelUtil.queryApp(getView()).getAppnum();
                Long modelId = Long.valueOf(getPageCache().get("KEY_MODEL_ID"));

                String membersource = member.getString("membersource");
                showAccountPage(modelId, dimension, dimensionID, selectMemberId, fStoragetype, membersource, menuPageID);
            }
        }
    }

    /**
     * Builds the member form from the dimension's membermodel in a sub tab; its close callback
     * hyperLinkClose refreshes the members.
     */
    private void showAccountPage(Long modelId, DynamicObject dimension, Long dimensionId, String selectMemberId, String fStoragetype, String membersource, String menuPageID) {
        Map<String, Object> openParameter = new HashMap<>();
        String formId = dimension.getString("membermodel");
        openParameter.put("formId", formId);
        openParameter.put("pkId", selectMemberId);
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);
        showParameter.setPageId(menuPageID);
        showParameter.setParentPageId(this.getView().getParentView().getPageId());
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.getOpenStyle().setTargetKey("_submaintab_");
        showParameter.setStatus(OperationStatus.EDIT);
        if ("3".equals(fStoragetype)) {
            showParameter.setCustomParam("isstorage", ResManager.loadKDString("共享", "DataSetListPlugin_64", "epm-eb-formplugin", new Object[0]));
        }
        String dimensionName = ResManager.loadKDString("科目", "DataSetListPlugin_14", "epm-eb-formplugin", new Object[0]);
        showParameter.setCustomParam("dimensionName", dimensionName);
        showParameter.setCustomParam("model", modelId);
        showParameter.setCustomParam("dimensionId", dimensionId);
        showParameter.setCustomParam("dimensionNumber", "Account");
        showParameter.setCustomParam("id", selectMemberId);
        showParameter.setCustomParam("membersource", membersource);
        showParameter.setCustomParam("pageid", this.getView().getPageId());
        showParameter.setCustomParam("parentpageid", this.getView().getPageId());
        showParameter.setCustomParam("isSysDim", "1");
        showParameter.setCaption(ResManager.loadKDString("科目成员", "DataSetListPlugin_66", "epm-eb-formplugin", new Object[0]));
        CloseCallBack closeCallBack = new CloseCallBack(this, "hyperLinkClose");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * Finds account members of the focused dataset matching the text: SearchHelper returns the
     * hits as grid row to member id and fills rowTreeMapAll with every row. The hit ids go to
     * rowlist with rowcount 0, and dealEbMembSearch brings the chosen hit into the grid.
     */
    protected void Search(String text, int selectRow, Object selectPk) {
        setTab(true);
        // beginInit is paired with endInit at the end and before each early return.
        this.getModel().beginInit();
	    TreeEntryGrid treeEntry = this.getControl(TREEENTRYENTITY);
        String menberentityid = "epm_accountmembertree";
        Long dimensionID = getAndCacheDimId();
        String defaultModelIdStr = this.getPageCache().get("KEY_MODEL_ID");
        if(kd.bos.util.StringUtils.isEmpty(defaultModelIdStr)) {
            this.getView().showTipNotification(ResManager.loadKDString("没有体系。", "DataSetListPlugin_67", "epm-eb-formplugin", new Object[0]));
            this.getModel().endInit();
            return;
        }
        Long defaultModelId = Long.valueOf(defaultModelIdStr);
        QFilter qcf =  new QFilter("model","=",defaultModelId);
        QFilter qcd =  new QFilter("dimension","=",dimensionID);
        QFilter qdataset= new QFilter("dataset","=",Long.parseLong(this.getCurrentNodeId()));
        QFilter qdroot=new QFilter("number","=","Account");
        // Members must belong to the model and the Account dimension, and either to the dataset or
        // be the Account root.
        QFilter[] memberFilters = {qcf,qcd,qdataset.or(qdroot)};
        String selectMemberFields = getSelectMemberFields();
	    DynamicObjectCollection members = QueryServiceHelper.query(this.getClass().getName(),menberentityid,selectMemberFields,memberFilters,"dseq");
        int memberSize = members.size();
        if (memberSize == 0) {
            this.getModel().endInit();
            return;
        }
        TreeMap<Integer, Long> rowTreeMapAll = new TreeMap<>();
        TreeMap<Integer, Long> rowTreeMap = SearchHelper.getSearchItemId(text, members,rowTreeMapAll,true);

        if (rowTreeMap.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("当前数据集暂无相关数据。", "DataSetListPlugin_68", "epm-eb-formplugin", new Object[0]));
		    treeEntry.selectRows(0);
            this.getModel().endInit();
            return;
        }
        List<Long> rowList = new ArrayList<>(rowTreeMap.values());
        this.getPageCache().put(this.rowlist, SerializationUtils.toJsonString(rowList));
        long focusID = rowList.get(0);
        this.getPageCache().put(this.rowcount, "0");
        //定位下一个
        if(selectRow>0&&selectPk!=null){
            int realSelectRow = 0;

            for(Map.Entry<Integer, Long> entry:rowTreeMapAll.entrySet()){
                if(entry.getValue().toString().equals(String.valueOf(selectPk))){
                    realSelectRow = entry.getKey();
                    break;
                }
            }

            for(int i = realSelectRow ; i < memberSize ; ++i) {
                if(rowTreeMap.get(i)==null)continue;
                focusID = rowTreeMap.get(i);
                int selectRowCount=0;
                Iterator<Map.Entry<Integer, Long>> iterRowTreeMap = rowTreeMap.entrySet().iterator();
                while(iterRowTreeMap.hasNext()){
                    Map.Entry<Integer, Long> entrySelRow = iterRowTreeMap.next();
                    if(entrySelRow.getValue().equals(focusID)) break;
                    ++selectRowCount;
                }
                this.getPageCache().put(this.rowcount, selectRowCount + "");
                break;
            }
        }
        dealEbMembSearch(defaultModelId, dimensionID, String.valueOf(focusID), menberentityid,true);

        getPageCache().put(this.allshowrowid, SerializationUtils.toJsonString(new HashSet<>()));

        this.getModel().endInit();

    }

    /**
     * Fields of search queries and of rows inserted by insertAndRefreshTreeEntry; memberid and
     * modifier are aliases.
     */
    protected String getSelectMemberFields() {
        String selectMemberFields = "id,id as memberid,name,number,dseq,parent,aggoprt,storageType,modifier.name as modifier,modifyTime," +
                "isleaf,level ,description ,accounttype,drcrdirect,disable";
        return selectMemberFields;
    }

    /**
     * parentlist holds the focus id at index 0 followed by its ancestors up to the root. Grid rows
     * are walked top down; each ancestor found must have an index no larger than the last one
     * found, its row is recorded, and the walk stops once the focus itself is found. Ancestors
     * above the deepest one found are then removed, and the recorded rows are returned.
     */
    public static List<Integer> removeExistNodeForSearchShow(List<String> parentlist, DynamicObjectCollection currentRowObjs) {
        int rowIndex = 0;
        int lastIndex = parentlist.size();
        int currentIndex = lastIndex;
        List<Integer> pRowIndexs = new ArrayList<>();
        if(!currentRowObjs.isEmpty()) {
            for (DynamicObject row : currentRowObjs) {
                String rowId = row.getString("id");
                if (parentlist.contains(rowId)) {
                    if (parentlist.indexOf(rowId) > currentIndex) {
                        throw new KDBizException(ResManager.loadKDString("成员结构已发生变化，请刷新。", "DataSetListPlugin_69", "epm-eb-formplugin", new Object[0]));
                    }
                    pRowIndexs.add(rowIndex);
                    currentIndex = parentlist.indexOf(rowId);
                }
                if (currentIndex == 0) {
                    break;
                }
                rowIndex++;
            }
        }
        // Example: parentlist [F, P, G, R] with R at row 0 and G at row 3 records rows [0, 3] and
        // leaves [F, P, G]; finding only R in a list longer than one throws the refresh error;
        // finding F leaves [F].
        if(currentIndex ==  lastIndex - 1 && lastIndex != 1){
            throw new KDBizException(ResManager.loadKDString("成员结构已发生变化，请刷新。", "DataSetListPlugin_69", "epm-eb-formplugin", new Object[0]));
        }
        for(int i = lastIndex - 1 ; i >= 0 ;--i){
            if(currentIndex <i){
                parentlist.set(i,null);
            }
        }
        parentlist.removeIf(Objects::isNull);
        return pRowIndexs;
    }


    /**
     * When the focus row is already in the grid, parentlist shrinks to one: that row is selected
     * and its ancestors' rows expanded. Otherwise the children of each missing ancestor and of the
     * deepest loaded one are queried, and insertAndRefreshTreeEntry inserts them under that loaded
     * ancestor's row.
     */
    public void dealEbMembSearch(Long model , Long dimension , String focusID,String entityname ,boolean isCol) {

        List<String> parentlist = SearchHelper.getOrgParentNodeList(model,dimension, focusID,entityname);
        Set<String> allShowRowid = new HashSet<>();
        allShowRowid.add(String.valueOf(focusID));
        parentlist.add(0,focusID);
        List<Integer> matchRowIndex = removeExistNodeForSearchShow(parentlist, (DynamicObjectCollection)this.getModel().getEntryEntity(TREEENTRYENTITY));
        if(parentlist.size()  == 1) {
            TreeEntryGrid entryGrid = this.getControl(TREEENTRYENTITY);
            cacheSearchedRow(matchRowIndex.get(matchRowIndex.size() - 1));
	        entryGrid.selectRows(matchRowIndex.get(matchRowIndex.size()-1));
            matchRowIndex.remove(matchRowIndex.size() - 1);
            int[] pRowIndexs = new int[matchRowIndex.size()];
            for(int i = 0 ; i < matchRowIndex.size() ; ++i){

                pRowIndexs[i] = matchRowIndex.get(i);
            }
	        entryGrid.expandOne(pRowIndexs);
        }else{


            parentlist.remove(0);
            QFilter qcd =  new QFilter("dimension","=",dimension);
            for(int i = parentlist.size()-1 ; i >=0 ; --i) {
                String parentid = parentlist.get(i);

                QFilter qf1 = new QFilter("parent", "=", parentid );
                DynamicObjectCollection theSameLevel = QueryServiceHelper.query(entityname, "id", new QFilter[] {qcd,qf1});
                if(theSameLevel==null ||theSameLevel.size() <=0)continue;
                for(DynamicObject dy : theSameLevel){
                    allShowRowid.add(dy.getString("id"));
                }

            }
            allShowRowid.add(parentlist.get(parentlist.size()-1));

            insertAndRefreshTreeEntry(allShowRowid, entityname, Long.parseLong(focusID),isCol,matchRowIndex.get(matchRowIndex.size()-1),parentlist.get(parentlist.size()-1));

        }

    }

    /**
     * Loads the collected members, inserts them below parentRow through SearchHelper, which
     * returns the focus row, then collapses row 0 when col is true, collapses the inserted rows,
     * expands the path to the focus and selects it.
     */
    protected void insertAndRefreshTreeEntry(Set<String> allShowRowid, String entityname, long focusID,boolean col,int parentRow, String parentId) {
        QFilter qf2 = new QFilter("id", "in", allShowRowid.toArray());
        String selectFields = getSelectMemberFields();
        DynamicObjectCollection membercolls = QueryServiceHelper.query(entityname, selectFields, new QFilter[]{qf2});
        if(membercolls.size()==0)return;
        List<String> properties = this.getPropertiesAndLeaf();
        int focusrow = SearchHelper.fillTreeEntryEntity(this.getModel(),membercolls, properties, String.valueOf(focusID), parentRow,parentId);
        TreeEntryGrid treeEntry = this.getControl(TREEENTRYENTITY);
        this.getView().updateView(TREEENTRYENTITY);
        int[] eids = TreeEntryEntityUtils.focus(this.getModel(), focusrow);
        if(col) {
	        treeEntry.collapse(0);
        }
        collapseExpNode(parentRow+1,membercolls.size()-1,treeEntry);
        treeEntry.expandOne(eids);
        treeEntry.selectRows(focusrow);

    }


    /**
     * A copy is made because proArr comes from Arrays.asList, which is fixed-size and would throw
     * on add.
     */
    protected List<String> getPropertiesAndLeaf() {
        List<String> list = new ArrayList<>(this.getProperties());
        list.add("isleaf");
        return list;
    }


    /**
     * Collapses rowCount consecutive rows from beginRow. Example: 4 and 3 collapse rows 4, 5 and
     * 6; a count of 0 does nothing.
     */
    protected void collapseExpNode(int beginRow,int rowCount,TreeEntryGrid entryGrid) {
        if(rowCount == 0) return;
        int[] allRowIndexs = new int[rowCount];
        for(int i = 0 ; i < rowCount ; ++i){
            allRowIndexs[i] = beginRow+i;
        }
	    entryGrid.collapseOne(allRowIndexs);
    }


    /**
     * Adds each new dimension to every apply template of the dataset as a hidden dimension set to
     * its none member. Hidden slots are keyed hid1 to hid20; numbers already used are removed from
     * the free set, and each dimension takes the next number from its iterator.
     */
    private void updateApplyTempAfterAddDim(Map<Long, String> newDims) {
        Long modelId = getModelId();
        Long busModelId = Long.parseLong(this.getCurrentNodeId());
        QFBuilder qb = new QFBuilder("model", "=", modelId);
        qb.add("dataset", "=", busModelId);
        DynamicObject[] tempObjs = BusinessDataServiceHelper.load("eb_applytemplate",
                "id,cachedata_tag", qb.toArrays());
        if (tempObjs.length > 0) {
            Map<String, MemberInfo> defaultMemb = getDefaultMemb(modelId, newDims.values());
            for (DynamicObject object : tempObjs) {
                String dimConfigStr = object.getString("cachedata_tag");
                List<TempDimConfig> dimConfigs = SerializationUtils.fromJsonStringToList(dimConfigStr, TempDimConfig.class);
                int maxNum = 0;
                Set<Integer> nums = new HashSet<>(20);
                // Example: with hid1 and hid3 used, 18 of the 20 slots stay free, so 19 new
                // dimensions raise the limit error.
                for (int i = 1; i <= 20; i++) {
                    nums.add(i);
                }
                for (TempDimConfig config : dimConfigs) {
                    if (config.getPanel().equals(TempDimConfigType.HIDEDIM.getValue())) {
                        String key = config.getKey();
                        int num = Integer.parseInt(key.substring(3));
                        nums.remove(num);
                    }
                }
                // Only dimensions that have a none member count here, since getDefaultMemb leaves
                // the others out.
                if (nums.size() < defaultMemb.size()) {
                    throw new KDBizException(ResManager.loadKDString("申报模板隐藏维不可超过20个。", "DataSetListPlugin_73", "epm-eb-formplugin", new Object[0]));
                }
                Iterator<Integer> numIterator = nums.iterator();
                for (Map.Entry<String, MemberInfo> entry : defaultMemb.entrySet()) {
                    maxNum = numIterator.next();
                    String dimNum = entry.getKey();
                    TempDimConfig tempDimConfig = new TempDimConfig();
                    tempDimConfig.setDimensionNumber(dimNum);
                    String memberTreemodelByNumber = SysDimensionEnum.getMemberTreemodelByNumber(dimNum);
                    tempDimConfig.setSign(memberTreemodelByNumber);
                    tempDimConfig.setName(entry.getValue().getName());
                    tempDimConfig.setMemberId(entry.getValue().getId().toString());
                    tempDimConfig.setFlag(entry.getValue().getDimName());
                    tempDimConfig.setPanel(TempDimConfigType.HIDEDIM.getValue());
                    tempDimConfig.setKey("hid" + maxNum);
                    tempDimConfig.setDimensionId(entry.getValue().getDimId().toString());
                    tempDimConfig.setMemberNumber(entry.getValue().getNumber());
                    tempDimConfig.setVar(false);

                    dimConfigs.add(tempDimConfig);
                }
                object.set("cachedata_tag",SerializationUtils.toJsonString(dimConfigs));
            }
            SaveServiceHelper.save(tempObjs);
        }

    }

    /**
     * For each dimension number, returns its none member as MemberInfo; dimensions missing from
     * the model cache or without a none member are left out.
     */
    private Map<String, MemberInfo> getDefaultMemb(Long modelId, Collection<String> dimNums) {
    	Map<String, MemberInfo> result = new HashMap<>(dimNums.size());
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
    	for(String dimNum : dimNums) {
            Dimension dimension = modelCacheHelper.getDimension(dimNum);
    		if(dimension != null) {
            	Member member = dimension.getMember(null, dimension.getNoneNumber());
            	if(member != null) {
            		MemberInfo memberInfo = new MemberInfo(member.getName(),
    						member.getNumber(), member.getId(),
    						dimension.getName(), dimension.getId());
    				result.put(dimNum, memberInfo);
            	}
            	
            }
    	}
    	return result;
    }


    /**
     * Parameters for a sub page: the selected member's number and the Account dimension id, each
     * only when set; getDimManagerInfo throws when no member is selected.
     */
    @Override
	public Map<String, Object> getMainSubParams(Object obj) {
    	Map<String, Object> map = new HashMap<>(16);
    	DimManagerInfo dimManager = getDimManagerInfo();
    	if(dimManager != null) {
    		if(dimManager.getMember() != null) {
    			String mainNumber = dimManager.getMember().getNumber();
    	    	if(StringUtils.isNotEmpty(mainNumber)) {
    	    		map.put("mainNumber", mainNumber);
    	    	}
    		}
        	long dimensionId = dimManager.getDimensionId();
        	if(dimensionId != 0) {
        		map.put("dimensionId", dimensionId);
        	}
    	}
    	return map;
	}


    /**
     * Hook letting subclasses replace the model id; this class returns it unchanged.
     */
    protected Long getModelIdAfterCreateNewData(Long modelId) {
        return modelId;
    }


    /**
     * Hook letting subclasses replace the members read by refreshAccountEntry; this class returns
     * them as loaded.
     */
    protected DynamicObject[] reGetMember(DynamicObject[] members, String menberentityid, String selectMemberFields) {
        return members;
    }

    /**
     * 剪切前缓存子孙成员，子类可覆盖。
     */
    protected void cacheAllSub(DimManagerInfo dimInfo) {
    }

}
