/*
 * Supports editing account dimension members: on top of the base class's member editing, it keeps
 * a metric entry (entryentity) shown through six tab pages with indexed fields such as
 * numtype0..5, databytime0..5 and change0..5. For related accounts, the dimension rows are edited
 * in entryentity2 and copied to entryentity3 on save. For EB models, extra dimensions are picked
 * from dimentryentity and stored in entryentity1. Platform hooks drive the flow:
 * afterCreateNewData and afterLoadData fill defaults and rebuild the tabs, propertyChanged mirrors
 * tab edits into entryentity rows, beforeDoOperation validates and stages entries before Save, and
 * afterDoOperation repairs the saved metric rows. The page cache carries state between requests:
 * selected metric ids, a Base64 copy of the metric rows, the chosen extra dimensions and the
 * previous datatype. Pop-up pickers report back through closedCallBack, keyed by action id.
 */
package kd.epm.eb.formplugin.memberedit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.OperationContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.F7SelectedList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.MetaUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.dimension.EbDimensionManagerList;

/**
 * description: 科目
 **/

public class AccountMemberEdit extends DimensionMemberBaseEdit implements RowClickEventListener {
    private static final Log log = LogFactory.getLog(AccountMemberEdit.class);
    /**
     * Toolbar key registered for item clicks in registerListener; itemClick reacts to its
     * selectmeasure item.
     */
    private static final String MEASURE_TOOL = "measure";
    private static final String SELECTMEASURE = "selectmeasure";
    /**
     * Form id of the metric picker, also used as the close-callback action id that closedCallBack
     * matches.
     */
    private static final String FORM_MEASURE = "epm_metricselect";
    private static final String TABCONTROL = "tabcontrol";
    /**
     * Page-cache key holding the JSON list of selected metric ids, read and rewritten by
     * getMetricIdListFromCache, setTabPage and addMeasure.
     */
    private static final String Metric_Id = "metricId";
    /**
     * Editable grid of dimensions that a related account has and this account's dataset lacks; its
     * columns carry the suffix 2 (dim2, dimid2, dimmennum2 and so on).
     */
    private static final String RELATE_ENTRYENTITY = "entryentity2";
    /**
     * Stored copy of the related-dimension rows, rebuilt from entryentity2 by fillEntryEntity
     * before each save and read back by setEntryAfterLoad.
     */
    private static final String SAVE_RELATE_ENTRYENTITY = "entryentity3";
    /**
     * Page-cache key for the JSON list of chosen extra dimensions, stored as maps with "value"
     * (dimension id) and "text" (name).
     */
    private static final String Value_Item = "valueItem";
    /**
     * Field-name prefixes; createRow appends the target entry's last character, so for
     * entryentity2 they become dim2, dimid2 and dimnum2.
     */
    private String dim = "dim";
    private String dimid = "dimid";
    private String dimnum = "dimnum";
    protected static List<String> propertys = Arrays.asList("aggoprt", "accounttype", "drcrdirect");


    public void initialize() {
        super.initialize();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // Stores the model id as text so later requests can read it from the page cache.
        getPageCache().put("model", String.valueOf(getModelId()));

        // Defaults copied from the parent are applied only when addcontinue is exactly "0"; any
        // other value or a missing parameter leaves them out.
        String addcontinue = (String) this.getView().getFormShowParameter().getCustomParam("addcontinue");
        if ("0".equals(addcontinue)) {
            setDefaultVal();
        }

        // For BGMD forms, the dataset comes from the caller's parameter, except in new-EB models,
        // where it is replaced by the id of the model's default eb_dataset.
        if (isBGMD()) {
            String dataset = (String) this.getView().getFormShowParameter().getCustomParam("dataset");
            if (NewEbAppUtil.isNewEbModel(getModelId())) {
                DynamicObject datasetObj = NewEbAppUtil.getDefaultObj("eb_dataset", getModelId());
                dataset = String.valueOf(datasetObj.getLong("id"));
            }
            getModel().setValue("dataset", dataset);
        }

        // When the caller passes a parent number, the new member's number is proposed from it;
        // dealNumber returns "" when it cannot, which leaves the field empty.
        String parentNumber = (String) getView().getFormShowParameter().getCustomParam("parentNumber");
        if (parentNumber != null) {
            String number = dealNumber(parentNumber);
            getModel().setValue("number", number);
        }

        hiddenFields();

        // A new member starts unrelated, so the related-account picker and panel stay hidden until
        // isrelated is ticked.
        getView().setVisible(Boolean.FALSE, "relatedaccount", "relatedpanel");

        IDataModel iDataModel = getModel();
        // All defaults above were set programmatically, so the model is marked unchanged and these
        // values do not count as user edits.
        iDataModel.setDataChanged(false);

    }

    /**
     * Proposes the next number by incrementing the trailing run of digits and keeping its width.
     * For example, "A009" gives "009", then 9+1=10, padded to "010", returning "A010". For "A99"
     * the result is "A100", and for the all-digit "0099" it is "0100". Input with no trailing
     * digits, a result too long for the number field, or any exception yields "".
     */
    private String dealNumber(String number) {
        int length = number.length();
        String str = "";
        int i;
        for (i = length - 1; i >= 0; i--) {
            char ch = number.charAt(i);
            if (!Character.isDigit(ch)) {
                break;
            }
            // Digits are collected right to left and prepended, so str holds them in their
            // original order; i ends on the last non-digit, or -1 if every character is a digit.
            str = ch + str;
        }

        String newNumber = "";
        if (StringUtils.isNotEmpty(str)) {
            try {
                BigDecimal value = new BigDecimal(str);
                BigDecimal add = value.add(BigDecimal.ONE);
                StringBuilder valueStr = new StringBuilder(add.stripTrailingZeros().toPlainString());
                // Leading zeros are re-added only when the result is shorter than the original
                // digit run; a carry that lengthens it (99 to 100) is kept as is.
                int len = str.length() - valueStr.length();
                if (len > 0) {
                    for (int j = 0; j < len; j++) {
                        valueStr.insert(0, "0");
                    }
                }
                // With i = -1 there is no prefix, so the number is the incremented digits alone.
                newNumber = i >= 0 ? (number.substring(0, i + 1) + valueStr) : valueStr.toString();
                // The candidate is dropped when it exceeds the length allowed for the account
                // tree's number field.
                if (!MetaUtils.verifyMetaLength(SysDimensionEnum.Account.getMemberTreemodel(), "number", newNumber)) {
                    newNumber = "";
                }
            } catch (Exception ex) {
                log.error("dealNumber-error", ex);
            }
        }
        return newNumber;

    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);

        // The form must be opened with a dimensionId custom parameter, because it is read and
        // converted to text without a null check.
        getPageCache().put("dimensionId", this.getView().getFormShowParameter().getCustomParam("dimensionId").toString());

        if (isBGMD()) {
            // Tabs are rebuilt from the stored metric rows before the related-account state is
            // read.
            setMetricTab();
            Long id;
            // The id parameter arrives as a Long for new-EB models and as a String otherwise, so
            // each case is converted separately.
            if (NewEbAppUtil.isNewEbModel(getModelId())) {
                id = (Long) this.getView().getFormShowParameter().getCustomParam("id");
            } else {
                id = Long.valueOf((String) this.getView().getFormShowParameter().getCustomParam("id"));
            }
            // When another account member names this one as its related account, the isrelated
            // flag is locked.
            if (checkDefByOthers(id)) {
                this.getView().setEnable(Boolean.FALSE, "isrelated");
            }

            // A related member shows the related panel and refills entryentity2 from the source
            // "1" rows saved in entryentity3.
            boolean isRelated = (Boolean) getModel().getValue("isrelated");
            if (isRelated) {
                this.getView().setVisible(Boolean.TRUE, "relatedaccount", "relatedpanel");
                setEntryAfterLoad();
            } else {
                this.getView().setVisible(Boolean.FALSE, "relatedaccount", "relatedpanel");
            }

            // The stored ctmember value is passed as the default, so the formula combo reselects
            // it only if the chosen view still offers that key.
            String ctmember = (String) getModel().getValue("ctmember");
            createCTComboItem(ctmember);
        }

        if (this.isEB()) {
            // EB forms load the extra dimensions already stored in entryentity1 into the
            // selected-dimension list and its cache.
            setSupDims();
        }


