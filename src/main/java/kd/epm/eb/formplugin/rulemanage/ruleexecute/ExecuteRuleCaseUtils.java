package kd.epm.eb.formplugin.rulemanage.ruleexecute;

import kd.bos.form.IFormView;
import kd.epm.eb.common.pojo.ExecuteRuleCasePojo;

public class ExecuteRuleCaseUtils {

    public static void open(Object view, ExecuteRuleCasePojo executeRuleCasePojo, Object object) {
    }

    public static void openOld(IFormView view, ExecuteRuleCasePojo executeRuleCasePojo, Object object) {
    }
}
