// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.control;

import java.util.List;
import java.util.Map;

public class CmdSpreadContainer implements ISpreadContainer {

    public CmdSpreadContainer() {
    }

    public List<Map<String, Object>> getCmdList() {
        return null;
    }
}
