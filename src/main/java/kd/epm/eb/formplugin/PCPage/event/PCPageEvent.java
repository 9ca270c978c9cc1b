package kd.epm.eb.formplugin.PCPage.event;

public class PCPageEvent {

    public PCPageEvent() {
    }
}
