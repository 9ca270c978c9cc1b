// Stand-in, not the real class: only what this project calls. The gathering runs in another module and reads an outside
// ledger: here the ledger's balances are the `gl_balance` store records (org, account, period, asstinfo, debitfor,
// creditfor) of the orgs asked for (all when none are given) in each enabled plan's org range (entityrang); a run writes one `eb_datagatherdata` record per execute
// scheme (model, excutescheme, excutedate, excuter) with a row per enabled plan and balance (collectscheme, glorg, glaccount,
// glperiod, asstinfo, debitfor, creditfor, and ebdim: each dimension of the plan's map with the member it assigns or the
// balance's value of the mapped field, "Entity:E01,Account:A01").
package kd.epm.eb.business.dataGather.service;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.runner.Store;
import kd.epm.eb.business.dataGather.entity.DataGatherHandCallParam;

public class DataGatherRunService {

    private static final DataGatherRunService INSTANCE = new DataGatherRunService();

    public static DataGatherRunService getInstance() {
        return INSTANCE;
    }

    public void doDataGatherRun(Long modelId, List executes, DataGatherHandCallParam param) {
        for (Object executeId : executes) {
            DynamicObject execute = Store.byId("eb_collectionexecute", executeId);
            if (execute == null) {
                continue;
            }
            DynamicObject data = Store.newObject("eb_datagatherdata");
            data.set("model", Store.byId("epm_model", modelId));
            data.set("excutescheme", execute);
            data.set("excutedate", new java.util.Date());
            data.set("excuter", Store.byId("bos_user", kd.bos.context.RequestContext.get().getCurrUserId()));
            DynamicObjectCollection rows = data.getDynamicObjectCollection("entryentity");
            for (DynamicObject project : execute.getDynamicObjectCollection("entryentity")) {
                DynamicObject plan = Store.byId("eb_collectionconfig", project.getLong("project"));
                if (plan == null || !plan.getBoolean("status")) {
                    continue;
                }
                List<String> range = DataCollectionService.getEntityRang(plan.get("entityrang"), modelId);
                for (DynamicObject balance : Store.find("gl_balance", null, "id", 0)) {
                    if (!range.contains(balance.getString("org.number"))) {
                        continue;
                    }
                    if (param != null && param.getOrgNums() != null && !param.getOrgNums().isEmpty()
                            && !param.getOrgNums().contains(balance.getString("org.number"))) {
                        continue;
                    }
                    DynamicObject row = rows.addNew();
                    row.set("collectscheme", plan);
                    row.set("glorg", balance.get("org"));
                    row.set("glaccount", balance.get("account"));
                    row.set("glperiod", balance.get("period"));
                    row.set("asstinfo", balance.get("asstinfo"));
                    row.set("debitfor", balance.getBigDecimal("debitfor"));
                    row.set("creditfor", balance.getBigDecimal("creditfor"));
                    StringBuilder ebdim = new StringBuilder();
                    for (DynamicObject map : plan.getDynamicObjectCollection("entitydimmap")) {
                        DynamicObject assigned = map.getDynamicObject("dimassign");
                        String field = map.getString("fieldname");
                        String member = assigned != null ? assigned.getString("number")
                                : field == null || field.isEmpty() ? null : balance.getString(field + ".number");
                        if (member != null) {
                            ebdim.append(ebdim.length() == 0 ? "" : ",").append(map.getString("dimnumber")).append(':').append(member);
                        }
                    }
                    row.set("ebdim", ebdim.toString());
                }
            }
            if (!rows.isEmpty()) {
                Store.save(data);
            }
        }
    }
}
