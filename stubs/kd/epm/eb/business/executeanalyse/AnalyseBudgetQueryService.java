// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance; a column is a
// dimension column when its key is a dimension of the model; a row dimension's control key is the column key that maps to it.
// No member permission is kept (nothing filtered). The analysis data: the budget-control balances (BgControlCallerImpl) of
// the query's member combinations (each queried member with all below it), one row per combination of row members (the row
// dimensions' columns hold the members),
// each data column (a column member's column setting) the sum of its balances' budget ("budget"), occupation ("occupy"),
// execution ("execute") or what is left ("balance"); convertMap keys them by the row members joined with "!"; an export's
// query (reQueryOlap) takes them as the query's analysis data, a row-member combination has data when a row of it has those
// members or members below them (existOlapData) and fillOtherData adds the members with the sums of those rows to the query's tmpData, which
// dealControlCols hands to the export as the rows to write (all enabled; no control columns are added). The member
// tree of a dimension's options: each under its nearest option ancestor, the others under the root (text: the number). The
// control dimensions are the business model's (eb_bgmcontroldimension; none set: the data set's), a control key their members.
package kd.epm.eb.business.executeanalyse;

import java.util.List;
import java.util.Map;
import kd.bos.entity.tree.TreeNode;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.execanalyse.AnalyseColTypeGroup;
import kd.epm.eb.common.execanalyse.AnalyseExportParameter;
import kd.epm.eb.common.execanalyse.AnalyseQueryParameter;
import kd.epm.eb.common.execanalyse.SplitDimRange;
import kd.epm.eb.olap.api.metadata.IDataRow;

public class AnalyseBudgetQueryService {

    public static AnalyseBudgetQueryService getInstance() {
        return new AnalyseBudgetQueryService();
    }

    public boolean isAllDimExistMember(AnalyseQueryParameter queryParameter) {
        return queryParameter.getQueryParam().values().stream().noneMatch(List::isEmpty);
    }

    public boolean filterPageDimPerm(AnalyseQueryParameter queryParameter) {
        return false;
    }

    public boolean isAllColNotHasPerm(String string, AnalyseQueryParameter queryParameter) {
        return false;
    }

    public void reQueryOlap(AnalyseQueryParameter queryParameter, AnalyseExportParameter exportParameter, Map olapDataMap, List dataKeyList) {
        queryParameter.getAnalyseData().clear();
        getAnalyseData(queryParameter);
    }

    public void getControlDimensions(AnalyseQueryParameter queryParameter) {
    }

    public List<IDataRow> convertToDataRows(List schemeColSettings, AnalyseQueryParameter queryParameter) {
        return null;
    }

    public boolean existOlapData(Object[] tmp, AnalyseQueryParameter queryParameter, List rowDimControlKeys, List colKeyList, List dataKeyList, StringBuilder memberKey, boolean flag, int dimSize) {
        return !dataRows(tmp, queryParameter, dimSize).isEmpty();
    }

    /** The analysis data rows whose members of the row dimensions up to dimSize are those of tmp or below them. */
    private List<Object[]> dataRows(Object[] tmp, AnalyseQueryParameter queryParameter, int dimSize) {
        List<String> controlKeys = queryParameter.getRowDimControlKeys();
        List<Object[]> found = new java.util.ArrayList<>();
        for (Object[] row : queryParameter.getAnalyseData()) {
            boolean under = true;
            for (int d = 0; d <= dimSize && under; d++) {
                int i = queryParameter.getColKeyList().indexOf(controlKeys.get(d));
                under = false;
                for (kd.epm.eb.common.cache.impl.Member m = queryParameter.getModelCacheHelper().getMember(queryParameter.getRowDimKeys().get(d), null,
                        String.valueOf(row[i])); m != null && !under; m = m.getParent()) {
                    under = m.getNumber().equals(String.valueOf(tmp[i]));
                }
            }
            if (under) {
                found.add(row);
            }
        }
        return found;
    }

    public boolean isNotNextSplitExistData(AnalyseQueryParameter queryParameter, AnalyseExportParameter exportParameter, Map olapDataMap, List dataKeyList, Object[] tmp, StringBuilder memberKey, int dimSize) {
        return false;
    }

    public void fillOtherData(AnalyseQueryParameter queryParameter, Object[] tmp, Map olapDataMap, Map colSettingMap, List dataRows, boolean flag) {
        Object[] sum = tmp.clone();
        for (Object[] row : dataRows(tmp, queryParameter, queryParameter.getRowDimKeys().size() - 1)) {
            for (int i = 0; i < row.length; i++) {
                if (row[i] instanceof java.math.BigDecimal) {
                    sum[i] = sum[i] == null ? row[i] : ((java.math.BigDecimal) sum[i]).add((java.math.BigDecimal) row[i]);
                }
            }
        }
        queryParameter.getTmpData().add(sum);
    }

