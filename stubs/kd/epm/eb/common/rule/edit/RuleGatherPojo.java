// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.rule.edit;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;

public class RuleGatherPojo {

    private List<DynamicObject> ruleDojList;
    private List<DynamicObject> formulaMemberDojList;
    private List<DynamicObject> formulaMemberDojByFunction;
    private List<DynamicObject> functionDojList;
    private List<MemberQuoteDao> memberQuoteDaoList;

    public RuleGatherPojo setRuleDojList(List<DynamicObject> ruleDojList) {
        this.ruleDojList = ruleDojList;
        return this;
    }

    public RuleGatherPojo setFormulaMemberDojList(List<DynamicObject> formulaMemberDojList) {
        this.formulaMemberDojList = formulaMemberDojList;
        return this;
    }

    public RuleGatherPojo setFormulaMemberDojByFunction(List<DynamicObject> formulaMemberDojByFunction) {
        this.formulaMemberDojByFunction = formulaMemberDojByFunction;
        return this;
    }

    public RuleGatherPojo setFunctionDojList(List<DynamicObject> functionDojList) {
        this.functionDojList = functionDojList;
        return this;
    }

    public RuleGatherPojo setMemberQuoteDaoList(List<MemberQuoteDao> memberQuoteDaoList) {
        this.memberQuoteDaoList = memberQuoteDaoList;
        return this;
    }

    public List<DynamicObject> getRuleDojList() {
        return ruleDojList;
    }

    public List<DynamicObject> getFormulaMemberDojList() {
        return formulaMemberDojList;
    }

    public List<DynamicObject> getFunctionDojList() {
        return functionDojList;
    }

    public List<DynamicObject> getFormulaMemberDojByFunction() {
        return formulaMemberDojByFunction;
    }

    public List<MemberQuoteDao> getMemberQuoteDaoList() {
        return memberQuoteDaoList;
    }
}
