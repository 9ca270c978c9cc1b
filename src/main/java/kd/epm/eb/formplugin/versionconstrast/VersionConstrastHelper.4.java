package kd.epm.eb.formplugin.versionconstrast;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.constant.VersionConstrastConstants;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.examine.request.CheckRange;
import kd.epm.eb.common.examine.request.ReportCheckRange;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.versionconstrast.VersionConstrastCheckDto;
import kd.epm.eb.common.versionconstrast.VersionConstrastData;
import kd.epm.eb.common.versionconstrast.VersionConstrastNode;
import kd.epm.eb.common.versionconstrast.VersionConstrastParam;
import kd.epm.eb.formplugin.report.reportview.FixReportProcess;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.utils.AttachmentHelper;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import org.jetbrains.annotations.NotNull;

public class VersionConstrastHelper implements VersionConstrastConstants {


    public static interface IBuildMember {
        /**
         * 构建节点数据
         */
        void build(@NotNull VersionConstrastNode node, @NotNull Map<Long, Long> memberMap, @NotNull Map<String, String> memberNumberMap,
                   @NotNull VersionConstrastCheckDto dto, @NotNull VersionConstrastPojo pojo, @NotNull IModelCacheHelper modelCache);
    }

    /**
     * 构建维度成员
     */
    public void buildDtoMember(@NotNull VersionConstrastCheckDto dto, @NotNull VersionConstrastPojo pojo,
                               @NotNull IModelCacheHelper modelCache, IBuildMember builder) {
        Map<Long, Long> memberMap = new HashMap<>(10);
        Map<String, String> memberNumberMap = new HashMap<>(10);

        buildDtoMember(dto, dto.getRoot(), pojo, dto.getDimensions(), dto.getShowDimensions(),
                memberMap, memberNumberMap, modelCache, 0, builder);
    }

    /**
     * Walks the node tree depth first, one dimension per level: the child key at depth dimIndex is
     * an index into the member id list of dimensions.get(dimIndex). memberMap and memberNumberMap
     * are shared and only overwritten, never cleared, so the builder sees the current path's
     * members and must copy the maps if it keeps them.
     */
    private void buildDtoMember(@NotNull VersionConstrastCheckDto dto, @NotNull VersionConstrastNode node,
                                @NotNull VersionConstrastPojo pojo, @NotNull List<Long> dimensions, @NotNull List<Long> showDimensions,
                                @NotNull Map<Long, Long> memberMap, @NotNull Map<String, String> memberNumberMap,
                                @NotNull IModelCacheHelper modelCache, int dimIndex, IBuildMember builder) {
        // A node carrying data is treated as a leaf and its children are not visited; with a null
        // builder the walk does nothing.
        if (node.getData() != null) {
            if (builder != null) {
                builder.build(node, memberMap, memberNumberMap, dto, pojo, modelCache);
            }
        } else if ((node.getChildNode() != null) && (!node.getChildNode().isEmpty())) {
            for (Map.Entry<Long, VersionConstrastNode> entry : node.getChildNode().entrySet()) {
                Long dimid = dimensions.get(dimIndex);
                // The child key is a list position, not a member id, so it must stay within the
                // size of that dimension's member id list.
                memberMap.put(dimid, dto.getMemberIdList().get(dimid).get(entry.getKey().intValue()));
                memberNumberMap.put(modelCache.getDimension(dimid).getNumber(),
                        getMember(modelCache.getDimension(dimid).getNumber(), memberMap.get(dimid), dto.getViewGroupViewsMap(), modelCache).getNumber());
                buildDtoMember(dto, entry.getValue(), pojo, dimensions, showDimensions, memberMap, memberNumberMap, modelCache, dimIndex + 1, builder);
            }
        }
    }

    /**
     * 构建成员key
     */
    private MembersKey buildMemberKey(Map<String, String> memberNumberMap, List<String> orderDims) {
        // The member numbers are serialized to a JSON string, which is then turned into a key
        // ordered by orderDims.
        String keyStr = JSONUtils.toString(memberNumberMap);
        return AttachmentHelper.getMembersKeyByStr(keyStr, orderDims);
    }

