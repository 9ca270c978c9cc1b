// Stand-in, not the real class: only what this project calls, with plain defaults; getDSeq as the business module's.
package kd.epm.eb.ebBusiness.serviceHelper;

import java.util.Map;

public class DimensionServiceHelper {

    public static String getMemberNumber(Object memberTreemodel, Long longValue) {
        return null;
    }

    public static Object getDSeq(Object longValue, Object memberModel, String string) {
        return kd.epm.eb.business.servicehelper.DimensionServiceHelper.getDSeq(longValue, String.valueOf(memberModel));
    }

    public static Map<String, String> getUserDefineDimensionNumAndNameByModel(long formModelId, boolean flag) {
        return null;
    }
}
