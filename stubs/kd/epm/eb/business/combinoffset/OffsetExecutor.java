// Stand-in, not the real class: the offset engine played plainly over the runner's store. execute() records the run
// (an eb_offsetexecutelog record: model, creater, createdate, the parameter as JSON), then for each merge node of the
// parameter (an eb_viewmember of its view) and each enabled eb_offsetrule of the model ranging over it (orgs: the node's
// memberid) pairs its child companies: the sender's cells (shrek_cell) on the rule's sender accounts with the receiver as
// InternalCompany against the receiver's on its receiver accounts with the sender, per budget period within the dates,
// for the version and data type. A pair with amounts on both sides (or one side, for a unilateral rule) gives a
// system-made eb_offsetentry (cslorg the node, a row per side eliminating the amount: the larger side's for varhandle 1,
// the smaller's for 2, each its own and the difference on varaccount for 3); one side alone gives an
// eb_offsetexelogentry (not generated). It reports through the page's cache: progress 100, status, msg, logEntryId.
package kd.epm.eb.business.combinoffset;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Store;

public class OffsetExecutor {

    private OffsetExecuteParam param;
    private String pageId;

    public OffsetExecutor() {
    }

    public OffsetExecutor(Object param, Object pageId, String traceId) {
        this.param = (OffsetExecuteParam) param;
        this.pageId = pageId == null ? null : String.valueOf(pageId);
    }

    public void execute() {
        kd.bos.mvc.cache.PageCache cache = new kd.bos.mvc.cache.PageCache(pageId);
        DynamicObject log = Store.newObject("eb_offsetexecutelog");
        log.set("model", param.getModelID());
        log.set("creater", kd.bos.context.RequestContext.get().getCurrUserId());
        log.set("createdate", new Date());
        log.set("parameterdata", com.alibaba.fastjson.JSON.toJSONString(param));
        Store.save(log);
        int made = 0;
        int missed = 0;
        List<DynamicObject> cells = Store.find("shrek_cell", new QFilter("model", "=", param.getModelID()), null, 0).stream()
                .filter(c -> Objects.equals(param.getVersion(), c.getString("Version")) && Objects.equals(param.getDatatype(), c.getString("DataType"))
                        && inDates(c.getString("BudgetPeriod"))).collect(Collectors.toList());
        for (String orgNumber : param.getOrgNumbers()) {
            DynamicObject node = Store.find("eb_viewmember", new QFilter[] {new QFilter("view", "=", param.getViewId()), new QFilter("number", "=", orgNumber)}, null, 1).get(0);
            List<String> companies = Store.find("eb_viewmember", new QFilter[] {new QFilter("view", "=", param.getViewId()), new QFilter("parent", "=", node.getLong("id"))}, "dseq", 0)
                    .stream().map(m -> m.getString("number")).collect(Collectors.toList());
            for (DynamicObject rule : Store.find("eb_offsetrule", null, "number", 0)) {
                if (!String.valueOf(rule.get("enable")).matches("1|true") || !Objects.equals(param.getModelID(), refId(rule.get("model")))
                        || rule.getDynamicObjectCollection("orgs").stream().noneMatch(o -> Objects.equals(refId(o.get("org")), node.getLong("memberid")))) {
                    continue;
                }
                List<String> send = accounts(rule, true);
                List<String> recv = accounts(rule, false);
                if (send.isEmpty() || recv.isEmpty()) {
                    continue;
                }
                Set<String> periods = cells.stream().map(c -> c.getString("BudgetPeriod")).collect(Collectors.toCollection(java.util.TreeSet::new));
                for (String sender : companies) {
                    for (String receiver : companies) {
                        for (String period : periods) {
                            if (sender.equals(receiver)) {
                                continue;
                            }
                            BigDecimal sent = sum(cells, sender, receiver, send, period);
                            BigDecimal received = sum(cells, receiver, sender, recv, period);
                            boolean unilateral = "1".equals(rule.getString("unilateral"));
                            if (sent.signum() == 0 && received.signum() == 0) {
                                continue;
                            }
                            if ((sent.signum() == 0 || received.signum() == 0) && !unilateral) {
                                DynamicObject missing = Store.newObject("eb_offsetexelogentry");
                                missing.set("offsetexelog", log.getPkValue());
                                missing.set("offsetrule", rule);
                                missing.set("cslorg", node);
                                missing.set("period", member("epm_bperiodmembertree", period));
                                Store.save(missing);
                                cache.put("logEntryId", String.valueOf(log.getPkValue()));
                                missed++;
                                continue;
                            }
                            String varhandle = rule.getString("varhandle");
                            BigDecimal both = "2".equals(varhandle) ? sent.min(received) : sent.max(received);
                            DynamicObject entry = Store.newObject("eb_offsetentry");
                            entry.set("model", param.getModelID());
                            entry.set("busmodel", param.getBusmodelID());
                            entry.set("number", rule.getString("number") + "-" + sender + "-" + receiver + "-" + period);
                            entry.set("cslorg", node);
                            entry.set("offsetrule", rule);
                            entry.set("period", member("epm_bperiodmembertree", period));
                            entry.set("version", member("epm_versionmembertree", param.getVersion()));
                            entry.set("datatype", member("epm_datatypemembertree", param.getDatatype()));
                            entry.set("status", kd.epm.eb.common.enums.OffsetEntryStatusEnum.SYSGEN.getIndex());
                            entry.set("offsetexelog", log.getPkValue());
                            row(entry, send.get(0), ("3".equals(varhandle) ? sent : both).negate());
                            row(entry, recv.get(0), ("3".equals(varhandle) ? received : both).negate());
                            if ("3".equals(varhandle) && sent.compareTo(received) != 0) {
                                DynamicObject diff = Store.byId("epm_accountmembertree", refId(rule.get("varaccount")));
                                row(entry, diff == null ? null : diff.getString("number"), sent.subtract(received));
                            }
                            Store.save(entry);
                            made++;
                        }
                    }
                }
            }
        }
        cache.put("status", String.valueOf(kd.epm.eb.common.enums.OffsetExecuteStatusEnum.SUCCESS.getIndex()));
        cache.put("msg", made + " offset entries generated, " + missed + " not generated.");
        cache.put("progress", "100");
    }

