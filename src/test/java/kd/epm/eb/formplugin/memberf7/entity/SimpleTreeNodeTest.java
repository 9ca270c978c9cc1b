package kd.epm.eb.formplugin.memberf7.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The cached F7 tree: the path to a searched node, and "expand all" not descending below a handled node. */
class SimpleTreeNodeTest {

    static SimpleTreeNode node(String id, SimpleTreeNode... children) {
        SimpleTreeNode n = new SimpleTreeNode(id);
        if (children.length > 0) {
            n.setChild(new ArrayList<>(Arrays.asList(children)));
        }
        return n;
    }

    @Test
    void ancestryAndStoppedDescent() {
        SimpleTreeNode root = node("0", node("1", node("11"), node("12", node("121"))), node("2"));
        assertEquals(Arrays.asList("0", "1", "12"), root.getAllAncestry("121", false));
        assertEquals(Arrays.asList(), root.getAllAncestry("9", false));
        List<String> seen = new ArrayList<>();
        root.iterate(n -> {
            seen.add(n.getId());
            return "1".equals(n.getId());
        });
        assertEquals(Arrays.asList("0", "1", "2"), seen);
    }
}
