// Stand-in, not the real class: the budget control engine played over the runner's store. A balance is an
// eb_bgbalance record (model, bizmodel, setting = the control type's number, the member of each dimension in a field
// named by the dimension number, budget (the cube's cell of the balance's members and period once one is written, e.g. by an adjustment; over several periods, the record's moved by the writes of cells of periods within its span), occupation, execute, coefficient: what is left = budget × coefficient − occupation −
// execution, the real budget budget × coefficient, a missing coefficient 1); a bill row (dimension number = member number, amount,
// billno, billid, entryid, entitynumber) meets the balance whose members it all gives (and its period, where it gives one). An occupation or execution answers
// BEYOND when a row's amount exceeds what is left (nothing recorded), else records an eb_bgcontrolrecord per row and
// adds the amount to the balance (PASS; DONTCONTROL when no row meets a balance); a close releases the open
// occupations of the rows' bills (by billno). A bill's balances (by entity and bill id) are those of its control records.
// A bill (by entity and bill id): its close releases likewise, its return removes its records (the balances giving back what
// they took), a user's request occupies (submit) or executes (audit) its rows (BEYOND an error), its reopen takes again what
// its close released.
// A balance's map (toMap, what the calculation detail reads): each member as a map (id, number, name, bgnumber, bgname,
// also its BudgetPeriod or Year/Period member when the record gives one), model {id}, setting {id, controltype,
// coefficient} and the amounts keyed "budget : <period number>" (occupation, execute alike).
// A bill's rows (queryDimensionMemberBySetFiled: an entry row with the head's fields, else the head) each give one balance they meet
// (of any type: the one of the most members, the row's own), carrying the row's values of the named fields (getPropValueMap);
// a balance's get("BUDGET_MEMBER") gives its members by dimension number.
package kd.epm.eb.control;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Store;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.control.eums.ControlResultEnum;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IControlResult;
import kd.epm.eb.control.impl.model.BgControlSetting;
import kd.epm.eb.control.impl.model.BudgetBalance;

public class BgControlCallerImpl implements IBgControlCaller {

    static final String BALANCE = "eb_bgbalance";
    static final String RECORD = "eb_bgcontrolrecord";

    public BgControlCallerImpl() {
    }

    public Collection<IControlParam> queryDimensionMemberBySetFiled(DynamicObject bill, Set applyValue) {
        Collection<IControlParam> found = new ArrayList<>();
        for (Map<String, Object> row : billRows(bill)) { // one param per row: of the balances it meets, the one of the most members
            Store.find(BALANCE, null, null, 0).stream().filter(b -> meets(row, b)).max(java.util.Comparator.comparingInt(b -> members(b).size())).ifPresent(b -> {
                StoreBalance balance = new StoreBalance(b);
                for (Object field : applyValue) {
                    balance.getPropValueMap().put(field, row.get(String.valueOf(field)));
                }
                found.add(balance);
            });
        }
        return found;
    }

    /** The bill's rows: each row of its entries with the head's fields, the head alone where it has none (members as their numbers). */
    private static List<Map<String, Object>> billRows(DynamicObject bill) {
        Map<String, Object> head = new LinkedHashMap<>();
        List<DynamicObject> rows = new ArrayList<>();
        for (Map.Entry<String, Object> e : bill.getValues().entrySet()) {
            if (e.getValue() instanceof kd.bos.dataentity.entity.DynamicObjectCollection) {
                rows.addAll((kd.bos.dataentity.entity.DynamicObjectCollection) e.getValue());
            } else {
                head.put(e.getKey(), e.getValue() instanceof DynamicObject ? ((DynamicObject) e.getValue()).getString("number") : e.getValue());
            }
        }
        List<Map<String, Object>> billRows = new ArrayList<>();
        for (DynamicObject row : rows) {
            Map<String, Object> values = new LinkedHashMap<>(head);
            row.getValues().forEach((k, v) -> values.put(k, v instanceof DynamicObject ? ((DynamicObject) v).getString("number") : v));
            billRows.add(values);
        }
        return rows.isEmpty() ? List.of(head) : billRows;
    }

    public IControlResult executeBudget(List valueMap, String upstreamId, Boolean isdelEntry, List writeOffMap, String budgetappliernumber) {
        return control(valueMap, "execute", upstreamId);
    }

