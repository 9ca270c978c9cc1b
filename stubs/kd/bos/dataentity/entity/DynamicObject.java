// Stand-in, not the real class: a map-backed data object (values by property name, ignoring case; <field>_id the id of a base-data field; a type with a name;
// an entry row made by its collection's addNew has a seq, its 1-based place there, unless one is set; ids set into a field
// read as a collection are multi-base-data rows; a base-data field set through <field>_id reads as the record of the id, so does a record's or an entry row's field holding an id that the caller casts to a record;
// an entry with no rows yet that the caller casts to a collection reads as the record's empty rows).
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObject implements java.io.Serializable {
    private kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type;
    private final java.util.Map<String, Object> values = new java.util.LinkedHashMap<>();
    private Object parent;
    transient DynamicObjectCollection rows; // the collection whose addNew made this row
    private transient boolean instance; // made by its type's createInstance
    private final DataEntityState state = new DataEntityState();

    /** The property name of a key: a name, or a property object's name. */
    public static String keyOf(Object property) {
        if (property instanceof kd.bos.dataentity.metadata.IDataEntityProperty) {
            return ((kd.bos.dataentity.metadata.IDataEntityProperty) property).getName();
        }
        if (property instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) {
            return String.valueOf(((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) property).getName());
        }
        return String.valueOf(property);
    }

    public java.util.Map<String, Object> getValues() {
        return values;
    }

    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }

    public DynamicObject(Object dynamicObjectType) {
        this(dynamicObjectType, null);
    }

    public DynamicObject(Object dynamicObjectType, Object pk) {
        if (dynamicObjectType instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType) {
            this.type = (kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType) dynamicObjectType;
        } else if (dynamicObjectType != null) {
            this.type = new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(kd.bos.runner.Store.entityName(dynamicObjectType));
        }
        if (pk != null) {
            values.put("id", pk);
        }
    }

    public DynamicObject() {
    }

    public boolean getBoolean(Object periodNumber) {
        Object v = get(periodNumber);
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public IDataEntityType getDataEntityType() {
        return getDynamicObjectType();
    }

    public Date getDate(String propertyName) {
        Object v = get(propertyName);
        return v instanceof Date ? (Date) v : null;
    }

    public ILocaleString getLocaleString(String propertyName) {
        Object v = get(propertyName);
        // a text set into a multi-language field is its value in the current language; no value: an empty text, as the host gives
        return v instanceof ILocaleString ? (ILocaleString) v : v instanceof String ? new LocaleString(v) : new OrmLocaleValue();
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getDynamicObjectType() {
        if (type == null) {
            type = new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType("");
        }
        return type;

    }

    public DynamicObject getDynamicObject(Object property) {
        Object v = get(property);
        // an id kept in a base-data field (the runner's model keeps what is set): the store record with that id
        return v instanceof DynamicObject ? (DynamicObject) v : kd.bos.runner.Store.recordOfId(String.valueOf(property), v);
    }

    public DynamicObjectCollection getDynamicObjectCollection(Object groupKey) {
        String key = keyOf(groupKey);
        Object v = values.get(key);
        if (!(v instanceof DynamicObjectCollection)) {
            DynamicObjectCollection rows = new DynamicObjectCollection(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(key), this);
            rows.type = new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(key, rows); // its properties: the fields the rows hold
            // ids set into a multi-base-data field (an array or a list of them, or one id) are its rows: fbasedataid the record of the id
            java.util.Collection<?> ids = v instanceof Object[] ? java.util.Arrays.asList((Object[]) v) : v instanceof java.util.Collection ? (java.util.Collection<?>) v
                    : v instanceof Long && (Long) v != 0L ? java.util.List.of(v) : null;
            if (ids != null) {
                for (Object id : ids) {
                    // rows made for this entry (of type <entity>.<entry>) set as a list are the entry's rows
                    if (id instanceof DynamicObject && String.valueOf(((DynamicObject) id).getDataEntityType().getName()).endsWith("." + key)) {
                        rows.add((DynamicObject) id);
                        continue;
                    }
                    DynamicObject row = rows.addNew();
                    row.set("fbasedataid", id instanceof DynamicObject ? id : kd.bos.runner.Store.recordOfId(id));
                    row.set("fbasedataid_id", id instanceof DynamicObject ? ((DynamicObject) id).getPkValue() : id);
                }
            }
            v = rows;
            values.put(key, v);
        }
        return (DynamicObjectCollection) v;
    }

    /** A row its type's createInstance makes: a text field never set reads as "", the default of the host's text field. */
    public static DynamicObject instanceOf(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type) {
        DynamicObject row = new DynamicObject(type);
        row.instance = true;
        return row;
    }

    public String getString(Object dimNumber) {
        Object v = get(dimNumber);
        return v != null ? v.toString() : instance && !values.containsKey(keyOf(dimNumber)) && type.isText(keyOf(dimNumber)) ? "" : null;
    }

    /** Equal values read by getLong are the same Long: the host's getLong gives a long, which callers compare with ==. */
    private static final java.util.Map<Long, Long> LONGS = new java.util.concurrent.ConcurrentHashMap<>();

    public Long getLong(Object property) {
        Object v = get(property);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return LONGS.computeIfAbsent(((Number) v).longValue(), k -> k);
        }
        return v == null || v.toString().isEmpty() ? 0L : LONGS.computeIfAbsent(Long.valueOf(v.toString()), k -> k);
    }

    public boolean containsProperty(String propertyName) {
        return values.containsKey(propertyName) || getDynamicObjectType().getProperty(propertyName) != null;

    }

    public BigDecimal getBigDecimal(Object property) {
        Object v = get(property);
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        return v == null || v.toString().isEmpty() ? BigDecimal.ZERO : new BigDecimal(v.toString());
    }

    public Object get(Object property) {
        String key = keyOf(property);
        if ("seq".equals(key) && !values.containsKey(key) && rows != null && rows.contains(this)) {
            return rows.indexOf(this) + 1;
        }
        if (!values.containsKey(key) && key.endsWith("_id") && values.containsKey(key.substring(0, key.length() - 3))) { // a base-data field's id
            Object ref = values.get(key.substring(0, key.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
        }
        if (!values.containsKey(key) && values.get(key + "_id") != null) { // a base-data field set through its id: the record of the id
            return kd.bos.runner.Store.recordOfId(values.get(key + "_id"));
        }
        if ((values.get(key) instanceof Long || values.get(key) instanceof String && ((String) values.get(key)).matches("-?\\d+"))
                && kd.bos.runner.CallerCast.castType() == DynamicObject.class) {
            return kd.bos.runner.Store.recordOfId(key, values.get(key)); // a base-data field (of a record or an entry row) kept as an id, read as a record: the record
        }
        if (values.containsKey(key) || key.indexOf('.') < 0) {
            Object v = values.containsKey(key) ? values.get(key) : values.entrySet().stream() // names ignore case
                    .filter(e -> e.getKey().equalsIgnoreCase(key)).findFirst().map(java.util.Map.Entry::getValue).orElse(null);
            // an entry that holds no rows yet, read as one: the record's empty rows, as the host's object always has its entries
            return v == null && kd.bos.runner.CallerCast.castType() == DynamicObjectCollection.class ? getDynamicObjectCollection(key) : v;
        }
        Object head = get(key.substring(0, key.indexOf('.'))); // the head's name ignores case too
        Object id = head;
        head = head instanceof DynamicObject ? head : kd.bos.runner.Store.recordOfId(key.substring(0, key.indexOf('.')), head); // an id kept in a base-data field: its record
        // (its <field>.id the id it keeps, as the host reads the field's column, also where no record has it, e.g. 0)
        return head instanceof DynamicObject ? ((DynamicObject) head).get(key.substring(key.indexOf('.') + 1)) : key.endsWith(".id") && key.indexOf('.') == key.length() - 3 && id instanceof Number ? id : null;
    }

    /** The property at that index of the object's type, as the host's: its fields in order; a multi-base-data row's are pkid, fbasedataid (the record), fbasedataid_id. */
    public Object get(int index) {
        java.util.List<String> names = new java.util.ArrayList<>(values.keySet());
        if (values.containsKey("fbasedataid") && !values.containsKey("pkid")) {
            names.add(0, "pkid");
        }
        return index < names.size() ? get(names.get(index)) : null;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(long value) {
        this.parent = value;
    }

    public void set(Object dataEntityProperty, Object value) {
        String key = keyOf(dataEntityProperty);
        values.put(values.containsKey(key) ? key : values.keySet().stream().filter(key::equalsIgnoreCase).findFirst().orElse(key), value);
        if (values.containsKey(key + "_id")) { // a base-data field's id kept beside it: the host's field keeps its id with the record
            values.put(key + "_id", value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
        state.setBizChanged(key, true);
    }

    public void refreshDataEntityState() {
    }

    public int getInt(Object key) {
        Object v = get(key);
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        return v == null || v.toString().isEmpty() ? 0 : Integer.parseInt(v.toString());
    }
}
