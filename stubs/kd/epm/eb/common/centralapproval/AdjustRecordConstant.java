// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.centralapproval;

public enum AdjustRecordConstant {
    REJECT_FIX_FIELD_KEYS, PRE_FILED_KEYS, APPROVE_PLAN_FILED_KEYS, ADJUST_FIX_FIELD_KEYS, BASE_FIELD_KEYS, BASE_ENTITY_ID, DATE_FIELD_KEYS, TEXT_FIELD_KEYS, NUMBER_FIELD_KEYS;

    public static Object REJECT_FIX_FIELD_NAMES;

    public static Object PRE_FILED_NAMES;

    public static Object APPROVE_NODE_NAME_KEYS;

    public static Object APPROVE_NODE_NAMEs;

    public static Object APPROVE_PLAN_FILED_NAMES;

    public static Object ADJUST_FIX_FIELD_NAMES;

    public boolean contains(String fieldKey) {
        return false;
    }

    public Object get(Object index) {
        return null;
    }

    public Object indexOf(String fieldKey) {
        return null;
    }
}
