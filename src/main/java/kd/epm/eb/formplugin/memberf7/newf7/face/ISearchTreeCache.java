package kd.epm.eb.formplugin.memberf7.newf7.face;

import java.util.HashMap;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.epm.eb.common.model.Member;

/**
 * The cursors of a tree search kept in the page cache: the member last found in the member tree
 * and the property value last found in the property tree; the next up or down search goes on
 * from them.
 */
public interface ISearchTreeCache {

    /**
     * The member-tree cursor and the property-tree cursor use separate keys, so a search of one
     * tree does not move the other tree's cursor.
     */
    String CACHE_SEARCH_TREE = "searchtree_currmember";

    String CACHE_SEARCH_PROPERTY = "searchproperty_currvalue";

    /** A null member clears the cursor. */
    default void cacheSearchTree(IPageCache pageCache, Member curr) {
        if (curr == null) {
            pageCache.remove(CACHE_SEARCH_TREE);
        } else {
            // The member is stored as Base64 text because the page cache holds strings.
            pageCache.put(CACHE_SEARCH_TREE, SerializationUtils.serializeToBase64(curr));
        }
    }

    default Member getSearchTreeByCache(IPageCache pageCache) {
        String value = pageCache.get(CACHE_SEARCH_TREE);
        // No cursor gives null, which means the search starts from the beginning.
        return value == null ? null : SerializationUtils.deSerializeFromBase64(value);
    }

    /** Keeps what the next property search pages from: the property's sequence and the value's number. */
    default void cacheSearchPropertyTree(IPageCache pageCache, DynamicObject propValue) {
        // A capacity of 8 holds the four entries without resizing.
        HashMap<String, Object> cursor = new HashMap<>(8);
        // propValue must not be null. Use clearSearchPropertyCache to drop the cursor.
        cursor.put("id", propValue.getString("id"));
        cursor.put("number", propValue.getString("number"));
        cursor.put("property.id", propValue.getString("property.id"));
        cursor.put("property.dseq", propValue.getInt("property.dseq"));
        pageCache.put(CACHE_SEARCH_PROPERTY, SerializationUtils.serializeToBase64(cursor));
    }

    default Map<String, Object> getSearchPropertyByCache(IPageCache pageCache) {
        String value = pageCache.get(CACHE_SEARCH_PROPERTY);
        return value == null ? null : SerializationUtils.deSerializeFromBase64(value);
    }

    default void clearSearchPropertyCache(IPageCache pageCache) {
        pageCache.remove(CACHE_SEARCH_PROPERTY);
    }

    /** An emptied search box starts the next search of either tree from the beginning. */
    default void clearSearchTreeCache(IPageCache pageCache) {
        // Both cursors are cleared.
        pageCache.remove(CACHE_SEARCH_TREE);
        clearSearchPropertyCache(pageCache);
    }
}
