// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.business.centralapproval;

import java.util.Set;
import kd.epm.eb.common.permission.enums.DimMembPermType;

public class AppBillDataFilterService {

    public static AppBillDataFilterService getInstance() {
        return new AppBillDataFilterService();
    }

    public Set<Long> getDimMemInPerm(String dimNum, Set bizModels, Long modelId, DimMembPermType perm, Long usrId) {
        return null;
    }

    public Set<Long> getAccountInPerm(Long modelId, Long bizModel, DimMembPermType permType, Long userId) {
        return null;
    }
}
