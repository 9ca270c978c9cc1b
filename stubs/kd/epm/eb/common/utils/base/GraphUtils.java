// Stand-in, not the real class: the lock cells of an entity graph × period graph (1 locked): an edge entity → period locks
// (unlocks) the cells of the entity and all below it for the period and all below it; a rebuild unlocks each cell of
// which a cell below it (a child entity or period) is unlocked.
package kd.epm.eb.common.utils.base;

import java.util.ArrayList;
import java.util.List;
import kd.epm.eb.common.pojo.EdgePojo;
import kd.epm.eb.common.utils.base.helper.GraphHelper;

public class GraphUtils {

    public static void getSwitchEnableGraphArray(GraphHelper entityGraphHelper, GraphHelper periodGraphHelper, int[][] graphArray, boolean enable, List addEdgePojoList) {
        if (addEdgePojoList == null) {
            return;
        }
        for (Object o : addEdgePojoList) {
            EdgePojo edge = (EdgePojo) o;
            Integer entity = entityGraphHelper.getIndexInteger(edge.getFromString());
            Integer period = periodGraphHelper.getIndexInteger(edge.getToString());
            if (entity == null || period == null) {
                continue;
            }
            for (int e : below(entityGraphHelper, entity, new ArrayList<>())) {
                for (int p : below(periodGraphHelper, period, new ArrayList<>())) {
                    graphArray[e][p] = enable ? 1 : 0;
                }
            }
        }
    }

    public static void rebuildGraphArray(GraphHelper entityGraphHelper, GraphHelper periodGraphHelper, int[][] graphArray) {
        for (int e : bottomUp(entityGraphHelper)) {
            for (int p : bottomUp(periodGraphHelper)) {
                boolean all = entityGraphHelper.getChildren(e).stream().allMatch(c -> graphArray[c][p] == 1)
                        && periodGraphHelper.getChildren(p).stream().allMatch(c -> graphArray[e][c] == 1);
                graphArray[e][p] = all ? graphArray[e][p] : 0;
            }
        }
    }

    /** The node and all below it. */
    private static List<Integer> below(GraphHelper graph, int node, List<Integer> found) {
        found.add(node);
        graph.getChildren(node).forEach(c -> below(graph, c, found));
        return found;
    }

    /** All nodes, each after the nodes below it. */
    private static List<Integer> bottomUp(GraphHelper graph) {
        List<Integer> order = new ArrayList<>();
        boolean[] child = new boolean[graph.getSizeInt()];
        for (int i = 0; i < child.length; i++) {
            graph.getChildren(i).forEach(c -> child[c] = true);
        }
        for (int i = 0; i < child.length; i++) {
            if (!child[i]) {
                List<Integer> tree = below(graph, i, new ArrayList<>());
                for (int j = tree.size() - 1; j >= 0; j--) {
                    if (!order.contains(tree.get(j))) {
                        order.add(tree.get(j));
                    }
                }
            }
        }
        return order;
    }
}