    public void closeBudget(List valueMap, String budgetappliernumber) {
        for (Object o : valueMap) {
            Map<?, ?> row = (Map<?, ?>) o;
            for (DynamicObject rec : Store.find(RECORD, new QFilter("biznumber", "=", row.get("billno")), null, 0)) {
                if (!"occupation".equals(rec.getString("operation")) || rec.get("closed") != null
                        || row.get("entryid") != null && !String.valueOf(row.get("entryid")).equals(rec.getString("entryid"))
                        || row.get("entitynumber") != null && !row.get("entitynumber").equals(rec.getString("entitynumber"))) {
                    continue;
                }
                DynamicObject balance = Store.byId(BALANCE, rec.get("balance"));
                if (balance != null) {
                    balance.set("occupation", balance.getBigDecimal("occupation").subtract(rec.getBigDecimal("amount")));
                }
                rec.set("closed", new Date());
            }
        }
    }

    /** A bill's close: its occupation released as closeBudget(rows) releases it, by the bill numbers of its records (of its entity). */
    @Override
    public void closeBudget(String entityNumber, String bizId, String operation) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject rec : billRecords(entityNumber, bizId)) {
            Map<String, Object> row = new java.util.HashMap<>();
            row.put("billno", rec.get("biznumber"));
            row.put("entitynumber", entityNumber);
            rows.add(row);
        }
        closeBudget(rows, null);
    }

    /** A bill's return: its control records go, the balances giving back what their open occupations and executions took. */
    @Override
    public void returnBudget(String entityNumber, String bizId, String operation) {
        for (DynamicObject rec : billRecords(entityNumber, bizId)) {
            DynamicObject balance = Store.byId(BALANCE, rec.get("balance"));
            if (balance != null && rec.get("closed") == null) {
                balance.set(rec.getString("operation"), balance.getBigDecimal(rec.getString("operation")).subtract(rec.getBigDecimal("amount")));
            }
            Store.delete(RECORD, List.of(rec.getPkValue()));
        }
    }

    /** A user's request: the bill's rows occupy (submit) or execute (audit) as occupationBudget/executeBudget do; BEYOND is refused. */
    @Override
    public void requestBudgetUser(DynamicObject bill, String operation) {
        List<Map<String, Object>> rows = billRows(bill);
        for (Map<String, Object> row : rows) {
            row.put("billid", bill.getPkValue());
            row.put("entryid", row.get("id"));
            row.put("entitynumber", Store.entityName(bill));
        }
        IControlResult result = control(rows, "audit".equals(operation) ? "execute" : "occupation", null);
        if (result.getResult() == ControlResultEnum.BEYOND) {
            throw new kd.bos.exception.KDBizException(result.getResult().getNumber());
        }
    }

    /** Bills reopened (each a map of its id and bostype): the occupations their close released are taken again. */
    @Override
    public void reopenBudget(List billInfos) {
        for (Object o : billInfos) {
            for (DynamicObject rec : billRecords(String.valueOf(((Map<?, ?>) o).get("bostype")), String.valueOf(((Map<?, ?>) o).get("id")))) {
                DynamicObject balance = Store.byId(BALANCE, rec.get("balance"));
                if (rec.get("closed") != null && balance != null) {
                    balance.set("occupation", balance.getBigDecimal("occupation").add(rec.getBigDecimal("amount")));
                }
                rec.set("closed", null);
            }
        }
    }

    private static List<DynamicObject> billRecords(String entityNumber, String bizId) {
        return Store.find(RECORD, new QFilter[] {new QFilter("entitynumber", "=", entityNumber), new QFilter("bizid", "=", bizId)}, null, 0);
    }

    public Collection<IBudgetBalance> queryBalance(List valueMap) {
        Collection<IBudgetBalance> found = new ArrayList<>();
        for (Object row : valueMap) {
            for (DynamicObject b : Store.find(BALANCE, null, null, 0)) {
                if (meets((Map<?, ?>) row, b)) {
                    found.add(new StoreBalance(b));
                }
            }
        }
        return found;
    }

    public IControlResult occupationBudget(List valueMap, String upstreamId, Boolean isdelEntry, List writeOffMap, String budgetappliernumber, Boolean isNegativeOcc) {
        return control(valueMap, "occupation", upstreamId);
    }

    public Collection<IBudgetBalance> queryBalance(Long modelId, List controlMembers, List types, boolean flag, boolean flag2, Long bizModelId) {
        Collection<IBudgetBalance> found = queryBalance((Object) modelId, controlMembers, types, flag);
        found.removeIf(b -> bizModelId != null && bizModelId != 0L && !bizModelId.equals(b.getBizModel().getControlBusModelId()));
        return found;
    }

    public Collection<IBudgetBalance> queryBalance(Object modelid, List dimlist, Collection type, boolean flag) {
        Collection<IBudgetBalance> found = new ArrayList<>();
        Set<DynamicObject> hits = new LinkedHashSet<>(); // in the order of the members asked, as queryBalance(List) answers
        for (Object dims : dimlist) {
            for (DynamicObject b : Store.find(BALANCE, null, null, 0)) {
                if (b.getLong("model").equals(Long.valueOf(String.valueOf(modelid)))
                        && (type == null || type.isEmpty() || type.contains(b.getString("setting")))
                        && meets((Map<?, ?>) dims, b)) {
                    hits.add(b);
                }
            }
        }
        hits.forEach(b -> found.add(new StoreBalance(b)));
        return found;
    }

    public Map<String, List<IBudgetBalance>> queryMapping(String key, Set value, long formModelId) {
        return null;
    }

    public Collection<IBudgetBalance> queryBalance(long modelid, List dimlist, Collection type) {
        return queryBalance((Object) modelid, dimlist, type, true);
    }

    public Collection<IBudgetBalance> queryBalance(DynamicObject bill) {
        return queryBalance(Store.entityName(bill), String.valueOf(bill.getPkValue()));
    }

    public Collection<IBudgetBalance> queryBalance(String entityNumber, String bizId) {
        Set<Object> ids = new LinkedHashSet<>();
        for (DynamicObject rec : Store.find(RECORD, new QFilter[] {new QFilter("entitynumber", "=", entityNumber), new QFilter("bizid", "=", bizId)}, null, 0)) {
            ids.add(rec.get("balance"));
        }
        Collection<IBudgetBalance> found = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject b = Store.byId(BALANCE, id);
            if (b != null) {
                found.add(new StoreBalance(b));
            }
        }
        return found;
    }

    private IControlResult control(List rows, String operation, String upstreamId) {
        Map<Map<?, ?>, DynamicObject> met = new LinkedHashMap<>();
        Map<DynamicObject, BigDecimal> asked = new LinkedHashMap<>();
        for (Object o : rows) {
            Map<?, ?> row = (Map<?, ?>) o;
            for (DynamicObject b : Store.find(BALANCE, null, null, 0)) {
                if (meets(row, b)) {
                    met.put(row, b);
                    asked.merge(b, new BigDecimal(String.valueOf(row.get("amount"))), BigDecimal::add);
                    break;
                }
            }
        }
        ControlResultEnum result = met.isEmpty() ? ControlResultEnum.DONTCONTROL : ControlResultEnum.PASS;
        for (Map.Entry<DynamicObject, BigDecimal> e : asked.entrySet()) {
            if (e.getValue().compareTo(new StoreBalance(e.getKey()).getBalance()) > 0) {
                result = ControlResultEnum.BEYOND;
            }
        }
        if (result == ControlResultEnum.PASS) {
            for (Map.Entry<Map<?, ?>, DynamicObject> e : met.entrySet()) {
                DynamicObject rec = Store.newObject(RECORD);
                BigDecimal amount = new BigDecimal(String.valueOf(e.getKey().get("amount")));
                rec.set("balance", e.getValue().getPkValue());
                rec.set("operation", operation);
                rec.set("bizid", String.valueOf(e.getKey().get(e.getKey().get("billid") != null ? "billid" : "billno")));
                rec.set("biznumber", e.getKey().get("billno"));
                rec.set("entryid", e.getKey().get("entryid") == null ? null : String.valueOf(e.getKey().get("entryid")));
                rec.set("entitynumber", e.getKey().get("entitynumber"));
                rec.set("refbizid", upstreamId);
                rec.set("amount", amount);
                rec.set("createtime", new Date());
                Store.save(rec);
                e.getValue().set(operation, e.getValue().getBigDecimal(operation).add(amount));
            }
        }
        final ControlResultEnum answer = result;
        return new IControlResult() {
            @Override
            public ControlResultEnum getResult() {
                return answer;
            }
        };
    }

    /** The row gives every dimension member of the balance (by dimension number, any case); each period member it gives
     *  (BudgetPeriod, Period; Year) is the balance's period (its BudgetPeriod, else Period; its Year) where the balance has one. */
    private static boolean meets(Map<?, ?> row, DynamicObject balance) {
        Map<String, String> members = members(balance);
        if (members.isEmpty()) {
            return false;
        }
        for (Map.Entry<String, String> m : members.entrySet()) {
            Object given = given(row, m.getKey());
            if (given == null || !m.getValue().equals(String.valueOf(given))) {
                return false;
            }
        }
        for (String dim : new String[] {"BudgetPeriod", "Period", "Year"}) {
            Object own = balance.get("Year".equals(dim) ? dim : balance.get("BudgetPeriod") != null ? "BudgetPeriod" : "Period");
            Object given = given(row, dim);
            if (own instanceof DynamicObject && given != null && !((DynamicObject) own).getString("number").equals(String.valueOf(given))) {
                return false;
            }
        }
        return true;
    }

    private static Object given(Map<?, ?> row, String dim) {
        return row.entrySet().stream().filter(e -> dim.equalsIgnoreCase(String.valueOf(e.getKey()))).map(Map.Entry::getValue).findFirst().orElse(null);
    }

    /** Dimension number → member number of the balance, in the order of the model's dimensions. */
    private static Map<String, String> members(DynamicObject balance) {
        Map<String, String> members = new LinkedHashMap<>();
        for (DynamicObject dim : Store.find("epm_dimension", new QFilter("model", "=", balance.getLong("model")), "dseq", 0)) {
            Object member = balance.get(dim.getString("number"));
            if (member instanceof DynamicObject) {
                members.put(dim.getString("number"), ((DynamicObject) member).getString("number"));
            }
        }
        return members;
    }

    /** A balance of the store: its members, budget, occupation, execution and what is left. */
    static class StoreBalance extends BudgetBalance implements IBudgetBalance, java.io.Serializable {

        private final DynamicObject record;

        StoreBalance(DynamicObject record) {
            this.record = record;
        }

        /** The budget the cube holds for the balance's model, members and period (a cell of each of its dimensions; at least the record's
         *  decimals), else the record's; a balance over several periods (any type but MONTH): the record's moved by what the cube's writes of cells of
         *  its other members and of a period within its span changed (the OLAP stand-in's log: new value − old, a month's first write's old its monthly balance's record budget). */
        @Override
        public BigDecimal getBudget() {
            Map<String, String> members = members(record);
            BigDecimal budget = record.getBigDecimal("budget");
            String type = record.getString("setting");
            if (type != null && !"MONTH".equals(type)) {
                String period = record.get("BudgetPeriod") != null ? "BudgetPeriod" : "Period";
                for (DynamicObject log : Store.find("shrek_log", new QFilter("model", "=", record.getLong("model")), null, 0)) {
                    if (members.entrySet().stream().allMatch(m -> m.getKey().equals(period) || m.getValue().equals(log.getString(m.getKey())))
                            && within(log.getString(period), getPeriod(true).getNumber(), type)) {
                        budget = budget.add(money(log.get("FMONEY"))).subtract(log.get("oldvalue") != null ? money(log.get("oldvalue"))
                                : Store.find(BALANCE, new QFilter("setting", "=", "MONTH"), null, 0).stream()
                                .filter(b -> b.getLong("model").equals(record.getLong("model")) && meets(log.getValues(), b)).map(b -> b.getBigDecimal("budget")).findFirst().orElse(BigDecimal.ZERO));
                    }
                }
                return budget;
            }
            Map<String, String> range = new LinkedHashMap<>(members); // and the balance's budget period where the model has no such dimension
            if (record.get("BudgetPeriod") instanceof DynamicObject) {
                range.put("BudgetPeriod", getPeriod(true).getNumber());
            }
            for (DynamicObject cell : kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper.cells(record.getLong("model"), null, range)) {
                if (cell.get("FMONEY") != null && cell.getValues().keySet().containsAll(members.keySet())) {
                    BigDecimal cube = new BigDecimal(String.valueOf(cell.get("FMONEY")));
                    return budget == null ? cube : cube.setScale(Math.max(cube.scale(), budget.scale()), java.math.RoundingMode.HALF_UP);
                }
            }
            return budget;
        }

        private static BigDecimal money(Object value) {
            return value == null ? BigDecimal.ZERO : new BigDecimal(String.valueOf(value));
        }

        /** Whether a write's period (M_M10, FY2026.M08) lies in the span of a balance of this type and period
         *  (BgControlSettingTypeEnum): a quarter its three months, a half-year its six, a year its twelve, a year-gross balance
         *  its year up to its month, the *_ADDUP types their months so far (in the year, or the quarter or half-year they name). */
        private static boolean within(String written, String period, String type) {
            if (written == null || period == null || !year(written).equals(year(period)) && !year(written).equals(period)) {
                return false;
            }
            int[] own = months(period);
            int last = "YEAR".equals(type) ? 12 : own[1];
            int first = "MONTH_QUARTER_ADDUP".equals(type) ? last - (last - 1) % 3
                    : "MONTH_HALFYEAR_ADDUP".equals(type) || "QUARTER_HALFYEAR_ADDUP".equals(type) ? last - (last - 1) % 6
                    : "YEAR".equals(type) || "MONTH_BY_YEAR_CURR_GROSS".equals(type) || type.endsWith("_ADDUP") ? 1 : own[0];
            int[] write = months(written);
            return first <= write[0] && write[1] <= last;
        }

        /** The year part of a period number (FY2026 of FY2026.Q2; none for an EB period, whose year is the Year member). */
        private static String year(String period) {
            return period.substring(0, Math.max(period.lastIndexOf('.'), 0));
        }

        /** First and last month of a period number by its last part (M05, Q4, HF2; a whole year for any other). */
        private static int[] months(String period) {
            String part = period.substring(Math.max(period.lastIndexOf('.'), period.lastIndexOf('_')) + 1);
            int size = part.startsWith("M") ? 1 : part.startsWith("Q") ? 3 : part.startsWith("HF") ? 6 : 12;
            int index = size == 12 ? 1 : Integer.parseInt(part.replaceAll("\\D", ""));
            return new int[] {size * index - size + 1, size * index};
        }

        @Override
        public BigDecimal getOccupation() {
            return record.getBigDecimal("occupation");
        }

        @Override
        public BigDecimal getExecute() {
            return record.getBigDecimal("execute");
        }

        @Override
        public Object getRealBudget() {
            return getBudget().multiply(coefficient()).setScale(getBudget().scale(), java.math.RoundingMode.HALF_UP);
        }

        /** The balance's control coefficient (1 where the record gives none). */
        private BigDecimal coefficient() {
            return record.get("coefficient") == null ? BigDecimal.ONE : record.getBigDecimal("coefficient");
        }

        @Override
        public Object getActual() {
            return getExecute();
        }

        @Override
        public BigDecimal getBalance() {
            return ((BigDecimal) getRealBudget()).subtract(getOccupation()).subtract(getExecute());
        }

        @Override
        public Member getMember(boolean isBudget, Object number) {
            Object rec = record.get(String.valueOf(number));
            Member member = new Member();
            if (rec instanceof DynamicObject) {
                member.setId(((DynamicObject) rec).getPkValue());
                member.setNumber(((DynamicObject) rec).getString("number"));
                member.setName(((DynamicObject) rec).getString("name"));
                member.setLongNumber(((DynamicObject) rec).getString("number"));
            }
            return member;
        }

        @Override
        public Member getMember(boolean isBudget, String number) {
            return getMember(isBudget, (Object) number);
        }

        /** BUDGET_MEMBER: the balance's member of each dimension, by dimension number; else the values given to it. */
        @Override
        public Object get(String key) {
            if (!"BUDGET_MEMBER".equals(key)) {
                return super.get(key);
            }
            Map<String, Member> members = new LinkedHashMap<>();
            for (String dim : members(record).keySet()) {
                members.put(dim, getMember(true, dim));
            }
            return members;
        }

        @Override
        public Member getOrgUnit(boolean isBudget) {
            return getMember(isBudget, "Entity");
        }

        @Override
        public Member getAccount(boolean isBudget) {
            return getMember(isBudget, "Account");
        }

        @Override
        public Member getPeriod(boolean isBudget) {
            return getMember(isBudget, record.get("BudgetPeriod") != null ? "BudgetPeriod" : "Period");
        }

        /** The periods the balance covers: its own one. */
        @Override
        public java.util.List<java.util.List<String>> getAcPeriod() {
            return java.util.List.of(java.util.List.of(getPeriod(true).getNumber()));
        }

        @Override
        public Member getYear(boolean isBudget) {
            return getMember(isBudget, "Year");
        }

        @Override
        public Member getVersion(boolean isBudget) {
            return getMember(isBudget, "Version");
        }

        @Override
        public Member getCurrency(boolean isBudget) {
            return getMember(isBudget, "Currency");
        }

        @Override
        public kd.epm.eb.common.cache.impl.Member getAuditTrail(boolean isBudget) {
            return new kd.epm.eb.common.cache.impl.Member();
        }

        @Override
        public String getMemberKey(boolean isBudget, Object dimensions) {
            return String.join("!", members(record).values());
        }

        @Override
        public String getMemberKeyByBudget(boolean isBudget) {
            return getMemberKey(isBudget, null);
        }

        @Override
        public BgControlSetting getSetting() {
            return new BgControlSetting() {
                @Override
                public Object getId() {
                    return record.getPkValue();
                }

                @Override
                public kd.epm.eb.common.enums.BgControlSettingTypeEnum getSettingType() {
                    return kd.epm.eb.common.enums.BgControlSettingTypeEnum.valueOf(record.getString("setting"));
                }
            };
        }

        @Override
        public BizModel getBizModel() {
            DynamicObject model = Store.byId("epm_model", record.getLong("model"));
            return new BizModel() {
                @Override
                public Long getId() {
                    return record.getLong("model");
                }

                @Override
                public Long getKey() {
                    return getId();
                }

                @Override
                public String getName() {
                    return model == null ? null : model.getString("name");
                }

                @Override
                public String getNumber() {
                    return model == null ? null : model.getString("number");
                }

                @Override
                public String getCubeNumber() {
                    return getNumber();
                }

                @Override
                public Long getControlBusModelId() {
                    return record.getLong("bizmodel");
                }

                @Override
                public Boolean isEBByModel() {
                    return model != null && kd.epm.eb.common.enums.ApplicationTypeEnum.isEB(model.getString("reporttype"));
                }

                @Override
                public List<Dimension> getDimensions() {
                    List<Dimension> dims = new ArrayList<>();
                    for (DynamicObject dim : Store.find("epm_dimension", new QFilter("model", "=", getId()), "dseq", 0)) {
                        dims.add(Dimension.loadFromDynamicobject(dim));
                    }
                    return dims;
                }
            };
        }

        @Override
        public Map<String, Object> toMap() {
            Map<String, Object> result = new LinkedHashMap<>();
            Set<String> dims = new LinkedHashSet<>(members(record).keySet());
            dims.addAll(java.util.Arrays.asList("BudgetPeriod", "Year", "Period"));
            for (String dim : dims) {
                if (record.get(dim) instanceof DynamicObject) {
                    Member m = getMember(true, dim);
                    result.put(dim, new java.util.HashMap<>(Map.of("id", m.getId(), "number", m.getNumber(), "name", m.getName(), "bgnumber", m.getNumber(), "bgname", m.getName())));
                }
            }
            result.put("model", new java.util.HashMap<>(Map.of("id", record.getLong("model"))));
            java.util.HashMap<String, Object> setting = new java.util.HashMap<>();
            setting.put("id", record.getPkValue());
            setting.put("controltype", record.getString("setting"));
            setting.put("coefficient", coefficient());
            result.put("setting", setting);
            Member period = getPeriod(true);
            for (String amount : new String[] {"budget", "occupation", "execute"}) {
                if (period.getNumber() != null) {
                    result.put(amount + " : " + period.getNumber(), "budget".equals(amount) ? getBudget() : record.getBigDecimal(amount));
                }
            }
            result.put("budget", getBudget());
            result.put("occupation", getOccupation());
            result.put("execute", getExecute());
            result.put("balance", getBalance());
            return result;
        }
    }
}
