package kd.epm.eb.formplugin.report.reportview;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.stream.Collectors;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.centralrelation.CentralRelationShotService;
import kd.epm.eb.business.forecast.PredictParamService;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.template.TemplateFormulaUtil;
import kd.epm.eb.common.adjrecord.AdjustRecordCacheHelper;
import kd.epm.eb.common.adjrecord.AdjustRecordParam;
import kd.epm.eb.common.adjrecord.AdjustSaveDto;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.approveBill.Entity.RejectStatus;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.decompose.entity.AdjustParam;
import kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.ebcommon.common.TotalRowTitleFormtEnum;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SpreadTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.examine.bo.ExamineCheckMemGroup;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.member.f7.MemberF7Utils;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.FloatRows;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.pojo.ReportOrTaskPojo;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportSortDiminfoDto;
import kd.epm.eb.common.reportprocess.entity.dto.ReportProcessQuote;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessQuoteService;
import kd.epm.eb.common.utils.ApproveAdjustUtils;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.Counter;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.adjustdecompose.AdjustServiceHelper;
import kd.epm.eb.common.utils.adjustdecompose.BasedataUtil;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.ebSpread.model.UserObject;
import kd.epm.eb.formplugin.adjustrecord.AdjustRecordHelper;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.excel.report.ExcelMemberListPropF7;
import kd.epm.eb.formplugin.report.RptPluginCommonLogic;
import kd.epm.eb.formplugin.report.query.ReportQueryListPagePlugin;
import kd.epm.eb.formplugin.report.reportview.utils.PasteCheckUtils;
import kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin;
import kd.epm.eb.formplugin.task.BgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.PeriodDistributionCommand;
import kd.epm.eb.formplugin.task.command.ShowInfoCommand;
import kd.epm.eb.formplugin.template.templateview.FixTemplateProcessHelper;
import kd.epm.eb.formplugin.utils.FixReportDynamicTitleUtils;
import kd.epm.eb.formplugin.utils.FixReportRowColDeleteHelper;
import kd.epm.eb.formplugin.utils.FixReportSortUtils;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.formplugin.utils.ReportAdjustUtils;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.olap.impl.bizrule.entity.RuleTemplateInfo;
import kd.epm.eb.olap.service.OlapReportService;
import kd.epm.eb.olap.service.request.SaveRequest;
import kd.epm.eb.spread.adaptor.FixSpreadJsAction;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.analyze.QuickAnalyzeMenuList;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.event.CellValueEvent;
import kd.epm.eb.spread.command.lockcontroller.FixSpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.lockcell.AdjustDecomposeCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.MemPermStyleController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.DimRelationLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixActualChangesLeafCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixApproveNeedLockCellController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixDataLockCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixMetricCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixNoLeafCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixPageViewDimNoLeafController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixRollCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixTaskFlowLockCellController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.RealFixNoLeafCellLockController;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.rangedefined.ContextMenuItemsEnum;
import kd.epm.eb.spread.command.rangedefined.ToolBarItemsEnum;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.command.style.ContextMenuWorkArea;
import kd.epm.eb.spread.command.stylecontroller.FixSpreadStyleControlContext;
import kd.epm.eb.spread.command.stylecontroller.ISpreadStyleControl;
import kd.epm.eb.spread.command.stylecontroller.SpreadStyleControlContext;
import kd.epm.eb.spread.command.stylecontroller.styleset.fix.FixEnumMetricCellController;
import kd.epm.eb.spread.command.stylecontroller.styleset.fix.FixSheetMetricDimStyleController;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.domain.view.js.SpreadProperties;
import kd.epm.eb.spread.fix.FloatPasteInfo;
import kd.epm.eb.spread.model.MenuItem;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.afix.serializer.FixtemplateSerializerUtil;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.MetricCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.serializer.afix.FixSpreadManagerSerializerUtil;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.utils.AttachmentHelper;
import kd.epm.eb.spread.utils.AutoFloatHelper;
import kd.epm.eb.spread.utils.DimPropertyHelper;
import kd.epm.eb.spread.utils.ReportDimFilterUtils;
import kd.epm.eb.spread.utils.ReportHelper;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarUtil;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.jetbrains.annotations.NotNull;

/**
 * <h1>定制表报表</h1>
 * 定制表报表插件
 *
 *
 * Report view plugin for fixed-area templates. It handles float members, toolbar actions, cell
 * clicks, cell locking and cell styles.
 * Plugin for fixed-layout report sheets. It opens the member F7 for float cells and rescales cell
 * values when the data unit changes.
 * 固定表
 * Report view plugin for fixed reports: enum lookup lists, the modified flag across all areas, and
 * the report-link and sort context menus.
 * Report view plugin for fixed reports. Covers the status bar member display, the float-row
 * context menu, validation and adjustment recording on cell edits, and drillthrough.
 * Report view plugin for a fixed report. It handles sorting by header dimensions, opens the
 * adjustment page for the selected cells, and finishes a save after the user answers the repeat or
 * sort confirmation.
 * Report plugin for fixed-layout templates. It handles quick-adding a typed member in a float
 * area, filling formula and out-of-area link cells, the data-details page, F7 lookups and marking
 * cells that failed an examine check.
 */
public class FixReportProcess extends AbstractReportPlugin implements BeforeF7SelectListener, ITemplateModelSupport, ApproveBillEditSupport {

    private Log log = LogFactory.getLog(FixReportProcess.class);

    private Map<String, Long> defaultDimMember;
    private Map<String, String> cellMember;

    public FixReportProcess() {
    }
    public FixReportProcess(IFormPlugin parentPlugin) {
        this.parentPlugin = parentPlugin;
    }

    private Map<String, QFilter> extraQfilter = new HashMap<>(16);
    private static final String TOOLBARAP = "toolbarap";
    protected ITemplateModel templateModel = null;

    private String drillthrough_key;

    private Log logger = LogFactory.getLog(FixReportProcess.class);

    private String version;

    /**
     * 用于记录 插入行，更新行操作
     */
    private Set<Integer> insertedRowCols = null;
    private Set<Integer> updatedRowCols = null;

    /**
     * 锁定的单元格
     */
    private Set<String> lockedCells = new HashSet<>(16);

    private List<Map<String, Set<String>>> currentTemplateFilter;

    @Override
    public void initialize() {
        super.initialize();
        // 加载在扩展信息中配置的F7对象
        addF7IntoCustoms();
    }

    /**
     * 初始化
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Once the data model is initialized, a re-created data event is ignored except in
        // preview, so caches and titles are not rebuilt.
        if (e != null && e.getSource() instanceof FormDataModel && ((FormDataModel) e.getSource()).isInitialized() && !getIsPreview()) {
            return;
        }
        // 去掉刷新的显示行
        removeRefreshRows();
        clearSyncData();
        cacheLastViewArea(null);
        // 缓存成员默认显示类型
        BgTemplate baseInfo = getTemplateBaseInfo();
        if (baseInfo != null) {
            cacheMemberDisplayType(baseInfo.getDimMemDefaultDisplayType());
        }
        setVirtualMode(true);
        super.afterCreateNewData(e);

        // 缓存维度的默认显示行列
        buildSpreadRowColDimension(getMemberDisplayType(), null);
        // 缓存维度属性（编码，名称）
        resetDimPropertyName();

        // 初始化版本维度
        initVersion();
        //设置右键菜单可用性
        hideOrShowMenu();
        //隐藏右键排序菜单
        List<MenuItem> showItems = new ArrayList<>(16);
        List<MenuItem> hideItems = new ArrayList<>(16);
        List<ContextMenuItemsEnum> contextMenuItemsEnums = Lists.newArrayList(ContextMenuItemsEnum.SORT,ContextMenuItemsEnum.SLICERSORTASCEND,ContextMenuItemsEnum.SLICERSORTDESCEND);
        // Sort and slicer ascending/descending items are hidden; the show list is passed empty.
        for (ContextMenuItemsEnum contextMenuItemsEnum:contextMenuItemsEnums){
            MenuItem menuItem = new MenuItem(contextMenuItemsEnum.getNumber());
            hideItems.add(menuItem);
        }

        getspreadContainer().hideShowContextMenuItems(hideItems,showItems);
        //根据配置的表头位置，更新适配之后的表头内容
        List<ECell> updateCells = new ArrayList<>(10);
        Map<String, Map<String, String>> varValus = null;
        // Variable values are resolved only for report templates that have a process id; otherwise
        // null is passed to the dynamic title builder.
        if (TemplateVarUtil.isReport(getTemplateModel()) && getSpreadManager().getProcessId() != null) {
            varValus = ReportVarUtil.getVarValues(getSpreadManager().getProcessType(), templateModel.getModelId(), IDUtils.toLong(getSpreadManager().getProcessId()), templateModel.getTemplateBaseInfo().getVarBase());
        }
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        List<MultiAreaManager> multiAreaManager = getSpreadManager().getMultiAreaManager();
        for (int i = 0; i < templateModel.getAreaRanges().size(); i++) {
            RangeModel areaRange = null;
            IMultiAreaSetting areaSetting = templateModel.getAreaRanges().get(i);
            String range = areaSetting.getAreaRange();
            for (MultiAreaManager areaManager : multiAreaManager) {
                RangeModel rangeModel = areaManager.getAreaRange();
                String rangStr = rangeModel.toString();
                if (range.equals(rangStr)) {
                    areaRange = rangeModel;
                    break;
                }
            }

            // Returns from the whole method, not just this area: no title cells are written for
            // any area and the version-contrast colouring below is skipped.
            if (areaRange==null){
                return;
            }
            String startPosition = areaSetting.getStartPosition();
            String[] startPointSplit = startPosition.split(":");
            Point areaRealPoint = new Point(areaRange.getXStart(), areaRange.getYStart());
            // The row part of the start position (the text before the first ":") is compared with
            // the row header count; a value that is not an integer makes parseInt throw. Areas
            // with no float info always get needDelete.
            boolean needDelete = Integer.parseInt(startPointSplit[0]) >= areaSetting.getRowHeaders().size() || CollectionUtils.isEmpty(areaSetting.getFloatInfos());
            List<ECell> dynamicTitleCells = FixReportDynamicTitleUtils.getDynamicTitleCells(areaSetting, varValus, modelCacheHelper, areaRealPoint, needDelete);
            updateCells.addAll(dynamicTitleCells);
        }
        getSpreadContainer().updateCellValue2(updateCells);
        // Cell colours follow version contrast only when the page cache does not mark virtual mode
        // with "1".
        if (!"1".equals(getPageCache().get("isVirtualMode"))) {
            // 非虚拟模式时按版本对比更新单元格颜色
            updateCellColorByVersionConstrast(null, false);
        }
    }

    /**
     * 初始化上传附件之前先计算
     */
    private void setReportAttachmentContent() {
        if (getSpreadManager() != null) {
            Long taskProId =  getProcessId();
            //如果是报表填报的情况，获取最新的下钻到的流程ID
            if (ProcessTypeEnum.REPORT.getNumber().equals(getProcessType())) {
                // In report filling the drilled-to report id replaces the process id; the not-null
                // check below skips tagging when nothing was drilled to.
                taskProId = IDUtils.toLong(getPageCache().get("current_report_id"));
            }
            if (IDUtils.isNotNull(taskProId)) {
                String pageMembersKey = getPageMembersKey();
                setTaskAttachementTag(taskProId, pageMembersKey);
            }
        }
    }

    @Override
    protected void beforeResolveStyles() {
    }

    @Override
    protected void afterResolveStyles() {
        // Lock is resolved and styles set before formula cells are replaced with display names.
        resolveSpreadLock();
        setCellStyles();

        // 将固定报表全局变量替换为具体的值
        this.replaceFormulaCellValue(MemberDisplayTypeEnum.NAME.getIndex());

        // The remark column key carries the process id, e.g. process 1001 gives
        // "remarkColRel1001".
        setRemarkColStyle("remarkColRel" + getProcessId());
    }

    private Long getCurrentReportId() {
        Long currentReportId = IDUtils.toLong(getPageCache().get("current_report_id"));
        //如果是0，证明没有执行过下钻操作
        if (currentReportId == 0) {
            return getProcessId();
        } else {
            return currentReportId;
        }
    }

    /**
     * 给浮动行排序：有页面排序配置时按配置排序，否则按默认排序
     */
    public void sortFloatRows(List<FloatRows> floatRows) {
        if (CollectionUtils.isEmpty(floatRows)) {
            return;
        }
        List<FloatRows> floatMemberInfo = getFloatMemberInfo();
        // 判断之前是否有排序，有排序的话按照排序排序，没排序按默认排序
        String sortInfoStr = getPageCache().get(getSortInfoKey());
        if (StringUtils.isNotEmpty(sortInfoStr)) {
            // When the model cache helper or the parsed map is null, nothing is sorted at all, not
            // even the default sort.
            Map<String, List<Map<String, Object>>> sortInfoMap = SerializationUtils.fromJsonString(sortInfoStr, Map.class);
            IModelCacheHelper modelCacheHelper = getModelCacheHelper(getModelId());
            if (modelCacheHelper != null && sortInfoMap != null) {
                FixReportSortUtils.sortByPageConfig(floatRows, sortInfoMap, getTemplateModel(), modelCacheHelper, floatMemberInfo);
            }
        } else {
            // 默认排序
            for (int i = 0; i < floatRows.size(); i++) {
                // Default sort is applied once for each float row index.
                FixReportSortUtils.defaultSort(floatRows, floatMemberInfo, i, getTemplateModel());
            }
        }

    }

    /**
     * 是否正在首次刷新数据
     */
    private boolean isFirstRefreshData = false;
    @Override
    protected void firstRefreshData() {
        // Set before the base call so the flag is already true while the base refresh and the
        // refresh below run.
        isFirstRefreshData = true;

        super.firstRefreshData();

        // Attachment tags are set before the caches are cleared and data is reloaded.
        setReportAttachmentContent();
        // 清除历史缓存
        removeRefreshRows();
        // 恢复隐藏行以及筛选列状态
        removeHiddenCache();
        OlapQuerySync olapQuerySync = new OlapQuerySync(getTemplateModel(), getSpreadManager(), getspreadContainer(), getModelCacheHelper());
        olapQuerySync.setProcessId(getTaskProcessId());
        olapQuerySync.setProcessType(getProcessType());

        // The entity member is looked up by view id and number; when it is not found the sync gets
        // no org numbers and the long number is not cached.
        Member orgMember = getModelCacheHelper().getMember(SysDimensionEnum.Entity.getNumber(), IDUtils.toLong(getCurrentEntityViewId()), getCurrentEntityNumber());
        if (orgMember != null) {
            olapQuerySync.setCurrentOrgNumber(orgMember.getNumber());
            olapQuerySync.setCurrentOrgLongNumber(orgMember.getLongNumber());
            setCurrentEntityLongNumber(orgMember.getLongNumber());
        }
        List<Map<String, List<MemberCondition>>> filterMemberList = getFilterWithFilterAndCentralized();
        List<Map<String, Set<String>>> filterMemberNumberList = new ArrayList<>(filterMemberList.size());
        if (CollectionUtils.isNotEmpty(filterMemberList)) {
            // 将筛选的成员进行转换，有些关系成员需要查询得到
            Long modelId = this.getModelId();
            MemberPropCache memberPropCache = this.getModelPropCache(modelId);
            IModelCacheHelper modelCacheHelper = getModelCacheHelper(modelId);
            Long bizModel = getTemplateModel().getTemplateBaseInfo().getBizModel();
            ReportDimFilterUtils.resolveFilterMember(filterMemberList, memberPropCache, modelCacheHelper,
                    filterMemberNumberList, bizModel, getCurrentEntityNumber());
        }
        if (CollectionUtils.isNotEmpty(filterMemberNumberList)) {
            // The template filter map is dropped only when it holds that single key; if other keys
            // share the map it is kept and used for filtering.
            Map<String, Set<String>> templateFilter = filterMemberNumberList.stream().filter(x -> x.containsKey("templateFilter")).findFirst().orElse(null);
            if (templateFilter != null && templateFilter.size() == 1) {
                filterMemberNumberList.remove(templateFilter);
            }
        }
        if (CollectionUtils.isNotEmpty(filterMemberNumberList)) {
            olapQuerySync.setFilterMemberNumberList(filterMemberNumberList);
        }
        // 只查询浮动成员列表
        List<FloatRows> floatRows = olapQuerySync.onlyQueryFloatMembers();
        List<MultiAreaManager> multiAreaManager = getSpreadManager().getMultiAreaManager();
        // 手动解析面板过滤
        if (CollectionUtils.isNotEmpty(filterMemberNumberList) && CollectionUtils.isNotEmpty(floatRows)) {
            for (FloatRows floatRow : floatRows) {
                Optional<MultiAreaManager> multiAreaManagerFind =
                        multiAreaManager.stream().filter(x -> x.getAreaIndex().equals(floatRow.getNumber())).findFirst();
                if (CollectionUtils.isEmpty(floatRow.getFloatRows())) {
                    continue;
                }
                if (multiAreaManagerFind.isPresent()) {
                    MultiAreaManager areaManager = multiAreaManagerFind.get();
                    List<String> rowpartitionDims = areaManager.getRowpartitionDims();
                    if (CollectionUtils.isEmpty(rowpartitionDims)) {
                        continue;
                    }
                    // 找到能用于过滤的条件
                    List<Map<String, Set<String>>> needFilterCollection = new ArrayList<>(16);
                    // A filter qualifies only if all of its dimension keys are row-partition
                    // dimensions of this area; filters that also name other dimensions, or have no
                    // keys, are not applied here.
                    for (Map<String, Set<String>> filter : filterMemberNumberList) {
                        Set<String> keys = new HashSet<>(filter.keySet());
                        if (keys.size() == 0) {
                            continue;
                        }
                        keys.retainAll(rowpartitionDims);
                        if (keys.size() == filter.size()) {
                            needFilterCollection.add(filter);
                        }
                    }
                    if (CollectionUtils.isEmpty(needFilterCollection)) {
                        continue;
                    }
                    List<FloatRows.FloatRow> floatRowItems = floatRow.getFloatRows();
                    Iterator<FloatRows.FloatRow> iterator = floatRowItems.iterator();
                    // A float row is dropped only when every qualifying filter rejects it, so
                    // filters combine as a union of what they keep. Example: filters {dim1:[x]}
                    // and {dim2:[y]}; a row with dim1=z, dim2=y is rejected by the first but kept
                    // by the second, so it stays.
                    while (iterator.hasNext()) {
                        FloatRows.FloatRow next = iterator.next();
                        Set<Boolean> needRemove = new HashSet<>(needFilterCollection.size());
                        for (Map<String, Set<String>> filterMap : needFilterCollection) {
                            Boolean oneFilterNeedRemove = Boolean.FALSE;
                            for (int i = 0; i < floatRow.getFloatDims().size(); i++) {
                                String dimnumber = floatRow.getFloatDims().get(i);
                                if (rowpartitionDims.contains(dimnumber)) {
                                    Set<String> filterMembers = filterMap.get(dimnumber);
                                    String member = next.getColItems().get(i);
                                    if (filterMembers != null) {
                                        // An empty member set rejects the row but does not break,
                                        // so later dimensions are still checked; a member outside
                                        // a non-empty set rejects and stops checking this filter
                                        // at once.
                                        if (filterMembers.size() == 0) {
                                            oneFilterNeedRemove = Boolean.TRUE;
                                        } else if (!filterMembers.contains(member)) {
                                            oneFilterNeedRemove = Boolean.TRUE;
                                            break;
                                        }
                                    }
                                }
                            }
                            needRemove.add(oneFilterNeedRemove);
                        }
                        if (!needRemove.contains(Boolean.FALSE)) {
                            iterator.remove();
                        }
                    }
                }
            }
        }
        Integer count = null;
        try {
            // Row count for the first view comes from the BG065 parameter "defaultloadrow"; any
            // failure falls back to 1000 rows.
            count = (Integer) ParamQueryServiceHelper.getChildValue(getModelId(), ParamEnum.BG065, "defaultloadrow");
        } catch (Exception ex) {
            log.error("load params error:", ex);
            count = 1000;
        }
        if (floatRows != null && floatRows.size() > 0) {
            // 自定义排序
            sortFloatRows(floatRows);
            setRowSeqAndRowForamt(floatRows);
            OlapQuerySync.ViewArea viewArea = new OlapQuerySync.ViewArea(0, count, 0, 50);
            cacheLastViewArea(viewArea);
            refreshCellData(false, viewArea, false, floatRows);
            // The flag is cleared only on this branch; when no float rows come back it stays true
            // after this method.
            isFirstRefreshData = false;
        } else {
            OlapQuerySync.ViewArea viewArea = new OlapQuerySync.ViewArea(0, count, 0, 50);
            refreshCellData(false, viewArea, false, floatRows);
            // 清楚多科目区域浮动信息的缓存
            getPageCache().remove("areaFloatMembers");
        }

    }

    /**
     * 去掉隐藏行
     */
    private void removeHiddenCache() {
        // Rows and columns hidden by totals, template filter or manual hiding are made visible
        // again before their cache keys are removed, so the new data starts fully visible.
        String totalRowHidden = getPageCache().get("totalRowHidden");
        if (StringUtils.isNotEmpty(totalRowHidden)) {
            Set<Integer> parse = JSONUtils.parse(totalRowHidden, Set.class);
            getspreadContainer().setRowsVisible(new ArrayList<>(parse), true);
        }
        String templateFilter = getPageCache().get("templateFilter");
        if (StringUtils.isNotEmpty(templateFilter)) {
            Set<Integer> parse = JSONUtils.parse(templateFilter, Set.class);
            getspreadContainer().setRowsVisible(new ArrayList<>(parse), true);
        }
        String hiddenInfo = getPageCache().get("hiddenRowAndColInfo");
        if (StringUtils.isNotEmpty(hiddenInfo)) {
            Map<String, List<Integer>> map = SerializationUtils.fromJsonString(hiddenInfo, Map.class);
            if (CollectionUtils.isNotEmpty(map.get("row"))) {
                List<Integer> row = map.get("row");
                getspreadContainer().setRowsVisible(row, true);
            }
            if (CollectionUtils.isNotEmpty(map.get("col"))) {
                List<Integer> col = map.get("col");
                getspreadContainer().setColumnsVisible(col, true);
            }
        }
        // Keys are removed even when they were empty, so stale hide state never carries into the
        // next refresh.
        getPageCache().remove("totalRowHidden");
        getPageCache().remove("needHiddenRow");
        getPageCache().remove("hiddenByTemplateFilter");
        getPageCache().remove("templateFilter");
        getPageCache().remove("hiddenRowAndColInfo");
    }

    /***
     * 设置行序号 和 行模板
     */
    public void setRowSeqAndRowForamt(List<FloatRows> floatRows) {
        if (CollectionUtils.isEmpty(floatRows)) {
            return;
        }
        boolean needSeq = false;
        Map<String, Boolean> totalRowNeedSeqMap = new HashMap<>(16);
        for (MultiAreaManager temp : getSpreadManager().getMultiAreaManager()) {
            // Sequencing runs for all areas once any single area has a sequence column; the
            // per-area map decides only whether total rows are counted.
            if (!needSeq) {
                needSeq = (temp.getFixReportRowSeqDto() != null && temp.getFixReportRowSeqDto().getSeqcol() != null);
            }
            totalRowNeedSeqMap.put(temp.getAreaIndex(), temp.getFixReportRowSeqDto() != null ? temp.getFixReportRowSeqDto().isTotalRowNeedSeq() : false);
        }
        for (FloatRows floatRow : floatRows) {
            if (CollectionUtils.isEmpty(floatRow.getFloatDims())) {
                continue;
            }
            for (IMultiAreaSetting areaRange : getTemplateModel().getAreaRanges()) {
                // The float info is picked by the float row's seq and matched when the area range
                // text starts with the float row number plus ":". Example: number "A1" matches
                // "A1:D10".
                if (!CollectionUtils.isEmpty(areaRange.getFloatInfos())
                        && areaRange.getFloatInfos().size() > floatRow.getSeq() &&
                        areaRange.getAreaRange().startsWith(floatRow.getNumber() + ":")
                ) {
                    MultiAreaSetting.FloatInfo floatInfo = areaRange.getFloatInfos().get(floatRow.getSeq());
                    floatRow.setFormatDtos(floatInfo.getTotalRowFormatInfos());
                }
            }
        }
        // The counter restarts at 0 whenever the area number changes, so rows of one area must be
        // consecutive in the list to get one continuous sequence.
        if (needSeq) {
            String areaIndex = "";
            Integer count = 0;
            for (FloatRows floatRow : floatRows) {
                if (StringUtils.isEmpty(areaIndex)) {
                    areaIndex = floatRow.getNumber();
                }
                if (!areaIndex.equals(floatRow.getNumber())) {
                    areaIndex = floatRow.getNumber();
                    count = 0;
                }
                Boolean totalRowNeedSeq = totalRowNeedSeqMap.get(areaIndex);
                for (FloatRows.FloatRow row : floatRow.getFloatRows()) {
                    // Total rows (range type 1) are numbered only when their area asks for it;
                    // detail rows (range type 0) are always numbered; other range types get no
                    // index.
                    if (floatRow.getRangeType() == 1 && totalRowNeedSeq) {
                        row.setIndexInArea(count++);
                        continue;
                    }
                    if (floatRow.getRangeType() == 0) {
                        row.setIndexInArea(count++);
                    }
                }
            }
        }
    }

    @Override
    protected void beforeSetSpreadJson() {
        super.beforeSetSpreadJson();
        // 读取缓存的默认维度成员
        String serial = getPageCache().get("defaultDimMember");
        if (StringUtils.isNotEmpty(serial)) {
            // The default members are read once; the cache entry is removed so a later spread load
            // does not reuse them.
            defaultDimMember = (Map<String, Long>) ObjectSerialUtil.deSerializedBytes(serial);
            getPageCache().remove("defaultDimMember");
        }

    }

    protected void refreshCellData(boolean isSave, OlapQuerySync.ViewArea viewArea, boolean needSyncRefreshData) {
        refreshCellData(isSave, viewArea, needSyncRefreshData, null);
    }

    /**
     * 查询浮动信息
     */
    public List<FloatRows> getFloatMemberInfo() {

        try {

            Long taskProId = getCurrentReportId();

            String pageMembersKey = getPageMembersKey();

            // The float member record is looked up by the current report id and the page member
            // key.
            QFilter filter = new QFilter("reportid", "=", taskProId);
            //add pagekey
            filter.and(new QFilter("memberkey", "like", pageMembersKey));
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_reportfloatmember", "floatmemberinfo", filter.toArray());
            if (dynamicObject == null) {
                // Returns null when there is no record, no stored value, or any load or
                // deserialization error; errors are only logged at info level.
                return null;
            }
            Object floatmemberinfo = dynamicObject.get("floatmemberinfo");
            if (floatmemberinfo == null) {
                return null;
            }
            // The stored value is a Base64 serialized list of float rows.
            List<FloatRows> floatRows = (List<FloatRows>) SerializationUtils.deSerializeFromBase64(floatmemberinfo.toString());
            return floatRows;
        } catch (Exception ex) {
            log.info("load float info error", ex);
            return null;
        }
    }


    protected void refreshCellData(boolean isSave,OlapQuerySync.ViewArea nowViewArea,boolean syncGlobalAreas,List<FloatRows> allFloatRows) {
        // Without a view area or template areas, nothing is refreshed, hidden or cached.
        if(nowViewArea == null
                || this.getTemplateModel() == null
                || this.getTemplateModel().getAreaRanges() == null
                || this.getTemplateModel().getAreaRanges().isEmpty()){
            return;
        }
        //判断 合计行是否要隐藏
        Set<Integer> needHiddenRow = hiddenEmptyTotalFloatRow(allFloatRows, nowViewArea);
        Set<Integer> needHiddenByTemplateFilter = hiddenByTemplateFilter(allFloatRows, nowViewArea);
        refreshFloatMembers(nowViewArea, allFloatRows);
        if (CollectionUtils.isNotEmpty(needHiddenRow)){
            CommonServiceHelper.handleLog(log, "totalRowHidden", JSONUtils.toString(needHiddenRow));
            // "totalRowHidden" accumulates hidden total rows across refreshes. Merging happens
            // only when the cached set parses to a non-empty set.
            String totalRowHidden = getPageCache().get("totalRowHidden");
            if (StringUtils.isEmpty(totalRowHidden)){
                getPageCache().put("totalRowHidden", JSONUtils.toString(needHiddenRow));
            }else{
                Set<Integer> history = JSONUtils.parse(totalRowHidden, Set.class);
                if (CollectionUtils.isNotEmpty(history)){
                    history.addAll(needHiddenRow);
                    getPageCache().put("totalRowHidden", JSONUtils.toString(history));
                }
            }
            // Rows are hidden even when the cache merge above was skipped.
            getspreadContainer().setRowsVisible(new ArrayList<>(needHiddenRow),false);
        }
        if (CollectionUtils.isNotEmpty(needHiddenByTemplateFilter)){
            CommonServiceHelper.handleLog(log, "needHiddenByTemplateFilter", JSONUtils.toString(needHiddenByTemplateFilter));
            getspreadContainer().setRowsVisible(new ArrayList<>(needHiddenByTemplateFilter),false);
            // "templateFilter" is overwritten on each refresh, unlike "totalRowHidden", which
            // accumulates.
            getPageCache().put("templateFilter", JSONUtils.toString(needHiddenByTemplateFilter));
        }
        Map<String, Set<CellDimMember>> allDimMems = getAllDimensionMembers(nowViewArea);
        boolean isFormRelationGraph = getRelationGraphPointMemberMap() != null && getRelationGraphPointMemberMap().size() > 0;
        if (allDimMems != null && allDimMems.size() > 0) {
            OlapQuerySync olapQuerySync = new OlapQuerySync(this.getTemplateModel(), this.getSpreadManager(),
                    this.getspreadContainer(), this.getView().getPageId(), nowViewArea, this.getRefreshedRows(), allDimMems, getModelCacheHelper());
            olapQuerySync.setRptEntityId(this.getCurrentReportId());
            olapQuerySync.setProcessId(this.getTaskProcessId());
            olapQuerySync.setProcessType(this.getProcessType());
            Set<Long> bizRuleSet = this.getBizRules();
            if (bizRuleSet != null && bizRuleSet.size() > 0) {
                olapQuerySync.setBizRules(bizRuleSet);
            }
            olapQuerySync.setIsRuleExecution(this.isRuleExecution());
            if (isFormRelationGraph) {
                olapQuerySync.setRelationGraphPointMemberMap(getRelationGraphPointMemberMap());
            }
            this.refreshOlapData(olapQuerySync, allDimMems);

            // The relation-graph check runs only for the view area that starts at row 0.
            if (isFormRelationGraph && nowViewArea.getStartrow() == 0) {
                String frs = (String) this.getView().getFormShowParameter().getCustomParam("reportfloatrows" + this.getProcessId());
                // The tip is shown only when the show parameter holds no float rows for this
                // process and no matching cell was found.
                if (kd.epm.eb.common.utils.StringUtils.isEmpty(frs) && !olapQuerySync.isFindRelationGraphPointCell()) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前报表数据较多，无法准确定位单元格。", "FixReportProcess_39", "epm-eb-formplugin", new Object[0]));
                } else {
                    if (olapQuerySync.getRelationGraphAreasStyle() != null) {

                        // The relation-graph style is cached under "remarkColRel" as a one-element
                        // list.
                        this.cacheRemarkCol("remarkColRel", Collections.singletonList(olapQuerySync.getRelationGraphAreasStyle()));
                    }

                }
            }
            // The spread manager is cached only while isFirstRefreshData is false.
            if (!isFirstRefreshData) {
                cacheSpreadManager();
            }
            //数据刷新之后 做一次 行列权限的样式控制
            memPermStyleControl(nowViewArea);
        } else if (isFormRelationGraph && nowViewArea.getStartrow() == 0 && isFirstRefreshData) {
            this.getView().showTipNotification(ResManager.loadKDString("当前页面维的组合下无法匹配到联查数据，请切换页面维成员。", "FixReportProcess_40", "epm-eb-formplugin", new Object[0]));
        }
        // Refreshed rows are cached and menus updated whether or not data was queried.
        cacheRefreshRows(nowViewArea);
        hideOrShowMenu();

    }

    /**
     * Returns rows in the current view area whose float rows fail the template filter, or null
     * when there are none.
     */
    protected Set<Integer> hiddenByTemplateFilter(List<FloatRows> allFloatRows, OlapQuerySync.ViewArea viewArea) {
        List<Map<String, Set<String>>> templateFilter = getTemplateFilter();
        // No hiding applies when the switch is off, there is no view area, or the filter list
        // holds just one map whose only key is "templateFilter".
        if (closeHiddenTotalEmptyRow() || viewArea==null || templateFilter==null || CollectionUtils.isEmpty(templateFilter) || (templateFilter.size() == 1 && templateFilter.get(0).size() == 1 && templateFilter.get(0).containsKey("templateFilter"))){
            return null;
        }
        String needHiddenRow = getPageCache().get("hiddenByTemplateFilter");
        if (CollectionUtils.isEmpty(allFloatRows) && StringUtils.isNotEmpty(needHiddenRow)) {
            Set<Integer> rowIndex = JSONUtils.parse(needHiddenRow, Set.class);
            // Only rows inside the current view area (startrow to endrow, inclusive) are returned.
            // Rows outside it are written back so a later refresh of another view area can hide
            // them. The cache is rewritten only when such rows remain.
            Set<Integer> collect = rowIndex.stream().filter(x -> x >= viewArea.getStartrow() && x <= viewArea.getEndrow()).collect(Collectors.toSet());
            rowIndex.removeAll(collect);
            if (CollectionUtils.isNotEmpty(rowIndex)) {
                getPageCache().put("hiddenByTemplateFilter", JSONUtils.toString(rowIndex));
            }
            return collect;
        }


        Set<Integer> rowIndex = new HashSet<>(16);
        // Keys of the form "number#seq" match a FloatRows to a float info by area start and float
        // index.
        Set<String> floatNumber = allFloatRows != null ? allFloatRows.stream().map(FloatRows::getNumber).collect(Collectors.toSet()) : new HashSet<>(2);
        Set<String> floatSeq = allFloatRows != null ? allFloatRows.stream().map(x -> x.getNumber() + "#" + x.getSeq()).collect(Collectors.toSet()) : new HashSet<>(2);
        int colSize = 0;
        int insertCount = 0;
        // A result of "row" resets colSize and insertCount for each area, so each area is
        // positioned on its own. Otherwise both accumulate across areas in template order.
        boolean colOverLap = "row".equals(FixTemplateProcessHelper.checkRowColOverlapOnAreas(getTemplateModel().getAreaRanges()));
        for (IMultiAreaSetting areaRange : this.getTemplateModel().getAreaRanges()) {
            if (!colOverLap) {
                colSize += areaRange.getColdims().size();
            } else {
                colSize = areaRange.getColdims().size();
                insertCount = 0;
            }
            if (CollectionUtils.isEmpty(areaRange.getFloatInfos())) {
                continue;
            }
            Point absolutePosPoint = FixTemplateProcessHelper.getAbsolutePosPoint(areaRange.getAreaRange(), areaRange.getStartPosition());
            if (CollectionUtils.isEmpty(allFloatRows)) {
                for (MultiAreaSetting.FloatInfo floatInfo : areaRange.getFloatInfos()) {
                    boolean b = ReportDimFilterUtils.floatRowNeedHidden(floatInfo, templateFilter, getTemplateModel(),
                            this.getProcessId(), this.getProcessType(), getSpreadManager(), areaRange.getAreaRangeStart());
                    if (b) {
                        for (int i = 0; i <= floatInfo.getRowEnd_offset() - floatInfo.getRow_offset(); i++) {
                            // Hidden row is the area's absolute top plus the float's row offset
                            // and step i, minus colSize, plus rows already inserted above. For
                            // example y=10, row_offset=2, i=0, colSize=3, insertCount=4 gives row
                            // 13.
                            rowIndex.add(absolutePosPoint.y + i + floatInfo.getRow_offset() - colSize+insertCount);
                        }
                    }
                }
                continue;

            }
            // Areas with no FloatRows entry are checked against the filter for all of their
            // template float rows without any insert shift.
            if (floatNumber.contains(areaRange.getAreaRangeStart())) {
                for (int i = 0; i < areaRange.getFloatInfos().size(); i++) {
                    MultiAreaSetting.FloatInfo floatInfo = areaRange.getFloatInfos().get(i);
                    if (floatSeq.contains(areaRange.getAreaRangeStart() + "#" + i)) {
                        for (FloatRows floatRow : allFloatRows) {
                            if (floatRow.getNumber().equals(areaRange.getAreaRangeStart()) && i == floatRow.getSeq()) {
                                if (CollectionUtils.isEmpty(floatRow.getFloatRows())) {
                                    boolean b = ReportDimFilterUtils.floatRowNeedHidden(floatInfo, templateFilter, getTemplateModel(),
                                            this.getProcessId(), this.getProcessType(), getSpreadManager(), areaRange.getAreaRangeStart());
                                    if (b) {
                                        for (int j = 0; j <= floatInfo.getRowEnd_offset() - floatInfo.getRow_offset(); j++) {
                                            rowIndex.add(absolutePosPoint.y + j + floatInfo.getRow_offset() - colSize+insertCount);
                                        }
                                    }
                                } else {
                                    // Compares actual float rows with the template span
                                    // (rowEnd_offset - row_offset, one less than the template row
                                    // count). Rows are inserted only when the actual count exceeds
                                    // that span.
                                    boolean needInsertRow = floatRow.getFloatRows().size() > (floatInfo.getRowEnd_offset() - floatInfo.getRow_offset());

                                    if (floatInfo.getRangeType() == 0 && needInsertRow) {
                                        // For range type 0 the shift is actual rows minus span.
                                        // Range type 1 adds one less. With span 2 and 5 actual
                                        // rows, type 0 adds 3 and type 1 adds 2. Later floats and
                                        // areas are offset by this running total.
                                        insertCount += (floatRow.getFloatRows().size() - (floatInfo.getRowEnd_offset() - floatInfo.getRow_offset()));
                                    } else if (floatInfo.getRangeType() == 1 && needInsertRow) {
                                        insertCount += (floatRow.getFloatRows().size() - (floatInfo.getRowEnd_offset() - floatInfo.getRow_offset()) - 1);
                                    }

                                }
                            }
                        }
                    } else {
                        boolean b = ReportDimFilterUtils.floatRowNeedHidden(floatInfo, templateFilter, getTemplateModel(),
                                this.getProcessId(), this.getProcessType(), getSpreadManager(), areaRange.getAreaRangeStart());
                        if (b) {
                            for (int j = 0; j <= floatInfo.getRowEnd_offset() - floatInfo.getRow_offset(); j++) {
                                rowIndex.add(absolutePosPoint.y + j + floatInfo.getRow_offset() - colSize+insertCount);
                            }
                        }

                    }
                }

            } else {
                for (MultiAreaSetting.FloatInfo floatInfo : areaRange.getFloatInfos()) {
                    boolean b = ReportDimFilterUtils.floatRowNeedHidden(floatInfo, templateFilter, getTemplateModel(),
                            this.getProcessId(), this.getProcessType(), getSpreadManager(), areaRange.getAreaRangeStart());
                    if (b) {
                        for (int i = 0; i <= floatInfo.getRowEnd_offset() - floatInfo.getRow_offset(); i++) {
                            rowIndex.add(absolutePosPoint.y + i + floatInfo.getRow_offset() - colSize+insertCount);
                        }
                    }
                }
            }

        }
        if (CollectionUtils.isNotEmpty(rowIndex)) {
            // Rows outside the current view area are kept in the page cache for later view areas.
            // The cache is rewritten only when any remain.
            Set<Integer> collect = rowIndex.stream().filter(x -> x >= viewArea.getStartrow() && x <= viewArea.getEndrow()).collect(Collectors.toSet());
            rowIndex.removeAll(collect);
            if (CollectionUtils.isNotEmpty(rowIndex)) {
                getPageCache().put("hiddenByTemplateFilter", JSONUtils.toString(rowIndex));
            }
            return collect;
        }
        return null;
    }

    /**
     * 模板式报表 简单报表 空合计浮动行是否隐藏
     */
    private Set<Integer> hiddenEmptyTotalFloatRow(List<FloatRows> allFloatRows, OlapQuerySync.ViewArea viewArea) {
        // Returns null when hiding is switched off or there is no view area.
        if (closeHiddenTotalEmptyRow()) return null;
        if (viewArea == null) return null;
        if (CollectionUtils.isEmpty(allFloatRows)) {
            String needHiddenRow = getPageCache().get("needHiddenRow");
            if (StringUtils.isEmpty(needHiddenRow)) {
                return null;
            }
            Set<Integer> rowIndex = JSONUtils.parse(needHiddenRow, Set.class);
            // This path consumes rows saved by an earlier call. The saved set is split into rows
            // shown now and rows still pending.
            Set<Integer> collect = rowIndex.stream().filter(x -> x >= viewArea.getStartrow() && x <= viewArea.getEndrow()).collect(Collectors.toSet());
            rowIndex.removeAll(collect);
            if (CollectionUtils.isNotEmpty(rowIndex)) {
                getPageCache().put("needHiddenRow", JSONUtils.toString(rowIndex));
            }
            return collect;
        }

        // Empty total rows are worked out only for a single area, or when
        // checkRowColOverlapOnAreas reports "col". Any other layout returns null.
        boolean colOverLap = this.getTemplateModel().getAreaRanges().size()==1 || "col".equals(FixTemplateProcessHelper.checkRowColOverlapOnAreas(getTemplateModel().getAreaRanges()));
        if (!colOverLap) {
            return null;
        }
        //判断是不是总额 模板
        Map<String, Long> dimensionViews = Collections.emptyMap();
        if (getSpreadManager() != null) {
            dimensionViews = getSpreadManager().getDimemsionViews();
        }
        IModelCacheHelper modelCacheHelper = getModelCacheHelper(this.getModelId());
        boolean isTotalReport = false;
        // The report counts as a total report when any page dimension member is missing from the
        // model cache or is not a leaf.
        for (Map.Entry<String, PageViewDimMember> stringStringEntry : ebSpreadManager.getPageViewDims().entrySet()) {
            String dimNumber = stringStringEntry.getKey();
            String memNumber = stringStringEntry.getValue() != null ? stringStringEntry.getValue().getNumber() : null;
            Member member = modelCacheHelper.getMember(dimNumber, dimensionViews.get(dimNumber), memNumber);
            // A member not found in the cache is treated as non-leaf.
            boolean notLeaf = member == null || !member.isLeaf();
            if (notLeaf) {
                isTotalReport = true;
                break;
            }
        }
        // A report with only leaf page members still qualifies if every float info in every area
        // has range type 1. Otherwise nothing is hidden.
        if (!isTotalReport) {
            boolean isAllTotalRow = true;
            for (IMultiAreaSetting areaRange : this.getTemplateModel().getAreaRanges()) {
                if (!isAllTotalRow)
                    break;
                for (MultiAreaSetting.FloatInfo floatInfo : areaRange.getFloatInfos()) {
                    if (1 != (floatInfo.getRangeType())) {
                        isAllTotalRow = false;
                        break;
                    }
                }
            }
            if (!isAllTotalRow) {
                return null;
            }
        }

        // 1.找到常量所在单元格
        // 2.找到浮动行所在区域
        // 3.浮动行的类型为包含
        // 4.浮动行实际插入的行数为0
        int colSize = 0;
        int insertCount = 0;
        Set<Integer> rowIndex = new HashSet<>(16);

        Set<String> floatNumber = allFloatRows.stream().map(FloatRows::getNumber).collect(Collectors.toSet());
        Set<String> floatSeq = allFloatRows.stream().map(x -> x.getNumber() + "#" + x.getSeq()).collect(Collectors.toSet());

        for (IMultiAreaSetting areaRange : this.getTemplateModel().getAreaRanges()) {
            colSize += areaRange.getColdims().size();
            if (CollectionUtils.isEmpty(areaRange.getFloatInfos())) {
                continue;
            }
            // Areas with fewer than two float infos never add rows here, though their insertCount
            // and colSize still advance.
            boolean onlyOneFloatInfos = areaRange.getFloatInfos().size() < 2;
            Point absolutePosPoint = FixTemplateProcessHelper.getAbsolutePosPoint(areaRange.getAreaRange(), areaRange.getStartPosition());
            if (CollectionUtils.isEmpty(allFloatRows)) {
                for (MultiAreaSetting.FloatInfo floatInfo : areaRange.getFloatInfos()) {
                    for (int i = 0; i <= floatInfo.getRowEnd_offset() - floatInfo.getRow_offset(); i++) {
                        if (!onlyOneFloatInfos) {
                            rowIndex.add(absolutePosPoint.y + i + floatInfo.getRow_offset() - colSize + insertCount);
                        }
                    }
                }
                continue;

            }
            if (floatNumber.contains(areaRange.getAreaRangeStart())) {
                for (int i = 0; i < areaRange.getFloatInfos().size(); i++) {
                    MultiAreaSetting.FloatInfo floatInfo = areaRange.getFloatInfos().get(i);
                    if (floatSeq.contains(areaRange.getAreaRangeStart() + "#" + i)) {
                        for (FloatRows floatRow : allFloatRows) {
                            if (floatRow.getNumber().equals(areaRange.getAreaRangeStart()) && i == floatRow.getSeq()) {
                                if (CollectionUtils.isEmpty(floatRow.getFloatRows())) {
                                    for (int j = 0; j <= floatInfo.getRowEnd_offset() - floatInfo.getRow_offset(); j++) {
                                        if (!onlyOneFloatInfos) {
                                            rowIndex.add(absolutePosPoint.y + j + floatInfo.getRow_offset() - colSize + insertCount);
                                        }
                                    }
                                } else {
                                    boolean needInsertRow = floatRow.getFloatRows().size() > (floatInfo.getRowEnd_offset() - floatInfo.getRow_offset());
                                    if (!needInsertRow) {
                                        // When the actual rows fit inside the template span, only
                                        // the unused template rows are hidden. With span 2 and 1
                                        // actual row, steps 1 and 2 are hidden. continue skips the
                                        // insertCount update, so no shift is recorded.
                                        for (int j = floatRow.getFloatRows().size(); j <= floatInfo.getRowEnd_offset() - floatInfo.getRow_offset(); j++) {
                                            if (!onlyOneFloatInfos) {
                                                rowIndex.add(absolutePosPoint.y + j + floatInfo.getRow_offset() - colSize + insertCount);
                                            }
                                        }
                                        continue;
                                    }

                                    if (floatInfo.getRangeType() == 0 && needInsertRow) {
                                        if (!onlyOneFloatInfos) {
                                            // For range type 0 with inserted rows, the row
                                            // directly after the last actual row is hidden. This
                                            // happens before insertCount grows, so it uses the
                                            // shift from earlier floats only.
                                            rowIndex.add(absolutePosPoint.y + (floatRow.getFloatRows().size()) + floatInfo.getRow_offset() + insertCount - colSize);
                                        }
                                        insertCount += (floatRow.getFloatRows().size() - (floatInfo.getRowEnd_offset() - floatInfo.getRow_offset()));
                                    } else if (floatInfo.getRangeType() == 1 && needInsertRow) {
                                        insertCount += (floatRow.getFloatRows().size() - (floatInfo.getRowEnd_offset() - floatInfo.getRow_offset()) - 1);
                                    }

                                }
                            }
                        }
                    } else {
                        for (int j = 0; j <= floatInfo.getRowEnd_offset() - floatInfo.getRow_offset(); j++) {
                            if (!onlyOneFloatInfos) {
                                rowIndex.add(absolutePosPoint.y + j + floatInfo.getRow_offset() - colSize + insertCount);
                            }
                        }
                    }
                }

            } else {
                for (MultiAreaSetting.FloatInfo floatInfo : areaRange.getFloatInfos()) {
                    for (int i = 0; i <= floatInfo.getRowEnd_offset() - floatInfo.getRow_offset(); i++) {
                        if (!onlyOneFloatInfos) {
                            rowIndex.add(absolutePosPoint.y + i + floatInfo.getRow_offset() - colSize + insertCount);
                        }
                    }
                }
            }
        }
        if (CollectionUtils.isNotEmpty(rowIndex)) {
            // Same split as the cached path: rows in view are returned and the rest are saved
            // under "needHiddenRow".
            Set<Integer> collect = rowIndex.stream().filter(x -> x >= viewArea.getStartrow() && x <= viewArea.getEndrow()).collect(Collectors.toSet());
            rowIndex.removeAll(collect);
            if (CollectionUtils.isNotEmpty(rowIndex)) {
                getPageCache().put("needHiddenRow", JSONUtils.toString(rowIndex));
            }
            return collect;
        }
        return null;

    }

    private void memPermStyleControl(OlapQuerySync.ViewArea nowViewArea) {
        // Permission styling is skipped while the page cache flag "spreadLockContextIsStop" is
        // "true".
        if ("true".equals(getPageCache().get("spreadLockContextIsStop"))) {
            return;
        }
        FixSpreadStyleControlContext fixSpreadStyleControlContext = getFixSpreadStyleControlContext();
        // Styles are applied to the current view area and the rows already refreshed.
        MemPermStyleController styleController = new MemPermStyleController(nowViewArea, getRefreshedRows());
        styleController.controlFix(fixSpreadStyleControlContext);
        getspreadContainer().setCellStyle(fixSpreadStyleControlContext.getAreasStyles());
    }

    protected void refreshFloatMembers(OlapQuerySync.ViewArea viewArea, List<FloatRows> floatRows) {
        if (viewArea != null && getSpreadManager() != null && getSpreadManager().isHasFloat()) {
            // Every area is refreshed only when the overlap check reports "row".
            boolean refreshAllAreas = "row".equals(FixTemplateProcessHelper.checkRowColOverlapOnAreas(getTemplateModel().getAreaRanges()));
            AutoFloatHelper autoFloatHelper = new AutoFloatHelper(getView(), getSpreadManager(), getspreadContainer(), getTemplateModel());
            // A single area keeps "col" without running the overlap check. Only with two or more
            // areas is it computed.
            String areaOverLap = "col";
            if (getTemplateModel().getAreaRanges().size() > 1) {
                areaOverLap = FixTemplateProcessHelper.checkRowColOverlapOnAreas(getTemplateModel().getAreaRanges());
            }
            autoFloatHelper.setMemberDisplayType(getMemberDisplayType());
            autoFloatHelper.setAreaOverLap(areaOverLap);
            autoFloatHelper.setCurrentEntityMember(getCurrentEntityNumber());
            autoFloatHelper.setFilterMemberList(getFilterWithFilterAndCentralized());
            // The row span is end minus start. For example, start 0 and end 50 pass 50.
            autoFloatHelper.autoFloatByMember(floatRows,viewArea.getEndrow() - viewArea.getStartrow(), refreshAllAreas);

            this.insertedRowCols = autoFloatHelper.getInsertedRowCols();
            this.updatedRowCols = autoFloatHelper.getUpdatedRowCols();
            //插入浮动成员后的区域读数是原来的, 需要排除插入的行读数
            if (!isFirstRefreshData) {
                refreshRows = getRefreshedRows();
                if (updatedRowCols != null && updatedRowCols.size() > 0) {
                    log.info("viewAreaToRefresh: refreshFloatMembers updatedRowCols=" + updatedRowCols);
                    // Rows whose float members were rewritten in place are not refreshed from the
                    // stale read either.
                    boolean rowRemoved = refreshRows.removeIf(e -> updatedRowCols.contains(e));
                    if (rowRemoved) {
                        log.info("viewAreaToRefresh: after removing updatedRows, refreshRows=" + refreshRows);
                    }
                }
                if (insertedRowCols != null) {
                    // The smallest inserted index marks where the shifted block begins.
                    Integer insertRowStart = insertedRowCols.stream().min(Integer::compareTo).get();
                    if (viewArea.getEndrow() > insertRowStart) {
                        log.info("viewAreaToRefresh: " + viewArea + " floatMembersInserted start row=" + insertRowStart);
                        // Drop every refresh row at or after the first inserted row, because those
                        // rows shifted down and their values still come from the layout before
                        // insertion. For example, with inserted rows {12, 13} and refresh rows {5,
                        // 10, 12, 20}, only {5, 10} remain. This applies only when the view area
                        // ends past row 12.
                        boolean rowRemoved = refreshRows.removeIf(e -> e != null && e >= insertRowStart);
                        if (rowRemoved) {
                            log.info("viewAreaToRefresh: after removing insertedRows, refreshRows=" + refreshRows);
                        }
                    }
                }
                // Cache after the float insertion so later requests rebuild the sheet with the
                // inserted members.
                cacheSpreadManager(); //缓存修改后的表格信息
            }
        }
    }

    protected void initSpreadManager() {
        ITemplateModel templateModel = this.getTemplateModel();
        IEbSpreadManager ebSpreadManager = new FixSpreadManager();
        ebSpreadManager.initModelObj(templateModel);
        this.initFormulaMap(templateModel, ebSpreadManager);
        this.initOutAreaHyperLink(templateModel, ebSpreadManager);
        this.setEbSpreadManager(ebSpreadManager);
    }

    private void initFormulaMap(ITemplateModel templateModel, IEbSpreadManager ebSpreadManager) {
        // The outer map is a fresh HashMap, but the inner maps are shared with the template model.
        Map<String, Map<String, String>> formulaMap = new HashMap<>(16);
        formulaMap.putAll(templateModel.getFormulaMap());
        ebSpreadManager.setFormulaMap(formulaMap);
    }

    private void initOutAreaHyperLink(ITemplateModel templateModel, IEbSpreadManager ebSpreadManager) {
        Map<String, Map<String, String>> outAreaHyperLink = new HashMap<>(16);
        outAreaHyperLink.putAll(templateModel.getOutAreaHyperLink());
        ebSpreadManager.setOutAreaHyperLink(outAreaHyperLink);
    }


    protected void rebuildSpreadReportView() {
        IEbSpreadManager ebSpreadManager = buildSpreadManager(false, false);
        this.setEbSpreadManager(ebSpreadManager);
    }

    @Override
    protected void invokeSpreadJson() {
        boolean resolveSpread = true;
        String serial = null;
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_exportinfo", "spreadserial", new QFilter[]{new QFilter("template", "=", getTemplateModel().getTemplateBaseInfo().getId())});
        // A non-empty serial stored for this template already carries the inserted and deleted
        // areas. In that case the database serial is not loaded and the row/column deletion is not
        // applied again.
        if (dynamicObject != null) {
            serial = dynamicObject.getString("spreadserial");
            //存在序列化对象时，外部已经设置插入删除区域，不重复设置
            if (StringUtils.isNotEmpty(serial)) {
                resolveSpread = false;
            }
        }
        if (resolveSpread) {
            serial = getSpreadSerialFromDb();
        }
        getspreadContainer().rebuildSpread(serial);
        getspreadContainer().closeToolbar();
        // The flag is true only when the serial came from getSpreadSerialFromDb.
        this.invokeDeleteRowCol(resolveSpread);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        LogStats stats = new LogStats("budget-oper-log : ");
        stats.add(evt.getItemKey());
        try {
            String key = evt.getItemKey();
            switch (key) {
                case "btn_close":
                    getView().close();
                    break;
                case "btn_save":
                    saveReportData();
                    //浮动区保存后按缓存参数决定是否全量刷新
                    if (getSpreadManager() != null && getSpreadManager().isHasFloat()) {
                        String booleanStr = getView().getPageCache().get("refresh_boolean_CacheKey");
                        // A missing key or "true" means a full refresh. Any other text parses as
                        // false.
                        if (StringUtils.isEmpty(booleanStr) || Boolean.parseBoolean(booleanStr)) {
                            refreshSpreadAfterSave();
                        }
                        // The key is removed so the setting affects this save only.
                        getView().getPageCache().remove("refresh_boolean_CacheKey");
                    } else {
                        // Fixed areas clear the pending refresh rows, then re-read only the last
                        // viewed area.
                        removeRefreshRows();
                        this.refreshCellData(true, getLastViewArea(), true);
                    }

                    break;
                case "btn_unit0":
                case "btn_unit2":
                case "btn_unit3":
                case "btn_unit4":
                case "btn_unit6":
                case "btn_unit8":
                    dataUnitChange(key);
                    break;
                case "show_dimname":
                case "show_dimnumber":
                case "show_dimnamenumber":
                case "btn_showsimname":
                case "btn_showsimnamenum":
                case "btn_showlongnumber":
                case "btn_showlongname":
                case "btn_showlongnamenum":
                    int memberDisplayType = getMemberDisplayTypeFromBtnKey(key);
                    // The display type is cached before the row and column dimensions are rebuilt
                    // with it.
                    this.cacheMemberDisplayType(memberDisplayType);
                    this.buildSpreadRowColDimension(memberDisplayType, null);
                    this.resetDimPropertyName();
                    // The manager is cached before the formula values are replaced for the new
                    // display type.
                    this.cacheSpreadManager();//缓存模板配置
                    replaceFormulaCellValue(memberDisplayType);//切换维度显示方式时对模板的公式值进行替换
                    break;
                case "data_update":
                    FormShowParameter formShowParameter = getFormShowParameterForDataUpdate();
                    visitDataUpdatePage(formShowParameter);
                    break;
                default:
            }
        } finally {
            // The operation log is written even if a handler throws.
            logger.info(stats.toString());
        }

    }

    @Override
    public void cellClick(SpreadSelector selector) {
        Long modelId = getModelId();
        // In admin mode the click stops here, before the base selection handling.
        if (AdminModelUtil.checkAdminModeNeedResult(modelId, getView())) {
            return;
        }
        super.cellClick(selector);
        showDimensionInfoOnBottom(selector);

        // Menu items are removed and re-added on each click so they match the current manager.
        // They are added only when a process id is set, and "predictData" also needs the model's
        // predict setting.
        getspreadContainer().deleteContextMenuItems(new String[]{"clearSelectArea", "relQueryExecuteRecord", "predictData"});
        showSortMenu(selector);
        IEbSpreadManager spreadManager = getSpreadManager();
        if (spreadManager != null) {
            if (IDUtils.isNotEmptyLong(spreadManager.getProcessId())) {
                getspreadContainer().addContextMenuItems("clearSelectArea",
                        ResManager.loadKDString("清空数据区域", "BgTaskExecutePlugin_84", "epm-eb-formplugin"),
                        new ContextMenuWorkArea().setViewport(true)
                );
                getspreadContainer().addContextMenuItems("relQueryExecuteRecord",
                        ResManager.loadKDString("联查执行跟踪", "BgTaskExecutePlugin_97", "epm-eb-formplugin"),
                        new ContextMenuWorkArea().setViewport(true)
                );
                if (PredictParamService.getInstance().isShow(modelId)) {
                    getspreadContainer().addContextMenuItems("predictData",
                            ResManager.loadKDString("智能预测", "BgTaskExecutePlugin_99", "epm-eb-formplugin"),
                            new ContextMenuWorkArea().setViewport(true)
                    );
                }
            }
        }
        showTemplateHyperLink(selector);
        if(canQuickAnalyze()){
            (new QuickAnalyzeMenuList(this.getSpreadManager(), selector, this.getspreadContainer())).displayMenuItems();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    /**
     * f7点击
     */
    public void spreadF7Click(int row, int col) {
        SpreadSelector spreadSelector = new SpreadSelector(row, col, 1, 1);
        // The clicked cell is cached in serialized form so the F7 result can be written back to
        // it.
        getPageCache().put("spreadF7Click", ObjectSerialUtil.toByteSerialized(spreadSelector));
        AreaInfo areaInfo = getSpreadManager().getAreaInfoByRowCol(row, col);
        // Multi-select is used unless "selectExist" is exactly "true", including when the key is
        // absent.
        boolean multiSelect = !"true".equals(getPageCache().get("selectExist"));
        openF7Form(areaInfo, multiSelect, getView());
    }

    @Override
    protected void resolveSpreadLock() {
        // This entry point always pushes the lock styles to the view.
        resolveSpreadLock(true);
    }

    /**
     * 处理spread格子锁定
     */
    private FixSpreadLockContext resolveSpreadLock(boolean updateView) {
        List<ISpreadLockControl> spreadStyleControls = new ArrayList<>(16);
        resolveSpreadLockController(spreadStyleControls);
        FixSpreadLockContext controlContext = getFixSpreadContext();
        // With no context or no spread manager there is nothing to lock, so the method returns
        // null.
        if (controlContext == null || controlContext.getEbSpreadManager() == null) {
            return null;
        }
        controlContext.setFormView(this.getView());
        boolean spreadLockContextIsStop = false;
        // Controllers run in list order, and the first one that sets the stop flag skips the rest.
        for (ISpreadLockControl style : spreadStyleControls) {
            style.controlfix(controlContext);
            if (controlContext.isStopcommand()) {
                spreadLockContextIsStop = true;
                break;
            }
        }
        // The flag is written as "true" or "false". It is not written at all when the method
        // returns null above.
        getPageCache().put("spreadLockContextIsStop", String.valueOf(spreadLockContextIsStop));
        if (controlContext.getAreasStyles().size() > 0) {
            if(updateView){
                getspreadContainer().setCellStyle(controlContext.getAreasStyles());
            } else{
                //保存时候如果不全量刷新,需要把锁定单元加入记录
                if (!spreadLockContextIsStop) {
                    for (AreasStyle areasStyle : controlContext.getAreasStyles()) {
                        List<CellArea> range = areasStyle.getRange();
                        if (CollectionUtils.isNotEmpty(range)) {
                            for (CellArea cellArea : range) {
                                int r = cellArea.getR();
                                int rc = cellArea.getRc();
                                int c = cellArea.getC();
                                int cc = cellArea.getCc();
                                // Ranges are half-open, and each cell is stored as "row&col". For
                                // example, r=3, rc=2, c=1, cc=2 records 3&1, 3&2, 4&1 and 4&2.
                                for (int i = r; i < (r + rc); i ++) {
                                    for (int j = c; j < (c+ cc); j++) {
                                        lockedCells.add(i + "&" + j);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return controlContext;
    }

    @Override
    public void setCellStyles() {
        List<ISpreadStyleControl> spreadStyleControls = new ArrayList<>(16);
        resolveSpreadStyleController(spreadStyleControls);
        FixSpreadStyleControlContext spreadStyleControlContext = getFixSpreadStyleControlContext();
        spreadStyleControlContext.setFormView(getView());
        spreadStyleControls.forEach(stylecontrol -> stylecontrol.controlFix(spreadStyleControlContext));
        // Styles and enum cells are sent only when there is something to send.
        if (spreadStyleControlContext.getAreasStyles().size() > 0) {
            getspreadContainer().setCellStyle(spreadStyleControlContext.getAreasStyles());
        }
        if (spreadStyleControlContext.getEnumCells().size() > 0) {
            getspreadContainer().setFListCells(spreadStyleControlContext.getEnumCells(), true, true);
        }
    }

	public void openF7Form(AreaInfo areaInfo, boolean isMul, IFormView parentview) {

		// A missing area or parent view opens nothing.
		if (areaInfo == null || parentview == null) {
			return;
		}
		ECell cell = areaInfo.getMultiAreaManager().getData().getDataSheet()
				.getECellNotAdd(areaInfo.getRelativerow(), areaInfo.getRelativecol());

		// Only float cells get a member F7. An absent cell or an ordinary cell returns here.
		if (cell == null || !cell.isFloatCell()) {
			return;
		}
        
		// 变量转成真实维值缓存
		Map<String, Map<String, String>> varValus = null;
		// Variable values are only resolved inside a task process. Otherwise varValus stays null
		// and is passed on as null below.
		if(IDUtils.isNotNull(getTaskProcessId())) {
			varValus = ReportVarUtil.getVarValues(getProcessType(), getModelId(), getTaskProcessId(),
                getTemplateModel().getTemplateBaseInfo().getVarBase());
		}


        getPageCache().remove("floatarea");
		// This is the float row's span: one row, starting after the row partition dimension
		// columns. Example: row_start 4, relative row 2, x_start 1, 2 partition dims, x_end 9
		// gives r=6, c=3, rc=1, cc=7.
		int r = areaInfo.getRow_start() + areaInfo.getRelativerow();
		int c = areaInfo.getMultiAreaManager().getAreaRange().getX_start() + areaInfo.getMultiAreaManager()
				.getRowpartitionDims().size();
		int rc = 1;
		int cc = areaInfo.getMultiAreaManager().getAreaRange().getX_end()
				- areaInfo.getMultiAreaManager().getRowpartitionDims().size();
		CellArea floatarea = new CellArea(r,c,rc,cc);
		// It is stored Base64-serialized under "floatarea" before the later early returns, so it
		// stays cached even when no F7 opens.
		getPageCache().put("floatarea", SerializationUtils.serializeToBase64(floatarea));


        MultiAreaManager multiAreaManager = areaInfo.getMultiAreaManager();
        UserObject floatCellUserObject = AutoFloatHelper.getFloatCellUserObject(multiAreaManager,
                areaInfo.getRelativerow(), areaInfo.getRelativecol());
        if (floatCellUserObject == null) {
            return;
        }
        IRowColDimensionEntry dimensionEntry = (IRowColDimensionEntry) floatCellUserObject.get("scope");
        Integer rangeType = (Integer) floatCellUserObject.get("rangeType");

       String dimNumber = dimensionEntry.getDimension().getNumber();
		Dimension dimension = getModelCacheHelper().getDimension(dimNumber);
		Long dimensionId = dimension != null ? dimension.getId() : null;
		String memberModel = dimension != null ? dimension.getMemberModel() : null;
		Long modelId = getModelId();
        List<QFilter> qFilters;
		// The area's own view comes first. If there is none, the view falls back to the dataset's
		// view for this dimension, except for dimensions in View.NoViewDimNums.
		Long viewId = DimensionViewServiceHelper.getViewId(getSpreadManager().getDimemsionViews(),dimNumber,multiAreaManager.getAreaIndex());
		if(IDUtils.isEmptyLong(viewId) && !View.NoViewDimNums.contains(dimNumber)) {
			IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
			viewId = modelCache.getViewByDataSetAndDimNumber(getTemplateModel().getTemplateBaseInfo().getDatasetID(),dimNumber);
		}
		qFilters = new ArrayList<>(16);
		// This starts true unless the range type is 1. The two loops below may then change it.
		boolean isAllLeafChild = rangeType == null || rangeType.intValue() != 1;
       //设置一次范围中是否有全部明细或者子孙 避免第二次循环拆分问题
		for(IDimensionMember dimensionMember :dimensionEntry.getMembers()){
			if(dimensionMember.getScope() == RangeEnum.ALL_DETAIL.getIndex()){
				if(IDUtils.isNotNull(getTaskProcessId())) {
					dimensionMember.setNumber(ReportVarUtil.getRealDimByVar(modelId, dimensionMember.getNumber(), dimNumber, varValus));
				}
				Member member = getModelCacheHelper().getMember(dimNumber,viewId,dimensionMember.getNumber());
				if(member!=null && !member.isLeaf()){
					//一次范围中有非子节点的范围
					isAllLeafChild = true;
				}
			}
		}
		Set<String> filterNums = null;
		Map<Long,Set<Integer>> memberIdRanges = new HashMap<>(16);
		// Every member number is rewritten in place from variable to real member, so
		// dimensionEntry is changed for later readers. Members that resolve to the same id merge
		// their scopes into one set.
		for(IDimensionMember member :dimensionEntry.getMembers()){
			member.setNumber(ReportVarUtil.getRealDimByVar(modelId, member.getNumber(), dimNumber, varValus));
			Member m = getModelCacheHelper().getMember(dimensionEntry.getDimension().getNumber(),viewId,member.getNumber());
			if(m !=null){
				Set<Integer> scopeSet = memberIdRanges.computeIfAbsent(m.getId(), k -> new HashSet<>(16));
				scopeSet.add(member.getScope());
				//一次范围中有全部明细或者子孙节点,且非浮动范围
				if(rangeType == null && isAllLeafChild){
					List<Member> members = getModelCacheHelper().getMember(dimNumber,viewId,member.getNumber(),member.getScope());
					Optional<Member> first = members.stream().filter(x->!x.isLeaf()).findFirst();
					if(first.isPresent()){
						isAllLeafChild = false;
					}
				}
			}
		}
		QFilter memberRangeFilter = MemberF7Utils.getMemberRangeFilter(memberModel, modelId, dimensionId, IDUtils.toLong(viewId), memberIdRanges);
		if(memberRangeFilter!=null){
			qFilters.add(memberRangeFilter);
		} else {
            // With no range filter, an empty "in" list is used so the F7 lists no members instead
            // of every member.
            qFilters.add(new QFilter("memberid", "in", Collections.emptyList()));
        }

		List<Map<String, List<MemberCondition>>> filterMemberMap = getFilterWithFilterAndCentralized();
		if (CollectionUtils.isNotEmpty(filterMemberMap)) {
			MemberPropCache memberPropCache = getModelPropCache(modelId);
			Set<String> filterMember = ReportDimFilterUtils.getFilterMember(filterMemberMap, memberPropCache,
					getModelCacheHelper(), dimNumber, getSpreadManager().getBusModelid(), getCurrentEntityNumber());
			// An empty filter result leaves filterNums null, the same as having no filter
			// dimensions.
			if (CollectionUtils.isNotEmpty(filterMember)) {
				filterNums = filterMember;
			}
		}


		//科目维度加入数据集限制
        if (SysDimensionEnum.Account.getNumber().equals(dimensionEntry.getDimension().getNumber())) {
            // Account members are limited to the template's dataset.
            qFilters.add(new QFilter("dataset", "=", getTemplateModel().getTemplateBaseInfo().getDatasetID()));
        }
        //实体设置可以看到下属实体的数据，实体弹出的成员需要加上此限制
			if (SysDimensionEnum.Entity.getNumber().equals(dimensionEntry.getDimension().getNumber())&&!getIsPreview()) {
				// Outside preview, entities are limited to the current entity or its descendants:
				// a longnumber prefix followed by "!".
				qFilters.add(new QFilter("number", "=",getCurrentEntityNumber()).or("longnumber", "like",getCurrentEntityLongNumber()+ "!%"));
			}

            // 行列维度单独封装读链接关系的过滤条件
            if (checkDimNeedRelationFilter(dimNumber)) {
                // 获取关联关系成员限制
                Set<String> relationMems = getRowDimRelationMemNum(dimNumber);
				// Relation members are intersected with any earlier filter numbers, so both limits
				// apply.
				if (filterNums == null) {
					filterNums = new HashSet<>(relationMems);
				} else {
					filterNums.retainAll(relationMems);
				}
            }
            Set<Long> seletedIds = null;
            boolean isQuickAddNew = false;
            // The member already in the cell, if any, is preselected. A "true" isQuickAddNew flag
            // is carried into the F7.
            UserObject userObject = getUserObject(multiAreaManager, areaInfo.getRelativerow(), areaInfo.getRelativecol());
            if (userObject != null) {
                if (userObject.get("number") != null) {
                    Member selectedMember = getModelCacheHelper().getMember(dimNumber, viewId,
                        String.valueOf((Object) userObject.get("number")));
                    if (selectedMember != null) {
                        seletedIds = Sets.newLinkedHashSet();
                        seletedIds.add(selectedMember.getId());
                    }
                }
                if (userObject.get("isQuickAddNew") != null
                    && Boolean.parseBoolean(String.valueOf((Object) userObject.get("isQuickAddNew")))) {
                    isQuickAddNew = true;
                }
            }

			//如果打开的是粘贴，提前给选择框添加成员，同时过滤没有用的
            if ("eb_fixreportpaste".equals(((FormView) parentview).getFormId())) {
                FloatPasteCheckPlugin floatPasteCheckPlugin = null;
                FormViewPluginProxy formViewPluginProxy = (FormViewPluginProxy) parentview
                    .getService(FormViewPluginProxy.class);
                List<IFormPlugin> plugins = formViewPluginProxy.getPlugIns();
                for (IFormPlugin formPlugin : plugins) {
                    if (formPlugin instanceof FloatPasteCheckPlugin) {
                        CloseCallBack closeCallBack = new CloseCallBack(formPlugin, "cellF7");
                        //同时已选和添加新成员已罗列，需过滤已选添加新成员
                        String pasteValue = parentview.getPageCache().get("pasteValue");
                        String selectedId = parentview.getPageCache().get("selectedId");
                        if (pasteValue != null) {
                            qFilters.add(new QFilter("name", "like", "%" + pasteValue + "%"));
                        }
						// A selectedId cached on the parent replaces the cell's selection. If it
						// is absent, the selection is cleared.
						if (selectedId != null) {
							seletedIds = Sets.newLinkedHashSet();
							seletedIds.add(IDUtils.toLong(selectedId));
						} else {
							seletedIds = null;
						}
                        mulCustomF7(parentview, dimNumber, qFilters, seletedIds, closeCallBack, filterNums,
                            viewId, isAllLeafChild, isQuickAddNew, false);
                        return;
                    }
                }
                return;
            }
            // 从excel中复制并且选择已有成员
            if ("excel".equals(parentview.getPageCache().get("sourceFrom"))
                        && "true".equals(parentview.getPageCache().get("selectExist"))) {
                    CloseCallBack closeCallBack = new CloseCallBack(this, "cellF7");
                    //同时已选和添加新成员已罗列，需过滤已选添加新成员

                String pasteValue = parentview.getPageCache().get("pasteValue");
                String selectedId = parentview.getPageCache().get("selectedId");
                if (pasteValue != null) {
                    qFilters.add(new QFilter("name", "like", "%" + pasteValue + "%"));
                }
				if (selectedId != null) {
					seletedIds = Sets.newLinkedHashSet();
					seletedIds.add(IDUtils.toLong(selectedId));
				} else {
					seletedIds = null;
				}
                mulCustomF7(parentview, dimNumber, qFilters, seletedIds, closeCallBack, filterNums, viewId,
                    isAllLeafChild, isQuickAddNew, isMul);
            } else {
                // In the default path the F7 opens on this view, and the callback is tagged with
                // control key "cellf7".
                CloseCallBack closeCallBack = new CloseCallBack(this, "cellF7");
                closeCallBack.setControlKey("cellf7");
                mulCustomF7(getView(), dimNumber, qFilters, seletedIds, closeCallBack, filterNums, viewId,
                    isAllLeafChild, isQuickAddNew, isMul);
            }


	}
	/**
	 * 获取单元格的用户对象
	 */
	private UserObject getUserObject(MultiAreaManager multiAreaManager, int realrow, int realcol){
		if(multiAreaManager != null && multiAreaManager.getData() != null
				&& multiAreaManager.getData().getDataSheet() != null) {
			ECell ecell = multiAreaManager.getData().getDataSheet()
					.getECellNotAdd(realrow, realcol);
			if (ecell != null) {
				return ecell.getUserObject();
			}
		}
		return null;
	}


	protected void invokeDeleteRowCol(boolean resolveSpread) {
		FixReportRowColDeleteHelper.invokeDeleteRowCol(this.getTemplateModel(),this.getSpreadManager(),this.getSpreadContainer(),this.getView(), resolveSpread);
	}

	private IEbSpreadManager buildSpreadManager(boolean isshowdimnumber, boolean isshowmetricnumber) {
		IEbSpreadManager spreadManager = getSpreadManager();
		spreadManager.setShowNumber(isshowdimnumber);
		spreadManager.setShowMetricNumber(isshowmetricnumber);
		// The report manager is only built when the template has area ranges. Otherwise only the
		// two display flags are set.
		if (this.templateModel.getAreaRanges() != null && this.templateModel.getAreaRanges().size() > 0) {
			setCacheVar(this.templateModel,SpreadTypeEnum.SPREADTYPE_REPORT.getIndex());
			spreadManager.buildReportManager(this.templateModel);
		}
		return spreadManager;
	}
    /**
     * 单位切换重新计算刷新
     *
     * @param key
     *            单位的编码
     */
    public void dataUnitChange(String key) {
        String dataunit = getTemplateModel().getTemplateBaseInfo().getDataunit();
        // An empty template unit counts as exponent "0".
        if (kd.bos.util.StringUtils.isEmpty(dataunit)) {
            dataunit = "0";
        }
        // Only the key's last character is used, so unit codes are single-digit powers of ten. The
        // key must be non-empty, and that character must parse as an integer for the conversion
        // below.
        String changeunit = key.substring(key.length() - 1);
        // Choosing the current unit changes nothing, neither caches nor cells.
        if (dataunit.equals(changeunit)) {
            return;
        }
        // The new unit is cached before cells and formulas are refreshed. The old unit is kept in
        // dataunit and passed explicitly.
        cacheDataUnit(changeunit);
        refreshDataWhenUnitChange(dataunit, changeunit, true);
        TemplateFormulaUtil.getInstance().refreshUnitFormulaCell(getSpreadContainer(),
            getSpreadManager().getFormulaMap(), changeunit);
        setStatusBarContent("", "", "");

        // 调整记录页面已打开时，按新单位重新展示全部调整记录
        if (getPageCache().get("adjPageModel_" + getProcessId()) != null) {
            IFormPlugin parentPlugin = getParentPlugin();
            String json = null;
            AbstractFormPlugin plugin = null;
            if (parentPlugin instanceof BgTaskExecutePlugin) {
                plugin = (BgTaskExecutePlugin)parentPlugin;
                json = plugin.getView().getPageCache().get("basePageJson_" + getProcessId());
            } else if (parentPlugin instanceof ReportPreparationListPlugin) {
                plugin = (ReportPreparationListPlugin)parentPlugin;
                json = plugin.getView().getPageCache().get("basePageJson_" + getProcessId());
            }
            if (plugin != null && json != null) {
                Map<String, String> pageJson = (Map) JSONUtils.parse(json, HashMap.class);
                pageJson.put("unit", changeunit);
                // A failure here is only logged. The unit change already applied to cells and
                // caches stays in place.
                try {
                    AdjustRecordHelper.showAllRecords(plugin,this, pageJson);
                } catch (Exception e) {
                    log.error("error",e);
                }
            }
        }
    }

	/**
	 * The new unit is written both to the separately cached template info and to the template
	 * model. A per-process copy is cached only when a process id exists.
	 */
	void cacheDataUnit(String changeunit) {
		BgTemplate templateBaseInfo = getTemplateBaseInfo();
		if (templateBaseInfo != null) {
			templateBaseInfo.setDataunit(changeunit);
			getPageCache().put("bgtemplate_info", ObjectSerialUtil.toByteSerialized(templateBaseInfo));
		}
		getTemplateModel().getTemplateBaseInfo().setDataunit(changeunit);
		this.cacheTemplateModel();
		if (IDUtils.isNotNull(getProcessId())) {
			getPageCache().put("cacheDataUnit" + getProcessId(), changeunit);
		}
	}

	/* 单位变更时刷新数据
	 * */
	private void refreshDataWhenUnitChange(String oldunit, String newunit, boolean needSendToView) {
		// 换算系数 为新单位除以旧单位 如 A=(10的新次方)/(10的旧次方)=10的（新-旧）次方
		BigDecimal changebigdecimal = BigDecimal.TEN.pow(Integer.parseInt(newunit))
				.divide(BigDecimal.TEN.pow(Integer.parseInt(oldunit)));
		// 查找指定度量及单位 <boolean,BigDecimal>,boolean 为false时不需要换算
		Map<String, Pair<Boolean, BigDecimal>> unitSettings = OlapQuerySync.getUnitSettings(getTemplateModel());
		IEbSpreadManager ebSpreadManager = getSpreadManager();
		if (ebSpreadManager == null) {
			return;
		}
		List<MultiAreaManager> multiAreaManagers = ebSpreadManager.getMultiAreaManager();
		List<Map<String, Object>> parameters = new ArrayList<>(16);
		String metricNumberPageView = getMetricNumberFromPageView();
		String metricNumber = null;
		for (MultiAreaManager multiAreaManager : multiAreaManagers) {
			PageViewDimMember pageViewDimMember = multiAreaManager.getAreaPageViewDims()
					.get(SysDimensionEnum.Metric.getNumber());
			String metricNumberAreaPageView = pageViewDimMember == null ? null : pageViewDimMember.getNumber();
			ISheet sheet = multiAreaManager.getData().getDataSheet();
			MultiAreaManager.ValueArea valueStart = multiAreaManager.getValueAreaStart();
			int valueStartRow = valueStart.getRow_start();
			int valueStartCol = valueStart.getCol_start();
			// Rows run up to and including getRealMaxRows, and columns stop before getRealMaxCols.
			// Cells with no row or column partition dims are skipped.
			for (int row = sheet.getValueAreaRowStart(); row <= sheet.getRealMaxRows(); row++) {
				Map<String, CellDimMember> rowdims = multiAreaManager.getRowpartitionDimMemsByRow(row);
				if (rowdims == null || rowdims.size() == 0) {
					continue;
				}
				for (int col = sheet.getValueAreaColStart(); col < sheet.getRealMaxCols(); col++) {
					// 遍历数据区域 找到指标对应的换算设置
					Map<String, CellDimMember> coldims = multiAreaManager.getColpartitionDimMemsByCol(col);
					if (coldims == null || coldims.size() == 0) {
						continue;
					}
					// 获取指标
					if (metricNumberPageView != null) {
						metricNumber = metricNumberPageView;
					} else if (metricNumberAreaPageView != null) {
						metricNumber = metricNumberAreaPageView;
					} else {
                        CellDimMember cellDimMember = rowdims.get(SysDimensionEnum.Metric.getNumber());
                        if (cellDimMember == null) {
							cellDimMember = coldims.get(SysDimensionEnum.Metric.getNumber());
						}
						if ((Object) cellDimMember instanceof MetricCellDimMember) {
							metricNumber = ((MetricCellDimMember) (Object) cellDimMember).getDimMemberNumber();
						}
					}
					if (metricNumber != null) {
						ECell cell = sheet.getECellNotAdd(row, col);
						Object value = null;
						if (cell!=null) {
							value = cell.getValue();
							// Only Long and BigDecimal values are rescaled, and a Long comes back
							// as BigDecimal. Other values are written back unchanged.
							if (value instanceof Long || value instanceof BigDecimal) {
								Pair<Boolean, BigDecimal> unitSetting = unitSettings.get(metricNumber);
								// Values are converted unless the metric's setting explicitly says
								// false. A missing setting means convert.
								if (unitSetting == null || !Boolean.FALSE.equals(unitSetting.p1)) {
									// 需要换算单位
									if (value instanceof Long) {
										// The factor is 10^(new-old), and a power of ten divides
										// exactly. Example: old 0 and new 4 give 10000, so 25000
										// becomes 2.5. Old 4 and new 0 give 0.0001, so 2.5 becomes
										// 25000.
										value = (BigDecimal.valueOf((Long) value)).divide(changebigdecimal);
									} else if (value instanceof BigDecimal) {
										value = ((BigDecimal) value).divide(changebigdecimal);
									}
								}
							}
                            cell.setValue(value);
							if (needSendToView) {
								Map<String, Object> valMap = new HashMap<>(16);
								// Sheet coordinates are shifted by the value area's start to
								// address the client spread.
								valMap.put(SpreadProperties.UpdataValueMethod.R.k(), valueStartRow + row);
								valMap.put(SpreadProperties.UpdataValueMethod.C.k(), valueStartCol + col);
								valMap.put(SpreadProperties.UpdataValueMethod.V.k(), value);
								parameters.add(valMap);
							}
                        }
					}
				}

			}

		}

		// The batch is pushed and the spread manager re-cached only when the view is updated.
		// Otherwise only the in-memory cells change.
		if (needSendToView) {
			this.getspreadContainer().updateCellValue(parameters);
			cacheSpreadManager();
		}
	}

	protected Object getSpreadDataModelService() {
		return new FixSpreadJsAction(this, getSpreadKey());
	}


	@Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {


	}


	@Override
    public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners(new String[] { "toolbarap" });
	}

	@Override
	public String getSpreadKey() {
		// This key identifies the spread control. The same key is given to FixSpreadJsAction.
		return "report";
	}


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        SpreadSelector selector=getSpreadSelector();
        ebSpreadManager=getSpreadManager();
        // Without a spread manager there is nothing to update, so every action is skipped.
        if (ebSpreadManager==null){
            return;
        }
        switch (key){
            case "cellF7":
                Object returndata = closedCallBackEvent.getReturnData();
                if (returndata==null){
                    return;
                }
                // A selector cached when the F7 was opened replaces the current selection, so the
                // members are written where the F7 was clicked.
                String spreadF7ClickStr = getPageCache().get("spreadF7Click");
                if(StringUtils.isNotEmpty(spreadF7ClickStr)) {
                    selector = (SpreadSelector) ObjectSerialUtil.deSerializedBytes(spreadF7ClickStr);
                }
                AreaInfo areaInfo=ebSpreadManager.getAreaInfoByRowCol(selector.getStartRow(), selector.getStartCol());
                List<Map<String, Object>> updateMembers = new ArrayList<>();
                if (areaInfo != null) {
                    List<Member> insertMembers = getMembersFormReturnData(returndata, areaInfo);
                    LinkedHashMap<Integer, Member> prevFloatMembers = null;
                    if (insertMembers!=null&&insertMembers.size()>1){
                        // The first returned member fills the clicked row, so only size-1 new
                        // float rows are inserted; for example, 4 selected members means 3
                        // inserted rows. The spread manager is not cached here because it is
                        // cached once after the values are written below.
                        insertFloatRows(selector,insertMembers.size()-1,insertMembers.get(0).getDimension().getNumber(), false);

                        prevFloatMembers = getPrevFloatMembers(areaInfo);
                    }
                    AutoFloatHelper autoFloatHelper=new AutoFloatHelper(this.getView(), ebSpreadManager, getspreadContainer(),getTemplateModel());
                    autoFloatHelper.setMemberDisplayType(getMemberDisplayType());
                    autoFloatHelper.setValueIntoSpreadManager(insertMembers, areaInfo.getMultiAreaManager(), selector.getStartRow(), selector.getStartCol(), true, updateMembers);

                    if (prevFloatMembers != null && !prevFloatMembers.isEmpty()){
                        int size = insertMembers.size();
                        for (Map.Entry<Integer, Member> entry : prevFloatMembers.entrySet()) {
                            List<Member> members = Lists.newArrayListWithCapacity(size);
                            for (int i = 0; i < size; i++) {
                                members.add(entry.getValue());
                            }
                            // Each earlier float column's member is repeated once per inserted
                            // member, so every new row carries the same left-hand members as the
                            // clicked row. The key is the distance back from the clicked column:
                            // with relativeCol 3 and a float cell at column 0, the key is 3 and
                            // the value is written at startCol-3.
                            autoFloatHelper.setValueIntoSpreadManager(members, areaInfo.getMultiAreaManager(), selector.getStartRow(), selector.getStartCol() - entry.getKey(), true, updateMembers);
                        }
                    }

                    cacheSpreadManager();
                    // Member changes are stored for adjustment records under
                    // pageId#reportProcessId. The adjustment-record page is told only when its
                    // model is present in the page cache.
                    if (!updateMembers.isEmpty()) {
                        AdjustRecordHelper.saveAdjCellsCache(this.getView().getPageId() + "#" + ebSpreadManager.getReportProcessId(), updateMembers);
                        if (this.getView().getPageCache().get( "adjPageModel_" + getProcessId() )!= null) {
                            CommandParam cmd = new CommandParam("bgm_rptpreparation", "eb_adjustrecord", "changeMember", new Object[]{updateMembers});
                            sendMsg(this.getView(), cmd);
                        }
                    }

                } else {
                    log.error("cellF7 closedCallBack get areInfo is null, selector=" + selector);
                }
                break;
            case "floatpasteupdate":
                returndata = closedCallBackEvent.getReturnData();
                if(returndata == null)
                    return;
                List<FloatPasteInfo> floatPasteInfos= (List<FloatPasteInfo>) ObjectSerialUtil.deSerializedBytes((String) returndata);
                // The member property cache is rebuilt before the relation check so that members
                // created during the paste are visible.
                MemberPropCacheService.rebulid(getModelId());
                Map<String, Set<String>> dimRelationMap = getDimRelationMap();
                for (FloatPasteInfo floatPasteInfo : floatPasteInfos) {
                    // The relation cache is cleared whenever a pasted dimension takes part in a
                    // dimension relation. It may be cleared more than once per paste.
                    if (dimRelationMap.containsKey(floatPasteInfo.getDimNumber())) {
                        removeRelationCache();
                    }
                }
                this.floatPasteUpdate(floatPasteInfos);
                break;
            case "insertFloatRows":
                Integer count=null;
                if(closedCallBackEvent.getReturnData()!=null){
                    try{
                        // The dialog's return value is read as text and parsed as the row count. A
                        // parse failure surfaces as a business exception. A null return leaves
                        // count null, which makes insertFloatRows do nothing.
                        count=Integer.valueOf(closedCallBackEvent.getReturnData()+"");
                    }catch (Exception e){
                        throw new KDBizException(e.getMessage());
                    }
                }
                String dimNumber=getPageCache().get("floatDimNumber");
                insertFloatRows(selector,count,dimNumber,true);
                break;
            case "customSort":
                Object returnData = closedCallBackEvent.getReturnData();
                if (null == returnData) {
                    return;
                }
                Map<String, Object> data = (Map<String, Object>) returnData;

                String sortInfo = getPageCache().get(this.getSortInfoKey());
                // Only a reply with exactly two entries, dimList and areaIndex, is handled;
                // anything else ends the callback.
                if (data != null && data.size() == 2) {
                    List<FixReportSortDiminfoDto> dimList = (List<FixReportSortDiminfoDto>)data.get("dimList");
                    String areaIndex = (String)data.get("areaIndex");
                    if(CollectionUtils.isNotEmpty(dimList) && StringUtils.isNotEmpty(areaIndex)){
                        //更新/插入排序数据
                        if(StringUtils.isNotEmpty(sortInfo)){
                            // Sort settings are kept in the page cache as JSON keyed by area
                            // index. A non-empty list replaces that area's entry, and an empty
                            // list removes it. Both paths re-render the report.
                            Map<String, List<FixReportSortDiminfoDto>> map = (Map<String, List<FixReportSortDiminfoDto>>) SerializationUtils.fromJsonString(sortInfo, Map.class);
                            map.put(areaIndex,dimList);
                            getPageCache().put(this.getSortInfoKey(),SerializationUtils.toJsonString(map));
                        }else{
                            Map<String, List<FixReportSortDiminfoDto>> map = new HashMap<>(16);
                            map.put(areaIndex,dimList);
                            getPageCache().put(this.getSortInfoKey(),SerializationUtils.toJsonString(map));
                        }
                        refreshBySortChange();
                    }else if (CollectionUtils.isEmpty(dimList) && StringUtils.isNotEmpty(areaIndex)) {
                        //清空排序数据
                        if(StringUtils.isNotEmpty(sortInfo)){
                            Map<String, List<FixReportSortDiminfoDto>> map = (Map<String, List<FixReportSortDiminfoDto>>) SerializationUtils.fromJsonString(sortInfo, Map.class);
                            map.remove(areaIndex);
                            getPageCache().put(this.getSortInfoKey(),SerializationUtils.toJsonString(map));
                        }
                        refreshBySortChange();
                    }
                } else {
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Collects the members already chosen in float cells to the left of the area's relative column
     * in the same row. Each is keyed by its distance from that column. Insertion order follows the
     * scan, so the leftmost column comes first. The result is empty when there are no such cells
     * or no area.
     */
    private LinkedHashMap<Integer, Member> getPrevFloatMembers(AreaInfo areaInfo){
        LinkedHashMap<Integer, Member> result = new LinkedHashMap<>(16);
        if (areaInfo != null){
            int relativeRow = areaInfo.getRelativerow();
            int relativeCol = areaInfo.getRelativecol();
            List<IHeaderInfo> rowHeaders = areaInfo.getMultiAreaManager().getRowHeaders();
            if (relativeCol > 0){
                ISheet sheet = areaInfo.getMultiAreaManager().getData().getDataSheet();
                Map<String, Long> dimViews = getTemplateModel().getDimemsionViews();
                for (int i = 0; i < relativeCol; i++) {
                    ECell eCell = sheet.getECellNotAdd(relativeRow, i);
                    if (eCell != null && eCell.isFloatCell()) {
                        String memNumber = (String) eCell.getUserObject("number");
                        if (eCell.getValue() != null && memNumber != null) {
                            IHeaderInfo headerInfo = rowHeaders.get(i);
                            if (headerInfo != null){
                                String dimNumber = headerInfo.getNumber();
                                Member member = getModelCacheHelper().getMember(dimNumber, DimensionViewServiceHelper.getViewId(dimViews,dimNumber, areaInfo.getMultiAreaManager().getAreaIndex()), memNumber);
                                if (member != null){
                                    // With relativeCol 3, i=0 gives key 3 and i=2 gives key 1.
                                    result.put(relativeCol - i, member);
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Inserts count float rows at the selector and then shifts the cached hidden-row indexes so
     * they follow the rows they belonged to. A null selector or count, or an empty dimension
     * number, makes this a no-op.
     */
    private void insertFloatRows(SpreadSelector selector,Integer count,String dimNumber, boolean cacheSpreadManager) {
        if(selector==null ||count ==null || StringUtils.isEmpty(dimNumber)){
            return;
        }
        ebSpreadManager=getSpreadManager();
        logger.info("insertFloatRows count="+count+",selector="+selector+",ebSpreadManager="+ebSpreadManager+",dimNumber="+dimNumber);
        if(selector!=null && ebSpreadManager!=null  && dimNumber!=null && count!=null){
            AreaInfo areaInfo=ebSpreadManager.getAreaInfoByRowCol(selector.getStartRow(), selector.getStartCol());
            IModelCacheHelper modelCacheHelper= getModelCacheHelper(ebSpreadManager.getModelobj().getId());
            Dimension dimension = modelCacheHelper.getDimension(dimNumber);
            logger.info("insertFloatRows areaInfo = "+(areaInfo==null?"null": areaInfo.getMultiAreaManager().getAreaRange()));
            if(areaInfo!=null){
                UserObject cellUserObject=this.getUserObject(areaInfo.getMultiAreaManager(),  areaInfo.getRelativerow(),  areaInfo.getRelativecol());
                List<Member> members= new LinkedList<>();
                for (int i = 0; i < count; i++) {
                    // Only the first member keeps the current cell's number and name, and only
                    // when both are present. Every other row gets a blank member with id 0, so the
                    // inserted rows start empty.
                    if(i==0 && cellUserObject!=null && cellUserObject.getUserObject("number")!=null && cellUserObject.getUserObject("name")!=null){
                        Member member=new Member();
                        member.setNumber((String) cellUserObject.getUserObject("number"));
                        member.setName((String) cellUserObject.getUserObject("name"));
                        member.setDimension(dimension);
                        members.add(member);
                    }else{
                        Member member=new Member();
                        member.setId(0L);
                        member.setNumber("");
                        member.setName("");
                        member.setDimension(dimension);
                        members.add(member);
                    }
                }
                AutoFloatHelper floatHelper = new AutoFloatHelper(this.getView(), this.getSpreadManager(), getspreadContainer(),getTemplateModel());
                floatHelper.setActionType("insertFloatRows");
                floatHelper.setValueIntoSpreadManager(members, areaInfo.getMultiAreaManager(), selector.getStartRow(), selector.getStartCol(),false,false,null);
                Set<Integer> insertedRowCols = floatHelper.getInsertedRowCols();
                if (CollectionUtils.isNotEmpty(insertedRowCols)){
                    Integer min = Collections.min(insertedRowCols);
                    int size = insertedRowCols.size();
                    updateCache(min, size, "totalRowHidden",true);
                    updateCache(min, size, "needHiddenRow",false);
                    String hiddenInfo =  getPageCache().get("hiddenRowAndColInfo");
                    if (StringUtils.isNotEmpty(hiddenInfo)){
                        Map<String, List<Integer>> map =  (Map<String, List<Integer>>) SerializationUtils.fromJsonString(hiddenInfo, Map.class);
                        if (CollectionUtils.isNotEmpty(map.get("row"))){
                            List<Integer> row = map.get("row");
                            // Hidden rows at or after the first inserted row move down by the
                            // insert count. With min 10, size 3 and hidden rows [5,12], the result
                            // is [5,15].
                            Set<Integer> needUpdate = row.stream().filter(x -> x >= min).collect(Collectors.toSet());
                            if (CollectionUtils.isNotEmpty(needUpdate)){
                                List<Integer> temp = new ArrayList<>(needUpdate.size());
                                // The old indexes are shown first and only the shifted indexes are
                                // hidden afterwards, so the old index does not stay hidden over
                                // what is now an inserted row.
                                getspreadContainer().setRowsVisible(new ArrayList<>(needUpdate), true);
                                row.removeAll(needUpdate);
                                for (Integer integer : needUpdate) {
                                    temp.add(integer + size);
                                }
                                row.addAll(temp);
                                getspreadContainer().setRowsVisible(row, false);
                                map.put("row", row);
                                getPageCache().put("hiddenRowAndColInfo", JSONUtils.toString(map));
                            }
                        }
                    }
                    updateCache(min, size, "templateFilter",true);
                    updateCache(min, size, "hiddenByTemplateFilter",false);
                }
                if (cacheSpreadManager){
                    cacheSpreadManager();
                }
            }
        }
    }

    /**
     * Shifts row indexes stored as a JSON set under the given page cache key by size for every
     * index at or after min. When needUpdatUI is false, only the cache changes and row visibility
     * is left alone. Nothing happens if the key is absent or no index reaches min.
     */
    private void updateCache(Integer min, int size, String totalRowHidden2, boolean needUpdatUI){
        String totalRowHidden = getPageCache().get(totalRowHidden2);
        if (StringUtils.isNotEmpty(totalRowHidden)){
            Set<Integer> history = (Set<Integer>) JSONUtils.parse(totalRowHidden, Set.class);
            Set<Integer> needUpdate = history.stream().filter(x -> x >= min).collect(Collectors.toSet());
            if (CollectionUtils.isNotEmpty(needUpdate)){
                if (needUpdatUI){
                    getspreadContainer().setRowsVisible(new ArrayList<>(needUpdate), true);
                }
                List<Integer> temp = new ArrayList<>(needUpdate.size());
                history.removeAll(needUpdate);
                for (Integer integer : needUpdate) {
                    temp.add(integer + size);
                }
                if (needUpdatUI){
                    getspreadContainer().setRowsVisible(temp, false);
                }
                history.addAll(temp);
                getPageCache().put(totalRowHidden2, JSONUtils.toString(history));
            }
        }
    }

    private void removeRelationCache(){
        Long processId =  getProcessId();
        ReportHelper.removeDimMemRelationCache(this.getView().getPageCache(), processId);
    }

    private void floatPasteUpdate(List<FloatPasteInfo> floatPasteInfos){
        // The refreshed cache helper is requested so that members added by the paste can be
        // resolved.
        IModelCacheHelper modelCacheHelperUpdated =  getModelCacheHelper(getModelId(), true);
        for (FloatPasteInfo floatPasteInfo : floatPasteInfos) {
            Member tempm=modelCacheHelperUpdated.getMember(floatPasteInfo.getDimNumber(), floatPasteInfo.getViewId(),floatPasteInfo.getNumber());
            // The point's y is the row and its x is the column, matching getAreaInfoByRowCol(row,
            // col).
            Point point= ExcelUtils.pos2Point(floatPasteInfo.getPosition());
            AreaInfo areaInfo=ebSpreadManager.getAreaInfoByRowCol(point.y,point.x);
            AutoFloatHelper helper2=new AutoFloatHelper(this.getView(),ebSpreadManager,getspreadContainer(),getTemplateModel());

            helper2.setValueIntoSpreadManager(Lists.newArrayList(tempm),areaInfo.getMultiAreaManager(),point.y,point.x,true,null);

        }
        cacheSpreadManager();
    }

    public void setSpreadF7Item(F7ItemFillBackArgs arg) {
        AreaInfo areaInfo = null;
        if (getSpreadManager() == null || (areaInfo = getSpreadManager().getAreaInfoByRowCol(arg.getR(), arg.getC())) == null) {
            return;
        }

        MultiAreaManager multiAreaManager = areaInfo.getMultiAreaManager();
        // A cell at or beyond both data start positions is in the value area. Any other cell is in
        // the float header area.
        if (arg.getR() >= multiAreaManager.getValueAreaStart().getData_row_start() && arg.getC() >= multiAreaManager.getValueAreaStart().getData_col_start()) {  //在取值区域
            Long id = arg.getId();
            QFilter qFilter = new QFilter("entryid", "=",id);
            // Only ids found as entryid in eb_enumvalue are written into the value area; any other
            // id leaves the cell unchanged.
            if (QueryServiceHelper.exists("eb_enumvalue", new QFilter[]{qFilter})) {
                ECell cell =  multiAreaManager.getData().getECell(areaInfo.getRelativerow(), areaInfo.getRelativecol());
                Object oldValue = cell.getValue();
                cell.setValue(arg.getName());
                Long modelId = getSpreadManager().getModelobj().getId();
                // Under approval adjustment, the old and new values are recorded in the adjustment
                // cache keyed by pageId#processId. The open adjustment-record page is also
                // notified. Otherwise the cell is only flagged as changed.
                if (ApproveAdjustUtils.getInstance().approveAdjust(modelId, getSpreadManager().getReportProcessId(), getView(), getApproveBillId())) {
                    Map<String, String> memberMap = this.getMemberMapByCell(cell.getRow() + areaInfo.getRow_start(), cell.getCol() + areaInfo.getCol_start());
                    String jsonKey = JSON.toJSONString(AdjustServiceHelper.removeCustomDimNoneMember(memberMap, getModelCacheHelper()));
                    String posStr = ExcelUtils.xy2Pos(cell.getCol() + areaInfo.getCol_start(), cell.getRow() + areaInfo.getRow_start());
                    String cacheKey = this.getView().getPageId() + "#" + getProcessId();
                    AdjustRecordHelper.saveAdjCellsCache(cacheKey, posStr, jsonKey, oldValue, arg.getName());
                    if (this.getView().getPageCache().get("adjPageModel_" + getProcessId()) != null) {
                        CommandParam cmd = new CommandParam("bgm_rptpreparation", "eb_adjustrecord", "updateValue", new Object[]{posStr, jsonKey, oldValue, arg.getName()});
                        sendMsg(this.getView(), cmd);
                    }
                } else {
                    cell.setChangeVal(true);
                }
                this.cacheSpreadManager();
                ArrayList<ECell> dirtyCells = new ArrayList<>();
                // Only the edited cell is pushed to the spread instead of refreshing the area.
                dirtyCells.add(new ECell(arg.getR(),arg.getC(),arg.getName()));//把修改的枚举行列传入只更新一格
                this.getspreadContainer().updateCellValue2(dirtyCells);
            }
            return;
        } else {//是浮动区域
            Map<String, Integer> rowDimIndex = TemplateHelper.getDimPosMap(multiAreaManager.getRowHeaders());
            Map<String, Integer> colDimIndex = TemplateHelper.getDimPosMap(multiAreaManager.getColHeaders());
            // A FloatonWhere of 0 means the area floats on rows. The dimension is then found from
            // the row headers by column; otherwise it comes from the column headers by row.
            boolean floatonrow = areaInfo.getMultiAreaManager().getFloatonWhere() == 0;

            Map<String, Long> dimensionViews = getSpreadManager().getDimemsionViews();

            String dimnumber;
            if (floatonrow)
                dimnumber = TemplateHelper.getDimNumByPos(rowDimIndex, areaInfo.getRelativecol());
            else
                dimnumber = TemplateHelper.getDimNumByPos(colDimIndex, areaInfo.getRelativerow());

            List<Member> members = new ArrayList<>(8);
            // When both name and number are empty, null is passed as the member list.
            if (StringUtils.isEmpty(arg.getName()) && StringUtils.isEmpty(arg.getNumber()) ) { //若输入空值
                members = null;
            } else {
                Member member = getModelCacheHelper().getMember(dimnumber, DimensionViewServiceHelper.getViewId(dimensionViews, dimnumber, areaInfo.getMultiAreaManager().getAreaIndex()), arg.getNumber());
                // A number with no member in this dimension and view is ignored and leaves the
                // spread unchanged.
                if (member == null) {
                    return;
                }
                members.add(member);
            }
            IEbSpreadManager  spreadManager = this.getSpreadManager();
            List<Map<String, Object>> updateMembers = new ArrayList<>();
            AutoFloatHelper autoFloatHelper = new  AutoFloatHelper(this.getView(), spreadManager, getspreadContainer(),getTemplateModel());
            autoFloatHelper.setMemberDisplayType(getMemberDisplayType());
            autoFloatHelper.setValueIntoSpreadManager(members, areaInfo.getMultiAreaManager(), arg.getR(), arg.getC(), true, updateMembers);

            if (!updateMembers.isEmpty()) {
                AdjustRecordHelper.saveAdjCellsCache(this.getView().getPageId() + "#" + this.ebSpreadManager.getReportProcessId(), updateMembers);
                if (this.getView().getPageCache().get("adjPageModel_" + this.getProcessId()) != null) {
                    CommandParam cmd = new CommandParam("bgm_rptpreparation", "eb_adjustrecord", "changeMember", new Object[]{updateMembers});
                    this.sendMsg(this.getView(), cmd);
                }
            }
            this.cacheSpreadManager();
        }
    }

	@Override
	public ITemplateModel getTemplateModel() {
		// Returns the model already built on this instance, so the steps below run only once per
		// plugin instance; later changes to the page cache or data unit are not picked up until
		// the field is cleared or replaced through setTemplateModel.
		if (templateModel != null) {
			return templateModel;
		}
		String template = getPageCache().get("TemplateModel");
		if (StringUtils.isEmpty(template)) {
			template = (String) this.getView().getFormShowParameter().getCustomParam("TemplateModel");
		}
		if (StringUtils.isEmpty(template)) {
			templateModel = new FixTemplateModel();
		} else {
			templateModel = FixtemplateSerializerUtil.read(template);
			if (StringUtils.isNotBlank(getCurrentEntityViewId())){
				long currentEntityViewId = Long.parseLong(getCurrentEntityViewId());
				Optional<IPageDimensionEntry> optional = templateModel.getPagemembentry().stream().filter(entry -> SysDimensionEnum.Entity.getNumber().equals(entry.getDimension().getNumber())).findFirst();
				// The entity view is applied only when the id is positive and the template has an
				// Entity page dimension.
				if (currentEntityViewId > 0 && optional.isPresent()) {
					templateModel.getDimemsionViews().put(SysDimensionEnum.Entity.getNumber(), currentEntityViewId);
				}
			}


		}
		//更新BizModel属性
		BgTemplate templateBaseInfo = getTemplateBaseInfo();
		if (templateBaseInfo != null) {
			// The business model is filled from the dataset only when it is still missing.
			if (templateBaseInfo.getBizModel() == null && templateBaseInfo.getDatasetID() != null) {
				Long bizModelId = getModelCacheHelper().getBusModelByDataSet(templateBaseInfo.getDatasetID());
				templateBaseInfo.setBizModel(bizModelId);
			}
			templateModel.setTemplateBaseInfo(templateBaseInfo);
		}
		if (IDUtils.isNotNull(getProcessId())) {
			// 读取缓存中已切换的数据单位
			String changedUnit = getPageCache().get("cacheDataUnit" + getProcessId());
			// A data unit switched for this process overrides the unit saved in the template; the
			// cache key is "cacheDataUnit" followed by the process id.
			if (templateModel.getTemplateBaseInfo() != null && StringUtils.isNotEmpty(changedUnit)) {
				templateModel.getTemplateBaseInfo().setDataunit(changedUnit);
			}
		}
		setTemplatePageEntity(templateModel);
		// Every area range gets the user style from the system parameters of the template's model.
		templateModel.getAreaRanges().forEach(multiAreaSetting -> multiAreaSetting.setUserStyle(getUserStyleFromSysParam(templateModel.getModelId())));
		// 如果报表属于中央报表，且模板配置了筛选维度，则只隐藏中央关系对应的筛选维度，展示其他筛选维度
		if (isCentralBill() && CollectionUtils.isNotEmpty(templateModel.getFilterDims())) {
			ApproveBillInfo approveBillInfo = getApproveBillInfo();
			if (approveBillInfo != null) {
				// 中央关系-已配置的维度
				Set<String> centralRelDimInfo = CentralRelationShotService.getInstance().getCentralRelDimInfo(approveBillInfo.getFid());
				log.info("template filterDim:{} ,central dim:{}", templateModel.getFilterDims(), centralRelDimInfo);
				// This removes the dimensions in place from the cached model's filter list, so
				// they stay removed for the life of this instance.
				templateModel.getFilterDims().removeAll(centralRelDimInfo);
				log.info("after hidden filter:{}", templateModel.getFilterDims());
			}
		}

		return templateModel;
	}

	@Override
	public void setTemplateModel(ITemplateModel templateModel) {
		this.templateModel = templateModel;
	}

	private BgTemplate getTemplateBaseInfo() {
		BgTemplate baseInfo = null;
		String templateinfo = this.getPageCache().get("bgtemplate_info");
		if (StringUtils.isEmpty(templateinfo)) {
			templateinfo = (String) this.getView().getFormShowParameter().getCustomParam("bgtemplate_info");
		}
		if (StringUtils.isNotEmpty(templateinfo)) {
			baseInfo = (BgTemplate) ObjectSerialUtil.deSerializedBytes(templateinfo);
		}
		return baseInfo;
	}

	@Override
	public Long getModelId() {
		// Lookup order is page cache, show-parameter custom param, template base info, then
		// template model. The first non-null id found is written back to the page cache, so later
		// calls stop at the first step.
		Long _modelId = IDUtils.toLong(this.getPageCache().get("KEY_MODEL_ID"));
		if (IDUtils.isNull(_modelId)) {
			_modelId = IDUtils.toLong(PluginUtils.getCustomParams(this.getView(), "KEY_MODEL_ID"));
			if (IDUtils.isNotNull(_modelId)) {
				this.getPageCache().put("KEY_MODEL_ID", _modelId.toString());
			}
		}
		if (IDUtils.isNull(_modelId)) {
			// 从模板中取
			BgTemplate bgTemplate = getTemplateBaseInfo();
			if (bgTemplate != null) {
				_modelId = bgTemplate.getModelID();
			} else {
				// This can build and keep the template model as a side effect.
				_modelId = getTemplateModel().getModelId();
			}
			if (IDUtils.isNotNull(_modelId)) {
				this.getPageCache().put("KEY_MODEL_ID", _modelId.toString());
			}
		}
		return _modelId;
	}

	public void cacheTemplateModel() {
		if (templateModel != null) {
			getPageCache().put("TemplateModel", FixtemplateSerializerUtil.toJson(templateModel));
		}
	}

	protected String getDataUnit() {
		// Expects the template base info and its data unit to be set; surrounding spaces are
		// removed.
		return getTemplateModel().getTemplateBaseInfo().getDataunit().trim();
	}

	/**
	 * 从页面缓存反序列化报表的spread管理器，已加载时直接返回
	 */
	@Override
	public IEbSpreadManager getSpreadManager() {
		if (ebSpreadManager != null)
			return ebSpreadManager;
		String serial = this.getPageCache().getBigObject("spread_mananger_cache_key");
		// 仅接受包含areaManager的序列化内容
		if (StringUtils.isNotEmpty(serial) && serial.contains("areaManager")) {
			ebSpreadManager = FixSpreadManagerSerializerUtil.read(serial);
		}
		return ebSpreadManager;

	}

	@Override
	public void cacheSpreadManager() {
		cacheSpreadManager(false);
	}

	/**
	 * 缓存spread管理器到页面缓存；isDefer为true时只做标记，在destory时统一写入
	 */
	public void cacheSpreadManager(boolean isDefer) {
		// With isDefer set, nothing is written now; destory writes the manager once, so repeated
		// calls during one request serialize it only once.
		if (isDefer) {
			isCacheSpreadManager = true;
		} else {
			// A null manager writes null to the cache.
			this.getPageCache().putBigObject("spread_mananger_cache_key",
					ebSpreadManager == null ? null : FixSpreadManagerSerializerUtil.toJson(ebSpreadManager));
		}
	}

	/**
	 * 销毁时回写延迟缓存的数据
	 */
	@Override
	public void destory() {
		// The deferred write runs after super.destory, and the flag is reset either way so the
		// next request starts clean.
		super.destory();
		if (isCacheSpreadManager) {
			this.getPageCache().putBigObject("spread_mananger_cache_key",
					ebSpreadManager == null ? null : FixSpreadManagerSerializerUtil.toJson(ebSpreadManager));
		}
		isCacheSpreadManager = false;
	}

	/**
	 * Prefers the live manager over the cached text, so changes not yet cached are included.
	 */
	public String getSpreadManagerSerial() {
		if (ebSpreadManager == null) {
			return (String) this.getPageCache().getBigObject("spread_mananger_cache_key");
		} else {
			return FixSpreadManagerSerializerUtil.toJson(ebSpreadManager);
		}
	}

	@Override
	public Map<String, Long> getDefaultDimMember() {
		return defaultDimMember;
	}

	@Override
	public void setDefaultDimMember(Map<String, Long> defaultDimMember) {
		this.defaultDimMember = defaultDimMember;
		// 将默认组织缓存到pageCache
		if (this.defaultDimMember != null) {
			Long defaultOrgId = this.defaultDimMember.get(SysDimensionEnum.Entity.getNumber());
			if (Objects.nonNull(defaultOrgId)) {
				this.getPageCache().put("defaultEntityId", String.valueOf(defaultOrgId));
			}
		}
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
	public Map<String, QFilter> getExtraQfilter() {
		return extraQfilter;
	}

	@Override
	public void setExtraQfilter(Map<String, QFilter> extraQfilter) {
		this.extraQfilter = extraQfilter;
	}

	public String getDrillthrough_key() {
		return this.drillthrough_key;
	}

	public void setDrillthrough_key(String drillthrough_key) {
		this.drillthrough_key = drillthrough_key;
	}

	protected List<ContextMenuItemsEnum> getHideContextMenuItems() {

		return Lists.newArrayList(ContextMenuItemsEnum.CLEARCONTENTS,
				ContextMenuItemsEnum.INSERTROWS, ContextMenuItemsEnum.INSERTCOLUMNS, ContextMenuItemsEnum.INSERTROWMANY,
				ContextMenuItemsEnum.INSERTCOLUMNMANY, ContextMenuItemsEnum.DELETEROWS, ContextMenuItemsEnum.DELETECOLUMNS,
				ContextMenuItemsEnum.INSERTSHEET, ContextMenuItemsEnum.DELETESHEET, ContextMenuItemsEnum.SORT, ContextMenuItemsEnum.SLICERSORTASCEND,
				ContextMenuItemsEnum.SLICERSORTDESCEND, ContextMenuItemsEnum.INSERTCOMMENT, ContextMenuItemsEnum.RICHTEXT, ContextMenuItemsEnum.EDITCOMMENT,
				ContextMenuItemsEnum.DELETECOMMENT, ContextMenuItemsEnum.TOGGLECOMMENT, ContextMenuItemsEnum.HIDEROWS, ContextMenuItemsEnum.UNHIDEROWS,
				ContextMenuItemsEnum.HIDECOLUMNS, ContextMenuItemsEnum.UNHIDECOLUMNS, ContextMenuItemsEnum.HIDESHEET, ContextMenuItemsEnum.UNHIDESHEET,
				ContextMenuItemsEnum.REMOVESLICER,ContextMenuItemsEnum.DELETEROWORCOLUMNS,ContextMenuItemsEnum.INSERTROWORCOLUMNS
		);
	}

	protected List<ToolBarItemsEnum> getHideToolBarItems() {
		return Lists.newArrayList(ToolBarItemsEnum.FONTSTYLE, ToolBarItemsEnum.FONTDECORATION, ToolBarItemsEnum.FOREANDBACKCOLOR,
				ToolBarItemsEnum.CELLSBORDER, ToolBarItemsEnum.CLEARCELLS, ToolBarItemsEnum.CELLSFORMAT, ToolBarItemsEnum.TEXTALIGN, ToolBarItemsEnum.TEXTINDENT,
				ToolBarItemsEnum.LOCKCELLS, ToolBarItemsEnum.MERGECELLS, ToolBarItemsEnum.DATAVALIDATION, ToolBarItemsEnum.INSERTROWANDCOL, ToolBarItemsEnum.FROZENSHEETS,
				ToolBarItemsEnum.SWITCHVIEW, ToolBarItemsEnum.UPLOADFILE, ToolBarItemsEnum.VERTICALALIGN);
	}

	protected List<Integer> getHideMetricColIndex() {
		return null;
	}

	protected List<Integer> getHideMetricRowIndex() {
		return null;
	}

	protected String getSpreadSerialFromDb() {
		QFilter qFilter = new QFilter("id", "=", getTemplateModel().getTemplateBaseInfo().getId());
		try (
				DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "eb_templateentity", "spreadserial", new QFilter[]{qFilter}, null);
		) {
			// Returns null when no template row matches the id.
			if (!dataSet.hasNext()) {
				return null;
			}
			return dataSet.next().getString("spreadserial");
		}
	}

	protected SpreadLockContext getSpreadContext() {
		return null;
	}

	protected FixSpreadLockContext getFixSpreadContext() {
		// A new context is built on every call from the current spread manager and template model.
		return new FixSpreadLockContext(getSpreadManager(), getTemplateModel());
	}

	@Override
	protected SpreadStyleControlContext getSpreadStyleControlContext() {
		return null;
	}

	protected FixSpreadStyleControlContext getFixSpreadStyleControlContext() {
		FixSpreadStyleControlContext spreadStyleControlContext = new FixSpreadStyleControlContext(getSpreadManager(), getTemplateModel());
		return spreadStyleControlContext;
	}

	/**
	 * Built-in lock controllers are added first, in this fixed order, and custom ones from the
	 * bgm_report_lock_fix form config are appended after them. The approve bill is queried once
	 * and shared by the approve-lock and adjust-decompose controllers.
	 */
	protected void resolveSpreadLockController(List<ISpreadLockControl> spreadLockControls) {
		spreadLockControls.add(new FixPageViewDimNoLeafController(getView()));
		ApproveBillInfo approveBillInfo=ApproveBillHelper.queryBill(getApproveBillId());
		spreadLockControls.add(new FixTaskFlowLockCellController(getView()));
		spreadLockControls.add(new FixApproveNeedLockCellController(getReportProcessId4ApproveLock(),getView(),approveBillInfo));
		spreadLockControls.add(new FixNoLeafCellLockController());
		spreadLockControls.add(new RealFixNoLeafCellLockController());
		spreadLockControls.add(new DimRelationLockController(getView()));
		spreadLockControls.add(new FixRollCellLockController());
		spreadLockControls.add(new FixDataLockCellLockController());
		spreadLockControls.add(new AdjustDecomposeCellLockController(getView(),approveBillInfo));
		spreadLockControls.add(new FixActualChangesLeafCellLockController());
		spreadLockControls.add(new FixMetricCellLockController());
		FormConfig bgm_report_control_fix = FormMetadataCache.getFormConfig("bgm_report_lock_fix");

		bgm_report_control_fix.getPlugins().forEach(p -> {
			try {
				if (p.isEnabled()) {
					// Only enabled plugins whose class directly declares ISpreadLockControl are
					// used; an interface inherited from a superclass or through a sub-interface is
					// not matched. The class needs an accessible no-arg constructor, and a class
					// that fails to load or instantiate is logged and skipped.
					Class<?> aClass = Class.forName(p.getClassName());
					Class<?> iSpreadLockControlClass = ISpreadLockControl.class;
					Class<?>[] interfaces = aClass.getInterfaces();
					for (Class<?> anInterface : interfaces) {
						if (anInterface.equals(iSpreadLockControlClass)) {
							ISpreadLockControl customControl = (ISpreadLockControl) aClass.newInstance();
							spreadLockControls.add(customControl);
						}
					}
				}
			} catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
				logger.error("获取自定义样式控制器失败", e);
			}
		});

	}

	protected void resolveSpreadStyleController(List<ISpreadStyleControl> spreadStyleControls) {
		spreadStyleControls.add(new FixSheetMetricDimStyleController());
		spreadStyleControls.add(new FixEnumMetricCellController());
		FormConfig bgm_report_style_fix = FormMetadataCache.getFormConfig("bgm_report_style_fix");

		bgm_report_style_fix.getPlugins().forEach(p -> {
			try {
				if (p.isEnabled()) {
					// Same rule as for lock controllers: only enabled plugins whose class directly
					// declares ISpreadStyleControl and has an accessible no-arg constructor are
					// added, after the built-in style controllers.
					Class<?> aClass = Class.forName(p.getClassName());
					Class<?> iSpreadLockControlClass = ISpreadStyleControl.class;
					Class<?>[] interfaces = aClass.getInterfaces();
					for (Class<?> anInterface : interfaces) {
						if (anInterface.equals(iSpreadLockControlClass)) {
							ISpreadStyleControl customControl = (ISpreadStyleControl) aClass.newInstance();
							spreadStyleControls.add(customControl);
						}
					}
				}
			} catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
				logger.error("获取自定义样式控制器失败", e);
			}
		});

	}

	@Override
	public void onGetControl(OnGetControlArgs e) {
		// Only the "cellf7" control is replaced, so its close callback reaches this plugin.
		if ("cellf7".equals(e.getKey())) {
			e.setControl(new CellF7Control(this));
		}
	}

	//for control can closedCallBack
	private static class CellF7Control extends Control implements ICloseCallBack {

		private IFormPlugin formPlugin;

		public CellF7Control(IFormPlugin formPlugin) {
			this.formPlugin = formPlugin;
		}

		@Override
		public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
			formPlugin.closedCallBack(closedCallBackEvent);
		}

	}


	@Override
	public Map<String, String> getDimMapping() {
		String f7serial = this.getPageCache().get("f7_mapping_cache");
		// Falls back only when the cached value is null. The cache key is f7_mapping_cache, while
		// the show-parameter key is f7_mapping_key.
		if (f7serial == null) {
			f7serial = (String) this.getView().getFormShowParameter().getCustomParam("f7_mapping_key");
		}
		// When neither source has a value, a new empty map is returned.
		Map<String, String> dim_f7Key = new HashMap<>(16);
		if (kd.bos.util.StringUtils.isNotEmpty(f7serial)) {
			dim_f7Key = (Map) ObjectSerialUtil.deSerializedBytes(f7serial);
		}
		return dim_f7Key;
	}

	/**
	 * Returns true when saved or when there is nothing to save, and false for the handled error
	 * codes; other failures throw KDBizException.
	 */
	@Override
	public boolean beginSaveReportData(){
		// 没有可保存的区域时，直接提示保存成功
		if(getSpreadManager()==null 
				|| getTemplateModel()==null
				|| getTemplateModel().getAreaRanges()==null
				|| getTemplateModel().getAreaRanges().isEmpty() ){
			this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "FixReportProcess_0", "epm-eb-formplugin", new Object[0]));
			return true;
		}
		java.math.BigDecimal unit = null;
		String dataunit = this.getTemplateModel().getTemplateBaseInfo().getDataunit();
		if(kd.bos.util.StringUtils.isNotEmpty(dataunit) && !"0".equals(dataunit)){
			unit = BigDecimal.TEN.pow(Integer.parseInt(dataunit));
		}
		
		try {
			// The modified flag is cleared before saving, so it stays cleared even when the save
			// then fails.
			setModified(false);
			resolveSpreadLock(false);
			
			// A fully locked page writes nothing, yet still falls through to the success
			// notification below.
			if(wholePageIsLocked()){
				logger.info("wholePageIsLocked "+this.getProcessId());
			}else{
				IEbSpreadManager ebSpreadManager = getSpreadManager();
				// Maps each page-view dimension key to the number of its selected member.
				Map<String, String> pageViewMemberMap = new HashMap<>(16);
				for(Map.Entry<String, PageViewDimMember> pageviewdim : ebSpreadManager.getPageViewDims().entrySet()){
					pageViewMemberMap.put(pageviewdim.getKey(), pageviewdim.getValue().getNumber());
				}
				// A false result is returned without any notification.
				boolean b = doSaveReportData(pageViewMemberMap);
				if(!b) {
					return b;
				}
			}
			this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "FixReportProcess_0", "epm-eb-formplugin", new Object[0]));
		} catch (KDBizException ex) {
			logger.error(ex);
			// These two codes are reported to the user and return false instead of being rethrown.
			if(ex.getErrorCode().getCode().equals("EB030001")) {
				getView().showTipNotification(ResManager.loadResFormat("请检查维度成员数据，维度成员为空，%1", "FixReportProcess_6", "epm-eb-formplugin", new Object[] { ThrowableHelper.getMessage(ex) }), Integer.valueOf(10000));
				return false;
			}
			if(ex.getErrorCode().getCode().equals("EB070001")) {
				getView().showTipNotification(ex.getMessage());
				return false;
			}
			// Any other business error is logged as a failed save and rethrown, wrapped with its
			// message.
			MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("报表保存", "FixReportProcess_4", "epm-eb-formplugin");
			MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("OLAP保存失败。", "FixReportProcess_7", "epm-eb-formplugin");
			writeLog(null, "save", opNameBridge, opDescBridge, null);
			throw new KDBizException(ResManager.loadResFormat("olap保存失败，%1", "FixReportProcess_8", "epm-eb-formplugin", new Object[] { ThrowableHelper.getMessage(ex) }));
		} catch (Exception e){
			logger.error(e);
			MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("报表保存", "FixReportProcess_4", "epm-eb-formplugin");
			MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("OLAP保存失败。", "FixReportProcess_7", "epm-eb-formplugin");
			writeLog(null, "save", opNameBridge, opDescBridge, null);
			throw new KDBizException(ResManager.loadResFormat("olap保存失败，%1", "FixReportProcess_8", "epm-eb-formplugin", new Object[] { ThrowableHelper.getMessage(e) }));
		}
		return true;
	}

    private String repeatConfirmAction = "";
    private boolean needCheckRepeatAndComplete = false;

    /**
     * Returns false when duplicate rows were found and not confirmed, and true after saving.
     * Throws KDBizException for enum values outside a metric's range.
     */
    public boolean doSaveReportData(Map<String, String> pageViewMemberMap) {
        BigDecimal unit = null;
        BigDecimal templateUnit = OlapQuerySync.getDataUnit(getTemplateModel().getTemplateBaseInfo().getDataunit());
        Map<String, Pair<Boolean,BigDecimal>> unitSettings = OlapQuerySync.getUnitSettings(getTemplateModel());

        IEbSpreadManager ebSpreadManager = getSpreadManager();

        Long datasetId = getTemplateModel().getTemplateBaseInfo().getDatasetID();
        List<Dimension> dimensions = getModelCacheHelper().getDimensionList(datasetId);
        List<String> dimNumbers = dimensions.stream().map(BaseCache::getNumber).collect(Collectors.toList());
        // 无效的枚举值
        Map<String, Set<Object>> invalidEnumValues = new HashMap<>(16);
        //过账浮动行
        List<FloatRows> floatRowsList = new ArrayList<>(16);
        //隐藏的行列号
        List<Integer> hiddenRow = new ArrayList<>(16);
        List<Integer> hiddenCol = new ArrayList<>(16);
        String hiddenInfo = this.getPageCache().get("hiddenRowAndColInfo");
        if (StringUtils.isNotEmpty(hiddenInfo)) {
            // Expected shape: "row" and "col" lists. A missing or empty list leaves nothing hidden
            // in that direction.
            Map<String, List<Integer>> map = (Map<String, List<Integer>>)SerializationUtils.fromJsonString(hiddenInfo, Map.class);
            if (CollectionUtils.isNotEmpty(map.get("row"))) {
                hiddenRow = map.get("row");
            }
            if (CollectionUtils.isNotEmpty(map.get("col"))) {
                hiddenCol = map.get("col");
            }
        }

        //按区域汇总单元格
        Map<String, List<BGCell>> partitionDatas = new LinkedHashMap<>(10);
        //按区域汇总需要重置的重复单元格
        Map<String, List<BGCell>> partitionResetDatas = new LinkedHashMap<>(10);
        //汇总所有单元格
        Map<String, BGCell> cellMap = new HashMap<>(128);
        FixReportProcessValidate.Builder processValidate = new FixReportProcessValidate.Builder(this.getView(), partitionDatas);
        List<MultiAreaManager> multiAreaManager1 = this.getSpreadManager().getMultiAreaManager();
        Map<MembersKey, Long> cellTagKeys = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(multiAreaManager1)){
            // Attachment keys are loaded only when every area has floatOnWhere 0. Otherwise
            // cellTagKeys stays empty and all attachment steps are skipped.
            boolean allFloatOnWhereZero = multiAreaManager1.stream().allMatch(area -> area.getFloatonWhere() == 0);
            if (allFloatOnWhereZero){
                cellTagKeys = AttachmentHelper.getCellTagKeys(this.getModelId(), this.getSpreadManager());
            }
        }
        List<String> dimensionNums = new ArrayList<>(16);
        //需要修改的批注id
        Map<MembersKey, Long> needUpdateCellTag = new HashMap<>(16);
        Map<String, String> tempMemberKeyMap = new HashMap<>(16);

        if (!cellTagKeys.isEmpty()){
            Map<String, Integer> dimIndex = AttachmentHelper.getDimIndex(this.getSpreadManager().getAlldimensionWithMembers());
            Map<String, Integer> stringIntegerMap = AttachmentHelper.sortDimNumByPos(dimIndex);
            dimensionNums = stringIntegerMap.entrySet().stream().map(entry -> entry.getKey())
                    .collect(Collectors.toList());
        }

        for (MultiAreaManager multiAreaManager : getSpreadManager().getMultiAreaManager()) {
            MultiAreaManager.ValueArea valueAreaStart = multiAreaManager.getValueAreaStart();
            int rowStart = valueAreaStart.getRow_start();
            int colStart = valueAreaStart.getCol_start();

            String areaIndex = multiAreaManager.getAreaIndex();
            ISheet sheet = multiAreaManager.getData().getDataSheet();
            int floatOnWhere = multiAreaManager.getFloatonWhere();
            Set<String> toDeleteRowCols = multiAreaManager.getToDeleteData();
            Set<String> updatedData = multiAreaManager.getUpdatedData();
            int realMaxRows = sheet.getRealMaxRows();
            int realMaxCols = sheet.getRealMaxCols();
            //待删除单元格的行列号也计入最大行列
            if (toDeleteRowCols != null) {
                // Keys have the form "row&col". A deleted cell may lie beyond the sheet's real
                // extent, and the loops below must still reach it so its deletion is written.
                for (String rcs : toDeleteRowCols) {
                    String[] rc = rcs.split("&");
                    int dRow = Integer.parseInt(rc[0]);
                    int dCol = Integer.parseInt(rc[1]);
                    if (dRow > realMaxRows) {
                        realMaxRows = dRow;
                    }
                    if (dCol > realMaxCols) {
                        realMaxCols = dCol;
                    }
                }
            }
            Integer floatIndex = null;
            for (int row = sheet.getValueAreaRowStart(); row <= realMaxRows; row++) {
                Map<String, CellDimMember> rowdims = multiAreaManager.getRowpartitionDimMemsByRow(row);
                List<ECell> rowCells = multiAreaManager.getData().getDataSheet().getRow(row);
                //过账搜集浮动行信息
                if (CollectionUtils.isNotEmpty(rowCells)) {
                    Optional<ECell> scope = rowCells.stream().filter(cell -> cell.getUserObject("scope") != null).findFirst();
                    if (scope.isPresent()) {
                        if (floatIndex == null) {
                            floatIndex = 0;
                        } else {
                            floatIndex++;
                        }
                    }
                }
                if(rowdims == null || rowdims.size() == 0) {
                    continue;
                }
                // Hidden rows and columns, like lockedCells, use sheet coordinates, while row and
                // col are relative to the area, hence the added start offsets.
                if(hiddenRow.contains(row + rowStart)) {
                    continue;
                }
                //过账收集浮动行需要的数据
                Map<String,String> updatedDimMembers = new HashMap<>(16);
                Map<String, String> loadedDimMembers = new LinkedHashMap<>(16);
                String dimNumber = null;
                //行上所有点开的维度成员
                List<String> tempMember = new ArrayList<>(16);
                boolean isFloatRow = false;
                //行上所有点开的维度编码
                List<String> tempDim = new ArrayList<>(16);
                if (floatOnWhere == 0) {
                    for (ECell rowCell : rowCells) {
                        if (rowCell.isFloatCell()) {
                            //过账浮动行处理
                            isFloatRow = true;
                            Object numberLoaded;
                            if (null != (numberLoaded = rowCell.getUserObject("numberLoaded"))
                                    && null != (dimNumber = (String) rowCell.getUserObject("dimNumber"))) {
                                loadedDimMembers.put(dimNumber, (String) numberLoaded);
                                if (updatedData.contains(String.valueOf(row)) && !numberLoaded.equals(rowCell.getUserObject("number"))) {
                                    updatedDimMembers.put(dimNumber, (String) numberLoaded);
                                }
                            }
                            if (rowCell.getUserObject("number") != null) {
                                //点开的浮动行上维度的成员number
                                tempMember.add((String) rowCell.getUserObject("number"));
                                //点开的浮动行上维度编码
                                if (StringUtils.isNotEmpty(dimNumber)) {
                                    tempDim.add(dimNumber);
                                }
                            }
                        }
                    }
                }
                boolean isEmptyRow = true;
                for (int col = sheet.getValueAreaColStart(); col <= realMaxCols; col++) {
                    Map<String, CellDimMember> coldims = multiAreaManager.getColpartitionDimMemsByCol(col);
                    if(coldims == null || coldims.size() == 0) {
                        continue;
                    }
                    if(hiddenCol.contains(col + colStart)) {
                        continue;
                    }
                    ECell cell = sheet.getECellNotAdd(row, col);
                    boolean isdelete = multiAreaManager.getToDeleteData().contains(row + ebSpreadManager.getDeleteSepar() + col);

                    // Cells flagged "l" and cells in lockedCells are never saved.
                    if ((isdelete || cell != null && cell.getValue() != null)//有无数据
                            && !TemplateHelper.checkPropertyCell(cell)//属性
                            && !Boolean.TRUE.equals(cell.getUserObject("l"))
                            && !lockedCells.contains(rowStart + row + "&" + (colStart + col))
                            ) {
                        // Members are layered in this order: the page view map given, page view
                        // dimensions, area page view dimensions, then row and column members. A
                        // later entry for the same dimension overwrites an earlier one, and
                        // metricNumber comes from the last source that names a metric.
                        BGCell data = new BGCell(new HashMap<>(pageViewMemberMap));
                        //先把存在数据的单元格找出来
                        String metricNumber = null;
                        MetricDataTypeEnum metricDataTypeEnum = MetricDataTypeEnum.CURRENCY;
                        //其它维度成员
                        for (Map.Entry<String, PageViewDimMember> pageviewdim : ebSpreadManager.getPageViewDims().entrySet()) {
                            if ("Metric".equals(pageviewdim.getKey())) {
                                metricNumber = pageviewdim.getValue().getNumber();
                            }
                            data.getMemberMap().put(pageviewdim.getKey(), pageviewdim.getValue().getNumber());
                        }
                        //添加分区维度
                        for (Map.Entry<String, PageViewDimMember> areapageviewdim : multiAreaManager.getAreaPageViewDims().entrySet()) {
                            if ("Metric".equals(areapageviewdim.getKey())) {
                                metricNumber = areapageviewdim.getValue().getNumber();
                            }
                            data.getMemberMap().put(areapageviewdim.getKey(), areapageviewdim.getValue().getNumber());
                        }

                        //行维新
                        boolean needContinue = false;
                        for (Map.Entry<String, CellDimMember> stringCellDimMemberEntry : rowdims.entrySet()) {
                            CellDimMember cellDimMember = stringCellDimMemberEntry.getValue();
                            String memNumber;
                            // A deleted cell may have lost its row member. It falls back to the
                            // member loaded for that dimension and is skipped if there is none. A
                            // null column member always skips the cell.
                            if (cellDimMember == null || StringUtils.isEmpty(cellDimMember.getDimMemberNumber())) {
                                //删除的单元格取之前加载的成员，没有则跳过
                                if (isdelete && (memNumber = loadedDimMembers.get(stringCellDimMemberEntry.getKey())) != null) {
                                } else {
                                    needContinue = true;
                                    break;
                                }
                            }else {
                                memNumber = cellDimMember.getDimMemberNumber();
                            }
                            if (cellDimMember instanceof MetricCellDimMember) {
                                metricNumber = cellDimMember.getDimMemberNumber();
                                metricDataTypeEnum = MetricDataTypeEnum.getByIndex(((MetricCellDimMember) cellDimMember).getDatatype() + "");
                            }
                            data.getMemberMap().put(stringCellDimMemberEntry.getKey(), memNumber);
                        }
                        if (needContinue) {
                            continue;
                        }
                        //列维新
                        for (Map.Entry<String, CellDimMember> stringCellDimMemberEntry : coldims.entrySet()) {
                            CellDimMember cellDimMember = stringCellDimMemberEntry.getValue();
                            if (cellDimMember == null) {
                                needContinue = true;
                                break;
                            }
                            if (cellDimMember instanceof MetricCellDimMember) {
                                metricNumber = cellDimMember.getDimMemberNumber();
                                metricDataTypeEnum = MetricDataTypeEnum.getByIndex(((MetricCellDimMember) cellDimMember).getDatatype() + "");
                            }
                            data.getMemberMap().put(stringCellDimMemberEntry.getKey(), cellDimMember.getDimMemberNumber());
                        }
                        if (needContinue) {
                            continue;
                        }

                        // The cell is listed before its value is set. The list holds the same
                        // object, so the later setValue calls still reach the save.
                        List<BGCell> datas = partitionDatas.computeIfAbsent(areaIndex, key -> new ArrayList<>(16));
                        datas.add(data);

                        Object value = cell.getValue();
                        // Only BigDecimal values are scaled. The template unit applies unless the
                        // metric's setting has p1 FALSE and a non-null p2, in which case p2 is
                        // used. For example, 2.5 entered with unit 1000 is stored as 2500.
                        if (value instanceof BigDecimal) {
                            //单位转换
                            unit = templateUnit;
                            Pair<Boolean, BigDecimal> unitSetting = unitSettings.get(metricNumber);
                            if (unitSetting != null && Boolean.FALSE.equals(unitSetting.p1) && unitSetting.p2 != null) {
                                unit = unitSetting.p2;
                            }
                            if (unit != null) {
                                value = ((BigDecimal) value).multiply(unit);
                            }
                        }
                        // Invalid enum values are gathered per metric across all areas and
                        // reported together at line 399, before anything is saved.
                        if (metricDataTypeEnum == MetricDataTypeEnum.ENUM && value != null && !checkEnumValueIsValid(metricNumber, value)) {
                            //枚举值性质，校验是否合法
                            Set<Object> invalids = invalidEnumValues.computeIfAbsent(metricNumber, key -> new HashSet<>(16));
                            invalids.add(value);
                        }
                        if (metricDataTypeEnum == MetricDataTypeEnum.DATE && value != null) {// 校验数据是否为日期格式
                            checkDataIsDate(value);
                        }
                        // Only a collected cell with a non-null value marks the row as non-empty.
                        // A deleted cell with a null value does not.
                        if(isEmptyRow && value != null) {
                            isEmptyRow = false;
                        }
                        data.setValue(value);
                        data.setUpdateTime(IDUtils.toLong(cell.getUserObject("ut")));
                        String cellKey = data.getKey2(dimensions);
                        // A cell key can occur in more than one area, so cellMap keeps the copy
                        // with the latest "ut" update time. If another copy is newer, this cell
                        // takes over its value and time. If this one is newer, it replaces the map
                        // entry. Equal times change nothing. Only the current cell is modified: a
                        // copy already added to partitionDatas keeps the value it had.
                        BGCell otherCell = cellMap.computeIfAbsent(cellKey, key -> data);
                        if (otherCell.getUpdateTime() > data.getUpdateTime()) {//其它更新
                            data.setValue(otherCell.getValue());
                            data.setUpdateTime(otherCell.getUpdateTime());
                        } else if (otherCell.getUpdateTime() < data.getUpdateTime()){//自己更新
                            cellMap.put(cellKey, data);
                        }
                        // A float row whose opened member changed since loading also yields a
                        // reset cell. It copies this cell's members, swaps in the loaded members,
                        // and gets no value here, so the old member combination is written as
                        // well.
                        if(updatedDimMembers.size() > 0) {//只有数据变化了并且行上有维度成员，收集一下点开的出现数据的行
                            BGCell toResetData = new BGCell(new HashMap(data.getMemberMap()));
                            updatedDimMembers.forEach((key, value2) -> {
                                String s = toResetData.getMemberMap().put(key, value2);
                            });
                            // Looks up an attachment stored under the old member combination,
                            // ordered by dimensionNums. If one exists, it records the key of the
                            // new combination so the attachment can be moved to it. Slot 0 of the
                            // key array is never written here, and line 444 reads from slot 1 on
                            // to match.
                            if (!cellTagKeys.isEmpty() && CollectionUtils.isNotEmpty(dimensionNums)){
                                Map<String, String> memberMap = data.getMemberMap();
                                Object[] values = new Object[dimensionNums.size()+1];
                                tempMemberKeyMap.clear();
                                for (Map.Entry<String, String> entry : data.getMemberMap().entrySet()) {
                                    if (updatedDimMembers.containsKey(entry.getKey())) {
                                        tempMemberKeyMap.put(entry.getKey(), updatedDimMembers.get(entry.getKey()));
                                    } else {
                                        tempMemberKeyMap.put(entry.getKey(), entry.getValue());
                                    }
                                }

                                for (int i = 0; i < dimensionNums.size(); i++) {
                                    String member = tempMemberKeyMap.get(dimensionNums.get(i));
                                    values[i+1] = member;
                                }
                                MembersKey membersKey = new MembersKey(values);
                                Long cellTagId = cellTagKeys.get(membersKey);
                                if (IDUtils.isNotNull(cellTagId)) {
                                    //需要修改批注
                                    for (int i = 0; i < dimensionNums.size(); i++) {
                                        String member = memberMap.get(dimensionNums.get(i));
                                        values[i+1] = member;
                                    }
                                    membersKey = new MembersKey(values);
                                    needUpdateCellTag.put(membersKey, cellTagId);
                                }
                            }

                            List<BGCell> resetDatas = partitionResetDatas.computeIfAbsent(areaIndex, key -> new ArrayList<>(16));
                            resetDatas.add(toResetData);
                        }
                    }
                }
                // Only non-empty rows in float areas with opened members are recorded. Rows with
                // the same area and floatIndex are grouped under one FloatRows entry, whose
                // dimension list comes from the first such row.
                if (floatOnWhere == 0 && !isEmptyRow && tempMember.size() > 0 && isFloatRow) {
                    //过账行有可能是空行 & 判断点开的行是否跟之前点开的行有重复维度
                    boolean isinclude = false;
                    for (FloatRows floatRows : floatRowsList) {
                        if (floatRows.getSeq() != floatIndex || !floatRows.getNumber().equals(areaIndex)) {
                            continue;
                        }
                        FloatRows.FloatRow floatRow = new FloatRows.FloatRow();
                        floatRow.setColItems(tempMember);
                        floatRows.getFloatRows().add(floatRow);
                        isinclude = true;
                        break;
                    }
                    if (!isinclude && floatIndex != null) {
                        FloatRows floatRows = new FloatRows(areaIndex, floatIndex, tempDim);
                        FloatRows.FloatRow floatRow = new FloatRows.FloatRow();
                        floatRow.setColItems(tempMember);
                        List<FloatRows.FloatRow> floatRows1 = floatRows.getFloatRows();
                        if (floatRows1 == null) {
                            floatRows1 = new ArrayList<>(16);
                            floatRows1.add(floatRow);
                            floatRows.setFloatRows(floatRows1);
                        } else {
                            floatRows.getFloatRows().add(floatRow);
                        }
                        floatRowsList.add(floatRows);
                    }
                }
                if (loadedDimMembers.size() > 0) {
                    Collection<String> values = loadedDimMembers.values();
                    StringJoiner joiner = new StringJoiner("#");
                    values.forEach(joiner::add);
                }
            }
            // Duplicate checking runs only for float-on-zero areas, and only when the save came
            // from the toolbar click or needCheckRepeatAndComplete is set. The builder is shared,
            // and each call replaces its area.
            if (0 == floatOnWhere && ("true".equals(this.getView().getPageCache().get("isFromItemClickSave"))
                    || needCheckRepeatAndComplete)) {
                processValidate.multiAreaManager(multiAreaManager)
                        .refreshedRows(getRefreshedRows())
                        .build()
                        .validate();
            }
            multiAreaManager.getData().getDataSheet().setIsdatachanged(false);
        }
        // Throwing here aborts the save, but each area's data-changed flag has already been
        // cleared at line 397.
        if (!invalidEnumValues.isEmpty()) {
            StringBuilder stringBuilder = new StringBuilder();
            for (Map.Entry<String, Set<Object>> entry : invalidEnumValues.entrySet()) {
                stringBuilder.append(ResManager.loadResFormat("%1不在度量枚举%2范围内。", "FixReportProcess_42", "epm-eb-formplugin", entry.getValue(), entry.getKey()));
            }
            throw new KDBizException(stringBuilder.toString());
        }
        FixReportProcessValidate build = processValidate.build();
        build.joinerRepeatHandler();
        boolean bol = build.isFromItemClickSave(repeatConfirmAction, needCheckRepeatAndComplete);
        // floatMembers is cached before the duplicate check, so it is refreshed even when the save
        // stops here.
        getPageCache().put("floatMembers", SerializationUtils.serializeToBase64(floatRowsList));
        // A false return skips float info, the data save, the attachment update and the clearing
        // of the adjust cache.
        if (!bol) {
            //存在数据重复，返回
            return bol;
        }
        saveFloatInfo(floatRowsList);
        // Reset cells whose key matches a cell entered in the same area are dropped, so user input
        // wins over the reset. The rest are appended to that area's list before saving.
        partitionDatas.forEach((partition, datas) -> {
            List<BGCell> resetDatas = partitionResetDatas.get(partition);
            if (CollectionUtils.isNotEmpty(resetDatas)) {
                Map<String, List<BGCell>> userInputDatas = datas.stream().collect(Collectors.groupingBy(e -> e.getKey(dimNumbers)));
                resetDatas.removeIf(e -> userInputDatas.containsKey(e.getKey(dimNumbers)));
                datas.addAll(resetDatas);
            }
        });
        Long approveBillId = getApproveBillId();
        if (IDUtils.isNull(approveBillId)) {
            approveBillId = getApproveBillIdByReportProcessId(getProcessId());
        }
        RejectStatus processRejectStatus = ApproveUtils.getInstance().getProcessRejectStatus(getProcessId(), approveBillId);
        List<AdjustSaveDto> saveCaches = AdjustRecordCacheHelper.getAdjustRecordCache(getView().getPageId() + "#"+getProcessId());
        // With approval adjust enabled, cached adjust records are saved instead of the cell data
        // when the rejected process allows adjusting, or when the report is incomplete and records
        // are cached.
        if (CommonUtils.approveAdjust(getModelId()) && (processRejectStatus.getCanAdjust() || (BgTaskStateEnum.INCOMPLETE.getNumber().equals(this.getPageCache().get("current_report_status"))
                && !saveCaches.isEmpty())) ){
            saveAdjust(saveCaches);
        } else {
            saveToOlap(partitionDatas);
        }
        if (!needUpdateCellTag.isEmpty()){
            Map<String, String> dimMemberInfoMap = new HashMap<>(16);
            String updateDetailSql = "update t_eb_reportattachment set fmodifytime= ?, fmodifierid=?, fmemberskey=? where " +
                    "fid=?";
            List<Object[]> updateParameters = new ArrayList<>(16);
            for (Map.Entry<MembersKey, Long> membersKeyLongEntry : needUpdateCellTag.entrySet()) {
                MembersKey key = membersKeyLongEntry.getKey();
                // Rebuilds dimension-to-member pairs from key slots 1 onward, sorts them by
                // dataset dimension order and then by key, and stores them as JSON along with the
                // modifier and time.
                for (int i = 0; i < dimensionNums.size(); i++) {
                    String dimNumber1 = dimensionNums.get(i);
                    String key1 = (String) key.getKeys()[i+1];
                    dimMemberInfoMap.put(dimNumber1, key1);
                }
                Map<String, String> result = AttachmentHelper.sortDimByDataSet(dimMemberInfoMap, dimNumbers);
                result = AttachmentHelper.sortDimNumByKey(result);
                updateParameters.add(new Object[]{TimeServiceHelper.now(), UserUtils.getUserId(), SerializationUtils.toJsonString(result), membersKeyLongEntry.getValue()});
            }
            if (CollectionUtils.isNotEmpty(updateParameters)){
                DB.executeBatch(BgBaseConstant.epm, updateDetailSql, updateParameters);
            }
        }
        // Runs after both the adjust and the OLAP path.
        AdjustRecordCacheHelper.clearCache(getView().getPageId() + "#" + getProcessId());
        return true;
    }

    /**
     * Stores the float row order for the current report under the current page member key. An
     * empty or null list returns before any query or save.
     */
    private void saveFloatInfo(List<FloatRows> floatRowsList){
        if(CollectionUtils.isEmpty(floatRowsList)){
            return;
        }
        //获取当前报表
        Long taskProId = getCurrentReportId();
        String pageMembersKey = getPageMembersKey();
        //获取上一次保存结果
        QFilter filter = new QFilter("reportid","=",taskProId);
        filter.and(new QFilter("memberkey","like",pageMembersKey));
        //查询维度成员组合是不是存在
        boolean exists = QueryServiceHelper.exists("eb_reportfloatmember", filter.toArray());
        DynamicObject dynamicObject;
        // Updates the existing record for this report and key. Otherwise a new record is created
        // with creator, model and report set once; modifier fields are set on every save.
        if(exists){
            dynamicObject = BusinessDataServiceHelper.loadSingle("eb_reportfloatmember","id,creater,createdate,reportid,modifier,modifydate,floatmemberinfo,memberkey",filter.toArray());
        }else{
            dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_reportfloatmember");
            dynamicObject.set("creater", UserUtils.getUserId());
            dynamicObject.set("createdate", TimeServiceHelper.now());
            dynamicObject.set("modelid", getModelId());
            dynamicObject.set("reportid",taskProId);
        }
        //去除重复数据
        distinctFloatMember(floatRowsList);
        //根据规则判断如何保存当前结果
        if("false".equals(getPageCache().get("isFromItemClickSave"))){
            importHandleHistorySortInfo(floatRowsList);
        }else if(CollectionUtils.isNotEmpty(getFilterWithFilterAndCentralized()) && reportHasFilter()){
            // The result replaces the list, so the history-based order is what gets serialized
            // below.
            floatRowsList = handleFilterSortInfo(floatRowsList);
        }
        dynamicObject.set("modifier", UserUtils.getUserId());
        dynamicObject.set("modifydate", TimeServiceHelper.now());
        dynamicObject.set("floatmemberinfo", SerializationUtils.serializeToBase64(floatRowsList));
        dynamicObject.set("memberkey",pageMembersKey);
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    /**
     * Returns false only when there is exactly one map and its only key is "templateFilter". An
     * empty list, several maps, or any other key counts as a filter.
     */
    private boolean reportHasFilter() {
        List<Map<String, List<MemberCondition>>> filterWithFilterAndCentralized = getFilterWithFilterAndCentralized();
        if(CollectionUtils.isEmpty(filterWithFilterAndCentralized) || filterWithFilterAndCentralized.size() > 1 ){
            return true;
        }else if(filterWithFilterAndCentralized.get(0).size() == 1 && filterWithFilterAndCentralized.get(0).containsKey("templateFilter")){
            return false;
        }else{
            return true;
        }
    }

    /**
     * Removes duplicate rows in place within each FloatRows. When two rows are equal, the earlier
     * copy is dropped, so the last occurrence keeps its position: [A,B,A] becomes [B,A]. The i--
     * re-checks the index that the next element shifted into.
     */
    private void distinctFloatMember(List<FloatRows> floatRowsList) {
        if(CollectionUtils.isNotEmpty(floatRowsList)){
            for(FloatRows floatinfo:floatRowsList){
                List<FloatRows.FloatRow> floatRows = floatinfo.getFloatRows();
                for(int i=0;i<floatRows.size();i++){
                    for(int j=i+1;j<floatRows.size();j++){
                        if(floatRows.get(i).equals(floatRows.get(j))){
                            floatRows.remove(i);
                            i--;
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Mutates both lists in place for each FloatRows equal to a history entry. History-only rows
     * are placed ahead of the imported rows, which keep their own order. History [A,B,C] with
     * import [C,D] gives [A,B,C,D].
     */
    private void importHandleHistorySortInfo(List<FloatRows> floatRows) {
        List<FloatRows> floatMemberInfo = getFloatMemberInfo();
        if(CollectionUtils.isEmpty(floatMemberInfo)){
            return;
        }
        for(FloatRows historyRow:floatMemberInfo){
            for(FloatRows floatRow:floatRows){
                if(historyRow.equals(floatRow)){
                    List<FloatRows.FloatRow> importFloatRow = floatRow.getFloatRows();
                    List<FloatRows.FloatRow> historyFloatRow = historyRow.getFloatRows();
                    //将历史记录中与导入浮动维度成员相交的维度成员移除
                    historyFloatRow.removeAll(importFloatRow);
                    //将历史记录中剩余的成员放在导入成员集合的前面
                    importFloatRow.addAll(0,historyFloatRow);
                }
            }
        }
    }

    /**
     * Merges filtered rows into the saved order and returns the history list, not the argument.
     * History [A,B,C] with filtered [C,D] gives [A,B,C,D]. A current FloatRows that matches no
     * history entry is not in the returned list. With no history, the current list is returned
     * unchanged.
     */
    private List<FloatRows> handleFilterSortInfo(List<FloatRows> floatRows) {
        List<FloatRows> floatMemberInfo = getFloatMemberInfo();
        if (CollectionUtils.isEmpty(floatMemberInfo)){
            return floatRows;
        }
        for(FloatRows historyRow:floatMemberInfo){
            for(FloatRows floatRow:floatRows){
                if(historyRow.equals(floatRow)){
                    List<FloatRows.FloatRow> filterFloarRow = floatRow.getFloatRows();
                    List<FloatRows.FloatRow> historyFloatRow = historyRow.getFloatRows();
                    //将当前过滤出来的维度成员中，历史浮动排序中已存在的成员移除
                    filterFloarRow.removeAll(historyFloatRow);
                    //将剩余的过滤成员追加到历史记录之后
                    historyFloatRow.addAll(filterFloarRow);
                }
            }
        }
        return floatMemberInfo;
    }

    /**
     * Cells with an empty position are skipped. Saving is refused when the selected cells have a
     * parent-child relation, checked before anything is saved.
     */
    private void saveAdjust(List<AdjustSaveDto> saveCaches) {
        List<Map<String,String>> selectedDimensions = new ArrayList<Map<String,String>>(10);
        Long datasetId = getTemplateModel().getTemplateBaseInfo().getDatasetID() ;
        for(AdjustSaveDto saveCach :saveCaches){
            String posStr = saveCach.getPosStr();
            if(StringUtils.isEmpty(posStr)){
                continue;
            }
            Point point = ExcelUtils.pos2Point(posStr);
            Map<String,String> dimenData = getDimenDataLocalCache(datasetId,point.y,point.x);
            selectedDimensions.add(dimenData);
        }
        IEbSpreadManager spreadManager = getSpreadManager();
        if(spreadManager == null){
            return;
        }
        if(AdjustServiceHelper.hasRelationShip(spreadManager.getModelobj().getId(),selectedDimensions, ebSpreadManager.getDimemsionViews())){
            throw new KDBizException(new ErrorCode("EB070001", ResManager.loadKDString("单元格之间存在上下级关系，不允许调整。","Fn_9", "epm-eb-formplugin")));
        }
        AdjustRecordHelper.saveAdjusts(saveCaches,getTemplateModel(),getSpreadManager(),getModelCacheHelper(),this);

        // The adjustments are already saved here, so any failure while building or sending the
        // adjust record is only logged and does not roll back the save.
        try {
            //重要：记录调整记录
            if(getPageCache().get("adjPageModel_"+getProcessId()) != null){
                IFormPlugin parentPlugin = getParentPlugin();
                String json = null;
                if (parentPlugin instanceof BgTaskExecutePlugin){
                    BgTaskExecutePlugin plugin = (BgTaskExecutePlugin) parentPlugin;
                    json = plugin.getView().getPageCache().get("basePageJson_" + getProcessId());
                } else if(parentPlugin instanceof ReportPreparationListPlugin){
                    ReportPreparationListPlugin plugin = (ReportPreparationListPlugin) parentPlugin;
                    json = plugin.getView().getPageCache().get("basePageJson_" + getProcessId());
                }

                AdjustRecordParam adjustRecordParam = null;
                if (json != null) {
                    Map<String,String> pageJson = JSONUtils.parse(json, HashMap.class);
                    //返回变化的行列
                    Map<String, String> rowColMaps = new HashMap<String, String>(16);
                    adjustRecordParam = AdjustRecordHelper.buildAdjParam(this, pageJson.get("pageModel"), "true".equals(pageJson.get("isShowAll")), rowColMaps);
                }

                CommandParam cmd = new CommandParam("bgm_rptpreparation","eb_adjustrecord","afterSave",new Object[]{adjustRecordParam});
                sendMsg(getView(),cmd);

            }
        } catch (Exception e) {
            log.error("saveAdjust-error",e);
        }
    }


    /**
     * Writes changed cells to OLAP with one SaveRequest per partition. Returns without any effect
     * when the template, data or spread manager is missing. Partitions with no cells are skipped.
     */
    protected void saveToOlap(Map<String, List<BGCell>> partitionDatas){
        BgTemplate templateBaseInfo = getTemplateBaseInfo() ;
        IEbSpreadManager spreadManager = getSpreadManager();
        if(templateBaseInfo == null || !MapUtils.isNotEmpty(partitionDatas) || spreadManager == null) return;
        //生成请求，并修改OLAP的值
        Long modelId = templateBaseInfo.getModelID();
        Long datasetId = templateBaseInfo.getDatasetID();
        Long currentOrgId = IDUtils.toLong(getPageCache().get("current_org"));
        Long templateId = templateBaseInfo.getId();

        List<SaveRequest> saveRequestList = partitionDatas.entrySet().stream().map(entry -> {
            String partition = entry.getKey();
            List<BGCell> cells = entry.getValue();
            if (CollectionUtils.isEmpty(cells)) {
                return null;
            }
            if (logCacheEnabled()) {
                // The key is overwritten per partition, so only the last processed partition's
                // cells remain in the page cache.
                getPageCache().put("enableLogCache_saveDatas", Arrays.toString(cells.toArray()));
            }
            Map<String, Long> viewMap = DimensionViewServiceHelper.getViewIds(spreadManager.getDimemsionViews(), partition);
            return new SaveRequest(modelId, datasetId, cells, viewMap);
        }).filter(Objects::nonNull).collect(Collectors.toList());

        // The save context is set even when every partition was empty.
        putInSaveDataContext(templateBaseInfo);//处理保存数据的上下文
        if (CollectionUtils.isNotEmpty(saveRequestList)) {
            OlapReportService.getInstance().reportSave(new RuleTemplateInfo(modelId, templateId, currentOrgId,spreadManager.getAlldimensionWithMembers()), saveRequestList);
        }
        //修改OLAP的时候把要删除的数据给clear掉
        spreadManager.getMultiAreaManager().forEach(area->area.getToDeleteData().clear());

        //同步缓存
        cacheSpreadManager();
        // Read again after caching; both the number and the name are guarded for null in the log
        // call.
        BgTemplate bgTemplate = getTemplateBaseInfo();

        MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("报表保存", "FixReportProcess_4", "epm-eb-formplugin");
        MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("报表%1保存成功。", "FixReportProcess_5", "epm-eb-formplugin");
        writeLog(bgTemplate == null ? null : bgTemplate.getNumber(),"save",opNameBridge,opDescBridge,new String[]{bgTemplate == null ? "" : bgTemplate.getName()});
        CacheServiceHelper.clearFloatDataByCache();
    }


    /**
     * 根据单元格的行列获取单元格所有维度的成员
     */
    public Map<String,String> getAllDimMembNumByCell(Point point) {
        AreaInfo areaInfo = null;
        Map<String,String> dimNums = new HashMap<String,String>(16);
        if(getSpreadManager() == null || (areaInfo = getSpreadManager().getAreaInfoByRowCol(point.y, point.x)) == null) {
            return dimNums;
        }
        int realRowIndex = areaInfo.getRow_start();
        int readColIndex = areaInfo.getCol_start();
        MultiAreaManager.ValueArea rangeIndexs = areaInfo.getMultiAreaManager().getValueAreaStart();
        if(point.x<rangeIndexs.getData_col_start() || point.y<rangeIndexs.getData_row_start()) {
            return dimNums;
        }

        CellDimMember cellDimMember = null;
        // Indexes are relative to the area start: col_start 3 and point.x 5 give column 2.
        Map<String, CellDimMember> colPartMembs = areaInfo.getMultiAreaManager().getColpartitionDimMemsByCol(point.x - readColIndex);
        for(String dimNum :areaInfo.getMultiAreaManager().getColpartitionDims()) {
            // A dimension with no member for this column maps to null. If the column has no member
            // map at all, these dimensions are left out.
            if(colPartMembs != null) {
                cellDimMember = colPartMembs.get(dimNum);
                if(cellDimMember != null) {
                    dimNums.put(dimNum, cellDimMember.getDimMemberNumber());
                }else {
                    dimNums.put(dimNum, null);
                }
            }
        }

        //添加行维度
        Map<String, CellDimMember> rowPartMembs = areaInfo.getMultiAreaManager().getRowpartitionDimMemsByRow(point.y - realRowIndex);
        for(String dimNum :areaInfo.getMultiAreaManager().getRowpartitionDims()) {
            if(rowPartMembs != null) {
                cellDimMember = rowPartMembs.get(dimNum);
                if(cellDimMember != null) {
                    dimNums.put(dimNum, cellDimMember.getDimMemberNumber());
                }else {
                    dimNums.put(dimNum, null);
                }
            }
        }

        // Added after row and column members, so page view members override them, and area page
        // view members override all earlier entries.
        for(Map.Entry<String, PageViewDimMember> pvMemb :getSpreadManager().getPageViewDims().entrySet() ) {
            dimNums.put(pvMemb.getKey(), pvMemb.getValue().getNumber());
        }

        for(Map.Entry<String, PageViewDimMember> areaHideDimMemb :areaInfo.getMultiAreaManager().getAreaPageViewDims().entrySet() ) {
            dimNums.put(areaHideDimMemb.getKey(), areaHideDimMemb.getValue().getNumber());
        }

        return dimNums;
    }

    /**
     * spread单元格F7搜索数据：数据区查枚举值，行列头查维度成员
     */
    public void spreadF7LookUpData(LookUpDataArgs args) {
        AreaInfo areaInfo = getSpreadManager().getAreaInfoByRowCol(args.getR(), args.getC());
        if(areaInfo == null){
            return;
        }
        MultiAreaManager multiAreaManager = areaInfo.getMultiAreaManager();
        if(args.getR() < multiAreaManager.getValueAreaStart().getData_row_start() || args.getC() < multiAreaManager.getValueAreaStart().getData_col_start()) {
            memberF7LookupData(args,areaInfo);
        }else {
            enumValueLookupData(args,areaInfo);
        }
    }

    /**
     * 行列头维度成员F7模糊搜索
     */
    private void memberF7LookupData(LookUpDataArgs args, AreaInfo areaInfo) {
        // 获取当前行的维度对应的scope
        if (args == null || areaInfo == null) {
            return;
        }
        ECell cell = areaInfo.getMultiAreaManager().getScopeCell(areaInfo.getRelativerow(),areaInfo.getRelativecol());
        if (cell == null || cell.getUserObject("scope") == null) {
            return;
        }
        // A countEnd of 0 or less defaults to 10 results. A countEnd of 60 becomes -1, meaning no
        // limit.
        int size = args.getCountEnd() > 0 ? args.getCountEnd() :10;
        //模型数据如果超过50个直接展示名称+编码
        if(size>=50) {
            //查询全量
            size = -1;
        }
        IRowColDimensionEntry dimensionEntry = (IRowColDimensionEntry) cell.getUserObject("scope");
        // A missing range type is read as 0.
        Integer rangeType = (Integer) cell.getUserObject("rangeType", 0);
        //多区域
        MultiAreaManager multiAreaManger = areaInfo.getMultiAreaManager();
        //区域维度
        String dimNumber = dimensionEntry.getDimension().getNumber();

        Set<String> relationMems = new HashSet<String>(16);
        //判断行维度是否开启了层级过滤
        Boolean inDimRelation = checkDimNeedRelationFilter(dimNumber);
        // Without level filtering, an empty set is passed.
        if(inDimRelation) {
            relationMems = getRowDimRelationMemNum(dimNumber);
        }

        Long modelId = getModelId();
        Map<String, Map<String, String>> varValus = null;
        // Variable values are resolved only when there is a task process; otherwise null is
        // passed.
        if(IDUtils.isNotNull(getTaskProcessId())) {
            varValus = ReportVarUtil.getVarValues(getProcessType(), modelId,getTaskProcessId(), getTemplateModel().getTemplateBaseInfo().getVarBase());
        }

        //设置了过滤的成员
        List<Map<String, List<MemberCondition>>> filterMemberMap = getFilterWithFilterAndCentralized();
        Set<String> filterMember = new HashSet(16);//存储的是number
        // Holds member numbers allowed by the filters for this dimension; it stays empty when no
        // filter is configured.
        if (CollectionUtils.isNotEmpty(filterMemberMap)) {
            MemberPropCache memberPropCache = getModelPropCache(modelId);
            filterMember = ReportDimFilterUtils.getFilterMember(filterMemberMap,memberPropCache, getModelCacheHelper(), dimNumber, getSpreadManager().getBusModelid(), getCurrentEntityNumber());
        }
        List<Member> members = multiAreaManger.resolveScopeFuzzySearch(dimensionEntry,args.getValue().trim(),size,inDimRelation,relationMems,varValus,getCurrentEntityNumber(),getCurrentEntityLongNumber(),rangeType, filterMember);
        List<Object> arrs = new ArrayList<Object>(members.size());
        int i = 0;
        for(Member member:members) {
            List<Object> arr = new ArrayList<>(16);
            // Each entry is [index, number, display text]. The unlimited search shows name plus
            // number.
            arr.add(i++);
            arr.add(member.getNumber());
            if (size == -1) {
                arr.add(member.getName() + " " + member.getNumber());
            } else {
                arr.add(member.getName());
            }
            arrs.add(arr);
        }
        // Results are attached to the cell that made the request.
        getspreadContainer().setLookupData(new ECell(args.getR(),args.getC()), arrs);
    }

    /**
     * Finds the metric member for the cell, then fills the cell's dropdown with that metric's enum
     * values. The metric is looked up first among the global page dimensions, then among the
     * area's page dimensions, then among the row or column partition members at the cell's offset.
     */
    private   void  enumValueLookupData(LookUpDataArgs args , AreaInfo areaInfo) {

        if (  args ==null ||areaInfo ==null  || areaInfo.getMultiAreaManager() == null ) {
            return;
        }
        MultiAreaManager multiAreaManager = areaInfo.getMultiAreaManager();



        String metricDimMember = null;    //指标维度成员

        List<CellDimMember> cellDimMembers = null  ;
        //分页维度
        PageViewDimMember pageViewDimMember = getSpreadManager().getPageViewDims().get(SysDimensionEnum.Metric.getNumber());
        if (pageViewDimMember != null) {
            // Only the first member in the set is used; if several are present, the one chosen
            // depends on the set's iteration order.
            Set<String> mems = ebSpreadManager.getAlldimensionWithMembers().get(SysDimensionEnum.Metric.getNumber());
            if(mems !=null &&  mems.size()>0){
                metricDimMember= mems.iterator().next();
            }
        }else{
            PageViewDimMember pageAreaDim = multiAreaManager.getAreaPageViewDims().get(SysDimensionEnum.Metric.getNumber());
            if(pageAreaDim != null && pageAreaDim.getNumber() != null ){
                metricDimMember =  pageAreaDim.getNumber();
            }else{
                //查找指标行分区和列分区内的维度

                if(multiAreaManager.getRowpartitionDims().contains(SysDimensionEnum.Metric.getNumber())){     //指标在行分区，使用数据行的下标求维度成员
                    // Offset from the first data row indexes the row partition members, e.g. row
                    // 12 with data rows starting at 10 gives index 2.
                    int dimMemPos =  args.getR()-multiAreaManager.getValueAreaStart().getData_row_start();
                    // An out-of-range offset means the cell is outside the partition members, so
                    // no lookup data is set.
                    if ( dimMemPos <  0 ||  dimMemPos >=  multiAreaManager.getRowpartitionDimMems().size()){        //超出分区成员范围

                        return;
                    }else{
                        cellDimMembers =  multiAreaManager.getRowpartitionDimMems().get(dimMemPos);
                    }
                }else if(multiAreaManager.getColpartitionDims().contains(SysDimensionEnum.Metric.getNumber())){
                    int dimMemPos =  args.getC()-multiAreaManager.getValueAreaStart().getData_col_start();    //指标在列分区，使用数据列的下标求维度成员
                    if ( dimMemPos <  0 ||  dimMemPos >=  multiAreaManager.getColpartitionDimMems().size()){        //超出分区成员范围
                        return;
                    }else{
                        cellDimMembers =  multiAreaManager.getColpartitionDimMems().get(dimMemPos);
                    }
                }
                 // The first member flagged as metric wins; later ones are ignored.
                 if ( cellDimMembers!= null ){
                    for ( CellDimMember cellDimMember : cellDimMembers){
                        if ( cellDimMember != null && cellDimMember.isMetric() &&  cellDimMember.getDimMemberNumber() !=null  ){
                            metricDimMember= cellDimMember.getDimMemberNumber();
                            break;
                        }
                     }
                 }
            }
        }

        if( metricDimMember!= null  ) {
            Member member = getModelCacheHelper().getMember(SysDimensionEnum.Metric.getNumber(),null, metricDimMember);
            if ( member!= null ){
                QFilter filter = new QFilter("id", "=", member.getId());
                // Enum rows are filtered by the metric member id and sorted by textfield1, which
                // sets the order of the dropdown entries.
                DynamicObjectCollection docs = QueryServiceHelper.query("eb_enumvalue", "entryid,enumnumber,enumname", new QFilter[]{filter},"textfield1") ;
                List<Object> arrs = new ArrayList<>(16);
                // With no enum rows, the method returns before setting lookup data and before
                // afterEnumSpreadF7LookUpData runs.
                if (docs == null || docs.size() == 0 ) {
                    return;
                }
                for (DynamicObject doc : docs) {
                    List<Object> arr = new ArrayList<>(16);
                    // Each dropdown entry is [entryid, enumnumber, enumname]; entryid is the value
                    // sent back to the server.
                    arr.add(doc.getString("entryid"));  //下拉框选，传entryid到后台
                    arr.add(doc.getString("enumnumber"));
                    arr.add(doc.getString("enumname"));
                    arrs.add(arr);
                }
                getspreadContainer().setLookupData(new ECell(args.getR() ,args.getC()), arrs);
            }
            // Called even when no member was found, so the callback receives null in that case.
            afterEnumSpreadF7LookUpData(member);
        }



    }


    /**
     * The id is also put in the page cache so getReportVersion can recover it when the field is
     * not set.
     */
    private void initVersion() {
        version = String.valueOf(DBServiceHelper.genGlobalLongId());
        this.getPageCache().put("reportVersion", version);
    }

     /**
      * Returns null if initVersion never ran for this page.
      */
     public String getReportVersion(){
         if(version !=null){
             return version;
         }

         version= this.getPageCache().get("reportVersion");
         return version;
    }

    @Override
    public boolean isModified() {
        // Relation graph views always report unmodified.
        if(getSpreadManager() == null || getSpreadManager().getMultiAreaManager() ==null
                ||isGraphRelation()
        ) {
            return false;
        }
        List<MultiAreaManager> multiAreaManagers = getSpreadManager().getMultiAreaManager();
        for(MultiAreaManager multiAreaManager : multiAreaManagers) {
            // A change in any one area's data sheet marks the whole report as modified.
            if(multiAreaManager.getData().getDataSheet().isIsdatachanged()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setModified(boolean modified) {
        if(getSpreadManager() == null) {
            return;
        }
        List<MultiAreaManager> multiAreaManagers = getSpreadManager().getMultiAreaManager();
        for(MultiAreaManager multiAreaManager : multiAreaManagers) {
            // Sets the same flag on every area's data sheet.
            multiAreaManager.getData().getDataSheet().setIsdatachanged(modified);
        }
    }

    /**
     * 判断该动态实体简表是否是流程图
     * @return
     */
    private boolean isGraphRelation(){
        String entityId = this.getView().getEntityId();
        IFormView parentView = this.getView().getParentView();
        // The empty string keeps the check false when there is no parent view.
        String parentEntityId = parentView !=null?parentView.getEntityId():"";
        if( "eb_relation_graph".equals(entityId) || "eb_relation_graph".equals(parentEntityId)){
            return true;
        }
        return false;
    }
   private String getDimByAreaInfo(AreaInfo areaInfo) {
        String dimnumber = getDimByAreaInfo(areaInfo, areaInfo.getRelativerow(), areaInfo.getRelativecol());
        return dimnumber;
    }



    private String getDimByAreaInfo(AreaInfo areaInfo, int relationRow, int relationCol) {
        // When floatonWhere is 0 the dimension is taken from the row headers by relative column;
        // otherwise from the column headers by relative row.
        boolean floatonrow = areaInfo.getMultiAreaManager().getFloatonWhere() == 0;
        String dimnumber = "";
        if (floatonrow) {
            Map<String, Integer> rowDimIndex = TemplateHelper.getDimPosMap(areaInfo.getMultiAreaManager().getRowHeaders());
            dimnumber = TemplateHelper.getDimNumByPos(rowDimIndex, relationCol);
        } else {
            Map<String, Integer> colDimIndex = TemplateHelper.getDimPosMap(areaInfo.getMultiAreaManager().getColHeaders());
            dimnumber = TemplateHelper.getDimNumByPos(colDimIndex, relationRow);
        }
        return dimnumber;
    }




    /**
     * 从F7回调中获取数据
     * @param returndata
     * @param areaInfo
     * @return
     */
    private List<Member> getMembersFormReturnData(Object returndata, AreaInfo areaInfo) {
        String dimnumber = getDimByAreaInfo(areaInfo);
        // returndata must be a ListSelectedRowCollection, or the cast throws.
        ListSelectedRowCollection rows = (ListSelectedRowCollection) returndata;
        List<Member> insertMembers = new ArrayList<>(rows.size());

        Map<String, Long> dimensionViews = getSpreadManager().getDimemsionViews();
        Long viewId = DimensionViewServiceHelper.getViewId(dimensionViews,
                dimnumber, areaInfo.getMultiAreaManager().getAreaIndex());

        for (int i = 0; i < rows.size(); i++) {
            ListSelectedRow row = rows.get(i);
            // The primary key goes through its string form, so a non-numeric key throws
            // NumberFormatException.
            Long id = Long.valueOf(row.getPrimaryKeyValue() + "");
            Member member = getModelCacheHelper().getMember(dimnumber, viewId, id);
            if (member != null) {
                insertMembers.add(member);
            } else {
                log.error("Cannot find member: id=" + row.getPrimaryKeyValue() +", viewId=" + viewId + ", dimnumber=" + dimnumber);
            }
        }
        return insertMembers;
    }



    /**
     * 显示报表联查右键菜单
     *
     * @param selector
     */
    protected void showTemplateHyperLink(SpreadSelector selector) {
        getView().getEntityId();
        if (getIsPreview()) { // 预览模式不支持
            return;
        }
        AreaInfo areaInfo = null;
        // Cached link data and the menu item are cleared first, so an earlier selection's template
        // cannot be opened from this one.
        getPageCache().remove("templateInfo");
        getPageCache().remove("cellMemberInfo");
        getspreadContainer().deleteContextMenuItems(new String[]{"reportHyperLink"});

        Long templateId = 0L;
        //表内的超链接
        if (selector == null || getSpreadManager() ==null ||(areaInfo = getSpreadManager().getAreaInfoByRowCol(selector.getStartRow(), selector.getStartCol())) == null || areaInfo.getRelativerow() < 0 || areaInfo.getRelativecol() < 0) {
            getspreadContainer().deleteContextMenuItems(new String[]{"reportHyperLink"});

            // Links are offered only for a single-cell selection.
            if (selector == null ||selector.getStartRow() != selector.getEndRow() || selector.getStartCol() != selector.getEndCol()){         //区域选中
                return;
            }
            // Out-of-area links apply only when the cell lies in no area at all.
            if (areaInfo ==null && getSpreadManager() !=null && !getSpreadManager().getOutAreaHyperLink().isEmpty()) {   //表外链接
                List<String> curRactHyperLink = getCurRactHyperLink(getSpreadSelector(), getSpreadManager().getOutAreaHyperLink());
                if (CollectionUtils.isNotEmpty(curRactHyperLink)) {
                    // When several link ranges overlap the selection, only the first one found is
                    // used.
                    Map<String, String> map = getSpreadManager().getOutAreaHyperLink().get(curRactHyperLink.get(0));
                    if (map != null && map.get("number") != null) {
                        QFilter qFilter = new QFilter("number", "=", map.get("number"));
                        qFilter.and(new QFilter("model", "=", getModelId()));
                        DynamicObject templateEntity = BusinessDataServiceHelper.loadSingle("eb_templateentity", "id,name", new QFilter[]{qFilter});
                        if (templateEntity == null) {
                            return;
                        }
                        templateId = templateEntity.getLong("id");
                        if (IDUtils.isNull(templateId)) {
                            return;
                        }
                        Map<String, Object> templateInfo = new HashMap<>(2);
                        templateInfo.put("id", templateId);
                        templateInfo.put("name", templateEntity.getString("name"));
                        getPageCache().put("templateInfo", SerializationUtils.toJsonString(templateInfo));
                        // templateInfo is cached just before the menu item is added, so the menu
                        // action finds it in the page cache.
                        getspreadContainer().addContextMenuItems("reportHyperLink",ResManager.loadKDString("报表联查", "FixReportSortUtils_4", "epm-eb-formplugin"), new ContextMenuWorkArea().setViewport(true));//添加超链接操作
                        return;
                    } else {
                        return;
                    }
                } else {                       //说明没有链接
                    return;
                }
            }
            return;
        }else{
            if(selector.getStartRow() != selector.getEndRow() || selector.getStartCol() != selector.getEndCol() ) {
                return;
            }
            MultiAreaManager multiAreaManager = areaInfo.getMultiAreaManager();
            if(!multiAreaManager.isHasCellHyperLinkInfo()){       //没有超链接
                return;
            }
            ISheet dataSheet = multiAreaManager.getData().getDataSheet();
            String rect = getSpreadSelector().getRect();
            CellArea cellArea = new CellArea(rect);
            ECell cell;
            try {
                // Spread coordinates are turned into data sheet coordinates, e.g. row 15 in an
                // area starting at row 5 gives sheet row 10. A failed lookup ends the method.
                cell = dataSheet.getECell((cellArea.getR() - multiAreaManager.getValueAreaStart().getRow_start())
                        , (cellArea.getC() - multiAreaManager.getValueAreaStart().getCol_start()));
            } catch (Exception ex) {
                log.error("获取单元格错误");
                return;
            }
            if (cell == null) {
                log.info("cell is null");
                return;
            }
            Point point = ExcelUtils.pos2Point(selector.getStartPosition());
            Map<String, String> allDimMembNumByCell = getAllDimMembNumByCell(point);
            //更新一下PageCache信息
            if(allDimMembNumByCell !=null ){
                // cellMemberInfo stays cleared when no member map is returned.
                this.getPageCache().put("cellMemberInfo", SerializationUtils.toJsonString(allDimMembNumByCell));
            }
            String templateName = "";
            Object templatenumber = cell.getUserObject("templatenumber");
            if (templatenumber == null) {
                return;
            } else {
                QFilter qFilter = new QFilter("number", "=", templatenumber);
                qFilter.and(new QFilter("model", "=", getModelId()));
                DynamicObject templateEntity = BusinessDataServiceHelper.loadSingle("eb_templateentity", "id", new QFilter[]{qFilter});
                if (templateEntity !=null ) {
                    templateId = templateEntity.getLong("id");
                }
            }
            // templateId keeps its initial 0L when no template with this number exists in the
            // model.
            if (IDUtils.isNull(templateId)) {
                return;
            }
            Object templateNameValue = cell.getUserObject("templateName");
            if (templateNameValue != null) {
                templateName = String.valueOf(templateNameValue);
            }
            Map<String, Object> templateInfo = new HashMap<>(2);
            templateInfo.put("id", templateId);
            // When the name starts with '[', every '[' in it is removed and ']' is kept, e.g.
            // "[Plan]" becomes "Plan]".
            if(templateName.startsWith("[")){  //去掉名称中的中括号
                templateName = templateName.replace("[", "");
            }
            templateInfo.put("name", templateName);
            this.getPageCache().put("templateInfo", SerializationUtils.toJsonString(templateInfo));
            getspreadContainer().addContextMenuItems("reportHyperLink",ResManager.loadKDString("报表联查", "FixReportSortUtils_4", "epm-eb-formplugin"), new ContextMenuWorkArea().setViewport(true));
        }
    }

    /**
     * Returns the keys of the out-of-area links whose range overlaps the selection, or null when
     * there is no selector or no link.
     */
    public List<String> getCurRactHyperLink(SpreadSelector spreadSelector, Map<String, Map<String, String>> outAreaHyperLink) {
        if(spreadSelector == null || outAreaHyperLink.isEmpty())
            return null;
        String rect = spreadSelector.getRect();
        return outAreaHyperLink.keySet().stream().filter(key -> ExcelUtils.isOverlap(rect, key)).collect(Collectors.toList());
    }

    /**
     * 排序菜单
     *
     * @param selector
     */
    protected void showSortMenu(SpreadSelector selector) {
        if (getIsPreview()) { //预览模式不支持
            return;
        }
        AreaInfo areaInfo = null;
        getspreadContainer().deleteContextMenuItems(new String[]{"showSortMenu"});
        if (selector == null  || getSpreadManager() ==null ||(areaInfo = getSpreadManager().getAreaInfoByRowCol(selector.getStartRow(), selector.getStartCol())) == null || areaInfo.getRelativerow() < 0 || areaInfo.getRelativecol() < 0) {
            getspreadContainer().deleteContextMenuItems(new String[]{"showSortMenu"});
            return;
        } else {
            // Areas with floatonWhere -1 get no sort menu.
            if (areaInfo.getMultiAreaManager().getFloatonWhere() == -1) {
                return;
            }
            AreaInfo areaInfoend = getSpreadManager().getAreaInfoByRowCol(selector.getEndRow(), selector.getEndCol());
            // The selection must start and end in the same area.
            if (areaInfoend != null && areaInfo.getMultiAreaManager().getAreaIndex().equals(areaInfoend.getMultiAreaManager().getAreaIndex())) {
                MultiAreaManager.ValueArea valueAreaStart = areaInfo.getMultiAreaManager().getValueAreaStart();
                //选中范围须在维度列内，不含数据列
                RangeModel areaRange = areaInfo.getMultiAreaManager().getAreaRange();
                RangeModel rangeSelect = new RangeModel(selector.getStartRow(), selector.getEndRow(), selector.getStartCol(), selector.getEndCol());
                // Dimension columns run from the area's first column to the one before the first
                // data column, e.g. columns 2 to 4 when data starts at column 5.
                RangeModel dimRange = new RangeModel(valueAreaStart.getRow_start(), areaRange.getY_end(), valueAreaStart.getCol_start(), valueAreaStart.getData_col_start() - 1);
                if (!ExcelUtils.isInDimRange(rangeSelect, dimRange)) {
                    return;
                }
                getspreadContainer().addContextMenuItems("showSortMenu", ResManager.loadKDString("排序", "FixReportSortUtils_0", "epm-eb-formplugin"), FixReportSortUtils.getSubMenus(), new ContextMenuWorkArea().setViewport(true));
            } else {
                return;
            }
        }
    }

    /**
     * Builds the status bar text from the dimension members behind the selected cell. Also shows
     * or removes the "insertFloatRows" menu item, which only appears on float header cells. No
     * selection, no spread manager, or a cell outside any area clears both.
     */
    protected void showDimensionInfoOnBottom(SpreadSelector selector) {
        AreaInfo areaInfo = null;
        if (selector != null && getSpreadManager() != null) {
            areaInfo = getSpreadManager().getAreaInfoByRowCol(selector.getStartRow(), selector.getStartCol());
            if (areaInfo != null && areaInfo.getRelativerow() >= 0 && areaInfo.getRelativecol() >= 0) {
                ECell cell = null;
                cell = areaInfo.getMultiAreaManager().getData().getDataSheet().getECellNotAdd(areaInfo.getRelativerow(), areaInfo.getRelativecol());
                String dimnumber = null;
                String floatDimNumber = null;
                String propertyName = "";//属性
                Map<String, CellDimMember> dimMemberMap = new LinkedHashMap<>();
                boolean onfloatcell = false;
                MultiAreaManager multiAreaManager = areaInfo.getMultiAreaManager();
                int rowPropetyCount = 0;
                int colPropetyCount = 0;
                Map<String, Integer> rowDimIndex = TemplateHelper.getDimPosMap(multiAreaManager.getRowHeaders());
                Map<String, Integer> colDimIndex = TemplateHelper.getDimPosMap(multiAreaManager.getColHeaders());
                if (multiAreaManager != null && multiAreaManager.getDimPropertys() != null) {
                    rowPropetyCount += FixTemplateProcessHelper.getPropertyCount(multiAreaManager.getDimPropertys(), multiAreaManager.getRowpartitionDims());
                    colPropetyCount += FixTemplateProcessHelper.getPropertyCount(multiAreaManager.getDimPropertys(), multiAreaManager.getColpartitionDims());
                }

                // Floating on rows (0): the leading columns hold the row partition members and
                // their property columns. Any relative column below that count is a header cell,
                // e.g. 2 row dims plus 1 property column gives header columns 0 to 2.
                if (areaInfo.getMultiAreaManager().getFloatonWhere() == 0) {
                    if (areaInfo.getRelativecol() < areaInfo.getMultiAreaManager().getRowpartitionDims().size() + rowPropetyCount) {
                        cell = areaInfo.getMultiAreaManager().getData().getDataSheet().getECellNotAdd(areaInfo.getRelativerow(), areaInfo.getRelativecol());
                        dimnumber = TemplateHelper.getDimNumByPos(rowDimIndex, areaInfo.getRelativecol());
                        onfloatcell = true;
                        // Only a header cell flagged as a float cell sets floatDimNumber. The
                        // column-floating branch below never sets it, so the insert menu is
                        // removed there.
                        if (cell != null && cell.isFloatCell()) {
                            floatDimNumber = dimnumber;
                        }
                    }
                } else if (areaInfo.getMultiAreaManager().getFloatonWhere() == 1) {
                    if (areaInfo.getRelativerow() < areaInfo.getMultiAreaManager().getColpartitionDims().size() + colPropetyCount) {
                        cell = areaInfo.getMultiAreaManager().getData().getDataSheet().getECellNotAdd(areaInfo.getRelativerow(), areaInfo.getRelativecol());
                        dimnumber = TemplateHelper.getDimNumByPos(colDimIndex, areaInfo.getRelativerow());
                        onfloatcell = true;
                    }
                }
                if (!onfloatcell) {
                    Map<String, CellDimMember> rowMems = areaInfo.getMultiAreaManager().getRowpartitionDimMemsByRow(areaInfo.getRelativerow());
                    if (rowMems != null)
                        dimMemberMap.putAll(rowMems);
                    Map<String, CellDimMember> colMems = areaInfo.getMultiAreaManager().getColpartitionDimMemsByCol(areaInfo.getRelativecol());
                    if (colMems != null)
                        dimMemberMap.putAll(colMems);
                    Map<String, PageViewDimMember> pageViewDimMemberMap = areaInfo.getMultiAreaManager().getAreaPageViewDims();
                    if (pageViewDimMemberMap != null) {
                        for (Map.Entry<String, PageViewDimMember> entry : pageViewDimMemberMap.entrySet()) {
                            dimMemberMap.put(entry.getKey(), new CellDimMember(entry.getValue().isIsleaf(), entry.getValue().getNumber()));
                        }
                    }
                    // If the row, column and page members together do not cover every row/col
                    // dimension of the template, the cell cannot be resolved. The status bar is
                    // cleared and the float-row menu removed.
                    if (dimMemberMap.size() != this.getTemplateModel().getRowcolDims().size()) {
                        setStatusBarContent("", "", "");
                        getspreadContainer().deleteContextMenuItems("insertFloatRows");
                        return;
                    }
                }

                StringBuilder sb = new StringBuilder();
                Map<String, Long> dimensionViews = this.getSpreadManager().getDimemsionViews();
                Dimension dim;
                //保存浮动维
                this.getPageCache().put("floatDimNumber", floatDimNumber);
                if (floatDimNumber != null) {
                    getspreadContainer().addContextMenuItems("insertFloatRows", ResManager.loadKDString("插入浮动行", "ContextMenuItemsEnum_33", "epm-eb-spread"), new ContextMenuWorkArea().setViewport(true));
                } else {
                    getspreadContainer().deleteContextMenuItems("insertFloatRows");
                }
                // A data cell (no header dimension found) lists every resolved dimension. A header
                // cell shows only its own dimension's member.
                if (cell == null || dimnumber == null) {
                    for (Map.Entry<String, CellDimMember> entry : dimMemberMap.entrySet()) {
                        if (entry.getValue() == null)
                            continue;
                        dim = this.getModelCacheHelper().getDimension(entry.getKey());
                        if (dim != null) {
                            sb.append(dim.getName()).append("：");
                            Member m = this.getModelCacheHelper().getMember(entry.getKey(), DimensionViewServiceHelper.getViewId(dimensionViews, entry.getKey(), areaInfo.getMultiAreaManager().getAreaIndex()), entry.getValue().getDimMemberNumber());
                            if (m != null) {
                                sb.append(m.getNumber()).append(" ").append(m.getName()).append("，");
                            }
                        }
                    }
                } else {
                    //多属性，系统属性和自定义属性，需要区分
                    dim = this.getModelCacheHelper().getDimension(dimnumber);
                    if (dim != null) {
                        sb.append(dim.getName()).append("：");
                        // Property cells need both "typename" and "memnum". Without either, only
                        // the dimension name is appended.
                        if (TemplateHelper.checkPropertyCell(cell)) {//属性
                            if (cell.containsUserObjectKey("typename") && cell.containsUserObjectKey("memnum")) {
                                String value = cell.getValue() == null ? "" : cell.getValue().toString();
                                String property = ResManager.loadResFormat("属性[%1：%2]", "FixReportProcess_11", "epm-eb-formplugin",
                                        cell.getUserObject("typename"), value);
                                Member m = this.getModelCacheHelper().getMember(dimnumber, DimensionViewServiceHelper.getViewId(dimensionViews, dimnumber, areaInfo.getMultiAreaManager().getAreaIndex()), String.valueOf((Object) cell.getUserObject("memnum")));
                                if (m != null) {
                                    sb.append(m.getNumber()).append(" ").append(m.getName()).append(" ").append(property).append("，");
                                }
                            }
                        } else {
                            if (cell.containsUserObjectKey("number")) {
                                Member m = this.getModelCacheHelper().getMember(dimnumber, DimensionViewServiceHelper.getViewId(dimensionViews, dimnumber, areaInfo.getMultiAreaManager().getAreaIndex()), String.valueOf((Object) cell.getUserObject("number")));
                                if (m != null) {
                                    sb.append(m.getNumber()).append(" ").append(m.getName()).append("，");
                                }
                            }
                        }
                    }
                }
                //去掉末尾的逗号
                if (sb.length() > 0) {
                    // Drops the last character, which is the separator appended after the last
                    // entry. When nothing was appended, the status bar is left unchanged.
                    sb.setLength(sb.length() - 1);
                    setStatusBarContent("", sb.toString(), "");
                }
            } else {
                setStatusBarContent("", "", "");
                getspreadContainer().deleteContextMenuItems("insertFloatRows");
                return;
            }
        } else {
            setStatusBarContent("", "", "");
            getspreadContainer().deleteContextMenuItems("insertFloatRows");
            return;
        }
    }

    /**
     * Order matters: default members are refreshed first, the filter map is rebuilt from them, the
     * data is recreated, and filtered rows are hidden. Finally the selection shrinks to the single
     * top-left cell of the previous selection.
     */
    private void refreshSpreadAfterSave() {
        // 刷新维度成员的值
        this.refreshDefaultDimMember();
        // 重新设置过滤成员
        this.setFilterMemberMap(this.getFilterWithFilterAndCentralized());
        this.afterCreateNewData(null);
        this.handleFilterHidden(this.getFilterWithFilterAndCentralized());

        SpreadSelector selector = getSpreadSelector();
        if (selector != null) {
            getSpreadContainer().setSelections(new CellArea(selector.getStartRow(), selector.getStartCol(), 1, 1), true);
        }
    }

    /**
     * Maps each page F7 to its dimension number and stores the chosen member ids in the page
     * cache. F7s without a value are skipped. A missing mapping throws.
     */
    protected void refreshDefaultDimMember() {
        Map<String, String> mapping = this.getDimMapping();
        if (mapping == null) {
            throw new KDBizException(ResManager.loadKDString("页面维维度映射为空，请打开页面重试。", "FixReportProcess_12", "epm-eb-formplugin"));
        }
        Map<String, Long> defaultDimMember = new HashMap<>(16);
        mapping.forEach((f7key, dimnumber) -> {
                    DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue(f7key);
                    if (dynamicObject != null) {
                        defaultDimMember.put(dimnumber, dynamicObject.getLong("id"));
                    }
                    // The entity F7's own filter becomes the extra filter for the entity
                    // dimension. If the control has no filter, the previous extra filter is kept.
                    if (f7key.equals("ebf7_entity")) {
                        // 按照实体控件的过滤条件过滤
                        BasedataEdit basedataEdit = (BasedataEdit) this.getView().getControl(f7key);
                        if (basedataEdit != null && basedataEdit.getQFilter() != null) {
                            // A new map replaces the whole extra filter set, so only the entity
                            // entry remains.
                            Map<String, QFilter> extraQfilter = new HashMap<>(16);
                            extraQfilter.put(SysDimensionEnum.Entity.getNumber(), basedataEdit.getQFilter());
                            this.setExtraQfilter(extraQfilter);
                        }
                    }
                }
        );
        // Stored serialized under "defaultDimMember", replacing any earlier value.
        this.getPageCache().put("defaultDimMember", ObjectSerialUtil.toByteSerialized(defaultDimMember));
    }

    @Override
    public void cellValueUpdate(CellValueEvent cellValueEvent) {
        super.cellValueUpdate(cellValueEvent);
        ECell cell = cellValueEvent.getCell();
        // Edits are rejected when float members are inserted, for property cells ("isproperty" =
        // "1") and for cells marked as fixed members.
        if (floatMembersInserted() || cell == null || "1".equals(cell.getUserObject("isproperty")) || "true".equals(cell.getUserObject("fixMember"))) {
            cellValueEvent.setCancel(true);
            return;
        }

        AreaInfo areaInfo = cellValueEvent.getAreaInfo();
        String metricMember = null;
        MetricDataTypeEnum metricDataType = null;
        //首先在页面维中找到指标
        PageViewDimMember pageViewDimMember = (PageViewDimMember) getSpreadManager().getPageViewDims().get(SysDimensionEnum.Metric.getNumber());
        if (pageViewDimMember == null) {
            pageViewDimMember = (PageViewDimMember) areaInfo.getMultiAreaManager().getAreaPageViewDims().get(SysDimensionEnum.Metric.getNumber());
        }
        if (pageViewDimMember != null) {
            // A null view id looks the metric up without a dimension view.
            Member cacheMember = getModelCacheHelper().getMember(SysDimensionEnum.Metric.getNumber(), null, pageViewDimMember.getNumber());
            if (cacheMember != null) {
                metricMember = cacheMember.getNumber();
                metricDataType = MetricDataTypeEnum.getByIndex(cacheMember.getDatatype());
            }
        }
        if (metricDataType == null) {
            //页面维没找到则查看所在的单元格
            MetricCellDimMember metricCellDimMember = getMetricCellDimMember(areaInfo);
            if (metricCellDimMember != null) {
                metricMember = metricCellDimMember.getDimMemberNumber();
                metricDataType = MetricDataTypeEnum.getByIndex(metricCellDimMember.getDatatype());
            }
        }
        //校验数据类型
        boolean changed = false;
        if (metricDataType != null) {
            // Rate, currency and non-monetary metrics all require a double value.
            if (MetricDataTypeEnum.RATE == metricDataType
                    || MetricDataTypeEnum.CURRENCY == metricDataType
                    || MetricDataTypeEnum.NONMONETARY == metricDataType) {//校验双精度
                changed = checkDataIsDouble(cellValueEvent);
            } else if (MetricDataTypeEnum.DATE == metricDataType) {//校验时间
                changed = checkDataIsDate(cellValueEvent);
            } else if (MetricDataTypeEnum.ENUM == metricDataType) {//校验枚举
                if (checkEnumValueIsValid(metricMember, cellValueEvent.getNewValue())) {
                    changed = true;
                } else {
                    // An invalid enum value clears the cell. changed stays false, so no adjustment
                    // is recorded.
                    cellValueEvent.setSetValueNull(true);//如果枚举不是有效值，则清空
                }
            } else if (MetricDataTypeEnum.TEXT == metricDataType) {//校验文本
                changed = checkTextIsValid(cellValueEvent);
                //无需处理的，则放行
            } else {
                changed = true;
            }

            //如果格式校验通过，才允许保存
            if (changed) {
                Object newValue = cellValueEvent.getNewValue();
                // 文本值过长时取重置值
                if (MetricDataTypeEnum.TEXT == metricDataType && newValue != null &&
                        newValue.toString().length() > 600) {
                    newValue = cellValueEvent.getResetValue();
                }
                // Cell row/col are relative to the area. Adding the area start gives sheet
                // coordinates, e.g. area row start 5 plus cell row 2 gives row 7.
                Map<String, String> memberMap = getMemberMapByCell(cell.getRow() + areaInfo.getRow_start(), cell.getCol() + areaInfo.getCol_start());
                if (memberMap != null && !memberMap.isEmpty()) {
                    //隐藏的行列不记录调整
                    List<Integer> hiddenRow = new ArrayList<>(16);
                    List<Integer> hiddenCol = new ArrayList<>(16);
                    int rowStart = areaInfo.getRow_start();
                    int colStart = areaInfo.getCol_start();
                    String hiddenInfo = getPageCache().get("hiddenRowAndColInfo");
                    if (StringUtils.isNotEmpty(hiddenInfo)) {
                        // The cached JSON holds "row" and "col" lists of sheet indices. An edit in
                        // a hidden row or column returns here, before the data-changed flag is
                        // updated.
                        Map<String, List<Integer>> map = SerializationUtils.fromJsonString(hiddenInfo, Map.class);
                        if (CollectionUtils.isNotEmpty(map.get("row")))
                            hiddenRow = map.get("row");
                        if (CollectionUtils.isNotEmpty(map.get("col")))
                            hiddenCol = map.get("col");
                    }
                    if (hiddenRow.contains(cell.getRow() + rowStart) || hiddenCol.contains(cell.getCol() + colStart)) {
                        return;
                    }
                    // Keys the adjustment cache per page and process, so two open reports do not
                    // share records.
                    String cacheKey = getView().getPageId() + "#" + getProcessId();
                    // Adjustments are only recorded while the report is incomplete or underway.
                    if (BgTaskStateEnum.INCOMPLETE.getNumber().equals(getPageCache().get("current_report_status"))
                            || BgTaskStateEnum.UNDERWAY.getNumber().equals(getPageCache().get("current_report_status"))) {

                        getDimenDataLocalCache(getTemplateModel().getTemplateBaseInfo().getDatasetID(),
                                cell.getRow() + areaInfo.getRow_start(), cell.getCol() + areaInfo.getCol_start());
                        Object value = getUnitValue(cellValueEvent.getNewValue(), metricDataType, memberMap.get(SysDimensionEnum.Metric.getNumber()));
                        Object oldValue = getUnitValue(cellValueEvent.getOldValue(), metricDataType, memberMap.get(SysDimensionEnum.Metric.getNumber()));
                        //非自定义成员不进入调整流水缓存
                        String jsonKey = JSON.toJSONString(AdjustServiceHelper.removeCustomDimNoneMember(memberMap, getModelCacheHelper()));
                        // xy2Pos takes the column first, then the row.
                        String posStr = ExcelUtils.xy2Pos(cell.getCol() + areaInfo.getCol_start(), cell.getRow() + areaInfo.getRow_start());
                        AdjustRecordHelper.saveAdjCellsCache(cacheKey, posStr, jsonKey, oldValue, value);
                        // The adjust record page is only notified when its page model is cached,
                        // i.e. when it is open.
                        if (getView().getPageCache().get("adjPageModel_" + getProcessId()) != null) {
                            CommandParam cmd = new CommandParam("bgm_rptpreparation", "eb_adjustrecord", "updateValue",
                                    new Object[]{posStr, jsonKey, oldValue, value});
                            sendMsg(getView(), cmd);

                        }
                    }
                    // The data-changed flag follows whether any adjustment is cached. It is not
                    // based on this edit alone.
                    if (!AdjustRecordCacheHelper.getAdjustRecordCache(cacheKey).isEmpty()) {
                        areaInfo.getMultiAreaManager().getData().getDataSheet().setIsdatachanged(true);
                    } else {
                        areaInfo.getMultiAreaManager().getData().getDataSheet().setIsdatachanged(false);
                    }
                }
                //枚举类型恢复单元格的原始值
                if (MetricDataTypeEnum.ENUM == metricDataType) {
                    // Enum cells are put back to their original value after the edit is recorded.
                    cell.setValue(cellValueEvent.getOriginValue());
                }
            }
        }
    }

    /**
     * 从页面维取得指标
     */
    private String getMetricNumberFromPageView() {
        PageViewDimMember pageViewDimMember = (PageViewDimMember) getSpreadManager().getPageViewDims().get(SysDimensionEnum.Metric.getNumber());
        if (pageViewDimMember != null) {
            return pageViewDimMember.getNumber();
        }
        return null;
    }

    /**
     * 从当前单元格获取指标
     */
    private MetricCellDimMember getMetricCellDimMember(AreaInfo areaInfo) {
        // Row members are checked before column members. Null is returned when neither holds a
        // MetricCellDimMember or both relative indices are negative.
        if (areaInfo != null && (areaInfo.getRelativerow() >= 0 || areaInfo.getRelativecol() >= 0)) {
            Map<String, CellDimMember> dimMemberMap = null;
            if (areaInfo.getRelativerow() >= 0) {
                dimMemberMap = areaInfo.getMultiAreaManager().getRowpartitionDimMemsByRow(areaInfo.getRelativerow());
                if (dimMemberMap != null && dimMemberMap.get(SysDimensionEnum.Metric.getNumber()) instanceof MetricCellDimMember) {
                    return (MetricCellDimMember) dimMemberMap.get(SysDimensionEnum.Metric.getNumber());
                }
            }
            if (areaInfo.getRelativecol() >= 0) {
                dimMemberMap = areaInfo.getMultiAreaManager().getColpartitionDimMemsByCol(areaInfo.getRelativecol());
                if (dimMemberMap != null && dimMemberMap.get(SysDimensionEnum.Metric.getNumber()) instanceof MetricCellDimMember) {
                    return (MetricCellDimMember) dimMemberMap.get(SysDimensionEnum.Metric.getNumber());
                }
            }
            return null;
        } else {
            return null;

        }
    }

    /**
     * Runs drillthrough through a task execute plugin bound to this view. The process id, process
     * type and the cached ReportOrTaskPojo are copied into its page cache first. Business
     * exceptions show their own message; any other failure shows a generic "select a valid cell"
     * message.
     */
    public void drillthrough(Object param) {
        try {
            IBgTaskExecutePlugin taskPlugin = new BgTaskExecutePlugin();
            taskPlugin.setView(getView());
            taskPlugin.initialize();
            taskPlugin.getView().getPageCache().put("processId", getProcessId() + "");
            taskPlugin.getView().getPageCache().put("processType", getProcessType());

            CacheUtils.put(taskPlugin.getView().getPageCache(), ReportOrTaskPojo.class.getName(), CacheUtils.get(getPageCache(), ReportOrTaskPojo.class.getName()));
            new ShowInfoCommand("drillthrough").execute(taskPlugin);
        } catch (KDBizException e) {
            getView().showErrorNotification(e.getMessage());
        } catch (Exception e) {
            getView().showErrorNotification(ResManager.loadKDString("请选择有效的单元格。", "FixReportProcess_14", "epm-eb-formplugin"));
        }
    }

    @Override
    public void virtualModelCallBack(Object dataInfo) {
        // Re-entry guard for scroll refreshes, kept in the page cache. The finally block below
        // always resets it to "false", even on calls that never set it.
        if("true".equals(getPageCache().get("refreshInprogress")))
            return;
        try {
            if(dataInfo instanceof LinkedHashMap) {
                getPageCache().put("refreshInprogress", "true");
                LinkedHashMap<String, Integer> data = (LinkedHashMap<String, Integer>) ((LinkedHashMap) dataInfo).get("data");
                String prevTopRow = getPageCache().get("prevTopRow");
                Integer topRow = data.get("topRow");
                boolean isUpScore = false;
                if(StringUtils.isNotEmpty(prevTopRow)){
                    int preIndex = Integer.parseInt(prevTopRow);
                    // Scrolling counts as up when the new top row is above the start row kept from
                    // the last refresh. With nothing kept yet, the callback counts as scrolling
                    // down.
                    isUpScore = topRow < preIndex;
                }
                OlapQuerySync.ViewArea viewArea = new OlapQuerySync.ViewArea(data.get("topRow"), data.get("bottomRow"), data.get("leftCol"), data.get("rightCol"));
                // The raw viewport is cached before it is widened for fixed viewports.
                cacheLastViewArea(viewArea);
                viewArea = handleFixViewPort(viewArea, data.get("fixedViewport"));
                OlapQuerySync.ViewArea viewAreaToRefresh = viewAreaToRefresh(viewArea, isUpScore);
                if (viewAreaToRefresh != null && getSpreadManager() != null) {
                    // Keeps the start of the range actually refreshed, which can be above the raw
                    // top row after widening, as the baseline for the next up/down check.
                    getPageCache().put("prevTopRow", viewAreaToRefresh.getStartrow() + "");
                    removeRemarkCol();
                    refreshCellData(false, viewAreaToRefresh, false);
                }else {
                    if(getVersionConstrastResultFromCache()!=null){
                        updateCellColorByVersionConstrast(null,false);
                    }
                    // nothing was refreshed: skip the filter and style updates below
                    return;
                }
            }
        }
        catch (Exception ex)
        {
            logger.error(ex);
            this.getView().showErrorNotification(ThrowableHelper.getMessage(ex));
        }finally {
            // This runs on every exit from the try, including the early return, so a failed or
            // skipped refresh never leaves the guard at "true".
            getPageCache().put("refreshInprogress", "false");
        }

        // Execution gets here after a successful refresh, after a caught exception, and when
        // dataInfo is not a LinkedHashMap. Only the branch that refreshed nothing skips these
        // updates.
        String memberCacheStr=getPageCache().get(getProcessId()+ "filterMemberCache");
        Map<String,List<MemberCondition>> memberCacheMap=new HashMap<>(16);
        if (kd.bos.util.StringUtils.isNotEmpty(memberCacheStr)) {
            memberCacheMap=(Map<String,List<MemberCondition>>) ObjectSerialUtil.deSerializedBytes(memberCacheStr);
        }
        setFilterMemberMap(Collections.singletonList(memberCacheMap));
        handleFilterHidden(this.getFilterWithFilterAndCentralized());
        this.updateCellColorByExamineCheckResult(Collections.emptyList(),Collections.emptyMap());
        this.setRemarkColStyle("remarkColRel"+this.getProcessId());

        this.updateCellColorByVersionConstrast(null,false);
    }


    @Override
    protected OlapQuerySync.ViewArea viewAreaToRefresh(OlapQuerySync.ViewArea viewArea, boolean isUpScore) {
        OlapQuerySync.ViewArea viewAreaToRefresh = super.viewAreaToRefresh(viewArea, isUpScore);
        return viewAreaToRefresh;
    }

    /**
     * Widens the rows of the view area to cover the first fixed viewport whose top or bottom row
     * has not been refreshed yet, so its rows get data with the scrolled rows. Columns are kept.
     * Example: view rows 40..80 with an unrefreshed fixed viewport 0..3 becomes rows 0..80. Later
     * unrefreshed viewports wait for another callback. The area is returned unchanged when no
     * viewport list is given.
     */
    private OlapQuerySync.ViewArea handleFixViewPort(OlapQuerySync.ViewArea viewArea, Object fixViewPortObj) {
        if (viewArea == null || !(fixViewPortObj instanceof ArrayList)) {
            return viewArea;
        }
        ArrayList fixViewPorts = (ArrayList)fixViewPortObj;
        refreshRows = this.getRefreshedRows();

        for (Object vpObject : fixViewPorts) {
            if (vpObject instanceof LinkedHashMap) {
                Integer fixTopRow = (Integer)((LinkedHashMap)vpObject).get("topRow");
                Integer fixBottomRow = (Integer)((LinkedHashMap)vpObject).get("bottomRow");
                if (!refreshRows.contains(fixTopRow) || !refreshRows.contains(fixBottomRow)) {
                    Integer topRow = Math.min(fixTopRow, viewArea.getStartrow());
                    Integer bottomRow = Math.max(fixBottomRow, viewArea.getEndrow());
                    this.logger.info("handleFixViewPort " + vpObject + ": " + viewArea + " changed to topRow=" + topRow + ", bottomRow=" + bottomRow);
                    return new OlapQuerySync.ViewArea(topRow, bottomRow, viewArea.getStartcol(), viewArea.getEndcol());
                }
            }
        }

        return viewArea;
    }

    // 获取当前视图范围内的所有维度值
    public Map<String, Set<CellDimMember>> getAllDimensionMembers(OlapQuerySync.ViewArea viewArea) {
        FixSpreadManager fixSpreadManager = (FixSpreadManager)this.getSpreadManager();
        List<MultiAreaManager> multiAreaManagers = null;
        if (fixSpreadManager != null && (multiAreaManagers = fixSpreadManager.getMultiAreaManager()) != null) {
            Map<String, Set<CellDimMember>> membersWithinView = new HashMap<>(16);
            for (MultiAreaManager multiAreaManager : multiAreaManagers) {
                String areaIndex = multiAreaManager.getAreaIndex();
                List<String> row_dimnums = multiAreaManager.getRowpartitionDims();
                List<String> col_dimnums = multiAreaManager.getColpartitionDims();
                List<List<CellDimMember>> rowPartitionDimMems = multiAreaManager.getRowpartitionDimMems();
                Map<String, Integer> rowDimPosMap = DimPropertyHelper.getDimPosMap(multiAreaManager.getRowHeaders());
                Map<String, Integer> colDimPosMap = DimPropertyHelper.getDimPosMap(multiAreaManager.getColHeaders());

                List<Set<CellDimMember>> rowdimMems = new ArrayList<>(16);
                List<Set<CellDimMember>> coldimMems = new ArrayList<>(16);
                row_dimnums.forEach(e -> rowdimMems.add(new HashSet<>(16)));
                col_dimnums.forEach(e -> coldimMems.add(new HashSet<>(16)));

                boolean hasRowMembers = false;
                MultiAreaManager.ValueArea valueAreaStart = multiAreaManager.getValueAreaStart();
                int row_start = valueAreaStart.getRow_start();
                int relatedRow = -1;
                int endRow = viewArea.getEndrow();
                Set<Integer> refreshedRows = getRefreshedRows();
                for (int row = viewArea.getStartrow(); row <= endRow; row++) {
                    // Gives the row index relative to the area's value start. Rows above the start
                    // are negative and are skipped.
                    relatedRow = row - row_start;
                    if (outsideViewArea(refreshedRows, row, relatedRow)) {
                        continue;
                    }
                    List<CellDimMember> row_dimMembers = rowPartitionDimMems.get(relatedRow);
                    if(row_dimMembers == null || row_dimMembers.size() == 0) {
                        continue;
                    }
                    // Only rows whose header cells are all dimension members count. Property cells
                    // are skipped below, so rowDimPos stays aligned with the order of row_dimnums.
                    Boolean isFullDim = DimPropertyHelper.isFullDimCells(rowDimPosMap, row_dimMembers);//是否是维度成员

                    if (isFullDim) {
                        int rowDimPos = 0;
                        for (int i = 0; i < row_dimMembers.size(); i++) {
                            if (row_dimMembers.get(i) != null && !row_dimMembers.get(i).isProperty()) {
                                rowdimMems.get(rowDimPos).add(row_dimMembers.get(i));
                                rowDimPos++;
                            }
                        }
                        hasRowMembers = true;
                    }
                }
                if (hasRowMembers) {
                    for (int i = 0; i < row_dimnums.size(); i++) {
                        Set<CellDimMember> members = membersWithinView.get(row_dimnums.get(i));
                        if (members == null) {
                            members = new HashSet<>(16);
                            membersWithinView.put(row_dimnums.get(i), members);
                        }
                        members.addAll(rowdimMems.get(i));
                    }

                    for (int i = 0; i < col_dimnums.size(); i++) {
                        Set<CellDimMember> members = membersWithinView.get(col_dimnums.get(i));
                        if (members == null) {
                            members = new HashSet<>(16);
                            membersWithinView.put(col_dimnums.get(i), members);
                        }

                        // colDimPosMap must hold every column partition dimension. It gives the
                        // member's index inside each column header list.
                        int colDimPos = colDimPosMap.get(col_dimnums.get(i));
                        for (List<CellDimMember> m : multiAreaManager.getColpartitionDimMems()) {
                            if (m != null && m.get(colDimPos) != null && !m.get(colDimPos).isProperty()) {
                                members.add(m.get(colDimPos));
                            }
                        }
                    }

                    Map<String, PageViewDimMember> areaPageViewDims = multiAreaManager.getAreaPageViewDims();
                    for (Map.Entry<String, PageViewDimMember> entry : areaPageViewDims.entrySet()) {
                        Set<CellDimMember> members = membersWithinView.get(entry.getKey());
                        if (members == null) {
                            members = new HashSet<>(16);
                            membersWithinView.put(entry.getKey(), members);
                        }
                        members.add(new CellDimMember(entry.getValue().isIsleaf(), entry.getValue().getNumber(), multiAreaManager.getAreaIndex()));
                    }
                }

                //补充PartitionIndex信息。
                for (Set<CellDimMember> cellDimMembers : membersWithinView.values()) {
                    cellDimMembers.forEach(e -> {
                        if(e.getPartition() == null) {
                            e.setPartition(areaIndex);
                        }
                    });
                }
            }

            if(membersWithinView.isEmpty()) {
                return null;
            }
            for (Map.Entry<String, Set<CellDimMember>> entry : membersWithinView.entrySet()) {
                if(entry.getValue() == null || entry.getValue().isEmpty()) {
                    // A single empty dimension makes the whole result null.
                    return null;
                }
            }
            Map<String, Set<CellDimMember>> alldimensionWithMembers = new HashMap<>(16);
            for (Map.Entry<String, Set<CellDimMember>> entry : membersWithinView.entrySet()) {
                alldimensionWithMembers.put(entry.getKey(), entry.getValue());
            }
            logger.info("spreadManager allDimWithMems: " + SerializationUtils.toJsonString(fixSpreadManager.getAlldimensionWithMembers()));
            Map<String, Set<String>> alldimensionWithMembers_str = (Map<String, Set<String>>)ObjectSerialUtil.deSerializedBytes(ObjectSerialUtil.toByteSerialized(fixSpreadManager.getAlldimensionWithMembers()));
            for (Map.Entry<String, Set<String>> entry : alldimensionWithMembers_str.entrySet()) {
                // computeIfAbsent keeps the members found in the view and only adds dimensions the
                // view did not yield.
                alldimensionWithMembers.computeIfAbsent(entry.getKey(), f -> toSetCellDimMember(entry.getValue()));
            }
            logger.info("alldimensionWithMembers: " + SerializationUtils.toJsonString(alldimensionWithMembers));
            return alldimensionWithMembers;
        } else {
            return null;
        }
    }

    /**
     * A row is skipped when it was already refreshed, which is checked only while a view is
     * attached, or when it lies above the area's value start.
     */
    protected boolean outsideViewArea(Set<Integer> refreshedRows, int row, int relatedRow) {
        return  ((this.getView() != null && refreshedRows.contains(row)) ) || relatedRow < 0;
    }

    private Set<CellDimMember> toSetCellDimMember(Set<String> origin) {
        if (origin != null) {
            Set<CellDimMember> target = new HashSet<>(origin.size());
            origin.forEach(e -> target.add(new CellDimMember(e)));
            return target;
        }
        return null;
    }


    /**
     * Maps dimension number to member number for the selection's start cell. It uses the row and
     * column header members, then the area page dimensions, and for every other dimension the
     * first member of the spread manager's set, or "" when that set is empty. The result follows
     * the dataset's dimension order. The map is empty when the cell is outside a value area, a
     * header member is null, or the count differs from the template's row and column dimensions.
     */
    public Map<String,String> getMemberMapByCell(String range) {
        Map<String,String> allDimMap = new LinkedHashMap<>(16);
        //根据选择的起始位置 确定当前使用的多维区域以及固定区域
        int col = this.getSpreadSelector().getStartCol();
        int row = this.getSpreadSelector().getStartRow();
        AreaInfo areaInfo = this.getSpreadManager().getAreaInfoByRowCol(row, col);
        if (areaInfo != null && areaInfo.getRelativerow() >= 0 && areaInfo.getRelativecol() >= 0) {
            Map<String, CellDimMember> dimMemberMap = new LinkedHashMap<>();
            Map<String, CellDimMember> rowMems = areaInfo.getMultiAreaManager().getRowpartitionDimMemsByRow(areaInfo.getRelativerow());
            if (rowMems != null) {
                dimMemberMap.putAll(rowMems);
            }
            // Column members are put after row members, so on a shared key the column member wins.
            // Page dimensions below override both.
            Map<String, CellDimMember> colMems = areaInfo.getMultiAreaManager().getColpartitionDimMemsByCol(areaInfo.getRelativecol());
            if (colMems!= null) {
                dimMemberMap.putAll(colMems);
            }

            for (Map.Entry<String, CellDimMember> entry : dimMemberMap.entrySet()) {
                if(entry.getValue() == null) {
                    return allDimMap;
                }
            }

            Map<String, PageViewDimMember> pageViewDimMemberMap = areaInfo.getMultiAreaManager().getAreaPageViewDims();
            if (pageViewDimMemberMap != null) {
                for (Map.Entry<String, PageViewDimMember> entry : pageViewDimMemberMap.entrySet()) {
                    dimMemberMap.put(entry.getKey(),  new CellDimMember(entry.getValue().isIsleaf(), entry.getValue().getNumber()));
                }
            }

            if (dimMemberMap.size() != this.getTemplateModel().getRowcolDims().size()) {
                return allDimMap;
            }
            Map<String,String> rowColDimMap = dimMemberMap.entrySet().stream().collect(Collectors.toMap(key->key.getKey()
                    ,value->value.getValue().getDimMemberNumber()));

            Map<String,Set<String>> allDimMems = areaInfo.getMultiAreaManager().getEbSpreadManager().getAlldimensionWithMembers();
            //按照报表模板中配置的页面维度和分析结果的行列维度 来生成维度信息
            for(Map.Entry<String,Set<String>> dimMem : allDimMems.entrySet()) {
                String curDim = dimMem.getKey();
                if(rowColDimMap.containsKey(curDim)) {
                    allDimMap.put(dimMem.getKey(),rowColDimMap.get(curDim));
                }else {
                    String curMem = "";
                    if(dimMem.getValue() != null && dimMem.getValue().size() > 0) {
                        // Takes the first member in the set's iteration order.
                        curMem = dimMem.getValue().iterator().next();
                    }
                    allDimMap.put(dimMem.getKey(),curMem);
                }
            }
            //按照当前数据集维度的顺序进行重新排序
            Long datasetId = getTemplateModel().getTemplateBaseInfo().getDatasetID();
            List<Dimension> dimensions = getModelCacheHelper().getDimensionList(datasetId);
            List<String> orderDims = dimensions.stream().map(dimsion->dimsion.getNumber()).collect(Collectors.toList());
            Map<String,String> result = AttachmentHelper.sortDimByDataSet(allDimMap,orderDims);
            return result;

        } else {
            return allDimMap;
        }
    }

    @Override
    public int refreCellTags(String memberskeyStr, String remark, Boolean isShow) {
        Map<String,Integer> dimindexs=this.getDimIndex();
        dimindexs=AttachmentHelper.sortDimNumByPos(dimindexs);
        List<String> allDimNums =dimindexs.keySet().stream().collect(Collectors.toList());
        MembersKey selMembersKey = AttachmentHelper.getMembersKeyByStr(memberskeyStr,allDimNums);
        MembersKey membersKey=new MembersKey();
        List<String> attachementRanges=new ArrayList<>(16);
        Map<String, String> rangesRemarkMap=new HashMap<>(16);
        for(MultiAreaManager multiAreaManager : this.getSpreadManager().getMultiAreaManager()) {
            multiAreaManager.getValueAreaStart();
            Point startpoint = multiAreaManager.getStartpoint();

            Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(multiAreaManager.getAreaRange().toString(),startpoint);
            List<String> row_dimnums = multiAreaManager.getRowpartitionDims();
            List<String> col_dimnums = multiAreaManager.getColpartitionDims();
            int rowHeadDimsCount=row_dimnums.size();
            int colHeadDimsCount=col_dimnums.size();
            //加上属性的行列数量
            if (multiAreaManager.getDimPropertys()!=null){
                rowHeadDimsCount+= DimPropertyHelper.getPropertyCount(multiAreaManager.getDimPropertys(),row_dimnums);
                colHeadDimsCount+= DimPropertyHelper.getPropertyCount(multiAreaManager.getDimPropertys(),col_dimnums);
            }

            multiAreaManager.getData().getDataSheet();
            for (int row = 0; row < multiAreaManager.getRowpartitionDimMems().size(); ++row) {
                // When floatonWhere is 1, the column header rows sit above the data, so rows shift
                // by the column header count. Example: two column header rows put row 0 at
                // relative row 2.
                int relativerow = multiAreaManager.getFloatonWhere() == 1 ? row+colHeadDimsCount : row;
                List<CellDimMember> row_dimMembers = multiAreaManager.getRowpartitionDimMems().get(row);
                for(int col = 0; col < multiAreaManager.getColpartitionDimMems().size(); ++col) {
                    List<CellDimMember> col_dimMembers = multiAreaManager.getColpartitionDimMems().get(col);
                    // Only column header lists exactly as long as the header count, dimensions
                    // plus properties, describe a data column.
                    if(col_dimMembers != null && col_dimMembers.size() != 0 && col_dimMembers.size() == colHeadDimsCount) {
                        membersKey=new MembersKey();
                        String metricType = this.getDimNumbers(membersKey, dimindexs,row_dimnums,col_dimnums, row_dimMembers, col_dimMembers, multiAreaManager);
                        if (metricType == null) {
                            continue;
                        }
                        // Likewise, when floatonWhere is 0 the row headers sit left of the data,
                        // so columns shift by the row header width. Other values get no shift.
                        int relativecol = multiAreaManager.getFloatonWhere() == 0 ? col+rowHeadDimsCount : col;
                        if(selMembersKey.equals(membersKey)) {
                            // xy2Pos takes the column first, then the row, both offset by the
                            // area's absolute data point.
                            String axis=ExcelUtils.xy2Pos(relativecol+dataPoint.x,relativerow+dataPoint.y);
                            attachementRanges.add(axis);
                            rangesRemarkMap.put(axis,remark);
                        }
                    }
                }
            }
        }
        if(attachementRanges.size()>0){
            AttachmentHelper.setTaskCellTagsByRange(attachementRanges,isShow,this.spreadContainer);
        }
        if(rangesRemarkMap.size()>0){
            AttachmentHelper.setCellCommonByRange(rangesRemarkMap,isShow,this.spreadContainer);
        }
        return attachementRanges.size();
    }

    @Override
    public int resetCellTags(List<Map<String, String>> rangeList) {
        List<Map<String, Object>> commentList = new ArrayList(16);
        List<Map<String, Object>> cellTagList = new ArrayList(16);
        for (Map<String, String> ran : rangeList) {
            for (Map.Entry<String, String> entry : ran.entrySet()) {
                String row = entry.getKey();
                String col = entry.getValue();
                Map<String, Object> comment = AttachmentHelper.getComment(Integer.parseInt(row), Integer.parseInt(col), "", false);
                Map<String, Object> cellTag = AttachmentHelper.getCellTag(Integer.parseInt(row), Integer.parseInt(col), false, 1);
                commentList.add(comment);
                cellTagList.add(cellTag);
            }
        }

        if (cellTagList.size() > 0) {
            AttachmentHelper.setTaskCellTagsByRange(cellTagList, this.spreadContainer);
        }

        if (commentList.size() > 0) {
            AttachmentHelper.setCellCommonByRange(commentList, this.spreadContainer);
        }
        return cellTagList.size();
    }


    public Set<String> getRowDimRelationMemNum(String dim) {
        Map<String,String> dimMemberMap = getBeforeDimRowMemberMapByCell();
        return getDimRelationMemNum(dim,dimMemberMap);
    }

    /***
     * 获取之前的行成员map
     * */
    public Map<String,String> getBeforeDimRowMemberMapByCell() {
        List<String> viewDims = this.getTemplateModel().getViewpointmembentry().stream().map(pageEntry -> pageEntry.getDimension().getNumber()).collect(Collectors.toList());
        List<String> pageDims = this.getTemplateModel().getPagemembentry().stream().map(pageEntry -> pageEntry.getDimension().getNumber()).collect(Collectors.toList());
        viewDims.addAll(pageDims);
        Map<String, String> dimMap = this.getSpreadManager().getPageViewDims().entrySet().stream().filter(kvEntry->{
            return viewDims.contains(kvEntry.getKey());
        }).collect(Collectors.toMap(Map.Entry::getKey,value->{
            return value.getValue().getNumber();
        }));
        int col = this.getSpreadSelector().getStartCol();
        int row = this.getSpreadSelector().getStartRow();
        AreaInfo areaInfo = this.getSpreadManager().getAreaInfoByRowCol(row, col);
        if (areaInfo != null && areaInfo.getRelativerow() >= 0 && areaInfo.getRelativecol() >= 0) {
            String dim = this.getDimByAreaInfo(areaInfo);
            MultiAreaManager multiAreaManager = areaInfo.getMultiAreaManager();
            Map<String, PageViewDimMember> areaPageViewDims = areaInfo.getMultiAreaManager().getAreaPageViewDims();
            if (MapUtils.isNotEmpty(areaPageViewDims)) {
                areaPageViewDims.forEach((k,v)-> dimMap.put(k,v.getNumber()));
            }
            Map<String, CellDimMember> rowMems = multiAreaManager.getRowpartitionDimMemsByRow(areaInfo.getRelativerow());

            List<String> rowpartitionDims = multiAreaManager.getRowpartitionDims();
            for(String rowdim:rowpartitionDims) {
                if(dim.equals(rowdim)){
                    // Stops at the selected cell's own dimension, so that dimension and later row
                    // dimensions are left out.
                    break;
                }
                if (rowMems.get(rowdim) != null) {
                    dimMap.put(rowdim, rowMems.get(rowdim).getDimMemberNumber());
                }
            }
            return dimMap;
        } else {
            return dimMap;
        }
    }

	/**
	 * 获取行维和其成员
	 * 
	 * @return
	 */
	public Map<String, String> getRowMemberMapByCell() {
		Map<String, String> dimMap = new LinkedHashMap<>(16);

		int col = this.getSpreadSelector().getStartCol();
		int row = this.getSpreadSelector().getStartRow();
		AreaInfo areaInfo = getSpreadManager().getAreaInfoByRowCol(row, col);
		// A cell outside every area, or at a negative position relative to its area, gets an empty
		// map rather than null.
		if (areaInfo == null || areaInfo.getRelativerow() < 0 || areaInfo.getRelativecol() < 0) {
			return dimMap;
		}

		// 行维度
		Map<String, CellDimMember> dimMemberMap = new LinkedHashMap<>();
		Map<String, CellDimMember> rowMems = areaInfo.getMultiAreaManager()
				.getRowpartitionDimMemsByRow(areaInfo.getRelativerow());
		if (rowMems != null) {
			dimMemberMap.putAll(rowMems);
		}
		// Null members map to an empty string, because Collectors.toMap rejects null values. The
		// map type it returns is unspecified, so callers should not rely on the row-dimension
		// order collected above.
		dimMap = dimMemberMap.entrySet().stream().collect(Collectors.toMap(key -> key.getKey(),
				value -> value.getValue() == null ? "" : value.getValue().getDimMemberNumber()));
		return dimMap;
	}

	/**
	 * 根据选中区域获取换行浮动维度
	 * 
	 * @return
	 */
	public List<String> getRowFloatDimByCell() {
		List<String> dimList = new ArrayList<>(16);
		Map<String, ECell> dimCellMap = getRowFloatDimCellByCell();
		if (dimCellMap == null || dimCellMap.size() == 0) {
			return dimList;
		}
		dimList = dimCellMap.keySet().stream().collect(Collectors.toList());
		return dimList;
	}

	/**
	 * 获取换行浮动维度及对应单元格信息
	 * 
	 * @return
	 */
	public Map<String, ECell> getRowFloatDimCellByCell() {
		int col = this.getSpreadSelector().getStartCol();
		int row = this.getSpreadSelector().getStartRow();
		return getRowFloatDimCellByCell(row, col);
	}

	/**
	 * 获取换行浮动维度及对应单元格信息
	 * 
	 * @param row
	 * @param col
	 */
	public Map<String, ECell> getRowFloatDimCellByCell(int row, int col) {
		Map<String, ECell> dimCellMap = new LinkedHashMap<>(16);
		AreaInfo areaInfo = getSpreadManager().getAreaInfoByRowCol(row, col);
		if (areaInfo == null || areaInfo.getRelativerow() < 0 || areaInfo.getRelativecol() < 0) {
			return dimCellMap;
		}

		// 确定左侧表头行内成员为非空的列序号，认定该列为表头部分
		List<ECell> rowCells = areaInfo.getMultiAreaManager().getData().getDataSheet().getRow(areaInfo.getRelativerow());
		String dimNum = "";
		for (ECell rowCell : rowCells) {
			if (rowCell != null && rowCell.isFloatCell()) {
				dimNum = this.getDimByAreaInfo(areaInfo, rowCell.getRow(), rowCell.getCol());
				// If two float cells resolve to the same dimension, the later cell replaces the
				// earlier one, but the key keeps its first insertion position.
				dimCellMap.put(dimNum, rowCell);
			}
		}
		return dimCellMap;
	}

	public void resetDimPropertyName() {
		try {
			ITemplateModel templateModel = getTemplateModel();

			// Area ranges and multi-area managers are paired by index, so both lists must have the
			// same order and length.
			for (int i = 0; i < templateModel.getAreaRanges().size(); i++) {
				IMultiAreaSetting multiAreaSetting = (IMultiAreaSetting) templateModel.getAreaRanges().get(i);
				MultiAreaManager areaManager = (MultiAreaManager) this.getSpreadManager().getMultiAreaManager().get(i);
				// 获取新的维度特性
				Map<String, List<PropertyObj>> newPropertyMap = TemplateHelper.reloadHeadDimensionPropertys(
						templateModel.getModelId(), multiAreaSetting.getDimPropertys());

				// 设置多区域的PropertySet
				multiAreaSetting.setDimPropertys(newPropertyMap);

				List<List<ECell>> ecellLists = areaManager.getData().getDataSheet().getTable();
				if (ecellLists == null || ecellLists.size() == 0) {
					continue;
				}
				// 获取需要更新的维度成员  和对应单元格
				List<ECell> updateECells = DimPropertyHelper.getUpdatePropertyCells(ecellLists,
						templateModel.getModelId(), getMemberDisplayType());
				if (!updateECells.isEmpty()) {
					String[] startPointSplit = areaManager.getStartpoint().split(":");
					// The start point is an "r:c" offset added to the area origin. For example,
					// "2:3" with X_start 1 and Y_start 0 gives Point(3, 3). A malformed value
					// throws here, and the outer catch reports it.
					Point startPoint = new Point(areaManager.getAreaRange().getX_start() + Integer.parseInt(startPointSplit[0]),areaManager.getAreaRange().getY_start()+Integer.parseInt(startPointSplit[1]));
					updateECells = FixTemplateProcessHelper.getRealECells(updateECells, startPoint);
					ISpreadContainer spreadContainer = getspreadContainer();
					spreadContainer.updateCellValue2(updateECells);
				}
			}

			// The template model is cached only if every area was processed without an exception.
			cacheTemplateModel();
		} catch (Exception e) {
			getView().showTipNotification(
					ResManager.loadKDString("维度属性值更新失败。", "FixReportProcess_15", "epm-eb-formplugin", new Object[0]));
		}
	}

	public Map<String, String> getMemberMapByCell(int row, int col) {
		return ReportHelper.getMemberMapByCellFix(getSpreadManager(), row, col);
	}

	public void mulCustomF7(IFormView formView, String dimNumber, List<QFilter> qFilters, Set<Long> seletedIds,
			CloseCallBack closeCallBack, Set<String> filters, Long viewId, boolean isOnlyLeaf, boolean isQuickAddNew,
			boolean multiSelect) {
		Long modelId = getTemplateModel().getTemplateBaseInfo().getModelID();
		Long dataSetId = getTemplateModel().getTemplateBaseInfo().getDatasetID();
		Long dataModelId = getTemplateModel().getTemplateBaseInfo().getBizModel();

		MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber),
				ListSelectedRow.class.getName());
		f7Param.setDatasetId(dataSetId);
		// If the template has no business model, the dataset's model is used. This must happen
		// before setBusModelId below.
		if (IDUtils.isNull(dataModelId)) {
			dataModelId = DatasetServiceHelper.getInstance().getBizModelIdByDataSetId(dataSetId);
		}
		f7Param.setMultiSelect(multiSelect);
		f7Param.setBusModelId(dataModelId);
		f7Param.setSelectIds(seletedIds);
		f7Param.setViewId(viewId);
		f7Param.setOnlySelLeaf(isOnlyLeaf);
		// This reads the view id back from f7Param, so it must come after setViewId.
		Set<Long> selectRangeIds = NewF7Utils.transMemberNumber(dimNumber, f7Param.getViewId(), filters, getModelCacheHelper());

		f7Param.setSelectRangeIds(selectRangeIds);

		if (qFilters != null) {
			f7Param.addCustomFilter(qFilters);
		}

		// backFloatF7Scopes may adjust f7Param, and it decides whether the selector opens at all.
		boolean isOpenF7 = backFloatF7Scopes(dimNumber, f7Param, seletedIds, isQuickAddNew);
		if (isOpenF7) {
			NewF7Utils.openF7(formView, f7Param, closeCallBack);
		}

	}

	@Override
	public void buildSpreadRowColDimension(int memberDisplayType, Map<String, List<PropertyObj>> propertyMap) {
		List<String> longDisplayDimNums = ReportHelper.getLongDisplayDimNums(memberDisplayType, getModelCacheHelper());

		FixSpreadManager spreadManager = (FixSpreadManager) this.getSpreadManager();
		List<MultiAreaManager> multiAreaManagers = spreadManager.getMultiAreaManager();

		IModelCacheHelper modelCacheHelper = getModelCacheHelper();
		List<ECell> eCells = new LinkedList<>();
		for (MultiAreaManager multiAreaManager : multiAreaManagers) {
			// Only areas whose floatonWhere is 0 get their row headers rewritten here.
			if (multiAreaManager.getFloatonWhere() != 0) {
				continue;
			}
			MultiAreaManager.ValueArea valueArea = multiAreaManager.getValueAreaStart();
			int rowStart = valueArea.getRow_start();
			int colStart = valueArea.getCol_start();

			List<String> rowDims = multiAreaManager.getRowpartitionDims();
			List<List<CellDimMember>> rowDimMems = multiAreaManager.getRowpartitionDimMems();
			Map<String, Integer> rowDimIndex = TemplateHelper.getDimPosMap(multiAreaManager.getRowHeaders());
			String longName = "";

			int index = 0;
			for (int i = 0; i < rowDims.size(); i++) {
				String dimNumber = rowDims.get(i);
				Long viewId = IDUtils.toLong(DimensionViewServiceHelper.getViewId(spreadManager.getDimemsionViews(),
						dimNumber, multiAreaManager.getAreaIndex()));

				// 找到当前dim所在的列位置
				int colPos = rowDimIndex.get(dimNumber);
				// The index restarts for each dimension and counts null rows as well, so index N
				// always maps to value-area row rowStart + N.
				index = 0;
				for (List<CellDimMember> oneRowDimMembers : rowDimMems) {

					if (oneRowDimMembers == null) {
						index++;
						continue;
					}

					CellDimMember cellDimMember = oneRowDimMembers.get(colPos);
					if (cellDimMember != null) {
						String memNumber = cellDimMember.getDimMemberNumber();

						String format = cellDimMember.getFormat();

						ECell c = new ECell();
						// For example, rowStart 5, index 2, colStart 1 and colPos 0 put the cell
						// at (7, 1).
						c.setRowAndCol(rowStart + index, colStart + colPos);

						Member member = modelCacheHelper.getMember(dimNumber, viewId, memNumber);
						// The display code falls back from showNumber to number, and to the raw
						// member number when the member is not in the cache.
						String showNumber = member == null ? memNumber
								: (member.getShowNumber() == null ? member.getNumber() : member.getShowNumber());

						// Export templates bypass all display formatting below. By default
						// isExportTemplate returns false.
						if (isExportTemplate()) {// 导出模板特殊处理
							setRowColMemberForExportTemplate(member, c, memNumber);
						} else if (StringUtils.isNotEmpty(format) && !(TotalRowTitleFormtEnum.REPORT.getIndex().equals(format))) {
							// 汇总行标题格式优先级顶级
							if (TotalRowTitleFormtEnum.NONE.getIndex().equals(format)) {
								c.setValue(cellDimMember.getPrefix() + cellDimMember.getSuffix());
							} else if (member != null) {
								String simpleName = StringUtils.isBlank(member.getSimpleName()) ? member.getName() : member.getSimpleName();
								if (TotalRowTitleFormtEnum.NAME.getIndex().equals(format)) {
									c.setValue(getCellValue(cellDimMember, member.getName()));
								} else if (TotalRowTitleFormtEnum.SIMPLE.getIndex().equals(format)) {
									c.setValue(getCellValue(cellDimMember, simpleName));
								} else if (TotalRowTitleFormtEnum.NAMENUMBER.getIndex().equals(format)) {
									c.setValue(getCellValue(cellDimMember, member.getName() + "(" + showNumber + ")"));
								} else if (TotalRowTitleFormtEnum.SIMPLENUMBER.getIndex().equals(format)) {
									c.setValue(getCellValue(cellDimMember, simpleName + "(" + showNumber + ")"));
								}
							}
						} else if (MemberDisplayTypeEnum.NUMBER.getIndex() == memberDisplayType) {
							// 维度成员编码取showNumber
							memNumber = TotalRowTitleFormtEnum.REPORT.getIndex().equals(format)
									? this.getCellValue(cellDimMember, showNumber) : showNumber;
							c.setValue(memNumber);
						} else if (member != null) {
							String simpleName = StringUtils.isBlank(member.getSimpleName()) ? member.getName()
									: member.getSimpleName();
							if (MemberDisplayTypeEnum.NAMEANDNUMBER.getIndex() == memberDisplayType
									|| MemberDisplayTypeEnum.LONGNAMENUMBER.getIndex() == memberDisplayType) {
								String value = TotalRowTitleFormtEnum.REPORT.getIndex().equals(format)
										? this.getCellValue(cellDimMember, member.getName() + ":" + showNumber)
										: member.getName() + ":" + showNumber;
								c.setValue(value);
								// 新增成员简写
							} else if (MemberDisplayTypeEnum.SIMNAMENUMBER.getIndex() == memberDisplayType) {
								String value = TotalRowTitleFormtEnum.REPORT.getIndex().equals(format)
										? this.getCellValue(cellDimMember, simpleName + ":" + showNumber)
										: simpleName + ":" + showNumber;
								c.setValue(value);
							} else if (MemberDisplayTypeEnum.SIMPLENAME.getIndex() == memberDisplayType) {
								String value = TotalRowTitleFormtEnum.REPORT.getIndex().equals(format)
										? cellDimMember.getPrefix() + simpleName + cellDimMember.getSuffix()
										: simpleName;
								c.setValue(value);
							} else if (MemberDisplayTypeEnum.NAME.getIndex() == memberDisplayType
									|| MemberDisplayTypeEnum.LONGNAME.getIndex() == memberDisplayType) {
								String value = TotalRowTitleFormtEnum.REPORT.getIndex().equals(format)
										? this.getCellValue(cellDimMember, member.getName()) : member.getName();
								c.setValue(value);
							} else if (MemberDisplayTypeEnum.LONGNUMBER.getIndex() == memberDisplayType) {
								// 维度成员编码取showNumber
								memNumber = TotalRowTitleFormtEnum.REPORT.getIndex().equals(format)
										? this.getCellValue(cellDimMember, showNumber) : showNumber;
								c.setValue(memNumber);

							}
							// The dimnumber user object is set only for cells whose member is
							// found in the cache.
							c.setUserObject("dimnumber", dimNumber);

							String longNumber = member.getLongNumber();
							if (modelCacheHelper != null) {
								if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(longNumber)) {
									longName = member.getLongName(modelCacheHelper.getParentsByOrder(viewId, member, false));
								}
							}

							// Long display types may replace the value set above with the long
							// name or long number.
							setCellValueByLongDisplayType(memberDisplayType, c, longDisplayDimNums, longName, longNumber);
							// Long name types are wrapped in prefix and suffix again, after
							// setCellValueByLongDisplayType has set the value.
							if (MemberDisplayTypeEnum.LONGNAME.getIndex() == memberDisplayType
									|| MemberDisplayTypeEnum.LONGNAMENUMBER.getIndex() == memberDisplayType) {
								c.setValue(getCellValue(cellDimMember, (String) c.getValue()));
							}
						}
						eCells.add(c);
					}
					index++;
				}
			}
		}

		if (eCells.size() > 0) {
			getspreadContainer().updateCellValue2(eCells);
			AreasStyle areasStyle = new AreasStyle();
			CellStyleInfo styleInfo = new CellStyleInfo();
			// "@" is the text format, so member codes such as "001" are not reinterpreted as
			// numbers by the spreadsheet.
			styleInfo.setFm("@");
			areasStyle.setStyle(styleInfo);
			List<CellArea> cellAreas = new LinkedList<>();
			// 将eCell的行和列传入CellArea
			eCells.forEach(e -> cellAreas.add(new CellArea(e.getRow(),e.getCol(),1,1)));
			areasStyle.setRange(cellAreas);
			getSpreadContainer().setCellStyle(Collections.singletonList(areasStyle));
		}
	}

	/**
	 * A null prefix or suffix is skipped. For example, prefix "[", value "A" and a null suffix
	 * give "[A".
	 */
	private String getCellValue(CellDimMember cellDimMember, String value) {
		String s = "";
		if (cellDimMember.getPrefix() != null) {
			s += cellDimMember.getPrefix();
		}
		s += value;

		if (cellDimMember.getSuffix() != null) {
			s += cellDimMember.getSuffix();
		}
		return s;
	}

	/**
	 * Subclasses that export templates override this together with
	 * setRowColMemberForExportTemplate.
	 */
	public boolean isExportTemplate() {
		return false;
	}

	//这里要根据导出不同的导出类型来单独设置
	public void setRowColMemberForExportTemplate(Member member, ECell c, String memNumber) {

	}

	/**
	 * 期间分解命令 平均分解
	 * 
	 * @param args
	 */
	@Override
	public void periodDistributionAverage(Object args) {
		// The superclass handler runs before the distribution checks and command.
		super.periodDistributionAverage(args);
		periodDistribution(PeriodDistributionCommand.TypeEnum.average);

	}

	/**
	 * 期间分解命令 比例分解
	 * 
	 * @param args
	 */
	@Override
	public void periodDistributionRate(Object args) {
		super.periodDistributionRate(args);
		periodDistribution(PeriodDistributionCommand.TypeEnum.rate);

	}

	/**
	 * 期间分解
	 * 
	 * @param average
	 */
	private void periodDistribution(PeriodDistributionCommand.TypeEnum average) {
		// A disabled task is rejected before the unsaved-changes check.
		if (BgTaskExecuteHelper.isTaskNotEnable(IDUtils.toLong(getPageCache().get("current_task")))) {
			this.getView().showErrorNotification(ResManager.loadKDString("该任务未启用，无法进行操作。", "CommitCommand_3",
					"epm-eb-formplugin", new Object[0]));
			return;
		}
		// The command is not run while the report has unsaved edits. The user must save first.
		if (isModified()) {// 点按钮前先保存，改为提示方式
			this.getView().showErrorNotification(ResManager.loadKDString("请先保存，再执行期间分解。",
					"PeriodDistributionCommand_2", "epm-eb-formplugin", new Object[0]));
			return;
		}
		new PeriodDistributionCommand(average).execute(this);
	}

	public void insertFloatRows(Object param) {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setShowTitle(true);
		// 先写成自己的弹窗标识
		formShowParameter.setFormId("eb_insertfloatrows");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCloseCallBack(new CloseCallBack(parentPlugin, "insertFloatRows"));
		this.getView().showForm(formShowParameter);
	}

	/**
	 * 新建调整
	 * 
	 * @param param
	 */
	public void openAdjustmementPage(Object param) {
		try {
			showAdjustTrialPage(true, false);
		} catch (Exception exp) {
			// Locks held in dLockList are released before the failure is rethrown as a
			// KDException.
			ReportAdjustUtils.unlock(dLockList);
			logger.error("FixReportProcess.openAdjustmementPage error:", exp);
			throw new KDException(exp, BosErrorCode.systemError, new Object[]{exp.getMessage()});
		}
	}

	public void orderByAsc(Object param) {

		Map<String, Object> sortMap = getSortDimnumber(false);
		String sortInfo = getPageCache().get(getSortInfoKey());
		// Sorting proceeds only when both the "dimList" and "areaIndex" entries are present.
		if (sortMap != null && sortMap.size() == 2) {
			List<String> dimList = (List<String>) sortMap.get("dimList");
			String areaIndex = (String)sortMap.get("areaIndex");

			if (CollectionUtils.isNotEmpty(dimList) && StringUtils.isNotEmpty(areaIndex)) {
				List<FixReportSortDiminfoDto> sortDtoList = new ArrayList<>(dimList.size());

				for (int i = 0; i < dimList.size(); i++) {
					// Each dimension keeps its position i, so the sort priority follows the order
					// of dimList.
					FixReportSortDiminfoDto temp = new FixReportSortDiminfoDto("0","0", i, dimList.get(i), false);
					sortDtoList.add(temp);
				}

				if (StringUtils.isNotEmpty(sortInfo)) {
					// Only this area's entry is replaced, and sort info stored for other areas is
					// kept.
					Map<String,List<FixReportSortDiminfoDto>> map = SerializationUtils.fromJsonString(sortInfo, Map.class);
					map.put(areaIndex, sortDtoList);
					getPageCache().put(getSortInfoKey(), SerializationUtils.toJsonString(map));
				} else {
					Map<String,List<FixReportSortDiminfoDto>> map = new HashMap<>(16);
					map.put(areaIndex, sortDtoList);
					getPageCache().put(getSortInfoKey(), SerializationUtils.toJsonString(map));
				}
				// The refresh runs only after new sort info has been written to the page cache.
				refreshBySortChange();
			}
		}
	}

    /**
     * 获取当前选中区域的左上角单元格对应的区域行列维度
     *
     * @param isCustom 是否自定义排序
     * @return 区域索引与排序维度列表，选中区域无效时返回null
     */
    private Map<String, Object> getSortDimnumber(boolean isCustom) {
        SpreadSelector spreadSelector = getSpreadSelector();
        AreaInfo areaInfo = null;
        // Only the top-left cell of the selection picks the area. No selector, no spread manager,
        // or no area at that cell gives null, and callers then do nothing.
        if (spreadSelector == null || getSpreadManager() == null ||
                (areaInfo = getSpreadManager().getAreaInfoByRowCol(
                        spreadSelector.getStartRow(), spreadSelector.getStartCol())) == null) {
            return null;
        }
        // A negative relative row or column means the cell is not inside the area's grid, so there
        // is nothing to sort.
        if (areaInfo.getRelativerow() < 0 || areaInfo.getRelativecol() < 0) {
            return null;
        }
        List<String> sortDimnumberList = new ArrayList<>(16);
        MultiAreaManager multiAreaManager = areaInfo.getMultiAreaManager();
        int rowPropetyCount = 0;
        int colPropetyCount = 0;
        Map<String, Integer> rowDimIndex = TemplateHelper.getDimPosMap(multiAreaManager.getRowHeaders());
        Map<String, Integer> colDimIndex = TemplateHelper.getDimPosMap(multiAreaManager.getColHeaders());
        if (multiAreaManager != null && multiAreaManager.getDimPropertys() != null) {
            rowPropetyCount += FixTemplateProcessHelper.getPropertyCount(multiAreaManager.getDimPropertys(), multiAreaManager.getRowpartitionDims());
            colPropetyCount += FixTemplateProcessHelper.getPropertyCount(multiAreaManager.getDimPropertys(), multiAreaManager.getColpartitionDims());
        }
        // When floatonWhere is 0, only the row-header columns count. These are the row partition
        // dimensions plus their property columns. For example, with 2 row dimensions and 1
        // property column, relative columns 0 to 2 qualify.
        if (areaInfo.getMultiAreaManager().getFloatonWhere() == 0) {
            if (areaInfo.getRelativecol() < areaInfo.getMultiAreaManager().getRowpartitionDims().size() + rowPropetyCount) {
                if (isCustom) {
                    sortDimnumberList.addAll(rowDimIndex.keySet());
                } else {
                    // This is the width minus one, so a single selected column gives 0 and the
                    // loop runs once. A selection whose end is before its start gives an empty
                    // list.
                    int selectColCount = spreadSelector.getEndCol() - spreadSelector.getStartCol();
                    if (selectColCount >= 0) {
                        for (int i = 0; i <= selectColCount; i++) {
                            ECell cell = areaInfo.getMultiAreaManager().getData().getDataSheet()
                                    .getECellNotAdd(areaInfo.getRelativerow(), areaInfo.getRelativecol() + i);
                            // Positions with no cell in the data sheet add no dimension.
                            if (cell != null) {
                                String dimnumber = TemplateHelper.getDimNumByPos(rowDimIndex, areaInfo.getRelativecol() + i);
                                sortDimnumberList.add(dimnumber);
                            }
                        }
                    }
                }


            }
        } else {
            // Only floatonWhere 1 uses column headers. Any other value leaves dimList empty, but
            // the map is still returned.
            if (areaInfo.getMultiAreaManager().getFloatonWhere() == 1 &&
                    areaInfo.getRelativerow() < areaInfo.getMultiAreaManager().getColpartitionDims().size() + colPropetyCount) {
                if (isCustom) {
                    sortDimnumberList.addAll(colDimIndex.keySet());
                } else {
                    int selectrowCount = spreadSelector.getEndRow() - spreadSelector.getStartRow();
                    if (selectrowCount >= 0) {
                        for (int i = 0; i <= selectrowCount; i++) {
                            ECell cell = areaInfo.getMultiAreaManager().getData().getDataSheet()
                                    .getECellNotAdd(areaInfo.getRelativerow() + i, areaInfo.getRelativecol());
                            if (cell != null) {
                                String dimnumber = TemplateHelper.getDimNumByPos(colDimIndex, areaInfo.getRelativerow() + i);
                                sortDimnumberList.add(dimnumber);
                            }
                        }
                    }
                }
            }
        }
        // The map always has exactly two entries. Callers check the size and treat an empty
        // dimList as "nothing to sort".
        Map<String, Object> sortMap = new HashMap<>(2);
        sortMap.put("areaIndex", areaInfo.getMultiAreaManager().getAreaIndex());
        sortMap.put("dimList", sortDimnumberList);
        return sortMap;
    }

    /**
     * 自定义排序
     *
     * @param param
     */
    public void orderByCustom(Object param) {
        Map<String, Object> sortMap = this.getSortDimnumber(true);
        if (sortMap == null || sortMap.size() != 2 || CollectionUtils.isEmpty((List<String>) sortMap.get("dimList"))) {
            return;
        }
        FormShowParameter form = new FormShowParameter();
        form.setFormId("eb_report_customsort");
        form.getOpenStyle().setShowType(ShowType.Floating);
        // The result of the sort form is handled by the parent plugin under the "customSort"
        // callback id.
        CloseCallBack closeCallBack = new CloseCallBack(this.parentPlugin, "customSort");
        form.setCloseCallBack(closeCallBack);
        String historyInfo = this.getPageCache().get(getSortInfoKey());
        //历史设置公共排序，找出本高级区域的自定义排序信息结构
        if (StringUtils.isNotEmpty(historyInfo)) {
            Map<String, List<Map<String, Object>>> sortInfoMap = SerializationUtils.fromJsonString(historyInfo, Map.class);
            // Saved sort info is keyed by area index. Only entries flagged custom are passed to
            // the form, ordered by their index.
            List<Map<String, Object>> sortInfo = sortInfoMap.get(sortMap.get("areaIndex"));
            if (CollectionUtils.isNotEmpty(sortInfo)) {
                List<Map<String, Object>> temp = new ArrayList<>(sortInfo.size());
                for (Map<String, Object> map : sortInfo) {
                    if (map.containsKey("custom") && (boolean) map.get("custom")){
                        temp.add(map);
                    }
                }
                if (temp.size() > 0) {
                    //排序
                    temp.sort((a, b) -> {
                        return Integer.compare((int) a.get("index"), (int) b.get("index"));
                    });
                    form.setCustomParam("historyInfo", SerializationUtils.toJsonString(temp));
                }
            }
        }
        form.setCustomParam("sortMap", SerializationUtils.toJsonString(sortMap));
        form.setCustomParam("modelid", getModelId());
        form.setCaption(ResManager.loadKDString("排序设置", "FixReportProcess_33", "epm-eb-formplugin", new Object[0]));
        this.getView().showForm(form);
    }

    /**
     * 维度排序 降序
     *
     * @param param
     */
    public void orderByDesc(Object param) {
        Map<String, Object> sortMap = this.getSortDimnumber(false);
        String sortInfo = this.getPageCache().get(getSortInfoKey());
        //本层级获取到了排序信息，则配置排序信息，刷新
        if (sortMap != null && sortMap.size() == 2) {
            List<String> dimList = (List<String>) sortMap.get("dimList");
            String areaIndex = (String) sortMap.get("areaIndex");
            if (CollectionUtils.isNotEmpty(dimList) && StringUtils.isNotEmpty(areaIndex)) {
                //创建 降序排列的排序信息
                List<FixReportSortDiminfoDto> sortDtoList = new ArrayList<>(dimList.size());
                for (int i = 0; i < dimList.size(); i++) {
                    // One entry per selected dimension, in selection order; i is its sort
                    // position.
                    FixReportSortDiminfoDto temp = new FixReportSortDiminfoDto("1", "0", i, dimList.get(i), false);
                    sortDtoList.add(temp);
                }
                //如果之前有信息，则合并，本区域的排序信息被覆盖
                if (StringUtils.isNotEmpty(sortInfo)) {
                    // Only this area's entry is replaced. Sort settings of other areas in the
                    // cache stay as they were.
                    Map<String, List<FixReportSortDiminfoDto>> map = SerializationUtils.fromJsonString(sortInfo, Map.class);
                    map.put(areaIndex, sortDtoList);
                    this.getPageCache().put(getSortInfoKey(), SerializationUtils.toJsonString(map));
                } else {
                    Map<String, List<FixReportSortDiminfoDto>> map = new HashMap<>(16);
                    map.put(areaIndex, sortDtoList);
                    this.getPageCache().put(getSortInfoKey(), SerializationUtils.toJsonString(map));
                }
                // The refresh runs after the cache is written, so it reads the new sort settings.
                refreshBySortChange();
            }
        }
    }

    /**
     * Opens the page in record mode. This skips the parent organisation check and the per-cell
     * adjust checks.
     */
    public void openAdjuestmementLogPage(Object param) {
        showAdjustTrialPage(true, true);
    }

    public void showAdjustTrialPage(boolean isExecCheck, boolean isRecord) {
        try {
            Long modelId = getModelId();
            // 查看调整记录时不校验上级组织
            BgTemplate templateBaseInfo = getTemplateBaseInfo();
            // When there is no template info, the template id passed to the check is 0.
            if (!isRecord &&
                    ApproveOptimization.getInstance().isParentEntityInApprove(getView(), templateBaseInfo != null ? templateBaseInfo.getId().longValue() : 0L, modelId)) {
                throw new KDBizException(ResManager.loadKDString("上级组织报表已提交，不允许审批调整。", "Fn_25", "epm-eb-formplugin", new Object[0]));
            }
            FormShowParameter parameter = new FormShowParameter();
            if (isExecCheck) {
                //加载动态维度的参数
                ReportAdjustUtils.loadDynamicDimenData(parameter, modelId, getTemplateModel());
                parameter.setCustomParam("reportProcessId", getProcessId());
                //设置审批单ID
                Long approveBillId = this.getApproveBillId();
                // The page has no approval bill id, so it is looked up through the report process.
                if (IDUtils.isNull(approveBillId)) {
                    approveBillId = getApproveBillIdByReportProcessId(getProcessId());
                }
                parameter.setCustomParam("approveBillId", approveBillId);
                parameter.setCustomParam("taskApproveBill", approveBillId);
                // Validation failures thrown here are caught below and shown as a tip, and the
                // page is not opened.
                loadTableData(parameter, isRecord);
            }
            // The page belongs to the parent plugin when there is one, otherwise to this plugin.
            visitNewPage(parameter, isRecord, (parentPlugin == null) ? this : parentPlugin);
        } catch (KDBizException e) {
            getView().showTipNotification(e.getMessage());
        }
    }

    /*收集选中单元格的维度数据，校验后写入调整页面参数*/
    private void loadTableData(FormShowParameter parameter, boolean isRecord) {
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        Long modelId = getSpreadManager().getModelobj().getId();
        Long bizModelId = 0L;
        Long datasetId = 0L;
        BgTemplate templateBaseInfo = getTemplateBaseInfo();
        if (templateBaseInfo != null) {
            bizModelId = templateBaseInfo.getBizModel();
            datasetId = templateBaseInfo.getDatasetID();
        }

        // The selection bounds are inclusive on both ends.
        int startCol = getSpreadSelector().getStartCol();
        int endCol = getSpreadSelector().getEndCol();
        int startRow = getSpreadSelector().getStartRow();
        int endRow = getSpreadSelector().getEndRow();
        List<Map<String, String>> selectedDimensions = new ArrayList<>(10);
        List<Map<String, String>> selectedDimViewMap = new ArrayList<>(10);
        AdjustParam adjustParam = CommonUtils.getAdjustParam(modelId);
        Set<String> rowSet = new LinkedHashSet<>(10);
        Set<String> colSet = new LinkedHashSet<>(10);
        for (int i = startRow; i <= endRow; i++) {
            for (int j = startCol; j <= endCol; j++) {
                AreaInfo areaInfo = getSpreadManager().getAreaInfoByRowCol(i, j);
                // This is the prefix that names the current cell in every error. After the loop it
                // still holds the last visited cell, and that is the cell the relation error below
                // names.
                indexName = BasedataUtil.loadIndexName(j,i) + ":";
                if (areaInfo == null || areaInfo.getMultiAreaManager() == null) {
                    throw new KDBizException(indexName + ResManager.loadKDString("无效数据区域", "Fn_19", "epm-eb-formplugin", new Object[0]));
                }
                List<String> rowpartitionDims = areaInfo.getMultiAreaManager().getRowpartitionDims();
                // Row and column member lookups use offsets from the area's start, not sheet
                // positions.
                Map<String, CellDimMember> rowpartitionDimMems = areaInfo.getMultiAreaManager().getRowpartitionDimMemsByRow(i - areaInfo.getRow_start());
                if (rowpartitionDims == null || rowpartitionDims.size() == 0 || rowpartitionDimMems == null || rowpartitionDimMems.isEmpty()) {
                    throw new KDBizException(indexName + ResManager.loadKDString("缺少行维数据", "FixReportProcess_18", "epm-eb-formplugin", new Object[0]));
                }
                List<String> colpartitionDims = areaInfo.getMultiAreaManager().getColpartitionDims();
                Map<String, CellDimMember> colpartitionDimMems = areaInfo.getMultiAreaManager().getColpartitionDimMemsByCol(j - areaInfo.getCol_start());
                if (colpartitionDims == null || colpartitionDims.size() == 0 || colpartitionDimMems == null || colpartitionDimMems.isEmpty()) {
                    throw new KDBizException(indexName + ResManager.loadKDString("缺少列维数据", "FixReportProcess_17", "epm-eb-formplugin", new Object[0]));
                }
                Map<String, String> dimenData = getDimenDataLocalCache(datasetId, i, j);
                if (dimenData == null || dimenData.isEmpty()) {
                    String msg = ResManager.loadKDString("无效数据区域", "Fn_19", "epm-eb-formplugin", new Object[0]);
                    throw new KDBizException(indexName + msg);
                }
                Map<String, Long> dimemsionViews = templateModel.getDimensionView();
                Map<String, String> dimViewMap = ReportAdjustUtils.getDimViewMapFix(dimemsionViews, dimenData, modelCacheHelper, areaInfo.getMultiAreaManager().getAreaIndex());
                if (!isRecord) {
                    //查看调整记录时，不需要对单元格进行校验
                    try {
                        ReportAdjustUtils.canAdjust(modelCacheHelper, bizModelId, datasetId, dimViewMap, dimenData, adjustParam, getSpreadManager().getReportProcessId());
                        //维度之间不存在父子关系
                        ReportAdjustUtils.checkDimsRelation(getView(), modelCacheHelper, dimenData, getSpreadManager());
                    } catch (KDBizException e) {
                        // The check's message is re-thrown with the cell prefix so the user sees
                        // which cell failed.
                        throw new KDBizException(indexName + e.getMessage());
                    }
                }

                selectedDimensions.add(dimenData);
                selectedDimViewMap.add(dimViewMap);
                // Linked sets keep first-seen order and drop dimensions repeated across cells.
                rowSet.addAll(rowpartitionDims);
                colSet.addAll(colpartitionDims);
            }
        }
        // Parent/child relations between cells can only be checked once all cells are collected.
        // In record mode this check is skipped.
        if (!isRecord && AdjustServiceHelper.hasRelationShip(modelId, selectedDimensions, templateModel.getDimensionView())) {
            String fn9 = ResManager.loadKDString("单元格之间存在上下级关系，不允许调整。", "Fn_9", "epm-eb-formplugin", new Object[0]);
            throw new KDBizException(indexName + fn9);
        }
        Map<String, List<String>> rowAndCol = new HashMap<>(16);
        rowAndCol.put("cols", new ArrayList<>(colSet));
        rowAndCol.put("rows", new ArrayList<>(rowSet));
        // When trylocks returns true, the locks gathered through addLockKey are released and the
        // parameter gets no adjustment data.
        if (!isRecord && ReportAdjustUtils.trylocks(modelId, selectedDimensions, selectedDimViewMap, this::addLockKey)) {
            ReportAdjustUtils.unlock(dLockList);
            return;
        }
        ReportAdjustUtils.dealAdjustParameter(parameter, selectedDimensions, selectedDimViewMap, rowAndCol, getDataUnit());
    }

    /**
     * The cache key joins the dataset id, the page-view member numbers run together, the row and
     * the column. For example, dataset 5, members "A" and "B", and cell (3,4) give "5_AB_3_4". An
     * empty cached map is rebuilt from the cell and stored again.
     */
    public Map<String, String> getDimenDataLocalCache(Long datasetId, int i, int j) {
        Map<String, PageViewDimMember> pageViewDims = getSpreadManager().getPageViewDims();
        String dimenStr = pageViewDims.values().stream().map(pageViewDimMember -> pageViewDimMember.getNumber()).collect(Collectors.joining());
        String join = String.join("_", datasetId.toString(), dimenStr, String.valueOf(i), String.valueOf(j));
        Map<String, String> dimenData = (Map) cacheDimenData.get(join);
        if (dimenData == null || dimenData.size() == 0) {
            dimenData = getMemberMapByCell(i, j);
            cacheDimenData.put(join, dimenData);
        }
        return dimenData;
    }

    //保存后是否刷新表格
    private boolean needRefreshSpread = true;

    public void setRepeatConfirmAction(String repeatConfirmAction) {
        this.repeatConfirmAction = repeatConfirmAction;
    }

    public void setNeedRefreshSpread(boolean needRefreshSpread) {
        this.needRefreshSpread = needRefreshSpread;
    }

    public void setNeedCheckRepeatAndComplete(boolean needCheckRepeatAndComplete) {
        this.needCheckRepeatAndComplete = needCheckRepeatAndComplete;
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String key = messageBoxClosedEvent.getCallBackId();
        logger.info("FixReportProcess.confirmCallBack {}", key);
        // Cancel restores the cell styles saved before the prompt and drops pending float rows.
        // Yes saves float rows first, then the cell data. Any other answer does nothing.
        if ("repeat_confirm".equals(key)) {
            //恢复样式
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            //终止保存
            if (result.getValue() == MessageBoxResult.Cancel.getValue()) {
                //获取缓存中得样式
                String areaStyleListStr = this.getView().getPageCache().get("areaStyleListCacheKey");
                //缓存中无样式
                if (StringUtils.isEmpty(areaStyleListStr)) {
                    return;
                }
                List<AreasStyle> areasStyleList = (List<AreasStyle>) SerializationUtils.deSerializeFromBase64(areaStyleListStr);
                // The cached styles are removed once applied, so a later cancel cannot reapply
                // them.
                this.getView().getPageCache().remove("areaStyleListCacheKey");
                spreadContainer.setCellStyle(areasStyleList);
                //如果是浮动数据，去除缓存
                this.getPageCache().remove("floatMembers");
                //选中确定，继续保存
            } else if (result.getValue() == MessageBoxResult.Yes.getValue()) {
                //浮动数据保存
                String floatMembers = this.getPageCache().get("floatMembers");
                if (StringUtils.isNotEmpty(floatMembers)) {
                    List<FloatRows> floatRows = (List<FloatRows>) SerializationUtils.deSerializeFromBase64(floatMembers);
                    saveFloatInfo(floatRows);
                }
                // Float rows are saved before the cell data.
                confirmSave();
            }
        } else if ("confirmSort".equals(key)) {
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            if (result.getValue() == MessageBoxResult.Yes.getValue()) {
                super.saveReportData();
                //刷新界面
                refreshSperadView();
            } else {
                //清除修改标记
                this.setModified(false);
                //刷新界面
                refreshSperadView();
            }
        }
    }

    private void confirmSave() {
        // These are the cells that were cached under this key before the repeat prompt was shown.
        Map<String, List<BGCell>> partitionDatas =
                (Map) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("repeat_cells_CacheKey"));
        try {
            Long approveBillId = this.getApproveBillId();
            if (IDUtils.isNull(approveBillId)) {
                approveBillId = getApproveBillIdByReportProcessId(getProcessId());
            }
            RejectStatus processRejectStatus = ApproveUtils.getInstance().getProcessRejectStatus(getProcessId(), approveBillId);
            List<AdjustSaveDto> saveCaches = AdjustRecordCacheHelper.getAdjustRecordCache(getView().getPageId() + "#" + getProcessId());
            //是否走调整记录的方式
            if (CommonUtils.approveAdjust(getModelId()) && (processRejectStatus.getCanAdjust() ||
            BgTaskStateEnum.INCOMPLETE.getNumber().equals(getPageCache().get("current_report_status")) && !saveCaches.isEmpty())) {
                this.saveAdjust(saveCaches);
            } else {//公共保存
                // Otherwise the cached cells go straight to OLAP.
                saveToOlap(partitionDatas);
            }
            //清空调整记录缓存
            AdjustRecordCacheHelper.clearCache(getView().getPageId() + "#" + getProcessId());
        } catch (Exception e) {
            logger.error(e);
            MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("报表保存", "FixReportProcess_4", "epm-eb-formplugin");
            MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("OLAP保存失败。", "FixReportProcess_7", "epm-eb-formplugin");
            writeLog(null, "save", opNameBridge, opDescBridge, null);
            throw new KDBizException(ResManager.loadResFormat("olap保存失败，%1", "FixReportProcess_8", "epm-eb-formplugin",
                    new Object[]{ThrowableHelper.getMessage(e)}));
        }
        // Callers can turn this refresh off through setNeedRefreshSpread.
        if (needRefreshSpread) {
            refreshSpreadAfterSave();
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "FixReportProcess_0", "epm-eb-formplugin", new Object[0]));
    }

    public void quickAddNew(Object param) {
        // Does nothing unless param is a map whose "cell" entry is itself a map.
        if (param instanceof Map && ((Map) param).get("cell") instanceof Map) {
            Map cell = (Map) (((Map) param).get("cell"));
            doQuickAddNew(cell);
        }
    }

    /**
     * Runs only when row, column and value are all present and the value is not blank after
     * trimming. It returns silently when the cell is outside every area, has no scope cell, or its
     * entry lacks a dimension or default parent number. Excel clients get the result in the page
     * cache under "floatPasteInfo"; other clients get the floating paste form.
     */
    public void doQuickAddNew(Map cell) {
        Integer r = (Integer) cell.get("r");
        Integer c = (Integer) cell.get("c");
        Object v = cell.get("v");
        if (r != null && c != null && v != null && StringUtils.isNotEmpty(String.valueOf(v).trim())) {
            AreaInfo areaInfo = getSpreadManager().getAreaInfoByRowCol(r, c);
            if (areaInfo == null) {
                return;
            }
            MultiAreaManager multiAreaManager = areaInfo.getMultiAreaManager();
            ECell scopeCell = multiAreaManager.getScopeCell(areaInfo.getRelativerow(), areaInfo.getRelativecol());
            if (scopeCell != null) {
                String stringValue = String.valueOf(v);
                IRowColDimensionEntry dimensionEntry = (IRowColDimensionEntry) scopeCell.getUserObject("scope");
                IDimension dimension = dimensionEntry.getDimension();
                String parentNum = dimensionEntry.getDefaultParentNum();
                if (dimension != null && parentNum != null) {
                    String dimNumber = dimension.getNumber();
                    Map<String, Long> dimensionViews = getSpreadManager().getDimemsionViews();
                    Long viewId = DimensionViewServiceHelper.getViewId(dimensionViews, dimNumber, multiAreaManager.getAreaIndex());
                    FloatPasteInfo floatPasteInfo = new FloatPasteInfo();
                    floatPasteInfo.setDimNumber(dimNumber);
                    floatPasteInfo.setViewId(viewId);
                    floatPasteInfo.setPosition(new Point(c, r).toString());
                    floatPasteInfo.setPasteValue(stringValue);
                    floatPasteInfo.setParentNumber(parentNum);
                    floatPasteInfo.setQuickAddNew(dimensionEntry.isQuickAddNew());
                    Map<String, List<PropertyObj>> dimPropertys = multiAreaManager.getDimPropertys();
                    if (dimPropertys != null) {
                        List<PropertyObj> propertyObjs = dimPropertys.get(dimensionEntry.getDimension().getNumber());
                        floatPasteInfo.setDimPropertys(propertyObjs);
                        // This uses getPageCache() while the later check uses
                        // getView().getPageCache(). Both read the same "sourceFrom" key.
                        String sourceFrom = getPageCache().get("sourceFrom");
                        boolean excelClient = "excel".equals(sourceFrom);
                        if (propertyObjs != null && propertyObjs.size() > 0 && excelClient) {
                            PasteCheckUtils.getInstance().setPropMemberObj(propertyObjs,
                                    floatPasteInfo);
                        }
                    }
                    Member latestMember = null;
                    if (IDUtils.isNotNull(viewId)) {
                        ((DefaultRowColDimensionEntry) dimensionEntry).setViewId(String.valueOf(viewId));
                    }
                    Set<Member> searchResult = new HashSet<>(16);
                    Set<Member> scopeMembers = multiAreaManager.getEbSpreadManager().resolveScopeByDimensionEntry(dimensionEntry, multiAreaManager.getAreaIndex());
                    if (scopeMembers != null) {
                        for (Member member : scopeMembers) {
                            // Matching uses the untrimmed value and is exact and case-sensitive
                            // against either the member name or number. Surrounding spaces typed
                            // by the user therefore prevent a match.
                            if (!stringValue.equals(member.getName()) && !stringValue.equals(member.getNumber())) {
                                continue;
                            }
                            // Only the first match met while iterating the scope set is selected.
                            // Every match still goes into searchResult, so defaultProp can cover
                            // members other than the selected one.
                            if (latestMember == null) {
                                latestMember = member;
                            }
                            searchResult.add(member);
                        }
                    }
                    Map<String, Map<String, String>> defaultProp = PasteCheckUtils.getInstance().getPropByMember(searchResult);
                    floatPasteInfo.setDefaultProp(defaultProp);
                    // A match sets check result 1 and deal 2 plus the member's id, number and
                    // name. No match sets 0 and 1 and leaves those fields unset.
                    if (latestMember != null) {
                        floatPasteInfo.setCheckResult(1);
                        floatPasteInfo.setDeal(2);
                        floatPasteInfo.setSelectedId(latestMember.getId());
                        floatPasteInfo.setNumber(latestMember.getNumber());
                        floatPasteInfo.setName(latestMember.getName());
                    } else {
                        floatPasteInfo.setCheckResult(0);
                        floatPasteInfo.setDeal(1);
                    }
                    floatPasteInfo.setAreaIndex(multiAreaManager.getAreaIndex());
                    String sourceFrom = getView().getPageCache().get("sourceFrom");
                    boolean excelClient = "excel".equals(sourceFrom);
                    if (excelClient) {
                        ObjectMapper objectMapper = new ObjectMapper();
                        try {
                            getView().getPageCache().put("floatPasteInfo", objectMapper.writeValueAsString(floatPasteInfo));
                        } catch (JsonProcessingException e) {
                            // The Jackson cause is not attached, so only this fixed message
                            // reaches the caller.
                            throw new KDBizException("floatPasteInfos Serialization error");
                        }
                    } else {
                        FloatPasteCheckPlugin floatPasteCheckPlugin = new FloatPasteCheckPlugin();
                        floatPasteCheckPlugin.setModelId(getModelId());
                        floatPasteCheckPlugin.setModelCacheHelper(getModelCacheHelper());
                        try {
                            // The form takes a map from dimension number to paste infos. A single
                            // quick add becomes one entry with a one-element list.
                            Map<String, List<FloatPasteInfo>> floatPasteInfoMap = new LinkedHashMap<>(1);
                            floatPasteInfoMap.put(floatPasteInfo.getDimNumber(), Lists.newArrayList(floatPasteInfo));
                            FormShowParameter form = createForm(floatPasteInfoMap);
                            getView().showForm(form);
                        } catch (Exception e) {
                            getView().showErrorNotification(e.getMessage());
                        }
                    }
                }

            }

        }
    }


    @NotNull
    private FormShowParameter createForm(Map<String, List<FloatPasteInfo>> floatPasteInfos) {
        FormShowParameter form = new FormShowParameter();
        form.setFormId("eb_fixreportpaste");
        form.getOpenStyle().setShowType(ShowType.Floating);
        CloseCallBack closeCallBack = new CloseCallBack(parentPlugin, "floatpasteupdate");
        form.setCloseCallBack(closeCallBack);
        form.setCustomParam("floatPasteInfoMap", ObjectSerialUtil.toByteSerialized(floatPasteInfos));
        form.setCustomParam("modelid", getModelCacheHelper().getModelobj().getId());
        form.setCustomParam("reportVersion", ((IPageCache) this.getView().getService(IPageCache.class)).get("reportVersion"));
        form.setCaption(ResManager.loadKDString("浮动表模糊搜索结果", "FixReportProcess_22", "epm-eb-formplugin"));
        return form;
    }


    /**
     * Nothing is done when the template has neither formulas nor out-of-area hyperlinks. A blank
     * current entity view id is passed on as 0.
     */
    protected void replaceFormulaCellValue(int displayTypeIndex) {
        ITemplateModel templateModel = getTemplateModel();
        if ((templateModel.getFormulaMap() == null || templateModel.getFormulaMap().isEmpty())
                && (templateModel.getOutAreaHyperLink() == null || templateModel.getOutAreaHyperLink().isEmpty())) {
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
        // The entity name is only resolved when Entity is not a row/column dimension. Otherwise
        // entityPageView stays null.
        if (!templateModel.getRowcolDims().contains(SysDimensionEnum.Entity.getNumber())) {
            Set<String> numbers = getSpreadManager().getAlldimensionWithMembers().get(SysDimensionEnum.Entity.getNumber());
            if (numbers != null && !numbers.isEmpty()) {
                // If several entity numbers are present, the one the set iterator yields first is
                // used.
                String entityNumberPageView = numbers.iterator().next();
                Long viewId = templateModel.getDimemsionViews().get(SysDimensionEnum.Entity.getNumber());
                Member member = getModelCacheHelper().getMember(SysDimensionEnum.Entity.getNumber(), viewId, entityNumberPageView);
                if (member != null) {
                    entityPageView = member.getName();
                }
            }
        }
        Map<String, Object> datasMap = TemplateFormulaUtil.ofDatasMap(getProcessType(), getTaskProcessId(), getCurrentEntityNumber(), dataUnit, modelId, displayTypeIndex, entityViewId, entityPageView);
        TemplateFormulaUtil.getInstance().replaceFormulaCellValue(getSpreadContainer(), getSpreadManager().getFormulaMap(), datasMap);
        TemplateFormulaUtil.getInstance().replaceOutAreaLinkInfoCellValue(getspreadContainer(), getSpreadManager().getOutAreaHyperLink());
    }

    /**
     * The page cache receives three keys before the details page opens: the row/column dimensions
     * of every area, dimension number-to-name pairs, and per-cell dimension data for the current
     * selection.
     */
    @Override
    public void dataDetailsItem(Object param) {
        if (getSpreadManager() == null) {
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        List<MultiAreaManager> multiAreaManager = getSpreadManager().getMultiAreaManager();
        List<String> rowAndColDims = new ArrayList<>(10);
        for (MultiAreaManager areaManager : multiAreaManager) {
            addDims(rowAndColDims, areaManager.getRowpartitionDims());
            addDims(rowAndColDims, areaManager.getColpartitionDims());
        }
        getPageCache().put("eb_datadetails_dim_key", JSON.toJSONString(rowAndColDims));
        // dimenCnName is a field and is never cleared here, so entries from earlier calls stay and
        // same-number entries are overwritten.
        getModelCacheHelper().getModelobj().getDimension().stream().forEach(dimension -> {
            dimenCnName.put(dimension.getNumber(), dimension.getName());
        });
        getPageCache().put("eb_datadetails_cn_key", JSON.toJSONString(dimenCnName));
        Long datasetId = 0L;
        BgTemplate templateBaseInfo = getTemplateBaseInfo();
        if (templateBaseInfo != null) {
            datasetId = templateBaseInfo.getDatasetID();
        }

        Map<String, Map<String, String>> dimensionData = new LinkedHashMap<>(16);
        int startCol = getSpreadSelector().getStartCol();
        int endCol = getSpreadSelector().getEndCol();
        int startRow = getSpreadSelector().getStartRow();
        int endRow = getSpreadSelector().getEndRow();
        // The selection bounds are inclusive. For example, rows 2..3 and columns 1..2 visit four
        // cells.
        for (int i = startRow; i <= endRow; i++) {
            for (int j = startCol; j <= endCol; j++) {
                indexName = BasedataUtil.loadIndexName(j, i);
                Map<String, String> dimenData = getDimenDataLocalCache(datasetId, i, j);
                if (dimenData != null && dimenData.size() != 0) {
                    // Cells with no dimension data are left out instead of being stored as empty
                    // maps.
                    dimensionData.put(indexName, dimenData);
                }
            }
        }
        // When no selected cell has data, the key is not written, so whatever it held before stays
        // in the cache.
        if (dimensionData.size() > 0) {
            getPageCache().put("eb_datadetails_data_key", JSON.toJSONString(dimensionData, SerializerFeature.SortField));
        }
        visitDataDetailsPage(showParameter);
    }

    /**
     * When ChangeType is a page dimension, data details are hidden only for member
     * "DataIntegration". Otherwise each area is checked in turn. The loop stops at the first area
     * that fails, so the hidden state it set is the one kept.
     */
    @Override
    protected void hideOrShowMenu() {
        IEbSpreadManager ebSpreadManager = getSpreadManager();
        if (ebSpreadManager == null) {
            return;
        }
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        if (modelCacheHelper == null || hideOrShowMenuForNotBgm(modelCacheHelper.getModelobj())) {
            return;
        }

        Map<String, PageViewDimMember> pageViewDims = ebSpreadManager.getPageViewDims();
        PageViewDimMember pageViewDimMember = null;
        if (pageViewDims != null && pageViewDims.size() > 0) {
            pageViewDimMember = pageViewDims.get(SysDimensionEnum.ChangeType.getNumber());
        }
        if (pageViewDimMember == null) {
            List<MultiAreaManager> multiAreaManager = ebSpreadManager.getMultiAreaManager();
            for (MultiAreaManager areaManager : multiAreaManager) {
                boolean flag = checkRowAndCol(areaManager.getRowpartitionDims(), areaManager.getRowpartitionDimMems(), areaManager.getColpartitionDims(),
                        areaManager.getColpartitionDimMems());
                hideOrShowDataDetails(flag);
                if (!flag) {
                    break;
                }
            }
        } else {
            String number = pageViewDimMember.getNumber();
            hideOrShowDataDetails(!"DataIntegration".equals(number));
        }
    }

    /**
     * A page-level Entity member yields just that number. Otherwise entity numbers are gathered
     * from each area's rows, and columns are searched only when the rows give a negative index.
     */
    private FormShowParameter getFormShowParameterForDataUpdate() {

        FormShowParameter formShowParameter = new FormShowParameter();
        PageViewDimMember pageViewDimMember = getSpreadManager().getPageViewDims().get(SysDimensionEnum.Entity.getNumber());
        Set<String> entitys = new HashSet<>(10);
        if (pageViewDimMember != null) {
            String number = pageViewDimMember.getNumber();
            entitys.add(number);
        } else {
            List<MultiAreaManager> multiAreaManager = getSpreadManager().getMultiAreaManager();
            if (multiAreaManager != null) {
                for (MultiAreaManager areaManager : multiAreaManager) {
                    int indexOf = collectRowOrColDims(entitys, areaManager.getRowpartitionDims(), areaManager
                            .getRowpartitionDimMems(), SysDimensionEnum.Entity.getNumber());
                    if (indexOf < 0) {
                        collectRowOrColDims(entitys, areaManager.getColpartitionDims(), areaManager
                                .getColpartitionDimMems(), SysDimensionEnum.Entity.getNumber());
                    }
                }
            }
        }
        formShowParameter.setCustomParam("ENTITY_NUMBER_LIST", new ArrayList<>(entitys));
        dealBudgetIdsForSort(formShowParameter);
        return formShowParameter;
    }

    /**
     * 收集期间成员并按键值降序排列，取第一个传给表单
     */
    private void dealBudgetIdsForSort(FormShowParameter formShowParameter) {
        Map<Double, Long> map = new TreeMap<>(new Comparator<Double>() {
            @Override
            public int compare(Double o1, Double o2) {
                return o2.compareTo(o1);
            }
        });
        String periodDimKey = SysDimensionEnum.BudgetPeriod.getNumber();
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        IEbSpreadManager spreadManager = getSpreadManager();
        PageViewDimMember budgetPeriodPageViewDims = spreadManager.getPageViewDims().get(periodDimKey);
        if (budgetPeriodPageViewDims != null) {
            String number = budgetPeriodPageViewDims.getNumber();
            // The member is looked up with a null view id.
            Member member = modelCacheHelper.getMember(periodDimKey, null, number);
            List<Member> members = Collections.singletonList(member);
            loadAllLeafMember(map, members);
        } else {
            // 行列维度，取行列上的排布数据
            Set<String> entitys = new HashSet<>(10);
            List<MultiAreaManager> multiAreaManager = spreadManager.getMultiAreaManager();
            for (MultiAreaManager areaManager : multiAreaManager) {
                int indexOf = collectRowOrColDims(entitys, areaManager.getRowpartitionDims(), areaManager
                        .getRowpartitionDimMems(), periodDimKey);
                if (indexOf < 0) {
                    collectRowOrColDims(entitys, areaManager.getColpartitionDims(), areaManager
                            .getColpartitionDimMems(), periodDimKey);
                    // The numbers set is shared across areas, so each later area reloads the
                    // numbers collected from earlier ones. Leaf loading happens only for areas
                    // where the period is not on the rows.
                    List<Member> collect = entitys.stream().map(number1 -> modelCacheHelper.
                            getMember(periodDimKey, null, number1)).collect(Collectors.toList());
                    loadAllLeafMember(map, collect);

                }
            }
        }
        // Without any period member, "BUDGETPERIOD_KEY" is not set on the form.
        if (map.size() > 0) {
            List<Long> periodList = map.entrySet().stream().map(entry -> entry.getValue()).collect(Collectors.toList());
            formShowParameter.setCustomParam("BUDGETPERIOD_KEY", periodList.get(0));
        }
    }


    /**
     * Always reports true, whatever the arguments.
     */
    @Override
    protected boolean backFloatF7Scopes(String dimNumber, MemberF7Parameter f7Param, Set<Long> seletedIds, boolean isQuickAddNew) {

        return true;
    }

    @Override
    protected List<String> getF7Result(String dimNumber, MemberF7Parameter f7Param) {
        // The F7 parameter is cached as JSON before the Excel F7 helper is initialized against
        // this same view.
        getPageCache().put("Member_F7_Cache", JSON.toJSONString(f7Param));
        ExcelMemberListPropF7 F7List = new ExcelMemberListPropF7();
        // The event's source is a placeholder object. setFilter fills the event, and its merged
        // filters drive the query below.
        SetFilterEvent evt = new SetFilterEvent(new Object());
        F7List.setView(getView());
        F7List.initialize();
        F7List.setFilter(evt);
        return queryF7Members(evt, F7List.getF7Parameter());
    }

    @Override
    protected List<String> queryF7Members(SetFilterEvent evt, MemberF7Parameter f7Param) {
        List<String> data = new ArrayList<>();
        QFBuilder builder = new QFBuilder();
        builder.add(evt.getMergeQFilters());
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), f7Param.entityNumber(),
                "number", builder.toArrays(), f7Param.orderBy())) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                data.add(row.getString("number"));
            }
        }
        return data;
    }

    /**
     * A null or empty set counts as nothing inserted.
     */
    public boolean floatMembersInserted() {
        return insertedRowCols != null && insertedRowCols.size() > 0;
    }

    /**
     * A null or empty set counts as nothing updated.
     */
    public boolean floatMembersUpdated() {
        return updatedRowCols != null && updatedRowCols.size() > 0;
    }

    @Override
    protected List<CellArea> getNeedUpdateCellArea(ExamineCheckMemGroup noPassMemberGroup) {
        FixSpreadManager spreadManager = (FixSpreadManager) this.getSpreadManager();
        List<MultiAreaManager> multiAreaManagers = spreadManager.getMultiAreaManager();
        Map<String, PageViewDimMember> pageViewDims = spreadManager.getPageViewDims();
        List<CellArea> needUpdateCellArea = new ArrayList<>(10);
        for (MultiAreaManager multiAreaManager : multiAreaManagers) {
            MultiAreaManager.ValueArea valueAreaStart = multiAreaManager.getValueAreaStart();
            int rowStart = valueAreaStart.getRow_start();
            int colStart = valueAreaStart.getCol_start();

            Set<String> matchRowDimGroup = new HashSet<>(16);
            Set<String> matchColDimGroup = new HashSet<>(16);
            Set<Map<String, String>> noPassRowColDimGroup = new HashSet<>(16);
            getMatchRowDimGroupMap(pageViewDims, noPassMemberGroup, multiAreaManager, matchRowDimGroup, matchColDimGroup,
                    noPassRowColDimGroup);
            List<Integer> matchRows = new ArrayList<>(10);
            List<Integer> matchCols = new ArrayList<>(10);

            findMatchRowCols(multiAreaManager, matchRowDimGroup, matchColDimGroup, matchRows, matchCols);

            // Areas with no matching rows or no matching columns cannot contain a marked cell and
            // are skipped.
            if (matchCols.size() < 1 || matchRows.size() < 1) {
                continue;
            }

            for (Integer matchRow : matchRows) {
                for (Integer matchCol : matchCols) {
                    // Absolute sheet positions are turned into area-relative indexes. For example,
                    // rowStart 5 and matchRow 7 give row index 2. A true result means the cell is
                    // not marked.
                    if (checkExamineMatchCell(multiAreaManager.getRowpartitionDimMemsByRow(matchRow - rowStart),
                            multiAreaManager.getColpartitionDimMemsByCol(matchCol - colStart), noPassRowColDimGroup)) {
                        continue;
                    }
                    // Once 100 cells are collected, the next candidate triggers a 5-second tip and
                    // the 100 are returned. That candidate and any later ones are dropped.
                    if (needUpdateCellArea.size() > 99) {
                        this.getView().showTipNotification(ResManager.loadKDString("仅支持前100个进行标记。了解更多详情，请查看检查报告。", "DynamicReportProcess_39", "epm-eb-formplugin"), 5000);
                        return needUpdateCellArea;
                    }
                    needUpdateCellArea.add(new CellArea(matchRow, matchCol, 1, 1));
                }
            }
        }
        return needUpdateCellArea;
    }

    /**
     * 根据维度条件匹配行号列号
     */
    private void findMatchRowCols(MultiAreaManager multiAreaManager, Set<String> matchRowDimGroup, Set<String> matchColDimGroup, List<Integer> matchRows, List<Integer> matchCols) {
        MultiAreaManager.ValueArea valueArea = multiAreaManager.getValueAreaStart();
        // 模板参数
        List<String> rowDims = multiAreaManager.getRowpartitionDims();
        List<String> colDims = multiAreaManager.getColpartitionDims();
        int maxRowIndex = valueArea.getData_row_start();
        int maxColIndex = valueArea.getData_col_start();

        List<List<CellDimMember>> rowDimMems = multiAreaManager.getRowpartitionDimMems();
        Map<String, Integer> rowDimIndex = TemplateHelper.getDimPosMap(multiAreaManager.getRowHeaders());
        int rowIndex = -1;
        for (List<CellDimMember> oneRowDimMembers : rowDimMems) {
            rowIndex++;
            if (oneRowDimMembers == null || (oneRowDimMembers.size() < rowDims.size())) {
                continue;
            }
            StringBuilder matchRowDimGroupStr = new StringBuilder();
            for (String dimNumber : rowDims) {
                Integer position = rowDimIndex.get(dimNumber);
                CellDimMember cellDimMember = oneRowDimMembers.get(position);
                if (cellDimMember == null) {
                    break;
                }
                String memNumber = cellDimMember.getDimMemberNumber();
                matchRowDimGroupStr.append(memNumber).append(",");
            }

            if (matchRowDimGroupStr.length() > 0) {
                matchRowDimGroupStr.deleteCharAt(matchRowDimGroupStr.length() - 1);
            }
            if (matchRowDimGroup.contains(matchRowDimGroupStr.toString())) {
                matchRows.add(maxRowIndex + rowIndex);
            }
        }

        List<List<CellDimMember>> colDimMems = multiAreaManager.getColpartitionDimMems();
        int colIndex = -1;
        for (List<CellDimMember> oneColDimMembers : colDimMems) {
            colIndex++;
            if (oneColDimMembers == null || (oneColDimMembers.size() < colDims.size())) {
                continue;
            }
            StringBuilder matchColDimGroupStr = new StringBuilder();
            for (int i = 0; i < colDims.size(); i++) {
                CellDimMember cellDimMember = oneColDimMembers.get(i);
                if (cellDimMember == null) {
                    break;
                }
                String memNumber = cellDimMember.getDimMemberNumber();
                matchColDimGroupStr.append(memNumber).append(",");
            }

            if (matchColDimGroupStr.length() > 0) {
                matchColDimGroupStr.deleteCharAt(matchColDimGroupStr.length() - 1);
            }
            if (matchColDimGroup.contains(matchColDimGroupStr.toString())) {
                matchCols.add(maxColIndex + colIndex);
            }
        }

    }


    private void getMatchRowDimGroupMap(Map<String, PageViewDimMember> pageViewDims, ExamineCheckMemGroup noPassMemberGroup,
                                        MultiAreaManager multiAreaManager, Set<String> matchRowDimGroup, Set<String> matchColDimGroup, Set<Map<String, String>> noPassRowColDimGroup) {

        List<String[]> memberKeyList = noPassMemberGroup.getMemberKeys();
        Map<String, Integer> dimIndex = noPassMemberGroup.getDimIndex();
        List<String> rowDims = multiAreaManager.getRowpartitionDims();
        List<String> colDims = multiAreaManager.getColpartitionDims();
        Map<String, PageViewDimMember> areaPageViewDims = multiAreaManager.getAreaPageViewDims();

        for (String[] memberKeys : memberKeyList) {
            boolean isMatchPageViewDiMem = true, isMatchAreaPageViewDiMem = true;
            // 匹配当前工具条上的编辑参数 中的设置的维度成员
            for (Map.Entry<String, PageViewDimMember> entry : pageViewDims.entrySet()) {
                String dimNum = entry.getKey();
                PageViewDimMember member = entry.getValue();
                if (!memberKeys[dimIndex.get(dimNum)].equals(member.getNumber())) {
                    isMatchPageViewDiMem = false;
                    break;
                }
            }

            // 模板参数表中的指定的成员
            for (Map.Entry<String, PageViewDimMember> entry : areaPageViewDims.entrySet()) {
                String dimNum = entry.getKey();
                PageViewDimMember member = entry.getValue();
                if (!memberKeys[dimIndex.get(dimNum)].equals(member.getNumber())) {
                    isMatchAreaPageViewDiMem = false;
                    break;
                }
            }

            if (isMatchPageViewDiMem && isMatchAreaPageViewDiMem) {
                Map<String, String> rowColDimMap = new HashMap<>(16);

                StringBuilder rowDimStr = new StringBuilder();
                for (String rowColDim : rowDims) {
                    Integer index = dimIndex.get(rowColDim);
                    rowDimStr.append(memberKeys[index]).append(",");
                    rowColDimMap.put(rowColDim, memberKeys[index]);
                }

                if (rowDimStr.length() > 0) {
                    rowDimStr.deleteCharAt(rowDimStr.length() - 1);
                    matchRowDimGroup.add(rowDimStr.toString());
                }

                StringBuilder colDimStr = new StringBuilder();
                for (String rowColDim : colDims) {
                    Integer index = dimIndex.get(rowColDim);
                    colDimStr.append(memberKeys[index]).append(",");
                    rowColDimMap.put(rowColDim, memberKeys[index]);
                }
                noPassRowColDimGroup.add(rowColDimMap);

                if (colDimStr.length() > 0) {
                    colDimStr.deleteCharAt(colDimStr.length() - 1);
                    matchColDimGroup.add(colDimStr.toString());
                }

            }
        }
    }


    private void refreshBySortChange(){
        if (isModified() && canSaveReport()) {
            this.getView().showConfirm(ResManager.loadKDString("是否保存数据后再进行排序？", "FixReportProcess_34", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("confirmSort", parentPlugin));
        } else {
            refreshSperadView();
        }
    }

    private void refreshSperadView(){
        if (parentPlugin instanceof ReportPreparationListPlugin) {
            parentPlugin.itemClick(new ItemClickEvent(getView().getControl("toolbarap"), "refresh", null));
        } else if (parentPlugin instanceof BgTaskExecutePlugin) {
            parentPlugin.itemClick(new ItemClickEvent(getView().getControl("toolbaraprpt"), "refresh", null));
        } else if (parentPlugin instanceof ReportQueryListPagePlugin) {
            parentPlugin.itemClick(new ItemClickEvent(getView().getControl("toolbarap"), "refresh1", null));
        }
    }
    /**
     * 根据是否受互斥控制锁定而判断能否保存结果
     */
    private boolean canSaveReport() {
        if("true".equals(this.getPageCache().get("lockedbymutex"))) {
            return false;
        }
        return true;
    }

    private String getSortInfoKey(){
        return "sortInfo"+getProcessId();
    }





    public void reportHyperLink(Object params) {
        String templateInfoStr = this.getPageCache().get("templateInfo");

        if (StringUtils.isEmpty(templateInfoStr)) {
            log.info("reportHyperLink templateId is null");
            return;
        }
        Map<String, Object> templateInfo = SerializationUtils.fromJsonString(templateInfoStr, Map.class);
        Long processId = getProcessId();
        DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache("eb_reportprocess",
                "entity,version,datatype,period", new QFilter[]{new QFilter("id", "=", IDUtils.toLong(processId))});
        if(dy == null){
            log.info("current process info null");
            return;
        }
        Object templateId = templateInfo.get("id");
        QFilter qFilter = new QFilter("template", "=", templateId);
        qFilter.and(new QFilter("entity", "=", dy.getLong("entity.id")))
                .and(new QFilter("version", "=", dy.getLong("version.id")))
                .and(new QFilter("datatype", "=", dy.getLong("datatype.id")))
                .and(new QFilter("period", "=", dy.getLong("period.id")));

        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_reportprocess",
                "id,template", new QFilter[]{qFilter});
        if (dynamicObject == null) {

            this.getView().showErrorNotification(ResManager.loadResFormat("未找到%1，请联系管理员。", "FixReportProcess_36", "epm-eb-formplugin", templateInfo.get("name")));
            return;
        }
        Map<ProcessTypeEnum, Set<ReportProcessQuote>> reportProcessQuoteMap = ReportProcessQuoteService.getInstance().getReportProcessQuote(
                dynamicObject.getLong("id"),
                this.getModelId());
        if(reportProcessQuoteMap==null|| reportProcessQuoteMap.size()==0){
            this.getView().showErrorNotification(ResManager.loadResFormat("未找到%1，请联系管理员。", "FixReportProcess_36", "epm-eb-formplugin", templateInfo.get("name")));
            return;
        }
        String entityId = this.getView().getEntityId();
        if ("eb_executetask".equals(entityId)) {
            Set<ReportProcessQuote> reportProcessQuotes = reportProcessQuoteMap.get(ProcessTypeEnum.TASK);
            if(!CollectionUtils.isNotEmpty(reportProcessQuotes)){
                this.getView().showErrorNotification(ResManager.loadResFormat("未找到%1，请联系管理员。", "FixReportProcess_36", "epm-eb-formplugin", templateInfo.get("name")));
                return;
            }
            IFormPlugin parentPlugin = this.getParentPlugin();
            if (parentPlugin instanceof BgTaskExecutePlugin) {
                BgTaskExecutePlugin parentPlugin1 = (BgTaskExecutePlugin) parentPlugin;
                ReportProcessQuote next = reportProcessQuotes.iterator().next();
                Optional<ReportProcessQuote> first = reportProcessQuotes.stream().filter(x -> x.getReportOrTaskIdLong().equals(
                        IDUtils.toLong(parentPlugin1.getPageCache().get("current_task")))).findFirst();
                if(first.isPresent()){
                    next = first.get();
                }

                TreeNode levelOneNode = new TreeNode("#", next.getSourceId() + "_1", "");

                TreeNode levelTwoNode = new TreeNode(levelOneNode.getId(), next.getSourceId() + "_"
                        + dy.getLong("entity.id") + "_" + "2",
                        "");

                TreeNode levelThreeNode = new TreeNode(levelTwoNode.getId(), dy.getLong("entity.id") + "_"
                        + next.getReportOrTaskIdLong() + "_3", "");

                TreeNode levelfourNode = new TreeNode(levelThreeNode.getId(), next.getReportProcessId() + "_"
                        + templateId + "_4", dynamicObject.getString("template.name"));
                LinkedHashMap<String, String> map = new LinkedHashMap<>(16);
                map.put("rp", dynamicObject.getString("template.templatetype"));
                map.put("ti", templateId + "");
                map.put("pi", next.getSourceId2() + "");
                map.put("ovi", next.getSourceId3() + "");
                map.put("on", dy.getString("entity.number"));
                map.put("pia", next.getSourceId2() + "");

                levelfourNode.setData(map);
                TreeNode cacheLeftRoot = parentPlugin1.getCacheLeftRoot();
                if (cacheLeftRoot != null) {
                    TreeNode leveOne = cacheLeftRoot.getTreeNode(levelOneNode.getId(), 2);
                    if (leveOne == null) {
                        cacheLeftRoot.addChild(levelOneNode);
                        leveOne = levelOneNode;
                    }
                    TreeNode leveTow = cacheLeftRoot.getTreeNode(levelTwoNode.getId(), 3);
                    if (leveTow == null) {
                        leveOne.addChild(levelTwoNode);
                        leveTow = levelTwoNode;
                    }
                    TreeNode leveThree = cacheLeftRoot.getTreeNode(levelThreeNode.getId(), 4);
                    if (leveThree == null) {
                        leveTow.addChild(levelThreeNode);
                        leveThree = levelThreeNode;
                    }
                    TreeNode leveFour = cacheLeftRoot.getTreeNode(levelfourNode.getId(), 5);
                    if (leveFour == null) {
                        leveThree.addChild(levelfourNode);
                    }
                    parentPlugin1.cacheLeftRoot(cacheLeftRoot);
                }
                parentPlugin1.getPageCache().put("current_rpt", templateId + "");

                parentPlugin1.getPageCache().put("openByHyperLink_" + dynamicObject.getLong("id"), dynamicObject.getString("id"));
                String linkProcessId = dynamicObject.getString("id");
                String oldCellMemberInfo = parentPlugin1.getPageCache().get(linkProcessId + "cellMemberInfo");
                if(StringUtils.isNotEmpty(oldCellMemberInfo)) {
                    parentPlugin1.getPageCache().put(linkProcessId + "cellMemberInfoOld", oldCellMemberInfo);
                }
                parentPlugin1.getPageCache().put(linkProcessId + "cellMemberInfo", getPageCache().get("cellMemberInfo"));
                parentPlugin1.openReportPage(next.getSourceId2() + "");
            }


        } else if ("bgm_rptpreparation".equals(entityId)) {
            Set<ReportProcessQuote> reportProcessQuotes = reportProcessQuoteMap.get(ProcessTypeEnum.REPORT);
            if(!CollectionUtils.isNotEmpty(reportProcessQuotes)){
                this.getView().showErrorNotification(ResManager.loadResFormat("未找到%1，请联系管理员。", "FixReportProcess_36", "epm-eb-formplugin", templateInfo.get("name")));
                return;
            }
            IFormPlugin parentPlugin = this.getParentPlugin();
            if (parentPlugin instanceof ReportPreparationListPlugin) {
                String linkProcessId = dynamicObject.getString("id");
                ReportPreparationListPlugin plugin = (ReportPreparationListPlugin) parentPlugin;
                Optional<ReportProcessQuote> first = reportProcessQuotes.stream().filter(x->x.getSourceId().equals(plugin.getSchemeId())).findFirst();
                if(first.isPresent()){
                    plugin.getPageCache().put("HYPERLINK_REPORTPROCESSQUOTE_"+linkProcessId,
                            SerializationUtils.toJsonString(first.get()));
                }else{
                    plugin.getPageCache().put("HYPERLINK_REPORTPROCESSQUOTE_"+linkProcessId,
                            SerializationUtils.toJsonString(reportProcessQuotes.iterator().next()));
                }

                plugin.getPageCache().put("openByHyperLink_" + linkProcessId, linkProcessId);
                String oldCellMemberInfo = plugin.getPageCache().get(linkProcessId + "cellMemberInfo");
                if(StringUtils.isNotEmpty(oldCellMemberInfo)) {
                    plugin.getPageCache().put(linkProcessId + "cellMemberInfoOld", oldCellMemberInfo);
                }
                plugin.getPageCache().put(linkProcessId + "cellMemberInfo", getPageCache().get("cellMemberInfo"));

                plugin.getRptPluginCommonLogic().batchOpenReports(Collections.singletonList(IDUtils.toLong(linkProcessId)), getCurrentEntityViewId());
            }

        }else if ("eb_reportquery_new".equals(entityId)) {
            IFormPlugin parentPlugin = this.getParentPlugin();
            if (parentPlugin instanceof ReportQueryListPagePlugin) {
                Set<ReportProcessQuote> reportProcessQuotes = reportProcessQuoteMap.get(ProcessTypeEnum.REPORT);
                String linkProcessId = dynamicObject.getString("id");
                ReportQueryListPagePlugin plugin = (ReportQueryListPagePlugin) parentPlugin;
                if(CollectionUtils.isNotEmpty(reportProcessQuotes)){

                    plugin.getPageCache().put("openByHyperLink_" + dynamicObject.getLong("id"), dynamicObject.getString("id"));
                    String oldCellMemberInfo = plugin.getPageCache().get(linkProcessId + "cellMemberInfo");
                    if(StringUtils.isNotEmpty(oldCellMemberInfo)) {
                        plugin.getPageCache().put(linkProcessId + "cellMemberInfoOld", oldCellMemberInfo);
                    }
                    plugin.getPageCache().put(linkProcessId + "cellMemberInfo", getPageCache().get("cellMemberInfo"));

                    RptPluginCommonLogic.getInstance(plugin).batchOpenReports(Collections.singletonList(dynamicObject.getLong("id")), getCurrentEntityViewId());
                    return;
                }
                reportProcessQuotes = reportProcessQuoteMap.get(ProcessTypeEnum.TASK);
                if(CollectionUtils.isNotEmpty(reportProcessQuotes)){

                    plugin.getPageCache().put("openByHyperLink_" + dynamicObject.getLong("id"), dynamicObject.getString("id"));
                    String oldCellMemberInfo = plugin.getPageCache().get(linkProcessId + "cellMemberInfo");
                    if(StringUtils.isNotEmpty(oldCellMemberInfo)) {
                        plugin.getPageCache().put(linkProcessId + "cellMemberInfoOld", oldCellMemberInfo);
                    }
                    plugin.getPageCache().put(linkProcessId + "cellMemberInfo", getPageCache().get("cellMemberInfo"));
                    RptPluginCommonLogic.getInstance(plugin).batchOpenReports(Collections.singletonList(dynamicObject.getLong("id")), getCurrentEntityViewId());
                    return;
                }
                this.getView().showErrorNotification(ResManager.loadResFormat("未找到%1，请联系管理员。", "FixReportProcess_36", "epm-eb-formplugin", templateInfo.get("name")));
            }
        }
    }

    /**
     * 缓存模板过滤条件
     */
    @Override
    public void setFilterMemberMap(List<Map<String, List<MemberCondition>>> filterMemberMap) {
        List<String> filterDims = this.getTemplateModel().getFilterDims();
        if(CollectionUtils.isNotEmpty(filterDims) && CollectionUtils.isNotEmpty(filterMemberMap)) {
            Optional<Map<String, List<MemberCondition>>> templateFilter = filterMemberMap.stream().filter(x -> x.containsKey("templateFilter")).findFirst();
            if (templateFilter.isPresent()) {
                this.getPageCache().put(getCurrentReportId() + "filterMemberCache", ObjectSerialUtil.toByteSerialized(templateFilter.get()));
            }
        }
    }

    @Override
    public List<Map<String, List<MemberCondition>>> getFilterWithFilterAndCentralized(){
        List<Map<String, List<MemberCondition>>> centralizedFilter = getReportFilter();// 从页面取集中过滤条件
        CommonServiceHelper.handleLog(log, "centralizedFilter", JSONUtils.toString(centralizedFilter));

        if(CollectionUtils.isEmpty(centralizedFilter)) {
            centralizedFilter = new ArrayList<>(16);
        }
        centralizedFilter.addAll(getFilterMemberMap());
        return centralizedFilter;
    }

    public List<Map<String, List<MemberCondition>>> getFilterMemberMap() {
        // The cache key is the current report id with "filterMemberCache" appended. When nothing
        // is cached, or the template has no filter dimensions, a new empty list is returned.
        String filterMemberCacheStr = getPageCache().get(getCurrentReportId() + "filterMemberCache");
        if (StringUtils.isEmpty(filterMemberCacheStr)) {
            return new ArrayList<>(16);
        }
        List<String> filterDims = getTemplateModel().getFilterDims();
        if (CollectionUtils.isEmpty(filterDims)) {
            return new ArrayList<>(16);
        }

        Object result = ObjectSerialUtil.deSerializedBytes(filterMemberCacheStr);
        // A cached value may hold one map or a list of maps, and this branch handles the
        // single-map form. The map's keys are pruned in place, and it is returned wrapped in an
        // unmodifiable one-element list.
        if (result instanceof HashMap) {
            Map<String, List<MemberCondition>> map = (Map<String, List<MemberCondition>>) result;
            List<String> needRemove = new ArrayList<>(16);
            // Keys to drop are collected first and removed afterwards, because removing while
            // iterating keySet would throw ConcurrentModificationException. Only "templateFilter",
            // the entity "$default" key and the template's own filter dimensions survive.
            for (String s : map.keySet()) {
                if (s.equals("templateFilter") || s.equals(SysDimensionEnum.Entity.getNumber() + "$default") || filterDims.contains(s)) {
                    continue;
                }
                needRemove.add(s);
            }
            if (CollectionUtils.isNotEmpty(needRemove)) {
                for (String s : needRemove) {
                    map.remove(s);
                }
            }
            return Collections.singletonList(map);
        }
        // Any result other than a HashMap is taken to be the list form and pruned the same way,
        // map by map.
        List<Map<String, List<MemberCondition>>> list = (List<Map<String, List<MemberCondition>>>) result;

        for (Map<String, List<MemberCondition>> map : list) {
            List<String> needRemove = new ArrayList<>(16);
            for (String s : map.keySet()) {
                if (s.equals("templateFilter") || s.equals(SysDimensionEnum.Entity.getNumber() + "$default") || filterDims.contains(s)) {
                    continue;
                }
                needRemove.add(s);
            }
            if (CollectionUtils.isNotEmpty(needRemove)) {
                for (String s : needRemove) {
                    map.remove(s);
                }
            }
        }
        return list;
    }

    private List<Map<String, Set<String>>> getTemplateFilter() {
        // The resolved filter is built once per plugin instance, and later calls return the same
        // list even if the page cache changes.
        if (currentTemplateFilter != null)
            return currentTemplateFilter;

        List<Map<String, List<MemberCondition>>> filterMemberMap = getFilterMemberMap();
        // The field is assigned before resolveFilterMember fills it, so the resolver writes
        // straight into the cached list.
        currentTemplateFilter = new ArrayList<>(filterMemberMap.size());
        Long modelId = getModelId();
        MemberPropCache memberPropCache = getModelPropCache(modelId);
        IModelCacheHelper modelCacheHelper = getModelCacheHelper(modelId);
        Long bizModel = getTemplateModel().getTemplateBaseInfo().getBizModel();
        ReportDimFilterUtils.resolveFilterMember(filterMemberMap, memberPropCache, modelCacheHelper, currentTemplateFilter, bizModel, getCurrentEntityNumber());
        return currentTemplateFilter;
    }

    @Override
    public void handleFilterHidden(List<Map<String, List<MemberCondition>>> filterMemberList) {
        if (CollectionUtils.isEmpty(filterMemberList)) {
            getPageCache().remove("hiddenRowAndColInfo");
            return;
        }
        Long modelId = getModelId();
        List<Map<String, Set<String>>> filterMemberNumberList = new ArrayList<>(filterMemberList.size());
        MemberPropCache memberPropCache = getModelPropCache(modelId);
        IModelCacheHelper modelCacheHelper = getModelCacheHelper(modelId);
        Long bizModel = getTemplateModel().getTemplateBaseInfo().getBizModel();
        ReportDimFilterUtils.resolveFilterMember(filterMemberList, memberPropCache, modelCacheHelper, filterMemberNumberList, bizModel, getCurrentEntityNumber());
        if (CollectionUtils.isEmpty(filterMemberNumberList)) {
            return;
        }

        // "col" is kept as the default when there is only one area range, because the overlap
        // check runs only for multiple areas.
        String areaOverLap = "col";

        if (getTemplateModel().getAreaRanges().size() > 1)
            areaOverLap = FixTemplateProcessHelper.checkRowColOverlapOnAreas(getTemplateModel().getAreaRanges());

        // Sets merge row and column indexes hidden by several areas, so each index is passed once
        // to setRowsVisible or setColumnsVisible.
        Set<Integer> rowHidden = new HashSet<>(16);
        Set<Integer> colHidden = new HashSet<>(16);

        for (MultiAreaManager multiAreaManager : getSpreadManager().getMultiAreaManager()) {
            ReportDimFilterUtils.handleFixReportProcessFilterHidden(multiAreaManager, filterMemberNumberList, areaOverLap, getSpreadManager().getDimemsionViews(), 0, rowHidden, colHidden);
        }

        if (CollectionUtils.isNotEmpty(rowHidden)) {
            spreadContainer.setRowsVisible(new ArrayList<Integer>(rowHidden), false);
        }

        if (CollectionUtils.isNotEmpty(colHidden)) {
            spreadContainer.setColumnsVisible(new ArrayList<Integer>(colHidden), false);
        }

        // The hidden indexes are stored as JSON under "row" and "col". An empty filter list
        // removes this entry instead.
        Map<String, Set<Integer>> map = new HashMap<>(16);
        map.put("row", rowHidden);
        map.put("col", colHidden);
        getPageCache().put("hiddenRowAndColInfo", SerializationUtils.toJsonString(map));
    }

    public List<Map<String, List<MemberCondition>>> getReportFilter() {
        return ApproveUtils.getInstance().getCentralDimRange(getApproveBillInfo());
    }

    protected String getReportProcessId4ApproveLock() {
        return ReportHelper.getReportProcessId4ApproveLock(getPageCache(), getApproveBillId(), getSpreadManager());
    }

    private Boolean isUserStyle = null;

    // 样式类型
    //    特殊的颜色。userStyle== true；
    //    使用基础颜色。userStyle== false
    private boolean getUserStyleFromSysParam(Long modelId) {
        // The colour type is read once, and the modelId of later calls is ignored.
        if (isUserStyle == null)
            isUserStyle = "1".equals(CommonUtils.getReportColorType(modelId));
        return isUserStyle;
    }

    protected void refreshOlapData(OlapQuerySync olapQuerySync, Map<String, Set<CellDimMember>> allDimMems) {

        Counter counter = new Counter();
        // The same counter is passed to refreshFixCellData, so query and refresh share it.
        Map<MembersKey, Object> datas = olapQuerySync.onlyQueryData(counter, false);
        // The query input and output are kept in the page cache only when log caching is enabled,
        // and this happens before the cells are refreshed.
        if (this.logCacheEnabled()) {
            this.getPageCache().put("enableLogCache_queryDataInput", SerializationUtils.toJsonString(allDimMems));
            this.getPageCache().put("enableLogCache_queryDataOutput", SerializationUtils.toJsonString(datas));
        }

        olapQuerySync.refreshFixCellData(datas, counter);
    }

    protected void switchAdjustRecordPanel() {
        // The panel is rebuilt only when an adjust page model is cached for this process. The base
        // page JSON is read from the parent plugin's view, for either of the two supported parent
        // types.
        if (getPageCache().get("adjPageModel_" + getProcessId()) != null) {
            AbstractFormPlugin plugin = null;
            String json = null;
            if (parentPlugin instanceof BgTaskExecutePlugin) {
                plugin = (BgTaskExecutePlugin) parentPlugin;
                json = plugin.getView().getPageCache().get("basePageJson_" + getProcessId());
            } else if (parentPlugin instanceof ReportPreparationListPlugin) {
                plugin = (ReportPreparationListPlugin) parentPlugin;
                json = plugin.getView().getPageCache().get("basePageJson_" + getProcessId());
            }
            if (plugin != null && json != null) {
                Map<String, String> pageJson = (Map<String, String>) JSONUtils.parse(json, HashMap.class);
                try {
                    AdjustRecordHelper.showAllRecords(plugin, this, pageJson);
                } catch (Exception e) {
                    log.error("error", e);
                }
            }
        }
    }


    public void checkDimsRelation(IFormView view, IModelCacheHelper modelCache, Map<String, String> dimMemberMap, IEbSpreadManager ebSpreadManager){
        //判断维度成员值，是否满足维度成员关系
        Long reportProcessId = ebSpreadManager.getReportProcessId();
        // The period comes from the page cache entry "CURRENT_PERIOD".
        Long periodId = IDUtils.toLong(view.getPageCache().get("CURRENT_PERIOD"));

        Map<String, Set<String>> dimRelationMap = ReportHelper.getDimRelationMap(view, reportProcessId);
        List<Long> dimRelationList = ReportHelper.getDimRelation(view, reportProcessId);
        Long bizModelId = ebSpreadManager.getBusModelid();
        boolean isInvalid = !DimensionRelationUtils.isValidRelation(modelCache, bizModelId, periodId, dimMemberMap,
                dimRelationMap, dimRelationList);

        // A member combination outside the dimension relations stops the approval adjustment with
        // a business exception.
        if (isInvalid) {
            throw new KDBizException(ResManager.loadKDString("不允许审批调整。审批调整仅限于维度成员关系定义的有效维度组合范围内。", "Fn_22", "epm-eb-formplugin", new Object[0]));
        }
    }
}
