/*
 * Edits a mapping, within one system, between members of one dimension in a source business model
 * and members of the same dimension in a target business model; for the Account dimension each row
 * can also name an auxiliary dimension and member. Picking both business models builds a combo of
 * the dimensions they share and caches them as a Base64 map in the page cache under dim_cache; the
 * headers, the dimension name and the auxiliary-dimension filter all read that map. Member name
 * cells open a member F7 on click, and closedCallBack writes the choice into the selected grid
 * row. Import opens a modal form whose returned list is merged into the grid, and export writes an
 * XLSX download through BgExcelWriter. Save runs the number rule check and then validate, which
 * rejects a repeated source/target/dimension combination and overlapping members across rows.
 */
package kd.epm.eb.formplugin.decompose.plugin.target;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.target.TargetSchemeDimMapperPojo;
import kd.epm.eb.common.dao.target.TargetSchemeDimMemberMapPojo;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.excel.BgExcelWriter;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.utils.PluginUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class TargetSchemeDimMapperPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, ClickListener, BasedataFuzzySearchListener, CellClickListener {

    /**
     * Toolbar items that afterBindData hides whenever the form is shown.
     */
    private static final String BAR_NEW = "bar_new";
    private static final String BAR_DELETE = "bar_delete";
    /**
     * Keys of the source and target business model basedata fields; they also serve as confirm
     * callback ids in checkEntryEntity.
     */
    private static final String SCR_BUSS_MODEL = "scrbussmodel";
    private static final String TAR_BUSS_MODEL = "tarbussmodel";

    /**
     * Key of the combo that holds the chosen dimension number; its items come from
     * initMixedDimension.
     */
    private static final String SELECT_DIMENSION = "select_dimension";
    private static final String SELECT_DIMENSION_NAME = "dimensionname";

    /**
     * Grid column keys: each member has a name column that opens the F7 and a number column that
     * holds the member number.
     */
    private static final String SCR_MEMBER_NAME = "scrmembername";
    private static final String SCR_MEMBER = "scrmember";
    private static final String TAR_MEMBER_NAME = "tarmembername";
    private static final String TAR_MEMBER = "tarmember";
    /**
     * SUB_DIMENSION is the auxiliary dimension basedata column, and SUB_DIMENSION_NUMBER is a
     * plain text copy of its number kept in step by updateSubDimensionNumber.
     */
    private static final String SUB_DIMENSION = "subdimensionid";
    private static final String SUB_DIMENSION_NUMBER = "subdimension";
    private static final String SUB_MEMBER_NAME = "submembername";
    private static final String SUB_MEMBER = "submember";
    /**
     * Application scenario number that the source business model F7 must match.
     */
    private static final String TARGET_SCENARIO_NUMBER = "Target_sys";
    /**
     * Custom parameter and page cache key for a source business model chosen before the form
     * opened.
     */
    private static final String KEY_SCR_BUSMODEL_ID = "KEY_SCR_BUSMODEL_ID";
    /**
     * Page cache key of the serialized map from dimension number to Dimension for the dimensions
     * shared by both business models.
     */
    private static final String DIMENSION_CACHE = "dim_cache";
    private static final String BTN_ADDLINE = "addentry";
    private static final String BTN_DELLINE = "deleteentry";
    private static final String SAVE = "save";
    private static final String YES = "Yes";
    private static final String NAME = "name";
    private static final String NUMBER = "number";
    private static final String USE_STATUS = "usestatus";
    private static final String IMPORT = "import";
    private static final String EXPORT = "export";
    /**
     * Appended to the number header cells of the non-Account export, like the asterisk on the
     * number titles in excelTitleWithAccount.
     */
    private static final String OPER = "*";
    /**
     * Close callback id of the import form; closedCallBack uses it to merge the returned rows.
     */
    private static final String IMPORT_CLOSE = "import_close";


    /**
     * Localized name and number labels, resolved on each call and appended to a dimension name to
     * build grid headers and export header cells.
     */
    private static String getNameCn() {
        return ResManager.loadKDString("名称", "TargetSchemeDimMapperPlugin_15", "epm-eb-formplugin", new Object[0]);
    }

    private static String getNumberCn() {
        return ResManager.loadKDString("内码", "TargetSchemeDimMapperPlugin_17", "epm-eb-formplugin", new Object[0]);
    }

    /**
     * Third-row titles of the Account export: source account number and name, target account
     * number and name, then auxiliary dimension number and name and auxiliary member number and
     * name. The eight entries match the eight columns that createWorkBookWriter sets for Account.
     * They are resolved once, when the class is initialized.
     */
    public static String[] excelTitleWithAccount = {
            ResManager.loadKDString("科目内码*", "TargetSchemeDimMapperImportPlugin_6", "epm-eb-formplugin", new Object[0]),
            ResManager.loadKDString("科目名称", "TargetSchemeDimMapperImportPlugin_7", "epm-eb-formplugin", new Object[0]),
            ResManager.loadKDString("科目内码*", "TargetSchemeDimMapperImportPlugin_6", "epm-eb-formplugin", new Object[0]),
            ResManager.loadKDString("科目名称", "TargetSchemeDimMapperImportPlugin_7", "epm-eb-formplugin", new Object[0]),
            ResManager.loadKDString("辅助承接维度编码", "TargetSchemeDimMapperImportPlugin_8", "epm-eb-formplugin", new Object[0]),
            ResManager.loadKDString("辅助承接维度名称", "TargetSchemeDimMapperImportPlugin_9", "epm-eb-formplugin", new Object[0]),
            ResManager.loadKDString("辅助承接维度成员内码", "TargetSchemeDimMapperImportPlugin_10", "epm-eb-formplugin", new Object[0]),
            ResManager.loadKDString("辅助承接维度成员名称", "TargetSchemeDimMapperImportPlugin_11", "epm-eb-formplugin", new Object[0])
    };

    @Override
    public void initialize() {
        super.initialize();

    }

    /**
     * Hooks the three basedata F7s to beforeF7Select, the three member name text fields to click
     * (which opens the member F7), and the toolbar buttons and entry grid to the click handlers.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit scrBussModel = getControl(SCR_BUSS_MODEL);
        scrBussModel.addBeforeF7SelectListener(this);
        BasedataEdit tarBussModel = getControl(TAR_BUSS_MODEL);
        tarBussModel.addBeforeF7SelectListener(this);
        BasedataEdit subDim = getControl(SUB_DIMENSION);
        subDim.addBeforeF7SelectListener(this);
        TextEdit scrMember = getControl(SCR_MEMBER_NAME);
        scrMember.addClickListener(this);
        TextEdit tarMember = getControl(TAR_MEMBER_NAME);
        tarMember.addClickListener(this);
        TextEdit subMember = getControl(SUB_MEMBER_NAME);
        subMember.addClickListener(this);
        addClickListeners(new String[]{SELECT_DIMENSION, BTN_ADDLINE, BTN_DELLINE, IMPORT,EXPORT});
        // Cell clicks on the grid go to cellClick, which hands them to the base class.
        EntryGrid entry = getControl("entryentity");
        entry.addCellClickListener(this);
    }


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // On an existing record this stores the system id in the page cache, which getModelId then
        // prefers over the base lookup, and rebuilds the dimension combo without resetting the
        // saved dimension.
        BaseShowParameter param = (BaseShowParameter) getView().getFormShowParameter();
        if (param != null) {
            IPageCache pageCache = this.getPageCache();
            Long modelId = (Long) PluginUtils.getCustomParams(this.getView(), "KEY_MODEL_ID");
            // A missing id or an id of zero leaves the model field and the page cache untouched.
            if (modelId != null && modelId != 0L) {
                pageCache.put("KEY_MODEL_ID", String.valueOf(modelId));
                this.getModel().setValue("model", modelId);
            }
            // Only records that are not new are rebuilt here; new records get their defaults in
            // afterCreateNewData.
            if (BillOperationStatus.ADDNEW.getValue() != param.getStatus().getValue()) {
                //编辑态
                initMixedDimension(false);
            }
        }
    }

    /**
     * Hides the new and delete toolbar items after every bind; rows are added and removed with the
     * addentry and deleteentry buttons instead.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        getView().setVisible(false, BAR_NEW, BAR_DELETE);
    }

    /**
     * Seeds a new record from the custom parameters: the system id, and a source business model
     * picked on the list page before the form opened.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IPageCache pageCache = this.getPageCache();
        Long modelId = (Long) PluginUtils.getCustomParams(this.getView(), "KEY_MODEL_ID");
        if (modelId != null && modelId != 0L) {
            pageCache.put("KEY_MODEL_ID", String.valueOf(modelId));
            this.getModel().setValue("model", modelId);
        }
        //新增数据
        //此参数字段 存入 列表选择界面 选择的业务模型 ，设置默认值
        String customParams = (String) PluginUtils.getCustomParams(getView(), KEY_SCR_BUSMODEL_ID);
        // The source model id arrives as a string; Long.valueOf throws NumberFormatException if it
        // is not numeric.
        if (StringUtils.isNotBlank(customParams)) {
            Long scrBussModelId = Long.valueOf(customParams);
            // Setting SCR_BUSS_MODEL fires propertyChanged, which runs initMixedDimension and
            // checkEntryEntity for the new model.
            pageCache.put(KEY_SCR_BUSMODEL_ID, String.valueOf(scrBussModelId));
            this.getModel().setValue(SCR_BUSS_MODEL, scrBussModelId);
        }

    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
    }

    /**
     * Removes the named entry from the shared cache after every import.
     */
    @Override
    public void afterImportData(ImportDataEventArgs e) {
        CacheServiceHelper.remove("CONTROL_MAPPING_CACHE1");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if (SCR_MEMBER_NAME.equals(actionId)) {
            fillDimMember(e, actionId);
        }
        if (TAR_MEMBER_NAME.equals(actionId)) {
            fillDimMember(e, actionId);
        }
        if (SUB_MEMBER_NAME.equals(actionId)) {
            fillDimMember(e, actionId);
        }
        if (IMPORT_CLOSE.equals(actionId)) {
            // The import form returns a list of mapping pojos; null means it closed without data,
            // and the grid is left as it was.
            List<TargetSchemeDimMemberMapPojo> mapObjList = (List<TargetSchemeDimMemberMapPojo>) e.getReturnData();
            if (mapObjList != null) {
                refreshDataEntity(mapObjList);
            }
        }


    }

    //刷新分录数据
    private void refreshDataEntity(List<TargetSchemeDimMemberMapPojo> mapObjList) {
        // Merges imported rows by source member number. Each grid row takes at most one matching
        // pojo, which is then removed from the list, and whatever is left is appended as new rows.
        // Example: grid rows A and B, import list B2 and C, where B2 has source number B: row B is
        // overwritten with B2, C becomes a new third row, and row A is left as it was.
        getModel().beginInit();
        IDataModel dataModel = getModel();
        DynamicObjectCollection entryEntity = dataModel.getEntryEntity("entryentity");
        // The auxiliary dimension columns are written only when the chosen dimension is Account;
        // for other dimensions those values in the pojos are ignored.
        String dimNumber = (String) getModel().getValue(SELECT_DIMENSION);
        //比对内码，如果一致，覆盖数据
        if (CollectionUtils.isNotEmpty(entryEntity)) {
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject row = entryEntity.get(i);
                String scrMemberNumber = row.getString(SCR_MEMBER);

                Iterator<TargetSchemeDimMemberMapPojo> ite = mapObjList.iterator();

                while (ite.hasNext()) {
                    TargetSchemeDimMemberMapPojo obj = ite.next();
                    // Rows whose source number matches no pojo are left as they were.
                    if (!obj.getScrMember().equals(scrMemberNumber))
                        continue;
                    dataModel.setValue("scrmember", obj.getScrMember(), i);
                    dataModel.setValue("scrmembername", obj.getScrMemberName(), i);
                    dataModel.setValue("tarmember", obj.getTarMember(), i);
                    dataModel.setValue("tarmembername", obj.getTarMemberName(), i);
                    if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                        dataModel.setValue("subdimensionid", obj.getSubDimensionId(), i);
                        dataModel.setValue("subdimension", obj.getSubDimension(), i);
                        dataModel.setValue("submember", obj.getSubMember(), i);
                        dataModel.setValue("submembername", obj.getSubMemberName(), i);
                    }
                    // Removing the matched pojo keeps a later grid row with the same number from
                    // taking it, and keeps it out of the append loop.
                    ite.remove();
                    break;
                }
            }
        }

        //剩余记录新增分录
        for (TargetSchemeDimMemberMapPojo obj : mapObjList) {
            int newRowIndex = getModel().createNewEntryRow("entryentity");
            dataModel.setValue("scrmember", obj.getScrMember(), newRowIndex);
            dataModel.setValue("scrmembername", obj.getScrMemberName(), newRowIndex);
            dataModel.setValue("tarmember", obj.getTarMember(), newRowIndex);
            dataModel.setValue("tarmembername", obj.getTarMemberName(), newRowIndex);
            if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                dataModel.setValue("subdimensionid", obj.getSubDimensionId(), newRowIndex);
                dataModel.setValue("subdimension", obj.getSubDimension(), newRowIndex);
                dataModel.setValue("submember", obj.getSubMember(), newRowIndex);
                dataModel.setValue("submembername", obj.getSubMemberName(), newRowIndex);
            }
        }

        // endInit closes the batch of writes opened by beginInit, and updateView then redraws the
        // grid once.
        getModel().endInit();
        getView().updateView("entryentity");
    }


    private void fillDimMember(ClosedCallBackEvent e, String key) {
        // Only the first selected F7 row is used, since the member F7 is opened in single-select
        // mode in click.
        ListSelectedRowCollection selectedRowCollection = (ListSelectedRowCollection) e.getReturnData();
        String dimNumber = (String) getModel().getValue(SELECT_DIMENSION);
        if (selectedRowCollection != null && selectedRowCollection.size() != 0) {
            ListSelectedRow returnData = selectedRowCollection.get(0);
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            EntryGrid entryGrid = getControl("entryentity");
            // The result goes into the first selected grid row, which is the row whose cell opened
            // the F7.
            int[] selectRows= entryGrid.getSelectRows();

            // Name and number are set directly on the row's DynamicObject, and updateView
            // afterwards pushes them to the grid.
            DynamicObject dynamicObject = entryEntity.get(selectRows[0]);
            if (SCR_MEMBER_NAME.equals(key)) {
                dynamicObject.set(SCR_MEMBER_NAME, returnData.getName());
                dynamicObject.set(SCR_MEMBER, returnData.getNumber());
            } else if (TAR_MEMBER_NAME.equals(key)) {
                dynamicObject.set(TAR_MEMBER_NAME, returnData.getName());
                dynamicObject.set(TAR_MEMBER, returnData.getNumber());

                // The auxiliary dimension F7 filter depends on the dataset of the row's target
                // Account member, so a new target member clears the auxiliary dimension, its
                // number and the auxiliary member.
                if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                    //清除附加维度
                    int i = getSelectRowNumber();
                    getModel().setValue(SUB_DIMENSION, null, i);
                    getModel().setValue(SUB_DIMENSION_NUMBER, null, i);
                    getModel().setValue(SUB_MEMBER_NAME, null, i);
                    getModel().setValue(SUB_MEMBER, null, i);
                }
            } else if (SUB_MEMBER_NAME.equals(key)) {
                dynamicObject.set(SUB_MEMBER_NAME, returnData.getName());
                dynamicObject.set(SUB_MEMBER, returnData.getNumber());
            }
            getView().updateView("entryentity");
        }
    }

    /**
     * Returns the index of the first selected grid row, or 0 when nothing is selected, so callers
     * without a selection act on the first row.
     */
    private int getSelectRowNumber() {
        EntryGrid entryEntity = this.getControl("entryentity");
        int[] selectRows = entryEntity.getSelectRows();
        int i = 0;
        if (selectRows.length != 0) {
            i = selectRows[0];
        }
        return i;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String action = e.getCallBackId();
        if ((SCR_BUSS_MODEL.equals(action)||TAR_BUSS_MODEL.equals(action)||SELECT_DIMENSION.equals(action))&&YES.equals(e.getResultValue())) {
            clearLine();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        if (e.getSource() instanceof BasedataEdit) {
            BasedataEdit basedataEdit = (BasedataEdit) e.getSource();
            // Source model list: the current system, the target scenario, and never the business
            // model already chosen as target.
            if (SCR_BUSS_MODEL.equals(basedataEdit.getKey())) {
                ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
                List<QFilter> qFilterList = ((BasedataEdit) getControl(SCR_BUSS_MODEL)).getQFilters();
                // When the control has no filter list yet, a new empty list is used.
                if (qFilterList == null) {
                    qFilterList = new ArrayList<>(16);
                }
                qFilterList.add(new QFilter("model", "=", getModelId()));
                qFilterList.add(new QFilter("scenarioentry.appscenario.number", "=", TARGET_SCENARIO_NUMBER));
                Object tarBussModel = getModel().getValue(TAR_BUSS_MODEL);
                // With no target chosen yet, the id exclusion is skipped.
                if (tarBussModel != null) {
                    Long tarBussModelId =  getBussModelId(tarBussModel);
                    qFilterList.add(new QFilter("id", "!=", tarBussModelId));
                }
                showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
            } else if (TAR_BUSS_MODEL.equals(basedataEdit.getKey())) {
                ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
                List<QFilter> qFilterList = ((BasedataEdit) getControl(TAR_BUSS_MODEL)).getQFilters();
                if (qFilterList == null) {
                    qFilterList = new ArrayList<>(16);
                }
                qFilterList.add(new QFilter("model", "=", getModelId()));
                Object scrBussModel = getModel().getValue(SCR_BUSS_MODEL);
                Long scrBussModelId = getBussModelId(scrBussModel);
                qFilterList.add(new QFilter("id", "!=", scrBussModelId));
                showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
            } else if (SUB_DIMENSION.equals(basedataEdit.getKey())) {
                ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
                List<QFilter> qFilterList = ((BasedataEdit) getControl(SUB_DIMENSION)).getQFilters();
                if (qFilterList == null) {
                    qFilterList = new ArrayList<>(16);
                }
                qFilterList.add(new QFilter("model", "=", getModelId()));
                qFilterList.add(new QFilter("issysdimension", "=", "0"));
                // The candidate dimensions come from the dataset of the target Account member on
                // the selected row.
                int i = getSelectRowNumber();
                String number = (String)getModel().getValue(TAR_MEMBER,i);
                IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
                // Passing a null view looks the member up by number in the Account dimension
                // without choosing a view.
                Member member = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, number);
                List<String> dimNumbers = new ArrayList<>(16);
                if (member != null) {
                    Long datasetId = member.getDatasetId();
                    dimNumbers = modelCache.getDimensionList(datasetId).stream().filter(dimension -> !dimension.isPreset()).map(BaseCache::getNumber).collect(Collectors.toList());
                } else {
                    Object tarBussModel = getModel().getValue(TAR_BUSS_MODEL);
                    Long tarBussModelId = getBussModelId(tarBussModel);
                    dimNumbers = modelCache.getDimensionListByBusModel(tarBussModelId).stream().filter(d -> !d.isPreset()).map(BaseCache::getNumber).collect(Collectors.toList());
                }
                //获取非高级维
                getSubDimNumber(dimNumbers);
                // An empty number list is still passed to the in filter.
                qFilterList.add(new QFilter("number", "in", dimNumbers));
                showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
            }
        }
    }

    /**
     * Removes, in place, every dimension number that is a key of the cached shared-dimension map,
     * so a dimension already offered in the dimension combo cannot also be chosen as the auxiliary
     * dimension. Example: list [D1, D2, D3] with cache keys {Account, Entity, D1} becomes [D2,
     * D3]. With a blank cache or an empty list, nothing changes.
     */
    private void getSubDimNumber(List<String> dimNumbers) {
        if (CollectionUtils.isNotEmpty(dimNumbers)) {
            String dimCache = this.getPageCache().get(DIMENSION_CACHE);
            if (StringUtils.isNotBlank(dimCache)) {
                Map<String, Dimension> dimensionMap = SerializationUtils.deSerializeFromBase64(dimCache);
                Set<String> retain = dimensionMap.keySet();
                dimNumbers.removeAll(retain);
            }
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        switch (propName) {
            case SCR_BUSS_MODEL:
            case TAR_BUSS_MODEL:
                // initMixedDimension runs first so the combo, the dim_cache map and the default
                // dimension are in place before checkEntryEntity looks at the selections.
                initMixedDimension(true);
                checkEntryEntity(propName);
                break;
            case SELECT_DIMENSION:
                changeEntryEntityTableHead();
                updateSelectDimName();
                checkEntryEntity(propName);
                break;
            case SUB_DIMENSION:
                // The changed row is taken from the grid selection, with row 0 when nothing is
                // selected.
                int i = getSelectRowNumber();
                // Keeps the number text column in step with the new basedata value; click compares
                // the two before it opens the auxiliary member F7.
                updateSubDimensionNumber(i);
                getModel().setValue(SUB_MEMBER_NAME, null, i);
                getModel().setValue(SUB_MEMBER, null, i);
                break;
            case SCR_MEMBER_NAME: case TAR_MEMBER_NAME: case SUB_MEMBER_NAME:
                setNameAndNumberNull(propName,e);
                break;
            default:
                break;
        }
    }
    private void setNameAndNumberNull(String key,PropertyChangedArgs e) {
        // Only the first change in the set is examined.
        ChangeData[] changeSet = e.getChangeSet();
        ChangeData changeData = changeSet[0];
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        String newValueS = "";
        String oldValueS = "";
        if (newValue != null) {
            newValueS = newValue.toString();
        }
        if (oldValue != null) {
            oldValueS = oldValue.toString();
        }
        EntryGrid entryEntity = getControl("entryentity");
        int[] selectRows = entryEntity.getSelectRows();
        int index = 0;
        // Acts only when exactly one of the old and new values is empty. Example: a name going
        // from X to empty clears both name and number; empty to X (typed by hand) also clears
        // both; X to Y leaves both alone.
        if(newValueS.isEmpty()&& !oldValueS.isEmpty() || (!newValueS.isEmpty()&& oldValueS.isEmpty())) {
            if (SCR_MEMBER_NAME.equals(key)) {
                // With a selected row the fields of that row are cleared; otherwise the overload
                // without a row index is used.
                if(selectRows.length>0) {
                    index = selectRows[0];
                    getModel().setValue(SCR_MEMBER_NAME, null, index);
                    getModel().setValue(SCR_MEMBER, null, index);
                }else {
                    getModel().setValue(SCR_MEMBER_NAME, null);
                    getModel().setValue(SCR_MEMBER, null);
                }
            } else if (TAR_MEMBER_NAME.equals(key)) {
                if(selectRows.length>0) {
                    index = selectRows[0];
                    getModel().setValue(TAR_MEMBER_NAME, null, index);
                    getModel().setValue(TAR_MEMBER, null, index);

                }else {
                    getModel().setValue(TAR_MEMBER_NAME, null);
                    getModel().setValue(TAR_MEMBER, null);
                }
            } else if (SUB_MEMBER_NAME.equals(key)) {
                if(selectRows.length>0) {
                    index = selectRows[0];
                    getModel().setValue(SUB_MEMBER_NAME, null, index);
                    getModel().setValue(SUB_MEMBER, null, index);
                }else {
                    getModel().setValue(SUB_MEMBER_NAME, null);
                    getModel().setValue(SUB_MEMBER, null);
                }
            }
        }
    }

    /**
     * Decides whether changing a business model or the dimension must wipe the rows. If the
     * system, both models and the dimension are all set and the grid holds data, a prompt specific
     * to the changed field is shown, and confirmCallBack clears the rows on OK.
     */
    private void checkEntryEntity(String key) {
        if (checkSelect(false)) {
            int count = getModel().getEntryRowCount("entryentity");
            // Two or more rows count as data even if they are blank; a single row counts only when
            // any of its fields is filled.
            if (checkEntryOneRowValue(count)) {
                //分录存在数据
                //提示需要清空
                switch (key) {
                    case SCR_BUSS_MODEL:
                        if(getModel().getValue(SCR_BUSS_MODEL)!=null){
                            getView().showConfirm(ResManager.loadKDString("重新选择目标业务模型会清除当前的所有维度承接成员映射，是否继续?","TargetSchemeDimMapperPlugin_4", "epm-eb-formplugin", new Object[0]),
                                    MessageBoxOptions.OKCancel,new ConfirmCallBackListener(SCR_BUSS_MODEL,this));
                        }
                        break;
                    case TAR_BUSS_MODEL:
                        if(getModel().getValue(TAR_BUSS_MODEL)!=null) {
                            getView().showConfirm(ResManager.loadKDString("重新选择承接业务模型会清除当前的所有维度承接成员映射，是否继续?", "TargetSchemeDimMapperPlugin_5", "epm-eb-formplugin", new Object[0]),
                                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(TAR_BUSS_MODEL, this));
                        }
                        break;
                    case SELECT_DIMENSION:
                        if(getModel().getValue(SELECT_DIMENSION)!=null) {
                            getView().showConfirm(ResManager.loadKDString("重新选择维度会清除当前的所有维度承接成员映射，是否继续?", "TargetSchemeDimMapperPlugin_6", "epm-eb-formplugin", new Object[0]),
                                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(SELECT_DIMENSION, this));
                        }
                        break;
                    default:
                        break;
                }
            } else {
                //列表为空或只有一行空记录时 直接清空即可
                clearLine();
            }
        } else {
            //业务模型或维度没选，清空分录数据
            clearLine();
        }
    }

    /**
     * Reports whether the grid holds anything worth a prompt. Example: count 3 gives true
     * regardless of content; count 1 with only the auxiliary member number set gives true; count 1
     * with all eight fields empty, or count 0, gives false.
     */
    private boolean checkEntryOneRowValue(int count) {
        if (count > 1) {
            return true;
        } else if (count == 1) {
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            if (entryEntity != null && entryEntity.get(0) != null) {

                DynamicObject dynamicObject = entryEntity.get(0);
                if (StringUtils.isNotBlank(dynamicObject.getString(SCR_MEMBER))
                        || StringUtils.isNotBlank(dynamicObject.getString(SCR_MEMBER_NAME))
                        || StringUtils.isNotBlank(dynamicObject.getString(TAR_MEMBER))
                        || StringUtils.isNotBlank(dynamicObject.getString(TAR_MEMBER_NAME))
                        || dynamicObject.get(SUB_DIMENSION) != null
                        || StringUtils.isNotBlank(dynamicObject.getString(SUB_DIMENSION_NUMBER))
                        || StringUtils.isNotBlank(dynamicObject.getString(SUB_MEMBER))
                        || StringUtils.isNotBlank(dynamicObject.getString(SUB_MEMBER_NAME))) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Deletes every row and adds one blank row, so the grid is never left with no rows after a
     * reset.
     */
    private void clearLine() {
        getModel().deleteEntryData("entryentity");
        getModel().batchCreateNewEntryRow("entryentity", 1);
    }

    //切换维度时，联动更新维度名称
    private void updateSelectDimName() {
        // Looks the display name up by number in the cached shared-dimension map and copies it
        // into the dimension name field; a blank selection or a blank cache leaves the name as it
        // was.
        String selectDim = (String) getModel().getValue(SELECT_DIMENSION);
        if (StringUtils.isNotBlank(selectDim)) {
            String dimCache = this.getPageCache().get(DIMENSION_CACHE);
            if (StringUtils.isNotBlank(dimCache)) {
                Map<String, Dimension> dimensionMap = SerializationUtils.deSerializeFromBase64(dimCache);
                String dimName = dimensionMap.get(selectDim).getName();
                getModel().setValue(SELECT_DIMENSION_NAME, dimName);
            }
        }
    }


    /**
     * Rebuilds the dimension combo from the dimensions both business models share. Account and
     * Entity stay even when preset, and other dimensions stay only if not preset. Example: source
     * [Account, Entity, P (preset), D1, D2] and target [Account, D2, D3] filter to [Account,
     * Entity, D1, D2] and [Account, D2, D3], whose intersection [Account, D2] becomes the items.
     * With defaultFlag true (model change) the selection moves to Account when it is shared; with
     * false (opening an existing record) the number field is locked.
     */
    private void initMixedDimension(boolean defaultFlag) {
        Long modelId = getModelId();
        // Without a system id the combo and the cache are left as they were.
        if (modelId == null) {
            return;
        }
        //做一个选择维度的下拉框
        ComboEdit combo = this.getControl(SELECT_DIMENSION);
        List<ComboItem> items = new ArrayList<>(16);
        //1 获取选择的源业务模型
        Object scrBussModel = getModel().getValue(SCR_BUSS_MODEL);
        Long scrBussModelId = getBussModelId(scrBussModel);
        //2 获取选择的承接业务模型
        Object tarBussModel = getModel().getValue(TAR_BUSS_MODEL);
        Long tarBussModelId = getBussModelId(tarBussModel);
        //3 获取 源业务模型、承接业务模型 共有的维度
        //科目、公司维度始终保留，其余维度排除预置维度
        if (scrBussModelId > 0 && tarBussModelId > 0) {
            IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(getModelId());
            List<Dimension> srcDimensions = cacheHelper.getDimensionListByBusModel(scrBussModelId);
            List<Dimension> tarDimensions = cacheHelper.getDimensionListByBusModel(tarBussModelId);

            // Dimension objects for the combo and the cache come from the system's full dimension
            // map, keyed by number.
            Map<String, Dimension> dimMap = cacheHelper.getDimensionMap();

            List<String> scrDimNumber = srcDimensions.stream().filter(e -> {
                //科目、公司维度允许选择
                if (SysDimensionEnum.Account.getNumber().equals(e.getNumber())) {
                    return true;
                } else if (SysDimensionEnum.Entity.getNumber().equals(e.getNumber())) {
                    return true;
                } else {
                    return !e.isPreset();
                }
            }).map(BaseCache::getNumber).collect(Collectors.toList());
            List<String> tarDimNumber = tarDimensions.stream().filter(e -> {
                //科目、公司维度允许选择
                if (SysDimensionEnum.Account.getNumber().equals(e.getNumber())) {
                    return true;
                } else if (SysDimensionEnum.Entity.getNumber().equals(e.getNumber())) {
                    return true;
                } else {
                    return !e.isPreset();
                }
            }).map(BaseCache::getNumber).collect(Collectors.toList());
            // retainAll keeps the source model's dimension order in the combo.
            scrDimNumber.retainAll(tarDimNumber);        //求交集

            Map<String, Dimension> retainMap = new HashMap<>(scrDimNumber.size());
            if (!scrDimNumber.isEmpty()) {
                for (String dimNumber : scrDimNumber) {
                    Dimension dimension = dimMap.get(dimNumber);
                    String dimName = dimension.getName();
                    retainMap.put(dimNumber, dimension);
                    items.add(new ComboItem(new LocaleString(dimName), dimNumber));
                    //切换业务模型时 设置默认维度为科目维度
                    if (defaultFlag && SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                        getModel().setValue(SELECT_DIMENSION, dimNumber);
                        getModel().setValue(SELECT_DIMENSION_NAME, dimName);
                    }
                }
            }
            combo.setComboItems(items);
            // The map is cached even when empty, which replaces the shared dimensions of a
            // previous model pair.
            this.getPageCache().put(DIMENSION_CACHE, SerializationUtils.serializeToBase64(retainMap));
            // Headers and name are refreshed only after the cache is written, since both read it.
            changeEntryEntityTableHead();
            updateSelectDimName();
            if (!defaultFlag) {
                this.getView().setEnable(false, new String[]{NUMBER});
                String quoteFlag = (String) this.getView().getFormShowParameter().getCustomParam("quoteFlag");
                // When the form was opened with quoteFlag "1", the business models and dimension
                // are locked too, not only the number.
                if ("1".equalsIgnoreCase(quoteFlag)) {
                    this.getView().setEnable(false, new String[]{NUMBER, SCR_BUSS_MODEL, TAR_BUSS_MODEL, SELECT_DIMENSION});
                }
            }

        }

    }

    //改变表头 根据选中的维度更改表头名称
    private void changeEntryEntityTableHead() {
        // Uses the chosen dimension's name as the header of both member name columns, and the name
        // plus the number label as the header of both member number columns.
        String selectDim = (String) getModel().getValue(SELECT_DIMENSION);
        if (StringUtils.isNotBlank(selectDim)) {
            EntryGrid grid = getControl("entryentity");
            String dimCache = this.getPageCache().get(DIMENSION_CACHE);
            if (StringUtils.isNotBlank(dimCache)) {
                Map<String, Dimension> dimensionMap = SerializationUtils.deSerializeFromBase64(dimCache);
                String dimName = dimensionMap.get(selectDim).getName();
                String dimNumber = dimName + getNumberCn();
                grid.setColumnProperty(SCR_MEMBER_NAME, "header", new LocaleString(dimName));
                grid.setColumnProperty(SCR_MEMBER, "header", new LocaleString(dimNumber));
                grid.setColumnProperty(TAR_MEMBER_NAME, "header", new LocaleString(dimName));
                grid.setColumnProperty(TAR_MEMBER, "header", new LocaleString(dimNumber));
            }

            // The four auxiliary columns are shown only for Account; this runs even when the cache
            // is blank, as long as a dimension is chosen.
            if (!SysDimensionEnum.Account.getNumber().equals(selectDim)) {
                getView().setVisible(false, SUB_DIMENSION, SUB_DIMENSION_NUMBER, SUB_MEMBER_NAME, SUB_MEMBER);
            } else {
                getView().setVisible(true, SUB_DIMENSION, SUB_DIMENSION_NUMBER, SUB_MEMBER_NAME, SUB_MEMBER);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }


    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();

        if (source.getKey().equals(SCR_MEMBER_NAME) || source.getKey().equals(TAR_MEMBER_NAME) || source.getKey().equals(SUB_MEMBER_NAME)) {
            String dimNumber = (String) getModel().getValue(SELECT_DIMENSION);
            CloseCallBack closeCallBack = new CloseCallBack(this, source.getKey());
            Long modelId = getModelId();
            // The outer condition admits only the three member name keys, so each case below
            // replaces these placeholders or returns early.
            Object bussModel = new Object();
            String value = "";
            switch (source.getKey()){
                case SCR_MEMBER_NAME:
                    bussModel = getModel().getValue(SCR_BUSS_MODEL);
                    value = (String)getModel().getValue(SCR_MEMBER,getSelectRowNumber());
                    break;
                case TAR_MEMBER_NAME:
                    bussModel = getModel().getValue(TAR_BUSS_MODEL);
                    value = (String)getModel().getValue(TAR_MEMBER,getSelectRowNumber());
                    break;
                case SUB_MEMBER_NAME:
                    // The auxiliary member F7 uses the row's auxiliary dimension in place of the
                    // chosen dimension and searches the target business model.
                    int selectRowNumber = getSelectRowNumber();
                    DynamicObject subDimension = (DynamicObject)getModel().getValue(SUB_DIMENSION,selectRowNumber);
                    dimNumber = (String)getModel().getValue(SUB_DIMENSION_NUMBER,selectRowNumber);
                    // The basedata auxiliary dimension and the stored number column must agree; if
                    // either is missing or they differ, a tip is shown and no F7 opens.
                    if(subDimension==null||StringUtils.isBlank(dimNumber)||!subDimension.get(NUMBER).equals(dimNumber)){
                        this.getView().showTipNotification(ResManager.loadKDString("请选择辅助承接维度。", "TargetSchemeDimMapperPlugin_18", "epm-eb-formplugin", new Object[0]));
                        return ;
                    }
                    bussModel = getModel().getValue(TAR_BUSS_MODEL);
                    value = (String)getModel().getValue(SUB_MEMBER,getSelectRowNumber());
                    break;
                default:
                    break;
            }


            Long busModelId = getBussModelId(bussModel);
            // The view configured for this business model and dimension is passed to the F7, which
            // is also told to use views.
            Long viewId = BusinessModelServiceHelper.getInstance().getViewId(busModelId, dimNumber, getModelId());
            MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());
            //设置成员维度参数
            f7Param.setBusModelId(busModelId);
            f7Param.setViewId(viewId);
            f7Param.setEnableView(true);
            // Datasets are set only when IDUtils reports the business model id as set.
            if (IDUtils.isNotNull(f7Param.getBusModelId())) {
                f7Param.setDatasetIds(DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(f7Param.getBusModelId()));
            }
            //回显数据setSelectIds
            f7Param.setSelectIds(getMemberEchoIds(dimNumber,busModelId,value));
            f7Param.setCanSelectRoot(false);

            NewF7Utils.openF7(getView(), f7Param, closeCallBack);
        }
        // Adding a line needs all four selections; checkSelect(true) shows a tip for the first one
        // missing.
        if (source.getKey().equals(BTN_ADDLINE)&&checkSelect(true)) {
            addLine();
        }
        if (source.getKey().equals(BTN_DELLINE)) {
            delLine();
        }
        if (source.getKey().equals(IMPORT)) {
            openImportPage();
        }
        if (source.getKey().equals(EXPORT)) {
            exportExcel();
        }
    }

    /**
     * Splits the stored value on commas and resolves each number through any view of the business
     * model, skipping numbers that do not resolve. The linked set keeps the order and drops
     * repeats. Example: "M1,M2,M1" gives the ids of M1 and M2 in that order; a blank value gives
     * an empty set.
     */
    private Set<Long> getMemberEchoIds(String dimNumber,Long businessModelId,String value) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        Set<Long> objects = Sets.newLinkedHashSet();
        if(StringUtils.isNotBlank(value)) {
            String[] split =  value.split(",");
            for(String s: split){
                Member member = modelCacheHelper.getMemberByAnyView(businessModelId, dimNumber, s);
                if(member != null){
                    objects.add(member.getId());
                }
            }
        }
        return objects;
    }



    private void openImportPage() {
        // Opens the epm_import form as a modal with TargetSchemeDimMapperImportPlugin attached,
        // passing the system, the dimension number and name, and both business model ids. Its
        // result comes back through IMPORT_CLOSE to refreshDataEntity.
        if(checkSelect(true)) {
            Map<String, Object> openParameter = new HashMap<String, Object>(16);
            openParameter.put("formId", "epm_import");
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            Long modelId = getModelId();
            showParameter.setCustomParam("model", modelId);
            String dimNumber = (String) getModel().getValue(SELECT_DIMENSION);
            showParameter.setCustomParam("selectDimNumber", dimNumber);
            String dimName = (String) getModel().getValue(SELECT_DIMENSION_NAME);
            showParameter.setCustomParam("selectDimName", dimName);

            Object scrBussModel = getModel().getValue(SCR_BUSS_MODEL);
            Long scrBussModelId = getBussModelId(scrBussModel);
            Object tarBussModel = getModel().getValue(TAR_BUSS_MODEL);
            Long tarBussModelId = getBussModelId(tarBussModel);
            showParameter.setCustomParam("scrBussModel", scrBussModelId);
            showParameter.setCustomParam("tarBussModel", tarBussModelId);

            FormConfig formConfig = FormMetadataCache.getFormConfig("epm_import");
            showParameter.setFormConfig(formConfig);
            showParameter.addCustPlugin("kd.epm.eb.formplugin.decompose.plugin.target.TargetSchemeDimMapperImportPlugin");
            showParameter.setCloseCallBack(new CloseCallBack(this,IMPORT_CLOSE));
            showParameter.setCaption(ResManager.loadKDString("维度承接成员映射导入", "TargetSchemeDimMapperPlugin_16", "epm-eb-formplugin", new Object[0]));
            getView().showForm(showParameter);
        }

    }

    /**
     * Exports the grid as an xlsx download named with today's date in yyyyMMdd form. Account uses
     * the eight-column layout with a fixed title row, and other dimensions use the four-column
     * layout whose title row is built from the dimension.
     */
    private void exportExcel() {
        int rowCount = this.getModel().getEntryRowCount("entryentity");
        // An empty grid shows a tip and writes no file; a single blank row still counts as one row
        // and is exported.
        if(rowCount==0){
            getView().showTipNotification(ResManager.loadKDString("维度承接成员映射无数据可导出", "TargetSchemeDimMapperPlugin_28", "epm-eb-formplugin", new Object[0]));
            return;
        }
        BgExcelWriter excelWriter;
        String dimNumber = (String) getModel().getValue(SELECT_DIMENSION);
        if(SysDimensionEnum.Account.getNumber().equals(dimNumber)){
            excelWriter = createRowsWithAccount(rowCount);
        }else {
            excelWriter = createRowsWithOutAccount(rowCount);
        }
        String fileName = ResManager.loadResFormat("维度承接成员映射清单_%1", "TargetSchemeDimMapperPlugin_14", "epm-eb-formplugin", DateFormatUtils.format(new Date(), "yyyyMMdd"));
        String url = excelWriter.getDownloadUrl(fileName+".xlsx");
        ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("download", url);
    }

    private BgExcelWriter createRowsWithOutAccount(int rowCount) {
        // The workbook already holds rows 0 and 1 from createWorkBookWriter, so writing starts at
        // position (2,0). The first loop pass adds the column title row before the first data row.
        BgExcelWriter excelWriter = createWorkBookWriter(false);
        excelWriter.setStarPosition(2,0);
        for(int i =0;i<rowCount;i++){
            DynamicObject entryData = getModel().getEntryRowEntity("entryentity", i);
            if(i==0) {
                String dimName = (String) getModel().getValue(SELECT_DIMENSION_NAME);
                String dimNumber = (String) getModel().getValue(SELECT_DIMENSION);

                //{名称#成员所属维度.属性+运算符}：查询当前维度会员名称
                //{内码#成员所属维度.属性+运算符}：查询当前维度会员内码
                StringBuilder dimNumberSb = new StringBuilder();
                // Example for a dimension named N with number X: the number header is N plus the
                // number label, then "#X.number*", and the name header is N plus the name label,
                // then "#X.name". The same pair is used for the source and target columns.
                dimNumberSb.append(dimName).append(getNumberCn()).append("#").append(dimNumber).append(".").append(NUMBER).append(OPER);
                StringBuilder dimNameSb =new StringBuilder();
                dimNameSb.append(dimName).append(getNameCn()).append("#").append(dimNumber).append(".").append(NAME);
                excelWriter.createRow(dimNumberSb.toString(),dimNameSb.toString(),dimNumberSb.toString(),dimNameSb.toString());
            }
            String scrMember = entryData.getString(SCR_MEMBER);
            String scrMemberName = entryData.getString(SCR_MEMBER_NAME);
            String tarMember = entryData.getString(TAR_MEMBER);
            String tarMemberName = entryData.getString(TAR_MEMBER_NAME);
            excelWriter.createRow(scrMember,scrMemberName,tarMember,tarMemberName);
        }

        return excelWriter;
    }

    private BgExcelWriter createRowsWithAccount(int rowCount) {
        // The Account workbook already has its title row at index 2 from excelTitleWithAccount, so
        // data starts at position (3,0) and no header row is written here.
        BgExcelWriter excelWriter = createWorkBookWriter(true);
        excelWriter.setStarPosition(3,0);
        for(int i =0;i<rowCount;i++){
            DynamicObject entryData = getModel().getEntryRowEntity("entryentity", i);
            String scrMember = entryData.getString(SCR_MEMBER);
            String scrMemberName = entryData.getString(SCR_MEMBER_NAME);
            String tarMember = entryData.getString(TAR_MEMBER);
            String tarMemberName =  entryData.getString(TAR_MEMBER_NAME);
            String subDimensionNumber = entryData.getString(SUB_DIMENSION_NUMBER);
            DynamicObject subDimension = entryData.getDynamicObject(SUB_DIMENSION);
            // The auxiliary dimension name comes from the basedata object's name field, and is an
            // empty string when no auxiliary dimension is set.
            String subDimensionName = "";
            if(subDimension!=null){
                subDimensionName = subDimension.getString("name");
            }
            String subMember = entryData.getString(SUB_MEMBER);
            String subMemberName = entryData.getString(SUB_MEMBER_NAME);
            excelWriter.createRow(scrMember,scrMemberName,tarMember,tarMemberName,subDimensionNumber,subDimensionName,subMember,subMemberName);
        }

        return excelWriter;
    }

    /**
     * Builds a workbook with the title block. Row 0 holds one title merged across all columns in a
     * 20-point centered font. Row 1 holds two centered group titles: columns 0–1 for the source
     * members, and columns 2 to the last for the target, which in Account mode also covers the
     * four auxiliary columns. In Account mode, row 2 gets excelTitleWithAccount.
     */
    public static BgExcelWriter createWorkBookWriter(Boolean isAccount){
        // isAccount is unboxed here, so it must not be null.
        int colLength = isAccount?8:4;
        Workbook workbook = new XSSFWorkbook();
        workbook.createSheet("Sheet1");
        Sheet sheet1 = workbook.getSheetAt(0);
        Row rowHead = sheet1.createRow(0);
        Cell cell = rowHead.createCell(0);
        //合并单元格
        sheet1.addMergedRegion(new CellRangeAddress(0, 0, 0, colLength-1));
        cell.setCellValue(ResManager.loadKDString("维度承接成员映射", "TargetSchemeDimMapperPlugin_30", "epm-eb-formplugin", new Object[0]));
        CellStyle title1 = workbook.createCellStyle();
        //居中显示
        title1.setAlignment(HorizontalAlignment.CENTER);
        //垂直居中显示
        title1.setVerticalAlignment(VerticalAlignment.CENTER);
        Font font = workbook.createFont();
        //设置字体大小
        font.setFontHeightInPoints((short) 20);
        title1.setFont(font);
        cell.setCellStyle(title1);

        Row rowHead1 = sheet1.createRow(1);
        sheet1.addMergedRegion(new CellRangeAddress(1, 1, 0, 1));
        // The target group spans C2:D2 for 4 columns and C2:H2 for 8.
        sheet1.addMergedRegion(new CellRangeAddress(1, 1, 2, colLength-1));
        CellStyle title2 = workbook.createCellStyle();
        title2.setAlignment(HorizontalAlignment.CENTER);
        Cell cell1 = rowHead1.createCell(0);
        cell1.setCellValue(ResManager.loadKDString("目标测算维度成员", "TargetSchemeDimMapperPlugin_31", "epm-eb-formplugin", new Object[0]));
        cell1.setCellStyle(title2);
        Cell cell2 =rowHead1.createCell(2);
        cell2.setCellValue(ResManager.loadKDString("目标承接维度成员", "TargetSchemeDimMapperPlugin_32", "epm-eb-formplugin", new Object[0]));
        cell2.setCellStyle(title2);

        //设置列宽，每列宽度为6000
        for (int i = 0; i < colLength; i++) {
            // POI measures column width in 1/256 of a character width, so 6000 is about 23
            // characters per column.
            sheet1.setColumnWidth(i, 6000);
        }

        //设置第三行标题
        if(isAccount) {
            Row titleRow = sheet1.createRow(2);
            for (int i = 0; i < excelTitleWithAccount.length; i++) {
                String titleName = excelTitleWithAccount[i];
                Cell cellTitle = titleRow.createCell(i);
                cellTitle.setCellValue(titleName);
            }
        }
        // The writer takes the prepared workbook as its template; the callers set the start
        // position and append rows after the title rows.
        BgExcelWriter excelWriter = BgExcelWriter.getInstance().readTemplate(workbook);

        return excelWriter;
    }

    /**
     * The checks short-circuit in this order, so with showTip only the first missing selection
     * produces a tip.
     */
    private boolean checkSelect(boolean showTip) {
        return checkModel(showTip) && checkSelectScrBussModel(showTip) && checkSelectTarBussModel(showTip) && checkSelectDim(showTip);
    }

    /**
     * A blank dimension number fails; the tip is shown only when showTip is true.
     */
    private boolean checkSelectDim(boolean showTip) {

        boolean re = true;
        String dimNumber = (String) getModel().getValue(SELECT_DIMENSION);
        if (StringUtils.isBlank(dimNumber)) {
            re = false;
            if (showTip) {
                //提示
                getView().showTipNotification(ResManager.loadKDString("请选择维度", "TargetSchemeDimMapperPlugin_0", "epm-eb-formplugin", new Object[0]));
            }
        }
        return re;
    }

    /**
     * Only a null target business model fails; the tip is shown only when showTip is true.
     */
    private boolean checkSelectTarBussModel(boolean showTip) {
        boolean re = true;
        DynamicObject tarBussModel = (DynamicObject) getModel().getValue(TAR_BUSS_MODEL);
        if (tarBussModel == null) {
            re = false;
            if (showTip) {
                //提示
                getView().showTipNotification(ResManager.loadKDString("请选择承接业务模型。", "TargetSchemeDimMapperPlugin_1", "epm-eb-formplugin", new Object[0]));
            }
        }
        return re;
    }

    /**
     * Only a null source business model fails; the tip is shown only when showTip is true.
     */
    private boolean checkSelectScrBussModel(boolean showTip) {
        boolean re = true;
        DynamicObject scrBussModel = (DynamicObject) getModel().getValue(SCR_BUSS_MODEL);
        if (scrBussModel == null) {
            re = false;
            if (showTip) {
                //提示
                getView().showTipNotification(ResManager.loadKDString("请选择目标业务模型。", "TargetSchemeDimMapperPlugin_2", "epm-eb-formplugin", new Object[0]));
            }
        }
        return re;
    }

    /**
     * Only a null system field fails; the tip is shown only when showTip is true.
     */
    private boolean checkModel(boolean showTip) {
        boolean re = true;
        DynamicObject model = (DynamicObject) getModel().getValue("model");
        if (model == null) {
            re = false;
            if (showTip) {
                //提示
                getView().showTipNotification(ResManager.loadKDString("请选择体系", "TargetSchemeDimMapperPlugin_3", "epm-eb-formplugin", new Object[0]));
            }
        }
        return re;
    }

    //优先取页面缓存中的体系id
    @Override
    public Long getModelId() {
        // Uses the system id stored by beforeBindData or afterCreateNewData when present, and
        // otherwise the base class lookup.
        String modelId = getPageCache().get("KEY_MODEL_ID");
        if (StringUtils.isBlank(modelId)) {
            return super.getModelId();
        } else {
            return Long.valueOf(modelId);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only the save operation is checked.
        AbstractOperate operate = (AbstractOperate) args.getSource();
        if (SAVE.equals(operate.getOperateKey())) {
            // A null number fails the rule check like an empty one, and a rule failure aborts the
            // operation with an exception instead of a tip.
            String tips = NumberCheckUtils.checkNumberRule(getModel().getValue(NUMBER));
            if (StringUtils.isNotEmpty(tips)) {
                throw new KDBizException(tips);
            }
            // A failed validate has already shown its own message; cancelling here stops the save
            // without an exception.
            if (BooleanUtils.isFalse(this.validate())) {
                args.setCancel(true);
            }
        }
    }

    /**
     * 校验方法，若存在数据返回false，阻断保存
     */
    private boolean validate() {
        // Checks the record in a fixed order and stops at the first failure with a message: number
        // and name, target model, repeated model/dimension combination, at least one row, then per
        // row filled and resolvable members, an auxiliary member when an auxiliary dimension is
        // set, and overlaps between rows. Some failures also clear the bad cell values before
        // returning false.
        boolean result = true;
        IDataModel model = this.getModel();
        Object value = model.getValue(NUMBER);

        Object name = model.getValue(NAME);


        //判空等基本校验
        if (Objects.nonNull(value)) {
            // The pattern must match the whole number, so only a number made entirely of
            // characters in U+4E00–U+9FA5 is rejected; a letter followed by one such character
            // passes.
            if (value.toString().matches("[\u4E00-\u9FA5]+")) {
                this.getView().showErrorNotification(ResManager.loadKDString("编码不允许输入中文", "TargetSchemeDimMapperPlugin_22", "epm-eb-formplugin", new Object[0]));
                return false;
            }
            // The number is trimmed before the empty test, and the name is not.
            if (StringUtils.isEmpty(value.toString().trim()) || StringUtils.isEmpty(name.toString())) {
                this.getView().showErrorNotification(ResManager.loadKDString("编码或名称不允许为空。", "TargetSchemeDimMapperPlugin_23", "epm-eb-formplugin", new Object[0]));
                return false;
            }
        }

        IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(getModelId());
        //targetBusId、scrBusId、dimension相同的记录，不可以重复 ，添加校验
        DynamicObject scrBussModel = (DynamicObject) model.getValue(SCR_BUSS_MODEL);
        DynamicObject tarBussModel = (DynamicObject) model.getValue(TAR_BUSS_MODEL);
        // The target model must be set before its views are read. They are needed for
        // sub-dimension view lookups in the Account branch.
        if (!checkSelectTarBussModel(true)) {
            return false;
        }
        // Target business model view ids keyed by dimension number; getDescartesByAccountAndSubDim
        // picks the auxiliary dimension's view from here.
        Map<String, Long> tarViewIds = cacheHelper.getViewsByBusModel(tarBussModel.getLong("id"));
        String dimNumber = (String) model.getValue(SELECT_DIMENSION);
        // The repeat check runs only when both models and the dimension are set, and compares
        // through TargetSchemeDimMapperPojo equality.
        if (scrBussModel != null && tarBussModel != null && StringUtils.isNotBlank(dimNumber)) {
            TargetSchemeDimMapperPojo pojo = new TargetSchemeDimMapperPojo(scrBussModel.getLong("id"), tarBussModel.getLong("id"), dimNumber);
            //查询所有记录，比对是否已存在
            QFilter filter = new QFilter("model", "=", getModelId());
            Long id = (Long) model.getValue("id");
            QFilter[] qFilters;
            // When editing a saved record its own id is excluded, so it does not count as a repeat
            // of itself.
            if (id != null && id != 0) {
                QFilter idFilter = new QFilter("id", "!=", id);
                qFilters = new QFilter[]{filter, idFilter};
            } else {
                qFilters = new QFilter[]{filter};
            }
            DynamicObject[] tarDimMapper = BusinessDataServiceHelper.load("bgm_targetschemedimmapper", "scrbussmodel.id, tarbussmodel.id, select_dimension", qFilters);
            List<TargetSchemeDimMapperPojo> pojos = new ArrayList<>(tarDimMapper.length);
            if (tarDimMapper.length > 0) {
                for (DynamicObject object : tarDimMapper) {
                    pojos.add(new TargetSchemeDimMapperPojo(object.getLong("scrbussmodel.id"), object.getLong("tarbussmodel.id"), object.getString("select_dimension")));
                }

                if (pojos.contains(pojo)) {
                    this.getView().showTipNotification(ResManager.loadKDString("目标业务模型、承接业务模型、维度组合已存在，请勿重复提交。", "TargetSchemeDimMapperPlugin_8", "epm-eb-formplugin", new Object[0]));
                    return false;
                }
            }

        }
        // 获取分录数据
        DynamicObjectCollection entrys = model.getEntryEntity("entryentity");
        //校验分录存在一行记录
        if (entrys.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("单据体至少存在一行记录。", "TargetSchemeDimMapperPlugin_7", "epm-eb-formplugin", new Object[0]));
            return false;
        }

        //校验每一行数据不能为空，
        //目标测算维度成员不能重复（包括上下级）
        //目标承接维度成员不能重复（包括上下级）
        //目标测算维度成员、目标承接成员、科目维度的辅助承接维度组合不能重复
        Map<String, Integer> scrMemberMap = new HashMap<>(16);
        Map<String, Integer> tarMemberMap = new HashMap<>(16);
        //map（科目min明细成员、辅助维度包含all min明细成员,记录行数）
        Map<Integer, List<List<Member>>> leafMemberDescartesMap = new HashMap<>(16);
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject entry = entrys.get(i);
            String scrMemberName = entry.getString(SCR_MEMBER_NAME);
            String tarMemberName = entry.getString(TAR_MEMBER_NAME);
            //空行判断
            if (StringUtils.isBlank(scrMemberName) && StringUtils.isBlank(tarMemberName)) {
                entry.set(SCR_MEMBER, "");
                entry.set(TAR_MEMBER, "");
                this.getView().showTipNotification(ResManager.loadResFormat("第%1行目标测算维度成员和目标承接维度成员不允许为空。", "TargetSchemeDimMapperPlugin_19", "epm-eb-formplugin", i + 1));
                return false;
            } else if (StringUtils.isBlank(scrMemberName)) {
                entry.set(SCR_MEMBER, "");
                this.getView().showTipNotification(ResManager.loadResFormat("第%1行目标测算维度成员不允许为空。", "TargetSchemeDimMapperPlugin_20", "epm-eb-formplugin", i + 1));
                return false;
            } else if (StringUtils.isBlank(tarMemberName)) {
                entry.set("tarmember", "");
                this.getView().showTipNotification(ResManager.loadResFormat("第%1行目标承接维度成员不允许为空。", "TargetSchemeDimMapperPlugin_21", "epm-eb-formplugin", i + 1));
                return false;
            } else if (result) {
                //非空
                String scrMemberNumber = entry.getString(SCR_MEMBER);
                String tarMemberNumber = entry.getString(TAR_MEMBER);
                DynamicObject subDim = entry.getDynamicObject(SUB_DIMENSION);
                String subDimNumber = entry.getString(SUB_MEMBER);

                // Members are resolved by number through any view of each business model; a number
                // that no longer resolves clears the cells and is reported as an empty member.
                Member scrMember = cacheHelper.getMemberByAnyView(Long.valueOf(scrBussModel.getLong("id")), dimNumber, scrMemberNumber);
                Member tarMember = cacheHelper.getMemberByAnyView(Long.valueOf(tarBussModel.getLong("id")), dimNumber, tarMemberNumber);
                if (scrMember == null) {
                    getModel().setValue(SCR_MEMBER_NAME, null, i);
                    getModel().setValue(SCR_MEMBER, null, i);
                    this.getView().showTipNotification(ResManager.loadResFormat("第%1行目标测算维度成员不允许为空。", "TargetSchemeDimMapperPlugin_20", "epm-eb-formplugin", i + 1));
                    return false;
                }
                if (tarMember == null) {
                    getModel().setValue(TAR_MEMBER_NAME, null, i);
                    getModel().setValue(TAR_MEMBER, null, i);
                    this.getView().showTipNotification(ResManager.loadResFormat("第%1行目标承接维度成员不允许为空。", "TargetSchemeDimMapperPlugin_21", "epm-eb-formplugin", i + 1));
                    return false;
                }
                // An auxiliary dimension without an auxiliary member number blocks the save.
                if (subDim != null && StringUtils.isBlank(subDimNumber)) {
                    this.getView().showTipNotification(ResManager.loadResFormat("已选择第%1行辅助维度，请选择相应的辅助维度成员。", "TargetSchemeDimMapperPlugin_24", "epm-eb-formplugin", i + 1));
                    return false;
                }

                if(result) {
                    //校验当前值与之前值的上下级成员同存在
                    //目标测算维度成员不能重复（包括上下级）
                    result = checkMemberContains(result, cacheHelper, scrBussModel.getLong("id"), dimNumber, scrMember, scrMemberMap, i, scrMemberNumber, SCR_MEMBER);
                    if (!result) {
                        return result;
                    }
                    //目标承接维度成员不能重复（包括上下级）
                    if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                        //获取科目min明细成员
                        List<List<Member>> leafMemberDescartes = getDescartesByAccountAndSubDim(cacheHelper, tarViewIds, entry, tarMember, i);
                        //目标测算维度成员、目标承接成员、科目维度的辅助承接维度组合不能重复
                        if (leafMemberDescartesMap.size() > 0) {
                            for (Map.Entry<Integer, List<List<Member>>> leafEntry : leafMemberDescartesMap.entrySet()) {
                                int row = leafEntry.getKey();
                                List<List<Member>> leafList = leafEntry.getValue();
                                // disjoint compares whole combinations with list equality, so a
                                // conflict needs the same account leaf and the same auxiliary leaf
                                // together.
                                if (!Collections.disjoint(leafMemberDescartes, leafList)) {
                                    String subMemberNumber = entry.getString(SUB_MEMBER);
                                    // The message depends on whether the current row has an
                                    // auxiliary member number.
                                    if (StringUtils.isNotBlank(subMemberNumber)) {
                                        //目标承接维度组合重复，第%1行和第%2行的目标承接维度成员和辅助维度成员明细节点组合重复。
                                        this.getView().showTipNotification(ResManager.loadResFormat("第%1行和第%2行的目标承接维度成员和辅助维度成员明细节点组合重复。", "TargetSchemeDimMapperPlugin_10", "epm-eb-formplugin", i + 1, row + 1));
                                        return false;
                                    } else {
                                        //目标承接维度成员重复，第%1行和第%2行的目标承接维度成员重复或存在上下级关系。
                                        this.getView().showTipNotification(ResManager.loadResFormat("第%1行和第%2行的目标承接维度成员重复或存在上下级关系。", "TargetSchemeDimMapperPlugin_13", "epm-eb-formplugin", i + 1, row + 1));
                                        return false;
                                    }
                                }
                            }
                            if (result) {
                                // After it passes, the row's combinations are kept for comparison
                                // with later rows.
                                leafMemberDescartesMap.put(i, leafMemberDescartes);
                            }
                        } else {
                            leafMemberDescartesMap.put(i, leafMemberDescartes);
                        }

                    } else {
                        // Targets in other dimensions get the same number and hierarchy check as
                        // source members, against the target map.
                        result = checkMemberContains(result, cacheHelper, tarBussModel.getLong("id"), dimNumber, tarMember, tarMemberMap, i, tarMemberNumber, TAR_MEMBER);
                        if (!result) {
                            return result;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the leaf combinations one Account row covers. With a resolvable auxiliary member,
     * they are pairs of account leaf and auxiliary leaf. Example: leaves [a, b] and [s1, s2] give
     * four pairs. Without one, each account leaf is paired with the none member of every
     * non-preset dimension of the member's dataset that is not in the shared-dimension cache.
     * Example: [a, b] with dimensions D1, D2 gives [[a, n1, n2], [b, n1, n2]].
     */
    private List<List<Member>> getDescartesByAccountAndSubDim(IModelCacheHelper cacheHelper, Map<String, Long> viewIds, DynamicObject entry, Member member, int i) {
        List<Member> tarLeafMembers = cacheHelper.getLeaf(member);
        String subDimNumber = entry.getString(SUB_DIMENSION_NUMBER);
        String subMemberName = entry.getString(SUB_MEMBER_NAME);
        // The view is taken from the target model's views by the row's auxiliary dimension number,
        // and is null when that number is missing from the map.
        Long viewId = viewIds.get(subDimNumber);
        // A blank auxiliary member name blanks the number too, so a number left without its name
        // is not used.
        if (StringUtils.isBlank(subMemberName)) {
            entry.set(SUB_MEMBER, "");
        }
        String subMemberNumber = entry.getString(SUB_MEMBER);
        Member subMember = cacheHelper.getMember(subDimNumber, viewId, subMemberNumber);
        // An auxiliary member that does not resolve is cleared from the row, and the none-member
        // branch below is used.
        if (subMember == null) {
            getModel().setValue(SUB_MEMBER_NAME, null, i);
            getModel().setValue(SUB_MEMBER, null, i);
        }
        List<List<Member>> leafLists;
        if (StringUtils.isNotBlank(subDimNumber) && StringUtils.isNotBlank(subMemberNumber) && subMember != null) {
            List<Member> subLeafMembers = cacheHelper.getLeaf(subMember);
            leafLists = Lists.cartesianProduct(tarLeafMembers, subLeafMembers);
        } else {
            //辅助承接维度为空时，需要笛卡尔积所有非辅助维度成员明细节点
            List<List<Member>> subNoneLeafMembers = new ArrayList<>(16);
            //加入科目最小明细
            subNoneLeafMembers.add(tarLeafMembers);
            Long datasetId = member.getDatasetId();
            List<String> dimNumbers = cacheHelper.getDimensionList(datasetId).stream().filter(dimension -> !dimension.isPreset()).map(BaseCache::getNumber).collect(Collectors.toList());
            //获取非高级维

            getSubDimNumber(dimNumbers);
            if (CollectionUtils.isNotEmpty(dimNumbers)) {
                for (String dimNumber : dimNumbers) {
                    List<Member> subNoneMembers = new ArrayList<>(16);
                    Dimension dimension = cacheHelper.getDimension(dimNumber);
                    String noneNumber = dimension.getNoneNumber();
                    Member noneMember = cacheHelper.getMember(dimNumber, viewId, noneNumber);
                    subNoneMembers.add(noneMember);
                    subNoneLeafMembers.add(subNoneMembers);
                }
            }
            // Guava's cartesianProduct gives one list per combination; if any input list is empty
            // the product is empty, and the row then conflicts with no other row.
            leafLists = Lists.cartesianProduct(subNoneLeafMembers);
        }
        return leafLists;
    }

    /**
     * Compares the current member with every earlier accepted member of the same map. The same
     * number is reported as a repeat; if either member's getAllMembers numbers contain the other's
     * number, it is reported as a parent/child relation. Example: row 1 holds A, and row 3 holds
     * A1, which is among A's members: the tip names rows 3 and 1. A passing member is then added
     * to the map with its row index.
     */
    private boolean checkMemberContains(boolean result, IModelCacheHelper cacheHelper, Long busId, String dimNumber, Member curMember, Map<String, Integer> tarMemberMap, int i, String memberNumber, String memberType) {
        List<String> curLeafMemberNumbers = curMember.getAllMembers().stream().map(BaseCache::getNumber).collect(Collectors.toList());

        for (Map.Entry<String, Integer> tarMemberEntry : tarMemberMap.entrySet()) {
            String beforeMemberNumber = tarMemberEntry.getKey();
            //查询此成员的所有明细
            Long viewId = cacheHelper.getViewByBusModelAndDimNumber(busId, dimNumber);
            Member beforeMember = cacheHelper.getMember(dimNumber, viewId, beforeMemberNumber);
            if (beforeMember == null) {
                beforeMember = cacheHelper.getMemberByAnyView(busId, dimNumber, beforeMemberNumber);
            }
            List<String> beforeLeafMemberNumbers = beforeMember.getAllMembers().stream().map(BaseCache::getNumber).collect(Collectors.toList());

            int row = tarMemberEntry.getValue();
            // The member type only chooses between the source and target message texts; the checks
            // are the same.
            if (SCR_MEMBER.equals(memberType)) {
                if (memberNumber.equals(beforeMemberNumber)) {
                    //源测算维度组合重复，第%1行和第%2行的目标测算维度成员重复
                    this.getView().showTipNotification(ResManager.loadResFormat("第%1行和第%2行的目标测算维度成员重复。", "TargetSchemeDimMapperPlugin_27", "epm-eb-formplugin", i + 1, row + 1));
                    return false;
                }
                if (curLeafMemberNumbers.contains(beforeMemberNumber) || beforeLeafMemberNumbers.contains(memberNumber)) {
                    //源测算维度成员重复，第%1行和第%2行的目标测算维度成员存在上下级关系。
                    this.getView().showTipNotification(ResManager.loadResFormat("第%1行和第%2行的目标测算维度成员存在上下级关系。", "TargetSchemeDimMapperPlugin_9", "epm-eb-formplugin", i + 1, row + 1));
                    return false;
                }
            } else if (TAR_MEMBER.equals(memberType)) {
                if (memberNumber.equals(beforeMemberNumber)) {
                    //目标承接维度重复，第%1行和第%2行的目标承接维度成员重复。
                    this.getView().showTipNotification(ResManager.loadResFormat("第%1行和第%2行的目标承接维度成员重复。", "TargetSchemeDimMapperPlugin_11", "epm-eb-formplugin", i + 1, row + 1));
                    return false;
                }
                if (curLeafMemberNumbers.contains(beforeMemberNumber) || beforeLeafMemberNumbers.contains(memberNumber)) {
                    //目标承接维度重复，第%1行和第%2行的目标承接维度成员存在上下级关系。
                    this.getView().showTipNotification(ResManager.loadResFormat("第%1行和第%2行的目标承接维度成员存在上下级关系。", "TargetSchemeDimMapperPlugin_12", "epm-eb-formplugin", i + 1, row + 1));
                    return false;
                }
            }

        }
        // Only members that passed are recorded, so each number enters the map once, with the
        // first row that used it.
        if (result) {
            tarMemberMap.put(memberNumber, i);
        }
        return result;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        if (SAVE.equals(operate.getOperateKey()) && args.getOperationResult().isSuccess()) {
            this.getView().setEnable(false, new String[]{NUMBER});
        }
    }

    /**
     * Adds an empty row at the end of the grid.
     */
    protected void addLine() {
        this.getModel().createNewEntryRow("entryentity");
    }

    /**
     * Deletes the grid's focused row. The focus row is below zero when no row has focus, and then
     * only a tip is shown.
     */
    protected void delLine() {
        EntryGrid entryGrid = this.getControl("entryentity");
        int rowIndex = entryGrid.getEntryState().getFocusRow();
        if (rowIndex >= 0) {
            this.getModel().deleteEntryRow("entryentity", rowIndex);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的行。", "TargetSchemeDimMapperPlugin_25", "epm-eb-formplugin", new Object[0]));
        }
    }

    @Override
    public String getBizEntityNumber() {
        // The business entity number is the name of the form's data entity type.
        return this.getModel().getDataEntityType().getName();
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
    }

    @Override
    public void handleData(BasedataFuzzySearchEvent searchEvent) {

    }

    /**
     * Returns the id of a business model basedata value, or 0 when the field is empty; callers
     * test the result with > 0 or put it in != filters.
     */
    private Long getBussModelId(Object bussModel){
        if(bussModel!=null){
            return ((DynamicObject)bussModel).getLong("id");
        }
        return 0L;
    }

    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        // Cell clicks go to the base class's click handling, not to this class's click, so they do
        // not open member F7s.
        super.click(cellClickEvent);
    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }

    /**
     * Copies the row's auxiliary dimension number into the plain number column, or clears it when
     * no auxiliary dimension is set.
     */
    private void updateSubDimensionNumber(int i) {
        DynamicObject subDim = (DynamicObject)getModel().getValue(SUB_DIMENSION,i);
        if(subDim!=null) {
            String subDimNumber = subDim.getString("number");
            getModel().setValue(SUB_DIMENSION_NUMBER, subDimNumber, i);
        }else {
            getModel().setValue(SUB_DIMENSION_NUMBER, null, i);
        }
    }
}
