// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.centralapproval;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class ApproveBillConfig {

    public Long getTemplateId() {
        return null;
    }

    public List<Map<String, Set<Long>>> getMatchMemberIds() {
        return null;
    }
}
