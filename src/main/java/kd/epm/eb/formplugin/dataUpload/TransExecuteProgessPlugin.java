package kd.epm.eb.formplugin.dataUpload;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.versioncopy.VersionCopyProgressPlugin;

/**
 * Polls upload progress, shows it as a percentage, and hands the result back to the parent view when
 * done, as the version copy's progress page does; only its default message is the upload's.
 */
public class TransExecuteProgessPlugin extends VersionCopyProgressPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        // The parent's setup runs first. The default message is then written only when the caller
        // passed none.
        super.afterCreateNewData(e);
        String msg = (String) this.getView().getFormShowParameter().getCustomParam("msg");
        // A msg passed by the caller is kept. Only an absent or empty one is replaced.
        if (StringUtils.isEmpty(msg)) {
            this.getModel().setValue("msg", ResManager.loadKDString("数据上传中，请稍后。", "TransExecuteProgessPlugin_0", "epm-eb-formplugin", new Object[0]));
        }
    }
}
