package kd.epm.eb.formplugin.datalock.bgmddatalockcase;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 数据锁定方案页面的基类：方案字段（体系、业务模型、组织视图、期间、版本、数据类型、审计线索）取值。
 */
public abstract class AbstractDataLockPlugin extends AbstractFormPlugin {

    /** Set while the plug-in writes an old value back, so the change it causes is skipped once. */
    public boolean reset;

    /** The model the user last picked on this page. */
    public Long getSpecialUserSelectModelId() {
        return UserSelectUtils.getUserSelectModelId(this.getView());
    }

    /** The model the user last picked, for callers working for form {@code formId}. */
    public Long getSpecialUserSelectModelId(String formId) {
        // Without a view this gives 0, so callers never get null for a missing view.
        return this.getView() == null ? Long.valueOf(0L) : getSpecialUserSelectModelId();
    }

    /** The model of the case: the "model" field, 0 when it is empty. */
    @Override
    public Long getModelId() {
        // 0 instead of null, so callers can compare without a null check.
        Long id = getIdByDoj("model");
        return id == null ? Long.valueOf(0L) : id;
    }

    /** The business model of the case, null when it is empty. */
    public Long getBizModelId() {
        return getIdByDoj("bizmodel");
    }

    /** Id of the base data in field {@code key}, null when the field is empty. */
    public Long getIdByDoj(String key) {
        Object value = this.getModel().getValue(key);
        // An empty field, or any value that is not a DynamicObject, gives null.
        return value instanceof DynamicObject ? Long.valueOf(((DynamicObject) value).getLong("id")) : null;
    }

    /** Ids of the base data chosen in multi-select field {@code key}, null when none is chosen. */
    public List<Long> getIdListByDoj(String key) {
        Object value = this.getModel().getValue(key);
        // Null, not an empty list, when nothing is chosen, so callers must check for null.
        if (!(value instanceof DynamicObjectCollection) || ((DynamicObjectCollection) value).isEmpty()) {
            return null;
        }
        List<Long> ids = new ArrayList<>(((DynamicObjectCollection) value).size());
        for (DynamicObject row : (DynamicObjectCollection) value) {
            // Rows without base data are skipped. If every row is skipped, the result is null as
            // well.
            DynamicObject baseData = row.getDynamicObject("fbasedataid");
            if (baseData != null) {
                ids.add(baseData.getLong("id"));
            }
        }
        return ids.isEmpty() ? null : ids;
    }
}
