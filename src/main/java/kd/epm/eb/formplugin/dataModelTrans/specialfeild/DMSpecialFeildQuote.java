/*
 * Rebuilds the reference data of a model right after it is imported. The steps run in a fixed
 * order: member references, template quote upgrade, cache reload, rule relation update, rule error
 * repair, rule and rule batch member references, and the rule graph. Each step has its own try
 * block, so a failure is only logged and the remaining steps still run. Callers use the shared
 * instance from getInstance.
 */
package kd.epm.eb.formplugin.dataModelTrans.specialfeild;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.bizrule.RuleGraphService;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.business.examine.ExamineServiceHelper;
import kd.epm.eb.business.quote.QuoteTemplateUpgradeService;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportResult;
import kd.epm.eb.formplugin.rulebatch.RuleBatchUtils;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;

/**
 * 引用关系单例模式
 */
public class DMSpecialFeildQuote {

    private static Log log = LogFactory.getLog(DMSpecialFeildQuote.class);

    /**
     * 标准的单例模式写法
     */
    private static class InnerClass{
        /**
         * The holder is initialized on first use, so the instance is created once, lazily, on the
         * first getInstance call.
         */
        private static DMSpecialFeildQuote instance = new DMSpecialFeildQuote();
    }

    /**
     * 获取单例
     */
    public static DMSpecialFeildQuote getInstance(){
        return InnerClass.instance;
    }

    private DMSpecialFeildQuote(){}

    /**
     * 在导入模型之后创建引用关系
     */
    public void doQuoteAfterModelImport(DataModelImportResult result,DataModelImportParam importParam){
        // 目标体系
        Long modelIdLong = ObjUtils.getLong(importParam.getToModelID());

        // This step catches Throwable rather than Exception, so even an Error raised while
        // creating member references is logged and does not stop the later steps.
        try{
            // 创建成员引用关系
            ExamineServiceHelper.createMemberReference(modelIdLong);
        }catch (Throwable throwable){
            log.error("doQuoteAfterModelImport",throwable);
        }

        try{
            // 升级模板引用关系
            this.addTemplateQuote(result,importParam);
        }catch (Exception e){
            log.error(e.getMessage(), e);
        }

        // The cache for the target model is rebuilt here, before the rule relation and graph steps
        // that follow.
        try{
            // 更新缓存
            ModelCacheContext.getOrCreate(modelIdLong, true);
        }catch (Exception e){
            log.error(e);
        }

        try{
            // 引用关系处理
            RuleRelationService.getInstance().updateOldData(modelIdLong, true);
        }catch (Exception e){
            log.error(e);
        }

        try{
            //规则引用关系 并且修改错误数据
            RuleUtils.fixErrorData(modelIdLong);
        }catch (Exception e){
            log.error(e);
        }

        try{
            //历史规则引用关系补充
            RuleUtils.createMemberReference(modelIdLong);
        }catch (Exception e){
            log.error(e);
        }

        try{
            //规则批历史引用关系补充
            RuleBatchUtils.createModelMemberReference(modelIdLong);
        }catch (Exception e){
            log.error(e);
        }

        try{
            // 规则关系
            RuleGraphService.getInstance().updateGraphByModel(modelIdLong);
        }catch (Exception e){
            log.error(e);
        }

    }

    /**
     * 升级目标体系的模板引用关系
     */
    private void addTemplateQuote(DataModelImportResult result, DataModelImportParam importParam) {
        // The boolean passed to upgradeTemplateQuote is always true, the same flag value given to
        // the cache and rule relation calls in the caller.
        long toModelId = importParam.getToModelID();
        QuoteTemplateUpgradeService quoteTemplateUpgradeService = new QuoteTemplateUpgradeService();
        quoteTemplateUpgradeService.upgradeTemplateQuote(toModelId,true);
    }
}
