// Stand-in, not the real class: the data model of a form opened by the runner: one data object with
// values by field name and entries (lists of rows) by entry name; setValue reports what it sets; a base-data
// field keeps what is set (a record or an id): read as a record an id gives the store record, read as a number a
// record gives its id (see read); a value the page sets once it is open raises propertyChanged on the plug-in, as the
// host's model does (not between beginInit and endInit, nor when the same value is set again, unless it is a collection).
package kd.bos.runner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;

public class RunnerModel extends kd.bos.mvc.form.FormDataModel implements IDataModel {

    private final String entityName;
    private final HostRunner runner;
    private DynamicObject data;
    private String lastEntry;
    private boolean changed;
    /** The plug-in that gets propertyChanged for the values the page sets (set by the runner when it opens the page). */
    Object plugin;
    private boolean initializing;

    @Override
    public void beginInit() {
        initializing = true;
    }

    @Override
    public void endInit() {
        initializing = false;
    }

    private void fire(String key, DynamicObject holder, int row, Object old, Object value) {
        // a collection set again (a multi-base-data field's rows, changed in place) counts as a change
        if (plugin != null && !initializing && (!java.util.Objects.equals(old, value) || value instanceof java.util.Collection)) {
            String outer = changingEntry;
            changingEntry = holder == data ? null : parentOf(key);
            runner.propertyChanged(plugin, key, holder == data ? entityName : parentOf(key), holder, row, old, value);
            changingEntry = outer;
        }
    }

    public RunnerModel(String entityName, HostRunner runner) {
        this.entityName = entityName;
        this.runner = runner;
        createNewData();
    }

    /** A property object that has only a name. */
    public static IDataEntityProperty property(String name) {
        return property(name, null);
    }

