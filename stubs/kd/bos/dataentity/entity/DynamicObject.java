// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObject {

    public DynamicObject(Object dynamicObjectType) {
    }

    public DynamicObject(Object dynamicObjectType, Object object) {
    }

    public DynamicObject() {
    }

    public boolean getBoolean(Object periodNumber) {
        return false;
    }

    public Object getPkValue() {
        return null;
    }

    public IDataEntityType getDataEntityType() {
        return null;
    }

    public Date getDate(String string) {
        return null;
    }

    public ILocaleString getLocaleString(String string) {
        return null;
    }

    public DataEntityState getDataEntityState() {
        return null;
    }

    public <T> T getDynamicObjectType() {
        return null;
    }

    public DynamicObject getDynamicObject(Object object) {
        return null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(Object groupKey) {
        return null;
    }

    public String getString(Object dimNumber) {
        return null;
    }

    public Long getLong(Object object) {
        return null;
    }

    public boolean containsProperty(String string) {
        return false;
    }

    public BigDecimal getBigDecimal(Object object) {
        return null;
    }

    public Object get(Object property) {
        return null;
    }

    public Object getParent() {
        return null;
    }

    public void setParent(long value) {
    }

    public void set(Object dataEntityProperty, Object object) {
    }

    public void refreshDataEntityState() {
    }

    public int getInt(Object key) {
        return 0;
    }
}
