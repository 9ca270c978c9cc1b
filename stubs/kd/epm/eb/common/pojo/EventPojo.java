// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.pojo;

import java.util.ArrayList;

public class EventPojo {

    private String pageIdString;
    private String customControlKeyString;
    private boolean preventDefaultBoolean;
    private String methodNameString;
    private EvalPojo evalPojo;
    private ArrayList eventExtraPojoList;

    public EventPojo() {
    }

    public EventPojo setPageIdString(String pageId) {
        this.pageIdString = pageId;
        return this;
    }

    public EventPojo setCustomControlKeyString(String customControlKeyString) {
        this.customControlKeyString = customControlKeyString;
        return this;
    }

    public EventPojo setPreventDefaultBoolean(boolean preventDefaultBoolean) {
        this.preventDefaultBoolean = preventDefaultBoolean;
        return this;
    }

    public EventPojo setMethodNameString(String methodNameString) {
        this.methodNameString = methodNameString;
        return this;
    }

    public EventPojo setEvalPojo(EvalPojo evalPojo) {
        this.evalPojo = evalPojo;
        return this;
    }

    public EventPojo setEventExtraPojoList(ArrayList eventExtraPojoList) {
        this.eventExtraPojoList = eventExtraPojoList;
        return this;
    }
    public String getPageIdString() {
        return pageIdString;
    }

    public String getCustomControlKeyString() {
        return customControlKeyString;
    }

    public boolean getPreventDefaultBoolean() {
        return preventDefaultBoolean;
    }

    public String getMethodNameString() {
        return methodNameString;
    }

    public EvalPojo getEvalPojo() {
        return evalPojo;
    }

    public ArrayList getEventExtraPojoList() {
        return eventExtraPojoList;
    }

}
