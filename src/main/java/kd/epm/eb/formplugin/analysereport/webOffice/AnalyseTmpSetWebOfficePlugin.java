/*
 * Lets the user edit a report template document in a WebOffice control. The "varsetentity" grid
 * lists every variable available for the template's model. The "varselentity" grid lists the
 * variables placed in the document, each linked to a bookmark key. Selecting a field adds a row
 * plus a bookmark or table, and deleting a field removes both. Save and refresh both ask the
 * control for all bookmarks, using the ids "saveTmp" and "refresh", and onGetAllBookmarks sends
 * each reply on by that id. Template data comes from the "data" show parameter and is cached in
 * the page cache. For saving, the selection rows that still match a bookmark are returned along
 * with the base template data, and quote records are built for each variable type.
 */
package kd.epm.eb.formplugin.analysereport.webOffice;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.WebOffice;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkEvent;
import kd.bos.form.control.model.WebOfficeMark;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.business.analyzeReport.context.FunctionExecContext;
import kd.epm.eb.business.analyzeReport.execute.IFunctionExecutor;
import kd.epm.eb.business.analyzeReport.service.AnalyseRptTmpUtil;
import kd.epm.eb.business.analyzeReport.service.AnalyseRptVarExecUtil;
import kd.epm.eb.common.analysereport.constants.AnalyseReportTemplate;
import kd.epm.eb.common.analysereport.constants.VariableTypeEnum;
import kd.epm.eb.common.analysereport.pojo.AnalyseRptEntity;
import kd.epm.eb.common.analysereport.pojo.VarParams;
import kd.epm.eb.common.analysereport.pojo.functions.FunctionResult;
import kd.epm.eb.common.analysereport.pojo.functions.FunctionTableResult;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.formplugin.analysereport.service.AnalyseRptTemplateService;

/**
 * @Description 可自定义变量字段--报告模板
 */
public class AnalyseTmpSetWebOfficePlugin extends AnalyseTmpWebOfficeBase {

    private static final Log log = LogFactory.getLog(AnalyseTmpSetWebOfficePlugin.class);
    /**
     * Row clicks are registered on both grids, but entryRowClick acts only on varselentity.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid varSelEntry = this.getControl("varselentity");
        varSelEntry.addRowClickListener(this);

        EntryGrid varSetEntry = this.getControl("varsetentity");
        varSetEntry.addRowClickListener(this);
    }

    /**
     * Refresh and base-info reload the available variables and then reread the bookmarks, so the
     * selected grid follows the document.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        final String key = evt.getItemKey();
        switch (key) {
            case "btn_save":
                prepareSave();
                break;
            case "btn_refresh":
            case "btn_baseinfo":
                refreshVar();
                break;
        }
    }

    /**
     * A new template has no stored file, so null is returned; otherwise the cached file id is
     * used, which equals the template id when the template has one.
     */
    @Override
    protected Long getOpenFileId() {
        AnalyseRptEntity rptTemp = getTemplateData();
        if ((boolean) this.getView().getFormShowParameter().getCustomParam("isnew")) {
            return null;
        }
        return rptTemp.getFileId();
    }

    @Override
    protected String getCaption() {
        AnalyseRptEntity rptTemp = getTemplateData();
        if (rptTemp == null) {
            return null;
        }
        return rptTemp.getRptTemp().getName();
    }

    private void prepareSave() {
        AnalyseRptEntity rptTemp = getTemplateData();
        save(rptTemp);
    }

    /**
     * Rebuilds the selected-variable grid from stored rows: varIdKeys is passed in empty and then
     * handed to getVarSels together with the returned type map.
     */
    private void refreshVarSelFromDB(AnalyseRptEntity rptTemp) {
        Map<Long, List<String>> varIdKeys = new HashMap<>(16);
        doLog(" refreshVarSelFromDB");
        Map<String, List<Long>> varTypeMap = AnalyseRptTmpUtil.getInstance().queryVarSel(rptTemp.getRptTemp().getModelid(), rptTemp.getRptTemp().getId(), varIdKeys);
        this.setEntryValueSel(AnalyseRptTmpUtil.getInstance().getVarSels(varTypeMap, varIdKeys));
    }

    @Override
    protected String getFileName(AnalyseRptEntity rptTemp) {
        // For example, number "T01" and name "Sales" give "T01(Sales).docx".
        return StringUtils.join(new String[]{rptTemp.getRptTemp().getNumber(), "(", rptTemp.getRptTemp().getName(),  ")", ".docx"});
    }

