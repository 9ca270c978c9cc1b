/*
 * Drives a budget report spreadsheet. The template model and spread manager live in the page
 * cache, and visible rows load lazily from OLAP through virtualModelCallBack and refreshCellData.
 * Remaining rows may load on a background ReportTherad whose sheet is merged on a later callback.
 * Edits from cellValueUpdate and setSpreadF7Item set the sheet's changed flag or the
 * adjustment-record cache, and beginSaveReportData writes them while skipping locked, hidden and
 * empty cells. Refreshed rows, hidden rows and columns, the data unit and the current thread name
 * sit in shared page-cache keys, so a changed manager must be re-cached.
 */
package kd.epm.eb.formplugin.report.reportview;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.centralrelation.CentralRelationShotService;
import kd.epm.eb.business.servicehelper.DimensionPropertyServiceHelper;
import kd.epm.eb.business.template.TemplateFormulaUtil;
import kd.epm.eb.common.adjrecord.AdjustRecordCacheHelper;
import kd.epm.eb.common.adjrecord.AdjustRecordParam;
import kd.epm.eb.common.adjrecord.AdjustSaveDto;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.approveBill.Entity.RejectStatus;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.decompose.entity.AdjustParam;
import kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.GroupNodeTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SpreadTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.examine.bo.ExamineCheckMemGroup;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.pojo.ReportOrTaskPojo;
import kd.epm.eb.common.utils.ApproveAdjustUtils;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.adjustdecompose.AdjustServiceHelper;
import kd.epm.eb.common.utils.adjustdecompose.BasedataUtil;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.adjustrecord.AdjustRecordHelper;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin;
import kd.epm.eb.formplugin.task.BgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.PeriodDistributionCommand;
import kd.epm.eb.formplugin.template.templateview.DrillThroughHelper;
import kd.epm.eb.formplugin.template.templateview.DynamicTemplateProcess;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.formplugin.utils.ReportAdjustUtils;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.olap.impl.bizrule.entity.RuleTemplateInfo;
import kd.epm.eb.olap.service.OlapReportService;
import kd.epm.eb.olap.service.request.SaveRequest;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.analyze.QuickAnalyzeMenuList;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.event.CellValueEvent;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.lockcell.ActualChangesLeafCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.AdjustDecomposeCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.ApproveNeedLockCellController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.DataLockCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.MemPermStyleController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.NoLeafCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.PageViewDimNoLeafController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.RealNoLeafCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.RollCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.TaskFlowLockCellController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.DimRelationLockController;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.rangedefined.ContextMenuItemsEnum;
import kd.epm.eb.spread.command.rangedefined.SheetFrozenInfo;
import kd.epm.eb.spread.command.rangedefined.ToolBarItemsEnum;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellGroupNodeInfo;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.command.style.HorizontalAlignEnum;
import kd.epm.eb.spread.command.style.VerticalAlignEnum;
import kd.epm.eb.spread.command.stylecontroller.ISpreadStyleControl;
import kd.epm.eb.spread.command.stylecontroller.styleset.ColDimCenterController;
import kd.epm.eb.spread.command.stylecontroller.styleset.EnumMetricCellController;
import kd.epm.eb.spread.command.stylecontroller.styleset.SheetMetricDimStyleController;
import kd.epm.eb.spread.command.stylecontroller.styleset.SheetRowColWidthController;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.domain.view.js.SpreadProperties;
import kd.epm.eb.spread.listener.ISpreadRightClickSupport;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateFactory;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.pageviewpanel.PageViewPanelDraw;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.MetricCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.book.EBook;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.utils.AttachmentHelper;
import kd.epm.eb.spread.utils.ReportDimFilterUtils;
import kd.epm.eb.spread.utils.ReportHelper;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;
import org.apache.commons.collections4.CollectionUtils;


/**
 * 报表执行界面
 *
 * 动态报表 动态模板 通用逻辑
 * Report view plugin for dynamic reports: cell value and F7 updates, column auto-fit,
 * member lookup by cell, cell tags and comments, period distribution, cell clicks,
 * and adjustment pages.
 * <h1> 动态表 </h1>
 *
 */
public class DynamicReportProcess extends AbstractReportPlugin implements BeforeF7SelectListener, ITemplateModelSupport, ISpreadRightClickSupport, ApproveBillEditSupport {

    /**
     * Static logger used by parameter loading and template lookups; most instance logging goes
     * through the logger field instead.
     */
    private static Log log = LogFactory.getLog(DynamicReportProcess.class);
    private static final String TOOLBARAP = "toolbarap";

    public DynamicReportProcess() {
    }

    /**
     * Used when the report is embedded in another form plugin. parentPlugin is later checked for
     * BgTaskExecutePlugin or ReportPreparationListPlugin to reach the adjustment-record page
     * cache, and showAdjustTrialPage passes it to visitNewPage in place of this plugin.
     */
    public DynamicReportProcess(IFormPlugin parentPlugin) {
        this.parentPlugin = parentPlugin;
    }

    /**
     * Per-request copy of the template model; getTemplateModel fills it on first use from the page
     * cache or form parameters, and cacheTemplateModel writes it back.
     */
    private ITemplateModel templateModel = null;
    /**
     * Default page-dimension members by dimension number, read once from the "defaultDimMember"
     * cache entry in beforeSetSpreadJson and handed to the page view panel.
     */
    private Map<String, Long> defaultDimMember;

    private Map<String, String> cellMember;

	/**
	 * Extra query filters by key, passed unchanged to PageViewPanelDraw whenever the page view is
	 * rebuilt.
	 */
	private Map<String, QFilter> extraQfilter = new HashMap<>(16);
    /**
     * Dimension members of the approval bill, handed to each new EbSpreadManager in
     * initSpreadManager.
     */
    private Map<String, List<Long>> approveBillDimMembers;
    private Log logger = LogFactory.getLog(DynamicTemplateProcess.class);
    private String drillthrough_key = null;
    /**
     * Forwarded to PageViewPanelDraw, which decides from it whether page-dimension members are
     * permission-checked.
     */
    private boolean needCheckPerm = true;
    /**
     * Locked cell positions as row to column set, filled by lockCells and read by isLockedCell so
     * that doSaveReportData never writes a locked cell.
     */
    private Map<Integer, Set<Integer>> lockedKeys = new LinkedHashMap<>();
    public void setNeedCheckPerm(boolean needCheckPerm) {
        this.needCheckPerm = needCheckPerm;
    }

    public boolean isNeedCheckPerm() {
        return needCheckPerm;
    }

    @Override
    public void initialize() {
        super.initialize();
        // The container is bound to the "report" control returned by getSpreadKey, so every later
        // push of values, styles or visibility goes to that control.
        spreadContainer = new SpreadContainer(getView(), getSpreadKey());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar clicks from "toolbarap" are routed to itemClick.
        addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Collects the clicked key and is logged in the finally block, so the entry is written
        // even when an action throws.
        LogStats stats = new LogStats("budget-oper-log : ");
        stats.add(evt.getItemKey());
        try {
            String key = evt.getItemKey();
            switch (key) {
                case "btn_save":
                    // Order matters on save: the dimension count check throws before anything is
                    // written, then the refreshed-row and background-sync caches are dropped so
                    // the following refresh of the last viewed area reloads those rows from OLAP.
                    checkDimensionNumber();
                    saveReportData();
                    removeRefreshRows();
                    clearSyncData();
                    refreshCellData(true, getLastViewArea(), false);
                    break;
                case "btn_shownumber":
                    // Each display-mode button rebuilds the row and column header labels and then
                    // rewrites formula cells in the same mode, so headers and formula text stay
                    // consistent.
                    buildSpreadRowColDimension(true);
                    break;
                case "btn_closenumber":
                    buildSpreadRowColDimension(false);
                    break;
                case "show_dimname":
                    buildSpreadRowColDimension(MemberDisplayTypeEnum.NAME.getIndex(), null);
                    replaceFormulaCellValue(MemberDisplayTypeEnum.NAME.getIndex());
                    break;
                case "show_dimnumber":
                    buildSpreadRowColDimension(MemberDisplayTypeEnum.NUMBER.getIndex(), null);
                    replaceFormulaCellValue(MemberDisplayTypeEnum.NUMBER.getIndex());
                    break;
                case "show_dimnamenumber":
                    buildSpreadRowColDimension(MemberDisplayTypeEnum.NAMEANDNUMBER.getIndex(), null);
                    replaceFormulaCellValue(MemberDisplayTypeEnum.NAMEANDNUMBER.getIndex());
                    break;
                case "btn_showsimname":
                    buildSpreadRowColDimension(MemberDisplayTypeEnum.SIMPLENAME.getIndex(), null);
                    replaceFormulaCellValue(MemberDisplayTypeEnum.SIMPLENAME.getIndex());
                    break;
                case "btn_showsimnamenum":
                    buildSpreadRowColDimension(MemberDisplayTypeEnum.SIMNAMENUMBER.getIndex(), null);
                    replaceFormulaCellValue(MemberDisplayTypeEnum.SIMNAMENUMBER.getIndex());
                    break;
                case "btn_showlongnumber":
                    buildSpreadRowColDimension(MemberDisplayTypeEnum.LONGNUMBER.getIndex(), null);
                    replaceFormulaCellValue(MemberDisplayTypeEnum.LONGNUMBER.getIndex());
                    break;
                case "btn_showlongname":
                    buildSpreadRowColDimension(MemberDisplayTypeEnum.LONGNAME.getIndex(), null);
                    replaceFormulaCellValue(MemberDisplayTypeEnum.LONGNAME.getIndex());
                    break;
                case "btn_showlongnamenum":
                    buildSpreadRowColDimension(MemberDisplayTypeEnum.LONGNAMENUMBER.getIndex(), null);
                    replaceFormulaCellValue(MemberDisplayTypeEnum.LONGNAMENUMBER.getIndex());
                    break;
                case "btn_close":
                    // 判断是否有修改
                    if (getSpreadManager().getEbook().getSheet(0).isIsdatachanged()) {
                        // Only a changed first sheet asks for confirmation; the "isClose" callback
                        // in confirmCallBack closes the view when the user answers OK.
                        getView().showConfirm(ResManager.loadKDString("数据已变更但未保存，确认退出？", "DynamicReportProcess_0", "epm-eb-formplugin", new Object[0]),
                                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("isClose", this));
                    } else {
                        getView().close();
                    }
                    break;
                // All unit buttons share dataUnitChange, which reads the target unit from the last
                // character of the key, e.g. "btn_unit6" gives "6".
                case "btn_unit0":
                case "btn_unit2":
                case "btn_unit3":
                case "btn_unit4":
                case "btn_unit6":
                case "btn_unit8":
                    dataUnitChange(key);
                    break;
                case "btn_hideemptyrows":
                    // The choice is cached as "isEmptyrowsVisible" so handleRowAndColVisable can
                    // reapply hiding after the outline tree changes shape.
                    hideShowEmptyRows(false);
                    getPageCache().put("isEmptyrowsVisible", "false");
                    break;
                case "btn_showemptyrows":
                    hideShowEmptyRows(true);
                    getPageCache().put("isEmptyrowsVisible", "true");
                    break;
                case "btn_hideemptycols":
                    hideShowEmptyCols(false);
                    getPageCache().put("isEmptycolsVisible", "false");
                    break;
                case "btn_showemptycols":
                    hideShowEmptyCols(true);
                    getPageCache().put("isEmptycolsVisible", "true");
                    break;
                case "data_update":
                    // Entity numbers and a budget period are gathered from the page members or row
                    // and column members before the data update page opens.
                    FormShowParameter formShowParameter = getFormShowParameterForDataUpdate();
                    visitDataUpdatePage(formShowParameter);
                    break;
                case "btn_expandall":
                    // 整表展开/折叠后需更新缓存table的outline
                    getSpreadContainer().expandRowOrColOutlines(20, true, 0, true);
                    // The cached per-parent indent state is rewritten so it matches the outline
                    // state just applied to the whole sheet.
                    cacheIndents(Boolean.FALSE);
                    break;
                case "btn_shrinkall":
                    // 整表展开/折叠后需更新缓存table的outline
                    getSpreadContainer().expandRowOrColOutlines(20, false, 0, true);
                    cacheIndents(Boolean.TRUE);
                    break;
                default:
                    // do nothing
            }
        } finally {
            logger.info(stats.toString());
        }

    }

    /**
     * Sets every entry of the cached indent map for this process to the given flag, e.g. {a:false,
     * b:true} becomes {a:true, b:true} after shrink all. Nothing is written without a process id,
     * a cached map, or when the map is empty.
     */
    private void cacheIndents(Boolean collapsed) {
        if (IDUtils.isNotNull(getProcessId())) {
            String strIndentParents = null;
            Long processId = getProcessId();
            Map<Object, Boolean> indentParents = null;
            if (IDUtils.isNotNull(processId) && (strIndentParents = this.getPageCache().get(processId + "CacheKey_indent")) != null) {
                indentParents = SerializationUtils.fromJsonString(strIndentParents, Map.class);
                if (indentParents != null && !indentParents.isEmpty()) {
                    Map<Object, Boolean> indentParentsRereshed = new HashMap(indentParents.size());
                    indentParents.forEach((k, v) -> {
                        Boolean b = indentParentsRereshed.put(k, collapsed);
                    });
                    this.getPageCache().put(getProcessId() + "CacheKey_indent", SerializationUtils.toJsonString(indentParentsRereshed));

                }
            }
        }
    }

    /**
     * 隐藏/显示空行
     */
    public void hideShowEmptyRows(boolean isVisible) {
        // The active central and personal filters are reapplied afterwards, since filter hiding
        // and empty-row hiding both act on rows.
        this.hideShowEmptyRowCols(true, isVisible);

        this.handleFilterHidden(getFilterWithFilterAndCentralized());
    }

    /**
     * 隐藏、显示空列
     */
    public void hideShowEmptyCols(boolean isVisible) {
        this.hideShowEmptyRowCols(false, isVisible);
    }

    /**
     * 隐藏、显示空行列
     */
    public void hideShowEmptyRowCols(boolean isRow, boolean isVisible) {
        // Works on the value area of the first sheet. Hiding picks every row or column with no
        // value in any value cell. Showing picks only empty ones whose members all exist in the
        // model cache and are enabled, so an empty row with a missing or disabled member stays
        // hidden. E.g. empty rows 5 and 7, row 7 holding a disabled member: hide sends {5,7}, show
        // sends {5}. The hidden set is cached as "hidedRows" or "hidedCols" for export and removed
        // on show.
        IEbSpreadManager spreadManager = this.getSpreadManager();

        IModelCacheHelper modelCache = this.getModelCacheHelper(getModelId());

        Set<Integer> indexs = new HashSet<>(16);

        Set<Integer> indexsWithData = new HashSet<>(16);

        ISheet sheet = spreadManager.getEbook().getSheet(0);

        if (sheet != null) {

            // All rows are loaded before hiding so that rows not yet fetched from OLAP are not
            // mistaken for empty ones.
            if(!isVisible){
                // 关闭隐藏时还原所有行列再隐藏
                refreshAllRows();
            }

            List<List<ECell>> table = sheet.getTable();

            List<ECell> cells = null;

            int rStart = sheet.getValueAreaRowStart();
            int rEnd = sheet.getRealMaxRows();

            int cStart = sheet.getValueAreaColStart();
            int cEnd = sheet.getRealMaxCols();

            if (isRow) {
                // 隐藏空行
                for (int i = rStart; i < rEnd; i++) {
                    // Every index starts as a candidate; indexes found to hold data are dropped
                    // later in one step.
                    indexs.add(i);
                    boolean hasData = false;

                    for (int j = cStart; j < cEnd; j++) {
                        cells = table.get(i);
                        if (cells != null && cells.get(j) != null && cells.get(j).getValue() != null) {
                            // 该行存在值，不隐藏
                            indexsWithData.add(i);
                            hasData = true;
                            break;
                        }
                    }

                    if (isVisible && !hasData) {
                        // 该行为空行并且开关打开，尝试一把隐藏成员
                        Map<String, CellDimMember> rowDims = this.ebSpreadManager.getRowpartitionDimMemsByRow(i);
                        for (Map.Entry<String, CellDimMember> entry : rowDims.entrySet()) {
                            CellDimMember value = entry.getValue();
                            Member member = modelCache.getMember(entry.getKey(),
                                    this.ebSpreadManager.getDimemsionViews().get(entry.getKey()), value.getDimMemberNumber());
                            if (member == null || member.isDisable()) {
                                indexs.remove(i);
                                break;
                            }

                        }
                    }
                }
            } else {
                // 隐藏空列
                for (int i = cStart; i < cEnd; i++) {
                    indexs.add(i);
                    boolean hasData = false;

                    for (int j = rStart; j < rEnd; j++) {
                        cells = table.get(j);
                        if (cells != null && cells.get(i) != null && cells.get(i).getValue() != null) {
                            indexsWithData.add(i);
                            hasData = true;
                            break;
                        }
                    }

                    if (isVisible && !hasData) {
                        Map<String, CellDimMember> colDims = this.ebSpreadManager.getColpartitionDimMemsByCol(i);
                        for (Map.Entry<String, CellDimMember> entry : colDims.entrySet()) {
                            CellDimMember value = entry.getValue();
                            Member member = modelCache.getMember(entry.getKey(),
                                    this.ebSpreadManager.getDimemsionViews().get(entry.getKey()), value.getDimMemberNumber());
                            if (member == null || member.isDisable()) {
                                indexs.remove(i);
                                break;
                            }

                        }
                    }
                }
            }

            // Removes indexes holding data from both the hide and the show candidates.
            indexs.removeAll(indexsWithData);

            if (isRow) {
                getspreadContainer().setRowsVisible(Lists.newArrayList(indexs), isVisible);
                // 隐藏添加缓存，显示时移除缓存
                if (!isVisible) {
                    getPageCache().put("hidedRows", SerializationUtils.toJsonString(indexs));
                } else {
                    getPageCache().remove("hidedRows");
                }
            } else {
                getspreadContainer().setColumnsVisible(Lists.newArrayList(indexs), isVisible);
                // 隐藏添加缓存，显示时移除缓存
                if (!isVisible) {
                    getPageCache().put("hidedCols", SerializationUtils.toJsonString(indexs));
                } else {
                    getPageCache().remove("hidedCols");
                }
            }

        }
    }

    /**
     * Requests rows from the value-area start to the real row count through the same path a client
     * scroll uses, with columns 0 to 50 as the view bounds; does nothing before a spread manager
     * exists.
     */
    public void refreshAllRows(){
        if (getSpreadManager() == null){
            return;
        }
        ISheet sheet = getSpreadManager().getEbook().getSheet(0);
        Map<String, Map<String, Integer>> dataInfo = new LinkedHashMap<>();
        Map<String, Integer> dataMap = new LinkedHashMap<>();
        dataMap.put("topRow", sheet.getValueAreaRowStart());
        dataMap.put("bottomRow", sheet.getRealMaxRows());
        dataMap.put("leftCol", 0);
        dataMap.put("rightCol", 50);
        dataInfo.put("data", dataMap);
        this.virtualModelCallBack(dataInfo);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only the "drillthrough" control has behaviour here; other keys are left to the parent.
        String key = ((Control)evt.getSource()).getKey();

        switch (key) {
            case "drillthrough":
                drillthrough(null);
                break;
            default:
                // do nothing
        }
    }

    @Override
    public boolean isModified() {
        // Views opened from the data relation graph never report changes, so closing them or
        // switching page members never prompts to save.
        return getSpreadManager() != null && getSpreadManager().getEbook() != null &&
                getSpreadManager().getEbook().getSheet(0) != null &&
                !isGraphRelation() &&
                getSpreadManager().getEbook().getSheet(0).isIsdatachanged();
    }

    @Override
    public void setModified(boolean modified) {
        // Ignored in relation-graph views, matching isModified.
        if (getSpreadManager() != null && getSpreadManager().getEbook() != null &&
                getSpreadManager().getEbook().getSheet(0) != null && !isGraphRelation()) {
            getSpreadManager().getEbook().getSheet(0).setIsdatachanged(modified);
        }
    }

