/*
 * Drives a two-pane dimension maintenance form. The left tree lists the dimensions of the selected
 * model, and the tree-entry grid lists that dimension's members. Toolbar clicks, button clicks,
 * confirmations and closed pop-ups are all routed by key through getAction to an IAction object.
 * The shared DimManagerInfo state (model, dimension, view, selected member) lives in the dimInfo
 * field and is serialized into the page cache after each event, so the next request can restore
 * it. Subclasses supply the hidden dimensions, selected fields, shown properties, search and the
 * view-member refresh.
 */
package kd.epm.eb.formplugin.dimension;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.business.utils.TreeEntryEntityUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.DimMembActionEnum;
import kd.epm.eb.common.enums.dimensionEnums.DimOperationEnum;
import kd.epm.eb.common.enums.dimensionEnums.DimShowPropertyEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.enums.dimensionEnums.ViewGroupTypeEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.member.f7.MemberParamsUtils;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.cube.dimension.entitys.DimensionInfo;
import kd.epm.eb.cube.dimension.entitys.ModelInfo;
import kd.epm.eb.formplugin.dimension.action.BailOrgAction;
import kd.epm.eb.formplugin.dimension.action.BudgetPeriodAddNewAction;
import kd.epm.eb.formplugin.dimension.action.BudgetPeriodModifyStartDateAction;
import kd.epm.eb.formplugin.dimension.action.CurrencyImportAction;
import kd.epm.eb.formplugin.dimension.action.DimAddNewAction;
import kd.epm.eb.formplugin.dimension.action.DimDeleteAction;
import kd.epm.eb.formplugin.dimension.action.DimEditAction;
import kd.epm.eb.formplugin.dimension.action.IAction;
import kd.epm.eb.formplugin.dimension.action.MemberAddNewAction;
import kd.epm.eb.formplugin.dimension.action.MemberAddPeriodAction;
import kd.epm.eb.formplugin.dimension.action.MemberAdjustAction;
import kd.epm.eb.formplugin.dimension.action.MemberCustomPropertyAction;
import kd.epm.eb.formplugin.dimension.action.MemberCutAction;
import kd.epm.eb.formplugin.dimension.action.MemberDeleteAction;
import kd.epm.eb.formplugin.dimension.action.MemberDownAction;
import kd.epm.eb.formplugin.dimension.action.MemberEditAction;
import kd.epm.eb.formplugin.dimension.action.MemberExportAction;
import kd.epm.eb.formplugin.dimension.action.MemberFileImportAction;
import kd.epm.eb.formplugin.dimension.action.MemberImportAction;
import kd.epm.eb.formplugin.dimension.action.MemberNameUpAction;
import kd.epm.eb.formplugin.dimension.action.MemberPasteAction;
import kd.epm.eb.formplugin.dimension.action.MemberRelationAction;
import kd.epm.eb.formplugin.dimension.action.MemberSyncAction;
import kd.epm.eb.formplugin.dimension.action.MemberSysImportAction;
import kd.epm.eb.formplugin.dimension.action.MemberUpAction;
import kd.epm.eb.formplugin.dimension.action.ViewCopyAction;
import kd.epm.eb.formplugin.dimension.action.ViewDeleteAction;
import kd.epm.eb.formplugin.dimension.action.ViewEditAction;
import kd.epm.eb.formplugin.dimension.action.ViewGroupAddNewAction;
import kd.epm.eb.formplugin.dimension.action.ViewGroupDeleteAction;
import kd.epm.eb.formplugin.dimension.action.ViewGroupEditAction;
import kd.epm.eb.formplugin.dimension.action.ViewMemberCutAction;
import kd.epm.eb.formplugin.dimension.action.ViewMemberEditAction;
import kd.epm.eb.formplugin.dimension.action.ViewMemberPasteAction;
import kd.epm.eb.model.utils.ModelUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Abstract base for the dimension manager forms. It listens for tree node clicks and lazy child
 * queries, F7 selection, hyperlink clicks and search, and leaves the form-specific pieces to
 * abstract and no-op hook methods.
 */
public abstract class BaseDimensionManager extends AbstractDimFormPlugin implements TreeNodeClickListener, TreeNodeQueryListener, BeforeF7SelectListener, HyperLinkClickListener, SearchEnterListener {

    /**
     * Control key of the dimension TreeView. treeNodeClick compares the event source's key against
     * this key and TREE_VIEW to decide which handler runs.
     */
    protected final static String TREE_DIM = "dimtree";
    public final static String TREE_VIEW = "viewtree";
    protected final static String TREE_ENTRY_ENTITY = "treeentryentity";
    /**
     * Depth limit passed to TreeNode.getTreeNode when initDimTree looks up the default dimension
     * node below the synthetic root.
     */
    public static final int MAX_LEVEL = 20;
    protected final static String BTN_REFRESH = "btn_refresh"; // appnum 区分
    protected static final String BTN_CLOSE = "btn_close"; // appnum 区分
    protected final static String BTN_ADDDIM = "btn_adddim"; //appnum 区分
    protected final static String BTN_EDITDIM = "btn_editdim"; //appnum 区分
    protected final static String BTN_DELDIM = "btn_deldim";
    private final static String BTN_DISABLE = "btn_disable"; //按钮：禁用
    private final static String BTN_ENABLE = "btn_enable"; //按钮：启用
    protected final static String BTN_ADDVIEW = "btn_addview";  //appnum 区分
    protected final static String BTN_EDITVIEW = "btn_editview";  //appnum 区分
    protected final static String BTN_DELVIEW = "btn_delview";  //appnum 区分
    protected final static String BTN_COPYVIEW = "btn_copyview";  //appnum 区分
    public final static String BTN_ADDMEMBER = "btn_addmember"; //appnum 区分
    public final static String BTN_DELMEMBER = "btn_delmember";
    public final static String BTN_EDITMEMBER = "btn_editmember";
    public final static String BTN_EDITVIEWMEMBER = "btn_editviewmember";  //appnum 区分
    public final static String BTN_UPMEMBER = "btn_upmove";
    public final static String BTN_DOWNMEMBER = "btn_downmove";
    public final static String BTN_CUT = "btn_cut";
    public final static String BTN_PASTE = "btn_paste";
    public final static String BTN_BATCHMODDIFY = "btn_batchmodify";
    public final static String BTN_CUSTOMPROPERTY = "btn_customproperty";
    public final static String BTN_DIMMEMRELAT = "btn_dimmemrelat";
    public final static String BTN_ADDPERIOD = "btn_addperiod";
    //导入
    public final static String BTN_SYSIMPORT = "btn_sysimport"; // appnum 区分
    public final static String BTN_MEMBERIMPORT = "btn_memberimport"; // appnum 区分
    public final static String BTN_FILEIMPORT = "btn_fileimport"; //appnum 区分
    public final static String BTN_FILEEXPORT = "btn_fileexport"; //appnum 区分
    public final static String BTN_BAIL_ORG = "btn_bailorg"; //批量转出
    public final static String BTN_ADJUSTORG = "btn_adjustorg"; //出调整组织树形结构
    public final static String BTN_ADMINORG = "btn_adminorg";
    public final static String BTN_BUSORG = "btn_busorg";
    public final static String BTN_COSTORG = "btn_costorg";
    public final static String BTN_MEMBER_SYNC = "btn_sync";
    public final static String BTN_MOD_STARTDATE="btn_modifystartdate";

    // 删除弹窗
    public static final String DELVIEW = "delView";
    /**
     * Message-box callback ids. confirmCallBack passes each one, when the answer is Yes, to
     * executeAction, and getAction maps it to the same action class as the button that raised the
     * confirmation.
     */
    public final static String CONFIRM_DELDIM = "delDimConfirmBack";
    public final static String CONFIRM_DELVIEW = "delViewConfirmBack";
    public final static String CONFIRM_DELMEMBER = "delMemberConfirmBack";
    public final static String CONFIRM_DELVIEWGROUP = "delViewGroupConfirmBack";
    public final static String CONFIRM_PASTEMEMBER = "pasteMemberConfirmBack";
    public final static String CONFIRM_SORT_MEMBER = "sortMemberConfirmBack";
    public final static String CONFIRM_UP_NAME_ADMIN = "updateNameByAdminConfirmBack";
    public final static String CONFIRM_UP_NAME_BUS = "updateNameByBusConfirmBack";
    public final static String CONFIRM_UP_NAME_COST = "updateNameByCostConfirmBack";
    // 弹窗
    public final static String CLOSE_ADDDIM = "addDimCloseBack";
    /**
     * Close-callback ids of pop-up forms. closedCallBack switches on them to refresh the dimension
     * tree or the member grid once the pop-up returns.
     */
    public final static String CLOSE_EDITDIM = "editDimCloseBack";
    public final static String CLOSE_ADDVIEW = "addViewCloseBack";
    public final static String CLOSE_EDITVIEW = "editViewCloseBack";
    public final static String CLOSE_REFESHMEMBER= "refreshMemberCloseBack";
    public final static String CLOSE_CURRENCYIMPORY= "currencyImport"; //币种汇率初始化


