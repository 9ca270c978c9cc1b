// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
// read, delete and ShrekDB.queryCommandInfo work on the cells and change log of the OLAP stand-in (ShrekOlapServiceHelper).
// A read with virtual members first lets the rule invoker run its rules on a connection: calcRule computes, for each cell
// combination in the rule's member scope, the rule's value (v('Dim@member,...') terms read from the cells with those members;
// "a-b" a number, missing terms as 0; "(a==b)?null:1" 1 where they differ) into a cell of the rule's left member (its other
// scope members kept), held for that connection only; the read then gives those cells (none null, nor zero when the option
// leaves defaults out).
package kd.epm.eb.common.olapdao;

import java.util.Date;
import java.util.List;
import java.util.Map;
import kd.bos.olap.dataSources.OlapConnection;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;

public class BgmdShrekDao {

    public static BgmdShrekDao getInstance() {
        return new BgmdShrekDao();
    }

    public BgmdOlapReader read(Model modelobj, String cubeNumber, Map memberInfo, List selectDims, OlapReadOption option, Dataset dataSet, Map functionVirtualMap, List closeableList, IOlapSandboxManager sandboxManager, Object invoke) {
        if (functionVirtualMap == null || functionVirtualMap.isEmpty() || !(invoke instanceof ICalcRuleInvoke)) {
            return read(modelobj, cubeNumber, memberInfo, selectDims, option);
        }
        OlapConnection conn = kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper.getConnection(modelobj, dataSet);
        ((ICalcRuleInvoke) invoke).invoke(conn);
        List<Object[]> rows = new java.util.ArrayList<>();
        for (Map<String, Object> cell : VIRTUAL.getOrDefault(conn, List.of())) {
            Object value = cell.get(MONEY);
            boolean in = ((Map<?, ?>) memberInfo).entrySet().stream().allMatch(e -> !cell.containsKey(String.valueOf(((Map.Entry<?, ?>) e).getKey()))
                    || ((java.util.Collection<?>) ((Map.Entry<?, ?>) e).getValue()).contains(cell.get(String.valueOf(((Map.Entry<?, ?>) e).getKey()))));
            if (in && value != null && !(option != null && option.isExcludeNullOrDefault() && value instanceof java.math.BigDecimal
                    && ((java.math.BigDecimal) value).signum() == 0)) {
                Object[] row = new Object[selectDims.size() + 1];
                row[0] = value;
                for (int i = 0; i < selectDims.size(); i++) {
                    row[i + 1] = cell.get(String.valueOf(selectDims.get(i)));
                }
                rows.add(row);
            }
        }
        VIRTUAL.remove(conn);
        java.util.Iterator<Object[]> it = rows.iterator();
        return new BgmdOlapReader() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Object[] next() {
                return it.next();
            }
        };
    }

    private static final String MONEY = "FMONEY";
    /** The cells that the rules computed, by connection. */
    private static final Map<OlapConnection, List<Map<String, Object>>> VIRTUAL = java.util.Collections.synchronizedMap(new java.util.IdentityHashMap<>());

    /** Rows of the cells in the member range: the value, then the members of selectDims. */
    public BgmdOlapReader read(Model modelobj, String cubeNumber, Map queryMemberMap, List selectDims, Object option) {
        kd.bos.olap.dataSources.SelectCommandInfo query = new kd.bos.olap.dataSources.SelectCommandInfo();
        query.setDimensions(selectDims);
        query.setExcludeNull(true);
        if (queryMemberMap != null) {
            ((Map<?, ?>) queryMemberMap).forEach((k, v) -> query.addFilter(k, ((java.util.Collection<?>) v).stream().map(String::valueOf).toArray(String[]::new)));
        }
        kd.epm.eb.common.shrek.controller.ShrekOlapReader reader = kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper.queryReader(modelobj, null, query, false, null);
        return new BgmdOlapReader() {
            @Override
            public boolean hasNext() {
                return reader.hasNext();
            }

            @Override
            public Object[] next() {
                return reader.next();
            }
        };
    }

    public void calcRule(OlapConnection conn, Model model, String cubeNumber, String number, Map memberInfo, List rules, boolean flag) {
        java.util.regex.Pattern term = java.util.regex.Pattern.compile("v\\('([^']*)'\\)");
        for (Object r : rules) {
            kd.epm.eb.common.Pair<?, ?> rule = (kd.epm.eb.common.Pair<?, ?>) r;
            String[] left = String.valueOf(rule.p1).split("@");
            String right = String.valueOf(rule.p2);
            List<Map<String, String>> terms = new java.util.ArrayList<>();
            java.util.regex.Matcher m = term.matcher(right);
            while (m.find()) {
                Map<String, String> members = new java.util.LinkedHashMap<>();
                for (String dm : m.group(1).split(",")) {
                    members.put(dm.substring(0, dm.indexOf('@')), dm.substring(dm.indexOf('@') + 1));
                }
                terms.add(members);
            }
            java.util.Set<String> termDims = new java.util.HashSet<>();
            terms.forEach(t -> termDims.addAll(t.keySet()));
            termDims.add(left[0]);
            // the cells of the scope, by their members outside the terms' dimensions
            Map<Map<String, Object>, Object[]> values = new java.util.LinkedHashMap<>();
            Map<Object, Object> scope = new java.util.LinkedHashMap<>((Map<?, ?>) memberInfo);
            termDims.forEach(scope::remove);
            for (kd.bos.dataentity.entity.DynamicObject cell : kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper.cells(conn.getModelId(), conn.getDatasetId(), scope)) {
                Map<String, Object> key = new java.util.TreeMap<>(cell.getValues());
                java.util.Arrays.asList("id", "model", "dataset", MONEY).forEach(key::remove);
                termDims.forEach(key::remove);
                for (int i = 0; i < terms.size(); i++) {
                    if (terms.get(i).entrySet().stream().allMatch(e -> e.getValue().equals(cell.getString(e.getKey())))) {
                        values.computeIfAbsent(key, k -> new Object[terms.size()])[i] = cell.get(MONEY);
                    }
                }
            }
            java.util.Collection<?> otherMembers = termDims.stream().filter(d -> !d.equals(left[0]) && ((Map<?, ?>) memberInfo).containsKey(d)).findFirst()
                    .map(d -> (java.util.Collection<?>) ((Map<?, ?>) memberInfo).get(d)).orElse(java.util.Collections.singleton(null));
            String otherDim = termDims.stream().filter(d -> !d.equals(left[0]) && ((Map<?, ?>) memberInfo).containsKey(d)).findFirst().orElse(null);
            values.forEach((key, v) -> {
                Object value;
                if (right.contains("==")) {
                    value = java.util.Objects.equals(v[0], v.length > 1 ? v[1] : null) ? null : java.math.BigDecimal.ONE;
                } else {
                    value = (v[0] == null ? java.math.BigDecimal.ZERO : new java.math.BigDecimal(String.valueOf(v[0])))
                            .subtract(v.length < 2 || v[1] == null ? java.math.BigDecimal.ZERO : new java.math.BigDecimal(String.valueOf(v[1])));
                }
                for (Object other : otherMembers) {
                    Map<String, Object> cell = new java.util.LinkedHashMap<>(key);
                    cell.put(left[0], left[1]);
                    if (otherDim != null) {
                        cell.put(otherDim, other);
                    }
                    cell.put(MONEY, value);
                    VIRTUAL.computeIfAbsent(conn, c -> new java.util.ArrayList<>()).add(cell);
                }
            });
        }
    }

    public void delete(Model model, String cubeNumber, Map realExecRange) {
        kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper.deleteData(model.getId(), model.getId(), realExecRange, null, null);
    }

    public static class TransactionTraceInfo {

        public Object value;

        public Object tranTime;

        public Object time;

        public Object members;

        public BgmdShrekDao.Storage storage;

        public Object command;

        public String traceStr;
    }

    public interface Storage {

        String getName();
    }

    public static class ShrekDB {

        /** The change-log records of the cells in the range up to the date (of the trace, when given), newest first, at most logSize. */
        public static List<BgmdShrekDao.TransactionTraceInfo> queryCommandInfo(Long modelId, Long busModelId, Long datasetId, Map dimMembers, Date date, Long traceId, int logSize, IModelCacheHelper modelCacheHelper) {
            List<BgmdShrekDao.TransactionTraceInfo> infos = new java.util.ArrayList<>();
            String[] dims = modelCacheHelper.getDimensionNums(datasetId);
            List<kd.bos.dataentity.entity.DynamicObject> logs = kd.bos.runner.Store.find("shrek_log", null, null, 0);
            logs.sort(java.util.Comparator.comparing((kd.bos.dataentity.entity.DynamicObject l) -> (Date) l.get("time")).thenComparing(l -> l.getLong("id")).reversed());
            for (kd.bos.dataentity.entity.DynamicObject log : logs) {
                Object cellDataset = log.get("dataset");
                if (!modelId.equals(log.get("model")) || datasetId != null && datasetId != 0L && cellDataset != null && !datasetId.equals(cellDataset)
                        || date != null && ((Date) log.get("time")).after(date) || traceId != null && !Long.toHexString(traceId).equals(log.get("traceid"))
                        || dimMembers != null && ((Map<?, ?>) dimMembers).entrySet().stream().anyMatch(e -> log.getValues().containsKey(String.valueOf(e.getKey()))
                                && !((java.util.Collection<?>) e.getValue()).contains(log.get(String.valueOf(e.getKey()))))) {
                    continue;
                }
                TransactionTraceInfo info = new TransactionTraceInfo();
                info.value = log.get("FMONEY");
                info.time = log.get("time");
                info.members = java.util.Arrays.stream(dims).map(log::get).collect(java.util.stream.Collectors.toList());
                info.command = log.get("command");
                info.traceStr = log.getString("traceid");
                infos.add(info);
                if (logSize > 0 && infos.size() >= logSize) {
                    break;
                }
            }
            return infos;
        }
    }
}
