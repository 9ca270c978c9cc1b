/*
 * Lists budget models and their sub-models in a tree grid, where saved models from epm_model and
 * staged sub-model records from the main-sub service appear side by side. initTreeView loads
 * enabled, permitted models of level 0 or 1, queryTreeNodeChildren inserts children when a node
 * expands, and renderTreeView fills each row, marking staged rows with mainsubstatus "0". Toolbar
 * clicks pass through beforeItemClick, which can cancel them, before itemClick opens the matching
 * form or starts deletion. closedCallBack and confirmCallBack mostly rebuild the tree through
 * refreshTreeView, which repeats the quick search kept in the page cache under FILTERSEARCH.
 */
package kd.epm.eb.formplugin.sonmodel;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.epm.eb.business.DimensionView.ViewMemberUpgradeService;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.adminmode.CurrentModeEnum;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.sonmodel.BgmdMainSubControlHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.control.controlprocess.replace.SimpleObject;
import kd.epm.eb.formplugin.sonmodel.service.MainSubModelService;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 主子体系.
 */
public class BgmdMainSubModelList extends AbstractFormPlugin implements TreeNodeClickListener, TreeNodeQueryListener, HyperLinkClickListener, ItemClickListener {
    /**
     * Key of the tree grid control and also of its entry entity in the form model, so every row
     * read, insert, delete and view update in this plugin uses the same name.
     */
    private static final String TREEENTRYENTITY = "treeentryentity";
    /**
     * Entity and form id of saved models; queries, loads, the new and edit forms and the
     * quick-filter container are all bound to it.
     */
    private static final String EBMODEL = "epm_model";
    private static final String TBLNEW = "tblnew";
    private static final String TBLNEWSUB = "tblnewsub";
    private static final String BAR_MODIFIER = "bar_modifier";
    private static final String TBLDEL = "tbldel";
    private static final String DISTRIBUTE = "distribute";
    private static final String BTNQUERYDATA = "btnquerydata";
    private static final String TBLREFRESH = "tblrefresh";
    private static final String TBLCLOSE = "tblclose";
    private static final String BTN_SYNC = "btn_sync";
    private static final String BTN_SYN_LOG = "btn_syn_log";
    /**
     * Page-cache key holding the last non-empty quick-filter list in serialized form;
     * refreshTreeView checks it to decide whether a rebuild must be followed by searchModel.
     */
    private static final String FILTERSEARCH = "filterSearch";

    private static final Log log = LogFactory.getLog(BgmdMainSubModelList.class);

    /**
     * Hides the sync button when the page's data is created, then fills the grid with the
     * top-level models; no extra filters are passed, so only the enable and permission conditions
     * from setFilter apply.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        getView().setVisible(false, BTN_SYNC);

        // 加载预算体系树
        initTreeView(null);
    }

    /**
     * Registers this plugin for cell and hyperlink clicks on the tree grid and binds the
     * quick-filter container to epm_model fields, so its search clicks reach
     * filterContainerSearchClick with filters built on model properties. The filter container is
     * optional: when the form has none, only the grid listeners are added.
     */
    @Override
    public void initialize() {
        super.initialize();

        TreeEntryGrid memberTree = this.getControl(TREEENTRYENTITY);
        memberTree.addCellClickListener(this);
        memberTree.addHyperClickListener(this);

        FilterContainer fc = this.getControl("filtercontainerap");
        if (Objects.nonNull(fc)) {
            fc.getContext();
            fc.setBillFormId(EBMODEL);
            fc.addSearchClickListener(this::filterContainerSearchClick);
        }
    }


    /**
     * 快速过滤条件
     */
    private void filterContainerSearchClick(SearchClickEvent searchClickEvent) {
        // The filters are not passed to initTreeView: the whole permitted tree is rebuilt first
        // and searchModel then prunes it using only the first filter's value. Caching the list
        // lets refreshTreeView repeat the same search after later edits; an empty search drops the
        // cache so refreshes show the full tree again.
        List<QFilter> fastQFilters = searchClickEvent.getFastQFilters();
        if (CollectionUtils.isNotEmpty(fastQFilters)) {
            this.getPageCache().put(FILTERSEARCH, ObjectSerialUtil.toByteSerialized(fastQFilters));
            initTreeView(null);
            searchModel(fastQFilters);
        } else {
            this.getPageCache().remove(FILTERSEARCH);
            initTreeView(null);
        }
    }

    /**
     * Routes clicks on the toolbar named toolbarap to beforeItemClick and then itemClick.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
    }

    /**
     * Handles links in grid cells: the perm column opens the admin assignment form, and any other
     * link opens either the model home page for a saved row or the main-sub editor for a staged
     * row.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        super.hyperLinkClick(hyperLinkClickEvent);
        int row = hyperLinkClickEvent.getRowIndex();

        if ("perm".equals(hyperLinkClickEvent.getFieldName())) {
            // 打开体系管理员设置页
            openModelPermPage(row);
        } else {
            // 打开体系主页信息
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TREEENTRYENTITY);
            DynamicObject object =entryEntity.get(row);
            if(object.getBoolean("mainsubstatus")){
                openSaveModel(row);
            }else{
                // A staged row's model field holds the id of its eb_mainsubmodel_base record,
                // because createModelData copies that record's id into the row, so the record is
                // fetched by that id to find its main model and the editor opens against that main
                // model in modify mode. An empty model value or a missing record ends the click
                // with no message.
                String model=object.getString("model");
                if(StringUtils.isEmpty(model)){
                    return;
                }
                QFBuilder  qfBuilder=new QFBuilder("id","=",Long.parseLong(model));
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_mainsubmodel_base", "id,mainmodel", qfBuilder.toArray());
                if(dynamicObject==null){
                    return;
                }
                long mainmodel=dynamicObject.getLong("mainmodel");
                openMainSubModel(false, row, mainmodel, "modify");
            }
        }
    }

    /**
     * Answers false to the base plugin's model-check query for this list.
     */
    @Override
    public boolean isCheckModel() {
        return false;
    }