    /** A property of the entity of this name (its parent: the header or an entry): its name. */
    public static IDataEntityProperty property(String name, String parent) {
        return new IDataEntityProperty() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public kd.bos.dataentity.metadata.IDataEntityType getParent() {
                return parent == null ? null : new DynamicObjectType(parent);
            }

            @Override
            public String toString() {
                return name;
            }
        };
    }

    /** The fields the host fills in a new record: its creator and modifier (the current user), its create and modify time. */
    private static final java.util.List<String> USER_FIELDS = java.util.List.of("creator", "creater", "modifier");
    private static final java.util.List<String> TIME_FIELDS = java.util.List.of("createtime", "createdate", "modifytime", "modifydate");
    /** When the page's new record was made (null: the page holds a stored record). */
    private java.util.Date created;

    @Override
    public void createNewData() {
        DynamicObjectType type = new DynamicObjectType(entityName);
        data = new DynamicObject(type);
        data.set("id", 0L); // the primary key of a new record until it is saved
        created = new java.util.Date();
        // its creator, create time, modifier and modify time, as the host fills them: in those of these fields that the entity has (its store
        // records hold them, or runner-db.sql names them: see schemaFields); one that the page reads is one it has too (getValue)
        java.util.stream.Stream.concat(USER_FIELDS.stream(), TIME_FIELDS.stream()).filter(f -> has(type, f)).forEach(this::fill);
    }

    /** Whether the entity has the field: its store records hold it, or runner-db.sql names it (see schemaFields). */
    private static boolean has(DynamicObjectType type, String field) {
        return schemaFields(type).contains(field) || type.getProperty(field) != null;
    }

    /** The host's save: the record's modifier and modify time become the current user and now, in those of these fields that it holds or its entity has. */
    void saving() {
        java.util.Date now = new java.util.Date();
        java.util.stream.Stream.of("modifier", "modifytime", "modifydate").filter(f -> data.getValues().containsKey(f) || has(new DynamicObjectType(entityName), f))
                .forEach(f -> data.set(f, USER_FIELDS.contains(f) ? kd.bos.context.RequestContext.get().getCurrUserId() : now));
    }

    private void fill(String field) {
        data.set(field, USER_FIELDS.contains(field) ? kd.bos.context.RequestContext.get().getCurrUserId() : new java.util.Date(created.getTime()));
    }

    private static String schema; // the text of runner-db.sql

    /** The fields runner-db.sql names for the entity: the columns of its table (f<field>, f<field>id) and those of a line "-- fields of <entity>: <field>, ...". */
    private static java.util.Set<String> schemaFields(DynamicObjectType type) {
        java.util.Set<String> fields = new java.util.HashSet<>();
        if (type.getAlias() != null) {
            kd.bos.db.DB.getColumnNames(null, type.getAlias()).forEach(c -> fields.add(c.replaceAll("^f(.+?)(id)?$", "$1")));
        }
        if (schema == null) {
            try (java.io.InputStream in = RunnerModel.class.getClassLoader().getResourceAsStream("runner-db.sql")) {
                schema = in == null ? "" : new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("--\\s*fields of " + java.util.regex.Pattern.quote(type.getName()) + ":(.*)").matcher(schema);
        while (m.find()) {
            fields.addAll(java.util.Arrays.asList(m.group(1).trim().split("\\s*,\\s*")));
        }
        return fields;
    }

    /** The data of a bill opened for an existing record (the runner's pkId=<id>): that store record. */
    void load(DynamicObject record) {
        data = record;
        created = null;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return entityType != null ? entityType : new MainEntityType(entityName) { // the page's fields: a property of each field the plug-in names, read from the page's data
            @Override
            public kd.bos.dataentity.metadata.dynamicobject.DynamicProperty getProperty(String key) {
                return new kd.bos.dataentity.metadata.dynamicobject.DynamicProperty(key);
            }

            @Override
            public java.util.Map<String, kd.bos.entity.EntityType> getAllEntities() { // and an entry of each other name the plug-in names: its fields too (base data: basedata:)
                return new java.util.HashMap<>(super.getAllEntities()) {
                    @Override
                    public kd.bos.entity.EntityType get(Object entry) {
                        return containsKey(entry) ? super.get(entry) : new kd.bos.entity.EntryType() {
                            @Override
                            public String getName() {
                                return String.valueOf(entry);
                            }

                            @Override
                            public kd.bos.dataentity.metadata.dynamicobject.DynamicProperty getProperty(String key) {
                                return baseDataFields.containsKey(key) ? new kd.bos.entity.property.BasedataProp() { // its base entity the metadata's, or the one a plug-in sets (getEntityType)
                                    @Override
                                    public void setBaseEntityId(Object entity) {
                                        baseDataFields.put(key, String.valueOf(entity));
                                    }

                                    @Override
                                    public String getBaseEntityId() {
                                        return baseDataFields.get(key);
                                    }
                                } : new kd.bos.dataentity.metadata.dynamicobject.DynamicProperty(key);
                            }
                        };
                    }
                };
            }
        };
    }

    /** The type a plug-in set in getEntityType, the page's data model built from it (null: the form's own). */
    MainEntityType entityType;

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean flag) {
        return data;
    }

    /** The field's property: its parent the entry whose rows hold it, else the header. */
    @Override
    public IDataEntityProperty getProperty(String propertyName) {
        return property(propertyName, parentOf(propertyName));
    }

    /** The entity that holds the field: the entry whose rows have it, else the header (the form's entity). */
    String parentOf(String field) {
        for (java.util.Map.Entry<String, Object> e : data.getValues().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection && ((DynamicObjectCollection) e.getValue()).stream().anyMatch(r -> r.getValues().containsKey(field))) {
                return e.getKey();
            }
        }
        return entityName;
    }

    @Override
    public Object getValue(Object key) {
        String k = DynamicObject.keyOf(key);
        if (created != null && (USER_FIELDS.contains(k) || TIME_FIELDS.contains(k)) && !data.getValues().containsKey(k) && entityName.equals(parentOf(k))) {
            fill(k); // a field of the head that the host fills and the page reads: its entity has it, so its new record holds it
        }
        // a field of an entry (not of the head) whose row the user selected (rows:): the value in that current row, as the
        // host's model gives it
        for (java.util.Map.Entry<String, Object> e : data.getValues().entrySet()) {
            if (!data.getValues().containsKey(k) && currentRows.containsKey(e.getKey()) && e.getValue() instanceof DynamicObjectCollection
                    && ((DynamicObjectCollection) e.getValue()).stream().anyMatch(r -> r.getValues().containsKey(k))) {
                int row = getEntryCurrentRowIndex(e.getKey());
                return row < 0 ? null : read(((DynamicObjectCollection) e.getValue()).get(row), k);
            }
        }
        return read(data, k);
    }

    /**
     * A field's value as the plug-in reads it. The value is kept as set: a record, or an id (a custom param
     * {@code model=1L} given to setValue, {@code change:model=1}). Read as base data (cast to DynamicObject at once or
     * after keeping it in a local variable) an id gives the store record with that id, null where there is none; a
     * record read as a number (Long, Number) gives its id, and so does {@code <field>_id}; a list of ids read as a
     * DynamicObjectCollection gives multi-base-data rows ({@code fbasedataid} = the record); no value read as a
     * DynamicObjectCollection gives an empty one, read as a Boolean false, read as an OrmLocaleValue an empty text; a number read as a String gives its text.
     */
    private static Object read(DynamicObject holder, String key) {
        Object value = holder.get(key);
        if (value == null && key.endsWith("_id") && holder.get(key.substring(0, key.length() - 3)) != null) {
            value = holder.get(key.substring(0, key.length() - 3));
            return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        }
        if (value != null && !(value instanceof Number) && !(value instanceof String) && !(value instanceof DynamicObject)
                && !(value instanceof Object[]) && !(value instanceof java.util.Collection)) {
            return value;
        }
        Class<?> cast = CallerCast.castType();
        if (cast == Boolean.class && value == null) {
            return Boolean.FALSE; // a check box of a new record is unchecked
        }
        if (cast == String.class && value == null) {
            return ""; // a text field of a new record is empty
        }
        if ((cast == kd.bos.dataentity.entity.OrmLocaleValue.class || cast == kd.bos.dataentity.entity.ILocaleString.class) && value instanceof String) {
            return new kd.bos.dataentity.entity.OrmLocaleValue((String) value); // a multi-language field set from a text
        }
        if ((cast == kd.bos.dataentity.entity.OrmLocaleValue.class || cast == kd.bos.dataentity.entity.ILocaleString.class) && value == null) {
            return new kd.bos.dataentity.entity.OrmLocaleValue(""); // an empty multi-language text (of a new record: "")
        }
        if (cast == String.class && value instanceof Number) {
            return value.toString(); // a combo or text field keeps the text of a number set into it
        }
        if (cast == Integer.class && value instanceof String && ((String) value).matches("-?\\d{1,9}")) {
            return Integer.valueOf((String) value); // an integer field set from a text holds the number
        }
        if (cast == Boolean.class && ("true".equals(value) || "false".equals(value))) {
            return Boolean.valueOf((String) value); // a check box set from the text "true"/"false" holds the flag
        }
        if (cast == DynamicObject.class && (value instanceof Number || value instanceof String && ((String) value).matches("-?\\d+"))) {
            return Store.recordOfId(value);
        }
        if (value instanceof DynamicObject && cast != null && Number.class.isAssignableFrom(cast) && ((DynamicObject) value).getPkValue() != null) {
            Object id = ((DynamicObject) value).getPkValue();
            return id instanceof Long ? id : Long.valueOf(id.toString());
        }
        if (cast == DynamicObjectCollection.class && (value == null || value instanceof Object[]
                || value instanceof java.util.Collection && !(value instanceof DynamicObjectCollection))) {
            return holder.getDynamicObjectCollection(key); // the ids (or records) as rows: DynamicObject makes them
        }
        if (cast == kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection.class && !(value instanceof kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection)) {
            kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection rows = new kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection();
            rows.addAll(holder.getDynamicObjectCollection(key)); // a multi-base-data field read as the host's type of its rows
            return rows;
        }
        return value;
    }

    @Override
    public Object getValue(Object key, Object row) {
        DynamicObjectCollection rows = entryOf(DynamicObject.keyOf(key));
        if (data.getValues().containsKey(DynamicObject.keyOf(key)) && (rows == null || rows.stream().noneMatch(r -> r.getValues().containsKey(DynamicObject.keyOf(key))))) {
            return read(data, DynamicObject.keyOf(key)); // a field of the head: its value whatever the row, as the host's model gives it
        }
        int i = ((Number) row).intValue();
        return rows == null || i < 0 || i >= rows.size() ? null : read(rows.get(i), DynamicObject.keyOf(key));
    }

    @Override
    public void setValue(Object key, Object value) {
        String k = DynamicObject.keyOf(key);
        for (java.util.Map.Entry<String, Object> e : data.getValues().entrySet()) { // a field of an entry's rows: the entry's current row, as the host does
            if (!data.getValues().containsKey(k) && e.getValue() instanceof DynamicObjectCollection // (rows holding a base-data field's id hold the field)
                    && ((DynamicObjectCollection) e.getValue()).stream().anyMatch(r -> r.getValues().containsKey(k) || r.getValues().containsKey(k + "_id"))) {
                setRowValue(k, value, getEntryCurrentRowIndex(e.getKey()));
                return;
            }
        }
        if (k.endsWith("_id") && !data.getValues().containsKey(k) && !(value instanceof DynamicObject)) { // a base-data field set by its id: its record
            Object field = data.get(k.substring(0, k.length() - 3));
            setValue(k.substring(0, k.length() - 3), value == null ? null : field instanceof DynamicObject ? Store.byId(field, value) : Store.recordOfId(value));
            return;
        }
        Object old = data.get(k);
        value = decimal(value, old);
        if (value instanceof Integer && old instanceof String) {
            value = value.toString(); // a combo field (its metadata: init:<field>=str:..) keeps the text of a number set into it, as the host's
        }
        if (value instanceof Long && baseDataFields.containsKey(k)) {
            value = Store.byId(baseDataFields.get(k), value); // a base-data field (its metadata) set with an id holds its record, as the host's
        }
        if (value instanceof DynamicObjectCollection && baseDataFields.containsKey(k)) {
            value = new java.util.ArrayList<>((DynamicObjectCollection) value); // records set into a multi-base-data field (its metadata): its rows, as the host's
        }
        data.set(k, value);
        changed = true;
        runner.show("value", k + " = " + HostRunner.text(value));
        fire(k, data, 0, old, value);
    }

    @Override
    public void setValue(Object key, Object value, Object row) {
        setRowValue(DynamicObject.keyOf(key), value, ((Number) row).intValue());
    }

    @Override
    public void setValue(String key, Object value, int row, int parentRow) {
        // parentRow is ignored in this stub. The value goes to that row of whatever entry entryOf
        // finds. The host's model instead uses parentRow to pick the parent entry row whose
        // subentry rows hold the field.
        setRowValue(key, value, row);
    }

    /** The base-data fields the form's metadata names (basedata:<field>=<entity>): field → entity. */
    final java.util.Map<String, String> baseDataFields = new java.util.HashMap<>();

    /** The entity the form's metadata names for a base-data field or a list control (basedata:<key>=<entity>), or null. */
    public String metadataEntity(String key) {
        return baseDataFields.get(key);
    }

    /** The defaults of entry fields the form's metadata gives (default:<entry>.<field>=<value>): entry → field → value. */
    final java.util.Map<String, java.util.Map<String, Object>> rowDefaults = new java.util.HashMap<>();

    /**
     * A whole number set into a decimal field (one holding a decimal: its metadata's default, init:/default:): its BigDecimal, as the host's model holds it;
     * null set into it: 0 (a row's field: its default, where the form gives one), as the host's model keeps a blanked decimal.
     */
    static Object decimal(Object value, Object old) {
        return (value instanceof Long || value instanceof Integer) && old instanceof java.math.BigDecimal ? new java.math.BigDecimal(value.toString())
                : value == null && old instanceof java.math.BigDecimal ? java.math.BigDecimal.ZERO : value;
    }

    /** A new row of the entry: with the defaults of its fields. */
    DynamicObject newRow(DynamicObjectCollection rows) {
        DynamicObject row = rows.addNew();
        data.getValues().entrySet().stream().filter(e -> e.getValue() == rows).findFirst()
                .ifPresent(e -> rowDefaults.getOrDefault(e.getKey(), java.util.Map.of()).forEach(row::set));
        return row;
    }

    private void setRowValue(String key, Object value, int row) {
        if (value instanceof Long && baseDataFields.containsKey(key)) {
            value = Store.byId(baseDataFields.get(key), value); // a base-data field set with an id holds its record, as the host's
        }
        DynamicObjectCollection rows = entryOf(key);
        if (rows == null) {
            setValue(key, value);
            return;
        }
        while (rows.size() <= row) {
            newRow(rows);
        }
        Object old = rows.get(row).get(key);
        Object fieldDefault = data.getValues().entrySet().stream().filter(e -> e.getValue() == rows).findFirst()
                .map(e -> rowDefaults.getOrDefault(e.getKey(), java.util.Map.of()).get(key)).orElse(null);
        value = value == null && fieldDefault instanceof java.math.BigDecimal ? fieldDefault : decimal(value, old); // blanked: the field's default
        if (old instanceof Boolean && ("0".equals(value) || "1".equals(value))) {
            value = "1".equals(value); // a check box set from the text its table stores ("0"/"1") holds the flag, as the host's
        }
        rows.get(row).set(key, value);
        changed = true;
        runner.show("value", key + "[" + row + "] = " + HostRunner.text(value));
        fire(key, rows.get(row), row, old, value);
    }

    /** The entry of the row whose field's propertyChanged runs (null for a header field). */
    String changingEntry;

    /** The key of the entry whose rows have this field, or null (a header field). */
    String entryKeyOf(String field) {
        return data.getValues().entrySet().stream().filter(e -> e.getValue() instanceof DynamicObjectCollection
                && ((DynamicObjectCollection) e.getValue()).stream().anyMatch(r -> r.getValues().containsKey(field))).map(java.util.Map.Entry::getKey).findFirst().orElse(null);
    }

    /** The entry that holds the field: one whose rows have it, else the entry of the row being changed, else the entry used last. */
    private DynamicObjectCollection entryOf(String field) {
        DynamicObjectCollection last = null;
        for (java.util.Map.Entry<String, Object> e : data.getValues().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) e.getValue();
                if (rows.stream().anyMatch(r -> r.getValues().containsKey(field))) {
                    return rows;
                }
                if (e.getKey().equals(changingEntry != null ? changingEntry : lastEntry)) {
                    last = rows;
                }
            }
        }
        return last;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(Object entryKey) {
        lastEntry = DynamicObject.keyOf(entryKey);
        return data.getDynamicObjectCollection(lastEntry);
    }

    @Override
    public int getEntryRowCount(String key) {
        return getEntryEntity(key).size();
    }

    @Override
    public int createNewEntryRow(String key) {
        DynamicObjectCollection rows = getEntryEntity(key);
        newRow(rows);
        return rows.size() - 1;
    }

    /** Rows inserted under a row (of a tree entry): placed right after it; their indexes. */
    @Override
    public int[] batchInsertEntryRow(String key, int rowKey, int length) {
        DynamicObjectCollection rows = getEntryEntity(key);
        int[] index = new int[length];
        for (int i = 0; i < length; i++) {
            index[i] = rowKey + 1 + i;
            rows.add(index[i], new DynamicObject(rows.getDynamicObjectType()));
        }
        return index;
    }

    @Override
    public void createNewEntryRow(String key, DynamicObject rowObj) {
        getEntryEntity(key).add(rowObj);
    }

    @Override
    public int[] batchCreateNewEntryRow(Object key, Object count) {
        if (count instanceof kd.bos.entity.datamodel.TableValueSetter) {
            kd.bos.entity.datamodel.TableValueSetter vs = (kd.bos.entity.datamodel.TableValueSetter) count;
            int[] rows = new int[vs.getCount()];
            for (int i = 0; i < rows.length; i++) {
                rows[i] = createNewEntryRow(DynamicObject.keyOf(key));
                DynamicObject row = getEntryEntity(key).get(rows[i]);
                java.util.Map<String, Object> shown = new java.util.LinkedHashMap<>();
                vs.getRow(i).forEach((f, v) -> {
                    row.set(f, v);
                    if (v != null && !"".equals(v)) {
                        shown.put(f, HostRunner.text(v));
                    }
                });
                runner.show("entry row", DynamicObject.keyOf(key) + "[" + rows[i] + "] " + shown);
            }
            return rows;
        }
        int rowCount = ((Number) count).intValue();
        int[] rows = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            rows[i] = createNewEntryRow(DynamicObject.keyOf(key));
        }
        return rows;
    }

    /** Entry rows from a value setter (the host's batch create): each row is shown with its values. */
    @Override
    public void batchCreateNewEntryRow(String entryKey, Object templateSortListTableValueSetter) {
        batchCreateNewEntryRow((Object) entryKey, templateSortListTableValueSetter);
    }

    @Override
    public void deleteEntryRow(String key, int row) {
        DynamicObjectCollection rows = getEntryEntity(key);
        if (row >= 0 && row < rows.size()) {
            rows.remove(row);
        }
    }

    /** Per entry, how often rows were deleted: the rows its grid had selected before are selected no more, as in the host. */
    public final java.util.Map<String, Integer> rowDeletions = new java.util.HashMap<>();

    /** Deletes these rows (an int[] of indexes) of the entry; later rows move up. */
    @Override
    public void deleteEntryRows(Object key, Object rows) {
        DynamicObjectCollection entry = getEntryEntity(key);
        java.util.List<DynamicObject> gone = new java.util.ArrayList<>();
        for (int row : (int[]) rows) {
            if (row >= 0 && row < entry.size()) {
                gone.add(entry.get(row));
            }
        }
        entry.removeIf(r -> gone.stream().anyMatch(g -> g == r));
        rowDeletions.merge(DynamicObject.keyOf(key), 1, Integer::sum);
        runner.show("entry rows deleted", DynamicObject.keyOf(key) + " " + java.util.Arrays.toString((int[]) rows));
    }

    /** Empties the entry: as after deleteEntryRows, no row its grid had selected stays selected. */
    @Override
    public void deleteEntryData(Object key) {
        getEntryEntity(key).clear();
        rowDeletions.merge(DynamicObject.keyOf(key), 1, Integer::sum);
    }

    @Override
    public DynamicObject getEntryRowEntity(Object key, Object row) {
        DynamicObjectCollection rows = getEntryEntity(key);
        int i = ((Number) row).intValue();
        return i >= 0 && i < rows.size() ? rows.get(i) : null;
    }

    private final java.util.Map<String, Integer> currentRows = new java.util.HashMap<>();

    /** The row the user selected last in the grid of this entry (the runner's rows: event). */
    void setEntryCurrentRowIndex(String key, int row) {
        currentRows.put(key, row);
    }

    /** The entry's current row: the one the user selected, else the first (-1 when the entry has none). */
    @Override
    public int getEntryCurrentRowIndex(Object key) {
        String k = DynamicObject.keyOf(key);
        return currentRows.getOrDefault(k, data.getDynamicObjectCollection(k).isEmpty() ? -1 : 0);
    }

    @Override
    public Boolean getDataChanged() {
        return changed;
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        changed = dataChanged;
    }
}
