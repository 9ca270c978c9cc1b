/*
 * Builds and fills a form that shows the approval history and the approval-adjustment records of a
 * central approval bill. When the form's controls load, it queries the records for the bill and
 * its child bills, picks the templates involved and builds a column set for each one. It then
 * declares one grid per template (entryentity1, entryentity2, …), each with its own tab, plus one
 * shared reject-detail grid. The records, the grid-to-template map and the column sets are
 * serialized into the form show parameter's custom params. Later handlers rebuild them from there
 * to register dynamic fields, bind field editors and fill rows. When the form shows, the workflow
 * history goes into "entryentity" and the records go into the template grids. Clicking a history
 * row narrows those grids to one approval step, and a hyperlink either shows the reject details
 * for a record or opens a child bill.
 */
package kd.epm.eb.formplugin.centralapproval;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.business.centralapproval.ApproveBillUtil;
import kd.epm.eb.business.centralapproval.ApproveRecordUtil;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.business.rejectbill.RejectBillService;
import kd.epm.eb.business.rejectbill.entity.RejectBill;
import kd.epm.eb.business.rejectbill.entity.RejectLog;
import kd.epm.eb.business.rejectbill.entity.RejectLogDetail;
import kd.epm.eb.business.utils.WorkFlowUtil;
import kd.epm.eb.common.applybill.AdjustShowTypeEnum;
import kd.epm.eb.common.applybill.SchemeAssignDimGroup;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.applytemplatecolumn.DimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.DimensionDataColumn;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.applytemplatecolumn.MeasureColumn;
import kd.epm.eb.common.applytemplatecolumn.NumberColumn;
import kd.epm.eb.common.applytemplatecolumn.RelationDimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.RowDimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.TextColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.centralapproval.AdjustRecordColInfo;
import kd.epm.eb.common.centralapproval.AdjustRecordConstant;
import kd.epm.eb.common.centralapproval.AppAdjustRecord;
import kd.epm.eb.common.centralapproval.AppRecordColType;
import kd.epm.eb.common.centralapproval.ApproveBill;
import kd.epm.eb.common.centralapproval.ApproveBillConfig;
import kd.epm.eb.common.centralapproval.RecordSearchEntry;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

/**
 * 批复调整记录界面
 */
public class ApproveRecordListFormPlugin extends AbstractFormPlugin implements HyperLinkClickListener, RowClickEventListener {

    /**
     * Logger used when no known pattern can parse a time string in convertToDesiredDataFormat; the
     * string is then returned unchanged.
     */
    private static final Log log= LogFactory.getLog(ApproveRecordListFormPlugin.class);

    /**
     * Prefix of the per-template grid keys, which add a 1-based template position, e.g.
     * entryentity2; replacing it with PRE_TAB gives the matching tab key, tabpageap2. The workflow
     * history grid uses the bare key "entryentity".
     */
    private final static String PRE_ENTITY = "entryentity";
    /**
     * Tab key prefix; a tab and its grid share the same numeric suffix.
     */
    private final static String PRE_TAB = "tabpageap";
    private final static String REJECT_TAB_PREFIX = "rejecttab";
    /**
     * The single grid that lists reject details; every one of its dynamic column keys ends in
     * "_rej" so they never clash with the template grids' keys.
     */
    private final static String REJECT_ENTITY = "rejectentryentity";
    private final static String TAB_AP = "tabap";

    private static String recordSearchEntry_copy = null;
    private static String adjustRecordMap_copy = null;
    private static String showColumnMap_copy = null;

    /**
     * Search condition parsed on first use from the "recordSearchEntry" custom param; once set,
     * getRecordSearchEntry ignores the parameter it is given.
     */
    private RecordSearchEntry recordSearchEntry = null;

    /**
     * Grid key to template id, e.g. entryentity1 -> the first template found. Filled by
     * cacheTemplateMap while controls load, or rebuilt by getTemplateInfo from the "templateInfo"
     * custom param when this instance starts empty.
     */
    private final Map<String,Long> templateEntityMap = new HashMap<>(16);
    /**
     * Grid key to the adjustment records shown in that grid; rebuilt lazily by getAppAdjustRecords
     * from the "adjustRecordMap" custom param.
     */
    private final Map<String, List<AppAdjustRecord>> adjustRecordMap = new HashMap<>(16);
    /**
     * Grid key (including REJECT_ENTITY) to its column set; null until getShowColumnMap
     * deserializes the "showColumnMap" custom param.
     */
    private Map<String,ShowColumn> showColumnsMap = null;


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin for hyperlink clicks on each template grid, which is how the
        // btn_showreject link reaches hyperLinkClick.
        addHyperLinkedClickListeners();

        // Template grids are built at runtime, so on each request their field editors are attached
        // again from the cached column sets before the grids are used.
        Map<String, Long> templateInfo = getTemplateInfo();
        Map<String,ShowColumn> showColumnMap = getShowColumnMap(null);

