/*
 * Drives the progress dialog shown while the main and sub model is built. On creation it sets the
 * message, hides both buttons and starts the bar at 0. Each progress event reads a percentage
 * string cached under "cache_progress" and shows it on the bar and label, closing the view once it
 * reaches 100. The buttons close the view directly, and a confirmed "close_comfirm" message
 * returns "close_page" to the parent first.
 */
package kd.epm.eb.formplugin.sonmodel;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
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

public class MainSubModelProgessPlugin extends AbstractFormPlugin implements ProgresssListener {
    private static final String BACK_RUN = "buttonap";
    private static final String CLOSE = "close";
    private static final String PROGRESS = "progressbarap";
    private static final String CACHEKEY_PROGRESS = "cache_progress";

    @Override
    public void afterCreateNewData(EventObject e) {
        this.getModel().setValue("msg", ResManager.loadKDString("正在构建主子体系。", "MainSubModelProgessPlugin_0", "epm-eb-formplugin"));
        this.getView().setVisible(false, new String[]{"buttonap"});
        this.getView().setVisible(false, new String[]{"close"});
        ProgressBar progressBar = (ProgressBar)this.getControl("progressbarap");
        progressBar.start();
        progressBar.setPercent(0, ResManager.loadKDString("构建中", "MainSubModelProgessPlugin_1", "epm-eb-formplugin"));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar progressBar = (ProgressBar)this.getControl("progressbarap");
        progressBar.addProgressListener(this);
        this.addClickListeners(new String[]{"buttonap", "close"});
    }

    /**
     * A missing cache value counts as 0 and shows "0%". At 100 the close button is shown and the
     * view closes in the same event.
     */
    public void onProgress(ProgressEvent e) {
        String cacheProgress = (String)CacheServiceHelper.get("cache_progress", String.class);
        int progress = 0;
        if (StringUtils.isNotEmpty(cacheProgress)) {
            progress = Integer.parseInt(cacheProgress);
        } else {
            cacheProgress = "0";
        }

        if (progress == 100) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"buttonap"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"close"});
            this.getView().close();
            this.getModel().setValue("msg", ResManager.loadKDString("创建完成", "MainSubModelProgessPlugin_2", "epm-eb-formplugin"));
        }

        e.setProgress(progress);
        Label label = (Label)this.getControl("percent");
        label.setText(cacheProgress + "%");
    }

    /**
     * Both the back-run button and the close button close the view directly, without asking for
     * confirmation.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if ("buttonap".equals(key) || "close".equals(key)) {
            this.getView().close();
        }

    }

    /**
     * Only the "close_comfirm" callback answered Yes sends "close_page" to the parent before
     * closing; any other result leaves the view open.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String key = evt.getCallBackId();
        if ("close_comfirm".equals(key) && evt.getResult().equals(MessageBoxResult.Yes)) {
            this.getView().returnDataToParent("close_page");
            this.getView().close();
        }

    }

    private IPageCache getParentCache() {
        return (IPageCache)this.getView().getParentView().getService(IPageCache.class);
    }

}
