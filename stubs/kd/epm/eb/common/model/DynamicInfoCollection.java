// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.model;

import java.util.List;

public class DynamicInfoCollection {

    public DynamicInfoCollection() {
    }

    public DynamicInfoCollection(Object string, String[] strings) {
    }

    public List<DynamicInfoCollection.InfoObject> getValues() {
        return null;
    }

    public boolean isEmpty() {
        return false;
    }

    public List<Object> getAllValOfOneProp(String string) {
        return null;
    }

    public List<String> getProps() {
        return null;
    }

    public void addInfo(Object[] objects) {
    }

    public Object getValOfOnePropByAnotherProp(String string, String string2, String ctrlKey) {
        return null;
    }

    public List<Object> getAllValOfOnePropByAnotherProp(String string, String string2, boolean flag) {
        return null;
    }

    public List<DynamicInfoCollection.InfoObject> getAllInfoByOneProp(String string, String id) {
        return null;
    }

    public List<Object> getAllValOfOnePropByAnotherProp(String string, String string2, String billType_application) {
        return null;
    }

    public DynamicInfoCollection.InfoObject getInfoByOneProp(String string, Object number) {
        return null;
    }

    public void removeInfoByOneProp(String string, Object number) {
    }

    public void setAccountId(Object id) {
    }

    public void setDatasetId(Object datasetId) {
    }

    public void addInfo(Object id, Object name, Object number, Object object, Object shortNumber, Object memberTreemodelByNumber) {
    }

    public void setName(Object object) {
    }

    public Long getDatasetId() {
        return null;
    }

    public Object getAccountId() {
        return null;
    }

    public static class InfoObject {

        public <T> T getValueByPropName(String string) {
            return null;
        }

        public Object getValueByPropIndex(int value) {
            return null;
        }

        public void setValueByPropName(String string, Object memberValues) {
        }
    }
}
