// Stand-in, not the real class: only what this project calls; loadData loads nothing.
package kd.bos.mvc.form;

public interface IFormController {

    default void loadData() {
    }
}
