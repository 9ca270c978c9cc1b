package kd.epm.eb.formplugin.versionconstrast;

import com.google.common.collect.Lists;

import java.awt.Point;
import java.io.Closeable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.constant.VersionConstrastConstants;
import kd.epm.eb.common.enums.AggOprtEnum;
import kd.epm.eb.common.enums.DataUnitEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.examine.request.CheckRange;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.BGCells;
import kd.epm.eb.common.olapdao.BgmdOlapReader;
import kd.epm.eb.common.olapdao.BgmdShrekDao;
import kd.epm.eb.common.olapdao.ICalcRuleInvoke;
import kd.epm.eb.common.olapdao.IOlapSandboxManager;
import kd.epm.eb.common.olapdao.OlapReadOption;
import kd.epm.eb.common.olapdao.OlapSandboxBaseManager;
import kd.epm.eb.common.olapdao.valueConverter.TypeDateValueConverter;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.versionconstrast.VersionConstrastCheckDto;
import kd.epm.eb.common.versionconstrast.VersionConstrastData;
import kd.epm.eb.common.versionconstrast.VersionConstrastNode;
import kd.epm.eb.common.versionconstrast.VersionConstrastParam;
import kd.epm.eb.olap.service.AlgoCalcUtils;
import kd.epm.eb.spread.utils.AttachmentHelper;

/**
 * 差异操作类
 */
public class VersionConstrastHelper implements VersionConstrastConstants {
    private static final Log log = LogFactory.getLog(VersionConstrastHelper.class);

