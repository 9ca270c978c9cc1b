// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Each setter declared here is empty and each getter declared here gives null or false, so nothing
 * set on it is read back, unlike the platform's property, which keeps what is set.
 */
public class BasedataProp extends DynamicProperty {

    public BasedataProp() {
    }

    public boolean isMustInput() {
        return false;
    }

    public String getName() {
        return null;
    }

    public void setRefIdProp(LongProp idProp) {
    }

    public void setRefIdPropName(Object name) {
    }

    public Object getRefIdProp() {
        return null;
    }

    public void setDbIgnore(boolean dbIgnore) {
    }

    public void setName(Object number) {
    }

    public void setDisplayName(LocaleString displayName) {
    }

    public void setAlias(String alias) {
    }

    public void setBaseEntityId(Object memberModel) {
    }

    public void setComplexType(Object dataEntityType) {
    }

    public String getBaseEntityId() {
        return null;
    }

    public IDataEntityType getComplexType() {
        return null;
    }

    public LocaleString getDisplayName() {
        return null;
    }

    public String getNumberProp() {
        return null;
    }

    public String getDisplayProp() {
        return null;
    }
}
