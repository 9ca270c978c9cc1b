// Stand-in, not the real class: only what this project calls. The integration engine reads the source systems (outside):
// here run reads, for each target scheme of a GL scheme type, the ledger's balances (the `gl_balance` store records, as the
// gathering stand-in DataGatherRunService reads them), maps each through the scheme's `gldimmapentity` rows (a fixed member
// `gldimmembnum`, or the balance's `glsrcfield` value's number, through the member map `gldimmembmap` rows
// sourcenumber → targetnumber where one is set), keeps those within the condition's filters (the target member numbers
// of each filtered dimension), writes debitfor - creditfor (summed where balances map to the same members) into the scheme's data set `datasetid` through the OLAP
// stand-in (the data set's old cells in the filters' range deleted first when isDelOldData), and records the run as an
// `eb_integration_log` store record (integration, actionid, model, bizmodel, type, deldata, status, srccount: the
// balances read, count: the cells written), which EASDataIntegrationUtil.getExecProgress reads.
package kd.epm.eb.business.dataintegration;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.Store;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationMemberPojo;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationQuery;
import kd.epm.eb.business.dataintegration.entity.ExecuteCondition;
import kd.epm.eb.common.shrek.controller.IShrekSave;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;

public class DataIntegrationStart {

    private final ExecuteCondition condition;

    private DataIntegrationStart(ExecuteCondition condition) {
        this.condition = condition;
    }

    public static DataIntegrationStart getInstance(ExecuteCondition executeCondition) {
        return new DataIntegrationStart(executeCondition);
    }

    public void run(boolean flag) {
        Map<String, List<String>> range = new LinkedHashMap<>();
        if (condition.getFilters() != null) {
            for (Object f : condition.getFilters()) {
                DataIntegrationQuery query = (DataIntegrationQuery) f;
                if (query.getDataIntegrationMemberPojoList() != null && !query.getDataIntegrationMemberPojoList().isEmpty()) {
                    range.put(query.getDimNumber(), query.getDataIntegrationMemberPojoList().stream()
                            .map(DataIntegrationMemberPojo::getMemberNumberString).collect(Collectors.toList()));
                }
            }
        }
        for (Object schemeId : condition.getTargetSchemeIds()) {
            DynamicObject scheme = Store.byId("eb_integration", schemeId);
            int read = 0;
            int written = 0;
            if (scheme != null && "2".equals(scheme.getString("schemetype")) && !condition.isOut()) {
                List<DynamicObject> maps = scheme.getDynamicObjectCollection("gldimmapentity");
                String[] dims = maps.stream().map(m -> m.getString("gltardimnumber")).toArray(String[]::new);
                Long datasetId = scheme.getLong("datasetid");
                if (condition.isDelOldData()) {
                    ShrekOlapServiceHelper.deleteData(condition.getModelId(), datasetId, range, null);
                }
                Map<List<String>, BigDecimal> cells = new LinkedHashMap<>();
                try (IShrekSave save = ShrekOlapServiceHelper.saveData(condition.getModelId(), datasetId, dims, null)) {
                    for (DynamicObject balance : Store.find("gl_balance", null, "id", 0)) {
                        read++;
                        Map<String, String> members = new HashMap<>();
                        for (DynamicObject dimMap : maps) {
                            String member = dimMap.getString("gldimmembnum");
                            String field = dimMap.getString("glsrcfield");
                            if ((member == null || member.isEmpty()) && field != null && !field.isEmpty()) {
                                member = balance.getString(field + ".number");
                                DynamicObject memberMap = dimMap.getDynamicObject("gldimmembmap");
                                if (memberMap != null) {
                                    String source = member;
                                    member = memberMap.getDynamicObjectCollection("entryentity").stream()
                                            .filter(r -> source != null && source.equals(r.getString("sourcenumber")))
                                            .map(r -> r.getString("targetnumber")).findFirst().orElse(null);
                                }
                            }
                            members.put(dimMap.getString("gltardimnumber"), member);
                        }
                        boolean in = members.values().stream().allMatch(m -> m != null && !m.isEmpty())
                                && range.entrySet().stream().allMatch(e -> e.getValue().contains(members.get(e.getKey())));
                        if (in) {
                            BigDecimal debit = balance.getBigDecimal("debitfor");
                            BigDecimal credit = balance.getBigDecimal("creditfor");
                            cells.merge(java.util.Arrays.stream(dims).map(members::get).collect(Collectors.toList()),
                                    (debit == null ? BigDecimal.ZERO : debit).subtract(credit == null ? BigDecimal.ZERO : credit), BigDecimal::add);
                        }
                    }
                    for (Map.Entry<List<String>, BigDecimal> cell : cells.entrySet()) {
                        save.add(cell.getKey().toArray(new String[0]), cell.getValue());
                        written++;
                    }
                }
            }
            DynamicObject log = Store.newObject("eb_integration_log");
            log.set("integration", schemeId);
            log.set("actionid", String.valueOf(condition.getActionId()));
            log.set("model", condition.getModelId());
            log.set("bizmodel", condition.getBizModelId());
            log.set("type", condition.isOut() ? "output" : "input");
            log.set("deldata", condition.isDelOldData());
            log.set("status", "success");
            log.set("srccount", read);
            log.set("count", written);
            log.set("createtime", new java.util.Date());
            Store.save(log);
        }
    }

    public Object getActionId() {
        return condition.getActionId();
    }
}
