// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.EntityItem;

public class FlexField extends EntityItem {

    public int getFlexType() {
        return 0;
    }
}
