// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.permission.pojo;

import java.util.List;
import kd.epm.eb.common.pojo.BasedataPojo;

public class PermDimGroup {

    public String getName() {
        return null;
    }

    public String getDimShortNumStr() {
        return null;
    }

    public List<String> getDimNums() {
        return null;
    }

    public List<BasedataPojo> getDimGroup() {
        return null;
    }

    public Long getId() {
        return null;
    }
}
