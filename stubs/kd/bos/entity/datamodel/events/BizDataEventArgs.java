// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;

public class BizDataEventArgs {

    /**
     * The entity is dropped here, unlike the platform, which uses it as the form's data.
     */
    public void setDataEntity(DynamicObject dataEntity) {
    }
}
