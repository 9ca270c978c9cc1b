// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.orm.query;

public class QCP {

    public static String equals;

    public static String in;

    public static CharSequence like;

    public static Object is_notnull;

    public static Object not_in;

    public static Object not_equals;

    public static Object greater_than;

    public static Object is_null;

    public static Object large_than;

    public static Object large_equals;
}
