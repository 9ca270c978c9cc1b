// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.eventbus.event;

public class PropValueChangeEvent {

    public PropValueChangeEvent() {
    }

    public PropValueChangeEvent(Long modelId) {
    }
}
