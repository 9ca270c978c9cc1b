// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils;

import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

public class ApproveBill {

    public static class BasicInfoHelper {

        public static void setFormInfo(IDataModel dataModel, Object view, boolean flag) {
        }

        public static void setFormInfo(IDataModel dataModel, Object view, Map dataMap) {
        }

        public static Map<String, Object> setFormInfo(IDataModel model, IFormView view, boolean mainJob, DynamicObject companyInfos) {
            return null;
        }
    }

    public static class ApproveBillUtil {

        public static String getPanelKey(String key) {
            return null;
        }

        public static Object getTaskProcessIdSet(String json) {
            return null;
        }
    }

    public static class ApproveTempPojo {

        public Object getDimensionName() {
            return null;
        }

        public Object getDimName() {
            return null;
        }

        public Object getScope() {
            return null;
        }

        public String getDimensionId() {
            return null;
        }

        public String getDimension() {
            return null;
        }

        public Object getDimNumber() {
            return null;
        }
    }
}
