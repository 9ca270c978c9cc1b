/*
 * Shows the log text and progress of one stored execution record, the eb_executecaserecord row
 * whose id arrives as the executelogid form parameter. afterCreateNewData fills the log field and
 * sets the first bar state, and each later progress tick in onProgress reloads the record so the
 * log and bar follow a run that is still going. A record not in the running status shows 100 with
 * that status's name; a running one shows the number parsed from its "NN%" progress text, capped
 * at 100. Exceptions in either method go to the shared exception handler instead of escaping the
 * event.
 */
package kd.epm.eb.formplugin.rulemanage.ruleexecute;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.domain.ExecuteStatusEnum;

public class ExecuteCaseLogPlugin extends AbstractFormPlugin implements ProgresssListener {

    private static final String PROGRESS = "progressbarap";

    public void afterCreateNewData(EventObject e) {

        try {
            ProgressBar progressBar = (ProgressBar) getControl(PROGRESS);
            // The bar is started here; its ticks are delivered to onProgress, to which
            // registerListener subscribes this plugin.
            progressBar.start();

            long executeLogId = getExecuteLogId();

            // An id of zero skips the load and leaves the bar in its started state with an empty
            // log.
            if(executeLogId!=0){
                DynamicObject record = BusinessDataServiceHelper.loadSingle(executeLogId, "eb_executecaserecord");
                getModel().setValue("executelog", record.getString("executelog"));

                String executeprogress = record.getString("executeprogress");
                String executestatus = record.getString("executestatus");
                if (!ExecuteStatusEnum.RUNNING.getIndex().equals(executestatus)){
                    // Any finished status fills the bar and uses that status's display name as its
                    // text.
                    progressBar.setPercent(100, ExecuteStatusEnum.getEnumByIndex(executestatus).getName());
                } else {
                    // Progress text that is null or lacks a trailing percent sign leaves the bar
                    // untouched. For example, "37.5%" parses to 37.5 and shows as 37 with the text
                    // "37.5%", and "104%" is capped to 100.
                    if(executeprogress != null && executeprogress.endsWith("%")){
                        double progress = Double.parseDouble(executeprogress.substring(0,executeprogress.length()-1));
                        if(progress >= 100){
                            progress = 100;
                        }
                        progressBar.setPercent((int)progress, executeprogress);
                    }
                }
            }
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "ExecuteCaseLogPlugin#afterCreateNewData", ex);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar progressBar = (ProgressBar)getControl(PROGRESS);
        // Without this subscription onProgress is never called and the page keeps the state set in
        // afterCreateNewData.
        progressBar.addProgressListener(this);
    }

    @Override
    public void onProgress(ProgressEvent e) {

        try {
            long executeLogId = getExecuteLogId();

            if(executeLogId!=0){
                DynamicObject record = BusinessDataServiceHelper.loadSingle(executeLogId, "eb_executecaserecord");
                String executeprogress = record.getString("executeprogress");
                String executestatus = record.getString("executestatus");

                // The log text is copied on every tick, so the field keeps growing with the
                // record.
                this.getModel().setValue("executelog", record.getString("executelog"));
                // Same rules as in afterCreateNewData, but applied through the event so the bar is
                // updated on each tick.
                if (!ExecuteStatusEnum.RUNNING.getIndex().equals(executestatus)){
                    e.setProgress(100);
                    e.setText(ExecuteStatusEnum.getEnumByIndex(executestatus).getName());
                } else {
                    // The text is set before the format check, so even progress text that cannot
                    // be parsed still appears as the label.
                    e.setText(executeprogress);
                    if(executeprogress != null && executeprogress.endsWith("%")){
                        double progress = Double.parseDouble(executeprogress.substring(0,executeprogress.length()-1));
                        if(progress >= 100){
                            progress = 100;
                        }
                        e.setProgress((int)progress);
                    }

                }
            }

        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "ExecuteCaseLogPlugin#onProgress", ex);
        }
    }

    public long getExecuteLogId() {
        // Unboxes the parameter to a primitive long; the parameter has to hold a Long.
        return (long) getFormCustomParam("executelogid");
    }

}
