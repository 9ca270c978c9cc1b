// Stand-in, not the real class: only what this project calls; getAllAppMenusByAppID: the app's menus, its store
// bos_devportal_appmenu records (bizapp, parentid, formnumber, seq).
package kd.bos.servicehelper.devportal;

import java.util.List;
import kd.bos.entity.devportal.AppMenuElement;

public class BizAppServiceHelp {

    public static List<AppMenuElement> getAllAppMenusByAppID(String appId) {
        List<AppMenuElement> menus = new java.util.ArrayList<>();
        kd.bos.runner.Store.find("bos_devportal_appmenu", new kd.bos.orm.query.QFilter("bizapp", "=", appId), null, 0).forEach(m ->
                menus.add(new AppMenuElement(String.valueOf(m.getPkValue()), m.getString("parentid"), m.getString("formnumber"), m.getInt("seq"))));
        return menus;
    }
}
