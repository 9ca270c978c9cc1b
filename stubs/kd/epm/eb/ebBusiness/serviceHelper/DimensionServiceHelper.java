// Stand-in, not the real class: only what this project calls, with plain defaults; getDSeq as the business module's.
package kd.epm.eb.ebBusiness.serviceHelper;

import java.util.Map;

public class DimensionServiceHelper {

    public static String getMemberNumber(Object memberTreemodel, Long memberId) {
        return null;
    }

    public static Object getDSeq(Object parentId, Object memberModel, String source) {
        return kd.epm.eb.business.servicehelper.DimensionServiceHelper.getDSeq(parentId, String.valueOf(memberModel));
    }

    public static Map<String, String> getUserDefineDimensionNumAndNameByModel(long formModelId, boolean flag) {
        return null;
    }
}
