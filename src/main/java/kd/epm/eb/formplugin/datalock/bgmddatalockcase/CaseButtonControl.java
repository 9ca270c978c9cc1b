/*
 * Keeps a row of generated buttons on a data-lock form, one slot per saved lock case of the
 * selected model, with keys "autobutton_1", "autobutton_2" and so on. The slot list is built once
 * with spare empty slots, because controls cannot be added later; empty slots are hidden and get
 * filled as cases are created. The list is stored as JSON in the page cache under
 * "casePageCacheList" so later requests can restore it. "currCaseKey" in the page cache holds the
 * highlighted button. Clicking a button highlights it and copies the stored case into the form
 * model.
 */
package kd.epm.eb.formplugin.datalock.bgmddatalockcase;

import com.fasterxml.jackson.core.type.TypeReference;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ButtonAp;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.model.utils.ModelUtil;

public class CaseButtonControl implements DataLockConstant, DataLockPageCache, ClickListener {


    public static final Log log=LogFactory.getLog(CaseButtonControl.class);


    private IFormView view;

    private AbstractDataLockPlugin plugin;

    /**
     * Read by reflection in loadCustomControlMetas; used only when the list must be built without
     * a view.
     */
    private String formId;

    /**
     * Built once and reused, so the metadata and runtime panels share the same slot keys.
     */
    FlexPanelAp headPanelAp;


    /**
     * In-memory copy of the slots, loaded lazily by getCasePageCacheList. Every change must be
     * written back to the page cache or it is lost on the next request.
     */
    List<CasePageCache> casePageCacheList;


    public CaseButtonControl(AbstractDataLockPlugin plugin, IFormView view) {

        this.plugin = plugin;
        this.view = view;

    }

    /**
     * Reads formId from the event's non-public "formConfig" field; any failure is swallowed and
     * leaves formId null. This must happen before createDynamicPanel, because with no view the
     * slot list is built from the model picked for formId. The button items then go into a
     * container keyed "myfieldcontainer", which initButton looks up later.
     */
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        try {
            Field formConfigField = ((Object) e).getClass().getDeclaredField("formConfig");

            ReflectionUtils.makeAccessible(formConfigField);

            Map<String, Object> formConfig = (Map) formConfigField.get(e);
            this.formId = (String) formConfig.get("formId");

        } catch (Exception e1) {
        }

