package kd.epm.eb.formplugin.utils;

import kd.epm.eb.formplugin.dataset.DataSetListPlugin;

public class BizRuleGroup {

    public static class DataSetTreeCommon {

        public DataSetTreeCommon() {
        }

        public void setCache_focusnodeid(String string) {
        }

        public void setCache_headnodeid(String string) {
        }

        public void setTreeViewctrlName(String string) {
        }

        public void initTree(String newId, Long modelId, Boolean isDataCube, DataSetListPlugin dataSetListPlugin) {
        }
    }
}
