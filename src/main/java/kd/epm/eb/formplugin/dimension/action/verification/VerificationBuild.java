package kd.epm.eb.formplugin.dimension.action.verification;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.action.BaseOperationAction;

public class VerificationBuild {

    public static IVerification of(DimManagerInfo dimInfo, BaseOperationAction baseOperationAction, IFormPlugin plugin, IFormView view, IPageCache pageCache) {
        return null;
    }
}
