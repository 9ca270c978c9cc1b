// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.dao.variable;

public class VariableCacheService {

    public static VariableCacheService getInstance() {
        return null;
    }

    public void clearCache(Long modelId) {
    }
}
