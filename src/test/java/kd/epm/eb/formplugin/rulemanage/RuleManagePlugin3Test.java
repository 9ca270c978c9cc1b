/*
 * Calls the rule page's custom-event handler directly instead of opening the page through the
 * host. The plugin gets a runner view for eb_rulemanage5 and a model holding one read-only row,
 * and the delete event must end in a tip naming that row's number.
 */
package kd.epm.eb.formplugin.rulemanage;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;

import kd.bos.form.FormShowParameter;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.runner.HostRunner;
import kd.bos.runner.RunnerView;
import kd.bos.runner.Store;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.utils.base.JsonUtils;
import org.junit.jupiter.api.Test;

/** The rule page as its custom control calls it: the control sends the page's model with the event. */
class RuleManagePlugin3Test {

    @Test
    void aReadOnlyRuleIsNotDeleted() {
        Store.clear();
        HostRunner runner = new HostRunner(new PrintStream(OutputStream.nullOutputStream()));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_rulemanage5");
        RuleManagePlugin3 plugin = new RuleManagePlugin3();
        // The view sends the plugin's messages to runner, and runner.shown() is the list the final
        // assertion reads.
        plugin.setView(new RunnerView(runner, parameter, "eb_rulemanage5"));

        RuleManageRowPojo row = new RuleManageRowPojo().setIdString("11").setNumberString("R001").setReadOnlyBoolean(true);
        ModelPojo modelPojo = new ModelPojo().setRuleManageRowPojoList(new ArrayList<>(Collections.singletonList(row)));
        // The focus id equals the row's id string, so the delete event targets this read-only row.
        modelPojo.setFocusIdString("11");
        // The model is serialized to JSON, in the same form the custom control sends it.
        plugin.customEvent(new CustomEventArgs(plugin, "customcontrolap", "delrule", JsonUtils.getJsonString(modelPojo)));

        assertTrue(runner.shown().contains("[tip] 无法删除只读模式的R001规则。"), runner.shown().toString());
    }
}
