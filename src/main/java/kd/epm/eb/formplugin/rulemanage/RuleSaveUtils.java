/*
 * Parses a single rule formula and checks it against a model, dataset and main dimension. Every
 * failure is reported as an exception whose message names the one-based row. The formula must have
 * balanced brackets, must parse through Parse2RPN, and must yield a binary top-level expression,
 * that is, an assignment. After doCheck, the findings gathered in CheckEnvironment are written
 * back into the caller's functionMap and formulaPojoMap, so both maps are changed in place.
 */
package kd.epm.eb.formplugin.rulemanage;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.expr.ParseUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description 保存解析规则工具类
 */
public class RuleSaveUtils {
    private static final Log log = LogFactory.getLog(RuleSaveUtils.class);


    /**
     * 解析检查规则
     *
     * @param row                行数
     * @param ruleManageRowPojo 当前规则
     * @param modelId            当前模型
     * @param dimensionNumber    主视图维度编码
     * @param leftDataSetId      目标规则所取数数据集ID
     * @param formulaStr         公式字符串
     * @param formulaPojoMap     公式池子
     * @param functionMap        公式库
     * @return 校验后上下文环境
     */
    public static CheckEnvironment checkFormulaFormat(int row,
                                                      RuleManageRowPojo ruleManageRowPojo,
                                                      Long modelId,
                                                      String dimensionNumber,
                                                      Long leftDataSetId,
                                                      String formulaStr,
                                                      Map<String, FormulaPojo> formulaPojoMap,
                                                      Map<String, IRuleFunction> functionMap) {
        IExpress expr;

        try {
            // Checking brackets first gives a specific message before the parser runs.
            if (!ParseUtils.isBalanced(formulaStr)) {
                throw new KDBizException(ResManager.loadKDString("存在不匹配的括号，请检查。", "RuleManagePlugin2_132", "epm-eb-formplugin", new Object[0]));
            }

            Parse2RPN parse = new Parse2RPN(formulaStr);
            parse.parse();

            expr = parse.getExpr();
        } catch (Exception e) {

            log.error(e);
            // A KDBizException with a non-blank message that is not a ParseException keeps its own
            // text, such as the bracket message. Everything else gets the generic "input wrong"
            // text. A row of 0 is shown as row 1.
            if (e instanceof KDBizException && StringUtils.isNotBlank(e.getMessage()) && !(e instanceof ParseException)) {
                throw new KDBizException(ResManager.loadResFormat("第%1行规则解析错误：%2", "RuleManagePlugin2_126", "epm-eb-formplugin", new Object[]{row + 1, e.getMessage()}));
            } else {
                throw new KDBizException(ResManager.loadResFormat("第%1行规则解析错误：公式输入有误。", "RuleManagePlugin2_109", "epm-eb-formplugin", new Object[]{row + 1}));
            }
        }

        // This check sits outside the try, so a non-assignment raises a ParseException directly,
        // without the generic wrapping.
        if (!(expr instanceof BinaryExpr)) {
            throw new ParseException(ResManager.loadResFormat("第%1行规则解析错误：非赋值表达式。请重新设置。", "RuleManagePlugin2_110", "epm-eb-formplugin", row + 1));
        }
        CheckEnvironment checkEnvironment = new CheckEnvironment();
        checkEnvironment.setModelId(modelId);
        checkEnvironment.setMainDimNumber(dimensionNumber);
        checkEnvironment.setDataSetId(leftDataSetId);
        checkEnvironment.setFormulaPojoMap(formulaPojoMap);
        checkEnvironment.setFunctionMap(functionMap);
        try {
            // Errors from the check are rethrown with their own message, prefixed by the row.
            expr.doCheck(checkEnvironment);
        } catch (Exception e) {
            log.error(e);
            throw new KDBizException(ResManager.loadResFormat("第%1行规则解析错误：%2", "RuleManagePlugin2_126", "epm-eb-formplugin", new Object[]{row + 1, e.getMessage()}));
        }

        // Every function key reported by the check must be present in functionMap; otherwise get
        // returns null and setValue throws.
        if (MapUtils.isNotEmpty(checkEnvironment.getFunKeyRefMemKeyMap())) {
            for (Map.Entry<String, String> entry : checkEnvironment.getFunKeyRefMemKeyMap().entrySet()) {
                functionMap.get(entry.getKey()).setValue("refMemKey", entry.getValue());
            }
        }
        // Writes the aggregation type found for each member key back onto its FormulaPojo. Each
        // reported key must exist in formulaPojoMap.
        if (MapUtils.isNotEmpty(checkEnvironment.getMemberAggTypeMap())) {
            for (Map.Entry<String, Integer> entry : checkEnvironment.getMemberAggTypeMap().entrySet()) {
                formulaPojoMap.get(entry.getKey()).setAggType(entry.getValue());
            }
        }

        // Marks each member found with a period shift, so later steps on formulaPojoMap can tell
        // which members are shifted.
        if (!checkEnvironment.getHasPeriodShiftMemberSet().isEmpty()) {
            for (String memberKey : checkEnvironment.getHasPeriodShiftMemberSet()) {
                formulaPojoMap.get(memberKey).setPeriodShift(true);
            }
        }

        // The returned environment also carries the check results for the caller.
        return checkEnvironment;
    }
}
