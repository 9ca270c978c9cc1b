// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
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

public class ApplyBillAggHelper {

    public ApplyBillAggHelper() {
    }

    public static ApplyBillAggHelper getInstance() {
        return new ApplyBillAggHelper();
    }

    public String getRowDataType(Object[] rowData) {
        return null;
    }

    public boolean isDetailRow(Object[] rowData) {
        return false;
    }

    public Long getRowId(Object rowData) {
        return null;
    }

    public Map<String, Set<Long>> getDetailChildMemb(Map members, IModelCacheHelper modelCacheHelper, Map viewsByDataSet, EntryTemplateConfig tempConfig) {
        return null;
    }

    public String getRowDimMembIdStr(ApplyBillEntityData currentNodeData, Object rowIndx, Object dimKeysList) {
        return null;
    }

    public String getBillNumberOnRow(Object[] rowData) {
        return null;
    }

    public boolean matchChildRow(Object dimKeysList, Object columnIndex, Map detailChildMemb, Object[] rowData) {
        return false;
    }

    public Map<String, BigDecimal> getData(Map dimMembParam, DetailMembBillData billDetailData, Set allAggColumnKeys, EntryTemplateConfig tempConfig, boolean flag, Set matchChildRowIds) {
        return null;
    }

    public Object[] getRowData(Map dimMembIdParam, DetailMembBillData billDetailData, List dimKeysList) {
        return null;
    }

    public Map<String, BigDecimal> getDataNew(Map membParam, DetailMembBillData detailMembBillData, Set allAggColumnKeys, EntryTemplateConfig templateConfig, Object object, Map data) {
        return null;
    }

    public Map<String, Map<String, Set<Long>>> initDetailDataGroup(DetailMembBillData detailMembBillData, List data, IModelCacheHelper modelCacheHelper, Map viewIds, BigDecimal unitData, EntryTemplateConfig templateConfig) {
        return null;
    }

    public Map<String, BigDecimal> getData(Map dimMembParam, DetailMembBillData detailData, Object aggKeys, EntryTemplateConfig templateConfig) {
        return null;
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