    public List<String> getControlDimensions(Long modelId, Long dataSetId) {
        return getControlDimensions(modelId, kd.epm.eb.common.cache.ModelCacheContext.getOrCreate(modelId).getBusModelByDataSet(dataSetId), dataSetId);
    }

    /** The members of the control dimensions (a map's by dimension number, a balance's own), joined with "_". */
    public String getCtlKey(Object dimMemberValueMap, List controlDimensions) {
        java.util.function.Function<Object, Object> member = dimMemberValueMap instanceof kd.epm.eb.control.face.IBudgetBalance
                ? dim -> ((kd.epm.eb.control.face.IBudgetBalance) dimMemberValueMap).getMember(true, dim).getNumber() : ((Map) dimMemberValueMap)::get;
        return ((List<Object>) controlDimensions).stream().map(dim -> String.valueOf(member.apply(dim))).collect(java.util.stream.Collectors.joining("_"));
    }

    public AnalyseColTypeGroup classifyAnalyseColType(AnalyseQueryParameter queryParameter) {
        return null;
    }

    public boolean isDimensionCol(String colKey, IModelCacheHelper modelCacheHelper) {
        return colKey != null && modelCacheHelper.getDimension(colKey) != null;
    }

    public void filterColDimPerm(AnalyseQueryParameter queryParameter, Object showTotal) {
    }

    public List<Object[]> getAnalyseData(AnalyseQueryParameter queryParameter) {
        Map<String, List<String>> queryParam = queryParameter.getQueryParam();
        List<Map<String, String>> combinations = new java.util.ArrayList<>();
        combinations.add(new java.util.LinkedHashMap<>());
        for (Map.Entry<String, List<String>> dim : queryParam.entrySet()) {
            List<Map<String, String>> next = new java.util.ArrayList<>();
            java.util.Set<String> members = new java.util.LinkedHashSet<>();
            for (String member : dim.getValue()) {
                queryParameter.getModelCacheHelper().getMemberSort(dim.getKey(), null, member, kd.epm.eb.common.enums.RangeEnum.ALL.getIndex())
                        .forEach(m -> members.add(m.getNumber()));
                members.add(member);
            }
            for (Map<String, String> combination : combinations) {
                for (String member : members) {
                    Map<String, String> c = new java.util.LinkedHashMap<>(combination);
                    c.put(dim.getKey(), member);
                    next.add(c);
                }
            }
            combinations = next;
        }
        java.util.Collection<kd.epm.eb.control.face.IBudgetBalance> balances = new kd.epm.eb.control.BgControlCallerImpl()
                .queryBalance(queryParameter.getModelId(), combinations, null, false, false, queryParameter.getBizModelId());
        List<String> rowDimKeys = queryParameter.getRowDimKeys();
        List<String> colKeyList = queryParameter.getColKeyList();
        Map<String, String> colKeys = queryParameter.getColKeys();
        Map<String, String> rowControlKeys = getRowDimControlKeyMap(rowDimKeys, colKeys);
        Map<String, Object[]> rows = new java.util.LinkedHashMap<>();
        for (kd.epm.eb.control.face.IBudgetBalance balance : balances) {
            StringBuilder key = new StringBuilder();
            rowDimKeys.forEach(d -> key.append(balance.getMember(false, d).getNumber()).append('!'));
            Object[] row = rows.computeIfAbsent(key.toString(), k -> {
                Object[] r = new Object[colKeyList.size()];
                rowDimKeys.forEach(d -> r[colKeyList.indexOf(rowControlKeys.get(d))] = balance.getMember(false, d).getNumber());
                return r;
            });
            String colMember = balance.getMember(false, queryParameter.getColDimKey()).getNumber().replace(".", "_").toLowerCase();
            for (int i = 0; i < colKeyList.size(); i++) {
                String colKey = colKeyList.get(i);
                String number = colKeys.get(colKey);
                java.math.BigDecimal amount = !colKey.startsWith("entryentity_" + colMember + "_") ? null : "budget".equals(number) ? balance.getBudget()
                        : "occupy".equals(number) ? balance.getOccupation() : "execute".equals(number) ? balance.getExecute()
                        : "balance".equals(number) ? balance.getBalance() : null;
                if (amount != null) {
                    row[i] = row[i] == null ? amount : ((java.math.BigDecimal) row[i]).add(amount);
                }
            }
        }
        queryParameter.getAnalyseData().addAll(rows.values());
        return new java.util.ArrayList<>(rows.values());
    }