    /**
     * 构建版本对比表
     */
    private DynamicObject buildReport(VersionConstrastData data, DynamicObject vco, Map<Long, Long> memberMap, IModelCacheHelper modelCache, @NotNull LinkedList<Long> ids) {
        DynamicObject report = BusinessDataServiceHelper.newDynamicObject("bgm_versioncontrastreport");
        // Existing ids are reused in list order, and each one is popped off the caller's list. New
        // ids are generated only once the list is empty.
        if (ids.isEmpty()) {
            data.setId(DBServiceHelper.genGlobalLongId());
        } else {
            data.setId(ids.pop());
        }

        report.set("id", data.getId());
        report.set("verconstrast", vco);
        report.set("member", data.getMember());
        report.set("rowseq", data.getRowSeq());
        report.set("colseq", data.getColSeq());
        report.set("dynamicrow", data.isDynamicrow());
        report.set("detail", data.isDetail());
        for (Map.Entry<Long, Long> entry : memberMap.entrySet()) {
            String dimNumber = modelCache.getDimension(entry.getKey()).getNumber();
            // Version and DataType members are not written to the report row.
            if (SysDimensionEnum.Version.getNumber().equals(dimNumber) ||
                    SysDimensionEnum.DataType.getNumber().equals(dimNumber)) {
                continue;
            }
            // User-defined dimensions get a row in the "userdefined" collection. Other dimensions
            // go into a column named by the lower-cased dimension number.
            if (BgDimensionServiceHelper.hasUserDefinedDimension(modelCache.getDimension(entry.getKey()))) {
                DynamicObject uobj = report.getDynamicObjectCollection("userdefined").addNew();
                uobj.set("fbasedataid", entry.getValue());
                continue;
            } else {
                report.set(dimNumber.toLowerCase(), entry.getValue());
            }

        }

        report.set("curvalue", data.getCurValue());
        report.set("targetvalue", data.getTargetValue());
        report.set("diffvalue", data.getDiffValue());
        report.set("diffrate", data.getDifRate());
        report.set("curnote", data.getCurNote());
        report.set("targetnote", data.getTargetNote());
        report.set("unit", String.valueOf(data.getUnit().getIndex()));
        report.set("precision", data.getPrecision());
        checkLength(report, "member", 2000);
        checkLength(report, "fullmember", 2000);
        checkLength(report, "curvalue", 2000);
        checkLength(report, "targetvalue", 2000);
        checkLength(report, "diffvalue", 2000);
        return report;
    }

    /**
     * A value is cut to maxLength - 10 once it reaches maxLength. With 2000, a value of 2000 or
     * more characters keeps its first 1990. Null or empty values are left alone.
     */
    private void checkLength(DynamicObject report, String prop, int maxLength) {
        String value = report.getString(prop);
        if (StringUtils.isNotEmpty(value) && (value.length() >= maxLength)) {
            report.set(prop, value.substring(0, maxLength - 10));
        }
    }

    /**
     * 设置序号
     *
     * @param leafNodes 对比项节点列表
     * @param isRow     是否是行节点
     */
    private void setSeq(List<VersionConstrastNode> leafNodes, boolean isRow) {
        if (leafNodes == null || leafNodes.isEmpty()) {
            return;
        }
        // 先按坐标点排序
        leafNodes.sort(new RowColSort(isRow));
        // 写序
        for (int index = 0; index < leafNodes.size(); index++) {
            VersionConstrastNode node = leafNodes.get(index);
            if (node.getData() == null) {
                continue;
            }
            if (isRow) {
                node.getData().setRowSeq(index);
            } else {
                node.getData().setColSeq(index);
            }
        }
    }

    /**
     * 行/列方向队列排序
     */
    static class NodeSort implements Comparator<VersionConstrastNode> {
        /**
         * 是否是行排序
         */
        private boolean isRow = true;

        public NodeSort(boolean isRow) {
            this.isRow = isRow;
        }

        @Override
        public int compare(VersionConstrastNode o1, VersionConstrastNode o2) {
            // Null nodes, and below them null sequences, order first. In row mode rowSeq is
            // compared before colSeq; in column mode colSeq comes first.
            if (o1 == null) {
                return -1;
            }
            if (o2 == null) {
                return 1;
            }

            int r = 0;
            if (isRow) {
                r = compare(o1.getRowSeq(), o2.getRowSeq());
                if (r != 0) {
                    return r;
                }
                return compare(o1.getColSeq(), o2.getColSeq());
            } else {
                r = compare(o1.getColSeq(), o2.getColSeq());
                if (r != 0) {
                    return r;
                }
                return compare(o1.getRowSeq(), o2.getRowSeq());
            }
        }

