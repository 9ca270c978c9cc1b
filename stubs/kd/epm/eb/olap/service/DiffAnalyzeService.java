// Stand-in, not the real class: only what this project calls; getInstance gives an instance. drill reads the cube's cells
// through the OLAP stand-in (ShrekOlapServiceHelper.cells: shrek_cell records): for each combination of the request's
// row and column members (the key: null, then the members in the order of the row and column dimensions) it gives one
// value per data row: a data column sums the cells of the members (a member stands for itself and all below it), with
// the common dimensions' first members and the column's own members (its metas); a custom column computes its
// expression (+ - * / and brackets over the other columns' indexes, e.g. A2-A1; a missing value counts as 0).
package kd.epm.eb.olap.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.olap.api.metadata.IDataRow;
import kd.epm.eb.olap.enums.DataRowEnum;
import kd.epm.eb.olap.service.request.DrillQueryRequest;

public class DiffAnalyzeService {

    public static DiffAnalyzeService getInstance() {
        return new DiffAnalyzeService();
    }

    public Map<MembersKey, Object[]> drill(DrillQueryRequest request) {
        List<Dimension> keyDims = new ArrayList<>(request.getRowDims());
        if (request.getColDims() != null) {
            keyDims.addAll(request.getColDims());
        }
        Map<String, String> common = new HashMap<>();
        for (Dimension d : request.getCommDims() == null ? new ArrayList<Dimension>() : request.getCommDims()) {
            if (!d.getMembers().isEmpty()) {
                common.put(d.getNumber(), d.getMembers().get(0).getNumber());
            }
        }
        Map<MembersKey, Object[]> result = new LinkedHashMap<>();
        List<String[]> combinations = new ArrayList<>();
        combinations.add(new String[keyDims.size() + 1]);
        for (int i = 0; i < keyDims.size(); i++) {
            List<String[]> next = new ArrayList<>();
            for (String[] c : combinations) {
                for (kd.epm.eb.common.model.Member m : keyDims.get(i).getMembers()) {
                    String[] n = c.clone();
                    n[i + 1] = m.getNumber();
                    next.add(n);
                }
            }
            combinations = next;
        }
        for (String[] c : combinations) {
            Map<String, String> members = new HashMap<>(common);
            for (int i = 0; i < keyDims.size(); i++) {
                members.put(keyDims.get(i).getNumber(), c[i + 1]);
            }
            List<IDataRow> rows = request.getDataRows();
            Object[] values = new Object[rows.size()];
            Map<String, BigDecimal> byIndex = new HashMap<>();
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i).getDataRowType() == DataRowEnum.DATA) {
                    Map<String, String> cell = new HashMap<>(members);
                    rows.get(i).getMetas().forEach((k, v) -> {
                        if (!k.startsWith("_") && v != null) {
                            cell.put(k, v);
                        }
                    });
                    values[i] = sum(request, cell);
                    byIndex.put(rows.get(i).getIndex(), (BigDecimal) values[i]);
                }
            }
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i).getDataRowType() == DataRowEnum.CUSTOM && rows.get(i).getExpression() != null) {
                    values[i] = new Expression(rows.get(i).getExpression().toString(), byIndex).value();
                }
            }
            MembersKey key = new MembersKey();
            key.setKeys(c);
            result.put(key, values);
        }
        return result;
    }

    /** The sum of the cells of these members (each with all below it), or null when there is none. */
    private static BigDecimal sum(DrillQueryRequest request, Map<String, String> members) {
        Map<String, List<String>> range = new HashMap<>();
        members.forEach((dim, number) -> {
            kd.epm.eb.common.cache.impl.Member member = ModelCacheContext.getOrCreate(request.getModelId()).getMember(dim, null, number);
            List<String> numbers = new ArrayList<>();
            if (member == null) {
                numbers.add(number);
            } else {
                member.getAllMembers().forEach(m -> numbers.add(m.getNumber()));
            }
            range.put(dim, numbers);
        });
        BigDecimal total = null;
        for (kd.bos.dataentity.entity.DynamicObject cell : kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper.cells(request.getModelId(), request.getDatasetId(), range)) {
            Object v = cell.get("FMONEY");
            if (v != null) {
                total = (total == null ? BigDecimal.ZERO : total).add(new BigDecimal(v.toString()));
            }
        }
        return total;
    }

    /** An arithmetic expression over column indexes (A1, A2, ...). */
    private static class Expression {
        private final String text;
        private final Map<String, BigDecimal> values;
        private int pos;

        Expression(String text, Map<String, BigDecimal> values) {
            this.text = text.replace(" ", "");
            this.values = values;
        }

        BigDecimal value() {
            return sum();
        }

        private BigDecimal sum() {
            BigDecimal v = product();
            while (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-')) {
                v = text.charAt(pos++) == '+' ? v.add(product()) : v.subtract(product());
            }
            return v;
        }

        private BigDecimal product() {
            BigDecimal v = factor();
            while (pos < text.length() && (text.charAt(pos) == '*' || text.charAt(pos) == '/')) {
                if (text.charAt(pos++) == '*') {
                    v = v.multiply(factor());
                } else {
                    BigDecimal d = factor();
                    v = d.signum() == 0 ? BigDecimal.ZERO : v.divide(d, 10, RoundingMode.HALF_UP).stripTrailingZeros();
                }
            }
            return v;
        }

        private BigDecimal factor() {
            char ch = text.charAt(pos);
            if (ch == '(') {
                pos++;
                BigDecimal v = sum();
                pos++;
                return v;
            }
            if (ch == '-') {
                pos++;
                return factor().negate();
            }
            int start = pos;
            if (ch == 'A') {
                pos++;
                while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
                    pos++;
                }
                BigDecimal v = values.get(text.substring(start, pos));
                return v == null ? BigDecimal.ZERO : v;
            }
            while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                pos++;
            }
            return new BigDecimal(text.substring(start, pos));
        }
    }
}
