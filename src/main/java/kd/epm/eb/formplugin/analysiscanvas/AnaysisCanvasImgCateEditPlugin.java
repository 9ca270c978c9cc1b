/*
 * Checks the image category edit form before it saves or closes. A save with an empty name is
 * cancelled and a tip is shown for 5000 ms. On the close operation and before the form closes, the
 * data-changed flag is cleared, so closing does not ask about unsaved changes.
 */
package kd.epm.eb.formplugin.analysiscanvas;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

public class AnaysisCanvasImgCateEditPlugin extends AbstractBasePlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String opType = ((FormOperate) args.getSource()).getType();
        if ("save".equals(opType)) {
            IDataModel dataModel = this.getModel();

            String name = (String) dataModel.getValue("name");
            if (StringUtils.isEmpty(name)) {
                this.getView().showTipNotification(ResManager.loadKDString("名称不允许为空，请修改后重试。",
                        "AnalysisCanvasEditPlugin_1", "epm-eb-formplugin", new Object[0]), 5000);
                // Cancelling the operation stops the save, and returning skips the close check
                // below.
                args.setCancel(true);
                return;
            }
        }
        if ("close".equals(opType)) {
            this.getModel().setDataChanged(false);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        this.getModel().setDataChanged(false);
    }
}
