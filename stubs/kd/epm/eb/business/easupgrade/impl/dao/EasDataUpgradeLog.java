// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.easupgrade.impl.dao;

public class EasDataUpgradeLog {

    public EasDataUpgradeLog() {
    }

    public void setCreater(Object userId) {
    }

    public void setUpgradeModelId(Object upgradeModelId) {
    }

    public void setCreatedate(Object createDate) {
    }

    public void setStatus(Object val) {
    }

    public void setInfo(String message) {
    }
}
