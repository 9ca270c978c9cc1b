/*
 * Backs a report-scheme list page for the model chosen in the MODEL field. The left grid lists
 * schemes, and the right grid lists assign records for the schemes selected on the left. Toolbar
 * items add, edit, copy, change status, delete and assign schemes, while the cancel and reassign
 * buttons act on right-grid rows. A search in the filter container stores its conditions in the
 * page cache under "qFilters" and "fastFilters", and refreshLeftEntry and refreshRightEntry
 * rebuild both grids from them. Clicking a left row refreshes the right grid. The right grid must
 * be refreshed after the left one, because it reads the left grid's selection.
 */
package kd.epm.eb.formplugin.reportscheme;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.SchemeBaseDataFilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.reportscheme.entity.TebScheme;
import kd.epm.eb.business.reportscheme.entity.TebTemplateAssignOrg;
import kd.epm.eb.business.reportscheme.service.ReportSchemeAssignService;
import kd.epm.eb.business.reportscheme.service.ReportSchemeService;
import kd.epm.eb.business.reportscheme.service.ReportSchemeTemplateSortService;
import kd.epm.eb.business.userremember.service.UserRememberService;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.RptSchemeStatusEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.reportprocess.entity.dto.TemplateEntityDto;
import kd.epm.eb.common.reportprocess.entity.request.BaseRptProcessRequest;
import kd.epm.eb.common.reportprocess.helper.SchemeRecordDeleteEntityHelper;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessAggService;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.reportscheme.helper.ReportSchemeEditHelper;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.MutableTriple;
import org.apache.commons.lang3.tuple.Triple;

/**
 * 报表方案列表维护页面
 */
public class ReportSchemeListPlugin extends AbstractListPlugin implements BeforeF7SelectListener,FilterContainerInitListener, RowClickEventListener {

    /**
     * 工具栏
     */
    private static final String TOOLBAR = "toolbar";
    /**
     * 新增
     */
    private static final String ADD = "btn_add";
    /**
     * 下达
     */
    private static final String ASSIGN = "btn_assign";
    /**
     * 启用
     */
    private static final String ENABLE = "btn_enable";
    /**
     * 禁用
     */
    private static final String UNABLE = "btn_unable";
    /**
     * 关闭
     */
    private static final String CLOSE = "btn_close";
    /**
     * 复制
     */
    private static final String COPY = "btn_copy";
    /**
     * 删除
     */
    private static final String DELETE = "btn_delete";
    /**
     * 刷新
     */
    private static final String REFRESH = "btn_refresh";

    /**
     * Key of the left grid, which holds one row per scheme. Its selected rows decide which assign
     * records refreshRightEntry loads, and the copy, delete, status and assign actions work on
     * them.
     */
    private static final String ENTRYENTITY_LEFT = "entryentity";
    /**
     * Key of the right grid, which holds one row per assign record. Cancel, reassign,
     * default-assign and the variable hyperlink work on its rows.
     */
    private static final String ENTRYENTITY_RIGHT = "entryentity1";

    /**
     * Scheme reference field in each left row. It is the hyperlink that opens the scheme edit
     * page, and its id feeds every scheme action. RPT_SCHEME_RIGHT is the matching field in the
     * right grid.
     */
    private static final String RPT_SCHEME_LEFT = "rptscheme1";
    private static final String RPT_SCHEME_RIGHT = "rptscheme2";
    /**
     * Right-grid text column. refreshRightEntry fills it with "name:value" pairs joined by
     * semicolons, and clicking it opens the assign page in view mode for that row's record.
     */
    private static final String SCHEME_ASSIGN_VARIABLE  = "variable";

    private static final String BIZRANGE_LEFT = "bizrange1";
    private static final String ORGVIEW_LEFT = "orgview";
    private static final String BIZRANGE_RIGHT = "bizrange2";

    /**
     * Right-grid reference to the assign record itself. Its id drives cancel assign,
     * default-assign updates and the view-only assign page.
     */
    private static final String RECORD_RIGHT = "assignrecord";

    private static final String STATUS = "status";
    private static final String DATATYPE = "datatype";
    private static final String YEAE = "year";
    private static final String VERSION = "version";
    private static final String ASSIGN_TIME = "assigntime";
    private static final String MODEL = "model";

    /**
     * These two keys are buttons bound through addClickListeners, so they arrive in click() rather
     * than in itemClick().
     */
    private static final String CANCEL_ASSIGN = "btn_cancel";
    private static final String BTN_REASSIGN = "btn_reassign";

    /**
     * Callback ids that closedCallBack uses to tell whether the edit page or the assign page
     * closed.
     */
    private static final String ADD_CLOSECALLBACK = "addcloseback";
    private static final String ASSIGN_CLOSECALLBACK = "assigncloseback";
    public static final String BTN_MULTIDIMRELATION = "btn_multidimrelation";
    private static final String APPLYSCOPE_LEFT = "applyscope1";

    private static final String APPLYSCOPE_RIGHT = "applyscope2";

    public static final String BTN_APPROVE_TYPE ="btn_approvetype";

    /**
     * Page-cache key for the serialized list of model combo items. filterContainerInit and
     * getModel_comboItems both read and fill it, so the model query runs once per page.
     */
    public static final String MODEL_COMBOITEMS = "MODEL_COMBOITEMS";

    /**
     * Filter-column field names. filterContainerInit uses them to find its columns,
     * validateQFilters uses them to find the model, and filterContainerSearchClick uses them to
     * spot a model change.
     */
    public static final String MODEL_NAME = "model.name";

    public static final String MODEL_ID = "model.id";

    public static final String BUSMODEL_NAME = "bizrange.name";

    public static final String BUSMODEL_ID = "bizrange.id";

    public static final String ASSIGNTIME = "assigntime";

    public  static final String SCHEME_STATUS = "scheme.status";
    /**
     * 体系变化时需从自定义过滤中移除的字段
     */
    private static final List<String> modelFilterList = Collections.singletonList(BUSMODEL_ID);


    private static final int MAX_NUMBER_COUNT = 50;

    /**
     * Shared service that rebuilds report processes on reassign and checks or deletes them on
     * cancel assign.
     */
    private final ReportProcessAggService reportProcessAggService = ReportProcessAggService.getInstance();


    private static final Log log = LogFactory.getLog(ReportSchemeListPlugin.class);

    /**
     * Binds the filter container to the eb_schemeassign form, so its columns are fields of assign
     * records, and registers this plugin for the container's init, search and F7 events. When the
     * page has no such control, none of the filter handling is attached.
     */
    @Override
    public void initialize() {
        super.initialize();
        FilterContainer fc = this.getControl("filtercontainerap");
        if (fc != null) {
            fc.getContext();
            fc.setBillFormId("eb_schemeassign");
            fc.addFilterContainerInitListener(this);
            fc.addSearchClickListener(this::filterContainerSearchClick);
            fc.addBeforeF7SelectListener(this::filterContainerBeforeF7Select);
        }
    }

    /**
     * Restores the model the user chose last through UserSelectUtil. If one is found, it sets
     * MODEL and calls modelChanged so both grids are filled right away. If none is found, it only
     * shows a tip asking the user to pick a model, and the grids stay empty.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), MODEL, false);
        if (IDUtils.isNotNull(modelId)) {
            this.getModel().setValue(MODEL, modelId);
            modelChanged(modelId);
        } else {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择体系。", "ReportSchemeListPlugin_0","epm-eb-formplugin"));
        }
    }

    /**
     * Asks for row 0 to be selected after binding. defaultSelectSchemeRow drops that index when
     * the left grid is empty.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        defaultSelectSchemeRow(Sets.newHashSet(0));
    }

    /**
     * Selects the given left-grid rows, with the first index from the set as the focused row.
     * Indexes that are null, negative or not below the row count are removed from the caller's set
     * first. For example, {0, 5} on a three-row grid leaves {0}. When nothing valid remains, row 0
     * is selected if the grid has rows, and nothing is selected if it is empty.
     */
    private void defaultSelectSchemeRow(Set<Integer> selectRows) {
        int rowCount = this.getModel().getEntryRowCount(ENTRYENTITY_LEFT);
        EntryGrid entryGrid = this.getControl(ENTRYENTITY_LEFT);
        if (CollectionUtils.isNotEmpty(selectRows)) {
            selectRows.removeIf(e -> e == null || e < 0 || e >= rowCount);
            if (!selectRows.isEmpty()) {
                int[] rows = ArrayUtils.toPrimitive(selectRows.toArray(new Integer[0]));
                entryGrid.selectRows(rows, rows[0]);
                return;
            }
        }
        if (rowCount > 0) {
            entryGrid.selectRows(0);
        }
    }


    /**
     * Attaches the MODEL F7 filter handled in beforeF7Select, the toolbar items, and the two
     * right-grid buttons. The left grid gets both hyperlink and row-click listeners, while the
     * right grid gets only hyperlink clicks, so clicking a right row changes no data.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit model = this.getControl(MODEL);
        model.addBeforeF7SelectListener(this);
        this.addItemClickListeners(TOOLBAR);
        this.addClickListeners(CANCEL_ASSIGN, BTN_REASSIGN);
        EntryGrid entryGrid = this.getControl(ENTRYENTITY_LEFT);
        entryGrid.addHyperClickListener(this);
        entryGrid.addRowClickListener(this);
        EntryGrid entryGrid1 = this.getControl(ENTRYENTITY_RIGHT);
        entryGrid1.addHyperClickListener(this);
}

    /**
     * Dispatches toolbar items by key. ENABLE, UNABLE and CLOSE share one handler that picks the
     * target status from the key.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case ADD:
                openSchemeEditPage(null);
                break;
            case ASSIGN:
                assign();
                break;
            case ENABLE:
            case UNABLE:
            case CLOSE:
                enableAndUnable(key);
                break;
            case DELETE:
                // getSelectScheme has already shown a tip when it returns null, so the case just
                // ends here.
                List<Long> list = getSelectScheme();
                if (list == null) {
                    return;
                }
                //已下达的方案不能删除
                boolean canDelete=beforeDelteScheme(list);
                if(!canDelete){
                    getView().showTipNotification(ResManager.loadKDString("所选方案存在已经下达的方案。",
                            "ReportSchemeListPlugin_2",
                            "epm-eb-formplugin"));
                    break;
                }
                // Deletion does not happen here. It runs in confirmCallBack under the "confirmDel"
                // id once the user answers Yes.
                getView().showConfirm(ResManager.loadKDString("请确认是否删除数据?",
                        "ReportSchemeListPlugin_1",
                        "epm-eb-formplugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener("confirmDel", this));
                break;
            case REFRESH:
                // Both refreshes query by the current model, so nothing is reloaded until a model
                // is chosen.
                if(IDUtils.isNull(getModelId())) {
                    getView().showTipNotification(
                            ResManager.loadKDString("请选择体系。", "ReportSchemeListPlugin_0","epm-eb-formplugin"));
                } else {
                    // The left grid is refreshed first because refreshRightEntry reads the left
                    // grid's selected scheme ids.
                    refreshLeftEntry();
                    refreshRightEntry();
                }
                break;
            case COPY:
                copyScheme();
                break;
            case BTN_MULTIDIMRELATION:
                openDimensionRelPage();
                break;
            case BTN_APPROVE_TYPE:
                openApproveTypeListPage();
                break;
            default:
                break;
        }
    }

    /**
     * Loads the selected schemes from the database and saves a renamed copy of each one. It then
     * reloads the left grid and shows a success message with a log entry, or a tip when hasFail is
     * set.
     */
    private void copyScheme() {
        List<Long> ids = getSelectScheme();
        if (ids == null) {
            return;
        }
        //查询数据库中的方案对象
        DynamicObject[] objects = ReportSchemeService.getInstance().loadSchemes(ids.toArray(new Long[ids.size()]));
        //遍历保存
        boolean hasFail = false;
        for (DynamicObject object : objects) {
            boolean success = copy(object);
            if (!success) {
                hasFail = true;
            }
        }

        this.refreshLeftEntry();
        if (hasFail) {
            getView().showTipNotification(ResManager.loadKDString("已跳过名称达到最大长度的方案。",
                    "ReportSchemeListPlugin_13",
                    "epm-eb-formplugin"));
        } else {
            MultiLangEnumBridge opName = new MultiLangEnumBridge(
                    "方案复制", "ReportSchemeAssignPlugin_32", "epm-eb-formplugin");
            MultiLangEnumBridge opMsg = new MultiLangEnumBridge(
                    "复制成功。", "ReportSchemeListPlugin_12", "epm-eb-formplugin");
            getView().showSuccessNotification(opMsg.loadKDString());
            writeLog(null, "copy", opName, opMsg, null);
        }
    }

