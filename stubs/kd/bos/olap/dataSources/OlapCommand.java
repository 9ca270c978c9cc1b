// Stand-in, not the real class: runs a compute command on the OLAP stand-in's cells (ShrekOlapServiceHelper), for the two
// expressions this project writes: "<Dim@m,...> = null" clears the cells in the filters with those members, and
// "<Dim@t,...> = value('<Dim@s,...>')" copies each cell in the filters with the source members to the cell with the
// target members (its value replaces the target's). Other expressions are refused.
package kd.bos.olap.dataSources;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.shrek.controller.IShrekSave;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;

public class OlapCommand {

    private OlapConnection connection;
    private ComputingCommandInfo computing;

    public OlapCommand() {
    }

    public OlapCommand(Object connection, Object computing) {
        this.connection = (OlapConnection) connection;
        this.computing = (ComputingCommandInfo) computing;
    }

    public void executeCompute() {
        for (FelLambdaExpressionItem item : computing.getExpressionItems()) {
            Map<String, String> left = members(item.getExpressLeft());
            String expression = item.getExpression().trim();
            Map<String, Object> range = new LinkedHashMap<>(computing.getFilter());
            if ("null".equals(expression)) {
                left.forEach((d, m) -> range.put(d, Collections.singleton(m)));
                ShrekOlapServiceHelper.deleteData(connection.getModelId(), connection.getDatasetId() == null ? 0L : connection.getDatasetId(), range, null, null);
            } else if (expression.matches("value\\('[^']*'\\)")) {
                members(expression.substring(7, expression.length() - 2)).forEach((d, m) -> range.put(d, Collections.singleton(m)));
                List<DynamicObject> cells = ShrekOlapServiceHelper.cells(connection.getModelId(), connection.getDatasetId(), range);
                if (cells.isEmpty()) {
                    continue;
                }
                List<String> dims = new java.util.ArrayList<>(cells.get(0).getValues().keySet());
                dims.removeAll(List.of("id", "model", "dataset", "FMONEY"));
                try (IShrekSave save = ShrekOlapServiceHelper.saveData(connection.getModelId(), connection.getDatasetId(), dims, null)) {
                    for (DynamicObject cell : cells) {
                        save.add(dims.stream().map(d -> left.getOrDefault(d, cell.getString(d))).toArray(String[]::new), cell.get("FMONEY"));
                    }
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            } else {
                throw new UnsupportedOperationException("OLAP stand-in: expression " + expression);
            }
        }
    }

    /** "Dim@m,Dim2@n" as dimension → member. */
    private static Map<String, String> members(String text) {
        Map<String, String> members = new LinkedHashMap<>();
        for (String part : text.split(",")) {
            if (part.contains("@")) {
                members.put(part.substring(0, part.indexOf('@')).trim(), part.substring(part.indexOf('@') + 1).trim());
            }
        }
        return members;
    }
}