    private boolean isGraphRelation() {
        //判断是否是从数据关联视图调用
        String entityId = getView().getEntityId();
        IFormView parentView = getView().getParentView();
        String parentEntityId = parentView != null ? parentView.getEntityId() : "";
        // True when this view or its parent is the "eb_relation_graph" form.
        return "eb_relation_graph".equals(entityId) ||
                "eb_relation_graph".equals(parentEntityId);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String key = messageBoxClosedEvent.getCallBackId();

        logger.info("DynamicReportProcess.confirmCallBack {}", key);

        // Closes only on OK; any other answer keeps the view open with its edits.
        if ("isClose".equals(key)) {
            if (messageBoxClosedEvent.getResultValue().equals(MessageBoxResult.OK.name())) {
                getView().close();
            }
        } else if (key.startsWith("viewdimchange_")) {
            IEbSpreadManager ebSpreadManager = getSpreadManager();
            // Only OK saves and clears the pending deletions. Any other answer still resets the
            // changed flag and re-caches the spread manager, so the unsaved edits are no longer
            // reported as changes.
            if (messageBoxClosedEvent.getResult().getValue() == MessageBoxResult.OK.getValue()) {
                // 先保存
                saveReportData();
                ebSpreadManager.getToDeleteData().clear();
            }
            ebSpreadManager.getEbook().getSheet(0).setIsdatachanged(false);
            // 缓存ispreadmanager
            cacheSpreadManager();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Runs once per form: mock creation and already initialized models are skipped. The
        // display type, dimension properties and cached refreshed rows, hidden rows, sync data,
        // disabled members and view area are reset before the parent loads data, so no state from
        // an earlier template is reused. Report analysis turns on virtual mode with 10 as the
        // extra argument; other forms use the default.
        if (isMockCreateNewData()) {
            return;
        }
        // 数据模型已初始化则不再处理
        if (e != null && e.getSource() instanceof FormDataModel && ((FormDataModel) e.getSource()).isInitialized()) {
            return;
        }

        BgTemplate baseInfo = this.getTemplateBaseInfo();
        if (baseInfo != null) {
            cacheMemberDisplayType(baseInfo.getDimMemDefaultDisplayType());
        }

        updateDimProperty();

        removeRefreshRows();
        // Report query processes keep their hidden-row state; other processes start with empty
        // rows shown.
        if (!isReportQueryProcess()) {
            resetHideEmptyRows();
        }
        clearSyncData();
        clearDisAbleMemberCache();
        cacheLastViewArea(null);
        if(isReportAnalysis()){
            setVirtualMode(true,10);
        }else{
            setVirtualMode(true);
        }

        hideOrShowMenu();
        super.afterCreateNewData(e);
    }

    //隐藏禁用成员的空行列，有数据的不处理
    public void hideDisableMemberEmptyRowCols() {
        // Rows and columns with disabled members come from the cached scan; any that hold a value
        // in the value area are dropped from the lists and the rest are hidden. E.g. disabled rows
        // [4, 9] where row 9 has a value: only row 4 is hidden.
        Pair<List<Integer>, List<Integer>> disAbleMemberCache = getDisAbleMemberCache();
        List<Integer> disableRows = disAbleMemberCache.p1;
        List<Integer> disableCols = disAbleMemberCache.p2;
        IEbSpreadManager spreadManager = this.getSpreadManager();
        ISheet sheet = spreadManager.getEbook().getSheet(0);
        if (sheet != null) {
            List<List<ECell>> table = sheet.getTable();
            int rStart = sheet.getValueAreaRowStart();
            int rEnd = sheet.getRealMaxRows();
            int cStart = sheet.getValueAreaColStart();
            int cEnd = sheet.getRealMaxCols();
            // 隐藏空行
            if (CollectionUtils.isNotEmpty(disableRows)) {
                Iterator<Integer> rowIterator = disableRows.iterator();
                while (rowIterator.hasNext()) {
                    Integer i = rowIterator.next();
                    for (int j = cStart; j < cEnd; j++) {
                        List<ECell> cells = table.get(i);
                        if (cells != null && cells.get(j) != null && cells.get(j).getValue() != null) {
                            // 该存在值，不隐藏
                            rowIterator.remove();
                            break;
                        }
                    }
                }
                getspreadContainer().setRowsVisible(Lists.newArrayList(disableRows), false);
            }
            // 隐藏空列
            if (CollectionUtils.isNotEmpty(disableCols)) {
                Iterator<Integer> colIterator = disableCols.iterator();
                while (colIterator.hasNext()) {
                    Integer i = colIterator.next();
                    for (int j = rStart; j < rEnd; j++) {
                        List<ECell> cells = table.get(j);
                        if (cells != null && cells.get(i) != null && cells.get(i).getValue() != null) {
                            // 该列存在值，不隐藏
                            colIterator.remove();
                            break;
                        }
                    }
                }
                getspreadContainer().setColumnsVisible(Lists.newArrayList(disableCols), false);
            }
        }
    }

    /**
     * Makes the next getDisAbleMemberCache call rescan the sheet; called whenever new data is
     * created.
     */
    public void clearDisAbleMemberCache() {
        getPageCache().remove("disableMemberRowCol");
    }

    /**
     * Returns the cached pair of disabled-member row and column indexes when present. Otherwise it
     * scans the value area, taking a row or column as soon as one of its partition members is
     * disabled, and caches the pair as JSON under "disableMemberRowCol". The scan may give empty
     * lists but never null ones.
     */
    public Pair<List<Integer>, List<Integer>> getDisAbleMemberCache() {
        String disableMemberRowCol = getPageCache().get("disableMemberRowCol");
        if (StringUtils.isNotEmpty(disableMemberRowCol)) {
            return SerializationUtils.fromJsonString(disableMemberRowCol, Pair.class);
        }
        List<Integer> disableRows = new ArrayList<>();
        List<Integer> disableCols = new ArrayList<>();
        Pair<List<Integer>, List<Integer>> setSetPair = Pair.onePair(disableRows, disableCols);
        IEbSpreadManager spreadManager = this.getSpreadManager();

        ISheet sheet = spreadManager.getEbook().getSheet(0);

        if (sheet != null) {
            int rStart = sheet.getValueAreaRowStart();
            int rEnd = sheet.getRealMaxRows();
            int cStart = sheet.getValueAreaColStart();
            int cEnd = sheet.getRealMaxCols();
            // 收集含禁用成员的行
            for (int i = rStart; i < rEnd; i++) {
                Map<String, CellDimMember> rowDims = this.ebSpreadManager.getRowpartitionDimMemsByRow(i);
                for (Map.Entry<String, CellDimMember> entry : rowDims.entrySet()) {
                    CellDimMember value = entry.getValue();
                    if (value != null && value.isDisable()) {
                        disableRows.add(i);
                        break;
                    }
                }
            }
            // 收集含禁用成员的列
            for (int i = cStart; i < cEnd; i++) {
                Map<String, CellDimMember> colDims = this.ebSpreadManager.getColpartitionDimMemsByCol(i);
                for (Map.Entry<String, CellDimMember> entry : colDims.entrySet()) {
                    CellDimMember value = entry.getValue();
                    if (value != null && value.isDisable()) {
                        disableCols.add(i);
                        break;
                    }
                }
            }
        }
        getPageCache().put("disableMemberRowCol", SerializationUtils.toJsonString(setSetPair));

        return setSetPair;
    }

    /**
     * True only while firstRefreshData runs, so refreshCellData skips caching the spread manager
     * and shows relation-graph tips only on the first load.
     */
    private boolean isFirstRefreshData = false;

    /**
     * After the parent's refresh and attachment tags, loads the first batch of rows. The batch
     * size is the model's BG065 "defaultloadrow" setting, or 1000 when reading it throws, and rows
     * 0 to that count are fetched through refreshRows.
     */
    @Override
    protected void firstRefreshData() {
        isFirstRefreshData = true;
        super.firstRefreshData();
        setReportAttachmentContent();

        Integer count = 1000, rowCount;
        try {
            count = (Integer) ParamQueryServiceHelper.getChildValue(getModelId(), ParamEnum.BG065,
                    "defaultloadrow");
        } catch (Exception e) {
            log.error("load params error:", e);
        }
        rowCount = count;
        refreshRows(0, rowCount);

        isFirstRefreshData = false;
    }

    // set report attachment content
    private void setReportAttachmentContent() {
        // For report processes the attachment owner is the current report id from the page cache
        // instead of the process id; no tags are set without a spread manager or a valid id.
        if (getSpreadManager() != null) {
            Long taskProId = getProcessId();
            if (ProcessTypeEnum.REPORT.getNumber().equals(getProcessType())) {
                taskProId = IDUtils.toLong(this.getPageCache().get("current_report_id"));
            }
            if (IDUtils.isNotNull(taskProId)) {
                String pageMembersKey = getPageMembersKey();
                setTaskAttachementTag(taskProId, pageMembersKey);
            }
        }
    }

    /**
     * Same request as refreshAllRows but with caller-given row bounds; expandNode uses it to load
     * newly inserted rows.
     */
    public void refreshRows(int topRow, int bottomRow) {
        Map<String, Map<String, Integer>> dataInfo = new LinkedHashMap<>();
        Map<String, Integer> dataMap = new LinkedHashMap<>();
        dataMap.put("topRow", topRow);
        dataMap.put("bottomRow", bottomRow);
        dataMap.put("leftCol", 0);
        dataMap.put("rightCol", 50);
        dataInfo.put("data", dataMap);
        this.virtualModelCallBack(dataInfo);
    }

    /**
     * 解析样式后的回调
     */
    @Override
    protected void afterResolveStyles() {
        // 设置下拉列表单元格
        if(null != getSpreadStyleControlContext() && getSpreadStyleControlContext().getEnumCells().size()>0){
            // Enum metric cells collected while resolving styles become drop-down list cells.
            getspreadContainer().setFListCells(getSpreadStyleControlContext().getEnumCells(),true,true);
        }
        if(isReportQueryProcess()){
            // Report queries draw their outline group markers only after styles are resolved.
            applyGroupNodes();
        }
        //设置样式
        if (null != getSpreadStyleControlContext()){
            getspreadContainer().setCellStyle(getSpreadStyleControlContext().getAreasStyles());
        }
        // Formula cells are first rendered with member names; the display buttons later switch the
        // mode.
        replaceFormulaCellValue(MemberDisplayTypeEnum.NAME.getIndex());
        
        // Reapplies the remark-column style cached under "remarkColRel" for this process.
        setRemarkColStyle("remarkColRel" + getProcessId());
    }

    /**
     * 合并组列
     */
    public void applyGroupNodes(){
        // Scans the row-header columns of every row and the column-header rows of every column.
        // Non-leaf header cells get a group marker, defaulting to expanded and written back into
        // the cell; column markers use the level minus 2 with the column flag, and their rows are
        // collected. Leaf cells get a NONE marker only when at least one group marker exists, so a
        // flat report gets no markers.
        Set<CellGroupNodeInfo> groupNodeInfos = new HashSet<>(16);
        ISheet sheet = getSpreadManager().getEbook().getSheet(0);
        int dRowStart = sheet.getDimRowStart();
        int vRowStart = sheet.getValueAreaRowStart();
        int dColStart = sheet.getDimColStart();
        int vColStart = sheet.getValueAreaColStart();
        int maxRowCount = sheet.getMaxRowCount();
        int maxColCount = sheet.getMaxColumnCount();
        Set<ECell> rowLeafMemberCells = new HashSet<>(16);
        Set<ECell> colLeafMemberCells = new HashSet<>(16);
        List<Integer> groupRow = new ArrayList<>(16);
        for (int r = 0; r < maxRowCount; r++) {
            for (int c = dColStart; c < vColStart; c++) {
                ECell eCell = sheet.getECellNotAdd(r, c);
                if(eCell != null) {
                    if (Boolean.FALSE.equals(eCell.getUserObject("isLeaf"))) {
                        Integer groupNode = (Integer) eCell.getUserObject("groupNode");
                        if(groupNode == null) {
                            groupNode = GroupNodeTypeEnum.EXPEND.getIndex();
                        }
                        Integer level = (Integer) eCell.getUserObject("level");
                        eCell.setUserObject("groupNode" , groupNode);
                        groupNodeInfos.add(CellGroupNodeInfo.ofSmallRadix(eCell.getRow(), eCell.getCol(), groupNode, level));
                    } else if(Boolean.TRUE.equals(eCell.getUserObject("isLeaf"))) {
                        rowLeafMemberCells.add(eCell);
                    }
                }
            }
        }
        for (int c = 0; c < maxColCount; c++) {
            for (int r = dRowStart; r < vRowStart; r++) {
                ECell eCell = sheet.getECellNotAdd(r, c);
                if(eCell != null) {
                    if (Boolean.FALSE.equals(eCell.getUserObject("isLeaf"))) {
                        Integer groupNode = (Integer) eCell.getUserObject("groupNode");
                        if (groupNode == null) {
                            groupNode = GroupNodeTypeEnum.EXPEND.getIndex();
                        }
                        Integer level = (Integer) eCell.getUserObject("level");
                        eCell.setUserObject("groupNode", groupNode);
                        groupNodeInfos.add(CellGroupNodeInfo.ofSmallRadix(eCell.getRow(), eCell.getCol(), groupNode, level - 2, true));
                        if (GroupNodeTypeEnum.NONE.getIndex() != groupNode.intValue()) {
                            groupRow.add(eCell.getRow());
                        }
                    } else if (Boolean.TRUE.equals(eCell.getUserObject("isLeaf"))) {
                        colLeafMemberCells.add(eCell);
                    }
                }
            }
        }
        if(groupNodeInfos.size()>0) {
            //行维也加隐藏按钮
            rowLeafMemberCells.forEach(e -> groupNodeInfos.add(CellGroupNodeInfo.ofSmallRadix(e.getRow(), e.getCol(), GroupNodeTypeEnum.NONE.getIndex(), (Integer)e.getUserObject("level"))));
            //列维也加隐藏按钮
            colLeafMemberCells.forEach(e -> groupNodeInfos.add(CellGroupNodeInfo.ofSmallRadix(e.getRow(), e.getCol(), GroupNodeTypeEnum.NONE.getIndex(), (Integer)e.getUserObject("level") - 2)));
            getSpreadContainer().setGroupColNode(groupNodeInfos);
        }
        // Rows holding column group markers are set to height 60 and aligned top-center across the
        // full sheet width.
        if(groupRow.size()>0) {
            getspreadContainer().setRowsHeight(groupRow,60);
            List<CellArea> cellAreas = new ArrayList<>(16);
            for (Integer integer : groupRow) {
                cellAreas.add(new CellArea(integer, 0, 1, sheet.getMaxColumnCount()));
            }
            spreadContainer.setCellStyle(Collections.singletonList(new AreasStyle(cellAreas,
                    new CellStyleInfo().ofVa(VerticalAlignEnum.TOP).ofHa(HorizontalAlignEnum.Center))));
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent b) {
        // Switching a page-dimension F7 (keys starting with "ebf7_") while edits are unsaved is
        // cancelled and a save prompt shown; confirmCallBack handles its "viewdimchange_" plus key
        // callback and saves on OK.
        String key = b.getProperty().getName();
        if(key != null && key.startsWith("ebf7_") && (getSpreadManager()!=null) && (getSpreadManager().getEbook().getSheet(0)).isIsdatachanged()) {
            b.setCancel(true);
            getView().showConfirm(ResManager.loadKDString("数据已改变，确认保存数据？","DynamicReportProcess_1","epm-eb-formplugin",new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("viewdimchange_" + key));
        }
    }

    /**
     * Converts displayed values from the template's unit to the one in the button key. An empty
     * template unit counts as "0", and choosing the same unit returns at once. The new unit is
     * cached before conversion so later refreshes and getTemplateModel use it. When the
     * adjustment-record page is open (its "adjPageModel_" entry exists), its records are reloaded
     * through the parent plugin with "unit" replaced; failures there are only logged.
     */
    public void dataUnitChange(String key) {
        String dataunit = getTemplateModel().getTemplateBaseInfo().getDataunit();
        if(kd.bos.util.StringUtils.isEmpty(dataunit))
            dataunit = "0";
        String changeunit = key.substring(key.length()-1,key.length());
        if(dataunit.equals(changeunit))return ;
        cacheDataUnit(changeunit);
        refreshDataWhenUnitChange(getSpreadManager().getEbook().getSheet(0),dataunit,changeunit,true);
        TemplateFormulaUtil.getInstance().refreshUnitFormulaCell(getSpreadContainer(), getTemplateModel().getFormulaMap(), changeunit);
        setStatusBarContent("","","");
        // 更新历史调整记录
        IFormPlugin parentPlugin = getParentPlugin();
        if(getPageCache().get("adjPageModel_"+getProcessId()) != null){
            String json = null;
            AbstractFormPlugin plugin = null;
            if(parentPlugin instanceof BgTaskExecutePlugin){
                plugin = (BgTaskExecutePlugin)parentPlugin;
                json =  plugin.getView().getPageCache().get("basePageJson_"+getProcessId());
            }else if(parentPlugin instanceof ReportPreparationListPlugin){
                plugin = (ReportPreparationListPlugin)parentPlugin;
                json =  plugin.getView().getPageCache().get("basePageJson_"+getProcessId());
            }
            if(plugin != null && json != null){
                Map<String,String>pageJson =  (Map<String,String>) JSONUtils.parse(json, HashMap.class);
                pageJson.put("unit",changeunit);
                try {
                    AdjustRecordHelper.showAllRecords(plugin,this,pageJson);
                }catch (Exception e){
                    log.error("error", e);
                }
            }
        }
    }

    /**
     * Writes the new unit to three places: the serialized base info in "bgtemplate_info", the
     * cached template model, and "cacheDataUnit" plus process id, which getTemplateModel reapplies
     * whenever the model is rebuilt from cache.
     */
    void cacheDataUnit(String changeunit) {
        BgTemplate templateBaseInfo = getTemplateBaseInfo();
        if(templateBaseInfo != null){
            templateBaseInfo.setDataunit(changeunit);
            getPageCache().put("bgtemplate_info", ObjectSerialUtil.toByteSerialized(templateBaseInfo));
        }
        getTemplateModel().getTemplateBaseInfo().setDataunit(changeunit);
        cacheTemplateModel();
        if(IDUtils.isNotNull(this.getProcessId())) {
            getPageCache().put("cacheDataUnit" + getProcessId(), changeunit);
        }
    }

    /**
     * Factory hook so subclasses can supply their own query object; it receives the rows already
     * refreshed and the member sets to query.
     */
    protected OlapQuerySync newOlapQuerySnc(OlapQuerySync.ViewArea viewArea, Map<String, Set<CellDimMember>> alldimensionWithMembers) {
        return new OlapQuerySync(getTemplateModel(), getSpreadManager(), getspreadContainer(), getView().getPageId(), viewArea, getRefreshedRows(),  alldimensionWithMembers, getModelCacheHelper());
    }

    /**
     * 刷新数据
     * @param needASyncRefreshData 是否需要异步刷新其余数据
     * @param viewArea
     */
    protected void refreshCellData(boolean isSave,OlapQuerySync.ViewArea viewArea , boolean needASyncRefreshData) {
        // Queries OLAP only for rows of the area not yet refreshed; getAllDimensionMembers returns
        // null and leaves allDataIsRefresh true when none remain, and both are checked here. After
        // the query, refreshed rows are cached, member-permission styles applied, and with
        // needASyncRefreshData the remaining rows are loaded on a background thread.
        if(viewArea==null) return;
        Map<String, Set<CellDimMember>>  alldimensionWithMembers = getAllDimensionMembers(viewArea);
        // True when opened from a relation graph with target metric points; only then is the
        // matched cell highlighted or a tip shown on first load.
        boolean isFormRelationGraph = getRelationGraphPointMemberMap() != null && getRelationGraphPointMemberMap().size() > 0;
        if (!allDataIsRefresh && alldimensionWithMembers != null) {
            OlapQuerySync olapQuerySync = newOlapQuerySnc(viewArea,alldimensionWithMembers);
            //设置报表单据id
            olapQuerySync.setRptEntityId(IDUtils.toLong(getPageCache().get("current_report_id")));
            //设置流程Id
            olapQuerySync.setProcessId(getTaskProcessId());
            olapQuerySync.setProcessType(getProcessType());
            Set<Long> bizRuleSet = getBizRules();
            if (bizRuleSet != null && bizRuleSet.size() > 0) {
                olapQuerySync.setBizRules(bizRuleSet);
            }
            //关系图指标
            if(isFormRelationGraph){
                olapQuerySync.setRelationGraphPointMemberMap(getRelationGraphPointMemberMap());
            }
            olapQuerySync.setIsRuleExecution(isRuleExecution());
            //刷新
            refreshOlapData(olapQuerySync);
            if(isFormRelationGraph  && isFirstRefreshData ) {
                ISheet sheet = getSpreadManager().getEbook().getSheet(0);
                if(!olapQuerySync.isFindRelationGraphPointCell()){
                    // When no matching cell is found, sheets with more than 50 rows get a message
                    // that the cell cannot be located precisely, smaller ones a message to switch
                    // page members.
                    if(sheet.getRealMaxRows()>50){
                        getView().showTipNotification(ResManager.loadKDString("当前报表数据较多，无法准确定位单元格。","FixReportProcess_39","epm-eb-formplugin",new Object[]{}));
                    }else{
                        getView().showTipNotification(ResManager.loadKDString("当前页面维的组合下无法匹配到联查数据，请切换页面维成员。","FixReportProcess_40","epm-eb-formplugin",new Object[0]));
                    }
                } else {
                    if(olapQuerySync.getRelationGraphAreasStyle() != null){

                        cacheRemarkCol("remarkColRel", Collections.singletonList(olapQuerySync.getRelationGraphAreasStyle()));
                    }
                }
            }
            // On the first load the caller caches the manager later, so it is cached here only on
            // later refreshes.
            if(!isFirstRefreshData){
                cacheSpreadManager();
            }
            memPermStyleControl(viewArea);
            cacheRefreshRows(viewArea);
            if (needASyncRefreshData) {
                // 异步刷新非当前已刷新数据
                aSyncRefreshCellData(isSave);
            }
            hideOrShowMenu();
        }
    }

    /**
     * 成员权限控制
     */
    private void memPermStyleControl(OlapQuerySync.ViewArea viewArea) {
        // Skipped when the lock context stopped the command, which is flagged in the page cache as
        // "spreadLockContextIsStop".
        if("true".equals(getPageCache().get("spreadLockContextIsStop"))){
            return;
        }
        new MemPermStyleController(viewArea, getRefreshedRows()).control(getSpreadStyleControlContext());
        if (getSpreadStyleControlContext() != null) {
            getspreadContainer().setCellStyle(getSpreadStyleControlContext().getAreasStyles());
        }
    }

    /**
     * 异步刷新其余数据
     */
    private void aSyncRefreshCellData(boolean isSave) {
        // The thread name is the template number followed by the current time. It is stored in
        // "currentThread", so a newer refresh replaces it and older threads stop at their next
        // name check.
        String threadname = String.valueOf(getTemplateModel().getTemplateBaseInfo().getNumber() + TimeServiceHelper.now());
        Thread thread = new ReportTherad(isSave, getTemplateModel(), getSpreadManager(), getView().getPageId(), getspreadContainer(), getRefreshedRows(), threadname);
        ThreadPools.executeOnceIncludeRequestContext(threadname,thread);
        getPageCache().put("currentThread", threadname);
        logger.info("动态报表后台刷数线程启动"+threadname);
    }

    /**
     * Set by getAllDimensionMembers: true means no row in the last requested area needed loading.
     */
    protected boolean allDataIsRefresh = true;

    /**
     * 获取已经刷新部分的行列维
     *
     * @param viewArea
     * @return
     */
    public Map<String, Set<CellDimMember>> getAllDimensionMembers(OlapQuerySync.ViewArea viewArea) {
        // Collects, per row and column partition dimension, the members of unrefreshed rows in the
        // area (every row when there is no view) and of every value column for those rows. Returns
        // an empty map for a null area, and null when there is no sheet or no row needs loading.
        // Dimensions not on rows or columns are added from the manager's full member map.
        allDataIsRefresh = true;
        if (viewArea == null)
            return new HashMap<>(16);
        IEbSpreadManager  ebspreadManager = getSpreadManager();
        ISheet sheet = null;
        if (ebspreadManager == null || ebspreadManager.getEbook() == null || (sheet = ebspreadManager.getEbook().getSheet(0)) == null)
            return null;
        List<String> row_dimnums = ebspreadManager.getRowpartitionDims();
        List<String> col_dimnums = ebspreadManager.getColpartitionDims();
        List<Set<CellDimMember>> rowdimMems = new ArrayList<>(16);
        List<Set<CellDimMember>> coldimMems = new ArrayList<>(16);
        row_dimnums.forEach(e->{
            rowdimMems.add(new HashSet(16));
        });
        col_dimnums.forEach(e->{
            coldimMems.add(new HashSet(16));
        });
        for (int row = viewArea.getStartrow(); row <= viewArea.getEndrow(); row++) {
            if (getView() == null || !getRefreshedRows().contains(row)) {
                // Index i of a row's member list matches index i of the row dimension list, so
                // members are grouped per dimension by position.
                List<CellDimMember> row_dimMembers = ebspreadManager.getRowpartitionDimMems().get(row);
                // Rows without members neither count as unrefreshed nor add members.
                if (row_dimMembers == null || row_dimMembers.size() == 0) continue;
                allDataIsRefresh = false;
                for (int i = 0; i < row_dimMembers.size(); i++) {
                    rowdimMems.get(i).add(row_dimMembers.get(i));
                }

                for(int col = sheet.getValueAreaColStart();col < sheet.getRealMaxCols();col++) {
                    List<CellDimMember> col_dimMembers = ebspreadManager.getColpartitionDimMems().get(col);
                    if (col_dimMembers == null || col_dimMembers.size() == 0) continue;
                    for (int i = 0; i < col_dimMembers.size(); i++) {
                        coldimMems.get(i).add(col_dimMembers.get(i));
                    }

                }
            }
        }
        if (allDataIsRefresh) {
            return null;
        }

        Map<String, Set<CellDimMember>> alldimensionWithMembers = new HashMap<>(16);
        for (int i = 0; i < row_dimnums.size(); i++) {
            alldimensionWithMembers.put(row_dimnums.get(i),rowdimMems.get(i));
        }
        for (int i = 0; i < col_dimnums.size(); i++) {
            alldimensionWithMembers.put(col_dimnums.get(i),coldimMems.get(i));
        }
        logger.info("spreadManager allDimWithMems: " + SerializationUtils.toJsonString(ebspreadManager.getAlldimensionWithMembers()));
        // A serialize and deserialize round trip yields a separate copy of the full member map
        // before it becomes CellDimMember sets; computeIfAbsent keeps the narrowed row and column
        // sets for those dimensions.
        Map<String, Set<String>> alldimensionWithMembers_str=(Map<String, Set<String>>)ObjectSerialUtil.deSerializedBytes(ObjectSerialUtil.toByteSerialized(ebspreadManager.getAlldimensionWithMembers()));
        for (Map.Entry<String, Set<String>> entry : alldimensionWithMembers_str.entrySet()) {
            alldimensionWithMembers.computeIfAbsent(entry.getKey(), f->toSetCellDimMember(entry.getValue()));
        }
        logger.info("alldimensionWithMembers: " + SerializationUtils.toJsonString(alldimensionWithMembers));
        return alldimensionWithMembers;
    }

    /**
     * Wraps each member number in a CellDimMember; null input gives null.
     */
    private Set<CellDimMember> toSetCellDimMember(Set<String> origin) {
        if(origin != null) {
            Set<CellDimMember> target = new HashSet(origin.size());
            origin.forEach(e->{
                target.add(new CellDimMember(e));
            });
            return target;
        }
        return null;
    }

    /**
     * Empty hook for subclasses, run before a refresh.
     */
    protected void beforeRefreshCellData(boolean isSave,Map<String, Set<String>> alldimensionWithMembers) {}

    /**
     * Adds the built-in lock controllers in a fixed order: task flow, page view, approval,
     * non-leaf, actual rows, dimension relation, rolling, data lock, adjust-decompose, actual
     * changes. Then each enabled plugin of form config "bgm_report_lock_dym" whose class directly
     * declares ISpreadLockControl among its interfaces is created with its no-argument constructor
     * and appended; classes that fail to load or instantiate are logged and skipped.
     */
    protected void resolveSpreadLockController(List<ISpreadLockControl> spreadLockControls) {
        spreadLockControls.add(new TaskFlowLockCellController(getView()));
        //页面维锁定
        spreadLockControls.add(new PageViewDimNoLeafController(getView()));
        //审批锁定
        spreadLockControls.add(new ApproveNeedLockCellController(getReportProcessId4ApproveLock(), getView(), getApproveBillInfo()));
        //非叶子节点不可输入
        spreadLockControls.add(new NoLeafCellLockController());

        //实际数行不可输入
        spreadLockControls.add(new RealNoLeafCellLockController());

        spreadLockControls.add(new DimRelationLockController(getView()));
        //滚动单元格加锁
        spreadLockControls.add(new RollCellLockController());
        //数据锁定
        spreadLockControls.add(new DataLockCellLockController());
        //调整分解
        spreadLockControls.add(new AdjustDecomposeCellLockController(getView(), getApproveBillInfo()));
        spreadLockControls.add(new ActualChangesLeafCellLockController());

        //扩展点
        FormConfig bgm_report_style_fix = FormMetadataCache.getFormConfig("bgm_report_lock_dym");
        bgm_report_style_fix.getPlugins().forEach(p->{
            try {
                if(p.isEnabled()) {
                    Class<?> aClass = Class.forName(p.getClassName());
                    Class<ISpreadLockControl> iSpreadLockControlClass = ISpreadLockControl.class;
                    Class<?>[] interfaces = aClass.getInterfaces();
                    for (Class<?> anInterface : interfaces) {
                        if (anInterface.equals(iSpreadLockControlClass)) {
                            ISpreadLockControl customControl = (ISpreadLockControl) aClass.newInstance();
                            spreadLockControls.add(customControl);
                        }
                    }
                }
            }catch (ClassNotFoundException | IllegalAccessException | InstantiationException e){
                logger.error("获取自定义样式控制器失败",e);
            }
        });
    }

    @Override
    protected SpreadLockContext lockCells(List<ISpreadLockControl> systemLockControllers) {
        // Stores the locked cells when locking ran and was not stopped; putAll replaces the column
        // set of any row that is locked again.
        SpreadLockContext spreadLockContext = super.lockCells(systemLockControllers);
        if(spreadLockContext!=null && spreadLockContext.getLockCells()!=null && !spreadLockContext.isStopcommand()){
            lockedKeys.putAll(spreadLockContext.getLockCells());
        }
        return spreadLockContext;
    }

    public String getBizAppId() {
        // App ids other than EB, BGM and BGRP, compared case-insensitively, are reported as BGM; a
        // null app id also falls back to BGM.
        String appID = getView().getFormShowParameter().getAppId();
        if(!(ApplicationTypeEnum.EB.getAppnum().equalsIgnoreCase(appID)
                || ApplicationTypeEnum.BGM.getAppnum().equalsIgnoreCase(appID)
                || ApplicationTypeEnum.BGRP.getAppnum().equalsIgnoreCase(appID)))
            appID = ApplicationTypeEnum.BGM.getAppnum();
        return appID;
    }  //单据是否需要效验权限，默认需要

	/**
	 * 解析样式控制器，报表查询时只使用指标维度样式
	 * @param spreadStyleControls
	 */
	protected void resolveSpreadStyleController(List<ISpreadStyleControl> spreadStyleControls) {

		// The list is cleared first so only the controllers added here apply. Report queries use
		// only the metric style; other processes add width, centering and enum-cell styles, then
		// enabled plugins of "bgm_report_style_dym" that directly implement ISpreadStyleControl.
		spreadStyleControls.clear();

		if (isReportQueryProcess()){
			spreadStyleControls.add(new SheetMetricDimStyleController());
		}else{
			spreadStyleControls.add(new SheetMetricDimStyleController());

			spreadStyleControls.add(new SheetRowColWidthController());

			spreadStyleControls.add(new ColDimCenterController());

			spreadStyleControls.add(new EnumMetricCellController());

			//自定义解析样式
			FormConfig bgm_report_style_dym = FormMetadataCache.getFormConfig("bgm_report_style_dym");
			bgm_report_style_dym.getPlugins().forEach( p->{
				try {
					if(p.isEnabled()){
						Class<?> aClass = Class.forName(p.getClassName());
						Class<ISpreadStyleControl>iSpreadLockControlClass = ISpreadStyleControl.class;
						Class<?>[] interfaces = aClass.getInterfaces();
						for (Class<?> anInterface : interfaces) {
							if(anInterface.equals(iSpreadLockControlClass)){
								ISpreadStyleControl customControl = ((ISpreadStyleControl) aClass.newInstance());
								spreadStyleControls.add(customControl);
							}
						}
					}
				} catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
					logger.error("获取自定义样式控制器失败", e);
				}
			});


		}

	}

	@Override
	protected void beforeSetSpreadJson() {

		super.beforeSetSpreadJson();

		//读取页面缓存中传入的默认维度成员
		String serial  = getPageCache().get("defaultDimMember");
		// The entry is removed after reading, so the defaults apply only to the first build of the
		// page.
		if (StringUtils.isNotEmpty(serial)) {
			defaultDimMember = (Map<String, Long>) ObjectSerialUtil.deSerializedBytes(serial);
			getPageCache().remove("defaultDimMember");
		}

	}

	protected String getDataUnit() {
		// Trimmed unit string, compared with the background sheet's unit in senSyncDataIntoView.
		return getTemplateModel().getTemplateBaseInfo().getDataunit().trim();
	}

	protected SpreadLockContext getSpreadContext() {
		return new SpreadLockContext(getSpreadManager(),getTemplateModel());
	}

	/**
	 * Caches template variables for the report spread type, then rebuilds the page-dimension panel
	 * without page locking or hidden dimensions, passing the defaults, extra filters, drill key
	 * and cell members.
	 */
	protected void rebuildPageView() {

		ITemplateModel templateModel = getTemplateModel();

		setCacheVar(templateModel, SpreadTypeEnum.SPREADTYPE_REPORT.getIndex());

		PageViewPanelDraw pageViewPanelDraw = new PageViewPanelDraw(getView(),templateModel,getSpreadManager());
		pageViewPanelDraw.setNeedlockpage(false);
		pageViewPanelDraw.setNeedCheckPerm(needCheckPerm);
		pageViewPanelDraw.setShowHideDim(false);
		pageViewPanelDraw.setDefaultDimMember(defaultDimMember);
		pageViewPanelDraw.setExtraQfilter(extraQfilter);
		pageViewPanelDraw.setDrillthrough_key(getDrillthrough_key());
		pageViewPanelDraw.setCellMember(getCellMember());
		pageViewPanelDraw.build();
	}

	/**
	 * 获取表格标识
	 *
	 * @return
	 */
	@Override
	public String getSpreadKey() {
		return "report";
	}


	/**
	 * Validates a typed value by the metric's data type: dates and numbers by their checks, enums
	 * against allowed values (an invalid one clears the cell), text by its check. Cells with no
	 * metric member are ignored. For a valid edit on a visible cell of an unfilled or in-progress
	 * report, old and new values are recorded in the adjustment cache keyed by page id and process
	 * id; the sheet's changed flag then follows whether that cache holds any entry.
	 */
	@Override
	public void cellValueUpdate(CellValueEvent cellValueEvent) {
		super.cellValueUpdate(cellValueEvent);

		MetricCellDimMember metricCellDimMember = getMetricMemberByCell(cellValueEvent.getCell());
		if (metricCellDimMember == null) {
			return;
		}
		MetricDataTypeEnum datatype = MetricDataTypeEnum.getByIndex(metricCellDimMember.getDatatype().intValue());
		boolean changed = false;
		if (MetricDataTypeEnum.DATE == datatype) {
			changed = checkDataIsDate(cellValueEvent);
		} else if (MetricDataTypeEnum.RATE == datatype || MetricDataTypeEnum.CURRENCY == datatype
				|| MetricDataTypeEnum.NONMONETARY == datatype) {
			changed = checkDataIsDouble(cellValueEvent);
		} else if (MetricDataTypeEnum.ENUM == datatype) {
			if (checkEnumValueIsValid(metricCellDimMember.getDimMemberNumber(), cellValueEvent.getNewValue())) {
				changed = true;
			} else {
				cellValueEvent.setSetValueNull(true);
			}
		} else if (MetricDataTypeEnum.TEXT == datatype) {
			changed = checkTextIsValid(cellValueEvent);
		}

		if (changed) {
			IEbSpreadManager spreadManager = getSpreadManager();
			ECell cell = cellValueEvent.getCell();
			Object newValue = cellValueEvent.getNewValue();
			if (MetricDataTypeEnum.TEXT == datatype && newValue != null && newValue.toString().length() > 600) {
				newValue = cellValueEvent.getResetValue();
			}
			Map<String, String> memberMap = (Map) this.getMemberMapByCell(cell.getRow(), cell.getCol());
			if (memberMap != null && memberMap.size() > 0) {
				// 隐藏行列上不能调整
				String hiddenInfo = getPageCache().get("hiddenRowAndColInfo");
				// Cells hidden by filters are read from "hiddenRowAndColInfo" with its "row" and
				// "col" lists; edits there are not recorded.
				List<Integer> hiddenRow = new ArrayList(16);
				List<Integer> hiddenCol = new ArrayList(16);
				if (StringUtils.isNotEmpty(hiddenInfo)) {
					Map<String, List<Integer>> map = (Map) SerializationUtils.fromJsonString(hiddenInfo, Map.class);
					if (CollectionUtils.isNotEmpty(map.get("row"))) {
						hiddenRow = map.get("row");
					}
					if (CollectionUtils.isNotEmpty(map.get("col"))) {
						hiddenCol = map.get("col");
					}
				}
				if (hiddenRow.contains(cell.getRow()) || hiddenCol.contains(cell.getCol())) {
					return;
				}
				String cacheKey = getView().getPageId() + "#" + getProcessId();
				//如果当前是未填报 或填报中状态，则在调整记录处录入调整值
				if (BgTaskStateEnum.INCOMPLETE.getNumber().equals(getPageCache().get("current_report_status"))
						|| BgTaskStateEnum.UNDERWAY.getNumber().equals(getPageCache().get("current_report_status"))) {
					// Fills the per-cell member cache that doSaveReportData later reads when
					// checking parent-child relations.
					this.getDimenDataLocalCache(this.getTemplateModel().getTemplateBaseInfo().getDatasetID(), cell.getRow(), cell.getCol());
					// Old and new values pass through getUnitValue with the data type and the
					// cell's metric number before being stored.
					Object value = this.getUnitValue(cellValueEvent.getNewValue(), datatype, memberMap.get(SysDimensionEnum.Metric.getNumber()));
					Object oldValue = this.getUnitValue(cellValueEvent.getOldValue(), datatype, memberMap.get(SysDimensionEnum.Metric.getNumber()));
					// The adjustment key is the JSON of the cell's member map after
					// removeCustomDimNoneMember, and posStr is the cell address from xy2Pos(col,
					// row).
					String jsonKey = JSON.toJSONString(AdjustServiceHelper.removeCustomDimNoneMember(memberMap, this.getModelCacheHelper()));
					String posStr = ExcelUtils.xy2Pos(cell.getCol(), cell.getRow());
					AdjustRecordHelper.saveAdjCellsCache(cacheKey, posStr, jsonKey, oldValue, value);
					// 调整记录页面已打开时，同步更新其数值
					if (getView().getPageCache().get("adjPageModel_" + getProcessId()) != null) {
						CommandParam cmd = new CommandParam("bgm_rptpreparation",
								"eb_adjustrecord", "updateValue", new Object[]{posStr, jsonKey, oldValue, value});
						sendMsg(getView(), cmd);
					}

				}
				// Because the flag follows the cache, removing all adjustments makes the sheet
				// count as unchanged again.
				if (!AdjustRecordCacheHelper.getAdjustRecordCache(cacheKey).isEmpty()) {
					spreadManager.getEbook().getSheet(0).setIsdatachanged(true);
				} else {
					spreadManager.getEbook().getSheet(0).setIsdatachanged(false);
				}
			}
		}

	}

	/**
	 * Looks for a metric member in the cell's column members first and then its row members;
	 * returns null when neither has one.
	 */
	private MetricCellDimMember getMetricMemberByCell(ECell cell) {

		MetricCellDimMember metricCellDimMember = null;

		for (Map.Entry<String, CellDimMember> stringCellDimMemberEntry : getSpreadManager().getColpartitionDimMemsByCol(cell.getCol()).entrySet()) {
			CellDimMember dimMember = stringCellDimMemberEntry.getValue();

			if (dimMember.isMetric()){
				metricCellDimMember = (MetricCellDimMember) (Object) dimMember;
				break;
			}
		}

		if (metricCellDimMember == null) {
			for (Map.Entry<String, CellDimMember> stringCellDimMemberEntry : getSpreadManager().getRowpartitionDimMemsByRow(cell.getRow()).entrySet()) {
				CellDimMember dimMember = stringCellDimMemberEntry.getValue();

				if (dimMember.isMetric()){
					metricCellDimMember = (MetricCellDimMember) (Object) dimMember;
					break;
				}
			}
		}

		return metricCellDimMember;
	}




	/**
	 * 获取SpreadView中隐藏的右键菜单项
	 * @return
	 */
	protected List<ContextMenuItemsEnum> getHideContextMenuItems() {


		// Context-menu commands removed from this view: structure edits, comments, rich text,
		// sorting, slicers and hiding rows, columns or sheets.
		return Lists.newArrayList(ContextMenuItemsEnum.CLEARCONTENTS
				, ContextMenuItemsEnum.INSERTROWS
				, ContextMenuItemsEnum.INSERTCOLUMNS
				, ContextMenuItemsEnum.INSERTROWMANY
				, ContextMenuItemsEnum.INSERTFLOATROWS
				, ContextMenuItemsEnum.INSERTCOLUMNMANY
				, ContextMenuItemsEnum.DELETEROWS
				, ContextMenuItemsEnum.DELETECOLUMNS
				, ContextMenuItemsEnum.INSERTSHEET
				, ContextMenuItemsEnum.DELETESHEET
				, ContextMenuItemsEnum.SORT
				, ContextMenuItemsEnum.SLICERSORTASCEND
				, ContextMenuItemsEnum.SLICERSORTDESCEND
				, ContextMenuItemsEnum.INSERTCOMMENT
				, ContextMenuItemsEnum.RICHTEXT
				, ContextMenuItemsEnum.EDITCOMMENT
				, ContextMenuItemsEnum.DELETECOMMENT
				, ContextMenuItemsEnum.TOGGLECOMMENT
				, ContextMenuItemsEnum.HIDEROWS
				, ContextMenuItemsEnum.UNHIDEROWS
				, ContextMenuItemsEnum.HIDECOLUMNS
				, ContextMenuItemsEnum.UNHIDECOLUMNS
				, ContextMenuItemsEnum.HIDESHEET
				, ContextMenuItemsEnum.UNHIDESHEET
				, ContextMenuItemsEnum.REMOVESLICER
				, ContextMenuItemsEnum.DELETEROWORCOLUMNS
				, ContextMenuItemsEnum.INSERTROWORCOLUMNS
		);
	}


	/**
	 * 获取SpreadView中隐藏的工具条项
	 * @return
	 */
	protected List<ToolBarItemsEnum> getHideToolBarItems() {
		// Toolbar formatting, locking, merging, validation, freezing, view switching and upload
		// tools are hidden.
		return Lists.newArrayList(ToolBarItemsEnum.FONTSTYLE
				, ToolBarItemsEnum.FONTDECORATION
				, ToolBarItemsEnum.FOREANDBACKCOLOR
				, ToolBarItemsEnum.CELLSBORDER
				, ToolBarItemsEnum.CLEARCELLS
				, ToolBarItemsEnum.CELLSFORMAT
				, ToolBarItemsEnum.WORDWRAP
				, ToolBarItemsEnum.TEXTALIGN
				, ToolBarItemsEnum.TEXTINDENT
				, ToolBarItemsEnum.LOCKCELLS
				, ToolBarItemsEnum.MERGECELLS
				, ToolBarItemsEnum.DATAVALIDATION
				, ToolBarItemsEnum.INSERTROWANDCOL
				, ToolBarItemsEnum.FROZENSHEETS
				, ToolBarItemsEnum.SWITCHVIEW
				, ToolBarItemsEnum.UPLOADFILE
				, ToolBarItemsEnum.VERTICALALIGN);
	}




	/**
	 * 获取SpreadView中的隐藏 列
	 * @return
	 */
	protected List<Integer> getHideMetricColIndex() {
		// One-element list holding the metric column index, or null when the manager has none.
		Integer metricColIndex = getSpreadManager().getMetricColIndex();
		if (metricColIndex != null) {
			List<Integer> indexList = new ArrayList<>(1);
			indexList.add(metricColIndex);
			return indexList;
		} else {
			return null;
		}
	}

	/**
	 * 获取SpreadView中的隐藏 行
	 * @return
	 */
	protected List<Integer> getHideMetricRowIndex() {
		// One-element list holding the metric row index, or null when the manager has none.
		Integer metricRowIndex = getSpreadManager().getMetricRowIndex();
		if (metricRowIndex != null) {
			List<Integer> indexList = new ArrayList<>(1);
			indexList.add(metricRowIndex);
			return indexList;
		} else {
			return null;
		}
	}


	/**
	 * 重建报表视图的表格管理器，并处理单元格缩进
	 */
	protected void rebuildSpreadReportView() {

		// Rebuilds with dimension and metric numbers hidden, then applies cell indents before the
		// manager is swapped in.
		IEbSpreadManager ieSpreadManager = this.buildSpreadManager(false,false);
		dealCellsIndent(ieSpreadManager);
		this.setEbSpreadManager(ieSpreadManager);
	}

	/**
	 * Report queries only set cell styles. Other processes resolve styles as the parent does, then
	 * query the properties of the dimensions on rows and columns to set the title dimension names.
	 */
	@Override
	protected void beforeResolveStyles(){

		// 报表查询只设置单元格样式
		if(isReportQueryProcess()){

			setCellStyles();
			return;
		}

		super.beforeResolveStyles();

		//取行列上的维度成员
		Map<String, List<String>> rowColDimMemsMap = TemplateHelper.getRowColDimMemsMap(templateModel);

		//获取行列上的维度
		List<String> rowColDims = rowColDimMemsMap.keySet().stream().collect(Collectors.toList());

		//查询维度属性，设置标题维度名称
		Map<String, List<PropertyObj>> propertyMap = DimensionPropertyServiceHelper.getInstance().queryDimensionPropertysByNum(templateModel.getModelId(), rowColDims);

		setTitleDimName(templateModel,propertyMap);

	}

	/**
	 * 初始化spreadManager
	 */
	protected void initSpreadManager() {

		// Builds a fresh manager with a single "Sheet1" whose cells carry styles. Report queries
		// turn off merging and indents and use a default column width of 150.
		ITemplateModel templateModel = this.getTemplateModel();
		EbSpreadManager ebSpreadManager = new EbSpreadManager();
		ebSpreadManager.initModelObj(templateModel);
		ebSpreadManager.setApproveBillDimMembers(approveBillDimMembers);
		IEBook ieBook = new EBook(new String[]{"Sheet1"});
		ebSpreadManager.setEbook(ieBook);
		ieBook.getSheet(0).setStyleCell(true);
		if (isReportQueryProcess()){//报表查询不需要合并单元格和处理缩进
			ebSpreadManager.setNeedMergeCells(false);
			ebSpreadManager.setNeedHandleIndents(false);

			Map<String, Object> sheetDefaults = Maps.newHashMapWithExpectedSize(1);
			sheetDefaults.put("colWidth", String.valueOf(150));
			ieBook.getSheet(0).setSheetDefaults(sheetDefaults);
		}
		this.setEbSpreadManager(ebSpreadManager);
	}



	/**
	 * Sets the number display flags and builds the report layout only when the template has both
	 * row and column partitions; report queries raise the maximum size to 1000000. Without
	 * partitions the manager is returned unbuilt.
	 */
	private IEbSpreadManager buildSpreadManager(boolean isshowdimnumber, boolean isshowmetricnumber) {

		IEbSpreadManager spreadManager = super.getSpreadManager();

		spreadManager.setShowNumber(isshowdimnumber);

		spreadManager.setShowMetricNumber(isshowmetricnumber);

		if (templateModel.getPartitionSetting() != null && templateModel.getPartitionSetting().getRowPartition().size() > 0
				&& templateModel.getPartitionSetting().getColPartition().size() > 0) {

			setCacheVar(templateModel,SpreadTypeEnum.SPREADTYPE_REPORT.getIndex());
			if (isReportQueryProcess()){
				getSpreadManager().setMaxSize(1000000);
			}

			getSpreadManager().buildReportManager(templateModel);
		}
		return spreadManager;
	}


	/**
	 * Rescales numeric value cells by 10^newunit / 10^oldunit. E.g. from unit 0 to 4 the factor is
	 * 10000 and 50000 becomes 5; from 4 back to 0 the factor is 0.0001 and 5 becomes 50000.
	 * Metrics whose unit setting has a first flag of FALSE keep their values. With needSendToView
	 * the values are pushed to the control and the manager cached; otherwise only the given sheet
	 * changes.
	 */
	private void refreshDataWhenUnitChange(ISheet sheet, String oldunit, String newunit, boolean needSendToView) {
		// 换算比例 10^newunit / 10^oldunit
		BigDecimal changebigdecimal = BigDecimal.TEN.pow(Integer.parseInt(newunit))
				.divide(BigDecimal.TEN.pow(Integer.parseInt(oldunit)));
		Map<String, Pair<Boolean, BigDecimal>> unitSettings = OlapQuerySync.getUnitSettings(this.getTemplateModel());
		IEbSpreadManager ebSpreadManager = this.getSpreadManager();
		List<Map<String, Object>> parameters = new ArrayList(16);
		boolean isMetricInPageView = false;
		String metricNumber = null;
		// A metric on the page view applies to every cell; otherwise each cell takes the metric
		// from its row members and then its column members, a column metric winning.
		PageViewDimMember pageViewMetric = (PageViewDimMember)ebSpreadManager.getPageViewDims().get(SysDimensionEnum.Metric.getNumber());
		if (pageViewMetric != null && ebSpreadManager.getMetricDatatypeMap() != null) {
			metricNumber = pageViewMetric.getNumber();
			isMetricInPageView = true;
		}
		for(int row = sheet.getValueAreaRowStart(); row <= sheet.getRealMaxRows(); row++) {
			Map<String, CellDimMember> rowdims = ebSpreadManager.getRowpartitionDimMemsByRow(row);
			if (rowdims != null && rowdims.size() != 0) {
				for(int col = sheet.getValueAreaColStart(); col < sheet.getRealMaxCols(); col++) {
					Map<String, CellDimMember> coldims = ebSpreadManager.getColpartitionDimMemsByCol(col);
					if (coldims != null && coldims.size() != 0) {
						if (!isMetricInPageView) {
							metricNumber = null;
							Iterator rowDimIterator = rowdims.entrySet().iterator();

							while(rowDimIterator.hasNext()) {
								Map.Entry<String, CellDimMember> stringCellDimMemberEntry = (Map.Entry)rowDimIterator.next();
								CellDimMember cellDimMember = (CellDimMember)stringCellDimMemberEntry.getValue();
								if ((Object) cellDimMember instanceof MetricCellDimMember) {
									metricNumber = ((MetricCellDimMember)(Object)cellDimMember).getDimMemberNumber();
								}
							}

							Iterator colDimIterator = coldims.entrySet().iterator();

							while(colDimIterator.hasNext()) {
								Map.Entry<String, CellDimMember> stringCellDimMemberEntry = (Map.Entry)colDimIterator.next();
								CellDimMember cellDimMember = (CellDimMember)stringCellDimMemberEntry.getValue();
								if ((Object) cellDimMember instanceof MetricCellDimMember) {
									metricNumber = ((MetricCellDimMember)(Object)cellDimMember).getDimMemberNumber();
								}
							}
						}
						ECell cell = sheet.getECellNotAdd(row, col);
						if (cell != null) {
							Object value = cell.getValue();
							// Only Long and BigDecimal values are rescaled; text, dates and nulls
							// are written back unchanged.
							if (value instanceof Long || value instanceof BigDecimal) {
								Pair<Boolean, BigDecimal> unitSetting = unitSettings.get(metricNumber);
								if (unitSetting == null || !Boolean.FALSE.equals(unitSetting.p1)) {
									if (value instanceof Long) {
										value = BigDecimal.valueOf((Long)value).divide(changebigdecimal);
									} else if (value instanceof BigDecimal) {
										value = ((BigDecimal)value).divide(changebigdecimal);
									}
								}
							}

							cell.setValue(value);
							if (needSendToView) {
								Map<String, Object> valMap = new HashMap(16);
								valMap.put(SpreadProperties.UpdataValueMethod.R.k(), row);
								valMap.put(SpreadProperties.UpdataValueMethod.C.k(), col);
								valMap.put(SpreadProperties.UpdataValueMethod.V.k(), value);
								parameters.add(valMap);
							}
						}
					}
				}
			}
		}

		if (needSendToView) {
			this.getspreadContainer().updateCellValue(parameters);
			this.cacheSpreadManager();
		}

	}


    /**
     * Resolves cell locks, filling lockedKeys, before saving; a fully locked page skips the write
     * but still logs and shows success. Page-dimension numbers seed every saved cell. A
     * KDBizException with code "EB070001", thrown for related adjusted cells, becomes a tip and
     * returns false; any other one is logged, recorded as a failed save and rethrown with its
     * message.
     */
    @Override
    public boolean beginSaveReportData() {
        try {
            BgTemplate bgTemplate = getTemplateBaseInfo();
            //存入traceInfo
            OlapTraceServiceHelper.setTraceOpInfo(bgTemplate == null ? "" : bgTemplate.getNumber());
            resolveSpreadLock();
            if (wholePageIsLocked()) {
                logger.info("wholePageIsLocked " + getProcessId());
            } else {
                IEbSpreadManager ebSpreadManager = getSpreadManager();
                Map<String, String> pageViewMemberMap = new HashMap<>(16);
                for (Map.Entry<String, PageViewDimMember> pageviewdim : ebSpreadManager.getPageViewDims().entrySet()) {
                    pageViewMemberMap.put(pageviewdim.getKey(), pageviewdim.getValue().getNumber());
                }
                doSaveReportData(pageViewMemberMap);
            }
            MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("报表保存", "DynamicReportProcess_8", "epm-eb-formplugin");
            MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("报表%1保存成功。", "DynamicReportProcess_9", "epm-eb-formplugin");
            writeLog(bgTemplate == null ? null : bgTemplate.getNumber(), "save",
                    opNameBridge, opDescBridge, new String[]{bgTemplate == null ? "" : bgTemplate.getName()});
            getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "DynamicReportProcess_7",
                    "epm-eb-formplugin", new Object[0]));
        } catch (KDBizException e) {
            if (e.getErrorCode().getCode().equals("EB070001")) {
                getView().showTipNotification(e.getMessage());
                return false;
            }
            logger.error(e);
            MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("报表保存", "DynamicReportProcess_8", "epm-eb-formplugin");
            MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("OLAP保存失败。", "DynamicReportProcess_10", "epm-eb-formplugin");
            writeLog(null, "save", opNameBridge, opDescBridge, null);
            throw new KDBizException(ResManager.loadResFormat("Olap保存失败。%1。", "DynamicReportProcess_11_repair", "epm-eb-formplugin", new Object[]{ThrowableHelper.getMessage(e)}));
        }
        return true;
    }

