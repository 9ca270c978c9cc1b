/*
 * Form plugin for central approval relations. It holds the field keys, entity names and cache keys
 * for the relation entry rows, and builds a localized export file name. Its F7 hook is empty, so
 * lookups behave as they do by default.
 */
package kd.epm.eb.formplugin.centralapproval;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.eb.formplugin.AbstractBasePlugin;

//审批关系
public class ApproveRelatFormPlugin  extends AbstractBasePlugin implements ClickListener, BeforeF7SelectListener {

    private static final String MODEL = "model";
    private static final String ORG_RANGE="centralentityorg";
    private static final String BILL_LIST="entryentity";
    private static final String APP_RELAT_DYNAMIC_TYPE= "eb_centralapprelentity";

    private static final String COPY_BAK="copy";

    /**
     * The six fields that make up a copy of a relation row.
     */
    private static final String[] COPY_FIELD={"name","centralentityorg","centralentitysummary",
            "approver","centralappentity","effectstatus"};

    /**
     * Resolved once, when the class is initialized; every later use reuses that same text.
     */
    private static final String EXPORT_FILE_NAME=getExportFilename();

    private static final String DATA_IMPORT="APP_REL_IMPORT";

    private static final String APPROVE_SUMMARY_MEMBER="centralentitysummary";//中心单元
    private static final String APPROVE_ORG="centralappentity";//审批组织
    private static final String APPROVE_USER="approver";//审批人
    private static final String APPROVE_PLAN_ENTITY="eb_centralappplanentity";//审批方案
    private static final String CACHE_VIEW_BAK="centralentityorgviewId";//缓存最初的组织视图

    /**
     * Must be static, because the static field initializer above calls it.
     */
    private static  String getExportFilename(){
        return ResManager.loadResFormat("导出数据_审批关系.xlsx", "ApproveRelatFormPlugin_0", "epm-eb-formplugin", new Object[0]);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

    }
}
