package kd.epm.eb.formplugin.applybill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.AttachmentDownloadListener;
import kd.bos.form.control.events.AttachmentOperaClickListener;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateDimRangeService;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.BgApplyENtryInfo;
import kd.epm.eb.common.applytemplatecolumn.BizEntryCacheData;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.SimpleDynamicObject;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

public class BgApplyBillBasePlugin extends AbstractBasePlugin implements EntryGridBindDataListener, CellClickListener,
      TabSelectListener, BeforeF7SelectListener,
      RowClickEventListener, UploadListener, AttachmentDownloadListener,
      AttachmentOperaClickListener, SelectRowsEventListener, IApplyBill,MainPage {

   protected static final Log log = LogFactory.getLog(BgApplyBillBasePlugin.class);

   protected List<Long> queryTempIdsByScheme(FormShowParameter formShowParameter) {
      Long schemeId = initReportSchemeId(formShowParameter);
      DynamicObject schemeList = BusinessDataServiceHelper.loadSingleFromCache(schemeId, "eb_rptscheme");
      if (schemeList == null) {
         throw new KDBizException(ResManager.loadKDString("方案不存在或已过期，请刷新页面重试。",
               "BgApplyBillPlugin_37", "epm-eb-formplugin"));
      }
      Long orgId = IDUtils.toLong(formShowParameter.getCustomParam("orgId"));
      Long modelId = IDUtils.toLong(formShowParameter.getCustomParam("modelId"));
      Set<Long> tempIds = BgApplyBillUtils.getInstance().getTemplateByOrg(orgId, schemeId, modelId);
      return new ArrayList<Long>(tempIds);
   }

   protected List<Long> queryTempIdsByAuditConfig(FormShowParameter formShowParameter) {
      List<Long> tempIds = new ArrayList<>(16);
      String paramStr = (String) formShowParameter.getCustomParam("applyAuditParam");
      CentralAppShowInfo config = SerializationUtils.fromJsonString(paramStr, CentralAppShowInfo.class);
      tempIds.addAll(config.getTemplates());
      return tempIds;
   }

   protected Map<String, Long> getTemplateIds() {
      Map<String, Long> templateIds = null;
      String paramStr = (String) this.getView().getFormShowParameter().getCustomParam("EntityMapTemplateIds");
      if (paramStr == null) {
         templateIds = new HashMap<>(16);
      } else {
         templateIds = (Map<String, Long>) SerializationUtils.deSerializeFromBase64(paramStr);
      }
      return templateIds;
   }

   private void cacheColumnMapDimNum(BgApplyENtryInfo entryInfo) {
      if (entryInfo != null) {
         Map<String, String> indexMapDimNum = new HashMap<>(16);
         Map<String, EntryTemplateConfig> entryConfigInfo = entryInfo.getEntryTemplateConfig();
         entryConfigInfo.values().forEach(
             entryTemplateConfig -> indexMapDimNum.putAll(entryTemplateConfig.selectColumnMapDimNum()));
         getPageCache().put("indexMapDimNum", SerializationUtils.toJsonString(indexMapDimNum));
      }
   }

   @Override
   public Map<String, String> getColumnMapDimNum() {
      String cacheStr = getPageCache().get("indexMapDimNum");
      if (cacheStr != null) {
         Map<String, String> map = SerializationUtils.fromJsonString(cacheStr, Map.class);
         return map;
      }
      return null;
   }

   @Override
   public String getCurrentDimNumber(String controlKey) {
      if (controlKey.equals("collectorg")) {
         return SysDimensionEnum.Entity.getNumber();
      }
      Map<String, String> columnMapDimNum = getColumnMapDimNum();
      if (columnMapDimNum != null) {
         return columnMapDimNum.get(controlKey);
      }
      return null;
   }

   private void registDynamicProps(MainEntityType newMainType) {
      BgApplyENtryInfo bgApplyENtryInfo = getEntryInfoFromFormParam();
      for (Map.Entry<String, EntryTemplateConfig> entry : bgApplyENtryInfo.mergeAllEntryConfig().entrySet()) {
         registEntryField(newMainType, entry.getKey(), entry.getValue());
      }
   }

   /**
    * Registers the template's dynamic fields on the entry and sends the resulting grid columns to the client.
    */
   private void registEntryField(MainEntityType newMainType, String mainEntityNumber,
         EntryTemplateConfig templateConfig) {
      EntryType entryType = (EntryType) newMainType.getAllEntities().get(mainEntityNumber);
      List<BaseColumn> main_collect = templateConfig.getEntryColumns();
      entryType.createPropIndexs();
      ApplyTemplateUtils.registEntryDynamicProps(entryType, main_collect);
      EntryAp entryAp = createEntryAp(mainEntityNumber, templateConfig);
      IClientViewProxy clientViewProxy = (IClientViewProxy) getView().getService(IClientViewProxy.class);
      Map<String, Object> control = entryAp.createControl();
      putFreezeFiled(control, main_collect);
      clientViewProxy.preInvokeControlMethod(mainEntityNumber, "createGridColumns", new Object[]{control});

   }

   private void putFreezeFiled(Map<String, Object> control, List<BaseColumn> main_collect) {
      Set<String> freezeColumns = new HashSet<>(16);
      for (BaseColumn column : main_collect) {
         if (column.isFreeze()) {
            freezeColumns.add(column.getKey());
         }
      }
      if (control != null) {
         List<Map<String, Object>> list = (List) control.get("columns");
         for (Map<String, Object> column : list) {
            if (freezeColumns.contains(column.get("dataIndex"))) {
               column.put("isFixed", true);
            }
            if (column.get("children") != null) {
               List<Map<String, Object>> childrens = (List) column.get("children");
               for (Map<String, Object> column1 : childrens) {
                  if (freezeColumns.contains(column1.get("dataIndex"))) {
                     column.put("isFixed", true);
                  }
               }

            }
         }
      }
   }

   @Override
   public void registerListener(EventObject e) {
      super.registerListener(e);

      this.addItemClickListeners("toolbarap", "advcontoolbarap");
      this.addClickListeners("viewrejectlog", "btn_bizimport", "btn_bizexport");
      addBaseDataListener();
      addRelationDimListener();

      this.addF7SelectListener(this, new String[]{"collectorg"});
      addEntityCellClickListener();

      Tab tab = (Tab) getView().getControl("tabap");
      tab.addTabSelectListener(this);

      Tab tabapbusplan = (Tab) getControl("tabapbusplan");
      tabapbusplan.addTabSelectListener(this);

      AttachmentPanel attachmentPanel = this.getAttachmentPanel();
      attachmentPanel.addUploadListener(this);
      attachmentPanel.addDownloadListener(this);
      attachmentPanel.addOperaClickListener(this);

      for (int i = 1; i <= 10; i++) {
         EntryGrid entryGrid = (EntryGrid) getView().getControl("entryentity" + i);
         entryGrid.addRowClickListener(this);
      }
   }

   public void remove(UploadEvent evt) {

      Object[] attachs = evt.getUrls();
      List<Map<String, Object>> removeAttachments = new ArrayList<>(16);
      String removeAttachmentsStr = this.getPageCache().get("removeAttachments");
      if (StringUtils.isNotEmpty(removeAttachmentsStr)) {
         removeAttachments = SerializationUtils.fromJsonString(removeAttachmentsStr, List.class);
      }
      if (attachs != null && attachs.length > 0) {
         Map<String, Object> map = (Map<String, Object>) attachs[0];
         QFilter filter = new QFilter("fnumber", "=", map.get("uid"));
         DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bos_attachment", filter.toArray());
         if (dynamicObject != null) {
            map.put("billPkId", dynamicObject.get("finterid"));
            map.put("entityNum", dynamicObject.get("fbilltype"));
            removeAttachments.add(map);
         }

      }
      this.getPageCache().put("removeAttachments", SerializationUtils.toJsonString(removeAttachments));
   }

   private void addEntityCellClickListener() {
      for (int i = 1; i < 11; i++) {
         EntryGrid entryGrid = (EntryGrid) getControl("entryentity" + i);
         EntryGrid bizEntryGrid = (EntryGrid) getControl("bizentryentity" + i);
         EntryGrid splEntryGrid = (EntryGrid) getControl("splitentryentity" + i);
         entryGrid.addCellClickListener(this);
         if (bizEntryGrid != null) {
            bizEntryGrid.addCellClickListener(this);
         }
         if (splEntryGrid != null) {
            splEntryGrid.addCellClickListener(this);
         }

      }
   }

   @Override
   public void afterDeleteRow(AfterDeleteRowEventArgs e) {
   }

   protected void doBizPlanUpAfterDelRow(AfterDeleteRowEventArgs e){
      String entityName = e.getEntryProp().getName();
      if (entityName.startsWith("bizentryentity")) {
         // strip the "biz" prefix to get the main entry name
         String mainEntityName = entityName.substring(3);
         Map<String, EntryTemplateConfig> entryTemplateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig();
         String busPlanDetailRowInfo = (String) getView().getPageCache().get("combinedimension" + mainEntityName);
         EntryTemplateConfig bizEntryTempCfg = entryTemplateConfig.get(entityName);
         String bizDetailKey = bizEntryTempCfg.getBizDetailKey();
         String bizPlanTabKey = bizEntryTempCfg.getBizPlanTabKey();
         String bizPlanTabKeyValue = getCurrnetBizPlanTabKeyNotPrefix();

         removeBizEntryRowsToCache(entityName,busPlanDetailRowInfo,bizEntryTempCfg.getCombineDimensionKey(),true,bizPlanTabKey,bizPlanTabKeyValue);

         // put the remaining rows back into the cache
         if (StringUtils.isNotEmpty(busPlanDetailRowInfo)) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entityName);
            addBizEntryCacheData(entityName, bizDetailKey, entryEntity);
         }
         reCalcSummaryField(entityName);

      }else if(entityName.startsWith("entryentity")) {
         EntryGrid entryGrid = (EntryGrid) getView().getControl(entityName);
         int indexRow = entryGrid.getEntryState().getFocusRow();
         refreshBizPlanTabs(indexRow, entityName);
         entryentityRowClickToRefreshBizEntry(indexRow,entityName);
      }
   }

   protected void reCalcSummaryField(String bizentityName) {
      Map<String, EntryTemplateConfig> entryTemplateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig();
      EntryGrid entrygrid = (EntryGrid) getView().getControl(bizentityName.substring(3));
      int selectRow = entrygrid.getEntryState().getFocusRow();
      if (selectRow != -1) {
         String mainEntryName = bizentityName.replace("bizentryentity", "entryentity");
         EntryTemplateConfig bizTemplateConfig = entryTemplateConfig.get(bizentityName);
         Map<String, String> bizSumColumns = bizTemplateConfig.getBizSumColumns();
         Set<String> mainCurrencyColumnKeys = entryTemplateConfig.get(mainEntryName).getCurrencyColumnKeys();
         Set<String> bizCurrencyColumnKeys = bizTemplateConfig.getCurrencyColumnKeys();
         BigDecimal unitData = getUnitData(bizTemplateConfig.getUnit());

         EntryTemplateConfig mainEntryTemplateConfig = entryTemplateConfig.get(mainEntryName);
         Set<String> dimKeysList = new HashSet<>(mainEntryTemplateConfig.getDimKeysList());
         List<BaseColumn> dimCollect = mainEntryTemplateConfig.getEntryColumns().stream()
                   .filter(ee -> dimKeysList.contains(ee.getKey()))
                   .collect(Collectors.toList());

         DynamicObject dataentity = getModel().getEntryRowEntity(mainEntryName, selectRow);
         String dimStr = joinCombineDimensionIds(dimCollect, dataentity);

         BizEntryCacheData bizEntryCacheData = getBizEntryCacheData();
         Map<String, Map<String, SimpleDynamicObject>> bizEntryCache = bizEntryCacheData.getBizEntryCache();
         Map<String, SimpleDynamicObject> bizEntryData = bizEntryCache.get(bizentityName);
         String combineDimensionKey = bizTemplateConfig.getCombineDimensionKey();
         List<SimpleDynamicObject> matchEntry = new ArrayList<>(16);
         if (bizEntryData != null) {
            for (SimpleDynamicObject entry : bizEntryData.values()) {
               Object combineDimensions = entry.getValue(combineDimensionKey);
               if (combineDimensions != null && isMatchEntry(combineDimensions.toString(), dimStr)) {
                  matchEntry.add(entry);
               }
            }
         }
         // main entry column key -> business plan fields summed into it
         Map<String, Set<String>> hcolumnMapSumKeys = new HashMap<>(16);
         for (Map.Entry<String, String> column : bizSumColumns.entrySet()) {
            String sumfield = column.getKey();
            String hcolumnkey = column.getValue();
            Set<String> sumkeys = hcolumnMapSumKeys.computeIfAbsent(hcolumnkey,s -> new HashSet<>(16));
            sumkeys.add(sumfield);
         }

         String templateIdAndDimStr = ApplyTemplateDimRangeService.getInstance().getTemplateIdAndDimStr(String.valueOf(bizTemplateConfig.getTemplateID()),
               dimStr);
         Map<String, Set<String>> bizPlanRangeSumKeys = getBizPlanRangeSumKeys(templateIdAndDimStr,mainEntryName,dataentity);
         log.info("bizPlanRangeSumKeys：" + SerializationUtils.toJsonString(bizPlanRangeSumKeys));

         for (Map.Entry<String, Set<String>> stringSetEntry : hcolumnMapSumKeys.entrySet()) {
            String hcolumkey = stringSetEntry.getKey();
            Set<String> sumfield = stringSetEntry.getValue();
            Set<String> findsumfields = null;
            if(bizPlanRangeSumKeys!=null) {
               Object data = bizPlanRangeSumKeys.get(hcolumkey);
               if(data != null){
                  if (data instanceof ArrayList) {
                     findsumfields = (Set<String>) ((ArrayList<String>) data).stream().collect(Collectors.toSet());
                  } else {
                     findsumfields = (Set<String>)data;
                  }
               }
            }
            if (findsumfields!=null && !findsumfields.isEmpty()) {
               sumfield.retainAll(findsumfields);
            }
            BigDecimal sumresult = BigDecimal.ZERO;
            for (int index = 0; index < matchEntry.size(); index++) {
               SimpleDynamicObject entry = matchEntry.get(index);
               for (String fieldname : entry.getFieldNames()) {
                  Object entryValue = entry.getValue(fieldname);
                  BigDecimal bvalue = BigDecimal.ZERO;
                  if (sumfield.contains(fieldname)) {
                     if (entryValue instanceof BigDecimal) {
                        bvalue = (BigDecimal) entryValue;
                     } else if (entryValue instanceof Integer) {
                        bvalue = new BigDecimal(Integer.valueOf((Integer) entryValue));
                     }
                     sumresult = sumresult.add(bvalue);
                  }

               }
            }
            if (mainCurrencyColumnKeys.contains(hcolumkey)) {
               sumresult = sumresult.divide(unitData);
            }
            this.getModel().setValue(hcolumkey, sumresult, selectRow);
         }

      }


   }


}
