/*
 * Refreshes the value cells of a difference-analysis spreadsheet for a band of rows. It builds an
 * OLAP drill request from the row, column and common dimension members of rows not yet refreshed,
 * runs the drill, and maps each returned value array onto sheet cells through a members key. It
 * then pushes the changed cells to the spread control in one batch and reapplies styles,
 * adjustment tags and empty-row hiding. beforeExecute has to run before doExecute so that the
 * model cache helper, member permission cache and spread container exist, and afterExecute marks
 * the whole band as refreshed. The set of refreshed row indexes is shared across requests through
 * the page cache key refreshDataRows, and the public helpers shift, test, narrow and clear that
 * set for viewport-driven refresh.
 */
package kd.epm.eb.formplugin.analyze.command;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.common.permission.MemberPermCacheServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.adjustdecompose.AdjustServiceHelper;
import kd.epm.eb.formplugin.analyze.DiffAnalyzeHelper;
import kd.epm.eb.formplugin.analyze.IDiffAnalyzePlugin;
import kd.epm.eb.olap.api.metadata.IDataRow;
import kd.epm.eb.olap.enums.DataRowEnum;
import kd.epm.eb.olap.service.DiffAnalyzeService;
import kd.epm.eb.olap.service.request.DrillQueryRequest;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.analyze.DiffAnalyzeScheme;
import kd.epm.eb.spread.command.stylecontroller.DiffAnalyzeStyleController;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.template.spreadmanager.DiffCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IDiffAnalyzeSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.utils.AttachmentHelper;

/**
 * 刷新单元格数据命令
 *
 */
public class RefreshCellDataCommand extends DiffAnalyzeCommand{
    /**
     * Inclusive bounds of the sheet row band to refresh. doExecute and getDrillRequest both stop
     * early at the end of the row member list. The plugin-only constructor leaves both bounds at
     * zero.
     */
    private int startRow;
    private int endRow;

    /**
     * Its analyze columns supply the data rows sent to OLAP, plus the display names and formats
     * that doExecute matches against the header row. When it is null, getDrillRequest returns null
     * and no drill is run.
     */
    private DiffAnalyzeScheme diffAnalyzeScheme;

    /**
     * 差异分析表格管理器
     *
     */
    private IDiffAnalyzeSpreadManager spreadManager = null;

    /**
     * 基础数据缓存助手类实例对象
     */
    private IModelCacheHelper modelCacheHelper = null;

    /**
     * 成员权限缓存对象
     */
    private IMemberPermCache memberPerm = null;

    /**
     * 电子表格容器对象
     */
    private SpreadContainer spreadContainer = null;


    /**
     * In-memory copy of the refreshed row indexes, filled lazily by getRefreshedRows from the page
     * cache. The cacheRefreshRows overloads write it back under refreshDataRows so that later
     * command instances on the same page see the same set.
     */
    protected Set<Integer> refreshRows;
    /**
     * 构造函数
     *
     * @param formPlugin
     */
    public RefreshCellDataCommand(IDiffAnalyzePlugin formPlugin) {
        // The view and page cache are looked up only from a non-null plugin. With a null plugin,
        // this constructor sets neither.
        if(formPlugin != null) {
            this.formPlugin = formPlugin;
            formView = formPlugin.getView();
            pageCache = (IPageCache) formView.getService(IPageCache.class);
        }
    }

    /**
     * 构造函数
     *
     * @param startRow
     * @param endRow
     * @param formPlugin
     */
    public RefreshCellDataCommand(int startRow, int endRow,IDiffAnalyzePlugin formPlugin) {
        this.startRow = startRow;
        this.endRow = endRow;
        if(formPlugin != null) {
            this.formPlugin = formPlugin;
            formView = formPlugin.getView();
            pageCache = (IPageCache) formView.getService(IPageCache.class);
        }
    }

    /**
     * 构造函数
     *
     * @param startRow
     * @param endRow
     * @param diffAnalyzeScheme
     * @param spreadManager
     */
    public RefreshCellDataCommand(int startRow, int endRow, DiffAnalyzeScheme diffAnalyzeScheme, IDiffAnalyzeSpreadManager spreadManager) {
        // Takes the scheme and spread manager directly. This constructor obtains no view or page
        // cache.
        this.startRow = startRow;
        this.endRow = endRow;
        this.diffAnalyzeScheme = diffAnalyzeScheme;
        this.spreadManager = spreadManager;
    }

    /**
     * 构造函数
     *
     * @param startRow
     * @param endRow
     * @param diffAnalyzeScheme
     * @param spreadManager
     * @param cacheSMAfterExecute
     */
    public RefreshCellDataCommand(int startRow, int endRow, DiffAnalyzeScheme diffAnalyzeScheme, IDiffAnalyzeSpreadManager spreadManager,
            boolean cacheSMAfterExecute) {
        this.startRow = startRow;
        this.endRow = endRow;
        this.diffAnalyzeScheme = diffAnalyzeScheme;
        this.spreadManager = spreadManager;
        this.cacheSMAfterExecute = cacheSMAfterExecute;
    }

