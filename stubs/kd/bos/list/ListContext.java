// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.list;

import java.util.List;

public class ListContext {

    public void setBillFormId(Object billFormId) {
    }

    public void setLookup(boolean lookup) {
    }

    public void setBillListId(String billListId) {
    }

    public void setIsolationOrg(Object isolationOrg) {
    }

    public List<Object> getEntryEntityDtos() {
        return new java.util.ArrayList<>();
    }
}
