/*
 * Fills a fixed-layout report template with multidimensional data and reads saved values back,
 * working on an Apache POI workbook instead of an on-screen spreadsheet, for Excel export and
 * import. The main data pass is firstRefreshData: it queries the float rows, drops the ones that
 * match no row-partition filter, and writes the float row names. It then fills cell values in row
 * slices, checks for cancellation and counts the values returned. The spread manager and the
 * filter lists are read from the page cache, and totalValueSize collects the value count across
 * calls. Workbook, file name and sheet name must be set before the POI container is first built.
 */
package kd.epm.eb.formplugin.report.excel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.enums.SpreadTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.olapdao.FloatRows;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.report.excel.ExportExceptionHelper;
import kd.epm.eb.common.report.excel.exception.KDEpmExportCancelException;
import kd.epm.eb.common.report.excel.exception.KDEpmExportMaxException;
import kd.epm.eb.common.report.excel.exception.KDEpmExportMaxFloatRowException;
import kd.epm.eb.common.report.excel.exception.KDEpmExportTimeoutException;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.Counter;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.report.reportview.FixReportProcess;
import kd.epm.eb.formplugin.template.templateview.FixTemplateProcessHelper;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.command.event.CellValueEvent;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.control.POISpreadContainer;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.pageviewpanel.PageViewPanelDraw;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.serializer.afix.FixSpreadManagerSerializerUtil;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.utils.AutoFloatHelper;
import kd.epm.eb.spread.utils.ReportDimFilterUtils;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFFormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 自定义模板-POI实现
 *
 */
public class POIFixReportProcess extends FixReportProcess {

    /**
     * Shared by every refresh step; firstRefreshData writes unexpected failures here before
     * wrapping them.
     */
    private static final Log log = LogFactory.getLog(kd.epm.eb.formplugin.report.reportview.FixReportProcess.class);
    /**
     * Passed to the POISpreadContainer that getspreadContainer builds lazily, so it must be set
     * before that first call.
     */
    private XSSFWorkbook workbook = null;
    private String fileName = null;
    private String sheetName = null;

    /**
     * 最大刷新行数
     */
    private static final int MAX_REFRESH_ROWS = 500000;

    /**
     *批量导出行数
     */
    private boolean batchRefreshRows = true;
    /**
     * Number of rows per refreshCellData call in batch mode; must be positive, because the batch
     * loop steps by this value and a zero would never advance.
     */
    private int batchRowSize = 1000;

    /**
     * 是否从olap更新数据
     */
    private boolean isRefreshData = true;
    /**
     * 是否有预览模板
     */
    private boolean rebuildWithPreviewData;

    /**
     * 导出类型
     */
    private ReportExportTypeEnum exportTypeEnum;

    /**
     * 导出日志ID
     * 判断是否取消导出所用
     */
    private Long exportLogId;


    /**
     * 最大导出大小 默认200万
     * 若超过该值，抛出异常
     */
    private int maxExportSize = 2_000_000;


    //是否为导入数据
    private boolean isImportData = false;

    /**
     * poi版的spreadProcess构造方法
     */
    public POIFixReportProcess(ISpreadContainer spreadContainer, String sheetName, ReportExportTypeEnum exportTypeEnum, boolean isRefreshData) {
        // Leaves exportLogId null and maxExportSize at its default of 2,000,000.
        super();
        this.spreadContainer = spreadContainer;
        this.isRefreshData = isRefreshData;
        this.sheetName = sheetName;
        this.exportTypeEnum = exportTypeEnum;
    }

    /**
     * Export variant that also carries the log id used for cancellation checks and a custom cap on
     * the total value count.
     */
    public POIFixReportProcess(Long exportLogId, ISpreadContainer spreadContainer, String sheetName, ReportExportTypeEnum exportTypeEnum, boolean isRefreshData, int maxExportSize, int maxExportFloatRowSize) {
        super();
        this.exportLogId = exportLogId;
        this.spreadContainer = spreadContainer;
        this.isRefreshData = isRefreshData;
        this.sheetName = sheetName;
        this.exportTypeEnum = exportTypeEnum;
        this.maxExportSize = maxExportSize;
    }

    public void setImportData(boolean isImportData) {
        this.isImportData = isImportData;
    }

