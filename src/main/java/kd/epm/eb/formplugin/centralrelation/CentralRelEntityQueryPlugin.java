/*
 * Shows, for one managing entity within a centralised-relation range, every entity it relates to
 * together with that entity's parent and the names of the schemes linking them, and exports that
 * grid to an Excel download. Both IDs come from custom form parameters. When new data is created,
 * loadPageData turns the service's scheme-to-records map into an entity-to-scheme-IDs map and
 * resolves each entity through the model cache, using the range's Entity dimension view. It then
 * fills the entry grid. The export button reads rows back from the filled grid instead of querying
 * again, so the file matches what was loaded.
 */
package kd.epm.eb.formplugin.centralrelation;

import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.centralrelation.CentralRelationService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.centralrelation.CentralRelationRecord;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.excel.BgExcelWriter;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * 归口关系-组织查询
 */
public class CentralRelEntityQueryPlugin extends AbstractFormPlugin {
    /**
     * Key of the export button; registerListener registers it for clicks and click matches events
     * against it.
     */
    private static final String BTN_EXPORT = "btn_export";
    private static final String ENTRY_ENTITY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_EXPORT);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        loadPageData();
    }

    private void loadPageData() {
        // beginInit is called before the grid is cleared and refilled, and endInit plus updateView
        // at the end send the finished grid to the client.
        this.getModel().beginInit();
        this.getModel().deleteEntryData(ENTRY_ENTITY);

        Map<Long, List<CentralRelationRecord>> centralRelationMap = getCurManageEntityCentralRelation();
        if (centralRelationMap.size() > 0) {
            Set<Long> allSchemeIds = new HashSet<>(16);
            // A LinkedHashMap keeps entities in the order they are first met, and that order
            // becomes the row order. For example, scheme 1 with entities A and B plus scheme 2
            // with entity B gives rows A{1} and B{1,2}.
            Map<Long, Set<Long>> entityToSchemeMap = new LinkedHashMap<>(16);
            for (Map.Entry<Long, List<CentralRelationRecord>> entry : centralRelationMap.entrySet()) {
                Long schemeId = entry.getKey();
                List<CentralRelationRecord> value = entry.getValue();
                for (CentralRelationRecord relation : value) {
                    Set<Long> schemeIds = entityToSchemeMap.computeIfAbsent(relation.getEntityId(), e -> new HashSet<>(16));
                    schemeIds.add(schemeId);
                    allSchemeIds.add(schemeId);
                }
            }
            Map<Long, String> centralSchemeNames = CentralRelationService.getInstance().getCentralSchemeNames(allSchemeIds);
            Map<String, Long> centralRangeDimView = CentralRelationService.getInstance().getCentralRangeDimView(getCurCentralRangeId());
            // Creates one row per distinct entity in a single call; i walks the returned indexes
            // in the same order as the map iteration below.
            int[] index = this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, entityToSchemeMap.size());
            int i = 0;
            IModelCacheHelper modelCache = getIModelCacheHelper();
            for (Map.Entry<Long, Set<Long>> entry : entityToSchemeMap.entrySet()) {
                Long entityId = entry.getKey();
                Set<Long> schemeIds = entry.getValue();
                // Falls back to view 0 when the range defines no Entity view.
                Long viewId = centralRangeDimView.getOrDefault("Entity", 0L);
                Member member = modelCache.getMember("Entity", viewId, entityId);
                // If the member is not found, the row's entity and parent stay empty, but its
                // scheme text is still filled.
                if (member != null) {
                    this.getModel().setValue("entity", member.getId(), index[i]);
                    this.getModel().setValue("parent", member.getParentId(), index[i]);
                }
                if (CollectionUtils.isNotEmpty(schemeIds)) {
                    StringBuilder stringBuilder = new StringBuilder();
                    for (Long schemeId : schemeIds) {
                        // Schemes without a resolved name are skipped, and the rest are joined
                        // with ";", so names X and Y give "X;Y". Their order follows HashSet
                        // iteration and so is not fixed.
                        if (centralSchemeNames.get(schemeId) == null) {
                            continue;
                        }
                        if (stringBuilder.length() > 0) {
                            stringBuilder.append(";");
                        }
                        stringBuilder.append(centralSchemeNames.get(schemeId));
                    }
                    // If no scheme name resolves, the cell is set to an empty string.
                    this.getModel().setValue("scheme", stringBuilder.toString(), index[i]);
                }
                i++;
            }
        }
        this.getModel().endInit();
        this.getView().updateView(ENTRY_ENTITY);
    }

    /**
     * Returns scheme ID to relation records for the current range and managing entity;
     * loadPageData calls size() on the result straight away.
     */
    private Map<Long, List<CentralRelationRecord>> getCurManageEntityCentralRelation() {
        Long curCentralRangeId = getCurCentralRangeId();
        Long curManageEntityId = getCurManageEntityId();
        return CentralRelationService.getInstance().getCentralRelationByManageEntity(curCentralRangeId,curManageEntityId);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The event source is cast to Control to read the key of the clicked button.
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_EXPORT.equals(key)) {
            export();
        }
    }

    private void export() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        // An empty grid shows a tip and produces no file.
        if (CollectionUtils.isEmpty(entryEntity)) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无可导出的数据。", "CentralRelEntityQueryPlugin_1", "epm-eb-formplugin"));
            return;
        }
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();

        // 当前归口方案
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(getCurCentralRangeId(), "eb_centralrelrange");
        // Unlike loadPageData, this view map is used below without the default of 0 for a missing
        // Entity view.
        Map<String, Long> centralRangeDimView = CentralRelationService.getInstance().getCentralRangeDimView(getCurCentralRangeId());
        // Stops with a business exception when the range record cannot be loaded.
        if (dynamicObject == null) {
            throw new KDBizException(ResManager.loadKDString("当前归口方案不存在，可能已经被删除。", "CentralRelEntityQueryPlugin_2", "epm-eb-formplugin"));
        }

        Member member = modelCacheHelper.getMember("Entity", centralRangeDimView.get("Entity"), getCurManageEntityId());
        if (member == null) {
            throw new KDBizException(ResManager.loadKDString("当前归口管理组织不存在，可能已经被删除。", "CentralRelEntityQueryPlugin_3", "epm-eb-formplugin"));
        }
        // Header values use the form "number#name".
        String bizModel = dynamicObject.getString("bizmodel.number") + "#" + dynamicObject.getString("bizmodel.name");
        String manageEntity = member.getNumber() + "#" + member.getName();

        // Rows are appended after the template: a blank row, two information rows, another blank
        // row, the column headings and then one row per grid entry. The empty first argument of
        // each createRow call leaves the first column blank.
        BgExcelWriter excelWriter = BgExcelWriter.getInstance().readTemplateByClasspath("centralrelation/centralEntityQuery.xlsx");
        excelWriter.createRow();
        excelWriter.createRow("", ResManager.loadKDString("业务模型", "CentralRelEntityQueryPlugin_4", "epm-eb-formplugin"), bizModel);
        excelWriter.createRow("", ResManager.loadKDString("组织范围", "CentralRelEntityQueryPlugin_5", "epm-eb-formplugin"), manageEntity);
        excelWriter.createRow();
        excelWriter.createRow("", ResManager.loadKDString("归口组织编码", "CentralRelEntityQueryPlugin_6", "epm-eb-formplugin"), ResManager.loadKDString("归口组织名称", "CentralRelEntityQueryPlugin_7", "epm-eb-formplugin"), ResManager.loadKDString("上级组织编码", "CentralRelEntityQueryPlugin_8", "epm-eb-formplugin"), ResManager.loadKDString("上级组织名称", "CentralRelEntityQueryPlugin_9", "epm-eb-formplugin"), ResManager.loadKDString("归口关系方案", "CentralRelEntityQueryPlugin_10", "epm-eb-formplugin"));
        for (DynamicObject object : entryEntity) {
            // The dotted keys read number and name through the entity and parent references that
            // loadPageData set.
            String entityNumber = object.getString("entity.number");
            String entityName = object.getString("entity.name");
            String parentNumber = object.getString("parent.number");
            String parentName = object.getString("parent.name");
            String schemeName = object.getString("scheme");
            excelWriter.createRow("", entityNumber, entityName, parentNumber, parentName, schemeName);
        }
        // The file name carries the current date as an eight-digit year-month-day stamp.
        String fileName = ResManager.loadResFormat("归口组织查询%1.xlsx", "CentralRelEntityQueryPlugin_11", "epm-eb-formplugin", DateFormatUtils.format(new Date(), "yyyyMMdd"));
        // The workbook's download URL is sent to the client as a "download" action.
        String url = excelWriter.getDownloadUrl(fileName);
        ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("download", url);
    }

    /**
     * The managing entity ID is read from the "centralManageEntityId" custom parameter and
     * converted with IDUtils.toLong.
     */
    private Long getCurManageEntityId() {
        return IDUtils.toLong(this.getCustomFormParam("centralManageEntityId"));
    }

    private Long getCurCentralRangeId() {
        return IDUtils.toLong(this.getCustomFormParam("centralRangeId"));
    }

    /**
     * Supplies the model ID from the "model" custom form parameter.
     */
    @Override
    public Long getModelId() {
        return IDUtils.toLong(this.getCustomFormParam("model"));
    }
}
