package kd.epm.eb.formplugin.excel.submit;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;

/**
 * The data model of a submit from the Excel add-in: there is no form behind it, so it only keeps
 * the header values set into it; its entries have no rows.
 */
public class ExcelSubMitIDataModel implements IDataModel {

    private final Map<String, Object> values = new HashMap<>(16);

    public ExcelSubMitIDataModel() {
    }

    @Override
    public Object getValue(Object key) {
        // Keys are compared as text, so a value reads back by the key's string form. A null key
        // reads null and is ignored on set.
        return key == null ? null : values.get(String.valueOf(key));
    }

    @Override
    public void setValue(Object key, Object value) {
        if (key != null) {
            values.put(String.valueOf(key), value);
        }
    }

    @Override
    public DynamicObjectCollection getEntryEntity(Object entryKey) {
        // Returns a fresh empty collection on each call, so rows added to it are not kept.
        return new DynamicObjectCollection();
    }
}
