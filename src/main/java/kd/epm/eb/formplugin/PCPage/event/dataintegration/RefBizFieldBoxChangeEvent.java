package kd.epm.eb.formplugin.PCPage.event.dataintegration;

import kd.epm.eb.formplugin.PCPage.event.PCPageEvent;

/**
 * The child's assist (reference) field switch changed. {@code isInit} is true while the page is being set up.
 */
public class RefBizFieldBoxChangeEvent extends PCPageEvent {

    private boolean isOpen;
    /**
     * Tells the state sent during page setup apart from a user change of the switch. There are no
     * setters, so both flags are fixed once built.
     */
    private boolean isInit;

    public RefBizFieldBoxChangeEvent() {
    }

    public RefBizFieldBoxChangeEvent(boolean isOpen, boolean isInit) {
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