    /**
     * beforeExecute
     *
     * @param formPlugin
     */
    @Override
    protected void beforeExecute(IDiffAnalyzePlugin formPlugin) {
        // The base class runs first. Each lookup below fills only a field that is still null, so a
        // helper, permission cache or container set earlier through the fluent setters is kept.
        super.beforeExecute(formPlugin);

        if(modelCacheHelper == null){
            modelCacheHelper = formPlugin.getModelCacheHelper();
            // When the plugin offers no cache helper, this falls back to the model cache for the
            // spread manager's model id.
            if (modelCacheHelper == null && spreadManager != null) {
                modelCacheHelper = ModelCacheContext.getOrCreate(spreadManager.getModelid());
            }
        }

        // Member permissions are built for the manager's model and for the business model tied to
        // its dataset. This step is skipped when either the cache helper or the manager is
        // missing.
        if (memberPerm == null && modelCacheHelper != null && spreadManager != null) {
            memberPerm = MemberPermCacheServiceHelper.build(null, spreadManager.getModelid(), modelCacheHelper.getBusModelByDataSet(spreadManager.getDatasetid()), null);
        }

        if(spreadContainer == null){
            spreadContainer = new SpreadContainer(formView, formPlugin.getSpreadKey());
        }
        // The manager gets the same cache helper and permission cache, so its own member lookups
        // agree with this command's.
        if(spreadManager != null){
            spreadManager.setModelCacheHelper(modelCacheHelper);
            spreadManager.setMemberPerm(memberPerm);
        }

    }