    // 缓存
    protected final static String CACHE_SEARCHRESULT = "searchResult";
    /**
     * Page-cache keys for search results, search focus and cut member ids. clearSearchCache and
     * clearCutCache remove them whenever the list is rebuilt or another tree node is clicked.
     */
    protected final static String CACHE_CURRENTFOCUS = "currentFocus";
    public final static String CACHE_CUTMEMBERIDS = "cutMemberIds";
    public final static String CACHE_CUT_VIEW_MEMBERIDS = "cutViewMemberIds";
    /**
     * Page-cache key under which initDimensionTree stores the Base64-serialized root TreeNode of
     * the dimension tree.
     */
    protected final static String CACHE_DIMTREE = "dimTreeCache";

    /**
     * Working copy of the form state for the current request. It is null until a handler calls
     * getDimManagerInfo, and it is written back to the page cache by cacheDimManagerInfo.
     */
    protected  DimManagerInfo dimInfo = null;

    /**
     * Page-cache key holding the Base64-serialized DimManagerInfo.
     */
    public final static String  DIM_INFO = "dimInfo";

    //币种汇率相关
    public static final  String BD_CURRENCY = "bdcurrency";

    /**
     * Key of the Label above the member grid. clickTreeAction sets its text to the dimension or
     * view name.
     */
    public static final  String LABEL_MEMBERNAME = "membername";

    /**
     * Returns the in-memory dimInfo if it is set, otherwise deserializes it from the page cache.
     * Failing both, it returns a fresh empty DimManagerInfo that is neither stored in the field
     * nor cached, so callers assign the result to dimInfo before changing it.
     */
    @Override
    protected DimManagerInfo getDimManagerInfo() {
        if (dimInfo != null) {
            return dimInfo;
        } else {
            String _dimInfoStr = this.getPageCache().get(DIM_INFO);
            if (_dimInfoStr != null) {
                return SerializationUtils.deSerializeFromBase64(_dimInfoStr);
            }
        }
        return new DimManagerInfo();
    }

    /**
     * Persists dimInfo into the page cache as Base64. It dereferences the field, so a handler must
     * have loaded or assigned dimInfo before calling it.
     */
    protected void cacheDimManagerInfo() {
        // For the new form type, stamps the id of the model's default eb_dataset record onto the
        // state before it is serialized.
        if (isNewEbForm()) {
            DynamicObject datasetObj = NewEbAppUtil.getDefaultObj("eb_dataset", getModelId());
            Long datasetId = datasetObj.getLong("id");
            dimInfo.setDataset(datasetId);
        }
        this.getPageCache().put(DIM_INFO, SerializationUtils.serializeToBase64(dimInfo));

    }

    /**
     * Refreshes dimInfo and records the grid's current member together with its row index. The
     * index lets forceMember reselect the row after a rebuild.
     */
    protected void setMemberId() {
        dimInfo = getDimManagerInfo();
        if (dimInfo != null) {
            Long selectMemberId = getSelectMemberId();
            // A null or zero id means no member row could be resolved, so the previously stored
            // member stays in place.
            if (selectMemberId == null || selectMemberId == 0L) {
                return;
            }
            dimInfo.setMember(selectMemberId);
            // setMember is handed only an id. The member object may still be absent afterwards, so
            // the row index is set only when one exists.
            if(dimInfo.getMember()!=null){
                dimInfo.getMember().setSeq(getSelectIndex());
            }
        }
    }

    /**
     * 获取选中的成员的id
     */
    protected Long getSelectMemberId() {
        int[] selectRows = this.getSelectRows();
        // With nothing selected, the grid selects its first row if it has data, and row 0 is read
        // regardless. On an empty grid getEntryRowEntity yields null and the method returns 0L.
        if (selectRows == null || selectRows.length == 0) {
            TreeEntryGrid treeEntry = (TreeEntryGrid) this.getControl(TREE_ENTRY_ENTITY);
            DynamicObject[] entities = treeEntry.getEntryData().getDataEntitys();
            if (entities != null && entities.length > 0) {
                treeEntry.selectRows(0);
            }
            selectRows = new int[]{0};
        }
        DynamicObject object = this.getModel().getEntryRowEntity(TREE_ENTRY_ENTITY, selectRows[0]);
        if (object != null) {
            return object.getLong("id");
        }
        return 0L;
    }

    protected int[] getSelectRows() {
        TreeEntryGrid treeEntry = (TreeEntryGrid) this.getControl(TREE_ENTRY_ENTITY);
        return treeEntry.getSelectRows();
    }

    /**
     * Returns the first selected row index, or 0 when the grid has no selection, matching the row
     * getSelectMemberId falls back to.
     */
    protected int getSelectIndex() {
        int[] selectRows = this.getSelectRows();
        if (selectRows != null && selectRows.length > 0) {
            return selectRows[0];
        }
        return 0;
    }

    /**
     * Hooks up the listeners that must exist before the page renders: node clicks on the dimension
     * tree, plus cell clicks and hyperlink clicks on the member grid.
     */
    @Override
    public void initialize() {
        super.initialize();
        TreeView dimTree = (TreeView) this.getControl(TREE_DIM);
        dimTree.addTreeNodeClickListener(this);
        TreeEntryGrid memberTree = (TreeEntryGrid) this.getControl(TREE_ENTRY_ENTITY);

        memberTree.addCellClickListener(this);
        memberTree.addHyperClickListener(this);
    }

    /**
     * Registers item clicks for both toolbars, plain click listeners for the dimension, member,
     * import/export and enable/disable buttons, the F7 listener on the model field, and the
     * lazy-load query listener on the dimension tree.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        this.addItemClickListeners("toolbarap");
        this.addItemClickListeners("operationtoor");
        this.addClickListeners(BTN_ADDDIM, BTN_EDITDIM, BTN_DELDIM);
        this.addClickListeners(BTN_ADDMEMBER, BTN_DELMEMBER, BTN_UPMEMBER, BTN_DOWNMEMBER);
        this.addClickListeners(BTN_SYSIMPORT, BTN_FILEIMPORT, BTN_FILEEXPORT);
        this.addClickListeners(BTN_DISABLE, BTN_ENABLE);
        BasedataEdit model = (BasedataEdit) this.getView().getControl("model");
        model.addBeforeF7SelectListener(this);
        TreeView dimTree = (TreeView) this.getControl(TREE_DIM);
        dimTree.addTreeNodeQueryListener(this);
    }

    /**
     * Chooses the model when the form opens, then fills the model field, caches the state and
     * builds the dimension tree with the initial-load focus rule.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Model id resolution order: the "model" custom parameter, then "KEY_MODEL_ID", then the
        // user's last saved choice, and finally the default model for this entity and application.
        // The first non-null value wins.
        Long modelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("model"));
        if (IDUtils.isNull(modelId)) {
            modelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        }
        if (IDUtils.isNull(modelId)) {
            modelId = UserSelectUtils.getUserSelectModelId(this.getView());
        }

        // The new form type always queries the default model under the BG application, while other
        // forms ask ModelUtil which application the view belongs to.
        if (IDUtils.isNull(modelId)) {
            String entityId = this.getView().getEntityId();
            ApplicationTypeEnum application = isNewEbForm() ? ApplicationTypeEnum.BG : ModelUtil.queryApp(this.getView());
            modelId = ModelUtil.getDefaultModel(entityId, application);
        }

        // No model could be found by any route, so opening the form fails with a business
        // exception asking the user to create one.
        if (IDUtils.isNull(modelId)) {
            throw new KDBizException(ResManager.loadKDString("不存在任何体系，请新增体系。",
                    "EbDimensionManagerList_0", "epm-eb-formplugin"));
        }

        // Subclass hook that may replace the resolved model id before it is written to the field
        // and state. The base version returns it unchanged.
        modelId = getModelIdAfterCreateNewData(modelId);

        this.getModel().setValue("model", modelId);
        dimInfo = getDimManagerInfo();
        dimInfo.setModel(modelId);

        // The state must be cached before initDimensionTree, because that method reloads dimInfo
        // through getDimManagerInfo.
        cacheDimManagerInfo();
        initDimensionTree(EnumTime.A);
        this.getView().setVisible(false, BTN_BATCHMODDIFY);

        if (isNewEbForm()){
            this.getView().setVisible(false, BTN_DIMMEMRELAT);
        }
    }

    // 用于子类重新实现
    protected Long getModelIdAfterCreateNewData(Long modelId) {
        return modelId;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyKey = e.getProperty().getName();
        if ("model".equals(propertyKey)) {
            propertyChanged_model(e);
        }
    }

    /**
     * Handles a new pick in the model field. Picking the same model does nothing. Picking another
     * one saves it as the user's choice, resets view and dimension tree, and reloads the member
     * grid. Clearing the field puts the previous model id back.
     */
    protected void propertyChanged_model(PropertyChangedArgs e) {
        DynamicObject newModel = (DynamicObject) e.getChangeSet()[0].getNewValue();
        dimInfo = getDimManagerInfo();
        ModelInfo modelInfo = dimInfo.getModel();
        long lastSelectModel = 0;
        if (modelInfo != null) {
            lastSelectModel = modelInfo.getId();
        }
        // The cached "isModelAdmin" flag belongs to the old model, so it is dropped whenever the
        // field changes.
        this.getPageCache().remove("isModelAdmin");
        if (newModel != null) {
            long modelId = newModel.getLong("id");
            // Comparing against the id held in dimInfo avoids a full tree and grid reload when the
            // user re-picks the model already shown.
            if (modelId == lastSelectModel){ //切换相同的模型体系，不刷新
                return;
            }
            UserSelectUtils.saveUserSelectModelId(this.getView(), modelId);
            dimInfo.setModel(modelId);
            // View id 0 means "no view", so the member grid for the new model starts from
            // dimension members rather than a view of the old model.
            dimInfo.setView(0L);
            //清除现有树数据
            TreeView tree = (TreeView) this.getView().getControl(TREE_DIM);
            tree.deleteAllNodes();
            initDimensionTree(EnumTime.A);
            refreshList();
        } else {
            // Clearing the field is not allowed to stick. The model that was last shown is
            // restored, or 0 when dimInfo held none.
            this.getModel().setValue("model", lastSelectModel);
        }
    }