    /**
     * Collects every visible value cell that has a value or a pending deletion, skipping hidden
     * and locked cells, into BGCell objects grouped by row and column partition, with numbers
     * multiplied back to the base unit. Then either the adjustment records are saved, when the
     * model uses approval adjustment and the process can adjust or the report is unfilled, or the
     * groups go to OLAP. Both paths clear the adjustment cache, pending deletions and the changed
     * flag.
     */
    @SuppressWarnings("unchecked")
    public boolean doSaveReportData(Map<String, String> pageViewMemberMap) {

        BgTemplate templateBaseInfo = getTemplateModel().getTemplateBaseInfo();

        BigDecimal unit = null;
        BigDecimal templateUnit = OlapQuerySync.getDataUnit(templateBaseInfo.getDataunit());
        Map<String, Pair<Boolean, BigDecimal>> unitSettings = OlapQuerySync.getUnitSettings(getTemplateModel());

        IEbSpreadManager ebSpreadManager = getSpreadManager();

        Long modelId = ebSpreadManager.getModelobj().getId();
        Long datasetId = templateBaseInfo.getDatasetID();
        Long currentOrgId = IDUtils.toLong(getPageCache().get("current_org"));
        Long templateId = templateBaseInfo.getId();
        List<Dimension> dimensions = getModelCacheHelper().getDimensionList(datasetId);
        ISheet sheet = ebSpreadManager.getEbook().getSheet(0);
        // Filter-hidden rows and columns are excluded, so values hidden by filters are never
        // saved.
        String hiddenInfo = getPageCache().get("hiddenRowAndColInfo");
        List<Integer> hiddenRow = new ArrayList<>(16);
        List<Integer> hiddenCol = new ArrayList<>(16);
        if (StringUtils.isNotEmpty(hiddenInfo)) {
            Map<String, List<Integer>> map = (Map<String, List<Integer>>) SerializationUtils.fromJsonString(hiddenInfo, Map.class);
            if (CollectionUtils.isNotEmpty(map.get("row"))) {
                hiddenRow = map.get("row");
            }
            if (CollectionUtils.isNotEmpty(map.get("col"))) {
                hiddenCol = map.get("col");
            }
        }

        Map<String, List<BGCell>> partitionCells = new LinkedHashMap(10);
        Map<String, BGCell> cellMap = new HashMap<>(128);
        for (int row = sheet.getValueAreaRowStart(); row <= sheet.getRealMaxRows(); row++) {
            Map<String, CellDimMember> rowdims = ebSpreadManager.getRowpartitionDimMemsByRow(row);
            if (rowdims == null || rowdims.size() == 0 || hiddenRow.contains(row)) {
                continue;
            }
            for (int col = sheet.getValueAreaColStart(); col <= sheet.getRealMaxCols(); col++) {
                Map<String, CellDimMember> coldims = ebSpreadManager.getColpartitionDimMemsByCol(col);
                if (coldims == null || coldims.size() == 0 || hiddenCol.contains(col)) {
                    continue;
                }
                ECell cell = sheet.getECellNotAdd(row, col);
                // A cell listed for deletion is saved even when empty, which sends a null value
                // for it; the key is row, separator, column.
                boolean isdelete = ebSpreadManager.getToDeleteData().contains(row + ebSpreadManager.getDeleteSepar() + col);
                if (!isdelete && (cell == null || cell.getValue() == null)) {
                    continue;
                }

                if (isLockedCell(row, col)) {
                    continue;
                }
                // The partition key takes the partition of the last member in each map, e.g.
                // "r1@c2"; it is split on "@" when requests are built so each group gets its own
                // dimension view ids.
                String rowPartition = "";
                String colPartition = "";
                BGCell data = new BGCell(new HashMap(pageViewMemberMap));
                String metricNumber = null;
                for (Map.Entry<String, CellDimMember> stringCellDimMemberEntry : rowdims.entrySet()) {
                    CellDimMember cellDimMember = stringCellDimMemberEntry.getValue();
                    if (cellDimMember instanceof MetricCellDimMember) {
                        metricNumber = String.valueOf(cellDimMember.getDimMemberNumber());
                    }
                    data.getMemberMap().put(stringCellDimMemberEntry.getKey(), cellDimMember.getDimMemberNumber());
                    rowPartition = cellDimMember.getPartition();
                }

                for (Map.Entry<String, CellDimMember> stringCellDimMemberEntry : coldims.entrySet()) {
                    CellDimMember cellDimMember = stringCellDimMemberEntry.getValue();
                    if (cellDimMember instanceof MetricCellDimMember) {
                        metricNumber = String.valueOf(cellDimMember.getDimMemberNumber());
                    }
                    data.getMemberMap().put(stringCellDimMemberEntry.getKey(), cellDimMember.getDimMemberNumber());
                    colPartition = cellDimMember.getPartition();
                }
                List<BGCell> cells = partitionCells.computeIfAbsent(rowPartition + "@" + colPartition, k -> new ArrayList<>(16));
                Object value = cell != null ? cell.getValue() : null;
                // Only BigDecimal values are converted: by the template unit factor, or by the
                // metric's own factor when its setting's first flag is FALSE and a factor is set;
                // a null factor leaves the value unchanged.
                if (value instanceof BigDecimal) {//数据需要反算一下
                    unit = templateUnit;
                    Pair<Boolean, BigDecimal> unitSetting = unitSettings.get(metricNumber);
                    if (unitSetting != null && Boolean.FALSE.equals(unitSetting.p1) && unitSetting.p2 != null) {
                        unit = unitSetting.p2;
                    }
                    if (unit != null) {
                        value = ((BigDecimal) value).multiply(unit);
                    }
                }
                data.setValue(value);

                if (cell != null) {
                    data.setUpdateTime(IDUtils.toLong(cell.getUserObject("ut")));
                }
                // Cells with the same dataset key are reconciled by their "ut" update time: a
                // later cell older than the stored one takes its value and time, a newer one
                // replaces the stored entry. E.g. stored ut 200 value 7, next ut 100 value 5: the
                // next is saved as 7 with ut 200.
                String cellKey = data.getKey2(dimensions);
                BGCell otherCell = cellMap.computeIfAbsent(cellKey, k -> {
                    return data;
                });
                if (otherCell.getUpdateTime() > data.getUpdateTime()) {
                    data.setValue(otherCell.getValue());
                    data.setUpdateTime(otherCell.getUpdateTime());
                } else if (otherCell.getUpdateTime() < data.getUpdateTime()) {
                    cellMap.put(cellKey, data);
                }
                cells.add(data);
            }
        }
        // map到数据中心保存
        putInSaveDataContext(templateBaseInfo);
        // One save request per partition group, each carrying the view ids of both partitions;
        // getCells lets subclasses adjust the cells first.
        List<SaveRequest> saveRequestList = partitionCells.entrySet().stream()
                .map(entry -> {
                    String[] partition = entry.getKey().split("@");
                    String rowPart = partition[0];
                    String colPart = partition[1];
                    List<BGCell> cells = entry.getValue();
                    if (CollectionUtils.isEmpty(cells)) {
                        return null;
                    }
                    Map<String, Long> viewMap = new HashMap<>(20);
                    viewMap.putAll(DimensionViewServiceHelper.getViewIds(ebSpreadManager.getDimemsionViews(),
                            rowPart));
                    viewMap.putAll(DimensionViewServiceHelper.getViewIds(ebSpreadManager.getDimemsionViews(),
                            colPart));
                    getCells(cells);
                    SaveRequest saveRequest = new SaveRequest(modelId, datasetId, cells, viewMap);
                    return saveRequest;
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        //获取审批流实例
        Long approveBillId = this.getApproveBillId();
        // When no approval bill id is known, the one linked to the report process is used.
        if (IDUtils.isNull(approveBillId)) {
            // 获取不到尝试从任务获取
            approveBillId = this.getApproveBillIdByReportProcessId(getProcessId());
        }
        // The reject status, the model's approval-adjust switch and an unfilled report status
        // together decide whether the save goes to adjustment records or straight to OLAP.
        RejectStatus processRejectStatus = ApproveUtils.getInstance()
                .getProcessRejectStatus(this.getProcessId(), approveBillId);

        Boolean hasAdjDatas = Boolean.FALSE;
        // 可调整时保存调整记录，否则直接保存到olap
        if (CommonUtils.approveAdjust(this.getModelId())
                && (processRejectStatus.getCanAdjust() ||
                BgTaskStateEnum.INCOMPLETE.getNumber().equals(this.getPageCache().get("current_report_status")))) {
            //获取缓存
            List<AdjustSaveDto> saveCaches = AdjustRecordCacheHelper.getAdjustRecordCache(this.getView().getPageId() + "#" + getProcessId());
            // Each cached adjustment's address is turned back into row and column to read its
            // members; cells in a parent-child relation raise "EB070001", which
            // beginSaveReportData shows as a tip.
            if (saveCaches != null && !saveCaches.isEmpty()) {

                List<Map<String, String>> selectedDimensions = new ArrayList<>(10);
                for (AdjustSaveDto saveCach : saveCaches) {
                    String posStr = saveCach.getPosStr();
                    if (StringUtils.isEmpty(posStr)) continue;
                    Point point = ExcelUtils.pos2Point(posStr);
                    Map<String, String> dimenData = getDimenDataLocalCache(datasetId, point.y, point.x);
                    selectedDimensions.add(dimenData);
                }

                if (AdjustServiceHelper.hasRelationShip(ebSpreadManager.getModelobj().getId(), selectedDimensions, ebSpreadManager.getDimemsionViews())) {
                    throw new KDBizException(new ErrorCode("EB070001", ResManager.loadKDString("单元格之间存在上下级关系，不允许调整。", "Fn_9", "epm-eb-formplugin", new Object[0])), new Object[0]);
                }

                hasAdjDatas = Boolean.TRUE;

                AdjustRecordHelper.saveAdjusts(saveCaches, this.getTemplateModel(), this.getSpreadManager(),
                        this.getModelCacheHelper(), this);

                try {

                    // When the adjustment-record page is open it is sent an "afterSave" command
                    // with rebuilt record parameters and the page members, read through the parent
                    // plugin's "basePageJson_" entry.
                    if (this.getPageCache().get("adjPageModel_" + this.getProcessId()) != null) {

                        IFormPlugin parentPlugin = this.getParentPlugin();
                        String json = null;
                        if (parentPlugin instanceof BgTaskExecutePlugin) {
                            BgTaskExecutePlugin plugin = (BgTaskExecutePlugin) parentPlugin;
                            json = plugin.getView().getPageCache().get("basePageJson_" + getProcessId());
                        } else if (parentPlugin instanceof ReportPreparationListPlugin) {
                            ReportPreparationListPlugin plugin = (ReportPreparationListPlugin) parentPlugin;
                            json = plugin.getView().getPageCache().get("basePageJson_" + getProcessId());
                        }

                        AdjustRecordParam adjustRecordParam = null;
                        if (json != null) {
                            Map<String, String> pageJson = JSONUtils.parse(json, HashMap.class);
                            Map<String, String> rowColMaps = new HashMap<>();
                            adjustRecordParam = AdjustRecordHelper.buildAdjParam(
                                    this, pageJson.get("pageModel"), "true".equals(pageJson.get("isShowAll")), rowColMaps
                            );
                        }

                        CommandParam cmd = new CommandParam("bgm_rptpreparation",
                                "eb_adjustrecord",
                                "afterSave",
                                new Object[]{adjustRecordParam, pageViewMemberMap});

                        sendMsg(this.getView(), cmd);
                    }


                } catch (Exception e) {
                }
            }
        } else {
            // All groups are written in one reportSave call, with rule template info built from
            // model, template, organization and all dimension members.
            if (CollectionUtils.isNotEmpty(saveRequestList)) {
                OlapReportService.getInstance().reportSave(new RuleTemplateInfo(modelId, templateId, currentOrgId,
                        ebSpreadManager.getAlldimensionWithMembers()), saveRequestList);
            }
        }
        // Runs on both paths, so after a save no pending adjustments or deletions remain and the
        // sheet reports no changes.
        AdjustRecordCacheHelper.clearCache(this.getView().getPageId() + "#" + this.getProcessId());

        getSpreadManager().getToDeleteData().clear();
        getSpreadManager().getEbook().getSheet(0).setIsdatachanged(false);

        return true;
    }

    /**
     * True only for cells recorded by lockCells.
     */
    protected boolean isLockedCell(int row, int col) {
        Set<Integer> cols = this.lockedKeys.get(row);
        return cols != null && cols.contains(col);
    }

    /**
     * Empty hook called on each save request's cells.
     */
    protected void getCells(List<BGCell> cells) {
    }


    /**
     * Client scroll callback with a "data" map of topRow, bottomRow, leftCol and rightCol. If a
     * background load has finished, its sheet is merged instead of querying. Otherwise the scroll
     * direction comes from the cached previous top row (previous 40, now 20 means scrolling up),
     * the area is cached and narrowed by viewAreaToRefresh, and only unrefreshed rows are queried.
     * Errors are shown: codes starting "EB04" show the raw message, others a formatted one.
     */
    @Override
    public void virtualModelCallBack(Object dataInfo) {
        try {
            if (dataInfo instanceof LinkedHashMap) {
                // 判断和控件的类型，是可以正常显示的话，才进行
                ISheet syncSheetValue = getSyncSheetValue();
                if (syncSheetValue == null) {
                    LinkedHashMap<String, Integer> data = (LinkedHashMap<String, Integer>) ((LinkedHashMap<?, ?>) dataInfo).get("data");
                    String prevTopRow = (String) this.getPageCache().get("prevTopRow");
                    Integer topRow = data.get("topRow");
                    boolean isUpScore = false;
                    if (StringUtils.isNotEmpty(prevTopRow)) {
                        int preIndex = Integer.parseInt(prevTopRow);
                        isUpScore = topRow < preIndex;
                    }
                    OlapQuerySync.ViewArea viewArea = new OlapQuerySync.ViewArea(data.get("topRow"),
                            data.get("bottomRow"), data.get("leftCol"), data.get("rightCol"));
                    cacheLastViewArea(viewArea);
                    OlapQuerySync.ViewArea viewArea1 = this.viewAreaToRefresh(viewArea, isUpScore);
                    // Nothing is queried when the narrowed area is null or the full area was
                    // already refreshed.
                    if (viewArea1 == null || isViewDataRefreshed(viewArea)) {
                        return;
                    }
                    if (getSpreadManager() == null) {
                        return; //还未数据初始化
                    }
                    // The new top row is remembered for the next scroll-direction check.
                    this.getPageCache().put("prevTopRow", viewArea1.getStartrow() + "");
                    this.removeRemarkCol();
                    this.refreshCellData(false, viewArea1, false);
                    hideDisableMemberEmptyRowCols();
                } else {
                    senSyncDataIntoView(syncSheetValue, getSyncSheetUnit());
                }
                // Examine-result colors, the remark column style and version-contrast colors are
                // reapplied after each load or merge.
                this.updateCellColorByExamineCheckResult(Collections.emptyList(), Collections.emptyMap());
                this.setRemarkColStyle("remarkColRel" + this.getProcessId());
                this.updateCellColorByVersionConstrast(null, false);
            }
        } catch (Exception ex) {
            logger.error(ex);
            if (ex instanceof KDBizException) {
                KDBizException _ex = (KDBizException) ex;
                String errorCode = _ex.getErrorCode().getCode();
                if (errorCode != null && errorCode.startsWith("EB04")) {
                    this.getView().showErrorNotification(ex.getMessage());
                    return;
                } else {
                    this.getView().showErrorNotification(ThrowableHelper.getMessage(ex));
                }
            } else {
                this.getView().showErrorNotification(ThrowableHelper.getMessage(ex));
            }
        }
    }

    /**
     * Merges a background-loaded sheet: converts it to the current unit when loaded in another,
     * copies each row not yet refreshed into the live sheet, and collects its non-empty cells for
     * one push. All value rows are then marked refreshed, the manager cached, sync data cleared,
     * "syncAllDataFinished" set, and virtual mode turned off since nothing remains to load.
     */
    private void senSyncDataIntoView(ISheet syncSheetValue, String syncSheetUnit) {
        if (!this.getDataUnit().equals(syncSheetUnit)) {
            refreshDataWhenUnitChange(syncSheetValue, syncSheetUnit, this.getDataUnit(), false);
        }
        ISheet now_sheet = getSpreadManager().getEbook().getSheet(0);
        Set<Integer> refreshRows = this.getRefreshedRows();
        List<Map<String, Object>> parameters = new ArrayList<>(16);
        for (int row = now_sheet.getValueAreaRowStart(); row < now_sheet.getRealMaxRows(); row++) {
            if (!refreshRows.contains(row)) {
                now_sheet.setRow(row, syncSheetValue.getRow(row));
                for (int col = now_sheet.getValueAreaColStart(); col < now_sheet.getRealMaxCols(); col++) {
                    ECell sync_cell = syncSheetValue.getECellNotAdd(row, col);
                    if (sync_cell == null || sync_cell.getValue() == null) {
                        continue;
                    }
                    packageCells(parameters, sync_cell);
                }
            }
        }
        cacheRefreshRows(new OlapQuerySync.ViewArea(now_sheet.getValueAreaRowStart(), now_sheet.getRealMaxRows(),
                now_sheet.getValueAreaColStart(), now_sheet.getRealMaxCols(), now_sheet));
        cacheSpreadManager();
        this.clearSyncData();
        this.syncAllDataFinished();
        setVirtualMode(false);
        if (parameters.size() > 0) {
            this.getspreadContainer().updateCellValue(parameters);
        }

    }

    private void syncAllDataFinished() {
        this.getPageCache().put("syncAllDataFinished", "1");
    }

    /**
     * Adds one row, column and value entry in the format updateCellValue expects.
     */
    private void packageCells(List<Map<String, Object>> parameters, ECell cell) {
        Map<String, Object> valMap = new HashMap<>(3);
        valMap.put(SpreadProperties.UpdataValueMethod.R.k(), cell.getRow());
        valMap.put(SpreadProperties.UpdataValueMethod.C.k(), cell.getCol());
        valMap.put(SpreadProperties.UpdataValueMethod.V.k(), cell.getValue());
        parameters.add(valMap);
    }

	
	/**
	 * Loads the model once per request: from the page cache, then the "TemplateModel" form
	 * parameter, else an empty factory model. A positive current entity view id replaces the
	 * entity view when the template has an entity page dimension. Base info is attached except for
	 * report queries that already carry it, and a missing business model is derived from the
	 * dataset. A unit cached for the process overrides the template unit, and central bills drop
	 * central dimensions from the filter dimensions.
	 */
	@Override
	public ITemplateModel getTemplateModel() {
		if (templateModel != null) {
			return templateModel;
		}
		String template = getPageCache().get("TemplateModel");
		if (StringUtils.isEmpty(template)) {
			template = (String) getView().getFormShowParameter().getCustomParam("TemplateModel");
		}
		if (StringUtils.isEmpty(template)) {
			this.templateModel = TemplateFactory.buildTemplateModel();
		} else {
			this.templateModel = TemplateModelJSONUtil.parseITemplateModel(template);
			if (StringUtils.isNotBlank(getCurrentEntityViewId())) {
				long currentEntityViewId = Long.parseLong(getCurrentEntityViewId());
				Optional<IPageDimensionEntry> optional = this.templateModel.getPagemembentry().stream()
						.filter(entry ->
								SysDimensionEnum.Entity.getNumber().equals(entry.getDimension().getNumber())
						).findFirst();
				if (currentEntityViewId > 0 && optional.isPresent()) {
					this.templateModel.getDimemsionViews().put(SysDimensionEnum.Entity.getNumber(), currentEntityViewId);
				}
			}
		}
		if(isReportQueryProcess() == false || (this.templateModel != null && this.templateModel.getTemplateBaseInfo() == null)) {
			BgTemplate templateBaseInfo = getTemplateBaseInfo();
			if (templateBaseInfo != null) {
				this.templateModel.setTemplateBaseInfo(templateBaseInfo);
				//没有bizModel但有datasetID的，根据datasetID找到bizModel
				if (templateBaseInfo.getBizModel() ==null
						&& templateBaseInfo.getDatasetID() !=null) {
					Long bizModelId = getModelCacheHelper().getBusModelByDataSet(templateBaseInfo.getDatasetID());
					templateBaseInfo.setBizModel(bizModelId);
				}
			}
		}

		// 同步计算需要维护操作中的币种，判断是否已更改过的币种
		if (IDUtils.isNotNull(getProcessId())) {
			String changedUnit = getPageCache().get("cacheDataUnit" + getProcessId());
			if (this.templateModel.getTemplateBaseInfo() != null && StringUtils.isNotEmpty(changedUnit)) {
				this.templateModel.getTemplateBaseInfo().setDataunit(changedUnit);
			}
		}

		setTemplatePageEntity(this.templateModel);
		if (isCentralBill() && CollectionUtils.isNotEmpty(this.templateModel.getFilterDims())) {
			ApproveBillInfo approveBillInfo = getApproveBillInfo();
			if (approveBillInfo != null) {
				Set<String> centralRelDimInfo = CentralRelationShotService.getInstance()
						.getCentralRelDimInfo(approveBillInfo.getFid());
				log.info("template filterDim:{} ,central dim:{}", this.templateModel.getFilterDims(), centralRelDimInfo);
				this.templateModel.getFilterDims().removeAll(centralRelDimInfo);
				log.info("after hidden filter:{}", this.templateModel.getFilterDims());
			}
		}

		return this.templateModel;
	}

	@Override
	public void setTemplateModel( ITemplateModel templateModel ){
	    this.templateModel = templateModel;
    }

	/**
	 * Reads serialized base info from the page cache, then the form parameter; null when neither
	 * has it.
	 */
	private BgTemplate getTemplateBaseInfo() {
		BgTemplate baseInfo = null;
		String templateinfo = getPageCache().get("bgtemplate_info");
		if (StringUtils.isEmpty(templateinfo)) {
			templateinfo = (String) getView().getFormShowParameter().getCustomParam("bgtemplate_info");
		}
		
		if (StringUtils.isNotEmpty(templateinfo)) {
			baseInfo = (BgTemplate) ObjectSerialUtil.deSerializedBytes(templateinfo);
		}
		return baseInfo;
	}
	
	/**
	 * Resolves the model id from the page cache, the "KEY_MODEL_ID" form parameter, the base info
	 * or the template model, in that order, and caches the first valid one in the page cache.
	 */
	@Override
    public Long getModelId() {
	    Long _modelId = IDUtils.toLong(getPageCache().get("KEY_MODEL_ID"));
	    if(IDUtils.isNull(_modelId)) {
	        _modelId = IDUtils.toLong(PluginUtils.getCustomParams(getView(), "KEY_MODEL_ID"));
	        if(IDUtils.isNotNull(_modelId)) {
	            getPageCache().put("KEY_MODEL_ID", _modelId.toString());
	        }
	    }
	    if(IDUtils.isNull(_modelId)) {
	        BgTemplate bgTemplate = this.getTemplateBaseInfo();
	        if(bgTemplate!=null) {
	            _modelId = bgTemplate.getModelID();
            }else {
    	        _modelId = this.getTemplateModel().getModelId();	          
            }
	        if(IDUtils.isNotNull(_modelId)) {
	            getPageCache().put("KEY_MODEL_ID", _modelId.toString());
	        }
	    }
        return _modelId;
    }

    /**
     * Both entries are written together because getTemplateModel reads the model from
     * "TemplateModel" and base info from "bgtemplate_info".
     */
    public void cacheTemplateModel() {
		getPageCache().put("TemplateModel", TemplateModelJSONUtil.toJSONString(this.templateModel));
		getPageCache().put("bgtemplate_info",
				ObjectSerialUtil.toByteSerialized(this.templateModel.getTemplateBaseInfo()));
	}

	/** 校验报表获取的维度是否和模板维度个数一致，不一致则抛出异常提示 */
	private void checkDimensionNumber() {
		IEbSpreadManager ebSpreadManager = getSpreadManager();
		if (ebSpreadManager != null && ebSpreadManager.getModelobj() != null) {
			Long modelId = ebSpreadManager.getModelobj().getId();
			IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
			List<Dimension> dims = modelCacheHelper.getDimensionList(getTemplateModel().getTemplateBaseInfo().getDatasetID());
			// E.g. a dataset with 8 dimensions and a manager holding 7 throws; a missing manager
			// or model object skips the check, a missing dimension list throws.
			if(dims==null || dims.size()!=ebSpreadManager.getAlldimensionWithMembers().size()){
				throw new KDBizException(ResManager.loadKDString("当前报表的维度数量和实际数量不符，请重新修改模板。", "DynamicReportProcess_14", "epm-eb-formplugin",
						new Object[0])); 
			}
		}
	}

	@Override
	public Map<String, Long> getDefaultDimMember() {
		return defaultDimMember;
	}


	@Override
	public Map<String, String> getCellMember() {
		return cellMember;
	}

	@Override
	public void setCellMember(Map<String, String> cellMember) {
		this.cellMember = cellMember;
	}


	@Override
	public void setDefaultDimMember(Map<String, Long> defaultDimMember) {
		// Also stores the default entity id in "defaultEntityId" when the map has an entity entry.
		this.defaultDimMember = defaultDimMember;
		if (Objects.nonNull(this.defaultDimMember)) {
			Long defaultOrgId = this.defaultDimMember.get(SysDimensionEnum.Entity.getNumber());
			if (Objects.nonNull(defaultOrgId)) {
				getPageCache().put("defaultEntityId", String.valueOf(defaultOrgId));
			}
		}
	}


	@Override
	public Map<String, QFilter> getExtraQfilter() {
		return this.extraQfilter;
	}

	@Override
	public void setExtraQfilter(Map<String, QFilter> extraQfilter) {
		this.extraQfilter = extraQfilter;
	}


	public Map<String, List<Long>> getApproveBillDimMembers() {
		return approveBillDimMembers;
	}

	public void setApproveBillDimMembers(Map<String, List<Long>> approveBillDimMembers) {
		this.approveBillDimMembers = approveBillDimMembers;
	}
	
	public void drillthrough(Object param) {
		try {
			// Builds a template copy whose row dimensions become page dimensions limited by the
			// current page filter, and opens "eb_reportanalysis" in a new main tab with that
			// model, the default members, F7 mapping, process ids and any cached report or task
			// info. Any failure is shown as an error message.
			DrillThroughHelper helper01 = new DrillThroughHelper(getSpreadSelector(),getSpreadManager(),getTemplateModel());
			ITemplateModel templateModel_temp=helper01.getTemplateModel().initPageDimFilter(getView()).transforRowDimIntoPageDim().collect();
			Map<String,String> defaultmember=helper01.getDefaultMember();
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			formShowParameter.setCaption(ResManager.loadResFormat("查询分析-%1", "DynamicReportProcess_15_repair", "epm-eb-formplugin",
					new Object[]{templateModel_temp.getTemplateBaseInfo().getName()}));  
			formShowParameter.setFormId("eb_reportanalysis");
			formShowParameter.setCustomParam("bgtemplate_info", ObjectSerialUtil.toByteSerialized(templateModel_temp.getTemplateBaseInfo()));
			formShowParameter.setCustomParam("TemplateModel", TemplateModelJSONUtil.toJSONString(templateModel_temp));
			formShowParameter.setCustomParam("f7_mapping_key" , getPageCache().get("f7_mapping_cache"));
			formShowParameter.setCustomParam("defaultmember",defaultmember);
			formShowParameter.setCustomParam("current_processid", getTaskProcessId()+"");
			formShowParameter.setCustomParam("processId", getProcessId()+"");
			formShowParameter.setCustomParam("processType", getProcessType());

			String reportOrTaskPojoJsonString = CacheUtils.get(this.getPageCache(), ReportOrTaskPojo.class.getName());
			if (StringUtils.isNotBlank(reportOrTaskPojoJsonString)){
				formShowParameter.setCustomParam(ReportOrTaskPojo.class.getName(),reportOrTaskPojoJsonString);
			}

			getView().showForm(formShowParameter);
		}catch (Exception  e) {
			getView().showErrorNotification(e.getMessage());
		}
	}
	
	public String getDrillthrough_key() {
		return drillthrough_key;
	}

	public void setDrillthrough_key(String drillthrough_key) {
		this.drillthrough_key = drillthrough_key;
	}
	/**
	 * 后台刷数据线程
	 */
	class ReportTherad extends Thread{
		/**
		 * Background loader holding the manager, container and refreshed rows captured at start;
		 * it queries all unrefreshed rows and caches the resulting sheet with its unit for the
		 * next virtualModelCallBack to merge.
		 */
		private ITemplateModel templateModel;
		private IEbSpreadManager spreadManager;
		private String pageid;
		private ISpreadContainer spreadContainer;
		private Set<Integer> refreshedRows;
		
		
		public ReportTherad(boolean isSave,ITemplateModel templateModel, IEbSpreadManager spreadManager, String pageid,
				ISpreadContainer spreadContainer,Set<Integer> refreshedRows,String threadname) {
			super();
			this.templateModel = templateModel;
			this.spreadManager = spreadManager;
			this.pageid = pageid;
			this.spreadContainer = spreadContainer;
			this.refreshedRows=refreshedRows;
			super.setName(threadname);
		}

		@Override
		public void run() {
			Map<String, Set<CellDimMember>> alldimMembersNotRefreshed=getAllDimensionMembersNotRefresh();
			if (alldimMembersNotRefreshed==null) return;//全部数据已刷新，不需要再次刷新
			
			// The name is compared with the page's "currentThread" before the query object is
			// built and before and after the query; once a newer thread has taken over, this one
			// stops without caching anything.
			if(!this.getName().startsWith(new PageCache(this.pageid).get("currentThread"))) {
				logger.info("动态报表后台刷数线程被提前取消"+this.getName());
				return;
			}
			
			ISheet sheet = this.spreadManager.getEbook().getSheet(0);
			OlapQuerySync.ViewArea viewArea = new OlapQuerySync.ViewArea(sheet.getValueAreaRowStart(), sheet.getRealMaxRows(), sheet.getValueAreaColStart(),
					sheet.getRealMaxCols(), sheet);
			OlapQuerySync olapQuerySync = new OlapQuerySync(this.templateModel, this.spreadManager,
					this.spreadContainer, this.pageid, viewArea,getRefreshedRows(),
					alldimMembersNotRefreshed, getModelCacheHelper());
			
			if(!this.getName().startsWith(new PageCache(this.pageid).get("currentThread"))) {
				logger.info("动态报表后台刷数线程被提前取消"+this.getName());
				return;
			}
			
			olapQuerySync.runSync(pageid);

			if(!this.getName().startsWith(new PageCache(this.pageid).get("currentThread"))) {
				logger.info("动态报表后台刷数线程被提前取消"+this.getName());
				return;
			}
			
			// Only a successful query is cached, together with the unit it was loaded in so the
			// merge can convert it.
			if (olapQuerySync.isSyncSuccessed()) {
				ISheet sync_sheet = olapQuerySync.getEbSpreadManager().getEbook().getSheet(0);
				cacheSyncData(sync_sheet, this.templateModel.getTemplateBaseInfo().getDataunit(), pageid);
			}
			logger.info("动态报表后台刷数线程执行完毕"+this.getName());
		}
		
		
		/**
		 * 拿到当前页面还没未刷新维度成员
		 * @return
		 */
		private Map<String,Set<CellDimMember>> getAllDimensionMembersNotRefresh(){
			// Same collection as getAllDimensionMembers but over the whole value area and the
			// captured refreshed rows; here a row without members still counts as unrefreshed, and
			// null means every row was refreshed.
			boolean allDataIsRefresh=true;
			ISheet sheet = this.spreadManager.getEbook().getSheet(0);
			List<String> row_dimnums = this.spreadManager.getRowpartitionDims();
			List<String> col_dimnums = this.spreadManager.getColpartitionDims();
			List<Set<CellDimMember>> rowdimMems = new ArrayList<>(16);
			List<Set<CellDimMember>> coldimMems = new ArrayList<>(16);
			row_dimnums.forEach((e) -> {
				rowdimMems.add(new HashSet(16));
			});
			col_dimnums.forEach((e) -> {
				coldimMems.add(new HashSet(16));
			});
			for (int row = sheet.getValueAreaRowStart(); row < sheet.getRealMaxRows(); row++) {
				if(!this.refreshedRows.contains(row)) {
					allDataIsRefresh=false; //存在未刷新的数据
					List<CellDimMember> row_dimMembers = (List) this.spreadManager.getRowpartitionDimMems().get(row);
					if ((row_dimMembers == null) || (row_dimMembers.size() == 0))continue;
					for (int i = 0; i < row_dimMembers.size(); i++) {
						rowdimMems.get(i).add(row_dimMembers.get(i));
					}
					for (int col = sheet.getValueAreaColStart(); col < sheet.getRealMaxCols(); col++){
						List<CellDimMember> col_dimMembers = (List) this.spreadManager.getColpartitionDimMems().get(col);
						 if ((col_dimMembers == null) || (col_dimMembers.size() == 0))continue;
						 for (int i = 0; i < col_dimMembers.size(); i++) {
							 coldimMems.get(i).add(col_dimMembers.get(i));
						 }
					}
				}
			}
			if(allDataIsRefresh) return null;
			Map<String, Set<CellDimMember>> alldimensionWithMembers = new HashMap(16);
			for (int i = 0; i < row_dimnums.size(); i++) {
				alldimensionWithMembers.put(row_dimnums.get(i), rowdimMems.get(i));
			}
			for (int i = 0; i < col_dimnums.size(); i++) {
				alldimensionWithMembers.put(col_dimnums.get(i), coldimMems.get(i));
			}
			
			Map<String, Set<String>> alldimensionWithMembers_str = (Map<String, Set<String>>) ObjectSerialUtil
					.deSerializedBytes(
							ObjectSerialUtil.toByteSerialized(this.spreadManager.getAlldimensionWithMembers()));
			for (Map.Entry<String, Set<String>> entry : alldimensionWithMembers_str.entrySet()) {
				alldimensionWithMembers.computeIfAbsent(entry.getKey(),
						(f) -> toSetCellDimMember(entry.getValue()));
			}
			return alldimensionWithMembers;
		}
		
	}
	 
	/**
	 * 根据当前选中的单元获取维度成员
	 * @param point
	 * @return
	 */
	public Map<String,String> getAllDimMembNumByCell(Point point){
		// Builds a dimension-to-member map for the cell at point, x being the column and y the
		// row: page members first, then column members, then row members, later ones overwriting.
		// A partition dimension with no member there maps to null; without a spread manager the
		// map is empty.
		IEbSpreadManager spreadManager=getSpreadManager();
		CellDimMember cellDimMember=null;
		Map<String,String> dimNums=new HashMap<>(16);
		if (spreadManager != null) {
			// 页面维度
			for(Map.Entry<String, PageViewDimMember> pvMemb :spreadManager.getPageViewDims().entrySet()) {
				dimNums.put(pvMemb.getKey(), pvMemb.getValue().getNumber()); 
			}
			// 1 列上维度
			Map<String, CellDimMember> colPartMembs = spreadManager.getColpartitionDimMemsByCol(point.x);
			for (String dimNum : spreadManager.getColpartitionDims()) {
				if (colPartMembs != null) {
					cellDimMember = colPartMembs.get(dimNum);
					if (cellDimMember != null) {
						dimNums.put(dimNum, cellDimMember.getDimMemberNumber());
					} else {
						dimNums.put(dimNum, null);
					}
				}
			}
            // 2. 行上维度
            Map<String, CellDimMember> rowPartMembs = spreadManager.getRowpartitionDimMemsByRow(point.y);
            for (String dimNum : spreadManager.getRowpartitionDims()) {
                if (rowPartMembs != null) {
                    cellDimMember = rowPartMembs.get(dimNum);
                    if (cellDimMember != null) {
                        dimNums.put(dimNum, cellDimMember.getDimMemberNumber());
                    } else {
                        dimNums.put(dimNum, null);
                    }
                }
            }
        }
        return dimNums;
    }
	
	
	/**
	 * 根据当前选中单元格获取指标成员
	 * @param r
	 * @param c
	 * @return
	 */
	public MetricCellDimMember getMetricCellDimMember(int r,int c) {
		// Looks only on the axis that carries the metric dimension: the members of row r when
		// Metric is a row dimension, otherwise those of column c.
		IEbSpreadManager ebSpreadManager=getSpreadManager();
		List<CellDimMember> cellDimMembers=null;
		// 获取指标维度的成员
		if (ebSpreadManager.getRowpartitionDims().contains(SysDimensionEnum.Metric.getNumber())) {
			cellDimMembers = (List) ebSpreadManager.getRowpartitionDimMems().get(r);
		} else {
			cellDimMembers = (List) ebSpreadManager.getColpartitionDimMems().get(c);
		}
		if (cellDimMembers != null) {
			for (CellDimMember cellDimMember : cellDimMembers) {
				if (cellDimMember instanceof MetricCellDimMember) {
					return (MetricCellDimMember) cellDimMember;
				}
			}
		}
		return null;
	}
	/**
	 * 取得枚举指标相关
	 * @param args
	 */
	public void spreadF7LookUpData(LookUpDataArgs args) {
		// Fills a drop-down for an enum metric cell with rows of "eb_enumvalue" whose id is the
		// metric member's id, ordered by textfield1, each sent as [entryid, enumnumber, enumname].
		// Cells with no metric, an unknown member or no enum rows get nothing.
		MetricCellDimMember metricCellDimMember = getMetricCellDimMember(args.getR(), args.getC());
		if (metricCellDimMember == null) return;
	    Member cacheMem = getModelCacheHelper().getMember(SysDimensionEnum.Metric.getNumber(), null, metricCellDimMember.getDimMemberNumber());
		if(cacheMem==null) return;
		QFilter filter=new QFilter("id", "=", cacheMem.getId());
		DynamicObjectCollection docs=QueryServiceHelper.query("eb_enumvalue", "entryid,enumnumber,enumname", new QFilter[] {filter}, "textfield1");
		if (docs == null || docs.isEmpty()) return;
		List<Object> arrs=new ArrayList(16);
		for(DynamicObject doc:docs) {
			List<Object> arr=new ArrayList(16);
			arr.add(doc.getString("entryid"));
			arr.add(doc.getString("enumnumber"));
			arr.add(doc.getString("enumname"));
			arrs.add(arr);
		}
		getspreadContainer().setLookupData(new ECell(args.getR(), args.getC()),arrs);
		afterEnumSpreadF7LookUpData(cacheMem);
    }

    /**
     * Writes the chosen F7 name into the cell. Under approval adjustment the change goes to the
     * adjustment cache and to an open adjustment page; otherwise the cell's change flag is set for
     * saving. The value is then pushed and the manager cached.
     */
    public void setSpreadF7Item(F7ItemFillBackArgs arg) {
        IEbSpreadManager ebSpreadManager = getSpreadManager();
        ECell cell = ebSpreadManager.getEbook().getSheet(0).getECell(arg.getR(), arg.getC());
        Object oldValue = cell.getValue();
        cell.setValue(arg.getName());
        //审批调整时记录调整单元格，否则标记单元格已修改
        IEbSpreadManager spreadManager = getSpreadManager();
        Long modelId = spreadManager.getModelobj().getId();
        if (ApproveAdjustUtils.getInstance().approveAdjust(modelId, spreadManager.getReportProcessId(), getView(), getApproveBillId())) {
            Map<String, String> memberMap = getMemberMapByCell(cell.getRow(), cell.getCol());
            if (memberMap != null && memberMap.size() > 0) {
                String jsonKey = JSON.toJSONString(AdjustServiceHelper.removeCustomDimNoneMember(memberMap, getModelCacheHelper()));
                String posStr = ExcelUtils.xy2Pos(cell.getCol(), cell.getRow());
                String cacheKey = getView().getPageId() + "#" + getProcessId();
                AdjustRecordHelper.saveAdjCellsCache(cacheKey, posStr, jsonKey, oldValue, arg.getName());
                if (getView().getPageCache().get("adjPageModel_" + getProcessId()) != null) {
                    CommandParam cmd = new CommandParam("bgm_rptpreparation", "eb_adjustrecord",
                            "updateValue", new Object[]{posStr, jsonKey, oldValue, arg.getName()});
                    sendMsg(getView(), cmd);
                }
            }
        } else {
            cell.setChangeVal(true);
        }
        getspreadContainer().updateCellValue2(Collections.singletonList(new ECell(arg.getR(), arg.getC(), arg.getName())));
        cacheSpreadManager();
    }

    public void autoFitCols() {
        autoFitCols(true);
    }

    /**
     * Auto-fits columns 0 to n-1: every column when data columns are included, otherwise the
     * template's row dimension count; n stays 1 when neither applies.
     */
    public void autoFitCols(boolean includeDataCols) {
        ISheet sheet = getSpreadManager().getEbook().getSheet(0);
        if (sheet != null) {
            List<Integer> autoFitCols = new LinkedList<>();
            int colSize = 1;
            if(includeDataCols){//包含数据列
                colSize = sheet.getMaxColumnCount();
            }else if(getTemplateModel()!=null&&getTemplateModel().getAreaRangeEntry()!=null&&getTemplateModel().getAreaRangeEntry().getRowdimensions()!=null){//只包含行维度列
                colSize = getTemplateModel().getAreaRangeEntry().getRowdimensions().size();
            }
            for (int i = 0; i < colSize; i++) {
                autoFitCols.add(i);
            }
            getspreadContainer().setColsAutoFit(autoFitCols);
        }
    }

    /**
     * 获取当前选中单元格对应的成员
     */
    public Map<String, String> getMemberMapByCell(String membersKey) {
        // Members of the selected top-left cell, ordered by the dataset's dimension order. Header
        // cells give an empty map. Row members overwrite column members of the same dimension;
        // dimensions not on rows or columns take the first member of their set, or "" when it is
        // empty.
        ebSpreadManager = getSpreadManager();
        ISheet sheet = ebSpreadManager.getEbook().getSheet(0);
        Map<String, String> allDimMap = new LinkedHashMap<>(16);

        int col = getSpreadSelector().getStartCol();
        int row = getSpreadSelector().getStartRow();
        if (col < sheet.getValueAreaColStart() || row < sheet.getValueAreaRowStart()) {
            return allDimMap;
        }

        // 获取当前行列维度和成员处理
        Map<String, CellDimMember> dimMemberMap = new LinkedHashMap<>(16);

        Map<String, CellDimMember> colMems = ebSpreadManager.getColpartitionDimMemsByCol(col);
        if (colMems != null) {
            dimMemberMap.putAll(colMems);
        }
        Map<String, CellDimMember> rowMems = ebSpreadManager.getRowpartitionDimMemsByRow(row);
        if (rowMems != null) {
            dimMemberMap.putAll(rowMems);
        }

        //获取选中行列的数据
        Map<String, String> rowColDimMap = dimMemberMap.entrySet().stream()
                .collect(Collectors.toMap(key -> key.getKey(), value -> {
                    return value.getValue().getDimMemberNumber();
                }));

        //获取所有的维度数据
        Map<String, Set<String>> allDimMems = getSpreadManager().getAlldimensionWithMembers();

        for (Map.Entry<String, Set<String>> dimMem : allDimMems.entrySet()) {
            String curDim = dimMem.getKey();
            if (rowColDimMap.containsKey(curDim)) { //行列维度
                allDimMap.put(dimMem.getKey(), rowColDimMap.get(curDim));
            } else { //其他维度
                String curMem = "";
                if (dimMem.getValue() != null && dimMem.getValue().size() > 0) {
                    curMem = dimMem.getValue().iterator().next();
                }
                allDimMap.put(dimMem.getKey(), curMem);
            }
        }

        //按数据集顺序维度排序
        Long datasetId = getTemplateModel().getTemplateBaseInfo().getDatasetID();

        List<Dimension> dimensions = getModelCacheHelper().getDimensionList(datasetId);
        List<String> orderDims = dimensions.stream().map(dimsion -> dimsion.getNumber()).collect(Collectors.toList());
        Map<String, String> result = AttachmentHelper.sortDimByDataSet(allDimMap, orderDims);
        return result;
    }

    /**
     * Finds every value cell whose member key equals the given one and shows or hides the
     * attachment tag and remark on each; returns how many cells matched, e.g. 3 when the
     * combination appears three times.
     */
    @Override
    public int refreCellTags(String memberskeyStr, String remark,Boolean isShow) {
        ebSpreadManager = getSpreadManager();
        Map<String, Integer> dimindexs = getDimIndex();
        // 按位置排序维度
        dimindexs = AttachmentHelper.sortDimNumByPos(dimindexs);

        List<String> allDimNums = dimindexs.keySet().stream().collect(Collectors.toList());
        MembersKey selMembersKey = AttachmentHelper.getMembersKeyByStr(memberskeyStr, allDimNums);
        MembersKey membersKey = new MembersKey();

        List<String> attachementRanges = new ArrayList<>(16);
        Map<String, String> rangesRemarkMap = new HashMap<>(16);

        ISheet sheet = ebSpreadManager.getEbook().getSheet(0);
        List<String> row_dimnums = ebSpreadManager.getRowpartitionDims();
        List<String> col_dimnums = ebSpreadManager.getColpartitionDims();
        for (int row = sheet.getValueAreaRowStart(); row < sheet.getRealMaxRows(); row++) {
            List<CellDimMember> row_dimMembers = ebSpreadManager.getRowpartitionDimMems().get(row);
            for (int col = sheet.getValueAreaColStart(); col < sheet.getRealMaxCols(); col++) {
                List<CellDimMember> col_dimMembers = ebSpreadManager.getColpartitionDimMems().get(col);
                if (col_dimMembers == null || col_dimMembers.size() == 0) {
                    continue;
                }
                // getDimNumbers refills membersKey from the row and column members by dimension
                // position, so one instance is reused for each cell.
                getDimNumbers(membersKey, dimindexs, row_dimnums, col_dimnums, row_dimMembers, col_dimMembers, null);
                if (selMembersKey.equals(membersKey)) {
                    String axis = ExcelUtils.xy2Pos(col, row);
                    attachementRanges.add(axis);
                    rangesRemarkMap.put(axis, remark);
                }
            }
        }
        if (attachementRanges.size() > 0) {
            AttachmentHelper.setTaskCellTagsByRange(attachementRanges, isShow,spreadContainer);
        }
        if (rangesRemarkMap.size() > 0) {
            AttachmentHelper.setCellCommonByRange(rangesRemarkMap, isShow,spreadContainer);
        }
        return attachementRanges.size();
    }

    @Override
    public int resetCellTags(List<Map<String, String>> rangeList) {
        // Each entry's key and value are parsed as integers and used as the cell position for an
        // empty, hidden comment and a hidden tag; the return value is the number of entries
        // handled.
        List<Map<String, Object>> commentList = new ArrayList<>(16);
        List<Map<String, Object>> cellTagList = new ArrayList<>(16);
        // 收集需要清除的批注和单元格标记
        for (Map<String, String> rangeMap : rangeList) {
            for (Map.Entry<String, String> entry : rangeMap.entrySet()) {
                Map<String, Object> comment = AttachmentHelper.getComment(Integer.parseInt(entry.getKey()), Integer.parseInt(entry.getValue()), "", false);
                Map<String, Object> cellTag = AttachmentHelper.getCellTag(Integer.parseInt(entry.getKey()), Integer.parseInt(entry.getValue()), false, 1);
                commentList.add(comment);
                cellTagList.add(cellTag);
            }

        }
        if (cellTagList.size() > 0) {
            AttachmentHelper.setTaskCellTagsByRange(cellTagList,spreadContainer);
        }
        if (commentList.size() > 0) {
            AttachmentHelper.setCellCommonByRange(commentList, spreadContainer);
        }
        return cellTagList.size();
    }

    /**
     * 是否启用组合关系取数
     */
    public Boolean isDimRelation() {
        // True only when the template's isDimRelation flag is "1"; false without base info.
        Boolean result = false;
        BgTemplate templateBaseInfo = getTemplateBaseInfo();
        if (templateBaseInfo != null) {
            result = "1".equals(templateBaseInfo.getIsDimRelation());
        }
        return result;
    }

    /**
     * 获取当前选中单元格对应的行维度成员
     */
    public Map<String, String> getRowMemberMapByCell() {
        // Row members only, for the selected cell; header cells give an empty map, and a null
        // member maps to "".
        ebSpreadManager = getSpreadManager();
        ISheet sheet = ebSpreadManager.getEbook().getSheet(0);
        Map<String, String> allDimMap = new LinkedHashMap<>(16);

        int col = getSpreadSelector().getStartCol();
        int row = getSpreadSelector().getStartRow();
        if (col < sheet.getValueAreaColStart() || row < sheet.getValueAreaRowStart()) {
            return allDimMap;
        }
        // 获取当前行维度和成员
        Map<String, CellDimMember> rowMems = ebSpreadManager.getRowpartitionDimMemsByRow(row);
        allDimMap = rowMems.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, value -> {
                    return value.getValue() == null ? "" : value.getValue().getDimMemberNumber();
                }));
        return allDimMap;
    }

