/*
 * Collects the rules to release from a list of ids and opens the modal eb_rule_release form with
 * them. getRuleReleasePojo loads only the rules that are still not enabled. It looks up the
 * original of each rule whose number ends in ".edit", and it reads rule DTOs to find enlargement
 * factors. It builds one row per loaded rule. openRuleReleasePlugin serializes the result to JSON
 * as a custom parameter of the form, or shows a tip when nothing qualifies.
 */
package kd.epm.eb.formplugin.rulemanage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.orm.EbBizrulesetStatusEnum;
import kd.epm.eb.common.pojo.RuleReleasePojo;
import kd.epm.eb.common.pojo.RuleReleaseRowPojo;
import kd.epm.eb.common.rule.edit.RuleEnlargePojo;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description 发布规则工具类
 */
public class RuleReleaseUtils {
    private static final Log log = LogFactory.getLog(RuleReleaseUtils.class);

    /**
     * 发布回调
     */
    public static final String RULE_RELEASE_PLUGIN_CLOSE_CALL_BACK_ACTION_ID_STRING = "RULE_RELEASE_PLUGIN_CLOSE_CALL_BACK_ACTION_ID_STRING";

    public static final String RULE_BATCH = "RULE_BATCH";

    /**
     * 根据规则id，查询出需要发布的规则集合，并根据发布规则集合生成RuleReleasePojo对象
     *
     * @param ruleIdLongList 规则id
     * @return 需要发布的规则集合，没有未启用的规则时返回null
     */
    public static RuleReleasePojo getRuleReleasePojo(List<Long> ruleIdLongList) {
        //查询规则集合，只查询未启用的规则，这里排除掉已经启用的规则
        List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                .field("fid", "fmodel", "fbizctrlrangeid", "fnumber", "fname", "fformulashow")
                .whereEqual("fstatus", EbBizrulesetStatusEnum.NOT_ENABLE.getDbStatusString())
                .whereIn("fid", ruleIdLongList)
                .toRowList();

        // Returns null when no id matches a not-enabled rule, including when the id list is empty.
        // openRuleReleasePlugin turns that null into a tip.
        if (CollectionUtils.isEmpty(ebBizrulesetList)) {
            return null;
        }

        //编辑发布时，按编码查询对应的原规则
        Map<String, EbBizruleset> originEbBizrulesetMap = LambdaUtils.get(() -> {
            // Edited copies are recognised only by the ".edit" suffix on their number.
            List<EbBizruleset> editEbBizrulesetList = ebBizrulesetList.stream()
                    .filter(item -> item.getNumberString().endsWith(".edit"))
                    .collect(Collectors.toList());

            if (CollectionUtils.isEmpty(editEbBizrulesetList)) {
                return null;
            }

            // The original's number is the number with its last ".edit" removed. For example,
            // "R001.edit" becomes "R001", and "A.edit.edit" becomes "A.edit".
            Set<String> originRuleNumberStringSet = editEbBizrulesetList.stream()
                    .map(item -> StringUtils.substringBeforeLast(item.getNumberString(), ".edit"))
                    .collect(Collectors.toSet());

            // Originals are searched only within the model and control range of the first edited
            // rule, so an edited rule from another model or range finds no original.
            // Collectors.toMap throws if two originals share a number.
            EbBizruleset firstEbBizruleset = editEbBizrulesetList.get(0);

            //查询原规则集合
            return OrmBuilder.clazz(EbBizruleset.class)
                    .field("fid", "fmodel", "fbizctrlrangeid", "fnumber", "fname", "fformulashow")
                    .whereEqual("fmodel", firstEbBizruleset.getModelLong())
                    .whereEqual("fbizctrlrangeid", firstEbBizruleset.getBizctrlrangeidLong())
                    .whereIn("fnumber", originRuleNumberStringSet)
                    .toRowList().stream().collect(Collectors.toMap(
                            item -> item.getNumberString(),
                            item -> item));
        });


        /**
         * 发布规则行集合，编辑后的规则会关联其原规则
         */
        List<RuleReleaseRowPojo> ruleReleaseRowPojoList = new ArrayList<>(16);

        // Restricts the DTO query to the ids of the rules being released.
        QFilter qFilter = new QFilter("id", "in", ebBizrulesetList.stream().map(item -> item.getIdLong()).collect(Collectors.toSet()));

        // An empty map means no row gets a magnification value.
        Map<Long, RuleDto> ruleDtoMap = LambdaUtils.get(() -> {
            List<RuleDto> ruleDtoList = RuleService.getInstance()
                    .listRule(qFilter,
                            false,
                            null);
            if (CollectionUtils.isEmpty(ruleDtoList)) {
                return Collections.emptyMap();
            }
            return ruleDtoList.stream().collect(Collectors.toMap(item -> item.getId(), item -> item));
        });

        for (EbBizruleset ebBizruleset : ebBizrulesetList) {

            RuleReleaseRowPojo ruleReleaseRowPojo = new RuleReleaseRowPojo();
            // The row is added before it is filled, giving exactly one row per loaded rule, in
            // query order.
            ruleReleaseRowPojoList.add(ruleReleaseRowPojo);

            ruleReleaseRowPojo.setIdLong(ebBizruleset.getIdLong());
            ruleReleaseRowPojo.setRuleNumberString(ebBizruleset.getNumberString());
            ruleReleaseRowPojo.setRuleNameString(ebBizruleset.getNameString());


            ruleReleaseRowPojo.setRuleFormulashowString(ebBizruleset.getFormulashowString());

            //放大倍数
            LambdaUtils.run(() -> {
                // The magnification stays unset when the rule has no DTO or when RuleUtils yields
                // no enlargement settings.
                RuleDto ruleDto = ruleDtoMap.get(ebBizruleset.getIdLong());
                if (ruleDto == null) {
                    return;
                }
                RuleEnlargePojo ruleEnlargePojo = RuleUtils.getRuleEnlargePojo(ruleDto);
                if (ruleEnlargePojo == null) {
                    return;
                }
                ruleReleaseRowPojo.setMagnificationTimesBigInteger(ruleEnlargePojo.getMagnificationTimesBigInteger());
            });

            //关联原规则
            LambdaUtils.run(() -> {
                // Only edited copies are linked. If the original was not found, the original id
                // and formula stay unset.
                if (!ebBizruleset.getNumberString().endsWith(".edit")) {
                    return;
                }
                if (MapUtils.isEmpty(originEbBizrulesetMap)) {
                    return;
                }
                EbBizruleset originEbBizruleset = originEbBizrulesetMap.get(StringUtils.substringBeforeLast(ebBizruleset.getNumberString(), ".edit"));
                if (originEbBizruleset == null) {
                    return;
                }
                ruleReleaseRowPojo.setOriginRuleIdLong(originEbBizruleset.getIdLong());
                ruleReleaseRowPojo.setOriginRuleFormulashowString(originEbBizruleset.getFormulashowString());
            });

        }

        RuleReleasePojo ruleReleasePojo = new RuleReleasePojo();
        ruleReleasePojo.setRuleReleaseRowPojoList(ruleReleaseRowPojoList);
        // The model and business model are taken from the first loaded rule, so the rows are
        // expected to share them.
        ruleReleasePojo.setModelIdLong(ebBizrulesetList.get(0).getModelLong());
        ruleReleasePojo.setBusinessModelIdLong(ebBizrulesetList.get(0).getBizctrlrangeidLong());


        return ruleReleasePojo;
    }