    /**
     * Builds the copy's name by adding "copy" to every locale value. A value longer than 46
     * characters is cut to its first 46 before the 4-character suffix is added, so copies stay at
     * 50 characters at most. For example, a 60-character name becomes 46 + 4 = 50 characters, and
     * a 10-character name becomes 14. The copy's template sort rows are then copied from the old
     * scheme id to the new one.
     */
    private boolean copy(DynamicObject obj) {
        ILocaleString scheme_name = obj.getLocaleString("name");
        // 修改方案名称，使同名能复制成功
        ILocaleString nameCopy =  scheme_name;
        for (Map.Entry<String, String> entry : nameCopy.entrySet()) {
            if (entry.getValue() != null && entry.getValue().length() > 46) {
                // 最多长度50
                // 尾部添加copy，取前46个
                nameCopy.setItem(entry.getKey(), entry.getValue().substring(0, 46) + "copy");
            } else {
                // 添加copy
                nameCopy.setItem(entry.getKey(),entry.getValue() + "copy");
            }
        }
        TebScheme scheme = createScheme(obj, nameCopy);
        // The scheme is saved before the sort copy, because copyTemplateSort is given the new
        // scheme id.
        ReportSchemeService.getInstance().saveScheme(scheme, true);
        //复制排序数据
        ReportSchemeTemplateSortService.getInstance().copyTemplateSort(obj.getLong("id"), scheme.getId());
        return true;
    }

    /**
     * Creates an unsaved TebScheme that takes the source's business model, org view, status, apply
     * scope and description. It gets a fresh global id, and its creator and modifier are the
     * current user at the current server time.
     */
    private TebScheme createScheme(DynamicObject obj, ILocaleString name) {
        long oldId = obj.getLong("id");
        RequestContext context = RequestContext.get();
        Long modelId=getModelId();
        Date now = TimeServiceHelper.now();
        TebScheme scheme = new TebScheme();
        long id = GlobalIdUtil.genGlobalLongId();
        scheme.setId(id);
        // The number is "RptScheme-" plus the current epoch milliseconds, so two copies made in
        // the same millisecond get the same number.
        scheme.setNumber("RptScheme-" + System.currentTimeMillis());
        scheme.setName(name);
        scheme.setBizRangeId(obj.getLong(BUSMODEL_ID));
        scheme.setOrgViewId(obj.getLong("orgview.id"));
        scheme.setStatus(obj.getString(STATUS));
        scheme.setApplyscope(obj.getString("applyscope"));
        scheme.setDescription(obj.getString("description"));
        scheme.setCreatorId(Long.parseLong(context.getUserId()));
        scheme.setCreateTime(now);
        scheme.setModifierId(Long.parseLong(context.getUserId()));
        scheme.setModifyTime(now);
        // The sequence comes from the page's current model, not the source object, and places the
        // copy after the highest existing seq. For example, a max of 7 gives 8.
        int seq = this.getMaxSeq(modelId) + 1;
        scheme.setSeq(seq);
        scheme.setModelId(modelId);
        // 下达记录
        DynamicObjectCollection oldRecords = this.getRecord(oldId);
        scheme.setAllocateRecords(this.getTempAssignOrgRecord(oldRecords, id));

        return scheme;
    }

    /**
     * 查询方案的模板分配记录
     *
     * @param oldId 方案id
     */
    private DynamicObjectCollection getRecord(Long oldId) {
        DynamicObjectCollection dynamicObjects =
                ReportSchemeService.getInstance().queryRecordBySchemeId2(oldId);
        return dynamicObjects;
    }

    /**
     * Turns each allocation row of the source scheme into a new TebTemplateAssignOrg. Each one
     * gets a fresh id, the current user and time, the given scheme id and a running seq starting
     * at 1, so three rows get seq 1, 2 and 3. An empty templatetype counts as "0", an ordinary
     * template read from "template". Type "1" reads "applytemplate.id" and uses the constructor
     * that takes the template id after seq.
     */
    private List<TebTemplateAssignOrg> getTempAssignOrgRecord(DynamicObjectCollection entryData,Long schemeId){
        List<TebTemplateAssignOrg> list = new ArrayList<>(entryData.size());
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        Date time = TimeServiceHelper.now();
        int seq = 1;
        //查询所有下达记录的删除实体
        List<Object> recordIdList = entryData.stream().map(x -> x.getLong("id")).collect(Collectors.toList());
        // Delete entities for all source records are fetched in one call keyed by record id, and
        // each row then looks up its own set. A record with no entry keeps an empty delete list.
        Map<Long, Set<Long>> recordDeleteEntity = SchemeRecordDeleteEntityHelper.queryDeleteEntityByRecordId(recordIdList);

        for (DynamicObject dynamicObject : entryData) {
            Long id = GlobalIdUtil.genGlobalLongId();
            Long orgId = dynamicObject.getLong("org");
            String orgRange = dynamicObject.getString("orgrange");
            String templatetype = dynamicObject.getString("templatetype");
            Long templateId = 0L;
            if (StringUtils.isEmpty(templatetype)) {
                templatetype = "0";
            }
            TebTemplateAssignOrg templateAssignOrg = null;
            Set<Long> set = recordDeleteEntity.get(dynamicObject.getLong("id"));
            //模板
            if ("0".equals(templatetype)) {
                templateId = dynamicObject.getLong("template");
                templateAssignOrg = new TebTemplateAssignOrg(id, templateId, orgId, orgRange, userId, time,schemeId, seq,templatetype);
                if (CollectionUtils.isNotEmpty(set)) {
                    templateAssignOrg.setDeleteEntity(new ArrayList<>(set));
                }
            }
            //申请模板
            else if ("1".equals(templatetype)) {
                templateId = dynamicObject.getLong("applytemplate.id");
                templateAssignOrg = new TebTemplateAssignOrg(id, orgId, orgRange, userId, time,schemeId, seq, templateId,templatetype);
                if (CollectionUtils.isNotEmpty(set)) {
                    templateAssignOrg.setDeleteEntity(new ArrayList<>(set));
                }
            }
            list.add(templateAssignOrg);
            seq++;
        }

        return list;
    }

    /**
     * 获取体系下方案的最大序号
     */
    private int getMaxSeq(Long modelId) {
        int maxSeq = ReportSchemeService.getInstance().getMaxSeq(modelId);
        return maxSeq;
    }

    /**
     * 启用、禁用、关闭方案
     *
     * @param key
     */
    private void enableAndUnable(String key) {
        List<Long> ids = getSelectScheme();
        if (ids == null) {
            return;
        }
        //启用
        String status = RptSchemeStatusEnum.ENABLE.getNumber();
        String opName = RptSchemeStatusEnum.ENABLE.getName();
        MultiLangEnumBridge msg = new MultiLangEnumBridge(
                "启用成功。", "ReportSchemeListPlugin_3", "epm-eb-formplugin");
        //禁用
        if (UNABLE.equals(key)) {
            status = RptSchemeStatusEnum.DISABLE.getNumber();
            opName = RptSchemeStatusEnum.DISABLE.getName();
            msg = new MultiLangEnumBridge(
                    "禁用成功。", "ReportSchemeListPlugin_4", "epm-eb-formplugin");
        } else if (CLOSE.equals(key)) {
            //关闭
            status = RptSchemeStatusEnum.CLOSE.getNumber();
            opName = RptSchemeStatusEnum.CLOSE.getName();
            msg = new MultiLangEnumBridge(
                    "关闭成功。", "ReportSchemeListPlugin_24", "epm-eb-formplugin");
        }
        ReportSchemeService.getInstance().updateStatus(status, ids);
        this.refreshLeftEntry();

        writeLog(null, null, msg, null, null);
        getView().showSuccessNotification(msg.loadKDString());
    }

