// Stand-in, not the real class: the graph of the parent-to-child edges (EdgePojo) it is given: each number an index, in the
// order it first appears, with the indexes of its children.
package kd.epm.eb.common.utils.base.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.epm.eb.common.pojo.EdgePojo;

public class GraphHelper {

    private final Map<String, Integer> index = new HashMap<>();
    private final List<List<Integer>> children = new ArrayList<>();

    public static GraphHelper init(Collection collection) {
        GraphHelper graph = new GraphHelper();
        for (Object o : collection) {
            EdgePojo edge = (EdgePojo) o;
            int from = graph.add(edge.getFromString());
            graph.children.get(from).add(graph.add(edge.getToString()));
        }
        return graph;
    }

    private int add(String number) {
        Integer i = index.get(number);
        if (i == null) {
            i = index.size();
            index.put(number, i);
            children.add(new ArrayList<>());
        }
        return i;
    }

    public int getSizeInt() {
        return index.size();
    }

    public Integer getIndexInteger(Object entityNumber) {
        return index.get(String.valueOf(entityNumber));
    }

    /** The indexes of the children of the node of that index. */
    public List<Integer> getChildren(int i) {
        return children.get(i);
    }
}
