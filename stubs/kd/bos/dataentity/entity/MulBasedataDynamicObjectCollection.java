// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class MulBasedataDynamicObjectCollection extends ArrayList<DynamicObject> {
}
