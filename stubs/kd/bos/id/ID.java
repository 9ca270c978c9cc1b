// Stand-in, not the real class: only what this project calls; genLongId gives a new id, as DBServiceHelper does.
package kd.bos.id;

public class ID {

    public static long genLongId() {
        return kd.bos.runner.Store.newId();
    }
}