    /**
     * Re-reads the left selection when the user confirms, rather than keeping the one from the
     * click. checkIsLock runs for every selected id before deleteScheme, so none of them are
     * deleted until all the checks have been made.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String key = evt.getCallBackId();
        if ("confirmDel".equals(key) && MessageBoxResult.Yes.equals(evt.getResult())) {
            List<Long> ids = getSelectScheme();
            if (ids == null) {
                return;
            }
            for(Long id : ids){
                ReportSchemeEditHelper.checkIsLock(id,getModelId());
            }
            deleteScheme();
            this.refreshLeftEntry();
        }
    }

    /**
     * Returns the ids of the scheme references in the selected left rows. It returns null, after
     * showing a tip, when no row is selected. Rows whose scheme field is empty are skipped, so the
     * list can be empty even when rows are selected.
     */
    private List<Long> getSelectScheme() {
        EntryGrid entryGrid = this.getControl(ENTRYENTITY_LEFT);
        int[] rows = entryGrid.getSelectRows();
        if (rows == null || rows.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请至少选择一个方案。",
                    "ReportSchemeListPlugin_5",
                    "epm-eb-formplugin"));
            return null;
        }
        List<Long> ids = new ArrayList<>(rows.length);
        for (int row : rows) {
            DynamicObject scheme = (DynamicObject) this.getModel().getValue(RPT_SCHEME_LEFT, row);
            if (scheme != null) {
                ids.add(scheme.getLong("id"));
            }
        }
        return ids;
    }

    /**
     * Returns false as soon as queryRecordByScheme finds any assign record for the given schemes.
     * Only schemes with no records at all can be deleted.
     */
    private boolean beforeDelteScheme(List<Long> ids){
        //查看对应的方案，是否已经存在下达了，如果存在不能被删除
        DynamicObjectCollection dynamicObjects =
                ReportSchemeAssignService.getInstance().queryRecordByScheme(ids);

        if (dynamicObjects != null && dynamicObjects.size() > 0) {
            return false;
        }
        return true;
    }

    /**
     * 删除所选方案
     */
    private void deleteScheme() {
        List<Long> ids = getSelectScheme();
        if (ids == null) {
            return;
        }
        ReportSchemeService.getInstance().deleteSchemes(ids);
        //删除成员引用
        deleteDimQuote(new HashSet<>(ids));
        //删除排序表数据
        ReportSchemeTemplateSortService.getInstance().deleteTemplateSortByRelation(new HashSet<>(ids));
        MultiLangEnumBridge opName = new MultiLangEnumBridge(
                "方案删除", "ReportSchemeAssignPlugin_33", "epm-eb-formplugin");
        MultiLangEnumBridge opMsg = new MultiLangEnumBridge(
                "删除成功。", "ReportSchemeListPlugin_6", "epm-eb-formplugin");
        getView().showSuccessNotification(opMsg.loadKDString());
        writeLog(null, "delete", opName, opMsg, null);
    }

    /**
     * Removes member-quote entries of the Scheme resource type for the given ids through the
     * epm/eb MemberQuoteService "delete" dispatch. A null or empty set returns without calling the
     * service.
     */
    public void deleteDimQuote(Set<Long> billIds) {
        if (billIds == null || billIds.size() == 0) {
            return;
        }
        DispatchServiceHelper.invokeBizService("epm", "eb",
                "MemberQuoteService", "delete",
                new Object[]{MemberQuoteResourceEnum.Scheme.getType(), billIds});
    }

    /**
     * Validates a single selected scheme and opens the assign dialog for it. The loop and the
     * business-model check also handle several rows, but the guard above them lets exactly one row
     * through. Disabled or closed schemes, and schemes with no eb_templateorg rows, stop with a
     * tip. isExistSameTemplate must also return false before the dialog opens.
     */
    private void assign() {
        EntryGrid entryGrid = this.getControl(ENTRYENTITY_LEFT);
        int[] rows = entryGrid.getSelectRows();
        if (rows == null || rows.length == 0 || rows.length > 1) {
            getView().showTipNotification(ResManager.loadKDString("请勾选一个方案进行下达。",
                    "ReportSchemeListPlugin_20",
                    "epm-eb-formplugin"));
            return;
        }
        List<String> ids = new ArrayList<>(rows.length);
        List<String> bizRangeIds = new ArrayList<>(rows.length);
        List<String> applyScopes = new ArrayList<>(rows.length);
        StringBuilder sb = new StringBuilder();
        for (int row : rows) {
            DynamicObject scheme = (DynamicObject) this.getModel().getValue(RPT_SCHEME_LEFT, row);
            DynamicObject bizRange = (DynamicObject) this.getModel().getValue(BIZRANGE_LEFT, row);
            String applyScope = (String) this.getModel().getValue(APPLYSCOPE_LEFT, row);
            String status = (String) this.getModel().getValue(STATUS, row);
            if (RptSchemeStatusEnum.DISABLE.getNumber().equals(status) || RptSchemeStatusEnum.CLOSE.getNumber().equals(status)) {
                getView().showTipNotification(ResManager.loadKDString("所选方案包含有已禁用或关闭的方案，请重新选择。",
                        "ReportSchemeListPlugin_7",
                        "epm-eb-formplugin"));
                return;
            }
            //判定下达的方案是否存在模板分配记录
            boolean isEmptyScheme = QueryServiceHelper.exists("eb_templateorg",new QFilter[]{new QFilter("scheme","=",scheme.getLong("id"))});
            if(!isEmptyScheme){
                getView().showTipNotification(ResManager.loadKDString("所选方案已分配的模板不存在或不存在已分配记录，请将模板分配组织后再进行下达。",
                        "ReportSchemeListPlugin_21",
                        "epm-eb-formplugin"));
                return;
            }

            if (scheme != null && bizRange != null && applyScope != null) {
                ids.add(scheme.getString("id"));
                applyScopes.add(applyScope);
                String bizRangeId = bizRange.getString("id");
                sb.append(scheme.getString("name")).append(",");
                // Every collected scheme must share the first one's business model. The first
                // scheme's id is added after this check, so later rows are compared with it.
                if (bizRangeIds.size() > 0 && !bizRangeIds.contains(bizRangeId)) {
                    getView().showTipNotification(ResManager.loadKDString("一个业务模型下的多个方案才能同时批量下达。",
                            "ReportSchemeListPlugin_19",
                            "epm-eb-formplugin"));
                    return;
                }
                bizRangeIds.add(bizRangeId);
            }
        }
        // Removes the trailing separator, so "A,B," becomes "A,B" in the dialog's showText.
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        // When a duplicate apply template is found, isExistSameTemplate has already shown its own
        // tip, so the dialog is simply not opened.
        if(!isExistSameTemplate(IDUtils.toLongs(ids))){
            openAssignPage(ids, bizRangeIds, applyScopes, sb.toString());
        }

    }

    /**
     * 打开方案下达页面
     */
    private void openAssignPage(List<String> schemeIds, List<String> bizRangeIds, List<String> applyScopes,
            String showText) {
        // Passes the id lists as JSON strings, with the first business model sent separately as
        // bizModelId. The ASSIGN_CLOSECALLBACK callback lets closedCallBack refresh the right grid
        // and log the assignment.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_assignscheme_new");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("bizRanges", SerializationUtils.toJsonString(bizRangeIds));
        showParameter.setCustomParam("bizModelId", bizRangeIds.get(0));
        showParameter.setCustomParam("schemeIds", SerializationUtils.toJsonString(schemeIds));
        showParameter.setCustomParam("model", String.valueOf(this.getModelId()));
        showParameter.setCustomParam("showText", showText);
        showParameter.setCustomParam("applyScopes", SerializationUtils.toJsonString(applyScopes));
        CloseCallBack closeCallBack = new CloseCallBack(this, ASSIGN_CLOSECALLBACK);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * A click on a left scheme link opens the scheme edit page for that id. A click on a right
     * variable link opens the assign dialog in VIEW status for that row's record. It uses the same
     * close callback, so closing it also refreshes the right grid.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        super.hyperLinkClick(hyperLinkClickEvent);
        String key = hyperLinkClickEvent.getFieldName();
        if (RPT_SCHEME_LEFT.equals(key)) {
            int rowIndex = hyperLinkClickEvent.getRowIndex();
            DynamicObject value = (DynamicObject) this.getModel().getValue(RPT_SCHEME_LEFT, rowIndex);
            if (value != null) {
                openSchemeEditPage(value.getString("id"));
            }
        } else if (SCHEME_ASSIGN_VARIABLE.equals(key)) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("eb_assignscheme_new");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);

            int rowIndex = hyperLinkClickEvent.getRowIndex();
            DynamicObject object = this.getModel().getEntryRowEntity(ENTRYENTITY_RIGHT, rowIndex);
            if (object == null) {
                return;
            }
            long id = object.getDynamicObject(RECORD_RIGHT).getLong("id");
            showParameter.setCustomParam("model", this.getModelId() + "");
            showParameter.setCustomParam("id", id);
            showParameter.setStatus(OperationStatus.VIEW);
            CloseCallBack closeCallBack = new CloseCallBack(this, ASSIGN_CLOSECALLBACK);
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        }
    }
    /**
     * 打开方案新增修改页面
     */
    private void openSchemeEditPage(String id) {
        Long modelId = this.getModelId();
        if(IDUtils.isNull(modelId)) {
            getView().showTipNotification(
                    ResManager.loadKDString("请选择体系。", "ReportSchemeListPlugin_0","epm-eb-formplugin"));
            return;
        }
        BaseShowParameter showParameter = new BaseShowParameter();
        // The page id joins this page's id and the scheme id, so the same scheme keeps one page
        // id. For example, page "abc" and id "123" give "eb_rptscheme_abc_123", and a new scheme
        // gives "eb_rptscheme_abc_null" because the id is null.
        showParameter.setPageId("eb_rptscheme_" + this.getView().getPageId() + "_" + id);
        showParameter.setFormId("eb_rptscheme");
        showParameter.setCustomParam("model", modelId + "");
        CloseCallBack closeCallBack = new CloseCallBack(this, ADD_CLOSECALLBACK);
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setShowTitle(true);
        if (StringUtils.isNotEmpty(id)) {
            showParameter.setPkId(id);
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.setCustomParam("id", id);
            showParameter.setCaption(ResManager.loadKDString("方案修改", "ReportSchemeListPlugin_9", "epm-eb-formplugin"));
        } else {
            showParameter.setStatus(OperationStatus.ADDNEW);
            showParameter.setCaption(ResManager.loadKDString("方案新增", "ReportSchemeListPlugin_10", "epm-eb-formplugin"));
        }
        getView().showForm(showParameter);
    }

    /**
     * When the edit page closes, the left grid is reloaded and an "addnew" log entry is written,
     * whatever the page returned. When the assign dialog closes with return data, that data is
     * shown as the success text and the names of the selected left schemes are logged. The right
     * grid is reloaded in both assign cases.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        if (ADD_CLOSECALLBACK.equals(key)) {
            this.refreshLeftEntry();
            MultiLangEnumBridge opName = new MultiLangEnumBridge(
                    "方案新增", "ReportSchemeListPlugin_10", "epm-eb-formplugin");
            writeLog(null, "addnew", opName, null, null);
        } else if (ASSIGN_CLOSECALLBACK.equals(key)) {
            if (closedCallBackEvent.getReturnData() != null) {
                EntryGrid entryGrid = this.getControl(ENTRYENTITY_LEFT);
                int[] rows = entryGrid.getSelectRows();
                List<String> schemeName = new ArrayList<>(rows.length);
                for (int row : rows) {
                    DynamicObject scheme = (DynamicObject) this.getModel().getValue(RPT_SCHEME_LEFT, row);
                    schemeName.add(scheme.getString("name"));
                }
                getView().showSuccessNotification((String) closedCallBackEvent.getReturnData());
                MultiLangEnumBridge opName = new MultiLangEnumBridge(
                        "方案下达", "ReportSchemeListPlugin_22", "epm-eb-formplugin");
                MultiLangEnumBridge opDesc = new MultiLangEnumBridge(
                        "方案名称：%1$s。", "ReportSchemeListPlugin_23", "epm-eb-formplugin");
                writeLog(null, "assign", opName, opDesc, new String[]{String.join(",", schemeName)});
            }
            this.refreshRightEntry();
        }
    }

    /**
     * 取消下达、重新下达按钮点击
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (CANCEL_ASSIGN.equals(key)) {
            cancelAssgin();
            this.refreshRightEntry();
        }
        if (BTN_REASSIGN.equals(key)) {
            reAssign();
            this.refreshRightEntry();
            UserRememberService.getInstance().deleteUserRemember(null,
                    ApplicationTypeEnum.BGM.getIndex() + "`"
                            + "bgm_rptpreparation" + "`" + this.getModelId());
        }
    }

    /**
     * 重新下达
     */
    private void reAssign() {
        EntryGrid entryGrid = this.getControl(ENTRYENTITY_RIGHT);
        int[] rows = entryGrid.getSelectRows();
        if (rows == null || rows.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请至少选择一个下达记录。",
                    "ReportSchemeListPlugin_11",
                    "epm-eb-formplugin"));
            return;
        }
        Set<Long> schemeAssignIdSet = new HashSet<>(16);

        Map<Long, Set<Long>> schemeAssignMap = new HashMap<>(16);

        Long modelId = this.getModelId();

        Map<Long, DynamicObject> templateMap = new HashMap<>(16);

        // 年校验弹框
        Collection<String> yearValidMsg = new ArrayList<>(16);

        List<String> errorMsg = new ArrayList<>(16);
        Map<Long, DynamicObject> schemeAssignObjMap = new HashMap<>(16);

        for (int row : rows) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(ENTRYENTITY_RIGHT, row);
            // schemeAssignMap maps a scheme id to its selected record ids. For example, two
            // selected records of scheme S give S -> {r1, r2}.
            long schemeAssignId = entryRowEntity.getLong("assignrecord.id");
            long schemeId = entryRowEntity.getLong("rptscheme2.id");
            schemeAssignObjMap.put(schemeAssignId, entryRowEntity);
            schemeAssignIdSet.add(schemeAssignId);
            Set<Long> longs = schemeAssignMap.computeIfAbsent(schemeId, t -> new HashSet<>(16));
            longs.add(schemeAssignId);
        }

        Map<Long, Map<String, Object>> schemeVariableByAssignId = ReportSchemeAssignService.getInstance().getSchemeVariableByAssignId(new ArrayList<>(schemeAssignIdSet));

        Map<String, Map<String, String>> currentVarValues = new HashMap<>(16);
        if (schemeVariableByAssignId != null) {
            // Each outer key of the variable map is looked up among the model's epm_dimension
            // rows. Keys with no match are skipped, and the rest are stored under the dimension
            // number with every value turned into a string.
            Map<Object, DynamicObject> objectMap = BusinessDataServiceHelper.loadFromCache("epm_dimension", "id, number",
                    new QFilter[]{new QFilter("model", QCP.equals, modelId)});
            for (Map.Entry<Long, Map<String, Object>> entry : schemeVariableByAssignId.entrySet()) {
                Long key = entry.getKey();
                DynamicObject dynamicObject = objectMap.get(key);
                if (dynamicObject == null) {
                    continue;
                }
                Map<String, String> map = new HashMap<>(16);
                for (Map.Entry<String, Object> stringObjectEntry : entry.getValue().entrySet()) {
                    map.put(stringObjectEntry.getKey(), stringObjectEntry.getValue().toString());
                }
                currentVarValues.put(dynamicObject.getString("number"), map);
            }
        }

        for (Map.Entry<Long, Set<Long>> entry : schemeAssignMap.entrySet()) {
            Long schemeId = entry.getKey();
            Set<Long> value = entry.getValue();
            for (Long schemeAssignId : value) {
                DynamicObject entryRowEntity = schemeAssignObjMap.get(schemeAssignId);

                if (entryRowEntity == null) {
                    continue;
                }
                long dataTypeId = entryRowEntity.getLong("datatype.id");
                String dataTypeName = entryRowEntity.getString("datatype.name");
                long versionId = entryRowEntity.getLong("version.id");
                String versionName = entryRowEntity.getString("version.name");
                // 检查参数，是否多个当前版本，是否版本数据类型和编制表一致
                ReportSchemeEditHelper.checkAssignVersionAndDataType(modelId, schemeId, versionId, dataTypeId, versionName, dataTypeName, templateMap, currentVarValues, yearValidMsg, errorMsg);
            }

        }

        // Year messages are shown first and end the run, so errorMsg is reported only when there
        // are no year messages.
        if (kd.epm.eb.common.utils.CollectionUtils.isNotEmpty(yearValidMsg)) {
            getView().showErrorNotification(yearValidMsg.toString());
            return;
        }

        if (kd.epm.eb.common.utils.CollectionUtils.isNotEmpty(errorMsg)) {
            getView().showMessage(ResManager.loadKDString("下达数据不在编制表的范围内，请检查编制模板。", "ReportSchemeAssignPlugin_11", "epm-eb-formplugin"), String.join("\n", errorMsg), null);
            return;
        }

        // 根据下达记录重建报表流程
        this.reportProcessAggService.createReportProcessBySchemeAssign(this.getModelId(), schemeAssignIdSet);

        updateAssignRecord(schemeAssignIdSet);

        //复制方案的模板排序到下达记录
        copySchemeTemplateSortToAssign(schemeAssignMap);
        MultiLangEnumBridge opName = new MultiLangEnumBridge(
                "重新下达", "ReportSchemeAssignPlugin_31", "epm-eb-formplugin");
        MultiLangEnumBridge opMsg = new MultiLangEnumBridge("重新下达成功。", "ReportSchemeListPlugin_16", "epm-eb-formplugin");
        getView().showSuccessNotification(opMsg.loadKDString());
        writeLog(null, "assign", opName, opMsg, null);

    }

    /**
     * Copies each scheme's template sort rows to all of its assign record ids. A null or empty map
     * does nothing.
     */
    public void copySchemeTemplateSortToAssign(Map<Long, Set<Long>> schemeAssignMap) {
        if (schemeAssignMap == null || schemeAssignMap.size() == 0) {
            return;
        }
        for (Map.Entry<Long, Set<Long>> entry : schemeAssignMap.entrySet()) {
            Long key = entry.getKey();
            Set<Long> value = entry.getValue();
            ReportSchemeTemplateSortService.getInstance().copyTemplateSort(key, value);
        }
    }


    /**
     * 更新下达记录的下达人、下达时间和适用范围
     */
    private void updateAssignRecord(Set<Long> assignIds) {
        DynamicObject[] load = BusinessDataServiceHelper.load(assignIds.toArray(),
                BusinessDataServiceHelper.newDynamicObject("eb_schemeassign").getDynamicObjectType());
        Map<Long, String> applyscope = new HashMap<>(16);
        if (load != null && load.length > 0) {
            Set<Long> scheme = Arrays.stream(load).map(x -> x.getLong("scheme.id")).collect(Collectors.toSet());
            if (CollectionUtils.isNotEmpty(scheme)) {
                DynamicObjectCollection query = QueryServiceHelper.query("eb_rptscheme", "id,applyscope", new QFilter[]{new QFilter("id", "in", scheme)});
                for (DynamicObject dynamicObject : query) {
                    applyscope.put(dynamicObject.getLong("id"), dynamicObject.getString("applyscope"));
                }
            }
            for (DynamicObject dynamicObject : load) {
                dynamicObject.set("assigner", getUserId());
                dynamicObject.set(ASSIGNTIME, TimeServiceHelper.now());
                if (!applyscope.isEmpty()) {
                    String s = applyscope.get(dynamicObject.getLong("scheme.id"));
                    if (StringUtils.isNotEmpty(s)) {
                        dynamicObject.set("applyscope", s);
                    }
                }
            }
            SaveServiceHelper.save(load);
        }
    }

    private Long getOrgViewId(Long bizRangeId) {
        // 获取默认组织视图
        return BusinessModelServiceHelper.getInstance()
                .getViewId(bizRangeId, SysDimensionEnum.Entity.getNumber(), getModelId());
    }

    /**
     * 取消下达
     */
    private void cancelAssgin() {
        EntryGrid entryGrid = this.getControl(ENTRYENTITY_RIGHT);
        int[] rows = entryGrid.getSelectRows();
        if (rows == null || rows.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请至少选择一个下达记录。",
                    "ReportSchemeListPlugin_11",
                    "epm-eb-formplugin"));
            return;
        }
        //已生成单据的数量
        int i = 0;
        //报表已提交的数量
        int j = 0;
        List<Long> records = new ArrayList<>(rows.length);
        boolean isExist = false;
        List<Integer> toDeleteRows = new ArrayList<>(16);
        for (int row : rows) {
            DynamicObject record = (DynamicObject) this.getModel().getValue(RECORD_RIGHT, row);
            DynamicObject scheme = (DynamicObject) this.getModel().getValue(RPT_SCHEME_RIGHT, row);
            DynamicObject bizRange = (DynamicObject) this.getModel().getValue(BIZRANGE_RIGHT, row);
            DynamicObject year = (DynamicObject) this.getModel().getValue(YEAE, row);
            DynamicObject version = (DynamicObject) this.getModel().getValue(VERSION, row);
            DynamicObject datatype = (DynamicObject) this.getModel().getValue(DATATYPE, row);
            if (record != null && bizRange != null && scheme != null) {
                List<Triple<Long, String, String>> list = new ArrayList<>();
                //收集方案的模板、组织、范围
                createTripleList(scheme.getLong("id"), list);
                // isExistApReport is checked before checkRptProcess, so a row that meets both
                // counts only toward i.
                if (ReportSchemeService.getInstance().isExistApReport(getModelId(), scheme.getLong("id"),year.getLong("id"),version.getLong("id"),datatype.getLong("id"))) {
                    // 记录数量，不跳出循环，其余记录继续处理
                    i++;
                    isExist = true;
                } else if (checkRptProcess(row)) {
                    j++;
                    isExist = true;
                } else {
                    toDeleteRows.add(row);
                    records.add(record.getLong("id"));
                }
            }
        }
        TXHandle tx = null;
        try {
            //开启独立事务
            tx = TX.requiresNew("cancelAssign");
            MultiLangEnumBridge opName = new MultiLangEnumBridge(
                    "取消下达", "ReportSchemeAssignPlugin_30", "epm-eb-formplugin");
            try {
                //删除对应的报表流程
                List<BaseRptProcessRequest> deleteRptProcessRequest =createDeleteRptProcessRequest(toDeleteRows.toArray(new Integer[0]));
                deleteRptProcessRequest.forEach(r->r.setCancelType(BaseRptProcessRequest.CancelType.SCHEME));
                this.reportProcessAggService.deleteReportProcess(deleteRptProcessRequest,getModelId());
                // 删除下达记录
                ReportSchemeAssignService.getInstance().deleteAssignRecord(records);
                //删除排序表数据
                ReportSchemeTemplateSortService.getInstance().deleteTemplateSortByRelation(new HashSet<>(records));
                if (j > 0) {
                    getView().showTipNotification(ResManager.loadKDString("报表模板已提交，方案下达记录将无法取消下达。",
                            "ReportSchemeAssignPlugin_17",
                            "epm-eb-formplugin"));
                }
                if (i > 0) {
                    getView().showTipNotification(ResManager.loadKDString("模板已生成单据，方案下达记录将无法取消下达。",
                            "ReportSchemeAssignPlugin_18",
                            "epm-eb-formplugin"));
                }
                // The success message and log are shown only when no row was blocked. Otherwise
                // only the blocking tips appear, even though the other rows were removed.
                if (!isExist) {
                    MultiLangEnumBridge opMsg = new MultiLangEnumBridge(
                            "下达已取消。", "ReportSchemeAssignPlugin_19", "epm-eb-formplugin");
                    getView().showSuccessNotification(opMsg.loadKDString());
                    writeLog(null, "assign", opName, opMsg, null);
                }
            } catch (Exception exception) {
                log.error("cancelAssign:error", exception);
                tx.markRollback();
                MultiLangEnumBridge opMsg = new MultiLangEnumBridge(
                        "取消下达发生异常。", "ReportSchemeAssignPlugin_20", "epm-eb-formplugin");
                getView().showErrorNotification(opMsg.loadKDString());
                writeLog(null, "assign", opName, opMsg, null, false);
            }
        } finally {
            if (tx != null) {
                tx.close();
            }
        }

    }


    /**
     * 判断是否已提交报表，如果没有就可以删除。
     * @param row
     * @return
     */
    private boolean checkRptProcess(int row){
        Integer[] rows = new Integer[]{row};
        List<BaseRptProcessRequest> deleteRptProcessRequest =createDeleteRptProcessRequest(rows);
        return this.reportProcessAggService.checkRequestHasApproveBill(deleteRptProcessRequest,this.getModelId());
    }

    /**
     * 创建删除当前下达对应的模板报表删除请求对象
     * @param rows
     * @return
     */
    private List<BaseRptProcessRequest> createDeleteRptProcessRequest(Integer[] rows){
        List<BaseRptProcessRequest> result = new ArrayList<>(16);
        Long modelID = this.getModelId();
        DynamicObjectCollection assignRecordList = (DynamicObjectCollection)this.getModel().getEntryEntity(ENTRYENTITY_RIGHT);
        Set<Long> schemeIdSet = new HashSet<>(16);
        Map<Long, List<Map<String, Long>>> schemeAssignMap  = new HashMap<>(16);
        for (int row : rows) {
            DynamicObject dynamicObject = (DynamicObject)assignRecordList.get(row);
            DynamicObject scheme = (DynamicObject) dynamicObject.getDynamicObject(RPT_SCHEME_RIGHT);
            DynamicObject orgViewObj = scheme.getDynamicObject(ORGVIEW_LEFT);
            long orgViewId = orgViewObj.getLong("id");
            long yearId = dynamicObject.getLong("year.id");
            long versionId = dynamicObject.getLong("version.id");
            long dataTypeId = dynamicObject.getLong("datatype.id");
            long schemeId = scheme.getLong("id");
            schemeIdSet.add(schemeId);
            // 每个方案下的年度、版本、数据类型、组织视图组合
            List<Map<String, Long>> pvdIdMapList = schemeAssignMap.computeIfAbsent(schemeId, t -> new ArrayList<>(16));

            Map<String, Long> pvdIdMap = new HashMap<>(16);
            pvdIdMap.put("year", yearId);
            pvdIdMap.put("version", versionId);
            pvdIdMap.put("datatype", dataTypeId);
            pvdIdMap.put("orgviewid", orgViewId);

            pvdIdMapList.add(pvdIdMap);
        }

        QFilter filter  = new QFilter("scheme",QCP.in, schemeIdSet);
        // All allocation rows of the involved schemes are loaded at once and grouped by scheme id.
        // Rows without a template or an org are skipped.
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("eb_templateorg", filter.toArray());

        Map<Long, List<TemplateEntityDto>> templateEntityDtoMap = new HashMap<>(16);

        for (Map.Entry<Object, DynamicObject> entry : dynamicObjectMap.entrySet()) {
            DynamicObject value = entry.getValue();
            DynamicObject scheme = value.getDynamicObject("scheme");
            long schemeId = scheme.getLong("id");
            DynamicObject template = value.getDynamicObject("template");
            DynamicObject org = value.getDynamicObject("org");
            if (template == null || org == null) {
                continue;
            }
            int orgrange = value.getInt("orgrange");
            long templateId = template.getLong("id");
            long orgId = org.getLong("id");

            List<TemplateEntityDto> templateEntityDtoList = templateEntityDtoMap.computeIfAbsent(schemeId, t -> new ArrayList<>(16));
            TemplateEntityDto templateEntityDto = new TemplateEntityDto(templateId, orgId, orgrange);
            // 从默认下达表，加删除实体
            templateEntityDto.setDeleteEntity(value.getDynamicObjectCollection("deleteentity").stream()
                    .map(x -> x.getLong("entity.id")).collect(Collectors.toSet()));

            templateEntityDtoList.add(templateEntityDto);
        }


        for (Map.Entry<Long, List<Map<String, Long>>> entry : schemeAssignMap.entrySet()) {
            Long schemeId = entry.getKey();
            List<Map<String, Long>> pvdIdMapList = entry.getValue();

            if (CollectionUtils.isEmpty(pvdIdMapList)) {
                continue;
            }
            for (Map<String, Long> pvdIdMap : pvdIdMapList) {
                Long year = pvdIdMap.get("year");
                Long version = pvdIdMap.get("version");
                Long datatype = pvdIdMap.get("datatype");
                Long orgviewid = pvdIdMap.get("orgviewid");
                List<TemplateEntityDto> templateEntityDtoList = templateEntityDtoMap.get(schemeId);
                // A scheme with no usable allocation rows gets no request, so nothing is deleted
                // or checked for it.
                if (CollectionUtils.isEmpty(templateEntityDtoList)) {
                    continue;
                }

                BaseRptProcessRequest baseRptProcessRequest = new BaseRptProcessRequest(modelID,orgviewid,year,datatype,version,templateEntityDtoList);
                baseRptProcessRequest.setSchemeId(schemeId);
                result.add(baseRptProcessRequest);
            }
        }
       return result;
    }

    /**
     * 收集方案分配记录的模板、组织编码和组织范围
     *
     * @param schemeId 方案id
     * @param list     结果列表（模板id、组织编码、组织范围）
     */
    private void createTripleList(Long schemeId, List<Triple<Long, String, String>> list) {
        DynamicObjectCollection records =
                ReportSchemeService.getInstance().queryRecordBySchemeId2(schemeId);
        if (records == null) {
            return;
        }
        for (DynamicObject record : records) {
            //模板类型为空时按普通模板处理
            String templatetype = record.getString("templatetype");
            Long templateId = 0L;
            if (StringUtils.isEmpty(templatetype)) {
                templatetype = "0";
            }
            if ("0".equals(templatetype)) {
                templateId = record.getLong("template");
            } else if ("1".equals(templatetype)) {
                templateId = record.getLong("applytemplate");
            }
            String orgnumber = record.getString("org.number");
            String range = record.getString("orgrange");
            list.add(MutableTriple.of(templateId, orgnumber, range));
        }
    }

    /**
     * Reacts only to the "defaultassign" checkbox. When it is turned on with exactly one right row
     * selected, the box is cleared in every other row of the grid. When it is turned on with any
     * other selection count, the method returns before updateDefaultAssign, so nothing is saved.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if(StringUtils.equals("defaultassign",name)){
            ChangeData[] changeSet = e.getChangeSet();
            ChangeData changeData = changeSet[0];
            Object newValue = changeData.getNewValue();
            if((Boolean) newValue){
                EntryGrid entryGrid = this.getControl(ENTRYENTITY_RIGHT);
                int[] selectRows = entryGrid.getSelectRows();
                if(selectRows.length!=1){
                    return;
                }
                DynamicObjectCollection entryentity1 = this.getModel().getEntryEntity(ENTRYENTITY_RIGHT);
                for (int i=0;i<entryentity1.size();i++) {
                    if(i!=selectRows[0]){
                        this.getModel().setValue("defaultassign",0,i);
                    }
                }
            }
            updateDefaultAssign((Boolean)newValue);
        }

    }

    /**
     * Writes the default flag of the assign record in the model's current row straight to
     * t_eb_schemeassign, storing "1" or "0" as strings. Turning it on first clears every "1"
     * within the current model and then sets this record. Running the two statements in the other
     * order would clear the record just set. A null record writes nothing.
     */
    private void  updateDefaultAssign(Boolean isOpen){
        DynamicObject assignRecord = (DynamicObject)this.getModel().getValue(RECORD_RIGHT);
        if(assignRecord==null) {
            return;
        }
        long assignRecordId = assignRecord.getLong("id");

        if(isOpen){
            //将当前方案生效记录的默认生效，以及该体系其它记录全部修改为非默认生效。
            DB.execute(DBRoute.of("epm"),"update t_eb_schemeassign set fdefaultassign = ? where fdefaultassign = ? and fmodelid = ? ",new Object[]{"0","1",this.getModelId()});
            DB.execute(DBRoute.of("epm"),"update t_eb_schemeassign set fdefaultassign = ? where fid = ? ",new Object[]{"1",assignRecordId});
        }else{
            //默认生效修改为非默认生效
            DB.execute(DBRoute.of("epm"),"update t_eb_schemeassign set fdefaultassign = ? where fid = ? ",new Object[]{"0",assignRecordId});
        }
    }

    /**
     * 体系修改的时候
     *
     * @param modelId 体系ID
     */
    public void modelChanged(Long modelId) {
        UserSelectUtil.saveUserSelectWhenModelChange(getView(),modelId);
        this.refreshLeftEntry();
        this.refreshRightEntry();
    }

    /**
     * Rebuilds the left grid inside beginInit and endInit. It keeps the ids selected before the
     * rebuild and selects their new row indexes afterwards. For example, a scheme at row 2 that
     * moves to row 0 stays selected. Without cached filters it loads every scheme of the model.
     * Otherwise it loads the filters that getCurrentQFiltersLeftEntry derives from the search.
     */
    private void refreshLeftEntry() {
        // The selection is read before deleteEntryData clears the rows, since it cannot be read
        // afterwards.
        Set<Long> curSelectSchemeIds = getCurSelectSchemeIds();
        Set<Integer> selectSchemeRows = new HashSet<>(16);
        //获取过滤条件
        List<QFilter> currentQFiltersLeftEntry = getCurrentQFiltersLeftEntry();
        IDataModel dataModel = this.getModel();
        dataModel.getDataEntity(true);
        dataModel.beginInit();
        //先删除所有的行
        dataModel.deleteEntryData(ENTRYENTITY_LEFT);
        final String selects = "id,number,bizrange,status,applyscope,orgview";
        DynamicObjectCollection dynamicObjects = null;
        if (currentQFiltersLeftEntry != null && currentQFiltersLeftEntry.size() > 0) {
            log.info("refreshLeftEntry ==> currentQFiltersLeftEntry=" + currentQFiltersLeftEntry);
            dynamicObjects = ReportSchemeService.getInstance().querySchemeByQFilters(selects, currentQFiltersLeftEntry);
        } else {
            //如果没有过滤条件查询出该体系下的所有方案
            log.info("refreshLeftEntry ==> modelId=" + getModelId());
            dynamicObjects = ReportSchemeService.getInstance().querySchemeByModelId(selects, getModelId());
        }
        if (dynamicObjects != null && dynamicObjects.size() > 0) {
            dataModel.batchCreateNewEntryRow(ENTRYENTITY_LEFT, dynamicObjects.size());
            for (int i = 0; i < dynamicObjects.size(); i++) {
                Long schemeId = dynamicObjects.get(i).getLong("id");
                dataModel.setValue(RPT_SCHEME_LEFT, schemeId, i);
                dataModel.setValue(BIZRANGE_LEFT, dynamicObjects.get(i).getLong("bizrange"), i);
                dataModel.setValue(ORGVIEW_LEFT, dynamicObjects.get(i).getLong("orgview"), i);
                dataModel.setValue(APPLYSCOPE_LEFT, dynamicObjects.get(i).getString("applyscope"), i);
                String status = dynamicObjects.get(i).getString(STATUS);
                dataModel.setValue(STATUS, status, i);
                if(curSelectSchemeIds.contains(schemeId)) {
                    selectSchemeRows.add(i);
                }
            }
        }
        dataModel.endInit();
        this.getView().updateView(ENTRYENTITY_LEFT);
        // When none of the kept ids is still present, defaultSelectSchemeRow falls back to row 0.
        defaultSelectSchemeRow(selectSchemeRows);
    }

    /**
     * Rebuilds the right grid from the assign records of the selected left schemes, newest assign
     * time first. Cached search filters are narrowed with a scheme-id "in" condition. Without
     * filters it queries by model and scheme ids. With no scheme selected, the id set is empty.
     */
    private void refreshRightEntry() {
        List<QFilter> currentQFiltersRightEntry = getCurrentQFiltersRightEntry();
        IDataModel dataModel = this.getModel();
        Long modelId = this.getModelId();
        // getModelId() returns null when no model is selected, so a null or zero id returns here.
        if (modelId == null || modelId == 0) {
            return;
        }
        dataModel.getDataEntity(true);
        dataModel.beginInit();
        //先删除所有的行
        dataModel.deleteEntryData(ENTRYENTITY_RIGHT);
        Set<Long> schemeIds = getCurSelectSchemeIds();
        DynamicObject[] dynamicObjects = null;
        if (currentQFiltersRightEntry != null && currentQFiltersRightEntry.size() > 0) {
            // The filter list comes freshly deserialized from the page cache, so adding the scheme
            // condition here does not change the cached filters.
            currentQFiltersRightEntry.add(new QFilter("scheme.id", "in", schemeIds));
            log.info("refreshRightEntry ==> currentQFiltersRightEntry=" + currentQFiltersRightEntry);
            //方案下达记录对象集合
            dynamicObjects =
                    ReportSchemeAssignService.getInstance().queryRecordByQFilters(currentQFiltersRightEntry);
        } else {
            log.info("refreshRightEntry ==> modelId=" + getModelId());
            //按体系和所选方案查询下达记录
            dynamicObjects = ReportSchemeAssignService.getInstance().queryRecordByModel(modelId, schemeIds);
        }
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            // Sorting compares y with x, so later assign times come first.
            List<DynamicObject> collect = Arrays.stream(dynamicObjects)
                    .sorted((x, y) -> y.getDate(ASSIGN_TIME).compareTo(x.getDate(ASSIGN_TIME))).collect(Collectors.toList());
            dataModel.batchCreateNewEntryRow(ENTRYENTITY_RIGHT, collect.size());
            for (int i = 0; i < collect.size(); i++) {
                dataModel.setValue(RPT_SCHEME_RIGHT, collect.get(i).get("scheme"), i);
                dataModel.setValue("name", collect.get(i).getString("name"), i);
                dataModel.setValue("description", collect.get(i).get("description"), i);
                dataModel.setValue(BIZRANGE_RIGHT, collect.get(i).getLong("bizrange"+".id"), i);
                dataModel.setValue(APPLYSCOPE_RIGHT, collect.get(i).get("applyscope"), i);
                dataModel.setValue(YEAE, collect.get(i).getLong("year"+".id"), i);
                dataModel.setValue(DATATYPE, collect.get(i).getLong("datatype"+".id"), i);
                dataModel.setValue(VERSION, collect.get(i).getLong("version"+".id"), i);
                dataModel.setValue(ASSIGN_TIME, collect.get(i).get(ASSIGN_TIME), i);
                dataModel.setValue(RECORD_RIGHT, collect.get(i).get("id"), i);
                dataModel.setValue("defaultassign", collect.get(i).get("defaultassign"), i);
                DynamicObjectCollection dynamicObjectCollection = collect.get(i).getDynamicObjectCollection("entryentity3");
                // 拼接变量：变量名称:变量值，以分号分隔
                if (CollectionUtils.isNotEmpty(dynamicObjectCollection)) {
                    // Joins "variable name:value" pairs with ";" and drops the last separator. For
                    // example, A=1 and B=2 give "A:1;B:2".
                    StringBuilder sb = new StringBuilder();
                    for (DynamicObject dynamicObject : dynamicObjectCollection) {
                        sb.append(dynamicObject.getString("variablenumber.name")).append(":").append(dynamicObject.getString("variable")).append(";");
                    }
                    if (sb.length() > 0) {
                        sb.setLength(sb.length() - 1);
                        dataModel.setValue(SCHEME_ASSIGN_VARIABLE, sb.toString(), i);
                    }
                }

            }
        }
        dataModel.endInit();
        this.getView().updateView(ENTRYENTITY_RIGHT);
    }

    /**
     * Restricts the MODEL F7 list to the control's own filters plus the model filter from
     * ModelUtil for this view.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if (MODEL.equals(key)) {
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            List<QFilter> qFilterList = ((BasedataEdit) this.getControl(MODEL)).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>();
            }
            qFilterList.addAll(ModelUtil.getModelFilter(this.getView()));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }
    }

    /**
     * 获取当前体系id
     * @return 体系id
     */
    @Override
    public Long getModelId() {
        DynamicObject modelObj = (DynamicObject)this.getModel().getValue(MODEL);
        if (modelObj != null) {
            return modelObj.getLong("id");
        }
        return null;
    }


    /**
     * 检查所选方案中是否存在相同的申请模板
     * @param schemeIds 下达方案id
     * @return 是否包含相同模板
     */
   private Boolean isExistSameTemplate(List<Long> schemeIds){
        DynamicObjectCollection dynamicObjects =
                ReportSchemeService.getInstance().queryTemplateBySchemeIds(schemeIds);

       Map<Long, Set<String>> map = new HashMap<>(16);

       for (DynamicObject dynamicObject : dynamicObjects) {
           Set<String> set = null;
           String templateType = dynamicObject.getString("templatetype");

           if (StringUtils.isEmpty(templateType)) {
                templateType = "0";
            }
           String templateName = null;
           Long templateId = 0L;
           if ("0".equals(templateType)) {
               //普通模板不参与校验
            continue;
           } else if ("1".equals(templateType)) {
             templateId = dynamicObject.getLong("applytemplate");
             templateName = dynamicObject.getString("applytemplate.name");
           }
           if (map.get(templateId) == null) {
               set =  new HashSet<>(16);
           } else {
               set = map.get(templateId);
           }

           set.add(dynamicObject.getString("scheme.name"));
           map.put(templateId, set);
           if (set.size() > 1) {
               getView().showTipNotification(ResManager.loadResFormat("模板%1在方案%2中同时存在，不能同时下达。", "ReportSchemeListPlugin_14",
                       "epm-eb-formplugin",templateName,set.toString()));
               return true;
           }
       }

       return false;
   }

    /**
     * 打开维度映射关系列表
     */
    private void openDimensionRelPage() {
        // 设置打开表单参数
        final FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("epm_multidimrelationlist");  // 表单编码
        formShowParameter.setPageId(org.apache.commons.lang3.StringUtils.join(new String[]{formShowParameter.getFormId(),"_",this.getView().getPageId()}));
        formShowParameter.setCustomParam("modelId", getModelId());
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 注册回调事件
        formShowParameter.setCloseCallBack(new CloseCallBack());
        formShowParameter.setCaption(ResManager.loadKDString("维度映射关系列表","ReportSchemeListPlugin_15",
                "epm-eb-formplugin"));
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            formShowParameter.setParentPageId(parentView.getPageId());
        }
        // 显示表单
       IFormView childFormView = this.getView().getView(formShowParameter.getPageId());
       if (childFormView!=null){
           childFormView.activate();
           this.getView().sendFormAction(childFormView);
       }else{
           this.getView().showForm(formShowParameter);
       }

    }

    @Override
    public void afterSetBgDefaultField() {
        super.afterSetBgDefaultField();
        this.getView().setVisible(false,"bizrange1","orgview","bizrange2","applyscope1","applyscope2");
    }

    /**
     * Opens the approval type list for the current model, reusing an open tab through the same
     * page-id scheme as the dimension relation list. The "newEbForm" parameter is added when
     * either this view or the model is of the new EB kind.
     */
    private void openApproveTypeListPage() {
        // 设置打开表单参数
        final FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_approvaltypelist_new");  // 表单编码
        formShowParameter.setPageId(
                org.apache.commons.lang3.StringUtils.join(new String[]{formShowParameter.getFormId(),
                "_",this.getView().getPageId()}));

        Long modelId = this.getModelId();
        formShowParameter.setCustomParam("model", modelId);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        // 显示表单
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            formShowParameter.setParentPageId(parentView.getPageId());
        }
        if (NewEbAppUtil.isNewEbForm(this.getView()) || NewEbAppUtil.isNewEbModel(modelId)) {
            // 新表单增加参数
            formShowParameter.setCustomParam("newEbForm", "true");
        }

        IFormView childFormView = this.getView().getView(formShowParameter.getPageId());
        if (childFormView!=null){
            childFormView.activate();
            this.getView().sendFormAction(childFormView);
        }else{
            this.getView().showForm(formShowParameter);
        }

    }


    /**
     * Prepares the filter columns and keeps the MODEL field in step with them. The model, business
     * model and status columns must exist, because get(0) is read from each filtered list. A model
     * id from control filters replaces the current model and clears the business model default. A
     * model name is resolved through getModelIdFromName. With no control filters, the id recorded
     * by validateQFilters is used.
     */
    @Override
    public void filterContainerInit(FilterContainerInitEvent event) {
        List<FilterColumn> commonFilterColumns = event.getCommonFilterColumns();
        List<FilterColumn> modelfilterCol = commonFilterColumns.stream().filter(e -> e.getFieldName().equals(MODEL_NAME)).collect(Collectors.toList());
        List<FilterColumn> busfilterCol = commonFilterColumns.stream().filter(e -> e.getFieldName().equals(BUSMODEL_NAME)).collect(Collectors.toList());
        List<FilterColumn> statusfilterCol = commonFilterColumns.stream().filter(e -> e.getFieldName().equals(SCHEME_STATUS)).collect(Collectors.toList());
        CommonFilterColumn modelcfc = (CommonFilterColumn) modelfilterCol.get(0);
        CommonFilterColumn buscfc = (CommonFilterColumn) busfilterCol.get(0);
        CommonFilterColumn statuscfc = (CommonFilterColumn) statusfilterCol.get(0);

        // try open model id
        ControlFilters filters = modelcfc.getContext().getControlFilters();
        boolean modelChanged = false;
        if (filters != null) {
            if (filters.getFilter(MODEL_ID) != null && filters.getFilter(MODEL_ID).size() > 0) {
                String selectModelFilterId = filters.getFilter(MODEL_ID).get(0).toString();
                if (StringUtils.isNotEmpty(selectModelFilterId) && !IDUtils.equals(this.getModelId(), selectModelFilterId)) {
                    this.getModel().setValue(MODEL, IDUtils.toLong(selectModelFilterId));
                    modelChanged = true;
                }
            } else if (filters.getFilter(MODEL_NAME) != null && filters.getFilter(MODEL_NAME).size() > 0) {
                String selectModelFilterName =  filters.getFilter(MODEL_NAME).get(0).toString();
                if (StringUtils.isNotEmpty(selectModelFilterName)) {
                    this.getModel().setValue(MODEL, getModelIdFromName(selectModelFilterName, this.getModel_comboItems()));
                }
            }
        } else if (IDUtils.isNotNull(modelIdFromQFilters)) {
            this.getModel().setValue(MODEL, modelIdFromQFilters);
        }
        // Model combo items come from the page cache when present. Otherwise they are queried
        // through the view's model filter and then cached. An empty list throws, because the page
        // cannot work without a model.
        List<ComboItem> model_comboItems = null;
        if (this.getPageCache().get(MODEL_COMBOITEMS) != null) {
            model_comboItems = (List<ComboItem>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(MODEL_COMBOITEMS));
        } else {
            List<QFilter> modelQFilters = new ArrayList<>(16);
            modelQFilters.addAll(ModelUtil.getModelFilter(this.getView()));
            DynamicObjectCollection col = QueryServiceHelper.query("model", "epm_model", "id,name", modelQFilters.toArray(new QFilter[0]), null);
            List<ComboItem> comboItems = new ArrayList<>(16);
            col.forEach(e -> comboItems.add(new ComboItem(new LocaleString(e.getString("name")), e.getString("id"))));
            model_comboItems = comboItems;
            this.getPageCache().put(MODEL_COMBOITEMS, ObjectSerialUtil.toByteSerialized(model_comboItems));
        }
        if (model_comboItems == null || model_comboItems.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("当前无任何体系。","OffsetPaperPlugin_12", "epm-eb-formplugin"));
        }
        modelcfc.setComboItems(model_comboItems);
        DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue(MODEL);
        // A model that is already chosen becomes the model column's default. Otherwise the first
        // combo item becomes both the default and the MODEL value.
        if (dynamicObject != null) {
            //已选体系时保持原来的体系
            for (FilterColumn commonFilterColumn : commonFilterColumns) {
                String fieldName = commonFilterColumn.getFieldName();
                if (MODEL_NAME.equals(fieldName)) {
                    commonFilterColumn.setDefaultValue(dynamicObject.getString("id"));
                }
            }
        } else {
            Object defaultModelId = model_comboItems.get(0).getValue();
            modelcfc.setDefaultValue(model_comboItems.get(0).getValue());
            this.getModel().setValue(MODEL, IDUtils.toLong(defaultModelId));
        }

        // Business model choices are rebuilt for the current model only. Their default is cleared
        // when the model changed here, so an old business model is not kept.
        Long modelId = getModelId();
        buscfc.getComboItems().clear();
        if (IDUtils.isNotNull(modelId)) {
            DynamicObjectCollection busmodels = QueryServiceHelper.query("eb_businessmodel", "id, name, number",
                    new QFilter[]{new QFilter("model.id", QCP.equals, modelId)});

            List<ComboItem> busmodel_comboItems = new ArrayList<>(16);
            busmodels.forEach(dynamicObject1 -> busmodel_comboItems.add(
                    new ComboItem(new LocaleString(dynamicObject1.getString("name")), dynamicObject1.getString("id"))));
            buscfc.setComboItems(busmodel_comboItems);
            if (modelChanged) {
                buscfc.setDefValue(null);
            }
        }

        // Status choices use the values "1", "2" and "0" for enable, disable and close. The same
        // list is given to the scheme filter column for status.
        List<ComboItem> status_comboItems = new ArrayList<>(16);
        status_comboItems.add(new ComboItem(new LocaleString(RptSchemeStatusEnum.ENABLE.getName()), "1"));
        status_comboItems.add(new ComboItem(new LocaleString(RptSchemeStatusEnum.DISABLE.getName()), "2"));
        status_comboItems.add(new ComboItem(new LocaleString(RptSchemeStatusEnum.CLOSE.getName()), "0"));
        statuscfc.setComboItems(status_comboItems);

        List<FilterColumn> schemeFilterColumns = event.getSchemeFilterColumns();
        if(schemeFilterColumns !=null) {
            for (FilterColumn filterColumn : schemeFilterColumns) {
                if (SCHEME_STATUS.equals(filterColumn.getFieldName())) {
                    ((SchemeBaseDataFilterColumn) filterColumn).setComboItems(status_comboItems);
                }
            }
        }
        // The business model column is removed for new EB forms and BG models.
        if (isNewEbForm() || ModelUtil.isBGModel(this.getModelId())) {
            event.getCommonFilterColumns().removeAll(busfilterCol);
        }
    }

    /**
     * 过滤容器查询
     * @param searchClickEvent 查询点击事件
     */
    private void filterContainerSearchClick(SearchClickEvent searchClickEvent) {
        FilterParameter filterParameter = searchClickEvent.getFilterParameter();
        // 如果体系变化就刷新页面
        Map<String, List<Object>> currentCommonFilter = searchClickEvent.getCurrentCommonFilter();
        List<QFilter> fastQFilters = (List<QFilter>) searchClickEvent.getFastQFilters();
        if (CollectionUtils.isNotEmpty(fastQFilters)) {
            List<List<QFilter>> qFilterList = this.translateFastFilter(fastQFilters);
            if (CollectionUtils.isNotEmpty(qFilterList)) {
                this.getPageCache().put("fastFilters", SerializationUtils.serializeToBase64(qFilterList));
            } else {
                this.getPageCache().put("fastFilters", "");
            }
        } else {
            this.getPageCache().put("fastFilters", "");
        }
        if (currentCommonFilter != null && MODEL_ID.equals(currentCommonFilter.get("FieldName").get(0))) {
            Long modelId = IDUtils.toLong(currentCommonFilter.get("Value").get(0));
            this.getModel().setValue("model", modelId);
            if (IDUtils.isNotEmptyLong(modelId)) {
                // 保存体系选择到人员选择
                UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
            }
            // 将customfilter里面的业务模型条件删除
            for (String field : modelFilterList) {
                Object busModelValue = searchClickEvent.getFilterValue(field);
                if (busModelValue != null) {
                    //  消除不必要的filter
                    ((List<Map>) (List<?>) searchClickEvent.getFilterValues().get("customfilter")).removeIf(
                            t -> ((List<?>)t.get("FieldName")).get(0) != null && field.equals(((List<?>)t.get("FieldName")).get(0)));
                }
            }
        }
        List<QFilter> qFilters = filterParameter.getQFilters();
        if (validateQFilters(qFilters)) {
            // 得到所有的filter条件 存放到缓存中
            if (CollectionUtils.isNotEmpty(qFilters)) {
                this.getPageCache().put("qFilters", SerializationUtils.serializeToBase64(qFilters));
            } else {
                this.getPageCache().put("qFilters", "");
            }
            this.refreshLeftEntry();
            this.refreshRightEntry();
        }
    }

    /**
     * Combo items kept for the life of this plugin instance and loaded lazily by
     * getModel_comboItems.
     */
    private List<ComboItem> model_comboItems = null;

    /**
     * Returns the models the user may pick. It reads the cached items first, then the page cache,
     * and otherwise queries epm_model and writes the result back to the page cache.
     */
    public List<ComboItem> getModel_comboItems() {
        if (this.model_comboItems == null) {
            String str = this.getPageCache().get(MODEL_COMBOITEMS);
            if (StringUtils.isNotEmpty(str)) {
                this.model_comboItems = (List<ComboItem>) ObjectSerialUtil.deSerializedBytes(str);
            } else {
                List<QFilter> modelQFilters = new ArrayList<>(16);
                modelQFilters.addAll(ModelUtil.getModelFilter(this.getView()));
                DynamicObjectCollection col = QueryServiceHelper.query("model", "epm_model", "id,name", modelQFilters.toArray(new QFilter[0]), null);
                List<ComboItem> comboItems = new ArrayList<>(16);
                col.forEach(e -> comboItems.add(new ComboItem(new LocaleString(e.getString("name")), e.getString("id"))));
                this.model_comboItems = comboItems;
                this.getPageCache().put(MODEL_COMBOITEMS, ObjectSerialUtil.toByteSerialized(model_comboItems));
            }
        }
        return this.model_comboItems;
    }


    /**
     * Model id found in the last search's filters. validateQFilters sets it, and
     * filterContainerInit reads it when no control filters exist.
     */
    private Long modelIdFromQFilters = null;

    /**
     * Scans the search filters for the model. An "=" filter on model.id or model.name with a
     * String or Long value records the model id. So does an "in" filter whose list has exactly one
     * element. A bizrange.id filter with a Long value stays only if that business model belongs to
     * the model recorded so far, and is otherwise removed through the iterator. The method fails
     * with an error message when no model id is recorded.
     */
    private boolean validateQFilters(List<QFilter> qFilters) {
        if (qFilters != null) {
            Iterator<QFilter> it = qFilters.iterator();
            while (it.hasNext()) {
                QFilter qFilter = it.next();
                if (qFilter == null) {
                    continue;
                }
                if (MODEL_NAME.equals(qFilter.getProperty()) || MODEL_ID.equals(qFilter.getProperty())) {
                    if (QCP.equals.equalsIgnoreCase(qFilter.getCP())
                            && (qFilter.getValue() instanceof String || qFilter.getValue() instanceof Long)) {
                        if (MODEL_ID.equals(qFilter.getProperty())) {
                            this.modelIdFromQFilters = IDUtils.toLong(qFilter.getValue());
                            continue;
                        } else if (MODEL_NAME.equals(qFilter.getProperty())) {
                            this.modelIdFromQFilters = getModelIdFromName((String) qFilter.getValue(), this.getModel_comboItems());
                        }
                        continue;
                    }
                    if (QCP.in.equalsIgnoreCase(qFilter.getCP())) {
                        if (qFilter.getValue() instanceof List && ((List<?>) qFilter.getValue()).size() == 1) {
                            if (MODEL_ID.equals(qFilter.getProperty())) {
                                this.modelIdFromQFilters = IDUtils.toLong(((List<?>) qFilter.getValue()).get(0));
                                continue;
                            } else if (MODEL_NAME.equals(qFilter.getProperty())) {
                                this.modelIdFromQFilters = getModelIdFromName((String) ((List<?>) qFilter.getValue()).get(0), this.getModel_comboItems());
                            }
                        }
                        continue;
                    }
                } else {
                    // This check uses the model id recorded up to this point, so it depends on the
                    // model filter coming earlier in the list.
                    if (BUSMODEL_ID.equals(qFilter.getProperty())) {
                        if (qFilter.getValue() instanceof Long && IDUtils.isNotNull(this.modelIdFromQFilters)) {
                            Long busModelId = IDUtils.toLong(qFilter.getValue());
                            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(busModelId, "eb_businessmodel", "model.id");
                            if (dynamicObject != null && IDUtils.equals(this.modelIdFromQFilters,dynamicObject.getLong("model.id"))) {
                                continue;
                            }
                            // 业务模型不属于当前体系时删除该过滤条件，以体系过滤
                            it.remove();
                        }
                        continue;
                    }
                }
            }
        }
        if (IDUtils.isNull(this.modelIdFromQFilters)) {
            log.info("validateQFilters ==> qFilters="+qFilters);
            this.getView().showErrorNotification(ResManager.loadKDString("过滤条件中无有权体系或包含多个有权体系，请检查或修改条件后重新查询。", "ReportSchemeAssignPlugin_26", "epm-eb-formplugin"));
            return false;
        } else {
            return true;
        }
    }

    /**
     * Resolves a model name through a "like" query on epm_model. Exactly one match whose id is
     * among the permitted combo items returns that id. One match outside them, several matches or
     * no match each throw a KDBizException that names the model. An empty name or a null list
     * returns null.
     */
    private Long getModelIdFromName(String modelName,List<ComboItem> model_comboItems) {
        if (StringUtils.isEmpty(modelName) || model_comboItems == null) {
            return null;
        }
        Set<Long> hasPermModelIds = model_comboItems.stream().map(e->IDUtils.toLong(e.getValue())).collect(Collectors.toSet());
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(
                "epm_model", "id,number,name", new QFilter[] { new QFilter("name", QCP.like, modelName) });
        if (map != null && map.size() == 1) {
            Long modelId = map.entrySet().iterator().next().getValue().getLong("id");
            if (hasPermModelIds.contains(modelId)) {
                return modelId;
            } else {
                throw new KDBizException(ResManager.loadResFormat("无体系权限：%1", "ReportSchemeAssignPlugin_27", "epm-eb-formplugin", modelName));
            }
        } else if(map != null && map.size() > 1) {
            throw new KDBizException(ResManager.loadResFormat("过滤条件中匹配到多个体系：%1","ReportSchemeAssignPlugin_28",
                    "epm-eb-formplugin", modelName));
        }else {
            throw new KDBizException(ResManager.loadResFormat("体系不存在：%1","ReportSchemeAssignPlugin_29",
                    "epm-eb-formplugin", modelName));
        }
    }

    /**
     * Turns each fast filter value of the form "properties#value" into "like" filters. The
     * properties are split on commas and the value on the backspace character, and every property
     * and term pair gives one '%term%' filter. For example, "number,name#ab\bcd" gives four
     * filters. Each fast filter adds one inner list, which is empty when the value lacks exactly
     * one "#".
     */
    private List<List<QFilter>> translateFastFilter(List<QFilter> fastQFilters) {
        List<List<QFilter>> qFilters = new ArrayList<>(10);
        for (QFilter fastQFilter : fastQFilters) {
            List<QFilter> filters = new ArrayList<>(10);
            String s1 = (String) fastQFilter.getValue();
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(s1)) {
                String[] split = s1.split("#");
                if (split.length == 2) {
                    String property = split[0];
                    String value = split[1];
                    if (property.contains(",")) {
                        String[] propertySplit = property.split(",");
                        for (String s : propertySplit) {
                            if (value.contains("\b")) {
                                String[] strings = value.split("\b");
                                for (String string : strings) {
                                    QFilter qFilter = new QFilter(s, QCP.like, "%" + string + "%");
                                    filters.add(qFilter);
                                }
                            } else {
                                QFilter qFilter = new QFilter(s, QCP.like, "%" + value + "%");
                                filters.add(qFilter);
                            }
                        }
                    } else {
                        if (value.contains("\b")) {
                            String[] strings = value.split("\b");
                            for (String string : strings) {
                                QFilter qFilter = new QFilter(property, QCP.like, "%" + string + "%");
                                filters.add(qFilter);
                            }
                        } else {
                            QFilter qFilter = new QFilter(property, QCP.like, "%" + value + "%");
                            filters.add(qFilter);
                        }
                    }
                }
            }
            qFilters.add(filters);
        }
        return qFilters;
    }

    /**
     * Reads the fast filter lists cached by the last search, or returns null when none were
     * stored.
     */
    private List<List<QFilter>> getFastFilters() {
        String fastFiltersStr = this.getPageCache().get("fastFilters");
        if (StringUtils.isNotEmpty(fastFiltersStr)) {
            return (List<List<QFilter>>)SerializationUtils.deSerializeFromBase64(fastFiltersStr);
        } else {
            return null;
        }
    }

    /**
     * 根据高级过滤条件 组建左分录过滤条件
     *
     * @return List<QFilter>
     */
    private List<QFilter> getCurrentQFiltersLeftEntry() {
        List<QFilter> qFiltersLeftEntry = null;
        List<QFilter> currentQFiltersRightEntry = getCurrentQFiltersRightEntry();
        if (currentQFiltersRightEntry != null) {
            qFiltersLeftEntry = new LinkedList<>();
            QFilter qFilter = null;
            List<QFilter.QFilterNest> nests = null;
            for (int i = 0; i < currentQFiltersRightEntry.size(); i++) {
                qFilter = currentQFiltersRightEntry.get(i);
                String filterProperty = qFilter.getProperty();
                if (filterProperty == null) {
                    continue;
                }
                if (qFilter != null && filterProperty.startsWith("scheme.")) {
                    // The filters are freshly deserialized for each call, so renaming their
                    // properties in place leaves the cached search untouched.
                    qFilter.__setProperty(qFilter.getProperty().replaceAll("scheme.", ""));
                    //消除嵌套的过滤字段前面的 scheme.
                    nests = qFilter.getNests(false);
                    if (nests != null && nests.size() > 0) {
                        for (QFilter.QFilterNest nest : nests) {
                            QFilter nestQfilter = nest.getFilter();
                            if (nestQfilter != null && nestQfilter.getProperty() != null && nestQfilter.getProperty().startsWith("scheme.")) {
                                nestQfilter.__setProperty(nestQfilter.getProperty().replaceAll("scheme.", ""));
                            }
                        }
                    }
                    qFiltersLeftEntry.add(qFilter);
                } else if (filterProperty.startsWith("model.") ||
                        filterProperty.startsWith("bizrange.")) {
                    qFiltersLeftEntry.add(qFilter);
                }
            }
        }
        return qFiltersLeftEntry;
    }

    /**
     * Deserializes the cached advanced filters and adds one filter for each fast filter list,
     * built by OR-ing that list's filters into its first one. For example, four "like" filters
     * become first OR second OR third OR fourth. It returns null when neither kind is cached.
     */
    private List<QFilter> getCurrentQFiltersRightEntry() {
        List<QFilter> qFiltersRightEntry = null;
        String qFilterStr = this.getPageCache().get("qFilters");
        if (StringUtils.isNotEmpty(qFilterStr)) {
            qFiltersRightEntry = (List<QFilter>)SerializationUtils.deSerializeFromBase64(qFilterStr);
        }
        List<List<QFilter>> fastFilters = getFastFilters();
        if (fastFilters != null) {
            if (qFiltersRightEntry == null) {
                qFiltersRightEntry = new LinkedList<>();
            }
            for (List<QFilter> fastFilter : fastFilters) {
                QFilter valueQF = null;
                for (QFilter qFilter : fastFilter) {
                    if (valueQF == null) {
                        valueQF = qFilter;
                        continue;
                    }
                    valueQF.or(qFilter);
                }
                qFiltersRightEntry.add(valueQF);
            }
        }
        return qFiltersRightEntry;
    }

    /**
     * 高级过滤条件过滤
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = new ArrayList<>(10);
        if (MODEL_ID.equals(fieldName) || MODEL_NAME.equals(fieldName)) {
            filters.addAll(ModelUtil.getModelFilter(this.getView()));
        } else {
            filters.add(new QFilter("model", QCP.equals, getModelId()));
        }
        args.setQfilters(filters);
    }

    /**
     * Only a click on a left row reloads the right grid, so the records shown follow the selected
     * schemes.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        String entryKey = ((EntryGrid)evt.getSource()).getEntryKey();
        if (ENTRYENTITY_LEFT.equals(entryKey)) {
            // 刷新右分录
            this.refreshRightEntry();
        }
    }

    /**
     * Collects the ids of the schemes in the selected left rows. It returns an empty set when
     * nothing is selected or all selected rows lack a scheme.
     */
    private Set<Long> getCurSelectSchemeIds() {
        EntryGrid entryGrid = this.getControl(ENTRYENTITY_LEFT);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows != null && selectRows.length > 0) {
            Set<Long> schemeIds = new HashSet<>(selectRows.length);
            for (int selectRow : selectRows) {
                DynamicObject scheme = (DynamicObject)getModel().getValue(RPT_SCHEME_LEFT, selectRow);
                if (scheme != null) {
                    schemeIds.add(IDUtils.toLong(scheme.getLong("id")));
                }
            }
            return schemeIds;
        } else {
            return new HashSet<>(0);
        }
    }

}
