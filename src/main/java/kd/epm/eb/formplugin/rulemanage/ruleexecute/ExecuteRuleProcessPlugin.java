/*
 * Runs the progress dialog shown while rules execute. It starts a progress bar at 0 with a running
 * label and a message of zero executed rules, then on each progress tick reloads the execution
 * record named by the executelogid parameter. While the record is running, the parsed percent
 * drives the bar, the percent label and a message built from the record's executed-rule count.
 * Once the status is no longer running, the bar and label go to 100 with a success or failure
 * message. The background button and the close button swap visibility when the run ends; both
 * return "close_page" to the parent before closing, the background one only after confirmation.
 */
package kd.epm.eb.formplugin.rulemanage.ruleexecute;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.domain.ExecuteStatusEnum;

public class ExecuteRuleProcessPlugin extends AbstractFormPlugin implements ProgresssListener {

    /**
     * Button that closes the dialog while execution goes on; it is shown only until the run ends
     * or its progress reaches 100.
     */
    private static final String BACK_RUN = "buttonap";
    private static final String CLOSE = "close";
    private static final String PROGRESS = "progressbarap";
    private static final String CACHEKEY_PROGRESS = "cache_progress";

    public void afterCreateNewData(EventObject e) {

        // The message starts at zero executed rules, and the total comes from the ruleAmount
        // parameter.
        String msg = getMsg(0);
        getModel().setValue("msg",msg);

        // At first only the background button is visible, until onProgress sees the run finish.
        this.getView().setVisible(true,BACK_RUN);
        this.getView().setVisible(false,CLOSE);

        ProgressBar progressBar = (ProgressBar) getControl(PROGRESS);
        progressBar.start();
        progressBar.setPercent(0, ResManager.loadKDString("执行中", "ExecuteRuleProcessPlugin_0", "epm-eb-formplugin",
                new Object[0]));

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar progressBar = (ProgressBar)getControl(PROGRESS);
        progressBar.addProgressListener(this);
        this.addClickListeners(BACK_RUN,CLOSE);
    }

    @Override
    public void onProgress(ProgressEvent e) {

        try {
            long executeLogId = getExecuteLogId();

            if(executeLogId!=0){

                DynamicObject record = BusinessDataServiceHelper.loadSingle(executeLogId, "eb_executecaserecord");
                String executeprogress = record.getString("executeprogress");
                // The executed count in the message comes from the record, while the total stays
                // the form parameter read in getMsg.
                int executeruleamount = record.getInt("executeruleamount");
                String executestatus = record.getString("executestatus");

                // The percentage block below runs only while the status is running, so a finished
                // record keeps its final label and message.
                if (!ExecuteStatusEnum.RUNNING.getIndex().equals(executestatus)){
                    // Both outcomes set the bar and the label to 100 and differ only in the
                    // message; any status that is neither running nor success is reported as
                    // failure.
                    if (ExecuteStatusEnum.SUCCESS.getIndex().equals(executestatus)){
                        e.setProgress(100);
                        Label label = (Label) this.getControl("percent");
                        label.setText("100%");
                        this.getModel().setValue("msg",ResManager.loadKDString("执行成功。", "ExecuteRuleProcessPlugin_1", "epm-eb-formplugin",
                                new Object[0]));
                    } else {
                        e.setProgress(100);
                        Label label = (Label) this.getControl("percent");
                        label.setText("100%");
                        this.getModel().setValue("msg",ResManager.loadKDString("执行失败，请查看详细日志。", "ExecuteRuleProcessPlugin_2", "epm-eb-formplugin",
                                new Object[0]));
                    }

                    // Once the run has ended the background button is hidden and close is offered,
                    // so leaving no longer asks for confirmation.
                    this.getView().setVisible(false,BACK_RUN);
                    this.getView().setVisible(true,CLOSE);

                } else if(executeprogress != null && executeprogress.endsWith("%")){
                    String substring = executeprogress.substring(0, executeprogress.length() - 1);
                    Double progress =  Double.parseDouble(substring);
                    // For example, "103.5%" becomes 100.0, shown as "100.0%", and the buttons swap
                    // even though the status is still running; "62.5%" gives a bar value of 62 and
                    // the label "62.5%".
                    if(progress >= 100){
                        progress = 100d;

                        this.getView().setVisible(false,BACK_RUN);
                        this.getView().setVisible(true,CLOSE);

                    }
                    e.setProgress(progress.intValue());
                    Label label = (Label) this.getControl("percent");
                    label.setText(progress+"%");
                    // The message is rebuilt on every running tick, so the executed count follows
                    // the record.
                    this.getModel().setValue("msg",getMsg(executeruleamount));
                }
            }
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "ExecuteRuleProcessPlugin#onProgress", ex);
        }

    }

    public void click(EventObject evt) {

        try{
            super.click(evt);
            Control control = (Control)evt.getSource();

            String key = control.getKey();
            if (BACK_RUN.equals(key)) {
                // Closing happens only in confirmCallBack, once the user confirms under the
                // callback id "close_comfirm".
                this.getView().showConfirm(ResManager.loadKDString("是否关闭当前页面在后台进行规则计算，请确认。", "ExecuteRuleProcessPlugin_3", "epm-eb-formplugin",
                        new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("close_comfirm", this));

            } else if(CLOSE.equals(key)){
                // A direct close without confirmation, since this button appears only after the
                // run ends.
                this.getView().returnDataToParent("close_page");
                this.getView().close();
            }
        } catch (Exception e){
            CommonServiceHelper.dealException(this, "ExecuteRuleProcessPlugin#click", e);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        try {
            super.confirmCallBack(evt);
            String key = evt.getCallBackId();
            if("close_comfirm".equals(key) && evt.getResult().equals(MessageBoxResult.Yes)){
                // Returns the same "close_page" value as the close button, so the parent sees one
                // result whichever way the dialog was left.
                this.getView().returnDataToParent("close_page");
                this.getView().close();
            }
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "ExecuteRuleProcessPlugin#confirmCallBack", e);
        }
    }

    public String getMsg(int rulecount){
        String ruleAmount = (String)getFormCustomParam("ruleAmount");
        // %1 takes the ruleAmount parameter, which has to be a String, and %2 takes rulecount.
        // With ruleAmount "12" and a count of 5, the message reports 12 rules with 5 executed.
        return ResManager.loadResFormat("共%1条规则，已执行%2条。",
                "BgExecuteRulePlugin2_5", "epm-eb-formplugin",
                new Object[] { ruleAmount, rulecount });
    }

    public long getExecuteLogId() {
        // Unboxes the parameter to a primitive long, so executelogid has to be present as a Long.
        return (long) getFormCustomParam("executelogid");
    }

}