        FlexPanelAp headAp = this.createDynamicPanel();
        Map<String, Object> mapHead = new HashMap<>();
        mapHead.put("id", "myfieldcontainer");
        mapHead.put("items", headAp.createControl().get("items"));
        e.getItems().add(mapHead);
    }

    /**
     * Reloads the cases for a newly chosen model into the same number of slots, since only those
     * button keys exist on the page. For example, 63 slots and 5 cases give autobutton_1 to 5
     * filled and 6 to 63 hidden. Each button is reset to the default style first, so only the
     * default case stays highlighted. With no default case, the case fields are cleared and
     * bizmodel gets the model's default business model when ModelUtil.isBGModel is true.
     */
    public void modelUpdate(long modelId) {
        Map<String, Object> defaultStyle = getDefaultStyle();
        Map<String, Object> highLightStyle = getHighLightStyle();
        List<CasePageCache> lastCasePageCache = getCasePageCacheList();
        int btnSize = lastCasePageCache.size();
        casePageCacheList = buildCasePageCacheList(btnSize, modelId);
        view.getPageCache().put("casePageCacheList", JsonUtils.getJsonString(casePageCacheList));
        CasePageCache defaultCase = null;
        for (CasePageCache casePageCache : casePageCacheList) {
            plugin.getView().updateControlMetadata(casePageCache.getBtnKey(), defaultStyle);
            if (casePageCache.getId() == null) {
                view.setVisible(false, casePageCache.getBtnKey());
                continue;
            }
            view.setVisible(true, casePageCache.getBtnKey());
            if (casePageCache.isDefaul()) {
                defaultCase = casePageCache;
                plugin.getView().updateControlMetadata(casePageCache.getBtnKey(), highLightStyle);
            }
            Map<String, Object> map = new HashMap<>();
            map.put("text",new LocaleString(casePageCache.getName()));
            plugin.getView().updateControlMetadata(casePageCache.getBtnKey(),map);
        }

        if (defaultCase != null) {
            setCaseByCaseId(defaultCase.getId());
            view.getPageCache().put("currCaseKey", defaultCase.getBtnKey());
        } else {
            plugin.reset = true;
            IDataModel model = view.getModel();

            if (ModelUtil.isBGModel(modelId)) {
                DynamicObject val = NewEbAppUtil.getDefaultObj("eb_businessmodel", modelId);
                model.setValue("bizmodel", val);
            } else {
                model.setValue("bizmodel", null);
            }

            model.setValue("entityview", null);
            model.setValue("period", null);
            model.setValue("version", null);
            model.setValue("datatype", null);
            model.setValue("audittrail", null);
            model.setValue("casename", null);
            view.getPageCache().remove("currCaseKey");
        }

    }

    /**
     * Copies the runtime buttons into "myfieldcontainer" and indexes them, so that
     * updateControlMetadata and setVisible can reach them by key. It returns the case flagged as
     * default, or null, for the caller to apply.
     */
    public CasePageCache initButton() {

        FlexPanelAp dynamicPanel = createDynamicPanel();
        Container myFldPanel = (Container) plugin.getView().getControl("myfieldcontainer");
        myFldPanel.getItems().addAll(((Container) dynamicPanel.buildRuntimeControl()).getItems());
        plugin.getView().createControlIndex(myFldPanel.getItems());

        Map<String, Object> fieldMap = getDefaultStyle();

        Map<String, Object> highLightStyle = getHighLightStyle();

        List<CasePageCache> casePageCacheList = getCasePageCacheList();
        CasePageCache defaultCase = null;
        for (CasePageCache casePageCache : casePageCacheList) {
            plugin.getView().updateControlMetadata(casePageCache.getBtnKey(), fieldMap);
            if (casePageCache.getId() == null) {
                view.setVisible(false, casePageCache.getBtnKey());
                continue;
            }
            if (casePageCache.isDefaul()) {
                defaultCase = casePageCache;
                plugin.getView().updateControlMetadata(casePageCache.getBtnKey(), highLightStyle);
            }
        }
        return defaultCase;

    }

    /**
     * Also replaces the casePageCacheList field as a side effect. Cases come newest-modified
     * first, and keys are numbered from 1, so index ends at the case count plus one. A null or
     * zero modelId runs no query and yields only empty slots.
     */
    private List<CasePageCache> buildCasePageCacheList(Integer preBtnSize, Long modelId) {
        DynamicObjectCollection caseColl = null;
        casePageCacheList = new ArrayList<>(16);
        if (modelId != null && modelId != 0L) {
            QFBuilder qfBuilder = QFBuilder.newQFilter();
            qfBuilder.add("model", "=", modelId);
            caseColl = QueryServiceHelper.query("bgmd_datalockcase", "id,name,default", qfBuilder.toArray(), "modifydate desc");
        }
        int index = 1;
        if (caseColl != null) {
            for (DynamicObject caseDoj : caseColl) {
                CasePageCache casePageCache = new CasePageCache();
                casePageCache.setBtnKey("autobutton_" + index++);
                casePageCache.setId(caseDoj.getLong("id"));
                casePageCache.setName(caseDoj.getString("name"));
                casePageCache.setDefaul(caseDoj.getBoolean("default"));
                casePageCacheList.add(casePageCache);
            }
        }
        // With a known slot count, the list is padded up to that count. Otherwise 60 spare slots
        // follow the cases; for example, 2 cases give 62 slots, autobutton_3 to autobutton_62
        // empty.
        if (preBtnSize != null) {

            // The tip appears when the case count is not below the existing slot count.
            if (preBtnSize < index) {
                view.showTipNotification(ResManager.loadKDString("当前页面出现问题，请重新进入页面。", "DataLockService_6", "epm-eb-common"));
            }

            while (index <= preBtnSize) {
                CasePageCache casePageCache = new CasePageCache();
                casePageCache.setBtnKey("autobutton_" + index++);
                casePageCacheList.add(casePageCache);
            }
        } else {
            for (int i = 0; i < 60; i++) {
                CasePageCache casePageCache = new CasePageCache();
                casePageCache.setBtnKey("autobutton_" + index++);
                casePageCacheList.add(casePageCache);
            }
        }
        return casePageCacheList;
    }

    /**
     * Adds one button per slot, empty slots included, so that hidden buttons exist for newButton
     * to reveal.
     */
    private FlexPanelAp createDynamicPanel() {

        if (headPanelAp == null) {
            List<CasePageCache> casePageCacheList = getCasePageCacheList();
            headPanelAp = new FlexPanelAp();
            headPanelAp.setKey("headAp");
            for (CasePageCache casePageCache : casePageCacheList) {
                ButtonAp buttonAp = getButtonAp(casePageCache);
                headPanelAp.getItems().add(buttonAp);
            }
        }
        return headPanelAp;
    }

    /**
     * Without a view there is no page cache, so the list is built from the query each time the
     * field is unset. With a view, the cached JSON is preferred; it is built and stored on first
     * use.
     */
    private List<CasePageCache> getCasePageCacheList() {

        if (casePageCacheList == null) {
            if (view == null) {
                Long modelId = plugin.getSpecialUserSelectModelId(formId);
                casePageCacheList = buildCasePageCacheList(null, modelId);
            } else {
                String pageCacheCase = view.getPageCache().get("casePageCacheList");
                if (StringUtils.isEmpty(pageCacheCase)) {
                    Long modelId = plugin.getSpecialUserSelectModelId();
                    casePageCacheList = buildCasePageCacheList(null, modelId);
                    view.getPageCache().put("casePageCacheList", JsonUtils.getJsonString(casePageCacheList));
                } else {
                    casePageCacheList = JsonUtils.readValue(pageCacheCase, new TypeReference<List<CasePageCache>>() {
                    });
                }
            }
        }
        return casePageCacheList;
    }

    /**
     * Id and key are both the slot key; empty slots get a button with a null name.
     */
    private ButtonAp getButtonAp(CasePageCache casePageCache) {
        ButtonAp buttonAp = new ButtonAp();
        buttonAp.setId(casePageCache.getBtnKey());
        buttonAp.setKey(casePageCache.getBtnKey());
        buttonAp.setName(new LocaleString(casePageCache.getName()));
        return buttonAp;
    }

    /**
     * Every requested key becomes a Button that reports clicks to this object, so click and
     * beforeClick run here.
     */
    public void onGetControl(OnGetControlArgs source) {

        Button button = new Button();
        button.setKey(source.getKey());
        button.setView(plugin.getView());
        button.addClickListener(this);
        source.setControl(button);
    }

    public void beforeClick(BeforeClickEvent evt) {
        plugin.beforeClick(evt);

    }

    /**
     * Clicking the button that is already current does nothing. setButtonColor must run before
     * "currCaseKey" is overwritten, because it reads the old key to remove its highlight.
     */
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (key.startsWith("autobutton_")) {

            String lastKey = plugin.getPageCache().get("currCaseKey");
            if (lastKey == null || !lastKey.equals(key)) {

                setButtonColor(key);
                setCaseByBtnKey(key);
                plugin.getPageCache().put("currCaseKey", key);
            }
        }

    }

    /**
     * An empty slot or an unknown key has no case id and leaves the form unchanged.
     */
    public void setCaseByBtnKey(String btnKey) {


        Long caseId = getCaseId(btnKey);

        if (caseId != null) {
            setCaseByCaseId(caseId);
        }

    }

    /**
     * Loads the full case record and copies its model, dimension selections and name into the
     * form. Any exception during the copy is logged and shown to the user instead of being thrown.
     */
    public void setCaseByCaseId(Long id) {
        DynamicObject doj = BusinessDataServiceHelper.loadSingle(id, "bgmd_datalockcase");
        plugin.reset = true;
        IDataModel model = view.getModel();
        try {
            model.setValue("model", doj.getDynamicObject("model"));
            model.setValue("bizmodel", doj.getDynamicObject("bizmodel"));
            model.setValue("entityview", doj.getDynamicObject("entityview"));
            model.setValue("period", doj.getDynamicObjectCollection("period"));
            model.setValue("version", doj.getDynamicObjectCollection("version"));
            model.setValue("datatype", doj.getDynamicObjectCollection("datatype"));
            model.setValue("audittrail", doj.getDynamicObjectCollection("audittrail"));
            model.setValue("casename", doj.getString("name"));
        }catch(Exception e){
            log.error(e);
            view.showErrorNotification(e.getMessage());
        }

    }

    /**
     * The previous button loses its highlight before the new one gains it, so at most one button
     * looks selected.
     */
    private void setButtonColor(String key) {
        this.changeLastButtonColor();
        Map<String, Object> fieldMap = getHighLightStyle();
        plugin.getView().updateControlMetadata(key, fieldMap);
    }

    private void changeLastButtonColor() {

        String caseName = plugin.getPageCache().get("currCaseKey");
        if (StringUtils.isNotEmpty(caseName)) {
            Map<String, Object> fieldMap = getDefaultStyle();
            plugin.getView().updateControlMetadata(caseName, fieldMap);
        }
    }

    /**
     * A fresh map is built on each call, so callers such as updateControlName can add "text"
     * without changing other callers' styles.
     */
    private Map<String, Object> getHighLightStyle() {
        Map<String, Object> fieldMap = new HashMap<>();
        fieldMap.put("fc", "#ffffff");
        fieldMap.put("bc", "#6AABF6");
        return fieldMap;
    }

    /**
     * The same nested map is stored under both "s" and "h".
     */
    private Map<String, Object> getDefaultStyle() {
        Map<String, Object> fieldMap = new HashMap<>();
        fieldMap.put("fc", "#3E7CD1");
        fieldMap.put("bc", "#F3F9FF");
        HashMap<String, Object> map2 = new HashMap<>();
        HashMap<String, Object> map3 = new HashMap<>();
        map2.put("b", map3);
        map3.put("r", "1px_solid_#A6C7EE");
        map3.put("l", "1px_solid_#A6C7EE");
        map3.put("t", "1px_solid_#A6C7EE");
        map3.put("b", "1px_solid_#A6C7EE");
        HashMap<String, Object> map4 = new HashMap<>();
        map4.put("l", "10px");
        map4.put("r", "10px");
        map2.put("m", map4);
        fieldMap.put("s", map2);
        fieldMap.put("h", map2);
        return fieldMap;
    }

    /**
     * Puts the new case in the first empty slot, which follows all filled slots, and makes it the
     * current button. If every slot is taken, nothing changes except the tip, though the list is
     * still written back.
     */
    public void newButton(DataLockCase dataLockCase) {
        List<CasePageCache> casePageCacheList = getCasePageCacheList();
        boolean hasUpdate = false;
        for (CasePageCache casePageCache : casePageCacheList) {
            if (casePageCache.getId() != null) {
                continue;
            }
            casePageCache.setId(dataLockCase.getId());
            casePageCache.setName(dataLockCase.getName());
            view.setVisible(true, casePageCache.getBtnKey());
            this.changeLastButtonColor();

            updateControlName(casePageCache);
            view.getPageCache().put("currCaseKey", casePageCache.getBtnKey());
            hasUpdate = true;
            break;
        }
        view.getPageCache().put("casePageCacheList", JsonUtils.getJsonString(casePageCacheList));
        if (!hasUpdate) {
            view.showTipNotification(ResManager.loadKDString("当前页面出现问题，请重新进入页面。", "DataLockService_6", "epm-eb-common"));
        }
    }

    /**
     * The renamed button also receives the highlight style.
     */
    private void updateControlName(CasePageCache casePageCache) {
        Map<String, Object> fieldMap = getHighLightStyle();
        fieldMap.put("text", new LocaleString(casePageCache.getName()));
        plugin.getView().updateControlMetadata(casePageCache.getBtnKey(), fieldMap);
    }

    /**
     * Matches on case id, so dataLockCase must carry a non-null id. A case with no slot leaves
     * every button unchanged.
     */
    public void updateButton(DataLockCase dataLockCase) {
        List<CasePageCache> casePageCacheList = getCasePageCacheList();
        for (CasePageCache casePageCache : casePageCacheList) {
            if (dataLockCase.getId().equals(casePageCache.getId())) {
                casePageCache.setName(dataLockCase.getName());
                updateControlName(casePageCache);
                break;
            }
        }
        view.getPageCache().put("casePageCacheList", JsonUtils.getJsonString(casePageCacheList));
    }

    /**
     * Returns null for an empty key, an unknown key, or an empty slot.
     */
    public Long getCaseId(String caseKey) {
        if (org.apache.commons.lang3.StringUtils.isEmpty(caseKey)) return null;
        List<CasePageCache> casePageCacheList = getCasePageCacheList();
        Optional<CasePageCache> firstOptional = casePageCacheList.stream().filter(casePageCache1 -> caseKey.equals(casePageCache1.getBtnKey())).findFirst();
        if (firstOptional.isPresent()) {
            CasePageCache casePageCache = firstOptional.get();
            return casePageCache.getId();
        }
        return null;
    }

    /**
     * Closes the gap left by a deleted case by moving every later case up one slot, then hides the
     * last filled slot. For example, A, B, C, empty with autobutton_2 deleted: slot 2 takes C,
     * slot 3 is cleared and hidden, leaving A, C. An unknown key changes nothing. caseKey must not
     * be null, and "currCaseKey" is not updated here.
     */
    public void deleteButton(String caseKey) {
        List<CasePageCache> casePageCacheList = getCasePageCacheList();

        CasePageCache preCase = null;

        for (int i = 0; i < casePageCacheList.size(); i++) {
            CasePageCache casePageCache = casePageCacheList.get(i);
            if (caseKey.equals(casePageCache.getBtnKey())) {

                Map<String, Object> fieldMap = getDefaultStyle();
                plugin.getView().updateControlMetadata(casePageCache.getBtnKey(), fieldMap);
                preCase = casePageCache;
            }

            // On the matching slot itself, preCase is that slot, so it copies its own values
            // before the shift starts. Empty slots are skipped so they cannot fill the gap.
            if (preCase != null) {
                if (casePageCache.getId() == null) {
                    continue;
                }
                preCase.setId(casePageCache.getId());
                preCase.setName(casePageCache.getName());
                Map<String, Object> map = new HashMap<>();
                map.put("text",new LocaleString(preCase.getName()));
                plugin.getView().updateControlMetadata(preCase.getBtnKey(),map);
                preCase = casePageCache;

            }
        }
        if (preCase != null) {
            preCase.setId(null);
            preCase.setName(null);
            view.setVisible(false, preCase.getBtnKey());
        }
        view.getPageCache().put("casePageCacheList", JsonUtils.getJsonString(casePageCacheList));
    }
}