    /**
     * 执行业务逻辑
     *
     */
    @Override
    protected void doExecute(IDiffAnalyzePlugin formPlugin) {

        // In scheme-edit mode, nothing is queried and no cell, style or row visibility is changed.
        if (formPlugin.isEditSchemeMode()) {
            return;
        }

        // A null request comes from three cases: no scheme, every row in the band already
        // refreshed, or column members missing while a column dimension is set. In that case
        // getDrillData returns null, and the cell-writing block below is skipped.
        DrillQueryRequest request = getDrillRequest(startRow,endRow,diffAnalyzeScheme);

        //查询数据
        Map<MembersKey, Object[]> datas = getDrillData(request);

        List<DiffCellDimMember> rowCellDimMembers = spreadManager.getRowCellDimMembers();
        List<DiffCellDimMember> colCellDimMembers = spreadManager.getColCellDimMembers();
        List<Dimension> commonDimension = spreadManager.getCommonDimension();
        String METRIC = SysDimensionEnum.Metric.getNumber();
        // Where the metric dimension sits decides which cell carries the metric data type used for
        // unit scaling: the row header cell, the column header cell, or otherwise the common
        // dimension's first member.
        boolean metricInRow = spreadManager.getRowDimension() !=null && spreadManager.getRowDimension().getNumber().equals(METRIC);
        boolean metricInCol = spreadManager.getColDimension() !=null && spreadManager.getColDimension().getNumber().equals(METRIC);
        Object metricDT = null;
        Optional<Dimension> optional  = spreadManager.getCommonDimension().stream().filter(e -> METRIC.equals(e.getNumber())).findFirst();
        Dimension metricDim = optional.isPresent() ? optional.get() : null;
        // When the metric is a common dimension, its first member's data type becomes the default
        // for every cell. This relies on beforeExecute having set the cache helper.
        if(metricDim != null && metricDim.getMembers() != null && metricDim.getMembers().size() > 0) {
            String commonMetric =  metricDim.getMembers().get(0).getNumber();
            metricDT = getModelCacheHelper().getMember(METRIC,null,commonMetric).getDatatype();
        }

        // Cells are written only when the drill returned values and row members exist. Empty-row
        // hiding after this block still runs either way.
        if (datas != null && datas.size() > 0 && rowCellDimMembers != null) {
            Map<String, String> colFm = new HashMap<>(16);
            Map<String, Map<String, String>> colDimMemberMap = new HashMap<>(16);
            Set<String> colDims = new HashSet<>(16);
            List<String> rangesInAdjust = new ArrayList<>(16);
            // Dimension numbers of the dataset, used to drop column metas for dimensions the
            // dataset does not contain.
            List<kd.epm.eb.common.cache.impl.Dimension>dimensionList = spreadManager.getModelCacheHelper().getDimensionList(spreadManager.getDatasetid());
            List<String> dimensionNumbers = dimensionList.stream().map(BaseCache::getNumber).collect(
                Collectors.toList());
            List<DiffAnalyzeScheme.DiffAnalyzeColumn> columns = diffAnalyzeScheme.getAnalyzeColumns();
            // For each analyze column, colFm maps its display name to its display format.
            // Data-type columns also record their fixed dimension members under that name. Header
            // cells are later matched by their value against these display names.
            for (DiffAnalyzeScheme.DiffAnalyzeColumn column : columns) {
                colFm.put(column.getDisplayName(), column.getDisplayFormat());
                IDataRow dataRow = column.getDataRow();
                DataRowEnum dataRowType = dataRow.getDataRowType();
                if (DataRowEnum.DATA == dataRowType) {
                    Map<String, String> metas = dataRow.getMetas();
                    // 只保留数据集中存在的维度
                    metas.entrySet().removeIf(entry -> !dimensionNumbers.contains(entry.getKey()));
                    colDimMemberMap.put(column.getDisplayName(), metas);
                    colDims.addAll(metas.keySet());

                    // 列配置中包含指标维度
                    if (metas.containsKey(METRIC)) {
                        // A metric fixed by a data column means the column header cell supplies
                        // the metric data type, unless the metric is the row dimension, which is
                        // checked first.
                        metricInCol = true;
                    }
                }
            }
            Map<String, String> memberMap = new HashMap<>(16);
            // memberMap starts with each common dimension's first member, except dimensions that a
            // data column fixes. Per cell, it becomes the member combination tested against the
            // adjustment records.
            for (Dimension dimension : commonDimension) {
                List<Member> members = dimension.getMembers();
                // A common dimension without members ends doExecute at once. No cell, style or tag
                // is written, and empty rows are not hidden.
                if (CollectionUtils.isEmpty(members)) {
                    // 公共维度未设置默认值
                    return;
                }
                if (colDims.contains(dimension.getNumber())) {
                    continue;
                }
                memberMap.put(dimension.getNumber(), members.get(0).getNumber());
            }
            // Adjustment records are grouped by the hash code of a member map. A cell is tagged
            // only when its current memberMap hashes to a key and also equals one of the maps in
            // that group.
            Map<Integer, Set<Map<String, String>>> adjustMemberMap = AdjustServiceHelper.getAdjustMemberMap(modelCacheHelper,formPlugin.getBusModelId(), formPlugin.getDatasetId(),
                memberMap, spreadManager.getDimemsionViews());

            // 设置单元格数据
            ISheet sheet = spreadManager.getEbook().getSheet(0);
            List<Map<String, Object>> parameters = new ArrayList<>(16);
            MembersKey membersKey = null;
            Object value = null;
            // schemeRowIndex is the header row whose cells hold the column display names and the
            // user objects index and metricDT. valueColStart is where value columns begin in the
            // layout without a column dimension.
            int schemeRowIndex = spreadManager.getSchemeRowIndex();
            int valueColStart = spreadManager.getValueColStart();
            // keyDims fixes the dimension order inside each members key: the request's row
            // dimensions first, then its column dimensions. computeMembersKey emits member numbers
            // in this order.
            List<String> keyDims = new LinkedList<>();
            if(request != null && request.getRowDims() != null) {
                keyDims.addAll(request.getRowDims().stream().map(Dimension::getNumber).collect(Collectors.toList()));
            }
            if(request != null && request.getColDims() != null) {
                keyDims.addAll(request.getColDims().stream().map(Dimension::getNumber).collect(Collectors.toList()));
            }
            // With a column dimension and column members, each sheet column maps to the column
            // member at the same index. Otherwise, analyze column i is placed at sheet column
            // valueColStart + i.
            boolean hasColMember = spreadManager.getColDimension() != null && colCellDimMembers != null && colCellDimMembers.size() > 0;
            int row = startRow, cnt = 0;
            // The band end is clamped to the row member list. For example, startRow 0 and endRow
            // 99 with 40 row members fill rows 0 to 39.
            while (row <= endRow && row < rowCellDimMembers.size()) {
                ECell rowCell = sheet.getECellNotAdd(row, 0);
                DiffCellDimMember rowCellDimMember = rowCellDimMembers.get(row);
                // Rows lacking either a first-column cell or a row member are passed over without
                // writing anything.
                if (rowCell == null || rowCellDimMember == null) {
                    row++;
                    cnt++;
                    continue;
                }
                // 跳过已刷新的行
                if(getRefreshedRows().contains(row)) {
                    row++;
                    cnt++;
                    continue;
                }
                // Records whether any cell of this row received a value. It is stored on the row
                // member after the column loop.
                boolean refreshedWithData = false;
                if (hasColMember) {
                    // Columns are bounded by both the sheet's real width and the column member
                    // list.
                    for (int col = 0; datas != null && col < sheet.getRealMaxCols() && col < colCellDimMembers.size(); col++) {
                        ECell colCell = sheet.getECellNotAdd(schemeRowIndex, col);
                        DiffCellDimMember colCellDimMember = colCellDimMembers.get(col);
                        if (colCell == null || colCellDimMember == null) {
                            continue;
                        }
                        boolean isRadix = false;
                        Object cellValue = colCell.getValue();
                        // A display format ending in % marks a ratio column, whose value is
                        // written without data-unit scaling.
                        if (colFm.get(cellValue) != null && colFm.get(cellValue).endsWith("%") ) {
                            isRadix = true;
                        }
                        // memberMap is reused across all columns and rows. The column's fixed
                        // members and the current row and column members overwrite earlier entries
                        // before the adjustment test, so leftovers from earlier cells remain only
                        // for dimensions not overwritten here.
                        Map<String, String> colMemberMap = colDimMemberMap.get(cellValue);
                        if (colMemberMap != null) {
                            memberMap.putAll(colMemberMap);
                        }
                        memberMap.put(rowCellDimMember.getDimNumber(), rowCellDimMember.getMemNumber());
                        memberMap.put(colCellDimMember.getDimNumber(), colCellDimMember.getMemNumber());
                        
                        // A matching cell's position string, built by ExcelUtils.xy2Pos from
                        // column and row, is collected and tagged in one call after the loop.
                        Set<Map<String, String>> adjustMemberSet = adjustMemberMap.get(memberMap.hashCode());
                        if (adjustMemberSet != null && adjustMemberSet.contains(memberMap)) {
                            String posStr = ExcelUtils.xy2Pos(col,row);
                            rangesInAdjust.add(posStr);
                        }
                        
                        // The key combines the row and column members, topped up from the common
                        // dimensions, in keyDims order.
                        membersKey = computeMembersKey(rowCellDimMember,colCellDimMember,commonDimension,keyDims);
                        if (membersKey.getKeys() != null) {
                            ECell cell = sheet.getECell(row, col);
                            Object[] groupValues = datas.get(membersKey);
                            if (groupValues != null && groupValues.length > 0) {
                                // The header cell's index user object picks the entry of the value
                                // array that belongs to this column. A header without an index
                                // leaves the cell unchanged.
                                Integer indexInGroup = (Integer) colCell.getUserObject("index");
                                if(indexInGroup != null) {
                                    if (isRadix) {
                                        // 百分比格式（定基增速、定基增长率等）不做数据单位转换
                                        value = groupValues[indexInGroup];
                                    } else {
                                        // The metric type comes from the row header cell when the
                                        // metric is the row dimension. Otherwise it comes from the
                                        // column header cell when a column carries the metric, and
                                        // otherwise from the common-dimension default.
                                        value = getRealValueWithDataUnit(
                                            metricInRow? rowCell.getUserObject("metricDT"):metricInCol?colCell.getUserObject("metricDT") : metricDT,
                                            groupValues[indexInGroup]);
                                    }
                                    cell.setValue(value);
                                    // Written cells are batched into parameters and sent to the
                                    // control in one update after all rows.
                                    DiffAnalyzeHelper.packageCells(parameters, cell);
                                    refreshedWithData = true;
                                }
                            }
                        }

                    }
                } else {
                    // Without a column dimension, the value array is indexed by analyze column
                    // position. Analyze column col writes groupValues[col] into sheet column col +
                    // valueColStart; for example, with valueColStart 3, analyze column 0 lands in
                    // sheet column 3.
                    for (int col = 0; datas != null && col < columns.size(); col++) {
                        ECell schemeCell = sheet.getECellNotAdd(schemeRowIndex, col + valueColStart);
                        if (schemeCell == null) {
                            continue;
                        }
                        memberMap.put(rowCellDimMember.getDimNumber(), rowCellDimMember.getMemNumber());

                        Set<Map<String, String>> adjustMemberSet = adjustMemberMap.get(memberMap.hashCode());
                        if (adjustMemberSet != null && adjustMemberSet.contains(memberMap)) {
                            String posStr = ExcelUtils.xy2Pos(col + valueColStart,row);
                            rangesInAdjust.add(posStr);
                        }
                        
                        // The key here has no column part, so every analyze column of the row
                        // looks up the same value array.
                        membersKey = computeMembersKey(rowCellDimMember,null,commonDimension,keyDims);
                        if (membersKey.getKeys() != null) {
                            Object[] groupValues = datas.get(membersKey);
                            if (groupValues != null && groupValues.length > 0) {
                                ECell cell = sheet.getECell(row, col + valueColStart);

                                // The metric type comes from the row header when the metric is the
                                // row dimension, and otherwise from this column's scheme header
                                // cell.
                                value = getRealValueWithDataUnit(metricInRow?rowCell.getUserObject("metricDT") :schemeCell.getUserObject("metricDT") , groupValues[col]);

                                cell.setValue(value);
                                DiffAnalyzeHelper.packageCells(parameters, cell);
                                refreshedWithData = true;
                            }
                        }

                    }
                }
                // A row counts as refreshed with data only when at least one of its cells was set.
                rowCellDimMember.setRefreshed(refreshedWithData);
                row++;
                cnt++;
            }
            // All written cells go to the control in a single update; none is sent when nothing
            // matched.
            if (parameters.size() > 0) {
                spreadContainer.updateCellValue(parameters);
            }

            // 设置样式
            spreadManager.setDiffAnalyzeScheme(diffAnalyzeScheme);
            Map<String, Object> displaySettings = new HashMap<>(16);
            // Display settings cached on the page win. Otherwise they are rebuilt through
            // getDiffDisplaySettings(false).
            String str = pageCache.get("diffDisplaySettings");
            if (StringUtils.isNotEmpty(str)) {
                displaySettings = SerializationUtils.fromJsonString(str, Map.class);
            } else {
                displaySettings = getDiffDisplaySettings(false);
            }

            // Styling covers the whole requested band, including rows skipped as already
            // refreshed.
            DiffAnalyzeStyleController.setCellStyles(startRow, endRow, spreadManager, spreadContainer,displaySettings);

            // 行数少于1000时清除缓存的视图区域
            if(sheet.getRealMaxRows() < 1000) {
                // Once this is removed, getLastViewArea returns null until another area is cached.
                cacheLastViewArea(null);
            }
            // 标记调整过的单元格
            AttachmentHelper.setTaskCellTagsByRange(rangesInAdjust,true,spreadContainer,3);
        }
        // This runs even when the drill returned nothing, but not after the early returns for edit
        // mode or a common dimension without members.
        if(spreadManager.isHideEmptyRows()){
            DiffAnalyzeStyleController.hideEmptyRows(spreadManager,spreadContainer);
        }
    }


