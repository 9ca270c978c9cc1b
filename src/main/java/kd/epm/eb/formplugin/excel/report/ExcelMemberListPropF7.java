package kd.epm.eb.formplugin.excel.report;

import kd.bos.form.events.SetFilterEvent;
import kd.epm.eb.common.member.f7.MemberF7Parameter;

public class ExcelMemberListPropF7 {

    public ExcelMemberListPropF7() {
    }

    public void setView(Object view) {
    }

    public void initialize() {
    }

    public void setFilter(SetFilterEvent evt) {
    }

    public MemberF7Parameter getF7Parameter() {
        return null;
    }
}
