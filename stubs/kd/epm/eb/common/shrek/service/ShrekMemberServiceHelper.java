// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.shrek.service;

import java.util.List;
import kd.epm.eb.common.shrek.domain.ShrekConfig;

public class ShrekMemberServiceHelper {

    public static void updateCubeMembers(Object modelobj, List datasets, String dimNumber, List members, ShrekConfig config) {
    }
}
