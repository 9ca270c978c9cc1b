package kd.epm.eb.formplugin.approveBill;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

public interface ICommitCommandBGMOrg {

    default void addErrInoResult(OperationResult result, String msg) {
    }

    default void showOperationResult(String title, OperationResult result, IPageCache pageCache, IFormView formView) {
    }
}
