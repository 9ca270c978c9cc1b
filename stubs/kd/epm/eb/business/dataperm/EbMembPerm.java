// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.dataperm;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.epm.eb.common.entity.memberF7.LeftTreeF7Parameter;
import kd.epm.eb.common.entity.memberF7.SingleTreeF7Parameter;

public interface EbMembPerm {

    default String getCurrentDimNumber(String key) {
        return null;
    }

    default kd.epm.eb.common.permission.pojo.DimMembPermRecord getPermRecord(kd.epm.eb.common.permission.pojo.UserInfoOnPage userInfo) {
        return null;
    }

    default void switchF7(BeforeF7SelectEvent evt, Long bizModelId, LeftTreeF7Parameter leftTreeF7Parameter) {
    }

    default void switchF7(BeforeF7SelectEvent evt, long bizModelId, LeftTreeF7Parameter leftTreeF7Parameter) {
    }

    default void switchF7(BeforeF7SelectEvent evt, Long bizModelId, SingleTreeF7Parameter singleTreeF7Parameter) {
    }

    default void switchLeftTreeF7(BeforeF7SelectEvent evt, Long bizModelId, LeftTreeF7Parameter left, kd.bos.form.CloseCallBack closeCallBack) {
    }

    default void switchLeftTreeF7(BeforeF7SelectEvent evt, long bizModelId, LeftTreeF7Parameter leftTreeF7Parameter) {
    }

    default void switchSingleTreeF7(BeforeF7SelectEvent evt, Object bizModelId, SingleTreeF7Parameter singleTreeF7Parameter) {
    }

    default void switchSingleTreeF7(BeforeF7SelectEvent evt, long bizModelId, Object singleTreeF7Parameter) {
    }

    default void switchSingleTreeF7(BeforeF7SelectEvent evt, long bizModelId, SingleTreeF7Parameter singleTreeF7Parameter) {
    }

    default void switchDimNewF7(BeforeF7SelectEvent evt, Long bizModelId, java.util.List list, boolean checkVBudDataPerm, java.util.function.Consumer<kd.epm.eb.common.member.f7.MemberF7Parameter> consumer) {
    }

    default void switchDimNewF7(BeforeF7SelectEvent evt, Long bizModelId, java.util.ArrayList list) {
    }

    default void switchDimF7(BeforeF7SelectEvent evt) {
    }

    default void addMemberF7AfterSelListener() {
    }

    default void dealMemberF7CloseCallback(kd.bos.form.field.events.AfterF7SelectEvent afterF7SelectEvent) {
    }

    default java.util.Set<String> getMemberF7KeySet() {
        return null;
    }

    default void dealSingleMemberF7Back(kd.epm.eb.common.f7.DimMemberF7SelInfo selMember) {
    }

    default java.util.Map<String, Long> getDimViewIdsFromCache() {
        return null;
    }

    default void cacheDimViewIds(java.util.Map dimViewIds) {
    }

    default void cacheDimViewIds(java.util.HashMap dimViewIds) {
    }

    default Long getDimViewIdFromCache(Object dimensionNumber) {
        return null;
    }

    default void cacheDimViewId(Object viewId, Object dimNumber) {
    }
}
