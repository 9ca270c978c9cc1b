// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.lazytree;

import java.util.List;

public class SearchInfo {

    public SearchInfo() {
    }

    public SearchInfo(int value, List matchedNodes) {
    }
}
