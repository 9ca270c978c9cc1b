// Stand-in, not the real class: only what this project calls; getListColumnVisible reads a column's visible mask: 0x01
// shown in a list, 0x02 shown in a lookup list, 0x08 shown outside a list (what the column settings write).
package kd.bos.list;

public class ViewCommonUtil {

    public static boolean getListColumnVisible(boolean isList, boolean isLookup, int visibleValue) {
        return (visibleValue & (isList ? (isLookup ? 0x02 : 0x01) : 0x08)) != 0;
    }
}
