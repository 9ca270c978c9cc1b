// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.eventbus.event;

public class MemberChangeEvent {

    public MemberChangeEvent() {
    }

    public MemberChangeEvent(Long modelId, Long dimensionId, Long viewId) {
    }
}
