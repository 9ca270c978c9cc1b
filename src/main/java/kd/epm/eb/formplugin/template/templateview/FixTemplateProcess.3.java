package kd.epm.eb.formplugin.template.templateview;
import com.alibaba.fastjson.JSONObject;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.analyzeReport.service.AnalyseReportUtil;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.TemplateStatus;
import kd.epm.eb.common.enums.TemplateUpdateStatus;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.ebSpread.util.DataAndJsonTranslator;
import kd.epm.eb.formplugin.report.mob.MobReportHelper;
import kd.epm.eb.formplugin.sonmodel.BgmdMainSubController;
import kd.epm.eb.formplugin.utils.FixReportRowColDeleteHelper;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.baseplugin.AbstractSpreadPlugin;
import kd.epm.eb.spread.listener.ISpreadRightClickSupport;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.serializer.FixtemplateSerializerUtil;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;
import kd.epm.eb.spread.utils.ReportVar.VarException;

public class FixTemplateProcess extends AbstractSpreadPlugin implements ITemplateModelSupport, BeforeF7SelectListener, EbMembPerm , BgmdMainSubController, ISpreadRightClickSupport {

    private ITemplateModel templateModel = null;


    /**
     * 保存或发布模板
     */
    private void saveTemplateModel(JSONObject spreadJson){
        try {
            Long tempId = 0L;
            ITemplateModel templateModel =  getTemplateModel();
            BgTemplate bgTemplate = templateModel.getTemplateBaseInfo();
            QFilter filter = new QFilter("model","=" ,  bgTemplate.getModelID());
            // In edit mode the duplicate-number check is skipped. Otherwise a template in the same
            // model with the same number but a different id blocks the save.
            boolean isEdit = "1".equals(this.getPageCache().get("edit"));
            // 判断当前模型是否已经存在同编码模板
            if (isEdit || !QueryServiceHelper.exists("eb_templateentity", new QFilter[]{new QFilter("number", "=", bgTemplate.getNumber()).and(filter)
                    .and(new QFilter("id", "!=", bgTemplate.getId()))})) {
                String msg = null;
                // Completeness is checked only on publish. A plain save accepts areas whose
                // dimension members are still incomplete.
                if(checkIsClickPublish()){
                    msg = checkRowColDimMembComplete();
                    if(msg!=null){
                        getView().showTipNotification(msg);
                        return ;
                    }
                }
                FixTemplateProcessHelper.removeInvalidDimensionViews(templateModel);
                Map<String, String> docInfo = FixTemplateProcessHelper.updateView(templateModel, getModelCacheHelper(),true);
                // A non-empty result means some areas use dimensions that are not in one view. The
                // save is aborted before anything is written.
                if(!docInfo.isEmpty()){
                    StringBuilder sb = new StringBuilder();
                    for(Map.Entry<String, String> doc : docInfo.entrySet()){
                        String msgTmp = ResManager.loadResFormat("区域%1中维度%2","FixTemplateProcess_27", "epm-eb-formplugin", doc.getKey(),doc.getKey());
                        sb.append(msgTmp);
                    }
                    String string = ResManager.loadKDString("不在同个视图，请修改模板。", "FixTemplateProcess_16",
                            "epm-eb-formplugin", new Object[0]);
                    getView().showErrorNotification(sb.append(string).toString());
                    return;
                }
                cacheTemplateModel();

                // A null or zero id marks a template that has not been saved yet. Any other id
                // updates the stored record.
                if (bgTemplate.getId() != null && bgTemplate.getId().compareTo(0L) != 0) {
                    tempId = bgTemplate.getId();
                    DynamicObject t = BusinessDataServiceHelper.loadSingle("eb_templateentity","id, number, name, modifier, modifytime, data, dataunit, dataset, varbaseforeb, templatecatalog, spreadserial ,templatestatus,tempversion,isrelation,isreadonly,dimmemdefaultdisplaytype,dimrelationinfo2,floatcalculate,runexaminewhenopen,runrulewhenopen,rptreadonly",
                            new QFilter[]{new QFilter("id","=", bgTemplate.getId())});
                    Long templatecatalogid = t.getLong("templatecatalog.id");
                    // If the stored catalog no longer exists, the template moves to the model's
                    // root catalog, the one whose parent is 0. If there is no root, saving fails
                    // with an exception.
                    if (!QueryServiceHelper.exists("eb_templatecatalog", new QFilter[]{new QFilter("id", "=", templatecatalogid)})) {
                        QFilter rootqfilter = new QFilter("parent", "=", 0L);
                        DynamicObject root = QueryServiceHelper.queryOne("eb_templatecatalog", "id", new QFilter[]{filter, rootqfilter});
                        if (root == null) {
                            throw new KDBizException(ResManager.loadKDString("模板分类数据异常。", "FixTemplateProcess_8", "epm-eb-formplugin", new Object[0]));
                        }

                        templatecatalogid = root.getLong("id");
                    }
                    /*如果在模型和分析表已经存在关系数据，则不允许修改只读属性*/
                    if ( Boolean.compare("1".equals(bgTemplate.getIsReadOnly()), t.getBoolean("isreadonly"))!=0) {
                        boolean hasInvalidReportStatus = QueryServiceHelper.exists("eb_reportprocess", new QFilter[]{
                                new QFilter("model", "=", bgTemplate.getModelID()),
                                new QFilter("template", "=", tempId),
                                new QFilter("status", "in", Arrays.asList(BgTaskStateEnum.UNDERWAY.getNumber(), BgTaskStateEnum.COMPLETED.getNumber()))
                        });
                        if (hasInvalidReportStatus) {
                            getView().showTipNotification(ResManager.loadKDString("该模板已存在已提交或已审核的报表实例，不允许修改分析表属性。",
                                    "DynamicTemplateProcess_11", "epm-eb-formplugin", new Object[0]));
                            return;
                        }
                        // 更新模板引用的分析表状态
                        String updateStatus = "1".equals(bgTemplate.getIsReadOnly())?
                                BgTaskStateEnum.READONLY.getNumber()
                                :BgTaskStateEnum.UNPREPARED.getNumber();
                        // This bulk SQL update bypasses the ORM. It resets every report process of
                        // this template in the model to READONLY or UNPREPARED. It runs before the
                        // template itself is saved.
                        DB.execute(new DBRoute("epm"),"update t_eb_reportprocess set fstatus = ? where fmodel = ? and ftemplate = ?", new Object[]{updateStatus,bgTemplate.getModelID(),tempId});
                    }

                    //判断 行被锁定-rptReadOnly
                    if (Boolean.compare(bgTemplate.getRptReadOnly(),  t.getBoolean("rptreadonly"))!=0) {
                        //状态为'7'的分析表改为未准备
                        if (bgTemplate.getRptReadOnly()) {
                            DB.execute(new DBRoute("epm"),"update t_eb_reportprocess set fstatus = ? where fmodel = ? and ftemplate = ? and fstatus = '7'", new Object[]{BgTaskStateEnum.UNPREPARED.getNumber(),bgTemplate.getModelID(),tempId});
                        }
                    }

                    t.set("tempversion", TemplateUpdateStatus.SUCCEED.getValue());
                    t.set("templatecatalog", templatecatalogid);
                    t.set("name", bgTemplate.getName());
                    t.set("number", bgTemplate.getNumber());
                    t.set("modifier", UserUtils.getUserId());
                    t.set("modifyTime", TimeServiceHelper.now());
                    t.set("dataunit", bgTemplate.getDataunit());
                    t.set("dataset", bgTemplate.getDatasetID());
                    t.set("dimmemdefaultdisplaytype", bgTemplate.getDimMemDefaultDisplayType());
                    t.set("floatcalculate",Boolean.valueOf("1".equals( bgTemplate.getFloatcalculate())));
                    if (checkIsClickPublish()) {
                        t.set("templatestatus", TemplateStatus.PUBLISH.getValue());
                    }

                    t.set("varbaseforeb", TemplateVarCommonUtil.getVarbaseforeb(getTemplateModel().retrieveQuoteMembers()));
                    FixTemplateProcessHelper.sortAreas(templateModel.getAreaRanges());

                    // The base info is cleared so that it is not serialized into the stored "data"
                    // JSON. It is restored straight after serialization because the rest of this
                    // method still reads it from the model.
                    templateModel.setTemplateBaseInfo(null);

                    FixTemplateProcessHelper.setFloatLockInfo(templateModel, spreadJson);
                    // Only the update path serializes through ensureAllDims. New templates
                    // serialize the model directly.
                    t.set("data", FixtemplateSerializerUtil.toJson(ensureAllDims(templateModel)));
                    // This must run before getSpreadSerial and every later use of templateModel,
                    // because the base info stays null until this line restores it.
                    templateModel.setTemplateBaseInfo(bgTemplate);
                    t.set("spreadserial", templateModel.getSpreadSerial());
                    t.set("isreadonly", Boolean.valueOf("1".equals( bgTemplate.getIsReadOnly())));
                    t.set("isrelation", Boolean.valueOf("1".equals( bgTemplate.getIsDimRelation())));
                    // 运行检查与按指标规则运行
                    TemplateHelper.setDynamicObjectRunExamineOrRuleWhenOpen(t, bgTemplate);
                    // 行被锁定双写
                    if("1".equals(bgTemplate.getIsReadOnly())){
                        t.set("rptreadonly", Boolean.valueOf(true));
                    }else{
                        t.set("rptreadonly", bgTemplate.getRptReadOnly());
                    }

                    DynamicObjectCollection dimrelationinfos = t.getDynamicObjectCollection("dimrelationinfo2");
                    // The relation entries are cleared and rebuilt from the model, so relations
                    // removed in the editor are also removed from storage.
                    dimrelationinfos.clear();
                    List<Long> dimRelations = bgTemplate.getDimRelations();
                    if (dimRelations != null) {
                        for(Long dimRelation : dimRelations) {
                            DynamicObject basedata = new DynamicObject(dimrelationinfos.getDynamicObjectType());
                            basedata.set("fbasedataid", dimRelation);
                            dimrelationinfos.add(basedata);
                        }
                    }

                    // The save, the rule binding and the report-section update run in one
                    // transaction. A KDBizException is shown to the user, rolled back and
                    // swallowed. Any other exception is rolled back and rethrown.
                    TXHandle required = TX.required("saveTemplateModel");
                    Throwable e = null;
                    try {
                        try {
                            SaveServiceHelper.save(new DynamicObject[]{t});
                            RuleRelationService.getInstance().asycBindRuleToTemplate(tempId);
                            /*添加更新模板后，修改参数的功能*/
                            AnalyseReportUtil.getInstance().upRptSection4TempChange(templateModel);
                            // On publish the spread is rebuilt from the saved serial, template
                            // hyperlinks are hidden and deleted rows and columns are applied
                            // inside the transaction. A failure here rolls back the save.
                            if (checkIsClickPublish()) {
                                // 重画界面
                                getCacheSpreadContainer().rebuildSpread(templateModel.getSpreadSerial());
                                FixReportRowColDeleteHelper.hiddenTemplateHyperLink(getTemplateModel().getAreaRanges(), getCacheSpreadContainer());
                                FixReportRowColDeleteHelper.invokeDeleteRowCol(getTemplateModel(), getCacheSpreadManage(), getCacheSpreadContainer(), getView(),true);
                                getCacheSpreadContainer().getSpreadJson("cacheSpreadJson");
                            }
                        }catch (KDBizException e1){
                            getView().showErrorNotification(e1.getMessage());
                            required.markRollback();
                            return;
                        } catch (Exception e1) {
                            required.markRollback();
                            throw e1;
                        }

                    } catch (Throwable e1) {
                        e = e1;
                        throw e1;
                    } finally {
                        if (required != null) {
                            if (e != null) {
                                try {
                                    required.close();
                                } catch (Throwable e2) {
                                    e.addSuppressed(e2);
                                }
                            } else {
                                required.close();
                            }
                        }
                    }
                } else {
                    DynamicObject t = ORM.create().newDynamicObject("eb_templateentity");
                    tempId = DBServiceHelper.genGlobalLongId();
                    // The generated id is kept in tempId as a Long and is also written back to
                    // bgTemplate after the save.
                    t.set("id",String.valueOf(tempId));
                    t.set("modifier", UserUtils.getUserId());
                    t.set("creator", UserUtils.getUserId());
                    t.set("name", bgTemplate.getName());
                    t.set("number", bgTemplate.getNumber());
                    t.set("model", bgTemplate.getModelID());
                    t.set("dataunit", bgTemplate.getDataunit());
                    t.set("dataset", bgTemplate.getDatasetID());
                    t.set("templateCatalog", bgTemplate.getCatalog());
                    t.set("dimmemdefaultdisplaytype", bgTemplate.getDimMemDefaultDisplayType());
                    t.set("createTime", TimeServiceHelper.now());
                    t.set("modifyTime", TimeServiceHelper.now());
                    t.set("effectivedate", TimeServiceHelper.now());
                    t.set("tempversion", TemplateUpdateStatus.SUCCEED.getValue());
                    t.set("templatetype", BgTemplateTypeEnum.EBFIX.getNumber());


                    t.set("varbaseforeb", TemplateVarCommonUtil.getVarbaseforeb(getTemplateModel().retrieveQuoteMembers()));
                    t.set("isreadonly", Boolean.valueOf("1".equals(bgTemplate.getIsReadOnly())));
                    t.set("isrelation", Boolean.valueOf("1".equals( bgTemplate.getIsDimRelation())));
                    // 运行检查与按指标规则运行
                    TemplateHelper.setDynamicObjectRunExamineOrRuleWhenOpen(t, bgTemplate);
                    // 行被锁定双写
                    if("1".equals(bgTemplate.getIsReadOnly())){
                        t.set("rptreadonly", Boolean.valueOf(true));
                    }else{
                        t.set("rptreadonly", bgTemplate.getRptReadOnly());
                    }


                    DynamicObjectCollection dimrelationinfos = t.getDynamicObjectCollection("dimrelationinfo2");
                    // The collection of a new object is cleared in the same way before it is
                    // filled, which keeps both branches consistent.
                    dimrelationinfos.clear();
                    List<Long> dimRelations = bgTemplate.getDimRelations();
                    if (dimRelations != null) {
                        for(Long dimRelation : dimRelations) {
                            DynamicObject basedata = new DynamicObject(dimrelationinfos.getDynamicObjectType());
                            basedata.set("fbasedataid", dimRelation);
                            dimrelationinfos.add(basedata);
                        }
                    }
                    FixTemplateProcessHelper.sortAreas(templateModel.getAreaRanges());
                    // As on update, the base info is detached for serialization and put back right
                    // after. The "data" JSON therefore never contains it.
                    templateModel.setTemplateBaseInfo(null);


                    t.set("data", FixtemplateSerializerUtil.toJson(templateModel));
                    templateModel.setTemplateBaseInfo(bgTemplate);
                    t.set("spreadserial", templateModel.getSpreadSerial());
                    if (checkIsClickPublish()) {
                        t.set("templatestatus", TemplateStatus.PUBLISH.getValue());
                    } else {
                        t.set("templatestatus", TemplateStatus.INTERIM.getValue());
                    }

                    TXHandle required = TX.required("saveTemplateModel");
                    Throwable e = null;
                    try {
                        try {
                            SaveServiceHelper.save(new DynamicObject[]{t});
                            RuleRelationService.getInstance().asycBindRuleToTemplate(tempId);
                            AnalyseReportUtil.getInstance().upRptSection4TempChange(templateModel);
                        } catch (Exception e1) {
                            this.log.error("saveTemplateModel error:{}", e1.getMessage());
                            required.markRollback();
                            throw e1;
                        }
                    } catch (Throwable e1) {
                        e = e1;
                        throw e1;
                    } finally {
                        if (required != null) {
                            if (e != null) {
                                try {
                                    required.close();
                                } catch (Throwable e1) {
                                    e.addSuppressed(e1);
                                }
                            } else {
                                required.close();
                            }
                        }
                    }
                    // The id is assigned only after the transaction succeeds, so a failed insert
                    // leaves the template still treated as new.
                    bgTemplate.setId(tempId);
                    cacheTemplateModel(true);
                }

                setTemplateChange(false);
                // After publishing, the save button is hidden.
                if (checkIsClickPublish()) {
                    getView().setVisible(false, new String[]{"btn_save"});
                }


                // These follow-up steps run after the transaction, so a failure in them does not
                // undo the saved template.
                lockReport();
                saveMemberQuote(templateModel);
                saveWeaveDescAttachment(tempId);
                saveF7Propertyitems();
                MobReportHelper.saveConfig(bgTemplate, getPageCache().get("MobReportDisplayConfig"), ModelCacheContext.getOrCreate(templateModel.getModelId()));
                if(checkIsClickPublish()){
                    getView().showSuccessNotification(ResManager.loadKDString("发布成功。", "FixTemplateProcess_28", "epm-eb-formplugin"));
                }else{
                    getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "FixTemplateProcess_29", "epm-eb-formplugin"));
                }
                MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("保存", "DynamicTemplateProcess_12", "epm-eb-formplugin");
                MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("模板“%1$s”已保存。", "DynamicTemplateProcess_13", "epm-eb-formplugin");
                FixTemplateProcess.this.writeLog(bgTemplate.getNumber(), "save", opNameBridge, opDescBridge, new String[]{bgTemplate.getName()});
            } else {
                getView().showTipNotification(ResManager.loadResFormat("同一体系下已经存在编码为%1的模板。", "FixTemplateProcess_6", "epm-eb-formplugin", bgTemplate.getNumber()));
                return;
            }
        }catch (VarException e){
            getView().showMessage(e.getMessage());
        }
        // This line is reached only after a full save or a VarException. Early returns skip it and
        // leave the publish button as it was.
        log.info("open  btn_plulish end");
        getView().setEnable(Boolean.valueOf(true), new String[]{"btn_publish"});
    }

    /**
     * 检查数据区域的维度成员设置是否完整
     */
    private String checkRowColDimMembComplete(){
        ITemplateModel templateModel = getTemplateModel();

        List<IMultiAreaSetting> areaRanges = templateModel.getAreaRanges();
        for(IMultiAreaSetting areaSetting : areaRanges){
            ISheet iSheet = areaSetting.getAreaSheet();

            boolean hasFloat =  areaSetting.getFloatInfos() != null && !areaSetting.getFloatInfos().isEmpty();

            Map<String,List<PropertyObj>> propertyMap = areaSetting.getDimPropertys();
            int rowCount = areaSetting.getColdims().size() + FixTemplateProcessHelper.getPropertyCount(propertyMap, areaSetting.getColdims());
            int colCount = areaSetting.getRowdims().size()+ FixTemplateProcessHelper.getPropertyCount(propertyMap, areaSetting.getRowdims());
            // If the sheet has no cells beyond the header rows and columns, the check stops and
            // reports no problem. Later areas are not examined.
            if(iSheet.getRealMaxRows()<=rowCount || iSheet.getRealMaxCols()<=colCount){
                return null;
            }
            int rowProertyCount =0;
            for(int r = 0;r<areaSetting.getColdims().size();r++){
                String curDim = (String) areaSetting.getColdims().get(r);
                // Data columns start after the row-dimension header columns and their property
                // columns.
                for(int c = colCount; c<iSheet.getRealMaxCols();c++){
                    log.info("string:{}, row:{} , col:{}",areaSetting.getAreaRange(),r+rowProertyCount, c);
                    ECell cell = iSheet.getECellNotAdd(r+rowProertyCount,c);
                    // Only areas with float settings are checked. A cell fails if it is missing,
                    // or if it has no value and is not a float cell.
                    if (hasFloat) {
                        if(cell==null ||(cell.getValue() ==null && !cell.isFloatCell())){
                            return ResManager.loadResFormat("浮动数据区域%1中列维成员设置不完整，不允许发布。","FixTemplateProcess_47",
                                    "epm-eb-formplugin", areaSetting.getAreaRange());
                        }
                    }
                }
                // Each column dimension's property rows shift the header row of the next
                // dimension. For example, two properties on the first dimension put the second
                // dimension on row 3.
                if(propertyMap.get(curDim)!=null)
                    rowProertyCount += propertyMap.get(curDim).size();
            }
        }
        return null;
    }


    /**
     * 判断是否为发布
     */
    private boolean checkIsClickPublish() {
        // The flag is the string "true" in the page cache, and any other value means save. This
        // method is called several times, so the cache must not change during a save.
        return "true".equals(this.getPageCache().get("template_publish"));
    }

    private boolean checkTemplateIsPublish() {
        boolean isPlublish = TemplateStatus.PUBLISH.getValue().equals(this.getTemplateModel().getTemplateBaseInfo().getStatus());
        return isPlublish;
    }

    public void showAreaSettingFormSpread(Object param) {
        if(param instanceof Map){
            // The "data" entry is turned into a string with concatenation, so a missing entry
            // becomes "null".
            String spreadserial = ((Map)param).get("data")+"";
            JSONObject spreadJson = DataAndJsonTranslator.fromSpreadJson(spreadserial);
            Point point  = DataAndJsonTranslator.getSpreadRowAndColCount(spreadJson);
            // The row and column count is cached as a string, or as null when it cannot be
            // determined.
            this.getPageCache().put("point",point == null? null:point.toString());
        }

    }
}
