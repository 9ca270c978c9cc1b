package kd.epm.eb.formplugin.PCPage.event.dataintegration;

public class EmptyRowEvent {

    public EmptyRowEvent() {
    }

    public void setTargetContainerKey(String sourcePanelKey) {
    }
}
