package kd.epm.eb.formplugin.sonmodel.helper;

import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.BillList;

public class MainSubModelCacheHelper {

    public MainSubModelCacheHelper() {
    }

    public MainSubModelCacheHelper(Object pageCache, Object memberTreemodel) {
    }

    public Set<Long> getDefaultSelectIds() {
        return null;
    }

    public void cacheBillListSelect(ListSelectedRowCollection listSelectedRowCollection, BillList billList, MainSubModelCacheHelper mainSubModelCacheHelper) {
    }

    public Set<Long> getCacheUserSelectIds() {
        return null;
    }

    public void cacheUserSelectIds(Set defaultSelectIdsFromParam) {
    }

    public void cacheDefaultSelectIds(Set defaultSelectIdsFromParam) {
    }

    public void cacheBillListIdAndIndexMap(DynamicObjectCollection allRows) {
    }

    public void setUserSelect(DynamicObjectCollection data, BillList billList, MainSubModelCacheHelper mainSubModelCacheHelper, int startIndex) {
    }

    public Map<Long, Integer> getBillListIdAndIndexMap() {
        return null;
    }

    public void removePageCache() {
    }
}