        hiddenFields();
        IDataModel iDataModel = getModel();
        iDataModel.setDataChanged(false);

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // hiddenControl also writes datatype as 0, so the dirty flag is reset at the end of this
        // method.
        hiddenControl();
        // For EB forms, this rebuilds the dimension grid from the model's dimensions each time
        // data is bound.
        setSupDimensione();

        this.getModel().setDataChanged(false);
    }

    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Item clicks on the measure toolbar and advcontoolbarap reach itemClick.
        addItemClickListeners(MEASURE_TOOL, "advcontoolbarap");
        BasedataEdit relatedaccount = this.getView().getControl("relatedaccount");
        // Both F7 listeners route to beforeF7Select, which narrows the relatedaccount and ctview
        // lists.
        relatedaccount.addBeforeF7SelectListener(this);

        BasedataEdit ctView = this.getView().getControl("ctview");
        ctView.addBeforeF7SelectListener(this);

        TextEdit member2 = (TextEdit) this.getControl("member2");
        // Clicks on the member2 cell reach click, which opens the member picker for the selected
        // entryentity2 row.
        member2.addClickListener(this);

        EntryGrid entryentity = this.getView().getControl("dimentryentity");
        // Row clicks on dimentryentity reach entryRowClick, which adds the clicked dimension to
        // the selection.
        entryentity.addRowClickListener(this);

        F7SelectedList f7SelectedList = this.getView().getControl("dimensionf7");
        // Removing items from the dimensionf7 list updates the Value_Item cache and rebuilds
        // entryentity1.
        f7SelectedList.addF7SelectedListRemoveAllListener(this::F7SelectedListRemoveAllListener);
        f7SelectedList.addF7SelectedListRemoveListener(this::F7SelectedListRemoveListener);
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);

        // All checks below run only for the Save operation. A failed name check cancels the save
        // but does not stop the later checks, so more than one tip can appear.
        if (e.getSource() instanceof Save) {
            /*科目名称非空验证*/
            OrmLocaleValue name = (OrmLocaleValue) getModel().getValue("name");
            String msg = checkAccountName(name.getLocaleValue());
            if (!StringUtils.isEmpty(msg)) {
                e.setCancel(true);
                this.getView().showTipNotification(msg);
            }
            if (isBGMD()) {
                DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");
                // An empty metric entry is refilled from the Base64 copy cached by an earlier save
                // attempt. Without that copy the save is cancelled, because a BGMD account needs
                // at least one metric.
                if (entryentity.size() == 0) {
                    if (getPageCache().get("metrics") != null && SerializationUtils.deSerializeFromBase64(getPageCache().get("metrics")) != null) {
                        DynamicObjectCollection metrics = (DynamicObjectCollection) SerializationUtils.deSerializeFromBase64(getPageCache().get("metrics"));
                        setEntryEntity(metrics);
                    } else {
                        e.setCancel(true);
                        this.getView().showTipNotification(ResManager.loadKDString("度量不允许为空。", "AccountMemberEdit_0", "epm-eb-formplugin", new Object[0]));
                    }

                } else {
                    // A non-empty entry is snapshotted into the cache; afterDoOperation uses this
                    // copy if the saved member comes back with no metric rows.
                    getPageCache().put("metrics", SerializationUtils.serializeToBase64(entryentity));
                }
                // Related-dimension rows are copied into entryentity3 only after the related
                // account and every member2 cell pass validation.
                if (!checkRelateAccount()) {
                    e.setCancel(true);
                } else {
                    fillEntryEntity();
                }

                // The visible formula combo is not saved itself, so its selected key is copied
                // into ctmember before saving.
                String comboSelect = (String) this.getModel().getValue("ctformula");
                this.getModel().setValue("ctmember", comboSelect);
            }

        }
    }

    /**
     * Returns "" when the name is acceptable, or a localized message when it is empty or contains
     * an ASCII comma or a full-width comma.
     */
    private String checkAccountName(String name) {
        String msg = "";
        if (StringUtils.isEmpty(name)) {
            msg = ResManager.loadKDString("名称为空", "AccountMemberEdit_1", "epm-eb-formplugin", new Object[0]);
            return msg;
        }
        if (name.contains(",") || name.contains("，")) {
            msg = ResManager.loadKDString("名称中不能包含逗号，请修改后重试。", "AccountMemberEdit_2", "epm-eb-formplugin", new Object[0]);
        }
        return msg;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        String operateKey = e.getOperateKey();
        boolean issuccess = e.getOperationResult().getValidateResult().isSuccess();

        // Post-save work runs only for save and addcontinue when validation succeeded.
        if (("save".equalsIgnoreCase(operateKey) || "addcontinue".equalsIgnoreCase(operateKey)) && issuccess) {
            // 如果是EB的话
            if (isEB()) {
                // Rebuilds the dimension grid for the model given in the model custom parameter,
                // which must be present.
                Long modelid = Long.parseLong(this.getView().getFormShowParameter().getCustomParam("model").toString());
                initSupDimensioneEntryentity(new QFilter("id", "=", modelid));
            }
            if (isBGMD()) {
                // entryentity2 is emptied first, because setEntryAfterLoad appends rows instead of
                // replacing them.
                getModel().deleteEntryData("entryentity2");
                setEntryAfterLoad();
                List<Object> ids = e.getOperationResult().getSuccessPkIds();
                if (ids == null || ids.size() == 0) {
                    return;
                }
                // Only the first saved primary key is reloaded, and its metric rows are inspected
                // as stored.
                DynamicObject account = BusinessDataServiceHelper.loadSingle(ids.get(0), "epm_accountmembertree");
                DynamicObjectCollection metrics = account.getDynamicObjectCollection("entryentity");
                // When the stored member has no metric rows, they are rebuilt from the Base64 copy
                // cached in beforeDoOperation, saved again, and pushed back to the form.
                if (metrics != null && metrics.size() == 0) {
                    DynamicObjectCollection cacheMetrics = (DynamicObjectCollection) SerializationUtils.deSerializeFromBase64(getPageCache().get("metrics"));
                    for (DynamicObject cacheMetric : cacheMetrics) {
                        DynamicObject dynamicObject = metrics.addNew();
                        dynamicObject.set("metric", cacheMetric.getString("metric.id"));
                        dynamicObject.set("istopoly", cacheMetric.getString("istopoly"));
                        dynamicObject.set("databytime", cacheMetric.getString("databytime"));
                        dynamicObject.set("skip", cacheMetric.getString("skip"));
                        dynamicObject.set("metricdescription", cacheMetric.getString("metricdescription"));
                        dynamicObject.set("change", cacheMetric.getString("change"));
                    }

                    SaveServiceHelper.save(new DynamicObject[]{account});
                    setEntryEntity(cacheMetrics);
                    this.getView().updateView("entryentity");
                } else if (metrics != null && metrics.size() > 1) {
                    List<String> metricsList = new ArrayList<>(16);
                    DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
                    for (DynamicObject metric : metrics) {
                        String metricId = metric.getString("metric.id");
                        if (!metricsList.contains(metricId)) {
                            metricsList.add(metricId);
                        } else {
                            dynamicObjects.add(metric);
                        }
                    }
                    metrics.removeAll(dynamicObjects);
                    SaveServiceHelper.save(new DynamicObject[]{account});
                }
            }
        }

        // When saving a new member fails, the dimension grid is rebuilt so it reflects the model
        // again.
        if (!issuccess && this.getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW) {
            setSupDimensione();
        }
    }

    //填充下entryentity3，按照entryentity2代替
    private void fillEntryEntity() {
        // entryentity3 is rebuilt from scratch, so rows removed from entryentity2 do not survive;
        // row creation is bracketed by beginInit and endInit so it runs in the model's
        // initialization mode.
        getModel().deleteEntryData(SAVE_RELATE_ENTRYENTITY);
        DynamicObjectCollection dynamicObjects2 = getModel().getEntryEntity(RELATE_ENTRYENTITY);
        if (dynamicObjects2 != null && dynamicObjects2.size() > 0) {
            getModel().beginInit();
            for (DynamicObject dynamicObject : dynamicObjects2) {
                int row = getModel().createNewEntryRow(SAVE_RELATE_ENTRYENTITY);
                setRowData(row, dynamicObject);
            }
            getModel().endInit();
        }
        this.getView().updateView(SAVE_RELATE_ENTRYENTITY);
    }

    /**
     * Maps the hidden suffix-2 columns of one entryentity2 row onto entryentity3. Source "1" tags
     * these rows, and setEntryAfterLoad restores only rows with that tag.
     */
    private void setRowData(int row, DynamicObject dynamicObject) {
        getModel().setValue("dimid", dynamicObject.getString("dimid2"), row);
        getModel().setValue("dimnumber", dynamicObject.getString("dimnum2"), row);
        getModel().setValue("memberid", dynamicObject.getString("dimmenid2"), row);
        getModel().setValue("membernumber", dynamicObject.getString("dimmennum2"), row);
        getModel().setValue("source", "1", row);
    }

    /**
     * Returns true at once when isrelated is off. Otherwise it requires a related account and a
     * filled member2 in every entryentity2 row, showing a tip and returning false at the first
     * gap.
     */
    private boolean checkRelateAccount() {
        boolean isRelated = (Boolean) getModel().getValue("isrelated");
        if (isRelated) {
            DynamicObject relateAccount = (DynamicObject) getModel().getValue("relatedaccount");
            if (relateAccount == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要关联的科目。", "AccountMemberEdit_3", "epm-eb-formplugin", new Object[0]));
                return false;
            }

            DynamicObjectCollection dynamicObjects2 = getModel().getEntryEntity(RELATE_ENTRYENTITY);
            if (dynamicObjects2 != null && dynamicObjects2.size() > 0) {
                for (DynamicObject dynamicObject : dynamicObjects2) {
                    String member = dynamicObject.getString("member2");
                    if (StringUtils.isEmpty(member)) {
                        this.getView().showTipNotification(ResManager.loadKDString("选择关联值维度成员未填写完整。", "AccountMemberEdit_4", "epm-eb-formplugin", new Object[0]));
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();

        // selectmeasure opens the metric picker; the result comes back through closedCallBack with
        // the FORM_MEASURE action id.
        if (SELECTMEASURE.equals(key)) {
            selectMeasure();
        }

        // Clearing the dirty flag before the base handles bar_close lets the form close without
        // counting pending edits.
        if ("bar_close".equals(key)) {
            getModel().setDataChanged(false);
        }

        super.itemClick(evt);

    }

    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.beforePropertyChanged(e);
        String propName = e.getProperty().getName();

        // Keeps the datatype value as it was before the change, under the page-cache key datatype.
        if ("datatype".equals(propName)) {
            String oldvalue = (String) this.getModel().getValue("datatype");
            getPageCache().put("datatype", oldvalue);
        }
    }

    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // Tab fields end in a single index digit, so dropping the last character gives the field
        // family and the last character gives the tab. For example, "databytime3" gives family
        // "databytime" and tab 3.
        String temKey = key.substring(0, key.length() - 1);
        if ("numtype".equals(temKey) || temKey.equals("istooploy") || temKey.equals("databytime") || temKey.equals("skip") || temKey.equals("mdescription")) {
            int num = Integer.parseInt(key.substring(key.length() - 1));

            // istooploy is read with toString, so that tab field must hold a value whenever a
            // field from the same tab changes.
            String istopoly = this.getModel().getValue("istooploy" + num).toString();
            String databytime = (String) this.getModel().getValue("databytime" + num);
            String skip = (String) this.getModel().getValue("skip" + num);
            String metricdescription = (String) this.getModel().getValue("mdescription" + num);
            String numtype = (String) this.getModel().getValue("numtype" + num);
            // The conversion combo options are rebuilt first, so the default written below is one
            // of the offered items.
            reloadChange(numtype, databytime, "change" + num);
            if (numtype != null && numtype.length() > 0) {
                // Rows are appended in init mode until row num can be addressed, so tab num always
                // writes into the entryentity row with the same index.
                int rowCount = this.getModel().getEntryRowCount("entryentity");
                if (rowCount <= num) {
                    getModel().beginInit();
                    getModel().createNewEntryRow("entryentity");
                    getModel().endInit();
                }
                DynamicObject entryentity = this.getModel().getEntryRowEntity("entryentity", num);
                if (entryentity == null) {
                    this.getModel().createNewEntryRow("entryentity");
                    entryentity = this.getModel().getEntryRowEntity("entryentity", num);
                }
                // Only the tab's settings are copied into the row; the metric reference itself is
                // set elsewhere, by setMetricData or setEntryEntity.
                entryentity.set("istopoly", istopoly);
                entryentity.set("databytime", databytime);
                entryentity.set("skip", skip);
                entryentity.set("metricdescription", metricdescription);

                // A new period type or number type resets the conversion choice: "0" defaults to
                // "1", "1" defaults to "4", and any other value, or a non-currency metric, defaults
                // to "6". These are options offered in each list that reloadChange builds.
                if (("databytime".equals(temKey) || "numtype".equals(temKey)) && databytime != null && databytime.length() > 0) {
                    if (!"1".equals(numtype)) {
                        getModel().setValue("change" + num, "6");
                    } else if ("0".equals(databytime)) {
                        getModel().setValue("change" + num, "1");
                    } else if ("1".equals(databytime)) {
                        getModel().setValue("change" + num, "4");
                    } else {
                        getModel().setValue("change" + num, "6");
                    }
                }
            }
        }
        // A conversion choice on tab num is mirrored into the change column of entryentity row
        // num.
        if ("change".equals(temKey)) {
            int num = Integer.parseInt(key.substring(key.length() - 1));
            String change = (String) this.getModel().getValue("change" + num);

            DynamicObject entryentity = this.getModel().getEntryRowEntity("entryentity", num);
            if (entryentity == null) {
                this.getModel().createNewEntryRow("entryentity");
                entryentity = this.getModel().getEntryRowEntity("entryentity", num);
            }
            entryentity.set("change", change);
        }
        // Account type "50" shows the debit/credit field; "51" hides it and resets it to "0"; any
        // other value leaves its visibility unchanged.
        if (key.equals("accounttype")) {
            String accounttype = this.getModel().getValue("accounttype").toString();
            if ("50".equals(accounttype)) {
                this.getView().setVisible(Boolean.TRUE, "drcrdirect");
            } else if ("51".equals(accounttype)) {
                this.getView().setVisible(Boolean.FALSE, "drcrdirect");
                this.getModel().setValue("drcrdirect", "0");
            }
        }

        if ("isrelated".equals(key)) {
            boolean isRelated = (Boolean) getModel().getValue("isrelated");
            if (isRelated) {
                this.getView().setVisible(Boolean.TRUE, "relatedaccount", "relatedpanel");
            } else {
                // Clearing relatedaccount here lets the relatedaccount branch, when that change is
                // raised, empty both related grids.
                if (getModel().getValue("relatedaccount") != null) {
                    this.getModel().setValue("relatedaccount", null);
                }

                this.getView().setVisible(Boolean.FALSE, "relatedaccount", "relatedpanel");
            }
        }

        if ("relatedaccount".equals(key)) {
            DynamicObject dynamicObject = (DynamicObject) getModel().getValue("relatedaccount");
            // Choosing no related account empties the related grids.
            if (dynamicObject == null) {
                clearEntity();
                return;
            }
            // A related account without a dataset cannot be compared, so the grids are emptied and
            // the user is told.
            Long redatasetId = dynamicObject.getLong("dataset.id");
            if (redatasetId == null) {
                this.getView().showTipNotification(ResManager.loadKDString("关联科目的数据集为空。", "AccountMemberEdit_5", "epm-eb-formplugin", new Object[0]));
                clearEntity();
                return;
            }
            // The current dataset must be set, because its id is read without a null check.
            DynamicObject dataset = (DynamicObject) getModel().getValue("dataset");
            Long dataId = dataset.getLong("id");
            setRelateEntity(dataId, redatasetId);

        }

        if ("ctview".equals(key)) {
            // A new view invalidates the previous formula options, so the combo is rebuilt with no
            // preselected value.
            createCTComboItem(null);

        }
    }

    /**
     * Fills entryentity2 with the dimensions the related account's dataset has and the current
     * dataset lacks. For example, current dimensions {1,2,3} and related {2,3,4,5} give rows for 4
     * and 5. Identical datasets clear both grids. If either dataset has no dimension rows, the
     * method returns and leaves the grid as it was.
     */
    private void setRelateEntity(Long dataId, Long redatasetId) {
        Long model = getModelId();
        if (dataId.equals(redatasetId)) {
            clearEntity();
            return;
        } else {
            DynamicObjectCollection curDataset = queryDimByDataSet(dataId, model);
            if (curDataset == null) {
                return;
            }
            DynamicObjectCollection relateDataset = queryDimByDataSet(redatasetId, model);
            Map<Long, DynamicObject> curids = (Map<Long, DynamicObject>) curDataset.stream().collect(Collectors.toMap(dataset -> dataset.getLong("id"), dataset -> dataset));

            if (relateDataset == null) {
                return;
            }
            relateDataset.removeIf(e -> curids.containsKey(e.getLong("id")));
            createRow(relateDataset, RELATE_ENTRYENTITY);
        }
    }

    /**
     * Replaces all rows of the given entry with one row per dimension. The label has the form
     * "name(shortnumber)", and openPage later splits it on "(" to recover the name.
     */
    private void createRow(DynamicObjectCollection dynamicObjects, String entity) {
        getModel().deleteEntryData(entity);
        String index = entity.substring(entity.length() - 1);
        getModel().beginInit();
        for (DynamicObject dynamicObject : dynamicObjects) {
            int row = getModel().createNewEntryRow(entity);
            getModel().setValue(dim + index, dynamicObject.getString("name") + "(" + dynamicObject.getString("shortnumber") + ")", row);
            getModel().setValue(dimnum + index, dynamicObject.getString("number"), row);
            getModel().setValue(dimid + index, dynamicObject.getString("id"), row);
        }
        getModel().endInit();
        this.getView().updateView(entity);
    }

    /**
     * Empties both the editable and the stored related grids and refreshes each view.
     */
    private void clearEntity() {
        getModel().deleteEntryData(RELATE_ENTRYENTITY);
        getModel().deleteEntryData(SAVE_RELATE_ENTRYENTITY);
        this.getView().updateView(RELATE_ENTRYENTITY);
        this.getView().updateView(SAVE_RELATE_ENTRYENTITY);
    }


    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String key = event.getActionId();
        /*选择度量弹出页回调*/
        if (FORM_MEASURE.equals(key)) {
            // The metric picker returns a DynamicObjectCollection; a null result, such as a picker
            // closed with no data, changes nothing.
            DynamicObjectCollection returnCollection = (DynamicObjectCollection) event.getReturnData();
            if (returnCollection != null) {
                addMeasure(returnCollection);
            }
        }

        if ("relatedselect".equals(key)) {
            // The related-account picker returns the chosen id as a String, which is written into
            // relatedaccount and so goes through its change handling.
            String data = (String) event.getReturnData();
            if (data == null) {
                return;
            }
            this.getModel().setValue("relatedaccount", data);
        }

        // A picked member is written into the first selected row of entryentity2; with no row
        // selected, it is discarded.
        if ("memberselect2".equals(key)) {
            DynamicObject data = (DynamicObject) event.getReturnData();
            if (data != null) {
                EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity2");
                int[] row = entryGrid.getSelectRows();
                if (row == null || row.length == 0) {
                    return;
                }
                setValueToEntity(data, row[0]);
            }

        }
    }

    /**
     * Stores the member's id and number in the hidden columns and its name in the visible member2
     * cell of the given row.
     */
    private void setValueToEntity(DynamicObject data, int row) {
        getModel().setValue("dimmenid2", data.getString("id"), row);
        getModel().setValue("dimmennum2", data.getString("number"), row);
        getModel().setValue("member2", data.getString("name"), row);
        getView().updateView(RELATE_ENTRYENTITY);
    }

    /**
     * Replaces the metric rows only when the source has at least one row; null or an empty source
     * leaves the current rows untouched. Each metric is set by id.
     */
    private void setEntryEntity(DynamicObjectCollection metrics) {
        if (metrics != null && metrics.size() > 0) {
            getModel().deleteEntryData("entryentity");
            getModel().beginInit();
            for (DynamicObject metric : metrics) {
                int row = getModel().createNewEntryRow("entryentity");
                getModel().setValue("metric", metric.getString("metric.id"), row);
                getModel().setValue("istopoly", metric.getString("istopoly"), row);
                getModel().setValue("databytime", metric.getString("databytime"), row);
                getModel().setValue("skip", metric.getString("skip"), row);
                getModel().setValue("metricdescription", metric.getString("metricdescription"), row);
                getModel().setValue("change", metric.getString("change"), row);
            }
            getModel().endInit();
        }
    }


    /**
     * 设置度量切换页签
     */
    private void setMetricTab() {
        // Each row with a metric gets the tab of the same index, and that tab's conversion options
        // are rebuilt. With no rows at all, the add-level button is disabled.
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        if (entryentity.size() > 0) {
            for (int i = 0; i < entryentity.size(); i++) {
                DynamicObject dynamicObject = (DynamicObject) entryentity.get(i);
                DynamicObject metric = (DynamicObject) dynamicObject.get("metric");
                if (metric != null) {
                    setTabPage(i, metric.getString("id"), metric.getString("datatype"), metric.getString("name"), metric.getBoolean("isagg"));
                    setTappageData(i, metric.getBoolean("isagg"), dynamicObject.getString("databytime"), dynamicObject.getString("skip"), dynamicObject.getString("metricdescription"), dynamicObject.getString("change"));
                    reloadChange(metric.getString("datatype"), dynamicObject.getString("databytime"), "change" + i);
                }
            }
        } else {
            this.getView().setEnable(Boolean.FALSE, "baritemaddlevel");
        }
    }

    private void setDefaultVal() {
        IDataModel iModel = this.getModel();
        IFormView iView = this.getView();
        // The id parameter names the parent member and defaults to 0 when absent; the loaded
        // parent is used without a null check.
        Long id = Convert.toLong(iView.getFormShowParameter().getCustomParam("id"), 0L);
        DynamicObject parent = BusinessDataServiceHelper.loadSingleFromCache(id, "epm_accountmembertree");
        // Under the root Account member, fixed defaults apply; BGMD forms also get the default
        // metric for type "50".
        if ("Account".equals(parent.getString("number"))) {
            iModel.setValue("accounttype", "50");
            iModel.setValue("aggoprt", "1");
            iModel.setValue("drcrdirect", "0");


            if (isBGMD()) {
                setMoneyToRootOrOldData("50");
            }
        } else {
            // Below any other parent, the three properties are inherited. BGMD copies the parent's
            // metric rows and tabs, and EB copies its extra dimensions and loads them into the
            // selection list.
            iModel.setValue("aggoprt", parent.get("aggoprt"));
            iModel.setValue("accounttype", parent.get("accounttype"));
            iModel.setValue("drcrdirect", parent.get("drcrdirect"));

            if (this.isBGMD()) {
                this.setEntryEntity(parent.getDynamicObjectCollection("entryentity"));
                this.setMetricTab();
            }
            if (this.isEB()) {
                setSupDimsEntity(parent);
                setSupDims();
            }
        }
    }

    private void setMoneyToRootOrOldData(String accounttype) {

        // The model must already be set on the form, because its id is read without a null check.
        String model = ((DynamicObject) this.getModel().getValue("model")).getString("id");
        QFilter qFilter1 = new QFilter("model", "=", Long.parseLong(model));
        QFilter qFilter2 = null;
        // Account type "50" picks the model's metric numbered "Money"; every other value picks the
        // one numbered "Amount".
        if ("50".equals(accounttype)) {
            qFilter2 = new QFilter("number", "=", "Money");
        } else {
            qFilter2 = new QFilter("number", "=", "Amount");
        }
        QFilter[] qFilters = {qFilter1, qFilter2};
        DynamicObject moneyMetric = BusinessDataServiceHelper.loadSingleFromCache("epm_metricmembertree",
                "id,name,datatype,isagg", qFilters);


        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("entryentity");

        // A new metric row is built with period type "0", skip "0", an empty description and
        // conversion "1", and appended to entryentity.
        DynamicObject dynamicObject = ORM.create().newDynamicObject("epm_accountmembertree.entryentity");
        dynamicObject.set("metric", moneyMetric);
        dynamicObject.set("istopoly", moneyMetric.getBoolean("isagg"));
        dynamicObject.set("databytime", "0");
        dynamicObject.set("skip", "0");
        dynamicObject.set("metricdescription", "");
        dynamicObject.set("change", "1");

        dynamicObjects.add(dynamicObject);
        // Tab 0 is set to this metric and given the same settings as the new row, and its
        // conversion options are rebuilt to match.
        setTabPage(0, moneyMetric.getString("id"), moneyMetric.getString("datatype")
                , moneyMetric.getString("name"), moneyMetric.getBoolean("isagg"));
        setTappageData(0, moneyMetric.getBoolean("isagg"), "0", "0", "", "1");

        reloadChange(moneyMetric.getString("datatype"), "0", "change" + 0);

    }

    /**
     * 选择度量动态表单
     */
    private void selectMeasure() {

        // Opens the metric picker modally. Ids already cached are passed as metricId only when
        // there are any, together with the account number, the dimension number and the model id.
        FormShowParameter form = new FormShowParameter();
        form.setFormId(FORM_MEASURE);
        form.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, FORM_MEASURE);
        form.setCloseCallBack(closeCallBack);
        List<Long> metricIds = getMetricIdListFromCache();
        if (metricIds.size() > 0) {
            form.setCustomParam(Metric_Id, metricIds);
        }
        form.setCustomParam("accountNum", this.getModel().getValue("number"));
        form.setCustomParam("dimensionNum", "Account");
        form.setCustomParam("model", String.valueOf(getModelId()));

        this.getView().showForm(form);
    }

    /**
     * 添加度量页面关闭回调事件
     */
    private void addMeasure(DynamicObjectCollection returnCollection) {
        // The cached id list is emptied first because setTabPage appends to it. After the loop,
        // the cache holds exactly the returned ids in order.
        List<Long> metricIdList = getMetricIdListFromCache();
        metricIdList.clear();
        getPageCache().put(Metric_Id, SerializationUtils.toJsonString(metricIdList));
        for (int i = 0; i < returnCollection.size(); i++) {
            // Each returned item fills the tab with its index, so the picker must not return more
            // items than there are tab pages.
            setTabPage(i, ((DynamicObject) returnCollection.get(i)).getString("id"), ((DynamicObject) returnCollection.get(i)).getString("type1")
                    , ((DynamicObject) returnCollection.get(i)).getString("name1"), ((DynamicObject) returnCollection.get(i)).getBoolean("isagg1"));
        }
        // Surplus tabs are hidden before the rows are rebuilt, and setMetricData then carries over
        // settings for metrics that stay selected.
        clearTabPage(returnCollection);
        setMetricData(returnCollection);
    }

    /**
     * 选择度量展现切换页
     */
    private void setTabPage(int index, String id, String type, String name, boolean isagg) {
        // Reads the cached id list afresh and appends this id, so repeated calls without a reset
        // grow the list. It also sets the tab's numtype and istooploy, sets the tab caption and
        // shows the tab.
        Tab tab = (Tab) getControl(TABCONTROL);
        List<Long> metricIdList = getMetricIdListFromCache();
        List<Control> items = tab.getItems();
        metricIdList.add(Long.valueOf(Long.parseLong(id)));
        this.getModel().setValue("numtype" + index, type);
        this.getModel().setValue("istooploy" + index, Boolean.valueOf(isagg));
        TabPage tabPage = (TabPage) items.get(index);
        tabPage.setText(new LocaleString(name));
        this.getView().setVisible(Boolean.TRUE, new String[]{"tabpageap" + index});
        getPageCache().put(Metric_Id, SerializationUtils.toJsonString(metricIdList));
    }

    /**
     * 添加度量页面关闭回调事件清楚多余切换页
     */
    private void clearTabPage(DynamicObjectCollection collection) {
        // Hides and blanks the highest 6 - n tabs for n returned metrics. For example, n = 2 hides
        // tabpageap5 down to tabpageap2. With n of 6 or more, nothing changes.
        Tab tab = (Tab) getControl(TABCONTROL);
        List<Control> items = tab.getItems();
        for (int i = 0; i < 6 - collection.size(); i++) {
            this.getView().setVisible(Boolean.FALSE, "tabpageap" + (5 - i));
            IDataModel model = items.get(5 - i).getModel();
            // Values are written directly through each property on the tab's model data.
            model.getProperty("numtype" + (5 - i)).setValueFast(model.getDataEntity(), "");
            model.getProperty("istooploy" + (5 - i)).setValueFast(model.getDataEntity(), Boolean.FALSE);
            TabPage tabPage = (TabPage) items.get(5 - i);
            tabPage.setText(new LocaleString(""));
        }
    }

    /*根据度量种类重新加载折算方式表格控件*/
    private void reloadChange(String numtype, String databytime, String changeKey) {
        // Offers conversion choices by metric type and period type. Numtype "1" with databytime
        // "0" offers 1, 2 and 3; with "1" it offers 4, 5 and 3; with any other period type it
        // offers all six. Any other numtype offers only 6. A null or empty numtype leaves the
        // combo as it was.
        ComboEdit edit = (ComboEdit) getControl(changeKey);
        if (numtype != null && numtype.length() > 0) {
            if ("1".equals(numtype)) {
                if ("0".equals(databytime)) {
                    List<ComboItem> items = new ArrayList<>();
                    items.add(new ComboItem(new LocaleString(ResManager.loadKDString("平均汇率", "AccountMemberEdit_6", "epm-eb-formplugin", new Object[0])), "1"));
                    items.add(new ComboItem(new LocaleString(ResManager.loadKDString("累计平均汇率", "AccountMemberEdit_7", "epm-eb-formplugin", new Object[0])), "2"));
                    items.add(new ComboItem(new LocaleString(ResManager.loadKDString("自定义汇率", "AccountMemberEdit_8", "epm-eb-formplugin", new Object[0])), "3"));

                    edit.setComboItems(items);
                } else if ("1".equals(databytime)) {
                    List<ComboItem> items = new ArrayList<>();
                    items.add(new ComboItem(new LocaleString(ResManager.loadKDString("期末汇率", "AccountMemberEdit_9", "epm-eb-formplugin", new Object[0])), "4"));
                    items.add(new ComboItem(new LocaleString(ResManager.loadKDString("历史汇率", "AccountMemberEdit_10", "epm-eb-formplugin", new Object[0])), "5"));
                    items.add(new ComboItem(new LocaleString(ResManager.loadKDString("自定义汇率", "AccountMemberEdit_8", "epm-eb-formplugin", new Object[0])), "3"));

                    edit.setComboItems(items);
                } else {
                    List<ComboItem> items = new ArrayList<>();
                    items.add(new ComboItem(new LocaleString(ResManager.loadKDString("平均汇率", "AccountMemberEdit_6", "epm-eb-formplugin", new Object[0])), "1"));
                    items.add(new ComboItem(new LocaleString(ResManager.loadKDString("累计平均汇率", "AccountMemberEdit_7", "epm-eb-formplugin", new Object[0])), "2"));
                    items.add(new ComboItem(new LocaleString(ResManager.loadKDString("自定义汇率", "AccountMemberEdit_8", "epm-eb-formplugin", new Object[0])), "3"));
                    items.add(new ComboItem(new LocaleString(ResManager.loadKDString("期末汇率", "AccountMemberEdit_9", "epm-eb-formplugin", new Object[0])), "4"));
                    items.add(new ComboItem(new LocaleString(ResManager.loadKDString("历史汇率", "AccountMemberEdit_10", "epm-eb-formplugin", new Object[0])), "5"));
                    items.add(new ComboItem(new LocaleString(ResManager.loadKDString("不折算", "AccountMemberEdit_11", "epm-eb-formplugin", new Object[0])), "6"));
                    edit.setComboItems(items);
                }
            } else {
                List<ComboItem> items = new ArrayList<>();
                items.add(new ComboItem(new LocaleString(ResManager.loadKDString("不折算", "AccountMemberEdit_11", "epm-eb-formplugin", new Object[0])), "6"));
                edit.setComboItems(items);
            }
        }


    }

    private void createCTComboItem(String defaultVal) {
        // With no view chosen, the method returns and the formula combo keeps its current options.
        DynamicObject ct = (DynamicObject) this.getModel().getValue("ctview");
        if (ct == null) {
            return;
        }

        long modelId = getModelId();
        ComboEdit edit = (ComboEdit) getControl("ctformula");
        List<ComboItem> items = new ArrayList<>();
        String selectId = null;
        if (ct != null) {
            Long viewId = ct.getLong("id");
            // The view's formulas become options, with the map key as the value and the map value
            // as the label. Their order follows HashMap iteration.
            Map<String, String> map = new HashMap<>(DimensionViewServiceHelper.getInstance().queryCTFormula(viewId, modelId));
            for (Map.Entry<String, String> entry : map.entrySet()) {
                items.add(new ComboItem(new LocaleString(entry.getValue()), entry.getKey()));
            }
            // A default is selected only if it is among the returned keys; otherwise the combo has
            // options but no value set here.
            if (defaultVal != null && map.containsKey(defaultVal)) {
                selectId = defaultVal;
            }
        }
        edit.setComboItems(items);
        if (selectId != null) {
            this.getModel().setValue("ctformula", selectId);
        }

    }

    /**
     * Returns a mutable list parsed from the JSON cache, or a new empty list when nothing is
     * cached. Callers change this list and write it back themselves.
     */
    private List<Long> getMetricIdListFromCache() {
        List<Long> metricIdList = new ArrayList<>();
        String metricId = getPageCache().get(Metric_Id);
        if (StringUtils.isNotEmpty(metricId)) {
            metricIdList = SerializationUtils.fromJsonString(metricId, List.class);
        }
        return metricIdList;
    }

    /**
     * 对选中度量数据的处理
     */
    private void setMetricData(DynamicObjectCollection returnCollection) {
        // Old rows are read before deletion so their settings are carried over for metrics that
        // stay selected. They are copied to a separate list, since deleteEntryData empties the
        // live collection.
        List<DynamicObject> oldMetricEntryentity = new ArrayList<>(this.getModel().getEntryEntity("entryentity"));
        // One row is created per returned metric, in the returned order, so row i lines up with
        // tab i.
        this.getModel().deleteEntryData("entryentity");
        int i = 0;
        if (returnCollection.size() > 0) {
            this.getModel().batchCreateNewEntryRow("entryentity", returnCollection.size());
            for (DynamicObject dynamicObject : returnCollection) {
                boolean exist = false;
                for (DynamicObject old : oldMetricEntryentity) {
                    // A metric already present keeps its period type, skip, description and
                    // conversion; the first matching old row wins.
                    if (old.getString("metric.id") != null && old.getString("metric.id").equals(dynamicObject.getString("id"))) {
                        add2MetricEntryEntity(i, dynamicObject, old.getBoolean("metric.isagg"), old.getString("databytime"), old.getString("skip"), old.getString("metricdescription"), old.getString("change"));
                        setTappageData(i, old.getBoolean("metric.isagg"), old.getString("databytime"), old.getString("skip"), old.getString("metricdescription"), old.getString("change"));
                        exist = true;
                        break;
                    }
                }
                if (!exist) {
                    // A new metric gets period type "0", skip "0" and an empty description, with
                    // conversion "1" when its type is currency and "6" otherwise. These tab values
                    // are then read back into the row.
                    String numType = dynamicObject.getString("type1");
                    if (MetricDataTypeEnum.CURRENCY.getIndex().equals(numType)) {
                        setTappageData(i, dynamicObject.getBoolean("isagg1"), "0", "0", "", "1");
                    } else {
                        setTappageData(i, dynamicObject.getBoolean("isagg1"), "0", "0", "", "6");
                    }
                    String databytime = (String) getModel().getValue("databytime" + i);
                    String skip = (String) getModel().getValue("skip" + i);
                    String metricdescription = (String) getModel().getValue("mdescription" + i);
                    String change = (String) getModel().getValue("change" + i);
                    add2MetricEntryEntity(i, dynamicObject, dynamicObject.getBoolean("isagg1"), databytime, skip, metricdescription, change);
                }

                i++;
            }
        }
        this.getView().updateView("entryentity");
    }

    /**
     * Writes the six tab fields for one index; the enum field is always set to the same fixed
     * localized text.
     */
    private void setTappageData(int index, boolean istooploy, String databytime, String skip, String mdescription, String change) {

        getModel().setValue("enum" + index, ResManager.loadKDString("无", "AccountMemberEdit_12", "epm-eb-formplugin", new Object[0]));
        getModel().setValue("istooploy" + index, Boolean.valueOf(istooploy));
        getModel().setValue("databytime" + index, databytime);
        getModel().setValue("skip" + index, skip);
        getModel().setValue("mdescription" + index, mdescription);
        getModel().setValue("change" + index, change);
    }

    private void add2MetricEntryEntity(int index, DynamicObject dynamicObject, Boolean istooploy, String databytime, String skip, String mdescription, String change) {


        // The row at index must already exist, because setMetricData creates all rows first.
        DynamicObject entityRow = this.getModel().getEntryRowEntity("entryentity", index);
        // The metric reference is a new epm_metricmembertree object carrying only the id.
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("epm_metricmembertree");
        obj.set("id", dynamicObject.get("id"));
        entityRow.set("metric", obj);
        // When the flag argument is non-null, istopoly is taken from the item's own isagg1, not
        // from the argument.
        if (istooploy != null) {
            entityRow.set("istopoly", dynamicObject.getBoolean("isagg1"));
        }

        // Null arguments leave the row's existing value in place.
        if (databytime != null) {
            entityRow.set("databytime", databytime);
        }

        if (skip != null) {
            entityRow.set("skip", skip);
        }
        if (mdescription != null) {
            entityRow.set("metricdescription", mdescription);
        }
        if (change != null) {
            entityRow.set("change", change);
        }

    }

    private void hiddenControl() {
        // datatype is always hidden and set to 0.
        this.getView().setVisible(Boolean.FALSE, "datatype");
        this.getModel().setValue("datatype", Integer.valueOf(0));

        if (this.isEB()) {
            // EB forms hide the metric selector and the related-account controls.
            this.getView().setVisible(Boolean.FALSE, new String[]{"selmetric", "relatedaccount", "relatedpanel"});
        }
        // accounttype must hold a value here, since it is converted with toString.
        String accountType = this.getModel().getValue("accounttype").toString();
        if ("51".equals(accountType)) {
            this.getView().setVisible(Boolean.FALSE, "drcrdirect");
        }


    }

    @Override
    protected String getTreeModelType() {
        // Entity key of the account member tree; this class also loads, queries and saves members
        // under that same key.
        return "epm_accountmembertree";
    }

    /**
     * Works in two steps: it reads the dimension ids listed in the dataset's entry, then loads
     * those dimensions within the model. It returns null when the dataset has no dimension rows.
     */
    private DynamicObjectCollection queryDimByDataSet(Long datasetId, Long modelId) {
        List<String> dimIds = new ArrayList<>();

        QFilter dataSetQf = new QFilter("id", "=", datasetId);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_dataset", "entryentity.datasetdim", new QFilter[]{dataSetQf});
        if (dynamicObjects != null && dynamicObjects.size() != 0) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                dimIds.add(dynamicObject.getString("entryentity.datasetdim"));
            }

            QFilter modelQf = new QFilter("model", "=", modelId);
            QFilter dimQf = new QFilter("id", "in", IDUtils.toLongs(dimIds));
            String selects = "id,number,name,shortnumber";
            DynamicObjectCollection dims = QueryServiceHelper.query("epm_dimension", selects, new QFilter[]{modelQf, dimQf});
            return dims;
        }
        return null;
    }

    @Override
    public String getCurrentDimNumber(String controlKey) {
        // Returns the Account dimension number for every control key.
        return SysDimensionEnum.Account.getNumber();
    }

    @Override
    public void beforeF7Select(final BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String key = beforeF7SelectEvent.getProperty().getName();
        long modelId = getModelId();
        // Typed lookups on relatedaccount are limited to this model and exclude the root Account
        // member; in edit mode they also exclude the member being edited.
        if ("relatedaccount".equals(key)) {
            OperationContext context = OperationContext.get();
            if (context.getOpMethod().equals("getLookUpList")) {

                QFilter qf = new QFilter("model", "=", modelId);
                QFilter qfnumber = new QFilter("number", "!=", "Account");
                if (OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus())) {
                    String number = (String) this.getModel().getValue("number");
                    qfnumber.and(new QFilter("number", "!=", number));
                }

                ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                param.getListFilterParameter().setFilter(qf.and(qfnumber));

            } else if (context.getOpMethod().equals("click") || context.getOpMethod().equals("showMore")) {
                beforeF7SelectEvent.setCancel(true);
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("eb_relatedselect");
                showParameter.setCustomParam("model", getModelId());
                if (OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus())) {
                    String number = (String) this.getModel().getValue("number");
                    showParameter.setCustomParam("curNumber", number);
                }

                // The parent field must be set, because its id is read without a null check.
                DynamicObject parent = (DynamicObject) getModel().getValue("parent");
                showParameter.setCustomParam("parent", parent.getLong("id"));

                showParameter.setShowTitle(true);
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                CloseCallBack callBack = new CloseCallBack(this, "relatedselect");
                showParameter.setCloseCallBack(callBack);
                this.getView().showForm(showParameter);
            }
        }

        // The ctview list is limited to this model's members of the ChangeType dimension.
        if ("ctview".equals(key)) {
            QFilter qf = new QFilter("model", "=", modelId);
            QFilter dimQf = new QFilter("dimension.number", "=", SysDimensionEnum.ChangeType.getNumber());

            ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            param.getListFilterParameter().setFilter(qf.and(dimQf));
        }

    }

    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        String key = c.getKey();
        // member1 requests leaf members only, while member2 passes no leaf restriction.
        if ("member1".equals(key)) {
            openPage("1", "isleaf");
        }
        if ("member2".equals(key)) {
            openPage("2", null);
        }

    }

    /**
     * Opens the member picker for the first selected row of entryentity1 or entryentity2, so a row
     * must be selected first. The close key is memberselect plus the index, and closedCallBack in
     * this class handles memberselect2.
     */
    private void openPage(String index, String leaf) {
        EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity" + index);
        int row = entryGrid.getSelectRows()[0];
        DynamicObject dynamicObject = this.getModel().getEntryRowEntity("entryentity" + index, row);
        String dimNumber = dynamicObject.getString("dimnum" + index);
        String entity = DimensionServiceHelper.getMemberKeyByDimNum(dimNumber);
        // The dimension label has the form "name(shortnumber)", so the text before the first "("
        // is the name shown in the picker.
        String comboName = dynamicObject.getString("dim" + index).split("\\(")[0];

        openDimMemberselect(dimNumber, leaf, entity, comboName, "memberselect" + index);
    }

    private void openDimMemberselect(String number, String isleaf, String entity, String comboName, String closeKey) {

        // Passes the model, the dimension number, the member tree entity and the leaf restriction
        // to eb_dimmemberf7, captioned with the dimension name.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("comboName", comboName);
        formShowParameter.setCustomParam("model", String.valueOf(getModelId()));
        formShowParameter.setCustomParam("dimNum", number);
        formShowParameter.setCustomParam("membertree", entity);
        formShowParameter.setCustomParam("isleaf", isleaf);
        formShowParameter.setShowTitle(true);
        formShowParameter.setCaption(ResManager.loadResFormat("%1维度成员选择", "AccountMemberEdit_13", "epm-eb-formplugin", new Object[]{comboName}));
        formShowParameter.setFormId("eb_dimmemberf7");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, closeKey);
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Rebuilds entryentity2 from the entryentity3 rows tagged source "1". It appends without
     * clearing, so callers must empty entryentity2 first when it may already have rows.
     */
    private void setEntryAfterLoad() {
        DynamicObjectCollection dynamicObjects = getModel().getEntryEntity("entryentity3");
        if (dynamicObjects != null && dynamicObjects.size() > 0) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                String source = dynamicObject.getString("source");
                if ("1".equals(source)) {
                    getModel().beginInit();
                    int rigthRow = getModel().createNewEntryRow(RELATE_ENTRYENTITY);
                    getModel().endInit();
                    setRowLoadData(rigthRow, dynamicObject);
                }
            }
            this.getView().updateView(RELATE_ENTRYENTITY);
        }
    }

    /**
     * The stored row holds only numbers and ids, so the dimension label and the member name are
     * looked up again. Both lookups must find a record, since their results are used without null
     * checks.
     */
    private void setRowLoadData(int row, DynamicObject data) {
        Long modelId = getModelId();

        String dimnum = data.getString("dimnumber");

        String dimmember = data.getString("membernumber");
        DynamicObject dim = DimensionServiceHelper.queryDimensionByNumber(modelId, "name,shortnumber", dimnum);
        DynamicObject member = DimensionServiceHelper.queryMemberNameByNumber(DimensionServiceHelper.getMemberKeyByDimNum(dimnum), modelId, dimmember);
        //给entryentity2的行赋值
        getModel().setValue("dim2", dim.getString("name") + "(" + dim.getString("shortnumber") + ")", row);
        getModel().setValue("member2", member.getString("name"), row);
        //隐藏列的赋值
        getModel().setValue("dimid2", data.getString("dimid"), row);
        getModel().setValue("dimnum2", dimnum, row);
        getModel().setValue("dimmenid2", data.getString("memberid"), row);
        getModel().setValue("dimmennum2", dimmember, row);
    }

    /**
     * Returns true when any account member names this id as its related account.
     */
    private boolean checkDefByOthers(Long id) {
        QFilter qFilter = new QFilter("relatedaccount", "=", id);
        boolean isRef = QueryServiceHelper.exists("epm_accountmembertree", new QFilter[]{qFilter});
        return isRef;
    }

    /**
     * Adds to the existing parent filters. BGMD forms allow the root Account member or any member
     * in the same dataset, which must be set; other forms allow any member in the model.
     */
    protected void setParentFilter(BeforeF7SelectEvent evt) {

        List<QFilter> qFilters = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters();

        if (this.isBGMD()) {
            QFilter qfNumber = new QFilter("number", "=", "Account");
            QFilter qf = new QFilter("dataset", "=", ((DynamicObject) this.getModel().getValue("dataset")).getLong("id"));
            qFilters.add(qfNumber.or(qf));
        } else {
            qFilters.add(new QFilter("model", "=", this.getModelId()));
        }

    }

    protected void setContinueAddDefaultValue(Map<String, Object> temp) {
        super.setContinueAddDefaultValue(temp);

        IDataModel iDataModel = this.getModel();
        // Copies the values kept from the previous entry into the new one; in BGMD forms with an
        // account type, the default metric for that type is added as well.
        iDataModel.setValue("storagetype", temp.get("storagetype"));
        iDataModel.setValue("aggoprt", temp.get("aggoprt"));
        iDataModel.setValue("drcrdirect", temp.get("drcrdirect"));

        Object accounttype = temp.get("accounttype");
        iDataModel.setValue("accounttype", accounttype);

        if (accounttype != null && isBGMD()) {
            setMoneyToRootOrOldData(accounttype.toString());
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // The model is marked unchanged after the base handling of closing.
        this.getModel().setDataChanged(false);
    }

    private void hiddenFields() {
        if (isEB()) {
            // EB forms hide the CT view, formula, related and metric fields; other forms hide the
            // dimension range.
            this.getView().setVisible(Boolean.FALSE, "ctview", "ctformula", "isrelated", "selmetric");
        } else {
            this.getView().setVisible(Boolean.FALSE, "dimensionrange");
        }

        // The period-type and skip fields of tab 0 are hidden in every form.
        this.getView().setVisible(Boolean.FALSE, "databytime0", "skip0");
    }

    private void initSupDimensioneEntryentity(QFilter filter) {
        // The grid is emptied and refilled by adding new rows directly to its collection, each
        // keyed by the dimension id that entryRowClick later reads.
        getModel().deleteEntryData("dimentryentity");
        DynamicObjectCollection entryentity = getModel().getEntryEntity("dimentryentity");
        DynamicObjectCollection supDimension = getSupDimension(filter);

        String appTypeNum = this.getView().getFormShowParameter().getAppId();
        Long modelId = Long.parseLong(this.getView().getFormShowParameter().getCustomParam("model").toString());
        QFilter fmodelid = new QFilter("model", "=", modelId);
        String algoKey = "kd.epm.eb.formplugin.dimension.DimensionManagerList";

        if (supDimension != null) {
            supDimension.forEach(sup -> {
                String number = sup.getString("number");
                String name = sup.getString("name");
                // The Account dimension is excluded, so every other dimension of the matched model
                // gets a row with its number and name.
                if (!SysDimensionEnum.Account.getNumber().equals(number)) {
                    int num = 1;

                    if (!ApplicationTypeEnum.BGBD.getAppnum().equals(appTypeNum) && (SysDimensionEnum.Account.getNumber().equals(number)) && SysDimensionEnum.Account.getNumber().equals(sup.getString("number"))) {
                        String selectFields = "count(*) as num";
                        QFilter fmodelid2 = new QFilter("issysmember", "!=", 1);
                        QFilter[] filters = new QFilter[]{fmodelid, fmodelid2};
                        DynamicObjectCollection dcs2 = QueryServiceHelper.query(algoKey, "epm_icmembertree", selectFields, filters, "dseq");
                        if (dcs2 != null && dcs2.size() > 0) {
                            num = Integer.parseInt(((DynamicObject) dcs2.get(0)).get("num").toString());
                        }
                    }
                    if (num > 0) {
                        DynamicObject dynamicObject = new DynamicObject(entryentity.getDynamicObjectType(), sup.getString("id"));
                        dynamicObject.set("dimensionnumber", number);
                        dynamicObject.set("dimensionname", name);
                        entryentity.add(dynamicObject);
                    }
                }
            });
        }
        this.getView().updateView("dimentryentity");
    }

    private DynamicObjectCollection getSupDimension(QFilter filter) {
        // Finds one model by the given filter and lists its dimensions in dseq order. EB models
        // skip the numbers in hideEbDims. When no model matches, a tip is shown and null is
        // returned.
        String selectFields = "id,name,number,shortnumber,membermodel,issysdimension";
        DynamicObject model = QueryServiceHelper.queryOne("epm_model", "id,reporttype", new QFilter[]{filter});
        if (model != null) {
            QFBuilder builder = new QFBuilder();
            builder.add("model", "=", model.getLong("id"));
            if (BizModel.isEBByModel(model)) {
                builder.add("number", "not in", EbDimensionManagerList.hideEbDims);
            }

            return QueryServiceHelper.query("epm_dimension", selectFields, builder.toArray(), "dseq");
        }

        this.getView().showTipNotification(ResManager.loadKDString("未找到公有维度。", "AccountMemberEdit_14", "epm-eb-formplugin", new Object[0]));
        return null;
    }

    /**
     * 按缓存中已选的维度重建entryentity1
     */
    private void setDimenData() {
        // Rebuilds entryentity1 with one row per cached dimension, in cache order. Each value must
        // parse as a long id.
        getModel().deleteEntryData("entryentity1");
        List<ValueTextItem> valueTextItems = getValueTextItemsFromCache();

        if (valueTextItems.size() > 0) {
            for (ValueTextItem valueTextItem : valueTextItems) {
                int row = getModel().createNewEntryRow("entryentity1");
                DynamicObject entityRow = this.getModel().getEntryRowEntity("entryentity1", row);
                DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("epm_dimension");
                obj.set("id", Long.valueOf(valueTextItem.getValue()));
                entityRow.set("defindimsension", obj);
            }
        }

    }


    private List<ValueTextItem> getValueTextItemsFromCache() {
        // An empty cache yields an empty list; otherwise each stored map becomes a ValueTextItem
        // built from its value and text keys.
        List<ValueTextItem> valueTextItems = new ArrayList<>();
        if (StringUtils.isNotEmpty(getPageCache().get(Value_Item))) {
            List<Map<String, String>> pgCacheExistValueTextItem = SerializationUtils.fromJsonString(getPageCache().get(Value_Item), List.class);
            dealValueTextItem(valueTextItems, pgCacheExistValueTextItem);
        }
        return valueTextItems;
    }

    private void dealValueTextItem(List<ValueTextItem> nowItems, List<Map<String, String>> existItems) {
        for (Map<String, String> existItem : existItems) {
            nowItems.add(new ValueTextItem(existItem.get("value"), existItem.get("text")));
        }
    }

    private void setSupDimensione() {
        // EB only. Models with report type "9" hide permadv and take their dimensions from the
        // model matching report type "9"; other models use their own id.
        if (this.isEB()) {
            Long modelid = Long.parseLong(this.getView().getFormShowParameter().getCustomParam("model").toString());
            DynamicObject model = QueryServiceHelper.queryOne("epm_model", "reporttype", new QFilter[]{new QFilter("id", "=", modelid)});
            if (model != null && "9".equals(model.get("reporttype"))) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"permadv"});
                initSupDimensioneEntryentity(new QFilter("reporttype", "=", "9"));
            } else {
                initSupDimensioneEntryentity(new QFilter("id", "=", modelid));
            }
        }
    }

    public void entryRowClick(RowClickEvent evt) {
        String key = ((EntryGrid) evt.getSource()).getKey();
        // Clicks on the customvalues grid go to the base class; every other grid is treated as the
        // dimension grid.
        if ("customvalues".equals(key)) {
            super.entryRowClick(evt);
        } else {
            List<ValueTextItem> valueTextItems = getValueTextItemsFromCache();
            F7SelectedList f7SelectedList = this.getView().getControl("dimensionf7");
            DynamicObjectCollection entryentity = getModel().getEntryEntity("dimentryentity");
            // A dimension is added only if its id is not yet cached, and the whole list is then
            // passed to the selected-list control.
            if (evt.getRow() >= 0) {
                DynamicObject dynamicObject = (DynamicObject) entryentity.get(evt.getRow());
                Boolean exist = Boolean.FALSE;
                if (valueTextItems.size() > 0) {
                    for (ValueTextItem valueTextItem : valueTextItems) {
                        if (valueTextItem.getValue().equals(dynamicObject.getString("id"))) {
                            exist = Boolean.TRUE;
                            break;
                        }
                    }
                }
                if (!exist) {
                    valueTextItems.add(new ValueTextItem(dynamicObject.getString("id"), dynamicObject.getString("dimensionname")));
                    f7SelectedList.addItems(valueTextItems);
                }
            }

            // Whenever the list is non-empty, it is written back to the cache and entryentity1 is
            // rebuilt from it.
            if (valueTextItems.size() > 0) {
                getPageCache().put(Value_Item, SerializationUtils.toJsonString(valueTextItems));
                setDimenData();
            }

        }

    }

    private void F7SelectedListRemoveAllListener(F7SelectedListRemoveEvent removeEvent) {
        // Empties the cache when it has entries and always rebuilds entryentity1, which leaves
        // that entry empty.
        List<ValueTextItem> valueTextItems = getValueTextItemsFromCache();

        if (valueTextItems.size() > 0) {
            valueTextItems.clear();
            getPageCache().put(Value_Item, SerializationUtils.toJsonString(valueTextItems));
        }
        setDimenData();
    }

    private void F7SelectedListRemoveListener(F7SelectedListRemoveEvent removeEvent) {
        List<ValueTextItem> valueTextItems = getValueTextItemsFromCache();
        // The event parameter carries the removed item's value; matching items leave the cache and
        // entryentity1 is rebuilt without them.
        valueTextItems.removeIf(value -> value.getValue().equals(removeEvent.getParam()));
        getPageCache().put(Value_Item, SerializationUtils.toJsonString(valueTextItems));
        setDimenData();
    }

    private void setSupDims() {
        // Loads each stored dimension with a nonzero id and appends it to the cached list and the
        // selection control; the cache is rewritten only when entryentity1 has rows.
        DynamicObjectCollection entryentity1 = getModel().getEntryEntity("entryentity1");
        if (entryentity1.size() > 0) {
            F7SelectedList f7SelectedList = this.getView().getControl("dimensionf7");
            List<ValueTextItem> valueTextItems = getValueTextItemsFromCache();
            entryentity1.forEach(dynamicObject -> {
                Long dojId = dynamicObject.getLong("defindimsension_id");
                if (dojId != 0) {
                    DynamicObject dynamicObject1 = BusinessDataServiceHelper.loadSingle(dojId, "epm_dimension");
                    valueTextItems.add(new ValueTextItem(dynamicObject1.getString("id"), dynamicObject1.getString("name")));
                    f7SelectedList.addItems(valueTextItems);
                }
            });
            getPageCache().put(Value_Item, SerializationUtils.toJsonString(valueTextItems));
        }
    }

    private void setSupDimsEntity(DynamicObject object) {
        // Creates as many rows as the parent has and copies defindimsension by position, so
        // entryentity1 is expected to be empty beforehand.
        DynamicObjectCollection supDims = (DynamicObjectCollection) object.get("entryentity1");

        if (supDims != null && supDims.size() > 0) {
            getModel().batchCreateNewEntryRow("entryentity1", supDims.size());
            DynamicObjectCollection entryentity1s = getModel().getEntryEntity("entryentity1");
            int i = 0;
            for (DynamicObject entryentity1 : entryentity1s) {
                entryentity1.set("defindimsension", ((DynamicObject) supDims.get(i)).get("defindimsension"));
                i++;
            }
        }
    }
}
