// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applybill;

public class ApplyBillPathNodeHelper {

    public static void addNewPathNode(boolean isUp, Object preNodeFocusRowId, Object nodeText, Object currentDimColumnKey, Object nodes) {
    }
}