    /**
     * Runs before itemClick and can cancel the click, so itemClick branches that read
     * selectedRows[0] without checking the count rely on the checks here. Three checks apply in
     * turn: a selection requirement, an admin check for dimension control, and a single-row admin
     * check for the admin-mode, announcement, scheme and execution buttons.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        final String key = evt.getItemKey();
        final TreeEntryGrid treeEntryGrid = this.getControl(TREEENTRYENTITY);
        final int[] selectedRows = treeEntryGrid.getSelectRows();
        // Only the import, new, refresh, close, test-rollback, view-upgrade and sync-log keys may
        // run with nothing selected; for any other key an empty selection cancels the click and
        // returns, so the checks below can read selectedRows[0].
        if (!"import".equals(key) && !TBLNEW.equals(key) && !TBLREFRESH.equals(key) && !TBLCLOSE.equals(key)
                && !"btn_close".equals(key) && !"testrollback".equals(key) && !"btnviewupgrade".equals(key) && !StringUtils.equals(BTN_SYN_LOG, key)
                && selectedRows.length < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条执行数据。", "BgmdModelList_1", "epm-eb-formplugin"));
            evt.setCancel(true);
            return;
        }

        // Dimension control needs a sub-model: the row's shownumber must match the number of an
        // eb_mainsubmodel_base record, whose mainmodel gives the parent. The main model is then
        // read by that id and the row's own model by shownumber, and the click is refused only
        // when the user administers neither; for example, an administrator of the main model alone
        // may proceed.
        if (StringUtils.equals("btn_dimcontrol", key)) {// 维度控制
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("treeentryentity", selectedRows[0]);
            if (entryRowEntity != null) {
                QFilter qFilter = new QFilter("number", QCP.equals, entryRowEntity.getString("shownumber"));
                DynamicObject queryOne = QueryServiceHelper.queryOne("eb_mainsubmodel_base", "id, mainmodel", qFilter.toArray());
                if (queryOne == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择子体系或孙体系数据。", "BgmdMainSubModelList_19", "epm-eb-formplugin"));
                    evt.setCancel(true);
                    return;
                }
                long mainModelId = 0L;
                long subModelId = 0L;
                String mainModelName = "";
                String subModelName = "";
                // The user's administered model ids are read once and checked against both the
                // main and the sub model below.
                Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser();
                qFilter = new QFilter("id", QCP.equals, queryOne.getLong("mainmodel"));
                queryOne = QueryServiceHelper.queryOne(EBMODEL, "id,name", qFilter.toArray());
                if (Objects.isNull(queryOne)) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前体系的主体系不存在。", "BgmdMainSubModelList_22", "epm-eb-formplugin"));
                    evt.setCancel(true);
                    return;
                }
                mainModelId = queryOne.getLong("id");
                mainModelName = queryOne.getString("name");

                qFilter = new QFilter("shownumber", QCP.equals, entryRowEntity.getString("shownumber"));
                queryOne = QueryServiceHelper.queryOne(EBMODEL, "id, name", qFilter.toArray());
                if (Objects.isNull(queryOne)) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前体系不存在。", "BgmdMainSubModelList_23", "epm-eb-formplugin"));
                    evt.setCancel(true);
                    return;
                }
                subModelId = queryOne.getLong("id");
                subModelName = queryOne.getString("name");

                if (!modelIds.contains(mainModelId) && !modelIds.contains(subModelId)) {
                    this.getView().showTipNotification(ResManager.loadResFormat("当前用户不是子体系( %1 ) 或主体系（%2）的体系管理员，不可查看或修改管控策略。", "BgmdMainSubModelList_24", "epm-eb-formplugin", subModelName, mainModelName));
                    evt.setCancel(true);
                }
            }
        }

        // These six keys act on one model: more than one selected row cancels, and with exactly
        // one row the user must administer the row's model. If the row's model id matches no
        // epm_model record, as with a staged row, the admin check is skipped and the click goes
        // on.
        if ("btn_openadmin".equals(key) || "btn_closeadmin".equals(key) || "btn_announcement".equals(key) || "btn_mntscheme".equals(key)
                || "btn_executelog".equals(key) || "btn_executeplan".equals(key)) {
            if (selectedRows != null && selectedRows.length > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "BgmdModelList_7", "epm-eb-formplugin"));
                evt.setCancel(true);
            } else if (selectedRows != null && selectedRows.length == 1) {
                final Set<Long> ids = MemberPermHelper.getLimitedModelListByUser();
                final DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(TREEENTRYENTITY, selectedRows[0]);
                if (entryRowEntity != null) {
                    final QFilter qFilter = new QFilter("id", QCP.equals, entryRowEntity.getLong("model"));
                    final DynamicObject queryOne = QueryServiceHelper.queryOne(EBMODEL, "id,name", qFilter.toArray());
                    if (queryOne != null && !ids.contains(queryOne.getLong("id"))) {
                        this.getView().showTipNotification(ResManager.loadKDString("仅体系管理员允许执行该操作。", "BgmdModelList_17", "epm-eb-formplugin"));
                        evt.setCancel(true);
                        return;
                    }
                }
            }
        }
    }

    private boolean queryExecutePlan(Long modelid) {
        final QFilter filter = new QFilter("model", QCP.equals, modelid);
        final QFilter filter1 = new QFilter("status", QCP.in, new String[]{"1", "2"});
        return QueryServiceHelper.exists("eb_mnt_executeplan", new QFilter[]{filter, filter1});
    }

    private boolean queryModelCurrentMode(Long modelid) {
        final DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(modelid, EBMODEL, "currentmode");
        return dynamicObject != null && CurrentModeEnum.ADMIN.getIndex().equals(dynamicObject.getString("currentmode"));
    }

    /**
     * Dispatches on the item key after beforeItemClick has let the click through; each branch
     * checks what it needs, mostly a single selected row, saved status or admin rights, before
     * opening a form or asking for confirmation.
     */
    @Override
    public void itemClick(final ItemClickEvent evt) {
        super.itemClick(evt);
        final String key = evt.getItemKey();

        if (TBLNEW.equals(key)) {
            // Opens a blank model form in a modal window; its close callback "modelnew" rebuilds
            // the tree and opens the new model's home page when the form returns data.
            final BaseShowParameter param = new BaseShowParameter();
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setFormId(EBMODEL);

            param.setStatus(OperationStatus.ADDNEW);
            final CloseCallBack closeCallBack = new CloseCallBack(this, "modelnew");
            param.setCloseCallBack(closeCallBack);
            // The caption is replaced only for the eb app; other apps keep the form's own caption.
            if (this.isEb()) {
                param.setCaption(ResManager.loadKDString("费用预算体系", "BgmdModelList_12", "epm-eb-formplugin"));
            }

            this.getView().showForm(param);
        }
        else if (DISTRIBUTE.equals(key)) {
            final TreeEntryGrid treeEntryGrid = this.getControl(TREEENTRYENTITY);
            final int[] selectedRows = treeEntryGrid.getSelectRows();
            // Admin assignment works on exactly one row; openModelPermPage then refuses staged
            // rows and models the user does not administer.
            if (selectedRows.length != 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录进行管理员指定。", "BgmdModelList_2", "epm-eb-formplugin"));
                return;
            }
            openModelPermPage(selectedRows[0]);
        }
        else if (BAR_MODIFIER.equals(key)) {
            final TreeEntryGrid treeEntryGrid = this.getControl(TREEENTRYENTITY);
            final int[] selectedRows = treeEntryGrid.getSelectRows();
            if (selectedRows.length != 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一行记录进行修改。", "TargetSchemeDimMapperListPlugin_2", "epm-eb-formplugin"));
                return;
            }
            // mainsubstatus is "1" for saved models and "0" for staged ones, as renderTreeView
            // sets it, so only saved rows open the edit form.
            boolean isSave = StringUtils.equals("1", String.valueOf(this.getModel().getValue("mainsubstatus", selectedRows[0])));
            if (isSave) {
                final Long modelId = IDUtils.toLong(this.getModel().getValue("model", selectedRows[0]));
                // checkModelPer returns the ids the user does not administer, so a non-empty
                // result means the user is not this model's administrator.
                if (CollectionUtils.isNotEmpty(this.checkModelPer(Sets.newHashSet(modelId)))) {
                    this.getView().showTipNotification(ResManager.loadKDString("只有体系管理员才允许执行该操作。", "BgmdMainSubModelList_16", "epm-eb-formplugin"));
                    return;
                }
                // The "modifierclose" callback rebuilds the tree so edited names and fields show
                // at once.
                final CloseCallBack close = new CloseCallBack(this, "modifierclose");
                final BaseShowParameter param = new BaseShowParameter();
                param.getOpenStyle().setShowType(ShowType.Modal);
                param.setFormId(EBMODEL);
                param.setPkId(modelId);
                param.setStatus(OperationStatus.EDIT);
                param.setCloseCallBack(close);
                this.getView().showForm(param);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("不允许修改暂存体系,请点击超链完成体系创建。", "BgmdMainSubModelList_0", "epm-eb-formplugin"));
            }
        }
        else if (BTNQUERYDATA.equals(key)) {
            final TreeEntryGrid treeEntryGrid = this.getControl(TREEENTRYENTITY);
            final int[] selectedRows = treeEntryGrid.getSelectRows();
            if (selectedRows.length != 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "BgmdModelList_7", "epm-eb-formplugin"));
                return;
            }
            final Long modelId = IDUtils.toLong(this.getModel().getValue("model", selectedRows[0]));
            final Set<Long> ids = MemberPermHelper.getLimitedModelListByUser();
            if (!ids.contains(modelId)) {
                this.getView().showTipNotification(ResManager.loadResFormat("只有体系管理员才允许进行数据查询。", "BgmdMainSubModelList_4", "epm-eb-formplugin", new Object[] { this.getModel().getValue("name", selectedRows[0]) }));
                return;
            }
            DynamicObjectCollection treeentryentity = this.getView().getModel().getEntryEntity(TREEENTRYENTITY);
            DynamicObject dynamicObject = treeentryentity.get(selectedRows[0]);
            String shownumber = dynamicObject.getString("shownumber");

            // A staged row's shownumber has no epm_model record, so this existence check turns
            // staged rows away with a message instead of opening the query page.
            boolean exists = QueryServiceHelper.exists(EBMODEL, new QFilter("shownumber", QCP.equals, shownumber).toArray());
            if(exists) {
                openQueryData(key, modelId);
            }else{
                this.getView().showTipNotification(ResManager.loadKDString("当前所选体系不存在。无法查询数据。", "BgmdMainSubModelList_5", "epm-eb-formplugin"));
            }
        } else if ("tbldel".equals(key)) {
            TreeEntryGrid treeEntryGrid = this.getControl("treeentryentity");
            int[] selectedRows = treeEntryGrid.getSelectRows();
            if (selectedRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择数据。", "QingAnalysisDsListPlugin_4", "epm-eb-formplugin"));
                return;
            }
            // Only saved rows are collected here; staged rows skip this admin check and are
            // checked in confirmCallBack against the administrators of their main model. The map
            // keeps each id's display name for the refusal message.
            Set<Long> selectIds = new HashSet<>(16);
            Map<Long, String> map = new HashMap<>(16);
            for (int selectedRow : selectedRows) {
                if (StringUtils.equals(String.valueOf(this.getModel().getValue("mainsubstatus", selectedRow)), "1")) {
                    selectIds.add(IDUtils.toLong(this.getModel().getValue("model", selectedRow)));
                    map.put(IDUtils.toLong(this.getModel().getValue("model", selectedRow)), String.valueOf(this.getModel().getValue("name", selectedRow)));
                }
            }
            // Names of models the user does not administer are joined with full-width commas, a
            // trailing one included, and the deletion stops before any confirmation is shown.
            Set<Long> notPerIds = this.checkModelPer(selectIds);
            if (CollectionUtils.isNotEmpty(notPerIds)) {
                StringBuilder sb = new StringBuilder();
                for (Long notPerId : notPerIds) {
                    if (map.containsKey(notPerId)) {
                        sb.append(map.get(notPerId)).append("，");
                    }
                }
                this.getView().showTipNotification(ResManager.loadResFormat("%1 不是体系管理员，不能进行删除操作。", "BgmdMainSubModelList_17", "epm-eb-formplugin", sb.toString()));
                return;
            }

            Set<Long> set = new HashSet<>(16);
            // getAllSubIds fills set from the selected saved ids; deletion goes on only when every
            // id it returns is itself selected. For example, if it returns an id that is not among
            // the selected rows, isAll turns false and a business exception ends the click.
            BgmdMainSubControlHelper.getInstance().getAllSubIds(set, selectIds);
            boolean isAll = true;
            for (Long id : set) {
                if (!selectIds.contains(id)) {
                    isAll = false;
                    break;
                }
            }

            // When the check passes, the click only asks for confirmation; the actual deletion
            // runs in confirmCallBack under the "deleteModel" callback id once the user answers.
            if (!isAll) {
                throw new KDBizException(ResManager.loadKDString("当前体系存在子体系，不允许删除。", "BgmdMainSubModelList_6", "epm-eb-formplugin"));
            }

            // 是否确认删除
            this.getView().showConfirm(ResManager.loadKDString("删除体系将同时删除其包含的所有维度和维度成员，此操作不可逆，是否确认删除？", "BgmdMainSubModelList_7", "epm-eb-formplugin"),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("deleteModel", this));

        } else if (TBLREFRESH.equals(key)) {
            refreshTreeView();
        } else if ("tblnewsub".equals(key)) {
            final TreeEntryGrid treeEntryGrid = this.getControl(TREEENTRYENTITY);
            final int[] selectedRows = treeEntryGrid.getSelectRows();
            if (selectedRows.length != 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "BgmdModelList_7", "epm-eb-formplugin"));
                return;
            }
            boolean isSave = StringUtils.equals("1", String.valueOf(this.getModel().getValue("mainsubstatus", selectedRows[0])));
            if (isSave) {
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TREEENTRYENTITY);
                long modelId = entryEntity.get(selectedRows[0]).getLong("model");
                // queryLevel is asked for the selected model's level; a result of 3 blocks adding
                // a child, and only after that is the admin check applied.
                int level = BgmdMainSubControlHelper.getInstance().queryLevel(modelId);
                if (level == 3) {
                    this.getView().showTipNotification(ResManager.loadKDString("系统不允许新增第3级子体系。", "BgmdMainSubModelList_1", "epm-eb-formplugin"));
                    return;
                }
                if (CollectionUtils.isNotEmpty(this.checkModelPer(Sets.newHashSet(modelId)))) {
                    this.getView().showTipNotification(ResManager.loadKDString("只有主体系管理员才允许新增子体系，请联系体系管理员处理。", "BgmdMainSubModelList_15", "epm-eb-formplugin"));
                    return;
                }
                // Passing 0 as mainmodel makes openMainSubModel use the selected row's own model
                // id, and "addNew" keeps this tab's page id apart from a modify tab for the same
                // model.
                this.openMainSubModel(true, selectedRows[0], 0, "addNew");
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("暂存体系无法新增子体系。", "BgmdMainSubModelList_25", "epm-eb-formplugin"));
            }
        }
        else if (TBLCLOSE.equals(key)) {
            this.getView().close();
        }
        else if (BTN_SYNC.equals(key)) {
            this.handleModelSyncItemClick();
        } else if (BTN_SYN_LOG.equals(key)) {
            this.handleModelSyncLogItemClick();
        } else if ("test".equals(key)) {
            Set<Long> set = new HashSet<>(16);
            set.add(UserUtils.getUserId());
            BgmdMainSubControlHelper.getInstance().sendMessage(this.getView(), 1371106870739330048L, set, null, null);
        } else if (BTNQUERYDATA.equals(key) || "btndeletedata".equals(key)) {
            final TreeEntryGrid treeEntryGrid = this.getControl(TREEENTRYENTITY);
            final int[] selectedRows = treeEntryGrid.getSelectRows();
            if (selectedRows.length != 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "BgmdModelList_7", "epm-eb-formplugin"));
                return;
            }
            // For btndeletedata the row must be a saved model and the user its administrator;
            // openQueryData then opens the data-delete form for that model.
            boolean isSave = StringUtils.equals("1", String.valueOf(this.getModel().getValue("mainsubstatus", selectedRows[0])));
            if (!isSave) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择已创建体系。", "BgmdMainSubModelList_14", "epm-eb-formplugin"));
                return;
            }

            final Long modelId = IDUtils.toLong(this.getModel().getValue("model", selectedRows[0]));
            final String modelName = String.valueOf(this.getModel().getValue("name", selectedRows[0]));
            final Set<Long> ids = MemberPermHelper.getLimitedModelListByUser();
            if (!ids.contains(modelId)) {
                this.getView().showTipNotification(ResManager.loadResFormat("用户非%1体系的管理员。", "BgmdModelList_11", "epm-eb-formplugin", modelName));
                return;
            }
            openQueryData(key, modelId);
        } else if (StringUtils.equals("btn_dimcontrol", key)) {
            final TreeEntryGrid treeEntryGrid = this.getControl(TREEENTRYENTITY);
            final int[] selectedRows = treeEntryGrid.getSelectRows();
            if (selectedRows.length != 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择一个子体系。", "BgmdModelList_6", "epm-eb-formplugin"));
                return;
            }
            // beforeItemClick has already matched the row to a main-sub record and checked admin
            // rights; this branch only passes the sub-model's id and number to the
            // dimension-control form, whose "dimcontrol" callback reports a successful save.
            final Long modelId = IDUtils.toLong(this.getModel().getValue("model", selectedRows[0]));
            String number = String.valueOf(this.getModel().getValue("shownumber", selectedRows[0]));

            // 跳转维度控制
            FormShowParameter param = new FormShowParameter();
            param.setFormId("eb_mainsub_dimcontrol");
            param.setCustomParam("subModelId", modelId);
            param.setCustomParam("subModelNumber", number);
            param.getOpenStyle().setShowType(ShowType.Modal);

            CloseCallBack callBack = new CloseCallBack(this, "dimcontrol");
            param.setCloseCallBack(callBack);
            this.getView().showForm(param);
        } else if ("btn_openadmin".equals(key)) {
            // 打开体系公告
            final TreeEntryGrid treeEntryGrid = this.getControl(TREEENTRYENTITY);
            final int[] selectedRows = treeEntryGrid.getSelectRows();
            // No count check here: beforeItemClick has already cancelled this key unless exactly
            // one row is selected, so selectedRows[0] exists.
            final Long modelId = IDUtils.toLong(this.getModel().getValue("model", selectedRows[0]));

            final FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("eb_announcement");
            formShowParameter.setParentPageId(this.getView().getPageId());
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCustomParam("modelid", modelId);
            this.getView().showForm(formShowParameter);
        } else if ("btn_executelog".equals(key) || "btn_executeplan".equals(key)) {
            final FormShowParameter formShowParameter = new FormShowParameter();
            final TreeEntryGrid treeEntryGrid = this.getControl(TREEENTRYENTITY);
            final int[] selectedRows = treeEntryGrid.getSelectRows();
            // The key picks the list form, execution log or execution plan, which opens in a new
            // main tab with the row's model id under "model".
            final Long modelId = IDUtils.toLong(this.getModel().getValue("model", selectedRows[0]));
            formShowParameter.setCustomParam("model", modelId);
            formShowParameter.setFormId("btn_executelog".equals(key) ? "eb_mnt_executeloglist" : "eb_mnt_executeplanlist");
            formShowParameter.setParentPageId(this.getView().getPageId());
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);// 主标签页显示
            formShowParameter.setShowTitle(true);
            this.getView().showForm(formShowParameter);
        } else if ("btn_closeadmin".equals(key)) {
            final TreeEntryGrid treeEntryGrid = this.getControl(TREEENTRYENTITY);
            final int[] selectedRows = treeEntryGrid.getSelectRows();
            // Opens the close-admin-mode form for the single row that beforeItemClick has already
            // checked for count and admin rights.
            final Long modelId = IDUtils.toLong(this.getModel().getValue("model", selectedRows[0]));
            final FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("eb_closeadminmode");
            formShowParameter.setParentPageId(this.getView().getPageId());
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCustomParam("modelid", modelId);
            this.getView().showForm(formShowParameter);
        }
        else if ("btnviewupgrade".equals(key)){
            TreeEntryGrid treeEntryGrid=this.getControl(TREEENTRYENTITY);
            final int[] selectedRows = treeEntryGrid.getSelectRows();
            // This key is exempt from the selection check in beforeItemClick, so the empty case is
            // handled here; all selected rows, staged ones included, are passed as model ids to
            // the upgrade service.
            if(selectedRows.length==0){
                getView().showTipNotification(ResManager.loadKDString("请选择要升级的体系。","BgmdModelList_23","epm-eb-formplugin"));
                return;
            }

            List<Long>modelIds=new ArrayList<>(16);
            for (int selectedRow : selectedRows) {
                modelIds.add(IDUtils.toLong(this.getModel().getValue("model", selectedRow)));
            }

            ViewMemberUpgradeService.viewMemberUpgradeByPage(modelIds,this.getView());
        }
    }

    /**
     * Opens the home page of a saved model for its administrator, or brings the already open page
     * to the front. The page id is this list's page id followed by the model id, for example page
     * "p1" and model 42 give "p142", so a second click on the same model finds the open page
     * through the main view instead of opening another tab. Without a main view a new page is
     * always opened.
     */
    private void openSaveModel(int selectedRow) {
        final DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TREEENTRYENTITY);
        DynamicObject object =entryEntity.get(selectedRow);
        final Long modelId = object.getLong("model");
        if (CollectionUtils.isNotEmpty(this.checkModelPer(Sets.newHashSet(modelId)))) {
            this.getView().showTipNotification(ResManager.loadKDString("只有体系管理员才允许执行该操作。", "BgmdMainSubModelList_16", "epm-eb-formplugin"));
            return;
        }

        IFormView mainPageView = this.getView().getMainView();
        String pageId = this.getView().getPageId() + modelId;
        final IFormView toshowform = (null == mainPageView ? null : mainPageView.getView(pageId));
        if (null == toshowform) {
            Map<String, Object> openParameter = new HashMap<>(16);

            // The home page receives the model id three ways: as pkId in the open parameters and
            // as both the KEY_MODEL_ID and pkId custom parameters.
            openParameter.put("formId", "epm_modelindexview");

            openParameter.put("pkId", modelId.toString());
            final FormShowParameter param = FormShowParameter.createFormShowParameter(openParameter);
            param.setCustomParam("KEY_MODEL_ID", modelId);
            param.setCustomParam("pkId", modelId);

            param.setFormId("epm_modelindexview");
            IFormView parentView = this.getView().getParentView();
            // When this list has a parent view, the home page is parented to it and also receives
            // its page id as parentpageid.
            if (parentView != null) {
                param.setParentPageId(parentView.getPageId());
                param.setCustomParam("parentpageid", parentView.getPageId());
            }


            param.setPageId(pageId);
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            param.setCaption(this.isEb() ? ResManager.loadKDString("费用预算体系首页", "BgmdModelList_8", "epm-eb-formplugin") : ResManager.loadKDString("预算体系首页", "BgmdModelList_9", "epm-eb-formplugin"));
            // 在主标签打开（底部标签页显示）
            param.getOpenStyle().setTargetKey("_submaintab_");

            param.setStatus(OperationStatus.VIEW);
            // reporttype comes from getReportType, which depends on the app id and the newEbForm
            // flag.
            param.setCustomParam("reporttype", this.getReportType());

            this.getView().showForm(param);
        } else {
            // 切换标签页
            toshowform.activate();
            // An already open page is only activated; it receives no new parameters.
            this.getView().sendFormAction(toshowform);
        }
    }

    /**
     * Opens the main-sub editor. A mainmodel of 0 means the row's own model is the main model; any
     * other value replaces it, as hyperLinkClick does for staged rows. The page id joins this page
     * id, the mode text and the model id, so add and modify tabs for one model differ. For staged
     * rows, where isSave is false, the editor also receives the row's main-sub scheme serialized
     * to Base64 and the mode text as status. Closing the editor rebuilds the tree.
     */
    private void openMainSubModel(boolean isSave, int selectedRow, long mainmodel, String modify) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TREEENTRYENTITY);
        DynamicObject object =entryEntity.get(selectedRow);
        long modelId = object.getLong("model");
        modelId = mainmodel == 0 ? modelId : mainmodel;
        FormShowParameter formShow = this.getFormShow(isSave, modelId);
        formShow.setPageId(this.getView().getPageId() + modify + modelId);
        if (!isSave) {
            String number = object.getString("shownumber");
            DynamicObject mainSubModelScheme = MainSubModelService.getInstance().getMainSubModelId(number);
            formShow.setCustomParam("modelDyn", SerializationUtils.serializeToBase64(mainSubModelScheme));
            formShow.setCustomParam("status", modify);
        }
        formShow.setCloseCallBack(new CloseCallBack(this, "closeMainSubModelPage"));
        this.getView().showForm(formShow);
    }

    /**
     * Builds the eb_mainsubmodel form parameters shared by openMainSubModel and the sync-modify
     * callback; the model id travels as a string and isSave as a boolean custom parameter.
     */
    private FormShowParameter getFormShow(boolean isSave, long modelId) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setShowTitle(true);
        formShowParameter.setFormId("eb_mainsubmodel");
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCustomParam("isSave", isSave);
        formShowParameter.setCustomParam("modelId", String.valueOf(modelId));
        return formShowParameter;
    }


    /**
     * 检查当前用户是不是体系管理员
     *
     * @param modelId 体系主键
     * @return 检查结果
     */
    private Set<Long> checkModelPer(Set<Long> modelId) {
        // Returns the subset of the given ids that are not in the user's administered set; an
        // empty result means the user administers them all, and an empty input gives an empty
        // result.
        Set<Long> set = new HashSet<>(16);
        final Set<Long> db = MemberPermHelper.getLimitedModelListByUser();
        for (Long id : modelId) {
            if (!db.contains(id)) {
                set.add(id);
            }
        }
        return set;
    }


    /**
     * 主子体系同步日志查询
     */
    private void handleModelSyncLogItemClick() {
        // Opens the sync log report in a new main tab; no row selection is needed, which matches
        // the exemption of btn_syn_log in beforeItemClick.
        ReportShowParameter reportShowParameter = new ReportShowParameter();
        reportShowParameter.setFormId("bgmd_submodelsync_loglist");
        reportShowParameter.setCaption(ResManager.loadKDString("主子体系同步日志查询", "BgmdModelList_14", "epm-eb-formplugin"));
        reportShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(reportShowParameter);
    }

    private void handleModelSyncItemClick() {
        Map<Long, Long> selectedMainSubModelIdMap = this.getSelectedMainSubModelIdMap();
        this.openModelSyncDialog(selectedMainSubModelIdMap);
    }

    private void openModelSyncDialog(Map<Long, Long> selectedMainSubModelIdMap) {
        if (selectedMainSubModelIdMap == null || selectedMainSubModelIdMap.size() == 0) {
            return;
        }

        throw new KDBizException(ResManager.loadKDString("当前版本暂不支持体系同步。", "", ""));
    }

    /**
     * Loads a saved model by id; any exception from the load is swallowed and reported as null.
     */
    private DynamicObject queryModelDynamicObject(Long modelId) {
        try {
            DynamicObject modelObj = BusinessDataServiceHelper.loadSingle(modelId, EBMODEL);
            return modelObj;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 获取选中的主子体系ID
     *
     * @return key：子体系ID，value:主体系ID
     */
    private Map<Long, Long> getSelectedMainSubModelIdMap() {
        // The map holds at most one entry, sub-model id to main model id; each failed check shows
        // a tip and returns it empty.
        Map<Long, Long> result = new LinkedHashMap<>(16);

        TreeEntryGrid treeEntryGrid = this.getControl(TREEENTRYENTITY);
        int[] selectedRows = treeEntryGrid.getSelectRows();
        if (selectedRows == null || selectedRows.length != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条需要同步的子体系数据。", "BgmdMainSubModelList_8", "epm-eb-formplugin"));
            return result;
        }

        Long modelId = IDUtils.toLong(this.getModel().getValue("model", selectedRows[0]));
        // Whether the load throws or finds nothing, a null here is read as a staged row, whose id
        // has no epm_model record.
        DynamicObject subModelObj = this.queryModelDynamicObject(modelId);
        if (subModelObj == null) {
            this.getView().showTipNotification(ResManager.loadKDString("该体系是暂存状态，不能进行体系同步。", "BgmdMainSubModelList_9", "epm-eb-formplugin"));
            return result;
        }

        // A blank parentnumber means the model has no parent, so it is not a sub-model and cannot
        // be synced.
        String parentnumber = subModelObj.getString("parentnumber");
        if (org.apache.commons.lang3.StringUtils.isBlank(parentnumber)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条需要同步的子体系数据。", "BgmdMainSubModelList_10", "epm-eb-formplugin"));
            return result;
        }

        String reportType = this.getReportType();
        // The parent is looked up by shownumber within the current report type only, so a parent
        // stored under another report type counts as missing.
        QFilter qFilter = new QFilter("shownumber", QCP.equals, parentnumber);
        qFilter.and("reporttype", QCP.equals, reportType);
        DynamicObject parentModelObj = QueryServiceHelper.queryOne(EBMODEL, "id", qFilter.toArray());
        if (parentModelObj == null) {
            this.getView().showTipNotification(ResManager.loadKDString("子体系的主体系不存在。", "BgmdMainSubModelList_11", "epm-eb-formplugin"));
            return result;
        }

        long mainSubModelId = parentModelObj.getLong("id");

        Set<Long> limitedModelListByUser = MemberPermHelper.getLimitedModelListByUser();
        // Both an empty administered set and a set without the main model give the same message:
        // only the main model's administrator may sync.
        if (CollectionUtils.isEmpty(limitedModelListByUser)) {
            this.getView().showTipNotification(ResManager.loadKDString("只有主体系管理员才能进行体系同步。", "BgmdMainSubModelList_12", "epm-eb-formplugin"));
            return result;
        }

        if (!limitedModelListByUser.contains(mainSubModelId)) {
            this.getView().showTipNotification(ResManager.loadKDString("只有主体系管理员才能进行体系同步。", "BgmdMainSubModelList_12", "epm-eb-formplugin"));
            return result;
        }

        result.put(modelId, mainSubModelId);

        return result;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        final String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only the "deleteModel" confirmation is handled, and only a Yes result deletes; the
        // selection is read again from the grid at this moment.
        if ("deleteModel".equals(callBackId)) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                final TreeEntryGrid treeEntryGrid = this.getControl(TREEENTRYENTITY);
                final int[] selectedRows = treeEntryGrid.getSelectRows();

                Set<Long> saveModel = new HashSet<>(16);
                Set<String> unSaveModel = new HashSet<>(16);
                StringBuilder stringBuilder = new StringBuilder();
                // The ids from ModelUtil.getModelIds decide whether the user may delete a staged
                // sub-model: its main model must be among them.
                final Set<Long> manageModels = ModelUtil.getModelIds(this.getView(), true);

                for (int selectedRow : selectedRows) {
                    boolean isSave = StringUtils.equals("1", String.valueOf(this.getModel().getValue("mainsubstatus", selectedRow)));
                    // A saved row's id goes to saveModel and its shownumber also goes to
                    // unSaveModel, so deleteSubModel later removes its main-sub relation along
                    // with the model itself.
                    if (isSave) {
                        saveModel.add(IDUtils.toLong(this.getModel().getValue("model", selectedRow)));
                        unSaveModel.add(String.valueOf(this.getModel().getValue("shownumber", selectedRow)));
                    } else {
                        String shownumber = String.valueOf(this.getModel().getValue("shownumber", selectedRow));
                        // A staged row is matched to its main-sub record by number; if its main
                        // model is not among the managed ids, its number is collected with the "、"
                        // separator.
                        DynamicObject mainSubModelId = MainSubModelService.getInstance().getMainSubModelId(shownumber);
                        long id = mainSubModelId.getLong("mainmodel_id");
                        if (!manageModels.contains(id)) {
                            stringBuilder.append(shownumber).append("、");
                        }
                        unSaveModel.add(shownumber);
                    }
                }
                if (stringBuilder.length() > 0) {
                    // One refused number is enough to abort the whole deletion, saved models
                    // included; deleteCharAt drops the trailing separator, so "A、B、" is shown as
                    // "A、B".
                    this.getView().showTipNotification(ResManager.loadResFormat("您没有%1体系的删除权限，仅主体系管理员可以删除暂存的子体系，删除失败。", "BgmdMainSubModelList_26", "epm-eb-formplugin", stringBuilder.deleteCharAt(stringBuilder.length() - 1)));
                    return;
                }

                // The parent ids gathered next are read before any removal, while the selected
                // models still exist, and are used for the level update at the end.
                boolean deleteResult = true;

                // 查询所有需要删除的体系的父级ID
                final Set<Long> parentModelIds = BgmdMainSubControlHelper.getInstance().getMainModel(saveModel);

                // 删除体系，体系和同步记录删除
                DynamicObject[] models = new DynamicObject[0];
                if (CollectionUtils.isNotEmpty(saveModel)) {
                    QFilter qFilter = new QFilter("id", QCP.in, saveModel);
                    // Saved models go through the modeldel operation on epm_model with the BGMD
                    // app number in both option variables; if it fails, the first error or
                    // validation message is shown when there is one.
                    models = BusinessDataServiceHelper.load(EBMODEL, "id,name,number,shownumber,version,reportType,datasource", qFilter.toArray());
                    OperateOption op = OperateOption.create();
                    op.setVariableValue("currbizappid", ApplicationTypeEnum.BGMD.getAppnum());
                    op.setVariableValue("appnumber", ApplicationTypeEnum.BGMD.getAppnum());
                    OperationResult operationResult = OperationServiceHelper.executeOperate("modeldel", EBMODEL, models, op);
                    if (!operationResult.isSuccess()) {
                        deleteResult = false;
                        if (CollectionUtils.isNotEmpty(operationResult.getAllErrorOrValidateInfo())) {
                            this.getView().showTipNotification(operationResult.getAllErrorOrValidateInfo().get(0).getMessage());
                        }
                    }
                }

                // A failed model deletion returns here, so relation records, parent levels and the
                // log stay untouched.
                if (!deleteResult) {
                    return;
                }

                // 删除暂存体系关系
                if (CollectionUtils.isNotEmpty(unSaveModel)) {
                    // deleteSubModel gets the numbers of every selected row, saved and staged,
                    // once the saved models are gone.
                    MainSubModelService.getInstance().deleteSubModel(unSaveModel);
                }

                // 更新主体系层级
                if (CollectionUtils.isNotEmpty(parentModelIds)) {
                    // Parents of the deleted models are passed to checkMainSubModelHasSub, and the
                    // ids it returns get level 0 through updateMainSubModelLevel.
                    final Set<Long> ids = BgmdMainSubControlHelper.getInstance().checkMainSubModelHasSub(parentModelIds);
                    BgmdMainSubControlHelper.getInstance().updateMainSubModelLevel(ids, 0);
                }

                // 写日志
                StringBuilder sb = new StringBuilder();
                // The log detail lists the number of each deleted saved model, then each number in
                // unSaveModel, every one followed by a comma.
                for (DynamicObject dynamicObject : models) {
                    sb.append(dynamicObject.getString("number")).append(",");
                }
                for (String str : unSaveModel) {
                    sb.append(str).append(",");
                }

                this.writeLog(null, "delete",
                        new MultiLangEnumBridge("删除体系", "BgmdMainSubLog_5", "epm-eb-formplugin"),
                        new MultiLangEnumBridge("体系“%1$s”已成功删除。", "BgmdMainSubLog_6", "epm-eb-formplugin"), sb.toString());
                // After a successful deletion the tree is rebuilt with the cached search, so
                // deleted rows disappear from the grid.
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "DataCollectionListPlugin_3", "epm-eb-formplugin"));
                this.refreshTreeView();
            }
        }
    }

    /**
     * 刷新树
     */
    private void refreshTreeView() {
        // Rebuilds the tree and, when a quick search is cached, repeats it: the serialized list is
        // read back and searchModel prunes the freshly built tree, just as after the search click.
        String qfilterStr = this.getPageCache().get(FILTERSEARCH);
        if (StringUtils.isEmpty(qfilterStr)) {
            this.initTreeView(null);
        } else {
            List<QFilter> qFilter = (List<QFilter>) ObjectSerialUtil.deSerializedBytes(qfilterStr);
            this.initTreeView(null);
            searchModel(qFilter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();

        switch (actionId) {
            case "modelnew":
                // No return data means the new-model form closed without saving, so nothing is
                // refreshed or opened.
                if (ObjectUtils.isEmpty(e.getReturnData())) {
                    return;
                }

                // 刷新树
                this.refreshTreeView();
                FormShowParameter param = new FormShowParameter();
                param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // 在主标签打开（底部标签页显示）
                param.getOpenStyle().setTargetKey("_submaintab_");

                param.setFormId("epm_modelindexview");
                param.setStatus(OperationStatus.VIEW);
                // The returned data is used as the new model's id for its home page, which opens
                // in the bottom tab area like the pages from openSaveModel.
                param.setCustomParam("KEY_MODEL_ID", e.getReturnData());
                param.setCustomParam("reporttype", this.getReportType());
                param.setCustomParam("view", this.getView().getParentView() != null ? this.getView().getParentView().getPageId() : null);
                this.getView().showForm(param);
                break;
            // Closing the main-sub editor, the admin assignment form or the model edit form all
            // lead to a plain tree rebuild.
            case "closeMainSubModelPage":
            case DISTRIBUTE:
            case "modifierclose":
                // 刷新树
                this.refreshTreeView();
                break;
            case "subModelSync":
                Object returnData = e.getReturnData();
                if (returnData == null) {
                    return;
                }
                Map<String, Object> returnParamMap = (Map<String, Object>) returnData;
                Long mainModelId = IDUtils.toLong(returnParamMap.get("mainModelId"));
                // Concatenating with "" turns a missing subModelNumber into the text "null" rather
                // than a null reference; the flags in dispatch are read the same way.
                String subModelNumber = returnParamMap.get("subModelNumber") + "";
                Object type = returnParamMap.get("type");
                if (type == null) {
                    return;
                }
                // Type "add" starts the background sync job; "modify" reopens the main-sub editor
                // for the main model in sync mode with the sub-model's scheme; a missing type ends
                // the callback.
                if (StringUtils.equals("add", type.toString())) {
                    this.dispatch(subModelNumber, returnParamMap);
                } else if (StringUtils.equals("modify", type.toString())) {
                    FormShowParameter formShowParameter = this.getFormShow(true, mainModelId);
                    DynamicObject mainSubModelScheme = MainSubModelService.getInstance().getMainSubModelId(subModelNumber);
                    formShowParameter.setCustomParam("modelDyn", SerializationUtils.serializeToBase64(mainSubModelScheme));
                    formShowParameter.setCustomParam("isSync", true);
                    formShowParameter.setCloseCallBack(new CloseCallBack(this, "modifySyncScheme"));
                    formShowParameter.setCaption(ResManager.loadKDString("主子体系同步方案修改", "BgmdMainSubModelList_13", "epm-eb-formplugin"));
                    this.getView().showForm(formShowParameter);
                }
                break;
            case "modifySyncScheme":
                Object returnData2 = e.getReturnData();
                if (returnData2 == null) {
                    return;
                }
                Map<String, Object> returnDataMap = (Map<String, Object>) returnData2;
                Object successTips = returnDataMap.get("successTips");
                Object errorTips = returnDataMap.get("errorTips");
                // A success message wins over an error message when both are returned.
                if (successTips != null) {
                    this.getView().showSuccessNotification(successTips.toString());
                } else if (errorTips != null) {
                    this.getView().showTipNotification(errorTips.toString());
                }
                break;
            case "dimcontrol":
                // The dimension-control form returns a Boolean; only a true value shows the save
                // message, and null or false shows nothing.
                Boolean dimcontrolReturn = (Boolean) e.getReturnData();
                if (dimcontrolReturn != null && dimcontrolReturn) {
                    // 保存成功
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "BgmdMainSubModelList_21", "epm-eb-formplugin"));
                }
                break;
            default:

        }
    }

    /**
     * Starts the main-sub sync as a background job run under the current user and language. Each
     * sync flag is read from the callback map and passed on as text, so a missing flag arrives at
     * the task as "null".
     */
    private void dispatch(String subModelNumber, Map<String, Object> syncParam) {
        if (syncParam == null) {
            return;
        }

        String syncBizRule = syncParam.get("syncBizRule") + "";
        String syncExamine = syncParam.get("syncExamine") + "";
        String syncTemplate = syncParam.get("syncTemplate") + "";
        String syncAdd = syncParam.get("syncAdd") + "";
        String syncDelete = syncParam.get("syncDelete") + "";
        String syncModify = syncParam.get("syncModify") + "";

        JobInfo jobInfo = new JobInfo();
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setAppId(this.getBizAppId());
        // The job is realtime, can be stopped, notifies on failure and, through the job form, may
        // run in the background.
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName("BgmdMainSubModelSync job");
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setCanStop(true);
        jobInfo.setCaption(ResManager.loadKDString("正在主子体系同步", "", "epm-eb-formplugin"));
        jobInfo.setFailNotify(true);
        // 2 * 3600 * 1000 gives 7,200,000 milliseconds.
        jobInfo.setTimeout(2 * 3600 * 1000);// 同步任务超时时间为2小时
        jobInfo.setAppId(this.getView().getFormShowParameter().getServiceAppId());
        jobInfo.setTaskClassname("kd.epm.eb.formplugin.sonmodel.sync.schedule.BgmdMainSubModelSyncTask");
        Map<String, Object> params = new HashMap<>(16);
        params.put("subModelNumberList", subModelNumber);
        params.put("syncBizRule", syncBizRule);
        params.put("syncExamine", syncExamine);
        params.put("syncTemplate", syncTemplate);
        params.put("syncAdd", syncAdd);
        params.put("syncDelete", syncDelete);
        params.put("syncModify", syncModify);

        // The task receives the executing user's number, read from bos_user by the current user
        // id; if no user record is found, the method returns without dispatching and without a
        // message.
        DynamicObject executeUser = QueryServiceHelper.queryOne("bos_user", "number",
                new QFilter[]{new QFilter("id", "=", this.getUserId())});
        if (executeUser == null) {
            return;
        }
        params.put("executeuser", executeUser.getString("number"));

        jobInfo.setRunByUserId(this.getUserId());
        jobInfo.setParams(params);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setParentPageId(this.getView().getFormShowParameter().getPageId());
        jobFormInfo.setRootPageId(this.getView().getFormShowParameter().getRootPageId());
        // All custom parameters of this list page are copied into the job form's parameters, and
        // the click and close handlers are given as class names.
        jobFormInfo.getParams().putAll(this.getView().getFormShowParameter().getCustomParams());
        jobFormInfo.setClickClassName("kd.epm.eb.formplugin.sonmodel.sync.schedule.BgmdMainSubModelSyncTaskClick");

        jobFormInfo.setCanBackground(true);
        CloseCallBack callBack = new CloseCallBack("kd.epm.eb.formplugin.sonmodel.sync.schedule.BgmdMainSubModelSyncTaskCallBack", "syncSubModelCallBack");
        jobFormInfo.setCloseCallBack(callBack);

        JobForm.dispatch(jobFormInfo, this.getView());
    }

    /**
     * 获取表报系统。
     */
    private String getReportType() {
        // Default "4"; the eb app gives "6" when isNewEbForm holds and keeps "4" otherwise, and
        // any other app gives "7". The value feeds the sync parent lookup and the reporttype
        // parameter of the home pages.
        String reportType = "4";
        if (isEb()) {
            // 费用预算
            if (isNewEbForm()) {
                reportType = "6";
            }
        } else {
            reportType = "7";
        }
        return reportType;
    }

    /**
     * Loads a node's children when it is expanded, and is also called by searchModel. Children are
     * the saved models whose parentnumber equals the node's shownumber, followed by the staged
     * sub-models that querySubModel returns for the node's model id; both go into one array sized
     * for the two lists.
     */
    @Override
    public void queryTreeNodeChildren(final TreeNodeEvent evt) {
        int rowNumber = evt.getRowKey();

        DynamicObject selectRow = this.getModel().getEntryRowEntity(TREEENTRYENTITY, rowNumber);
        String shownumber = selectRow.getString("shownumber");
        QFilter qFilter = new QFilter("parentnumber", "=", shownumber);
        DynamicObject[] models = getModelDynamicObject(qFilter);
        // Admin records are fetched for saved children only, so staged rows get no names in the
        // perm column.
        DynamicObject[] modelPerm = getModelPermDynamicObject(models);
        DynamicObjectCollection dynamicObjects = MainSubModelService.getInstance().querySubModel(selectRow.getLong("model"));

        // System.arraycopy fills the array in order: saved children from index 0, staged ones
        // after them.
        DynamicObject[] allModels = new DynamicObject[models.length + dynamicObjects.size()];
        System.arraycopy(models, 0, allModels, 0, models.length);

        if (CollectionUtils.isNotEmpty(dynamicObjects)) {
            DynamicObject[] unSaveModels = createModelData(dynamicObjects);
            System.arraycopy(unSaveModels, 0, allModels, models.length, unSaveModels.length);
        }

        // 判断当前用户是否为超级管理员
        Boolean isAllPerm = this.checkHasAllPerm();
        // 体系是否有子体系
        Set<String> hasChildModel = hasChildModel(allModels);

        this.getModel().getDataEntity(true);
        // 把子节点插入树model中
        this.getModel().beginInit();
        // 在父节点下插入子节点
        this.getModel().batchInsertEntryRow(TREEENTRYENTITY, rowNumber, allModels.length);
        int newRow = rowNumber + 1;
        for (int i = 0, l = allModels.length; i < l; newRow++, i++) {
            renderTreeView(allModels[i], newRow, hasChildModel, false, isAllPerm, modelPerm);
        }
        this.getModel().endInit();

        // 刷新树表格
        this.getView().updateView(TREEENTRYENTITY);
    }

    /**
     * 处理暂存的体系，转换成体系
     */
    private DynamicObject[] createModelData(DynamicObjectCollection dynamicObjects) {
        // Turns staged main-sub records into unsaved epm_model objects so renderTreeView can draw
        // them like saved models. Each keeps the staged record's id, its number as shownumber and
        // its text as description, with reporttype fixed to "7". Saved models are loaded with a
        // field list that omits mainsubstatus, so only these objects carry that property, and
        // renderTreeView marks their rows "0" because of it.
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            return new DynamicObject[0];
        }
        DynamicObject[] result = new DynamicObject[dynamicObjects.size()];
        for (int i = 0; i < dynamicObjects.size(); i++) {
            DynamicObject dynamicObject = dynamicObjects.get(i);
            DynamicObject model = BusinessDataServiceHelper.newDynamicObject(EBMODEL);
            model.set("id", dynamicObject.getLong("id"));
            model.set("shownumber", dynamicObject.getString("number"));
            model.set("name", dynamicObject.getString("name"));
            model.set("startfy", dynamicObject.getString("startfy"));
            model.set("mainsubstatus", "0");
            model.set("reporttype", "7");
            model.set("description", dynamicObject.getString("text"));
            result[i] = model;
        }
        return result;
    }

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
     * 加载树形下的顶层的全部记录。
     */
    private void initTreeView(List<QFilter> qFilters) {
        // Only levels 0 and 1 are loaded at the top; deeper models appear when their parents
        // expand. Any extra filters are ANDed in, and setFilter adds the enable and permission
        // conditions. The grid is emptied before the result is checked, so a query with no
        // permitted models leaves an empty grid.
        List<Integer> level = Lists.newArrayList(0,1);
        QFilter qFilter = new QFilter("level","in",level);
        if (CollectionUtils.isNotEmpty(qFilters)) {
            for (QFilter filter : qFilters) {
                qFilter.and(filter);
            }
        }
        DynamicObject[] models = getModelDynamicObject(setFilter(qFilter));
        DynamicObject[] modelPerm = getModelPermDynamicObject(models);

        this.getModel().deleteEntryData(TREEENTRYENTITY);

        if (models.length > 0) {
            this.getModel().beginInit();
            this.getModel().batchCreateNewEntryRow(TREEENTRYENTITY, models.length);
            // 判断当前用户是否为超级管理员
            Boolean isAllPerm = this.checkHasAllPerm();
            //体系有无子体系
            Set<String> hasChildModel = hasChildModel(models);
            // Rows were created in bulk just before, so renderTreeView only fills row i with model
            // i.
            for (int i = 0; i < models.length; i++) {
                renderTreeView(models[i], i, hasChildModel, true, isAllPerm, modelPerm);
            }
            this.getModel().endInit();
            // 刷新树表格
            this.getView().updateView(TREEENTRYENTITY);
        }
    }


    /**
     * Copies one model into the grid row at rowKey, which must already exist. With onlyParent set,
     * models of level 2 or 3 are skipped. The perm column joins the names of the users in the
     * model's admin record with commas, so two users named U1 and U2 give "U1,U2". A row whose
     * shownumber is in hasChildModel becomes a group node, which the grid can expand.
     */
    private void renderTreeView(DynamicObject dynamicObject, int rowKey, Set<String> hasChildModel, Boolean onlyParent,
                                Boolean isAllPerm, DynamicObject[] modelPerm) {
        if (dynamicObject == null) {
            return;
        }

        if (onlyParent) {
            int level = dynamicObject.getInt("level");
            if (level == 2 || level == 3) {
                return;
            }
        }

        final DynamicObject row = this.getModel().getEntryRowEntity(TREEENTRYENTITY, rowKey);
        long modelId = dynamicObject.getLong("id");
        row.set("model", modelId);
        row.set("shownumber", dynamicObject.getString("shownumber"));
        row.set("name", dynamicObject.getString("name"));
        // Staged objects from createModelData carry a mainsubstatus property and get "0"; saved
        // models loaded by getModelDynamicObject lack it and get "1".
        row.set("mainsubstatus", dynamicObject.containsProperty("mainsubstatus") ? "0" : "1");
        row.set("startfy", dynamicObject.getString("startfy"));
        row.set("reporttype", dynamicObject.getString("reporttype"));
        row.set("description", dynamicObject.getString("description"));
        row.set("syncstatus", dynamicObject.getString("syncstatus"));
        row.set("syncdate", dynamicObject.getDate("syncdate"));
        row.set("lastsyncuser", dynamicObject.getString("lastsyncuser"));
        row.set("creator", dynamicObject.getString("creator.name"));
        row.set("createtime", dynamicObject.getDate("createtime"));

        Optional<DynamicObject> model = Arrays.stream(modelPerm).filter(e -> modelId == e.getLong("model.id")).findFirst();
        if (model.isPresent()) {
            DynamicObject modelDynamicObject = model.get();
            DynamicObjectCollection modelPermEntry = modelDynamicObject.getDynamicObjectCollection("modelpermentry");
            String permUserNames = modelPermEntry.stream().map(e -> e.getString("eusers.name"))
                    .collect(Collectors.joining(","));
            row.set("perm", permUserNames);
        }

        // permcontrol was set by beforePackDate to "1" for administered models and "2" for
        // role-granted ones; a super user sees "2" on models that got neither. Staged objects
        // never pass through beforePackDate, so for a super user they get "2" as well.
        String permcontrol = dynamicObject.getString("permcontrol");
        if (StringUtils.isEmpty(permcontrol) && isAllPerm) {
            dynamicObject.set("permcontrol", 2);
        }
        row.set("permcontrol", dynamicObject.getString("permcontrol"));
        if (hasChildModel.contains(row.getString("shownumber"))) {
            row.set("isgroupnode", true);
        }
    }

    /**
     * Any row in t_perm_superuser for the current user, read on the sys route, makes the user a
     * super user; the data set is closed by try-with-resources either way.
     */
    private Boolean checkHasAllPerm() {
        String sql = "select fid from t_perm_superuser where fuserid = " + UserUtils.getUserId();
        try (DataSet ds = DB.queryDataSet("queryPerm", DBRoute.of("sys"), sql)) {
            if (ds.hasNext()) {
                // 当前用户配置了超管权限
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the shownumbers of the given models that have children: a saved child whose
     * parentnumber matches, or a staged relation found by queryHasSubModel. The id-to-shownumber
     * map turns the relation result, which is by id, back into shownumbers.
     */
    private Set<String> hasChildModel(final DynamicObject[] models) {
        // 是否有子节点
        Set<String> set = new HashSet<>(16);
        Set<Long> ids = new HashSet<>(16);
        Set<String> showNumbers = new HashSet<>(16);
        Map<Long, String> map = new HashMap<>(16);
        for (DynamicObject dynamicObject : models) {
            ids.add(dynamicObject.getLong("id"));
            showNumbers.add(dynamicObject.getString("shownumber"));
            map.put(dynamicObject.getLong("id"), dynamicObject.getString("shownumber"));
        }

        // 查询暂存体系中是否存在子体系存在
        set.addAll(getSaveHasChildModel(showNumbers));

        // 查询关系表中是否存在子体系存在
        final Set<Long> hasChildModelIds = MainSubModelService.getInstance().queryHasSubModel(ids);
        for (Long id : hasChildModelIds) {
            if (map.containsKey(id)) {
                set.add(map.get(id));
            }
        }
        return set;
    }

    /**
     * Queries saved epm_model rows whose parentnumber is one of the given shownumbers and returns
     * those parent numbers; an empty input returns an empty set without a query.
     */
    private Set<String> getSaveHasChildModel(Set<String> shownumbers) {
        Set<String> set = new HashSet<>(16);
        if (CollectionUtils.isNotEmpty(shownumbers)) {
            QFilter qFilter = new QFilter("parentnumber", QCP.in, shownumbers);
            final DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query(EBMODEL, "parentnumber", qFilter.toArray());
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                set.add(dynamicObject.getString("parentnumber"));
            }
        }
        return set;
    }

    /**
     * Loads models matching the filter, most recently modified first, with the fields
     * renderTreeView and hasChildModel read; mainsubstatus is not among them. beforePackDate then
     * overwrites permcontrol on each result.
     */
    private DynamicObject[] getModelDynamicObject(QFilter qFilter) {
        String selectStr = "id,name,shownumber,permcontrol,startfy,reporttype,description,syncstatus,syncdate,"
                + "lastsyncuser,parentnumber,level,currentmode,creator.name,createtime";
        DynamicObject[] models = BusinessDataServiceHelper.load(EBMODEL, selectStr, qFilter.toArray(),
                "modifytime desc");
        beforePackDate(models);
        return models;
    }

    /**
     * Loads the admin records of the given models with their user entries; renderTreeView later
     * matches them to rows by model id.
     */
    private DynamicObject[] getModelPermDynamicObject(final DynamicObject[] models) {
        final List<Long> modelIds = Arrays.stream(models).map(e -> e.getLong("id")).collect(Collectors.toList());
        QFilter qcfPerm = new QFilter("model", QCP.in, modelIds);
        return BusinessDataServiceHelper.load("epm_modelperm", "model, modelpermentry, modelpermentry.eusers", new QFilter[]{qcfPerm});
    }

    /**
     * Staged rows cannot get administrators, and for a saved row the user must administer the
     * model. Without an existing epm_modelperm record the form opens in add mode with the model
     * id; otherwise it edits that record and gets the model name and the id as text. Its
     * DISTRIBUTE close callback rebuilds the tree.
     */
    private void openModelPermPage(int row) {
        boolean isSave = StringUtils.equals("1", String.valueOf(this.getModel().getValue("mainsubstatus", row)));
        if (isSave) {
            Long modelId = IDUtils.toLong(this.getModel().getValue("model", row));
            Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser();
            if (!modelIds.contains(modelId)) {
                this.getView().showTipNotification(ResManager.loadResFormat("当前用户不是%1的体系管理员，不允许指定该体系的管理员。", "BgmdModelList_3", "epm-eb-formplugin", this.getModel().getValue("name", row)));
                return;
            }
            Map<String, Object> openParameter = new HashMap<>();
            openParameter.put("formId", "epm_modelperm");
            QFilter qcfPerm = new QFilter("model", QCP.equals, modelId);
            FormShowParameter showParameter;
            if (!QueryServiceHelper.exists("epm_modelperm", new QFilter[]{qcfPerm})) {
                showParameter = FormShowParameter.createFormShowParameter(openParameter);
                showParameter.setCustomParam("model", modelId);

                showParameter.setStatus(OperationStatus.ADDNEW);
            } else {
                final DynamicObject perm = QueryServiceHelper.queryOne("epm_modelperm", "id", new QFilter[]{qcfPerm});
                openParameter.put("pkId", perm.getString("id"));
                showParameter = FormShowParameter.createFormShowParameter(openParameter);
                showParameter.setStatus(OperationStatus.EDIT);

                showParameter.setCustomParam("modelName", this.getModel().getValue("name", row));
                showParameter.setCustomParam("modelId", String.valueOf(modelId));
            }
            showParameter.setCaption(ResManager.loadKDString("体系管理员", "BgmdModelList_5", "epm-eb-formplugin"));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            final CloseCallBack closeCallBack = new CloseCallBack(this, DISTRIBUTE);
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("暂存状态下无法指定管理员。", "BgmdMainSubModelList_3", "epm-eb-formplugin"));
        }
    }


    /**
     * Each model's permcontrol is first cleared, then set to "1" if the user administers it,
     * otherwise to "2" if a role grants it, and left null when neither holds; being an
     * administrator takes precedence over a role.
     */
    private void beforePackDate(DynamicObject[] models) {
        ApplicationTypeEnum application = ModelUtil.queryApp(this.getView());
        final Set<Long> roleModel = FunPermissionHelper.getRoleModel(UserUtils.getUserId(), EBMODEL, application);
        final Set<Long> manageModelIds = MemberPermHelper.getLimitedModelListByUser();
        for (DynamicObject object : models) {
            object.set("permcontrol", null);
            if (manageModelIds.contains(object.getLong("id"))) {
                object.set("permcontrol", "1");
            } else if (roleModel.contains(object.getLong("id"))) {
                object.set("permcontrol", "2");
            }
        }
    }

    /**
     * Always adds enable = true. When the noNeedDefaultQFilter parameter is present, nothing more
     * is added. Otherwise the result is limited to ids the user may see: for a parent
     * epm_user_assignperm page, the parent entity's effective models plus administered ones; for
     * any other parent, those plus role models, widened by getAllModelByIds with every ancestor.
     */
    private QFilter setFilter(QFilter qFilter) {
        if (Objects.isNull(qFilter)) {
            qFilter = new QFilter("enable", QCP.equals, true);
        } else {
            qFilter.and("enable", QCP.equals, true);
        }
        if (this.noNeedDefaultQFilter()) {
            return qFilter;
        }
        ApplicationTypeEnum application = ModelUtil.queryApp(this.getView());
        String billNumber = this.getParentBillNumber();
        if ("epm_user_assignperm".equals(billNumber)) {
            IFormView view = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
            // The report-type restriction applies only when the parent page's cache names
            // epm_model as its control entity, and admits the BGMD, EB and BG indexes.
            if (EBMODEL.equals(view.getPageCache().get("FormShowParam_CtrlType_EntityNum"))) {
                qFilter.and(new QFilter("ReportType", QCP.equals, ApplicationTypeEnum.BGMD.getIndex()
                ).or(new QFilter("ReportType", QCP.equals, ApplicationTypeEnum.EB.getIndex())
                ).or(new QFilter("ReportType", QCP.equals, ApplicationTypeEnum.BG.getIndex())));
            }
            // ids starts from the effective permission models of the parent page's entity, and
            // administered models are added to it.
            Set<Long> ids = FunPermissionHelper.getEffectiveByPermModel(this.getView().getParentView().getEntityId(), application);
            final Set<Long> manageModelIds = MemberPermHelper.getLimitedModelListByUser();
            ids.addAll(manageModelIds);
            qFilter.and(new QFilter("id", QCP.in, ids));
        } else {
            Object appId = this.getView().getFormShowParameter().getCustomParam("special_appId");
            QFilter qcf;
            if (appId == null) {
                qcf = ModelUtil.getModelQfilterByApp(this.getView());
            } else {
                // A special_appId custom parameter replaces the app-based filter with an exact
                // report type match on its value.
                qcf = new QFilter("ReportType", QCP.equals, appId.toString());
            }
            qFilter.and(qcf);
            String entityId = this.getParentBillNumber();
            Set<Long> ids = FunPermissionHelper.getEffectiveByPermModel(entityId, application);
            final Set<Long> manageModelIds = MemberPermHelper.getLimitedModelListByUser();
            Set<Long> perRoleids;
            // The variable manager page looks up role models with its own permission item; other
            // pages use the plain role lookup.
            if ("epm_variablemanager".equals(billNumber)) {
                perRoleids = FunPermissionHelper.getRoleModel(UserUtils.getUserId(), EBMODEL, application, billNumber, "47150e89000000ac");
            } else {
                perRoleids = FunPermissionHelper.getRoleModel(UserUtils.getUserId(), EBMODEL, application);
            }

            ids.addAll(manageModelIds);
            ids.addAll(perRoleids);
            // Passing ids as both arguments makes getAllModelByIds add every ancestor of the
            // permitted models to ids, so the parents of a permitted sub-model still load as tree
            // roots.
            getAllModelByIds(ids, ids);
            qFilter.and(new QFilter("id", QCP.in, ids));
        }

        return qFilter;
    }

    /**
     * Climbs the parentnumber chain one level per call. Each call adds the current ids to ids,
     * collects their parent numbers, finds the parents' ids and recurses with those until a round
     * finds no parent. Example: C has parent B and B has parent A; starting from {C}, the calls
     * add C, then B, then A. subIds is replaced by a new set, so the next round's ids stay apart
     * from the growing ids set.
     */
    private void getAllModelByIds(Set<Long> ids, Set<Long> subIds) {
        if (CollectionUtils.isNotEmpty(subIds)) {
            QFilter qFilter = new QFilter("id", QCP.in, subIds);
            final DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(EBMODEL, "id,parentnumber,shownumber", qFilter.toArray());
            Set<String> set = new HashSet<>(16);
            subIds = new HashSet<>(16);
            if (CollectionUtils.isNotEmpty(dynamicObjects)) {
                for (DynamicObject dynamicObject : dynamicObjects) {
                    if (StringUtils.isNotEmpty(dynamicObject.getString("parentnumber"))) {
                        set.add(dynamicObject.getString("parentnumber"));
                    }
                    ids.add(dynamicObject.getLong("id"));
                }
                QFilter sub = new QFilter("shownumber", QCP.in, set);
                final DynamicObjectCollection subs = QueryServiceHelper.query(EBMODEL, "id,parentnumber,shownumber", sub.toArray());
                for (DynamicObject dynamicObject : subs) {
                    subIds.add(dynamicObject.getLong("id"));
                }
                if (CollectionUtils.isNotEmpty(subs)) {
                    getAllModelByIds(ids, subIds);
                }
            }
        }
    }

    /**
     * Returns the entity id of the parent page, or "" without one; when the parent is a list view
     * whose entity is bos_list, bos_templatetreelist or bos_treelist, the bill form shown in that
     * list is returned instead.
     */
    private String getParentBillNumber() {
        IFormView view = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        if (view == null) {
            return "";
        }
        String source = view.getEntityId();
        if (view instanceof ListView && "bos_list".equals(source)) {
            source = ((ListView) view).getBillFormId();
        } else if (view instanceof ListView && "bos_templatetreelist".equals(source)) {
            source = ((ListView) view).getBillFormId();
        } else if (view instanceof ListView && "bos_treelist".equals(source)) {
            source = ((ListView) view).getBillFormId();
        }
        return source;
    }

    /**
     * Any value, even false, under noNeedDefaultQFilter counts as present.
     */
    private boolean noNeedDefaultQFilter() {
        return this.getView().getFormShowParameter().getCustomParam("noNeedDefaultQFilter") != null;
    }

    /**
     * Decides whether the newEbForm parameter is set to "true" before the form loads. modelType
     * "old" leaves it unset and "new" sets it. Otherwise only a bos_list form outside the BGMD app
     * is examined: with no model of report type "4" or "6" the flag is set, and with some, it is
     * set only if one of them has the BG index as its report type.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        FormShowParameter listShowParameter = (FormShowParameter) e.getSource();
        String appId = listShowParameter.getAppId();
        String formId = listShowParameter.getFormId();
        String type = (String) listShowParameter.getCustomParam("modelType");
        if ("old".equals(type)) {
            return;
        }
        if ("new".equals(type)) {
            listShowParameter.setCustomParam("newEbForm", "true");
            return;
        }

        if (!"bos_list".equals(formId)) {
            return;
        }

        ApplicationTypeEnum app = ApplicationTypeEnum.getEnumByNumber(appId);
        if (ApplicationTypeEnum.BGMD == app) {
            return;
        }

        QFilter qFilter = new QFilter("ReportType", "=", "4");
        qFilter.or("ReportType", "=", "6");
        DynamicObjectCollection models = QueryServiceHelper.query(EBMODEL, "ReportType", new QFilter[]{qFilter});
        if (models.size() == 0) {
            // 新建的老系统，第一个打开的主系统界面为老界面/新界面
            listShowParameter.setCustomParam("newEbForm", "true");
            return;
        }

        boolean isNewEb = false;
        for (DynamicObject model : models) {
            String reportType = model.getString("ReportType");
            if (ApplicationTypeEnum.BG.getIndex().equals(reportType)) {
                isNewEb = true;
                break;
            }
        }

        if (isNewEb) {
            // 新建的老系统，第一个打开的主系统界面为老界面/新界面
            listShowParameter.setCustomParam("newEbForm", "true");
        }
    }

    /**
     * True only when the form was opened under the app id "eb".
     */
    private boolean isEb() {
        return "eb".equals(this.getView().getFormShowParameter().getAppId());
    }

    /**
     * 打开新查询页签，透传当前模型
     */
    private void openQueryData(String btnKey, Long modelId) {
        // btnquerydata opens the data-analysis form and btndeletedata the data-delete form, each
        // in a new main tab with the model id as MODELID. The page id joins form id, model id and
        // this page id, e.g. "eb_datadelete_42_p1", so repeated clicks for one model share a page
        // id.
        FormShowParameter showParameter=new FormShowParameter();
        if("btnquerydata".equals(btnKey)) {
            showParameter.setFormId("epm_dataanalyse");
        }else if("btndeletedata".equals(btnKey)){
            showParameter.setFormId("eb_datadelete");
        }
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 把当前模型id透传到新页面
        showParameter.setCustomParam("MODELID", modelId);
        showParameter.setPageId(showParameter.getFormId()+"_"+modelId+"_"+getView().getPageId());
        getView().showForm(showParameter);
    }

    /**
     * Prunes the freshly built tree down to matching models and their ancestors, then expands the
     * parents of the matches. Only the first filter's value is used; an empty list leaves the tree
     * as it is.
     */
    private void searchModel(List<QFilter> fastQFilters) {
        if (CollectionUtils.isEmpty(fastQFilters)) {
            return;
        }

        String searchValue = String.valueOf(fastQFilters.get(0).getValue());
        log.info("searchValueBefore:" + searchValue);
        // The value is trimmed, cut after its first "#", lowercased and stripped of "%". A value
        // "%Plan%" has no "#", so indexOf gives -1, substring(0) keeps it whole, and the result is
        // "plan".
        searchValue = searchValue.trim().substring(searchValue.indexOf("#") + 1).toLowerCase().replace("%", "");
        // 得到搜索的模型，和模型依赖的主体系
        Set<String> matchModelNumber = getMatchModelNumber(searchValue);
        log.info("searchValueAfter:" + searchValue);
        log.info("matchModelNumber:" + SerializationUtils.toJsonString(matchModelNumber));

        List<Integer> needDelRows = new ArrayList<>(10);
        Set<Long> needExpandNodeIds = new HashSet<>(16);
        int i = 0;
        // Rows are walked by index until none is found. When a matching row is a group node,
        // queryTreeNodeChildren inserts its children right after it, so the walk reaches and tests
        // them next; this is how matches below the top level are found.
        while (this.getModel().getEntryRowEntity(TREEENTRYENTITY, i) != null) {
            DynamicObject rowEntity = this.getModel().getEntryRowEntity(TREEENTRYENTITY, i);
            String curModelNumber = rowEntity.getString("shownumber");
            if (matchModelNumber.contains(curModelNumber)) {
                // The parent id of each match is kept so that parent can be expanded once
                // unmatched rows are gone.
                needExpandNodeIds.add(rowEntity.getLong("pid"));
                if (rowEntity.getBoolean("isgroupnode")){
                    TreeNodeEvent treeNodeEvent = new TreeNodeEvent(this.getControl(TREEENTRYENTITY), rowEntity.get("pid"), rowEntity.get("id"));
                    treeNodeEvent.setRowKey(i);
                    this.queryTreeNodeChildren(treeNodeEvent);
                }
            } else {
                needDelRows.add(i);
            }
            i++;
        }

        // 删除不匹配的行
        if (CollectionUtils.isNotEmpty(needDelRows)) {
            // Unmatched rows are deleted in one call by their indexes from the walk, collected in
            // ascending order.
            this.getModel().deleteEntryRows(TREEENTRYENTITY, needDelRows.stream().mapToInt(Integer::valueOf).toArray());
        }

        this.getView().updateView(TREEENTRYENTITY);
        // 删除之后，更新行号
        List<Integer> needExpandRows = new ArrayList<>(16);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TREEENTRYENTITY);
        List<String> records = new ArrayList<>(10);
        // Row indexes shift after deletion, so they are recomputed from seq, which is one-based: a
        // group node with seq 4 whose id is a kept parent id is expanded as row 3.
        if (CollectionUtils.isNotEmpty(entryEntity)) {
            for (DynamicObject object : entryEntity) {
                records.add(object.getString("shownumber") + ":" + object.getString("seq"));
                if (object.getBoolean("isgroupnode") && needExpandNodeIds.contains(object.getLong("id"))) {
                    needExpandRows.add(object.getInt("seq") - 1);
                }
            }
        }
        log.info("newRecords:" + SerializationUtils.toJsonString(records));
        log.info("needExpandRows:" + SerializationUtils.toJsonString(needExpandRows));
        if (CollectionUtils.isNotEmpty(needExpandRows)) {
            TreeEntryGrid control = this.getControl(TREEENTRYENTITY);
            control.expandOne(needExpandRows.stream().mapToInt(Integer::valueOf).toArray());
        }
    }

    /**
     * Collects the numbers of all models in the tree under the top-level rows, those with pid "0",
     * level by level: each round queries saved children by parentnumber and staged
     * eb_mainsubmodel_base records by their main model's shownumber. Every child's parent number
     * is kept in parentMap for the ancestor walk below.
     */
    private Set<String> getMatchModelNumber(String searchValue) {
        Set<String> matchMainModelNumber = new HashSet<>(16);
        Map<String, SimpleObject> modelObjects = new HashMap<>(16);

        // 获取当前所有主界面的体系
        DynamicObjectCollection models = this.getModel().getEntryEntity(TREEENTRYENTITY);
        Set<String> mainModelNumbers = new HashSet<>(10);
        if (CollectionUtils.isNotEmpty(models)) {
            for (DynamicObject rowEntity : models) {
                if ("0".equals(rowEntity.getString("pid"))) {
                    String showNumber = rowEntity.getString("shownumber");
                    mainModelNumbers.add(showNumber);
                    modelObjects.put(showNumber, new SimpleObject(rowEntity.getLong("id"), rowEntity.getString("name"), rowEntity.getString("shownumber")));
                }
            }
        }

        Map<String, String> parentMap = new HashMap<>(16);
        while (CollectionUtils.isNotEmpty(mainModelNumbers)) {
            QFilter qf = new QFilter("parentnumber", "in", mainModelNumbers);
            DynamicObjectCollection query = QueryServiceHelper.query(EBMODEL, "id,parentnumber,shownumber,name", qf.toArray());

            // 获取暂存的数据
            QFBuilder qfBuilder = new QFBuilder("mainmodel.shownumber", "in", mainModelNumbers);
            // status false picks the staged records; saved children come from the epm_model query
            // above.
            qfBuilder.and("status", "=", false);
            DynamicObjectCollection stashModels = QueryServiceHelper.query("eb_mainsubmodel_base", "id,name,number,mainmodel.shownumber", qfBuilder.toArray());

            // The set is cleared and refilled with this round's numbers, which drives the next
            // round; the loop ends on a round that finds no children.
            mainModelNumbers.clear();
            if (CollectionUtils.isNotEmpty(query)) {
                for (DynamicObject object : query) {
                    String showNumber = object.getString("shownumber");
                    parentMap.put(showNumber, object.getString("parentnumber"));
                    modelObjects.put(showNumber, new SimpleObject(object.getLong("id"), object.getString("name"), showNumber));
                    mainModelNumbers.add(showNumber);
                }
            }
            if (CollectionUtils.isNotEmpty(stashModels)) {
                for (DynamicObject object : stashModels) {
                    String number = object.getString("number");
                    parentMap.put(number, object.getString("mainmodel.shownumber"));
                    modelObjects.put(number, new SimpleObject(object.getLong("id"), object.getString("name"), number));
                    mainModelNumbers.add(number);
                }
            }
        }
        // A model matches when its number or name, lowercased, contains the already lowercased
        // search value; the match and, through parentMap, every ancestor up to a top-level row are
        // returned. Example: A is the parent of B and B of C, and a search matching only C returns
        // C, B and A.
        if (modelObjects.size() > 0) {
            for (Map.Entry<String, SimpleObject> entry : modelObjects.entrySet()) {
                SimpleObject value = entry.getValue();
                String number = value.getNumber();
                String name = value.getName();
                // Entries with no number or name cannot be compared and are skipped.
                if (number == null || name == null) {
                    continue;
                }
                if (value.getNumber().toLowerCase().contains(searchValue) || value.getName().toLowerCase().contains(searchValue)) {
                    String mainModelNumber = value.getNumber();
                    matchMainModelNumber.add(mainModelNumber);

                    // 父级
                    while (parentMap.containsKey(mainModelNumber)) {
                        mainModelNumber = parentMap.get(mainModelNumber);
                        matchMainModelNumber.add(mainModelNumber);
                    }
                }
            }
        }
        return matchMainModelNumber;
    }

}
