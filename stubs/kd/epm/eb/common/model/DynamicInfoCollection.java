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

    public DynamicInfoCollection(Object string, String[] strings) {
        this.name = string;
        this.props = new ArrayList<>(java.util.Arrays.asList(strings));
    }

    public List<DynamicInfoCollection.InfoObject> getValues() {
        return values;
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public List<Object> getAllValOfOneProp(String string) {
        return values.stream().map(v -> v.getValueByPropName(string)).collect(Collectors.toList());
    }

    public List<String> getProps() {
        return props;
    }

    public void addInfo(Object[] objects) {
        values.add(new InfoObject(props, objects));
    }

    public Object getValOfOnePropByAnotherProp(String string, String string2, String ctrlKey) {
        InfoObject info = getInfoByOneProp(string2, ctrlKey);
        return info == null ? null : info.getValueByPropName(string);
    }

    public List<Object> getAllValOfOnePropByAnotherProp(String string, String string2, boolean flag) {
        return getAllInfoByOneProp(string2, flag).stream().map(v -> v.getValueByPropName(string)).collect(Collectors.toList());
    }

    public List<DynamicInfoCollection.InfoObject> getAllInfoByOneProp(String string, String id) {
        return getAllInfoByOneProp(string, (Object) id);
    }

    private List<DynamicInfoCollection.InfoObject> getAllInfoByOneProp(String prop, Object value) {
        return values.stream().filter(v -> same(v.getValueByPropName(prop), value)).collect(Collectors.toList());
    }

    private static boolean same(Object a, Object b) {
        return Objects.equals(a, b) || a != null && b != null && a.toString().equals(b.toString());
    }

    public List<Object> getAllValOfOnePropByAnotherProp(String string, String string2, String billType_application) {
        return getAllInfoByOneProp(string2, billType_application).stream().map(v -> v.getValueByPropName(string)).collect(Collectors.toList());
    }

    public DynamicInfoCollection.InfoObject getInfoByOneProp(String string, Object number) {
        List<InfoObject> found = getAllInfoByOneProp(string, number);
        return found.isEmpty() ? null : found.get(0);
    }

    public void removeInfoByOneProp(String string, Object number) {
        values.removeIf(v -> same(v.getValueByPropName(string), number));
    }

    public void setAccountId(Object id) {
        this.accountId = id;
    }

    public void setDatasetId(Object datasetId) {
        this.datasetId = datasetId;
    }

    public void addInfo(Object id, Object name, Object number, Object object, Object shortNumber, Object memberTreemodelByNumber) {
        addInfo(new Object[]{id, name, number, object, shortNumber, memberTreemodelByNumber});
    }

    public void setName(Object object) {
        this.name = object;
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

        public <T> T getValueByPropName(String string) {
            int index = props.indexOf(string);
            return index < 0 ? null : (T) getValueByPropIndex(index);
        }

        public Object getValueByPropIndex(int value) {
            return value < values.size() ? values.get(value) : null;
        }

        public void setValueByPropName(String string, Object memberValues) {
            int index = props.indexOf(string);
            while (values.size() <= index) {
                values.add(null);
            }
            values.set(index, memberValues);
        }
    }
}
