// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.business.rejectbill;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.rejectbill.entity.RejectBill;
import kd.epm.eb.business.rejectbill.entity.RejectLog;
import kd.epm.eb.business.rejectbill.entity.RejectLogDetail;
import kd.epm.eb.business.rejectbill.entity.RejectUserDto;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.cache.IModelCacheHelper;

public class RejectBillService {

    public static RejectBillService getInstance() {
        return new RejectBillService();
    }

    public List<RejectLog> listRejectLogBySpnumber(String billNumber, Long longValue) {
        return null;
    }

    public Set<String> getBigDecimalKeys(List baseColumns) {
        return null;
    }

    public boolean isBigDecimalCol(BaseColumn baseColumn) {
        return false;
    }

    public BigDecimal changeValueToBigDecimal(List baseColumns, String key, Object value) {
        return null;
    }

    public List<RejectLog> getRejectLogsByFilter(QFilter qf) {
        return null;
    }

    public void sendMessageToApproveUsers(String bhbillnumber, String frombillno, String tobillno, long modelId, long createrId, String rejectNodeName, List rejectDataList) {
    }

    public Object[] changeRowMapValueByUnit(Object[] toUpdateRowsDatum, String unit, List baseColumns, Set currencyColumnKeys, boolean flag) {
        return null;
    }

    public Object[] setRowDataToMap(Object[] updateRow, List baseColumns) {
        return null;
    }

    public boolean isDataJsonChildData(Object[] objects, Object[] objects2, List baseColumns, IModelCacheHelper iModelCacheHelper, Map dimViewMap) {
        return false;
    }

    public boolean compareTowRowDataDim(Object[] objects, Object[] objects2, List dimKeysList) {
        return false;
    }

    public void copyColValue(Object[] objects, Object[] newRow, List baseColumns) {
    }

    public Object getValueFromRowDataArray(Object[] objects, String key) {
        return null;
    }

    public List<RejectLog> listRejectLogBySpnumber(String billNumber) {
        return null;
    }

    public String getBhNumber(String spNumber) {
        return null;
    }

    public String getNextBhNumber(String bhNumber) {
        return null;
    }

    public Map<String, Set<String>> getAllDimChildCombination(EntryTemplateConfig tempConfig, List logs, IModelCacheHelper modelCacheHelper) {
        return null;
    }

    public List<RejectUserDto> getRejectUserList(String string, List rejectDataList, Object rejectDataAllLowLevelList, Long modelId, Long datasetId, EntryTemplateConfig entryTemplateConfig) {
        return null;
    }

    public String getDimKeyByData(Object[] rowData, EntryTemplateConfig templateConfig) {
        return null;
    }

    public String getRejectStatusTxtByRowDimKey(Object object, EntryTemplateConfig templateConfig, List logs) {
        return null;
    }

    public Map<String, Set<String>> getBhNumbersBySpNumbers(Set billNos) {
        return null;
    }

    public Set<String> getBhNumbersBySpNumber(String billNum) {
        return null;
    }

    public Map<String, Object[]> getOldRowData(RejectLogDetail rejectLogDetail, List baseColumns) {
        return null;
    }

    public RejectBill getRejectBill(Object bhbillNumber, Long modelId) {
        return null;
    }

    public void deleteRejectDataBySpNumbers(Set billNos, Long modelId) {
    }

    public void deleteRejectDataBySpNumbers(Set billNos, long model) {
    }
}
