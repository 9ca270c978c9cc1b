// Stand-in, not the real class: keeps the app id it belongs to, its entity, its plug-ins and its F7 list form; the rest are plain defaults.
package kd.bos.form;

import java.util.List;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.plugin.Plugin;

public class FormConfig {

    private String entityTypeId;
    private List<Plugin> plugins = new java.util.ArrayList<>();

    public FormConfig() {
    }

    public kd.bos.dataentity.entity.LocaleString getCaption() {

        return null;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }

    public String getBizAppNumber() {
        return null;
    }

    public List<Plugin> getPlugins() {
        return plugins;
    }

    public String getListUserOption() {
        return null;
    }

    public void setEntityTypeId(String formId) {
        this.entityTypeId = formId;
    }

    private String f7ListFormId;

    public String getF7ListFormId() {
        return f7ListFormId;
    }

    public void setF7ListFormId(String f7ListFormId) {
        this.f7ListFormId = f7ListFormId;
    }

    public void setPlugins(List plugins) {
        this.plugins = plugins;
    }

    public void setCaption(LocaleString localeString) {
    }

    private String appId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
