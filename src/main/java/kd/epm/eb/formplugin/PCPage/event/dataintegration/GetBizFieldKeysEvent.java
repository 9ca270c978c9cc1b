package kd.epm.eb.formplugin.PCPage.event.dataintegration;

import java.util.HashSet;
import java.util.Set;

import kd.epm.eb.formplugin.PCPage.event.PCPageEvent;

/**
 * Asks the parent for the business field keys used in the mapping entry.
 */
public class GetBizFieldKeysEvent extends PCPageEvent {

    /**
     * Starts as an empty set, so the parent can add keys directly. The sender reads it back after
     * callParent.
     */
    private Set<String> bizFieldKeys = new HashSet<>(16);

    public GetBizFieldKeysEvent() {
    }

    public Set<String> getBizFieldKeys() {
        return bizFieldKeys;
    }

    public void setBizFieldKeys(Set<String> bizFieldKeys) {
        this.bizFieldKeys = bizFieldKeys;
    }
}
