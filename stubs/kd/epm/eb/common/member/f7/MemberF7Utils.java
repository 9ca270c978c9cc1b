// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.member.f7;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.form.CloseCallBack;
import kd.bos.orm.query.QFilter;

public class MemberF7Utils {

    public static void openMultiDimMemberF7(List currentDimNums, Long modelId, Long bizCtrlRangeId, boolean notManageForm, Object view, Object formParams, CloseCallBack closeCallBack) {
    }

    public static QFilter getMemberRangeFilter(String memberModel, Long modelId, Long dimensionId, Object viewId, Map memberIdRanges) {
        return null;
    }

    public static Set<Long> queryViewMemberId(Object modelId, Object viewId) {
        return null;
    }
}
