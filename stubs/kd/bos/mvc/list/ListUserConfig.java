// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.mvc.list;

public class ListUserConfig {

    public ListUserConfig() {
    }

    public Object getPageRows() {
        return null;
    }

    public static ListUserConfig retrieve(Object entityNumber) {
        return null;
    }

    public void setPageRows(int storePageRow) {
    }

    public void store(String entityNumber) {
    }
}