    public void setSpreadContainer(ISpreadContainer spreadContainer) {
        this.spreadContainer = spreadContainer;
    }

    public ReportExportTypeEnum getExportTypeEnum() {
        return exportTypeEnum;
    }

    public void setExportTypeEnum(ReportExportTypeEnum exportTypeEnum) {
        this.exportTypeEnum = exportTypeEnum;
    }

    public boolean isRefreshData() {
        return isRefreshData;
    }

    public void setRefreshData(boolean refreshData) {
        isRefreshData = refreshData;
    }

    /**
     * 构建单页面平视图数据
     */
    protected void rebuildPageView() {
        // Draws the page-view panel with no form view, no page locking and hidden dimensions left
        // out, applying the default members, extra filters and drill-through key held by this
        // process.
        ITemplateModel templateModel = this.getTemplateModel();

        //设置缓存变量
        setCacheVar(templateModel, SpreadTypeEnum.SPREADTYPE_REPORT.getIndex());

        //绘制界面
        PageViewPanelDraw pageViewPanelDraw = new PageViewPanelDraw(null, templateModel, getSpreadManager());
        pageViewPanelDraw.setNeedlockpage(false);
        pageViewPanelDraw.setShowHideDim(false);
        pageViewPanelDraw.setDefaultDimMember(this.getDefaultDimMember());
        pageViewPanelDraw.setExtraQfilter(this.getExtraQfilter());
        pageViewPanelDraw.setDrillthrough_key(getDrillthrough_key());
        pageViewPanelDraw.build();
    }


    @Override
    protected void invokeSpreadJson() {
        // Reset on every call so a result from an earlier template does not carry over into the
        // check below.
        this.rebuildWithPreviewData = false;
        // Looks up a stored spread serialization for this template id; when it is present, the
        // layout is rebuilt from it instead of from the template json.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_exportinfo", "spreadserial", new QFilter[]{new QFilter("template", "=", getTemplateModel().getTemplateBaseInfo().getId())});
        if (dynamicObject != null){
            String serial = dynamicObject.getString("spreadserial");
            if (StringUtils.isNotEmpty(serial)) {
                //设置为有预览数据
                this.rebuildWithPreviewData = true;
                getspreadContainer().rebuildSpread(serial);

                //如有预览数据导致冻结线覆盖，去掉冻结线
                super.invokeDeleteRowCol(false);
            }
        }

        if (!this.rebuildWithPreviewData)
            super.invokeSpreadJson();
    }

    /**
     * During import the freeze step is skipped entirely; export keeps the parent behaviour.
     */
    @Override
    protected void resolveSpreadLock() {
        //导入数据时不处理冻结
        if (!this.isImportData)
            super.resolveSpreadLock();
    }

    @Override
    protected void afterResolveStyles() {
        super.afterResolveStyles();
    }

