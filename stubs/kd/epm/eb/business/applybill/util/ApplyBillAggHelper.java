// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance; a row of data
// holds the fixed columns (ApplyBillConstant.fixEntityTableKey: entry id, bill number, bill type, data type), then the template's
// columns at their indexes; initDetailDataGroup keeps the rows in the detail data, grouped by the members of the row dimensions;
// getData/getDataNew sum the aggregated columns of the detail rows with the given members (their numbers), getRowData the
// first detail row with the given member ids.
package kd.epm.eb.business.applybill.util;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.applybill.ApplyBillEntityData;
import kd.epm.eb.common.applybill.DetailMembBillData;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.cache.IModelCacheHelper;

/**
 * Rows are plain Object arrays read through the template's column index. Only the row accessors,
 * getRowData, both getData overloads, getDataNew and initDetailDataGroup do work; the other
 * lookups return false or null.
 */
public class ApplyBillAggHelper {

    public ApplyBillAggHelper() {
    }

    public static ApplyBillAggHelper getInstance() {
        return new ApplyBillAggHelper();
    }

    public String getRowDataType(Object[] rowData) {
        return rowData[3] == null ? null : rowData[3].toString();
    }

    public boolean isDetailRow(Object[] rowData) {
        return false;
    }

    public Long getRowId(Object rowData) {
        Object id = ((Object[]) rowData)[0];
        return id == null ? null : Long.valueOf(id.toString());
    }

    public Map<String, Set<Long>> getDetailChildMemb(Map members, IModelCacheHelper modelCacheHelper, Map viewsByDataSet, EntryTemplateConfig tempConfig) {
        return null;
    }

    public String getRowDimMembIdStr(ApplyBillEntityData currentNodeData, Object rowIndx, Object dimKeysList) {
        return null;
    }

    public String getBillNumberOnRow(Object[] rowData) {
        return rowData[1] == null ? null : rowData[1].toString();
    }

    public boolean matchChildRow(Object dimKeysList, Object columnIndex, Map detailChildMemb, Object[] rowData) {
        return false;
    }

    /**
     * The flag and matchChildRowIds are ignored, so the result is the four-argument getData sum.
     */
    public Map<String, BigDecimal> getData(Map dimMembParam, DetailMembBillData billDetailData, Set allAggColumnKeys, EntryTemplateConfig tempConfig, boolean flag, Set matchChildRowIds) {
        return getData(dimMembParam, billDetailData, allAggColumnKeys, tempConfig);
    }

    public Object[] getRowData(Map dimMembIdParam, DetailMembBillData billDetailData, List dimKeysList) {
        // The index is read only when rows exist. Ids are compared as strings, so 5 in a row
        // matches "5" in the param.
        Map<String, Integer> index = billDetailData.getAllRowData().isEmpty() ? null : billDetailData.getColumnIndex();
        for (Object[] row : billDetailData.getAllRowData()) {
            if (((List<String>) dimKeysList).stream().allMatch(k -> String.valueOf(row[index.get(k)]).equals(String.valueOf(dimMembIdParam.get(k))))) {
                return row;
            }
        }
        return null;
    }

    public Map<String, BigDecimal> getDataNew(Map membParam, DetailMembBillData detailMembBillData, Set allAggColumnKeys, EntryTemplateConfig templateConfig, Object matchChildRowIds, Map data) {
        // Entries of data overwrite computed sums under the same key.
        Map<String, BigDecimal> sums = getData(membParam, detailMembBillData, allAggColumnKeys, templateConfig);
        if (data != null) {
            sums.putAll(data);
        }
        return sums;
    }

    public Map<String, Map<String, Set<Long>>> initDetailDataGroup(DetailMembBillData detailMembBillData, List data, IModelCacheHelper modelCacheHelper, Map viewIds, BigDecimal unitData, EntryTemplateConfig templateConfig) {
        detailMembBillData.setTemplateConfig(templateConfig);
        Map<String, Integer> index = templateConfig.getColumnIndex();
        List<String> notTree = templateConfig.getNotTreeDimKeys();
        Map<String, Map<String, Set<Long>>> groups = new java.util.LinkedHashMap<>();
        for (Object o : data) {
            Object[] row = (Object[]) o;
            detailMembBillData.getAllRowData().add(row);
            // The group key joins the row's values in the not-tree dimension columns with commas,
            // for example "101,202".
            String key = notTree.stream().map(k -> String.valueOf(row[index.get(k)])).collect(java.util.stream.Collectors.joining(","));
            Map<String, Set<Long>> members = groups.computeIfAbsent(key, k -> new java.util.LinkedHashMap<>());
            for (String dimKey : templateConfig.getDimKeysList()) {
                if (!notTree.contains(dimKey) && row[index.get(dimKey)] != null) {
                    members.computeIfAbsent(dimKey, k -> new java.util.LinkedHashSet<>()).add(Long.valueOf(row[index.get(dimKey)].toString()));
                }
            }
        }
        return groups;
    }

    public Map<String, BigDecimal> getData(Map dimMembParam, DetailMembBillData detailData, Object aggKeys, EntryTemplateConfig templateConfig) {
        Map<String, BigDecimal> sums = new java.util.HashMap<>();
        Map<String, Integer> index = templateConfig.getColumnIndex();
        for (Object[] row : detailData.getAllRowData()) {
            boolean match = ((Map<String, Object>) dimMembParam).entrySet().stream().allMatch(p -> {
                Object id = index.get(p.getKey()) == null ? null : row[index.get(p.getKey())];
                // A param matches when the row's id resolves in the runner's store to a record
                // with that number. A missing column or record fails the row.
                DynamicObject member = id == null ? null : kd.bos.runner.Store.recordOfId(Long.valueOf(id.toString()));
                return member != null && String.valueOf(p.getValue()).equals(member.getString("number"));
            });
            if (match) {
                for (Object key : (java.util.Collection<?>) aggKeys) {
                    Object v = index.get(key) == null ? null : row[index.get(key)];
                    if (v != null) {
                        sums.merge(key.toString(), new BigDecimal(v.toString()), BigDecimal::add);
                    }
                }
            }
        }
        return sums;
    }

    public Map<String, String> selectRowDimMembNums(ApplyBillEntityData currentNodeData, int indexOnCache, List dimKeysList) {
        return null;
    }

    public String getRowDimMembIdStr(DynamicObject rowObj, List dimKeysList) {
        return null;
    }

    public String getRowDimMembIdStr(Object[] rowData, List dimKeysList, Map columnIndex) {
        return null;
    }

    public java.util.Set<Integer> getRejectRowModifyRowDataIndex(Map colMemberMap, List dimKeysList, Map columnIndex, DetailMembBillData detailMembBillData) {
        return null;
    }
}
