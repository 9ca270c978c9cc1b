// Stand-in, not the real class: only what this project calls, with plain defaults; the init listeners added are kept for the runner.
package kd.bos.filter;

import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import kd.bos.dataentity.entity.LocaleString;

public class FilterContainer extends kd.bos.form.control.Control {

    public kd.bos.list.ListContext getContext() {
        return null;
    }

    public void setBillFormId(String billFormId) {
    }

    public void addFilterContainerInitListener(kd.bos.form.control.events.FilterContainerInitListener reportSchemeListPlugin) {
        getRunnerListeners().add(reportSchemeListPlugin);
    }

    public void addBeforeF7SelectListener(Consumer<kd.bos.form.field.events.BeforeFilterF7SelectEvent> consumer) {
    }

    public void setTitle(LocaleString title) {
    }

    public void addAfterSearchClickListener(java.util.function.Consumer<kd.bos.form.control.events.SearchClickEvent> function) {
    }

    public void addBeforeF7SelectListener(kd.bos.form.field.events.BeforeF7SelectListener reportShareListPlugin) {
    }

    public void addSearchClickListener(Consumer<kd.bos.form.control.events.SearchClickEvent> consumer) {
    }

    public void addSearchClickListener(kd.bos.form.control.events.SearchClickListener memberLeftTreeF7) {
    }

    /** The container's client config: a new map with its key (what a plug-in adds is sent with updateControlMetadata). */
    public Map<String, Object> createClientConfig() {
        Map<String, Object> config = new java.util.HashMap<>();
        config.put("key", getKey());
        return config;
    }
}
