package kd.epm.eb.formplugin.analysereport;

import kd.epm.eb.common.member.f7.MemberF7Parameter;

public class NewF7FuzzySearchWithVarListener {

    public static Object getInstance(MemberF7Parameter memberF7Parameter) {
        return null;
    }
}
