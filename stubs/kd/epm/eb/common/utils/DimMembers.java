// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils;

import java.util.ArrayList;

public class DimMembers {

    public DimMembers() {
    }

    public void addMembers(Object number, ArrayList arrayList) {
    }

    public boolean hasNext() {
        return false;
    }

    public String[] next() {
        return null;
    }
}
