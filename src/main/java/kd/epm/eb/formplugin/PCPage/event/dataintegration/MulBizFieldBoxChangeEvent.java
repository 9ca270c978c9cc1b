package kd.epm.eb.formplugin.PCPage.event.dataintegration;

import kd.epm.eb.formplugin.PCPage.event.PCPageEvent;

/**
 * The child's multi business field switch changed. {@code isInit} is true while the page is being set up.
 */
public class MulBizFieldBoxChangeEvent extends PCPageEvent {

    private boolean isOpen;
    /**
     * Tells the state sent during page setup apart from a user change of the switch. Both flags
     * are fixed at construction.
     */
    private boolean isInit;

    public MulBizFieldBoxChangeEvent() {
    }

    public MulBizFieldBoxChangeEvent(boolean isOpen, boolean isInit) {
        this.isOpen = isOpen;
        this.isInit = isInit;
    }

    public boolean isOpen() {
        return isOpen;
    }

    public boolean isInit() {
        return isInit;
    }
}
