// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.threads;

import java.util.concurrent.Future;
import java.util.function.Supplier;
import kd.epm.eb.formplugin.report.excel.entity.ImportExcelResult;
import kd.epm.eb.formplugin.report.excel.mq.consumer.ReportExportConsumer;
import kd.epm.eb.formplugin.ruleexec.consumer.JobRuleExecConsumer;
import kd.epm.eb.formplugin.ruleexec.consumer.ReportRuleExecConsumer;

public class ThreadPool {

    public Object execute(Runnable runnable, Object object) {
        return null;
    }

    public void execute(Runnable runnable) {
    }

    public Future<ImportExcelResult> submit(Supplier supplier) {
        return null;
    }

    public Future<?> submit(ReportExportConsumer reportExportConsumer) {
        return null;
    }

    public Future<?> submit(ReportExportConsumer.ExportRunnable exportRunnable) {
        return null;
    }

    public Future<?> submit(ReportRuleExecConsumer reportExportConsumer) {
        return null;
    }

    public Future<?> submit(JobRuleExecConsumer ruleExecConsumer) {
        return null;
    }
}
