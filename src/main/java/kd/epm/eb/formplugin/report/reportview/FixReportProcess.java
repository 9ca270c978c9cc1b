package kd.epm.eb.formplugin.report.reportview;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.FloatRows;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.utils.FixReportDynamicTitleUtils;
import kd.epm.eb.formplugin.utils.FixReportSortUtils;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.rangedefined.ContextMenuItemsEnum;
import kd.epm.eb.spread.model.MenuItem;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.utils.ReportDimFilterUtils;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * <h1>定制表报表</h1>
 * 定制表报表插件
 *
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

}