    //更新维度属性，有变化时缓存模板模型
    public ITemplateModel updateDimProperty() {
        // Re-caches the model only when TemplateHelper reports a property change.
        ITemplateModel templateModel = getTemplateModel();
        if(templateModel!=null&& templateModel.getPartitionSetting()!=null) {
            if(TemplateHelper.updateDimProperty(templateModel)) {
                cacheTemplateModel();
            }
            return templateModel;
        }
        return templateModel;
    }

    /**
     * Delegates to ReportHelper with the current manager.
     */
    public Map<String, String> getMemberMapByCell(int row, int col) {
        return ReportHelper.getMemberMapByCell(getSpreadManager(), row, col);
    }

    @Override
    public void periodDistributionAverage(Object args) {
        super.periodDistributionAverage(args);
        periodDistribution(PeriodDistributionCommand.TypeEnum.average);
    }

    @Override
    public void periodDistributionRate(Object args) {
        super.periodDistributionRate(args);
        periodDistribution(PeriodDistributionCommand.TypeEnum.rate);
    }

    private void periodDistribution(PeriodDistributionCommand.TypeEnum average) {
        // The current task must be enabled and there must be no unsaved edits; otherwise an error
        // is shown, asking to save first in the second case.
        if (BgTaskExecuteHelper.isTaskNotEnable(IDUtils.toLong(getPageCache().get("current_task")))) {
            getView().showErrorNotification(ResManager.loadKDString("该任务未启用，无法进行操作。", "CommitCommand_3", "epm-eb-formplugin"));
            return;
        }
        if (isModified()) {
            getView().showErrorNotification(ResManager.loadKDString("请先保存，再执行期间分解。", "PeriodDistributionCommand_2",
                    "epm-eb-formplugin"));
            return;
        }
        new PeriodDistributionCommand(average).execute(this);

    }

