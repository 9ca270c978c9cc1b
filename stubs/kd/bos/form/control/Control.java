// Stand-in, not the real class: a control with its key, view, model and the listeners added to it.
package kd.bos.form.control;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.ClosedCallBackEvent;

public class Control {
    protected String key;
    private Object view;
    private Object model;
    private final java.util.List<Object> listeners = new java.util.ArrayList<>();

    /** The listeners added to this control (stand-in: the runner calls them on the control's events). */
    public java.util.List<Object> getRunnerListeners() {
        return listeners;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Object getView() {
        return view;
    }

    public Control() {
    }

    public String getKey() {
        return key;
    }

    public IDataModel getModel() {
        return model instanceof IDataModel ? (IDataModel) model : null;
    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    }

    public void setView(Object view) {
        this.view = view;
    }

    public void setModel(Object model) {
        this.model = model;
    }

    public void setDraggable(boolean draggable) {
    }

    public void setDroppable(boolean droppable) {
    }
}