    @Override
    protected void afterExecute(IDiffAnalyzePlugin formPlugin) {
        super.afterExecute(formPlugin);
        // The whole requested band is marked refreshed, including rows past the row member list
        // and rows that got no value. Later commands therefore skip them until the set is shifted,
        // replaced or removed.
        cacheRefreshRows(startRow,endRow);
    }


    /**
     *
     * 获取下钻请求参数
     *
     */
    private DrillQueryRequest getDrillRequest(int startRow, int endRow, DiffAnalyzeScheme diffAnalyzeScheme) {
        // With no scheme or no analyze columns, this returns null instead of building a query.
        if (diffAnalyzeScheme == null || diffAnalyzeScheme.getAnalyzeColumns() == null) {
            return null;
        }

        Long modelId = spreadManager.getModelid();
        Long datasetId = spreadManager.getDatasetid();
        // A missing or zero model or dataset id raises a user-facing error before any member
        // lookup.
        if (modelId == null || modelId == 0L || datasetId == null || datasetId == 0L) {
            throw new KDBizException(ResManager.loadKDString("Olap查询失败。请确保体系和数据集不为空。", "DiffAnalyzeSpreadManager_4",
                    "epm-eb-formplugin", new Object[0]));
        }
        Long busModelId = spreadManager.getBusmodelid();
        // The business model is resolved from the dataset when the manager holds none.
        if (busModelId == null) {
            busModelId = DatasetServiceHelper.getBusModelIdByDataset(datasetId);
        }

        // rowDimMap and colDimMap keep one Dimension per dimension number, holding only the
        // members the band needs. memsMap tracks member numbers already taken per dimension and is
        // shared by both passes. As a result, a member number already collected for a row
        // dimension is not added again to a column dimension with the same number.
        Map<String, Dimension> rowDimMap = new HashMap<>();
        Map<String, Dimension> colDimMap = new HashMap<>();
        Map<String, Set<String>> memsMap = new HashMap<>();
        Set<String> mems = null;
        Dimension dimension = null;
        kd.epm.eb.common.cache.impl.Dimension cacheDimension = null;
        DiffCellDimMember cellDimMember = null;

        // 获取差异分析行维
        List<DiffCellDimMember> rowCellDimMembers = spreadManager.getRowCellDimMembers();
        if (rowCellDimMembers != null) {
            // Uses the same clamped band as doExecute and skips refreshed rows, so the request
            // asks only for members of rows still to be filled.
            for (int i = startRow, cnt = 0, size = rowCellDimMembers.size(); i <= endRow && i < size; i++, cnt++) {
                cellDimMember = rowCellDimMembers.get(i);
                if (cellDimMember != null) {
                    // 跳过已刷新的行
                    if(getRefreshedRows().contains(i)) {
                        continue;
                    }
                    setDimMemsFromCell(cellDimMember, rowDimMap, memsMap);
                    // 设置上级维度成员
                    while (cellDimMember != null && cellDimMember.getUpperDimParent() != null) {
                        setDimMemsFromCell(cellDimMember.getUpperDimParent(), rowDimMap, memsMap);
                        cellDimMember = cellDimMember.getUpperDimParent();
                    }
                }
            }
        }
        // When no unrefreshed row supplied a member, there is nothing to query.
        if (rowDimMap.size() == 0) {
            return null;
        }
        DrillQueryRequest drillQueryRequest = new DrillQueryRequest();
        drillQueryRequest.setModelId(modelId);
        drillQueryRequest.setBizModelId(busModelId);
        drillQueryRequest.setDatasetId(datasetId);

        drillQueryRequest.setViewMap(spreadManager.getDimemsionViews());

        drillQueryRequest.setRowDims(Lists.newArrayList(rowDimMap.values()));

        // 获取差异分析列维度
        List<DiffCellDimMember> colCellDimMembers = spreadManager.getColCellDimMembers();
        if (colCellDimMembers != null) {
            // All column members are collected regardless of the row band, because every refreshed
            // row needs every column.
            for (int i = 0; i < colCellDimMembers.size(); i++) {
                cellDimMember = colCellDimMembers.get(i);
                if (cellDimMember != null) {
                    String dimNumber = cellDimMember.getDimNumber();
                    String memNumber = cellDimMember.getMemNumber();
                    dimension = colDimMap.get(dimNumber);
                    if (dimension == null) {
                        cacheDimension = modelCacheHelper.getDimension(dimNumber);
                        if (cacheDimension == null) {
                            throw new KDBizException(
                                    ResManager.loadResFormat("编码%1对应的维度不存在。", "DiffAnalyzeSpreadManager_5",
                                            "epm-eb-formplugin", new Object[] { dimNumber }));
                        }
                        dimension = Dimension.loadFormCache(cacheDimension);
                        colDimMap.put(dimNumber, dimension);
                    }
                    mems = memsMap.get(dimNumber);
                    if (mems == null) {
                        mems = new HashSet<>(16);
                        memsMap.put(dimNumber, mems);
                    }
                    if (!mems.contains(memNumber)) {
                        kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(dimension.getNumber(),
                                spreadManager.getDimemsionViews().get(dimension.getNumber()), memNumber);
                        // Members not found in the cache for the dimension's view are left out of
                        // the request.
                        if (member != null) {
                            dimension.add(Member.loadFormCache(member));
                        }
                    }
                }
            }
        }
        // 缺少差异分析列维配置时，不请求olap
        if (spreadManager.getColDimension() != null && colDimMap.isEmpty()) {
            return null;
        }
        drillQueryRequest.setColDims(Lists.newArrayList(colDimMap.values()));

        // Common dimensions are passed as given. When one is also a row dimension, its members are
        // appended to that row dimension as well.
        List<Dimension> commonDimension = spreadManager.getCommonDimension();
        if (commonDimension != null) {
            for (Dimension d : commonDimension) {
                Dimension drilledDimension = rowDimMap.get(d.getNumber());
                for (Member m : d.getMembers()) {
                    if (drilledDimension != null) {
                        drilledDimension.getMembers().add(m);
                    }
                    // Ids are filled from the cache by number and dimension view. Members not
                    // found there keep a null id.
                    if (m.getId() == null && m.getNumber() != null) {
                        kd.epm.eb.common.cache.impl.Member cacheMem = modelCacheHelper.getMember(d.getNumber(),
                                spreadManager.getDimemsionViews().get(d.getNumber()), m.getNumber());
                        if (cacheMem != null) {
                            m.setId(cacheMem.getId());
                        }
                    }
                }
            }
            drillQueryRequest.setCommDims(commonDimension);
        }

        // One data row per analyze column, in scheme order. The branch of doExecute without a
        // column dimension reads groupValues[col], with col as the analyze column position.
        drillQueryRequest.setDataRows(
                diffAnalyzeScheme.getAnalyzeColumns().stream().map(c -> c.getDataRow()).collect(Collectors.toList()));
        return drillQueryRequest;
    }

