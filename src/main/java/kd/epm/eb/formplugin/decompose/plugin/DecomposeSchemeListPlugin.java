/*
 * Backs the decomposition scheme list page. It works out which model (体系) the page is working in
 * and keeps it under KEY_MODEL_ID in the page cache: loadModelId fills it from the list filter,
 * the selected row or the user's saved choice, and getModelId, setFilter, beforeDoOperation and
 * openRecalculateView read it. Toolbar items start, cancel, delete, release data from, or inspect
 * the selected scheme, and each writes an operation log entry. Starting an adjust scheme goes
 * through a confirm dialog: decomposeStart serializes the loaded scheme into the page cache, and
 * confirmCallBack reads it back to run schemeStart. Status values collected in packageData during
 * binding become status-column colors in afterBindData.
 */
package kd.epm.eb.formplugin.decompose.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.report.CellStyle;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.New;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.dataupload.DataReleaseUtils;
import kd.epm.eb.business.decompose.service.DecomposeSchemeService;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.decompose.DynamicObjectUtil;
import kd.epm.eb.common.decompose.TaskStatus;
import kd.epm.eb.common.decompose.entity.DecomposeSchemeStatus;
import kd.epm.eb.common.decompose.entity.DecomposeSchemeType;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * desc:分解方案列表
 *
 */
public class DecomposeSchemeListPlugin extends AbstractListPlugin {

    private static final String FIELD_STATUS = "status";
    private static final String FIELD_ID = "id";
    /**
     * Page-cache key. decomposeStart and decomposeStop store the loaded scheme under it as Base64,
     * and confirmCallBack deserializes it after the adjust-start confirmation.
     */
    private static final String SCHEME = "scheme";
    /**
     * Callback id of the confirm dialog shown before an adjust scheme starts; confirmCallBack only
     * starts the scheme for this id with a Yes answer.
     */
    private static final String ADJUST_START = "adjustStart";
    /**
     * Holds status values appended by packageData in binding order. loadCellStyles turns entry i
     * into the color of row i and then empties the list, so each bind must consume it exactly
     * once.
     */
    private List<String> list = new LinkedList<>();
    private static final String FORM_SCHEME = "eb_decompose_scheme";
    private static final String FORM_PROCESS = "bgm_decompose_process";
    private static final String FORM_TASK = "eb_decompose_task";
    // 区分页面点击新增
    private static final String DECOMPOSE_ADD = "decompose_add";
    private static final String DECOMPOSE_EDIT = "decompose_edit";
    private static final String DECOMPOSE_START = "decompose_start";
    private static final String DECOMPOSE_STOP = "decompose_stop";
    public static final String DECOMPOSE_DEL = "decompose_del";
    /**
     * Callback id of the delete confirmation; confirmCallBack runs schemeDelete only for this id
     * with a Yes answer.
     */
    public static final String DELETE_SCHEME_CONFIRM = "delete_scheme_confirm";
    public static final String DECOMPOSE_PROCESS = "decompose_process";
    private static final String DATA_RELEASE = "data_release";
    private static final String RELEASE_LOG = "release_log";

    private static final String BTN_RECALCULATE = "btn_recalculate";
    private static final String FORM_ID_RECALCULATE = "eb_decompose_recalculate";

    private static final String NUMBER = "number";
    private static final String TYPE = "type";

    /**
     * Shared service instance used to check for running schemes and to create tasks for adjust
     * schemes.
     */
    private DecomposeSchemeService decomposeSchemeService = DecomposeSchemeService.getInstance();
    /**
     * Serves as both key and value. filterContainerSearchClick stores the key as its own value
     * when no model is chosen, and setFilter treats the page as unrestricted only when the cached
     * value equals the key.
     */
    private static final String IS_NO_LIMIT_KEY = "IS_NO_LIMIT_FLAG";

    private static final Log log = LogFactory.getLog(DecomposeSchemeListPlugin.class);

