package kd.epm.eb.formplugin.templateperm.vo;

import java.util.List;
import kd.bos.entity.tree.TreeNode;

public class SearchResult {

    public SearchResult() {
    }

    public SearchResult(List hitNode) {
    }

    public TreeNode next(int value) {
        return null;
    }

    public TreeNode pre(int i) {
        return null;
    }
}
