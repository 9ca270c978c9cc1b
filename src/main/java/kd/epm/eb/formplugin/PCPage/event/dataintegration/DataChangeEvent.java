package kd.epm.eb.formplugin.PCPage.event.dataintegration;

public class DataChangeEvent {

    public DataChangeEvent() {
    }

    public DataChangeEvent(String name) {
    }
}
