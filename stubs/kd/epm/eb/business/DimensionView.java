// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business;

import java.util.List;

public class DimensionView {

    public static class ViewMemberUpgradeService {

        public static void viewMemberUpgradeByPage(List modelIds, Object view) {
        }

        public static void upgradeOldModel(List list) {
        }

        public static double getVersionNumber(String versionNumber) {
            return 0;
        }

        public static void modelVersionNumberUpdateRows(String string, List updateModelVerNumList) {
        }

        public static void viewMemberUpgradeByAuto(Object view) {
        }
    }
}
