package kd.epm.eb.formplugin.rulemanage.dynamic;

import kd.bos.form.events.HyperLinkClickEvent;
import kd.epm.eb.common.pojo.DynamicEntryEntityPojo;

public class DynamicInterface {

    public void hyperLinkClick(DynamicEntryEntityPojo dynamicEntryEntityPojo, HyperLinkClickEvent hyperLinkClickEvent, Object view) {
    }
}