    /**
     * Adds one cell's member to the Dimension for its number, building that Dimension from the
     * model cache the first time the number appears. It throws when the cache has no such
     * dimension. Because mems.add returns false on repeats, each member number is looked up and
     * added at most once.
     */
    private void setDimMemsFromCell(DiffCellDimMember cellDimMember, Map<String, Dimension> dimMap,
            Map<String, Set<String>> memsMap) {
        if (cellDimMember != null) {
            String dimNumber = cellDimMember.getDimNumber();
            String memNumber = cellDimMember.getMemNumber();
            Dimension dimension = dimMap.get(dimNumber);
            if (dimension == null) {
                kd.epm.eb.common.cache.impl.Dimension cacheDimension = modelCacheHelper.getDimension(dimNumber);
                if (cacheDimension == null) {
                    throw new KDBizException(ResManager.loadResFormat("编码%1对应的维度不存在。", "DiffAnalyzeSpreadManager_5",
                            "epm-eb-formplugin", new Object[] { dimNumber }));
                }
                dimension = Dimension.loadFormCache(cacheDimension);
                dimMap.put(dimNumber, dimension);
            }
            Set<String> mems = memsMap.get(dimNumber);
            if (mems == null) {
                mems = new HashSet<>(16);
                memsMap.put(dimNumber, mems);
            }
            if (mems.add(memNumber)) {
                kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(dimension.getNumber(),
                        spreadManager.getDimemsionViews().get(dimension.getNumber()), memNumber);
                if (member != null) {
                    dimension.add(Member.loadFormCache(member));
                }
            }
        }
    }

