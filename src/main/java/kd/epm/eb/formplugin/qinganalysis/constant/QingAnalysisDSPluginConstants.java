package kd.epm.eb.formplugin.qinganalysis.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 轻分析数据源页面的常量：维度在隐藏/文本/数值区的默认归属、隐藏维度的默认成员，以及页面动态控件的标识规则。
 */
public final class QingAnalysisDSPluginConstants {

    /** Key prefix of the dynamic field created for a dimension (one per dimension). */
    public static final String CUSTOM_ITEM_PREFIX = "cus_item_";

    /** Key prefix of a value-field configuration row created on the page. */
    public static final String CUSTOM_CONFIG_PREFIX = "dsconf_";

    /**
     * The three areas a dimension item can sit in; the isCustomItem*Field checks below compare a
     * panel value against these keys by exact, case-sensitive match.
     */
    public static final String HIDE_PANEL = "hidepool";
    public static final String TEXT_PANEL = "textpool";
    public static final String VALUE_PANEL = "valuepool";

    /** Dimensions placed in the text area of a new data source. */
    public static final Set<String> DEFAULT_TEXT_FIELDS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.Account.getNumber(),
            SysDimensionEnum.Year.getNumber(), SysDimensionEnum.Period.getNumber(),
            SysDimensionEnum.BudgetPeriod.getNumber())));

    /** Dimensions placed in the value area of a new data source. */
    public static final Set<String> DEFAULT_VALUE_FIELDS = Collections.unmodifiableSet(new HashSet<>(Collections.singletonList(
            SysDimensionEnum.Metric.getNumber())));

    /** Dimensions that may not be moved into the text area. */
    private static final Set<String> NOT_TEXT_FIELDS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            SysDimensionEnum.Currency.getNumber(), SysDimensionEnum.AuditTrail.getNumber(),
            SysDimensionEnum.Version.getNumber(), SysDimensionEnum.ChangeType.getNumber(),
            SysDimensionEnum.DataType.getNumber(), SysDimensionEnum.Metric.getNumber())));

    /** Member preselected for a hidden dimension when nothing was saved for it. */
    public static final Map<String, String> DEFAULT_MEMBER;

    static {
        // InternalCompany has a default member but is not in NOT_TEXT_FIELDS, so it can still be
        // moved into the text area. The map is wrapped unmodifiable, so callers cannot change the
        // defaults.
        Map<String, String> map = new HashMap<>(8);
        map.put(SysDimensionEnum.Currency.getNumber(), "CNone");
        map.put(SysDimensionEnum.AuditTrail.getNumber(), "EntityInput");
        map.put(SysDimensionEnum.ChangeType.getNumber(), "CurrentPeriod");
        map.put(SysDimensionEnum.DataType.getNumber(), "Budget");
        map.put(SysDimensionEnum.Version.getNumber(), "VNone");
        map.put(SysDimensionEnum.InternalCompany.getNumber(), "ICNone");
        DEFAULT_MEMBER = Collections.unmodifiableMap(map);
    }

    /**
     * Holds only constants and static helpers, so it is never instantiated.
     */
    private QingAnalysisDSPluginConstants() {
    }

    /** Field key of the dynamic field of a dimension. */
    public static String createItemKey(String dimNumber) {
        // Lower-casing makes "Account" and "account" give the same key, "cus_item_account". A null
        // dimNumber throws here, so callers must guard it.
        return CUSTOM_ITEM_PREFIX + dimNumber.toLowerCase();
    }

    public static boolean isCustomItem(String propName) {
        return propName != null && propName.startsWith(CUSTOM_ITEM_PREFIX);
    }

    /** A new, unique key for a value-field configuration row. */
    public static String createDtoKey() {
        // Takes the first 16 hex characters of a random UUID with the dashes removed, so every key
        // is 7 + 16 = 23 characters long.
        return CUSTOM_CONFIG_PREFIX + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }

    public static boolean isCustomItemConfigField(String ctrlKey) {
        return ctrlKey != null && ctrlKey.startsWith(CUSTOM_CONFIG_PREFIX);
    }

    /** A dimension that is not one of the system dimensions. */
    public static boolean isUserDefineDimension(String dimNumber) {
        // Null or empty is never user-defined; any other number that SysDimensionEnum does not
        // know counts as user-defined.
        return dimNumber != null && !dimNumber.isEmpty() && SysDimensionEnum.getEnumByNumber(dimNumber) == null;
    }

    public static boolean isCustomItemHideField(String panel) {
        return HIDE_PANEL.equals(panel);
    }

    public static boolean isCustomItemTextField(String panel) {
        return TEXT_PANEL.equals(panel);
    }

    public static boolean isCustomItemValueField(String panel) {
        return VALUE_PANEL.equals(panel);
    }

    public static boolean canMove2TextPanel(String dimNumber) {
        // A null number is not in the set, so it counts as movable. Metric is both the default
        // value field and barred from the text area.
        return !NOT_TEXT_FIELDS.contains(dimNumber);
    }
}
