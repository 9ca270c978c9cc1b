// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.analysiscanvas.model;

import java.util.List;

public class CompareHead {

    public String getFieldKey() {
        return null;
    }

    public String getName() {
        return null;
    }

    public List<CompareHead> getChild() {
        return null;
    }
}