    /**
     * Admin mode is checked before and after the parent's handling, and either check stops the
     * rest. Outside report analysis, a click on the cached indent column asks the control for its
     * outline nodes via "getOutlineColumnNodeCallBack"; quick-analysis menus appear when allowed.
     */
    @Override
    public void cellClick(SpreadSelector selector) {
        Long modelId = getModelId();
        if(AdminModelUtil.checkAdminModeNeedResult(modelId, getView())){
            return;
        }
        super.cellClick(selector);
        if(AdminModelUtil.checkAdminModeNeedResult(modelId, getView())){
            return;
        }
        if (!isReportAnalysis()&&selector!=null) {
            String indentCol = getPageCache().get(getProcessId() + "CacheKey_indent_col");
            if (indentCol != null && selector.getStartCol() == Integer.parseInt(indentCol)) {
                getspreadContainer().getOutlineColumnNode(0, "getOutlineColumnNodeCallBack");
            }
        }
        if(canQuickAnalyze()) {
            new QuickAnalyzeMenuList(getSpreadManager(),selector,getspreadContainer()).displayMenuItems();
        }
    }

    /**
     * 双击单元格事件
     */
    @Override
    public void doubleClickLockedCell(int row, int col) {
        super.doubleClickLockedCell(row, col);
        // Double-clicking the top-left cell (0,0) auto-fits every column.
        if(row==0&&col==0){//双击左上角单元格时自动调整列宽
            autoFitCols();
        }
    }

