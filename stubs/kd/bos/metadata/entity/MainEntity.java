// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.metadata.entity;

import java.util.List;
import kd.bos.metadata.entity.operation.Operation;

public class MainEntity {

    public List<Operation> getOperations() {
        return null;
    }

    public List<EntityItem<?>> getItems() {
        return null;
    }
}
