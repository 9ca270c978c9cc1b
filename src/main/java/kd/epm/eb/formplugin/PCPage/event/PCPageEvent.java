package kd.epm.eb.formplugin.PCPage.event;

/**
 * An event passed between a parent page and the child pages it shows in its containers.
 * A parent sends it to the child in {@code targetContainerKey} (to all children when none is set);
 * handlers may write results back into the event, which the sender reads after the call.
 */
public class PCPageEvent {

    /**
     * Null sends the event to every child. Only the parent-to-child direction reads this;
     * callParent ignores it.
     */
    private String targetContainerKey;

    public PCPageEvent() {
    }

    public String getTargetContainerKey() {
        return targetContainerKey;
    }

    public void setTargetContainerKey(String targetContainerKey) {
        this.targetContainerKey = targetContainerKey;
    }
}
