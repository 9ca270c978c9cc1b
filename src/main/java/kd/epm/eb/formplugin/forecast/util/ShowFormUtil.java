package kd.epm.eb.formplugin.forecast.util;

import java.util.Map;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

public class ShowFormUtil {

    public static boolean openApp(String appId, IFormView mainView) {
        return false;
    }

    public static boolean openPageExisted(String pageId, IFormView mainView) {
        return false;
    }

    public static void openNewPage(String appId, FormShowParameter showParameter, IFormView mainView) {
    }

    public static String getAppPageId(Object pageId, Object number) {
        return null;
    }

    public static void activatePage(String pageId, IFormView mainView, Map params) {
    }
}
