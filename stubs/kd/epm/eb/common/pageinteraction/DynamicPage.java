// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.pageinteraction;

public interface DynamicPage {

    default kd.epm.eb.common.pageinteraction.model.Page getPage(kd.bos.form.IFormView view) {
        return null;
    }

    default void setPage(kd.bos.form.IFormView view, kd.epm.eb.common.pageinteraction.model.Page page) {
    }
}
