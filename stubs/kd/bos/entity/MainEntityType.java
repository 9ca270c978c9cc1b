// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity;

import java.util.Map;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;

public class MainEntityType {

    public <T> T getProperty(String string) {
        return null;
    }

    public Map<String, EntityType> getAllEntities() {
        return null;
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

    public DataEntityPropertyCollection getProperties() {
        return null;
    }

    public String getName() {
        return null;
    }

    public void addProperty(BasedataProp baseDataProp) {
    }

    public void addProperty(LongProp longProp) {
    }

    public Map getAllFields() {
        return null;
    }

    public Object getPrimaryKey() {
        return null;
    }

    public LocaleString getDisplayName() {
        return null;
    }

    public Map getFields() {
        return null;
    }
}
