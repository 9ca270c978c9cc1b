// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.algo;

public class DataType {

    public static Object StringType;

    public static Object convertValue(Object stringType, Object value) {
        return null;
    }
}