        private int compare(Integer value1, Integer value2) {
            if (value1 == null) {
                return -1;
            }
            if (value2 == null) {
                return 1;
            }
            return value1.compareTo(value2);
        }

    }

    /**
     * 根据坐标节点排序
     */
    static class RowColSort implements Comparator<VersionConstrastNode> {
        /**
         * 是否是行排序
         */
        private boolean isRow = true;

        public RowColSort(boolean isRow) {
            this.isRow = isRow;
        }

        @Override
        public int compare(VersionConstrastNode o1, VersionConstrastNode o2) {
            // Nodes missing data or points always sort before valid ones.
            if (o1 == null || o1.getData() == null || o1.getPoints() == null || o1.getPoints().isEmpty()) {
                return -1;
            }
            if (o2 == null || o2.getData() == null || o2.getPoints() == null || o2.getPoints().isEmpty()) {
                return 1;
            }

            // Nodes are ordered by their top-left point. In row mode y is compared first, then x;
            // in column mode x first, then y.
            Point point1 = getMinPoint(o1, isRow);
            Point point2 = getMinPoint(o2, isRow);
            if (point1 == null) {
                return -1;
            }
            if (point2 == null) {
                return 1;
            }

            if (isRow) {
                int r = Integer.compare(point1.y, point2.y);
                if (r == 0) {
                    return Integer.compare(point1.x, point2.x);
                }
                return r;
            } else {
                int r = Integer.compare(point1.x, point2.x);
                if (r == 0) {
                    return Integer.compare(point1.y, point2.y);
                }
                return r;
            }

        }

        /**
         * Takes the smallest point in the chosen direction. In row mode, of (3,1) and (0,2) it
         * picks (3,1) because y=1 is lower. Returns null only when the node has no points.
         */
        private Point getMinPoint(VersionConstrastNode node, boolean isRow) {
            Point p = null;
            for (Point p1 : node.getPoints()) {
                if (p == null) {
                    p = p1;
                    continue;
                }
                if (isRow) {
                    if ((p1.y < p.y) || ((p1.y == p.y) && (p1.x < p.x))) {
                        p = p1;
                    }
                } else {
                    if ((p1.x < p.x) || ((p1.x == p.x) && (p1.y < p.y))) {
                        p = p1;
                    }
                }
            }
            return p;
        }

    }

    /**
     * 成员编码转换为参数的成员id
     */
    private void buildMemberId(IModelCacheHelper modelCache, Map<Long, Long> memberMap,
                               Map<String, Set<String>> queryMemberMap, Long curverisonid, Long curdatatypeid,
                               BGCell cell, Long datasetid, VersionConstrastCheckDto dto) {
        // memberMap is rebuilt for each cell. queryMemberMap is only added to, so it gathers the
        // numbers of every cell passed in, including the raw Version and DataType numbers.
        memberMap.clear();
        for (Map.Entry<String, String> entry : cell.getMemberMap().entrySet()) {
            queryMemberMap.computeIfAbsent(entry.getKey(), f -> new HashSet<>(10)).add(entry.getValue());
            Long memberId = null;
            // Version and DataType resolve to the current ids passed in, not to the cell's own
            // members.
            if (SysDimensionEnum.Version.getNumber().equals(entry.getKey())) {
                memberId = curverisonid;
            } else if (SysDimensionEnum.DataType.getNumber().equals(entry.getKey())) {
                memberId = curdatatypeid;
            } else {
                memberId = getMember(entry.getKey(), entry.getValue(), dto.getViewGroupViewsMap(), modelCache).getId();
            }
            memberMap.put(modelCache.getDimension(entry.getKey()).getId(), memberId);
        }
    }

