/*
 * Runs a cost-type edit form inside a budget model. It fills the form for new, copied, cached or
 * loaded records. It lets the user pick member ranges for six dimensions through a multi-select
 * member picker, and keeps three values per dimension in step: the display text, a JSON range tag
 * ("<dim>rang_tag", or "accounttxt_tag" for account) and, when the range resolves to exactly one
 * member, a single base-data field "<dim>bdf". The divide-way combo decides which dimension/member
 * or property/value combos are shown, and their options are queried again on each change. Before
 * an operation it derives summary fields, rejects a duplicate type name, and packs the ranges for
 * the parent form; the page cache carries the ranges, the combo names and a save-and-new echo copy
 * between requests.
 */
package kd.epm.eb.formplugin.analyze;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.SaveAndNew;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.New;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.ModelCacheServiceHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.F7RangeTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.utils.SingleMemberF7Util;
import kd.epm.eb.model.serviceHelper.QueryDimensionServiceHelper;

/**
 * Serves as the single-member F7 handler, mapping the account range control to the account
 * dimension, and as the before-F7 listener that limits the account list to the current model.
 */
public class AddCostType extends AbstractBasePlugin implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener {


    /**
     * Maps combo item id to display name for whichever combo was filled last (dimmember or
     * entryatt). It is serialized into the page cache under "nameMap" so propertyChanged can
     * resolve the chosen member's name later.
     */
    private Map<String, String> nameMap = new HashMap<>(16);
    private static final String CLOSE = "close";

    /**
     * Each entry is both a text control key and a field prefix: "<dim>rang_tag" and "<dim>bdf" for
     * all but account, which uses "accounttxt_tag" instead. The LinkedHashSet keeps this order for
     * every loop, with account handled last.
     */
    private static final Set<String> dimNumberList = new LinkedHashSet<>(
            Arrays.asList("entity", "year", "currency", "version", "period", "account"));
    private static final String ACCOUNTRANG = "accountrang";
    private static final Log log = LogFactory.getLog(AddCostType.class);

    @Override
    public void initialize() {
        super.initialize();
        // Registers this plugin so beforeF7Select runs before the account range list opens.
        BasedataEdit basedataEdit = this.getControl(ACCOUNTRANG);
        basedataEdit.addBeforeF7SelectListener(this);
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The six dimension text fields are clicked rather than typed into; click opens the member
        // picker for the clicked key.
        this.addClickListeners(CLOSE, "saveandnew");
        for (String dimNumber : dimNumberList) {
            // 注册监听事件
            TextEdit textEdit = this.getControl(dimNumber);
            textEdit.addClickListener(this);
        }
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        // Disabled by default; only the copy path below turns it back on.
        getView().setEnable(false, "schemetype");

        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // For a new record, the four divide combos stay hidden until a divide way is chosen. The
        // model and scheme type come from the caller's custom parameters.
        if (showParameter.getStatus().equals(OperationStatus.ADDNEW)) {
            getView().setVisible(false, "entrydef", "entryatt", "dimsion", "dimmember");
            getModel().setValue("model", getView().getFormShowParameter().getCustomParam("model"));
            getModel().setValue("schemetype", getView().getFormShowParameter().getCustomParam("isShare"));
            //获取当前用户的id
            getModel().setValue("creater", UserUtils.getUserId());
        }
        // ADDNEW状态下,复制添加，带出复制到参数
        if (showParameter.getCustomParam("id") != null) {
            // An "id" parameter marks a copy: the source record's ranges are loaded into this new
            // form.
            getView().setEnable(true, "schemetype");
            initCopyPage();
        }

        // 带入缓存数据时回填页面
        if (Objects.nonNull(showParameter.getCustomParam("cacheData"))) {
            // Expected in the shape of the retData map built in beforeDoOperation: "accountrang"
            // as a JSON array of id strings, plus each dimension's text and tag.
            Map<String, Object> cacheMap = (Map<String, Object>) showParameter.getCustomParam("cacheData");
            initData(cacheMap);
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        // The record is reloaded by pk within the model, with only the three account fields. If it
        // has account ranges but no account range JSON, the JSON is built here, saved straight
        // back, and copied into the form. Each member gets scope "10", which setDimIfOnlyOneNumber
        // treats as the member itself rather than an expanded set. Example: accounts A and B give
        // the account text "A,B" and two JSON entries with pid "".
        getView().setEnable(false, "schemetype");
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Object pkId = ((BaseShowParameter) showParameter).getPkId();
        String model = (String) showParameter.getCustomParam("model");
        QFBuilder qfBuilder = new QFBuilder("model", "=", IDUtils.toLong(model));
        qfBuilder.add(new QFilter("id", "=", IDUtils.toLong(pkId)));
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(showParameter.getFormId(), "account,accountrang,accounttxt_tag",  qfBuilder.toArrays());

        // An empty but non-null collection still passes this check and gives an empty text and the
        // JSON "[]".
        if (StringUtils.isEmpty((String) dynamicObject.get("accounttxt_tag")) && (dynamicObject.get("accountrang") != null)) {
            DynamicObjectCollection accountrang = (DynamicObjectCollection) dynamicObject.get("accountrang");
            List<Map<String, String>> members = new ArrayList<>(16);
            Map<String, String> memberMap = null;
            StringBuilder accountName = new StringBuilder();
            int index = 0;
            for (DynamicObject object : accountrang) {
                memberMap = new HashMap<>(16);

                DynamicObject fbasedataid = (DynamicObject) object.get("fbasedataid");
                memberMap.put("number", fbasedataid.getString("number"));
                memberMap.put("scope", "10");

                String name = fbasedataid.getString("name");
                // Skips the trailing comma after the last name.
                if (index == accountrang.size() -1) {
                    accountName.append(name);
                } else {
                    accountName.append(name).append(",");
                }
                memberMap.put("name", name);
                memberMap.put("pid", "");
                memberMap.put("id", fbasedataid.getString("id"));
                members.add(memberMap);
                ++index;
            }
            String toJsonString = SerializationUtils.toJsonString(members);
            dynamicObject.set("account", accountName);
            dynamicObject.set("accounttxt_tag", toJsonString);
            // Persisted immediately through the save service, outside any form operation, so the
            // record stays migrated even if the form is closed unsaved.
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});

            getModel().setValue("account", accountName);
            getModel().setValue("accounttxt_tag", toJsonString);
        }

