/*
 * Dialog that collects a new scheme number and name. On OK it checks lengths, rejects a name or
 * number that matches an existing scheme without regard to case, and validates the number against
 * the number rules. If all checks pass, it returns both values to the parent as a byte-serialized
 * map and closes. Each failed check shows an error and keeps the dialog open.
 */
package kd.epm.eb.formplugin.adminmode;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Button;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

/**
 * @description 公告/方案单据
 */
public class AnnouncementAddPlugin extends AbstractBasePlugin {

    private static final String BTN_OK = "btnok";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Button) evt.getSource()).getKey();
        if (BTN_OK.equals(key)) {
            if(!checkNumberAndNameLength()){
                return;
            }
            // Holds the number as a String and the name as the locale value object read from the
            // model.
            Map<String, Object> map = new HashMap<>(2);
            Object number = getModel().getValue("number");
            map.put("number", (String) number);
            Object name = getModel().getValue("name");
            map.put("name", name);
            // The OR filter fetches rows that match on either field in one query, and the two
            // streams below then work out which field clashed.
            QFilter qFilter = new QFilter("name", "=", ((OrmLocaleValue) name).getLocaleValue());
            qFilter.or("number", "=", number);
            DynamicObjectCollection query = QueryServiceHelper.query("eb_mntscheme", "name,number", new QFilter[]{qFilter});
            if (CollectionUtils.isNotEmpty(query)) {
                // The two matches may come from different rows. For example, an existing scheme
                // named "A" with number "X" and new input "A"/"Y" gives only a name match and the
                // name message.
                Optional<DynamicObject> nameEquals = query.stream().filter(x -> ((OrmLocaleValue) name).getLocaleValue().equalsIgnoreCase(x.getString("name"))).findFirst();
                Optional<DynamicObject> numberEquals = query.stream().filter(x -> ((String) number).equalsIgnoreCase(x.getString("number"))).findFirst();
                if (nameEquals.isPresent() && numberEquals.isPresent()) {
                    this.getView().showErrorNotification(ResManager.loadKDString("编码和名称与已有方案重复，请修改后保存", "AnnouncementAddPlugin_0", "epm-eb-formplugin"));
                    return;
                } else if (nameEquals.isPresent()) {
                    this.getView().showErrorNotification(ResManager.loadKDString("名称已存在，请修改后保存。", "AnnouncementAddPlugin_1", "epm-eb-formplugin"));
                    return;
                } else if (numberEquals.isPresent()) {
                    this.getView().showErrorNotification(ResManager.loadKDString("编码与已有方案重复，请修改后保存", "AnnouncementAddPlugin_2", "epm-eb-formplugin"));
                    return;
                }
            }

            // Returns an error message, and an empty result means the number is valid.
            String s = NumberCheckUtils.checkNumberRule((String) number);
            if(StringUtils.isNotEmpty(s)){
                this.getView().showErrorNotification(s);
                return;
            }

            // Data reaches the parent only after every check has passed.
            this.getView().returnDataToParent(ObjectSerialUtil.toByteSerialized(map));
            this.getView().close();
        }
    }


    /**
     * Limits the name to 50 characters and the number to 30; a null value passes. For example, a
     * 31-character number is rejected with the number message.
     */
    public boolean checkNumberAndNameLength() {
        Object name = this.getModel().getValue("name");
        if(name != null){
            OrmLocaleValue nameLocal = (OrmLocaleValue)name;
            if(nameLocal.getLocaleValue().length() > 50){
                this.getView().showErrorNotification(ResManager.loadKDString("方案名称长度不能超过50", "AnnouncementAddPlugin_3", "epm-eb-formplugin"));
                return false;
            }
        }

        Object number = this.getModel().getValue("number");
        if(number != null){
            String numberLocal = (String) number;
            if(numberLocal.length() > 30){
                this.getView().showErrorNotification(ResManager.loadKDString("方案编码长度不能超过30", "AnnouncementAddPlugin_4", "epm-eb-formplugin"));
                return false;
            }
        }
        return true;
    }

}
