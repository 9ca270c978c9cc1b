// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.orm.datamanager;

public class DataEntityCacheManager {

    public DataEntityCacheManager() {
    }

    public DataEntityCacheManager(Object dataEntityType) {
    }

    public void removeByPrimaryKey(Object[] objects) {
    }
}
