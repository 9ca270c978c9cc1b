// Stand-in, not the real class: only what this project calls, with plain defaults; the switch*F7 methods open the member F7 page
// (epm_memberf7list, Member_F7_Param: the page's model, the field's dimension, the business model and the tree parameter's settings)
// instead of the field's list; addMemberF7AfterSelListener adds the page to its member F7 fields (getMemberF7KeySet), whose pick
// dealMemberF7CloseCallback hands to dealSingleMemberF7Back; the dimension -> view id map is kept in the page cache ("dimViewIds").
package kd.epm.eb.business.dataperm;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.epm.eb.common.entity.memberF7.LeftTreeF7Parameter;
import kd.epm.eb.common.entity.memberF7.SingleTreeF7Parameter;

public interface EbMembPerm {

    default String getCurrentDimNumber(String key) {
        return null;
    }

    default void switchF7(BeforeF7SelectEvent evt, Long bizModelId, LeftTreeF7Parameter leftTreeF7Parameter) {
        openMemberF7(evt, bizModelId, leftTreeF7Parameter == null ? null : leftTreeF7Parameter.getValues());
    }

    default void switchF7(BeforeF7SelectEvent evt, long bizModelId, LeftTreeF7Parameter leftTreeF7Parameter) {
        switchF7(evt, Long.valueOf(bizModelId), leftTreeF7Parameter);
    }

    default void switchF7(BeforeF7SelectEvent evt, Long bizModelId, SingleTreeF7Parameter singleTreeF7Parameter) {
        openMemberF7(evt, bizModelId, singleTreeF7Parameter == null ? null : singleTreeF7Parameter.getValues());
    }

    default void switchLeftTreeF7(BeforeF7SelectEvent evt, Long bizModelId, LeftTreeF7Parameter left, kd.bos.form.CloseCallBack closeCallBack) {
        evt.getFormShowParameter().setCloseCallBack(closeCallBack);
        switchF7(evt, bizModelId, left);
    }

    default void switchLeftTreeF7(BeforeF7SelectEvent evt, long bizModelId, LeftTreeF7Parameter leftTreeF7Parameter) {
        switchF7(evt, Long.valueOf(bizModelId), leftTreeF7Parameter);
    }

    default void switchSingleTreeF7(BeforeF7SelectEvent evt, Object bizModelId, SingleTreeF7Parameter singleTreeF7Parameter) {
        openMemberF7(evt, bizModelId, singleTreeF7Parameter == null ? null : singleTreeF7Parameter.getValues());
    }

    default void switchSingleTreeF7(BeforeF7SelectEvent evt, long bizModelId, Object singleTreeF7Parameter) {
        switchSingleTreeF7(evt, (Object) bizModelId, (SingleTreeF7Parameter) singleTreeF7Parameter);
    }

    default void switchSingleTreeF7(BeforeF7SelectEvent evt, long bizModelId, SingleTreeF7Parameter singleTreeF7Parameter) {
        switchSingleTreeF7(evt, (Object) bizModelId, singleTreeF7Parameter);
    }

    default void switchDimNewF7(BeforeF7SelectEvent evt, Long bizModelId, java.util.List dataSetIds, boolean checkVBudDataPerm, java.util.function.Consumer<kd.epm.eb.common.member.f7.MemberF7Parameter> consumer) {
    }

    default void switchDimNewF7(BeforeF7SelectEvent evt, Long bizModelId, java.util.ArrayList dataSetIds) {
    }

    default void switchDimF7(BeforeF7SelectEvent evt) {
    }

    default void addMemberF7AfterSelListener() {
        if (this instanceof kd.bos.form.plugin.AbstractFormPlugin && this instanceof kd.bos.form.field.events.AfterF7SelectListener && getMemberF7KeySet() != null) {
            for (String key : getMemberF7KeySet()) {
                Object field = ((kd.bos.form.plugin.AbstractFormPlugin) this).getView().getControl(key);
                if (field instanceof kd.bos.form.field.BasedataEdit) {
                    ((kd.bos.form.field.BasedataEdit) field).addAfterF7SelectListener((kd.bos.form.field.events.AfterF7SelectListener) this);
                }
            }
        }
    }

