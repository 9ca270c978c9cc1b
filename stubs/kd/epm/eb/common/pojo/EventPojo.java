// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.pojo;

import java.util.ArrayList;

public class EventPojo {

    public EventPojo() {
    }

    public void setPageIdString(Object pageId) {
    }

    public void setCustomControlKeyString(String string) {
    }

    public void setPreventDefaultBoolean(boolean flag) {
    }

    public void setMethodNameString(String string) {
    }

    public void setEvalPojo(EvalPojo evalPojo) {
    }

    public void setEventExtraPojoList(ArrayList arrayList) {
    }
}