    /**
     * Sends the F7 event to the model filter or the currency filter according to the field's
     * property name. Other fields get no extra handling.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        if ("model".equals(key)) {
            beforeF7Select_Model(evt);
        } else if (BD_CURRENCY.equals(key)) {
            beforeF7Select_Currency(evt);
        }
    }

    /**
     * Combines the model control's own QFilters with ModelUtil's filter for this view, and
     * installs the result as the list filter of the F7 pop-up.
     */
    protected void beforeF7Select_Model(BeforeF7SelectEvent evt) {
        ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
        List<QFilter> qFilterList =  ((BasedataEdit)getControl("model")).getQFilters();
        if(qFilterList == null){
            qFilterList = new ArrayList<>();
        }
        qFilterList.addAll(ModelUtil.getModelFilter(getView()));
        showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));

        NewF7Utils.dealSelectRows(showParameter, evt);
    }

    /**
     * Limits the currency list to records whose status equals "C" and attaches a close callback.
     * The picked currency then comes back to closedCallBack, which runs CurrencyImportAction.
     */
    protected void beforeF7Select_Currency(BeforeF7SelectEvent evt){
        QFilter qf = new QFilter("status", "=", "C");
        ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
        param.getListFilterParameter().setFilter(qf);
        CloseCallBack closeCallBack = new CloseCallBack(this, CLOSE_CURRENCYIMPORY);
        evt.getFormShowParameter().setCloseCallBack(closeCallBack);
    }


    /**
     * Main toolbar dispatcher. It ignores the close button, requires a selected model, refreshes
     * the selected member, checks member permission for the key, then refreshes, runs an action,
     * or opens an enable/disable picker. The state is cached again at the end.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemClickKey = evt.getItemKey();
        if (BTN_CLOSE.equals(itemClickKey)) {
            return;
        }
        // The return value is unused. The call throws a KDBizException when the model field is
        // empty, so the handler stops before any action runs.
        getModelId();
        setMemberId();
        if (checkModel()){
            return;
        }
        // memberPermCheck is inherited. A false result ends the click without running an action
        // and without re-caching the state.
        if (!memberPermCheck(itemClickKey, getDimManagerInfo())){ // 增加维度成员权限过滤判断
            return;
        }

        switch (itemClickKey) {
            case BTN_REFRESH:
                refreshList();
                clearModelCache();
                break;
            case BTN_ADDMEMBER:
            case BTN_SYSIMPORT:
            case BTN_MEMBERIMPORT:
            case BTN_FILEIMPORT:
            case BTN_FILEEXPORT:
            case BTN_CUSTOMPROPERTY:
            case BTN_DIMMEMRELAT:
            case BTN_ADDPERIOD:
            case BTN_DELDIM:
            case BTN_DELMEMBER:
            case BTN_DOWNMEMBER:
            case BTN_UPMEMBER:
            case BTN_CUT:
            case BTN_PASTE:
            case BTN_BAIL_ORG:
            case BTN_ADJUSTORG:
            case BTN_ADMINORG:
            case BTN_BUSORG:
            case BTN_COSTORG:
            case BTN_MEMBER_SYNC:
            case BTN_MOD_STARTDATE:
                executeAction(itemClickKey);
                break;
            // Enable and disable open a multi-select member F7 with the root hidden, showing
            // disabled members, and checking manager permission instead of data permission. The
            // returned rows come back to closedCallBack under the same button key.
            case BTN_DISABLE:
            case BTN_ENABLE: {
                Long modelId = getModelId();
                String dimNumber = dimInfo.getDimension().getNumber();
                Long viewId = 0l;
                // Dimensions listed in View.NoViewDimNums keep view id 0. Others pass the current
                // view, so the picker lists that view's members.
                if (!View.NoViewDimNums.contains(dimNumber)){
                    viewId = dimInfo.getViewId();
                }
                MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId, NewF7Utils.getDimension(modelId,dimNumber), ListSelectedRow.class.getName());
                //多选启用禁用
                f7Param.setCanSelectRoot(false);
                if (BTN_DISABLE.equals(itemClickKey)){
                    f7Param.setForDisable(true);
                }else {
                    f7Param.setForEnable(true);
                }
                f7Param.setShowDisable(true);
                f7Param.setShowDisableVisible(false);
                f7Param.setVerifyManagerPermission(true);
                f7Param.setVerifyPermission(false);
                f7Param.setViewId(viewId);
                NewF7Utils.openF7(getView(), f7Param, new CloseCallBack(this, itemClickKey));
                break;
            }
        }
        // Persists any change an action or setMemberId made to dimInfo, so the next request sees
        // it.
        cacheDimManagerInfo();
    }

    /**
     * Bumps the model's cube version, evicts the model from ModelCacheContext and rebuilds its
     * member property cache. The refresh button uses it so the grid and caches reflect current
     * database data.
     */
    protected void clearModelCache() {
        Long modelId = getModelId();
        CubeUtils.updateCubeVersion(modelId);
        ModelCacheContext.removeModel(modelId);
        MemberPropCacheService.rebulid(modelId);
    }

    /**
     * Handles plain button clicks on dimension and view buttons. Nothing runs without a model, and
     * the state is cached after any action.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (checkModel()){
            return;
        }
        String clickKey = ((Control) evt.getSource()).getKey();
        switch (clickKey) {
            case BTN_ADDDIM:
            case BTN_EDITDIM:
                executeAction(clickKey, true);
                break;
            case BTN_ADDVIEW:
            case BTN_EDITVIEW:
            case BTN_COPYVIEW:
            case BTN_DELVIEW:
            case BTN_DELDIM:
                // Stores the GROUP group-type index in the page cache before the view and
                // delete-dimension actions run.
                this.getPageCache().put("groupType", ViewGroupTypeEnum.GROUP.getIndex());
                executeAction(clickKey);
                break;
        }
        cacheDimManagerInfo();
    }

    /**
     * Runs the confirmed step of a two-step action. Any answer other than Yes ends here with no
     * change.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        if (MessageBoxResult.Yes != evt.getResult()) {
            return;
        }
        dimInfo = getDimManagerInfo();
        // Each callback id reaches the same action class as its button in getAction. For example,
        // CONFIRM_DELMEMBER builds MemberDeleteAction just as BTN_DELMEMBER does.
        switch (evt.getCallBackId()) {
            case CONFIRM_DELDIM: // 删除维度
            case CONFIRM_DELMEMBER: // 删除维度成员
            case CONFIRM_PASTEMEMBER: // 粘贴维度成员
            case CONFIRM_UP_NAME_ADMIN:
            case CONFIRM_UP_NAME_BUS:
            case CONFIRM_UP_NAME_COST:
            case CONFIRM_DELVIEWGROUP:   //视图分组删除
            case CONFIRM_DELVIEW:   //视图删除
                executeAction(evt.getCallBackId(), true);
                break;
        }
    }

    /**
     * Reacts when a pop-up closes. Each branch refreshes the view for one kind of change: member
     * edits, a new or edited dimension, a currency import, or enable/disable picks.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        Object returnData = evt.getReturnData(); // 获取返回类型
        String actionId = evt.getActionId();
        switch (actionId) {
            case CLOSE_REFESHMEMBER:
                // No-view dimensions and old EB models rebuild the member grid directly.
                // View-based dimensions let the subclass reload the view node last stored under
                // "currentNodeKey" and "tag".
                if (View.NoViewDimNums.contains(getDimManagerInfo().getDimension().getNumber()) || isEB()) {
                    refreshMember();
                } else {
                    String tag = getPageCache().get("tag");
                    String currentNodeKey = getPageCache().get("currentNodeKey");
                    refreshListOrViewMember(currentNodeKey, tag);
                }
                break;
            case CLOSE_ADDDIM: //新增维度后刷新
                // A null return means the pop-up closed without saving. Only a real save re-lists
                // the dimensions (B focuses the last node) and reloads members.
                if (returnData != null) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("新增成功。", "DimensionManagerList_69", "epm-eb-formplugin"), 1000);
                    initDimensionTree(EnumTime.B);
                    refreshMember();
                    clearSearchCache();
                }
                break;
            case CLOSE_EDITDIM: //编辑维度后刷新
                if (returnData != null) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "DimensionManagerList_70", "epm-eb-formplugin"), 1000);
                    initDimensionTree(EnumTime.C);
                    refreshMember();
                }
                break;
            // There is no break here on purpose. After the currency import runs and the currency
            // field is cleared, control falls into the enable/disable branch to refresh the
            // members.
            case CLOSE_CURRENCYIMPORY: //币种汇率导入后刷新
                executeAction(actionId, true, evt.getReturnData());
                this.getModel().setValue(BD_CURRENCY, null);
                // 继续执行下方的成员刷新
            case BTN_DISABLE:
            case BTN_ENABLE:
                // Same refresh choice as above, but the EB test here reads the model's own isEb
                // flag instead of calling isEB().
                if (View.NoViewDimNums.contains(getDimManagerInfo().getDimension().getNumber()) || getDimManagerInfo().getModel().isEb()) {
                    refreshMember();
                } else {
                    String tag = getPageCache().get("tag");
                    String currentNodeKey = getPageCache().get("currentNodeKey");
                    refreshListOrViewMember(currentNodeKey, tag);
                }
                break;
            default:
                break;
        }
    }

    /**
     * True only when the form was opened under the EB application and the current model is not a
     * new-EB model. It calls getModelId, so it throws when no model is selected.
     */
    protected boolean isEB() {
        return ApplicationTypeEnum.EB.getAppnum().equals(getAppNum()) && !NewEbAppUtil.isNewEbModel(getModelId());
    }

    /**
     * The application number used by isEB comes from the app id in the form's show parameter.
     */
    protected String getAppNum() {
        return this.getView().getFormShowParameter().getAppId();
    }

    // 由子类实现：刷新列表或视图成员
    public void refreshListOrViewMember(String id, String tag) {

    }

    /**
     * A hyperlink on a member's number opens the member edit action. It checks EDIT permission on
     * that member in the current view first and throws a business exception when the user lacks
     * it.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        super.hyperLinkClick(evt);
        dimInfo = getDimManagerInfo();
        setMemberId();
        // setMemberId has just refreshed the member, so the permission check uses the clicked
        // row's number. The grid selection is expected to land on that row.
        if (!checkDimPermission("EDIT", dimInfo.getDimension().getNumber(), dimInfo.getMember().getNumber(), dimInfo.getViewId())) {
            throw new KDBizException(ResManager.loadKDString("您没有修改该维度成员的功能权限。", "DimensionManagerList_1", "epm-eb-formplugin"));
        }
        executeAction(BTN_EDITMEMBER);
        cacheDimManagerInfo();
    }

    //模型体系检查 true:未获取到模型体系
    protected boolean checkModel(){
        // Returns true and shows a tip when no model is chosen. Callers treat true as "stop
        // handling this event".
        dimInfo = getDimManagerInfo();
        if (dimInfo.getModel() == null || IDUtils.isNull(dimInfo.getModelId())){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系",
                    "EbDimensionManagerList_1", "epm-eb-formplugin"));
            return true;
        }
        return false;
    }



    /**
     * 获取视图有权限操作的维度成员
     * 当前用户在维度中维护了哪些维度成员
     *
     * @return 维度成员主键集合
     */
    protected Set<Long> getBaseViewHasPermMemberIds(DimManagerInfo dimInfo, boolean isVirtual) {
        // Starts from the member ids the user manages in this dimension and view. A null result
        // becomes an empty ordered set, and the dimension's root member is always added, so the
        // tree has a root even with no other permission.
        long modelId = dimInfo.getModel().getId();
        DimensionInfo dimension = dimInfo.getDimension();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

        Set<Long> hasPermMemberIds = DimMembPermUtil.getDimManagerHasPermMembIds(
                modelId, getUserId(), dimension.getNumber(), dimInfo.getViewId(), isVirtual);

        if( hasPermMemberIds == null){
            hasPermMemberIds = Sets.newLinkedHashSet();
        }
        Member rootMember;
        //无视图维度特殊处理
        if(View.NoViewDimNums.contains(dimension.getNumber()) || isEB()){
            // No-view dimensions and old EB models look up the root with a null view, and all
            // other cases use the current view's root.
            rootMember = modelCache.getRootMember(dimension.getNumber(), null);
        }else{
            rootMember = modelCache.getRootMember(dimension.getNumber(), dimInfo.getViewId());
        }
        if (rootMember != null) {
            hasPermMemberIds.add(rootMember.getId());
        }
        return hasPermMemberIds;
    }

    /**
     * Compares the dimension number with the BudgetPeriod system dimension. getMemberAddNewAction
     * uses the result to pick the period-specific add action.
     */
    public boolean isBudgetPeriod(@NotNull DimManagerInfo dimInfo) {
        return SysDimensionEnum.BudgetPeriod.getNumber().equals(dimInfo.getDimension().getNumber());
    }

    public boolean isChangeType(@NotNull DimManagerInfo dimInfo) {
        return "ChangeType".equals(dimInfo.getDimension().getNumber());
    }

    protected boolean isEntity(@NotNull DimManagerInfo dimInfo) {
        return "Entity".equals(dimInfo.getDimension().getNumber());
    }

    /**
     * Maps an action key to a new IAction bound to this view, plugin, model, page cache and state.
     * Member operations also get the permission key checked for them. Unknown keys return null, so
     * callers must allow for a missing action.
     */
    @Override
    protected IAction getAction(String actionKey, DimManagerInfo dimInfo) {
        IAction action = null;

        switch (actionKey) {
            // 增加下级
            case BTN_ADDMEMBER:
                action = getMemberAddNewAction(dimInfo);
                action.setPermKey(DimMembActionEnum.ADDCHILD.getKey());
                break;
            //编辑维度成员
            case BTN_EDITMEMBER:
                action = getMemberEditAction(dimInfo);
                action.setPermKey(DimMembActionEnum.EDIT.getKey());
                break;
            case BTN_EDITVIEWMEMBER:
                action = getViewMemberEditAction(dimInfo);
                action.setPermKey(DimMembActionEnum.EDIT.getKey());
                break;
            // Button and confirm keys share a case, so the first click can ask for confirmation
            // and the Yes callback runs the same action class.
            case BTN_DELDIM:
            case CONFIRM_DELDIM: // 删除维度
                action = new DimDeleteAction(this.getView(), this, this.getModel(), this.getPageCache(), dimInfo);
                break;
            case BTN_DELMEMBER:
            case CONFIRM_DELMEMBER: // 删除维度成员
                action = new MemberDeleteAction(this.getView(), this, this.getModel(), this.getPageCache(), dimInfo);
                action.setPermKey(DimMembActionEnum.DELETE.getKey());
                break;
            case BTN_DOWNMEMBER:
                action = new MemberDownAction(this.getView(), this, this.getModel(), this.getPageCache(), dimInfo);
                action.setPermKey(DimMembActionEnum.EDIT.getKey());
                break;
            case BTN_UPMEMBER:
                action = new MemberUpAction(this.getView(), this, this.getModel(), this.getPageCache(), dimInfo);
                action.setPermKey(DimMembActionEnum.EDIT.getKey());
                break;
            // A non-null view id selects the view-member variants of cut and paste, so members cut
            // inside a view are pasted within a view as well.
            case BTN_CUT:
                if (IDUtils.isNotNull(dimInfo.getViewId())) {
                    action = new ViewMemberCutAction(this.getView(), this, this.getModel(), this.getPageCache(), dimInfo);
                } else {
                    action = new MemberCutAction(this.getView(), this, this.getModel(), this.getPageCache(), dimInfo);
                }
                action.setPermKey(DimMembActionEnum.EDIT.getKey());
                break;
            case BTN_PASTE:
            case CONFIRM_PASTEMEMBER: // 粘贴成员
                if (IDUtils.isNotNull(dimInfo.getViewId())){
                    action = new ViewMemberPasteAction(this.getView(), this, this.getModel(), this.getPageCache(), dimInfo);
                }else{
                    action = new MemberPasteAction(this.getView(), this, this.getModel(), this.getPageCache(), dimInfo);
                }
                action.setPermKey(DimMembActionEnum.EDIT.getKey());
                break;

            case BTN_ADDDIM:
                action = new DimAddNewAction(this.getView(), this, this.getModel(), this.getPageCache(), dimInfo);
                break;
            case BTN_EDITDIM:
                action = new DimEditAction(this.getView(), this, this.getModel(), this.getPageCache(), dimInfo);

                break;
            case BTN_MEMBERIMPORT:
                action = new MemberImportAction(this.getView(), this, this.getModel(), this.getPageCache(), dimInfo);
                break;
            case BTN_SYSIMPORT:
                action = new MemberSysImportAction(this.getView(), this, this.getModel(), this.getPageCache(), dimInfo);
                break;
            case BTN_FILEIMPORT:
                action = new MemberFileImportAction(this.getView(), this, this.getModel(), this.getPageCache(), dimInfo);
                break;
            case BTN_FILEEXPORT:
                action = new MemberExportAction(this.getView(), this, this.getModel(), this.getPageCache(), dimInfo);
                break;
            case BTN_CUSTOMPROPERTY:
                action = new MemberCustomPropertyAction(this.getView(), this, this.getModel(), this.getPageCache(), dimInfo);
                break;
            case BTN_DIMMEMRELAT:
                action = new MemberRelationAction(this.getView(), this, this.getModel(), this.getPageCache(), dimInfo);
                break;
            case BTN_ADDPERIOD:
                action = new MemberAddPeriodAction(this.getView(), this, this.getModel(), this.getPageCache(), dimInfo);
                action.setPermKey(DimMembActionEnum.ADDCHILD.getKey());
                break;
            case CLOSE_CURRENCYIMPORY:
                action = new CurrencyImportAction(this.getView(), this, this.getModel(), this.getPageCache(), dimInfo);
                break;
            case BTN_ADDVIEW:
                action = new ViewGroupAddNewAction(this.getView(), this, this.getModel(), this.getPageCache(), dimInfo);
                break;
            case BTN_EDITVIEW:
                // The page-cache "tag" records the kind of view-tree node in focus. A non-empty
                // tag other than "group" or "dir" edits a view. An empty tag, "group" or "dir"
                // edits a view group.
                String tag = this.getView().getPageCache().get("tag");
                if (!StringUtils.isEmpty(tag) && !"group".equals(tag) && !"dir".equals(tag)) {
                    action = new ViewEditAction(this.getView(), this, this.getModel(), this.getPageCache(), dimInfo);
                } else {
                    action = new ViewGroupEditAction(this.getView(), this, this.getModel(), this.getPageCache(), dimInfo);
                }
                break;
            case BTN_COPYVIEW:
                action = new ViewCopyAction(this.getView(), this, this.getModel(), this.getPageCache(), dimInfo);
                break;
            case BTN_DELVIEW:
            case CONFIRM_DELVIEWGROUP:
                // Deletion splits by tag the other way: "group" or "dir" deletes a group, and
                // anything else, including an empty tag, deletes a view.
                String tag1 = this.getView().getPageCache().get("tag");
                if ("group".equals(tag1) || "dir".equals(tag1)) {
                    action = new ViewGroupDeleteAction(this.getView(), this, this.getModel(), this.getPageCache(), dimInfo);
                }
                else {
                    action = new ViewDeleteAction(this.getView(), this, this.getModel(), this.getPageCache(), dimInfo);
                }
                break;

            case BTN_BAIL_ORG:
                action = new BailOrgAction(this.getView(), this, this.getModel(), this.getPageCache(), dimInfo);
                break;

            // The three organization name-update buttons share MemberNameUpAction. The button key
            // passed as the last argument tells it which organization type to use, and each
            // confirm id maps back to its own key.
            case BTN_ADMINORG:
            case CONFIRM_UP_NAME_ADMIN:
                action = new MemberNameUpAction(this.getView(), this, this.getModel(), this.getPageCache(), dimInfo, BTN_ADMINORG);
                break;

            case BTN_BUSORG:
            case CONFIRM_UP_NAME_BUS:
                action = new MemberNameUpAction(this.getView(), this, this.getModel(), this.getPageCache(), dimInfo, BTN_BUSORG);
                break;
            case BTN_COSTORG:
            case CONFIRM_UP_NAME_COST:
                action = new MemberNameUpAction(this.getView(), this, this.getModel(), this.getPageCache(), dimInfo, BTN_COSTORG);
                break;

            case BTN_ADJUSTORG:
                action = new MemberAdjustAction(this.getView(), this, this.getModel(), this.getPageCache(), dimInfo);
                break;
            case BTN_MEMBER_SYNC:
                action = new MemberSyncAction(this.getView(), this, this.getModel(), this.getPageCache(), dimInfo);
                break;

            case BTN_MOD_STARTDATE:
                action = new BudgetPeriodModifyStartDateAction(this.getView(), this, this.getModel(), this.getPageCache(), dimInfo);
                break;
            case DELVIEW:
            case CONFIRM_DELVIEW:
                action = new ViewDeleteAction(this.getView(), this, this.getModel(), this.getPageCache(), dimInfo);
                break;
            default:
                break;
        }
        return action;
    }

    /**
     * Budget period members get their own add action. Every other dimension uses the generic
     * MemberAddNewAction. Subclasses may override this method.
     */
    protected IAction getMemberAddNewAction(DimManagerInfo dimInfo) {
        IAction action;
        if (isBudgetPeriod(dimInfo)) {
            action = new BudgetPeriodAddNewAction(this.getView(), this, this.getModel(), this.getPageCache(), dimInfo);
        } else {
            action = new MemberAddNewAction(this.getView(), this, this.getModel(), this.getPageCache(), dimInfo);
        }
        return action;
    }

    protected IAction getMemberEditAction(DimManagerInfo dimInfo) {
        return new MemberEditAction(this.getView(), this, this.getModel(), this.getPageCache(), dimInfo);
    }

    protected IAction getViewMemberEditAction(DimManagerInfo dimInfo) {
        return new ViewMemberEditAction(this.getView(), this, this.getModel(), this.getPageCache(), dimInfo);
    }

    /**
     * 初始化维度树状结构
     */
    public void initDimensionTree(EnumTime clickTime) {
        // Rebuilds the dimension tree under a synthetic "root" node, caches the serialized tree,
        // replaces all nodes and expands the root. clickTime then picks the focus: A the default
        // or first dimension, B the last one, C the dimension already in dimInfo.
        dimInfo = getDimManagerInfo();
        TreeView tree = (TreeView) this.getView().getControl(TREE_DIM);
        TreeNode root = new TreeNode();
        root.setId("root");
        List<TreeNode> dimensionNodes = listDimNodes();

        for (TreeNode node : dimensionNodes) {
            root.addChild(node);
        }

        // The tree is serialized before being shown, so the cached copy under CACHE_DIMTREE
        // matches what the user sees.
        this.getPageCache().put(CACHE_DIMTREE, SerializationUtils.serializeToBase64(root));

        //清除现有树数据
        tree.deleteAllNodes();
        tree.addNode(root);
        tree.expand("root");

        if (clickTime == EnumTime.A) {
            initDimTree(tree, root);
        } else if (clickTime == EnumTime.B) {
            addNewDimTree(tree, root, dimInfo);
        } else if (clickTime == EnumTime.C) {
            refreshDimTree(tree, root, dimInfo);
        }
        cacheDimManagerInfo();
    }

    /**
     * 返回可以查询的维度数据
     */
    public List<TreeNode> listDimNodes() {
        // Builds one node per dimension of the current model. The node id is the dimension id, the
        // text is "name(shortnumber)", and the query row is kept as node data. Hidden dimensions
        // are skipped.
        List<TreeNode> dimensionNodes = Lists.newArrayListWithExpectedSize(100);
        // getHideDims must return a modifiable set, because the Account number is added to or
        // removed from it here.
        Set<String> hideDims = getHideDims();
        // Account stays visible on the new form and on old-EB models, and is forced hidden for
        // every other model.
        if (isNewEbForm() || NewEbAppUtil.isOldEbModel(getModelId())) {
            hideDims.remove(SysDimensionEnum.Account.getNumber());
        } else {
            // 其他情况隐藏“科目”维度
            hideDims.add(SysDimensionEnum.Account.getNumber());
        }
        List<DynamicObject> dims = DimensionServiceHelper.queryAllDim(dimInfo.getModel().getId(),
                "id,name,number,shortnumber,membermodel,issysdimension,dseq");
        for (DynamicObject dim : dims) {
            String number = dim.getString("number");
            // 新版表单过滤内部公司维度
            if (isNewEbForm() && SysDimensionEnum.InternalCompany.getNumber().equals(number)) {
                continue;
            }
            if (hideDims.contains(number)) {
                continue;
            }
            TreeNode dimensionNode = new TreeNode();
            dimensionNode.setId(dim.getString("id"));
            dimensionNode.setText(String.format("%s(%s)", dim.getString("name"),
                    dim.getString("shortnumber")));
            dimensionNode.setData(dim);
            dimensionNodes.add(dimensionNode);
        }
        return dimensionNodes;
    }

    /**
     * 加载时默认选中的维度数据
     */
    private void initDimTree(TreeView tree, TreeNode root) {
        // 根据数据集中的默认选择来处理
        String dimId = (String) this.getView().getFormShowParameter().getCustomParam("datasetDimId");
        // 根据dimId可以找到id
        TreeNode node = null;
        // A "datasetDimId" custom parameter, when present and found within MAX_LEVEL levels,
        // chooses the dimension to open on.
        if (StringUtils.isNotEmpty(dimId)) {
            node = root.getTreeNode(dimId, MAX_LEVEL);
        }
        // Without a usable parameter the first listed dimension is taken, so this expects at least
        // one visible dimension.
        if (node == null) {
            // 如果没有默认选择，则选第一条
            node = (TreeNode) root.getChildren().get(0);
        }
        // Focusing the node and firing treeNodeClick on it runs the normal click path, then the
        // selected dimension id is written into dimInfo directly.
        tree.focusNode(node);
        tree.treeNodeClick("root", node.getId());
        dimInfo.setDimension(Long.parseLong(node.getId()));
    }

    /**
     * 新增维度后默认选中的维度数据
     */
    private void addNewDimTree(TreeView tree, TreeNode root, DimManagerInfo dimInfo) {
        // 新建则默认选择最新的那个维度数据
        TreeNode focusNode = (TreeNode) root.getChildren().get(root.getChildren().size() - 1);
        // After a dimension is added, the last node in the listed order is taken as the new one,
        // focused, clicked and stored in dimInfo.
        tree.focusNode(focusNode);
        tree.treeNodeClick("root", focusNode.getId());
        dimInfo.setDimension(Long.parseLong(focusNode.getId()));
    }

    /**
     * 刷新选中维度
     */
    private void refreshDimTree(TreeView tree, TreeNode root, DimManagerInfo dimInfo) {
        // After an edit, the dimension already held in dimInfo is refocused, searching at most 10
        // levels below the root. No click event is fired here.
        long focusNodeId = dimInfo.getDimension().getId();
        tree.focusNode(root.getTreeNode(String.valueOf(focusNodeId), 10));
    }

    /**
     * Dimension numbers to leave out of the dimension tree. listDimNodes modifies the returned
     * set.
     */
    protected abstract Set<String> getHideDims();

    /**
     * Focus rule for initDimensionTree: A for first load and model change, B after adding a
     * dimension, C after editing one.
     */
    public enum EnumTime {
        A, B, C
    }

    /**
     * 刷新Tree和Grid
     */
    protected void refreshList() {
        // No-view dimensions and old EB models reload the whole member grid. Other dimensions let
        // the subclass reload the view node last stored in the page cache.
        if (View.NoViewDimNums.contains(getDimManagerInfo().getDimension().getNumber()) || isEB()) {
            refreshMember();
        } else {
            String nodeId = getPageCache().get("currentNodeKey");
            String tag = getPageCache().get("tag");
            refreshListOrViewMember(nodeId, tag);
        }
        // Any previous search hit or cut member ids refer to rows that were just rebuilt, so both
        // caches are cleared.
        clearCache();
    }

    /**
     * 刷新左面维度成员
     */
    public void refreshMember() {
        // LogStats records the time spent rebuilding, and the result is written to the log at the
        // end.
        LogStats stats = new LogStats("member-log:");
        stats.addInfo("begin-refreshMember.");
        TreeEntryGrid treeEntry = (TreeEntryGrid) this.getControl(TREE_ENTRY_ENTITY);
        // The focused row and the expanded node ids are captured before initMemberTree wipes the
        // grid, so the user's view can be restored afterwards.
        int focusRowIndex = this.getModel().getEntryCurrentRowIndex(TREE_ENTRY_ENTITY);

        List<String> expandIds = (List<String>) treeEntry.getExpandNodes();
        if(expandIds == null){
            expandIds = new ArrayList<String>();
        }

        this.initMemberTree();
        stats.add("end-initMemberTree.");
        treeEntry = (TreeEntryGrid) this.getControl(TREE_ENTRY_ENTITY);

        //刷新前已展开的节点
        Set<String> _expandIdSet = new LinkedHashSet<>(expandIds);
        // 需要记录加载过的行号，避免重复加载
        List<Integer> rowIndexs = new ArrayList<>();
        // 缓存分录数据的引用，加载子节点后置空重新获取
        DynamicObjectCollection objs = null;
        // Each pass reloads the children of one expanded node, so the loop runs once per
        // remembered id. A node that is itself a child of a re-expanded node becomes findable only
        // after its parent's children are inserted.
        for (int i = 0; i < _expandIdSet.size(); i++) {
            int row = -1;
            if (objs == null)
                objs = this.getModel().getEntryEntity(TREE_ENTRY_ENTITY);
            // Scans the current rows for the first row whose id was expanded and whose row index
            // is not yet in rowIndexs. Rows already handled are passed over by resetting row to -1
            // and continuing the scan.
            for (int j = 0; j < objs.size(); j++) {
                // 找到第一个尚未加载过的已展开成员所在行
                if (_expandIdSet.contains(objs.get(j).getString("id"))) {
                    row = j;
                    if (!rowIndexs.contains(row)) {
                        rowIndexs.add(row);
                        break;
                    } else {
                        row = -1;
                    }
                }
            }
            // Example: expanded {A, B}, with A at row 2. Pass one loads A's children and records
            // 2. Pass two skips row 2 and finds B at its new position, say 6. No match leaves row
            // at -1 and the pass does nothing.
            if (row >= 0) {
                Map<String, Object> map = new HashMap<>();
                map.put("rowkey", row);
                map.put("id", objs.get(row).get("id"));

                // Loading children inserts rows and shifts indexes, so the cached collection is
                // dropped and fetched again on the next pass.
                treeEntry.loadChildrenData(map);
                // 清除掉缓存
                objs = null;
            }
        }

        // 展开已加载的行
        treeEntry.expandOne(rowIndexs.stream().mapToInt(Integer::intValue).toArray());
        // Expands every reloaded row, reselects the original focus row, then clears the search and
        // cut caches.
        afterRefreshMemberExpandOne(treeEntry, focusRowIndex);
        clearCache();
        stats.addInfo("end-refreshMember.");
        log.info(stats.toString());
    }

    /**
     * 获取index
     */
    public int getEntryEntityRow(Long id) {
        // Linear scan for the member id. It returns the row's seq minus one, for example seq 3
        // gives index 2, or -1 when the id is not in the grid.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TREE_ENTRY_ENTITY);
        for (DynamicObject object : entryEntity) {
            if (id.longValue() == object.getLong("id")) {
                return (object.getInt("seq")) - 1;
            }
        }
        return -1;
    }
    /**
     * Keeps the old focus row if it still exists. Example: rowcount 3 with focus 3 falls back to
     * row 0. If the count cannot be read, the error is logged and row 0 is used.
     */
    protected void afterRefreshMemberExpandOne(TreeEntryGrid treeEntry, int focusRowIndex) {
        try {
            Object rowcount = treeEntry.getEntryData().getData().get("rowcount");
            if (rowcount != null && Integer.parseInt(rowcount.toString()) <= focusRowIndex) {
                focusRowIndex = 0;
            }
        } catch (Exception e) {
            log.error("get rowcount error, " + e.getMessage(), e);
            focusRowIndex = 0;
        }
        // 选中原焦点行，超出行数时选中第一行
        treeEntry.selectRows(focusRowIndex);
    }

    /**
     * 初始化左面维度成员列表
     */
    protected void initMemberTree() {
        // Rebuilds the member grid from the database for the current dimension or view. Virtual
        // dimensions are collapsed so deeper levels load on demand through queryTreeNodeChildren.
        dimInfo = getDimManagerInfo();
        Long viewId = dimInfo.getViewId();
        String selectFields = getSelectFields(dimInfo);
        String[] properties = getProperties(dimInfo);
        QFBuilder builder = getQueryMemberBuilder(dimInfo);
        boolean isVirtual = isVirtual(dimInfo);

        // 使用模型初始化
        this.getModel().beginInit();
        // 清除所有数据
        this.getModel().deleteEntryData(TREE_ENTRY_ENTITY);

        // Reads from the member entity, or from eb_viewmember when a view is selected, using the
        // subclass's fields, the model/dimension/source/enable filter and the level-first order.
        DynamicObjectCollection _members = QueryServiceHelper.query(getEntityNumber(dimInfo), selectFields, builder.toArray(), getMemberTreeOrderBy());
        DynamicObject[] members = _members != null ? _members.toArray(new DynamicObject[_members.size()]) : new DynamicObject[0];

        // Subclass hook that may reorder or replace the queried rows before they become grid rows.
        members = reGetMember(members, selectFields);

        // beginInit and endInit bracket the delete and rebuild so the model is refilled as one
        // batch before updateView redraws the grid.
        TreeEntryEntityUtils.buildMemberTree(this.getModel(), members, properties, isVirtual, viewId);

        TreeEntryGrid treeEntry = (TreeEntryGrid) this.getControl(TREE_ENTRY_ENTITY);
        // Virtual trees start collapsed with only row 0 expanded. Other trees are shown fully
        // expanded.
        if (isVirtual) {
            treeEntry.setCollapse(true);
            treeEntry.expandOne(0);
        } else {
            treeEntry.setCollapse(false);
        }

        // All known show columns are hidden first, then only the subclass's properties for this
        // dimension are shown again.
        String[] allShowFields = DimShowPropertyEnum.getEnumBySign("all").getShowlist();
        this.getView().setVisible(false, allShowFields);
        this.getView().setVisible(true, properties);
        this.getModel().endInit();
        this.getView().updateView(TREE_ENTRY_ENTITY);

        // 默认选中第一行
        treeEntry.selectRows(0);
    }

    // 供子类扩展
    protected void initMemberTreeV2(String id, Long tarId) {

    }

    /**
     * Orders members by level, then dseq, then number. Subclasses may override it.
     */
    protected String getMemberTreeOrderBy() {
        return "level, dseq, number";
    }

    //按虚拟树方式加载（展开时再加载下级）的系统维度
    private static final Set<String> virtualDims = new HashSet<>();
    static {
        // System dimensions whose members load lazily, one level per expand. isVirtual also treats
        // every non-system dimension as virtual.
        virtualDims.add(SysDimensionEnum.Entity.getNumber());
        virtualDims.add(SysDimensionEnum.Account.getNumber());
        virtualDims.add(SysDimensionEnum.BudgetPeriod.getNumber());  //预算期间
        virtualDims.add(SysDimensionEnum.InternalCompany.getNumber()); //内部公司
    }

    protected static Set<String> getVirtualDims() {
        return virtualDims;
    }

    /**
     * True for custom dimensions and for the system dimensions in virtualDims. It decides lazy
     * loading in initMemberTree and whether queryTreeNodeChildren does anything.
     */
    protected boolean isVirtual(DimManagerInfo dimInfo) {
        String dimNumber = dimInfo.getDimension().getNumber();
        return !dimInfo.getDimension().isSysDimension() || getVirtualDims().contains(dimNumber);
    }

    // 用于章程 进行差异性控制
    protected abstract String getSelectFields(DimManagerInfo dimInfo);

    // 用于章程 进行差异性控制
    protected abstract String[] getProperties(DimManagerInfo dimInfo);

    /**
     * With no view the query targets the dimension's own member entity. With a view, the members
     * come from eb_viewmember.
     */
    protected String getEntityNumber(DimManagerInfo dimInfo) {
        if (IDUtils.isNull(dimInfo.getViewId())) {
            return dimInfo.getDimension().getMembermodel();
        }
        return "eb_viewmember";
    }

    /**
     * Base filter for the top-level member query: current model and dimension, excluding rows of
     * the COSMIC_INVISIBLE source. Disabled members stay visible only for AuditTrail.
     */
    protected QFBuilder getQueryMemberBuilder(DimManagerInfo dimInfo) {
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", dimInfo.getModel().getId());
        builder.add("dimension", "=", dimInfo.getDimension().getId());
        //不显示来源为宇宙的隐藏数据
        builder.add("membersource", "!=", MemberSourceEnum.COSMIC_INVISIBLE.getIndex());
        // 不显示停用的成员（审计线索维度除外）
        if (!dimInfo.getDimension().getNumber().equals(SysDimensionEnum.AuditTrail.getNumber())){
            builder.add("enable", "=", "1");
        }
        return builder;
    }


    /**
     * 强制选择成员
     */
    public void forceMember(DimManagerInfo dimInfo) {
        // Restores the selection to the member stored in dimInfo. The saved row index is tried
        // first when its number still matches. Otherwise the first row with the same number is
        // selected, and nothing is selected when no row matches.
        if (dimInfo == null) {
            return;
        }
        boolean force = false;
        // 先按记录的行号匹配，不匹配时再按编码查找
        DynamicObjectCollection dcs = this.getModel().getEntryEntity(TREE_ENTRY_ENTITY);
        // The saved index is used only when it lies inside 0..size-1, so a shrunken grid falls
        // through to the search by number.
        if (dimInfo.getMember().getSeq() >= 0 && dimInfo.getMember().getSeq() < dcs.size()) {
            if (dcs.get(dimInfo.getMember().getSeq()).getString("number").equals(dimInfo.getMember().getNumber())) {
                TreeEntryGrid entryGrid = (TreeEntryGrid) this.getControl(TREE_ENTRY_ENTITY);
                entryGrid.selectRows(dimInfo.getMember().getSeq());
                force = true;
            }
        }

        if (!force) {
            int count = dcs.size();
            for (int index = 0; index < count; index++) {
                if (dcs.get(index).getString("number").equals(dimInfo.getMember().getNumber())) {
                    TreeEntryGrid entryGrid = (TreeEntryGrid) this.getControl(TREE_ENTRY_ENTITY);
                    entryGrid.selectRows(index);
                    return;
                }
            }

        }
    }

    /**
     * 清除搜索和剪切缓存
     */
    public void clearCache() {
        // Clears both the search-result and cut-member caches.
        this.clearSearchCache();
        this.clearCutCache();
    }

    /**
     * Drops the search focus and result cache, so the next search starts from scratch.
     */
    protected void clearSearchCache() {
        this.getPageCache().remove(CACHE_CURRENTFOCUS);
        this.getPageCache().remove(CACHE_SEARCHRESULT);
    }

    /**
     * Drops the cut member ids for both plain and view members, so a later paste finds nothing to
     * paste.
     */
    protected void clearCutCache() {
        this.getPageCache().remove(CACHE_CUTMEMBERIDS);
        this.getPageCache().remove(CACHE_CUT_VIEW_MEMBERIDS);
    }

    /*
     * 实现TreeNodeQueryListener中的方法，点击+号时候，先操作节点数据
     */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        // Lazy child loading for virtual trees when the user expands a row. Row 0 and non-virtual
        // dimensions are ignored, since the root row and full trees are loaded in initMemberTree.
        dimInfo = getDimManagerInfo();
        int rowKey = evt.getRowKey();
        if (rowKey <= 0 || !isVirtual(dimInfo)) {
            return;
        }

        // Row rowKey+1 exists only when rowKey+2 does not exceed the row count. For example, with
        // 5 rows, rowKey 3 can inspect row 4, while rowKey 4 is the last row and next stays null.
        int entryRowCount = this.getModel().getEntryRowCount(TREE_ENTRY_ENTITY);// 总结点数
        DynamicObject parent = this.getModel().getEntryRowEntity(TREE_ENTRY_ENTITY, rowKey);// 父节点
        long parentId = parent.getLong("id");

        //下级已加载（下一行是带编码的子节点）时不再读取
        DynamicObject next = rowKey + 2 > entryRowCount ? null : this.getModel().getEntryRowEntity(TREE_ENTRY_ENTITY, rowKey + 1);
        // If the next row already has this parent as pid and a non-empty number, the children are
        // loaded and nothing is queried.
        if (next == null || !(next.getLong("pid") == parentId && StringUtils.isNotEmpty(next.getString("number")))) {
            QFBuilder builder = getQueryChildrenBuilder(dimInfo, parent);

            // Children come from the same entity as the top level but are ordered only by dseq and
            // number, using the subclass's select fields.
            DynamicObjectCollection _members = QueryServiceHelper.query(getEntityNumber(dimInfo), getSelectFields(dimInfo), builder.toArray(), "dseq,number");
            //其他自定义排序，自定义过滤
            DynamicObject[] members = _members != null ? _members.toArray(new DynamicObject[_members.size()]) : new DynamicObject[0];
            reGetMember(members, getSelectFields(dimInfo));

            // The child rows are inserted directly below the parent row, keyed to its id, with the
            // same shown properties as the top level.
            TreeEntryEntityUtils.batchInsertTreeEntryRows(this.getModel(), members, getProperties(dimInfo), rowKey, parentId);

            TreeEntryGrid treeEntry = (TreeEntryGrid) this.getControl(TREE_ENTRY_ENTITY);

            //未处于全部展开时才刷新分录界面
            String expandAll = getPageCache().get("expandAll");
            // The view is redrawn per expand only when the page cache has no "expandAll" marker.
            if (StringUtils.isEmpty(expandAll)) {
                this.getView().updateView(TREE_ENTRY_ENTITY);
            }

            // The model cache is updated before the new rows are collapsed and the parent row is
            // reselected.
            this.getModel().updateCache();
            // New child rows start collapsed, so their own children load only when expanded in
            // turn.
            collapseExpNode(rowKey + 1, members.length, treeEntry);
            selectRows(treeEntry, rowKey);
        }
    }

    /**
     * Filter for one level of children: same model and dimension, the given parent, enabled only,
     * and COSMIC_INVISIBLE source excluded. Unlike the top-level query, AuditTrail gets no
     * exception here.
     */
    protected QFBuilder getQueryChildrenBuilder(DimManagerInfo dimInfo, DynamicObject parent) {
        long modelId = dimInfo.getModel().getId();
        long dimensionId = dimInfo.getDimension().getId();
        long parentId = parent.getLong("id");

        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", modelId);
        builder.add("dimension", "=", dimensionId);
        builder.add("parent", "=", parentId);
        builder.add("enable", "=", "1");
        //不显示来源为宇宙的隐藏数据
        builder.add("membersource", "!=", MemberSourceEnum.COSMIC_INVISIBLE.getIndex());
        return builder;
    }

    /**
     * Collapses rowCount consecutive rows starting at beginRow. For example, beginRow 5 and
     * rowCount 3 collapse rows 5, 6 and 7, and a count of 0 does nothing.
     */
    private void collapseExpNode(int beginRow, int rowCount, TreeEntryGrid entryGrid) {
        if (rowCount == 0) {
            return;
        }
        int[] allRowIndexs = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            allRowIndexs[i] = beginRow + i;
        }
        entryGrid.collapseOne(allRowIndexs);
    }

    /**
     * Handles a click on the dimension tree or the view tree. It updates the state, clears the
     * selected member, refreshes the label, links and buttons, and caches the state.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        log.info("baseDimensionManger-treeNodeClick");
        // Cut member ids are dropped first, so a member cut under one dimension or view cannot be
        // pasted under another.
        this.clearCutCache();
        dimInfo = getDimManagerInfo();
        TreeView tree = (TreeView) evt.getSource();
        TreeView.TreeState state = tree.getTreeState();
        Map<String, Object> focusNode = state.getFocusNode();

        if (TREE_DIM.equals(tree.getKey())) {
            // Choosing a dimension forgets the view-tree node stored under "currentNodeKey".
            this.getPageCache().remove("currentNodeKey");
            dimTreeNodeClick(evt, dimInfo, focusNode);
        } else {
            if (focusNode != null && TREE_VIEW.equals(tree.getKey())) {
                viewTreeNodeClick(evt, dimInfo, focusNode);
            }
        }
        // The previous member belonged to the old node, so it is cleared before clickTreeAction
        // may rebuild the grid.
        dimInfo.setMemberNull();  //点击树的时候，将之前选择的成员清空
        clickTreeAction(tree);
        cacheDimManagerInfo();
    }
    //#region 维度树节点点击事件
    protected void dimTreeNodeClick(TreeNodeEvent evt, DimManagerInfo dimInfo, Map<String, Object> focusNode) {
        // Stores the clicked dimension id and resets the view to 0, so the new dimension opens on
        // its own members.
        if (focusNode != null) {
            String dimensionId = focusNode.get("id").toString();
            dimInfo.setDimension(Long.parseLong(dimensionId));
            dimInfo.setView(0L);
        }
    }

    /**
     * No-op hook for view-tree clicks. treeNodeClick calls it only when the view tree has a focus
     * node.
     */
    protected void viewTreeNodeClick(TreeNodeEvent evt, DimManagerInfo dimInfo, Map<String, Object> focusNode) {

    }
    //#endregion

    protected void clickTreeAction(TreeView tree) {

        // The label shows the dimension name for the dimension tree and the view name for the view
        // tree.
        String key = tree.getKey();
        if (TREE_DIM.equals(key)) {
            setLabelName(ResManager.loadResFormat("%1维度成员", "DimensionManagerList_3",
                    "epm-eb-formplugin", dimInfo.getDimension().getName()));
        } else if (TREE_VIEW.equals(key)) {
            setLabelName(ResManager.loadResFormat("%1成员", "DimensionManagerList_42",
                    "epm-eb-formplugin", dimInfo.getView().getName()));
        }
        // The number-column link and the button set both depend on the dimension and view just
        // chosen, so they are reset on every click.
        Long viewId = dimInfo.getViewId();
        setHyperLink(viewId);
        setBtnVisible(dimInfo);

        // Only no-view dimensions and EB models rebuild the member grid here. For other dimensions
        // the grid is not reloaded on this path.
        if (View.NoViewDimNums.contains(dimInfo.getDimension().getNumber()) || dimInfo.getModel().isEb()) {
            this.initMemberTree();
        }
    }

    /**
     * Sets the "ln" (link) property of the number column, which makes member numbers clickable
     * through hyperLinkClick.
     */
    protected void setHyperLink(Long viewId) {
        //成员超链接
        TreeEntryGrid treeEntryGrid = (TreeEntryGrid) this.getControl(TREE_ENTRY_ENTITY);
        // Budget periods link only when the model allows user-defined periods. ChangeType and
        // Entity always link. Other dimensions link only when no view is selected.
        if ("BudgetPeriod".equals(dimInfo.getDimension().getNumber())) {
            //判断是否是允许用户定义预算期间
            Boolean showFlag = Boolean.FALSE;
            if (MemberParamsUtils.isPeriodUserDefine(getModelId())) {
                showFlag = Boolean.TRUE;
            }
            treeEntryGrid.setColumnProperty("number", "ln", showFlag);
        } else if (isChangeType(dimInfo) || isEntity(dimInfo)) {
            //变动类型或实体维度
            treeEntryGrid.setColumnProperty("number", "ln", Boolean.TRUE);
        }
        //修改hyperlink属性
        else if (IDUtils.isNull(viewId)) {
            treeEntryGrid.setColumnProperty("number", "ln", Boolean.TRUE);
        } else {
            treeEntryGrid.setColumnProperty("number", "ln", Boolean.FALSE);
        }
    }

    protected void setLabelName(String name) {
        Label label = (Label) this.getControl(LABEL_MEMBERNAME);
        label.setText(name);
    }

    /**
     * Shows only the operation buttons that belong to the dimension's member entity. With a view
     * selected, a view whose usage is "1" uses the "analyseView" set, and any other view uses
     * "noButton".
     */
    protected void setBtnVisible(DimManagerInfo dimInfo) {
        String memberKey = dimInfo.getDimension().getMembermodel();
        Long viewId = dimInfo.getViewId();
        if (IDUtils.isNotNull(viewId)){
            QFilter qFilter = new QFilter("id", "=", viewId);
            DynamicObject view = QueryServiceHelper.queryOne("eb_dimensionview",  "id,usage", qFilter.toArray());
            if (view != null && "1".equals(view.getString("usage"))){
                memberKey = "analyseView"; //分析视图
            }else {
                memberKey = "noButton";
            }
        }
        String[] operateKeys = getOperateKeys(memberKey);
        // Every operation button is hidden first, then the chosen set is shown, so no button
        // remains visible from the previous dimension.
        this.getView().setVisible(false, getOperateAllKeys());
        this.getView().setVisible(true, operateKeys);
    }

    //获取操作key
    protected String[] getOperateKeys(String entityNumber) {
        // Looks up the operation button keys for this model and key in DimOperationEnum. It calls
        // getModelId, so it throws when no model is chosen.
        return DimOperationEnum.getOperateKeys(getModelId().longValue(),entityNumber);
    }

    //获取所有操作key
    protected String[] getOperateAllKeys() {
        // Keys of every operation button, hidden before each setBtnVisible call.
        return DimOperationEnum.ALL.getOperateKeys();
    }

    /**
     * Runs the subclass search only after the input passes isSearch, clearing the previous search
     * state first so the result cursor restarts.
     */
    @Override
    public void search(SearchEnterEvent evt) {

        if (isSearch(evt)) {
            clearSearchCache();
            doSearch(evt);
        }
    }

    /**
     * Shows a tip and returns false when no model is loaded, no dimension is chosen, or the input
     * is blank after trimming. Otherwise it returns true.
     */
    private boolean isSearch(SearchEnterEvent evt) {
        String text = evt.getText().trim().toLowerCase(); // 搜索框内容
        dimInfo = getDimManagerInfo();
        if (dimInfo.getModel() == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系",
                    "EbDimensionManagerList_1", "epm-eb-formplugin"));
            return false;
        }
        if (dimInfo.getDimension() == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择维度",
                    "EbDimensionManagerList_32", "epm-eb-formplugin"));
            return false;
        }
        if (StringUtils.isEmpty(text)) {
            this.getView().showTipNotification(ResManager.loadKDString("请输入要查询的内容。",
                    "EbDimensionManagerList_33", "epm-eb-formplugin"));
            return false;
        }
        return true;
    }

    // 用于 章程
    abstract void doSearch(SearchEnterEvent evt);

    /**
     * Reads the model id from the form's model field and throws a business exception when the
     * field is empty. Several handlers rely on that exception to stop early.
     */
    @Override
    public Long getModelId() {
        Object model = this.getModel().getValue("model");
        if (model == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择体系", "DimensionManagerList_2", "epm-eb-formplugin"));
        }
        return ((DynamicObject) model).getLong("id");
    }

    // 用于章程
    protected DynamicObject[] reGetMember(DynamicObject[] members, String selectFields) {
        // Subclass hook for post-processing queried member rows. The base version returns the
        // array unchanged.
        return members;
    }

    /**
     * Selects one grid row. queryTreeNodeChildren calls it to reselect the parent row after
     * loading its children, and subclasses may override it.
     */
    protected void selectRows(TreeEntryGrid treeEntry, int rowKey) {
        treeEntry.selectRows(rowKey);
    }

    /**
     * Runs before item-click handling of the main/sub data flow and refreshes the selected member
     * from the grid, so the action sees the current row.
     */
    @Override
    public void mainSubReadyForDataBeforeItemClick(){
        super.mainSubReadyForDataBeforeItemClick();
        setMemberId();//重设dimInfo的memberId
    }

}
