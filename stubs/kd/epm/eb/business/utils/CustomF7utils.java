// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.utils;

import java.util.List;
import kd.bos.form.IFormView;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.member.f7.MemberF7Parameter;

public class CustomF7utils {

    public static void loadSelectedData(List conditionList, MemberF7Parameter f8Param, Object dimension) {
    }

    public static void loadCacheSelectedData(IFormView view, MemberF7Parameter f8Param) {
    }

    public static void openCustomF7Range(Object modelId, Object number, Object value, Object view, RangeF7Param param) {
    }
}
