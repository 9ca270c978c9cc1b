// Stand-in, not the real class: the comparison operators of the stand-in's filters.
package kd.bos.orm.query;

public class QCP {

    public static String equals = "=";

    public static String in = "in";

    public static CharSequence like = "like";

    public static Object is_notnull = "is not null";

    public static Object not_in = "not in";

    public static Object not_equals = "!=";

    public static Object greater_than = ">";

    public static Object is_null = "is null";

    public static Object large_than = ">";

    public static Object large_equals = ">=";
}
