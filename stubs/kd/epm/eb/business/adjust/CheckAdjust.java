// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.adjust;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.epm.eb.common.model.DynamicInfoCollection;

public class CheckAdjust {

    public CheckAdjust() {
    }

    public static boolean bgmIsAdjust(IDataModel dataModel, DynamicInfoCollection customDimsInfoCache, IFormView view, String itemClickBar, String formType, String formType2) {
        return false;
    }

    public static boolean IsAdjust(IDataModel dataModel, DynamicInfoCollection customDimsInfoCache, IFormView view, String itemClickBar, String formType, String formType2) {
        return false;
    }
}
