package kd.epm.eb.formplugin.rulemanage.eventbus;

import com.google.common.eventbus.EventBus;

/**
 * The bus that rule events go through: listeners register once, events are delivered to them in
 * the posting thread.
 */
public class RuleEventBusUtils {

    private static final EventBus EVENT_BUS = new EventBus("ruleEventBus");

    /**
     * Registration is process-wide because the bus is static, so a registered listener stays
     * reachable as long as this class is loaded.
     */
    public static void register(Object listener) {
        EVENT_BUS.register(listener);
    }

    public static void post(RuleEvent ruleEvent) {
        // Delivery is synchronous on the caller's thread. An exception thrown by a subscriber is
        // logged by the bus, not rethrown to the poster.
        EVENT_BUS.post(ruleEvent);
    }
}