    public Map<String, Object[]> convertMap(List analyseData, AnalyseQueryParameter queryParameter) {
        List<String> controlKeys = getRowDimControlKeys(queryParameter.getRowDimKeys(), queryParameter.getColKeys());
        Map<String, Object[]> rowsByKey = new java.util.LinkedHashMap<>();
        for (Object o : analyseData) {
            Object[] row = (Object[]) o;
            List<String> members = new java.util.ArrayList<>();
            controlKeys.forEach(k -> members.add(String.valueOf(row[queryParameter.getColKeyList().indexOf(k)])));
            rowsByKey.put(String.join("!", members), row);
        }
        return rowsByKey;
    }

    public List<String> getRowDimControlKeys(List rowDimKeys, Object curColKeyMap) {
        Map<String, String> keys = getRowDimControlKeyMap(rowDimKeys, (Map) curColKeyMap);
        List<String> controlKeys = new java.util.ArrayList<>();
        for (Object dim : rowDimKeys) {
            controlKeys.add(keys.get(String.valueOf(dim)));
        }
        return controlKeys;
    }

    public void queryAuditTrail(AnalyseQueryParameter queryParameter) {
    }

    public void dealControlCols(AnalyseQueryParameter queryParameter, Object allBalances, AnalyseExportParameter exportParameter) {
        queryParameter.getAnalyseData().clear();
        queryParameter.getAnalyseData().addAll(queryParameter.getTmpData());
        for (int i = 0; i < queryParameter.getTmpData().size(); i++) {
            exportParameter.getEnableRowIndex().add(i);
        }
        queryParameter.getTmpData().clear();
    }

    public Object getAllBalances(AnalyseQueryParameter queryParameter) {
        return null;
    }

    public int getNextAllDimMemberSize(AnalyseQueryParameter queryParameter, int value) {
        return 0;
    }

    public boolean checkIsContainsAll(int retainSize, int preSize, int curDimRetainSize) {
        return false;
    }

    public int getRangeSize(AnalyseQueryParameter queryParameter, SplitDimRange range, int value, Map firstRowMemberSum, List firstDimMemberList) {
        return 0;
    }

    public Map<String, String> getRowDimControlKeyMap(List rowDimKeys, Map curColKeyMap) {
        Map<String, String> keys = new java.util.LinkedHashMap<>(); // row dimension → the column key mapped to it
        ((Map<?, ?>) curColKeyMap).forEach((colKey, dim) -> {
            if (rowDimKeys.contains(dim) && !keys.containsKey(String.valueOf(dim))) {
                keys.put(String.valueOf(dim), String.valueOf(colKey));
            }
        });
        return keys;
    }

    public void queryMemberPerms(AnalyseQueryParameter queryParameter) {
    }

    public TreeNode getDimMemberTree(IModelCacheHelper modelCacheHelper, String dimKey, Long viewId, List options) {
        TreeNode root = new TreeNode();
        Map<String, TreeNode> nodes = new java.util.LinkedHashMap<>();
        for (Object option : options) {
            TreeNode node = new TreeNode();
            node.setId(option);
            node.setText(option);
            nodes.put(String.valueOf(option), node);
        }
        for (Map.Entry<String, TreeNode> e : nodes.entrySet()) {
            kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(dimKey, viewId, e.getKey());
            TreeNode parent = root;
            for (kd.epm.eb.common.cache.impl.Member p = member == null ? null : member.getParent(); p != null; p = p.getParent()) {
                if (nodes.containsKey(p.getNumber())) {
                    parent = nodes.get(p.getNumber());
                    break;
                }
            }
            parent.addChild(Integer.MAX_VALUE, e.getValue());
        }
        return root;
    }

    public boolean isPreMemberSame(String[] curRange, String[] nextPageStartRowMembers, int dimSize) {
        return false;
    }

    public String getMinOrMaxPeriodNumber(Object period, IModelCacheHelper modelCacheHelper, boolean isMin) {
        return null;
    }

    /** The business model's control dimensions (eb_bgmcontroldimension of the model), in the data set's order; none set: all the data set's. */
    public List<String> getControlDimensions(Long modelId, Long bizModelId, long dataSetId) {
        java.util.Set<Long> ids = new java.util.HashSet<>();
        kd.bos.runner.Store.find("eb_bgmcontroldimension", new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", modelId),
                new kd.bos.orm.query.QFilter("businessmodel", "=", bizModelId)}, null, 0).forEach(c -> c.getDynamicObjectCollection("entryentity").forEach(r -> ids.add(r.getLong("dimensionid"))));
        return kd.epm.eb.common.cache.ModelCacheContext.getOrCreate(modelId).getDimensionList(dataSetId).stream().filter(d -> ids.isEmpty() || ids.contains(d.getId()))
                .map(kd.epm.eb.common.cache.impl.Dimension::getNumber).collect(java.util.stream.Collectors.toList());
    }
}
