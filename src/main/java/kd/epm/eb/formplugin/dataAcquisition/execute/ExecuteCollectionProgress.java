/*
 * Drives the progress dialog shown during data collection. afterCreateNewData shows the passed or
 * default message, starts the bar at 0 and seeds the parent view's page cache. registerListener
 * hooks this plugin to the bar, and each onProgress tick reads the percentage back from that
 * cache. The value is shared only through the parent page cache under cache_progress, so the bar
 * moves only when that cache entry is written.
 */
package kd.epm.eb.formplugin.dataAcquisition.execute;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 执行数据采集进度控制
 */
public class ExecuteCollectionProgress extends AbstractFormPlugin implements ProgresssListener {
    private static final String PROGRESS = "progressbarap";
    //缓存进度的key
    private static final String CACHEKEY_PROGRESS = "cache_progress";


    @Override
    public void afterCreateNewData(EventObject e) {
        String msg = (String) this.getView().getFormShowParameter().getCustomParam("msg");
        if (StringUtils.isEmpty(msg)) {
            msg = ResManager.loadKDString("数据采集中，请稍后。","ExecuteCollectionProgress_0", "epm-eb-formplugin");
        }
        this.getModel().setValue("msg", msg);

        ProgressBar progressBar = this.getControl(PROGRESS);
        progressBar.start();
        progressBar.setPercent(0, ResManager.loadKDString("执行中", "ExecuteCollectionProgress_1", "epm-eb-formplugin"));
        // Writing "0" here replaces any value already under this key, so the first tick starts
        // from zero.
        this.getParentCache().put(CACHEKEY_PROGRESS, "0");
    }


    /**
     * 给ProgressBarAp控件添加监听器
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar progressBar =this.getControl(PROGRESS);
        progressBar.addProgressListener(this);
    }


    /**
     * 刷新ProgressBarAp控件
     * @param progressEvent
     */
    @Override
    public void onProgress(ProgressEvent progressEvent) {
        String cacheProgress = this.getParentCache().get(CACHEKEY_PROGRESS);
        int progress = 0;
        if (StringUtils.isNotEmpty(cacheProgress)) {
            // The cached text is parsed as a double and truncated, so "42.7" shows as 42%. A
            // missing or empty entry keeps 0.
            progress = Double.valueOf(cacheProgress).intValue();
        }
        progressEvent.setProgress(progress);
        //实时显示百分比
        Label label = this.getControl("percent");
        label.setText(progress + "%");
    }


    /**
     * 取缓存
     *
     * @return
     */
    private IPageCache getParentCache() {
        // The cache comes from the parent view, so it is shared with the form that opened this
        // dialog.
        return this.getView().getParentView().getService(IPageCache.class);
    }


}