        for(String entityKey : templateInfo.keySet()) {
            this.bindApproveData(showColumnMap,entityKey,false);
        }
        //驳回调整界面
        this.bindApproveData(showColumnMap,REJECT_ENTITY,true);
        // The history grid also gets hyperlink and row-click listeners: a click on splitcentral
        // opens a child bill, and a row click narrows the template grids to one approval step.
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
        if (entryGrid == null){
            return;
        }
        entryGrid.addHyperClickListener(this);
        entryGrid.addRowClickListener(this);
    }

    /**
     * Opens the central approval bill named in a history row. Rows whose splitcentral is empty or
     * "✔" are skipped; "✔" marks a parent row of a split, while child rows hold the child's org
     * name. A tab already open for the bill is brought forward instead of opening a second one.
     */
    private void openAppopenApproveBillPrepare(int rowIndex) {
        getView().getParentView();
        String splitcentral = (String) getModel().getValue("splitcentral",rowIndex);
        if (splitcentral == null || "✔".equals(splitcentral)) {
            return;
        }
        String billno = (String) getModel().getValue("billno",rowIndex);
        // Finds the bill id by its number; the check after it stops the open when that id is
        // missing.
        DynamicObject approveId = QueryServiceHelper.queryOne("eb_centralappbill","id,billno", new QFilter[]{new QFilter("billno", "=", billno)});
        Object pkId = approveId.get("id");
        if (pkId == null) {
            throw new KDBizException(ResManager.loadKDString("主键为空，请检查。", "ApproveBillListNew_2", "epm-eb-formplugin"));
        }
        // A second existence check by id, so a bill deleted after the history was built gives a
        // clear message instead of an empty page.
        boolean exist = CentralAppBillService.getInstance().checkExist("eb_centralappbill","id", pkId);
        if (!exist) {
            throw new KDBizException(ResManager.loadKDString("该单据已不存在，请检查。", "ApproveBillListNew_3", "epm-eb-formplugin"));
        }
        // Same page id formula as openApproveBillPage, so a page opened earlier for this bill is
        // found here and reused.
        String pageId = this.getView().getPageId() + "_" + pkId;
        IFormView childFormView = this.getView().getView(pageId);
        if (childFormView != null) {
            childFormView.activate();
            this.getView().sendFormAction(childFormView);
            return;
        }
        openApproveBillPage(pkId);
    }

    /**
     * Shows the bill in a new main tab through the parent view, with the grandparent's page as the
     * new page's parent. This view is then closed. If either ancestor view is missing, nothing
     * opens and this view stays.
     */
    private void openApproveBillPage(Object pkId) {
            Map<String, Object> openParameter = new HashMap<>(16);
            openParameter.put("formId", "eb_centralappbill");
            openParameter.put("pkId", pkId.toString());
            FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(openParameter);
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setShowTitle(true);
            String pageId = this.getView().getPageId() + "_" + pkId;
            formShowParameter.setPageId(pageId);
            IFormView parentView = this.getView().getParentView();
            if (parentView != null) {
                IFormView parentView1 = parentView.getParentView();
                if (parentView1 != null) {
                    formShowParameter.setParentPageId(parentView1.getPageId());
                    parentView.showForm(formShowParameter);
                    // Sends the parent's queued actions to the client before this view closes;
                    // without it the new tab would not appear.
                    this.getView().sendFormAction(parentView);
                    this.getView().close();
                }
            }
        }

    /**
     * Every key in the template map must name an existing grid control, since getControl's result
     * is used without a null check.
     */
    private void addHyperLinkedClickListeners() {
        Map<String, Long> templateInfo = getTemplateInfo();
        EntryGrid entryGrid = null;
        for(String entityKey : templateInfo.keySet()) {
            entryGrid = this.getControl(entityKey);
            entryGrid.addHyperClickListener(this);
        }
    }

    /**
     * Narrows every template grid to the adjustment records that fall in the window of the
     * selected history rows. It builds a map from "billno_approvedate" to node number, and
     * updataEntryEntityData2 keeps only records that match an entry. Tabs are then shown, empty
     * grids are cleared and columns that are empty in every row are hidden.
     */
    @Override
    public void entryRowClick(RowClickEvent e) {
        RowClickEventListener.super.entryRowClick(e);
        TreeEntryGrid treentity = (TreeEntryGrid) getView().getControl("entryentity");
        int[] selectRows = treentity.getSelectRows();
        DynamicObjectCollection entryentity = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // Candidate records are those whose approve bill number contains the first row's bill
        // number, so child bills whose number includes it are caught as well.
        DynamicObjectCollection queryAll = QueryServiceHelper.query("eb_centralappadjrecord", "approvedate,approvebillno,nodenumber", new QFilter[]{new QFilter("approvebillno", "like", "%" + ((DynamicObject) entryentity.get(0)).getString("billno") + "%")});
        HashMap<String, Object> chackrecords = new HashMap<>();

        // With nothing selected, the window runs from the first row's approval time to now.
        if (selectRows.length == 0) {
            String stardate = ((DynamicObject) entryentity.get(0)).getString("approvedate");

            // Date.toString yields the "EEE MMM dd HH:mm:ss zzz yyyy" form that
            // convertToDesiredFormat expects; the row's approvedate string is passed through the
            // same parser.
            String enddate = new Date().toString();
            HashMap<String, String > chackrecord = null;
            try {
                chackrecord = this.chackrecordanddDate(convertToDesiredFormat(stardate), convertToDesiredFormat(enddate), queryAll);
            } catch (ParseException ex) {
                throw new RuntimeException(ex);
            }
            chackrecords.putAll(chackrecord);
        } else {
            for (int selectRow : selectRows) {
                // Only rows marked as having adjustments add records to the window map.
                if ("✔".equals(((DynamicObject) entryentity.get(selectRow)).getString("approvaladjustmen"))) {
                    // Top-level rows after the first use the gap before them. If the row is
                    // finished, the window runs from the previous row's time to its own. If it is
                    // waiting, the window runs from the previous row's time to now. If both rows
                    // are waiting, nothing is added.
                    if (((DynamicObject) entryentity.get(selectRow)).getLong("pid") == 0 && selectRow != 0) {
                        String stardate = null;
                        String enddate = null;
                        if (!"wait".equals(((DynamicObject) entryentity.get(selectRow)).getString("processstatus"))) {
                            stardate = ((DynamicObject) entryentity.get(selectRow - 1)).getString("approvedate");
                            enddate = ((DynamicObject) entryentity.get(selectRow)).getString("approvedate");
                            HashMap<String, String > chackrecord = null;
                            try {
                                chackrecord = this.chackrecordanddDate(convertToDesiredFormat(stardate), convertToDesiredFormat(enddate), queryAll);
                            } catch (ParseException ex) {
                                throw new RuntimeException(ex);
                            }
                            chackrecords.putAll(chackrecord);
                        } else if (!"wait".equals(((DynamicObject) entryentity.get(selectRow - 1)).getString("processstatus"))) {
                            stardate = ((DynamicObject) entryentity.get(selectRow - 1)).getString("approvedate");
                            enddate = new Date().toString();
                            HashMap<String, String > chackrecord = null;
                            try {
                                chackrecord = this.chackrecordanddDate(convertToDesiredFormat(stardate), convertToDesiredFormat(enddate), queryAll);
                            } catch (ParseException ex) {
                                throw new RuntimeException(ex);
                            }
                            chackrecords.putAll(chackrecord);
                        }
                    } else {
                        String billno = ((DynamicObject) entryentity.get(selectRow)).getString("billno");
                        HashMap<String, String> hashMap = new HashMap<>();
                        for (DynamicObject dynamicObject : queryAll) {
                            String approvebillno = dynamicObject.getString("approvebillno");
                            if (billno.equals(approvebillno)) {
                                String nodenumber = dynamicObject.getString("nodenumber");
                                String approvedate = dynamicObject.getString("approvedate");
                                // Same "billno_approvedate" key format that chackrecordanddDate
                                // builds and updataEntryEntityData2 splits on.
                                hashMap.put(approvebillno + "_" + approvedate, nodenumber);
                            }
                        }
                        chackrecords.putAll(hashMap);
                    }
                }
            }
        }
        // Without template grids there is nothing to filter.
        Map<String,Long> templateInfo = getTemplateInfo();
        if (templateInfo.size() == 0) {
            return;
        }
        Map<String,ShowColumn> showColumnMap = getShowColumnMap(null);


        for(String entityKey : templateInfo.keySet()) {
            // Makes each template tab visible again, since an earlier click may have left it
            // hidden.
            String entityTab = entityKey.replace(PRE_ENTITY,PRE_TAB);
            this.getView().setVisible(true,entityTab);
            this.updataEntryEntityData2(entityKey,showColumnMap,chackrecords);
            EntryGrid entity = (EntryGrid) this.getView().getControl(entityKey);
            // A grid left with no rows is cleared again so its model entry holds no stale rows.
            if (entity.getEntryData().getDataEntitys().length == 0){
                getModel().deleteEntryData(entityKey);
            }
        }
        //隐藏没有值的列
        this.hiddenColumns(showColumnMap,templateInfo);
    }

    /**
     * Hides each measure or other column in a grid that has no value in any of its rows; grids
     * with no rows are left as they are.
     */
    private void hiddenColumns(Map<String, ShowColumn> showColumnMap,Map<String,Long> templateInfo){
        for (String entityKey : templateInfo.keySet()) {
            HashMap<String, HashSet<Boolean>> map = new HashMap<>(16);
            EntryGrid entity = (EntryGrid) this.getView().getControl(entityKey);
            DynamicObject[] dataEntitys = entity.getEntryData().getDataEntitys();
            if (dataEntitys.length > 0) {
                ShowColumn showColumn = showColumnMap.get(entityKey);
                List<BaseColumn> baseColumns = showColumn.getMeasureCols();
                // The other columns are appended to the measure list returned by the column set,
                // so both groups are checked in one pass.
                baseColumns.addAll(showColumn.getOtherCols());
                for (BaseColumn baseColumn : baseColumns) {
                    // Collects one flag per row value; the column is hidden only when the set
                    // holds no false. Example: row values null, "" and 5 give {true, false}, so
                    // the column stays visible.
                    HashSet<Boolean> isNull = new HashSet<>(templateInfo.size());
                    String columnKey = baseColumn.getKey();
                    // Shows the column first so that a column hidden after an earlier click comes
                    // back once it has data.
                    this.getView().setVisible(true, columnKey);
                    for (DynamicObject dataEntity : dataEntitys) {
                        Object value = dataEntity.get(columnKey);
                        if ("".equals(value) || value == null) {
                            isNull.add(true);
                        } else {
                            isNull.add(false);
                        }
                    }
                    map.put(columnKey, isNull);
                }

                for (Map.Entry<String, HashSet<Boolean>> setEntry : map.entrySet()) {
                    if(!setEntry.getValue().contains(false)){
                        //如果该set集合不存在false的值 则不可视
                        this.getView().setVisible(false,setEntry.getKey());
                    }
                }
            }
        }
    }

    /**
     * True when the target time is strictly after the start and not after the end, i.e. inside
     * (start, end]. All three strings must be "yyyy-MM-dd HH:mm:ss", or parsing throws. Any
     * fraction after "." on the target is cut off. Example: with start 10:00:00 and end 11:00:00
     * on one day, a target of 10:00:00.5 becomes 10:00:00 and is rejected, while 11:00:00 is
     * accepted.
     */
    public boolean isTimeInRange(String startTimeStr, String endTimeStr, String targetTimeStr) {
        // 定义日期时间的格式化器
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        // 将字符串转换为LocalDateTime对象
        LocalDateTime startTime = LocalDateTime.parse(startTimeStr, formatter);
        LocalDateTime endTime = LocalDateTime.parse(endTimeStr, formatter);
        String[] targetTimeparts = targetTimeStr.split("\\.");

        LocalDateTime targetTime = LocalDateTime.parse(targetTimeparts[0], formatter);

        // 判断目标时间是否晚于开始时间且不晚于结束时间
        return targetTime.isAfter(startTime) && !targetTime.isAfter(endTime);
    }

    /**
     * Refills one template grid with only the records that match an entry of the window map. A
     * match needs the record's approve bill to equal the text before the first "_", its approve
     * time's toString to equal the text after it, and its node number to equal the value. A record
     * matched by several entries gets one row per match.
     */
    private void updataEntryEntityData2(String entityKey,Map<String,ShowColumn> showColumnMap,HashMap<String,Object> map){
        // The grid is cleared first, so each row click replaces the earlier result instead of
        // adding to it.
        getModel().deleteEntryData(entityKey);
        List<AppAdjustRecord> records = this.getRecords(entityKey);
        if (records == null || records.size() == 0) {
            return;
        }
        // The grid's number, e.g. 3 for entryentity3; the fixed columns of that grid carry it as a
        // key suffix.
        int entityIndex = Integer.parseInt(entityKey.replace(PRE_ENTITY,""));
        ShowColumn showColumn = showColumnMap.get(entityKey);
        for (AppAdjustRecord record : records) {
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                String billnodate = entry.getKey();
                Object value = entry.getValue();
                String [] split = billnodate.split("_");
                if (split[0].equals(record.getApproveBill()) && split[1].equals(record.getApproveTime().toString())&&value.equals(record.getNodeNumber())){
                int rowIndex = getModel().createNewEntryRow(entityKey);
                Map<String, Long> dimMemberMap = record.getDimMemberMap();
                this.fillDimData(dimMemberMap,showColumn.getRowDims(),rowIndex,record.getModel());
                List<AdjustRecordColInfo> colDataInfos = record.getColDataInfos();
                this.fillMeasureAndOtherData(colDataInfos,rowIndex);
                this.fillFixColData(record,rowIndex,entityIndex);
                this.cacheAdjustRecordBillNumIndexMap(record.getApproveBill(),rowIndex);
                // Remembers which record a filtered row came from, because row positions no longer
                // equal record positions; getAdjRowBillNum reads this to find the reject bill of a
                // clicked row.
                this.getPageCache().put("adjRowRecordIndex" + entityKey + "_" + rowIndex, String.valueOf(records.indexOf(record)));
                }
            }
        }
        // Pushes the rebuilt rows to the client for this grid only.
        this.getView().updateView(PRE_ENTITY+entityIndex);
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        FormShowParameter formShowParameter = (FormShowParameter)e.getSource();
        // This call also sets the recordSearchEntry field, which preInitTemplateInfo reads, so it
        // must come first.
        RecordSearchEntry recordSearchEntry = this.getRecordSearchEntry(formShowParameter);
        AdjustShowTypeEnum showType = recordSearchEntry.getType();
        // Without a show type no dynamic grids are declared, and the form shows only its static
        // controls.
        if (showType == null) {
            return;
        }
        // Records are fetched for the bill and its direct child bills together.
        List<String> billnos = QuerySubBillNo(recordSearchEntry.getBillNo());
        List<AppAdjustRecord> appAdjustRecords = ApproveRecordUtil.getInstance().getAppAdjustRecordNew(recordSearchEntry, billnos);
        // Groups records by template id so each template grid gets its own list.
        Map<Long, List<AppAdjustRecord>> groupRecords = getGroupRecords(appAdjustRecords);
        List<Long> templates = new ArrayList<Long>(16);
        Map<Long,String> templateInfo = new HashMap<>(16);
        this.preInitTemplateInfo(templates,templateInfo);
        Map<Long,ShowColumn> showColumnsMap = this.getShowColumnMapByTemplate(templates, groupRecords,recordSearchEntry,formShowParameter);
        // Adjust has no break, so it falls into ApproveAdjust: the Adjust mode builds the reject
        // grid and the template grids, while ApproveAdjust builds only the template grids.
        switch (showType){
            case Adjust:
                this.initRejectEntryEntities(showColumnsMap,templates,e);
            case ApproveAdjust:
                this.initAdjustEntryEntities(showColumnsMap,templates,templateInfo,groupRecords,e);
            default:
                break;
        }
    }

    /**
     * Returns the given bill number first, followed by the numbers of its direct child bills when
     * the bill is flagged as having sub items. Grandchildren are not included, and an unknown bill
     * number yields just the given number.
     */
    private List<String> QuerySubBillNo(String billno) {
        //获取子单据
        List<String> billnos = new ArrayList<>(16);
        billnos.add(billno);
        DynamicObject ebCentralAppBillId = QueryServiceHelper.queryOne("eb_centralappbill","parentid,id,billno,ishassubitems,splitnode,centralorg", new QFilter[]{new QFilter("billno", "=", billno)});
        if (ebCentralAppBillId != null && ebCentralAppBillId.getBoolean("ishassubitems")){
            DynamicObjectCollection ebCentralAppBills = QueryServiceHelper.query("eb_centralappbill", "parentid,id,billno,ishassubitems,splitnode,centralorg", new QFilter[]{new QFilter("parentid", "=", ebCentralAppBillId.get("id"))});
            if (ebCentralAppBills != null && ebCentralAppBills.size() > 0){
                for (DynamicObject ebCentralAppBill : ebCentralAppBills) {
                    billnos.add(ebCentralAppBill.getString("billno"));
                }
            }
        }
        return billnos;
    }

    /**
     * Adds or replaces one grid's column set and writes the whole map back as Base64 into the
     * "showColumnMap" custom param. When a map is already loaded in the field, the same map is
     * updated in memory too; otherwise later reads deserialize the new param.
     */
    private void updateShowColumnCache(FormShowParameter formShowParameter,String entityKey,ShowColumn showColumn){
        Map<String,ShowColumn> showColumnMap = this.getShowColumnMap(formShowParameter);
        if (showColumnMap == null) {
            showColumnMap = new HashMap<>(16);
        }
        showColumnMap.put(entityKey,showColumn);
        formShowParameter.setCustomParam("showColumnMap", SerializationUtils.serializeToBase64(showColumnMap));
    }

    /**
     * Lazily deserializes the column sets from the "showColumnMap" custom param. A null parameter
     * means the current view's form show parameter. The result is null while the param is empty,
     * and callers check for that.
     */
    private Map<String,ShowColumn> getShowColumnMap(FormShowParameter formShowParameter){
        if (showColumnsMap == null) {
            if (formShowParameter == null){
                formShowParameter = this.getView().getFormShowParameter();
            }
            String showColumnJson = (String) formShowParameter.getCustomParam("showColumnMap");
            if (showColumnMap_copy == null) {
                showColumnMap_copy = showColumnJson;
            }
            if (StringUtils.isNotEmpty(showColumnJson)){
                showColumnsMap = (Map<String, ShowColumn>) SerializationUtils.deSerializeFromBase64(showColumnJson);
            }
        }
        return showColumnsMap;
    }

    /**
     * Fills the ordered, duplicate-free list of template ids and their names. A template's
     * position in the list later becomes its grid number, so the order decides which tab each
     * template gets. Template 0 means "all templates": they are taken from the adjustment records
     * when any exist, otherwise from the bill's own setup.
     */
    private void preInitTemplateInfo(List<Long> templates,Map<Long,String> templateInfo){
        Long model = recordSearchEntry.getModel();
        //获取子单据
        List<String> billnos = QuerySubBillNo(recordSearchEntry.getBillNo());

        Long template = recordSearchEntry.getTemplate();
        if (template == 0L){
            // 查询批复调整单的模版列表
            QFilter qFilter = new QFilter("model", "=", model);
            // Searches adjustment records of the bill and its direct child bills within the model.
            qFilter.and(new QFilter("approvebillno", "in", billnos));
            DynamicObjectCollection records = QueryServiceHelper.query("eb_centralappadjrecord","template.id, template.name",new QFilter[]{qFilter});
            if (records.size() == 0){
                //当批复调整记录不存在时，获取当前批复的模版ID
                DynamicObjectCollection centralTemplateObj = QueryServiceHelper.query("eb_centralappbill", "id,parentid,ishassubitems,centralapprptentity.template.id,centralapprptentity.template.name"
                        , new QFilter[]{new QFilter("billno", "=", recordSearchEntry.getBillNo()).and(new QFilter("model", "=", model))});
                // An unknown bill leaves both outputs empty, so no template grids are created.
                if (centralTemplateObj.size() == 0){return;}
                // parentid 0 marks a top-level bill: its own report entries give templates, and
                // when it has sub items, the templates configured on its child bills are added.
                if (centralTemplateObj.get(0).getLong("parentid") == 0L){
                    centralTemplateObj.forEach(e->{
                        Long templateId = e.getLong("centralapprptentity.template.id");
                        if (!templates.contains(templateId)){
                            templates.add(templateId);
                        }
                        templateInfo.put(templateId,e.getString("centralapprptentity.template.name"));
                    });
                    if (centralTemplateObj.get(0).getBoolean("ishassubitems")){
                        List<ApproveBill> approveBills = ApproveBillUtil.getInstance().getApproveBills(new QFilter("parentid", "=", centralTemplateObj.get(0).get("id")));
                        HashSet<Long> tmplateIds = new HashSet<>(16);
                        for (ApproveBill approveBill : approveBills) {
                            for (ApproveBillConfig approveBillConfig : approveBill.getApproveconfig()) {
                                tmplateIds.add(approveBillConfig.getTemplateId());
                            }
                        }
                        DynamicObjectCollection query = QueryServiceHelper.query("eb_applytemplate", "id,name",
                                new QFilter[]{new QFilter("id", "in", tmplateIds)});
                        query.forEach( e->{
                            Long templateId = e.getLong("id");
                            if (!templates.contains(templateId)){
                                templates.add(templateId);
                            }
                            templateInfo.put(templateId,e.getString("name"));
                        });
                    }}else {
                    // A child bill gives the templates configured on the bill itself.
                    List<ApproveBill> approveBills = ApproveBillUtil.getInstance().getApproveBills(new QFilter("id", "=", centralTemplateObj.get(0).get("id")));
                    HashSet<Long> tmplateIds = new HashSet<>(16);
                    for (ApproveBill approveBill : approveBills) {
                        for (ApproveBillConfig approveBillConfig : approveBill.getApproveconfig()) {
                            tmplateIds.add(approveBillConfig.getTemplateId());
                        }
                    }
                    DynamicObjectCollection query = QueryServiceHelper.query("eb_applytemplate", "id,name",
                            new QFilter[]{new QFilter("id", "in", tmplateIds)});
                    query.forEach( e->{
                        Long templateId = e.getLong("id");
                        if (!templates.contains(templateId)){
                            templates.add(templateId);
                        }
                        templateInfo.put(templateId,e.getString("name"));
                    });
                }
            }
            else {
                // Records may repeat a template; the contains check keeps each id once, while the
                // name map simply overwrites.
                records.forEach(e->{
                    Long templateId = e.getLong("template.id");
                    if (!templates.contains(templateId)){
                        templates.add(templateId);
                    }
                    templateInfo.put(templateId,e.getString("template.name"));
                });
            }
        }else{
            // 指定了批复申报模版
            DynamicObject one = QueryServiceHelper.queryOne("eb_applytemplate", "name", new QFilter[]{new QFilter("id", "=", template)});
            // A specified template that no longer exists leaves the lists empty.
            if (one == null){
                return;
            }
            templates.add(template);
            templateInfo.put(template,one.getString("name"));
        }
    }

    /**
     * Declares the reject grid's columns once per template, always under the same REJECT_ENTITY
     * key. Each pass rebuilds and recaches that key's column set, so the cached reject columns end
     * up being the last template's.
     */
    private void initRejectEntryEntities(Map<Long,ShowColumn> showColumnsMap,List<Long> templates,LoadCustomControlMetasArgs args){
        FormShowParameter formShowParameter = (FormShowParameter)args.getSource();
        for(Long templateId : templates) {
            String entityKey = REJECT_ENTITY;
            ShowColumn showColumns = showColumnsMap.get(templateId);
            // isReject and isFirst are both true here, so createEntryAp derives the "_rej" column
            // set and stores it in the show-parameter cache.
            EntryAp entryAp = this.createEntryAp(formShowParameter,entityKey,showColumns,true,true);
            Map<String, Object> mapEntry = new HashMap<>(1);
            mapEntry.put("id",entityKey);
            mapEntry.put("columns",entryAp.createControl().get("columns"));
            args.getItems().add(mapEntry);

        }
    }

    /**
     * Declares one grid and one tab per template. The grid key uses the 1-based position in the
     * list, e.g. the second template gets entryentity2 and tabpageap2 titled with its name.
     * initEnable and getHideTabKeys only handle numbers 1 to 10.
     */
    private void initAdjustEntryEntities(Map<Long,ShowColumn> showColumnsMap,List<Long> templates,Map<Long,String> templateInfo,Map<Long, List<AppAdjustRecord>> groupRecords,LoadCustomControlMetasArgs args){
        Map<String,Long> templateEntityMap = new HashMap<>(16);
        Map<String, List<AppAdjustRecord>> records = new HashMap<>(16);
        FormShowParameter formShowParameter = (FormShowParameter)args.getSource();
        for(Long templateId : templates) {
            // indexOf gives the loop position because preInitTemplateInfo keeps the list free of
            // duplicates.
            int index = templates.indexOf(templateId) + 1;
            String entityKey = PRE_ENTITY + index;
            ShowColumn showColumns = showColumnsMap.get(templateId);
            EntryAp entryAp = this.createEntryAp(formShowParameter,entityKey,showColumns,false,true);
            Map<String, Object> mapEntry = new HashMap<>(1);
            mapEntry.put("id",entityKey);
            mapEntry.put("columns",entryAp.createControl().get("columns"));
            args.getItems().add(mapEntry);

            Map<String, Object> props = new HashMap<>(1);
            props.put("id", entityKey.replace(PRE_ENTITY,PRE_TAB));
            props.put("text", new LocaleString(templateInfo.get(templateId)));
            args.getItems().add(props);

            templateEntityMap.put(entityKey,templateId);
            // A template with no records maps to null here; later loaders treat a null or empty
            // list as "no rows".
            records.put(entityKey,groupRecords.get(templateId));
        }
        // Both maps are saved into the form show parameter so later requests can rebuild them.
        this.cacheRecordMap(formShowParameter,records);
        this.cacheTemplateMap(formShowParameter,templateEntityMap);
    }

    /**
     * Stores the records both serialized in the "adjustRecordMap" param and in this instance's
     * map, so the current request needs no deserialization.
     */
    private void cacheRecordMap(FormShowParameter formShowParameter,Map<String,List<AppAdjustRecord>> records){
        String templateInfo = SerializationUtils.serializeToBase64(records);
        formShowParameter.setCustomParam("adjustRecordMap", templateInfo);
        adjustRecordMap.putAll(records);
    }

    private void cacheTemplateMap(FormShowParameter formShowParameter,Map<String,Long> templateEntityMap){
        String templateInfo = SerializationUtils.serializeToBase64(templateEntityMap);
        formShowParameter.setCustomParam("templateInfo", templateInfo);
        this.templateEntityMap.putAll(templateEntityMap);
    }



    /**
     * Reloads from the "templateInfo" custom param whenever the in-memory map is empty, so with no
     * templates the param is read on every call.
     */
    private Map<String,Long> getTemplateInfo(){
        if (templateEntityMap.size() == 0){
            String templateInfo = (String) this.getView().getFormShowParameter().getCustomParam("templateInfo");
            templateEntityMap.putAll((Map<String,Long>)SerializationUtils.deSerializeFromBase64(templateInfo));
        }
        return templateEntityMap;
    }

    /**
     * Builds one column set per template from its entry configuration, after template variables
     * are replaced with the scheme's values. Columns whose keys start with "h" are sorted:
     * dimension types always become row dimensions, and other columns are kept only when some
     * record of that template has data under their key. Templates missing from eb_applytemplate
     * get no entry.
     */
    private Map<Long,ShowColumn> getShowColumnMapByTemplate(List<Long> templateIds, Map<Long, List<AppAdjustRecord>> groupRecords, RecordSearchEntry recordSearchEntry, FormShowParameter formShowParameter){
        Map<Long,ShowColumn> showColumnsMap = new HashMap<>(16);
        DynamicObjectCollection templates = QueryServiceHelper.query("eb_applytemplate", "id, dataset,number, entrycfgjson_tag", new QFilter[]{new QFilter("id", "in", templateIds)});
        if (templates == null || templates.size() == 0){
            return showColumnsMap;
        }
        Map<String, Map<String, String>> varInfo = this.getVarInfoByScheme(recordSearchEntry);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(recordSearchEntry.getModel());

        Map<String,Set<String>> templateBhMapKeys = new HashMap<>(16);
        templates.forEach(e -> {
            Long datasetId = e.getLong("dataset");
            ColumnList columnList = ApplyTemplateUtils.getEntrycfgByApplyTemplate(e);
            // Variable placeholders in column titles or mappings are resolved against the report
            // scheme before the columns are classified.
            ApplyTemplateUtils.changeVarOnColumn(columnList,datasetId,modelCacheHelper,varInfo);
            Collection<BaseColumn> columns = columnList.getColumns();
            ShowColumn showColumns = new ShowColumn();
            Long templateId = e.getLong("id");
            showColumns.setTemplateId(templateId);
            List<AppAdjustRecord> appAdjustRecords = groupRecords.get(templateId);
            Set<String> keys =new HashSet<>(16);
            if (appAdjustRecords != null){
                appAdjustRecords.forEach(h->{
                    // Groups data keys by "template!rejectBillNo"; a record with no reject bill
                    // yields, for template 7, the key "7!null". setRejectInfo reads these groups
                    // to hide reject columns without data.
                    String mkey = h.getTemplate()+"!"+h.getRejectBillNo();
                    Set<String> keyss = templateBhMapKeys.computeIfAbsent(mkey,s ->{return new HashSet<>(16);});
                    h.getColDataInfos().forEach(k->{
                        keys.add(k.getKey());
                        keyss.add(k.getKey());
                    });
                });
            }
            columns.stream().filter(h->h.getKey().startsWith("h")).forEach(h->{
                String key = h.getKey();
                // Row dimensions are kept even when no record fills them, because every row needs
                // its dimension members.
                if (h instanceof DimensionColumn || h instanceof RelationDimensionColumn || h instanceof RowDimensionColumn){
                    showColumns.getRowDims().add(h);
                }else{
                    if (keys.contains(key)){
                        // Measures and numeric dimension-data columns become measure columns,
                        // which later get pre/after pairs. Any other data column is kept as a
                        // single column, with number fields turned into text.
                        if (h instanceof MeasureColumn || (h instanceof DimensionDataColumn && h.getFieldtype() == FieldTypeEnum.NumberField)){
                            showColumns.getMeasureCols().add(h);
                        }else{
                            this.typeChange(h);
                            showColumns.getOtherCols().add(h);
                        }
                    }
                }
            });
            showColumnsMap.put(templateId,showColumns);
        });
        // The key groups are saved as JSON under "templateMapkeys"; JSON turns the sets into
        // lists, which setRejectInfo expects.
        formShowParameter.getCustomParams().put("templateMapkeys", SerializationUtils.toJsonString(templateBhMapKeys));
        return showColumnsMap;
    }

    /**
     * 基于模型的方案获取变量
     * @return key 数据集编码 value={变量名称，变量代码}
     */
    private Map<String, Map<String, String>> getVarInfoByScheme(RecordSearchEntry recordSearchEntry){
        // A null argument means the search condition is read from the current view's parameter.
        if (recordSearchEntry == null){
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            recordSearchEntry = this.getRecordSearchEntry(formShowParameter);
        }
        SchemeAssignDimGroup schemeAssignDimGroup = new SchemeAssignDimGroup(recordSearchEntry.getModel(),recordSearchEntry.getReportSchemeId(),recordSearchEntry.getYearId(),recordSearchEntry.getVersionId(),recordSearchEntry.getDataTypeId());
        return ReportVarUtil.getVarInfo(schemeAssignDimGroup);
    }

    /**
     * Number fields in the "other" group are shown as text, because fillMeasureAndOtherData writes
     * their raw after-adjust value into them.
     */
    private void typeChange(BaseColumn column){
        FieldTypeEnum fieldType = column.getFieldtype();
        if (FieldTypeEnum.NumberField == fieldType){
            column.setFieldtype(FieldTypeEnum.TextField);
        }
    }

    /**
     * Builds the grid design for one grid. With isFirst true it derives the column set from the
     * template's columns and saves it to the show-parameter cache. With isFirst false it reuses a
     * set already derived, which every later request does. The non-reject first pass renames the
     * template's measure columns in place, so it may run only once per column set.
     */
    private EntryAp createEntryAp(FormShowParameter formShowParameter, String entityKey, ShowColumn showColumns, Boolean isReject,Boolean isFirst){
        EntryAp entryAp = new EntryAp();
        entryAp.setKey(entityKey);
        // A page size of 10000 keeps the records of a grid on one page.
        entryAp.setPageRow(10000);
        if (isReject){
            List<BaseColumn> rowDims = new ArrayList<>(16);
            List<BaseColumn> measureColumns = new ArrayList<>(16);
            List<BaseColumn> otherColumns = new ArrayList<>(16);
            List<BaseColumn> fixColumns = new ArrayList<>(16);
            int index = 0;
            if (isFirst) {
                 ShowColumn showColumn = new ShowColumn();
                showColumn.setTemplateId(showColumns.getTemplateId());
                // Row dimensions are copied with "_rej" keys instead of reused, so the reject
                // grid's fields stay separate from the template grids' fields.
                rowDims =this.copyCols(showColumns.getRowDims());
                showColumn.setRowDims(rowDims);
                // Each measure becomes two columns, an adjusted one "key_rej" followed by a
                // rejected one "key_pre_rej"; e.g. h_amt gives h_amt_rej and h_amt_pre_rej. Only
                // MeasureColumn and DimensionDataColumn measures are carried over.
                for (BaseColumn measureCol : showColumns.getMeasureCols()) {
                    if (measureCol instanceof MeasureColumn) {
                        MeasureColumn measureColumn = (MeasureColumn) measureCol;
                        MeasureColumn measureColumnPre = new MeasureColumn();
                        MeasureColumn measureColumnReject = new MeasureColumn();
                        String key = measureCol.getKey();
                        FieldTypeEnum fieldtype = measureCol.getFieldtype();
                        ColumnEnum type = measureCol.getType();
                        int sort = measureCol.getSort();
                        String category = measureCol.getCategory();
                        measureColumnPre.setKey(key + "_pre_rej");
                        measureColumnPre.setTitle(ResManager.loadResFormat("%1(驳回)", "ApproveRecordListFormPlugin_0", "epm-eb-formplugin", measureCol.getTitle()));
                        measureColumnPre.setDataMapDimensions(measureColumn.getDataMapDimensions());
                        measureColumnPre.setType(type);
                        measureColumnPre.setFieldtype(fieldtype);
                        measureColumnPre.setSort(sort);
                        measureColumnPre.setCategory(category);
                        measureColumnReject.setKey(key + "_rej");
                        measureColumnReject.setTitle(ResManager.loadResFormat("%1(调整)", "ApproveRecordListFormPlugin_1", "epm-eb-formplugin", measureCol.getTitle()));
                        measureColumnReject.setDataMapDimensions(measureColumn.getDataMapDimensions());
                        measureColumnReject.setType(type);
                        measureColumnReject.setFieldtype(fieldtype);
                        measureColumnReject.setSort(sort);
                        measureColumnReject.setCategory(category);
                        measureColumns.add(measureColumnReject);
                        measureColumns.add(measureColumnPre);
                    } else if (measureCol instanceof DimensionDataColumn) {
                        DimensionDataColumn measureColumn = (DimensionDataColumn) measureCol;
                        DimensionDataColumn measureColumnPre = new DimensionDataColumn();
                        DimensionDataColumn measureColumnReject = new DimensionDataColumn();
                        String key = measureCol.getKey();
                        FieldTypeEnum fieldtype = measureCol.getFieldtype();
                        ColumnEnum type = measureCol.getType();
                        int sort = measureCol.getSort();
                        String category = measureCol.getCategory();
                        measureColumnPre.setKey(key + "_pre_rej");
                        measureColumnPre.setTitle(ResManager.loadResFormat("%1(驳回)", "ApproveRecordListFormPlugin_0", "epm-eb-formplugin", measureCol.getTitle()));
                        measureColumnPre.setDataMapDimensions(measureColumn.getDataMapDimensions());
                        measureColumnPre.setType(type);
                        measureColumnPre.setFieldtype(fieldtype);
                        measureColumnPre.setSort(sort);
                        measureColumnPre.setCategory(category);
                        measureColumnReject.setKey(key + "_rej");
                        measureColumnReject.setTitle(ResManager.loadResFormat("%1(调整)", "ApproveRecordListFormPlugin_1", "epm-eb-formplugin", measureCol.getTitle()));
                        measureColumnReject.setDataMapDimensions(measureColumn.getDataMapDimensions());
                        measureColumnReject.setType(type);
                        measureColumnReject.setFieldtype(fieldtype);
                        measureColumnReject.setSort(sort);
                        measureColumnReject.setCategory(category);
                        measureColumns.add(measureColumnReject);
                        measureColumns.add(measureColumnPre);
                    }
                }
                showColumn.setMeasureCols(measureColumns);
                List<BaseColumn> otherCols = showColumns.getOtherCols();
                // Other columns keep their title and type but get a "_rej" key; they show values
                // from the new row data in setRejectInfo.
                for (BaseColumn otherCol : otherCols) {
                    BaseColumn baseColumn = new BaseColumn();
                    baseColumn.setKey(otherCol.getKey() + "_rej");
                    baseColumn.setTitle(otherCol.getTitle());
                    baseColumn.setType(otherCol.getType());
                    baseColumn.setFieldtype(otherCol.getFieldtype());
                    baseColumn.setSort(otherCol.getSort());
                    baseColumn.setCategory(otherCol.getCategory());
                    otherColumns.add(baseColumn);
                }
                showColumn.setOtherCols(otherColumns);
                // Index 0 keeps the reject grid's fixed column keys without a numeric suffix,
                // since there is only one reject grid.
                fixColumns = this.getFixFieldCols(AdjustRecordConstant.REJECT_FIX_FIELD_KEYS, AdjustRecordConstant.REJECT_FIX_FIELD_NAMES, index);
                showColumn.setFixCols(fixColumns);
                this.updateShowColumnCache(formShowParameter, entityKey, showColumn);
            }
            else {
                rowDims = showColumns.getRowDims();
                measureColumns = showColumns.getMeasureCols();
                otherColumns = showColumns.getOtherCols();
                fixColumns = showColumns.getFixCols();
            }
            // Field order in the reject grid: dimensions, measure pairs, other columns, then the
            // fixed reject columns.
            ApplyTemplateUtils.addFieldAps(entryAp,null,rowDims,true,null);
            ApplyTemplateUtils.addFieldAps(entryAp,null,measureColumns,true,null);
            ApplyTemplateUtils.addFieldAps(entryAp,null,otherColumns,true,null);
            ApplyTemplateUtils.addFieldAps(entryAp,null,fixColumns,true,null);
        }else{
            List<BaseColumn> preCols = null;
            List<BaseColumn> nodeNameCols =null;
            List<BaseColumn> rowDims = showColumns.getRowDims();
            List<BaseColumn> measureCols = showColumns.getMeasureCols();
            List<BaseColumn> planFixCols =null;
            List<BaseColumn> adjustFixCols =null;

            // The grid key must be PRE_ENTITY followed by a number; that number suffixes every
            // fixed column key of the grid.
            int index = Integer.parseInt(entityKey.replace(PRE_ENTITY,""));
            if (isFirst){

                preCols = this.getFixFieldCols(AdjustRecordConstant.PRE_FILED_KEYS,AdjustRecordConstant.PRE_FILED_NAMES,index);
                showColumns.setPreCols(preCols);

                nodeNameCols = this.getFixFieldCols(AdjustRecordConstant.APPROVE_NODE_NAME_KEYS,AdjustRecordConstant.APPROVE_NODE_NAMEs,index);
                showColumns.setNodeNameCols(nodeNameCols);

                planFixCols = this.getFixFieldCols(AdjustRecordConstant.APPROVE_PLAN_FILED_KEYS,AdjustRecordConstant.APPROVE_PLAN_FILED_NAMES,index);
                showColumns.setPlanFixCols(planFixCols);

                // Replaces the measures with pre/after pairs; see addAfterCols.
                measureCols = this.addAfterCols(measureCols);
                showColumns.setMeasureCols(measureCols);

                adjustFixCols = this.getFixFieldCols(AdjustRecordConstant.ADJUST_FIX_FIELD_KEYS,AdjustRecordConstant.ADJUST_FIX_FIELD_NAMES,index);
                showColumns.setFixCols(adjustFixCols);
                this.updateShowColumnCache(formShowParameter,entityKey,showColumns);
            }
            else {
                planFixCols = showColumns.getPlanFixCols();
                adjustFixCols = showColumns.getFixCols();
                preCols = showColumns.getPreCols();
                nodeNameCols = showColumns.getNodeNameCols();
            }

            // Field order in a template grid: pre columns, dimensions, node name, plan columns,
            // measure pairs, other columns, adjustment columns.
            ApplyTemplateUtils.addFieldAps(entryAp,null,preCols,true,null);
            ApplyTemplateUtils.addFieldAps(entryAp,null,rowDims,true,null);
            ApplyTemplateUtils.addFieldAps(entryAp,null,nodeNameCols,true,null);
            ApplyTemplateUtils.addFieldAps(entryAp,null,planFixCols,true,null);
            ApplyTemplateUtils.addFieldAps(entryAp,null,measureCols,true,null);
            List<BaseColumn> otherCols = showColumns.getOtherCols();
            ApplyTemplateUtils.addFieldAps(entryAp,null,otherCols,true,null);
            ApplyTemplateUtils.addFieldAps(entryAp,null,adjustFixCols,true,null);
        }
        // Turns on the row number column.
        entryAp.setShowSeq(true);
        return entryAp;
    }

    /**
     * 复制开启方案批复维度列到驳回分录
     */
    private List<BaseColumn> copyCols(List<BaseColumn> rowDims){
        // Each copy is a DimensionColumn whatever the source type, is not required, and keeps the
        // source's field type and base entity.
        List<BaseColumn> cols = new ArrayList<>(16);
        for (BaseColumn rowDim : rowDims) {
            BaseColumn column = new DimensionColumn();
            column.setKey(rowDim.getKey()+ "_rej");
            column.setTitle(rowDim.getTitle());
            column.setIsmustinput(false);
            column.setFieldtype(rowDim.getFieldtype());
            column.setBaseEntityId(rowDim.getBaseEntityId());
            cols.add(column);
        }
        return cols;
    }

    /**
     * Builds the fixed columns from two parallel lists of keys and titles, so both lists must be
     * the same length. The type comes from which constant list holds the key: base data, date
     * time, text or number. Keys get the grid number as a suffix unless the index is 0; e.g. key K
     * in grid 2 becomes K2.
     */
    private List<BaseColumn> getFixFieldCols(List<String> fieldKeys,List<String> fieldNames,int index){
        List<BaseColumn> columns = new ArrayList<>(16);
        for(int i = 0; i < fieldKeys.size(); i++) {
            String fieldKey = fieldKeys.get(i);
            String fieldName = fieldNames.get(i);
            BaseColumn column = null;
            String fieldKey_real = fieldKey + index;
            if (index == 0){
                fieldKey_real = fieldKey;
            }
            if (AdjustRecordConstant.BASE_FIELD_KEYS.contains(fieldKey)){
                column = new BaseColumn(fieldName,fieldKey_real,FieldTypeEnum.BaseDataField,null);
                column.setIsmustinput(false);
                // The base entity id is taken from the position of the key in BASE_FIELD_KEYS, so
                // BASE_ENTITY_ID must follow the same order.
                column.setBaseEntityId(AdjustRecordConstant.BASE_ENTITY_ID.get(AdjustRecordConstant.BASE_FIELD_KEYS.indexOf(fieldKey)));
            }else if (AdjustRecordConstant.DATE_FIELD_KEYS.contains(fieldKey)){
                column = new BaseColumn(fieldName,fieldKey_real,FieldTypeEnum.DateTime,null);
            }else if (AdjustRecordConstant.TEXT_FIELD_KEYS.contains(fieldKey)){
                column = new TextColumn();
                column.setTitle(fieldName);
                column.setKey(fieldKey_real);
                // The btn_showreject column is a hyperlink; clicking it reaches hyperLinkClick and
                // opens the reject details.
                if ("btn_showreject".equals(fieldKey)){
                    ((TextColumn) column).setHyperLink(true);
                }
            }
            else if (AdjustRecordConstant.NUMBER_FIELD_KEYS.contains(fieldKey)){
                column = new NumberColumn();
                column.setTitle(fieldName);
                column.setKey(fieldKey_real);
            }
            // A key found in none of the type lists stops the build with an error naming the
            // column.
            if (column == null){
                throw new KDBizException(ResManager.loadResFormat("预置列%1未能获取到列类型。", "ApproveRecordListFormPlugin_2", "epm-eb-formplugin", fieldName));
            }
            columns.add(column);
        }
        return columns;
    }




    /**
     * Turns each measure into two columns. The original column itself is renamed "key_pre" and
     * titled as before adjustment. A new "key_after" column of the same kind is titled as after
     * adjustment and keeps its enum items. Number fields become text in both, so rounded values
     * can be written as text. Example: h_amt gives h_amt_pre and h_amt_after. Other subclasses get
     * only the pre column.
     */
    private List<BaseColumn> addAfterCols(List<BaseColumn> measureCols){
        List<BaseColumn> measureCols_new = new ArrayList<>(16);
        for (BaseColumn measureCol : measureCols) {
            String key = measureCol.getKey();
            String title = measureCol.getTitle();
            //调整前
            FieldTypeEnum fieldType = FieldTypeEnum.NumberField == measureCol.getFieldtype() ? FieldTypeEnum.TextField : measureCol.getFieldtype();
            measureCol.setFieldtype(fieldType);
            measureCol.setKey(key + "_pre");
            measureCol.setTitle(ResManager.loadResFormat("%1(调整前)", "ApproveRecordListFormPlugin_3", "epm-eb-formplugin", title));
            measureCols_new.add(measureCol);
            // 调整后
            if (measureCol instanceof MeasureColumn) {
                MeasureColumn measureColumn = (MeasureColumn) measureCol;
                List<ComboItem> enumData = measureColumn.getEnumdata();
                MeasureColumn column = new MeasureColumn();
                column.setKey(key + "_after");
                column.setTitle(ResManager.loadResFormat("%1(调整后)", "ApproveRecordListFormPlugin_4", "epm-eb-formplugin", title));
                column.setIsmustinput(false);
                column.setFieldtype(fieldType);
                column.setEnumdata(enumData);
                measureCols_new.add(column);
            } else if (measureCol instanceof DimensionDataColumn) {
                DimensionDataColumn measureColumn = (DimensionDataColumn) measureCol;
                List<ComboItem> enumData = measureColumn.getEnumdata();
                DimensionDataColumn column = new DimensionDataColumn();
                column.setKey(key + "_after");
                column.setTitle(ResManager.loadResFormat("%1(调整后)", "ApproveRecordListFormPlugin_4", "epm-eb-formplugin", title));
                column.setIsmustinput(false);
                column.setFieldtype(fieldType);
                column.setEnumdata(enumData);
                measureCols_new.add(column);
            }
        }
        return measureCols_new;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.initVisible();
        this.initEnable();
        this.initData();
    }

    /**
     * Locks the ten possible template grids and the reject grid, so the records can only be read.
     */
    private void initEnable(){
        List<String> enables = new ArrayList<>(16);
        for(int i =1; i <= 10; i++) {
            enables.add(PRE_ENTITY+i);
        }
        enables.add(REJECT_ENTITY);
        this.getView().setEnable(false,enables.toArray(new String[0]));
    }

    /**
     * Hides the reject panel until a link is clicked, along with the tabs that have no template.
     * The btn_showreject1..10 columns are hidden unless the show type is Adjust.
     */
    private void initVisible() {
        List<String> hideKeys = new ArrayList<>(16);
        if (!this.isShowAdjust()) {
            // 显示调整记录，隐藏驳回调整
            hideKeys.addAll(getAllShowRejectKeys());
        }
        hideKeys.add("rejectpanel");
        hideKeys.addAll(getHideTabKeys());
        this.getView().setVisible(false,hideKeys.toArray(new String[0]));
    }

    /**
     * Shown after a reject link click has filled the reject grid; beforeDoOperation hides it
     * again.
     */
    private void updateRejectVisible(){
        this.getView().setVisible(true,"rejectpanel");
    }

    private Set<String> getAllShowRejectKeys(){
        Set<String> showRejectKeys = new HashSet<>(16);
        for (int i = 1; i <= 10; i++) {
            showRejectKeys.add("btn_showreject"+i);
        }
        return showRejectKeys;
    }

    /**
     * Key of the selected tab in "tabap", e.g. tabpageap2; callers turn it into a grid key or
     * number.
     */
    private String getCurTab(){
        Tab tab = this.getControl("tabap");
        return tab.getCurrentTab();
    }

    /**
     * Returns the tabs to hide: those numbered 1 to 10 with no template. When there are no
     * templates at all, only the panel flexpanelap2 is hidden and the tabs are left as they are.
     */
    private Set<String> getHideTabKeys(){
        Set<String> entityKeys = new HashSet<>(16);
        for (int i =1; i <= 10; i++) {
            entityKeys.add(PRE_ENTITY+i);
        }
        Set<String> tabKeys = new HashSet<>(16);
        Map<String, Long> templateInfo = getTemplateInfo();
        if (templateInfo.size() != 0){
            entityKeys.removeAll(templateInfo.keySet());
            tabKeys.addAll(entityKeys.stream().map(e -> e.replace(PRE_ENTITY, PRE_TAB)).collect(Collectors.toSet()));
        }else{
            tabKeys.add("flexpanelap2");
        }
        return tabKeys;
    }

    private void initData() {
        // Workflow history is filled before the adjustment records.
        initRecordData();
        this.initAdjustRecordData();
    }

    private void initRecordData(){
        // In Adjust mode the workflow history grid is not filled.
        if (this.isShowAdjust()) {
            return;
        }
        RecordSearchEntry recordSearchEntry = this.getRecordSearchEntry(this.getView().getFormShowParameter());
        ApprovalRecords(recordSearchEntry);
    }




    /**
     * Builds the workflow history in "entryentity", one top-level row per approval group. Each row
     * gets its latest time, approvers, their main orgs, opinions and, on the last group, the next
     * approvers. A row is marked "✔" in approvaladjustmen when an adjustment record's approvedate
     * falls in the window between the previous step and this one. For main bills, each
     * CallActivity group also gets child rows for the split child bills it created.
     */
    private void ApprovalRecords(RecordSearchEntry recordSearchEntry) {
        // These columns hold data that a history row does not fill.
        this.getView().setVisible(false, "approver","org","status","processstatus");
        String billNo = recordSearchEntry.getBillNo();
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_centralappbill", "billstatus,id,centralorg.name,parentid,ismainbill", new QFilter[]{new QFilter("billno", "=", billNo)});
        List<IApprovalRecordGroup> approvalRecords = WorkFlowUtil.getApprovalRecords("eb_centralappbill", dynamicObject.getString("id"),true);
        List<Map<String, Object>> nextApprovalUserIds = WorkflowServiceHelper.getNextUserTaskNodeByBusinessKey(dynamicObject.getString("id"));
        DynamicObjectCollection record = null;
        DynamicObjectCollection queryAll = null;
        // Main bills also load their child bills, which are used to build the split rows.
        if ( "true".equals(dynamicObject.getString("ismainbill"))) {
            this.getView().setVisible(true,"splitcentral");
            queryAll = QueryServiceHelper.query("eb_centralappbill","id,billstatus,centralorg.name,billno,createdate,splitnode", new QFilter[]{new QFilter("parentid", "=", dynamicObject.getLong("id"))});
            record = QueryServiceHelper.query("eb_centralappadjrecord", "approvedate,approvebillno,nodenumber", new QFilter[]{new QFilter("approvebillno", "like", "%" + billNo + "%")});
        }else {
            this.getView().setVisible(false,"splitcentral");
            record = QueryServiceHelper.query("eb_centralappadjrecord", "approvedate,approvebillno,nodenumber", new QFilter[]{new QFilter("approvebillno", "like", "%" + billNo + "%")});
        }
        if (approvalRecords != null && !approvalRecords.isEmpty()) {
            for(int i=0;i<approvalRecords.size();i++) {
                IApprovalRecordGroup recordGroup = approvalRecords.get(i);
                // A row is created for every group, even one that is null or has no children; such
                // rows stay blank.
                int index = this.getModel().createNewEntryRow("entryentity");
                if (recordGroup != null) {
                    List<IApprovalRecordItem> childrentime = recordGroup.getChildren();
                    if (!childrentime.isEmpty()) {
                        ArrayList<String> allTimes = new ArrayList<>();
                        for (IApprovalRecordItem child : childrentime) {
                            allTimes.add(child.getTime());
                        }
                        IApprovalRecordItem iApprovalRecordItem = recordGroup.getChildren().get(0);
                        this.getModel().setValue("order", StringUtils.isEmpty(recordGroup.getActivityName()) ? iApprovalRecordItem.getActivityName() : recordGroup.getActivityName(),index);
                        this.getModel().setValue("status", dynamicObject.getString("billstatus"),index);
                        this.getModel().setValue("processstatus", recordGroup.getGroupDecisionType(),index);
                        this.getModel().setValue("approvalstatus", childrentime.get(childrentime.size() - 1).getResult(),index);
                        // The row's time is the latest time among the group's items.
                        this.getModel().setValue("approvedate", findMaxTime(allTimes),index);
                        // Synthetic ids link the tree: a top-level row gets row position + 123 and
                        // pid 0, and its split child rows get pid equal to that same position +
                        // 123.
                        this.getModel().setValue("id", index + 123L,index);
                        this.getModel().setValue("billno", billNo,index);
                        this.getModel().setValue("orderno", iApprovalRecordItem.getActivityId(),index);
                        this.getModel().setValue("pid", 0L,index);
                        int m = approvalRecords.size() - 1;
                        // The next approvers are written only when m equals i, that is, on the
                        // row of the last group.
                        if (nextApprovalUserIds != null && nextApprovalUserIds.size() > 0 && m == i) {
                            Map<String, Object> map = nextApprovalUserIds.get(0);
                            if (map != null && map.size() > 0) {
                                this.getModel().setValue("nextapprovers", map.get("users"),index);
                            }
                        }

                        ArrayList<Long> allIdsp = new ArrayList<>();
                        // Opinions are joined as "msg;" for a single approver, or as "name-msg；"
                        // per approver for several. The last character is then cut off; e.g. two
                        // approvers give "A-ok；B-no".
                        String allMessagesp = "";
                        StringBuilder allMessagespV = new StringBuilder();
                        if (recordGroup.getChildren().size() > 0) {
                            for (IApprovalRecordItem child : recordGroup.getChildren()) {
                                allIdsp.add(child.getUserId());
                                if (child.getMessage() != null) {
                                    if (recordGroup.getChildren().size() == 1) {
                                        allMessagespV.append(child.getMessage()).append(";");
                                    } else if (recordGroup.getChildren().size() > 1) {
                                        allMessagespV.append(getUserName(child.getUserId())).append("-").append(child.getMessage()).append("；");
                                    }
                                }
                            }
                            ArrayList<Long> userMainOrgIds = new ArrayList<>();
                            List<Map<Long, Long>> userMainOrgId = UserServiceHelper.getUserMainOrgId(allIdsp);
                            for (Map<Long, Long> longLongMap : userMainOrgId) {
                                userMainOrgIds.addAll(longLongMap.values());
                            }
                            if (StringUtils.isNotEmpty(allMessagespV.toString())) {
                                allMessagesp = allMessagespV.substring(0, allMessagespV.length() - 1);
                            }
                            // Approvers, orgs and opinion are written only when some approver has
                            // a main org.
                            if (allIdsp.size() != 0 && userMainOrgIds.size() != 0) {
                                this.getModel().setValue("approvers", allIdsp.toArray(),index);
                                this.getModel().setValue("orgs", userMainOrgIds.toArray(),index);
                                this.getModel().setValue("suggestion", allMessagesp,index);
                            }
                        }
                        // Ordinary user steps: the window's end is this step's time, and its start
                        // is taken from the previous group or row. Submit groups are never marked.
                        if (!recordGroup.getChildren().get(0).getActivityId().contains("CallActivity") && !recordGroup.getChildren().get(0).getActivityId().contains("YunzhijiaTask")) {
                            String starTime = null;
                            String endTime = null;
                            if (!"submit".equals(recordGroup.getGroupDecisionType())){
                                IApprovalRecordGroup iApprovalRecordGroup = approvalRecords.get(i - 1);
                                List<IApprovalRecordItem> upchildrentime = iApprovalRecordGroup.getChildren();
                                ArrayList<String> starallTimes = new ArrayList<>();
                                for (IApprovalRecordItem child : upchildrentime) {
                                    starallTimes.add(child.getTime());
                                }
                                // A finished step on a main bill: when split child rows were
                                // inserted earlier, the row count exceeds i, and the window starts
                                // at the row just above the new one. Otherwise it starts at the
                                // previous group's latest time. It ends at this group's earliest
                                // time.
                                if (!"wait".equals(recordGroup.getGroupDecisionType())&&dynamicObject.getBoolean("ismainbill")) {
                                    DynamicObjectCollection entryentity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                                    if (entryentity.size() > i) {
                                        // size() - 2 is the row just above the row created for
                                        // this group.
                                        DynamicObject dyObj = (DynamicObject) entryentity.get(entryentity.size() - 2);
                                        if (dyObj != null) {
                                            ArrayList<String> objects = new ArrayList<>(16);
                                            objects.add(dyObj.getString("approvedate"));
                                            starTime = findMaxTime(objects);
                                            endTime = findMinTime(allTimes);
                                            DynamicObjectCollection chackrecord = chackrecord(starTime, endTime, record);
                                            if (chackrecord.size() != 0) {
                                                this.getModel().setValue("approvaladjustmen", "✔",index);
                                            }
                                        }
                                    } else {
                                        starTime = findMaxTime(starallTimes);
                                        endTime = findMinTime(allTimes);
                                        DynamicObjectCollection chackrecord = chackrecord(starTime, endTime, record);
                                        if (chackrecord.size() != 0) {
                                            this.getModel().setValue("approvaladjustmen", "✔",index);
                                        }
                                    }
                                } else if ("wait".equals(recordGroup.getGroupDecisionType()) && !dynamicObject.getBoolean("ismainbill")) {
                                    // A waiting step on a child bill: the window runs from the
                                    // previous group's latest time to now.
                                    starTime = findMaxTime(starallTimes);
                                    endTime = formattednewDate();
                                    DynamicObjectCollection chackrecord = chackrecord(starTime, endTime, record);
                                    if (chackrecord.size() != 0) {
                                        this.getModel().setValue("approvaladjustmen", "✔",index);
                                    }
                                } else if ("wait".equals(recordGroup.getGroupDecisionType()) && dynamicObject.getBoolean("ismainbill")) {
                                    starTime = findMaxTime(starallTimes);
                                    // The main-bill variant builds "now" with Date.toString and
                                    // converts it into the same "yyyy-MM-dd HH:mm:ss" form.
                                    endTime = (new Date()).toString();
                                    DynamicObjectCollection chackrecord = null;
                                    try {
                                        chackrecord = this.chackrecord(starTime, convertToDesiredFormat(endTime), record);
                                    } catch (ParseException e) {
                                        throw new RuntimeException(e);
                                    }
                                    if (chackrecord.size() != 0) {
                                        this.getModel().setValue("approvaladjustmen", "✔",index);
                                    }
                                } else {
                                    // A finished step on a bill that is not a main bill: the
                                    // window runs between the earliest times of the previous group
                                    // and this group.
                                    starTime = this.findMinTime(starallTimes);
                                    endTime = this.findMinTime(allTimes);
                                    DynamicObjectCollection chackrecord = this.chackrecord(starTime, endTime, record);
                                    if (chackrecord.size() != 0) {
                                        this.getModel().setValue("approvaladjustmen", "✔",index);
                                    }
                                }
                            }
                        } else {
                            // Call-activity and YunzhijiaTask steps compare against the previous
                            // group's earliest time.
                            String starTime = null;
                            String endTime = null;
                            IApprovalRecordGroup iApprovalRecordGroup = approvalRecords.get(i - 1);
                            List<IApprovalRecordItem> upchildrentime = iApprovalRecordGroup.getChildren();
                            ArrayList<String> starallTimes = new ArrayList<>();
                            for (IApprovalRecordItem child : upchildrentime) {
                                starallTimes.add(child.getTime());
                            }
                            // A waiting step ends its window now. When the previous step was a
                            // waiting call activity, the window starts now as well, so it is empty
                            // and the row is not marked.
                            if ("wait".equals(recordGroup.getGroupDecisionType())) {
                                endTime = formattednewDate();
                                if (iApprovalRecordGroup.getChildren().get(0).getActivityId().contains("CallActivity")) {
                                    if (!"wait".equals(iApprovalRecordGroup.getGroupDecisionType())) {
                                        starTime = findMinTime(starallTimes);
                                    } else {
                                        starTime = formattednewDate();
                                    }
                                } else {
                                    starTime = findMinTime(starallTimes);
                                }
                                DynamicObjectCollection chackrecord = this.chackrecord(starTime, endTime, record);
                                if (chackrecord.size() != 0) {
                                    this.getModel().setValue("approvaladjustmen", "✔",index);
                                }
                            } else {
                                starTime = findMinTime(starallTimes);
                                endTime = findMaxTime(allTimes);
                                DynamicObjectCollection chackrecord = this.chackrecord(starTime, endTime, record);
                                if (chackrecord.size() != 0) {
                                    this.getModel().setValue("approvaladjustmen", "✔",index);
                                }
                            }

                            // A call activity is where the bill was split. The row is marked as a
                            // split parent, and the child bills created during it get their own
                            // rows.
                            if (recordGroup.getChildren().get(0).getActivityId().contains("CallActivity")) {
                                this.getModel().setValue("splitcentral", "✔",index);
                                starTime = this.findMinTime(starallTimes);
                                endTime = this.findMinTime(allTimes);

                                if (queryAll != null) {
                                    // The start moves one minute earlier because the range check
                                    // excludes its start, so a child created in the same minute as
                                    // the previous step is still found. Only children whose split
                                    // node is part of this group's activity id are taken.
                                    DynamicObjectCollection chackApproval = this.chackApproval(addMinutesToTime(starTime,1L), endTime, queryAll);
                                    int parentRow = index;
                                    for (DynamicObject pid : chackApproval) {
                                        if (recordGroup.getChildren().get(0).getActivityId().contains(pid.getString("splitnode"))) {
                                            List<Map<String, Object>> childNextApprovalUserIds = WorkflowServiceHelper.getNextUserTaskNodeByBusinessKey(pid.getString("id"));
                                            List<IApprovalRecordGroup> allApprovalRecord = WorkflowServiceHelper.getAllApprovalRecord(pid.getString("id"));

                                            // A child bill with no workflow history gets no row.
                                            if (allApprovalRecord.isEmpty()) {
                                                continue;
                                            }
                                            // Child rows go in at the parent's position. Each
                                            // insert pushes the parent down one place, and
                                            // parentRow follows it so the parent's mark lands on
                                            // the right row.
                                            int intexs = this.getModel().insertEntryRow("entryentity", index);
                                            parentRow++;
                                            // A child row shows the latest group of the child
                                            // bill's own history.
                                            IApprovalRecordGroup iApprovalRecordGroups = allApprovalRecord.get(allApprovalRecord.size() - 1);
                                            List<IApprovalRecordItem> iApprovalRecordItemList = iApprovalRecordGroups.getChildren();
                                            IApprovalRecordItem iApprovalRecordItemes = iApprovalRecordItemList.get(0);

                                                this.getModel().setValue("order", iApprovalRecordItemes.getActivityName(),intexs);
                                                this.getModel().setValue("status", pid.getString("billstatus"),intexs);
                                                this.getModel().setValue("processstatus", iApprovalRecordGroups.getGroupDecisionType(),intexs);
                                                // The child's status letter becomes a readable
                                                // label.
                                                this.getModel().setValue("approvalstatus", getBillStatus(pid.getString("billstatus")),intexs);
                                                ArrayList<String> iTime = new ArrayList<>();
                                                for (IApprovalRecordItem child : iApprovalRecordItemList) {
                                                    iTime.add(child.getTime());
                                                }
                                                this.getModel().setValue("approvedate", findMinTime(iTime),intexs);
                                                this.getModel().setValue("id", intexs + 12345L,intexs);
                                                this.getModel().setValue("billno", pid.getString("billno"),intexs);
                                                this.getModel().setValue("orderno", iApprovalRecordItemes.getActivityId(),intexs);
                                                this.getModel().setValue("pid", index + 123L,intexs);
                                                this.getModel().setValue("splitcentral", pid.get("centralorg.name"),intexs);
                                                this.getModel().setValue("combofield", true,intexs);

                                            // An adjustment record belonging to the child bill
                                            // marks both the child row and its parent row.
                                            for (DynamicObject object : record) {
                                                if (pid.getString("billno").equals(object.getString("approvebillno"))) {
                                                    this.getModel().setValue("approvaladjustmen", "✔",intexs);
                                                    this.getModel().setValue("approvaladjustmen", "✔",parentRow);
                                                }
                                            }
                                            if (childNextApprovalUserIds != null && childNextApprovalUserIds.size() > 0) {
                                                Map<String, Object> map = childNextApprovalUserIds.get(0);
                                                if (map != null && map.size() > 0) {
                                                    this.getModel().setValue("nextapprovers", map.get("users"),intexs);
                                                }
                                            }
                                            ArrayList<Long> allIds = new ArrayList<>();
                                            String allMessages = "";
                                            StringBuilder allMessagesV = new StringBuilder();
                                            if (iApprovalRecordItemList.size() > 0) {
                                                for (IApprovalRecordItem child : iApprovalRecordItemList) {
                                                    allIds.add(child.getUserId());
                                                    if (child.getMessage() != null) {
                                                        if (iApprovalRecordItemList.size() == 1) {
                                                            allMessagesV.append(child.getMessage()).append(";");
                                                        } else if (iApprovalRecordItemList.size() > 1) {
                                                            allMessagesV.append(getUserName(child.getUserId())).append("-").append(child.getMessage());
                                                        }
                                                    }
                                                }
                                                ArrayList<Long> userMainOrgIds = new ArrayList<>();
                                                List<Map<Long, Long>> userMainOrgId = UserServiceHelper.getUserMainOrgId(allIds);
                                                for (Map<Long, Long> longLongMap : userMainOrgId) {
                                                    userMainOrgIds.addAll(longLongMap.values());
                                                }
                                                if (StringUtils.isNotEmpty(allMessagesV.toString())) {
                                                    allMessages = allMessagesV.substring(0, allMessagesV.length() - 1);
                                                }
                                                this.getModel().setValue("approvers", allIds.toArray(),intexs);
                                                this.getModel().setValue("orgs", userMainOrgIds.toArray(),intexs);
                                                this.getModel().setValue("suggestion", allMessages,intexs);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps the bill status letters A to G to localized labels; any other value gives null, which
     * leaves the cell empty.
     */
    private String getBillStatus(String billStatus){
        switch (billStatus){
            case "A":
                return ResManager.loadKDString("暂存", "BgTaskSubmitDetailPluginDown_18", "epm-eb-formplugin");
            case "B":
                return ResManager.loadKDString("已提交", "BgTaskSubmitDetailPluginDown_4", "epm-eb-formplugin");
            case "C":
                return ResManager.loadKDString("审核中", "BgTaskSubmitDetailPluginDown_19", "epm-eb-formplugin");
            case "D":
                return ResManager.loadKDString("已审核", "BgTaskSubmitDetailPluginDown_5", "epm-eb-formplugin");
            case "E":
                return ResManager.loadKDString("重新审核", "BgTaskSubmitDetailPluginDown_20", "epm-eb-formplugin");
            case "F":
                return ResManager.loadKDString("作废", "BgTaskSubmitDetailPluginDown_21", "epm-eb-formplugin");
            case "G":
                return ResManager.loadKDString("审核不通过", "BgTaskSubmitDetailPluginDown_22", "epm-eb-formplugin");
        }
        return null;
    }

    /**
     * Per-instance cache of user names by id. computeIfAbsent stores nothing when a user is not
     * found, so such ids are looked up again each time.
     */
    private Map<Long, String> userMap = Maps.newLinkedHashMap();

    /**
     * Returns null for an empty id; otherwise loads the name from the user cache on first use.
     */
    private String getUserName(Long userId) {
        if (IDUtils.isNull(userId)) {
            return null;
        }

        return userMap.computeIfAbsent(userId, f -> {
            DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user", "id, name");
            if (user != null) {
                return user.getString("name");
            }
            return null;
        });

    }


    /**
     * Returns the earliest of the given times as "yyyy-MM-dd HH:mm:ss", or null for a null or
     * empty list. Each item is first normalized by convertToDesiredDataFormat; an item it cannot
     * read is left unchanged and must then already be in the output pattern, or parsing throws.
     */
    public String findMinTime(List<String> timeList) {
        if (timeList == null || timeList.isEmpty()) {
            return null; // 时间列表为空时，可以根据需求进行处理
        }

        String timeString = timeList.get(0);
         // 指定时间的字符串
        String format = convertToDesiredDataFormat(timeString);
        // 定义时间格式化器
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

        // 解析指定时间字符串并转换为LocalDateTime对象

        LocalDateTime minTime = LocalDateTime.parse(format, formatter);

        for (String timeStr : timeList) {
            String time = convertToDesiredDataFormat(timeStr);
            LocalDateTime currentTime = LocalDateTime.parse(time, formatter);
            if (currentTime.isBefore(minTime)) {
                minTime = currentTime;
            }
        }

        return minTime.format(formatter);
    }
    /**
     * Despite the name, moves the time back by the given number of minutes, e.g. 10:00:00 with 1
     * gives 09:59:00. Input and output use "yyyy-MM-dd HH:mm:ss".
     */
    public static String addMinutesToTime(String inputTime, long minutesToAdd) {
        // 定义日期时间格式化器
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        // 将字符串转换为LocalDateTime对象
        LocalDateTime dateTime = LocalDateTime.parse(inputTime, formatter);
        // 减去指定的分钟数
        LocalDateTime newDateTime = dateTime.minusMinutes(minutesToAdd);
        // 将新的日期时间对象转换回字符串
        return newDateTime.format(formatter);
    }
    /**
     * Current time in the JVM's default zone, formatted for comparison with normalized record
     * times.
     */
    private String formattednewDate() {
        // 获取当前日期和时间
        Date currentDate = new Date();

        // 设置日期格式
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // 格式化日期
        String formattedDate = dateFormat.format(currentDate);
        return formattedDate;
    }
    /**
     * Latest of the given times, with the same input rules and null result as findMinTime.
     */
    public String findMaxTime(List<String> timeList) {
        if (timeList == null || timeList.isEmpty()) {
            return null; // 时间列表为空时，可以根据需求进行处理
        }

        String timeString = timeList.get(0);
        String format = convertToDesiredDataFormat(timeString);
        // 定义时间格式化器
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

        // 解析指定时间字符串并转换为LocalDateTime对象
        LocalDateTime maxTime = LocalDateTime.parse(format, formatter);

        for (String timeStr : timeList) {
            String time = convertToDesiredDataFormat(timeStr);
            LocalDateTime currentTime = LocalDateTime.parse(time, formatter);
            if (currentTime.isAfter(maxTime)) {
                maxTime = currentTime;
            }
        }

        return maxTime.format(formatter);
    }

    /**
     * Normalizes a time string to "yyyy-MM-dd HH:mm:ss" by trying the patterns in formats in
     * order; the first that parses wins. If none parses, an English Date.toString pattern is
     * tried. If that fails as well, a warning is logged and the input comes back unchanged. A
     * string already in "yyyy-MM-dd HH:mm:ss" matches no pattern and so passes through unchanged.
     */
    private String convertToDesiredDataFormat(String dataString){
        Date parsedDate = null;
        for (String format : formats) {
            SimpleDateFormat dateFormat = new SimpleDateFormat(format);
            try {
                parsedDate = dateFormat.parse(dataString);
                break;
            } catch (ParseException ignored) {
                // 尝试下一个格式
            }
        }
        String format = null;
        SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if (parsedDate != null) {
            format = outputFormat.format(parsedDate);
        }else {
            try {
                SimpleDateFormat sdf1 = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.ENGLISH);
                format = outputFormat.format(sdf1.parse(dataString));
            } catch (Exception exception) {
                log.warn(exception.getMessage());
                format = dataString;
            }
        }
        return format;
    }

    /**
     * Accepted input patterns, tried in this order; fractional seconds are read but not kept in
     * the output.
     */
    private static String[] formats = {"MM/dd/yyyy HH:mm:ss","yyyy-MM-dd HH:mm:ss.S","yyyy-MM-dd HH:mm:ss.SS","yyyy-MM-dd HH:mm:ss.SSS","EEE MMM dd HH:mm:ss zzz yyyy","yyyy/MM/dd HH:mm:ss","yyyy/MM/dd HH:mm:ss.S","yyyy/MM/dd HH:mm:ss.SS","yyyy/MM/dd HH:mm:ss.SSS"};

    /**
     * Converts a Date.toString style string such as "Mon Jan 05 10:00:00 CST …" to "yyyy-MM-dd
     * HH:mm:ss", keeping the clock time and dropping the zone. Other inputs throw an unchecked
     * DateTimeParseException, not the declared ParseException.
     */
    public String convertToDesiredFormat(String inputTime) throws ParseException {
        // 定义输入日期字符串的格式
        DateTimeFormatter inputFormatter = DateTimeFormatter.ofPattern("E MMM dd HH:mm:ss z yyyy", Locale.US);

        // 定义要转换为的日期字符串格式
        DateTimeFormatter outputFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

        // 解析输入日期字符串
        LocalDateTime localDateTime = LocalDateTime.parse(inputTime, inputFormatter);
        // 返回格式化后的日期字符串
        return localDateTime.format(outputFormatter);

    }
    /**
     * Returns the records whose approvedate lies in (time, nextNodeTime]; both bounds must be
     * "yyyy-MM-dd HH:mm:ss". The caller only checks whether the result is empty.
     */
    private DynamicObjectCollection chackrecord(String time,String nextNodeTime,DynamicObjectCollection record){
        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        for (DynamicObject dynamicObject : record) {
            String string = dynamicObject.getString("approvedate");
            if (this.isTimeInRange(time, nextNodeTime, string)) {
                dynamicObjects.add(dynamicObject);
            }
        }
        return dynamicObjects;
    }

    /**
     * Like chackrecord, but returns "approvebillno_approvedate" to node number for records in the
     * window; the same bill and time seen twice keep the last node number.
     */
    private HashMap<String,String> chackrecordanddDate(String time, String nextNodeTime, DynamicObjectCollection record){
        HashMap<String,String> hashMap = new HashMap<>();
        for (DynamicObject dynamicObject : record) {
            String string = dynamicObject.getString("approvedate");
            if (this.isTimeInRange(time, nextNodeTime, string)) {
                String approvebillno = dynamicObject.getString("approvebillno");
                String nodenumber = dynamicObject.getString("nodenumber");
                String approvedate = dynamicObject.getString("approvedate");
                hashMap.put(approvebillno+"_"+approvedate,nodenumber);
            }
        }
        return hashMap;
    }
    /**
     * Filters child bills by creation time instead of approval time, using the same (start, end]
     * rule.
     */
    private DynamicObjectCollection chackApproval(String time,String time1,DynamicObjectCollection record){
        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        for (DynamicObject dynamicObject : record) {
            String string = dynamicObject.getString("createdate");
            if (this.isTimeInRange(time, time1, string)) {
                dynamicObjects.add(dynamicObject);
            }
        }
        return dynamicObjects;
    }


    /**
     * Fills every template grid with all its records, without any time filter, then refreshes the
     * whole view once.
     */
    private void initAdjustRecordData(){
        Map<String,Long> templateInfo = getTemplateInfo();
        if (templateInfo.size() == 0) {
            return;
        }
        Map<String,ShowColumn> showColumnMap = getShowColumnMap(null);
        for(String entityKey : templateInfo.keySet()) {
            this.loadEntryEntityData(entityKey,showColumnMap);
        }
        this.getView().updateView();
    }

    private void loadEntryEntityData(String entityKey,Map<String,ShowColumn> showColumnMap){
        DynamicObjectCollection entity = getModel().getEntryEntity(entityKey);
        // A grid that already has rows is left alone, so a refresh does not add the rows twice.
        if (entity.size() != 0){return;}
        List<AppAdjustRecord> records = this.getRecords(entityKey);
        if (records == null || records.size() == 0) {
            return;
        }
        int entityIndex = Integer.parseInt(entityKey.replace(PRE_ENTITY,""));
        ShowColumn showColumn = showColumnMap.get(entityKey);
        // Rows are created in record order, so here a row's position equals its record's position,
        // which getAdjRowBillNum relies on when no filtered index is cached.
        for (AppAdjustRecord record : records) {
            int rowIndex = getModel().createNewEntryRow(entityKey);
            Map<String, Long> dimMemberMap = record.getDimMemberMap();
            this.fillDimData(dimMemberMap,showColumn.getRowDims(),rowIndex,record.getModel());
            List<AdjustRecordColInfo> colDataInfos = record.getColDataInfos();
            this.fillMeasureAndOtherData(colDataInfos,rowIndex);
            this.fillFixColData(record,rowIndex,entityIndex);
            this.cacheAdjustRecordBillNumIndexMap(record.getApproveBill(),rowIndex);
        }
    }


    /**
     * cache adjustRecordBillNumIndexMap
     * @param billNumber 批复调整记录的单号
     */
    private void cacheAdjustRecordBillNumIndexMap(String billNumber,Integer index){
        Map<String,String> indexBillNumMap = new HashMap<>(16);
        String indexBillNumMapStr = this.getPageCache().get("indexBillNumMap");
        if (StringUtils.isNotEmpty(indexBillNumMapStr)){
            indexBillNumMap = SerializationUtils.fromJsonString(indexBillNumMapStr,HashMap.class);
        }
        indexBillNumMap.put(index+"", billNumber);
        this.getPageCache().put("indexBillNumMap", SerializationUtils.toJsonString(indexBillNumMap));
    }

    /**
     * Maps the clicked row back to its record in the current tab's grid, using the cached record
     * position of a filtered row, or else the row position. Returns "" when the record has no
     * reject bill.
     */
    private String getAdjRowBillNum(Integer rowIndex){
        // The selected tab decides which grid was clicked, e.g. tabpageap2 gives entryentity2.
        String entityKey = this.getCurTab().replace(PRE_TAB,PRE_ENTITY);
        List<AppAdjustRecord> records = getRecords(entityKey);
        if (records != null){
            String recordIndex = this.getPageCache().get("adjRowRecordIndex" + entityKey + "_" + rowIndex);
            AppAdjustRecord appAdjustRecord = records.get(recordIndex == null ? rowIndex : Integer.parseInt(recordIndex));
            String rejectBillNo = appAdjustRecord.getRejectBillNo();
            return rejectBillNo == null ? "" : rejectBillNo;
        }
        return "";
    }

    /**
     * Writes each row dimension's member id from the record. The column is mapped to its dimension
     * number, or its related dimension's number, through the model cache. A dimension the record
     * lacks gets null.
     */
    private void fillDimData(Map<String, Long> dimMemberMap, List<BaseColumn> rowDims,int rowIndex,Long model) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(model);
        for (BaseColumn rowDim : rowDims) {
            String dimNumber = BgApplyBillUtils.getInstance().getDimOrRelateDimNumber(rowDim,modelCacheHelper);
            Long memberId = dimMemberMap.get(dimNumber);
            String fieldKey = rowDim.getKey();
            this.getModel().setValue(fieldKey,memberId,rowIndex);
        }
    }

    /**
     * MEASURE columns get a pre/after pair. Any other column gets its after value in the field of
     * the same key when that field exists. Otherwise it is written like a measure, which covers
     * numeric dimension-data columns turned into "_pre"/"_after" pairs.
     */
    private void fillMeasureAndOtherData(List<AdjustRecordColInfo> colDataInfos,int rowIndex) {
        for (AdjustRecordColInfo colDataInfo : colDataInfos) {
            String fieldKey = colDataInfo.getKey();
            AppRecordColType type = colDataInfo.getType();
            if (AppRecordColType.MEASURE == type){
                this.setMeasureData(rowIndex,colDataInfo,fieldKey);
            }else{
                Object afterAdjust = colDataInfo.getAfterAdjust();
                if (this.existProperty(fieldKey)){
                    this.getModel().setValue(fieldKey,afterAdjust,rowIndex);
                }else{
                    this.setMeasureData(rowIndex,colDataInfo,fieldKey);
                }
            }
        }
    }

    /**
     * Writes the before value into "key_pre" and the after value into "key_after", both rounded.
     * When there is no after field, the raw after value goes into the plain key field. Missing
     * fields are skipped without error.
     */
    private void setMeasureData(int rowIndex,AdjustRecordColInfo colDataInfo,String fieldKey){
        Object preAdjust = colDataInfo.getPreAdjust();
        if (this.existProperty(fieldKey+ "_pre")){
            this.getModel().setValue(fieldKey+ "_pre",this.changeBigDecimalShow(preAdjust),rowIndex);
        }
        Object afterAdjust = colDataInfo.getAfterAdjust();
        if (this.existProperty(fieldKey+"_after")){
            this.getModel().setValue(fieldKey+"_after",this.changeBigDecimalShow(afterAdjust),rowIndex);
        }else if (this.existProperty(fieldKey)){
            this.getModel().setValue(fieldKey,afterAdjust,rowIndex);
        }
    }

    private boolean existProperty(String propertyKey){
        IDataEntityProperty property = this.getModel().getProperty(propertyKey);
        return property != null;
    }

    /**
     * Rounds to two decimals half up for display, e.g. 12.345 gives 12.35. A value that cannot be
     * converted shows as the text "0.00".
     */
    private Object changeBigDecimalShow(Object adjust){
        BigDecimal bigDecimal = ConvertUtils.toDecimal(adjust);
        if (bigDecimal == null){
            return "0.00";
        }
        return bigDecimal.setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Fills the grid-numbered fixed fields of one row. The org shown is the record's admin org
     * name, or blank when that org is not found, for top-level or unknown bills. For child bills
     * it is the bill's central org name. Only adjustment type "0" gets the "show details" link
     * text.
     */
    private void fillFixColData(AppAdjustRecord record,int rowIndex,int entityIndex){
        DynamicObject centralTemplateObj = QueryServiceHelper.queryOne("eb_centralappbill", "id,parentid,ishassubitems,centralorg.name"
                , new QFilter[]{new QFilter("billno", "=", record.getApproveBill()).and(new QFilter("model", "=", record.getModel()))});
        if (centralTemplateObj != null){
            if (centralTemplateObj.getLong("parentid") == 0L){
                DynamicObject adminOrgObj = QueryServiceHelper.queryOne("bos_adminorg", "id,name", new QFilter[]{new QFilter("id", "=", record.getOrg())});
                if (adminOrgObj == null){
                    this.getModel().setValue("approve_adjustentity"+entityIndex,"",rowIndex);
                }else{
                    this.getModel().setValue("approve_adjustentity"+entityIndex,adminOrgObj.getString("name"),rowIndex);
                }
            }else {
                this.getModel().setValue("approve_adjustentity"+entityIndex,centralTemplateObj.getString("centralorg.name"),rowIndex);
            }
        }else{
        DynamicObject adminOrgObj = QueryServiceHelper.queryOne("bos_adminorg", "id,name", new QFilter[]{new QFilter("id", "=", record.getOrg())});
        if (adminOrgObj == null){
            this.getModel().setValue("approve_adjustentity"+entityIndex,"",rowIndex);
        }else{
            this.getModel().setValue("approve_adjustentity"+entityIndex,adminOrgObj.getString("name"),rowIndex);
        }
        }
        this.getModel().setValue("approver"+entityIndex,record.getApprover(),rowIndex);
        this.getModel().setValue("adminorg"+entityIndex,record.getOrg(),rowIndex);
        this.getModel().setValue("approvedate"+entityIndex,record.getApproveTime(),rowIndex);
        if ("0".equals(record.getAdjustType())){
            this.getModel().setValue("btn_showreject"+entityIndex,ResManager.loadKDString("查看详情","ApproveRecordListFormPlugin_5","epm-eb-formplugin"),rowIndex);
        }
        this.getModel().setValue("billno"+entityIndex,record.getApproveBill(),rowIndex);
        this.getModel().setValue("nodename"+entityIndex,record.getNodeName(),rowIndex);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        super.hyperLinkClick(evt);
        int rowIndex = evt.getRowIndex();

        if (!"splitcentral".equals(evt.getFieldName())) {
            this.setRejectInfo(rowIndex);
            this.updateRejectVisible();
            return;}
            openAppopenApproveBillPrepare(rowIndex);
    }

    /**
     * Fills the reject grid with the reject log rows of the clicked record's reject bill and
     * template. It keeps only rows whose changed dimension members are all among the clicked row's
     * members. For each kept row it shows the old measure values in "_pre_rej" columns and the new
     * ones in "_rej" columns, plus who rejected and adjusted it and when.
     */
    private void setRejectInfo(int rowIndex){
        getModel().deleteEntryData(REJECT_ENTITY);
        Map<String, ShowColumn> showColumnMap = this.getShowColumnMap(null);
        ShowColumn showColumn = showColumnMap.get(REJECT_ENTITY);
        List<BaseColumn> rowDims = showColumn.getRowDims();
        List<BaseColumn> measureCols = showColumn.getMeasureCols();
        List<BaseColumn> otherCols = showColumn.getOtherCols();
        // 要比较的字段
        List<String> dimKeyList = rowDims.stream().map(t -> t.getKey().replace("_rej", "")).collect(Collectors.toList());
        Long templateId = showColumn.getTemplateId();
        RecordSearchEntry recordSearchEntry = this.getRecordSearchEntry(this.getView().getFormShowParameter());
        Long modelId = recordSearchEntry.getModel();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        ColumnList columnList = ApplyTemplateUtils.getEntrycfgByApplyTemplateID(templateId);
        Map<String, Map<String, String>> varInfo = this.getVarInfoByScheme(null);
        ApplyTemplateUtils.changeVarOnColumn(columnList, recordSearchEntry.getDataSetId(), modelCacheHelper,varInfo);
        List<BaseColumn> columns = new ArrayList<>(columnList.getColumns());
        // Only template columns whose keys start with "h_" are used to decode the logged row
        // arrays.
        List<BaseColumn> baseColumns = columns.stream().filter(t -> t.getKey().startsWith("h_")).collect(Collectors.toList());
        String index = this.getCurTab().replace(PRE_TAB, "");
        // The clicked row is read from the template grid of the selected tab.
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(PRE_ENTITY + index, rowIndex);
        String adjRowBillNum = this.getAdjRowBillNum(rowIndex);
        Set<Long> adjDimMemberIdSet = new HashSet<>(16);
        for (BaseColumn rowDim : rowDims) {
            String key = rowDim.getKey();
            String rejKey = key.replace("_rej", "");
            // Dimension fields hold base data objects; an empty dimension adds no member, so it
            // limits nothing in compareDimCombination.
            DynamicObject dynamicObject = entryRowEntity.getDynamicObject(rejKey);
            if (dynamicObject == null) {
                continue;
            }
            long id = dynamicObject.getLong("id");
            adjDimMemberIdSet.add(id);
        }
        String templateMapkeys = (String) this.getView().getFormShowParameter().getCustomParam("templateMapkeys");
        List<String> templateMapkeySet = null;
        if (templateMapkeys != null) {
            Map<String,ArrayList<String>> templateMapkeysMap = (Map<String,ArrayList<String>>)SerializationUtils.fromJsonString(templateMapkeys, Map.class);
            if (templateMapkeysMap == null || templateMapkeysMap.isEmpty()) {
            }else {
                // Column keys that had data for this template and reject bill, as grouped by
                // getShowColumnMapByTemplate. JSON gives them back as lists, hence the ArrayList
                // check.
                Object keys = templateMapkeysMap.get(templateId + "!" + adjRowBillNum);
                if (keys instanceof ArrayList) {
                    templateMapkeySet =templateMapkeysMap.get(templateId + "!" + adjRowBillNum);
                }
            }
        }
        QFilter qf = new QFilter("bhbillnumber", "=", adjRowBillNum);
        List<RejectLog> rejectLogs = RejectBillService.getInstance().getRejectLogsByFilter(qf);
        List<Map<String, Object>> rejectAdjRowData = new ArrayList<>(16);
        for (RejectLog rejectLog : rejectLogs) {
            Long templateId1 = rejectLog.getTemplateId();
            // Logs of other templates are skipped, since the reject grid has only this template's
            // columns.
            if (!templateId1.equals(templateId)){continue;}
            List<RejectLogDetail> rejectLogDetails = rejectLog.getRejectLogDetails();
            List<Object> modifyrowdatajsonList;
            for (RejectLogDetail rejectLogDetail : rejectLogDetails) {
                String fmodifyrowdatajson = rejectLogDetail.getFmodifyrowdatajson();
                String fmodifyrowdatajsonnew = rejectLogDetail.getFmodifyrowdatajsonnew();
                // The older row data is used when present, otherwise the new row data.
                if (StringUtils.isEmpty(fmodifyrowdatajson)){
                    modifyrowdatajsonList = (List<Object>)SerializationUtils.fromJsonString(fmodifyrowdatajsonnew, List.class);
                }else {
                    modifyrowdatajsonList = (List<Object>)SerializationUtils.fromJsonString(fmodifyrowdatajson, List.class);
                }
                Map<String, Object> item = new HashMap<>(16);
                boolean flag = this.compareDimCombination(modifyrowdatajsonList.toArray(), adjDimMemberIdSet, dimKeyList);
                if (!flag){continue;}
                // A detail that lacks either old or new row data adds no row.
                Map<String, Object[]> oldAndNewRowData = RejectBillService.getInstance().getOldRowData(rejectLogDetail, baseColumns);
                Object[] oldRowData = oldAndNewRowData.get("old");
                Object[] newRowData = oldAndNewRowData.get("new");
                if (oldRowData == null || newRowData == null){
                    continue;
                }
                for (BaseColumn rowDim : rowDims) {
                    String key = rowDim.getKey();
                    String rej = key.replace("_rej", "");
                    Object memberId = RejectBillService.getInstance().getValueFromRowDataArray(oldRowData, rej);
                    item.put(key, memberId);
                }
                // Each measure column is shown first and then hidden again when the key list is
                // non-empty and lacks its base key, so only columns with data stay visible.
                for (BaseColumn baseColumn : measureCols) {
                    String key = baseColumn.getKey();
                    this.getView().setVisible(true,key);
                    if (key.endsWith("_pre_rej")){
                        String rejKey = key.replace("_pre_rej", "");
                        Object oldVal = RejectBillService.getInstance().getValueFromRowDataArray(oldRowData, rejKey);
                        item.put(key, oldVal);
                        if (templateMapkeySet != null && templateMapkeySet.size() > 0 && !templateMapkeySet.contains(rejKey)){
                            this.getView().setVisible(false,key);
                        }
                    }else{
                        String rejKey = key.replace("_rej", "");
                        Object newVal = RejectBillService.getInstance().getValueFromRowDataArray(newRowData, rejKey);
                        item.put(key, newVal);
                        if (templateMapkeySet != null && templateMapkeySet.size() > 0 && !templateMapkeySet.contains(rejKey)){
                            this.getView().setVisible(false,key);
                        }
                    }
                }
                for (BaseColumn baseColumn : otherCols) {
                    String key = baseColumn.getKey();
                    String rejKey = key.replace("_rej", "");
                    Object o = RejectBillService.getInstance().getValueFromRowDataArray(newRowData, rejKey);
                    // Boolean values in the new row data are left out of the row.
                    if (o instanceof Boolean) {
                        continue;
                    }
                    item.put(baseColumn.getKey(), o);
                }
                //设置上驳回和调整人和主单据信息
                RejectBill rejectBill = RejectBillService.getInstance().getRejectBill(rejectLog.getBhbillNumber(), this.getModelId());
                Long modifier = rejectBill.getModifier();
                Date modifyDate = rejectBill.getModifyDate();
                Long creator = rejectLog.getCreator();
                Date createdate = rejectLog.getCreatedate();
                item.put("rejector",creator);
                item.put("rejectdate",createdate);
                item.put("rejectbillno",rejectBill.getId());
                item.put("adjuster",modifier);
                item.put("adjustdate",modifyDate);
                rejectAdjRowData.add(item);
            }
        }
        for (Map<String, Object> data : rejectAdjRowData) {
            int newEntryRow = this.getModel().createNewEntryRow(REJECT_ENTITY);
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                this.getModel().setValue(key,value,newEntryRow);
            }
        }
    }

    /**
     * Returns false as soon as a row-data map whose first value is a Long holds a dimension member
     * missing from the set; dimensions absent from the map are ignored. With set {11, 12},
     * {h_org=11, h_acct=13} fails while {h_org=11} passes. Data with no such map returns true.
     */
    private boolean compareDimCombination(Object[] data,Set<Long> dimMemberIdSet,List<String> dimKeyList){
        boolean flag = true;
        for (Object o : data) {
            if (o instanceof Map) {
                //用户数据
                Map<String, Object> valueMap = (Map<String, Object>) o;
                Object[] values = valueMap.values().toArray();
                if (values[0] instanceof Long) {
                    // 满足条件，是用户数据
                    for (String dimKey : dimKeyList) {
                        Object dimMemberId = valueMap.get(dimKey);
                        if (dimMemberId == null){continue;}
                        if (!dimMemberIdSet.contains(IDUtils.toLong(dimMemberId))){
                            return false;
                        }
                    }
                }
            }
        }
        return flag;
    }

    /**
     * Null when the grid has no records, and callers treat that like an empty list.
     */
    private List<AppAdjustRecord> getRecords(String entityKey) {
        Map<String, List<AppAdjustRecord>> appAdjustRecords = getAppAdjustRecords();
        return appAdjustRecords.get(entityKey);
    }

    /**
     * Lazily loads the grid-to-records map from the "adjustRecordMap" custom param. When that
     * param is missing or holds an empty map, the records are queried again, grouped by grid and
     * written back to the param.
     */
    private Map<String, List<AppAdjustRecord>> getAppAdjustRecords() {
        if (adjustRecordMap.size() == 0){
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            String adjustRecordMapJson = (String) formShowParameter.getCustomParam("adjustRecordMap");
            if (adjustRecordMap_copy == null) {
                adjustRecordMap_copy = adjustRecordMapJson;
            }
            if (StringUtils.isNotEmpty(adjustRecordMapJson)) {
                Map<String, List<AppAdjustRecord>> appAdjustRecords = (Map<String, List<AppAdjustRecord>>)SerializationUtils.deSerializeFromBase64(adjustRecordMapJson);
                if (appAdjustRecords.size() != 0) {
                    adjustRecordMap.putAll(appAdjustRecords);
                } else {
                    adjustRecordMap.putAll(this.getGroupRecords());
                    formShowParameter.setCustomParam("adjustRecordMap", SerializationUtils.serializeToBase64(adjustRecordMap));
                }
            } else {
                adjustRecordMap.putAll(this.getGroupRecords());
                formShowParameter.setCustomParam("adjustRecordMap", SerializationUtils.serializeToBase64(adjustRecordMap));
            }
        }
        return adjustRecordMap;
    }

    /**
     * Queries records by the search condition alone, without the child bill list used when the
     * form first loads.
     */
    private List<AppAdjustRecord> getAllAdjustRecord(){
        RecordSearchEntry recordSearchEntry = this.getRecordSearchEntry(this.getView().getFormShowParameter());
        return ApproveRecordUtil.getInstance().getAppAdjustRecords(recordSearchEntry);
    }

    /**
     * Groups records by template id, keeping their original order within each group.
     */
    private Map<Long,List<AppAdjustRecord>> getGroupRecords(List<AppAdjustRecord> appAdjustRecords){
        Map<Long,List<AppAdjustRecord>> groupedRecords = new HashMap<>(16);
        for (AppAdjustRecord appAdjustRecord : appAdjustRecords) {
            Long template = appAdjustRecord.getTemplate();
            List<AppAdjustRecord> records = groupedRecords.computeIfAbsent(template, k -> new ArrayList<>(16));
            records.add(appAdjustRecord);
        }
        return groupedRecords;
    }

    /**
     * Maps each grid key to its template's records; a template with no records maps to null.
     */
    private Map<String,List<AppAdjustRecord>> getGroupRecords(){
        Map<String, List<AppAdjustRecord>> records = new HashMap<>(16);
        Map<Long, List<AppAdjustRecord>> groupRecords = getGroupRecords(getAllAdjustRecord());
        Map<String,Long> templateInfo = getTemplateInfo();
        templateInfo.forEach((key,value)->{
            records.put(key,groupRecords.get(value));
        });
        return records;
    }

    /**
     * Parsed once from the "recordSearchEntry" custom param; a missing param is an error, since
     * nothing else can be shown.
     */
    private RecordSearchEntry getRecordSearchEntry(FormShowParameter formShowParameter){
        if (recordSearchEntry == null){
            String entryJson = (String) formShowParameter.getCustomParam("recordSearchEntry");
            if (StringUtils.isEmpty(entryJson)){
                throw new KDBizException(ResManager.loadKDString("未获取到查询审批记录的条件。", "ApproveRecordListFormPlugin_6", "epm-eb-formplugin"));
            }
            recordSearchEntry = SerializationUtils.fromJsonString(entryJson,RecordSearchEntry.class);
        }
        return recordSearchEntry;
    }

    /**
     * True only for the Adjust show type; a null type gives false.
     */
    private Boolean isShowAdjust(){
        RecordSearchEntry recordSearchEntry = this.getRecordSearchEntry(this.getView().getFormShowParameter());
        AdjustShowTypeEnum type = recordSearchEntry.getType();
        return AdjustShowTypeEnum.Adjust == type;
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            newMainType = (MainEntityType)oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()), new Object[0]);
        }
        this.registerDynamicProps(newMainType);
        e.setNewEntityType(newMainType);
    }

    /**
     * Registers fields for each template grid, then for the reject grid.
     */
    private void registerDynamicProps(MainEntityType newMainType) {
        Map<String, Long> templateInfo =getTemplateInfo();
        Map<String,ShowColumn> showColumnMap = this.getShowColumnMap(null);
        for(String entityKey : templateInfo.keySet()) {
            this.registerDynamicProp(newMainType,showColumnMap,entityKey,false);
        }
        this.registerDynamicProp(newMainType,showColumnMap,REJECT_ENTITY,true);
    }

    /**
     * Nothing is registered until a column set for the grid has been cached. Registration adds the
     * fields to the entry type, rebuilds the grid design from the cached columns and sends it to
     * the client as grid columns.
     */
    private void registerDynamicProp(MainEntityType newMainType,Map<String,ShowColumn> showColumnMap,String entityKey,boolean isReject) {
        if (showColumnMap == null) {
            return;
        }
        ShowColumn showColumn = showColumnMap.get(entityKey);
        if (showColumn == null) {
            return;
        }
        // The grid must already exist in the form's metadata; only its fields are dynamic.
        EntryType entryType = (EntryType) newMainType.getAllEntities().get(entityKey);
        entryType.createPropIndexs();
        this.registerFields(entryType,showColumn,isReject);
        EntryAp entryAp = this.createEntryAp(this.getView().getFormShowParameter(),entityKey,showColumn,isReject,false);
        IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
        Map<String, Object> control = entryAp.createControl();
        clientViewProxy.preInvokeControlMethod(entityKey, "createGridColumns", new Object[]{control});
    }

    /**
     * Reject grids have no plan or pre columns, so those are registered only for template grids.
     */
    private void registerFields(EntryType entryType,ShowColumn showColumn,boolean isReject){
        if (!isReject){
            ApplyTemplateUtils.registEntryDynamicProps(entryType, showColumn.getPlanFixCols());
            ApplyTemplateUtils.registEntryDynamicProps(entryType, showColumn.getPreCols());
        }
        ApplyTemplateUtils.registEntryDynamicProps(entryType, showColumn.getRowDims());
        ApplyTemplateUtils.registEntryDynamicProps(entryType, showColumn.getMeasureCols());
        ApplyTemplateUtils.registEntryDynamicProps(entryType, showColumn.getOtherCols());
        ApplyTemplateUtils.registEntryDynamicProps(entryType, showColumn.getFixCols());
        ApplyTemplateUtils.registEntryDynamicProps(entryType, showColumn.getNodeNameCols());

    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String controlKey = e.getKey();
        // Drops the last character, which removes a one-digit grid number so a fixed column key
        // can be looked up in the constant lists; e.g. K3 gives K.
        String controlKey_fix = controlKey.substring(0, (controlKey.length() - 1));
        Map<String, ShowColumn> showColumnMap = this.getShowColumnMap(null);
        // h开头的为维度 or 度量
        if (controlKey.startsWith("h_")) {
            this.initBaseColControl(e,showColumnMap,controlKey,controlKey.endsWith("_rej"));
        } else if (AdjustRecordConstant.APPROVE_PLAN_FILED_KEYS.contains(controlKey_fix)){
            this.initPlanColControl(e,showColumnMap,controlKey);
        }else if (AdjustRecordConstant.ADJUST_FIX_FIELD_KEYS.contains(controlKey_fix)
            || AdjustRecordConstant.REJECT_FIX_FIELD_KEYS.contains(controlKey)) {
            this.initFixColControl(e,showColumnMap,controlKey,AdjustRecordConstant.REJECT_FIX_FIELD_KEYS.contains(controlKey));
        } else if (controlKey.startsWith(PRE_ENTITY) || controlKey.startsWith(REJECT_ENTITY)) {
            this.initEntityControl(e,showColumnMap,controlKey);
        }else if (AdjustRecordConstant.PRE_FILED_KEYS.contains(controlKey_fix)){
            this.initPreColControl(e,showColumnMap,controlKey);
        }
    }

    /**
     * Finds the first template grid whose pre columns include the key and builds the control
     * there.
     */
    private void initPreColControl(OnGetControlArgs e, Map<String, ShowColumn> showColumnMap, String controlKey) {
        Map<String, Long> templateInfo = getTemplateInfo();
        for (String entityKey : templateInfo.keySet()) {
            ShowColumn showColumn = showColumnMap.get(entityKey);
            List<BaseColumn> preCols = showColumn.getPreCols();
            List<BaseColumn> cols= preCols.stream().filter(ee -> controlKey.equals(ee.getKey())).collect(Collectors.toList());
            if (cols.size() != 0){
                EntryGrid grid = this.getControl(entityKey);
                ApplyTemplateUtils.initControl(e,controlKey,entityKey,grid,cols);
            }else {
                continue;
            }
            break;
        }
    }

    /**
     * Looks for the key among row dimensions, then measures, then other columns. The reject grid
     * is searched the same way on every pass, so its first pass decides. With no templates, the
     * loop body never runs and no control is built.
     */
    private void initBaseColControl(OnGetControlArgs e,Map<String, ShowColumn> showColumnMap, String controlKey,boolean isReject){
        Map<String, Long> templateInfo = getTemplateInfo();
        for(String value : templateInfo.keySet()) {
            List<BaseColumn> cols =null;
            String entityKey = null;
            if (isReject){
                entityKey = REJECT_ENTITY;
                ShowColumn showColumn = showColumnMap.get(entityKey);
                List<BaseColumn> planFixCols = showColumn.getRowDims();
                cols= planFixCols.stream().filter(ee -> controlKey.equals(ee.getKey())).collect(Collectors.toList());
                if (cols.size() != 0){
                }else {
                    List<BaseColumn> measureCols = showColumn.getMeasureCols();
                    cols= measureCols.stream().filter(ee -> controlKey.equals(ee.getKey())).collect(Collectors.toList());
                    if (cols.size() != 0){
                    }else {
                        List<BaseColumn> otherCols = showColumn.getOtherCols();
                        cols= otherCols.stream().filter(ee -> controlKey.equals(ee.getKey())).collect(Collectors.toList());
                    }
                }
            }else {
                entityKey = value;
                ShowColumn showColumn = showColumnMap.get(entityKey);
                List<BaseColumn> rowDims = showColumn.getRowDims();
                cols= rowDims.stream().filter(ee -> controlKey.equals(ee.getKey())).collect(Collectors.toList());
                if (cols.size() != 0){
                }else {
                    List<BaseColumn> measureCols = showColumn.getMeasureCols();
                    cols= measureCols.stream().filter(ee -> controlKey.equals(ee.getKey())).collect(Collectors.toList());
                    if (cols.size() != 0){
                    }else {
                        List<BaseColumn> otherCols = showColumn.getOtherCols();
                        cols= otherCols.stream().filter(ee -> controlKey.equals(ee.getKey())).collect(Collectors.toList());
                    }
                }
            }
            if (cols.size() != 0){
                EntryGrid grid = this.getControl(entityKey);
                ApplyTemplateUtils.initControl(e,controlKey,entityKey,grid,cols);
            }else {
                continue;
            }
            break;
        }

    }

    /**
     * Builds the control in the first template grid whose plan columns hold the key.
     */
    private void initPlanColControl(OnGetControlArgs e, Map<String, ShowColumn> showColumnMap, String controlKey) {
        Map<String, Long> templateInfo = getTemplateInfo();
        for (String entityKey : templateInfo.keySet()) {
            ShowColumn showColumn = showColumnMap.get(entityKey);
            List<BaseColumn> planFixCols = showColumn.getPlanFixCols();
            List<BaseColumn> cols= planFixCols.stream().filter(ee -> controlKey.equals(ee.getKey())).collect(Collectors.toList());
            if (cols.size() != 0){
                EntryGrid grid = this.getControl(entityKey);
                ApplyTemplateUtils.initControl(e,controlKey,entityKey,grid,cols);
            }else {
                continue;
            }
            break;
        }
    }

    /**
     * Builds a fixed column's control in the reject grid, or in the first template grid whose
     * fixed columns hold the key.
     */
    private void initFixColControl(OnGetControlArgs e,Map<String, ShowColumn> showColumnMap, String controlKey,boolean isReject){
        Map<String, Long> templateInfo = getTemplateInfo();
        for(String value : templateInfo.keySet()) {
            String entityKey = isReject ? REJECT_ENTITY : value;
            ShowColumn showColumn = showColumnMap.get(entityKey);
            List<BaseColumn> fixCols = showColumn.getFixCols();
            List<BaseColumn> cols= fixCols.stream().filter(ee -> controlKey.equals(ee.getKey())).collect(Collectors.toList());
            if (cols.size() != 0){
                EntryGrid grid = this.getControl(entityKey);
                ApplyTemplateUtils.initControl(e,controlKey,entityKey,grid,cols);
            }else {
                continue;
            }
            break;
        }
    }

    /**
     * When the grid control has no field items yet, they are built from the cached column set with
     * isFirst false, so the cache is read and not changed.
     */
    private void initEntityControl(OnGetControlArgs e,Map<String, ShowColumn> showColumnMap, String controlKey){
        Control entryControl = e.getControl();
        if (entryControl != null) {
            EntryGrid entryGrid = (EntryGrid)entryControl;
            entryGrid.setPageRow(10000);
            if (entryGrid.getItems().isEmpty()) {
                ShowColumn showColumn = showColumnMap.get(controlKey);
                EntryAp entryAp = this.createEntryAp(this.getView().getFormShowParameter(),controlKey,showColumn,controlKey.startsWith(REJECT_ENTITY),false);
                List<Control> fieldEdits = ((Container)entryAp.buildRuntimeControl()).getItems();
                this.addThisViewToEntryGrid(entryGrid, fieldEdits);
            }
        }
    }


    /**
     * Attaches this view to every field editor before adding it to the grid. Nested containers are
     * visited recursively, except operation columns, which are kept as one unit.
     */
    private void addThisViewToEntryGrid(EntryGrid entryGrid, List<Control> fieldEdits) {
        for(Control fieldEdit : fieldEdits) {
            if (fieldEdit instanceof Container) {
                if (!(fieldEdit instanceof OperationColumn)) {
                    this.addThisViewToEntryEditField(((Container)fieldEdit).getItems());
                }

                fieldEdit.setView(this.getView());
            } else if (fieldEdit != null) {
                fieldEdit.setView(this.getView());
            }

            entryGrid.getItems().add(fieldEdit);
        }
    }

    /**
     * Same recursive attachment for the children of a container, without adding them to any grid.
     */
    private void addThisViewToEntryEditField(List<Control> items) {
        for(Control fieldEdit : items) {
            if (fieldEdit instanceof Container) {
                if (!(fieldEdit instanceof OperationColumn)) {
                    this.addThisViewToEntryEditField(((Container)fieldEdit).getItems());
                }

                fieldEdit.setView(this.getView());
            } else if (fieldEdit != null) {
                fieldEdit.setView(this.getView());
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        Map<String,Long> templateInfo = getTemplateInfo();
        Map<String,ShowColumn> showColumnMap = this.getShowColumnMap(null);
        for(String entityKey : templateInfo.keySet()) {
            this.bindApproveData(showColumnMap,entityKey,false);
        }
        this.bindApproveData(showColumnMap,REJECT_ENTITY,true);
    }

    /**
     * Adds field editors built from the cached column set to the grid control; a grid without a
     * cached set is skipped.
     */
    private void bindApproveData(Map<String,ShowColumn> showColumnMap,String entityKey,boolean isReject){
        if (showColumnMap == null) {
            return;
        }
        ShowColumn showColumns = showColumnMap.get(entityKey);
        if (showColumns == null){return;}
        EntryAp dynamicEntryAp = this.createEntryAp(this.getView().getFormShowParameter(),entityKey,showColumns,isReject,false);
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl(entityKey);
        List<Control> fieldEdits = ((Container)dynamicEntryAp.buildRuntimeControl()).getItems();
        for(Control fieldEdit : fieldEdits) {
            fieldEdit.setView(this.getView());
            entryGrid.getItems().add(fieldEdit);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object operate = args.getSource();
        if (operate instanceof Donothing) {
            this.getView().setVisible(false,"rejectpanel");
        }

    }
}
