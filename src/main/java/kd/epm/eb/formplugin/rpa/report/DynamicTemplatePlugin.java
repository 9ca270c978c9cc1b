/*
 * Runs the dynamic template spread as a preview sub page that keeps the parent process's
 * create-data setup and cell-click handling. The first data refresh, lock-controller resolution,
 * virtual model callback, page rebuild and invokeWorkOperations hooks are all overridden with
 * empty bodies. Commands are delivered through SubPage's default sendMsg.
 */
package kd.epm.eb.formplugin.rpa.report;

import java.util.EventObject;
import java.util.List;

import kd.bos.form.IFormView;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.pageinteraction.SubPage;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.template.templateview.DynamicTemplateProcess;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;

public class DynamicTemplatePlugin  extends DynamicTemplateProcess implements SubPage {

    @Override
    public void afterCreateNewData(EventObject e) {
        // The preview flag is set before the parent's afterCreateNewData runs, so that setup
        // already sees preview mode.
        super.setIsPreview(true);
        super.afterCreateNewData(e);
    }

    protected void invokeWorkOperations() {

    }

    @Override
    protected void firstRefreshData() {

    }

    @Override
    protected void resolveSpreadLockController(List<ISpreadLockControl> spreadLockControls) {

    }

    @Override
    public void virtualModelCallBack(Object dataInfo) {

    }

    @Override
    protected void rebuildPageView() {

    }

    @Override
    public void cellClick(SpreadSelector selector) {
        super.cellClick(selector);
    }

    @Override
    public String getSpreadKey() {
        return "ebreport";
    }

    @Override
    public void sendMsg(IFormView currView, CommandParam cmd) {
        // Calls the SubPage default implementation directly to deliver the command.
        SubPage.super.sendMsg(currView, cmd);
    }
}
