// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity.filter;

public class SortType {

    public static Object DESC;

    public static Object ASC;
}
