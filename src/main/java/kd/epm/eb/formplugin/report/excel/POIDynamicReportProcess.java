/*
 * Runs a dynamic budget report without a visible form so its cells can be filled from OLAP for
 * export, or its data saved on import. Hooks for menus, controls and panels are left empty. The
 * page view is built without a page lock. Cell data is fetched by OlapQuerySync over row windows,
 * and the number of values returned is summed and checked against maxExportSize once the first
 * refresh ends. Filter conditions are kept serialized in the page cache under the process id. The
 * spread container is built from the workbook, file name and sheet name the first time it is asked
 * for, if none was given.
 */
package kd.epm.eb.formplugin.report.excel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.enums.SpreadTypeEnum;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.report.excel.ExportExceptionHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.report.reportview.DynamicReportProcess;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.command.event.CellValueEvent;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.control.POISpreadContainer;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.pageviewpanel.PageViewPanelDraw;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 动态报表导出实现类
 */
public class POIDynamicReportProcess extends DynamicReportProcess {

    /**
     * Read only when getspreadContainer has to build a POISpreadContainer, so it must be set
     * before that first call.
     */
    private XSSFWorkbook workbook = null;

    private String fileName = null;

    private String sheetName = null;

    /**
     * When true, firstRefreshData queries the sheet in windows of batchRowSize rows instead of one
     * query over every row.
     */
    private boolean batchRefreshRows = false; //是否采用批量刷新数据

    /**
     * Window height for batch refresh; it must be positive, because the loop in firstRefreshData
     * advances by this amount.
     */
    private int batchRowSize = 1000;  //每批次刷新数据行数

    /**
     * When false, both firstRefreshData and refreshCellData return at once and no OLAP query is
     * made.
     */
    private boolean isRefreshData = true;   //是否要刷新数据，默认为要刷新数据

    /**
     * When true, beforeResolveStyles skips the parent's style resolution.
     */
    private boolean isImportData = false;    //是否导入数据

    /**
     * Handed to POISpreadContainer when getspreadContainer builds one; the three-argument
     * constructor leaves it null.
     */
    private Long exportLogId;

    /**
     * Ceiling that totalValueSize is checked against after the first refresh; the three-argument
     * constructor keeps 2000000.
     */
    private int maxExportSize = 2000000;

    /**
     * The container may be null here, in which case getspreadContainer builds a POISpreadContainer
     * later; exportLogId stays null and maxExportSize keeps its default.
     */
    public POIDynamicReportProcess(ISpreadContainer spreadContainer,
                                   String sheetName, boolean isRefreshData) {
        this.spreadContainer = spreadContainer;
        this.isRefreshData = isRefreshData;
        this.sheetName = sheetName;
    }

    public POIDynamicReportProcess(Long exportLogId,ISpreadContainer spreadContainer,
                                   String sheetName, boolean isRefreshData, int maxExportSize) {
        this.exportLogId = exportLogId;
        this.spreadContainer = spreadContainer;
        this.isRefreshData = isRefreshData;
        this.sheetName = sheetName;
        this.maxExportSize = maxExportSize;
    }

    public boolean isImportData() {
        return isImportData;
    }

