// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.entity.memberF7;

import java.util.List;

public class BaseF7Parameter {

    public boolean isForceDisableView() {
        return false;
    }

    public boolean isNeedAddVirtualMember() {
        return false;
    }

    public List<String> getOptionalNumber() {
        return null;
    }

    public boolean isQueryDecompose() {
        return false;
    }

    public boolean isIgnoreEnable() {
        return false;
    }

    public boolean isOpenAnalyseView() {
        return false;
    }

    public boolean isShowDrcrdirect() {
        return false;
    }

    public boolean isOpenByButto() {
        return false;
    }

    public boolean isKeepTree() {
        return false;
    }

    public boolean isOnlyLeaf() {
        return false;
    }

    public boolean isNotLeaf() {
        return false;
    }
}
