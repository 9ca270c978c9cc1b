// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.MainEntityType;

public class GetEntityTypeEventArgs {

    public MainEntityType getOriginalEntityType() {
        return null;
    }

    public void setNewEntityType(MainEntityType newEntityType) {
    }
}
