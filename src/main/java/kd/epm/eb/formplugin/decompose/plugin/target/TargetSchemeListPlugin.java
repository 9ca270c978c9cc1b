/*
 * Runs a list page that shows target schemes for one model and one business model as a tree on the
 * left, with two bill lists beside it. When the root "全部" node has focus, the scheme snapshot list
 * is visible. When a scheme node has focus, that scheme's issue-record list and its toolbar items
 * are visible instead. The page cache is the shared state: model id, business model id, focused
 * node id, last clicked row and list row counts. getModelId and getBizCtrlId read the two ids back
 * from it as 0 when absent. Buttons and toolbar items open modal or tab forms; their close
 * callbacks rebuild the tree. Deletes and cancel-issue run only after a confirm box returns to
 * confirmCallBack, which also writes operation logs.
 */
package kd.epm.eb.formplugin.decompose.plugin.target;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.decompose.service.DataDecomposeService;
import kd.epm.eb.business.target.service.TargetSchemeService;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.decompose.DecDimensionUtil;
import kd.epm.eb.common.decompose.entity.DecomposeSchemeStatus;
import kd.epm.eb.common.decompose.entity.TargetSchemeRecordStatusEnum;
import kd.epm.eb.common.decompose.entity.TaskFirstFlag;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.EpmTreeUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.model.utils.ModelUtil;

/**
 * 类TargetSchemeListPlugin.java的实现描述：左树表格
 */
