// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.dataentity;

public class TypesContainer {

    public static Object createInstance(String className) {
        return null;
    }
}
