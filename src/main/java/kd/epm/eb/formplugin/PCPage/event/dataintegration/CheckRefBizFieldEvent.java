package kd.epm.eb.formplugin.PCPage.event.dataintegration;

import java.util.HashSet;
import java.util.Set;

import kd.epm.eb.formplugin.PCPage.event.PCPageEvent;

/**
 * The business field values of the mapping entry; the child clears its reference field when it
 * holds one of them (or when there are none).
 */
public class CheckRefBizFieldEvent extends PCPageEvent {

    /**
     * Starts as an empty set, so handlers can add to it without a null check. By the class rule,
     * an empty set also makes the child clear its field.
     */
    private Set<String> bizFieldsVal = new HashSet<>(16);

    public CheckRefBizFieldEvent() {
    }

    public Set<String> getBizFieldsVal() {
        return bizFieldsVal;
    }

    public void setBizFieldsVal(Set<String> bizFieldsVal) {
        this.bizFieldsVal = bizFieldsVal;
    }
}
