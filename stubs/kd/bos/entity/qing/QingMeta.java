// Stand-in, not the real class: the columns a BI data provider gives (key, name, type: text or number), in order;
// shown as "key name type" each.
package kd.bos.entity.qing;

import java.util.ArrayList;
import java.util.List;

public class QingMeta {

    private final List<String[]> columns = new ArrayList<>();

    public void addColumn(String key, String name, String type) {
        columns.add(new String[] {key, name, type});
    }

    public List<String[]> getColumns() {
        return columns;
    }

    @Override
    public String toString() {
        return columns.stream().map(c -> String.join(" ", c)).collect(java.util.stream.Collectors.joining(", ", "[", "]"));
    }
}
