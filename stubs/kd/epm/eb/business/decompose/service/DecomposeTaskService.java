// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance;
// stringtoMap parses a member JSON; tasks (eb_decompose_task) and decomposition logs (eb_decompose_log: task, pid (the
// row above), parent (the root row), dimnumber (the step it was decomposed by), srcdimensionjson, value, change) are read
// from the store; member names, ids and aggregation come from the model cache.
package kd.epm.eb.business.decompose.service;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.EntryGrid;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.decompose.entity.DecDimension;
import kd.epm.eb.common.utils.fileImport.entity.ImportEntity;

public class DecomposeTaskService {

    public static DecomposeTaskService getInstance() {
        return new DecomposeTaskService();
    }

    public DynamicObject queryTaskById(Long taskId) {
        return kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(taskId, "eb_decompose_task");
    }

    public ImportEntity prepareTemplateData(IModelCacheHelper modelCache, String schemeType, List decDimensions, Object dimNumber, String agent) {
        return null;
    }

    public Member getMemberFromJson(IModelCacheHelper modelCache, Map demensionMap, Object dimNumber, Long viewId) {
        return null;
    }

    public Member getMemberFromJson(IModelCacheHelper modelCache, Map demensionMap, Object dimNumber, long value) {
        return null;
    }

    public String exportData(ImportEntity importEntity, List dataList) {
        return null;
    }

    public void updateSchemeStatus(long schemeId, Object status) {
    }

    public DynamicObject[] queryTaskBySchemeId(Long schemeId) {
        return null;
    }

    public DynamicObject[] queryTaskByIds(List taskIdList) {
        return null;
    }

    public DynamicObject[] queryDecLogsByIds(Set pidList) {
        return logs(new kd.bos.orm.query.QFilter("id", "in", pidList)).toArray(new DynamicObject[0]);
    }

    /** The decomposition logs the filter matches. */
    private static DynamicObjectCollection logs(kd.bos.orm.query.QFilter filter) {
        DynamicObjectCollection logs = new DynamicObjectCollection();
        logs.addAll(java.util.Arrays.asList(kd.bos.servicehelper.BusinessDataServiceHelper.load("eb_decompose_log",
                "id,pid,task,parent,value,change,pendingtrial,issueflag,srcdimensionjson,status,dimnumber,submitflag", filter.toArray())));
        return logs;
    }

    private static Member member(IModelCacheHelper modelCache, Map memberMap, Object dimNumber) {
        Object number = memberMap == null ? null : memberMap.get(dimNumber);
        return number == null ? null : modelCache.getMember(dimNumber, null, number);
    }

    public Object getMemberIdFromJson(IModelCacheHelper modelCacheContext, Map srcdimensionMap, Object number) {
        Member member = member(modelCacheContext, srcdimensionMap, number);
        return member == null ? null : member.getId();
    }

    public boolean existsTaskByStatus(long schemeId, Object statuses) {
        return false;
    }

    public Object getDimNameByDimNumber(IModelCacheHelper modelCacheContext, Object dimNumber) {
        kd.epm.eb.common.cache.impl.Dimension dimension = modelCacheContext.getDimension(dimNumber);
        return dimension == null ? dimNumber : dimension.getName();
    }

    public DynamicObject[] queryDecLogsByTaskAndDim(long taskId, DecDimension previousDecDimen) {
        // the rows a step starts from: the task's root row, or the rows the previous step decomposed into
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("task", "=", taskId);
        filter.and(previousDecDimen == null ? new kd.bos.orm.query.QFilter("parent", "=", 0L)
                : new kd.bos.orm.query.QFilter("dimnumber", "=", previousDecDimen.getDimNumber()));
        return logs(filter).toArray(new DynamicObject[0]);
    }

    public Object getAggType(String srcdimensionjson, String dimNumber, IModelCacheHelper modelCacheContext, Long dimViewId) {
        Member member = modelCacheContext.getMember(dimNumber, dimViewId, stringtoMap(srcdimensionjson).get(dimNumber));
        return member == null ? null : member.getAggType();
    }

    public DynamicObject[] queryDecLogsByParent(long logId) {
        return logs(new kd.bos.orm.query.QFilter("parent", "=", logId)).toArray(new DynamicObject[0]);
    }

    public DynamicObjectCollection queryDecLogsByPid(Long pid) {
        return logs(new kd.bos.orm.query.QFilter("pid", "=", pid));
    }

    public BigDecimal getValueFromOlap(Map memberMap, IModelCacheHelper modelCacheContext, Map dimViewMap) {
        return null;
    }

    public Map<String, String> getLastMember(Map memberMap1) {
        return null;
    }

    public DynamicObjectCollection queryDecLogsByPids(Set logIds) {
        return logs(new kd.bos.orm.query.QFilter("pid", "in", logIds));
    }

    public boolean metricIsCurrencyOrUnCurrencyAndHasAgg(Member metricMember) {
        return metricMember != null && metricMember.hasAgg()
                && (kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum.CURRENCY.getIndex().equals(metricMember.getDatatype())
                || kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum.NONMONETARY.getIndex().equals(metricMember.getDatatype()));
    }

    public String getMemberNameFromJson(IModelCacheHelper modelCacheContext, Map srcdimensionMap, Object number) {
        Member member = member(modelCacheContext, srcdimensionMap, number);
        return member == null ? null : member.getName();
    }

    public Object getDecdimensionStr(IModelCacheHelper modelCacheContext, List decDimensions) {
        // the names of the steps' dimensions, comma-separated
        List<String> names = new java.util.ArrayList<>();
        if (decDimensions != null) {
            for (Object d : decDimensions) {
                names.add(String.valueOf(getDimNameByDimNumber(modelCacheContext, ((DecDimension) d).getDimNumber())));
            }
        }
        return String.join(",", names);
    }

    public void setEntryGridColor(DynamicObjectCollection dynamicObjects, EntryGrid entryGrid, String fieldKey) {
    }

    public Object getMemberName(Member member) {
        return null;
    }

    public Map<String, String> stringtoMap(Object json) {
        // a member JSON ({"Entity":"E01",...}) as a map; none gives an empty map
        Map<String, String> members = new java.util.LinkedHashMap<>();
        if (json != null && !String.valueOf(json).isEmpty()) {
            com.alibaba.fastjson.JSON.parseObject(String.valueOf(json)).forEach((k, v) -> members.put(k, v == null ? null : String.valueOf(v)));
        }
        return members;
    }

    public DynamicObject queryTaskById(long taskId) {
        return queryTaskById(Long.valueOf(taskId));
    }

    public BigDecimal getNewAmountByAggoprt(Object aggType, BigDecimal aggValue, BigDecimal childValue) {
        return null;
    }

    public Object getLastBudgetPeriod(String number) {
        return null;
    }
}
