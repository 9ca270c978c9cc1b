// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
// getRejectUserList gives the proposers of the bills that the approval bill reports (its centralapprptentity rows), with
// each bill's audit date; getBhNumber/getNextBhNumber number the reject bills of an approval bill (<number>-BH<n>, the next
// free n); listRejectLogBySpnumber reads the stored reject logs of a bill and template; rows keep their values (no unit
// conversion, as BgApplyBillUtils.getUnitData).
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

    public List<RejectLog> listRejectLogBySpnumber(String billNumber, Long templateId) {
        List<RejectLog> logs = new java.util.ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject log : kd.bos.runner.Store.find("eb_billrejectlog", new QFilter[] {
                new QFilter("spbillnumber", "=", billNumber), new QFilter("templateid", "=", templateId)}, null, -1)) {
            logs.add(new RejectLog(log));
        }
        return logs;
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
        return toUpdateRowsDatum;
    }

    public Object[] setRowDataToMap(Object[] updateRow, List baseColumns) {
        return updateRow;
    }

    public boolean isDataJsonChildData(Object[] dataJson, Object[] rowData, List baseColumns, IModelCacheHelper iModelCacheHelper, Map dimViewMap) {
        return false;
    }

    public boolean compareTowRowDataDim(Object[] oldRowData, Object[] rowData, List dimKeysList) {
        return false;
    }

    public void copyColValue(Object[] oldRow, Object[] newRow, List baseColumns) {
    }

    public Object getValueFromRowDataArray(Object[] rowData, String key) {
        return null;
    }

    public List<RejectLog> listRejectLogBySpnumber(String billNumber) {
        return null;
    }

    public String getBhNumber(String spNumber) {
        String bhNumber = spNumber + "-BH1";
        while (!kd.bos.runner.Store.find("eb_bgapplybill", new QFilter[] {new QFilter("billnumber", "=", bhNumber)}, null, 1).isEmpty()) {
            bhNumber = getNextBhNumber(bhNumber);
        }
        return bhNumber;
    }

    public String getNextBhNumber(String bhNumber) {
        int at = bhNumber.lastIndexOf("-BH") + 3;
        return bhNumber.substring(0, at) + (Integer.parseInt(bhNumber.substring(at)) + 1);
    }

    public Map<String, Set<String>> getAllDimChildCombination(EntryTemplateConfig tempConfig, List logs, IModelCacheHelper modelCacheHelper) {
        return null;
    }

    public List<RejectUserDto> getRejectUserList(String billNo, List rejectDataList, Object rejectDataAllLowLevelList, Long modelId, Long datasetId, EntryTemplateConfig entryTemplateConfig) {
        List<RejectUserDto> users = new java.util.ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject approval : kd.bos.runner.Store.find("eb_centralappbill", new QFilter[] {new QFilter("billno", "=", billNo)}, null, 1)) {
            for (kd.bos.dataentity.entity.DynamicObject row : approval.getDynamicObjectCollection("centralapprptentity")) {
                for (kd.bos.dataentity.entity.DynamicObject bill : kd.bos.runner.Store.find("eb_bgapplybill", new QFilter[] {
                        new QFilter("billnumber", "=", row.getString("reportbillno")), new QFilter("model", "=", modelId)}, null, 1)) {
                    kd.bos.dataentity.entity.DynamicObject proposer = bill.getDynamicObject("proposer");
                    users.add(new RejectUserDto(proposer == null ? null : proposer.getLong("id"), bill.getString("billnumber"), bill.getDate("auditdate")));
                }
            }
        }
        return users;
    }

    public String getDimKeyByData(Object[] rowData, EntryTemplateConfig templateConfig) {
        return null;
    }

    public String getRejectStatusTxtByRowDimKey(Object rowDimKey, EntryTemplateConfig templateConfig, List logs) {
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
