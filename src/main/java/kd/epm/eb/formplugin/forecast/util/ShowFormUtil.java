package kd.epm.eb.formplugin.forecast.util;

import java.util.Map;
import kd.bos.entity.AppInfo;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.entity.AppMetadataCache;

/**
 * Opening pages in the main window (the portal) from a background-task click: the app's home
 * page, a page that may already be open, and a new tab inside the app.
 */
public class ShowFormUtil {

    /**
     * Page id of an app's home page inside the main window.
     */
    public static String getAppPageId(Object mainPageId, Object appNumber) {
        // Example: main page "root" and app number "bgm" give "root_bgm". openApp and openNewPage
        // build the id the same way, so the two must stay in step.
        return mainPageId + "_" + appNumber;
    }

    /**
     * Makes sure the app's home page is open in the main window. Returns false when the app is
     * unknown.
     */
    public static boolean openApp(String appId, IFormView mainView) {
        AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
        // Without an app number there is neither a page id nor a form id to open.
        if (appInfo == null || appInfo.getNumber() == null) {
            return false;
        }
        String appPageId = getAppPageId(mainView.getPageId(), appInfo.getNumber());
        // An app home page that is already open is reused, so no second tab gets the same page id.
        IFormView appView = mainView.getViewNoPlugin(appPageId);
        if (appView != null) {
            appView.activate();
            mainView.sendFormAction(appView);
            return true;
        }
        FormShowParameter showParameter = new FormShowParameter();
        // The app's number doubles as the form id of its home page.
        showParameter.setFormId(String.valueOf(appInfo.getNumber()));
        showParameter.setPageId(appPageId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        mainView.showForm(showParameter);
        return true;
    }

    /**
     * Whether the page is still open in the main window; an open page is brought to the front.
     */
    public static boolean openPageExisted(String pageId, IFormView mainView) {
        // A null page id counts as not open.
        if (pageId == null) {
            return false;
        }
        IFormView view = mainView.getViewNoPlugin(pageId);
        if (view == null) {
            return false;
        }
        view.activate();
        mainView.sendFormAction(view);
        return true;
    }

    /**
     * Opens the page as a new tab of the app's home page.
     */
    public static void openNewPage(String appId, FormShowParameter showParameter, IFormView mainView) {
        AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
        // An unknown app, or an app whose home page is closed, falls back to opening from the main
        // view itself.
        IFormView appView = appInfo == null ? null : mainView.getViewNoPlugin(getAppPageId(mainView.getPageId(), appInfo.getNumber()));
        if (appView == null) {
            mainView.showForm(showParameter);
            return;
        }
        appView.showForm(showParameter);
        mainView.sendFormAction(appView);
    }

    /**
     * Brings the page to the front and hands it the task parameters as custom parameters.
     */
    public static void activatePage(String pageId, IFormView mainView, Map<String, Object> params) {
        IFormView view = mainView.getViewNoPlugin(pageId);
        if (view == null) {
            return;
        }
        if (params != null) {
            // The params are merged into the page's existing custom params: equal keys are
            // overwritten and others are kept.
            view.getFormShowParameter().getCustomParams().putAll(params);
        }
        view.activate();
        mainView.sendFormAction(view);
    }
}
