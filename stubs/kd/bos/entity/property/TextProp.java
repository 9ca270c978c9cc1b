// Stand-in, not the real class: only what this project calls, with plain defaults; a text field of an entity
// (DynamicObjectType.getProperty). Its max length is the form's metadata, not in the data: 50, the length that the
// project's own code takes for a text property whose metadata it lacks (importplugin/CustomPropertyImport), not tuned to a run.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

public class TextProp extends kd.bos.dataentity.metadata.dynamicobject.DynamicProperty implements kd.bos.dataentity.metadata.IDataEntityProperty {

    public TextProp() {
    }

    public TextProp(String name) {
        super(name);
    }

    public void setDbIgnore(boolean dbIgnore) {
    }

    public void setDisplayName(LocaleString displayName) {
    }

    public void setAlias(String alias) {
    }

    public void setMaxLenth(Object maxLenthInteger) {
    }

    public void setName(Object keyString) {
    }

    public int getMaxLenth() {
        return 50;
    }
}
