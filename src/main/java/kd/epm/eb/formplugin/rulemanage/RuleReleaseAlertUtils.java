package kd.epm.eb.formplugin.rulemanage;

import kd.bos.form.CloseCallBack;
import kd.epm.eb.common.pojo.RuleReleaseAlertPojo;

public class RuleReleaseAlertUtils {

    public static void open(Object view, RuleReleaseAlertPojo ruleReleaseAlertPojo, CloseCallBack closeCallBack) {
    }
}
