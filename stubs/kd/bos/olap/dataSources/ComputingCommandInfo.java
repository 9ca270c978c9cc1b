// Stand-in, not the real class: a compute command for the OLAP stand-in (OlapCommand): member filters per dimension and
// the expression items.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ComputingCommandInfo {

    private final List<FelLambdaExpressionItem> expressionItems = new ArrayList<>();
    private final Map<String, List<String>> filter = new LinkedHashMap<>();

    public ComputingCommandInfo() {
    }

    public java.util.List<FelLambdaExpressionItem> getExpressionItems() {
        return expressionItems;
    }

    public void setMainMeaName(Object field) {
    }

    public void setMainDimName(Object number) {
    }

    public void addFilter(Object key, Object strings) {
        filter.computeIfAbsent(String.valueOf(key), k -> new ArrayList<>()).addAll(Arrays.asList((String[]) strings));
    }

    public Map<String, List<String>> getFilter() {
        return filter;
    }
}