    protected boolean isReportAnalysis() {
        return "eb_reportanalysis".equals(getView().getFormShowParameter().getFormId());
    }

    /**
     * Any failure releases the locks taken in loadTableData and is rethrown as a system error.
     */
    public void openAdjustmementPage(Object param){
        try {
            showAdjustTrialPage(true,false);
        } catch (Exception exp) {
            ReportAdjustUtils.unlock(dLockList);
            logger.error("DynamicReportProcess.openAdjustmementPage error:", exp);
            throw new KDException(exp, BosErrorCode.systemError);
        }
    }

    public void openAdjuestmementLogPage(Object param){
        showAdjustTrialPage(true,true);
    }

    /**
     * Opens the adjustment or adjustment-record page. For adjustments the parent entity's report
     * must not be in approval. With isExecCheck the selected cells are validated, locked and
     * loaded into the parameter; business errors become tips.
     */
    public void showAdjustTrialPage(boolean isExecCheck,boolean isRecord) {
        try {
            Long modelId = getModelId();
            BgTemplate templateBaseInfo = getTemplateBaseInfo();
            if (!isRecord) {
                if (ApproveOptimization.getInstance().isParentEntityInApprove(getView(), templateBaseInfo != null ? templateBaseInfo.getId().longValue() : 0L, modelId)) {
                    throw new KDBizException(ResManager.loadKDString("上级组织报表已提交，不允许审批调整。", "Fn_25", "epm-eb-formplugin"));
                }
            }
            FormShowParameter parameter = new FormShowParameter();
            if (isExecCheck) {
                ReportAdjustUtils.loadDynamicDimenData(parameter, modelId, getTemplateModel());
                parameter.setCustomParam("reportProcessId", this.getProcessId());
                Long approveBillId = getApproveBillId();
                if (IDUtils.isNull(approveBillId)) {
                    approveBillId = getApproveBillIdByReportProcessId(getProcessId());
                }
                parameter.setCustomParam("approveBillId",approveBillId);
                parameter.setCustomParam("taskApproveBill",approveBillId);
                loadTableData(parameter, isRecord);
            }
            visitNewPage(parameter, isRecord,this.parentPlugin==null?this:this.parentPlugin);
        } catch (KDBizException e) {
            getView().showTipNotification(e.getMessage());
        }
    }

    /**
     * 加载表格数据
     */
    private void loadTableData(FormShowParameter parameter, boolean isRecord) {
        // Validates each selected cell: header cells throw an invalid-area error prefixed with the
        // cell name from loadIndexName; for adjustments each cell must pass canAdjust and the
        // relation check, and the set must hold no parent-child pairs. When trylocks returns true
        // the collected locks are released and no parameters are set; otherwise the selection and
        // row and column dimension lists go into the parameter.
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        Long modelId = getSpreadManager().getModelobj().getId();
        Long bizModelId = 0L;
        Long datasetId = 0L;
        BgTemplate templateBaseInfo = getTemplateBaseInfo();
        if (templateBaseInfo != null) {
            bizModelId = templateBaseInfo.getBizModel();
            datasetId = templateBaseInfo.getDatasetID();
        }
        ISheet sheet = getSpreadManager().getEbook().getSheet(0);

        int startCol = getSpreadSelector().getStartCol();
        int endCol = getSpreadSelector().getEndCol();
        int startRow = getSpreadSelector().getStartRow();
        int endRow = getSpreadSelector().getEndRow();

        //最终选中的表格数据
        List<Map<String, String>> selectedDimensions = new ArrayList<>(10);
        List<Map<String, String>> selectedDimViewMap = new ArrayList<>(10);
        //校验是否能调整
        AdjustParam adjustParam = CommonUtils.getAdjustParam(modelId);
        List<String> rowpartitionDims = getSpreadManager().getRowpartitionDims();

        int valueAreaRowStart = sheet.getValueAreaRowStart();
        int valueAreaColStart = sheet.getValueAreaColStart();
        for (int i = startRow; i <= endRow; i++) {
            for (int j = startCol; j <= endCol; j++) {
                indexName = BasedataUtil.loadIndexName(j, i) + ":";
                if (i < valueAreaRowStart || j < valueAreaColStart) {
                    String msg = ResManager.loadKDString("无效数据区域","Fn_19",
                            "epm-eb-formplugin");
                    throw new KDBizException(indexName + msg);
                }
                Map<String, String> dimenData = getDimenDataLocalCache(datasetId, i, j);
                Map<String, Long> dimemsionViews = templateModel.getDimensionView();
                Map<String, String> dimViewMap = ReportAdjustUtils.getDimViewMap(dimemsionViews, dimenData, modelCacheHelper,
                        getSpreadManager().getRowpartitionDimMemsByRow(i),getSpreadManager().getColpartitionDimMemsByCol(j));
                if(!isRecord) {
                    try {
                        ReportAdjustUtils.canAdjust(modelCacheHelper, bizModelId, datasetId, dimViewMap, dimenData, adjustParam,
                            getSpreadManager().getReportProcessId());
                        //校验维度关联关系
                        ReportAdjustUtils.checkDimsRelation(getView(),modelCacheHelper,dimenData,getSpreadManager());
                    }catch (KDBizException e){
                       throw new KDBizException(indexName + e.getMessage());
                    }
                }
                selectedDimensions.add(dimenData);
                selectedDimViewMap.add(dimViewMap);
            }
        }
        if (!isRecord && AdjustServiceHelper.hasRelationShip(modelId, selectedDimensions, templateModel.getDimensionView())) {
            String msg = ResManager.loadKDString("单元格之间存在上下级关系，不允许调整。",
                    "Fn_9", "epm-eb-formplugin");
            throw new KDBizException(indexName + msg);
        }

        Map<String, List<String>> rowAndCol = new HashMap<>(16);
        rowAndCol.put("cols", getSpreadManager().getColpartitionDims());
        rowAndCol.put("rows", rowpartitionDims);

        if (!isRecord && ReportAdjustUtils.trylocks(modelId, selectedDimensions, selectedDimViewMap, this::addLockKey)) {
            ReportAdjustUtils.unlock(dLockList);
            return;
        }
        // 处理调整参数
        ReportAdjustUtils.dealAdjustParameter(parameter, selectedDimensions, selectedDimViewMap, rowAndCol,getDataUnit());
    }

