// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.business.centralrelation;

import java.util.Set;

public class CentralRelationShotService {

    public static CentralRelationShotService getInstance() {
        return new CentralRelationShotService();
    }

    public Set<String> getCentralRelDimInfo(Object fid) {
        return null;
    }
}
