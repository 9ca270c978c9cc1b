// Stand-in, not the real class: only what this project calls, with plain defaults; its items are a list.
package kd.bos.metadata.entity;

import java.util.List;
import kd.bos.metadata.entity.operation.Operation;

public class MainEntity {

    public List<Operation> getOperations() {
        return null;
    }

    private final List<EntityItem<?>> items = new java.util.ArrayList<>();

    public List<EntityItem<?>> getItems() {
        return items;
    }
}
