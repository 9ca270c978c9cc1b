package kd.epm.eb.formplugin.dataModelTrans.util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;

/**
 * The base-data fields of the transported forms as the metadata describes them: which column of a
 * form's table refers to which other form, and that form's table.
 */
public class DataModelMetaDataFields {

    /**
     * One shared instance; it holds no state.
     */
    private static final DataModelMetaDataFields INSTANCE = new DataModelMetaDataFields();

    public static DataModelMetaDataFields getInstance() {
        return INSTANCE;
    }

    /** The single base-data fields of the form's header: column (upper case) to the table of the form it refers to. */
    public Map<String, String> getBaseFieldByFormID(String entityName, Object object) {
        // Insertion order keeps the columns in the metadata's property order. A later property
        // with the same column replaces the earlier one.
        Map<String, String> fields = new LinkedHashMap<>(16);
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
        // An unknown entity gives an empty map, not null.
        if (type == null || type.getProperties() == null) {
            return fields;
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof BasedataProp) {
                // false reads the property's own column, not a link table.
                Map<String, String> info = getFieldInfoMap(property, false);
                // Fields whose table cannot be resolved are left out, so every value in the result
                // is a table name.
                if (info.get("fielddbname") != null && info.get("tablename") != null) {
                    fields.put(info.get("fielddbname"), info.get("tablename"));
                }
            }
        }
        return fields;
    }

    /**
     * A base-data field: "fieldtype" the form it refers to, "tablename" that form's table and
     * "fielddbname" its column, or for a multi-select field the table that holds its links.
     * Empty for any other field.
     */
    public Map<String, String> getFieldInfoMap(IDataEntityProperty iDataEntityProperty, Boolean isMultBaseField) {
        Map<String, String> info = new HashMap<>(4);
        BasedataProp baseProp = null;
        String dbName = null;
        // Only an explicit TRUE selects the multi-select reading. Null is taken as false.
        if (Boolean.TRUE.equals(isMultBaseField) && iDataEntityProperty instanceof MulBasedataProp) {
            DynamicObjectType itemType = ((MulBasedataProp) iDataEntityProperty).getItemType();
            // The link rows refer to the base data through their "fbasedataid" property, and the
            // item type's alias is the link table.
            if (itemType != null && itemType.getProperty("fbasedataid") instanceof BasedataProp) {
                baseProp = (BasedataProp) itemType.getProperty("fbasedataid");
                dbName = itemType.getAlias();
            }
        } else if (iDataEntityProperty instanceof BasedataProp) {
            baseProp = (BasedataProp) iDataEntityProperty;
            dbName = baseProp.getAlias();
        }
        // Any missing piece gives an empty map, which callers read as "not a base-data field".
        if (baseProp == null || baseProp.getBaseEntityId() == null || dbName == null) {
            return info;
        }
        // The transport's own table name comes first. Only for a form it does not know is the
        // referred entity's table alias used.
        String tableName = DataModelTransEnum.getTableNameByFormID(baseProp.getBaseEntityId());
        if (tableName == null && baseProp.getComplexType() instanceof DynamicObjectType) {
            tableName = ((DynamicObjectType) baseProp.getComplexType()).getAlias();
        }
        info.put("fieldtype", baseProp.getBaseEntityId());
        // Columns are kept in upper case and tables in lower case, the same convention the period
        // date config uses.
        info.put("fielddbname", dbName.toUpperCase(Locale.ROOT));
        // "tablename" can be absent while the other two keys are set.
        if (tableName != null) {
            info.put("tablename", tableName.toLowerCase(Locale.ROOT));
        }
        return info;
    }
}