    /**
     * Removes every variable-selection row stored for this template id.
     */
    @Override
    protected void DeleteData(AnalyseRptEntity rptTemp) {
        QFilter deltmpQfilter = new QFilter("rpttemp.id", "=", rptTemp.getRptTemp().getId());
        DeleteServiceHelper.delete("eb_analysevarsel", new QFilter[] { deltmpQfilter });
    }

    /**
     * The selection collection, when not null, comes first, followed by the base template data.
     */
    @Override
    protected List<Collection<DynamicObject>> getSaveData(WebOfficeBookmarkEvent webOfficeEvent, AnalyseRptEntity rptTemp) {
        List<Collection<DynamicObject>> needSaveRpts = new ArrayList<>(16);
        Collection<DynamicObject> saveDataVarSel = getSaveDataVarSel(webOfficeEvent, rptTemp.getRptTemp().getId());
        if (saveDataVarSel != null)
            needSaveRpts.add(saveDataVarSel);
        needSaveRpts.add(AnalyseRptTmpUtil.getInstance().getSaveDataTmpBase(rptTemp, this.getModel()));
        doLog(" getSaveData.needSaveRpts.size:" + needSaveRpts.size());
        return needSaveRpts;
    }

    /**
     * Bookmark names are filtered through getBookMarkVar and then matched against the current
     * varselentity rows.
     */
    private Collection<DynamicObject> getVarSelFromWebOffice(WebOfficeBookmarkEvent webOfficeEvent) {
        Set<String> bookMarks = AnalyseRptTmpUtil.getInstance().getBookMarkVar(webOfficeEvent.getBookmarks());
        if (bookMarks != null && bookMarks.size() != 0) {
            doLog(StringUtils.join(new Serializable[]{" getSaveData.bookMarks.size:", bookMarks.size(), "; ", bookMarks.toString()}));
        } else {
            doLog(" getSaveData.bookMarks.size: null or 0;");
        }

        DynamicObjectCollection varSelEntity = this.getModel().getEntryEntity("varselentity");
        return AnalyseRptTmpUtil.getInstance().getVarSelFromWebOffice(varSelEntity, bookMarks);
    }

    private Collection<DynamicObject> getSaveDataVarSel(WebOfficeBookmarkEvent webOfficeEvent, Long rtpTempId) {
        Collection<DynamicObject> varSelEntityByWebOffice = getVarSelFromWebOffice(webOfficeEvent);
        Collection<DynamicObject> needSaveRpts = AnalyseRptTmpUtil.getInstance().getSaveDataVarSel(rtpTempId, varSelEntityByWebOffice);
        return needSaveRpts;
    }

    /**
     * The document is opened only after the form data is bound.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.openWebOfficeFile();
    }

    /**
     * Operation keys are compared in upper case, so "selfield" and "SELFIELD" both match.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();

        switch(operateKey.toUpperCase(Locale.getDefault())) {
            case "SELFIELD":
                this.selectField();
                break;
            case "DELFIELD":
                this.deleteField();
                break;
        }

    }

    /**
     * Copies the current available-variable row into a new selected row and places it in the
     * document.
     */
    public void selectField() {
        IFormView formView = this.getView();
        WebOffice webOffice = this.getWebOffice();
        IDataModel model = formView.getModel();
        int rowIndex = model.getEntryCurrentRowIndex("varsetentity");
        Long id = (Long) model.getValue("varid", rowIndex);
        String name = (String) model.getValue("varname", rowIndex);
        String number = (String) model.getValue("varnumber", rowIndex);
        String typenumber = (String) model.getValue("vartypenumber", rowIndex);
        String typeid = (String) model.getValue("vartype", rowIndex);
        // The time-based key names the bookmark and is stored on the row, which lets a bookmark be
        // matched back to its row.
        String varselkey = "eb_" + System.currentTimeMillis();
        String varnamesel = "@" + name + "@";
        // Inserting at index 0 puts the newest selection at the top of the grid.
        int row = model.insertEntryRow("varselentity", 0);
        model.setValue("varidsel", id, row);
        model.setValue("varnamesel", name, row);
        model.setValue("varnumbersel", number, row);
        model.setValue("vartypenumbersel", typenumber, row);
        model.setValue("vartypesel", typeid, row);
        model.setValue("varselkey", varselkey, row);
        // Function variables may insert a table rather than a single bookmark.
        if ("v_function".equals(typeid)) {
            this.addFunction(webOffice, varselkey, varnamesel, id);
        } else {
            webOffice.addMarks(new WebOfficeMark[]{new WebOfficeMark(varselkey, varnamesel)});
        }

    }

