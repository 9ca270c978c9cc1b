// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.dao.memberQuote;

import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;

public class MemberQuoteDao {

    public MemberQuoteDao() {
    }

    public MemberQuoteDao(Object modelId, Object bizCtrlRangeId, Object dimensionId, Object memberIds, Object applyBill, Object billId) {
    }

    public MemberQuoteDao(Object modelId, Object bizModelId, Object dimensionId, Object ruleId, Object memberType, Object ruleCase, Object resourceId) {
    }

    public void setMemberType(Object memberType) {
    }

    public Object setResourceId(Object sourceId) {
        return null;
    }

    public Object getMemberType() {
        return null;
    }

    public Object getDimensionId() {
        return null;
    }

    public Object getDatasetId() {
        return null;
    }

    public Object getResourceId() {
        return null;
    }

    public java.util.Set<Long> getMemberIds() {
        return null;
    }

    public MemberQuoteDao setResource(MemberQuoteResourceEnum resource) {
        return this;
    }
}
