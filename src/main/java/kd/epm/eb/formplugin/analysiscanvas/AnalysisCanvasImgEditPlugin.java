/*
 * Validates and prepares the image form opened from the image library. A new record takes its
 * category id from the opener's custom parameters. A save is cancelled with a five-second tip
 * unless an image file URL is present, its extension is .png, .jpg or .gif, and a name is filled
 * in. Both the close operation and the window closing clear the model's changed flag.
 */
package kd.epm.eb.formplugin.analysiscanvas;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

public class AnalysisCanvasImgEditPlugin extends AbstractBasePlugin implements ClickListener, UploadListener{
    private static final List<String> IMAGE_SUFFIX = Arrays.asList(".png",".jpg",".gif");

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Requires a cateid custom parameter; the library page passes the selected category's id
        // in both add and edit modes, and toString turns it into the text stored in the model.
        String cateid = getView().getFormShowParameter().getCustomParams().get("cateid").toString();
        this.getModel().setValue("cateid",cateid);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String opType = ((FormOperate)args.getSource()).getType();
        // The checks run in a fixed order (file, extension, name) and stop at the first failure,
        // so one save attempt shows only one tip.
        if("save".equals(opType)){
            IDataModel dataModel = this.getModel();
            String imageUrl = (String) this.getModel().getValue("fileurl");
            String name = (String) dataModel.getValue("name");
            if(StringUtils.isEmpty(imageUrl)){
                this.getView().showTipNotification(ResManager.loadKDString("请上传图片。",
                        "AnalysisCanvasImgEditPlugin_1", "epm-eb-formplugin", new Object[0]), 5000);
                args.setCancel(true);
                return;
            }
            // The suffix check ignores case, so "a.PNG" and "a.png" both pass.
            if(!matchSuffix(imageUrl)){
                this.getView().showTipNotification(ResManager.loadKDString("上传图片大小限制为5M以内，支持png、jpg和gif格式。",
                        "AnalysisCanvasImgEditPlugin_3", "epm-eb-formplugin", new Object[0]), 5000);
                args.setCancel(true);
                return;
            }
            if(StringUtils.isEmpty(name)){
                this.getView().showTipNotification(ResManager.loadKDString("请填写图片名称。",
                        "AnalysisCanvasImgEditPlugin_2", "epm-eb-formplugin", new Object[0]), 5000);
                args.setCancel(true);
                return;
            }
        }
        if("close".equals(opType)){
            // Together with beforeClosed, this leaves the model reporting no changes when the form
            // goes away.
            this.getModel().setDataChanged(false);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        this.getModel().setDataChanged(false);
    }

    /**
     * 图片是否符合后缀名
     */
    private boolean matchSuffix(String imageUrl) {
        // Takes the text from the last dot, dot included: "a.b.JPG" gives ".jpg" and passes,
        // "a.jpeg" gives ".jpeg" and fails, and a URL with no dot fails at once.
        int dotIndex = imageUrl.lastIndexOf(".");
        if (dotIndex < 0) {
            return false;
        }
        String suffix = imageUrl.substring(dotIndex).toLowerCase(Locale.ROOT);
          return IMAGE_SUFFIX.contains(suffix);
    }

}
