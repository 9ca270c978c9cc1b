// Stand-in, not the real class: an entity type with a name (the form's or entity's number); getProperty: a field its store records hold;
// its primary key the id, its display name its name; getProperties: the base-data fields runner-db.sql declares for it.
package kd.bos.entity;

import java.util.Map;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;

public class MainEntityType extends EntityType implements kd.bos.dataentity.metadata.IDataEntityType, Cloneable {

    private String name;

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        this.name = name;
    }



    public Map<String, EntityType> getAllEntities() { // the main entity by its name (its entries are not listed)
        return name == null ? new java.util.HashMap<>() : new java.util.HashMap<>(Map.of(name, this));
    }

    public void addProperty(ComboProp bdpackPrp) {
    }

    public void registerSimpleProperty(ComboProp bdpackPrp) {
    }

    public void addProperty(BooleanProp dynamicBooleanProp) {
    }

    public void registerComplexProperty(BasedataProp bdpackPrp) {
    }

    public void registerSimpleProperty(TextProp textProp1) {
    }

    public void addProperty(TextProp fieldprop) {
    }

    /** Its base-data fields as runner-db.sql declares them ("-- base data of <entity>.<field>: <entity>"): a field in the column of the entity's table that keeps a record's id (f<field>id, or f<field>). */
    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
        String table = name == null ? null : kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.tables().get(name);
        if (table == null) {
            return properties;
        }
        java.util.List<String> columns = kd.bos.db.DB.getColumnNames(null, table);
        try (java.io.InputStream in = MainEntityType.class.getClassLoader().getResourceAsStream("runner-db.sql")) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("--\\s*base data of " + java.util.regex.Pattern.quote(name) + "\\.(\\S+):\\s*(\\S+)")
                    .matcher(in == null ? "" : new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
            while (m.find()) {
                String field = m.group(1);
                String entity = m.group(2);
                String column = columns.contains("f" + field + "id") ? "f" + field + "id" : "f" + field;
                properties.add(new BasedataProp() {
                    @Override
                    public String getName() {
                        return field;
                    }

                    @Override
                    public String getAlias() {
                        return column;
                    }

                    @Override
                    public String getBaseEntityId() {
                        return entity;
                    }
                });
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return properties;
    }

    public String getName() {
        return name;
    }

    /** A field the store's records of the entity hold, as EntityType.findProperty gives it. */
    @Override
    public kd.bos.dataentity.metadata.dynamicobject.DynamicProperty getProperty(String key) {
        return name == null ? null : new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(name).getProperty(key);
    }

    public void addProperty(BasedataProp baseDataProp) {
    }

    public void addProperty(LongProp longProp) {
    }

    public Map getAllFields() {
        return null;
    }

    public kd.bos.dataentity.metadata.ISimpleProperty getPrimaryKey() { // a store record's key: its id
        return name == null ? null : new kd.bos.dataentity.metadata.ISimpleProperty() {
            public String getName() {
                return "id";
            }
        };
    }

    public LocaleString getDisplayName() { // its name (no form metadata)
        return name == null ? null : new LocaleString(name);
    }

    public Map getFields() {
        return null;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
