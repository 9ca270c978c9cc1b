package kd.epm.eb.formplugin.dataUpload;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.utils.PluginUtils;

/**
 * Polls upload progress, shows it as a percentage, and hands the result back to the parent view when
 * done.
 */
public class TransExecuteProgessPlugin extends AbstractFormPlugin implements ProgresssListener {


    private static final String BACK_RUN = "buttonap";
    private static final String CLOSE = "close";
    private static final String PROGRESS = "progressbarap";

    private static final String CACHEKEY_PROGRESS = "cache_progress";
    private static final String FAIL_MSG = "failmessage";

    @Override
    public void afterCreateNewData(EventObject e) {
        String msg = (String) this.getView().getFormShowParameter().getCustomParam("msg");
        if (StringUtils.isEmpty(msg)) {
            msg = ResManager.loadKDString("数据上传中，请稍后。", "TransExecuteProgessPlugin_0", "epm-eb-formplugin", new Object[0]);
        }
        this.getModel().setValue("msg", msg);
        this.getView().setVisible(true, BACK_RUN);
        this.getView().setVisible(false, CLOSE);
        ProgressBar progressBar = this.getControl(PROGRESS);
        progressBar.start();
        progressBar.setPercent(0, ResManager.loadKDString("执行中", "TransExecuteProgessPlugin_1", "epm-eb-formplugin", new Object[0]));

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar progressBar = this.getControl(PROGRESS);
        progressBar.addProgressListener(this);
        this.addClickListeners(BACK_RUN, CLOSE);
    }

    @Override
    public void onProgress(ProgressEvent e) {
        // The parent page cache is read first; a cache key passed by the opener takes precedence
        // when given.
        String cacheProgress = this.getParentCache().get(CACHEKEY_PROGRESS);
        String progressKey = (String) PluginUtils.getCustomParams(this.getView(), CACHEKEY_PROGRESS);
        if (StringUtils.isNotEmpty(progressKey)) {
            cacheProgress = CacheServiceHelper.get(progressKey, String.class);
        }
        int progress = 0;
        if (StringUtils.isNotEmpty(cacheProgress)) {
            // Stored progress may be a decimal text; it is cut to an int, e.g. "99.7" gives 99, so
            // the upload only counts as finished once it reaches 100.
            progress = Double.valueOf(cacheProgress).intValue();
        }
        // Values over 100 are clamped. On completion the parent receives the stored failure
        // message, or "executesuccess" when there is none, and this view closes.
        if (progress >= 100) {
            progress = 100;
            this.getView().setVisible(false, BACK_RUN);
            this.getView().setVisible(true, CLOSE);
            String failMsg = this.getParentCache().get(FAIL_MSG);
            if (StringUtils.isNotEmpty(failMsg)) {
                this.getView().returnDataToParent(failMsg);
            } else {
                this.getView().returnDataToParent("executesuccess");
            }
            this.getView().close();
        }
        e.setProgress(progress);
        Label lable = this.getControl("percent");
        lable.setText(progress + "%");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (BACK_RUN.equals(key)) {
            // Closing here only closes the dialog, so the upload continues in the background.
            this.getView().showConfirm(ResManager.loadKDString("是否关闭当前页面在后台运行，请确认。", "TransExecuteProgessPlugin_2", "epm-eb-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("close_comfirm", this));
        } else if (CLOSE.equals(key)) {
            this.getView().close();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String key = evt.getCallBackId();
        // Only an OK answer to this confirm closes the page; cancel leaves the progress view open.
        if ("close_comfirm".equals(key) && evt.getResult().equals(MessageBoxResult.Yes)) {
            this.getView().close();
        }
    }

    private IPageCache getParentCache() {
        return this.getView().getParentView().getService(IPageCache.class);
    }
}