    /**
     * Lists the row dimension, then the column dimension, then the common dimensions, with the
     * money field as the only measure. For example, a row dimension, no column dimension and three
     * common dimensions give a four-entry dims array.
     */
    private SelectCommandInfo getQueryInfo() {
        SelectCommandInfo queryInfo = new SelectCommandInfo();
        // 公共维度
        List<Dimension> commonDimension = spreadManager.getCommonDimension();
        // 行维
        Dimension rowDimension = spreadManager.getRowDimension();
        // 列维
        Dimension colDimension = spreadManager.getColDimension();

        int dimSize = commonDimension.size();
        if (rowDimension != null) {
            dimSize++;
        }
        if (colDimension != null) {
            dimSize++;
        }
        String[] dims = new String[dimSize];
        int index = 0;
        // 添加行维
        if (rowDimension != null) {
            dims[index++] = rowDimension.getNumber();
        }
        // 添加列维
        if (colDimension != null) {
            dims[index++] = colDimension.getNumber();
        }
        // 添加公共维度
        if (commonDimension != null) {
            for (Dimension dimension : commonDimension) {
                dims[index++] = dimension.getNumber();
            }
        }
        queryInfo.addDims(dims);
        queryInfo.addMeasures(new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
        return queryInfo;
    }

    /**
     * 获取下钻查询数据
     *
     * @param request
     * @return
     */
    private Map<MembersKey, Object[]> getDrillData(DrillQueryRequest request) {
        // Returns null when the request is null, otherwise the drill result. Any failure is
        // rethrown as a KDBizException.
        Map<MembersKey, Object[]> datas = null;
        if (request != null) {
            try {
                log.info("getDrillData: drillQuery=" + (request == null ? null : request.toString()));
                long time1 = TimeServiceHelper.now().getTime();
                datas = DiffAnalyzeService.getInstance().drill(request);
                long time2 = TimeServiceHelper.now().getTime();
                log.info("getDrillData: cost time=" + (time2 - time1) + ", datas="
                        + DiffAnalyzeHelper.getPrintInfo(datas, 50));
            } catch (Exception ex) {
                log.error(ex);
                // A business exception's message is wrapped in a new message, using one of two
                // resource keys depending on whether it already ends with the ideographic full
                // stop. Any other exception becomes a generic message, and the original is kept
                // only in the log.
                if (ex instanceof KDBizException) {
                    String message = ThrowableHelper.getMessage(ex);
                    if (StringUtils.isNotEmpty(message) && message.endsWith("。")) {
                        throw new KDBizException(
                                ResManager.loadResFormat("Olap查询失败。%1。", "DiffAnalyzeSpreadManager_3",
                                        "epm-eb-formplugin", new Object[] { message }));
                    }
                    throw new KDBizException(
                            ResManager.loadResFormat("Olap查询失败。%1。", "DiffAnalyzeSpreadManager_6",
                                    "epm-eb-formplugin", new Object[] { message }));
                } else {
                    throw new KDBizException(ResManager.loadKDString("操作失败，请联系管理员。", "DiffAnalyzePlugin_47",
                            "epm-eb-formplugin", new Object[0]));
                }
            }
        } else {
            log.info("getDrillData: request is null.");
        }
        return datas;
    }

    /**
     * Builds the lookup key for one cell. Member numbers come from the row and column cells'
     * dimension maps, with the column's entry replacing the row's on the same dimension. They are
     * written in keyDims order starting at index 1, leaving index 0 null. For example, keyDims [E,
     * A, P], row {E:e1}, column {P:p1} and common A with first member a1 give [null, e1, a1, p1].
     */
    private MembersKey computeMembersKey(DiffCellDimMember rowCellDimMem,DiffCellDimMember colCellDimMem,List<Dimension> commonDimension,List<String> keyDims) {
        MembersKey membersKey = new MembersKey();
        Map<String,DiffCellDimMember> dimMap = new HashMap<String, DiffCellDimMember>(2);
        if(rowCellDimMem!=null) {
            dimMap.putAll(rowCellDimMem.getDimMap());
        }
        if(colCellDimMem!=null) {
            dimMap.putAll(colCellDimMem.getDimMap());
        }
        // 用公共维度的第一个成员补全键中缺少的维度
        if(keyDims.size()>dimMap.size() && commonDimension!=null) {
            for(Dimension dimension : commonDimension) {
                String dimNumber = dimension.getNumber();
                if(!keyDims.contains(dimNumber)) {
                    continue;
                }
                if(!dimMap.containsKey(dimNumber) && dimension.getMembers()!=null && !dimension.getMembers().isEmpty()) {
                    String memNumber = dimension.getMembers().get(0).getNumber();
                    DiffCellDimMember cellDimMember = new DiffCellDimMember();
                    cellDimMember.setDimNumber(dimNumber);
                    cellDimMember.setMemNumber(memNumber);
                    dimMap.put(dimNumber, cellDimMember);
                }
            }
        }
        // The array length is the collected member count plus one. Slots stay null for keyDims
        // entries that have no member.
        String[] dimMemNums = new String[dimMap.size()+1];
        int i=1;
        for(String dimK : keyDims) {
            DiffCellDimMember cellDimMember = dimMap.get(dimK);
            if(cellDimMember != null) {
                dimMemNums[i]=cellDimMember.getMemNumber();
                i++;
            }
        }
        membersKey.setKeys(dimMemNums);
        return membersKey;
    }

    /**
     *  金额类指标按数据单位换算
     * @param value
     * @return
     */
    private Object getRealValueWithDataUnit(Object metricDataType,Object value){
        // Only currency-type metrics are scaled, and only while a nonzero data unit is set. For
        // example, data unit 4 divides 123456 by 10000, giving 12.3456.
        if(value != null && getDataUnitInBigDecimal() != null && MetricDataTypeEnum.CURRENCY.getIndex().equals(metricDataType)) {
            // 除以数据单位
            value =   ((BigDecimal)value).divide(getDataUnitInBigDecimal());
        }
        return  value;
    }

    /**
     * Memoized divisor. It stays null, and is recomputed on each call, while the data unit is
     * empty or 0.
     */
    BigDecimal dataUnitInBigDecimal = null;
    private BigDecimal getDataUnitInBigDecimal(){
        if(dataUnitInBigDecimal!=null) return dataUnitInBigDecimal;
        // The data unit string is parsed as a power of ten, so "3" gives a divisor of 1000.
        if(kd.bos.util.StringUtils.isNotEmpty(spreadManager.getDataUnit()) && !"0".equals(spreadManager.getDataUnit())) {
            // 数据单位为10的幂次
            dataUnitInBigDecimal = BigDecimal.TEN.pow(Integer.parseInt(spreadManager.getDataUnit()));
        }
        return dataUnitInBigDecimal;
    }

    /**
     * getModelCacheHelper
     *
     * @return
     */
    public IModelCacheHelper getModelCacheHelper() {
        return modelCacheHelper;
    }

    /****************************************** setter/getter方法组 ***************************************************/

    /**
     * setModelCacheHelper
     *
     * @param modelCacheHelper
     */
    public RefreshCellDataCommand setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
        // Setters return this for chaining. A helper set before execution is kept by
        // beforeExecute.
        this.modelCacheHelper = modelCacheHelper;
        return this;
    }

