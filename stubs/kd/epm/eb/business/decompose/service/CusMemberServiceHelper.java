// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.decompose.service;

import java.util.Map;

public class CusMemberServiceHelper {

    public static void deleteCosmicMember(Object modelId, Map memberMap, Object dimViewMap) {
    }
}
