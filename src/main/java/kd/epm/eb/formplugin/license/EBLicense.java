/*
 * Decides, before an EPM form opens, whether the current license allows it. ebPreOpen finds the
 * real form id, using the bill form behind a generic bos_list. It marks the form as permitted and
 * then routes by app id. For eb, bgm, bgmd and bgrp, checkLicense matches the form against that
 * app's key set and asks the license service about a fixed business object for the current user.
 * For bgc, checkcharacter checks the PRO_BGC group for listed forms only. A null result lets the
 * form open; a result without a license cancels the opening.
 */
package kd.epm.eb.formplugin.license;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Set;

import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.UserUtils;

public interface EBLicense {
    //EPM许可
    Set<String> KEYS=Collections.unmodifiableSet(Sets.newHashSet("eb_versioncontrollist","eb_dimmaterulelist","eb_dimmembermappinglist","eb_billlist","eb_bgcontrolporcesslist",
            "eb_parametercontrolset","eb_centralized_lists","eb_controldimlist","eb_rulecontrollist","eb_adddimmaterule"));
    /**
     * Returns null, meaning no restriction, unless formId is in KEYS and the product version lies
     * in the half-open range (1.0, 4.0]; only then is the PRO_BGC perform group checked.
     */
    default LicenseCheckResult checkcharacter(String formId){
        LicenseCheckResult re =null;
        if (KEYS.contains(formId)){
            String productVersion = LicenseServiceHelper.getProductVersion();
            BigDecimal version = ConvertUtils.toDecimal(productVersion);
            // Example: version "2.5" is above 1.0 and at most 4.0, so the check runs; "1.0" and
            // "4.1" both fall outside, leaving the result null.
            if (version.compareTo(new BigDecimal("1.0")) > 0 && version.compareTo(new BigDecimal("4.0")) <= 0) {
                re = LicenseServiceHelper.checkPerformGroup("PRO_BGC");
            }
        }
        // A null return means "not checked"; ebPreOpen treats it the same as having a license.
        return re;
    }

