// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.centralapproval;

import java.util.Map;

public class CentralAppChain {

    public java.util.List<String> getHeadElements() {
        return null;
    }

    public Map getElementRelation() {
        return null;
    }
}
