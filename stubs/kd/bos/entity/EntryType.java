// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity;

import java.util.Map;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;

/**
 * Properties added here are dropped and getFields gives null; the real entry type keeps and
 * returns them.
 */
public class EntryType extends EntityType {

    public void createPropIndexs() {
    }

    public void setDbIgnore(boolean dbIgnore) {
    }

    public void addProperty(BooleanProp dynamicBooleanProp) {
    }

    public void addProperty(BasedataProp basedataProp) {
    }

    public void addProperty(LongProp longProp) {
    }

    public void addProperty(FieldProp dynamicFieldProp) {
    }

    public void addProperty(ComboProp dynamicComboFieldProp) {
    }

    public void addProperty(TextProp dynamicTextProp) {
    }

    public Map<String, IDataEntityProperty> getFields() {
        return null;
    }
}