    /**
     * 构建版本对比参数实体
     */
    public VersionConstrastParam buildParam(@NotNull IBgTaskExecutePlugin bgFormPlugin, @NotNull AbstractReportPlugin reportPlugin) {
        VersionConstrastParam param = new VersionConstrastParam();
        param.setModelId(bgFormPlugin.getModelId());
        param.setProcessId(reportPlugin.getProcessId());
        DynamicObject report = loadReportBaseInfo(reportPlugin.getProcessId());
        // Returns null without a message when the report's base info is missing. It also returns
        // null, with a tip naming the version and data type, when there is no check range or no
        // row/column data.
        if (report == null) {
            return null;
        }
        AbstractReportPlugin reportProcessPlugin = (AbstractReportPlugin) reportPlugin;
        param.setTaskProcessId(reportProcessPlugin.getTaskProcessId());
        param.setProcessType(reportProcessPlugin.getProcessType());
        param.setViewGroupViewsMap(buildViewGroupViewsMap(reportPlugin.getTemplateModel(),
                reportPlugin.getTemplateModel().getTemplateBaseInfo().getDatasetID(), ModelCacheContext.getOrCreate(param.getModelId()),
                ((AbstractReportPlugin) reportPlugin).getCurrentEntityViewId()));
        if (reportPlugin instanceof FixReportProcess && reportPlugin.getSpreadManager().isHasFloat()) {
            param.setHasFloat(true);
        }
        Map<String, Map<String, String>> varValues = ReportVarUtil.getVarValues(reportProcessPlugin.getProcessType(),
                bgFormPlugin.getModelId(), reportProcessPlugin.getTaskProcessId(), "1");

        ReportCheckRange reportCheckRange = getReportCheckRange(bgFormPlugin, reportPlugin, varValues);
        if (reportCheckRange == null) {
            bgFormPlugin.getView().showTipNotification(ResManager.loadResFormat("当前报表中没有%1%2的数据。", "VersionConstrastHelper_5",
                    "epm-eb-formplugin", report.getString("version.name"), report.getString("datatype.name")));
            return null;
        }
        param.setCheckRange(reportCheckRange);

        // Falls back to the model-level cache when the report plugin has none.
        IModelCacheHelper cacheHelper = ((AbstractReportPlugin) reportPlugin).getModelCacheHelper();
        if (cacheHelper == null) {
            cacheHelper = ModelCacheContext.getOrCreate(param.getModelId());
        }
        List<Dimension> dimensions = cacheHelper.getDimensionList(reportCheckRange.getDatasetId());
        Map<String, Set<String>> permNumbers = new HashMap<>(dimensions.size());
        Long busModelid = cacheHelper.getBusModelByDataSet(param.getDataSetId());
        for (Dimension dim : dimensions) {
            List<Long> viewIds = param.getViewGroupViewsMap().get(dim.getNumber());
            Set<String> numbers = null;
            // With views, the readable numbers are the union over all views and stay null if every
            // view returns null. Without views, view id 0 is queried.
            if (viewIds != null && !viewIds.isEmpty()) {
                for (Long viewId : viewIds) {
                    Set<String> _numbers = DimMembPermHelper.getPermMembNumbers(dim.getNumber(), param.getModelId(),
                            busModelid, viewId, DimMembPermType.READ, true);
                    if (_numbers != null) {
                        if (numbers == null) {
                            numbers = new HashSet<>(10);
                        }
                        numbers.addAll(_numbers);
                    }
                }
            } else {
                numbers = DimMembPermHelper.getPermMembNumbers(dim.getNumber(), param.getModelId(),
                        busModelid, 0L, DimMembPermType.READ, true);
            }
            permNumbers.put(dim.getNumber(), numbers);
        }
        if (reportCheckRange.getCheckRangeList() != null) {
            for (CheckRange range : reportCheckRange.getCheckRangeList()) {
                Iterator<String> it;
                for (Map.Entry<String, Set<String>> entry : range.getCheckRange().entrySet()) {
                    // Empty or null member sets are skipped and never filtered.
                    if (entry.getValue() == null || entry.getValue().isEmpty()) {
                        continue;
                    }
                    // A dimension whose permission set is null applies no filter, so every member
                    // in the range is kept. The removal below changes the sets inside
                    // reportCheckRange in place.
                    Set<String> numbers = permNumbers.get(entry.getKey());
                    if (numbers != null) {
                        it = entry.getValue().iterator();
                        while (it.hasNext()) {
                            if (!numbers.contains(it.next())) {
                                it.remove();
                            }
                        }
                    }
                    if (entry.getValue().isEmpty()) {
                    }
                }
            }
        }


        VersionConstrastCheckDto rowCol = buildRowCol(bgFormPlugin, reportPlugin, report.getLong("version.id"),
                report.getLong("datatype.id"), param.getViewGroupViewsMap());

        param.setRowCol(rowCol);
        if (rowCol == null || rowCol.isEmpty()) {
            bgFormPlugin.getView().showTipNotification(ResManager.loadResFormat("当前报表中没有%1%2的数据。", "VersionConstrastHelper_5",
                    "epm-eb-formplugin", report.getString("version.name"), report.getString("datatype.name")));
            return null;
        }

        param.setFloatRow(buildFloatRow(reportPlugin));

        // 当前页多维度编码
        Map<String, Long> pageViews = new HashMap<>(10);
        // Maps each page-dimension number to its member id, resolved through the same view groups
        // as the rest of the report.
        if (reportPlugin.getSpreadManager().getPageViewDims() != null) {
            for (Map.Entry<String, PageViewDimMember> entry :
                    reportPlugin.getSpreadManager().getPageViewDims().entrySet()) {

                pageViews.put(entry.getKey(), getMember(entry.getKey(), entry.getValue().getNumber(),
                        param.getViewGroupViewsMap(), cacheHelper).getId());
            }
        }
        param.setDefaultDimMember(pageViews);


        param.setCurrentEntityLongNumber(reportPlugin.getCurrentEntityLongNumber());
        param.setCurrentEntityNumber(reportPlugin.getCurrentEntityNumber());
        param.setCurrentEntityViewId(reportPlugin.getCurrentEntityViewId());
        // The period id is taken as the string stored under "CURRENT_PERIOD" in the page cache.
        param.setPeriodId(reportPlugin.getView().getPageCache().get("CURRENT_PERIOD"));
        String dataunit = reportPlugin.getTemplateModel().getTemplateBaseInfo().getDataunit();
        param.setUnit(dataunit);
        param.setUnitSetting(OlapQuerySync.getUnitSettings(reportPlugin.getTemplateModel()));
        return param;
    }


