// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance;
// stringtoMap parses a member JSON.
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

    public DynamicObject queryTaskById(Long longValue) {
        return null;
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

    public void updateSchemeStatus(long schemeId, Object object) {
    }

    public DynamicObject[] queryTaskBySchemeId(Long schemeId) {
        return null;
    }

    public DynamicObject[] queryTaskByIds(List taskIdList) {
        return null;
    }

    public DynamicObject[] queryDecLogsByIds(Set pidList) {
        return null;
    }

    public Object getMemberIdFromJson(IModelCacheHelper modelCacheContext, Map srcdimensionMap, Object number) {
        return null;
    }

    public boolean existsTaskByStatus(long schemeId, Object object) {
        return false;
    }

    public Object getDimNameByDimNumber(IModelCacheHelper modelCacheContext, Object dimNumber) {
        return null;
    }

    public DynamicObject[] queryDecLogsByTaskAndDim(long taskId, DecDimension previousDecDimen) {
        return null;
    }

    public Object getAggType(String srcdimensionjson, String dimNumber, IModelCacheHelper modelCacheContext, Long dimViewId) {
        return null;
    }

    public DynamicObject[] queryDecLogsByParent(long logId) {
        return null;
    }

    public DynamicObjectCollection queryDecLogsByPid(Long pid) {
        return null;
    }

    public BigDecimal getValueFromOlap(Map memberMap, IModelCacheHelper modelCacheContext, Map dimViewMap) {
        return null;
    }

    public Map<String, String> getLastMember(Map memberMap1) {
        return null;
    }

    public DynamicObjectCollection queryDecLogsByPids(Set logIds) {
        return null;
    }

    public boolean metricIsCurrencyOrUnCurrencyAndHasAgg(Member metricMember) {
        return false;
    }

    public String getMemberNameFromJson(IModelCacheHelper modelCacheContext, Map srcdimensionMap, Object number) {
        return null;
    }

    public Object getDecdimensionStr(IModelCacheHelper modelCacheContext, List decDimensions) {
        return null;
    }

    public void setEntryGridColor(DynamicObjectCollection dynamicObjects, EntryGrid entryGrid, String fieldKey) {
    }

    public Object getMemberName(Member member) {
        return null;
    }

    public Map<String, String> stringtoMap(Object string) {
        // a member JSON ({"Entity":"E01",...}) as a map; none gives an empty map
        Map<String, String> map = new java.util.LinkedHashMap<>();
        if (string != null && !String.valueOf(string).isEmpty()) {
            com.alibaba.fastjson.JSON.parseObject(String.valueOf(string)).forEach((k, v) -> map.put(k, v == null ? null : String.valueOf(v)));
        }
        return map;
    }

    public DynamicObject queryTaskById(long taskId) {
        return null;
    }

    public BigDecimal getNewAmountByAggoprt(Object aggType, BigDecimal aggValue, BigDecimal childValue) {
        return null;
    }

    public Object getLastBudgetPeriod(String number) {
        return null;
    }
}
