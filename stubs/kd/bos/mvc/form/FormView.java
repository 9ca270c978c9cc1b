// Stand-in, not the real class: a view made in code (no browser page): it keeps the services added to
// it (the page cache among them) and the show parameter it is initialized with; its controller loads nothing.
package kd.bos.mvc.form;

import java.util.HashMap;
import java.util.Map;

public class FormView implements kd.bos.form.IFormView {

    private final Map<Class<?>, Object> services = new HashMap<>(4);

    private kd.bos.form.FormShowParameter showParameter;

    public FormView() {
        services.put(IFormController.class, new IFormController() {
        });
    }

    public String getFormId() {
        return showParameter == null ? null : showParameter.getFormId();
    }

    public boolean isDestory() {
        return false;
    }

    @Override
    public void addService(Class classValue, Object service) {
        services.put(classValue, service);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> classValue) {
        return (T) services.get(classValue);
    }

    @Override
    public kd.bos.form.IPageCache getPageCache() {
        return getService(kd.bos.form.IPageCache.class);
    }

    @Override
    public void initialize(kd.bos.form.FormShowParameter params) {
        this.showParameter = params;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends kd.bos.form.FormShowParameter> T getFormShowParameter() {
        return (T) showParameter;
    }

    @Override
    public String getPageId() {
        return showParameter == null ? null : showParameter.getPageId();
    }
}
