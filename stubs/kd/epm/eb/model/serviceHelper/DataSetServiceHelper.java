// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.model.serviceHelper;

import kd.bos.dataentity.entity.DynamicObject;

public class DataSetServiceHelper {

    public static DynamicObject loadDefault(long modelId) {
        return null;
    }

    public static DynamicObject loadDefault(Long modelId) {
        return null;
    }
}