    /**
     * 差异查询
     */
    public VersionConstrastCheckDto doQueryVersionConstrast(AbstractFormPlugin plugin,
            DynamicObject vco, VersionConstrastPojo pojo, VersionConstrastParam param) {
        // When called from the comparison plugin, the parent view is told to remove its version
        // mark before the query runs.
        IFormView parentview = null;
        if (plugin instanceof VersionConstrastPlugin) {
            VersionConstrastPlugin versionconstrastPlugin = (VersionConstrastPlugin) plugin;
            parentview = versionconstrastPlugin.getView().getParentView();
            String formId = parentview.getFormShowParameter().getFormId();
            CommandParam cmd = new CommandParam("bgm_versionconstrast_list", formId, "removeVersionMark", new Object[0]);
            versionconstrastPlugin.sendMsg(versionconstrastPlugin.getView(), cmd);
        }
        VersionConstrastCheckDto dto = new VersionConstrastCheckDto();
        // Without parameters, a check range or a row and column layout, an empty result is
        // returned.
        if (param == null || param.getReportCheckRange() == null || param.getRowCol() == null) {
            return dto;
        }
        dto.setCurrentEntityViewId(param.getCurrentEntityViewId());
        dto.setDimensions(param.getRowCol().getDimensions());

        // Members are merged per dimension across all check ranges. Ranges without members are
        // ignored.
        Map<String, Set<String>> memberInfo = new HashMap<>(10);
        for (CheckRange range : param.getReportCheckRange().getCheckRangeList()) {
            if (range.getCheckRange() == null) {
                continue;
            }
            for (Map.Entry<String, Set<String>> entry : range.getCheckRange().entrySet()) {
                memberInfo.computeIfAbsent(entry.getKey(), f -> new HashSet<>(10)).addAll(entry.getValue());
            }
        }

        String curversion = vco.getString("curversion.number");
        String curdatatype = vco.getString("curdatatype.number");

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(param.getModelId());
        Dataset dataSet = DatasetServiceHelper.getInstance().getDataSet(param.getReportCheckRange().getDatasetId());
        String cubeNumber = AlgoCalcUtils.getCubeNumber(param.getReportCheckRange().getDatasetId());
        dto.setDataSetId(param.getReportCheckRange().getDatasetId());
        dto.setViewGroupViewsMap(param.getViewGroupViewsMap());

        // 默认值
        if (param.getDefaultDimMember() != null) {
            dto.setDefaultDimMember(new HashMap<>(param.getDefaultDimMember().size()));
            for (Map.Entry<String, Long> entry : param.getDefaultDimMember().entrySet()) {
                // Default member ids are stored as member numbers.
                dto.getDefaultDimMember().put(entry.getKey(), getMember(entry.getKey(), entry.getValue(),dto.getViewGroupViewsMap(), modelCache).getNumber());
            }
        }

        // 确定维度顺序
        List<String> allDims =
            Arrays.asList(modelCache.getDimensionNums(param.getReportCheckRange().getDatasetId()));
        List<String> selectDims = Lists.newArrayListWithExpectedSize(allDims.size());

        // 统一虚拟处理
        Map<String, Map<String, String>> functionVirtualMap = new HashMap<>(1);
        Map<String, Member> allVesion = modelCache.getDimension(SysDimensionEnum.Version.getNumber()).getAllMemberMap();
        String versionnumber = "constrastversion" + System.currentTimeMillis();
        String _vnumber = versionnumber;
        int index = 0;
        // Builds a version number that no existing version member uses, so the computed difference
        // cannot overwrite real data. The timestamp is the base and a counter is appended until
        // the number is free, so base "constrastversionN" becomes "constrastversionN1", then
        // "constrastversionN2".
        for (; allVesion.containsKey(versionnumber); versionnumber = _vnumber + (++index)) {}
        functionVirtualMap.computeIfAbsent(SysDimensionEnum.Version.getNumber(), f -> new HashMap<>(1)).put(versionnumber, versionnumber);
        // The version members from the check ranges are replaced by the virtual member alone, so
        // the first read returns only the computed difference cells and never the raw versions.
        memberInfo.remove(SysDimensionEnum.Version.getNumber());
        memberInfo.computeIfAbsent(SysDimensionEnum.Version.getNumber(), f -> new HashSet<>(1)).add(versionnumber);
        // The selected dimensions keep the dataset's dimension order and include only dimensions
        // that have members. This runs after the virtual version is added, so the version
        // dimension is always selected.
        for (String dimNumber : allDims) {
            if (memberInfo.containsKey(dimNumber)) {
                selectDims.add(dimNumber);
            }
        }

        Map<String, String> metricDataTypes = new HashMap<>(10);
        Map<String, Integer> decimalnums = new HashMap<>(10);
        // 获取小数位数
        queryDecimalnums(modelCache, metricDataTypes, decimalnums);
        // 临时视图公式计算
        List<Map<String, Set<String>>> calcMembers = new ArrayList<>(2);
        List<List<Pair<String, String>>> calcRules = new ArrayList<>(2);
        // The invoker holds references to the rule and member lists, which are filled below. Each
        // member map must be added at the same index as its rule list, because the invoker pairs
        // them by position.
        CalcRuleInvoke invoke = new CalcRuleInvoke();
        invoke.cubeNumber = cubeNumber;
        invoke.memberInfo = calcMembers;
        invoke.rules = calcRules;
        invoke.model = modelCache.getModelobj();

        // 数值型指标
        boolean hasMetric = true;
        Map<String, Set<String>> numricMember = new HashMap<>(memberInfo.size());
        for (Map.Entry<String, Set<String>> entry : memberInfo.entrySet()) {
            Set<String> backup = entry.getValue();
            Set<String> numbers = new HashSet<>(entry.getValue().size());
            if (SysDimensionEnum.Metric.getNumber().equals(entry.getKey())) {
                backup = new HashSet<>(entry.getValue());
                for (Iterator<String> it = backup.iterator(); it.hasNext();) {
                    // Only numeric metrics take the subtraction rule. If no metric is numeric, no
                    // numeric rule is added. Without a metric dimension at all, the rule is still
                    // added.
                    if (!MetricDataTypeEnum.isNumber(metricDataTypes.get(it.next()))) {
                        it.remove();
                    }
                }
                if (backup.isEmpty()) {
                    hasMetric = false;
                }
            }
            numricMember.put(entry.getKey(), numbers);
            for (String n : backup) {
                // Every member number is expanded with the ALL range so the rule covers the whole
                // subtree. The metric dimension uses the filtered copy so the original set stays
                // intact for the non-numeric pass.
                List<Member> members = getMember(entry.getKey(), n, RangeEnum.ALL.getIndex(),param.getViewGroupViewsMap(), modelCache);
                if (members != null) {
                    members.forEach(f -> numbers.add(f.getNumber()));
                }
            }

        }
        if (hasMetric) {
            // Rule: virtual version = (current version, current data type) minus (target version,
            // target data type).
            String left = SysDimensionEnum.Version.getNumber() + "@" + versionnumber;
            StringBuilder right = new StringBuilder();
            right.append("v('").append(SysDimensionEnum.Version.getNumber()).append("@")
                .append(vco.getDynamicObject("curversion").getString("number")).append(",")
                .append(SysDimensionEnum.DataType.getNumber()).append("@")
                .append(vco.getDynamicObject("curdatatype").getString("number")).append("')");
            right.append("-");
            right.append("v('").append(SysDimensionEnum.Version.getNumber()).append("@")
                .append(vco.getDynamicObject("targetversion").getString("number")).append(",")
                .append(SysDimensionEnum.DataType.getNumber()).append("@")
                .append(vco.getDynamicObject("targetdatatype").getString("number")).append("')");
            calcRules.add(Lists.newArrayList(Pair.onePair(left, right.toString())));
            calcMembers.add(numricMember);
        }
        // 非数值型指标
        hasMetric = true;
        Map<String, Set<String>> noNumricMember = new HashMap<>(memberInfo.size());
        for (Map.Entry<String, Set<String>> entry : memberInfo.entrySet()) {
            // Non-numeric members are copied as given and not expanded. Only numeric metrics are
            // removed from the metric set.
            Set<String> numbers = new HashSet<>(entry.getValue());
            if (SysDimensionEnum.Metric.getNumber().equals(entry.getKey())) {

                for (Iterator<String> it = numbers.iterator(); it.hasNext();) {
                    if (MetricDataTypeEnum.isNumber(metricDataTypes.get(it.next()))) {
                        it.remove();
                    }
                }
                if (numbers.isEmpty()) {
                    hasMetric = false;
                }
            }
            noNumricMember.put(entry.getKey(), numbers);
        }
        if (hasMetric) {
            String left = SysDimensionEnum.Version.getNumber() + "@" + versionnumber;
            StringBuilder right = new StringBuilder();
            right.append("(v('").append(SysDimensionEnum.Version.getNumber()).append("@")
                .append(vco.getDynamicObject("curversion").getString("number")).append(",")
                .append(SysDimensionEnum.DataType.getNumber()).append("@")
                .append(vco.getDynamicObject("curdatatype").getString("number")).append("')");
            right.append("==");
            right.append("v('").append(SysDimensionEnum.Version.getNumber()).append("@")
                .append(vco.getDynamicObject("targetversion").getString("number")).append(",")
                .append(SysDimensionEnum.DataType.getNumber()).append("@")
                .append(vco.getDynamicObject("targetdatatype").getString("number")).append("')");
            right.append(")");
            // Equal values give null and differing values give 1. With null values excluded from
            // the read, only non-numeric cells that differ come back.
            right.append("?null:1");
            calcRules.add(Lists.newArrayList(Pair.onePair(left, right.toString())));
            calcMembers.add(noNumricMember);
        }

        // 查询数据
        List<Closeable> closeableList = new ArrayList<>(10);
        IOlapSandboxManager sandboxManager = new OlapSandboxBaseManager();
        List<DynamicObject> reports = new ArrayList<>(1000);
        Map<Long, Long> memberMap = new HashMap<>(10);
        Map<String, Set<String>> queryMemberMap = new HashMap<>(10);
        int skipcount = 0; // 不在报表范围内跳过
        // 单位转换
        DataUnitEnum unitEnum = this.getUnit(param);
        Map<String, kd.epm.eb.common.ebcommon.common.Pair<Boolean, BigDecimal>> styleMap = buildStyleMap(param);

        // 当前版本、数据类型id
        Long curverisonid = vco.getLong("curversion.id");
        Long curdatatypeid = vco.getLong("curdatatype.id");

        TypeDateValueConverter convert = new TypeDateValueConverter(selectDims, modelCache);
        OlapReadOption option = new OlapReadOption();
        // Null or default cells are dropped, so a numeric difference of zero or an equal
        // non-numeric value produces no row.
        option.setExcludeNullOrDefault(true);
        Map<Long, Boolean> isDetailMap = new HashMap<>(16);
        // 查两个版本的合并数据
        try (BgmdOlapReader reader = BgmdShrekDao.getInstance().read(modelCache.getModelobj(), cubeNumber, memberInfo,
            selectDims, option, dataSet, functionVirtualMap, closeableList, sandboxManager, invoke);) {
            while (reader.hasNext()) {
                Object[] datas = reader.next();
                BGCell cell = BGCells.of(datas, selectDims);

                // 构建维度成员
                memberMap.clear();
                buildMemberId(modelCache, memberMap, queryMemberMap, curverisonid, curdatatypeid, cell,
                    param.getReportCheckRange().getDatasetId(), dto);
                List<Point> points = param.getRowCol().getPoints(memberMap);
                // Cells that map to no row or column of the report are counted and skipped.
                if (points == null || points.isEmpty()) {
                    skipcount++;
                    continue;
                }
                VersionConstrastData data = new VersionConstrastData();
                String metricNumber = (String) cell.getMemberMap().get(SysDimensionEnum.Metric.getNumber());
                if (MetricDataTypeEnum.isNumber(metricDataTypes.get(metricNumber))) {
                    // 数值型
                    convert.convert(datas);
                    data.setDiffValue(String.valueOf(datas[0]));
                }
                // Only the first matching point sets the row and column sequence.
                data.setColSeq(points.get(0).y);
                data.setRowSeq(points.get(0).x);
                data.setId(DBServiceHelper.genGlobalLongId());
                data.setMetricDataType(MetricDataTypeEnum.getByIndex(metricDataTypes.get(metricNumber)));
                setUnitPrecision(decimalnums, unitEnum, styleMap, metricNumber, data);
                if (MetricDataTypeEnum.isNumber(data.getMetricDataType().getIndex())) {
                }
                // 判断是否是明细数据
                boolean isDetail = true;
                Member m = modelCache.getDimension(SysDimensionEnum.Metric.getNumber()).getMember(0L,
                    memberMap.get(modelCache.getDimension(SysDimensionEnum.Metric.getNumber()).getId()));
                // 是否是聚合的指标
                if (m != null && m.hasAgg()) {
                    for (Map.Entry<Long, Long> entry : memberMap.entrySet()) {
                        Dimension dim = modelCache.getDimension(entry.getKey());
                        // An unknown dimension ends the check and keeps the cell as detail.
                        if (dim == null) {
                            // 维度不存在，计算值则为明细数据
                            isDetail = true;
                            break;
                        }
                        // Results are cached by member id alone, shared across all dimensions, for
                        // the whole read.
                        if (isDetailMap.containsKey(entry.getValue())) {
                            isDetail = isDetailMap.get(entry.getValue());
                        } else {
                            isDetail = true;
                            m = getMember(dim.getNumber(), entry.getValue(), param.getViewGroupViewsMap(),modelCache);
                            if (m == null) {
                                isDetail = true;
                                log.info("setDetail-member-null:" + entry.getKey() + ":" + entry.getValue());
                            } else if (!m.isLeaf()) {
                                // 直接下级中存在非忽略聚合的成员，则为非明细
                                List<Member> members = getMember(dim.getNumber(), m.getNumber(),
                                    RangeEnum.DIRECTSUB_EXCLUDE.getIndex(),param.getViewGroupViewsMap(), modelCache);
                                if (members != null) {
                                    for (Member child : members) {
                                        // 忽略的聚合类型，直接忽略
                                        if (AggOprtEnum.SKIP.getSign().equals(child.getAggType())) {
                                            continue;
                                        } else {
                                            isDetail = false;
                                            break;
                                        }
                                    }
                                }
                            }
                            isDetailMap.put(entry.getValue(), isDetail);
                        }
                        // The first non-detail member decides the cell.
                        if (!isDetail) {
                            // 非明细，不在往下判断
                            break;
                        }
                    }
                }
                data.setDetail(isDetail);

                dto.add(memberMap, data, points);

            }
        }

        log.info("skipcount" + skipcount);

        // The second read fetches the original values for every member seen in the difference
        // read. The virtual version is swapped for the current and target versions, and the data
        // type for both data types.
        if (!queryMemberMap.isEmpty()) {
            queryMemberMap.remove(SysDimensionEnum.Version.getNumber());
            String targetversion = vco.getString("targetversion.number");
            queryMemberMap.computeIfAbsent(SysDimensionEnum.Version.getNumber(), f -> new HashSet<>(1)).add(curversion);
            queryMemberMap.computeIfAbsent(SysDimensionEnum.Version.getNumber(), f -> new HashSet<>(1)).add(targetversion);
            queryMemberMap.remove(SysDimensionEnum.DataType.getNumber());
            String targetdatatype = vco.getString("targetdatatype.number");
            queryMemberMap.computeIfAbsent(SysDimensionEnum.DataType.getNumber(), f -> new HashSet<>(1)).add(curdatatype);
            queryMemberMap.computeIfAbsent(SysDimensionEnum.DataType.getNumber(), f -> new HashSet<>(1)).add(targetdatatype);
            // 查当前值目标值
            try (BgmdOlapReader reader = BgmdShrekDao.getInstance().read(modelCache.getModelobj(), cubeNumber,
                queryMemberMap, selectDims, null);) {
                while (reader.hasNext()) {
                    Object[] datas = reader.next();
                    convert.convert(datas);
                    BGCell cell = BGCells.of(datas, selectDims);
                    buildMemberId(modelCache, memberMap, queryMemberMap, curverisonid, curdatatypeid, cell,
                        param.getReportCheckRange().getDatasetId(), dto);
                    // Only cells already recorded as differences receive values.
                    VersionConstrastData data = dto.getData(memberMap);
                    if (data == null) {
                        continue;
                    }
                    // Both version and data type must match. When the current and target pairs are
                    // identical, the first branch always wins.
                    if (curversion.equals(cell.getMemberMap().get(SysDimensionEnum.Version.getNumber()))
                        && curdatatype.equals(cell.getMemberMap().get(SysDimensionEnum.DataType.getNumber()))) {
                        data.setCurValue(String.valueOf(datas[0]));
                        data.convertCurDecimal();// 转换小数 显示当前值
                    } else if (targetversion.equals(cell.getMemberMap().get(SysDimensionEnum.Version.getNumber()))
                        && targetdatatype.equals(cell.getMemberMap().get(SysDimensionEnum.DataType.getNumber()))) {
                        data.setTargetValue(String.valueOf(datas[0]));
                        data.convertTargetDecimal();
                    }
                }
            }
        }
        // Diff rates are computed only after both current and target values are filled.
        dto.getRoot().calcDiffRate();
        // 与原先数据不同的场景的维度
        List<VersionConstrastNode> leafNodes = new ArrayList<>(16);
        dto.getRoot().getLeafNodes(leafNodes);
        vco.set("diffcount", leafNodes.size());
        // With no differing leaf there is nothing to sort or save. Float rows are still queried,
        // and their errors are logged so the result is returned anyway.
        if (leafNodes.isEmpty()) {
            try {
                queryFloatRows(plugin, param, vco, dto);
            } catch (Throwable e) {
                log.error(e);
            }
            return dto;
        }
        // Rows are sequenced first, then columns.
        setSeq(leafNodes, true); // 行排序
        setSeq(leafNodes, false); // 列排序

        List<Long> showDimensions = new ArrayList<>();
        for (Map.Entry<String, Set<String>> entry : queryMemberMap.entrySet()) {
            if (SysDimensionEnum.Version.getNumber().equals(entry.getKey()) || SysDimensionEnum.DataType.getNumber().equals(entry.getKey())) {
                continue;
            }
            // Version and data type are skipped because they now hold the compared pairs. Account
            // is always shown, and any other dimension only when more than one member was queried.
            if (SysDimensionEnum.Account.getNumber().equals(entry.getKey()) || entry.getValue().size() > 1) {
                showDimensions.add(modelCache.getDimension(entry.getKey()).getId());
            }
        }
        // Shown dimensions follow the order of the result's dimensions, not the query map order.
        for (Long dimensionId : dto.getDimensions()) {
            if (showDimensions.contains(dimensionId)) {
                dto.getShowDimensions().add(dimensionId);
            }
        }
        // 保存显示维度字段
        vco.getDynamicObjectCollection("showdimensions").clear();
        for (Long dimId : dto.getShowDimensions()) {
            DynamicObject sd = vco.getDynamicObjectCollection("showdimensions").addNew();
            sd.set("fbasedataid", dimId);
        }
        // Saved in its own new transaction.
        try (TXHandle tx = TX.requiresNew("saveVersionContrastDims");) {
            SaveServiceHelper.save(new DynamicObject[] {vco});
        }

        memberMap.clear();
        List<String> orderDims =
            Arrays.asList(modelCache.getDimensionNums(param.getReportCheckRange().getDatasetId()));
        Map<MembersKey, String> attachs = AttachmentHelper.getTaskCellKeys(modelCache.getModelobj().getId(), orderDims);

        // One global id is reserved for each leaf node.
        long[] idArray = DB.genGlobalLongIds(leafNodes.size());
        LinkedList<Long> ids = new LinkedList<>();
        for (long id : idArray) {
            ids.add(id);
        }
        buildDtoMember(dto, pojo, modelCache, new BuildMemberNames(reports, attachs, orderDims, ids, vco));
        // Earlier results are deleted only when new report rows exist, and the new rows are saved
        // in a separate transaction.
        if (!reports.isEmpty()) {
            deleteHistory(dto, vco);
            try (TXHandle tx = TX.requiresNew("saveVersionContrastReport");) {
                SaveServiceHelper.save(reports.toArray(new DynamicObject[0]));
                reports.clear();
            }
        }

        // 同步
        syncDatas(leafNodes);
        try {
            queryFloatRows(plugin, param, vco, dto);
        } catch (Throwable e) {
            log.error(e);
        }
        return dto;
    }

    /**
     * Runs each rule list against its member map in order on the read connection. Nothing runs
     * when no member maps were added.
     */
    static class CalcRuleInvoke implements ICalcRuleInvoke {
        Model model = null;
        String cubeNumber = null;
        List<Map<String, Set<String>>> memberInfo = null;
        List<List<Pair<String, String>>> rules = null;

        @Override
        public void invoke(OlapConnection conn) {
            if (memberInfo == null || memberInfo.isEmpty()) {
                return;
            }
            for (int i = 0; i < memberInfo.size(); i++) {
                BgmdShrekDao.getInstance().calcRule(conn, model, cubeNumber,
                    SysDimensionEnum.Version.getNumber(), memberInfo.get(i), rules.get(i), false);
            }
        }
    }

}