    /**
     * getMemberPerm
     *
     * @return
     */
    public IMemberPermCache getMemberPerm() {
        return memberPerm;
    }

    /**
     * setMemberPerm
     *
     * @param memberPerm
     */
    public RefreshCellDataCommand setMemberPerm(IMemberPermCache memberPerm) {
        this.memberPerm = memberPerm;
        return this;
    }

    /**
     * getSpreadContainer
     *
     * @return
     */
    public SpreadContainer getSpreadContainer() {
        return spreadContainer;
    }

    /**
     * setSpreadContainer
     *
     * @param spreadContainer
     */
    public RefreshCellDataCommand setSpreadContainer(SpreadContainer spreadContainer) {
        this.spreadContainer = spreadContainer;
        return this;
    }

    /**
     * Adds every row of the area to the refreshed set and writes the whole set back to the page
     * cache as JSON. getRefreshedRows is called first so rows cached by earlier requests are kept.
     * Column bounds are ignored.
     */
    public void cacheRefreshRows(OlapQuerySync.ViewArea viewArea) {
        getRefreshedRows();
        for(int i=viewArea.getStartrow();i<=viewArea.getEndrow();i++){
            refreshRows.add(i);
        }
        formView.getPageCache().put("refreshDataRows", SerializationUtils.toJsonString(refreshRows));
    }

    public void cacheRefreshRows(int startRow, int endRow) {
        // Only the row bounds matter, because the overload it calls reads no columns.
        cacheRefreshRows(new OlapQuerySync.ViewArea(startRow,endRow,0,100));
    }

    /**
     * Replaces the set outright. A null set removes the page cache entry and resets the field to
     * an empty set.
     */
    public void cacheRefreshRows(Set<Integer> rows) {
        refreshRows = rows;
        if(rows!=null){
            formView.getPageCache().put("refreshDataRows", SerializationUtils.toJsonString(rows));
        }else {
            removeRefreshRows();
        }
    }

    /**
     * Loads at most once per instance. After the first call, the field is returned even if the
     * page cache entry changes later.
     */
    public Set<Integer> getRefreshedRows(){
        if(refreshRows!=null){
            return refreshRows;
        }
        String serial = formView.getPageCache().get("refreshDataRows");
        if (StringUtils.isNotEmpty(serial)) {
            refreshRows = SerializationUtils.fromJsonString(serial, Set.class);
        }else {
            refreshRows = new HashSet<>();
        }
        return refreshRows;
    }

    /**
     * Clears both the page cache entry and the in-memory set.
     */
    public void removeRefreshRows() {
        formView.getPageCache().remove("refreshDataRows");
        refreshRows = new HashSet<>();
    }


    /**
     * True only when the refreshed rows form one unbroken run that covers the whole view area. For
     * example, {5,6,7,8} covers 6..8, since 8-5 equals 4-1; {5,6,8} fails, since 8-5 is 3 but size
     * minus one is 2.
     */
    public boolean isViewDataRefreshed(OlapQuerySync.ViewArea viewArea) {
        Set<Integer> rows = getRefreshedRows();
        if(rows==null || rows.isEmpty()){
            return  false;
        }else {
            if(viewArea == null){
                return false;
            }
            Integer minRow = rows.stream().min(Integer::compareTo).get();
            Integer maxRow = rows.stream().max(Integer::compareTo).get();
            boolean noJumpRows = maxRow-minRow==rows.size()-1;
            return noJumpRows && minRow<=viewArea.getStartrow()&& maxRow>=viewArea.getEndrow();
        }
    }

