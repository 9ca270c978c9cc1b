// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity.plugin;

public class AbstractOperationServicePlugIn {

    public AbstractOperationServicePlugIn() {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }
}
