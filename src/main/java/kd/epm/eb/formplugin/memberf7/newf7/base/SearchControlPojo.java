package kd.epm.eb.formplugin.memberf7.newf7.base;

public class SearchControlPojo {

    public SearchControlPojo() {
    }

    public SearchControlPojo(String string, String string2, String string3, String string4) {
    }

    public void setTreeCacheKey(Object cacheTreeKey) {
    }

    public void setTreeKey(String string) {
    }

    public void setSearchKey(String string) {
    }

    public void setDownKey(String string) {
    }

    public void setUpKey(String string) {
    }

    public String getTreeKey() {
        return null;
    }

    public Object getSearchKey() {
        return null;
    }

    public Object getDownKey() {
        return null;
    }

    public Object getUpKey() {
        return null;
    }

    public String getTreeCacheKey() {
        return null;
    }
}
