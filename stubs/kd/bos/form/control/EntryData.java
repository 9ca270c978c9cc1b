// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.control;

import kd.bos.dataentity.entity.DynamicObject;

public class EntryData {

    public DynamicObject[] getDataEntitys() {
        return null;
    }

    public int getEndIndex() {
        return 0;
    }

    public int getStartIndex() {
        return 0;
    }

    public java.util.Map<String, Object> getData() {
        return null;
    }
}
