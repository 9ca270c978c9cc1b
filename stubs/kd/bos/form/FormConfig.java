// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form;

import java.util.List;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.plugin.Plugin;

public class FormConfig {

    public FormConfig() {
    }

    public Object getCaption() {
        return null;
    }

    public String getEntityTypeId() {
        return null;
    }

    public String getBizAppNumber() {
        return null;
    }

    public List<Plugin> getPlugins() {
        return null;
    }

    public String getListUserOption() {
        return null;
    }

    public void setEntityTypeId(String formId) {
    }

    public String getF7ListFormId() {
        return null;
    }

    public void setPlugins(List plugins) {
    }

    public void setCaption(LocaleString localeString) {
    }
}
