// Stand-in, not the real class: a data object type that has a name (the entity's number) and makes instances; its alias
// (table) is the one the runner's schema file names for the entity in a line "-- table of <entity>: <table>"; its properties
// are the multi-language name when that file has a table <table>_l; a field that the store's records of the entity hold is
// its property (getProperty, name ignoring case; getProperties lists them): a text or multi-language text a TextProp, any other value a plain one;
// the item type of an entry (a collection's) also has as properties the fields its rows hold.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements kd.bos.dataentity.metadata.IDataEntityType, java.io.Serializable {

    private String name;

    public String getName() {
        return name;
    }


    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    /** The rows of the entry whose item type this is. */
    private transient java.util.List<kd.bos.dataentity.entity.DynamicObject> rows;

    public DynamicObjectType(String name, java.util.List<kd.bos.dataentity.entity.DynamicObject> rows) {
        this.name = name;
        this.rows = rows;
    }

    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
        if (getAlias() != null && kd.bos.db.DB.exitsTable(null, getAlias() + "_l")) { // the name's texts in the table <table>_l of runner-db.sql
            properties.add(new DynamicLocaleProperty("name", getAlias() + "_l"));
        }
        if (rows != null) {
            rows.stream().flatMap(row -> row.getValues().keySet().stream()).distinct().forEach(field -> properties.add(new DynamicProperty(field)));
        } else if (name != null) { // the fields the store's records of the entity hold, as getProperty gives them
            kd.bos.runner.Store.find(name, null, null, 0).stream().flatMap(record -> record.getValues().keySet().stream()).distinct()
                    .map(this::getProperty).filter(java.util.Objects::nonNull).forEach(properties::add);
        }
        return properties;
    }

    public DynamicProperty getProperty(String key) {
        for (kd.bos.dataentity.entity.DynamicObject record : name == null ? java.util.List.<kd.bos.dataentity.entity.DynamicObject>of() : kd.bos.runner.Store.find(name, null, null, 0)) {
            for (java.util.Map.Entry<String, Object> field : record.getValues().entrySet()) {
                if (field.getKey().equalsIgnoreCase(key) && field.getValue() != null) {
                    DynamicProperty property = field.getValue() instanceof String || field.getValue() instanceof kd.bos.dataentity.entity.ILocaleString
                            ? new kd.bos.entity.property.TextProp(field.getKey()) : new DynamicProperty(field.getKey());
                    property.type = field.getValue().getClass();
                    return property;
                }
            }
        }
        return null;
    }

    /**
     * Always null in this stub, while the host's type gives its primary-key property.
     */
    public ISimpleProperty getPrimaryKey() {
        return null;
    }

    public Object getDisplayName() {
        return null;
    }

    /**
     * Does nothing in this stub, unlike the host's type, which adds the property to its
     * properties.
     */
    public void registerSimpleProperty(DynamicSimpleProperty pk) {
    }

    public Object createInstance() {
        return kd.bos.dataentity.entity.DynamicObject.instanceOf(this);
    }

    /** A text field of this type: a text its property (getProperty), or, for an entry's rows, in that entry of the store's records of their parent's entity. */
    public boolean isText(String key) {
        Object parent = rows instanceof kd.bos.dataentity.entity.DynamicObjectCollection ? ((kd.bos.dataentity.entity.DynamicObjectCollection) rows).getParent() : null;
        return getProperty(key) instanceof kd.bos.entity.property.TextProp || parent instanceof kd.bos.dataentity.entity.DynamicObject
                && kd.bos.runner.Store.find(parent, null, null, 0).stream().map(record -> record.getValues().get(name))
                .filter(java.util.Collection.class::isInstance).flatMap(entry -> ((java.util.Collection<?>) entry).stream())
                .anyMatch(row -> ((kd.bos.dataentity.entity.DynamicObject) row).getValues().get(key) instanceof String);
    }

    public String getAlias() {
        return name == null ? null : tables().get(name);
    }

    private static java.util.Map<String, String> tables;

    public static synchronized java.util.Map<String, String> tables() { // entity -> table
        if (tables == null) {
            tables = new java.util.HashMap<>();
            try (java.io.InputStream in = DynamicObjectType.class.getClassLoader().getResourceAsStream("runner-db.sql")) {
                if (in != null) {
                    java.util.regex.Matcher m = java.util.regex.Pattern.compile("--\\s*table of (\\S+):\\s*(\\S+)")
                            .matcher(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
                    while (m.find()) {
                        tables.put(m.group(1), m.group(2));
                    }
                }
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return tables;
    }
}
