/*
 * Fetches cell values from the OLAP service for Excel report queries. queryOlapValue collects the
 * requested members for each dimension into sets and binds the dataset's business rules for those
 * members. It then runs a single QueryRequest and keys each returned value by its members joined
 * with "!". getDimSeq returns the dataset's dimension numbers, ordered with the same
 * AdjustServiceHelper.mapSort used to build those keys.
 */
package kd.epm.eb.formplugin.excel.reportQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.business.template.entity.TemplateTaskDto;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.adjustdecompose.AdjustServiceHelper;
import kd.epm.eb.olap.service.OlapReportService;
import kd.epm.eb.olap.service.request.QueryRequest;

public class ExcelQueryOlap {

    public Map<String, Object> queryOlapValue(Map<String, Object> params) {
        Long modelId = IDUtils.toLong(params.get(ExcelReportQueryCommon.KEY_MODELID));
        Long datasetId = IDUtils.toLong(params.get(ExcelReportQueryCommon.KEY_DATASETID));
        // The "DimensionMembers" entry must be present. A missing map makes the loop below throw
        // NullPointerException.
        Map<String, List<String>> dimMembers = (Map<String, List<String>>) params.get("DimensionMembers");
        Map<String, Set<String>> memberInfo = new HashMap(16);

        //验证权限
        for (Map.Entry<String, List<String>> entry: dimMembers.entrySet()) {
            // A null list means the dimension has no permitted members, and the whole query fails
            // with a KDBizException naming its code. An empty list is accepted and gives an empty
            // set. Duplicate members collapse in the HashSet.
            if (entry.getValue() != null) {
                Set<String> queryMembers = memberInfo.computeIfAbsent(entry.getKey(), k -> new HashSet(16));
                queryMembers.addAll(entry.getValue());
            } else {
                throw new KDBizException(ResManager.loadResFormat("编码为：%1 的维度没有有权限的成员，请联系管理员处理。", 
                        "FixSpreadManager_0", "epm-eb-spread", entry.getKey()));
            }
        }

        List<QueryRequest> queryRequests = new LinkedList<>();
        // One request covers every dimension in memberInfo, with the dimension list taken from its
        // key set.
        queryRequests.add(new QueryRequest(modelId, datasetId,  null, memberInfo, new LinkedList(memberInfo.keySet())));

        //设置报表业务规则
        List<BGCell> resCells = OlapReportService.getInstance().reportQuery(getBizRules(datasetId, memberInfo, modelId), queryRequests);
        return arrangeResultMapForCells(params, resCells);
    }

    /**
     * Binds rules through a temporary TemplateTaskDto with id 0 and an empty name. The bound rule
     * ids are then read back from that DTO.
     */
    private Set<Long> getBizRules(Long datasetId, Map<String, Set<String>> memberInfo, Long modelId) {
        if (memberInfo == null || memberInfo.size() == 0) {
            return null;
        }
        TemplateTaskDto templateTaskDto = new TemplateTaskDto(0L, "", memberInfo);
        RuleRelationService.getInstance().bindRuleToOneTemplate(templateTaskDto, datasetId, false, modelId);
        return templateTaskDto.getRuleIds();
    }

    /**
     * 固定报表取数结果组装
     */
    private Map<String, Object> arrangeResultMapForCells(Map<String, Object> params, List<BGCell> resCells) {

        // A null result from the service gives a null map, not an empty one.
        if (resCells == null) {
            return null;
        }

        Map<String, Object> returns = new HashMap(16);
        for (BGCell resCell : resCells) {

            // 维度成员排序
            String dimensionStr = StringUtils
                    .join(AdjustServiceHelper.mapSort(resCell.getMemberMap()).values(), "!");
            // For example, a cell whose sorted members are M1 and M2 is stored under "M1!M2". If
            // two cells produce the same key, the later value overwrites the earlier one.
            returns.put(dimensionStr, resCell.getValue());
        }
        return returns;
    }

    public List<String> getDimSeq(Map<String, Object> params) {
        Long modelId = IDUtils.toLong(params.get(ExcelReportQueryCommon.KEY_MODELID));
        Long datasetId = IDUtils.toLong(params.get(ExcelReportQueryCommon.KEY_DATASETID));
        List<String> returns = new ArrayList<>(16);

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        String[] dims = modelCache.getDimensionNums(datasetId);
        // A dataset with no dimensions yields an empty list rather than null.
        if (dims == null || dims.length == 0) {
            return returns;
        }

        // The values are placeholders. Only the keys are used, so that mapSort can order the
        // dimension numbers.
        Map<String, String> dimMap = new HashMap<>(dims.length);
        for (String dim : dims) {
            dimMap.put(dim, "");
        }
        dimMap = AdjustServiceHelper.mapSort(dimMap);

        return dimMap.entrySet().stream().map(entry -> entry.getKey()).collect(Collectors.toList());
    }
}
