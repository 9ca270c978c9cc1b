/*
 * Shows a summary of a rule case that arrives as a JSON string in the form's "case" custom
 * parameter. After the form's data is created, the string is parsed with Jackson into an
 * ExecuteCase. Its number, name and rule amount are written into the msg1, msg2 and msg3 fields.
 * The OK button returns "ok" to the parent form and closes; the close button only closes.
 */
package kd.epm.eb.formplugin.rulemanage.ruleexecute;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.domain.ExecuteCase;

public class ShowExecuteCasePlugin extends AbstractFormPlugin {

    private static final String CLOSE = "close";

    private static final String BTNOK = "btnok";

    @Override
    public void afterCreateNewData(EventObject e) {
        try {
            String caseString = (String) this.getView().getFormShowParameter().getCustomParam("case");
            // When no case is passed, the three message fields keep whatever values they already
            // have.
            if (StringUtils.isEmpty(caseString)) {
                return;
            }

            ObjectMapper objectMapper = new ObjectMapper();
            ExecuteCase executeCase;
            try {
                // A JSON parse failure shows its message as a tip and ends the method before any
                // field is set.
                executeCase = objectMapper.readValue(caseString, new TypeReference<ExecuteCase>() {});
            } catch (IOException ex){
                this.getView().showTipNotification(ex.getMessage());
                return;
            }

            // A null number or name is replaced by the same localized placeholder text, so the
            // labels are never given null.
            String number = executeCase.getNumber() == null ? ResManager.loadKDString("无", "ShowExecuteCasePlugin_3", "epm-eb-formplugin", new Object[0]) : executeCase.getNumber();
            String name = executeCase.getName() == null ? ResManager.loadKDString("无", "ShowExecuteCasePlugin_3", "epm-eb-formplugin", new Object[0]) : executeCase.getName();

            // loadResFormat puts the value in place of %1 in the localized label.
            this.getModel().setValue("msg1" , ResManager.loadResFormat("规则方案编码：%1", "ShowExecuteCasePlugin_0", "epm-eb-formplugin", number));
            this.getModel().setValue("msg2" , ResManager.loadResFormat("规则方案名称：%1", "ShowExecuteCasePlugin_1", "epm-eb-formplugin", name));
            this.getModel().setValue("msg3" , ResManager.loadResFormat("规则方案数量：%1", "ShowExecuteCasePlugin_2", "epm-eb-formplugin", executeCase.getRuleAmount()));

        } catch (Exception ex) {
            // Any other failure, such as a non-string "case" parameter, goes to dealException
            // tagged with this method's name.
            CommonServiceHelper.dealException(this, "ShowExecuteCasePlugin#afterCreateNewData", ex);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Click listeners are registered here so that click receives events from both buttons.
        this.addClickListeners(CLOSE, BTNOK);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (BTNOK.equals(key)) {
            // Only OK returns data, so the parent can tell a confirmed close ("ok") from a plain
            // close, which returns nothing.
            this.getView().returnDataToParent("ok");
            this.getView().close();
        } else if (CLOSE.equals(key)) {
            this.getView().close();
        }
    }
}