    /**
     * Per-cell member map cached under dataset_pageMembers_row_col, e.g. dataset 100, page members
     * "E01" and "P01", row 5, column 3 gives "100_E01P01_5_3". Different page member combinations
     * give different keys; empty maps are recomputed.
     */
    public Map<String, String> getDimenDataLocalCache(Long datasetId, int i, int j) {
        Map<String, PageViewDimMember> pageViewDims = getSpreadManager().getPageViewDims();
        String dimenStr = pageViewDims.values().stream().map(pageViewDimMember -> pageViewDimMember.getNumber()).collect(Collectors.joining());
        String join = String.join("_", datasetId.toString(), dimenStr, String.valueOf(i), String.valueOf(j));
        Map<String, String> dimenData = cacheDimenData.get(join);
        if (dimenData == null || dimenData.size() == 0) {
            dimenData = this.getMemberMapByCell(i, j);
            cacheDimenData.put(join, dimenData);
        }
        return dimenData;
    }

    /**
     * Menu visibility is left unchanged in this view.
     */
    @Override
    protected void hideOrShowMenu() {
    }

    @Override
    protected void replaceFormulaCellValue(int displayTypeIndex) {
        // Returns early when the template has no formulas. When the entity dimension is not on
        // rows or columns, the first entity member in the manager is looked up in the template's
        // entity view and its name passed as the page entity, together with unit, process, entity
        // view and display mode.
        ITemplateModel templateModel = getTemplateModel();
        if (templateModel.getFormulaMap() == null || templateModel.getFormulaMap().isEmpty()) {
            return;
        }
        String dataUnit = templateModel.getTemplateBaseInfo().getDataunit();
        Long modelId = templateModel.getModelId();

        Long entityViewId = 0L;
        String currentEntityViewId = getCurrentEntityViewId();
        if (StringUtils.isNotBlank(currentEntityViewId)) {
            entityViewId = IDUtils.toLong(currentEntityViewId);
        }

        String entityPageView = null;
        List<String> rowcolDims = templateModel.getRowcolDims();

        if (!rowcolDims.contains(SysDimensionEnum.Entity.getNumber())) {

            Set<String> numbers = getSpreadManager().getAlldimensionWithMembers().get(SysDimensionEnum.Entity.getNumber());
            if (numbers != null && !numbers.isEmpty()) {

                String entityNumberPageView = numbers.iterator().next();

                Long viewId = templateModel.getDimemsionViews().get(SysDimensionEnum.Entity.getNumber());
                Member member = getModelCacheHelper().getMember(SysDimensionEnum.Entity.getNumber(), viewId, entityNumberPageView);
                if (member != null) {
                    entityPageView = member.getName();
                }
            }
        }

        Map<String, Object> datasMap = TemplateFormulaUtil.ofDatasMap(this.getProcessType(),
                getTaskProcessId(),
                getCurrentEntityNumber(), dataUnit, modelId, displayTypeIndex, entityViewId, entityPageView);
        TemplateFormulaUtil.getInstance().replaceFormulaCellValue(getSpreadContainer(), templateModel.getFormulaMap()
                , datasMap);
    }

    /**
     * Writes the row and column dimension numbers, dimension names and per-cell member maps of the
     * selection, keyed by cell name with fields sorted, to page-cache entries for the data details
     * page, then opens it. Cells without members are left out, and the data entry is written only
     * when some cell has members.
     */
    public void dataDetailsItem(Object args){
        FormShowParameter showParameter = new FormShowParameter();
        List<String> rowAndColDims=new ArrayList<>(10);
        addDims(rowAndColDims,getSpreadManager().getRowpartitionDims());
        addDims(rowAndColDims,getSpreadManager().getColpartitionDims());
        getPageCache().put("eb_datadetails_dim_key", JSON.toJSONString(rowAndColDims));
        getModelCacheHelper().getModelobj().getDimension().stream().forEach(e -> {
            dimenCnName.put(e.getNumber(), e.getName());
        });
        getPageCache().put("eb_datadetails_cn_key", JSON.toJSONString(dimenCnName));
        Long datasetId= 0L;
        BgTemplate bgTemplate=getTemplateBaseInfo();
        if (bgTemplate!=null) {
            datasetId = bgTemplate.getDatasetID();
        }
        Map<String,Map<String,String>> dimensionData=new LinkedHashMap<>(16);
        int startCol = getSpreadSelector().getStartCol();
        int endCol = getSpreadSelector().getEndCol();
        int startRow = getSpreadSelector().getStartRow();
        int endRow = getSpreadSelector().getEndRow();
        for(int i = startRow; i <= endRow; ++i) {
            for(int j = startCol; j <= endCol; ++j) {
                indexName = BasedataUtil.loadIndexName(j,i);
                Map<String,String> dimenData =getDimenDataLocalCache(datasetId,i, j);
                if(dimenData==null || dimenData.size()==0)continue;
                dimensionData.put(indexName,dimenData);
            }
        }
        if (dimensionData.size()>0) getPageCache().put("eb_datadetails_data_key", JSON.toJSONString(dimensionData,SerializerFeature.SortField));
        visitDataDetailsPage(showParameter);
    }

    /**
     * Entity numbers come from the entity page member, or else from row members, then from column
     * members when entity is not a row dimension.
     */
    private FormShowParameter getFormShowParameterForDataUpdate() {
        FormShowParameter formShowParameter = new FormShowParameter();


        PageViewDimMember entityPageViewDims = getSpreadManager().getPageViewDims().get(SysDimensionEnum.Entity.getNumber());
        Set<String> entitys = new HashSet<>(10);
        if (entityPageViewDims != null) {
            String number = entityPageViewDims.getNumber();
            entitys.add(number);
        } else {
            int indexOf = collectRowOrColDims(entitys, getSpreadManager().getRowpartitionDims(), getSpreadManager().getRowpartitionDimMems(), SysDimensionEnum.Entity.getNumber());
            if (indexOf < 0) {
                collectRowOrColDims(entitys, getSpreadManager().getColpartitionDims(), getSpreadManager().getColpartitionDimMems(), SysDimensionEnum.Entity.getNumber());
            }
        }
        formShowParameter.setCustomParam("ENTITY_NUMBER_LIST", new ArrayList<>(entitys));
        dealBudgetIdsForSort(formShowParameter);
        return formShowParameter;
    }

    private void dealBudgetIdsForSort(FormShowParameter formShowParameter) {
        // The comparator sorts keys descending, so periodList.get(0) is the value stored under the
        // largest key.
        Map<Double, Long> map = new TreeMap<>(new Comparator<Double>() {
            @Override
            public int compare(Double o1, Double o2) {
                return o2.compareTo(o1);
            }
        });
        String periodDimKey = SysDimensionEnum.BudgetPeriod.getNumber();
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        PageViewDimMember budgetPeriodPageViewDims = getSpreadManager().getPageViewDims().get(periodDimKey);
        if (budgetPeriodPageViewDims != null) {
            String number = budgetPeriodPageViewDims.getNumber();
            Member member = modelCacheHelper.getMember(periodDimKey, null, number);
            loadAllLeafMember(map, Collections.singletonList(member));
        } else {
            Set<String> entitys = new HashSet<>(10);
            int indexOf = collectRowOrColDims(entitys, getSpreadManager().getRowpartitionDims(), getSpreadManager().getRowpartitionDimMems(), periodDimKey);
            if (indexOf < 0) {
                collectRowOrColDims(entitys, getSpreadManager().getColpartitionDims(), getSpreadManager().getColpartitionDimMems(), periodDimKey);
                List<Member> collect = entitys.stream().map(number -> modelCacheHelper.getMember(periodDimKey, null, number)).collect(Collectors.toList());
                loadAllLeafMember(map, collect);
            }
        }
        if (map.size() > 0) {
            List<Long> periodList = map.entrySet().stream().map(entry -> entry.getValue()).collect(Collectors.toList());
            formShowParameter.setCustomParam("BUDGETPERIOD_KEY", periodList.get(0));
        }
    }

    /**
     * 维度层级折叠与展开。
     */
    public void groupNodeChange(Object args) {
        // Expects a map whose "cell" holds groupNodeType, r and c; type 1 expands, any other
        // collapses. Only header cells carrying "dimnumber" and "number" are handled, and the axis
        // comes from whether that dimension is a row dimension. Report queries then rehide
        // disabled and empty rows, copy the manager cache to the current tab's key and drop the
        // hidden-row and hidden-column caches.
        if (args == null || !(args instanceof Map)) {
            return;
        }
        Map<String, Integer> cell = (Map<String, Integer>) ((Map) args).get("cell");
        if (cell != null) {
            int groupNodeType = cell.get("groupNodeType");
            boolean isExpand = groupNodeType == 1;
            int r = cell.get("r");
            int c = cell.get("c");

            EbSpreadManager ebSpreadManager = (EbSpreadManager) getSpreadManager();
            ISheet sheet = ebSpreadManager.getEbook().getSheet(0);
            ECell eCell = sheet.getECellNotAdd(r, c);
            if (eCell != null) {
                String dimNumber = (String) eCell.getUserObject("dimnumber");
                String memNumber = (String) eCell.getUserObject("number");
                if (dimNumber != null && memNumber != null) {
                    boolean isRow = getSpreadManager().getRowpartitionDims().contains(dimNumber);
                    if (isExpand) {
                        expandNode(ebSpreadManager, r, c, isRow, 0);
                    } else {
                        collapseNode(ebSpreadManager, r, c, isRow, 0);
                    }
                    if (isReportQueryProcess()) {
                        hideDisableMemberEmptyRowCols();
                        handleRowAndColVisable();
                        String tabKey = getPageCache().get("currentTabKey");
                        if (StringUtils.isNotEmpty(tabKey)) {
                            getPageCache().putBigObject("spread_mananger_cache_key" + tabKey, getPageCache().getBigObject("spread_mananger_cache_key"));
                        }
                        getPageCache().remove("hidedRows");
                        getPageCache().remove("hidedCols");
                    }
                }
            }
        }
    }

    /**
     * 行列效果隐藏 适用于改变全局树节点后
     **/
    public void handleRowAndColVisable() {
        // Reapplies empty-row and empty-column hiding only when the user last chose to hide them.
        String isEmptyrowsVisible = getPageCache().get("isEmptyrowsVisible");
        String isEmptycolsVisible = getPageCache().get("isEmptycolsVisible");

        if ("false".equals(isEmptyrowsVisible)) {
            hideShowEmptyRows(false);
        }

        if ("false".equals(isEmptycolsVisible)) {
            hideShowEmptyCols(false);
        }
    }

    /**
     * 折叠节点，包含单节点折叠与全部折叠。
     */
    public void collapseNode(EbSpreadManager ebSpreadManager, int r, int c, boolean isRow, int collapseLevel) {
        // With collapseLevel 0 or less the clicked node alone is collapsed. Otherwise cells
        // further along the axis at exactly the selected level plus collapseLevel are gathered
        // until a cell at the same or a lower level; e.g. selected level 2, collapseLevel 1,
        // following levels 3, 4, 3, 2 gather the two level-3 cells and stop. Each gathered node is
        // collapsed and its removed indexes collected.
        Map<String, Object> result = new HashMap<>(16);
        Stack<ECell> cells = new Stack<>();
        List<Integer> indexes = new LinkedList<>();
        ISheet sheet = getSpreadManager().getEbook().getSheet(0);
        if (collapseLevel <= 0) {
            result = ebSpreadManager.collapseNode(r, c);
            indexes = (List<Integer>) result.get("indexes");
            cells.push(sheet.getECellNotAdd(r, c));
        } else {
            ECell eCell = sheet.getECellNotAdd(r, c);
            ECell nextCell = null;
            Integer selectedCellLevel = null, nextCellLevel = null;
            if (eCell != null && (selectedCellLevel = (Integer) eCell.getUserObject("level")) != null) {
                Integer targetLevel = selectedCellLevel + collapseLevel;
                for (int i = isRow ? r + 1 : c + 1, iEnd = isRow ? sheet.getMaxRowCount() : sheet.getMaxColumnCount(); i < iEnd; i++) {
                    nextCell = isRow ? sheet.getECellNotAdd(i, c) : sheet.getECellNotAdd(r, i);
                    if (nextCell != null && (nextCellLevel = (Integer) nextCell.getUserObject("level")) != null) {
                        if (nextCellLevel > selectedCellLevel) {
                            if (nextCellLevel.equals(targetLevel)) {
                                cells.push(nextCell);
                            }
                        } else break;
                    }

                }
                if (cells.size() > 0) {
                    Map<String, Object> subResult;
                    List<Integer> sunIndexes;
                    while (!cells.isEmpty() && (nextCell = cells.pop()) != null) {
                        subResult = ebSpreadManager.collapseNode(nextCell.getRow(), nextCell.getCol());
                        if (subResult != null && (sunIndexes = (List<Integer>) subResult.get("indexes")) != null && subResult.size() > 0) {
                            indexes.addAll(sunIndexes);
                        }
                    }
                }
            }
        }
        cacheSpreadManager();
        if (indexes.size() > 0) {
            // Removed rows or columns are deleted from the control; for rows, refreshed rows after
            // r are forgotten because their indexes moved.
            getSpreadContainer().deleteRowCol(isRow ? indexes : null, isRow ? null : indexes);
            Set<Integer> refreshedRows = null;
            if (isRow && (refreshedRows = getRefreshedRows()) != null) {
                refreshedRows.removeIf(row -> row > r);
                cacheRefreshRows(refreshedRows);
            }
        }
        Collection<CellGroupNodeInfo> cellGroupNodeInfos = new LinkedList<>();
        List<Integer> groupRow = new ArrayList<>(16);
        // Group markers are sent for the cells still in the stack; column markers use level minus
        // 2, and their rows are heightened and top-center aligned as in applyGroupNodes.
        for (ECell eCell : cells) {
            Integer groupNode, level;
            if (eCell == null || (groupNode = (Integer) eCell.getUserObject("groupNode")) == null || (level = (Integer) eCell.getUserObject("level")) == null) {
                continue;
            }
            if (isRow) {
                cellGroupNodeInfos.add(CellGroupNodeInfo.ofSmallRadix(eCell.getRow(), eCell.getCol(), groupNode, level));
            } else {
                cellGroupNodeInfos.add(CellGroupNodeInfo.ofSmallRadix(eCell.getRow(), eCell.getCol(), groupNode, level - 2, true));
                if (GroupNodeTypeEnum.NONE.getIndex() != groupNode) {
                    groupRow.add(eCell.getRow());
                }
            }
        }
        getSpreadContainer().setGroupColNode(cellGroupNodeInfos);
        if (groupRow.size() > 0) {
            getspreadContainer().setRowsHeight(groupRow, 60);
            List<CellArea> cellAreas = new ArrayList<>(16);
            for (Integer i : groupRow) {
                cellAreas.add(new CellArea(i, 0, 1, sheet.getMaxColumnCount()));
            }
            spreadContainer.setCellStyle(Collections.singletonList(new AreasStyle(cellAreas
                    , new CellStyleInfo().ofVa(VerticalAlignEnum.TOP).ofHa(HorizontalAlignEnum.Center))));
        }
    }

    /**
     * Collapses the node at (r, c) with level 0; a missing manager, sheet, cell or member data
     * does nothing.
     */
    public void collapseAll(int r, int c) {
        EbSpreadManager ebSpreadManager = (EbSpreadManager) getSpreadManager();
        if (ebSpreadManager == null || ebSpreadManager.getEbook() == null) {
            return;
        }
        ISheet sheet = ebSpreadManager.getEbook().getSheet(0);
        if (sheet == null) return;
        ECell eCell = sheet.getECellNotAdd(r, c);
        if (eCell != null) {
            String dimNumber = (String) eCell.getUserObject("dimnumber");
            String memNumber = (String) eCell.getUserObject("number");
            if (dimNumber != null && memNumber != null) {
                boolean isRow = getSpreadManager().getRowpartitionDims().contains(dimNumber);
                collapseNode(ebSpreadManager, r, c, isRow, 0);
            }
        }
    }

    /**
     * Expands with level 15, the documented full-expand depth; missing data does nothing.
     */
    public void expandAll(int r, int c) {
        EbSpreadManager ebSpreadManager = (EbSpreadManager) getSpreadManager();
        if (ebSpreadManager == null || ebSpreadManager.getEbook() == null) {
            return;
        }
        ISheet sheet = ebSpreadManager.getEbook().getSheet(0);
        if (sheet == null) return;
        ECell eCell = sheet.getECellNotAdd(r, c);
        if (eCell != null) {
            String dimNumber = (String) eCell.getUserObject("dimnumber");
            String memNumber = (String) eCell.getUserObject("number");
            if (dimNumber != null && memNumber != null) {
                boolean isRow = getSpreadManager().getRowpartitionDims().contains(dimNumber);
                expandNode(ebSpreadManager, r, c, isRow, 15);
            }
        }
    }

    /**
     * 展开节点，包含单节点展开与全部展开。
     * 若全部展开 则level等于15
     */
    public void expandNode(EbSpreadManager ebSpreadManager, int r, int c, boolean isRow, int expandLevel) {
        // Expands through internalExpandNode and returns when no count was recorded. Inserts count
        // rows below r or columns after c, clears their tags and writes the cells and markers.
        // Refreshed rows after r shift by count, e.g. {3,4,10} with r=4 and count 2 become
        // {3,4,12}; a column expansion drops them all. Then rows r to r plus the smaller of count
        // and the default load size are loaded, or for columns the last viewed area.
        Map<String, Object> result = new HashMap<>(16);
        internalExpandNode(ebSpreadManager, r, c, isRow, expandLevel, result);
        Integer count;
        if (result.get("count") == null) {
            return;
        }
        cacheSpreadManager();

        count = (Integer) result.get("count");
        List<ECell> cells = (List<ECell>) result.get("cells");
        if (cells == null || cells.size() == 0) {
            return;
        }
        IEBook ebook = ebSpreadManager.getEbook();
        ISheet sheet = ebook.iterator().next();
        if (isRow) {
            getSpreadContainer().insertRowsBelow(r, count, true);
            int valueAreaColStart = sheet.getValueAreaColStart();
            int realMaxCols = sheet.getRealMaxCols();
            getSpreadContainer().clearRowCellTags3(r, count, valueAreaColStart, realMaxCols);
        } else {
            getSpreadContainer().insertColsAfter(c, count, true);
            int startRow = sheet.getValueAreaRowStart();
            int endRow = sheet.getRealMaxRows();
            getSpreadContainer().clearColCellTags3(c, count, startRow, endRow);
        }
        getSpreadContainer().updateCellValue2(cells);
        Set<CellGroupNodeInfo> groupNodeInfos = new HashSet<>(16);
        List<Integer> groupRow = new ArrayList<>(16);
        cells.forEach(e1 -> {
            if (e1.getUserObject("groupNode") == null || e1.getUserObject("level") == null) {
                return;
            }
            int groupIndex = Boolean.TRUE.equals(e1.getUserObject("isLeaf")) ? GroupNodeTypeEnum.NONE.getIndex() : (Integer) e1.getUserObject("groupNode");
            if (isRow) {
                groupNodeInfos.add(CellGroupNodeInfo.ofSmallRadix(e1.getRow(), e1.getCol(), groupIndex, (Integer) e1.getUserObject("level")));
            } else {
                groupNodeInfos.add(CellGroupNodeInfo.ofSmallRadix(e1.getRow(), e1.getCol(), groupIndex, (Integer) e1.getUserObject("level") - 2, true));
                if (GroupNodeTypeEnum.NONE.getIndex() != (Integer) e1.getUserObject("groupNode")) {
                    groupRow.add(e1.getRow());
                }
            }
        });
        if (groupNodeInfos.size() > 0) {
            getSpreadContainer().setGroupColNode(groupNodeInfos);
        }

        if (groupRow.size() > 0) {
            getspreadContainer().setRowsHeight(groupRow, 60);
            List<CellArea> cellAreas = new ArrayList<>(16);
            for (Integer i : groupRow) {
                cellAreas.add(new CellArea(i, 0, 1, sheet.getMaxColumnCount()));
            }
            spreadContainer.setCellStyle(Collections.singletonList(new AreasStyle(cellAreas
                    , new CellStyleInfo().ofVa(VerticalAlignEnum.TOP).ofHa(HorizontalAlignEnum.Center))));
        }

        Set<Integer> refreshedRows = getRefreshedRows();
        if (refreshedRows != null) {
            if (isRow) {
                Set<Integer> renewRows = new HashSet<>(16);
                for (Integer row : refreshedRows) {
                    if (row <= r) {
                        renewRows.add(row);
                    } else {
                        renewRows.add(row + count);
                    }
                }
                cacheRefreshRows(renewRows);
            } else {
                removeRefreshRows();
            }
        }
        if (isRow) {
            //展开节点时自动加载
            Integer defaultCount = 1000;
            try {
                defaultCount = (Integer) ParamQueryServiceHelper.getChildValue(getModelId(), ParamEnum.BG065, "defaultloadrow");
            } catch (Exception e) {
                log.error("load params error:", e);
            }
            refreshRows(r, r + (count < defaultCount ? count : defaultCount));
        } else {
            OlapQuerySync.ViewArea lastViewArea = getLastViewArea();
            if (lastViewArea != null) {
                refreshRows(lastViewArea.getStartrow(), lastViewArea.getEndrow());
            } else {
                //展开节点时自动加载
                Integer defaultCount = 1000;
                try {
                    defaultCount = (Integer) ParamQueryServiceHelper.getChildValue(getModelId(), ParamEnum.BG065, "defaultloadrow");
                } catch (Exception e) {
                    log.error("load params error:", e);
                }
                refreshRows(0, defaultCount);
            }
        }
        // Report queries keep "Sheet1" locked after expansion.
        if (isReportQueryProcess()) {
            getSpreadContainer().lockSheets(Collections.singletonList("Sheet1"));
        }
    }

