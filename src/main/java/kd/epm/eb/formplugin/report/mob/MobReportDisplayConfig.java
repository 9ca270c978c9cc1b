package kd.epm.eb.formplugin.report.mob;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * What a mobile report shows: row and column captions, the row/column dimension numbers, and for
 * each row and column cell the member numbers of those dimensions (in the order of dimensions).
 * Saved as JSON, gzipped and Base64-encoded, on the mobile report setting.
 */
public class MobReportDisplayConfig {

    private List<String> rowNames;

    private List<String> colNames;

    private List<String> dimensions;

    /**
     * Each String[] lines up by index with dimensions: element i is the member number for
     * dimensions.get(i).
     */
    private List<List<String[]>> members;

    public MobReportDisplayConfig() {
    }

    public List<List<String[]>> getMembers() {
        return members;
    }

    public List<String> getColNames() {
        return colNames;
    }

    public List<String> getRowNames() {
        return rowNames;
    }

    /** The member numbers the cells use, by dimension number. */
    public Map<String, Collection<String>> retrieveQuoteMembers() {
        // Linked collections keep dimensions and numbers in first-seen order, and a repeated
        // number is kept once.
        Map<String, Collection<String>> result = new LinkedHashMap<>(16);
        // Missing dimensions or members give an empty map, never null.
        if (dimensions == null || members == null) {
            return result;
        }
        for (List<String[]> row : members) {
            if (row == null) {
                continue;
            }
            for (String[] numbers : row) {
                if (numbers == null) {
                    continue;
                }
                // Entries past the last dimension are ignored. Example: dimensions [A, B] and
                // numbers ["x", "", "z"] add only x under A, because empty and null numbers are
                // skipped.
                for (int i = 0; i < numbers.length && i < dimensions.size(); i++) {
                    if (numbers[i] != null && !numbers[i].isEmpty()) {
                        result.computeIfAbsent(dimensions.get(i), k -> new LinkedHashSet<>(16)).add(numbers[i]);
                    }
                }
            }
        }
        return result;
    }

    public List<String> getDimensions() {
        return dimensions;
    }

    public void setRowNames(List<String> rowNames) {
        this.rowNames = rowNames;
    }

    public void setColNames(List<String> colNames) {
        this.colNames = colNames;
    }

    public void setDimensions(List<String> rowColDimNumbers) {
        this.dimensions = rowColDimNumbers;
    }

    public void setMembers(List<List<String[]>> rowColMemNumbers) {
        this.members = rowColMemNumbers;
    }
}
