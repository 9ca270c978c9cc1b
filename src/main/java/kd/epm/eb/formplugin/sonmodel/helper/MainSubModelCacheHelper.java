package kd.epm.eb.formplugin.sonmodel.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IPageCache;
import kd.bos.list.BillList;
import kd.epm.eb.common.utils.IDUtils;

/**
 * Keeps, per list form of the sub model wizard (template, examine, business rule trees), the ids
 * selected by default, the ids the user selected and the row index of each id of the list, in a
 * page cache under keys prefixed with the form id. Values are Base64 serialized, so ids stay Long.
 */
public class MainSubModelCacheHelper {

    /**
     * Key suffixes. Prefixed with the form id, they let each list form keep its own entries in one
     * page cache; for example, form "T" uses "T_userSelectIds".
     */
    private static final String DEFAULT_SELECT_IDS = "_defaultSelectIds";
    private static final String USER_SELECT_IDS = "_userSelectIds";
    private static final String ID_INDEX_MAP = "_billListIdAndIndexMap";

    private IPageCache pageCache;

    private String memberTreemodel;

    /**
     * The cache methods need the page cache and form id that the other constructor sets.
     */
    public MainSubModelCacheHelper() {
    }

    public MainSubModelCacheHelper(IPageCache pageCache, String memberTreemodel) {
        this.pageCache = pageCache;
        this.memberTreemodel = memberTreemodel;
    }

    public Set<Long> getDefaultSelectIds() {
        return getIds(DEFAULT_SELECT_IDS);
    }

    public void cacheDefaultSelectIds(Set<?> defaultSelectIds) {
        putIds(DEFAULT_SELECT_IDS, defaultSelectIds);
    }

    public Set<Long> getCacheUserSelectIds() {
        return getIds(USER_SELECT_IDS);
    }

    public void cacheUserSelectIds(Set<?> userSelectIds) {
        putIds(USER_SELECT_IDS, userSelectIds);
    }

    /**
     * The rows selected in the list become the user's selection; without the event's rows, the
     * list's own selection is read.
     */
    public void cacheBillListSelect(ListSelectedRowCollection listSelectedRowCollection, BillList billList, MainSubModelCacheHelper mainSubModelCacheHelper) {
        ListSelectedRowCollection rows = listSelectedRowCollection != null ? listSelectedRowCollection : billList.getSelectedRows();
        Set<Long> ids = new HashSet<>(16);
        if (rows != null) {
            for (ListSelectedRow row : rows) {
                // Primary keys are stored as Long, so later contains checks against getLong ids
                // match.
                ids.add(IDUtils.toLong(row.getPrimaryKeyValue()));
            }
        }
        // Replaces the whole user selection rather than adding to it; no rows caches an empty set.
        // It writes to the given helper.
        mainSubModelCacheHelper.cacheUserSelectIds(ids);
    }

    /**
     * Maps each row's id to its index in the list; a null collection leaves an empty map.
     */
    public void cacheBillListIdAndIndexMap(DynamicObjectCollection allRows) {
        Map<Long, Integer> idAndIndex = new HashMap<>(16);
        if (allRows != null) {
            for (int i = 0; i < allRows.size(); i++) {
                // A duplicate id keeps its last index.
                idAndIndex.put(allRows.get(i).getLong("id"), i);
            }
        }
        pageCache.put(key(ID_INDEX_MAP), SerializationUtils.serializeToBase64(idAndIndex));
    }

    public Map<Long, Integer> getBillListIdAndIndexMap() {
        String value = pageCache.get(key(ID_INDEX_MAP));
        // When nothing is cached, this returns a new empty map, never null.
        return value == null ? new HashMap<>(16) : SerializationUtils.deSerializeFromBase64(value);
    }

    /**
     * Selects in the list the rows of data (shown from startIndex on) that the user has selected.
     */
    public void setUserSelect(DynamicObjectCollection data, BillList billList, MainSubModelCacheHelper mainSubModelCacheHelper, int startIndex) {
        Set<Long> userSelectIds = mainSubModelCacheHelper.getCacheUserSelectIds();
        // With an empty user selection the list's current selection is left untouched and nothing
        // is cleared.
        if (data == null || billList == null || userSelectIds.isEmpty()) {
            return;
        }
        List<Integer> indexes = new ArrayList<>(16);
        for (int i = 0; i < data.size(); i++) {
            DynamicObject row = data.get(i);
            if (userSelectIds.contains(row.getLong("id"))) {
                // Row i of this page is list row startIndex + i. For example, on a page starting
                // at 20, row 3 is 23.
                indexes.add(startIndex + i);
            }
        }
        if (!indexes.isEmpty()) {
            billList.selectRows(indexes.stream().mapToInt(Integer::intValue).toArray());
        }
    }

    /**
     * Removes only this form's three entries; other forms' keys stay.
     */
    public void removePageCache() {
        pageCache.remove(key(DEFAULT_SELECT_IDS));
        pageCache.remove(key(USER_SELECT_IDS));
        pageCache.remove(key(ID_INDEX_MAP));
    }

    private String key(String suffix) {
        return memberTreemodel + suffix;
    }

    private Set<Long> getIds(String suffix) {
        String value = pageCache.get(key(suffix));
        // When nothing is cached, this returns a new empty set, never null.
        return value == null ? new HashSet<>(16) : SerializationUtils.deSerializeFromBase64(value);
    }

    /** Ids read from a JSON parameter may be Integers; they are kept as Long. */
    private void putIds(String suffix, Set<?> ids) {
        Set<Long> longIds = new HashSet<>(16);
        if (ids != null) {
            for (Object id : ids) {
                // For example, an Integer 7 read from JSON becomes 7L, which matches the ids read
                // with getLong.
                longIds.add(IDUtils.toLong(id));
            }
        }
        pageCache.put(key(suffix), SerializationUtils.serializeToBase64(longIds));
    }
}
