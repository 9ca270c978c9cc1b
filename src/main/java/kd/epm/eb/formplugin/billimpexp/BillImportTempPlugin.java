/*
 * Import dialog plugin that hands template download and data import to a BillImportStart.
 * BillImpExpStarFactory picks that object from the form's IMPENTITYKEY and IMPPARAMSKEY custom
 * parameters. The inherited click handles the import button and calls doImport, and this click
 * adds handling for the download button. When the entity key is missing, the dialog disables both
 * buttons after creating its data.
 */
package kd.epm.eb.formplugin.billimpexp;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.epm.eb.formplugin.billimpexp.star.BillImportStart;
import kd.epm.eb.formplugin.billimpexp.util.BillImpExpStarFactory;

public class BillImportTempPlugin extends AbstractImportTempPlugin{
    @Override
    public void click(EventObject evt) {
        // Runs the inherited import handling first. That path may close the view, and the download
        // branch below does not match the import key.
        super.click(evt);
        String clickKey = ((Control)evt.getSource()).getKey();
        if(downTempKey.equals(clickKey)) {
            //下载模板
            String targetEntityKey = this.getTargetEntityKey();
            Map<String, Object> customParams = this.getCustomParams();
            BillImportStart importStart = BillImpExpStarFactory.getImportStart(targetEntityKey, customParams);
            String currentTitle = this.getView().getFormShowParameter().getCaption();
            // The dialog caption is passed to the template download together with the parameters.
            importStart.dowmTemplate(getView(),customParams,currentTitle);
        }
    }

    /**
     * Ignores the URL list argument. The importer receives the view and the custom parameters, and
     * its boolean result decides whether the dialog closes.
     */
    @Override
    protected boolean doImport(List<String> currentUrls) {

        String targetEntityKey = this.getTargetEntityKey();
        Map<String, Object> customParams = this.getCustomParams();
        BillImportStart importStart = BillImpExpStarFactory.getImportStart(targetEntityKey, customParams);
        return importStart.importData(getView(),customParams);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Hides the control keyed replace once data is bound.
        this.getView().setVisible(false,"replace");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String targetEntityKey = this.getTargetEntityKey();
        // A missing or non-String IMPENTITYKEY leaves both buttons disabled, so neither download
        // nor import can run.
        if(targetEntityKey == null) {
            this.getView().showTipNotification(ResManager.loadKDString("未能获取要导入的基础资料标识。","BillImportTempPlugin_1","epm-eb-formplugin",new Object[0]));
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"btndownload", "import"});
        }
    }

    private String getTargetEntityKey() {
        Object targetEntityKey = this.getView().getFormShowParameter().getCustomParam("IMPENTITYKEY");
        if(targetEntityKey instanceof String) {
            return (String)targetEntityKey;
        }
        return null;
    }

    /**
     * Returns null when IMPPARAMSKEY is absent or is not a Map. That null is passed to the factory
     * and the importer unchanged.
     */
    private Map<String,Object> getCustomParams() {
        Object targetEntityKey = this.getView().getFormShowParameter().getCustomParam("IMPPARAMSKEY");
        if(targetEntityKey instanceof Map) {
            return (Map)targetEntityKey;
        }
        return null;
    }
}