    /**
     * Forms of app eb that are checked against the eb_executeanalyze business object; membership
     * counts only when appId is exactly "eb".
     */
    Set<String> EBKEYS=Collections.unmodifiableSet(Sets.newHashSet("eb_adjustbilllist","eb_adjpstbilllist","eb_schemelist","eb_sharedimensiondatalist","eb_periodvariable"
            ,"eb_integration","eb_integration_out","eb_dim_membermap","eb_offsetentry_addnew","eb_templatelist_bg","eb_dimensionmanagerlist","eb_model_list","eb_datalocklist"
            ,"eb_collectionconfiglist","eb_collectionexecutelist","eb_approvebill","bgmd_datalocklist_nbg","eb_examinelist_nbg","eb_integrationlist_nbg"
            ,"eb_integrationoutlist","eb_sharedimension_nbg","bgm_adjustrule","eb_adjustbill_nbg","eb_adjpstbill_nbg"
            ,"eb_adjustbill","eb_adjpstbill","eb_ebdimmembermaplist","bgm_adjustbill","bgm_adjpstbill","eb_executeanalyselist_nbg",
            "eb_versioncopyschemel_nbg","eb_datavalidationlist_nbg","eb_currencyconverlist_nbg","eb_cryconvertlogshow_nbg","eb_ebrptschemelist_nbg",
            "epm_dimensionmanager_nbg","eb_modeltransfer_nbg","eb_templatelist_nbg","eb_bizrulegrouplist2_nbg","epm_variablemanager_nbg",
            "eb_integrationmaplist_nbg","eb_qinganalysisdslist_nbg","bgm_rptpreparation","eb_approvaltypelist_new","eb_centralrela_setting",
            "bgc_controlwarnningscheme","bgc_recipientmapping","bgc_controlwarningrule","bgmd_datalockcaselist_nbg","eb_approvebill_manage",
            "eb_approvebill_newlist","eb_integrationoutlist_nbg"));
    /**
     * Forms of app bgmd, checked against eb_reportqueryprocess; repeated ids such as epm_model are
     * stored once by the set.
     */
    Set<String> BGMDKEYS=Collections.unmodifiableSet(Sets.newHashSet("eb_examinelist","epm_model","eb_integrationlist","eb_integrationoutlist"
            ,"eb_integration_maplist","eb_dim_membermaplist","eb_sharedimension","eb_bizrulegrouplist2","eb_modeltransfer","eb_taskhome","eb_taskdecompose",
            "eb_examinelist","eb_periodvariable","eb_broadcaselist","eb_offsetrule_list","eb_currencyconvertlist","eb_currencyconvertlogshow",
            "eb_templatelist","eb_appscenariolist","eb_businessmodellist","eb_datasetlist","epm_model","epm_dimensionmanager","eb_receiveparameterlist",
            "eb_rollbudget","epm_variablemanager","eb_datasetlist","epm_model","epm_dimensionmanager","bgmd_datalocklist","eb_analyserpttemplatelist","eb_rptschemelist",
            "eb_decompose_scheme","eb_qinganalysisds_list","eb_applytemplatelist","eb_bgapplyhome","eb_fixedvaluelist","eb_decomposescheme",
            "eb_bgdecomposelist","eb_applyschedulequery","eb_centralappplanlist","eb_cenappbilllist","eb_bgrejectbilllist","eb_billrejectconfiglist",
            "eb_centralschemelist","eb_approvaltypelist_new","eb_centralrela_setting","eb_task_transfer","epm_mainsubmodel_list","bgmd_datalockcaselist",
            "bgc_controlwarnningscheme","bgc_recipientmapping","bgc_controlwarningrule","eb_approvaldimensionlist"));
    /**
     * Forms of app bgm, also checked against eb_reportqueryprocess.
     */
    Set<String> BGMKEYS=Collections.unmodifiableSet(Sets.newHashSet("eb_taskmonitor_pandect","eb_datauploadscheme",
            "eb_modelupload","bgm_adjpstbilllist","bgm_adjustbilllist","eb_offsetentry","eb_approvebill","eb_executetask","bgm_adjustrule",
            "bgm_adjustbill","bgm_adjpstbill","eb_reportquery_new","eb_analysiscanvaslist","bgm_rptpreparation"
            ,"eb_mydecompose_task","eb_executeanalyselist","eb_analysereportlist","eb_versioncopyschemelist","eb_datavalidationlist","bgm_targetschemelist",
            "eb_approvebill_manage","eb_approvebill_newlist"));
    /**
     * Forms of app bgrp, checked against bgm_rptpreparation; several ids here also appear in
     * EBKEYS and BGMKEYS, and the appId test decides which set applies.
     */
    Set<String> BGRPKEYS=Collections.unmodifiableSet(Sets.newHashSet("eb_executetask","bgm_rptpreparation","eb_approvebill",
            "bgm_adjustbill","bgm_adjpstbill","eb_executeanalyselist"));
    /**
     * Pairs each app id with its own key set, so a form listed under several apps is checked only
     * for the app it is opened in; any other pair returns null and the form is not restricted.
     */
    default LicenseCheckResult checkLicense(String appId, String formId)
    {
        LicenseCheckResult re =null;
        // The current user is fetched once and passed to whichever branch runs.
        Long userId = UserUtils.getUserId();
        if (EBKEYS.contains(formId)&&"eb".equals(appId)){
            re = LicenseServiceHelper.checkByAppAndBizObj(appId, "eb_executeanalyze", userId);
        }else if (BGMDKEYS.contains(formId)&&"bgmd".equals(appId)){
            re = LicenseServiceHelper.checkByAppAndBizObj(appId, "eb_reportqueryprocess", userId);
        }
        else if (BGMKEYS.contains(formId)&&"bgm".equals(appId)){
            re = LicenseServiceHelper.checkByAppAndBizObj(appId, "eb_reportqueryprocess", userId);
        }
        else if (BGRPKEYS.contains(formId)&&"bgrp".equals(appId)){
            // Unlike the other branches, bgrp passes the app's metadata id from AppMetadataCache
            // rather than the app number received in appId.
            AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
            re = LicenseServiceHelper.checkByAppAndBizObj(appInfo.getId(), "bgm_rptpreparation", userId);
        }
        return re;
    }
    //EPM许可和EB许可分开
    default void ebPreOpen(PreOpenFormEventArgs e) {
        // The event source is assumed to be a FormShowParameter; for bos_list it is cast again
        // below as a ListShowParameter.
        FormShowParameter fs = (FormShowParameter) e.getSource();
        // Grants the form right up front, so whether the form opens rests on the license result
        // checked below.
        fs.setHasRight(true);
        String formId = fs.getFormId();
            // A generic list form carries the real target in its bill form id, and the key sets
            // are keyed by that id, so it replaces the list's own id.
            if (formId.equals("bos_list")) {
                ListShowParameter source = (ListShowParameter) e.getSource();
                formId = source.getBillFormId();
            }
            String appId = e.getFormShowParameter().getAppId();
            LicenseCheckResult re =null;
            // Only these four apps use checkLicense; bgc uses the version-gated character check,
            // and every other app leaves re null.
            if ("eb".equals(appId) || "bgm".equals(appId)|| "bgmd".equals(appId)|| "bgrp".equals(appId)) {
                re=checkLicense(appId, formId);
            } else {
                if ("bgc".equals(appId)){
                    re=checkcharacter(formId);
                }
            }
            // Cancels only when a check actually ran and reported no license; the cancel message
            // and the form shown instead both come from the license result.
            if (re!=null){
                if (!re.getHasLicense()){
                    e.setCancel(true);
                    e.setCancelMessage(re.getMsg());
                    e.setCancelFormShowParameter(re.getCancelFormShowParameter());
                }
            }
    }
}
