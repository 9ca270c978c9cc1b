// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.control;

import kd.epm.eb.formplugin.combinoffset.OffsetExecutePlugin;
import kd.epm.eb.formplugin.dataAcquisition.execute.ExecuteCollectionProgress;
import kd.epm.eb.formplugin.dataUpload.EbDataUploadRecordPlugin;
import kd.epm.eb.formplugin.ebupgrades.progress.EbUpgradeProgressPlugin;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.ExecuteCaseLogPlugin;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.ExecuteRuleProcessPlugin;
import kd.epm.eb.formplugin.sonmodel.MainSubModelProgessPlugin;
import kd.epm.eb.formplugin.versioncopy.VersionCopyExecutePlugin;
import kd.epm.eb.formplugin.versioncopy.VersionCopyProgressPlugin;

public class ProgressBar {

    public void addProgressListener(OffsetExecutePlugin offsetExecutePlugin) {
    }

    public void start() {
    }

    public void addProgressListener(ExecuteCollectionProgress executeCollectionProgress) {
    }

    public void addProgressListener(EbDataUploadRecordPlugin ebDataUploadRecordPlugin) {
    }

    public void stop() {
    }

    public void addProgressListener(MainSubModelProgessPlugin mainSubModelProgessPlugin) {
    }

    public void addProgressListener(VersionCopyExecutePlugin versionCopyExecutePlugin) {
    }

    public void addProgressListener(VersionCopyProgressPlugin versionCopyProgressPlugin) {
    }

    public void setPercent(int progress, Object string) {
    }

    public void addProgressListener(EbUpgradeProgressPlugin ebUpgradeProgressPlugin) {
    }

    public void addProgressListener(ExecuteRuleProcessPlugin executeRuleProcessPlugin) {
    }

    public void addProgressListener(ExecuteCaseLogPlugin executeCaseLogPlugin) {
    }
}
