// Stand-in, not the real class: only what this project calls. A small table: named properties (columns) and the rows added
// (InfoObject, a value per property); the look-ups compare values by their text. Serializable, as pages cache it.
package kd.epm.eb.common.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class DynamicInfoCollection implements java.io.Serializable {

    private Object name;

    private List<String> props = new ArrayList<>();

    private final List<DynamicInfoCollection.InfoObject> values = new ArrayList<>();

    private Object accountId;

    private Object datasetId;

    public DynamicInfoCollection() {
    }

    public DynamicInfoCollection(Object name, String[] props) {
        this.name = name;
        this.props = new ArrayList<>(java.util.Arrays.asList(props));
    }

    public List<DynamicInfoCollection.InfoObject> getValues() {
        return values;
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public List<Object> getAllValOfOneProp(String propName) {
        return values.stream().map(v -> v.getValueByPropName(propName)).collect(Collectors.toList());
    }

    public List<String> getProps() {
        return props;
    }

    public void addInfo(Object[] rowValues) {
        values.add(new InfoObject(props, rowValues));
    }

    public Object getValOfOnePropByAnotherProp(String propName, String anotherPropName, String ctrlKey) {
        InfoObject info = getInfoByOneProp(anotherPropName, ctrlKey);
        return info == null ? null : info.getValueByPropName(propName);
    }

    public List<Object> getAllValOfOnePropByAnotherProp(String propName, String anotherPropName, boolean value) {
        return getAllInfoByOneProp(anotherPropName, value).stream().map(v -> v.getValueByPropName(propName)).collect(Collectors.toList());
    }

    public List<DynamicInfoCollection.InfoObject> getAllInfoByOneProp(String propName, String id) {
        return getAllInfoByOneProp(propName, (Object) id);
    }

    private List<DynamicInfoCollection.InfoObject> getAllInfoByOneProp(String prop, Object value) {
        return values.stream().filter(v -> same(v.getValueByPropName(prop), value)).collect(Collectors.toList());
    }

    private static boolean same(Object a, Object b) {
        return Objects.equals(a, b) || a != null && b != null && a.toString().equals(b.toString());
    }

    public List<Object> getAllValOfOnePropByAnotherProp(String propName, String anotherPropName, String billType_application) {
        return getAllInfoByOneProp(anotherPropName, billType_application).stream().map(v -> v.getValueByPropName(propName)).collect(Collectors.toList());
    }

    public DynamicInfoCollection.InfoObject getInfoByOneProp(String propName, Object number) {
        List<InfoObject> found = getAllInfoByOneProp(propName, number);
        return found.isEmpty() ? null : found.get(0);
    }

    public void removeInfoByOneProp(String propName, Object number) {
        values.removeIf(v -> same(v.getValueByPropName(propName), number));
    }

    public void setAccountId(Object id) {
        this.accountId = id;
    }

    public void setDatasetId(Object datasetId) {
        this.datasetId = datasetId;
    }

    public void addInfo(Object id, Object name, Object number, Object lowNumber, Object shortNumber, Object memberTreemodelByNumber) {
        addInfo(new Object[]{id, name, number, lowNumber, shortNumber, memberTreemodelByNumber});
    }

    public void setName(Object name) {
        this.name = name;
    }

    public Long getDatasetId() {
        return datasetId == null ? null : kd.epm.eb.common.utils.IDUtils.toLong(datasetId);
    }

    public Object getAccountId() {
        return accountId;
    }

    public static class InfoObject implements java.io.Serializable {

        private final List<String> props;

        private final List<Object> values;

        InfoObject(List<String> props, Object[] values) {
            this.props = props;
            this.values = new ArrayList<>(java.util.Arrays.asList(values));
        }

        public <T> T getValueByPropName(String propName) {
            int index = props.indexOf(propName);
            return index < 0 ? null : (T) getValueByPropIndex(index);
        }

        public Object getValueByPropIndex(int index) {
            return index < values.size() ? values.get(index) : null;
        }

        public void setValueByPropName(String propName, Object memberValues) {
            int index = props.indexOf(propName);
            while (values.size() <= index) {
                values.add(null);
            }
            values.set(index, memberValues);
        }
    }
}
