// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.eventbus.event;

public class FactoryChangeEvent {

    public FactoryChangeEvent() {
    }

    public FactoryChangeEvent(long modelId, Object dimensionId, Object parentIds, Long userId, String traceId) {
    }
}