    private boolean inDates(String period) {
        DynamicObject p = member("epm_bperiodmembertree", period);
        return p != null && p.getDate("startdate") != null && !p.getDate("startdate").before(param.getStartDate())
                && p.getDate("enddate") != null && !p.getDate("enddate").after(param.getEndDate());
    }

    private DynamicObject member(String entity, String number) {
        List<DynamicObject> found = Store.find(entity, new QFilter[] {new QFilter("number", "=", number)}, null, 0).stream()
                .filter(m -> Objects.equals(param.getModelID(), refId(m.get("model")))).collect(Collectors.toList());
        return found.isEmpty() ? null : found.get(0);
    }

    private static List<String> accounts(DynamicObject rule, boolean sender) {
        List<String> numbers = new ArrayList<>();
        for (DynamicObject row : rule.getDynamicObjectCollection("accounts")) {
            DynamicObject account = Store.byId("epm_accountmembertree", refId(row.get("account")));
            if (row.getBoolean("senderaccount") == sender && account != null) {
                numbers.add(account.getString("number"));
            }
        }
        return numbers;
    }

    private static BigDecimal sum(List<DynamicObject> cells, String entity, String ic, List<String> accounts, String period) {
        return cells.stream().filter(c -> entity.equals(c.getString("Entity")) && ic.equals(c.getString("InternalCompany"))
                && accounts.contains(c.getString("Account")) && period.equals(c.getString("BudgetPeriod")))
                .map(c -> c.getBigDecimal("FMONEY")).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    private void row(DynamicObject entry, String accountNumber, BigDecimal amount) {
        DynamicObject row = entry.getDynamicObjectCollection("entryentity").addNew();
        row.set("account", member("epm_accountmembertree", accountNumber));
        row.set("amount", amount);
    }

    private static Long refId(Object ref) {
        Object id = ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
        return id instanceof Number ? Long.valueOf(((Number) id).longValue()) : id instanceof String && ((String) id).matches("\\d+") ? Long.valueOf((String) id) : null;
    }
}