    /**
     * 构建多维度集合编码
     */
    public Map<String, List<Long>> buildViewGroupViewsMap(ITemplateModel templateModel, Long dataSetId,
                                                          IModelCacheHelper cacheHelper, String orgViewId) {
        Map<String, List<Long>> views = new HashMap<>(5);
        List<Dimension> dimensions = cacheHelper.getDimensionList(dataSetId);
        if (dimensions != null && !dimensions.isEmpty()) {
            Set<String> dimNumbers = new HashSet<>(dimensions.size());
            for (Dimension dim : dimensions) {
                dimNumbers.add(dim.getNumber());
            }

            // Template views are added first, then the dataset's own views, then the entity view.
            // Lists keep that order and duplicates are not removed.
            Map<String, Long> dimViews = templateModel.getDimemsionViews();

            addViewIds(views, dimNumbers, dimViews);
            if (IDUtils.isNotNull(dataSetId)) {
                Map<String, Long> viewsByDataSet = cacheHelper.getViewsByDataSet(dataSetId);
                addViewIds(views, dimNumbers, viewsByDataSet);
            }
        }

        // orgViewId must be numeric, or Long.parseLong throws NumberFormatException.
        if (StringUtils.isNotEmpty(orgViewId)) {
            views.computeIfAbsent(SysDimensionEnum.Entity.getNumber(), f -> new ArrayList<>(3)).
                    add(Long.parseLong(orgViewId));
        }

        return views;
    }

    public void addViewIds(Map<String, List<Long>> views, Set<String> dimNumbers,
                           Map<String, Long> dimViews) {
        if (dimViews != null) {
            String dimNumber;
            for (Map.Entry<String, Long> entry : dimViews.entrySet()) {
                dimNumber = null;
                // An exact dimension number is used as it is, even if it contains "_".
                if (dimNumbers.contains(entry.getKey())) {
                    dimNumber = entry.getKey();
                    if (dimNumber != null) {
                        views.computeIfAbsent(entry.getKey(), f -> new ArrayList<>(3)).add(entry.getValue());
                    }
                    continue;
                } else if (entry.getKey().indexOf("_") > 0) {
                    dimNumber = entry.getKey().substring(0, entry.getKey().indexOf("_"));
                    if (dimNumbers.contains(dimNumber)) {
                        views.computeIfAbsent(dimNumber, f -> new ArrayList<>(3)).add(entry.getValue());
                    }
                }
            }
        }
    }


}