        // In edit mode the combo option lists are rebuilt for the saved divide way. Way "1" loads
        // the members of the saved dimension; any other way loads the values of the saved entrydef
        // property.
        if (showParameter.getStatus().equals(OperationStatus.EDIT)) {
            String dimsion = (String) getModel().getValue("dimsion");
            String divideway = (String) getModel().getValue("divideway");
            setComboBoxValueByDim(divideway);
            if ("1".equals(divideway)) {
                setComboBoxValueBydDimMem(dimsion);
            } else {
                setComboBoxValueByentryatt();
            }
        }
        // Resetting the change flag keeps the migration and combo loading above from counting as
        // user edits.
        initPageCache();
        this.getModel().setDataChanged(false);
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        if (dimNumberList.contains(source.getKey())) {
            // The picker is opened with the clicked key as its action id, which closedCallBack
            // uses to route the result.
            showMutilDimensionF7Form(source.getKey());
        } else if ("saveandnew".equals(source.getKey())) {
            IDataModel model = getModel();
            // Holds the Base64 echo map written by beforeDoOperation for a SaveAndNew. The
            // "return" flag set below makes propertyChanged return at once. Without it, restoring
            // a display text would run the clearing logic and could wipe the tags being restored.
            // The flag is removed once every field is back.
            String retData = this.getPageCache().get("retData");
            if (kd.bos.util.StringUtils.isNotEmpty(retData)) {
                Map<String, Object> retDataMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(retData);

                this.getPageCache().put("return", "1");
                model.setValue("schemetype", retDataMap.get("schemetype"));
                model.setValue("account", retDataMap.get("account"));
                model.setValue("entity", retDataMap.get("entity"));
                model.setValue("currency", retDataMap.get("currency"));
                model.setValue("year", retDataMap.get("year"));
                model.setValue("period", retDataMap.get("period"));
                model.setValue("version", retDataMap.get("version"));
                model.setValue("accountrang", retDataMap.get("accountrang"));
                for (String dim : dimNumberList) {
                    if (!"account".equals(dim)) {
                        model.setValue(dim + "rang_tag", retDataMap.get(dim + "rang_tag"));
                    } else {
                        model.setValue(dim + "txt_tag", retDataMap.get(dim + "txt_tag"));
                    }
                }
                this.getPageCache().remove("return");
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Clearing the change flag keeps a pending-changes check from holding up the close. The
        // view's return data is set on Save; the "retData" custom parameter is set on SaveAndNew.
        this.getModel().setDataChanged(false);
        Object retData = this.getView().getReturnData();
        if (Objects.nonNull(retData)) {
            this.getView().returnDataToParent(retData);
        } else {
            Object ret = this.getView().getFormShowParameter().getCustomParam("retData");
            if (!Objects.isNull(ret)) {
                this.getView().returnDataToParent(ret);
            }
        }
    }

    @Override
    public void beforeSingleMemberF7Select(BeforeF7SelectEvent arg0) {

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object operate = args.getSource();
        Map<String, Object> retData = new HashMap<>(dimNumberList.size() + 1);
        // "success" is handed to the parent before the duplicate-name check, which may still throw
        // below.
        this.getView().returnDataToParent("success");
        // Divide way "1" stores the dimension-member text, "2" the organization-property text, and
        // any other value, including null, the account-range text.
        if ("1".equals(getModel().getValue("divideway"))) {
            getModel().setValue("dividegist", ResManager.loadKDString("维度成员", "AddCostType_0", "epm-eb-formplugin"));
        } else if ("2".equals(getModel().getValue("divideway"))) {
            getModel().setValue("dividegist", ResManager.loadKDString("组织属性", "AddCostType_1", "epm-eb-formplugin"));
        } else {
            getModel().setValue("dividegist", ResManager.loadKDString("科目范围", "AddCostType_2", "epm-eb-formplugin"));
        }
        // Account names are joined with "、" and their ids collected in the same order. If the text
        // exceeds 255 characters it becomes the first 252 plus "...", so a 300-character list is
        // stored as 255. An empty range stores null.
        DynamicObjectCollection dcs = (DynamicObjectCollection) getModel().getValue("accountrang");
        StringBuilder accountname = null;
        List<String> accountid = new ArrayList<>(16);
        for (DynamicObject doc : dcs) {
            DynamicObject dynamicObject = (DynamicObject) doc.get("fbasedataid");
            if (accountname != null) {
                accountname.append("、").append(dynamicObject.getString("name"));
            } else {
                accountname = new StringBuilder();
                accountname.append(dynamicObject.getString("name"));
            }
            accountid.add(dynamicObject.getString("id"));
        }

        getModel().setValue("accountname",
                accountname == null ? null : accountname.length() > 255 ? accountname.substring(0, 252) + "..." : accountname.toString());
        // Unset combos get 0, the value the entrydef and dimsion handlers in propertyChanged treat
        // as "nothing chosen".
        if (getModel().getValue("dimsion") == null) {
            getModel().setValue("dimsion", 0);
        }

        if (getModel().getValue("dimmember") == null) {
            getModel().setValue("dimmember", 0);
        }

        if (getModel().getValue("entrydef") == null) {
            getModel().setValue("entrydef", 0);
        }

        if (getModel().getValue("entryatt") == null) {
            getModel().setValue("entryatt", 0);
        }
        // The name check is skipped for a New operation, because that operation only starts a
        // blank record.
        if (!(args.getSource() instanceof New)) {
            if (CheckTypeName()) {
                throw new KDBizException(ResManager.loadKDString("存在相同名称。", "AddCostType_7", "epm-eb-formplugin"));
            }
        }

        // retData carries the account ids as a JSON array plus, for each dimension, its display
        // text and its range JSON.
        retData.put("accountrang", SerializationUtils.toJsonString(accountid));
        for (String dim : dimNumberList) {
            if (!"account".equals(dim)) {
                retData.put(dim, getModel().getValue(dim));
                retData.put(dim + "rang_tag", getModel().getValue(dim + "rang_tag"));
            } else {
                retData.put(dim, getModel().getValue(dim));
                retData.put(dim + "txt_tag", getModel().getValue(dim + "txt_tag"));
            }
        }

        // For SaveAndNew, retData goes into the custom parameter read by beforeClosed. An echo
        // copy of the range fields goes into the page cache for the saveandnew click handler. For
        // a plain Save, retData becomes the view's return data instead.
        if (operate instanceof SaveAndNew) {
            //先更新show表单的Custom参数,再回传数据
            this.getView().getFormShowParameter().setCustomParam("retData", retData);

            //当一表页选择保存并新增,清空信息,判断是否需要回显信息
            Map<String, Object> echoMap = new HashMap<>(16);

            echoMap.put("schemetype", getModel().getValue("schemetype"));
            echoMap.put("account", getModel().getValue("account"));
            echoMap.put("entity", getModel().getValue("entity"));
            echoMap.put("currency", getModel().getValue("currency"));
            echoMap.put("year", getModel().getValue("year"));
            echoMap.put("period", getModel().getValue("period"));
            echoMap.put("version", getModel().getValue("version"));
            echoMap.put("accountrang", getModel().getValue("accountrang"));

            for (String dim : dimNumberList) {
                if (!"account".equals(dim)) {
                    echoMap.put(dim + "rang_tag", getModel().getValue(dim + "rang_tag"));
                } else {
                    echoMap.put(dim + "txt_tag", getModel().getValue(dim + "txt_tag"));
                }
            }
            this.getPageCache().put("retData", SerializationUtils.serializeToBase64(echoMap));
        } else if (operate instanceof Save) {
            getView().setReturnData(retData);
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        // Set by the saveandnew click while it writes the echo fields back.
        String aReturn = this.getPageCache().get("return");
        if ("1".equals(aReturn)) {
            return;
        }

        // 根据维度编码获取字段编码
        String key = e.getProperty().getName();

        // 当维度成员字段选择为空时,维度范围字段置空处理
        if (dimNumberList.contains(key)) {
            // Only a cleared display text is handled. Its tag, and for non-account dimensions its
            // single-member field, are emptied inside beginInit/endInit so these writes raise no
            // further property events; the dimension's page-cache entry is set to null. Any change
            // to these keys returns here and never reaches the switch.
            String value = (String) getModel().getValue(key);
            if (kd.bos.util.StringUtils.isEmpty(value)) {
                this.getModel().beginInit();

                if ("account".equals(key)) {
                    getModel().setValue(key + "txt_tag", "");

                } else {

                    getModel().setValue(key + "rang_tag", "");
                    getModel().setValue(key + "bdf", null);
                }
                this.getModel().endInit();

                setPageCache(key, null);
            }
            return;
        }

        switch (key) {
            case "divideway":
                // Changing the divide way resets the dependent combos and the account range before
                // the visible combos and their options are rebuilt. Each reset goes back through
                // propertyChanged with a null value, which the cases below ignore.
                String divideway = (String) getModel().getValue("divideway");
                List<String> list = Lists.newArrayList("dimsion", "dimmember", "entryatt", ACCOUNTRANG);
                setNull(list);
                setComboBoxValueByDim(divideway);
                break;
            case "dimsion":
                // "0" is the placeholder stored by beforeDoOperation, so it loads no member list.
                if (getModel().getValue(key) != null && !"0".equals(getModel().getValue(key).toString())) {
                    String dimsion = (String) getModel().getValue("dimsion");
                    // The old member choice is cleared before the member list of the new dimension
                    // is loaded.
                    List<String> list1 = Lists.newArrayList("dimmember");
                    setNull(list1);
                    if (dimsion != null) {
                        setComboBoxValueBydDimMem(dimsion);
                    }
                }
                break;
            case "entrydef":
                // The value is null when the combo is cleared; beforeDoOperation stores 0 when
                // nothing is chosen.
                if (getModel().getValue(key) != null && !"0".equals(getModel().getValue(key).toString())) {
                    setComboBoxValueByentryatt();
                }
                break;
            case "dimmember": {
                // Looks up the display name in the nameMap cached by the last combo fill. If no
                // map is cached, dimmemname keeps its old value.
                if (getModel().getValue("dimmember") != null) {
                    String dimmemberid = (String) getModel().getValue("dimmember");
                    if (getPageCache().get("nameMap") != null) {
                        Map<String, String> nameMap1 = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get("nameMap"));
                        String name = nameMap1.get(dimmemberid);
                        getModel().setValue("dimmemname", name);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * 成员选择界面关闭后的回调事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        // The action id is the dimension key given when the picker was opened.
        String dimNumber = closedCallBackEvent.getActionId();
        if (dimNumberList.contains(dimNumber)) {
            DynamicObjectCollection returnData = (DynamicObjectCollection) closedCallBackEvent.getReturnData();
            if (Objects.nonNull(returnData)) {
                // Builds the comma-joined names and a JSON list of id, scope, number, name and pid
                // per selected member. An empty selection gives "" and "[]".
                StringBuilder text = new StringBuilder();
                List<Map<String, String>> list = new ArrayList<>(16);
                for (DynamicObject dim : returnData) {
                    if (!kd.bos.util.StringUtils.isEmpty(text.toString())) {
                        text.append(",");
                    }
                    text.append(dim.getString("name"));
                    Map<String, String> map = new HashMap<>(16);

                    map.put("id", dim.getString("id"));
                    map.put("scope", dim.getString("scope"));
                    map.put("number", dim.getString("number"));
                    map.put("name", dim.getString("name"));
                    map.put("pid", dim.getString("pid"));
                    list.add(map);
                }
                String jsonString = SerializationUtils.toJsonString(list);

                // Texts longer than 50 characters are cut to their first 49: a 60-character text
                // keeps 49, a 50-character text is kept whole.
                getModel().setValue(dimNumber, text.substring(0, text.length() > 50 ? 49 : text.length()));

                if (!"account".equals(dimNumber)) {
                    // The range tag is written in init mode so no property event fires, then the
                    // control is refreshed explicitly.
                    this.getModel().beginInit();

                    getModel().setValue(dimNumber + "rang_tag", jsonString);
                    this.getModel().endInit();
                    this.getView().updateView(dimNumber + "rang_tag");
                } else {
                    getModel().setValue(dimNumber + "txt_tag", jsonString);
                }
                setPageCache(dimNumber, jsonString);
                // Passes the capitalized dimension number, e.g. "entity" becomes "Entity", as the
                // enum and member cache expect.
                setDimIfOnlyOneNumber(firstCharacterToUpperCase(dimNumber));
            } else if ("empty".equals(this.getView().getReturnData())) {
                if ("account".equals(dimNumber)) {
                    getModel().setValue("accountrang", null);
                    getModel().setValue("accountname", null);
                } else {
                    getModel().setValue(dimNumber + "rang_tag", null);
                    getModel().setValue(dimNumber + "bdf", null);
                }
                getModel().setValue(dimNumber, "");
            }
        }
    }


    /**
     * Fills the entryatt combo with the values of the property chosen in entrydef and refreshes
     * nameMap and its cached copy.
     */
    private void setComboBoxValueByentryatt() {
        nameMap.clear();

        ComboEdit Cmb = (ComboEdit) getControl("entryatt");
        List<ComboItem> dimmemitems = new ArrayList<>(16);
        DynamicObjectCollection dcs = searchDefinedPropertValue();
        for (DynamicObject doc : dcs) {
            dimmemitems.add(new ComboItem(new LocaleString(doc.getString("name")), doc.get("id").toString()));
            nameMap.put(doc.get("id").toString(), doc.getString("name"));
            this.getPageCache().put(nameMap);
        }
        getPageCache().put("nameMap", ObjectSerialUtil.toByteSerialized(nameMap));
        Cmb.setComboItems(dimmemitems);
    }

    /**
     * Fills the dimmember combo with the members of the chosen dimension. For a system dimension
     * searchDimMem returns null, so the combo items and the cached nameMap stay as they were,
     * while the in-memory nameMap is still cleared.
     */
    private void setComboBoxValueBydDimMem(String dimsion) {
        nameMap.clear();
        ComboEdit Cmb = (ComboEdit) getControl("dimmember");
        List<ComboItem> dimmemitems = new ArrayList<>(16);
        DynamicObjectCollection dcs = searchDimMem();
        if (dcs != null) {
            for (DynamicObject doc : dcs) {
                dimmemitems.add(new ComboItem(new LocaleString(doc.getString("name")), doc.get("id").toString()));
                nameMap.put(doc.get("id").toString(), doc.getString("name"));
            }
            getPageCache().put("nameMap", ObjectSerialUtil.toByteSerialized(nameMap));
            Cmb.setComboItems(dimmemitems);
        }
    }

    /**
     * Queries the values belonging to the custom property whose id is in entrydef.
     */
    private DynamicObjectCollection searchDefinedPropertValue() {
        String selectFiled = "id,name,number";
        QFilter qcf = new QFilter("property", "=", IDUtils.toLong(getModel().getValue("entrydef")));
        return QueryServiceHelper.query("eb_custompropertyvalue", selectFiled, new QFilter[]{qcf});
    }

    /**
     * Way "1" shows the dimension and member combos, lists the model's non-system dimensions and
     * preselects one if it is the only one. Way "2" shows the property combos, puts the model's
     * entity dimension into dimsion and selects it, then lists that dimension's properties in
     * entrydef; it expects the query to return at least one entity dimension. Way "3" hides all
     * four combos. Any other value, such as null, leaves visibility unchanged.
     */
    private void setComboBoxValueByDim(String divideway) {

        if ("1".equals(divideway)) {

            getView().setVisible(true, "dimsion", "dimmember");
            getView().setVisible(false, "entrydef", "entryatt");
            ComboEdit Cmb = (ComboEdit) getControl("dimsion");
            List<ComboItem> dimitems = new ArrayList<>(16);
            DynamicObjectCollection dcs = searchDim(null);
            for (DynamicObject doc : dcs) {
                dimitems.add(new ComboItem(new LocaleString(doc.getString("name")), doc.get("id").toString()));
            }
            Cmb.setComboItems(dimitems);
            if (dcs.size() == 1) {
                getModel().setValue("dimsion", dcs.get(0).getString("id"));
            }
        }
        if ("2".equals(divideway)) {
            ComboEdit Cmb = (ComboEdit) getControl("entrydef");
            ComboEdit Cmb1 = (ComboEdit) getControl("dimsion");
            List<ComboItem> dimitems = new ArrayList<>(16);
            List<ComboItem> dimitems1 = new ArrayList<>(16);
            getView().setVisible(true, "entrydef", "entryatt");
            getView().setVisible(false, "dimsion", "dimmember");
            DynamicObjectCollection dynamicObjects = searchDim("entity");
            for (DynamicObject doc : dynamicObjects) {
                dimitems1.add(new ComboItem(new LocaleString(doc.getString("name")), doc.get("id").toString()));
            }
            Cmb1.setComboItems(dimitems1);
            // Selecting the entity dimension here sets dimsion so the property list below matches
            // it.
            getModel().setValue("dimsion", dynamicObjects.get(0).get("id"));
            DynamicObjectCollection dcs = searchDefproperty(dynamicObjects.get(0).get("id").toString());
            for (DynamicObject doc : dcs) {
                dimitems.add(new ComboItem(new LocaleString(doc.getString("name")), doc.get("id").toString()));
            }

            Cmb.setComboItems(dimitems);

        }
        if ("3".equals(divideway)) {
            getView().setVisible(false, "dimsion", "dimmember", "entrydef", "entryatt");
        }
    }

    /**
     * A null state lists the model's non-system dimensions. Any non-null state returns the entity
     * dimension by number, whatever the state's value.
     */
    private DynamicObjectCollection searchDim(String state) {
        String selectFields = "id,name,number,shortnumber,membermodel,issysdimension";
        if (state == null) {

            QFilter dimqcf = new QFilter("model", "=", IDUtils.toLong(getView().getFormShowParameter().getCustomParam("model"))).and("issysdimension", "=", 0);
            return QueryServiceHelper.query("epm_dimension", selectFields, new QFilter[]{dimqcf});
        } else {
            QFilter dimqcf = new QFilter("model", "=", IDUtils.toLong(getView().getFormShowParameter().getCustomParam("model"))).and("number", "=", SysDimensionEnum.Entity.getNumber());
            return QueryServiceHelper.query("epm_dimension", selectFields, new QFilter[]{dimqcf});

        }
    }

    /**
     * Looks up the chosen dimension and, if it is not a system dimension, queries the members in
     * the entity named by its membermodel for this model and dimension, ordered by dseq.
     */
    private DynamicObjectCollection searchDimMem() {
        String selectFields = "id,name,number";
        // The dimsion field holds the dimension id; it must not be null here.
        QFilter fdimenId = new QFilter("id", "=", IDUtils.toLong(getModel().getValue("dimsion")));
        QFilter[] filters = {fdimenId};
        DynamicObject doc = QueryServiceHelper.queryOne("epm_dimension", "membermodel,number,issysdimension", filters);
        // System dimensions return null, which setComboBoxValueBydDimMem handles by leaving the
        // combo unchanged.
        if (!doc.getBoolean("issysdimension")) {
            String menberentityid = doc.getString("membermodel");
            QFilter qcf = new QFilter("model", "=", IDUtils.toLong(getView().getFormShowParameter().getCustomParam("model")));
            QFilter qcd = new QFilter("dimension", "=", IDUtils.toLong(getModel().getValue("dimsion")));
            return QueryServiceHelper.query(menberentityid, selectFields, new QFilter[]{qcf, qcd}, "dseq");
        } else {
            return null;
        }
    }

    /**
     * Each write goes through propertyChanged unless the "return" flag is set.
     */
    private void setNull(List<String> nullList) {
        for (String filed : nullList) {
            getModel().setValue(filed, null);
        }
    }

    /**
     * Lists the properties defined on the given dimension within the current model.
     */
    private DynamicObjectCollection searchDefproperty(String id) {
        String selectFiled = "id,name,number";
        QFilter qcf = new QFilter("model", "=", IDUtils.toLong(getView().getFormShowParameter().getCustomParam("model"))).and("dimension", "=", id);
        return QueryServiceHelper.query("eb_dimproperty", selectFiled, new QFilter[]{qcf});
    }

    private Object getFormParam(String param) {
        Object customParam = getView().getFormShowParameter().getCustomParam(param);
        if (customParam == null) {
            return null;
        } else {
            return customParam;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

        // For the account range picker, a model filter is added to the control's existing filters.
        // The same list is used as the picker's list filter, so only accounts of the current model
        // are offered.
        if (((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().equals(ACCOUNTRANG)) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qFilterList = ((BasedataEdit) this.getControl(ACCOUNTRANG)).getQFilters();
            if (qFilterList == null)
                qFilterList = new ArrayList<>(16);
            List<QFilter> modelQFilters = new ArrayList<>(16);
            modelQFilters.add(new QFilter("model", "=", IDUtils.toLong(getView().getFormShowParameter().getCustomParam("model"))));
            qFilterList.addAll(modelQFilters);
            ((BasedataEdit) this.getControl(ACCOUNTRANG)).setQFilters(qFilterList);
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
            beforeF7SelectEvent.setFormShowParameter(showParameter);

            switchDimF7(beforeF7SelectEvent);
        }
    }

    @Override
    public String getCurrentDimNumber(String controlKey) {
        // Only the account range control maps to a dimension; any other key yields null.
        if (ACCOUNTRANG.equals(controlKey)) {
            return SysDimensionEnum.Account.getNumber();
        }
        return null;
    }

    //检查方案名称是否重复,如果新增重复返回true,编辑状态重复排除自身
    private boolean CheckTypeName() {

        // In edit mode the record's own pk is excluded. The model filter uses getModelId, which is
        // 0 when no model is set.
        if (OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus())) {
            if (QueryServiceHelper.exists("eb_costtype",
                    new QFilter[]{new QFilter("typename", "=", getModel().getValue("typename"))
                            .and("id", "!=", IDUtils.toLong(((BaseShowParameter) this.getView().getFormShowParameter()).getPkId()))
                            .and("model", "=", this.getModelId())})) {
                return true;
            }
        } else {
            if (QueryServiceHelper.exists("eb_costtype",
                    new QFilter[]{new QFilter("typename", "=", getModel().getValue("typename"))
                            .and("model", "=", this.getModelId())})) {
                return true;
            }
        }
        return false;
    }

    private String firstCharacterToUpperCase(final String str) {
        // Null or empty input returns null.
        if (kd.bos.util.StringUtils.isEmpty(str)) {
            return null;
        }
        // The whole string is lowercased before the first letter is raised: "ACCOUNT" and
        // "account" both become "Account".
        String newStr = str.toLowerCase();
        Character first = newStr.charAt(0);
        return newStr.replaceFirst(first.toString(), String.valueOf(Character.toUpperCase(first)));
    }

    private void showMutilDimensionF7Form(String number) {
        // Keys with no matching system dimension open nothing.
        SysDimensionEnum dimensionEnum = getSysDimsionEnum(number);
        if (Objects.nonNull(dimensionEnum)) {

            Long modelId = this.getModelId();

            // Opens a multi-select picker for the dimension with the default range type. Root
            // members are selectable only when the member entity is "epm_userdefinedmembertree".
            MemberF7Parameter f8Param = NewF7Utils.multipleF8(modelId,
                    NewF7Utils.getDimension(modelId, dimensionEnum.getNumber()),
                    DynamicObject.class.getName());
            f8Param.setRangeType(F7RangeTypeEnum.DEFAULT);
            if (!"epm_userdefinedmembertree".equals(f8Param.entityNumber())) {
                f8Param.setCanSelectRoot(false);
            }
            List<Map<String, String>> members = getDimmensionRang(number);
            if (members != null && !members.isEmpty()) {
                // Preselects the current range as member id to scope, in stored order. Each
                // entry's scope must parse as an integer or Integer.valueOf throws.
                Map<Long, Integer> selected = Maps.newLinkedHashMapWithExpectedSize(members.size());
                for (Map<String, String> _member : members) {
                    selected.put(IDUtils.toLong(_member.get("id")), Integer.valueOf(_member.get("scope")));
                }
                f8Param.setSelectIds(selected);
            }
            // The dimension key is the callback action id, so closedCallBack knows which fields to
            // update.
            NewF7Utils.openF8(this.getView(), f8Param, new CloseCallBack(this, number));
        }
    }

    private String getDimName(int dseq) {
        // Returns null when no dimension has this dseq in the current model.
        DynamicObject dim = QueryDimensionServiceHelper.getDimByDseq(dseq, getModelId());
        return dim == null ? null : dim.getString("name");
    }

    private SysDimensionEnum getSysDimsionEnum(String number) {
        // Lookup needs the capitalized number, e.g. "year" becomes "Year".
        String newnumber = this.firstCharacterToUpperCase(number);
        return SysDimensionEnum.getEnumByNumber(newnumber);
    }


    /**
     * 获取当前模型id
     */

    @Override
    public Long getModelId() {

        DynamicObject model = (DynamicObject) getModel().getValue("model");
        // Returns 0 when the form has no model, which makes model filters match no model.
        return model == null ? 0L : model.getLong("id");
    }

    private void initPageCache() {
        // Each stored range that parses as a JSON list is cached under the dimension's member tree
        // model plus dseq, the same key setPageCache uses. A range that does not parse is logged,
        // its display text cleared and a tip names the dimension.
        for (String dimNum : dimNumberList) {
            SysDimensionEnum sysDimsionEnum = getSysDimsionEnum(dimNum);
            String jsonString;
            if ("account".equals(dimNum)) {
                jsonString = (String) getModel().getValue(dimNum + "txt_tag");
            } else {
                jsonString = (String) getModel().getValue(dimNum + "rang_tag");
            }
            if (kd.bos.util.StringUtils.isNotEmpty(jsonString)) {

                try {
                    SerializationUtils.fromJsonStringToList(jsonString, Map.class);
                    this.getPageCache().put(sysDimsionEnum.getMemberTreemodel() + sysDimsionEnum.getDseq(), jsonString);
                } catch (Exception e) {
                    log.error(e);
                    this.getModel().setValue(dimNum, "");
                    this.getView().showTipNotification(ResManager.loadResFormat("分析方案的“%1”数据有误，已重置。", "AddCostType_5", "epm-eb-formplugin", getDimName(sysDimsionEnum.getDseq())));
                }
            }
        }
    }

    private List<Map<String, String>> getDimmensionRang(String dimKey) {
        // Account keeps its range in "accounttxt_tag", the others in "<dim>rang_tag".
        String rang = "";
        if ("account".equals(dimKey)) {
            rang = (String) this.getModel().getValue(dimKey + "txt_tag");
        } else {
            rang = (String) this.getModel().getValue(dimKey + "rang_tag");
        }
        if (kd.bos.util.StringUtils.isEmpty(rang)) {
            return null;
        }
        // Only KDBizException is caught here; an empty or missing range returns null before
        // parsing.
        try {
            return SerializationUtils.fromJsonStringToList(rang, Map.class);
        } catch (KDBizException e) {
            log.error(e);
            return null;
        }
    }

    /**
     * 维度范围只对应一个成员时,将该成员同步到对应的基础资料字段
     */
    private void setDimIfOnlyOneNumber(String dimNumber) {

        // All writes run in init mode so they raise no property events; every exit path calls
        // endInit.
        this.getModel().beginInit();

        //获取模型缓存
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
        Model model = modelCache.getModelobj();
        List<Map<String, String>> dimmensionRangList = getDimmensionRang(dimNumber.toLowerCase(Locale.getDefault()));
        List<Member> leafMember = new ArrayList<>(16);
        List<Long> accountMember = new ArrayList<>(16);
        // With no range, the single-member field is cleared, except for account, which has none.
        if (Objects.isNull(dimmensionRangList)) {
            if (!SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                getModel().setValue(dimNumber.toLowerCase() + "bdf", null);
            }
            this.getModel().endInit();
            return;
        }

        for (Map<String, String> memberRang : dimmensionRangList) {
            // Scope "10" entries are looked up as single members. Leaves count as candidates, and
            // so do non-leaf entity members whose parent id is not 0. Account members are
            // collected by id.
            if ("10".equals(memberRang.get("scope"))) {
                Member member = modelCache.getMember(dimNumber, null, memberRang.get("number"));
                if (member.isLeaf()) {
                    leafMember.add(member);
                }
                if (!member.isLeaf() && SysDimensionEnum.Entity.getNumber().equals(dimNumber) && member.getParentId() != 0L) {
                    leafMember.add(member);
                }
                if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                    accountMember.add(member.getId());
                }
            } else {

                // Other scopes expand the member by the numeric scope through the model cache.
                List<Member> memberList = ModelCacheServiceHelper.getMember(model, dimNumber, memberRang.get("number"),
                        Integer.parseInt(memberRang.get("scope")));

                if (!SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                    for (Member member : memberList) {
                        // For the version dimension the member numbered "ACTUAL" is never a
                        // candidate.
                        if ((SysDimensionEnum.Version.getNumber().equals(dimNumber) && "ACTUAL".equals(member.getNumber()))) {
                            continue;
                        }
                        // Leaves count as candidates; for entity every expanded member does. The
                        // scan stops at two, since only an exact count of one matters.
                        if (member.isLeaf() || SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
                            leafMember.add(member);
                            if (leafMember.size() >= 2) {
                                break;
                            }
                        }
                    }
                } else {
                    for (Member member : memberList) {
                        accountMember.add(member.getId());
                    }
                }
            }

            // Account continues through every entry to collect all ids; other dimensions stop once
            // two candidates exist.
            if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                continue;
            }
            if (leafMember.size() >= 2) {
                break;
            }
        }

        // Exactly one candidate is stored in "<dim>bdf". Example: an entity range with one
        // scope-"10" leaf sets entitybdf to its id. A range expanding to three leaves stops at two
        // and clears the field.
        if (leafMember.size() == 1) {

            if (SysDimensionEnum.Entity.getNumber().equals(dimNumber) && SysDimensionEnum.Entity.getNumber().equals(leafMember.get(0).getNumber())) {
                getModel().setValue(dimNumber.toLowerCase() + "bdf", null);
            }
            Member member = leafMember.get(0);

            if (!SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                getModel().setValue(dimNumber.toLowerCase() + "bdf", member.getId());
            }
        } else if (!SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
            getModel().setValue(dimNumber.toLowerCase() + "bdf", null);
        }

        // The account range is overwritten only when at least one id was collected; an empty
        // account range leaves it untouched.
        if (accountMember.size() > 0) {
            getModel().setValue(ACCOUNTRANG, accountMember.toArray());
        }

        this.getModel().endInit();
        // The refresh comes after endInit so the view shows the values written in init mode.
        this.getView().updateView(dimNumber.toLowerCase() + "bdf");
        this.getView().updateView(ACCOUNTRANG);
    }

    private void setPageCache(String dimNumber, String jsonString) {

        SysDimensionEnum sysDimsionEnum = getSysDimsionEnum(dimNumber);
        // A null jsonString stores null, as propertyChanged does when a dimension is cleared.
        this.getPageCache().put(sysDimsionEnum.getMemberTreemodel() + sysDimsionEnum.getDseq(), jsonString);

    }

    private void initCopyPage() {

        // The "id" parameter is cleared first so the copy is applied only once for this show
        // parameter.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String id = (String) formShowParameter.getCustomParam("id");
        formShowParameter.setCustomParam("id", null);
        //根据id查询
        DynamicObject doj = BusinessDataServiceHelper.loadSingle(id, "eb_costtype");
        //将 查询的数据 填充到Model
        //维度成员特殊处理
        getModel().setValue(ACCOUNTRANG, doj.get("accountrang"));
        String text = null;
        String jsonString = null;
        for (String dimNum : dimNumberList) {
            text = doj.getString(dimNum);
            if ("account".equals(dimNum)) {
                jsonString = doj.getString(dimNum + "txt_tag");
            } else {
                jsonString = doj.getString(dimNum + "rang_tag");
            }
            getModel().setValue(dimNum, text.substring(0, text.length() > 50 ? 49 : text.length()));
            // Tags are written in init mode so propertyChanged does not treat them as user edits.
            this.getModel().beginInit();

            if ("account".equals(dimNum)) {
                getModel().setValue(dimNum + "txt_tag", jsonString);
            } else {
                getModel().setValue(dimNum + "rang_tag", jsonString);
            }
            this.getModel().endInit();
            this.getView().updateView(dimNum + "rang_tag");
            setPageCache(dimNum, jsonString);
            setDimIfOnlyOneNumber(firstCharacterToUpperCase(dimNum));
        }
    }

    private void initData(Map<String, Object> map) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        // The account range arrives as a JSON array of id strings and is converted to Long ids for
        // the multi base-data field.
        List<String> accountList = (List<String>) SerializationUtils.fromJsonString(map.get(ACCOUNTRANG).toString(), List.class);
        getModel().setValue(ACCOUNTRANG, IDUtils.toLongs(accountList).toArray());
        String jsonString = null;
        // Cleared so the cached data is applied only once.
        formShowParameter.setCustomParam("cacheData", null);
        for (String dimNum : dimNumberList) {
            // Reset each pass so a dimension missing from the map gets a null tag rather than the
            // previous dimension's tag.
            jsonString = null;
            getModel().setValue(dimNum, map.get(dimNum));

            this.getModel().beginInit();

            if (!"account".equals(dimNum)) {

                if (Objects.nonNull(map.get(dimNum + "rang_tag"))) {
                    jsonString = map.get(dimNum + "rang_tag").toString();
                }
                getModel().setValue(dimNum + "rang_tag", jsonString);
            } else {

                if (Objects.nonNull(map.get(dimNum + "txt_tag"))) {
                    jsonString = map.get(dimNum + "txt_tag").toString();
                }
                getModel().setValue(dimNum + "txt_tag", jsonString);
            }
            this.getModel().endInit();

            if (!"account".equals(dimNum)) {
                this.getView().updateView(dimNum + "rang_tag");
            } else {
                this.getView().updateView(dimNum + "txt_tag");
            }
            setPageCache(dimNum, jsonString);
            // Derives the single-member field from the range just restored, as closedCallBack does
            // after a pick.
            setDimIfOnlyOneNumber(firstCharacterToUpperCase(dimNum));

        }
    }
}
