// Stand-in, not the real class: a query of the OLAP stand-in (ShrekOlapServiceHelper): the dimensions whose members each
// row returns (in order), the measures that come first in a row, member filters per dimension, exclude-null and top.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SelectCommandInfo {

    private List<String> dimensions = new ArrayList<>();
    private final List<String> measures = new ArrayList<>();
    private final Map<String, List<String>> filter = new LinkedHashMap<>();
    private boolean excludeNull;
    private int top;

    public SelectCommandInfo() {
    }

    public void addFilter(Object k, String[] members) {
        filter.computeIfAbsent(String.valueOf(k), d -> new ArrayList<>()).addAll(Arrays.asList(members));
    }

    public java.util.List<String> getDimensions() {
        return dimensions;
    }

    public void setExcludeNull(boolean exclude) {
        excludeNull = exclude;
    }

    public boolean isExcludeNull() {
        return excludeNull;
    }

    public void setTop(int value) {
        top = value;
    }

    public int getTop() {
        return top;
    }

    public void addDims(Object dimNumber) {
        add(dimensions, dimNumber);
    }

    public void addMeasures(Object fields) {
        add(measures, fields);
    }

    public List<String> getMeasures() {
        return measures;
    }

    public Map<String, List<String>> getFilter() {
        return filter;
    }

    public void setDimensions(Object dimensionNums) {
        dimensions = new ArrayList<>();
        add(dimensions, dimensionNums);
    }

    private static void add(List<String> target, Object value) {
        if (value instanceof Object[]) {
            Arrays.stream((Object[]) value).forEach(v -> add(target, v));
        } else if (value instanceof Collection) {
            ((Collection<?>) value).forEach(v -> add(target, v));
        } else if (value != null && !target.contains(String.valueOf(value))) {
            target.add(String.valueOf(value));
        }
    }
}