    /**
     * With level 0 or less expands once. Otherwise expands, then recurses into each of the count
     * child cells just after the node, below for rows and to the right for columns, with level
     * minus 1; stops on a null result or a zero count.
     */
    private void internalExpandNode(EbSpreadManager ebSpreadManager, int r, int c, boolean isRow, int level, Map<String, Object> allResult) {
        Map<String, Object> result;
        if (level <= 0) {
            result = ebSpreadManager.expandNode(r, c);
            updateResult(result, allResult);
        } else {
            result = ebSpreadManager.expandNode(r, c);
            Integer count;
            if (result == null || (count = (Integer) result.get("count")) == null || count <= 0) {
                return;
            }
            updateResult(result, allResult);
            ISheet sheet = ebSpreadManager.getEbook().getSheet(0);
            List<ECell> childCells = new LinkedList<>();
            for (int i = 1; i <= count; i++) {
                childCells.add(sheet.getECell(isRow ? r + i : r, isRow ? c : c + i));
            }
            for (ECell eCell : childCells) {
                internalExpandNode(ebSpreadManager, eCell.getRow(), eCell.getCol(), isRow, level - 1, allResult);
            }
        }
    }


	/**
	 * 更新查询结果，累计数量与单元格
	 *
	 * @param result
	 * @param allResult
	 */
	private void updateResult(Map<String, Object> result, Map<String, Object> allResult) {
		// Adds a result's count and cells to allResult; a null result, count, cell list or
		// accumulator is ignored. A count of 0 shows a tip that there is no query permission on
		// child members. E.g. counts 3 then 2 give an accumulated count of 5.
		if (result == null) {
			return;
		}
		Integer count = (Integer) result.get("count");
		if (count == null) {
			return;
		}

		List<ECell> cells = (List<ECell>) result.get("cells");
		if (cells == null) {
			return;
		}

		if (allResult == null) {
			return;
		}
		Integer count1 = (Integer) result.get("count");
		if(count1.intValue() == 0){
			// 本次结果数量为0时，提示无下级成员的数据查询权限
			this.getView().showTipNotification(ResManager.loadKDString("无下级成员的数据查询权限。",
					"DynamicReportProcess_16", "epm-eb-formplugin"));
		}

		// 累计数量
		int allCount = allResult.get("count") == null ? 0 : (int) allResult.get("count");
		List<ECell> allCells = allResult.get("cells") == null ? new LinkedList<ECell>() : (List<ECell>) allResult.get("cells");
		allResult.put("count", allCount + count);

		// 处理单元格
		if (cells.size() > 0) {
			allCells.addAll(cells);
			allResult.put("cells", allCells);
		}
	}


	/**
	 * 根据错误成员组合，获取有错误的单元格位置
	 *
	 * @param noPassMemberGroup
	 * @return
	 */
	protected List<CellArea> getNeedUpdateCellArea(ExamineCheckMemGroup noPassMemberGroup) {
		// Finds value cells for failed examine member groups: rows and columns whose joined member
		// numbers match a group are crossed, and each pair for which checkExamineMatchCell is
		// false becomes a 1x1 area. Returns empty when no row or no column matches.
		IEbSpreadManager ebSpreadManager = getSpreadManager();
		Set<String> matchRowDimGroupMap = new HashSet<>(16);
		Set<String> matchColDimGroupMap = new HashSet<>(16);
		Set<Map<String, String>> noPassRowColDimGroup = new HashSet<>(16);
		// 获取所有维度组合
		getMatchRowDimGroupMap(noPassMemberGroup, ebSpreadManager, matchRowDimGroupMap, matchColDimGroupMap, noPassRowColDimGroup);
		// 获取具有匹配维度组合的有效行、列
		List<Integer> matchRows = new ArrayList<>(10);
		List<Integer> matchCols = new ArrayList<>(10);
		findMatchRowCols(ebSpreadManager, matchRowDimGroupMap, matchColDimGroupMap, matchRows, matchCols);
		// 没有匹配的行或列
		if (matchCols.size() < 1 || matchRows.size() < 1) {
			return new ArrayList<>(0);
		}
		// 判断行列是否满足维度组合，并进行标记
		List<CellArea> needUpdateCellArea = new ArrayList<>(matchRows.size() * matchCols.size());
		for (Integer matchRow : matchRows) {
			for (Integer matchCol : matchCols) {
				if (checkExamineMatchCell(ebSpreadManager.getRowpartitionDimMemsByRow(matchRow), ebSpreadManager.getColpartitionDimMemsByCol(matchCol), noPassRowColDimGroup)) {
					continue;
				}
				// Once 100 areas are collected a tip is shown and those 100 are returned.
				if (needUpdateCellArea.size() > 99) {
					this.getView().showTipNotification(ResManager.loadKDString("仅支持前100个进行标记。了解更多详情，请查看检查报告。",
							"DynamicReportProcess_39", "epm-eb-formplugin"), 5000);
					return needUpdateCellArea;
				}
				needUpdateCellArea.add(new CellArea(matchRow, matchCol, 1, 1));
			}
		}
		return needUpdateCellArea;
	}

	/**
	 * Builds each row's key by joining its member numbers with commas in map order, e.g.
	 * "E01,A100", and keeps rows whose key is in the wanted set; columns likewise. Rows without
	 * members give "" and match only an empty key.
	 */
	private void findMatchRowCols(IEbSpreadManager ebSpreadManager, Set<String> matchRowDimGroup,
								  Set<String> matchColDimGroup, List<Integer> matchRows, List<Integer> matchCols) {
		ISheet sheet = ebSpreadManager.getEbook().getSheet(0);
		int maxCol = sheet.getRealMaxCols(), maxRow;
		int startCol = sheet.getValueAreaColStart(), startCow;
		// 获取匹配行
		maxRow = sheet.getRealMaxRows();
		startCow = sheet.getValueAreaRowStart();
		for (int row = startCow; row < maxRow; row++) {
			StringBuilder rowDimKeyGroup = new StringBuilder();
			Map<String, CellDimMember> rowPartitionDimMem = ebSpreadManager.getRowpartitionDimMemsByRow(row);
			if (rowPartitionDimMem != null && rowPartitionDimMem.size() > 0) {
				for (Map.Entry<String, CellDimMember> entry : rowPartitionDimMem.entrySet()) {
					CellDimMember cellDimMember = entry.getValue();
					if (cellDimMember != null) {
						rowDimKeyGroup.append(cellDimMember.getDimMemberNumber()).append(",");
					}
				}
			}
			if (rowDimKeyGroup.length() > 0) {
				rowDimKeyGroup.deleteCharAt(rowDimKeyGroup.length() - 1);
			}
			if (matchRowDimGroup.contains(rowDimKeyGroup.toString())) {
				matchRows.add(row);
			}
		}
		// 获取匹配列
		for (int col = startCol; col < maxCol; col++) {
			StringBuilder colDimKeyGroup = new StringBuilder();
			Map<String, CellDimMember> colPartitionDimMem = ebSpreadManager.getColpartitionDimMemsByCol(col);
			if (colPartitionDimMem != null && colPartitionDimMem.size() > 0) {
				for (Map.Entry<String, CellDimMember> entry : colPartitionDimMem.entrySet()) {
					CellDimMember cellDimMember = entry.getValue();
					if (cellDimMember != null) {
						colDimKeyGroup.append(cellDimMember.getDimMemberNumber()).append(",");
					}
				}
			}
			if (colDimKeyGroup.length() > 0) {
				colDimKeyGroup.deleteCharAt(colDimKeyGroup.length() - 1);
			}
			if (matchColDimGroup.contains(colDimKeyGroup.toString())) {
				matchCols.add(col);
			}
		}
	}

	/**
	 * 获取错误维度组合信息
	 *
	 * @param noPassMemberGroup
	 * @param ebSpreadManager          spread报表
	 * @param matchRowDimGroupMap      匹配行维度组合信息
	 * @param matchColDimGroupMap      匹配列维度组合信息
	 * @param noPassRowColDimGroupList 不满足维度组合信息的行与列的维度组合信息
	 */
	private void getMatchRowDimGroupMap(ExamineCheckMemGroup noPassMemberGroup, IEbSpreadManager ebSpreadManager,
										Set<String> matchRowDimGroupMap, Set<String> matchColDimGroupMap,
										Set<Map<String, String>> noPassRowColDimGroupList) {
		// Each failing member-key array is skipped unless its page-dimension positions equal the
		// report's page members. Otherwise the comma-joined row and column keys are built in
		// partition-dimension order, using dimIndex for each dimension's array position, and the
		// full row and column member map is kept for per-cell checks.
		List<String[]> memberKeyList = noPassMemberGroup.getMemberKeys();
		Map<String, Integer> dimIndex = noPassMemberGroup.getDimIndex();
		List<String> rowDims = ebSpreadManager.getRowpartitionDims();
		List<String> colDims = ebSpreadManager.getColpartitionDims();
		// 获取页签维度
		Map<String, PageViewDimMember> pageViewDims = ebSpreadManager.getPageViewDims();
		Map<String, String> reportPageViewMember = new HashMap<>(pageViewDims.size());
		for (Map.Entry<String, PageViewDimMember> entry : pageViewDims.entrySet()) {
			reportPageViewMember.put(entry.getKey(), entry.getValue().getNumber());
		}
		for (String[] memberKeys : memberKeyList) {
			// 排除页签成员不一致的组合
			boolean isMatchPageViewDiMem = true;
			for (Map.Entry<String, String> entry : reportPageViewMember.entrySet()) {
				String dimNum = entry.getKey();
				String memNum = entry.getValue();
				if (!memberKeys[dimIndex.get(dimNum)].equals(memNum)) {
					isMatchPageViewDiMem = false;
					break;
				}
			}
			if (isMatchPageViewDiMem) {
				// 同时记录行、列两个方向的维度成员，供逐个单元格判断是否命中错误组合
				Map<String, String> rowColDimMap = new HashMap<>(16);
				StringBuilder rowDimStr = new StringBuilder();
				for (String rowColDim : rowDims) {
					Integer index = dimIndex.get(rowColDim);
					rowDimStr.append(memberKeys[index]).append(",");
					rowColDimMap.put(rowColDim, memberKeys[index]);
				}
				if (rowDimStr.length() > 0) {
					rowDimStr.deleteCharAt(rowDimStr.length() - 1);
					matchRowDimGroupMap.add(rowDimStr.toString());
				}
				StringBuilder colDimStr = new StringBuilder();
				for (String rowColDim : colDims) {
					Integer index = dimIndex.get(rowColDim);
					colDimStr.append(memberKeys[index]).append(",");
					rowColDimMap.put(rowColDim, memberKeys[index]);
				}
				noPassRowColDimGroupList.add(rowColDimMap);

				if (colDimStr.length() > 0) {
					colDimStr.deleteCharAt(colDimStr.length() - 1);
					matchColDimGroupMap.add(colDimStr.toString());
				}
			}
		}
	}

	/**
	 * All rows are loaded first so the export holds every value; the JSON returns through the
	 * "doExportSpread" callback.
	 */
	public void exportSpread() {
		// 刷新所有行后获取表格数据，回调导出
		refreshAllRows();
		this.getSpreadContainer().getSpreadJson("doExportSpread");
	}

	/**
	 * Shows hidden columns, deletes cached hidden rows and columns, then inserts two top rows with
	 * page-dimension names and member names, skipping unresolved ones so columns stay contiguous.
	 * Freezing is cleared, the file exported under the template name and the sheet rebuilt from
	 * the JSON snapshot; report queries reapply group markers.
	 */
	public void doExportSpread(Object param) {
		if (param instanceof Map) {
			BgTemplate bgTemplate = this.getTemplateModel() != null ? this.getTemplateModel().getTemplateBaseInfo() : getTemplateBaseInfo();
			if (bgTemplate == null) {
				logger.error("doExportSpread bgTemplate is null.");
				return;
			}

			Map map = (Map) param;
			String spreadserial = map.get("data") + "";

			// 读取缓存的隐藏行、列
			String hidedRowsStr = this.getPageCache().get("hidedRows");
			String hidedColsStr = this.getPageCache().get("hidedCols");
			// The cached hidden sets are JSON arrays written by hideShowEmptyRowCols; a missing
			// entry gives null.
			List<Integer> hidedRows = kd.bos.util.StringUtils.isNotEmpty(hidedRowsStr) ? Lists.newArrayList((Set<Integer>) SerializationUtils.fromJsonString(hidedRowsStr, Set.class)) : null;
			List<Integer> hidedCols = kd.bos.util.StringUtils.isNotEmpty(hidedColsStr) ? Lists.newArrayList((Set<Integer>) SerializationUtils.fromJsonString(hidedColsStr, Set.class)) : null;

			// 显示列
			this.getSpreadContainer().setColumnsVisible(hidedCols, true);
			// 导出Excel前删除隐藏的行、列
			this.getSpreadContainer().deleteRowCol(hidedRows, hidedCols);
			// 增加页签维度的显示
			Map<String, PageViewDimMember> pageViewMems = getSpreadManager().getPageViewDims();
			int pageViewDimSize = pageViewMems != null ? pageViewMems.size() : 0;
			if (pageViewDimSize > 0) {
				// 在报表最前面插入2行，第0行为维度名称，第1行为维度成员名称
				List<Integer> rowIndexes = new LinkedList<>();
				for (int i = 0; i < 2; i++) {
					rowIndexes.add(0);
				}
				this.getSpreadContainer().insertRowCol(rowIndexes, null, false);
				this.getSpreadContainer().appendRowCols(0, pageViewDimSize);
				IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(bgTemplate.getModelID());
				List<ECell> cells = new LinkedList<>();

				int colindex = 0;
				for (Map.Entry<String, PageViewDimMember> entry : pageViewMems.entrySet()) {
					Dimension dimension = modelCacheHelper.getDimension(entry.getKey());
					Member member = null;
					if (dimension != null && (member = dimension.getStructOfMember(entry.getValue().getNumber())) != null) {
						cells.add(new ECell(0, colindex, dimension.getName()));
						cells.add(new ECell(1, colindex, member.getName()));
						colindex++;
					}
				}
				// 写入报表第0~1行
				this.getSpreadContainer().updateCellValue2(cells);
			}

			SheetFrozenInfo sheetFrozenInfo=new SheetFrozenInfo(null,null,null,null);
			// 设置冻结信息
			this.getSpreadContainer().frozenSheet(sheetFrozenInfo);
			this.getSpreadContainer().exportExcelFile(bgTemplate.getName());
			// 导出后用原数据重建表格
			this.getSpreadContainer().rebuildSpread(spreadserial);
			// 查询报表重新应用分组
			if (isReportQueryProcess()) {
				applyGroupNodes();
			}
		}
	}

	/**
	 * 缓存模板过滤条件
	 *
	 * @param filterMemberMap
	 */
	@Override
	public void setFilterMemberMap(List<Map<String, List<MemberCondition>>> filterMemberMap) {
		// Caches only the "templateFilter" entry, keyed by the current report id, and only when
		// the template has filter dimensions.
		List<String> filterDims = this.getTemplateModel().getFilterDims();
		if (CollectionUtils.isNotEmpty(filterDims) && CollectionUtils.isNotEmpty(filterMemberMap)) {
			Optional<Map<String, List<MemberCondition>>> templateFilter = filterMemberMap.stream().filter(x -> x.containsKey("templateFilter")).findFirst();
			if (templateFilter.isPresent()) {
				this.getPageCache().put(this.getPageCache().get("current_report_id") + "filterMemberCache",
						ObjectSerialUtil.toByteSerialized(templateFilter.get()));
			}
		}
	}

	/**
	 * 获取缓存的过滤条件，只保留模板过滤、默认实体与过滤维度的条件
	 * @return
	 */
	public List<Map<String, List<MemberCondition>>> getFilterMemberMap() {
		// Returns the cached filter with only "templateFilter", the entity default key and
		// filter-dimension keys kept, as a one-element list; empty when nothing is cached or the
		// template has no filter dimensions.
		String filterMemberCacheStr = this.getPageCache().get(this.getPageCache().get("current_report_id") + "filterMemberCache");
		if (StringUtils.isEmpty(filterMemberCacheStr)) {
			return new ArrayList<>(16);
		} else {
			List<String> filterDims = this.getTemplateModel().getFilterDims();
			if(CollectionUtils.isEmpty(filterDims)){
				return new ArrayList<>(16);
			}

			Object result = ObjectSerialUtil.deSerializedBytes(filterMemberCacheStr);
			if(result instanceof HashMap){
				Map<String,List<MemberCondition>> map = (Map) result;
				List<String> needRemove = new ArrayList<>(16);
				for(String s: map.keySet()){
					// 保留在filterDims的信息，去除多余的信息
					if(s.equals("templateFilter") || s.equals(SysDimensionEnum.Entity.getNumber()+ "$default") || filterDims.contains(s)){
						continue;
					}
					needRemove.add(s);
				}
				if(CollectionUtils.isNotEmpty(needRemove)) {
					for(String s: needRemove){
						map.remove(s);
					}
				}
				return Collections.singletonList(map);
			}else{
				return Collections.singletonList((Map<String, List<MemberCondition>>) ObjectSerialUtil.deSerializedBytes(filterMemberCacheStr));
			}
		}
	}


	/**
	 * 执行过滤条件后，处理隐藏行和隐藏列
	 *
	 * @param filterMemberList 过滤条件
	 */
	@Override
	public void handleFilterHidden(List<Map<String, List<MemberCondition>>> filterMemberList) {
		// Without filters the hidden-row cache is cleared so editing and saving see all cells.
		// Otherwise the hidden indexes are cached for cellValueUpdate and doSaveReportData, which
		// read its "row" and "col" lists.
		if (CollectionUtils.isEmpty(filterMemberList)) {
			this.getPageCache().remove("hiddenRowAndColInfo");
			return;
		}
		Map<String, Set<Integer>> hiddenRowAndCol = ReportDimFilterUtils.handleDynamicReportProcessFilterHidden(getSpreadManager(), filterMemberList, this.getspreadContainer(), getCurrentEntityNumber(), getTemplateModel().getFilterDims());
		// 缓存过滤隐藏的行列
		this.getPageCache().put("hiddenRowAndColInfo", SerializationUtils.toJsonString(hiddenRowAndCol));
	}

	/**
	 * 动态表合并中央过滤与个人过滤
	 * @return
	 */
	@Override
	public List<Map<String, List<MemberCondition>>> getFilterWithFilterAndCentralized(){
		//中央过滤条件
		List<Map<String, List<MemberCondition>>> centralizedFilter = getReportFilter();
		// Central filters from the approval bill come first and personal filters are appended to
		// them.
		log.info("centralizedFilter:{}", JSONUtils.toString(centralizedFilter));
		if (CollectionUtils.isEmpty(centralizedFilter)){
			centralizedFilter = new ArrayList<>(16);
		}
		//个人过滤条件
		List<Map<String, List<MemberCondition>>> personFilter = this.getFilterMemberMap();
		centralizedFilter.addAll(personFilter);
		return centralizedFilter;
	}

	/**
	 * 获取报表中央过滤条件
	 * @return
	 */
	public List<Map<String, List<MemberCondition>>> getReportFilter() {
		// 根据审批单信息获取中央维度范围
		return ApproveUtils.getInstance().getCentralDimRange(getApproveBillInfo());
	}

	/**
	 * Delegates to ReportHelper with the page cache, approval bill id and manager.
	 */
	protected String getReportProcessId4ApproveLock() {
		return ReportHelper.getReportProcessId4ApproveLock(getPageCache(), getApproveBillId(), getSpreadManager());
	}

	/**
	 * 刷新单元格数据
	 *
	 * @param olapQuerySync
	 */
	protected void refreshOlapData(OlapQuerySync olapQuerySync) {
		// Overridable; the default runs a non-save refresh.
		olapQuerySync.refreshCellData(false);
	}

	/**
	 * 切换到调整记录界面
	 */
	protected void switchAdjustRecordPanel() {
		// Reloads adjustment records through the parent plugin's "basePageJson_" entry when the
		// record page is open; errors are only logged.
		if (this.getPageCache().get("adjPageModel_" + this.getProcessId()) != null) {
			AbstractFormPlugin plugin = null;
			String json = null;
			if (parentPlugin instanceof BgTaskExecutePlugin) {
				plugin = (BgTaskExecutePlugin) parentPlugin;
				json = plugin.getView().getPageCache().get("basePageJson_" + this.getProcessId());
			} else if (parentPlugin instanceof ReportPreparationListPlugin) {
				plugin = (ReportPreparationListPlugin) parentPlugin;
				json = plugin.getView().getPageCache().get("basePageJson_" + this.getProcessId());
			}

			if (plugin != null && json != null) {
				@SuppressWarnings("unchecked")
				Map<String, String> pageJson = (Map<String, String>) JSONUtils.parse(json, HashMap.class);
				try {
					AdjustRecordHelper.showAllRecords(plugin, this, pageJson);
				} catch (Exception e) {
					log.error("error", e);
				}
			}
		}
	}

	/**
	 * 校验维度成员关系，不在有效组合范围内时抛出异常
	 *
	 * @param view
	 * @param modelCache
	 * @param dimMemberMap
	 * @param ebSpreadManager
	 */
	public void checkDimsRelation(IFormView view, IModelCacheHelper modelCache, Map<String, String> dimMemberMap, IEbSpreadManager ebSpreadManager) {
		// Valid when the member map fits the report's relation map and list for the business model
		// and the cached "CURRENT_PERIOD"; otherwise it throws.
		Long reportProcessId = ebSpreadManager.getReportProcessId();
		Long periodId = IDUtils.toLong(view.getPageCache().get("CURRENT_PERIOD"));
		Map<String, Set<String>> dimRelationMap = ReportHelper.getDimRelationMap(view, reportProcessId);
		List<Long> dimRelationList = ReportHelper.getDimRelation(view, reportProcessId);

		Long bizModelId = ebSpreadManager.getBusModelid();
		boolean isInvalid = !DimensionRelationUtils.isValidRelation(modelCache, bizModelId, periodId, dimMemberMap, dimRelationMap, dimRelationList);
		if (isInvalid) {
			throw new KDBizException(ResManager.loadKDString("不允许审批调整。审批调整仅限于维度成员关系定义的有效维度组合范围内。", "Fn_22", "epm-eb-formplugin"));
		}
	}
}
