// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.common.dao.variable;

public class VariableCacheService {

    public static VariableCacheService getInstance() {
        return new VariableCacheService();
    }

    public void clearCache(Long modelId) {
    }
}