    public void setImportData(boolean importData) {
        isImportData = importData;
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

    public boolean isRefreshData() {
        return isRefreshData;
    }

    public void setRefreshData(boolean refreshData) {
        isRefreshData = refreshData;
    }

    /**
     * Only initService runs; view, template model and ids are set by the caller after this, as
     * DataExportCommand does.
     */
    @Override
    public void initialize() {
        initService();
    }


    @Override
    protected void beforeResolveStyles() {
        if (!isImportData) {
            super.beforeResolveStyles();
        }
    }

    /**
     * Kept empty so no form control is touched.
     */
    protected void iniControl() {
    }

    @Override
    protected void hideOrShowMenu() {
    }

    protected void setPanelVisible() {
    }

    /**
     * Caches template variables as a report-type spread, then draws the page view with page
     * locking off, permission checks on, hidden dimensions not shown, and the default members,
     * extra filter and drill-through key applied.
     */
    @Override
    protected void rebuildPageView() {
        ITemplateModel templateModel = this.getTemplateModel();
        this.setCacheVar(templateModel, SpreadTypeEnum.SPREADTYPE_REPORT.getIndex());
        PageViewPanelDraw pageViewPanelDraw = new PageViewPanelDraw(null, templateModel,
                this.getSpreadManager());
        pageViewPanelDraw.setNeedlockpage(false);
        pageViewPanelDraw.setNeedCheckPerm(true);
        pageViewPanelDraw.setShowHideDim(false);
        pageViewPanelDraw.setDefaultDimMember(getDefaultDimMember());
        pageViewPanelDraw.setExtraQfilter(this.getExtraQfilter());
        pageViewPanelDraw.setDrillthrough_key(this.getDrillthrough_key());
        pageViewPanelDraw.build();
    }

    @Override
    protected void firstRefreshData() {
        // With refresh off, the size check below is skipped as well.
        if (!isRefreshData) {
            return;
        }
        // Clears the record of refreshed rows so that every row is queried again in this pass.
        removeRefreshRows();
        // realMaxRows counts rows, so the last index is one less; columns 0 to 50 form the fixed
        // column window for every query below.
        int lastRowIndex = getSpreadManager().getEbook().getSheet(0).getRealMaxRows() - 1;
        if (isBatchRefreshRows()) {
            int count = batchRowSize;
            // Example: realMaxRows 2501 gives lastRowIndex 2500, and with 1000 rows per batch the
            // windows are (0,1000), (1000,2000) and (2000,2500).
            for (int i = 0; i < lastRowIndex; i += count) {
                int endRow = i + count;
                if (endRow > lastRowIndex) {
                    endRow = lastRowIndex;
                }
                this.refreshCellData(false, new OlapQuerySync.ViewArea(i, endRow, 0, 50), false);
            }
        } else {
            this.refreshCellData(false, new OlapQuerySync.ViewArea(0, lastRowIndex, 0, 50), false);
        }
        // Runs once after all windows, so the summed count is checked against the limit, not the
        // count of one window.
        ExportExceptionHelper.getInstance().judgeMaxExportSize(totalValueSize, maxExportSize);
    }

    /**
     * Running total of values returned by OlapQuerySync across every refreshCellData call on this
     * instance.
     */
    private int totalValueSize = 0;

    /**
     * Returns with nothing done when refresh is off, there is no area, all data is already
     * refreshed or no dimension members are found. Otherwise it queries the area through
     * OlapQuerySync, adds the returned count, and records the area as refreshed.
     */
    @Override
    protected void refreshCellData(boolean isSave, OlapQuerySync.ViewArea viewArea, boolean needASyncRefreshData) {
        if (!isRefreshData) {
            return;
        }
        if (viewArea == null) {
            return;
        }
        Map<String, Set<CellDimMember>> alldimensionWithMembers = this.getAllDimensionMembers(viewArea);
        if (allDataIsRefresh || alldimensionWithMembers == null) {
            return;
        }
        OlapQuerySync olapQuerySync = new OlapQuerySync(this.getTemplateModel(),
                getSpreadManager(),
                getspreadContainer(),
                this.getView().getPageId(),
                viewArea,
                getRefreshedRows(),
                alldimensionWithMembers,
                this.getModelCacheHelper());

        // "current_report_id" is put in the page cache by DataExportCommand.cacheContextParam
        // before the plugin is built.
        olapQuerySync.setRptEntityId(IDUtils.toLong(this.getPageCache().get("current_report_id")));
        olapQuerySync.setProcessId(getTaskProcessId());
        olapQuerySync.setProcessType(this.getProcessType());
        Set<Long> bizRuleSet = this.getBizRules();
        // Business rules are passed only when at least one is present.
        if (bizRuleSet != null && bizRuleSet.size() > 0) {
            olapQuerySync.setBizRules(bizRuleSet);
        }
        olapQuerySync.setIsRuleExecution(this.isRuleExecution());
        olapQuerySync.setExport(true);
        int dataSize = olapQuerySync.refreshCellData(false);
        this.totalValueSize += dataSize;
        // Records this area so that later queries are given these rows through getRefreshedRows.
        cacheRefreshRows(viewArea);
        cacheSpreadManager();
    }


    /**
     * Left empty, so the spread manager is not written to the page cache after each refresh.
     */
    @Override
    public void cacheSpreadManager() {
    }

    /**
     * 保存
     */
    @Override
    public boolean beginSaveReportData() {
        // Maps each page dimension key to its member number, for example Entity to the selected
        // organisation's number, and saves with that map.
        Map<String, String> pageViewMemberMap = new HashMap<>(16);
        for (Map.Entry<String, PageViewDimMember> pageviewdim : ebSpreadManager.getPageViewDims().entrySet()) {
            pageViewMemberMap.put(pageviewdim.getKey(), pageviewdim.getValue().getNumber());
        }
        return this.doSaveReportData(pageViewMemberMap);
    }

    /**
     * 保存前的准备工作
     */
    @Override
    protected void putInSaveDataContext(BgTemplate templateBaseInfo) {
        // Tags the OLAP trace with the template number and marks the save as a ReportImport audit
        // event.
        OlapTraceServiceHelper.setTraceOpInfo(templateBaseInfo.getNumber());
        OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.ReportImport));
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
        // The container is built at most once; later calls return the same instance until
        // setSpreadContainer replaces it.
        if (spreadContainer == null) {
            spreadContainer = new POISpreadContainer(this.workbook,
                    this.fileName, this.sheetName, exportLogId);
        }