    /***
     * 更新刷新过的行
     * @param sRow
     * @param eRow
     * @param isInsert
     */
    public void renewRefreshedRows(int sRow,int eRow,boolean isInsert){
        // Shifts refreshed row indexes after rows are inserted or deleted between sRow and eRow,
        // by eRow - sRow. An empty set is left unchanged.
        refreshRows = getRefreshedRows();
        if(refreshRows==null || refreshRows.size()<=0){
            return;
        }
        log.info("before renewRefreshedRows("+sRow+","+eRow+","+isInsert+") refreshRows="+refreshRows);
        Set<Integer> renewRefreshRows = new HashSet<>(16);
        int count = eRow-sRow;
        // On insert, rows after sRow move down by count. For example, sRow 10, eRow 13 and
        // refreshed {9,11} give {9,14}.
        if(isInsert){
            refreshRows.forEach(r->{
                if(r<=sRow){
                    renewRefreshRows.add(r);
                }else {
                    renewRefreshRows.add(r+count);
                }
            });
        }else {
            // On delete, rows after eRow move up by count and all others keep their index. For
            // example, sRow 10, eRow 13 and refreshed {9,12,20} give {9,12,17}.
            refreshRows.forEach(r->{
                if(r>eRow){
                    renewRefreshRows.add(r-count);
                }else {
                    renewRefreshRows.add(r);
                }
            });
        }
        log.info("after renewRefreshedRows, refreshRows="+renewRefreshRows);
        cacheRefreshRows(renewRefreshRows);
    }


    /**
     * A null area removes the entry. Otherwise the area is byte-serialized into the page cache for
     * getLastViewArea to read back.
     */
    public void cacheLastViewArea(OlapQuerySync.ViewArea viewArea) {
        if(viewArea == null){
            formView.getPageCache().remove("lastViewArea");
        }else {
            formView.getPageCache().put("lastViewArea",ObjectSerialUtil.toByteSerialized(viewArea) );
        }
    }

    public OlapQuerySync.ViewArea getLastViewArea() {
        String serial = formView.getPageCache().get("lastViewArea");
        if (StringUtils.isNotEmpty(serial)) {
             return  (OlapQuerySync.ViewArea) ObjectSerialUtil.deSerializedBytes(serial);
        }else {
            return  null;
        }
    }

    public OlapQuerySync.ViewArea viewAreaToRefresh(OlapQuerySync.ViewArea viewArea) {
        // 从视图区域中第一个未刷新的行开始，按原行数重新确定要刷新的连续区域，不支持跳行刷新；全部已刷新时返回null
        if(viewArea!=null){
            // The original row span is kept. For example, area 10..19 with rows 10 to 12 refreshed
            // becomes 13..22 with the same columns.
            int startRow = viewArea.getStartrow(),endRow = viewArea.getEndrow();
            int count = endRow-startRow;
            refreshRows = getRefreshedRows();
            int notRefreshedRowStart = startRow;
            boolean isAllRowsRefreshed = true;
            for(int i=startRow;i<=endRow;i++){
                if(!refreshRows.contains(i) ){
                    notRefreshedRowStart = i;
                    isAllRowsRefreshed = false;
                    break;
                }
            }
            if(isAllRowsRefreshed){
                log.info("viewAreaToRefresh:all rows refreshed: "+viewArea);
                return null;
            }else {
                OlapQuerySync.ViewArea viewAreaToRefresh = new OlapQuerySync.ViewArea(notRefreshedRowStart,notRefreshedRowStart+count,viewArea.getStartcol(),viewArea.getEndcol());
                log.info("viewAreaToRefresh:resetting "+viewArea+" to "+viewAreaToRefresh+", count="+count+", refreshRows="+refreshRows);
                return viewAreaToRefresh;
            }
        }
        // A null area passes straight through as null.
        return viewArea;
    }

    public void clearCellData(){
        // By default, only refreshed rows are cleared.
        clearCellData(true);
    }

    /**
     * 清除单元格数据
     * onlyRefreshedRows = true 时只清除已刷新的行
     */
    public void clearCellData(boolean onlyRefreshedRows){
        // Re-reads the manager and container from the plugin into this command's fields. Nothing
        // is cleared when either is null.
        if ((this.spreadManager = formPlugin.getSpreadManager()) != null && (spreadContainer = formPlugin.getspreadContainer()) != null) {
            List<ECell> eCells = new LinkedList<>();
            ISheet sheet = spreadManager.getEbook().getSheet(0);
            List<DiffCellDimMember> cellDimMembers = spreadManager.getRowCellDimMembers();
            int valueRowStart = sheet.getValueAreaRowStart();
            int valueColStart = sheet.getValueAreaColStart();
            int maxCol = sheet.getRealMaxCols();
            int maxRow = sheet.getRealMaxRows();
            // Blanks each refreshed row at or below the value area start across the value columns,
            // and clears its row member's refreshed flag. The refreshed set itself is left as it
            // was.
            if(onlyRefreshedRows) {
                refreshRows = getRefreshedRows();
                for (int row : refreshRows) {
                    if (row >= valueRowStart) {
                        for (int col = valueColStart; col < maxCol; col++) {
                            eCells.add(new ECell(row, col, ""));
                        }
                        DiffCellDimMember cellDimMember;
                        if (CollectionUtils.isNotEmpty(cellDimMembers) && (cellDimMember = cellDimMembers.get(row)) != null) {
                            cellDimMember.setRefreshed(false);
                        }
                    }
                }
            }else {
                // Full clear: every row from the value area start up to the sheet's real row
                // count.
                for (int row = valueRowStart; row < maxRow; row++) {
                    for (int col = valueColStart; col < maxCol; col++) {
                        eCells.add(new ECell(row, col, ""));
                    }

                    DiffCellDimMember cellDimMember;
                    if (CollectionUtils.isNotEmpty(cellDimMembers) && (cellDimMember = cellDimMembers.get(row)) != null) {
                        cellDimMember.setRefreshed(false);
                    }
                }
            }
            // All blanked cells go to the control in one update.
            spreadContainer.updateCellValue2(eCells);
        }
    }


}
