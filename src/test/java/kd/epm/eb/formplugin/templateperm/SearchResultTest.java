package kd.epm.eb.formplugin.templateperm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;

import kd.bos.entity.tree.TreeNode;
import kd.epm.eb.formplugin.templateperm.vo.SearchResult;
import org.junit.jupiter.api.Test;

/** The tree search cursor that the search buttons move: the first next(1) gives the first hit. */
class SearchResultTest {

    @Test
    void theCursorStopsAtBothEnds() {
        TreeNode a = new TreeNode("0", "a", "A");
        TreeNode b = new TreeNode("0", "b", "B");
        SearchResult result = new SearchResult(Arrays.asList(a, b));
        assertEquals(a, result.next(1));
        assertEquals(b, result.next(1));
        assertEquals(a, result.pre(1));
        assertNull(result.next(1));
        assertEquals(a, result.next(-1));
        assertNull(result.next(-1));
    }
}
