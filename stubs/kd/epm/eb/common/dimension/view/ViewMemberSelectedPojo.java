// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.dimension.view;

/**
 * Keeps no constructor argument; each getter gives null, getCurLevel zero.
 */
public class ViewMemberSelectedPojo {

    public ViewMemberSelectedPojo() {
    }

    public ViewMemberSelectedPojo(String id, String memberId, Object dimensionId, Object range, Object levelCount, Object curLevel, Object source, Long viewId) {
    }

    public Object getId() {
        return null;
    }

    public Object getRange() {
        return null;
    }

    public Object getLevelCount() {
        return null;
    }

    public String getMemberId() {
        return null;
    }

    public Object getSource() {
        return null;
    }

    public int getCurLevel() {
        return 0;
    }
}
