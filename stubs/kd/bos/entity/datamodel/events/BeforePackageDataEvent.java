// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class BeforePackageDataEvent {

    public DynamicObjectCollection getPageData() {
        return null;
    }

    public Object getSource() {
        return null;
    }
}
