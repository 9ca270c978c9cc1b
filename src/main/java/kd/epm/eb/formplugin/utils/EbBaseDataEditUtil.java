/*
 * Resets the filters of base-data edit controls on a form. It scans the page cache for filter keys
 * and replaces the filter list of each matching control with an empty one, leaving the cache
 * entries in place.
 */
package kd.epm.eb.formplugin.utils;

import java.util.ArrayList;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.field.BasedataEdit;

/**
 * 基础资料控件过滤条件缓存工具类
 */
public class EbBaseDataEditUtil {

    /**
     *     清空基础资料过滤条件缓存
     *
     * @param formView
     */
    public static void clearBaseDataQfilterCache(final IFormView formView) {
        IPageCache pageCache = formView.getService(IPageCache.class);
        pageCache.getAll().entrySet().stream().filter(entry -> entry.getKey().endsWith("prop_qfilter")).forEach(entry -> {
            String key = entry.getKey();
            // Cutting the 13-character suffix turns a key such as org_prop_qfilter into the
            // control key org. Keys whose control cannot be found are skipped.
            BasedataEdit basedataEdit = (BasedataEdit) formView.getControl(key.substring(0, key.length() - "_prop_qfilter".length()));
            if (basedataEdit != null) {
                basedataEdit.setQFilters(new ArrayList<>(16));
            }
        });
    }
}