        return spreadContainer;
    }

    public void setSpreadContainer(ISpreadContainer spreadContainer) {
        this.spreadContainer = spreadContainer;
    }

    public Workbook getWorkbook() {
        return this.workbook;
    }


    @Override
    public void cellValueUpdate(CellValueEvent cellValueEvent) {
        // Whatever the parent sets, the event's set-value-null flag is forced back to false.
        super.cellValueUpdate(cellValueEvent);
        cellValueEvent.setSetValueNull(false);
    }

    @Override
    public String getBizEntityNumber() {
        // With no sheet name, the localized label "Import data" stands in as the business entity
        // number.
        if (StringUtils.isEmpty(sheetName)) {
            return ResManager.loadKDString("导入数据", "POIFixReportProcess_04", "epm-eb-formplugin");
        }
        return super.getBizEntityNumber();
    }

    @Override
    public void setFilterMemberMap(List<Map<String, List<MemberCondition>>> filterMemberMap) {
        // A null or empty list is ignored, which leaves any filter cached earlier for this process
        // in place.
        if (CollectionUtils.isNotEmpty(filterMemberMap)) {
            getPageCache().put(getProcessId() + "filterMemberCache", ObjectSerialUtil.toByteSerialized(filterMemberMap));
        }
    }


    @Override
    public List<Map<String, List<MemberCondition>>> getFilterWithFilterAndCentralized() {
        // Reads the entry that setFilterMemberMap wrote; with none cached, an empty list is
        // returned.
        String filterInfoStr = getPageCache().get(getProcessId() + "filterMemberCache");
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(filterInfoStr)) {
            return new ArrayList<>(16);
        }
        return (List<Map<String, List<MemberCondition>>>) ObjectSerialUtil.deSerializedBytes(filterInfoStr);
    }


    /**
     * Metric member of the most recent F7 lookup enumeration, set in afterEnumSpreadF7LookUpData.
     */
    private Member currentCellMetricMember = null;

    public Member getCurrentCellMetricMember() {
        return currentCellMetricMember;
    }

    @Override
    public void afterEnumSpreadF7LookUpData(Member metricMember) {
        super.afterEnumSpreadF7LookUpData(metricMember);
        currentCellMetricMember = metricMember;
    }

}
