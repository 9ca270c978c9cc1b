/*
 * Backs a small dialog that gathers a number and a name and hands them back to the form that
 * opened it. When the caller passes a case number, afterCreateNewData fills and locks the number
 * field, and the ok handler then skips every number check. Otherwise the typed number must pass
 * the shared format rule and must not already exist for the caller's model in eb_bizruledimfilter.
 * A blank name blocks the return in both cases, and the dialog closes only after the map has been
 * returned.
 */
package kd.epm.eb.formplugin.rulemanage.ruleexecute;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.utils.NumberCheckUtils;

import org.apache.commons.lang3.StringUtils;

public class BizruleFilterEdit extends AbstractFormPlugin {


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the ok button so its presses reach click.
        this.addClickListeners("ok");
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String casename = (String)formShowParameter.getCustomParam("casename");
        String casenumber = (String)formShowParameter.getCustomParam("casenumber");
        // An existing case keeps its number: locking the field stops the user from changing a
        // value that click later returns without checking.
        if(StringUtils.isNotBlank(casenumber)){
            this.getModel().setValue("number",casenumber);
            this.getView().setEnable(false, "number");
        }
        if(StringUtils.isNotBlank(casename)){
            this.getModel().setValue("name",casename);
        }
    }

    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // casenumber is read again from the show parameters rather than kept in a field, so it
        // takes the same edit-or-new branch that afterCreateNewData took.
        String casenumber = (String)formShowParameter.getCustomParam("casenumber");
        Long model = (Long)formShowParameter.getCustomParam("model");
        if ("ok".equals(key)) {
            String number = (String)this.getModel().getValue("number");
            String name = (String)this.getModel().getValue("name");
            Map<String, String> returnMap = new HashMap(1);
            // Only a null or empty casenumber, meaning a typed number, is validated. The
            // uniqueness query pairs the model id with the number, so the same number under
            // another model does not count as a clash.
            if(StringUtils.isEmpty(casenumber)){
                String error = NumberCheckUtils.checkNumberRule(number);
                if (StringUtils.isNotEmpty(error)) {
                    this.getView().showTipNotification(error);
                    return;
                }
                QFilter qFilter = new QFilter("model", "=", model);
                qFilter.and(new QFilter("number", "=", number));
                boolean exist = NumberCheckUtils.checkNumberExist("eb_bizruledimfilter",
                        qFilter.toArray(), null);
                if (exist) {
                    this.getView().showTipNotification(ResManager.loadKDString(
                            "编码已存在，请重新输入。",
                            "ControlProcessAddPlugin_2", "epm-eb-formplugin",
                            new Object[0]));
                    return;
                }
            }

            // Rejects null, empty and whitespace-only names such as "  ". The name is returned as
            // typed, without trimming.
            if(StringUtils.isEmpty(name) || StringUtils.isEmpty(name.trim())){
                this.getView().showTipNotification(ResManager.loadKDString(
                        "名称不能为空。",
                        "BizRuleSaveValidator_6", "epm-eb-formplugin",
                        new Object[0]));
                return;
            }
            returnMap.put("number", number);
            returnMap.put("name", name);
            // The parent receives a map keyed "number" and "name" before the dialog closes.
            this.getView().returnDataToParent(returnMap);
            this.getView().close();
        }

    }
}
