// Stand-in, not the real class: only what this project calls; convertValue to StringType gives the value's text.
package kd.bos.algo;

public class DataType {

    public static Object StringType = "StringType";

    public static Object convertValue(Object stringType, Object value) {
        return value == null || stringType != StringType ? value : value.toString();
    }
}
