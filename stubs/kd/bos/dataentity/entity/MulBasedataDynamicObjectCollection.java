// Stand-in, not the real class: only what this project calls, with plain defaults; the rows of a multi-base-data field, as
// the host's DynamicObjectCollection.
package kd.bos.dataentity.entity;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
}
