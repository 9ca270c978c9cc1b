// Stand-in, not the real class: only what this project calls, with plain defaults; getVersionNumber reads the number of a
// model's version text ("V1.5": 1.5), modelVersionNumberUpdateRows writes each row's text (row: text, model id) into the
// versionnumber of the epm_model record of that id (its table, t_eb_model).
package kd.epm.eb.business;

import java.util.List;

public class DimensionView {

    public static class ViewMemberUpgradeService {

        public static void viewMemberUpgradeByPage(List modelIds, Object view) {
        }

        public static void upgradeOldModel(List modelIds) {
        }

        public static double getVersionNumber(String versionNumber) {
            String number = versionNumber.replaceAll("[^0-9.]", "");
            return number.isEmpty() ? 0 : Double.parseDouble(number);
        }

        public static void modelVersionNumberUpdateRows(String tableName, List updateModelVerNumList) {
            for (Object row : updateModelVerNumList) {
                kd.bos.dataentity.entity.DynamicObject model = kd.bos.runner.Store.byId("epm_model", ((Object[]) row)[1]);
                if (model != null) {
                    model.set("versionnumber", ((Object[]) row)[0]);
                }
            }
        }

        public static void viewMemberUpgradeByAuto(Object view) {
        }
    }
}
