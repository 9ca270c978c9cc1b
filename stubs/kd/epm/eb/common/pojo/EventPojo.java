// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.pojo;

import java.util.ArrayList;

public class EventPojo {

    public EventPojo() {
    }

    public EventPojo setPageIdString(Object pageId) {
        return this;
    }

    public EventPojo setCustomControlKeyString(String string) {
        return this;
    }

    public EventPojo setPreventDefaultBoolean(boolean flag) {
        return this;
    }

    public EventPojo setMethodNameString(String string) {
        return this;
    }

    public EventPojo setEvalPojo(EvalPojo evalPojo) {
        return this;
    }

    public EventPojo setEventExtraPojoList(ArrayList arrayList) {
        return this;
    }
}
