/*
 * Drops, in place, the list rows whose in-memory field values fail the user's filters. The rows
 * stay in the same collection, so callers keep working on the shortened data. Filters on
 * properties that a row lacks are skipped, and values are compared as strings.
 */
package kd.epm.eb.formplugin.sonmodel;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * Filters on the sync fields of a sub model's list rows: these fields are filled in memory
 * (BgmdMainSubModelSyncService.renderSyncInfoToBillList), so their filters are applied to the rows, not the query.
 */
public class MainSubListDataFilterUtil {

    public static final Set<String> templateProperties = new HashSet<>(Arrays.asList("syncstatus", "syncdate"));

    public static void filterDataByUserFilter(List<QFilter> userFilter, DynamicObjectCollection data, String formId) {
        // With no filters or no data, the collection is left unchanged.
        if (userFilter == null || userFilter.isEmpty() || data == null) {
            return;
        }
        // Removal goes through the iterator, so rows can be dropped while the loop walks the
        // collection.
        Iterator<DynamicObject> it = data.iterator();
        while (it.hasNext()) {
            DynamicObject row = it.next();
            for (QFilter filter : userFilter) {
                // Filters combine as AND, so a row is removed at the first filter it fails. For
                // example, with syncstatus = "1", a row whose syncstatus is "2" is dropped.
                if (row.containsProperty(filter.getProperty()) && !match(row.get(filter.getProperty()), filter.getCP(), filter.getValue())) {
                    it.remove();
                    break;
                }
            }
        }
    }

    private static boolean match(Object value, String cp, Object expected) {
        // A null field value is compared as an empty string.
        String v = value == null ? "" : String.valueOf(value);
        if (expected instanceof Collection || expected instanceof Object[]) {
            Collection<?> values = expected instanceof Collection ? (Collection<?>) expected : Arrays.asList((Object[]) expected);
            // Both sides are compared as strings, so a Long 5 matches "5".
            boolean in = values.stream().anyMatch(e -> Objects.equals(v, String.valueOf(e)));
            // Only "not in" (in any case) negates the membership test; every other operator on a
            // collection means "in".
            return "not in".equalsIgnoreCase(cp) ? !in : in;
        }
        String e = expected == null ? "" : String.valueOf(expected);
        if ("!=".equals(cp) || "<>".equals(cp)) {
            return !v.equals(e);
        }
        if ("like".equalsIgnoreCase(cp)) {
            // Every % is removed and a substring test follows, so "%abc%" matches any value
            // containing "abc".
            return v.contains(e.replace("%", ""));
        }
        // Every other operator, including "=", means string equality.
        return v.equals(e);
    }
}
