// Stand-in, not the real class: only what this project calls, with plain defaults; openCustomF7Range opens the member F7
// (NewF7Utils.openF7: epm_memberf7list) of the dimension with a multi-select parameter (model, dimension, view, business
// model, data set) that closes back to the range parameter's call-back.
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
        MemberF7Parameter f7Param = kd.epm.eb.business.memberf7.NewF7Utils.multipleF7(Long.valueOf(String.valueOf(modelId)), number);
        f7Param.setViewId(value == null ? null : Long.valueOf(String.valueOf(value)));
        f7Param.setBusModelId(param.getBizModelId());
        f7Param.setDatasetId(param.getDatasetId());
        kd.epm.eb.business.memberf7.NewF7Utils.openF7(view, f7Param, param.getCloseCallBack());
    }
}
