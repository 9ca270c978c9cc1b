// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.dimension.dimensionrelation;

public class BusinessRelationSyncStatusEnum {

    public static String getNameByNumber(String relationstatus) {
        return null;
    }
}
