/*
 * Keeps the F7's selected members in the page cache as one ordered map from member id to a small
 * map of fields, and redraws the "rightselect" list from it. Callers read the map with
 * getSelectedIdsFromCache, add entries with either putSelectedMember overload, write it back with
 * cacheSelectMember and then call updateSelected. The put methods only change the map passed in,
 * so nothing reaches the cache or the screen until those later calls.
 */
package kd.epm.eb.formplugin.memberf7.newf7.face;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ValueTextItem;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.list.F7SelectedList;
import kd.epm.eb.common.spread.util.GZIPUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.memberf7.newf7.SelectedMember;

import org.jetbrains.annotations.NotNull;

public interface ISelectedF7Cache {

    /**
     * 缓存已选成员数据
     *
     * @param pageCache     缓存对象
     * @param selectMembers 已选成员数据
     */
    default void cacheSelectMember(@NotNull IPageCache pageCache, Map<String, Map<String, String>> selectMembers) {
        // An empty selection removes the key instead of storing an empty map;
        // getSelectedIdsFromCache turns the missing key back into an empty map.
        if (selectMembers == null || selectMembers.isEmpty()) {
            pageCache.remove("LIST_MEMBER_CACHE_SELECT");
        } else {
            // The map is turned into JSON, GZIP-compressed and then Base64-serialized;
            // getSelectedIdsFromCache undoes these steps in reverse order.
            pageCache.put("LIST_MEMBER_CACHE_SELECT", SerializationUtils.serializeToBase64(GZIPUtils.compress(JSON.toJSONString(selectMembers))));
        }
    }

    /**
     * 获取缓存内已选的成员
     *
     * @param pageCache 缓存对象
     * @return 已选成员数据
     */
    default LinkedHashMap<String, Map<String, String>> getSelectedIdsFromCache(@NotNull IPageCache pageCache) {
        LinkedHashMap<String, Map<String, String>> selectMembers;
        String _cacheStr = pageCache.get("LIST_MEMBER_CACHE_SELECT");
        if (StringUtils.isNotEmpty(_cacheStr)) {
            _cacheStr = GZIPUtils.uncompressToString((byte[]) SerializationUtils.deSerializeFromBase64(_cacheStr));
            // Parsing into a LinkedHashMap keeps the entries in the order they appear in the JSON
            // text.
            selectMembers = JSON.parseObject(_cacheStr, LinkedHashMap.class);
        } else {
            // A new empty map is returned when nothing is cached, so callers never receive null.
            selectMembers = new LinkedHashMap<>();
        }
        return selectMembers;
    }

    /**
     * 追加已选的成员数据
     *
     * @param selectMembers 已选的成员数据
     * @param objects        选中的数据对象
     * @param memberType    成员类型
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    default void putSelectedMember(@NotNull Map<String, Map<String, String>> selectMembers,
                                   Collection<?> objects, @NotNull String memberType) {
        // Entries are keyed by id, so a repeated id replaces the fields stored earlier for it.
        if (objects == null || objects.isEmpty()) {
            return;
        }
        String pk;
        String number;
        String name;
        String showNumber = null;
        Boolean isShowNumber = null;
        for (Object _object : objects) {
            if (_object == null) {
                continue;
            }
            if (_object instanceof DynamicObject) {
                // Rows of "eb_viewmember" take their key from "memberid"; rows of any other entity
                // use "id".
                if(StringUtils.equals(((DynamicObject) _object).getDataEntityType().getName(),"eb_viewmember")){
                    pk = ((DynamicObject) _object).getString("memberid");
                }else{
                    pk = ((DynamicObject) _object).getString("id");
                }
                number = ((DynamicObject) _object).getString("number");
                name = ((DynamicObject) _object).getString("name");
                // Whether the entity has a "shownumber" property is checked on the first
                // DynamicObject only, and that answer is reused for all later ones.
                if(isShowNumber == null){
                    isShowNumber = ((DynamicObject) _object).getDataEntityType().getProperties().containsKey("shownumber");
                }
                showNumber = isShowNumber ? ((DynamicObject) _object).getString("shownumber") : null;
            } else if (_object.getClass().isArray()) {
                // Arrays must hold id, number and name as Strings in their first three slots.
                // Shorter arrays, and objects of any other kind, throw IllegalStateException.
                Object[] arrays = (Object[]) _object;
                if (arrays.length < 3) {
                    throw new IllegalStateException();
                }
                pk = (String) arrays[0];
                number = (String) arrays[1];
                name = (String) arrays[2];
            } else {
                throw new IllegalStateException();
            }
            // Each member is stored under the short keys that updateSelected reads back.
            Map<String, String> _memberData = new HashMap<>(16);
            _memberData.put("id", pk);
            _memberData.put("nu", number);
            _memberData.put("na", name);
            _memberData.put("ty", memberType);
            _memberData.put("snu",showNumber);
            selectMembers.put(pk, _memberData);
        }
    }

    /**
     * Builds a fuller entry than the collection overload by adding "sc", "ln", "le" and "ex". The
     * level is stored as its decimal string and the exclude flag as "1" or "0".
     */
    default void putSelectedMember(@NotNull Map<String, Map<String, String>> selectMembers, SelectedMember member){
        if(member == null){
            return ;
        }
        String pk = IDUtils.toString(member.getId());
        Map<String, String> _memberData = new HashMap<>(16);
        _memberData.put("id", pk);
        _memberData.put("nu", member.getNumber());
        _memberData.put("snu", member.getShowNumber());
        _memberData.put("na", member.getName());
        _memberData.put("sc", member.scope());
        _memberData.put("ty", member.getType());
        _memberData.put("ln", member.getLongNumber());
        _memberData.put("le", String.valueOf(member.getLevel()));
        _memberData.put("ex", member.isExclude() ? "1" : "0");
        selectMembers.put(pk, _memberData);
    }

    /**
     * 更新已选的成员列表
     *
     * @param formView  表单
     * @param pageCache 缓存对象
     */
    default void updateSelected(IFormView formView, IPageCache pageCache) {
        if (formView == null || pageCache == null) {
            return;
        }
        // The "rightselect" list is refilled in cached order, labelled name(showNumber),
        // or name(number) when "snu" is absent.
        F7SelectedList selectedF7 = formView.getControl("rightselect");
        Map<String, Map<String, String>> selectedMembers = getSelectedIdsFromCache(pageCache);
        List<ValueTextItem> valueTextItems = new ArrayList<>(selectedMembers.size());
        for (Map<String, String> member : selectedMembers.values()) {
            if (member.containsKey("snu")) {
                valueTextItems.add(new ValueTextItem(member.get("id"), member.get("na") + "(" + member.get("snu") + ")"));
            } else {
                valueTextItems.add(new ValueTextItem(member.get("id"), member.get("na") + "(" + member.get("nu") + ")"));
            }
        }
        // Clearing before adding makes the list mirror the cache exactly and drops items that are
        // no longer selected.
        selectedF7.removeAllItems();
        selectedF7.addItems(valueTextItems);
    }

}
