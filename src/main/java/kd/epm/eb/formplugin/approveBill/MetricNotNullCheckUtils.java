/*
 * Builds readable results of a mandatory-metric check for approval bills. getExcelCheckResult
 * reads the check reports, the submitted report info and the model id from a form's custom
 * parameters. It pairs each report template with its check report and produces one row per
 * template, holding the entity name, the template name and a result text. For results that were
 * checked, the text comes from getNullMertic, which turns the failing check results into a single
 * message listing the missing metrics.
 */
package kd.epm.eb.formplugin.approveBill;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.enums.dimension.SysDimensionEnum;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReport;
import kd.epm.eb.common.examine.domain.report.ExamineCheckResultForExamine;
import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.collections4.CollectionUtils;

public class MetricNotNullCheckUtils {
    /**
     * Returns an empty string when the list is empty, when the model cache cannot be obtained, or
     * when no failing result resolves to a metric. Otherwise the text is the localized prefix
     * followed by each missing metric as "name(number)", separated by commas.
     */
    public static String getNullMertic(List<ExamineCheckResultForExamine> examineCheckResultForExamineList, Long modelId) {
        if (CollectionUtils.isEmpty(examineCheckResultForExamineList))
            return "";
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        if (modelCache == null) {
            return "";
        }
        StringBuilder err = new StringBuilder(ResManager.loadKDString("存在未填必录度量：", "MetricNotNullCheckPlugin_0",
                "epm-eb-formplugin", new Object[0]));
        int prefixLength = err.length();
        for (ExamineCheckResultForExamine examineCheckResultForExamine : examineCheckResultForExamineList) {
            // Only results that did not pass contribute a metric to the message.
            boolean check = examineCheckResultForExamine.getExamineCheckResultEnum().isPass();
            if (check) {
                continue;
            }
            String number = examineCheckResultForExamine.getExamineNumber();
            if (StringUtils.isNotEmpty(number)) {
                // The examine number must split into exactly three parts on "_", and the middle
                // part is used as the metric member number. For example, "x_M001_y" looks up
                // metric "M001". Numbers with any other part count are ignored.
                String[] memberNum = number.split("_");
                if (memberNum.length == 3) {
                    // A number that has no member in the model's Metric dimension is skipped
                    // silently, so the message can list fewer metrics than there are failing
                    // results.
                    Member member = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, memberNum[1]);
                    if (member != null) {
                        err.append(member.getName()).append("(").append(member.getNumber()).append("),");
                    }
                }
            }
        }
        // Drops the last character, which is the trailing comma after the final metric. When no
        // failing result resolves to a member, an empty string is returned instead.
        if (err.length() == prefixLength) {
            return "";
        }
        return err.toString().substring(0, err.length() - 1);
    }

    /**
     * Expects the custom parameters "examineCheckReport" (a JSON list), "rptInfo" (a JSON object)
     * and "modelid" (a Long). Returns an empty list when there are no reports, no report info or
     * no templates. Each row map has the keys "entity", "template" and "checkresult".
     */
    public static List<Map<String, Object>> getExcelCheckResult(FormShowParameter showParameter) {
        String examineCheckReportJson = (String) showParameter.getCustomParam("examineCheckReport");
        List<ExamineCheckReport> examineCheckReports = SerializationUtils
                .fromJsonStringToList(examineCheckReportJson, ExamineCheckReport.class);
        String rptInfoJson = (String) showParameter.getCustomParam("rptInfo");
        ApproveBillSubMitInfo rptInfo = SerializationUtils.fromJsonString(rptInfoJson, ApproveBillSubMitInfo.class);
        if ((!CollectionUtils.isEmpty(examineCheckReports)) && rptInfo != null) {
            Collection<ApproveBillRptTemp> rptTemps = rptInfo.getRptTemps();
            if (CollectionUtils.isEmpty(rptTemps)) {
                return new ArrayList<>(16);
            }
            List<Map<String, Object>> checklist = new ArrayList<>(16);
            int noCheck = 0;
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate((Long) showParameter.getCustomParam("modelid"));
            for (ApproveBillRptTemp rptTemp : rptTemps) {
                // A template is paired with the first report whose report process id equals the
                // template's report id. Templates without a matching report produce no row.
                Optional<ExamineCheckReport> first = examineCheckReports.stream()
                        .filter(x -> x.getReportProcessId().equals(rptTemp.getRptId())).findFirst();
                if (first.isPresent()) {
                    ExamineCheckReport examineCheckReport = first.get();
                    Map<String, Object> temp = new HashMap<>(3);
                    Dimension dimension = modelCache.getDimension(SysDimensionEnum.Entity.getNumber());
                    // Rows are dropped when the Entity dimension or the template's organization
                    // member cannot be found, because no entity name can be shown for them.
                    if (dimension == null) {
                        continue;
                    }
                    Member member = dimension.getStructOfMember(rptTemp.getOrgId());
                    if (member == null) {
                        continue;
                    }
                    temp.put("entity", member.getName());
                    temp.put("template", rptTemp.getTempName());
                    // OverRange reports were not checked automatically, so they get a fixed notice
                    // instead of a metric list. Other reports get getNullMertic's text, which is
                    // empty when nothing is missing.
                    if (examineCheckReport
                            .getExamineCheckResultEnum() == ExamineCheckResultEnum.OverRange) {
                        temp.put("checkresult",
                                ResManager.loadKDString("度量必录校验的数据的大小超过100万，无法自动校验需自行验证",
                                        "MetricNotNullCheckPlugin_1", "epm-eb-formplugin", new Object[0]));
                        noCheck++;
                    } else {
                        temp.put("checkresult",
                                getNullMertic(examineCheckReport.getExamineCheckResultForExamineList(),
                                        (Long) showParameter.getCustomParam("modelid")));
                    }
                    checklist.add(temp);
                }
            }
            return checklist;
        } else {
            return new ArrayList<>(16);
        }
    }
}