    /**
     * 发布规则
     *
     * @param formView          规则list界面view
     * @param ruleIdLongList    需要发布的规则
     * @param closeCallBack     发布窗口关闭回调
     */
    public static void openRuleReleasePlugin(IFormView formView, List<Long> ruleIdLongList, CloseCallBack closeCallBack) {
        // A null result from getRuleReleasePojo reaches the overload below and shows the "select
        // unreleased rules" tip instead of a form.
        openRuleReleasePlugin(formView, getRuleReleasePojo(ruleIdLongList), closeCallBack);
    }

    /**
     * 发布规则
     *
     * @param formView          规则list界面view
     * @param ruleReleasePojo   需要发布的规则
     * @param closeCallBack     发布窗口关闭回调
     */
    public static void openRuleReleasePlugin(IFormView formView, RuleReleasePojo ruleReleasePojo, CloseCallBack closeCallBack) {
        if (ruleReleasePojo == null) {
            formView.showTipNotification(ResManager.loadKDString("请选择未发布的规则。", "RuleReleasePlugin_11", "epm-eb-formplugin", new Object[0]));
            return;
        }


        FormShowParameter formShowParameter = new FormShowParameter();

        Map<String, Object> customParamMap = formShowParameter.getCustomParams();
        // The whole pojo travels as JSON, under its class name as the parameter key.
        customParamMap.put(RuleReleasePojo.class.getName(), JsonUtils.getJsonString(ruleReleasePojo));


        formShowParameter.setFormId("eb_rule_release");
        // Setting the parent page id ties the modal to the calling view, so that view can receive
        // the returned data.
        formShowParameter.setParentPageId(formView.getPageId());


        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("800px");
        styleCss.setHeight("600px");
        formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
        // The caller's callback is attached, and so it is notified when the release dialog closes.
        formShowParameter.setCloseCallBack(closeCallBack);

        formView.showForm(formShowParameter);
    }
}