public class TargetSchemeListPlugin extends AbstractListPlugin implements BeforeF7SelectListener, ListRowClickListener,
        HyperLinkClickListener {

    /**
     * Key of the model field, and also the page-cache key under which the selected model id is
     * kept as a string.
     */
    public static final String MODEL = "model";// 体系字段
    /**
     * Business model field key. It is also the page-cache key for the selected business model id
     * and the action id of the business-model picker's close callback.
     */
    public static final String BIZ_CTRL = "bizctrl";
    public static final String BIZ_CTRL_LABEL = "bizctrllabel";

    public static final String BTN_ADD = "btnadd";
    public static final String BTN_EDIT = "btnedit";
    public static final String BTN_DEL = "btndel";
    public static final String TOOLBARAP = "toolbarap";
    public static final String DATATYPE = "datatype"; // 类型

    /**
     * Button that opens the business-model picker by clicking the hidden F7 field.
     */
    public static final String BIZ_CTRL_SWITCH = "bizctrlswitch"; // 切换业务模型

    /**
     * Visibility key of the scheme list panel, and the field on issue records that points to their
     * scheme.
     */
    public static final String TARGET_SCHEME = "targetscheme";
    public static final String TARGET_SCHEME_ID = "targetschemeid";
    /**
     * Visibility key of the record list panel, and the field on decompose schemes that links them
     * to an issue record.
     */
    public static final String TARGET_RECORD = "targetrecord";
    public static final String SCHEME_ISSUED = "schemeissued";
    public static final String CANCEL_ISSUED = "cancelissued";
    public static final String REFRESH = "refresh";
    /**
     * Key of the scheme tree; its focus state decides which list is shown and which scheme the
     * record filter uses.
     */
    public static final String TREEVIEWAP = "treeviewap";// 左树
    /**
     * Page-cache key holding the id of the focused tree node, so focusNode can re-select it after
     * the tree is rebuilt.
     */
    public static final String FOCUS_NODE_ID = "focusnodeid";
    /**
     * Page-cache key that initSchemeTree fills with the root node id after building the tree.
     */
    public static final String HEAD_NODE_ID = "headnodeid";
    public static final String TARGET_SCHEME_ADD = "targetschemeadd";
    public static final String TARGET_SCHEME_EDIT = "targetschemeedit";
    /**
     * Close-callback action ids for the issue-record form; closedCallBack refreshes the page for
     * them through its common refreshBill call.
     */
    public static final String TARGET_RECORD_ADD = "target_record_add"; // 目标下达-新增
    public static final String TARGET_RECORD_EDIT = "target_record_edit"; // 编辑
    public static final String TARGET_SCHEME_BILL = "targetschemebill"; // 目标方案快照
    public static final String TARGET_RECORD_BILL = "targetrecordbill"; // 目标下达记录
    // 目标方案删除确认框
    public static final String DELETE_SCHEME_CONFIRM = "deletescheme_confirm";
    // 目标下达记录删除确认框
    public static final String DELETE_RECORD_CONFIRM = "deleterecord_confirm";
    public static final String NUMBER = "number"; // 编码字段
    /**
     * Id of the synthetic root node; getCurrentNodeId falls back to it when nothing is focused,
     * and it means no single scheme is chosen.
     */
    public static final String ROOT_ID = "-1";
    public static final String ACCOUNT_TEXT = "accounttext";
    public static final String ENTITY = "entity";
    public static final String TARGET_SCHEME_ACCOUNT_TEXT = "targetscheme_accounttext";
    public static final String DIM_MAPPER = "dimmapper";// 维度承接映射
    /**
     * Custom-param key that passes the current business model to the dimension mapper list.
     */
    public static final String KEY_SCR_BUSMODEL_ID = "KEY_SCR_BUSMODEL_ID";// 源业务模型
    public static final String STATUS = "status";// 记录状态
    /**
     * Toolbar item and close-callback id of the report query progress page.
     */
    public static final String TARGET_DATA = "targetdata"; // 报表查询列表
    //编辑
    public static final String RECORD_EDIT = "record_edit";
    //删除
    public static final String RECORD_DELETE = "record_delete";

    /**
     * 初始化表格
     */
    @Override
    public void initialize() {
        // Wires the tree and both bill lists, so their data providers, row clicks, hyperlinks and
        // filters all run through this plugin.
        super.initialize();
        TreeView tree = this.getView().getControl(TREEVIEWAP);

        // 目标方案的目标下达记录，有一棵树
        tree.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                TreeNodeClickListener.super.treeNodeClick(evt);
                // Stored before treeOnClick so that the record filter built during that refresh
                // already sees the new node.
                TargetSchemeListPlugin.this.getPageCache().put(FOCUS_NODE_ID, evt.getNodeId().toString());
                treeOnClick();
                refreshSchemeBill();
            }
        });

        // The scheme list gets a provider that caches its row count, and a filter on the current
        // model and business model.
        BillList schemeBillList = this.getControl(TARGET_SCHEME_BILL);
        schemeBillList.addCreateListDataProviderListener(this::schemeBeforeCreateListDataProvider);
        schemeBillList.addListRowClickListener(this);
        schemeBillList.addHyperClickListener(this);
        schemeBillList.addSetFilterListener(this::setSchemeFilter);

        // The record list gets a provider that turns entity numbers into names, and a filter on
        // the focused scheme.
        BillList recordBillList = this.getControl(TARGET_RECORD_BILL);
        recordBillList.addCreateListDataProviderListener(this::recordBeforeCreateListDataProvider);
        recordBillList.addListRowClickListener(this);
        recordBillList.addHyperClickListener(this);
        recordBillList.addSetFilterListener(this::setRecordFilter);
    }

    /**
     * Adds the focused-scheme condition to the list's own filters instead of replacing them.
     */
    private void setRecordFilter(SetFilterEvent setFilterEvent) {
        List<QFilter> qFilters = setFilterEvent.getQFilters();
        qFilters.add(getRecordFilter());
    }

    /**
     * Adds the model and business model condition to the scheme list's filters.
     */
    private void setSchemeFilter(SetFilterEvent setFilterEvent) {
        List<QFilter> qFilters = setFilterEvent.getQFilters();
        qFilters.add(getSchemeFilter());
    }

    /**
     * Both ids come from the page cache, so with nothing cached the filter compares model and
     * bizctrl against 0.
     */
    private QFilter getSchemeFilter() {
        long modelId = this.getModelId();
        QFilter qModel = new QFilter(MODEL, "=", modelId);
        qModel.and(new QFilter(BIZ_CTRL, "=", this.getBizCtrlId()));
        return qModel;
    }

    /**
     * 查询记录的过滤条件
     *
     * @return
     */
    private QFilter getRecordFilter() {
        // Parses the focused node id as the scheme id. With the root focused, the filter becomes
        // targetscheme = -1.
        long modelId = this.getModelId();
        QFilter qModel = new QFilter(MODEL, "=", modelId);
        qModel.and(new QFilter(TARGET_SCHEME, "=", Long.valueOf(getCurrentNodeId())));
        return qModel;
    }

    /**
     * 左树点击
     */
    private void treeOnClick() {
        // Reads the focus before changing anything, so the visible list matches the node the user
        // is on.
        String currentNodeId = this.getCurrentNodeId();
        BillList scheme = this.getControl(TARGET_SCHEME_BILL);
        BillList record = this.getControl(TARGET_RECORD_BILL);
        // 全部节点
        if (ROOT_ID.equals(currentNodeId)) {
            this.refreshSchemeBill();
            this.getView().setVisible(false, TARGET_RECORD, CANCEL_ISSUED, SCHEME_ISSUED, RECORD_EDIT, RECORD_DELETE);
            this.getView().setVisible(true, TARGET_SCHEME);
        } else {
            // 下达记录所在节点显示工具栏 下达、取消
            this.refreshRecordBill();
            // Scheme node focused: refresh and show that scheme's records and their toolbar items,
            // and hide the scheme list.
            this.getView().setVisible(true, TARGET_RECORD, CANCEL_ISSUED, SCHEME_ISSUED, RECORD_EDIT, RECORD_DELETE);
            this.getView().setVisible(false, TARGET_SCHEME);
        }
        // Both selections are cleared because hyperLinkClick and openReportQueryProcessPage decide
        // what to act on by which list has selected rows, and a stale row in the hidden list would
        // steer them wrong.
        scheme.clearSelection();
        record.clearSelection();
        TreeView control = this.getControl(TREEVIEWAP);
        // Re-stores the id from the tree state, which overwrites the value the click listener put
        // there.
        this.getPageCache().put(FOCUS_NODE_ID, control.getTreeState().getFocusNodeId());
    }

    /**
     * 刷新快照列表
     */
    private void refreshSchemeBill() {
        // Reloading the list runs setSchemeFilter again, so it picks up the ids now in the page
        // cache.
        BillList billList = this.getControl(TARGET_SCHEME_BILL);
        billList.refresh();
    }

    /*
     * 注册监听
     */
    @Override
    public void registerListener(EventObject e) {
        // Registers the buttons handled in click and the toolbar handled in itemClick.
        super.registerListener(e);
        // 按钮点击事件
        this.addClickListeners(BTN_ADD, BTN_EDIT, BTN_DEL, BIZ_CTRL_SWITCH, REFRESH);
        // The model F7 gets this plugin as listener so beforeF7Select can narrow the selectable
        // models.
        BasedataEdit basedataEdit = this.getControl("model");
        basedataEdit.addBeforeF7SelectListener(this);
        // 工具栏点击事件
        this.addItemClickListeners(TOOLBARAP);
    }

    /*
     * 默认选择的模型数据
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Starts from the model the user last chose, as remembered by UserSelectUtils for this
        // view.
        Long modelId = UserSelectUtils.getUserSelectModelId(this.getView());
        if (IDUtils.isNotNull(modelId)) {
            // Sets the field and also caches the id, because the rest of the plugin reads the
            // model only from the page cache.
            this.getModel().setValue(MODEL, modelId);
            this.getPageCache().put(MODEL, modelId.toString());
            // 体系改动后，业务模型默认选择第一个
            modelChanged(modelId);

            // Second pass after modelChanged. When the first pass stored a business model,
            // getBizCtrlId is no longer 0, so this call only writes the field and label.
            setDefaultBusinessModel();
            refreshSchemeBill();
        } else {
            // No remembered model: the page stays empty and getModelId keeps returning 0.
            getView().showErrorNotification(ResManager.loadKDString("请选择体系。", "TargetSchemeListPlugin_1","epm-eb-formplugin",new Object[0]));
        }
        // 创建树
        this.getPageCache().put(FOCUS_NODE_ID, ROOT_ID);
        // Does nothing when no model was found, because initSchemeTree skips model id 0.
        this.initSchemeTree(null, this.getModelId(), this.getBizCtrlId());
        this.getView().setVisible(false, TARGET_RECORD, CANCEL_ISSUED, RECORD_EDIT, RECORD_DELETE);
    }

    /**
     * Records the new model and drops the cached business model, so setDefaultBusinessModel takes
     * its lookup branch.
     */
    public void modelChanged(Long modelId) {
        this.getPageCache().put(MODEL, modelId.toString());
        this.getPageCache().remove(BIZ_CTRL);
        setDefaultBusinessModel();
        refreshSchemeBill();
        // Resets to the scheme-list state, because the old focused scheme belongs to the previous
        // model.
        this.getView().setVisible(false, TARGET_RECORD, CANCEL_ISSUED, SCHEME_ISSUED);
        this.getView().setVisible(true, TARGET_SCHEME);
    }

    /**
     * 设置“目标方案”业务模型的默认值
     */
    private void setDefaultBusinessModel() {
        // A cached business model short-circuits the lookup: only the field and label are written.
        long bizCtrlId = this.getBizCtrlId();
        String name = null;
        if (bizCtrlId == 0) {
            // Tries the business model the user last chose for this model, but accepts it only if
            // one of its scenario entries has number "Target_sys".
            long bizModelId = UserSelectUtils.getUserSelectBusinessModelId(this.getView(), this.getModelId());
            boolean needQuery = true;
            if (bizModelId != 0) {
                // 判断业务模型是否属于“目标设定”
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(bizModelId), "eb_businessmodel");
                if (dynamicObject != null) {
                    Object scenarioentry = dynamicObject.get("scenarioentry");
                    if (scenarioentry != null) {
                        // Scans the scenario entries and stops at the first match; the name found
                        // is later used for the label.
                        for (DynamicObject object : (DynamicObjectCollection) scenarioentry) {
                            Object loadKDString = object.get("appscenario.number");
                            if ("Target_sys".equals(loadKDString)) {
                                name = dynamicObject.getString("name");
                                bizCtrlId = bizModelId;
                                needQuery = false;
                                break;
                            }
                        }
                    }
                }
            }
            // Fallback: picks among this model's business models that carry the "Target_sys"
            // scenario, newest modification first.
            if (needQuery) {
                String modelId = getPageCache().get(MODEL);
                long id = 0L;
                // An empty cached model leaves id 0 for the query.
                if (StringUtils.isNotEmpty(modelId)) {
                    id = Long.parseLong(modelId);
                }
                QFilter modelFilter = new QFilter("model", "=", id);
                modelFilter.and("scenarioentry.appscenario.number", "=", "Target_sys");
                String selects = "id,number,name,issyspreset,scenarioentry.appscenario.number,scenarioentry.appscenario.name";
                DynamicObjectCollection businessModelCollection = QueryServiceHelper.query("eb_businessmodel", selects,
                                                                                           new QFilter[]{modelFilter}, "modifydate desc");
                // No matching business model: the field is set to 0, a tree with only the root is
                // built, the label asks the user to choose, and nothing is cached under BIZ_CTRL.
                if (CollectionUtils.isEmpty(businessModelCollection)) {
                    this.getModel().setValue(BIZ_CTRL, Long.valueOf(bizCtrlId));
                    this.initSchemeTree(null, Long.valueOf(modelId), bizCtrlId);
                    name = ResManager.loadKDString("请选择业务模型。","TargetSchemeListPlugin_3","epm-eb-formplugin",new Object[0]);
                    ((Label)this.getControl(BIZ_CTRL_LABEL)).setText(name);
                    return;
                }
                // The first row wins. For example, rows 1005 (modified later) and 1003 give 1005,
                // which is also saved as the user's choice.
                bizCtrlId = ((DynamicObject) businessModelCollection.get(0)).getLong("id");
                UserSelectUtils.saveUserSelectBusinessModelId(this.getView(), this.getModelId(), bizCtrlId);
                name = ((DynamicObject) businessModelCollection.get(0)).getString("name");
            }
            // Caches the chosen id and rebuilds the tree and list for it; this happens only when
            // the lookup branch ran.
            this.bizctrlChanged(bizCtrlId);
        }
        // The field always ends up holding the id chosen or kept above.
        getModel().setValue(BIZ_CTRL, Long.valueOf(bizCtrlId));
        // Uses the name found during lookup; otherwise reads the name from the business model now
        // in the field.
        if (!StringUtils.isEmpty(name)) {
            ((Label) this.getControl(BIZ_CTRL_LABEL)).setText(name);
        } else {
            updateBizModelLabels();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Three confirm ids are handled: scheme delete, record delete, and cancel-issue, whose id
        // is the toolbar item key itself.
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (DELETE_SCHEME_CONFIRM.equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                // 若所选方案已有下达记录，则不允许删除
                String currentNodeId = this.getCurrentNodeId();
                long primaryKeyValue = Long.parseLong(currentNodeId);
                // The number is read before deleting, because both the success and the failure
                // logs cite it.
                DynamicObject scheme = QueryServiceHelper.queryOne("bgm_targetscheme", NUMBER, new QFilter[]{
                        new QFilter("id", "=", primaryKeyValue)
                });
                // Any issue record under this scheme blocks the delete, and the refusal is logged
                // with the message as reason.
                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bgm_targetschemerecord", "id,number",
                                                                                  new QFilter[]{new QFilter(TARGET_SCHEME, "=", Long.valueOf(primaryKeyValue))});
                if (!CollectionUtils.isEmpty(dynamicObjects)) {
                    String message = ResManager.loadKDString("方案已有下达记录，不允许删除。", "TargetSchemeListPlugin_4","epm-eb-formplugin",new Object[0]);
                    this.getView().showTipNotification(message);
                    // 目标方案 -> 删除
                    MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("删除", "TargetSchemeListPlugin_28","epm-eb-formplugin");
                    MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("编号“%1$s”删除失败，%2$s。", "TargetSchemeListPlugin_30","epm-eb-formplugin");
                    // 编号“%1$s”删除失败，%2$s。
                    OperationLogUtil.log(getBizAppId(), "bgm_targetscheme", BTN_DEL, BTN_DEL, opNameBridge, opDescBridge, new String[]{scheme.getString(NUMBER), message});
                } else {
                    // The returned count decides success; with zero rows deleted, nothing is shown
                    // or logged.
                    int id = DeleteServiceHelper.delete("bgm_targetscheme", new QFilter[]{
                            new QFilter("id", "=", primaryKeyValue)
                    });
                    if (id > 0) {
                        Set<Long> targetSchemeIds = new HashSet<>();
                        targetSchemeIds.add(primaryKeyValue);
                        // Removes the member-quote entries registered for this scheme, passing a
                        // one-element id set with the target-scheme quote type.
                        DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "delete", new Object[]{MemberQuoteResourceEnum.TargetScheme.getType(), targetSchemeIds});
                        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "TargetSchemeListPlugin_5","epm-eb-formplugin",new Object[0]));
                        // Rebuilds the tree so the deleted scheme's node disappears; focusNode
                        // then finds no node for the cached id.
                        initSchemeTree(null, this.getModelId(), this.getBizCtrlId());
                        // 目标方案 -> 删除
                        MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("删除", "TargetSchemeListPlugin_28","epm-eb-formplugin");
                        MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("编号：“%1$s”，删除成功。", "TargetSchemeListPlugin_29","epm-eb-formplugin");
                        // 编号：“%1$s”，删除成功。
                        OperationLogUtil.log(getBizAppId(), "bgm_targetscheme", BTN_DEL, BTN_DEL, opNameBridge, opDescBridge, new String[]{scheme.getString(NUMBER)});
                    }
                }
            }
        } else if (DELETE_RECORD_CONFIRM.equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                // The record comes from the first selected row; showRecordEditForm asks for
                // confirmation only when exactly one row is selected.
                BillList targetRecord = this.getControl(TARGET_RECORD_BILL);
                ListSelectedRowCollection schemeRows = targetRecord.getSelectedRows();
                Long primaryKeyValue = (Long) schemeRows.get(0).getPrimaryKeyValue();
                // 非暂存状态的下达记录无法删除
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("bgm_targetschemerecord", "id,number,status", new QFilter[]{
                        new QFilter("id", "=", primaryKeyValue)
                });
                // Status is reread from the database rather than taken from the list row, and only
                // the SAVE value allows deletion.
                String status = dynamicObject.getString("status");
                if (!TargetSchemeRecordStatusEnum.SAVE.getValue().equals(status)) {
                    String message = ResManager.loadKDString("无法删除非暂存状态的下达记录。", "TargetSchemeListPlugin_24","epm-eb-formplugin",new Object[0]);
                    // 提示信息
                    this.getView().showTipNotification(message);
                    // 目标下达记录 -> 删除
                    MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("删除", "TargetSchemeListPlugin_28","epm-eb-formplugin");
                    MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("编号“%1$s”删除失败，%2$s。", "TargetSchemeListPlugin_30","epm-eb-formplugin");
                    // 编号“%1$s”删除失败，%2$s。
                    OperationLogUtil.log(getBizAppId(), "bgm_targetschemerecord", RECORD_DELETE, RECORD_DELETE, opNameBridge, opDescBridge, new String[]{dynamicObject.getString(NUMBER), message});
                } else {
                    int id = DeleteServiceHelper.delete("bgm_targetschemerecord", new QFilter[]{
                            new QFilter("id", "=", primaryKeyValue)
                    });
                    if (id > 0) {
                        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "TargetSchemeListPlugin_5","epm-eb-formplugin",new Object[0]));
                        // Selection is cleared before the refresh so the deleted row's key is not
                        // left selected.
                        targetRecord.clearSelection();
                        this.refreshRecordBill();
                        // 目标下达记录 -> 删除
                        MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("删除", "TargetSchemeListPlugin_28","epm-eb-formplugin");
                        MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("编号：“%1$s”，删除成功。", "TargetSchemeListPlugin_29","epm-eb-formplugin");
                        // 编号：“%1$s”，删除成功。
                        OperationLogUtil.log(getBizAppId(), "bgm_targetschemerecord", RECORD_DELETE, RECORD_DELETE, opNameBridge, opDescBridge, new String[]{dynamicObject.getString(NUMBER)});
                    }
                }
            }
        } else if (CANCEL_ISSUED.equals(callBackId)) {
            // The confirm was raised only for a single selected record; cancelIssued reads that
            // row again.
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                this.cancelIssued();
            }
        }
    }

    /**
     * 获取模型id
     *
     * @return
     */
    @Override
    public Long getModelId() {
        // Returns 0 instead of null when no model is cached; callers test for 0 to mean "no
        // model".
        String modelId = this.getPageCache().get(MODEL);
        if (StringUtils.isEmpty(modelId)) {
            return 0L;
        }
        return Long.valueOf(modelId);
    }

    public Long getBizCtrlId() {
        // Same 0-for-missing rule for the business model id, which filters and the tree query rely
        // on.
        String bizModel = this.getPageCache().get(BIZ_CTRL);
        if (StringUtils.isEmpty(bizModel)) {
            return 0L;
        }
        return Long.valueOf(bizModel);
    }

    /**
     * 当业务模型改变时
     *
     * @param bizctrlId
     */
    private void bizctrlChanged(Long bizctrlId) {
        // Cached first, so the filter built during the list refresh reads the new business model.
        this.getPageCache().put(BIZ_CTRL, bizctrlId.toString());
        this.refreshSchemeBill();
        this.initSchemeTree(null, this.getModelId(), bizctrlId);
        // Resets to the scheme-list view, since the tree now lists another business model's
        // schemes.
        this.getView().setVisible(false, TARGET_RECORD, CANCEL_ISSUED, SCHEME_ISSUED);
        this.getView().setVisible(true, TARGET_SCHEME);
    }

    /*
     * 工具栏按钮点击事件
     *
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Dispatches toolbar items; keys not listed fall through without action.
        switch (itemKey) {
            case REFRESH:
                this.refreshBill();
                break;
            case SCHEME_ISSUED:
                this.schemeIssued();
                break;
            case DIM_MAPPER:
                this.openDimMapperPage();
                break;
            // Asks for confirmation only when exactly one record is selected; the callback id is
            // the item key, which confirmCallBack matches against CANCEL_ISSUED.
            case CANCEL_ISSUED:
                // 取消下达，下达记录中所选记录对应的下达记录及分解结果删除；
                BillList targetRecord = this.getControl(TARGET_RECORD_BILL);
                ListSelectedRowCollection recordRows = targetRecord.getSelectedRows();
                if (recordRows.size() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择一行数据再进行操作。", "TargetSchemeListPlugin_0","epm-eb-formplugin",new Object[0]));
                } else if (recordRows.size() == 1) {
                    this.getView().showConfirm(ResManager.loadKDString("此操作会清空目标承接数据，请确认是否取消下达？", "TargetSchemeListPlugin_23","epm-eb-formplugin",new Object[0]),
                            MessageBoxOptions.YesNo, new ConfirmCallBackListener(itemKey, this));
                }
                break;
            case TARGET_DATA:
                this.openReportQueryProcessPage();
                break;
            // Edit and delete share row checking in showRecordEditForm, which branches on the key.
            case RECORD_EDIT:
            case RECORD_DELETE:
                showRecordEditForm(itemKey);
                break;
            default:
                break;
        }
    }

    /**
     * 下达记录的修改、删除
     */
    private void showRecordEditForm(String itemKey) {
        // Zero selected rows gives a tip. Edit and delete each act only when exactly one row is
        // selected.
        BillList targetRecord = this.getControl(TARGET_RECORD_BILL);
        ListSelectedRowCollection recordRows = targetRecord.getSelectedRows();
        if (recordRows.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择一行数据再进行操作。", "TargetSchemeListPlugin_0","epm-eb-formplugin",new Object[0]));
        } else if (recordRows.size() == 1 && RECORD_EDIT.equals(itemKey)) {
            // The selected record's primary key opens its form; showForm decides view or edit mode
            // from the record status.
            Long primaryKeyValue = (Long) recordRows.get(0).getPrimaryKeyValue();
            showTargetRecordEdit(primaryKeyValue);
            // 目标下达记录 -> 修改
            MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("修改", "TargetSchemeListPlugin_22","epm-eb-formplugin");
            MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("修改成功", "TargetSchemeListPlugin_27","epm-eb-formplugin");
            // 修改成功
            OperationLogUtil.log(getBizAppId(), "bgm_targetschemerecord", RECORD_EDIT, RECORD_EDIT, opNameBridge, opDescBridge, null);
        } else if (recordRows.size() == 1 && RECORD_DELETE.equals(itemKey)) {
            // Raises the record-delete confirm; the actual delete and its status check happen in
            // confirmCallBack.
            this.getView().showConfirm(ResManager.loadKDString("确定删除已选方案？", "TargetSchemeListPlugin_10","epm-eb-formplugin",new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(DELETE_RECORD_CONFIRM, this));
        }
    }

    /**
     * 打开查询进度页面
     */
    private void openReportQueryProcessPage() {
        // validateModelAndBizModel throws when model or business model is missing, so the body
        // runs only with both set.
        boolean bol = validateModelAndBizModel();
        if (bol) {
            BillList targetScheme = this.getControl(TARGET_SCHEME_BILL);
            BillList targetRecord = this.getControl(TARGET_RECORD_BILL);
            ListSelectedRowCollection schemeRows = targetScheme.getSelectedRows();
            ListSelectedRowCollection recordRows = targetRecord.getSelectedRows();
            Long primaryKeyValue = 0L;
            String targetFlag = "";
            Map<String, Object> params = new HashMap<String, Object>(16);
            // 未选择方案、目标下达记录
            if (schemeRows.size() == 0 && recordRows.size() == 0) {
                String currentNodeId = this.getCurrentNodeId();
                // 选中的是根节点
                if (ROOT_ID.equals(currentNodeId)) {
                    //请先选择一行数据再进行操作。
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择一行数据再进行操作。", "TargetSchemeListPlugin_0","epm-eb-formplugin",new Object[0]));
                    return;
                }
                primaryKeyValue = Long.parseLong(currentNodeId);
                targetFlag = "scheme";
            } else if (schemeRows.size() == 1) {
                primaryKeyValue = (Long) schemeRows.get(0).getPrimaryKeyValue();
                targetFlag = "scheme";
            } else if (recordRows.size() == 1) {
                // For a record, the page opens only if a decompose scheme is linked to it; the
                // mapped datasets are sent along as a JSON list.
                primaryKeyValue = (Long) recordRows.get(0).getPrimaryKeyValue();
                targetFlag = "record";
                // 查询该下达记录关联的分解方案
                DynamicObjectCollection schemes = QueryServiceHelper.query("eb_decompose_scheme",
                                                                           "id,number,model",
                                                                           new QFilter(TARGET_RECORD, "=", primaryKeyValue).toArray());
                if (CollectionUtils.isEmpty(schemes)) {
                    this.getView().showTipNotification(ResManager.loadKDString("此目标下达方案尚未下达。", "TargetSchemeListPlugin_21","epm-eb-formplugin",new Object[0]));
                    return;
                }
                TargetSchemeService instance = TargetSchemeService.getInstance();
                List<Long> tarDatasetIds = instance.getMappingDataSetByTargetRecord(primaryKeyValue);
                params.put("tarDataSets", SerializationUtils.toJsonString(tarDatasetIds));
            }
            // Guards against a null or zero key, for example a selection whose primary key is
            // missing.
            if (IDUtils.isNull(primaryKeyValue)) {
                // 未选中提示错误信息
                this.getView().showTipNotification(ResManager.loadKDString("请先选择一行数据再进行操作。", "TargetSchemeListPlugin_0","epm-eb-formplugin",new Object[0]));
                return;
            }
            // Ids are passed as strings, and targetFlag tells the progress page whether targetPkId
            // is a scheme or a record.
            params.put("KEY_MODEL_ID", getModelId().toString());
            params.put("targetFlag", targetFlag); // 标志：方案、目标下达记录
            params.put("targetPkId", primaryKeyValue.toString()); // 目标方案或目标下达记录的主键
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("eb_reportqueryprocess");
            parameter.setCustomParams(params);
            parameter.setCaption(ResManager.loadKDString("报表查询", "TargetSchemeListPlugin_20","epm-eb-formplugin",new Object[0]));
            // 以新标签页方式打开
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The close callback goes to closedCallBack, which ends in refreshBill.
            CloseCallBack closeCallBack = new CloseCallBack(this, TARGET_DATA);
            parameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(parameter);
        }
    }

    /**
     * 取消下达
     */
    private void cancelIssued() {
        // Works on the first selected record; itemClick raises the confirm only for exactly one
        // row.
        BillList targetRecord = this.getControl(TARGET_RECORD_BILL);
        ListSelectedRowCollection recordRows = targetRecord.getSelectedRows();
        Long primaryKeyValue = (Long) recordRows.get(0).getPrimaryKeyValue();
        DynamicObject targetSchemeRecord = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "bgm_targetschemerecord");
        String number = targetSchemeRecord.getString(NUMBER);
        // Only an issued record can be cancelled; every other status is refused and logged as a
        // failure.
        if (TargetSchemeRecordStatusEnum.ISSUED.getValue().equals(targetSchemeRecord.getString(STATUS))) {
            Long modelId = this.getModelId();
            // Model cache used later to resolve each task's dataset from its dimension members.
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            QFilter model = new QFilter(MODEL, "=", modelId);
            QFilter filter = new QFilter("targetrecord", "=", primaryKeyValue);
            // The decompose scheme created by issuing is found by model and the record's id.
            DynamicObject decomposeScheme = BusinessDataServiceHelper.loadSingle("eb_decompose_scheme",
                                                                                 "id, number, name, status", new QFilter[]{model, filter});
            if (decomposeScheme != null) {
                // 只有暂存状态的分解方案才能取消下达
                if (DecomposeSchemeStatus.SAVE.getNumber().equalsIgnoreCase(decomposeScheme.getString("status"))) {
                    long schemeId = decomposeScheme.getLong("id");
                    //使用方案id查询分解任务配置
                    QFilter scheme = new QFilter("scheme", "=", schemeId);
                    // Loads every task of the scheme with its dimension JSON and first flag, for
                    // deleting data and related rows.
                    DynamicObject[] tasks = BusinessDataServiceHelper.load("eb_decompose_task",
                                                                           "id, account, srcdimensionjson, firstflag", new QFilter[]{scheme});
                    List<Long> taskIds = new ArrayList<>(tasks.length);
                    List<Long> firstTaskIds = new ArrayList<>(tasks.length);
                    // 删除首个任务的承接数据，没有首个任务时删除全部任务的承接数据
                    if (tasks.length > 0) {
                        for (DynamicObject task : tasks) {
                            long taskId = task.getLong("id");
                            if (TaskFirstFlag.FIRST_FLAG.getNumber().equals(task.getString("firstflag"))) {
                                delOlapDetail(modelId, modelCache, task);
                                firstTaskIds.add(taskId);
                            }
                            // Every task id is collected, flagged or not, for the log, task and
                            // adjust-document deletes below.
                            taskIds.add(taskId);
                        }
                        if (CollectionUtils.isEmpty(firstTaskIds)) {
                            for (DynamicObject task : tasks) {
                                delOlapDetail(modelId, modelCache, task);
                            }
                        }
                    }
                    // 删除任务日志记录
                    DynamicObjectCollection logs = QueryServiceHelper.query("eb_decompose_log", "id", new QFilter("task", "in", taskIds).toArray());
                    List<Long> logIds = (List<Long>) logs.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
                    // 日志信息
                    DeleteServiceHelper.delete("eb_decompose_log", new QFilter("id", "in", logIds).toArray());
                    // 删除方案下的分解任务
                    DeleteServiceHelper.delete("eb_decompose_task", new QFilter("scheme", "=", schemeId).toArray());
                    // 删除方案、关联的关系
                    DeleteServiceHelper.delete("eb_decompose_scheme",
                                               new QFilter("id", "=", schemeId).or(new QFilter("targetrecord", "=", primaryKeyValue))
                                                       .toArray()
                                              );
                    // 资源分解调整单关联任务
                    logIds.addAll(taskIds);
                    DeleteServiceHelper.delete("eb_decomposeadjust",
                                               new QFilter("eb_decomposeadjustsub.decomposetask", "in", logIds).toArray());
                    // 目标下达记录
                    targetSchemeRecord.set(STATUS, TargetSchemeRecordStatusEnum.SAVE.getValue());
                    SaveServiceHelper.update(targetSchemeRecord);
                    this.getView().showSuccessNotification(ResManager.loadKDString("取消下达成功。", "TargetSchemeListPlugin_16","epm-eb-formplugin",new Object[0]));
                    // Reloads the record list so the status column shows the new value.
                    this.refreshRecordBill();

                    // 目标下达记录 -> 取消下达
                    MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("取消下达", "TargetSchemeListPlugin_33","epm-eb-formplugin");
                    MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("编号：“%1$s”，取消下达成功。", "TargetSchemeListPlugin_34","epm-eb-formplugin");
                    // 编号：“%1$s”，取消下达成功。
                    OperationLogUtil.log(getBizAppId(), this.getBizEntityNumber(), CANCEL_ISSUED, CANCEL_ISSUED, opNameBridge, opDescBridge, new String[]{number});
                } else {
                    // Failure message for a decompose scheme that is no longer in SAVE status; it
                    // is shown and logged.
                    String message = ResManager.loadKDString("分解方案已开始执行，无法取消。", "TargetSchemeListPlugin_15","epm-eb-formplugin",new Object[0]);
                    this.getView().showTipNotification(message);// 取消下达失败，提示：“分解方案已开始执行，无法取消”

                    // 目标下达记录 -> 取消下达
                    MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("取消下达", "TargetSchemeListPlugin_33","epm-eb-formplugin");
                    MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("编号：“%1$s”，取消下达失败，%2$s。", "TargetSchemeListPlugin_35","epm-eb-formplugin");
                    // 编号：“%1$s”，取消下达失败，%2$s。
                    OperationLogUtil.log(getBizAppId(), this.getBizEntityNumber(), CANCEL_ISSUED, CANCEL_ISSUED, opNameBridge, opDescBridge, new String[]{number, message});
                }
            } else {
                // Failure message when no decompose scheme is linked to the issued record.
                String message = ResManager.loadKDString("未找到分解方案。", "TargetSchemeListPlugin_17","epm-eb-formplugin",new Object[0]);
                this.getView().showTipNotification(message); // 未找到下达记录对应的分解方案

                // 目标下达记录 -> 取消下达
                MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("取消下达", "TargetSchemeListPlugin_33","epm-eb-formplugin");
                MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("编号：“%1$s”，取消下达失败，%2$s。", "TargetSchemeListPlugin_35","epm-eb-formplugin");
                // 编号：“%1$s”，取消下达失败，%2$s。
                OperationLogUtil.log(getBizAppId(), this.getBizEntityNumber(), CANCEL_ISSUED, CANCEL_ISSUED, opNameBridge, opDescBridge, new String[]{number, message});
            }
        } else {
            // Failure message for a record that is not in issued status.
            String message = ResManager.loadKDString("目标方案未下达，无法取消。", "TargetSchemeListPlugin_14","epm-eb-formplugin",new Object[0]);
            this.getView().showTipNotification(message); // 目标方案未下达，无法取消

            // 目标下达记录 -> 取消下达
            MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("取消下达", "TargetSchemeListPlugin_33","epm-eb-formplugin");
            MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("编号：“%1$s”，取消下达失败，%2$s。", "TargetSchemeListPlugin_35","epm-eb-formplugin");
            // 编号：“%1$s”，取消下达失败，%2$s。
            OperationLogUtil.log(getBizAppId(), this.getBizEntityNumber(), CANCEL_ISSUED, CANCEL_ISSUED, opNameBridge, opDescBridge, new String[]{number, message});
        }
    }

    /**
     * Deletes the stored detail for one task: its source dimension JSON maps dimension numbers to
     * member numbers, and those decide both the dataset and the cells to clear.
     */
    private void delOlapDetail(Long modelId, IModelCacheHelper modelCache,
                               DynamicObject task) {
        //维度成员
        String srcDimensionJson = task.getString("srcdimensionjson");
        // Parsed with fastjson into a plain map; the same map is passed to both the dataset lookup
        // and the delete.
        Map<String, String> memberMap = JSON.parseObject(srcDimensionJson, HashMap.class);
        Long datasetId = DecDimensionUtil.getDatasetId(modelCache, memberMap);
        DataDecomposeService instance = DataDecomposeService.getInstance();
        instance.delDetail(modelId, datasetId, memberMap);
    }

    /**
     * 跳转界面-承接维度映射列表
     *
     */
    private void openDimMapperPage() {
        // Opens the dimension mapper list in a new tab only when both model and business model are
        // set.
        boolean bol = validateModelAndBizModel();
        if (bol) {
            Map<String, Object> params = new HashMap<String, Object>(16);
            // Here the ids go in as Long values, unlike the string ids given to the report query
            // page.
            params.put("KEY_MODEL_ID", this.getModelId());
            params.put(KEY_SCR_BUSMODEL_ID, this.getBizCtrlId());
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("bgm_targetdimmapperlist");
            parameter.setCustomParams(params);
            parameter.setCaption(ResManager.loadKDString("维度承接映射列表", "TargetSchemeListPlugin_11","epm-eb-formplugin",new Object[0]));
            // 以新标签页方式打开
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            CloseCallBack closeCallBack = new CloseCallBack(this, DIM_MAPPER);
            parameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(parameter);
        }
    }

    /**
     * Custom-param key under which this page's model id is sent to opened forms.
     */
    public String getModelCustomKey() {
        return "KEY_MODEL_ID";
    }

    /*
     * 监听属性改变
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Reacts only to the model and business model fields.
        String key = e.getProperty().getName();
        if (MODEL.equals(key)) {
            // A chosen model is remembered for the user, and the business model is re-picked for
            // it.
            DynamicObject model = (DynamicObject) this.getModel().getValue(MODEL);
            if (model != null) {
                Long modelId = model.getLong("id");
                // 体系改动，保存到UserSelectModel
                UserSelectUtils.saveUserSelectModelId(getView(), modelId);
                // 体系改动后，业务模型默认选择第一个
                modelChanged(modelId);
            } else {
                // Cleared model: empties the cache and the business model, and puts back a tree
                // holding only the root.
                this.getPageCache().put(MODEL, null);
                this.getModel().setValue(BIZ_CTRL, Long.valueOf(0L));
                TreeView tree = (TreeView) this.getControl(TREEVIEWAP);
                tree.deleteAllNodes();
                TreeNode root = new TreeNode();
                root.setId(ROOT_ID);
                root.setParentid("");
                root.setText(ResManager.loadKDString("全部", "TargetSchemeListPlugin_6","epm-eb-formplugin",new Object[0]));
                tree.addNode(root);
                String name = ResManager.loadKDString("请选择业务模型。", "TargetSchemeListPlugin_3","epm-eb-formplugin",new Object[0]);
                ((Label) this.getControl(BIZ_CTRL_LABEL)).setText(name);
                // Both lists reload, and with no model cached their filters compare against 0.
                this.refreshSchemeBill();
                this.refreshRecordBill();
                this.getView().setVisible(false, TARGET_RECORD, CANCEL_ISSUED, SCHEME_ISSUED, RECORD_EDIT, RECORD_DELETE);
                this.getView().setVisible(true, TARGET_SCHEME);
            }
        } else if (BIZ_CTRL.equals(key)) {
            // A chosen business model is remembered for this model and then applied through
            // bizctrlChanged.
            DynamicObject bizctrl = (DynamicObject) this.getModel().getValue(BIZ_CTRL);
            if (bizctrl != null) {
                long bizctrlId = bizctrl.getLong("id");
                UserSelectUtils.saveUserSelectBusinessModelId(getView(), this.getModelId(), bizctrlId);
                this.bizctrlChanged(bizctrlId);
            } else {
                // Clearing the field only clears the cache; the tree and lists keep their contents
                // until the next refresh.
                this.getPageCache().put(BIZ_CTRL, null);
            }
        }
    }

    /*
     * add--新增， edit--编辑，
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        // Handles the plain buttons registered in registerListener.
        super.click(evt);
        Control c = (Control) evt.getSource();
        String key = c.getKey();
        switch (key) {
            // Add and edit share validation in showSchemeEditForm and branch on the key in
            // showTargetScheme.
            case BTN_EDIT:
            case BTN_ADD:
                this.showSchemeEditForm(key);
                break;
            case BTN_DEL:
                this.deleteData();
                break;
            // Adds this plugin as F7 listener and clicks the field, so beforeF7Select cancels the
            // default list and opens the custom picker.
            case BIZ_CTRL_SWITCH:
                // 切换模型
                BasedataEdit clickModel = (BasedataEdit) this.getView().getControl(BIZ_CTRL);
                clickModel.addBeforeF7SelectListener(this);
                clickModel.click();
                break;
            default:
                break;
        }
    }

    /**
     * Validation throws on a missing model or business model, so the form opens only when both are
     * set.
     */
    private void showSchemeEditForm(String key) {
        boolean isValid = this.validateModelAndBizModel();
        if (isValid) {
            this.showTargetScheme(key);
        }
    }

    /**
     * The record key goes both into the custom params and into showForm, which sets it as the
     * form's primary key and picks view or edit mode.
     */
    private void showTargetRecordEdit(Long primaryKeyValue) {
        Map<String, Object> params = new HashMap<String, Object>(16);
        params.put(MODEL, this.getPageCache().get(MODEL));
        params.put("businessmodel", this.getPageCache().get(BIZ_CTRL));
        params.put("pkId", primaryKeyValue);
        CloseCallBack closeCallBack = new CloseCallBack(this, TARGET_RECORD_EDIT);
        this.showForm(params, closeCallBack, primaryKeyValue, "bgm_targetschemerecord");
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        // Caches the clicked row's key as a string, or null when no row is given, for
        // hyperLinkClick to read.
        ListSelectedRow currentClickRow = evt.getCurrentListSelectedRow();
        String value = currentClickRow == null ? null : String.valueOf(currentClickRow.getPrimaryKeyValue());
        getPageCache().put("currentClickRowEntryKey", value);
    }

    /**
     * 点击超链接
     *
     * @param hyperLinkClickEvent
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // Admin-mode check runs first; when it calls for a stop, no form opens.
        if (AdminModelUtil.checkAdminModeNeedResult(getModelId(), this.getView())) {
            return;
        }
        super.hyperLinkClick(hyperLinkClickEvent);
        String column = hyperLinkClickEvent.getFieldName();
        // The target row comes from the last row click, not from the hyperlink event.
        String rowId = this.getPageCache().get("currentClickRowEntryKey");
        if (StringUtils.isEmpty(rowId)) {
            return;
        }
        BillList targetScheme = this.getControl(TARGET_SCHEME_BILL);
        BillList targetRecord = this.getControl(TARGET_RECORD_BILL);
        ListSelectedRowCollection schemeRows = targetScheme.getSelectedRows();
        ListSelectedRowCollection recordRows = targetRecord.getSelectedRows();
        // Account, entity and number columns each open a different detail form for the clicked
        // row.
        if (ACCOUNT_TEXT.equals(column)) {
            this.showAccountsForm(column, rowId);
        } else if (ENTITY.equals(column)) {
            this.showEntityForm(rowId);
        } else if (TARGET_SCHEME_ACCOUNT_TEXT.equals(column)) {
            this.showAccountsForm(column, rowId);
        } else if (NUMBER.equals(column)) {
            // 打开编码对应单据详情
            if (!CollectionUtils.isEmpty(schemeRows)) {
                this.showSchemeForm(rowId);
            } else if (!CollectionUtils.isEmpty(recordRows)) {
                this.showRecordForm(rowId);
            }
        }
    }

    /**
     * Opens an issue record modally. The record's status decides view or edit, and its scheme id
     * is passed along.
     */
    private void showRecordForm(String rowId) {
        Long pkId = Long.valueOf(rowId);
        Map<String, Object> openParameter = new HashMap<>(16);
        openParameter.put("formId", "bgm_targetschemerecord");
        openParameter.put("pkId", rowId);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bgm_targetschemerecord",
                                                                           "id,targetscheme,status", new QFilter("id", "=", pkId).toArray());
        if (dynamicObject == null) {
            return;
        }
        // The loaded targetscheme reference supplies the scheme id the record form needs.
        DynamicObject targetscheme = (DynamicObject) dynamicObject.get(TARGET_SCHEME);
        BaseShowParameter showParameter = (BaseShowParameter) FormShowParameter.createFormShowParameter(openParameter);
        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put("businessmodel", String.valueOf(this.getBizCtrlId()));
        customParams.put("pkId", pkId);
        customParams.put(MODEL, String.valueOf(this.getModelId()));
        customParams.put(TARGET_SCHEME_ID, targetscheme.getLong("id"));
        showParameter.setCustomParams(customParams);
        String status = dynamicObject.getString(STATUS);
        // Issued records open read-only; any other status opens editable.
        if (TargetSchemeRecordStatusEnum.ISSUED.getValue().equals(status)) {
            showParameter.setStatus(OperationStatus.VIEW);
        } else {
            showParameter.setStatus(OperationStatus.EDIT);
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, TARGET_RECORD_EDIT);
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 目标下达方案打开编码详情
     *
     * @param rowId
     */
    private void showSchemeForm(String rowId) {
        // Opens a scheme modally; it is read-only once any issue record points to it.
        Map<String, Object> openParameter = new HashMap<>(16);
        openParameter.put("formId", "bgm_targetscheme");
        openParameter.put("pkId", rowId);
        BaseShowParameter showParameter = (BaseShowParameter) FormShowParameter.createFormShowParameter(openParameter);
        DynamicObjectCollection records = QueryServiceHelper.query("bgm_targetschemerecord", "id,number",
                                                                   new QFilter(TARGET_SCHEME, "=", Long.valueOf(Long.parseLong(rowId))).toArray());
        if (!CollectionUtils.isEmpty(records)) {
            showParameter.setStatus(OperationStatus.VIEW);
        } else {
            showParameter.setStatus(OperationStatus.EDIT);
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, TARGET_SCHEME_EDIT);
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 显示组织
     *
     * @param rowId
     */
    private void showEntityForm(String rowId) {
        // The record's entity field holds comma-separated member numbers, which are turned into
        // member ids for the org detail form.
        QFilter qfRowId = new QFilter("id", "=", IDUtils.toLong(rowId));
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bgm_targetschemerecord", "id,entity,entityview", new QFilter[]{qfRowId});
        if (dynamicObject == null) {
            return;
        }
        List<String> entities = new ArrayList<>(10);
        String entity = dynamicObject.getString(ENTITY);
        if (!StringUtils.isEmpty(entity)) {
            String[] split = entity.split(",");
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
            Long view;
            // A record without its own entity view falls back to the Entity view of the current
            // business model.
            if (dynamicObject.get("entityview") == null || dynamicObject.getLong("entityview") == 0){
                Map<String, Long> viewIds = BusinessModelServiceHelper.getViewIds(this.getBizCtrlId(), false);
                view = viewIds.get("Entity");
            }else {
                view = dynamicObject.getLong("entityview");
            }
            // Numbers not found in that view are dropped. For example, "E01,E02" with only E01 in
            // the view sends a one-element id list.
            for (String s : split) {
                Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), view, s);
                if (member != null) {
                    entities.add(String.valueOf(member.getId()));
                }
            }
            FormShowParameter formShow = new FormShowParameter();
            // The view id is passed only when it is non-null and non-zero.
            if (view != null && view != 0){
                formShow.setCustomParam("viewId", view);
            }
            formShow.setCustomParam("orgIds", entities);
            formShow.setCustomParam("modelId", getModelId());
            formShow.setFormId("eb_ruleallotorginfo");
            String caption = ResManager.loadKDString("目标下达组织详情", "TargetSchemeListPlugin_9","epm-eb-formplugin",new Object[0]);
            formShow.setCaption(caption);
            formShow.getOpenStyle().setShowType(ShowType.Modal);
            getView().showForm(formShow);
        }
    }

    /**
     * 显示科目
     *
     * @param column
     * @param rowId
     */
    private void showAccountsForm(String column, String rowId) {
        // Reads the comma-separated account ids: from the scheme for the scheme column, or from
        // the record's scheme for the record column.
        QFilter qfRowId = new QFilter("id", "=", IDUtils.toLong(rowId));
        DynamicObject dynamicObject;
        if (ACCOUNT_TEXT.equals(column)) {
            dynamicObject = QueryServiceHelper.queryOne("bgm_targetscheme", "id,account,accounttext", new QFilter[]{qfRowId});
        } else if (TARGET_SCHEME_ACCOUNT_TEXT.equals(column)) {
            // The alias makes the record query return the scheme's accounts under "account", so
            // the code below reads both cases the same way.
            dynamicObject = QueryServiceHelper.queryOne("bgm_targetschemerecord", "id,targetscheme.account as account", new QFilter[]{qfRowId});
        } else {
            dynamicObject = new DynamicObject();
        }
        List<String> accountIds = new ArrayList<>(10);
        String accountId = dynamicObject == null ? "" : dynamicObject.getString("account");
        // No accounts means no form; otherwise the ids are passed as they are.
        if (!StringUtils.isEmpty(accountId)) {
            String[] split = accountId.split(",");
            accountIds.addAll(Arrays.asList(split));
            FormShowParameter formShow = new FormShowParameter();
            formShow.setCustomParam("accountIds", accountIds);
            formShow.setCustomParam("modelId", getModelId());
            formShow.setFormId("eb_controlruleaccounts");
            String caption = ResManager.loadKDString("目标下达方案科目详情", "TargetSchemeListPlugin_7","epm-eb-formplugin",new Object[0]);
            // Only the caption differs between the scheme and record columns.
            if (TARGET_SCHEME_ACCOUNT_TEXT.equals(column)) {
                caption = ResManager.loadKDString("目标下达记录科目详情", "TargetSchemeListPlugin_8","epm-eb-formplugin",new Object[0]);
            }
            formShow.setCaption(caption);
            formShow.getOpenStyle().setShowType(ShowType.Modal);
            getView().showForm(formShow);
        }
    }

    /**
     * 目标方案下达
     */
    private void schemeIssued() {
        // Issuing needs a focused scheme node; its id becomes the scheme of the new issue record.
        String currentNodeId = this.getCurrentNodeId();
        if (!StringUtils.equals(ROOT_ID, currentNodeId)) {
            this.showTargetRecord(Long.valueOf(currentNodeId));
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择一行数据再进行操作。", "TargetSchemeListPlugin_0","epm-eb-formplugin",new Object[0]));
        }
    }

    /**
     * Opens a new issue record form (key 0) preset with model, business model and scheme.
     */
    private void showTargetRecord(Long primaryKeyValue) {
        Map<String, Object> params = new HashMap<String, Object>(16);
        params.put(MODEL, this.getPageCache().get(MODEL));
        params.put("businessmodel", this.getPageCache().get(BIZ_CTRL));
        params.put(TARGET_SCHEME_ID, primaryKeyValue);
        CloseCallBack closeCallBack = new CloseCallBack(this, TARGET_RECORD_ADD);
        this.showForm(params, closeCallBack, 0L, "bgm_targetschemerecord");

        // 目标方案 -> 方案下达
        MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("方案下达", "TargetSchemeListPlugin_31","epm-eb-formplugin");
        // The issue log is written when the form is opened, whether or not the user then saves.
        MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("方案下达成功", "TargetSchemeListPlugin_32","epm-eb-formplugin");
        // 方案下达成功
        OperationLogUtil.log(getBizAppId(), this.getBizEntityNumber(), SCHEME_ISSUED, SCHEME_ISSUED, opNameBridge, opDescBridge, null);
    }

    /**
     * 刷新当前view
     */
    private void refreshBill() {
        // With no model there is nothing to load, so the refresh is skipped.
        Long modelId = this.getModelId();
        if (modelId == 0L) {
            return;
        }
        String currentNodeId = this.getCurrentNodeId();

        // Refreshes only the list that is visible, then rebuilds the tree, which also refreshes
        // the scheme list.
        if (ROOT_ID.equals(currentNodeId)) {
            this.refreshSchemeBill();
        } else {
            this.refreshRecordBill();
        }
        this.initSchemeTree(null, this.getModelId(), this.getBizCtrlId());
    }

    /*
     * 聚焦到指定节点
     *
     * @param root
     */
    private void focusNode(TreeNode root) {
        // Re-focuses the cached node after a rebuild; if that scheme no longer exists, nothing is
        // focused.
        String foursId = this.getPageCache().get(FOCUS_NODE_ID);
        TreeView treeView = (TreeView) this.getControl(TREEVIEWAP);
        // 选中当前编辑的节点
        TreeNode focusNodeById = findFocusNodeById(foursId, root);
        if (focusNodeById != null) {
            treeView.focusNode(focusNodeById);
        }
    }

    /**
     * Depth-first search that returns the first node whose id matches; an empty id or null tree
     * gives null.
     */
    private TreeNode findFocusNodeById(String id, TreeNode tree) {
        if (StringUtils.isEmpty(id) || tree == null) {
            return null;
        }
        if (id.equals(tree.getId())) {
            return tree;
        }
        if (tree.getChildren() != null) {
            for (TreeNode c : tree.getChildren()) {
                TreeNode fc = findFocusNodeById(id, c);
                if (fc != null) {
                    return fc;
                }
            }
        }
        return null;
    }

    /*
     * 返回时处理参数传递
     *
     * @param e
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // After any child form closes, data is reloaded through refreshBill at the end.
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // The business-model picker returns the chosen id as a string; an empty value means
        // nothing was picked and the page is left unchanged.
        if (BIZ_CTRL.equals(actionId)) {
            String id = (String) e.getReturnData();
            if (StringUtils.isEmpty(id)) {
                return;
            }
            QFilter qFilter = new QFilter("id", "=", Long.valueOf(id));
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_businessmodel", "id,name,number", new QFilter[]{qFilter});
            ((Label) this.getControl(BIZ_CTRL_LABEL)).setText(dynamicObject.getString("name"));
            // Writing the field passes the pick on to the model, which the BIZ_CTRL branch of
            // propertyChanged handles.
            this.getModel().setValue(BIZ_CTRL, dynamicObject.getString("id"));
        } else if (TARGET_SCHEME_ADD.equals(actionId)) {
            // 返回目标方案 新增的id
            Long returnData = (Long) e.getReturnData();
            if (returnData != null) {
                this.initSchemeTree(String.valueOf(returnData), this.getModelId(), this.getBizCtrlId());
                BillList billList = this.getControl(TARGET_SCHEME_BILL);
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                int index = 0;
                // Looks for the new key among the scheme list's selected rows and selects its
                // position, 0 when not found.
                for (int i = 0; i < selectedRows.size(); i++) {
                    if (selectedRows.get(i).getPrimaryKeyValue().equals(returnData)) {
                        index = i;
                        break;
                    }
                }
                billList.selectRows(index);
            }
        }
        // Runs for every callback that reaches this point, so edits in child forms show up in the
        // tree and lists.
        this.refreshBill();
    }

    /**
     * F7选择前
     *
     * @param beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The business model F7 is replaced by a custom picker; the model F7 keeps its list but
        // gets extra filters.
        String key = beforeF7SelectEvent.getProperty().getName();
        if (BIZ_CTRL.equals(key)) {
            // Cancelling stops the default base-data list; the picker's choice comes back through
            // closedCallBack under the BIZ_CTRL id.
            beforeF7SelectEvent.setCancel(true);
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("eb_bizmodelselect");
            formShowParameter.setCustomParam("appNumber", "targetSchemeBizmodelSelect");
            formShowParameter.setCustomParam(MODEL, String.valueOf(this.getModelId()));
            CloseCallBack closeCallBack = new CloseCallBack(this, BIZ_CTRL);
            formShowParameter.setCloseCallBack(closeCallBack);
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(formShowParameter);
        } else if (MODEL.equals(key)) {
            // 体系基础库
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Keeps any filters already on the field and appends the model filters from ModelUtil.
            List<QFilter> qFilterList = ((BasedataEdit) this.getControl(MODEL)).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>(10);
            }
            qFilterList.addAll(ModelUtil.getModelFilter(this.getView()));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }
    }

    /**
     * 删除左树数据及快照
     */
    private void deleteData() {
        // Deleting needs a focused scheme node; the delete itself happens in confirmCallBack.
        boolean isValid = this.validateModelAndBizModel();
        if (isValid) {
            String currentNodeId = this.getCurrentNodeId();
            if (ROOT_ID.equals(currentNodeId)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择一行数据再进行操作。", "TargetSchemeListPlugin_0","epm-eb-formplugin",new Object[0]));
            } else {
                this.getView()
                        .showConfirm(ResManager.loadKDString("确定删除已选方案？", "TargetSchemeListPlugin_10","epm-eb-formplugin",new Object[0]), MessageBoxOptions.OKCancel,
                                new ConfirmCallBackListener(DELETE_SCHEME_CONFIRM, this));
            }
        }
    }

    /**
     * Throws a business exception instead of returning false, so callers see either true or an
     * error message.
     */
    private boolean validateModelAndBizModel() {
        Long modelId = this.getModelId();
        if (modelId == 0) {
            throw new KDBizException(ResManager.loadKDString("请选择体系。", "TargetSchemeListPlugin_1","epm-eb-formplugin",new Object[0]));
        }
        Long bizCtrlId = this.getBizCtrlId();
        if (bizCtrlId == 0) {
            throw new KDBizException(ResManager.loadKDString("请选择业务模型。", "TargetSchemeListPlugin_2","epm-eb-formplugin",new Object[0]));
        }
        return true;
    }

    /**
     * Label text comes from the name of the business model object held in the field.
     */
    private void updateBizModelLabels() {
        String modelName = ((DynamicObject) this.getModel().getValue(BIZ_CTRL)).getString("name");
        ((Label) this.getControl(BIZ_CTRL_LABEL)).setText(modelName);
    }

    /**
     * 新增或修改目标方案
     *
     * @param key
     */
    private void showTargetScheme(String key) {
        // Both branches send the cached model and business model strings as custom params.
        Map<String, Object> params = new HashMap<>(16);
        params.put(MODEL, this.getPageCache().get(MODEL));
        params.put(BIZ_CTRL, this.getPageCache().get(BIZ_CTRL));
        // Add opens a blank scheme form (key 0); its close callback returns the new id for
        // focusing.
        if (BTN_ADD.equals(key)) {
            CloseCallBack closeCallBack = new CloseCallBack(this, TARGET_SCHEME_ADD);
            this.showForm(params, closeCallBack, 0L, "bgm_targetscheme");

            // 目标方案 -> 新增
            MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("新增", "TargetSchemeListPlugin_25","epm-eb-formplugin");
            MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("新增成功", "TargetSchemeListPlugin_26","epm-eb-formplugin");
            // 新增成功
            OperationLogUtil.log(getBizAppId(), "bgm_targetscheme", BTN_ADD, BTN_ADD, opNameBridge, opDescBridge, null);

        } else if (BTN_EDIT.equals(key)) {
            // Edit needs a focused scheme node; showForm then opens it read-only if records exist.
            String currentNodeId = this.getCurrentNodeId();
            if (ROOT_ID.equals(currentNodeId)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择一行数据再进行操作。", "TargetSchemeListPlugin_0","epm-eb-formplugin",new Object[0]));
            } else {
                CloseCallBack closeCallBack = new CloseCallBack(this, TARGET_SCHEME_EDIT);
                long primaryKeyValue = Long.parseLong(currentNodeId);
                this.showForm(params, closeCallBack, primaryKeyValue, "bgm_targetscheme");

                // 目标方案 -> 修改
                MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("修改", "TargetSchemeListPlugin_22","epm-eb-formplugin");
                MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("修改成功", "TargetSchemeListPlugin_27","epm-eb-formplugin");
                // 修改成功
                OperationLogUtil.log(getBizAppId(), "bgm_targetscheme", BTN_EDIT, BTN_EDIT, opNameBridge, opDescBridge, null);
            }
        }
    }

    /**
     * 目标下达、目标方案相关弹框
     *
     * @param params
     * @param closeCallBack
     * @param id
     */
    private void showForm(Map<String, Object> params, CloseCallBack closeCallBack, long id, String formId) {
        // Common modal opener. A non-zero id loads that row, and the form type decides how view or
        // edit mode is chosen.
        BaseShowParameter param = new BaseShowParameter();
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId(formId);
        // 不传默认是新增
        if (id != 0) {
            param.setPkId(id);
            // A scheme with any issue record opens read-only.
            if ("bgm_targetscheme".equals(formId)) {
                // 方案已有下达记录时只能查看，否则可编辑
                DynamicObjectCollection records = QueryServiceHelper.query("bgm_targetschemerecord", "id,number",
                                                                           new QFilter(TARGET_SCHEME, "=", Long.valueOf(id)).toArray());
                if (!CollectionUtils.isEmpty(records)) {
                    param.setStatus(OperationStatus.VIEW);
                } else {
                    param.setStatus(OperationStatus.EDIT);
                }
            } else if ("bgm_targetschemerecord".equals(formId)) {
                // 已下达的记录只能查看，否则可编辑
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bgm_targetschemerecord",
                                                                                   "id,targetscheme,status", new QFilter("id", "=", Long.valueOf(id)).toArray());
                // An issued record opens read-only; any other status opens editable.
                String status = dynamicObject.getString(STATUS);
                if (TargetSchemeRecordStatusEnum.ISSUED.getValue().equals(status)) {
                    param.setStatus(OperationStatus.VIEW);
                } else {
                    param.setStatus(OperationStatus.EDIT);
                }
            }
        }
        // Custom params and close callback are attached only when given.
        if (params.size() > 0) {
            param.setCustomParams(params);
        }
        if (closeCallBack != null) {
            param.setCloseCallBack(closeCallBack);
        }
        this.getView().showForm(param);
    }

    /**
     * 刷新目标下达记录
     */
    private void refreshRecordBill() {
        // Reloading runs setRecordFilter again against the focused scheme.
        BillList billList = this.getControl(TARGET_RECORD_BILL);
        billList.refresh();
    }

    /**
     * 下达记录查询，组织编码转为名称显示
     *
     * @param args
     */
    private void recordBeforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Wraps the record list's provider to show entity names instead of numbers and to keep the
        // total row count in the page cache.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // The count is taken before paging so the list can report the full total.
                int billDataCount = getBillDataCount();
                DynamicObjectCollection dynamicObjects = super.getData(start, limit);
                // Without a model, members cannot be resolved, so the raw page is fetched again
                // and returned unchanged.
                if (TargetSchemeListPlugin.this.getModelId() == 0L) {
                    return super.getData(start, limit);
                }
                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(TargetSchemeListPlugin.this.getModelId());
                // Names are looked up first in the business model's Entity view, then in any view.
                Map<String, Long> viewIds = BusinessModelServiceHelper.getViewIds(TargetSchemeListPlugin.this.getBizCtrlId(), false);
                Long view = viewIds.get("Entity");
                for (DynamicObject datum : dynamicObjects) {
                    String entity = datum.getString(ENTITY);
                    // Numbers that resolve nowhere are dropped. For example, "E01,E02" with both
                    // found becomes their two names joined by a comma.
                    String[] split = entity.split(",");
                    List<String> names = new ArrayList<>(10);
                    for (String s : split) {
                        // 先按业务模型的组织视图查询，查不到再按任意视图查询
                        Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), view, s);
                        if (member == null) {
                            member = modelCacheHelper.getMemberByAnyView(TargetSchemeListPlugin.this.getBizCtrlId(), SysDimensionEnum.Entity.getNumber(), s);
                        }
                        if (member != null) {
                            names.add(member.getName());
                        }
                    }
                    datum.set(ENTITY, String.join(",", names));
                }
                // Reports the full count for paging and stores it under "recordCount" for
                // getRealCount.
                this.getQueryResult().setDataCount(billDataCount);
                TargetSchemeListPlugin.this.setCountCache("recordCount", billDataCount);
                return dynamicObjects;
            }

            @Override
            public int getRealCount() {
                // Returns the count cached by the last getData, or -1 if none is cached.
                return TargetSchemeListPlugin.this.getCountCache("recordCount");
            }
        });
    }

    /**
     * 方案查询总数处理
     *
     * @param args
     */
    private void schemeBeforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Keeps the scheme list's full count in the page cache under "schemeCount", the same way
        // as the record list.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                int billDataCount = getBillDataCount();
                DynamicObjectCollection dynamicObjects = super.getData(start, limit);
                this.getQueryResult().setDataCount(billDataCount);
                TargetSchemeListPlugin.this.setCountCache("schemeCount", billDataCount);
                return dynamicObjects;
            }

            @Override
            public int getRealCount() {
                return TargetSchemeListPlugin.this.getCountCache("schemeCount");
            }
        });
    }

    /**
     * Stores -1 as null, so getCountCache maps it back to -1. For example, 25 is stored as "25"
     * and read back as 25.
     */
    private void setCountCache(String key, int count) {
        String countCache = null;
        if (count != -1) {
            countCache = String.valueOf(count);
        }
        this.getPageCache().put(key, countCache);
    }

    /**
     * An empty or missing entry reads as -1.
     */
    private int getCountCache(String key) {
        String count = this.getPageCache().get(key);
        if (StringUtils.isEmpty(count)) {
            return -1;
        }
        return Integer.parseInt(count);
    }

    /**
     * 获取当前节点id
     *
     * @return
     */
    private String getCurrentNodeId() {
        // Null focus is treated as the root, so callers always get a parseable id or "-1".
        TreeView treeView = this.getControl(TREEVIEWAP);
        String nodeId = treeView.getTreeState().getFocusNodeId();
        if (nodeId == null) {
            return ROOT_ID;
        }
        return nodeId;
    }

    /**
     * 初始化方案树
     *
     * @param newId
     * @param modelId
     * @param bizctrlId
     */
    private void initSchemeTree(String newId, Long modelId, Long bizctrlId) {
        // Rebuilds the tree under a "全部" root from this model's schemes for the business model;
        // when newId is given, that node is focused and clicked.
        String rootId = ROOT_ID;
        // 未选体系时不加载树数据
        if (modelId != 0L) {
            // 根据模型加载
            TreeNode root = new TreeNode();
            root.setId(rootId);
            root.setParentid("");
            root.setText(ResManager.loadKDString("全部", "TargetSchemeListPlugin_6","epm-eb-formplugin",new Object[0]));
            Map<String, String> dataMap = new HashMap<>(16);
            root.setData(dataMap);
            QFBuilder qb = new QFBuilder();
            qb.add(new QFilter(MODEL, "=", modelId));
            qb.add(new QFilter(BIZ_CTRL, "=", bizctrlId));
            // Schemes are fetched for the exact model and business model, oldest first.
            DynamicObjectCollection targetSchemes = QueryServiceHelper.query("bgm_targetscheme",
                                                                             "id,number,name,createdate",
                                                                             qb.toArrays(), "createdate asc");
            List<Map<String, String>> treeList = new ArrayList<>(10);
            if (!targetSchemes.isEmpty()) {
                for (DynamicObject targetScheme : targetSchemes) {
                    Map<String, String> memberMap = this.createMemberMap(targetScheme);
                    treeList.add(memberMap);
                }
                // 根据添加时间排序
                treeList.sort(Comparator.comparing(t -> t.get("createdate")));
                // Attaches every scheme directly under the root, one level deep.
                this.setEntryNode(root, treeList, rootId);
                // 设置树全展开
                EpmTreeUtils.spreadAllNode(root);
                // The built tree is stored in the page cache, serialized to Base64, under
                // "treelist".
                this.setTreeCache(root);
                this.getPageCache().put(HEAD_NODE_ID, rootId);
                TreeView tree = (TreeView) this.getControl(TREEVIEWAP);
                // The tree control is cleared and refilled, which drops any focus the control
                // held.
                tree.deleteAllNodes();
                tree.addNode(root);
                // 选中新增的节点
                if (newId != null) {
                    TreeNode newNode = root.getTreeNode(newId, 20);
                    if (newNode != null) {
                        tree.focusNode(newNode);
                        this.getPageCache().put(FOCUS_NODE_ID, tree.getTreeState().getFocusNodeId());
                        tree.treeNodeClick("", newNode.getId());
                    }
                } else {
                    // Otherwise the previously cached focus is restored, if that node still
                    // exists.
                    focusNode(root);
                }
            } else {
                // No schemes: the tree shows only the root.
                TreeView tree = (TreeView) this.getControl(TREEVIEWAP);
                tree.deleteAllNodes();
                tree.addNode(root);
            }
            // Runs for any non-zero model, whether or not schemes were found.
            this.refreshSchemeBill();
        }
    }

    /**
     * Flattens a scheme into id, number, name and createdate strings. A null row gives an empty
     * map.
     */
    private Map<String, String> createMemberMap(DynamicObject dynamicObject) {
        Map<String, String> memberMap = new HashMap<>(16);
        if (dynamicObject != null) {
            memberMap.put("id", dynamicObject.getString("id"));
            memberMap.put(NUMBER, dynamicObject.getString(NUMBER));
            memberMap.put("name", dynamicObject.getString("name"));
            String createdate = dynamicObject.getString("createdate");
            if (createdate == null) {
                // A missing createdate becomes the current time, which puts such schemes last when
                // sorting by that text.
                createdate = TimeServiceHelper.now().toString();
            }
            memberMap.put("createdate", createdate);
        }
        return memberMap;
    }

    /**
     * 设置树对象
     *
     * @param root
     * @param rootNodeList
     * @param headId
     */
    private void setEntryNode(TreeNode root, List<Map<String, String>> rootNodeList, String headId) {
        // The map holds a single key, the head id; createNode finds no entries under scheme ids,
        // so the tree stays one level below the root.
        Map<String, List<Map<String, String>>> nodeMap = new HashMap<String, List<Map<String, String>>>(16);
        nodeMap.put(headId, rootNodeList);
        this.createNode(root, nodeMap, headId);
    }

    /*
     * 设置树对象缓存
     *
     * @param root
     */
    private void setTreeCache(TreeNode root) {
        // Serializes the whole tree into the page cache under "treelist".
        this.getPageCache().put("treelist", SerializationUtils.serializeToBase64(root));
    }

    /**
     * 递归设置树节点数据
     *
     * @param root
     * @param nodeMap
     * @param headId
     */
    private void createNode(TreeNode root, Map<String, List<Map<String, String>>> nodeMap, String headId) {
        // For each entry under headId, adds a child node and recurses with that child's id; a
        // missing key ends the recursion.
        List<Map<String, String>> list = nodeMap.get(headId);
        if (list != null) {
            List<TreeNode> children = root.getChildren();
            // Creates the child list on first use, so nodes without children keep a null list.
            if (children == null) {
                children = new ArrayList<>(10);
                root.setChildren(children);
            }
            for (Map<String, String> map : list) {
                Map<String, String> dataMap = new HashMap<>(16);
                TreeNode entry = new TreeNode();
                entry.setParentid(headId);
                entry.setId(map.get("id"));
                entry.setText(map.get("name"));
                entry.setData(dataMap);
                String entryHeadId = map.get("id");
                this.createNode(entry, nodeMap, entryHeadId);
                children.add(entry);
            }
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Admin-mode check on toolbar items, with "exit" exempted.
        super.beforeItemClick(evt);
        AdminModelUtil.checkAdminModeBeforeItemClick(evt, getModelId(),
                                                     this.getView(),
                                                     Sets.newHashSet("exit"));
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        // Same admin-mode check for plain button clicks.
        super.beforeClick(evt);
        AdminModelUtil.checkAdminModeBeforeClick(evt, getModelId(), this.getView());
    }
}
