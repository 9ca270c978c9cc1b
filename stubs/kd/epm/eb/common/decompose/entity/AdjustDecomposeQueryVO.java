// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.decompose.entity;

public class AdjustDecomposeQueryVO {

    public AdjustDecomposeQueryVO() {
    }

    public void setAdjustDecomposeRecord(AdjustDecomposeRecord recordQuery) {
    }

    public void setAdjustDecomposeDetail(AdjustDecomposeDetail adjustDecomposeDetailQuery) {
    }
}
