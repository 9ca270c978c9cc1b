// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.dataentity.entity.DynamicObject;

public class TaskEntityImpl {

    public DynamicObject getDynamicObject() {
        return null;
    }
}