    @Override
    public void getEntityType(GetEntityTypeEventArgs args) {
        // 注意clone方法
        try {
            // Gives the list a clone of the original entity type instead of the original object. A
            // CloneNotSupportedException is rethrown unchecked, so the page fails instead of
            // running without an entity type.
            args.setNewEntityType((MainEntityType) args.getOriginalEntityType().clone());
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Long getModelId() {
        // The cached model id takes priority. Only a missing or blank entry falls back to the base
        // class.
        String modelId = this.getPageCache().get("KEY_MODEL_ID");
        if (StringUtils.isBlank(modelId)) {
            return super.getModelId();
        }
        // A cached "0" parses to 0L and is returned as is; it does not fall back to super.
        // Non-numeric text would throw NumberFormatException.
        Long parseLong = Long.parseLong(modelId);
        return parseLong;
    }

    @Override public void initialize() {
        super.initialize();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    /**
     * Resolves the working model into KEY_MODEL_ID. The order is: list filter value, then 0 for
     * add, then 0 for no selection or several selected rows, then the model of the single selected
     * scheme. The result is then saved as the user's model choice.
     */
    private void loadModelId(String clickKey) {
        IListView listview = (IListView)this.getView();
        ListSelectedRowCollection selectSchemeList = listview.getSelectedRows();
        ControlFilters controlFilters = this.getControlFilters();
        // Without list filters, the user's last saved model is cached and the method returns
        // early, so the save-back at the end is skipped.
        if (controlFilters == null){
            Long modelId = UserSelectUtils.getUserSelectModelId(this.getView());
            this.getPageCache().put("KEY_MODEL_ID",String.valueOf(modelId));
            return;
        }
        List<Object> filter = controlFilters.getFilter("model.id");
        // The first model.id filter value wins only when it is present and its text is not empty.
        if (CollectionUtils.isNotEmpty(filter) && filter.get(0) != null && !"".equals(String.valueOf(filter.get(0)))){
            this.getPageCache().put("KEY_MODEL_ID",String.valueOf(filter.get(0)));
        }else {
            // Adding a scheme has no row context, so "0" is cached. Later checks such as
            // beforeDoOperation see a non-blank value and let the New operation go ahead.
            if ( DECOMPOSE_ADD.equals(clickKey)){
                this.getPageCache().put("KEY_MODEL_ID",String.valueOf(0L));
            }else  if (CollectionUtils.isEmpty(selectSchemeList) || selectSchemeList.size() > 1) {
                this.getPageCache().put("KEY_MODEL_ID",String.valueOf(0L));
            }else {
                Object primaryKeyValue = selectSchemeList.get(0).getPrimaryKeyValue();
                if (primaryKeyValue instanceof Long){
                    Long id = (Long)primaryKeyValue;
                    // Loads only the model field of the selected scheme and caches its model.id
                    // text.
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, FORM_SCHEME, "model");
                    this.getPageCache().put("KEY_MODEL_ID",dynamicObject.getString("model.id"));
                }else {
                    // A non-Long primary key cannot be passed to loadSingle here, so "0" is cached
                    // instead.
                    this.getPageCache().put("KEY_MODEL_ID",String.valueOf(0L));
                }
            }

        }
        // Reads the id back through getModelId. The user's saved choice is updated only when
        // IDUtils.isNotNull accepts it.
        Long modelId = this.getModelId();
        if (IDUtils.isNotNull(modelId)){
            UserSelectUtils.saveUserSelectModelId(this.getView(), modelId);
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Wraps the default provider so that each fetched page shows budget period member names in
        // place of the stored comma-separated member ids.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection data = super.getData(start, limit);
                for (DynamicObject datum : data) {
                    Long model = datum.getLong("model.id");
                    // Rows without a model are skipped, so their budgetperiod keeps the raw id
                    // text.
                    if (IDUtils.isNull(model)){
                        continue;
                    }
                    IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(model);
                    String budgetperiod = datum.getString("budgetperiod");
                    // Example: "101,,102" splits into "101", "" and "102". The blank piece is
                    // skipped, each remaining id is looked up in the BudgetPeriod dimension of the
                    // row's model, and ids with no member are dropped.
                    String[] split = budgetperiod.split(",");
                    List<String> names = new ArrayList<>(10);
                    for (String s : split) {
                        if (StringUtils.isBlank(s)){
                            continue;
                        }
                        // Long.parseLong throws for a non-numeric piece, which would abort the
                        // whole page fetch.
                        Member member = modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), null, Long.parseLong(s));
                        if (member != null){
                            names.add(member.getName());
                        }
                    }
                    // Overwrites the field only in the rows handed back to the list; the names are
                    // joined with commas in lookup order.
                    datum.set("budgetperiod",String.join(",",names));
                }
                return data;
            }
        });

    }

    @Override public void registerListener(EventObject e) {
        // The base listener registration runs when there is no source or no selected row. If the
        // list already has a selection, registration is skipped.
        ListView source = (ListView)e.getSource();
        if (source == null) {
            super.registerListener(e);
            return;
        }
        ListSelectedRowCollection selectedRows = source.getSelectedRows();
        if (selectedRows != null && selectedRows.size() != 0) {
            return;
        }
        super.registerListener(e);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        String column = event.getFieldName();
        // Clicking the number column only checks that the view has an entity id, throwing a
        // KDBizException when it is blank; nothing else happens here.
        if (NUMBER.equals(column)) {
            String source = this.getView().getEntityId();
            if (org.apache.commons.lang.StringUtils.isBlank(source)) { throw new KDBizException("view is null."); }
        }
    }

    @Override public void beforeItemClick(BeforeItemClickEvent evt) {
        // loadModelId runs for every toolbar item before the switch and before super, so the
        // handlers and setFilter find a cached model id.
        String itemKey = evt.getItemKey();
        // 每次进来看看有没有页面缓存，没有给个默认 0 ，否则 页面非空话会报错
        this.loadModelId(itemKey);
        switch (itemKey) {
            // Edit and stop fall through to the same single-row check. getSelectSchemeList throws
            // when nothing is selected, so these items also stop on an empty selection.
            case DECOMPOSE_EDIT :
            case DECOMPOSE_STOP :
                // 只选中一行数据判断
                ListSelectedRowCollection selectSchemeList = getSelectSchemeList();
                if (selectSchemeList.size() > 1) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("仅允许选择一行数据。",
                            "DecomposeSchemeListPlugin_0", "epm-eb-formplugin"));
                    evt.setCancel(true);
                }
        }
        // The base handler runs even after the event was cancelled above.
        super.beforeItemClick(evt);
    }

    /**
     * Routes each toolbar key to its handler after the base handling; unknown keys do nothing.
     */
    @Override public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if (DECOMPOSE_ADD.equals(key)) {
            // 新增分解方案
            BaseShowParameter param = new BaseShowParameter();
            param.setFormId(FORM_SCHEME);
            param.getOpenStyle().setShowType(ShowType.Modal);
            // The close callback uses DECOMPOSE_ADD, so closedCallBack refreshes the list once the
            // add form returns data.
            param.setCloseCallBack(new CloseCallBack(this, DECOMPOSE_ADD));
            this.getView().showForm(param);

            // The "add succeeded" log entry is written as soon as the modal form is shown, before
            // anything is saved in it.
            OperationLogUtil.log(getBizAppId(), FORM_SCHEME, null, "addNew",
                new MultiLangEnumBridge("新增", "DecomposeSchemeListPlugin_48",
                    "epm-eb-formplugin"),
                new MultiLangEnumBridge("新增成功", "DecomposeSchemeListPlugin_49",
                    "epm-eb-formplugin"),
                null);
        } else if (DECOMPOSE_START.equals(key)) {
            decomposeStart();
        } else if (DECOMPOSE_STOP.equals(key)) {
            decomposeStop();
        } else if (DECOMPOSE_DEL.equals(key)) {
            decomposeDelete();
        } else if (DECOMPOSE_PROCESS.equals(key)) {
            decomposeProcess();
        } else if (BTN_RECALCULATE.equals(key)) {
            openRecalculateView();
        } else if (DATA_RELEASE.equals(key)) {
            dataRelease();
        } else if (RELEASE_LOG.equals(key)) {
            showReleaseLog();
        }
    }

    private void showReleaseLog() {
        // Requires exactly one selected row, then opens the release log list in a new tab and
        // passes the scheme id as the custom parameter schemeId.
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // 选择一条数据
        if (CollectionUtils.isEmpty(selectedRows) || selectedRows.size() != 1){
            getView().showTipNotification(ResManager.loadKDString("请选择一条数据。",
                    "DecomposeSchemeListPlugin_40", "epm-eb-formplugin"));
            return;
        }
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("eb_datarelease_log");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setCustomParam("schemeId",selectedRows.get(0).getPrimaryKeyValue());
        this.getView().showForm(param);
    }

    /**
     * Releases a non-target scheme's approved adjustments into each matching active data release
     * scheme. It then records the overall outcome, user and time on the scheme, saves it and
     * refreshes the list.
     */
    private void dataRelease(){
        try {
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // 选择一条数据
            if (CollectionUtils.isEmpty(selectedRows) || selectedRows.size() != 1){
                getView().showTipNotification(ResManager.loadKDString("请选择一条数据。",
                        "DecomposeSchemeListPlugin_40", "epm-eb-formplugin"));
                return;
            }
            // 获取分解方案
            Long schemeId = IDUtils.toLong(selectedRows.get(0).getPrimaryKeyValue());
            DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, FORM_SCHEME);
            String type = scheme.getString(TYPE);
            // 目标分解方案不能下发
            if (DecomposeSchemeType.TARGET.getValue().equals(type)){
                getView().showTipNotification(ResManager.loadKDString("请选择调整分解方案再执行下达操作。",
                        "DecomposeSchemeListPlugin_41", "epm-eb-formplugin"));
                return;
            }
            DecomposeSchemeService decomposeSchemeService = DecomposeSchemeService.getInstance();
            // 获取审批调整记录
            List<DynamicObject> decomposeAdjusts = decomposeSchemeService.getIssueAdjusts(scheme,true);
            // 获取数据下达方案
            long modelId = scheme.getLong("model.id");
            // Release schemes must match the scheme's source model, business model and org view,
            // and must have status true; all four filters are combined.
            QFilter modelFilter = new QFilter("srcmodel", "=",modelId);
            long bizModelId = scheme.getLong("bizmodel.id");
            QFilter bizModelFilter = new QFilter("srcbizmodel", "=", bizModelId);
            // 往模型机构视图查询
            long entityView = scheme.getLong("entityview.id");
            QFilter srcOrgViewFilter = new QFilter("srcorgview", "=",entityView);
            QFilter statusFilter = new QFilter("status", "=",Boolean.TRUE);
            String select = "id,srcmodel,targetmodelentity.tarmodel,targetmodelentity.tarbizmodel,targetmodelentity.tarorgview," +
                    "targetmodelentity.receiveversion,targetmodelentity.receivedatatype,targetmodelentity.msgreceivers,targetmodelentity.datareleasemap";
            DynamicObject[] releaseSchemes = BusinessDataServiceHelper.load("eb_datareleasescheme", select,
                    new QFilter[]{modelFilter,bizModelFilter,srcOrgViewFilter,statusFilter});
            // With no matching release scheme, nothing is written to the scheme.
            if (releaseSchemes.length == 0){
                getView().showTipNotification(ResManager.loadKDString("暂无可下达的数据下达方案。",
                        "DecomposeSchemeListPlugin_42", "epm-eb-formplugin"));
                return;
            }
            // 过滤不属于下达方案机构视图的
            decomposeAdjusts.removeIf(dynamicObject -> dynamicObject.getLong("entityview") != entityView);
            if (CollectionUtils.isEmpty(decomposeAdjusts)){
                getView().showTipNotification(ResManager.loadKDString("暂无可下达的审批调整记录。",
                        "DecomposeSchemeListPlugin_43", "epm-eb-formplugin"));
                return;
            }
            // The data and member mappings are loaded once and shared by every release scheme in
            // the loop.
            Map<Long, DynamicObject> allDataMapping = DataReleaseUtils.getAllDataMapping(modelId, bizModelId);
            Map<Long, DynamicObject> allMemberMapping = DataReleaseUtils.getAllMemberMapping(modelId);
            // The trace label and save context are set before any data is written. Target schemes
            // already returned above, so the ternary here always picks DecomposeAdjust.
            OlapTraceServiceHelper.setTraceOpInfo(scheme.getString("number"));
            OlapContext.setSaveDataContext(new SaveDataContext(DecomposeSchemeType.TARGET.getValue().equals(type)?
                    OlapDataAuditEventEnum.TargetDecompose: OlapDataAuditEventEnum.DecomposeAdjust));
            boolean totalSuccess = true;
            // A release scheme with no target entries is skipped and does not affect the overall
            // result; any failed buildChildAdjust makes the whole release count as failed.
            for (DynamicObject releaseScheme : releaseSchemes) {
                DynamicObjectCollection targetmodelentity = releaseScheme.getDynamicObjectCollection("targetmodelentity");
                if (CollectionUtils.isNotEmpty(targetmodelentity)){
                    boolean success = decomposeSchemeService.buildChildAdjust(
                            releaseScheme,decomposeAdjusts,allDataMapping,allMemberMapping,scheme);
                    if (!success){
                        totalSuccess = false;
                    }
                }
            }
            if (totalSuccess){
                // "1" records that every processed release scheme succeeded and "2" that at least
                // one failed. Either way, the release user and date are stamped and the scheme is
                // saved.
                scheme.set("releasestatus","1");
                getView().showSuccessNotification(ResManager.loadKDString("数据下达成功。",
                        "DecomposeSchemeListPlugin_44", "epm-eb-formplugin"));
            }else {
                scheme.set("releasestatus","2");
                getView().showTipNotification(ResManager.loadKDString("数据下达失败。",
                        "DecomposeSchemeListPlugin_45", "epm-eb-formplugin"));
            }
            scheme.set("releaseuser",UserUtils.getUserId());
            scheme.set("releasedate",new Date());
            SaveServiceHelper.save(new DynamicObject[]{scheme});
            // Refreshes the list so the new release status shows.
            getView().invokeOperation("refresh");
            writeLog("release", new MultiLangEnumBridge("下达","DecomposeSchemeListPlugin_46","epm-eb-formplugin"),
                    new MultiLangEnumBridge("数据下达","DecomposeSchemeListPlugin_47","epm-eb-formplugin"));
        }catch (Exception e){
            // Business exceptions are rethrown with their message only. Anything else is logged
            // with its stack trace and replaced by a generic message.
            if (e instanceof KDBizException){
                throw new KDBizException(e.getMessage());
            }
            log.error("DecomposeDataReleaseError", e);
            throw new KDBizException(ResManager.loadKDString("数据下达异常，请联系管理员。",""
                    , "epm-eb-formplugin"));
        }
    }

    /**
     * Opens the progress page for one non-draft scheme in a new tab. getSelectSchemeList throws on
     * an empty selection, and more than one row only shows a tip.
     */
    private void decomposeProcess() {
        ListSelectedRowCollection selectSchemeList = getSelectSchemeList();
        if (selectSchemeList.size() > 1) {
            this.getView().showTipNotification(
                ResManager.loadKDString("仅允许选择一行数据。",
                    "DecomposeSchemeListPlugin_0", "epm-eb-formplugin"));
            return;
        }
        ListSelectedRow listSelectedRow = selectSchemeList.get(0);
        // The new empty object only supplies the scheme's dynamic type, so loadSingle reads all of
        // its fields.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(FORM_SCHEME);
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(listSelectedRow.getPrimaryKeyValue(),
            dynamicObject.getDynamicObjectType());
        // 暂存状态不允许查询分解进度
        if (DecomposeSchemeStatus.SAVE.getNumber().equals(scheme.getString(FIELD_STATUS))) {
            this.getView().showTipNotification(ResManager.loadKDString("非暂存状态才允许查询分解进度。",
                "DecomposeSchemeListPlugin_1", "epm-eb-formplugin"));
            return;
        }
        FormShowParameter param = new FormShowParameter();
        param.setFormId(FORM_PROCESS);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setCustomParam("schemeId", selectSchemeList.get(0).getPrimaryKeyValue());
        // Reuses the DECOMPOSE_ADD callback id, so closing the progress page with return data
        // refreshes the list through closedCallBack.
        param.setCloseCallBack(new CloseCallBack(this, DECOMPOSE_ADD));
        this.getView().showForm(param);
    }

    /**
     * Only asks for confirmation. The delete runs in confirmCallBack after Yes, and the selection
     * is read again at that point.
     */
    private void decomposeDelete() {
        ListSelectedRowCollection selectSchemeList = getSelectSchemeList();
        if (CollectionUtils.isEmpty(selectSchemeList)) {
            return;
        }
        this.getView().showConfirm(
            ResManager.loadKDString("确定删除已选方案？", "TargetSchemeListPlugin_10", "epm-eb-formplugin"),
            MessageBoxOptions.OKCancel, new ConfirmCallBackListener(DELETE_SCHEME_CONFIRM, this));
    }

    /**
     * Throws a KDBizException when nothing is selected, so callers only get a non-empty
     * collection. Their own size > 0 checks therefore always pass.
     */
    private ListSelectedRowCollection getSelectSchemeList() {
        IListView listview = (IListView)this.getView();
        ListSelectedRowCollection list = listview.getSelectedRows();
        if (list.size() < 1) {
            throw new KDBizException(
                ResManager.loadKDString("请选择一条数据。", "DecomposeSchemePlugin_5", "epm-eb-formplugin"));
        }
        return list;
    }

    /**
     * Cancels a running scheme. Only the first selected row is used, because beforeItemClick
     * cancels this item for multiple selected rows.
     */
    private void decomposeStop() {
        // 取消分解，修改方案的状态
        ListSelectedRowCollection list = getSelectSchemeList();
        if (list.size() > 0) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(FORM_SCHEME);
            DynamicObject scheme = BusinessDataServiceHelper.loadSingle(list.get(0).getPrimaryKeyValue(),
                dynamicObject.getDynamicObjectType());
            this.getPageCache().put(SCHEME, SerializationUtils.serializeToBase64(scheme));
            // Only a scheme in the START status can be cancelled; any other status shows a tip and
            // writes a failure log entry with the scheme number and message.
            if (!DecomposeSchemeStatus.START.getNumber().equals(scheme.getString(FIELD_STATUS))) {
                String message = ResManager.loadKDString("仅分解中状态的分解方案允许取消分解。",
                    "DecomposeSchemePlugin_3", "epm-eb-formplugin");
                this.getView().showTipNotification(message);
                OperationLogUtil.log(getBizAppId(), FORM_SCHEME, null, "cancel_execute",
                    new MultiLangEnumBridge("取消执行", "DecomposeSchemeListPlugin_53",
                        "epm-eb-formplugin"),
                    new MultiLangEnumBridge("编号：%1$s，取消执行失败，%2$s。", "DecomposeSchemeListPlugin_57",
                        "epm-eb-formplugin"),
                    new String[]{scheme.getString("number"), message});
                return;
            }
            decomposeStop(scheme);
        }
    }

    /**
     * 取消分解
     *
     * @param scheme
     */
    private void decomposeStop(DynamicObject scheme) {
        // Cancelling returns the scheme to the SAVE status and stamps the modifier and time. The
        // list is then cleared and refreshed before the success log entry is written.
        scheme.set(FIELD_STATUS, DecomposeSchemeStatus.SAVE.getNumber());
        scheme.set("modifytime", TimeServiceHelper.now());
        scheme.set("modifyoperator", UserUtils.getUserId());
        SaveServiceHelper.save(new DynamicObject[]{scheme}, OperateOption.create());
        IListView listView = (IListView)this.getView();
        listView.clearSelection();
        listView.refresh();
        this.getView().showSuccessNotification(
                ResManager.loadKDString("方案取消分解成功。", "DecomposeSchemePlugin_10", "epm-eb-formplugin"));
        OperationLogUtil.log(getBizAppId(), FORM_SCHEME, null, "cancel_decompose",
            new MultiLangEnumBridge("取消执行", "DecomposeSchemeListPlugin_53", "epm-eb-formplugin"),
            new MultiLangEnumBridge("编号：%1$s，取消执行成功。", "DecomposeSchemeListPlugin_54",
                "epm-eb-formplugin"),
            new String[]{scheme.getString("number")});
    }

    /**
     * Starts one scheme in the SAVE status. Adjust schemes go through a confirmation first; every
     * other type goes straight to schemeStart.
     */
    private void decomposeStart() {
        ListSelectedRowCollection list = getSelectSchemeList();
        if (list.size() > 0) {
            // 仅允许单选
            if (list.size() > 1) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("每次仅允许针对一个分解方案进行执行分解操作。",
                                "DecomposeSchemePlugin_7", "epm-eb-formplugin"));
                return;
            }
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(FORM_SCHEME);
            DynamicObject scheme = BusinessDataServiceHelper.loadSingle(list.get(0).getPrimaryKeyValue(),
                    dynamicObject.getDynamicObjectType());
            // Caches the loaded scheme so that the adjust confirmation callback starts this same
            // object without loading it again.
            this.getPageCache().put(SCHEME, SerializationUtils.serializeToBase64(scheme));
            // A scheme in any status other than SAVE is rejected with a tip and a failure log
            // entry.
            if (!DecomposeSchemeStatus.SAVE.getNumber().equals(scheme.getString(FIELD_STATUS))) {
                String message = ResManager.loadKDString("仅暂存状态的分解方案允许执行分解。",
                    "DecomposeSchemePlugin_2", "epm-eb-formplugin");
                this.getView().showTipNotification(message);
                OperationLogUtil.log(getBizAppId(), FORM_SCHEME, null, "execute_scheme",
                    new MultiLangEnumBridge("执行方案", "DecomposeSchemeListPlugin_51",
                        "epm-eb-formplugin"),
                    new MultiLangEnumBridge("编号：%1$s，执行方案失败，%2$s。", "DecomposeSchemeListPlugin_58",
                        "epm-eb-formplugin"),
                    new String[]{scheme.getString("number"), message});
                return;
            }
            // 需要判断是否有正在执行的调整分解方案
            decomposeSchemeService.validHasStartingScheme(scheme);
            if (DecomposeSchemeType.ADJUST.getValue().equals(scheme.getString(TYPE))) {
                beforeAdjustStart();
            } else {
                schemeStart(scheme);
            }
        }
    }

    /**
     * Shows an OK/Cancel confirmation under ADJUST_START; the scheme starts only when
     * confirmCallBack receives Yes.
     */
    private void beforeAdjustStart() {
        ConfirmCallBackListener confirmCallBackListener =
            new ConfirmCallBackListener(ADJUST_START, this);
        String msg = ResManager.loadKDString(
            "执行分解后，将逐级下达分解任务，且执行范围内的数据在分解完成前不允许再次发生审批调整。",
            "DecomposeSchemePlugin_6", "epm-eb-formplugin");
        this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, confirmCallBackListener);
    }

    @Override

    public void confirmCallBack(MessageBoxClosedEvent e) {
        // The scheme is deserialized from the page cache, so it reflects the state at
        // decomposeStart time, not a fresh read.
        if (ADJUST_START.equals(e.getCallBackId()) && e.getResult() == MessageBoxResult.Yes) {
            String schemeStr = getPageCache().get(SCHEME);
            DynamicObject scheme =
                (DynamicObject)SerializationUtils.deSerializeFromBase64(schemeStr);
            schemeStart(scheme);
        } else if (DELETE_SCHEME_CONFIRM.equals(e.getCallBackId())
            && e.getResult() == MessageBoxResult.Yes) {
            // The selection is read again when the dialog closes, and the list is refreshed after
            // the delete attempt whatever its outcome.
            ListSelectedRowCollection selectSchemeList = getSelectSchemeList();
            schemeDelete(selectSchemeList);
            refreshList();
        }
    }

    /**
     * Clears the selection before refreshing so that the rows acted on are no longer marked.
     */
    public void refreshList() {
        BillList billList = this.getBillListControl();
        billList.clearSelection();
        billList.refresh();
    }

    /**
     * Deletes the selected schemes only as a group: one scheme outside the SAVE status, or any
     * task record linked to them, blocks the whole delete. Member references are then removed for
     * the ids.
     */
    private void schemeDelete(ListSelectedRowCollection scheme) {
        List<Long> schemeIds = new ArrayList<>(10);
        for (ListSelectedRow listSelectedRow : scheme) {
            // The cast assumes each primary key is a Long.
            schemeIds.add((Long)listSelectedRow.getPrimaryKeyValue());
        }
        Map<Object, DynamicObject> map = BusinessDataServiceHelper
            .loadFromCache(FORM_SCHEME, new QFilter[]{new QFilter(FIELD_ID, "in", schemeIds)});
        Set<String> numberSet = new HashSet<>(16);
        for (Map.Entry<Object, DynamicObject> next : map.entrySet()) {
            DynamicObject value = next.getValue();
            numberSet.add(value.getString(NUMBER));
            // Example: selecting A (SAVE) and B (START) shows the tip and deletes nothing, A
            // included.
            if (!StringUtils.equals(value.getString(FIELD_STATUS),
                DecomposeSchemeStatus.SAVE.getNumber())) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("仅暂存状态的分解方案允许删除。",
                                "DecomposeSchemePlugin_4", "epm-eb-formplugin"));
                return;
            }
        }

        QFilter qFilter = new QFilter("scheme", "in", schemeIds);
        DynamicObject[] ids = BusinessDataServiceHelper.load(FORM_TASK, "id", new QFilter[]{qFilter});
        // Schemes that already have task records under eb_decompose_task are kept, and a failure
        // entry listing all selected numbers is logged.
        if (ids.length > 0) {
            String message = ResManager.loadKDString("当前选择的分解方案含有分解明细记录，不允许删除。",
                "DecomposeSchemePlugin_13", "epm-eb-formplugin");
            this.getView().showTipNotification(message);
            OperationLogUtil.log(getBizAppId(), FORM_SCHEME, null, "delete",
                new MultiLangEnumBridge("删除", "DecomposeSchemeListPlugin_50",
                    "epm-eb-formplugin"),
                new MultiLangEnumBridge("编号“%1$s”删除失败，%2$s。",
                    "DecomposeSchemeListPlugin_56", "epm-eb-formplugin"),
                new String[]{StringUtils.join(numberSet, ","), message});
        } else {
            int count = DeleteServiceHelper.delete(FORM_SCHEME,
                new QFilter[]{new QFilter(FIELD_ID, "in", schemeIds)});
            // 删除维度引用
            deleteDimQuote(schemeIds);
            // The success tip, view update and log entry depend on at least one row being deleted.
            if (count > 0) {
                this.getView()
                        .showSuccessNotification(ResManager.loadKDString("删除成功",
                                "DecomposeSchemeListPlugin_2", "epm-eb-formplugin"));
                this.getView().updateView();
                OperationLogUtil.log(getBizAppId(), FORM_SCHEME, null, "delete",
                    new MultiLangEnumBridge("删除", "DecomposeSchemeListPlugin_50",
                        "epm-eb-formplugin"),
                    new MultiLangEnumBridge("编号：%1$s，删除成功。", "DecomposeSchemeListPlugin_55",
                        "epm-eb-formplugin"),
                    new String[]{StringUtils.join(numberSet, ",")});
            }
        }
    }

    /**
     * 删除分解维引用
     *
     * @param billIds
     */
    public void deleteDimQuote(List<Long> billIds) {
        // Null or empty input returns without a remote call.
        if (billIds == null || billIds.size() == 0) {
            return;
        }
        // Asks the eb MemberQuoteService, through the dispatch helper, to delete the decomposition
        // scheme references of these ids.
        DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "delete",
            new Object[]{MemberQuoteResourceEnum.DecomposeScheme.getType(), billIds});
    }

    /**
     * Runs the type-specific start. Only a true result moves the scheme to START, stamps it, saves
     * it, refreshes the list and logs success; a type that is neither ADJUST nor TARGET leaves
     * everything unchanged.
     */
    private void schemeStart(DynamicObject scheme) {
        boolean startFlag = false;
        if (DecomposeSchemeType.ADJUST.getValue().equals(scheme.getString(TYPE))) {
            startFlag = adjustSchemeStart(scheme);
        } else if (DecomposeSchemeType.TARGET.getValue().equals(scheme.getString(TYPE))) {
            startFlag = targetSchemeStart(scheme);
        }
        if (startFlag) {
            scheme.set(FIELD_STATUS, DecomposeSchemeStatus.START.getNumber());
            scheme.set("modifytime", TimeServiceHelper.now());
            scheme.set("modifyoperator", UserUtils.getUserId());
            SaveServiceHelper.save(new DynamicObject[]{scheme}, OperateOption.create());
            IListView listView = (IListView)this.getView();
            listView.clearSelection();
            listView.refresh();
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("方案执行成功。", "DecomposeSchemePlugin_8", "epm-eb-formplugin"));
            OperationLogUtil.log(getBizAppId(), FORM_SCHEME, null, "execute_scheme",
                new MultiLangEnumBridge("执行方案", "DecomposeSchemeListPlugin_51",
                    "epm-eb-formplugin"),
                new MultiLangEnumBridge("编号：%1$s，执行方案成功。", "DecomposeSchemeListPlugin_52",
                    "epm-eb-formplugin"),
                new String[]{scheme.getString("number")});
        }
    }

    private boolean targetSchemeStart(DynamicObject scheme) {
        // Picks this scheme's tasks whose status is WAIT, -1 or START.
        QFilter qFilter = new QFilter("scheme", "=", scheme.getPkValue());
        qFilter.and("status", "in",
            Arrays.asList(TaskStatus.WAIT.getValue(), -1, TaskStatus.START.getValue()));
        String selectProperties = "id,status,dataflag,modifydate,modifier";
        DynamicObject[] tasks = BusinessDataServiceHelper.load(FORM_TASK, selectProperties, qFilter.toArray());
        // With no such tasks, a failure entry is logged under the app id "bgmd", a tip is shown,
        // and false keeps the scheme's status unchanged.
        if (tasks.length < 1) {
            String message = ResManager.loadKDString("无待分解数据。", "DecomposeSchemePlugin_9",
                "epm-eb-formplugin");
            OperationLogUtil.log("bgmd", FORM_SCHEME, null, "execute_scheme",
                new MultiLangEnumBridge("执行方案", "DecomposeSchemeListPlugin_51",
                    "epm-eb-formplugin"),
                new MultiLangEnumBridge("编号：%1$s，执行方案失败，%2$s。", "DecomposeSchemeListPlugin_58",
                    "epm-eb-formplugin"),
                new String[]{scheme.getString(NUMBER), message});
            this.getView().showTipNotification(message);
            return false;
        }
        for (DynamicObject task : tasks) {
            // Tasks with status -1 are reset to WAIT; other tasks keep their status. Every task
            // passes through init2Update before the batch save.
            if (task.getInt("status") == -1) {
                task.set("status", TaskStatus.WAIT.getValue());
            }
            DynamicObjectUtil.init2Update(task);
        }
        Object[] save = SaveServiceHelper.save(tasks);
        // The list is refreshed only when the save returned rows, but the method returns true
        // either way.
        if (save.length > 0) {
            IListView listView = (IListView)this.getView();
            listView.clearSelection();
            listView.refresh();
        }
        return true;

    }

    /**
     * Adjust schemes get their tasks from the service. Any exception is rewrapped as a
     * KDBizException carrying only its message, so this path fails only by throwing.
     */
    private boolean adjustSchemeStart(DynamicObject scheme) {
        try {
            decomposeSchemeService.saveTaskByScheme(scheme);
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
        return true;
    }

    @Override public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        IListView listView = (IListView) this.getView();
        // Only DECOMPOSE_ADD closes that return non-empty data clear the selection and refresh;
        // other closes leave the list as it is.
        if (DECOMPOSE_ADD.equals(actionId)) {
            if (ObjectUtils.isEmpty(e.getReturnData())){
                return;
            }
            // 新增弹窗过来的
            // 清除列表选择项
            listView.clearSelection();
            // 刷新列表显示
            listView.refresh();
        }

    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        CommonBaseDataFilterColumn filterColumn =
            (CommonBaseDataFilterColumn)args.getFilterColumn("model.name");
        // Without a model.name filter column, nothing is changed and the cache is not touched
        // here.
        if (filterColumn == null) {
            return;
        }
        // 给一个默认值
        this.loadModelId("");
        Long modelId = this.getModelId();
        List<QFilter> modelFilter = ModelUtil.getModelFilter(this.getView(), false);
        Set<Long> modelIds = ModelUtil.getModelIds(this.getView(), false);
        DynamicObjectCollection col =
            QueryServiceHelper.query("model", "epm_model", "id,name",
                modelFilter.toArray(new QFilter[modelFilter.size()]), null);
        // Existing combo items are replaced by one item per queried epm_model row, with the name
        // as label and the id text as value.
        filterColumn.getComboItems().clear();
        List<ComboItem> comboItems = new ArrayList<>(16);
        col.forEach(e -> {
            ComboItem comboItem =
                new ComboItem(new LocaleString(e.getString("name")), e.getString("id"));
            comboItems.add(comboItem);
        });
        filterColumn.setComboItems(comboItems);
        // 设置默认值取缓存的值
        if (CollectionUtils.isNotEmpty(modelIds) && IDUtils.isNotNull(modelId) && modelIds.contains(modelId)){
            filterColumn.setDefaultValue(String.valueOf(modelId));
        }else if (CollectionUtils.isNotEmpty(modelIds)){
            modelId = modelIds.stream().findFirst().get();
        }else {
            modelId = 0L;
        }
        this.getPageCache().put("KEY_MODEL_ID",String.valueOf(modelId));
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        if (args != null){
            SearchClickEvent searchClickEvent = args.getSearchClickEvent();
            if (searchClickEvent == null){
                return;
            }
            List<Long> selectMainOrgIds = searchClickEvent.getSelectMainOrgIds();
            // 未选择任何体系时，按全部可用体系查询
            if (selectMainOrgIds != null &&  selectMainOrgIds.size() == 0){
                Set<Long> modelIds = ModelUtil.getModelIds(this.getView(), false);
                args.getSearchClickEvent().getSelectMainOrgIds().addAll(new ArrayList<>(modelIds));
                // 可以取消全部
                this.getPageCache().put(IS_NO_LIMIT_KEY,IS_NO_LIMIT_KEY);
            }else {
                this.getPageCache().remove(IS_NO_LIMIT_KEY);
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setFilter(SetFilterEvent e) {
        // True only when the cached flag value equals the key itself.
        boolean isNoLimit = ((this.getPageCache() != null)
                && (StringUtils.isNotEmpty(this.getPageCache().get(IS_NO_LIMIT_KEY)))
                && (this.getPageCache().get(IS_NO_LIMIT_KEY).equals(IS_NO_LIMIT_KEY)));
        // Without a main-org filter, the query is limited to the permitted model ids and the
        // method stops there.
        if (e.getMainOrgQFilter() == null) {
            Set<Long> modelIds = ModelUtil.getModelIds(this.getView(), false);
            QFilter qFilter = new QFilter("model", "in",modelIds);
            e.getQFilters().add(qFilter);
            return;
        }
        // 筛选条件 取消全部 查询全部
        if (isNoLimit) {
            Set<Long> modelIds = ModelUtil.getModelIds(this.getView(), false);
            if (CollectionUtils.isNotEmpty(modelIds)) {
                Object value = e.getMainOrgQFilter().getValue();
                if ((value instanceof List)) {
                    ((List)value).clear();
                    ((List)value).addAll(new ArrayList<>(modelIds));
                }
            }
        } else {
            // Otherwise the value list is narrowed in place to the single cached model id. Values
            // that are not a List are left as they are.
            Object value = e.getMainOrgQFilter().getValue();
            if ((value instanceof List)) {
                ((List)value).clear();
                ((List)value).add(this.getModelId());
            }
        }
        }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        // The New operation is cancelled only when the cache has no model id text. A cached "0" is
        // not blank and passes.
        if (source instanceof New) {
            IPageCache pageCache = this.getPageCache();
            if (pageCache == null || StringUtils.isBlank(pageCache.get("KEY_MODEL_ID"))) {
                args.setCancel(true);
                getView().showTipNotification(
                        ResManager.loadKDString("请先选择体系", "BusinessModelListPlugin_0", "epm-eb-formplugin"));
            }
        }
        super.beforeDoOperation(args);
    }

    /**
     * Only the status column is handled; every call for it appends one entry to list, in the order
     * rows are packaged.
     */
    @Override
    public void packageData(PackageDataEvent packageDataEvent) {
        if (packageDataEvent == null) {
            return;
        }
        if (packageDataEvent.getRowData() == null) {
            return;
        }
        Object source = packageDataEvent.getSource();
        if (source != null && (source instanceof ColumnDesc)) {
            String fieldKey = ((ColumnDesc)source).getKey();
            if (!FIELD_STATUS.equals(fieldKey)) {
                return;
            }
            String statusValue = getStatusStr(packageDataEvent);
            list.add(statusValue);
            return;
        }
    }

    /**
     * A non-String status becomes "", which selectColor maps to the default color.
     */
    private String getStatusStr(PackageDataEvent packageDataEvent) {
        Object status = packageDataEvent.getRowData().get("status");
        String statusValue;
        if (status instanceof String) {
            statusValue = (String)status;
        } else {
            statusValue = "";
        }
        return statusValue;
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        Object source = eventObject.getSource();
        // Only BillList sources get styles, so the collected statuses wait for that bind.
        if (source instanceof BillList) {
            BillList billList = (BillList)source;
            // 设置单元格样式
            List<CellStyle> cellStyles = loadCellStyles();
            billList.setCellStyle(cellStyles);
        }
    }

    /**
     * Builds one style per collected status, where entry i styles the status cell of row i. The
     * list is then cleared so the next bind starts empty.
     */
    private List<CellStyle> loadCellStyles() {
        List<CellStyle> resultList = new ArrayList<>(list.size() * 2);
        for (int i = 0; i < list.size(); i++) {
            CellStyle cellStyle = new CellStyle();
            String statusStr = list.get(i);
            String color = selectColor(statusStr);
            cellStyle.setForeColor(color);
            cellStyle.setRow(i + 0); // 当前行
            cellStyle.setFieldKey(FIELD_STATUS);
            resultList.add(cellStyle);
        }
        list.clear();
        return resultList;
    }

    /**
     * START and FINISHED each get their own foreground color; every other value, including "",
     * gets the third.
     */
    private String selectColor(String statusStr) {
        String color;
        if (DecomposeSchemeStatus.START.getNumber().equals(statusStr)) {
            color = "#55A0F5";
        } else if (DecomposeSchemeStatus.FINISHED.getNumber().equals(statusStr)) {
            color = "#26B175";
        } else {
            color = "#666666";
        }
        return color;
    }

    /**
     * Opens the recalculation form as a floating window. getSelectSchemeList throws on an empty
     * selection, so a row is always required, and more than one row shows a tip instead.
     */
    private void openRecalculateView() {
        FormShowParameter formShowParameter = new FormShowParameter();
        ListSelectedRowCollection selectSchemeList = getSelectSchemeList();
        if (selectSchemeList != null){
            if (selectSchemeList.size() > 1) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("仅允许选择一行数据。", "DecomposeSchemeListPlugin_0", "epm-eb-formplugin"));
                return;
            }
            if (selectSchemeList.size() == 1) {
                // 当前选择的方案
                ListSelectedRow listSelectedRow = selectSchemeList.get(0);
                DynamicObject decomposeScheme =
                        BusinessDataServiceHelper.loadSingle(listSelectedRow.getPrimaryKeyValue(),
                                FORM_SCHEME);
                // The single selected scheme is loaded and passed serialized as
                // decompose_scheme_selected.
                formShowParameter.setCustomParam("decompose_scheme_selected",
                        ObjectSerialUtil.toSerializedToDynaObj(decomposeScheme));
            }
        }
        formShowParameter.setFormId(FORM_ID_RECALCULATE);
        // Passes this page's id as parentid.
        formShowParameter.setCustomParam("parentid", this.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        // 重新加载体系
        this.loadModelId("");
        Long modelId = this.getModelId();
        // When IDUtils.isNull rejects the id, a tip is shown and the form is not opened.
        if (IDUtils.isNull(modelId)){
            getView().showTipNotification(
                    ResManager.loadKDString("请先选择体系", "BusinessModelListPlugin_0", "epm-eb-formplugin"));
            return;
        }
        this.getPageCache().put("KEY_MODEL_ID",modelId.toString());
        this.getView().showForm(formShowParameter);
    }

}