    default void dealMemberF7CloseCallback(kd.bos.form.field.events.AfterF7SelectEvent afterF7SelectEvent) {
        Object field = afterF7SelectEvent.getSource();
        String key = field instanceof kd.bos.form.control.Control ? ((kd.bos.form.control.Control) field).getKey() : null;
        if (key != null && getMemberF7KeySet() != null && getMemberF7KeySet().contains(key) && afterF7SelectEvent.getListSelectedRowCollection() != null
                && !afterF7SelectEvent.getListSelectedRowCollection().isEmpty()) {
            dealSingleMemberF7Back(new kd.epm.eb.common.f7.DimMemberF7SelInfo(key, memberF7DimNumber(key), getDimViewIdFromCache(memberF7DimNumber(key))));
        }
    }

    /** The dimension of a member F7 field: the page's, else the system dimension named as the field. */
    private String memberF7DimNumber(String key) {
        String dimNumber = getCurrentDimNumber(key);
        kd.epm.eb.common.enums.SysDimensionEnum dimension = kd.epm.eb.common.enums.SysDimensionEnum.getEnumByNumberIgnoreCase(key);
        return dimNumber != null || dimension == null ? dimNumber : dimension.getNumber();
    }

    /** The member F7 page instead of the field's list; a close callback that the caller set stays on it. */
    private void openMemberF7(BeforeF7SelectEvent evt, Object bizModelId, java.util.Map<String, Object> settings) {
        Long modelId = this instanceof kd.epm.eb.common.utils.CommonMethod ? ((kd.epm.eb.common.utils.CommonMethod) this).getModelId() : null;
        kd.epm.eb.common.member.f7.MemberF7Parameter f7Param = kd.epm.eb.business.memberf7.NewF7Utils.singleF7(modelId, memberF7DimNumber(evt.getProperty().getName()));
        f7Param.setBusModelId(bizModelId);
        if (settings != null) {
            f7Param.setMultiSelect(Boolean.TRUE.equals(settings.get("multiple")));
            f7Param.setOnlySelLeaf(settings.get("onlyLeaf"));
            f7Param.setViewId(settings.get("viewId"));
            settings.forEach(f7Param.getValues()::putIfAbsent);
        }
        evt.getFormShowParameter().setFormId("epm_memberf7list");
        evt.getFormShowParameter().setCustomParam("Member_F7_Param", com.alibaba.fastjson.JSON.toJSONString(f7Param));
    }

    default java.util.Set<String> getMemberF7KeySet() {
        return null;
    }

    default void dealSingleMemberF7Back(kd.epm.eb.common.f7.DimMemberF7SelInfo selMember) {
    }

    /** The dimension -> view id map kept in the page cache ("dimViewIds"); empty when none is kept. */
    default java.util.Map<String, Long> getDimViewIdsFromCache() {
        java.util.Map<String, Long> dimViewIds = new java.util.HashMap<>(16);
        String json = ((kd.bos.form.plugin.AbstractFormPlugin) this).getView().getPageCache().get("dimViewIds");
        if (json != null) {
            com.alibaba.fastjson.JSON.parseObject(json).forEach((k, v) -> dimViewIds.put(k, v == null ? null : Long.valueOf(v.toString())));
        }
        return dimViewIds;
    }

    default void cacheDimViewIds(java.util.Map dimViewIds) {
        ((kd.bos.form.plugin.AbstractFormPlugin) this).getView().getPageCache().put("dimViewIds", com.alibaba.fastjson.JSON.toJSONString(dimViewIds));
    }

    default void cacheDimViewIds(java.util.HashMap dimViewIds) {
        cacheDimViewIds((java.util.Map) dimViewIds);
    }

    default Long getDimViewIdFromCache(Object dimensionNumber) {
        return getDimViewIdsFromCache().get(String.valueOf(dimensionNumber));
    }

    default void cacheDimViewId(Object viewId, Object dimNumber) {
        java.util.Map<String, Long> dimViewIds = getDimViewIdsFromCache();
        dimViewIds.put(String.valueOf(dimNumber), viewId == null ? null : Long.valueOf(viewId.toString()));
        cacheDimViewIds(dimViewIds);
    }
}
