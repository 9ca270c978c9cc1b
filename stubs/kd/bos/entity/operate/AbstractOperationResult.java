// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity.operate;

import java.util.List;

public class AbstractOperationResult {

    public List<Object> getSuccessPkIds() {
        return null;
    }
}