    /**
     * The bookmark key is read before the row is deleted, since deleting the row discards the key.
     */
    public void deleteField() {
        WebOffice webOffice = (WebOffice) this.getControl("webofficeap");
        IDataModel model = this.getModel();
        int rowIndex = model.getEntryCurrentRowIndex("varselentity");
        String bookMarkKey = (String) model.getValue("varselkey", rowIndex);
        webOffice.deleteMarks(Collections.singletonList(bookMarkKey));
        model.deleteEntryRow("varselentity", rowIndex);
    }

    /**
     * Runs the function without data only to learn its result shape.
     */
    private void addFunction(WebOffice webOffice, String varKey, String varName, Long id) {
        VarParams varParams = new VarParams();
        varParams.getFunctionIds().add(id);
        Map<Long, IFunctionExecutor> functionExecutorMap = AnalyseRptVarExecUtil.parseFunction(varParams, false);
        IFunctionExecutor executor = functionExecutorMap.get(id);
        // If the id cannot be parsed into an executor, nothing is inserted into the document,
        // although the grid row already exists.
        if (executor != null) {
            FunctionResult functionResult = executor.executeNoData(new FunctionExecContext());
            // Table results become a two-row table with the header and a row holding "@name@"; any
            // other result becomes a bookmark.
            if (functionResult instanceof FunctionTableResult) {
                String[] tableHead = ((FunctionTableResult) functionResult).getTableHead();
                String[] emptyRow = new String[]{varName};
                webOffice.addTable(varKey, new String[][]{tableHead, emptyRow});
            } else {
                webOffice.addMarks(new WebOfficeMark[]{new WebOfficeMark(varKey, varName)});
            }
        }

    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        super.entryRowClick(evt);
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        String entryKey = entryGrid.getEntryKey();
        // Only clicks on the selected grid move the document to the field.
        if (StringUtils.equals("varselentity", entryKey)) {
            this.locationField();
        }

    }

    /**
     * On the first call this builds the entity from getData. The file id is the template id, or a
     * new global id when the template has none. The entity is then cached as Base64. Later calls
     * deserialize the cache, so the generated file id stays the same across requests.
     */
    private AnalyseRptEntity getTemplateData() {
        String cache = (String) this.getPageCache().get("rptWebOfficeCache");
        if (cache == null) {
            AnalyseRptEntity rptTemp = new AnalyseRptEntity();
            rptTemp.setRptTemp(getData());
            rptTemp.setFileId(rptTemp.getRptTemp().getId() == null ? GlobalIdUtil.genGlobalLongId() : rptTemp.getRptTemp().getId());
            this.getPageCache().put("rptWebOfficeCache", SerializationUtils.serializeToBase64(rptTemp));
            return rptTemp;
        } else {
            return (AnalyseRptEntity) SerializationUtils.deSerializeFromBase64(cache);
        }
    }

    /**
     * The selected grid is loaded from stored rows first, then the available-variable grid.
     */
    @Override
    protected void setEntryData() {
        AnalyseRptEntity info = getTemplateData();
        if (info == null) {
            return;
        }

        refreshVarSelFromDB(info);

        this.setEntryValueSet(info, AnalyseRptTemplateService.queryAllVariables(info.getRptTemp().getModelid(), info.getRptTemp().getBizModelid(), true));
    }

    /**
     * The bookmark request is answered in onGetAllBookmarks with id "refresh", and that answer
     * rebuilds the selected grid.
     */
    private void refreshVar() {
        AnalyseRptEntity info = getTemplateData();
        if (info == null) {
            return;
        }

        this.setEntryValueSet(info, AnalyseRptTemplateService.queryAllVariables(info.getRptTemp().getModelid(), info.getRptTemp().getBizModelid(), true));
        this.getMarkFromWebOffice();
    }

    private void setEntryValueSet(AnalyseRptEntity info, List<Map<String, String>> varLst) {
        // A null or empty list returns early and leaves the grid as it is.
        if (varLst == null || varLst.size() == 0) {
            return;
        }
        TableValueSetter tableValueSetter = AnalyseRptTmpUtil.getInstance().setEntryValueSet(info, varLst);
        this.updateEntryView("varsetentity", tableValueSetter);
    }

    private void setEntryValueSel(List<Map<String, String>> varLst) {
        // Null is treated as an empty list instead of returning early, so the selected grid is
        // still rebuilt.
        if (varLst == null) {
            varLst = new ArrayList<>(16);
        }
        TableValueSetter tableValueSetter = AnalyseRptTmpUtil.getInstance().setEntryValueSel(varLst);
        this.updateEntryView("varselentity", tableValueSetter);
    }

