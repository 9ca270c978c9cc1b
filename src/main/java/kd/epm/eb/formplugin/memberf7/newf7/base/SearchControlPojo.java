package kd.epm.eb.formplugin.memberf7.newf7.base;

/**
 * The controls of one searchable tree: the tree, its search box, its down and up buttons, and the
 * page cache key of the tree's nodes that the search walks.
 */
public class SearchControlPojo {

    private String treeKey;

    private String searchKey;

    private String downKey;

    private String upKey;

    private String treeCacheKey;

    public SearchControlPojo() {
    }

    /**
     * treeCacheKey is left null here. Set it with setTreeCacheKey before a search reads the tree's
     * nodes from the page cache.
     */
    public SearchControlPojo(String treeKey, String searchKey, String downKey, String upKey) {
        this.treeKey = treeKey;
        this.searchKey = searchKey;
        this.downKey = downKey;
        this.upKey = upKey;
    }

    public String getTreeKey() {
        return treeKey;
    }

    public void setTreeKey(String treeKey) {
        this.treeKey = treeKey;
    }

    public String getSearchKey() {
        return searchKey;
    }

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }

    public String getDownKey() {
        return downKey;
    }

    public void setDownKey(String downKey) {
        this.downKey = downKey;
    }

    public String getUpKey() {
        return upKey;
    }

    public void setUpKey(String upKey) {
        this.upKey = upKey;
    }

    public String getTreeCacheKey() {
        return treeCacheKey;
    }

    public void setTreeCacheKey(String treeCacheKey) {
        this.treeCacheKey = treeCacheKey;
    }
}
