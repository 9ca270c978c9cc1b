/*
 * Form plugin for the dialog that edits the number and name of a business rule dimension filter.
 * When the dialog opens, it fills both fields from the "casenumber" and "casename" custom
 * parameters and locks the number when one is given, which marks an existing filter. On the "ok"
 * click it validates the input and returns a number/name map to the parent form, then closes. A
 * new filter must meet the numbering rule and be unique within the "model" parameter.
 */
package kd.epm.eb.formplugin.rulemanage;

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

/**
 * 业务规则维度过滤编辑
 *
 */
public class BizruleFilterEdit extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the "ok" control is registered, and click handles only that key.
        this.addClickListeners("ok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String casename = (String) formShowParameter.getCustomParam("casename");
        String casenumber = (String) formShowParameter.getCustomParam("casenumber");
        // A given case number means an existing filter, so its number cannot be edited.
        if (StringUtils.isNotBlank(casenumber)) {
            this.getModel().setValue("number", casenumber);
            this.getView().setEnable(Boolean.FALSE, "number");
        }
        if (StringUtils.isNotBlank(casename)) {
            this.getModel().setValue("name", casename);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String casenumber = (String) formShowParameter.getCustomParam("casenumber");
        // The "model" custom parameter scopes the uniqueness check to one model.
        Long model = (Long) formShowParameter.getCustomParam("model");
        if ("ok".equals(key)) {
            String number = (String) this.getModel().getValue("number");
            String name = (String)this.getModel().getValue("name");
            Map<String, String> returnMap = new HashMap<>(1);
            // An empty casenumber means a new filter, so the number is checked against the
            // numbering rule and then against existing eb_bizruledimfilter records of the same
            // model.
            if (StringUtils.isEmpty(casenumber)) {
                //新增的情况，需要检查编码规则
                String error = NumberCheckUtils.checkNumberRule(number);
                if (StringUtils.isNotEmpty(error)) {
                    this.getView().showTipNotification(error);
                    return;
                }
                QFilter qFilter = new QFilter("model", "=", model)
                        .and(new QFilter("number", "=", number));
                boolean exist = NumberCheckUtils.checkNumberExist("eb_bizruledimfilter", qFilter.toArray(), null);
                if (exist) {
                    this.getView().showTipNotification(ResManager.loadKDString("编码已存在，请重新输入。", "ControlProcessAddPlugin_2", "epm-eb-formplugin", new Object[0]));
                    return;
                }
            }
            // A name that is empty or contains only whitespace is rejected.
            if (StringUtils.isEmpty(name) || StringUtils.isEmpty(name.trim())) {
                this.getView().showTipNotification(ResManager.loadKDString("名称不能为空。", "BizRuleSaveValidator_6", "epm-eb-formplugin", new Object[0]));
                return;
            }
            returnMap.put("number", number);
            returnMap.put("name", name);
            // The parent receives the map with keys "number" and "name", and the dialog closes
            // only after the data is returned.
            this.getView().returnDataToParent(returnMap);
            this.getView().close();
        }
    }

}
