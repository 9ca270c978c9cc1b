/*
 * Shows the progress of a system upgrade by polling UpgradeProgressUtil for a status map on each
 * progress callback and turning it into a percentage and message. That message goes to the msg
 * field, the percent label and the progress bar. registerListener must attach this plugin to the
 * bar, or onProgress never fires, and afterCreateNewData starts the bar at 0% with the opening
 * message. At 100% the backrun button is hidden and close is shown, and a success status is kept
 * in the page cache so close can return it to the parent view. Backrun asks for confirmation and
 * then closes the page.
 */
package kd.epm.eb.formplugin.ebupgrades.progress;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.epm.eb.business.ebupgrades.utils.UpgradeProgressUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * describe: 系统升级进度提示页面
 */
public class EbUpgradeProgressPlugin  extends AbstractFormPlugin implements ProgresssListener {


    @Override
    public void onProgress(ProgressEvent event) {
        String msg = ResManager.loadKDString("费用预算体系正在升级。", "EbUpgradeProgressPlugin_1", "epm-eb-formplugin",new Object[0]);;

        // Stays 0 while rolling back or when none of the known keys is present, so the bar shows
        // 0% and the close button stays hidden.
        int progress = 0;
        Map<String,Double> currentProgress = UpgradeProgressUtil.getCurrentProgress();
        // Keys are checked in this order, so success wins if several are present. Its value is the
        // percentage, and intValue truncates it, e.g. 42.7 becomes 42.
        if(currentProgress.containsKey("success")){
            progress = currentProgress.get("success").intValue();
        }else if(currentProgress.containsKey("rolling")){
            msg = ResManager.loadKDString("费用预算体系升级失败。数据正在回滚中，请稍候。", "EbUpgradeProgressPlugin_2", "epm-eb-formplugin",new Object[0]);;
        }else if(currentProgress.containsKey("rolled")){

            // A finished rollback, a failed rollback and a plain failure all count as 100%, so the
            // page switches to its close state.
            progress = 100;
            msg = ResManager.loadKDString("费用预算体系升级失败。数据回滚完成。", "EbUpgradeProgressPlugin_6", "epm-eb-formplugin",new Object[0]);;
        }else if(currentProgress.containsKey("rollFailed")){
            progress = 100;
            msg = ResManager.loadKDString("费用预算体系升级失败。数据回滚失败。", "EbUpgradeProgressPlugin_7", "epm-eb-formplugin",new Object[0]);;
        }else if(currentProgress.containsKey("failed")){
            progress = 100;
            msg = ResManager.loadKDString("费用预算体系升级失败。", "EbUpgradeProgressPlugin_8", "epm-eb-formplugin",new Object[0]);;
        }

        event.setProgress(progress);
        // Only a success value of exactly 100 or one of the terminal failure states gets here, and
        // only then does the success message replace the running message.
        if(progress == 100){
            getView().setVisible(false,"backrun");
            getView().setVisible(true,"close");
            if(currentProgress.containsKey("success")){
                // Remembered in the page cache so the close button can hand success back to the
                // parent; failures store nothing.
                this.getPageCache().put("status","success");
                msg = ResManager.loadKDString("费用预算体系升级成功。", "EbUpgradeProgressPlugin_3", "epm-eb-formplugin",new Object[0]);;
            }
        }
        getModel().setValue("msg",msg);
        Label label =  (Label)getControl("percent");
        // Guarded because the percent label may be absent from the form.
        if(label != null){
            label.setText(progress+"%");
        }

        ProgressBar progressBar =(ProgressBar) this.getControl("progressbarap");
        progressBar.setPercent(progress,progress+"%");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        ProgressBar progressBar = (ProgressBar) this.getControl("progressbarap");
        progressBar.start();
        progressBar.setPercent(0,"0%");

        // A message the caller passes as the custom parameter msg overrides the default running
        // text.
        String msg =(String) this.getView().getFormShowParameter().getCustomParam("msg");
        if(StringUtils.isEmpty(msg)){
            msg = ResManager.loadKDString("费用预算体系正在升级。", "EbUpgradeProgressPlugin_1", "epm-eb-formplugin",new Object[0]);;
        }
        getModel().setValue("msg",msg);

        // Starting state: until progress reaches 100 the user can only send the page to the
        // background.
        getView().setVisible(true,"backrun");
        getView().setVisible(false,"close");

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar progressBar = (ProgressBar) this.getControl("progressbarap");
        // Without this registration onProgress is never called and the bar stays at 0%.
        progressBar.addProgressListener(this);
        this.addClickListeners("backrun","close");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if("close".equals(key)){
            String status = this.getPageCache().get("status");
            // Status is only set after success, so after a failure the page closes without
            // returning data.
            if(StringUtils.isNotEmpty(status)){
                this.getView().returnDataToParent(status);
            }
            this.getView().close();
        }else if("backrun".equals(key)){
            // The answer arrives in confirmCallBack under the id close_comfirm.
            this.getView().showConfirm(ResManager.loadKDString("是否关闭当前页面在后台运行，请确认。", "EbUpgradeProgressPlugin_5", "epm-eb-formplugin",new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("close_comfirm",this));

        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        if("close_comfirm".equals(callBackId)){

            MessageBoxResult result = event.getResult();
            // Any answer other than Yes leaves the page open.
            if(MessageBoxResult.Yes == result){
                this.getView().close();
            }
        }
    }
}
