// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance; the
// adjust records are the store's eb_centralappadjrecord rows (approvebillno, approvedate, nodenumber, nodename, model,
// template, org, approver, adjusttype, rejectbillno; dimmemberjson: {dimension number: member id}, coldatajson: [{key, type
// (MEASURE or not), adjust, preAdjust, afterAdjust}]), in approve-date order: those of the given bill numbers, of the
// search's bill, or of a template whose members lie within the given ones per dimension.
package kd.epm.eb.business.centralapproval;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.centralapproval.AdjustRecordColInfo;
import kd.epm.eb.common.centralapproval.AppAdjustRecord;
import kd.epm.eb.common.centralapproval.AppRecordColType;
import kd.epm.eb.common.centralapproval.RecordSearchEntry;

public class ApproveRecordUtil {

    public static ApproveRecordUtil getInstance() {
        return new ApproveRecordUtil();
    }

    public List<AppAdjustRecord> getAppAdjustRecords(Map rowDimMembIds, Object templateID, Object datasetId, Object modelId, Object varInfo) {
        List<AppAdjustRecord> records = new ArrayList<>();
        for (AppAdjustRecord record : records(new QFilter("model", "=", modelId), new QFilter("template", "=", templateID))) {
            boolean within = true;
            for (Object dim : rowDimMembIds.keySet()) {
                within &= ((Collection<?>) rowDimMembIds.get(dim)).contains(record.getDimMemberMap().get(String.valueOf(dim)));
            }
            if (within) {
                records.add(record);
            }
        }
        return records;
    }

    public void saveAdjustRecord(List recordObjs, Map hideDimMap, Map colDimMap, Object curPlans, Object curCentralScheme, Long modelId, String srcBillNumber, String string, String bhBillNumber, String nodeNumber, String rejectNode) {
    }

    public List<AppAdjustRecord> getAppAdjustRecordNew(RecordSearchEntry recordSearchEntry, List billnos) {
        return records(new QFilter("model", "=", recordSearchEntry.getModel()), new QFilter("approvebillno", "in", billnos), templateFilter(recordSearchEntry));
    }

    public List<AppAdjustRecord> getAppAdjustRecords(RecordSearchEntry recordSearchEntry) {
        return records(new QFilter("model", "=", recordSearchEntry.getModel()), new QFilter("approvebillno", "=", recordSearchEntry.getBillNo()), templateFilter(recordSearchEntry));
    }

    /** A chosen template (not 0) narrows the records to it. */
    private static QFilter templateFilter(RecordSearchEntry recordSearchEntry) {
        Long template = recordSearchEntry.getTemplate();
        return template == null || template == 0L ? null : new QFilter("template", "=", template);
    }

    private static List<AppAdjustRecord> records(QFilter... filters) {
        List<AppAdjustRecord> records = new ArrayList<>();
        for (DynamicObject row : kd.bos.runner.Store.find("eb_centralappadjrecord", filters, "approvedate", 0)) {
            AppAdjustRecord record = new AppAdjustRecord();
            record.setApproveBill(row.getString("approvebillno"));
            record.setApproveTime(row.get("approvedate"));
            record.setNodeNumber(row.get("nodenumber"));
            record.setNodeName(row.get("nodename"));
            record.setModel(id(row.get("model")));
            record.setTemplate(id(row.get("template")));
            record.setOrg(id(row.get("org")));
            record.setApprover(id(row.get("approver")));
            record.setAdjustType(row.get("adjusttype"));
            record.setRejectBillNo((String) row.get("rejectbillno"));
            Object dims = row.get("dimmemberjson");
            if (dims != null) {
                com.alibaba.fastjson.JSON.parseObject(dims.toString()).forEach((dim, member) -> record.getDimMemberMap().put(dim, id(member)));
            }
            Object cols = row.get("coldatajson");
            if (cols != null) {
                for (Object c : com.alibaba.fastjson.JSON.parseArray(cols.toString())) {
                    com.alibaba.fastjson.JSONObject col = (com.alibaba.fastjson.JSONObject) c;
                    AdjustRecordColInfo info = new AdjustRecordColInfo();
                    info.setKey(col.getString("key"));
                    info.setType("MEASURE".equals(col.getString("type")) ? AppRecordColType.MEASURE : null);
                    info.setAdjust(col.get("adjust"));
                    info.setPreAdjust(col.get("preAdjust"));
                    info.setAfterAdjust(col.get("afterAdjust"));
                    record.getColDataInfos().add(info);
                }
            }
            records.add(record);
        }
        return records;
    }

    private static Long id(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return value == null || "".equals(value) ? null : Long.valueOf(value.toString());
    }
}
