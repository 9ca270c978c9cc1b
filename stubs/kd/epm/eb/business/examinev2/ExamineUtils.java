// Stand-in, not the real class: only what this project calls, with plain defaults; parse reads a check formula of the stored
// form (sums, differences, products and quotients of numbers and members [<dimension>:<number>,...], compared by =, <>, >, >=,
// <, <=) and refuses any other text; tryOnceMockCheck computes both sides once from the model's cells in the OLAP stand-in
// (shrek_cell: a member place is the sum of FMONEY of the cells with those members); check computes it so within a range of
// members (the formula's members as written, the range's members for the other dimensions the cells hold); parseDimRangeStrToMap
// reads a check's range (rangediminfo) as the members in each condition's range of the model cache.
package kd.epm.eb.business.examinev2;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.business.expr.face.IExpress;

public class ExamineUtils {

    /** A parsed check formula: its text, read again when it is computed. */
    private static class Express implements IExpress {
        private final String text;
        private int pos;
        private Long modelId;
        private Map<String, Set<String>> range;

        Express(String text) {
            this.text = text;
        }

        /** left compare right: true or false, from the values given (cells of the model, or 1 for each member place). */
        boolean check() {
            pos = 0;
            BigDecimal left = sum();
            String op = text.startsWith("<>", pos) || text.startsWith(">=", pos) || text.startsWith("<=", pos) || text.startsWith("!=", pos)
                    ? text.substring(pos, pos + 2) : pos < text.length() && "=<>".indexOf(text.charAt(pos)) >= 0 ? text.substring(pos, pos + 1) : null;
            if (op == null) {
                throw new IllegalArgumentException("no comparison at " + pos + ": " + text);
            }
            pos += op.length();
            int c = left.compareTo(sum());
            if (pos != text.length()) {
                throw new IllegalArgumentException("unexpected text at " + pos + ": " + text);
            }
            switch (op) {
                case "=": return c == 0;
                case ">": return c > 0;
                case "<": return c < 0;
                case ">=": return c >= 0;
                case "<=": return c <= 0;
                default: return c != 0;
            }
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
                v = text.charAt(pos++) == '*' ? v.multiply(factor()) : v.divide(factor(), 10, java.math.RoundingMode.HALF_UP);
            }
            return v;
        }

        private BigDecimal factor() {
            if (pos < text.length() && text.charAt(pos) == '-') {
                pos++;
                return factor().negate();
            }
            if (pos < text.length() && text.charAt(pos) == '(') {
                pos++;
                BigDecimal v = sum();
                expect(')');
                return v;
            }
            if (pos < text.length() && text.charAt(pos) == '[') {
                int end = text.indexOf(']', pos);
                if (end < 0) {
                    throw new IllegalArgumentException("unclosed member at " + pos + ": " + text);
                }
                String members = text.substring(pos + 1, end);
                pos = end + 1;
                return modelId == null ? BigDecimal.ONE : cells(members);
            }
            int start = pos;
            while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                pos++;
            }
            if (start == pos) {
                throw new IllegalArgumentException("a number or member expected at " + pos + ": " + text);
            }
            return new BigDecimal(text.substring(start, pos));
        }

        private void expect(char c) {
            if (pos >= text.length() || text.charAt(pos) != c) {
                throw new IllegalArgumentException("'" + c + "' expected at " + pos + ": " + text);
            }
            pos++;
        }

        /** The sum of FMONEY of the model's cells with these members (<dimension>:<number>,...). */
        private BigDecimal cells(String members) {
            kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("model", "=", modelId);
            for (String member : members.split(",")) {
                filter = filter.and(new kd.bos.orm.query.QFilter(member.substring(0, member.indexOf(':')), "=", member.substring(member.indexOf(':') + 1)));
            }
            return kd.bos.runner.Store.find("shrek_cell", filter, null, Integer.MAX_VALUE).stream()
                    .filter(cell -> range == null || range.entrySet().stream().allMatch(e -> ("," + members).contains("," + e.getKey() + ":")
                            || !cell.getValues().containsKey(e.getKey()) || e.getValue().contains(String.valueOf(cell.get(e.getKey())))))
                    .map(cell -> cell.get("FMONEY") == null ? BigDecimal.ZERO : new BigDecimal(cell.get("FMONEY").toString()))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
        }
    }

    public static IExpress parse(String finalFormulaStr) {
        Express express = new Express(finalFormulaStr);
        express.check();
        return express;
    }

    /** Computes the check once on the model's cells; a formula that can't be computed there (e.g. a quotient by 0) fails. */
    public static void tryOnceMockCheck(String number, IExpress express, Long modelId) {
        Express check = (Express) express;
        check.modelId = modelId;
        try {
            check.check();
        } catch (ArithmeticException e) {
            throw new kd.bos.exception.KDBizException(number + ": " + e.getMessage());
        } finally {
            check.modelId = null;
        }
    }

    /** Whether the check formula holds on the model's cells within the range (dimension number → member numbers). */
    public static boolean check(String formula, Long modelId, Map<String, Set<String>> range) {
        Express check = (Express) parse(formula);
        check.modelId = modelId;
        check.range = range;
        return check.check();
    }

    /** A check's range (rangediminfo: dimension number → member conditions) as dimension number → the numbers of the members in each condition's range. */
    public static Map<String, Set<String>> parseDimRangeStrToMap(String rangeDimStr, Long modelId, Long bizModelId) {
        Map<String, Set<String>> scopes = new java.util.LinkedHashMap<>();
        if (rangeDimStr != null && !rangeDimStr.trim().isEmpty()) {
            com.alibaba.fastjson.JSONObject.parseObject(rangeDimStr).forEach((dim, conditions) -> ((java.util.List<?>) conditions).forEach(c -> kd.epm.eb.common.cache.ModelCacheContext.getOrCreate(modelId)
                    .getMemberSort(dim, null, ((Map<?, ?>) c).get("number"), ((Map<?, ?>) c).get("range")).forEach(m -> scopes.computeIfAbsent(dim, k -> new java.util.LinkedHashSet<>()).add(m.getNumber()))));
        }
        return scopes;
    }
}
