// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.dao.memberQuote;

public class MemberQuoteDao {

    public MemberQuoteDao() {
    }

    public MemberQuoteDao(Object modelId, Object bizCtrlRangeId, Object dimensionId, Object memberIds, Object applyBill, Object billId) {
    }

    public MemberQuoteDao(Object modelId, Object value, Object value2, Object ruleId, Object object, Object ruleCase, Object longValue) {
    }

    public void setMemberType(Object object) {
    }

    public Object setResourceId(Object sourceId) {
        return null;
    }
}
