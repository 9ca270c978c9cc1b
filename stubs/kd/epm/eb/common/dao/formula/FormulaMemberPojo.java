// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.dao.formula;

import java.util.List;

public class FormulaMemberPojo {

    public FormulaMemberPojo() {
    }

    public FormulaMemberPojo(Object object, Object object2, Object object3) {
    }

    public void setMemberKey(Object memberKey) {
    }

    public List<DimMemberPojo> getRefDimMembers() {
        return null;
    }

    public String getMemberKey() {
        return null;
    }

    public Long getMainViewId() {
        return null;
    }

    public Object getMainDimMemberId() {
        return null;
    }

    public void setRefDimMembers(List refDimMembers) {
    }

    public void setMainDimMemberId(Object id) {
    }

    public void setMainViewId(Long viewId) {
    }

    public DimMemberPojo getRefDimMemberByDimNum(Object dimNumber) {
        return null;
    }

    public void setMainViewNumber(Object viewNumber) {
    }

    public void setRuleId(Object ruleId) {
    }

    public void addRefDimMember(Long id, String number, String longnumber, String name, String dimNum, String shortnumber, Object datasetNumber, Long viewId, String viewNumber) {
    }

    public Object getRuleId() {
        return null;
    }
}