    /**
     * Replaces every row: the old rows are deleted, the new ones are batch-created, initialisation
     * is ended, and the grid is refreshed in the view.
     */
    private void updateEntryView(String entityName, TableValueSetter tableValueSetter) {
        if (tableValueSetter == null) {
            return;
        }
        this.getModel().deleteEntryData(entityName);
        ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow(entityName, tableValueSetter);
        this.getModel().endInit();
        this.getView().updateView(entityName);
    }

    /**
     * The JSON from the "data" parameter is cached on first use, so later requests read it from
     * the page cache; each call deserializes a fresh object.
     */
    protected AnalyseReportTemplate getData() {
        String cache = (String) getPageCache().get("templateInfoCache");
        if (cache == null) {
            cache = (String) this.getView().getFormShowParameter().getCustomParam("data");
            getPageCache().put("templateInfoCache", cache);
        }
        return (AnalyseReportTemplate) SerializationUtils.fromJsonString(cache, AnalyseReportTemplate.class);
    }

    /**
     * The "saveTmp" id sends the reply to the save path in onGetAllBookmarks.
     */
    @Override
    public void getBookMark() {
        doLog(" begin tempSet getBookMark");
        WebOffice webOffice = (WebOffice) this.getControl("webofficeap");
        webOffice.getAllBookmarks("saveTmp");
    }

    /**
     * After saving, the selected grid is reloaded from the stored rows.
     */
    @Override
    public void doOther(AnalyseRptEntity rptTemp) {
        this.refreshVarSelFromDB(rptTemp);
    }

    @Override
    public void onGetAllBookmarks(WebOfficeBookmarkEvent e) {
        doLog(" begin tempSet onGetAllBookmarks");
        // Any other id is ignored.
        if (Objects.equals("refresh", e.getId())) {
            this.refreshVarSelFromWebOffice(e);
        }
        if (Objects.equals("saveTmp", e.getId())) {
            super.onGetAllBookmarks(e);
        }

    }

    private void getMarkFromWebOffice() {
        WebOffice webOffice = (WebOffice) this.getControl("webofficeap");
        webOffice.getAllBookmarks("refresh");
    }

    /**
     * Groups the selected rows that still have a bookmark by variable type and id, then rebuilds
     * the grid from those groups.
     */
    private void refreshVarSelFromWebOffice(WebOfficeBookmarkEvent e) {
        Collection<DynamicObject> varSelEntityByWebOffice = getVarSelFromWebOffice(e);
        Map<String, List<Long>> varTypeMap = new HashMap<>(16);
        Map<Long, List<String>> varIdKeys = new HashMap<>(16);
        if (varSelEntityByWebOffice != null) {
            for (DynamicObject varSelEntity : varSelEntityByWebOffice) {
                AnalyseRptTmpUtil.getInstance().putMap(varSelEntity.getLong("varidsel"), varSelEntity.getString("vartypesel"), varSelEntity.getString("varselkey"), varTypeMap, varIdKeys);
            }
        }

        this.setEntryValueSel(AnalyseRptTmpUtil.getInstance().getVarSels(varTypeMap, varIdKeys));
    }

    @Override
    protected void selectQuoteInfo(List<MemberQuoteDao> quoteDaoList, Long modelId, Long sourceId, Collection<DynamicObject> objects, String objType) {
        Map<String, Set<Long>> refObjIds = new HashMap<>(16);
        if ("eb_analysevarsel".equals(objType)) {
            for (DynamicObject obj : objects) {
                String refObjType = obj.getString("vartype");
                Long refId = obj.getLong("var");
                refObjIds.computeIfAbsent(refObjType, key -> new HashSet<>(16)).add(refId);
            }
        }
        //按变量类型生成引用记录
        for (Map.Entry<String, Set<Long>> entry : refObjIds.entrySet()) {
            VariableTypeEnum variableTypeEnum = VariableTypeEnum.getVariableTypeByNumber(entry.getKey());
            MemberTypeEnum memberTypeEnum;
            if (variableTypeEnum == null ||
                    (memberTypeEnum = MemberTypeEnum.getEnumByFormKey(variableTypeEnum.getMetadata())) == null) {
                throw new KDBizException(ResManager.loadKDString("获取报告变量类型失败:%s", "AnalyseTmpSetWebOfficePlugin_1", "epm-eb-formplugin",
                        new Object[]{entry.getKey()}));
            }
            quoteDaoList.add(new MemberQuoteDao(modelId, 0L, 0L, entry.getValue(), memberTypeEnum,
                    MemberQuoteResourceEnum.RPTTEMPLATE, sourceId));
        }
    }

    @Override
    protected String getBaseDataFormKey() {
        return "eb_analysereporttemplate";
    }
}