    /**
     * 先执行一遍浮动行来获得最大行号，再全量刷新数据。
     */
    @Override
    protected void firstRefreshData() {
        // When data refresh is off, this method and both refresh methods below return at once, so
        // the sheet keeps only its layout.
        if (!this.isRefreshData){
            return;
        }
        try{
            OlapQuerySync olapQuerySync = new OlapQuerySync(this.getTemplateModel(), this.getSpreadManager(), this.getspreadContainer(),this.getModelCacheHelper());
            olapQuerySync.setProcessId(getTaskProcessId());
            olapQuerySync.setProcessType(getProcessType());

            // Resolves the current entity from its view id and number; if no member is found, the
            // org numbers stay unset on the query and on this process.
            Member orgMember = this.getModelCacheHelper().getMember(SysDimensionEnum.Entity.getNumber(), IDUtils.toLong(this.getCurrentEntityViewId()), this.getCurrentEntityNumber());
            if (orgMember != null) {
                olapQuerySync.setCurrentOrgLongNumber(orgMember.getLongNumber());
                olapQuerySync.setCurrentOrgNumber(orgMember.getNumber());
                setCurrentEntityLongNumber(orgMember.getLongNumber());
            }
            // Reads the serialized filters stored by setFilterMemberMap; an empty list skips the
            // resolution below and leaves the query without member filters.
            List<Map<String, List<MemberCondition>>> filterMemberList = this.getFilterWithFilterAndCentralized();
            List<Map<String, Set<String>>> filterMemberNumberList = new ArrayList<>(filterMemberList.size());
            if (CollectionUtils.isNotEmpty(filterMemberList)){
                MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(this.getTemplateModel().getModelId());
                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getTemplateModel().getModelId());
                Long bizModel = this.getTemplateModel().getTemplateBaseInfo().getBizModel();
                // Converts each filter's member conditions into plain member numbers per dimension
                // and appends them to filterMemberNumberList.
                ReportDimFilterUtils.resolveFilterMember(filterMemberList,memberPropCache,modelCacheHelper, filterMemberNumberList,bizModel,this.getCurrentEntityNumber());
            }
            if (CollectionUtils.isNotEmpty(filterMemberNumberList)){
                olapQuerySync.setFilterMemberNumberList(filterMemberNumberList);
            }

            //只查询浮动行，刷新行列数据放到下面做。
            List<FloatRows> floatRows = olapQuerySync.onlyQueryFloatMembers();
            List<MultiAreaManager> multiAreaManager = this.getSpreadManager().getMultiAreaManager();
            // Prunes float rows by filter. Only float areas whose MultiAreaManager area index
            // equals the float row number and that have row-partition dimensions take part. Only
            // filters whose every key is a partition dimension are applied. Areas with no matching
            // manager are left untouched.
            if (CollectionUtils.isNotEmpty(filterMemberNumberList) && CollectionUtils.isNotEmpty(floatRows)){
                for (FloatRows floatRow : floatRows) {
                    Optional<MultiAreaManager> multiAreaManagerFind = multiAreaManager.stream().filter(x -> x.getAreaIndex().equals(floatRow.getNumber())).findFirst();
                    if(CollectionUtils.isEmpty(floatRow.getFloatRows())){
                        continue;
                    }
                    //按过滤条件只保留符合的浮动行
                    if(multiAreaManagerFind.isPresent()){
                        MultiAreaManager manager = multiAreaManagerFind.get();
                        List<String> rowpartitionDims = manager.getRowpartitionDims();
                        if(CollectionUtils.isEmpty(rowpartitionDims)){
                            continue;
                        }
                        List<Map<String, Set<String>>> needFilterCollection = new ArrayList<>(16);
                        for (Map<String, Set<String>> filter : filterMemberNumberList){
                            Set<String> keys = new HashSet<>(filter.keySet());
                            if(keys.size() == 0){
                                continue;
                            }
                            //取过滤条件与分区维交集
                            keys.retainAll(rowpartitionDims);
                            // After retainAll, equal sizes mean no filter key was dropped. For
                            // example, with partition dims {Account} a filter {Account} is kept,
                            // while {Account, Entity} shrinks to one key and is skipped.
                            if (keys.size() == filter.size()){
                                needFilterCollection.add(filter);
                            }
                        }
                        if(CollectionUtils.isEmpty(needFilterCollection)){
                            continue;
                        }

                        List<FloatRows.FloatRow> floatRows1 = floatRow.getFloatRows();
                        Iterator<FloatRows.FloatRow> iterator = floatRows1.iterator();
                        while (iterator.hasNext()){
                            FloatRows.FloatRow next = iterator.next();
                            // Within one filter a row fails if any partition dimension with a
                            // non-empty member set does not list the row's member. The member is
                            // taken from colItems at the same index as the dimension in floatDims.
                            Set<Boolean> needRemove = new HashSet<>(needFilterCollection.size());
                            for (Map<String, Set<String>> filterMap : needFilterCollection) {
                                Boolean oneFilterNeedRemove = Boolean.FALSE;
                                for (int i = 0; i < floatRow.getFloatDims().size(); i++) {
                                    String dimnumber = (String) floatRow.getFloatDims().get(i);
                                    if(!rowpartitionDims.contains(dimnumber)){
                                        continue;
                                    }
                                    Set<String> filterMembers = filterMap.get(dimnumber);
                                    String member = (String) next.getColItems().get(i);
                                    if(!CollectionUtils.isEmpty(filterMembers) && !filterMembers.contains(member)){
                                        oneFilterNeedRemove = Boolean.TRUE;
                                        break;
                                    }
                                }
                                needRemove.add(oneFilterNeedRemove);
                            }
                            // A row is removed only when every applicable filter marks it for
                            // removal, so passing one filter keeps it. For example, with filters
                            // {Account:{A1}} and {Account:{A2}}, a row with A2 stays and a row
                            // with A3 is removed.
                            if(!needRemove.contains(Boolean.FALSE)){
                                iterator.remove();
                            }
                        }
                    }
                }
            }
            sortFloatRows(floatRows);

            //设置spread行序号及spread行样式信息
            setRowSeqAndRowForamt(floatRows);

            //调用refreshCellData()之前，设置浮动行名
            this.refreshFloatMembers(new OlapQuerySync.ViewArea(0,MAX_REFRESH_ROWS,0,50),floatRows);

            //清空  再刷新
            removeRefreshRows();
            // Each slice covers batchRowSize rows. With the default of 1,000 the loop makes 500
            // calls, and the cancel check runs on the call at index 0 and then on every thousandth
            // call. Passing null float rows makes refreshCellData skip renaming the float members.
            if(isBatchRefreshRows()){
                int index = 0;
                for (int i = 0; i < MAX_REFRESH_ROWS; i += batchRowSize) {
                    // 每一千个批次判断一次是否有导出取消操作
                    if(index++ % 1000 == 0){
                        ExportExceptionHelper.getInstance().judgeExportCancel(exportLogId);
                    }
                    // The range runs from 0 to the fixed limit no matter how many rows the sheet
                    // really has, so later slices may find no members and return early.
                    this.refreshCellData(false, new OlapQuerySync.ViewArea(i,i + batchRowSize, 0, 50), false,null);
                }
            }else {
                this.refreshCellData(false, new OlapQuerySync.ViewArea(0,MAX_REFRESH_ROWS, 0, 50), false,null);
            }
            // 判断是否超过最大导出大小（默认200万）
            ExportExceptionHelper.getInstance().judgeMaxExportSize(totalValueSize, maxExportSize);

        }catch (Exception e){
            // Any of these four export exceptions means the export as a whole should stop, so it
            // is passed up without wrapping.
            if (e instanceof KDEpmExportMaxFloatRowException
                    || e instanceof KDEpmExportMaxException
                    || e instanceof KDEpmExportCancelException
                    || e instanceof KDEpmExportTimeoutException) {
                // 上面四种异常需要原样抛出
                throw e;
            }
            // The rethrow keeps only the message; the original stack trace and cause are not
            // attached.
            if(e instanceof KDBizException){
                // 业务异常不打印日志，按原消息抛出
                throw new KDBizException(e.getMessage());
            }
            // 其他异常在这里统一打印日志并封装
            log.error("POIFixReportProcess firstRefreshData:"+e.getMessage(), e);
            // If the exception has no message, the full throwable text is used so the wrapped
            // error still shows the cause together with the template name.
            String errorInfo = e.getMessage();
            if (org.apache.commons.lang3.StringUtils.isBlank(errorInfo)) {
                errorInfo = ThrowableHelper.toString(e);
            }
            throw new KDBizException(ResManager.loadResFormat("模板“%1”导出数据查询多维数据时发生异常：%2。",
                    "POIFixReportProcess_01", "epm-eb-formplugin", getTemplateModel().getTemplateBaseInfo().getName(), errorInfo));
        }
    }

    /**
     * 只更新浮动行名
     * 不更新行列维度名称
     */
    @Override
    protected void refreshFloatMembers(OlapQuerySync.ViewArea viewArea, List<FloatRows> floatRows) {
        if (!this.isRefreshData){
            return;
        }
        // Returns without action when the template has no float areas or when no float rows were
        // passed, which is the case for each batch call from firstRefreshData.
        if (!this.getSpreadManager().isHasFloat()) {
            return;
        }
        if (floatRows == null || floatRows.isEmpty()){
            return;
        }
        //只设置浮动行名
        // 自动浮动
        AutoFloatHelper autoFloatHelper = new AutoFloatHelper(this.getView(), getSpreadManager(), getspreadContainer(), getTemplateModel(), exportTypeEnum == ReportExportTypeEnum.EXPORT_TEMPLATE);
        autoFloatHelper.setMemberDisplayType(this.getMemberDisplayType());
        // A single area range is marked "onlyone"; with more than one, the overlap kind is worked
        // out from the row and column ranges of the areas.
        String areaOverLap = "onlyone";
        if (this.getTemplateModel().getAreaRanges().size() > 1){
            areaOverLap = FixTemplateProcessHelper.checkRowColOverlapOnAreas(this.getTemplateModel().getAreaRanges());
        }
        autoFloatHelper.setAreaOverLap(areaOverLap);
        autoFloatHelper.setCurrentEntityMember(this.getCurrentEntityNumber());
        autoFloatHelper.setFilterMemberList(this.getFilterWithFilterAndCentralized());
        // The row span of the view area, for example 500,000 for rows 0 to 500,000; the final true
        // argument limits the helper to updating float names.
        int rows = viewArea.getEndrow() - viewArea.getStartrow();
        //设置onlyUpdateFloatName
        autoFloatHelper.autoFloatByMember(floatRows,rows,true);
        // 缓存SpreadManager信息
        cacheSpreadManager();

        // Rows that the template's own filter excludes are logged and hidden in the container, not
        // removed.
        Set<Integer> needHiddenByTemplateFilter = hiddenByTemplateFilter(floatRows, viewArea);
        if(CollectionUtils.isNotEmpty(needHiddenByTemplateFilter)){
            CommonServiceHelper.handleLog(log, "needHiddenByTemplateFilter", JSONUtils.toString(needHiddenByTemplateFilter));
            getspreadContainer().setRowsVisible(new ArrayList<>(needHiddenByTemplateFilter), false);
        }
    }
    /**
     * Grows by the size of each query result and is never reset in this class; the cap check in
     * firstRefreshData reads it.
     */
    private int totalValueSize = 0;
    @Override
    protected void refreshCellData(boolean isSave, OlapQuerySync.ViewArea viewArea, boolean needSyncRefreshData, List<FloatRows> floatRows) {
        if (!this.isRefreshData){
            return;
        }
        // Without a view area or any template area range there is nothing to query.
        if (viewArea == null || this.getTemplateModel() == null || this.getTemplateModel().getAreaRanges() == null || this.getTemplateModel().getAreaRanges().isEmpty()) {
            return;
        }
        refreshFloatMembers(viewArea, floatRows);
        //行列维度name处理后，重新刷新行列单元格。
        Map<String, Set<CellDimMember>> allDimMems = getAllDimensionMembers(viewArea);
        // Returns early when no dimension members fall inside the view area, which skips both the
        // query and the count.
        if (allDimMems == null || allDimMems.size() <= 0) {
            return;
        }
        OlapQuerySync olapQuerySync = new OlapQuerySync(this.getTemplateModel(), this.getSpreadManager(), this.getspreadContainer(), this.getView().getPageId(),viewArea, getRefreshedRows(), allDimMems, this.getModelCacheHelper());
        // The report id is read from the page cache entry "current_report_id".
        olapQuerySync.setRptEntityId(IDUtils.toLong(this.getPageCache().get("current_report_id")));
        olapQuerySync.setProcessId(getTaskProcessId());
        olapQuerySync.setProcessType(getProcessType());
        Set<Long> bizRuleSet = getBizRules();
        if (bizRuleSet != null && bizRuleSet.size() > 0) {
            olapQuerySync.setBizRules(bizRuleSet);
        }
        olapQuerySync.setIsRuleExecution(this.isRuleExecution());
        // 远程更新数据
        olapQuerySync.setExport(true);
        Counter counter = new Counter();
        Map<MembersKey, Object> datas = olapQuerySync.onlyQueryData(counter, false);
        if (datas != null) {
            totalValueSize += datas.size();
        }
        olapQuerySync.refreshFixCellData(datas,counter);
        // 缓存SpreadManager信息
        cacheSpreadManager();
    }

    /**
     * 只有关联行小于0时视为在刷新区域之外
     */
    @Override
    protected boolean outsideViewArea(Set<Integer> refreshedRows,int row, int relatedRow) {
        // The row position and the refreshed set are ignored; only a negative related row is
        // treated as outside, so rows beyond the current slice still count as inside.
        return relatedRow < 0;
    }

    @Override
    public boolean isExportTemplate()
    {
        // Export-template mode also makes refreshFloatMembers pass true to AutoFloatHelper.
        return exportTypeEnum == ReportExportTypeEnum.EXPORT_TEMPLATE;
    }

    @Override
    public void setRowColMemberForExportTemplate(Member member, ECell c, String memNumber)
    {
        // Writes the member's display name into the cell; a null member leaves the cell as it is,
        // and memNumber is not used.
        if (member != null)
            c.setValue(member.getName());
    }

    protected void setPanelVisible() {

    }

    protected void iniControl() {

    }

    @Override
    protected void hideOrShowMenu() {

    }

    //从缓存获取
    @Override
    public IEbSpreadManager getSpreadManager() {
        // Loads once from the page cache and then reuses the field. A cached string without
        // "areaManager" is not deserialized, so this can return null.
        if(this.ebSpreadManager != null){
            return this.ebSpreadManager;
        }
        String serial = (String)getPageCache().get("spread_mananger_cache_key");
        if(StringUtils.isNotEmpty(serial) && serial.contains("areaManager")){
            this.ebSpreadManager = FixSpreadManagerSerializerUtil.read(serial);
        }
        return this.ebSpreadManager;
    }

    //导出时不缓存
    @Override
    public void cacheSpreadManager() {

    }

    /**
     * Builds a map from each page-view dimension key to its selected member number and saves with
     * that page context.
     */
    @Override
    public boolean beginSaveReportData() {
        IEbSpreadManager ebSpreadManager = this.getSpreadManager();
        Map<String, String> pageViewMemberMap = new HashMap<>(16);
        for(Map.Entry<String, PageViewDimMember> pageviewdim : ebSpreadManager.getPageViewDims().entrySet()){
            pageViewMemberMap.put(pageviewdim.getKey(), pageviewdim.getValue().getNumber());
        }
        return doSaveReportData(pageViewMemberMap);
    }

    public boolean isBatchRefreshRows() {
        return batchRefreshRows;
    }

    public void setBatchRefreshRows(boolean batchRefreshRows) {
        this.batchRefreshRows = batchRefreshRows;
    }

    public int getBatchRowSize() {
        return batchRowSize;
    }

    public void setBatchRowSize(int batchRowSize) {
        this.batchRowSize = batchRowSize;
    }

    @Override
    public ISpreadContainer getspreadContainer() {
        // Created on first use from the workbook, file name, sheet name and export log id present
        // at that moment; later changes to those fields do not reach an existing container.
        if(spreadContainer == null){
            spreadContainer = new POISpreadContainer(workbook, fileName, sheetName, exportLogId);
        }
        return spreadContainer;
    }

    /**
     * Casts the field directly, so the container must already be a POISpreadContainer. Rather than
     * opening a picker, it stores the F7 result in the container's operate map under
     * "backFloatF7Scopes" and returns false.
     */
    @Override
    protected boolean backFloatF7Scopes(String dimNumber, MemberF7Parameter f7Param, Set<Long> seletedIds, boolean isQuickAddNew) {
        ((POISpreadContainer)this.spreadContainer).getOperateMaps().put("backFloatF7Scopes",this.getF7Result(dimNumber,f7Param));
        return false;
    }

    @Override
    public Boolean checkDimNeedRelationFilter(String dim) {
        // Import data is written without relation filtering on any dimension; only export defers
        // to the parent.
        if(this.isImportData) {
            //导入数据时不做关系过滤
            return Boolean.FALSE;
        }
        return super.checkDimNeedRelationFilter(dim);
    }

    public Workbook getWorkbook() {
        return workbook;
    }

    public void setWorkbook(XSSFWorkbook workbook) {
        this.workbook = workbook;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    @Override
    public void cellValueUpdate(CellValueEvent cellValueEvent) {
        // Runs the parent handling first and then forces the flag off, so a formula cell is never
        // set to null.
        super.cellValueUpdate(cellValueEvent);
        //公式单元格不能设为空
        cellValueEvent.setSetValueNull(false);
    }
    @Override
    public String getBizEntityNumber() {
        // A null export type means the process is importing, and a localized label is returned in
        // place of an entity number.
        if (exportTypeEnum == null) {
            return ResManager.loadKDString("导入数据","POIFixReportProcess_04","epm-eb-formplugin", new Object[0]);
        }
        return super.getBizEntityNumber();
    }

    @Override
    public void setFilterMemberMap(List<Map<String, List<MemberCondition>>> filterMemberMap) {
        //批量导出用pagecache做缓存，不能用视图缓存
        if (CollectionUtils.isNotEmpty(filterMemberMap)) {
            // Stored under the process id plus "filterMemberCache" so each batch process keeps its
            // own filters. An empty or null list writes nothing, so any value stored before stays
            // in place.
            this.getPageCache().put(this.getProcessId() + "filterMemberCache", ObjectSerialUtil.toByteSerialized(filterMemberMap));
        }
    }

    @Override
    public void handleFilterHidden(List<Map<String, List<MemberCondition>>> filterMemberList) {
        super.handleFilterHidden(filterMemberList);
    }

    //导出取过滤维度可能多个
    @Override
    public List<Map<String, List<MemberCondition>>> getFilterWithFilterAndCentralized() {
        // Reads the value stored by setFilterMemberMap under the same key. If nothing was stored,
        // it returns a new empty list instead of null.
        String filterInfoStr = this.getPageCache().get(this.getProcessId() + "filterMemberCache");
        if (StringUtils.isEmpty(filterInfoStr)) {
            return new ArrayList<>(16);
        }
        return (List<Map<String, List<MemberCondition>>>) ObjectSerialUtil.deSerializedBytes(filterInfoStr);
    }

    //导出的公式填充需要CellValue的度量成员
    private Member currentCellMetricMember = null;
    /**
     * Holds the metric member from the most recent F7 lookup, which formula filling reads for the
     * current cell.
     */
    public Member getCurrentCellMetricMember(){
        return this.currentCellMetricMember;
    }
    /**
     * The parent runs first, and the member is recorded even if it is null.
     */
    @Override
    public void afterEnumSpreadF7LookUpData(Member metricMember){
        super.afterEnumSpreadF7LookUpData(metricMember);
        currentCellMetricMember = metricMember;
    }

    @Override
    protected void putInSaveDataContext(BgTemplate templateBaseInfo){
        // 记录追踪信息并设置报表导入的保存上下文
        OlapTraceServiceHelper.setTraceOpInfo(templateBaseInfo.getNumber());
        // Tags the trace with the template number and marks the coming save as a report import for
        // the data audit.
        OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.ReportImport));
    }

    @Override
    protected void replaceFormulaCellValue(int displayTypeIndex) {
        super.replaceFormulaCellValue(displayTypeIndex);

        // Formula cells are evaluated only when the spread manager has formulas and the container
        // is POI-backed with its own formula cell map.
        Map<String, Map<String, String>> formulaMap = this.getSpreadManager().getFormulaMap();
        if(formulaMap == null || formulaMap.size() <= 0) {
            return;
        }
        //共享导入的formulaMap没有=，需要另外存储公式格式
        if(!(this.getspreadContainer() instanceof POISpreadContainer))
            return;
        Map<String, String> formulaCellsMap = ((POISpreadContainer)this.getspreadContainer()).getFormulaCellsMap();
        if(formulaCellsMap == null || formulaCellsMap.size() <= 0)
            return;
        XSSFFormulaEvaluator evaluator = ((POISpreadContainer)this.getspreadContainer()).getWorkbook().getCreationHelper().createFormulaEvaluator();
        for (Map.Entry<String, String> entry : formulaCellsMap.entrySet()){
            String key = entry.getKey();
            // Keys must have the form "row:col" with integer parts used as zero-based POI indexes,
            // so "3:5" points to row index 3 and column index 5. Keys with any other part count,
            // missing rows or cells, and non-formula cells are skipped.
            String[] split = key.split(":");
            if (split.length != 2) {continue;}
            XSSFRow row = ((POISpreadContainer) this.getspreadContainer()).getSheet().getRow(Integer.parseInt(split[0]));
            if (row == null) {continue;}
            XSSFCell cell1 = row.getCell(Integer.parseInt(split[1]));
            if (cell1 == null || cell1.getCellType() != CellType.FORMULA) {continue;}
            // Computes the formula and stores its cached result in the cell, leaving the formula
            // itself in place.
            evaluator.evaluateFormulaCell(cell1);
        }
    }
}
