/*
 * Lets a user split the dimensions of a fixed budget template among three panels (viewpoint, page,
 * and row/column), and writes that split back into the template model. Each dimension is held as a
 * map of id, name, number, short number, member tree model, seq, sign (the control key) and panel.
 * The maps live as one JSON list in the page cache under "allPoint", and every panel rebuild,
 * drag-drop, F7 callback and save reads and rewrites that list. afterCreateNewData either lays out
 * defaults or restores a saved template, building controls at runtime and registering matching
 * text fields on a cloned entity type. A successful confirm fills the template model, stores it in
 * the parent page cache, and returns it as JSON before closing.
 */
package kd.epm.eb.formplugin.template;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.template.TemplateFormulaUtil;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.template.FormulaTypeEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.sonmodel.BgmdMainSubControlHelper;
import kd.epm.eb.common.utils.DataEntityUtils;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.model.serviceHelper.QueryDimensionServiceHelper;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.serializer.FixtemplateSerializerUtil;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.DefaultPageDimensionEntry;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.viewpointdim.DefaultViewPointDimensionEntry;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Form plugin behind the dimension-setting dialog. Its instance fields only cache values for the
 * current request; anything that must survive between requests goes into the page cache.
 */
public class BgFixTemplateDimSettingPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * Control keys of the three layout panels; a map's "panel" value is always one of these three
     * strings.
     */
    protected static final String VIEWPANEL = "panel1";
    private static final String PAGEPANEL = "panel2";
    private static final String RANKPANEL = "panel3";
    /**
     * Page cache key of the JSON list of dimension maps; getPointEntry builds it on first use.
     */
    protected static final String ALL = "allPoint";
    /**
     * Parent page cache key; the value "1" marks the template as already edited, and
     * fillBack2TemplateModel writes it.
     */
    private static final String ISEDIT = "edit";
    /**
     * Sign suffixes: viewpoint signs end with VIEWSIGN and row/column signs with RANKSIGN; page
     * signs built here carry no suffix, and PAGEPOR is only stripped or appended when fields are
     * registered or signs are rewritten.
     */
    private static final String VIEWSIGN = "s";
    private static final String RANKSIGN = "t";
    private static final String PAGEPOR = "p";
    /**
     * Numbers of all model dimensions, refilled whenever getAllDims rebuilds allDims.
     */
    private Set<String> dimNumbers = new HashSet<>(16);
    /**
     * Dimensions of the template's dataset, loaded lazily by getAllDims and also kept as
     * serialized bytes in the page cache under "allDims".
     */
    private List<IDimension> allDims;
    /**
     * Dimension numbers to leave out of the layout, filled by initEbHideDims before any maps are
     * built.
     */
    private Set<String> eb_hideDim = new HashSet<>(16);
    private static final String BGTEMPLATE_INFO = "bgtemplate_info";
    private static final String TEMPLATE_MODEL = "TemplateModel";
    private static final String USERDEFINE_MEMBERTREE_MODEL = "epm_userdefinedmembertree";
    /**
     * Template being edited, memoized by getTemplateModel for the rest of the request.
     */
    protected ITemplateModel templateModel;
    /**
     * Entity metadata of this form, read once per plugin instance in bindCtrlMapping.
     */
    private EntityMetadata entityMeta = null;

    /**
     * Runs on every request and re-registers the runtime fields recorded in the page cache, so
     * that dynamic control keys have properties on this request's entity type.
     */
    @Override
    public void initialize() {
        super.initialize();
        bindCtrlMapping();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
        addClickListeners("btn_confirm", "btn_cancel", "setfilterdim");
    }

    /**
     * Chooses between a fresh layout and restoring a saved one. The order matters: hidden
     * dimensions must be known before any maps are built, and the maps must be cached before the
     * panels are rendered and the fields bound.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initEbHideDims();
        ITemplateModel template = getTemplateModel();
        // Fresh layout when the template is not in edit state, or when it has saved no viewpoint,
        // page or row/column dimensions at all.
        if (!isEditState() || (template.getViewpointmembentry().size() <= 0
                && template.getPagemembentry().size() <= 0
                && template.getRowcolDims().size() <= 0)) {
            loadAllDim();
            initPageViewPanel("view");
            initPageViewPanel("page");
            initPageViewPanel("rank");
            bindCtrlMapping();
            setDefaultValue();
            setRankValue();
            setDraggable();
        } else {
            // Restore path: viewpoint, page and row/column maps are appended to the cached list in
            // that order. Dimensions added to the model since the save are then added to the
            // viewpoint panel, before the fields are bound and the stored members are shown.
            loadViewPointEntryNew(template);
            loadPagePointEntry(template);
            loadAreaPointEntry(template);
            checkAndLoadNewDims();
            bindCtrlMapping();
            setTextValue();
            initData();
            setDraggable();
            TemplateHelper.loadFilterDimsCache(template, getPageCache());
        }
        // Publishes this dialog's page id in the parent view's page cache under "pageid".
        IPageCache pageCache = (IPageCache) this.getView().getParentView().getService(IPageCache.class);
        pageCache.put("pageid", this.getView().getPageId());
    }

    /**
     * Row/column controls only label a dimension: each sign ending in "t" gets the dimension name
     * as its text and is disabled, so it cannot be edited or clicked.
     */
    private void setRankValue() {
        List<Map<String, String>> list = getPointEntry();
        for (Map<String, String> map : list) {
            if (map.get("sign").endsWith("t")) {
                getModel().setValue(map.get("sign"), map.get("name"));
                getView().setEnable(false, map.get("sign"));
            }
        }
    }

    /**
     * Puts dataset dimensions that are missing from the saved layout into the viewpoint panel.
     * Hidden dimensions are skipped. Each new dimension gets a viewpoint entry in the template
     * model with a default member.
     */
    private void checkAndLoadNewDims() {
        List<Map<String, String>> listBeforeCheck = getPointEntry();
        List<Map<String, String>> listNewDims = new ArrayList<>();

        if (getAllDims() != null && listBeforeCheck != null) {
            Set<String> dimsBefore = new HashSet<>(16);
            // Collects the dimension numbers already laid out, so that a dimension already placed
            // in any panel is not added twice.
            listBeforeCheck.forEach(map -> {
                dimsBefore.add(map.get("number"));
            });

            getAllDims().forEach(dim -> {
                if (!dimsBefore.contains(dim.getNumber()) && !eb_hideDim.contains(dim.getNumber())) {
                    Map<String, String> map = new HashMap<>();
                    map.put("id", dim.getId() + "");
                    map.put("name", dim.getName());
                    map.put("number", dim.getNumber());
                    map.put("shortnumber", dim.getShortNumber());
                    map.put("entity", dim.getMemberModel());
                    map.put("seq", dim.getDSeq() + "");
                    // Sign is member tree model + dseq + "s". For example, model M with dseq 7
                    // gives "M7s", which initPageViewPanel("view") turns into a control.
                    map.put("sign", dim.getMemberModel() + dim.getDSeq() + VIEWSIGN);
                    map.put("panel", VIEWPANEL);
                    listNewDims.add(map);
                }
            });

            if (!listNewDims.isEmpty()) {
                listNewDims.forEach(newDim -> {
                    IViewPointDimensionEntry viewPointDimensionEntry = new DefaultViewPointDimensionEntry();
                    IDimension dimension = new DefaultDimension();
                    dimension.setNumber(newDim.get("number"));
                    IDimensionMember dimensionMember = new DefaultDimMember();
                    // The member number depends on the main/sub control check. When it passes, the
                    // member number equals the dimension number; otherwise it is the short number
                    // plus "None", so short number "C1" gives "C1None".
                    if (BgmdMainSubControlHelper.getInstance().checkTemplateNewDimIsCollect(getModelId(),
                            templateModel.getTemplateBaseInfo().getId())) {
                        dimensionMember.setNumber(newDim.get("number"));
                    } else {
                        dimensionMember.setNumber(newDim.get("shortnumber") + "None");
                    }

                    viewPointDimensionEntry.setDimension(dimension);
                    viewPointDimensionEntry.setMember(dimensionMember);
                    getTemplateModel().getViewpointmembentry().add(viewPointDimensionEntry);
                });
                // New dimensions come first in the rewritten list, followed by the existing
                // entries in their previous order.
                listNewDims.addAll(listBeforeCheck);
                getPageCache().put(ALL, SerializationUtils.toJsonString(listNewDims));
                // Only the viewpoint panel is rebuilt, because the new maps all belong to it.
                initPageViewPanel("view");
            }

        }
    }

    /***
     * 视点固定成员初始化
     * @param varNumberNameMap
     */
    private void initDataViewpointNew(Map<String, Map<String, String>> varNumberNameMap) {
        BgFixTemplateDimSettingVarPlugin.getInstance().initDataViewpintVar(varNumberNameMap, this, getModel());
    }

    /**
     * Shows the members saved for viewpoint and page dimensions. The variable id/number map is
     * fetched once and shared by both, so that variable members display their variable names
     * instead of raw member data.
     */
    private void initData() {
        Map<String, Map<String, String>> varNumberNameMap = null;
        varNumberNameMap = TemplateVarCommonUtil.getVarIDNumberMap("isNeedVar",
                getTemplateModel().getModelId());
        initDataViewpointNew(varNumberNameMap);//视点固定成员 初始化


        // Page dimensions no longer in the dataset, or unknown to getDimByNumber, are skipped and
        // get no cached members.
        if (getTemplateModel().getPagemembentry() != null) {
            int size = getTemplateModel().getPagemembentry().size();
            for (int i = 0; i < size; i++) {
                String dimNumber = getTemplateModel().getPagemembentry().get(i).getDimension().getNumber();
                IDimension dimension = getDimByNumber(dimNumber);
                if (dimension != null && getDimNumbers().contains(dimNumber)) {
                    List<IDimensionMember> members = getTemplateModel().getPagemembentry().get(i).getMembers();
                    List<Map<String, String>> list = new ArrayList<>(members.size());
                    StringBuilder sb = new StringBuilder();
                    for (int j = 0; j < members.size(); j++) {
                        // The member record may be null, for example when the saved number is a
                        // variable. id and name then start as null, and
                        // TemplateVarUtil.getVarNameID derives them from the variable map.
                        DynamicObject member = QueryDimensionServiceHelper.getMemberMsgByNumber(
                                getTemplateModel().getModelId(), members.get(j).getNumber(), dimension.getMemberModel(), dimension.getId());
                        Map<String, String> map = new HashMap<>(16);
                        String id = member == null ? null : member.getString("id");
                        String number = String.valueOf(members.get(j).getNumber());
                        String name = member == null ? null : member.getString("name");
                        map.put("scope", String.valueOf(members.get(j).getScope()));
                        map.put("number", number);
                        map.put("id", TemplateVarUtil.getVarNameID(false, dimNumber, number, id, varNumberNameMap));
                        map.put("name", TemplateVarUtil.getVarNameID(true, dimNumber, number, name, varNumberNameMap));
                        list.add(map);
                        buildMultiSelectF7ReturnValue(sb, map.get("name"),
                                members.get(j).getScope());
                    }
                    // The key is member tree model + dseq with no suffix, matching the signs built
                    // by loadPagePointEntry. Tree model X with dseq 3 gives "X3". The member list
                    // is cached under that key, which is where closedCallBack and
                    // fillBack2TemplateModel read page members.
                    String entity = SysDimensionEnum.getMemberTreemodelByNumber(dimNumber);
                    String seq = dimension.getDSeq() + "";
                    entity += seq;
                    if (StringUtils.isNotEmpty(sb.toString())) {
                        getModel().setValue(entity, getMultiSelectF7ReturnValue(sb));
                    }
                    getPageCache().put(entity, SerializationUtils.toJsonString(list));

                }
            }
        }

    }

    /**
     * 去掉末尾逗号，得到多选显示文本
     *
     * @param sb
     * @return
     */
    private String getMultiSelectF7ReturnValue(StringBuilder sb) {
        if (sb == null || sb.length() == 0) {
            return " ";
        }
        return sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "";
    }

    /**
     * Appends one member to the display buffer. Scope 0 or ONLY gives "name,". Any other scope
     * appends the localized connector and the range name before the comma.
     */
    private void buildMultiSelectF7ReturnValue(StringBuilder sb, String name, int val) {
        if (val == 0 || RangeEnum.getRangeByVal(val) == RangeEnum.ONLY) {
            sb.append(name).append(',');
        } else {
            sb.append(name).append(ResManager.loadKDString("的", "BgFixTemplateDimSettingPlugin_0",
                    "epm-eb-formplugin", new Object[0])).append(RangeEnum.getRangeByVal(val).getName()).append(',');
        }
    }

    /**
     * 加载模板上保存的视点成员到UI
     *
     * @param template
     */
    private void loadViewPointEntryNew(ITemplateModel template) {
        BgFixTemplateDimSettingVarPlugin.getInstance().loadViewPointEntryVar(template, this);
    }

    /**
     * Appends the template's saved page dimensions to the cached list with panel "panel2" and sign
     * = member tree model + seq. It renders them into "pagepanel" as editable text fields and
     * records their keys under "pageFields" for bindCtrlMapping.
     */
    private void loadPagePointEntry(ITemplateModel template) {
        FlexPanelAp pageviewpanel = new FlexPanelAp();
        pageviewpanel.setKey("pagepanel");
        List<Map<String, String>> list = new ArrayList<>();
        if (template.getPagemembentry().size() > 0) {
            int size = template.getPagemembentry().size();
            for (int i = 0; i < size; i++) {
                IPageDimensionEntry pe = template.getPagemembentry().get(i);
                String dimNumber = pe.getDimension().getNumber();
                IDimension dimension = getDimByNumber(dimNumber);
                if (dimension != null && getDimNumbers().contains(dimNumber)) {
                    Map<String, String> map = new HashMap<>();
                    String memberTreeModel = SysDimensionEnum.getMemberTreemodelByNumber(dimNumber);
                    map.put("id", dimension.getId() + "");
                    map.put("name", dimension.getName());
                    map.put("number", dimNumber);
                    map.put("shortnumber", dimension.getShortNumber());
                    map.put("entity", memberTreeModel);
                    String seq = dimension.getDSeq() + "";
                    map.put("seq", seq);
                    map.put("sign", memberTreeModel + seq);
                    map.put("panel", PAGEPANEL);
                    list.add(map);
                }
            }
        }

        // getPointEntry returns a fresh copy, so the appended list must be written back under ALL
        // for later calls to see it.
        List<Map<String, String>> allp = getPointEntry();
        allp.addAll(list);
        getPageCache().put(ALL, SerializationUtils.toJsonString(allp));
        addF7Items(pageviewpanel, list, false, false);
        updateControlMetadata("pagepanel", pageviewpanel.createControl());
        StringBuilder sb = new StringBuilder();
        // Only keys that pass checkControlKey are recorded. They are joined with ";" and the
        // trailing separator is removed, so [a, b] is stored as "a;b".
        for (ControlAp<?> ap : pageviewpanel.getItems()) {
            if (checkControlKey(ap.getKey())) {
                sb.append(ap.getKey()).append(";");
            }
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        getPageCache().put("pageFields", sb.toString());
    }

    /**
     * Same as loadPagePointEntry for the saved row/column dimensions, with signs ending in "t" and
     * panel "panel3". The panel is rendered and "rankFields" written only when at least one
     * row/column dimension survives the dataset filter.
     */
    private void loadAreaPointEntry(ITemplateModel template) {
        FlexPanelAp rankpanel = new FlexPanelAp();
        rankpanel.setKey("rankpanel");
        List<Map<String, String>> ranklist = new ArrayList<>();
        if (template.getRowcolDims() != null) {
            for (String dimNumber : template.getRowcolDims()) {
                IDimension dimension = getDimByNumber(dimNumber);
                if (dimension != null && getDimNumbers().contains(dimNumber)) {
                    Map<String, String> map = new HashMap<>();
                    String memberTreeModel = SysDimensionEnum.getMemberTreemodelByNumber(dimNumber);
                    map.put("id", dimension.getId() + "");
                    map.put("name", dimension.getName());
                    map.put("number", dimension.getNumber());
                    map.put("shortnumber", dimension.getShortNumber());
                    map.put("entity", memberTreeModel);
                    String seq = dimension.getDSeq() + "";
                    map.put("seq", seq);
                    map.put("sign", memberTreeModel + seq + RANKSIGN);
                    map.put("panel", RANKPANEL);
                    ranklist.add(map);
                }
            }
        }
        List<Map<String, String>> allp = getPointEntry();
        allp.addAll(ranklist);
        getPageCache().put(ALL, SerializationUtils.toJsonString(allp));
        if (ranklist.size() > 0) {
            addF7Items(rankpanel, ranklist, true, true);
            updateControlMetadata("rankpanel", rankpanel.createControl());
            StringBuilder sb = new StringBuilder();

            for (ControlAp<?> ap : rankpanel.getItems()) {
                if (checkControlKey(ap.getKey())) {
                    sb.append(ap.getKey()).append(";");
                }

            }
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }
            getPageCache().put("rankFields", sb.toString());
        }
    }

    /**
     * Builds the default layout for every visible dataset dimension. Entity, DataType and Version
     * go to the page panel with no sign suffix. Account and BudgetPeriod go to row/column with
     * suffix "t". Everything else goes to the viewpoint panel with "s". For example, tree model M
     * with seq 5 in the viewpoint panel gets sign "M5s".
     */
    private void loadAllDim() {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        List<Dimension> dims = modelCacheHelper.getDimensionList(getTemplateModel().getTemplateBaseInfo().getDatasetID());
        Set<String> defaultPageDims = new HashSet<>(16);
        defaultPageDims.add(SysDimensionEnum.Entity.getNumber());
        defaultPageDims.add(SysDimensionEnum.DataType.getNumber());
        defaultPageDims.add(SysDimensionEnum.Version.getNumber());
        Set<String> defaultRankDims = new HashSet<>(16);
        defaultRankDims.add(SysDimensionEnum.Account.getNumber());
        defaultRankDims.add(SysDimensionEnum.BudgetPeriod.getNumber());
        List<Map<String, String>> list = new ArrayList<>(dims.size());
        for (Dimension d : dims) {
            if (eb_hideDim.contains(d.getNumber())) {
                continue;
            }
            Map<String, String> map = new HashMap<>();
            map.put("id", String.valueOf(d.getId()));
            map.put("name", d.getName());
            map.put("number", d.getNumber());
            map.put("shortnumber", d.getShortNumber());
            map.put("entity", d.getMemberModel());
            map.put("seq", String.valueOf(d.getSeq()));
            if (defaultPageDims.contains(d.getNumber()))
            {
                map.put("sign", d.getMemberModel() + d.getSeq());
                map.put("panel", PAGEPANEL);
            } else if (defaultRankDims.contains(d.getNumber())) {
                map.put("sign", d.getMemberModel() + d.getSeq() + RANKSIGN);
                map.put("panel", RANKPANEL);
            } else {
                map.put("sign", d.getMemberModel() + d.getSeq() + VIEWSIGN);
                map.put("panel", VIEWPANEL);
            }
            list.add(map);
        }
        getPageCache().put(ALL, SerializationUtils.toJsonString(list));
    }

    /**
     * Pre-selects one default member per dimension. Viewpoint dimensions use getChangedNumber with
     * scope "10". Page dimensions other than Entity use the member whose number equals the
     * dimension number, with scope "40". Entity and row/column dimensions get no preset.
     */
    private void setDefaultValue() {
        List<Map<String, String>> list = getPointEntry();
        for (Map<String, String> map : list) {
            if (VIEWPANEL.equals(map.get("panel"))) {
                setViewpointValueNew(map);
            } else if (PAGEPANEL.equals(map.get("panel")) && !"Entity".equals(map.get("number"))) {
                initDefaultValue(map.get("sign"), //key
                        map.get("entity"), //实体
                        map.get("number"), //维度
                        "40",
                        IDUtils.toLong(map.get("id")) //id
                );
            }
        }
    }

    private void setViewpointValueNew(Map<String, String> map) {
        initDefaultValue(map.get("sign"), //key
                map.get("entity"),	//实体
                getChangedNumber(map),  //维度
                "10",
                IDUtils.toLong(map.get("id"))	//id
        );
    }

    /**
     * Default viewpoint member number chosen by member tree model. Listed models map to fixed
     * numbers; any other model falls back to short number + "None", so short number "P1" gives
     * "P1None".
     */
    private String getChangedNumber(Map<String, String> map) {
        String memberModel = map.get("entity");
        String number = null;
        switch (memberModel) {
            case "epm_audittrialmembertree":
                number = "EntityInput";
                break;
            case "epm_changetypemembertree":
                number = "CurrentPeriod";
                break;
            case "epm_icmembertree":
                number = "ICNone";
                break;
            case "epm_metricmembertree":
                number = "Money";
                break;
            case "epm_currencymembertree":
                number = "CNY";
                break;
            default:
                number = map.get("shortnumber") + "None";
        }
        return number;
    }

    /**
     * Same as setRankValue on the restore path, restricted to keys that pass checkControlKey.
     */
    private void setTextValue() {
        List<Map<String, String>> list = getPointEntry();
        for (Map<String, String> map : list) {
            if (map.get("sign").endsWith("t")&&checkControlKey(map.get("sign"))) {
                getModel().setValue(map.get("sign"), map.get("name"));
                getView().setEnable(false, map.get("sign"));
            }
        }
    }

    /**
     * Makes every panel a drop target and every dimension control both draggable and droppable;
     * the client reports drops as "drop" custom events handled in customEvent. Every sign in the
     * cached list must already have a control, or getControl has nothing to configure.
     */
    private void setDraggable() {
        getControl(VIEWPANEL).setDroppable(true);
        getControl(PAGEPANEL).setDroppable(true);
        getControl(RANKPANEL).setDroppable(true);
        // Reads the page cache directly, so it relies on ALL having been filled earlier in the
        // same request.
        List<Map<String, String>> ap = (List<Map<String, String>>) SerializationUtils.fromJsonString((String) getPageCache().get(ALL), List.class);
        for (Map<String, String> map : ap) {
            getControl(map.get("sign")).setDraggable(true);
            getControl(map.get("sign")).setDroppable(true);
        }
    }

    /**
     * Clicks on dimension controls open a member selector; the close callback uses the control key
     * as its action id, so closedCallBack knows which field to fill. The set-filter-dimension
     * button opens its own dialog instead.
     */
    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (key == null) {
            return;
        }
        if (checkControlKey(key)) {
            String number = "";
            List<Map<String, String>> list = getPointEntry();
            // The sign is looked up in the cached list to find the dimension number. An unknown
            // key leaves number as "".
            for (Map<String, String> map : list) {
                if (key.equals(map.get("sign"))) {
                    number = map.get("number");
                    break;
                }
            }
            Long modelId = getModelId();
            Long dataSetId = getTemplateModel().getTemplateBaseInfo().getDatasetID();
            long viewId = getDimViewId(key, number, dataSetId);


            List<QFilter> qFilters = new ArrayList<>(16);
            qFilters.add(new QFilter("model", "=", modelId));
            // Account selectors also accept members bound to the template's dataset or to dataset
            // 0, but only when the template has a non-zero dataset.
            if (key.contains("epm_accountmembertree")) {
                Long dataSet = getTemplateModel().getTemplateBaseInfo().getDatasetID();
                if (dataSet != null && dataSet != 0)
                    qFilters.add(new QFilter("dataset", "=", dataSet).or(new QFilter("dataset", "=", 0)));
            }
            CloseCallBack closeCallBack = new CloseCallBack(this, key);
            // When variables are enabled, viewpoint keys open the single-select viewpoint F7 with
            // the previously chosen member ids preselected. Page keys and disabled variables fall
            // through to the range F7 below.
            if (TemplateVarCommonUtil.checkIsVar("isNeedVar", "")) {
                if (key.endsWith(VIEWSIGN)) {
                    Set<Long> selectIds = Sets.newLinkedHashSet();
                    String _oldValueStr = getPageCache().get(key);
                    if (StringUtils.isNotEmpty(_oldValueStr)) {
                        // A cache entry that cannot be parsed is ignored, and the selector opens
                        // with nothing preselected.
                        try {
                            List<Map<String, String>> _list = (List) SerializationUtils.fromJsonString(_oldValueStr, List.class);
                            if (_list != null && !_list.isEmpty()) {
                                for (Map<String, String> _entry : _list) {
                                    selectIds.add(IDUtils.toLong(_entry.get("id")));
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                    BgFixTemplateDimSettingVarPlugin.getInstance().openSingleViewpointF7(modelId, number, selectIds, this, closeCallBack, viewId);
                    return;
                }
            }
            // Range F7 parameters: business model and dataset from the template, this key's
            // callback and filters, the key as sign, views enabled, query decomposition on, and
            // variables allowed.
            RangeF7Param param = new RangeF7Param();
            param.setBizModelId(getTemplateModel().getTemplateBaseInfo().getBizModel());
            param.setDatasetId(dataSetId);
            param.setCloseCallBack(closeCallBack);
            param.setqFilters(qFilters);
            param.setSign(key);
            param.setEnableView(true);
            param.setQueryDecompose(true);
            param.setIsNeedVar("isNeedVar");
            CustomF7utils.openCustomF7Range(modelId, number, viewId, this.getView(), param);
            return;
        }
        if ("setfilterdim".equals(key)) {
            openSetFilterDimPage();
        }
    }

    /**
     * Opens the filter-dimension dialog. It needs at least one dimension in the row/column panel
     * and passes those maps plus any filter dimensions already cached. The result returns under
     * "callback_setfilterdim".
     */
    private void openSetFilterDimPage() {
        List<Map<String, String>> all = this.getPointEntry();
        if (CollectionUtils.isEmpty(all)) {
            String errStr = ResManager.loadKDString("未设置维度", "BgFixTemplateDimSettingPlugin_10",
                    "epm-eb-formplugin", new Object[0]);
            this.getView().showErrorNotification(errStr);
            return;
        }
        List<Map<String, String>> rangeDims = all.stream().filter(map -> RANKPANEL.equalsIgnoreCase(map.get("panel"))).collect(Collectors.toList());
        if (rangeDims.size() == 0) {
            String errStr = ResManager.loadKDString("行维和列维的维度为空。", "BgFixTemplateDimSettingPlugin_9",
                    "epm-eb-formplugin", new Object[0]);
            this.getView().showErrorNotification(errStr);
            return;
        }
        String dimMaps = SerializationUtils.toJsonString((Object) rangeDims);
        List<String> filterDims = TemplateHelper.getFilterDimsByCache(getPageCache());
        String filterDimsCache = "";
        // With no cached filter dimensions the dialog receives "" instead of an empty JSON array.
        if (filterDims.size() > 0) {
            filterDimsCache = SerializationUtils.toJsonString(filterDims);
        }
        FormShowParameter showParam = TemplateHelper.getSetFilterDimFormShowParameter(dimMaps, filterDimsCache);
        CloseCallBack closeCallBack = new CloseCallBack(this, "callback_setfilterdim");
        showParam.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParam);
    }

    /**
     * 新建视点模式控件
     *
     * @param e
     * @param modelID
     */
    private void getControlViewpointNew(OnGetControlArgs e, Long modelID) {
        BgFixTemplateDimSettingVarPlugin.getInstance().getControlViewpointVar(e, modelID, this, getModel());
    }

    /**
     * Supplies control objects for runtime-created keys that pass checkControlKey and do not end
     * with "_id". The key's suffix decides the kind: "s" is delegated to the viewpoint helper, "t"
     * gets a draggable text edit with no click listener, and any other key is treated as a page
     * dimension.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        String ctrlKey = e.getKey();
        Long modelID = (Long) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        if (checkControlKey(ctrlKey) && !ctrlKey.endsWith("_id")) {
            if (ctrlKey.endsWith(VIEWSIGN)) {//视点维度
                getControlViewpointNew(e, modelID);
            } else if (ctrlKey.endsWith(RANKSIGN)) {//行列维度
                TextEdit edit = new TextEdit();
                edit.setKey(ctrlKey);
                edit.setModel(getModel());
                edit.setView(getView());
                edit.setDraggable(true);
                edit.setDroppable(true);
                e.setControl(edit);
            } else {//页面维度
                // Page controls register this plugin as click listener, which is what routes their
                // clicks to click() and the range F7; the model id is also cached under
                // "KEY_MODEL_ID".
                TextEdit edit = new TextEdit();
                edit.setKey(ctrlKey);
                edit.setModel(getModel());
                edit.setView(getView());
                edit.setDraggable(true);
                edit.setDroppable(true);
                edit.addClickListener(this);
                e.setControl(edit);
                getPageCache().put("KEY_MODEL_ID", String.valueOf(modelID));
            }
        }
    }

    /**
     * Handles member selector results keyed by control key. The viewpoint helper gets the first
     * chance; if it does not consume the event, the returned rows become the member list for that
     * key.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (checkControlKey(actionId)) {
            if (BgFixTemplateDimSettingVarPlugin.getInstance().getViewpointClosedCallBack(actionId, closedCallBackEvent, this, getModel())) {
                return;
            }
            // A null return, for example a cancelled selector, leaves the field and its cached
            // members unchanged.
            DynamicObjectCollection rows = (DynamicObjectCollection) closedCallBackEvent.getReturnData();
            if (rows != null) {
                StringBuilder sb = new StringBuilder();
                List<Map<String, String>> list = new ArrayList<>(rows.size());
                Object[] ids = new Object[rows.size()];
                for (int i = 0; i < rows.size(); i++) {
                    ids[i] = ((DynamicObject) rows.get(i)).getLong("memberid");
                    Map<String, String> map = new HashMap<>(16);
                    map.put("id", ((DynamicObject) rows.get(i)).getString("memberid"));
                    map.put("scope", ((DynamicObject) rows.get(i)).getString("scope"));
                    map.put("number", ((DynamicObject) rows.get(i)).getString("number"));
                    map.put("name", ((DynamicObject) rows.get(i)).getString("name"));
                    map.put("pid", ((DynamicObject) rows.get(i)).getString("pid"));
                    map.put("viewid", ((DynamicObject) rows.get(i)).getString("viewid"));
                    // A row carrying a non-null view id caches it under key + "viewId".
                    // getDimViewId prefers that value, and fillBack2TemplateModel saves it as the
                    // page dimension's view. With several rows, the last one with a view id wins.
                    if (IDUtils.isNotNull(IDUtils.toLong(((DynamicObject) rows.get(i)).getString("viewid")))) {
                        getPageCache().put(actionId + "viewId", ((DynamicObject) rows.get(i)).getString("viewid"));
                    }
                    buildMultiSelectF7ReturnValue(sb, ((DynamicObject) rows.get(i)).getString("name"),
                            ((DynamicObject) rows.get(i)).getInt("scope"));
                    list.add(map);
                }
                if (checkControlKey(actionId)) {
                    getModel().setValue(actionId, getMultiSelectF7ReturnValue(sb));
                    getPageCache().put(actionId, SerializationUtils.toJsonString(list));
                }
            }
        } else if (actionId != null && "callback_setfilterdim".equals(actionId)) {
            TemplateHelper.setFilterDimCallBack(closedCallBackEvent, getPageCache());
        }
    }

    /**
     * Decides which dimensions are left out of the layout. With a non-zero dataset, every
     * dimension outside Account, Metric and the dataset's own dimension rows is hidden. Without
     * one, the set is replaced by exactly Scenario and Process.
     */
    protected void initEbHideDims() {
        Long dataSetID = getTemplateModel().getTemplateBaseInfo().getDatasetID();
        if (dataSetID != null && dataSetID != 0) {
            Set<String> datasetDims = new HashSet<>(16);
            datasetDims.add(SysDimensionEnum.Account.getNumber());
            datasetDims.add(SysDimensionEnum.Metric.getNumber());

            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_dataset", "entryentity.datasetdim.number", new QFilter[]{new QFilter("id", "=", getTemplateModel().getTemplateBaseInfo().getDatasetID())});
            dynamicObjects.forEach(e -> {
                datasetDims.add(e.getString("entryentity.datasetdim.number"));
            });
            List<IDimension> allDims = getAllDims();
            for (IDimension dimension : allDims) {
                if (!datasetDims.contains(dimension.getNumber())) {
                    eb_hideDim.add(dimension.getNumber());
                }
            }
        } else {
            eb_hideDim = Sets.newHashSet(SysDimensionEnum.Scenario.getNumber(), SysDimensionEnum.Process.getNumber());
        }
    }


    /**
     * Registers text fields for each control key recorded under item + "Fields", so values can be
     * set on keys created at runtime. It does nothing when the list is empty or missing.
     */
    private void bindCtrlMapping(String item) {
        String f7MapFields = getPageCache().get(item + "Fields");
        if (StringUtils.isEmpty(f7MapFields)) {
            return;
        }

        // Fields are added to the cloned entity type returned by getEntityType, not to the shared
        // original.
        MainEntityType mainEntityType = (MainEntityType) getModel().getDataEntityType();
        DataEntityPropertyCollection props = mainEntityType.getProperties();

        if (entityMeta == null) {
            FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(
                    MetadataDao.getIdByNumber(mainEntityType.getName(), MetaCategory.Form), MetaCategory.Form);
            entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(formMeta.getEntityId(),
                    MetaCategory.Entity);
        }


        // Splits a key into base entity and digits. Key "abc12s" loses its digits to give "abcs",
        // then its one-letter suffix to give "abc"; the number is what remains after removing the
        // base and the s/t/p letters, here "12".
        String[] fields = f7MapFields.split(";");
        for (String field : fields) {
            String basedataEntity = field.replaceAll("\\d+", "");
            if (basedataEntity.endsWith(VIEWSIGN) || basedataEntity.endsWith(RANKSIGN) || basedataEntity.endsWith(PAGEPOR)) {
                basedataEntity = basedataEntity.substring(0, basedataEntity.length() - 1);
            }
            String number = field.replaceAll(basedataEntity, "");
            number = number.replaceAll(VIEWSIGN, "");
            number = number.replaceAll(RANKSIGN, "");
            number = number.replaceAll(PAGEPOR, "");
            // Keys already present as properties are skipped. Otherwise fields are added for the
            // bare key and its "p", "s" and "t" variants, so the dimension can move between panels
            // under any suffix without a missing property.
            if (!props.containsKey(field)) {
                DataEntityUtils.addTextFieldToMainEntity((Container) getControl(item + "panel"), mainEntityType, entityMeta, basedataEntity + number, getModel(), getView());
                DataEntityUtils.addTextFieldToMainEntity((Container) getControl(item + "panel"), mainEntityType, entityMeta, basedataEntity + number + PAGEPOR, getModel(), getView());
                bindCtrlMappingViewPintNew(item, mainEntityType, basedataEntity, number);
                DataEntityUtils.addTextFieldToMainEntity((Container) getControl(item + "panel"), mainEntityType, entityMeta, basedataEntity + number + RANKSIGN, getModel(), getView());
                // Row/column variant shows the name of the dimension whose dseq equals the parsed
                // number; no match leaves it unset.
                IDimension dimByDseq = getDimByDseq(Integer.parseInt(number));
                if (StringUtils.isNotEmpty(number)) {
                    if (dimByDseq != null) {
                        getModel().setValue(basedataEntity + number + RANKSIGN, dimByDseq.getName());
                    }
                }
            }
        }
    }

    /**
     * 添加视点字段
     *
     * @param item
     * @param mainEntityType
     * @param basedataEntity
     * @param number
     */
    private void bindCtrlMappingViewPintNew(String item, MainEntityType mainEntityType, String basedataEntity, String number) {
        DataEntityUtils.addTextFieldToMainEntity((Container) this.getControl(item + "panel"), mainEntityType,
                this.entityMeta, basedataEntity + number + "s", this.getModel(), this.getView());
    }

    /**
     * Gives this form its own clone of the entity type, so runtime fields added by bindCtrlMapping
     * change only this copy.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Binds view, page and row/column fields in that order; each list is read independently from
     * the page cache.
     */
    private void bindCtrlMapping() {
        bindCtrlMapping("view");
        bindCtrlMapping("page");
        bindCtrlMapping("rank");
    }

    private void initViewPointPanelNew(FlexPanelAp pageviewpanel, List<Map<String, String>> list) {
        addF7Items(pageviewpanel, list, false, false);
    }

    /**
     * Rebuilds one panel from the cached list. It picks the maps whose panel matches item, renders
     * them, pushes the new metadata to the client, and stores their keys under item + "Fields".
     * Row/column items are rendered as locked, single text labels.
     */
    private void initPageViewPanel(String item) {
        FlexPanelAp pageviewpanel = new FlexPanelAp();
        pageviewpanel.setKey(item + "panel");
        List<Map<String, String>> list = new ArrayList<>();
        // An item other than "view", "page" or "rank" renders an empty panel and stores an empty
        // field list.
        switch (item) {
            case "view":
                for (Map<String, String> map : getPointEntry()) {
                    if (VIEWPANEL.equals(map.get("panel"))) {
                        list.add(map);
                    }
                }
                initViewPointPanelNew(pageviewpanel, list);
                break;
            case "page":
                for (Map<String, String> map : getPointEntry()) {
                    if (PAGEPANEL.equals(map.get("panel"))) {
                        list.add(map);
                    }
                }
                addF7Items(pageviewpanel, list, false, false);
                break;
            case "rank":
                for (Map<String, String> map : getPointEntry()) {
                    if (RANKPANEL.equals(map.get("panel"))) {
                        list.add(map);
                    }
                }
                addF7Items(pageviewpanel, list, true, true);
                break;
        }
        updateControlMetadata(item + "panel", pageviewpanel.createControl());
        StringBuilder sb = new StringBuilder();
        for (ControlAp<?> ap : pageviewpanel.getItems()) {
            if (checkControlKey(ap.getKey()))
                sb.append(ap.getKey()).append(";");
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        getPageCache().put(item + "Fields", sb.toString());
    }

    /**
     * Runtime dimension controls are recognized only by the "epm_" or "eb_" key prefix; null is
     * never one of them.
     */
    protected boolean checkControlKey(String controlKey) {
        if (controlKey == null)
            return false;
        return controlKey.startsWith("epm_")||controlKey.startsWith("eb_");
    }

    /**
     * Handles a drag-drop reported by the client as "drop" with a JSON-like [target, source] pair.
     * The source must be a dimension control; the target may be a panel key or another dimension
     * control.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        String name = e.getEventName();
        if ("drop".equals(name)) {
            String eventArgs = e.getEventArgs();
            String[] msg = translateMessage(eventArgs);
            String target = msg[0];
            String source = msg[1];
            if (checkControlKey(source)) {
                boolean clear = interChange(target, source);
                // When interChange moved a dimension, the source key's cached members are removed.
                // "changesign" is reset while the "change" flag reads "false", then the flag
                // returns to "true".
                if (clear) {
                    getPageCache().put(source, null);
                    getPageCache().put("change", "false");
                    getModel().setValue("changesign", "");
                    getPageCache().put("change", "true");
                }
                // All three panels are rebuilt after any drop, because a move changes two panels
                // and signs may have new suffixes.
                initPageViewPanel("view");
                initPageViewPanel("page");
                initPageViewPanel("rank");
                setRankValue();
                setDraggable();
                // A Version or DataType dimension dropped onto the page panel gets a default
                // member with scope "40". Matching uses startsWith because the dropped key may
                // still carry its old suffix: source "X4s" moved to the page panel has the new
                // sign "X4".
                if (PAGEPANEL.equals(target) && source != null && (source.startsWith(SysDimensionEnum.Version.getMemberTreemodel()) || source.startsWith(SysDimensionEnum.DataType.getMemberTreemodel()))) {
                    for (Map<String, String> map : getPointEntry()) {
                        if (map != null && source.startsWith(map.get("sign"))) {
                            initDefaultValue(map.get("sign"), //key
                                    map.get("entity"),	//实体
                                    map.get("number"), //维度
                                    "40",
                                    IDUtils.toLong(map.get("id"))
                            );
                            break;
                        }
                    }
                }

                this.getModel().setDataChanged(true);

                // Filter dimensions that are no longer in the row/column panel are pruned from the
                // cache.
                List<Map<String, String>> all = this.getPointEntry();
                if (CollectionUtils.isNotEmpty(all)) {
                    Set<String> rangeDims = (Set<String>) all.stream().filter(map -> RANKPANEL.equalsIgnoreCase(map.get("panel"))).map(v -> v.get("number")).collect(Collectors.toSet());
                    TemplateHelper.removeSetFilterDimsCache(rangeDims, getPageCache());
                }


            }
        }
    }

    /**
     * True when the template has at least one data area range; such templates cannot change their
     * row/column dimensions.
     */
    private boolean hasAreaSetting() {
        return getTemplateModel().getAreaRanges() != null && getTemplateModel().getAreaRanges().size() > 0;
    }

    /**
     * Parses the drop payload by stripping the outer brackets, splitting on commas, and removing
     * the quotes around each part. For example, ["panel2","X4s"] gives {"panel2", "X4s"}, with the
     * target first.
     */
    private String[] translateMessage(String text) {
        text = text.substring(1, text.length() - 1);// 去[]
        String[] msg = text.split(",");// 按,分割，第一个是目标，第二个是源
        for (int i = 0; i < msg.length; i++) {
            msg[i] = msg[i].substring(1, msg[i].length() - 1);// 去""
        }
        return msg;
    }

    /**
     * Applies a drop to the cached list and returns true when a dimension changed panel, meaning
     * the source field and its members were cleared. The list is written back under ALL in every
     * case that gets past the data-area check, even when nothing moved.
     */
    private boolean interChange(String target, String source) {
        boolean clear = false;
        String sourcePanel = "";
        String targetPanel = "";
        int num = -1;
        List<Map<String, String>> list = getPointEntry();
        for (int i = 0; i < list.size(); i++) {
            Map<String, String> map = list.get(i);
            if (source.equals(map.get("sign"))) {
                sourcePanel = map.get("panel");
                num = i;
            } else if (target.equals(map.get("sign"))) {
                targetPanel = map.get("panel");
            }
        }
        // Any move that touches the row/column panel, as source panel, target panel or target
        // control's panel, is refused once data areas exist.
        if (hasAreaSetting() && (RANKPANEL.equals(target) || RANKPANEL.equals(sourcePanel) || RANKPANEL.equals(targetPanel))) {
            getView().showErrorNotification(ResManager.loadKDString("已经设置数据区域，不允许改变行列维设置。", "BgFixTemplateDimSettingPlugin_5",
                    "epm-eb-formplugin", new Object[0]));
            return false;
        }
        if (!StringUtils.isEmpty(sourcePanel) && !StringUtils.isEmpty(target)) {
            if (!sourcePanel.equals(target)) {
                // Dropped on a panel key: the source map gets the new panel, moves to the end of
                // the list, and has its sign re-suffixed by handelSign. Moving Entity into
                // row/column while an ENTITY_PAGEVIEW formula exists first asks for confirmation.
                // The callback id carries the target panel so confirmCallBack can replay the drop.
                if (VIEWPANEL.equals(target) || PAGEPANEL.equals(target) || RANKPANEL.equals(target)) {
                    Map<String, String> map = list.get(num);
                    if (SysDimensionEnum.Entity.getNumber().equals(map.get("number"))
                            && RANKPANEL.equals(target)
                            && TemplateFormulaUtil.hasSetFormula(getTemplateModel().getFormulaMap(), FormulaTypeEnum.ENTITY_PAGEVIEW.getNumber())
                            && !isFromCallBack) {
                        getView().showConfirm(
                                ResManager.loadKDString("组织维度放在行列维将撤销已设置的预算组织编制属性，是否继续？", "BgFixTemplateDimSettingPlugin_12",
                                        "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                                new ConfirmCallBackListener("clearFormular_entityPageView" + target, this));
                        return false;
                    }
                    map.put("panel", target);
                    list.remove(num);
                    list.add(map);
                    clear = true;
                    getModel().setValue(source, null);
                    // A source key ending in "p" also clears the field named by the key without
                    // that letter.
                    if (source.endsWith(PAGEPOR))
                        getModel().setValue(source.substring(0, source.length() - 1), null);
                    getView().updateView(source);
                    String sign = map.get("sign");
                    sign = handelSign(sign, map.get("panel"));
                    map.put("sign", sign);
                } else if (checkControlKey(target)) {
                    int tarumn = -1;
                    int sornum = -1;
                    for (int i = 0; i < list.size(); i++) {
                        Map<String, String> map = list.get(i);
                        if (target.equals(map.get("sign"))) {
                            tarumn = i;
                        }
                        if (source.equals(map.get("sign")))
                            sornum = i;
                    }
                    Map<String, String> tar = list.get(tarumn);
                    Map<String, String> sor = list.get(sornum);
                    if (!tar.get("panel").equals(sor.get("panel"))) {
                        if (SysDimensionEnum.Entity.getNumber().equals(sor.get("number"))
                                && RANKPANEL.equals(tar.get("panel"))
                                && TemplateFormulaUtil.hasSetFormula(getTemplateModel().getFormulaMap(), FormulaTypeEnum.ENTITY_PAGEVIEW.getNumber())
                                && !isFromCallBack) {
                            getView().showConfirm(
                                    ResManager.loadKDString("组织维度放在行列维将撤销已设置的预算组织编制属性，是否继续？", "BgFixTemplateDimSettingPlugin_12",
                                            "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                                    new ConfirmCallBackListener("clearFormular_entityPageView" + tar.get("panel"), this));
                            return false;
                        }
                        sor.put("panel", tar.get("panel"));
                        clear = true;
                        getModel().setValue(source, null);
                        if (source.endsWith(PAGEPOR))
                            getModel().setValue(source.substring(0, source.length() - 1), null);
                        getView().updateView(source);
                        String sign = sor.get("sign");
                        sign = handelSign(sign, sor.get("panel"));
                        sor.put("sign", sign);
                    }
                    list.remove(sor);
                    list.add(tarumn, sor);
                }
            }
        }
        getPageCache().put(ALL, SerializationUtils.toJsonString(list));
        return clear;
    }

    /**
     * Set by confirmCallBack before replaying a confirmed drop, so that interChange skips the
     * Entity confirmation on the replay.
     */
    private boolean isFromCallBack = false;

    /**
     * On Yes to the Entity confirmation, marks the ENTITY_PAGEVIEW formulas for clearing and
     * replays the drop. The target is taken from the callback id:
     * "clearFormular_entityPageViewpanel3" gives "panel3". The source is the current sign of the
     * Entity dimension.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        if (callBackId != null
                && callBackId.startsWith("clearFormular_entityPageView")
                && MessageBoxResult.Yes.equals(event.getResult())
        ) {
            clearFormula(FormulaTypeEnum.ENTITY_PAGEVIEW.getNumber());
            String sign = null;
            List<Map<String, String>> list = getPointEntry();
            for (Map<String, String> map : list) {
                if (map != null && SysDimensionEnum.Entity.getNumber().equals(map.get("number"))) {
                    sign = map.get("sign");
                    break;
                }
            }

            if (sign != null) {
                isFromCallBack = true;
                customEvent(new CustomEventArgs(this
                        , ""
                        , "drop"
                        , "[\"" + callBackId.replaceAll("clearFormular_entityPageView", "") + "\",\"" + sign + "\"]"
                ));
            }
            return;
        }
    }

    /**
     * Collects the keys of formulas whose "formulaType" equals type and stores them as JSON under
     * "clearFormulas"; no matches stores null. The template's formulas are not changed here, and
     * the list is only returned to the parent on confirm.
     */
    private void clearFormula(String type) {
        if (type == null) {
            return;
        }
        ITemplateModel templateModel = getTemplateModel();
        Map<String, Map<String, String>> formulaMap = null;
        if (templateModel != null && (formulaMap = templateModel.getFormulaMap()) != null) {
            Set<String> clearFormulas = new HashSet<>(16);
            for (Map.Entry<String, Map<String, String>> entry : formulaMap.entrySet()) {
                Map<String, String> map = entry.getValue();
                if (type.equals(map.get("formulaType"))) {
                    clearFormulas.add(entry.getKey());
                }
            }

            if (!clearFormulas.isEmpty()) {
                getPageCache().put("clearFormulas", SerializationUtils.toJsonString(clearFormulas));
            } else {
                getPageCache().put("clearFormulas", null);
            }
        }
    }

    /**
     * Removes one trailing "s", "t" or "p", then adds the suffix of the new panel: "s" for
     * viewpoint, "t" for row/column, none for page. So "X4s" moved to page becomes "X4", and "X4"
     * moved to row/column becomes "X4t".
     */
    private String handelSign(String sign, String panel) {
        sign = sign.endsWith(VIEWSIGN) || sign.endsWith(RANKSIGN) || sign.endsWith(PAGEPOR) ? sign.substring(0,
                sign.length() - 1) : sign;
        if (panel.equals(VIEWPANEL)) {
            sign = sign + VIEWSIGN;
        } else if (panel.equals(RANKPANEL)) {
            sign = sign + RANKSIGN;
        }
        return sign;
    }

    /**
     * Sends an updateControlMetadata action to the client. A missing "items" entry is replaced by
     * an empty array, so an empty panel is sent with no children rather than without an items
     * field.
     */
    protected void updateControlMetadata(String key, Map<String, Object> ctl) {
        List<Object> paras = new ArrayList<>(2);
        paras.add(key);
        if (ctl.get("items") == null) {
            ctl.put("items", new Object[0]);
        }
        paras.add(ctl);
        IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
        clientViewProxy.addAction("updateControlMetadata", paras);
    }

    /**
     * Adds one field per dimension map, keyed by its sign and titled with its name. Entity in the
     * page panel is locked in new, edit and view states.
     */
    protected void addF7Items(ContainerAp pageviewpanel, List<Map<String, String>> list, boolean single, boolean lock) {

        for (Map<String, String> e : list) {
            EntryFieldAp f7Field = new EntryFieldAp();
            f7Field.setName(new LocaleString(e.get("name")));
            f7Field.setKey(e.get("sign"));
            if ("Entity".equals(e.get("number")) && "panel2".equals(e.get("panel"))) {
                f7Field.setLock("new,edit,view");
            }

            Field<?> basedata;
            // single without lock gives a basedata F7 on the map's member tree entity. Every other
            // combination gives a text field: editable with a title when not locked, or a
            // title-less label when locked.
            if (single & !lock) {
                basedata = new BasedataField();
                if (basedata.getClass().equals(BasedataField.class)) {
                    ((BasedataField) basedata).setViewDetail(false);
                }

                ((BasedataField) basedata).setBaseEntityId(e.get("entity"));
                f7Field.setField(basedata);
            } else {
                f7Field.setShowTitle(false);
                basedata = new TextField();
                if (!lock) {
                    ((TextField) basedata).setEditStyle(1);
                    f7Field.setShowTitle(true);
                } else {
                    String name = e.get("name");
                    if (StringUtils.isNotEmpty(name)) {
                        // Locked labels are sized to their name: 4 characters give 4*10+80 =
                        // 120px.
                        f7Field.setWidth(new LocaleString(name.length() * 10 + 80 + "px"));
                    }
                }

                f7Field.setField((Field<?>) basedata);
            }

            f7Field.setFieldTextAlign("center");
            f7Field.setHeight(new LocaleString("40px"));
            Style style = new Style();
            Margin margin = new Margin();
            Padding padding = new Padding();
            padding.setRight("14px");
            padding.setLeft("14px");
            margin.setLeft("30px");
            margin.setRight("1px");
            margin.setTop("1px");
            margin.setBottom("10px");
            style.setMargin(margin);
            style.setPadding(padding);
            f7Field.setStyle(style);
            // Locked single fields, the row/column labels, place their label horizontally.
            if (single && lock) {
                f7Field.setLabelDirection("h");
            }

            f7Field.setFireUpdEvt(true);
            f7Field.setQuickAddNew(false);
            ((List<ControlAp<?>>) pageviewpanel.getItems()).add(f7Field);
        }

    }


    /**
     * Returns the cached dimension list, building the default layout first if it is absent. Each
     * call deserializes a new copy, so callers must write changes back under ALL themselves.
     */
    protected List<Map<String, String>> getPointEntry() {
        if (getPageCache().get(ALL) == null) {
            loadAllDim();
        }
        return (List<Map<String, String>>) SerializationUtils.fromJsonString((String) getPageCache().get(ALL), List.class);
    }

    /**
     * Pre-selects a single member by number: it caches a one-element member list under sign and
     * shows its display name without the trailing comma. A member named "N" with an ONLY scope
     * shows "N". The member record must exist, because its id is read with no null check.
     */
    private void initDefaultValue(String sign, String entity, String number, String scope, Long dimensionId) {
        DynamicObject obj = QueryDimensionServiceHelper.getMemberMsgByNumber(
                getTemplateModel().getModelId(), number, entity, dimensionId);
        long id = obj.getLong("id");
        List<Map<String, String>> li = new ArrayList<>();
        Map<String, String> m = new HashMap<>();
        m.put("id", String.valueOf(id));
        m.put("scope", scope);
        m.put("number", obj.getString("number"));
        m.put("name", obj.getString("name"));
        li.add(m);
        StringBuilder sb = new StringBuilder();
        buildPageViewShowName(sb, obj.getString("name"), Integer.parseInt(scope));
        if (StringUtils.isNotEmpty(sb.toString())) {
            getModel().setValue(sign, sb.substring(0, sb.length() - 1));
        }
        getPageCache().put(sign, SerializationUtils.toJsonString(li));
    }

    /**
     * Like buildMultiSelectF7ReturnValue, but a scope of 0 is not treated as ONLY.
     */
    private void buildPageViewShowName(StringBuilder sb, String name, int val) {
        if (RangeEnum.getRangeByVal(val) == RangeEnum.ONLY) {
            sb.append(name).append(',');
        } else {
            sb.append(name).append(ResManager.loadKDString("的", "BgFixTemplateDimSettingPlugin_0",
                    "epm-eb-formplugin", new Object[0])).append(RangeEnum.getRangeByVal(val).getName()).append(',');
        }
    }


    /**
     * Memoized template lookup. The parent page cache's "TemplateModel" is tried first, then the
     * form's custom parameter; with neither, a new FixTemplateModel is used. Base info is then
     * taken from this form's page cache or custom parameter as serialized bytes, replacing what
     * the template carried.
     */
    protected ITemplateModel getTemplateModel() {
        if (templateModel != null) {
            return templateModel;
        }
        IPageCache pageCache = (IPageCache) this.getView().getParentView().getService(IPageCache.class);
        String template = pageCache.get(TEMPLATE_MODEL);
        if (StringUtils.isEmpty(template)) {
            template = (String) this.getView().getFormShowParameter().getCustomParam(TEMPLATE_MODEL);
        }
        if (StringUtils.isEmpty(template)) {
            templateModel = new FixTemplateModel();
        } else {
            templateModel = FixtemplateSerializerUtil.read(template);
        }
        String templateinfo = this.getPageCache().get(BGTEMPLATE_INFO);
        if (StringUtils.isEmpty(templateinfo)) {
            templateinfo = (String) this.getView().getFormShowParameter().getCustomParam(BGTEMPLATE_INFO);
        }
        if (StringUtils.isNotEmpty(templateinfo)) {
            BgTemplate bgtemplate = (BgTemplate) ObjectSerialUtil.deSerializedBytes(templateinfo);
            templateModel.setTemplateBaseInfo(bgtemplate);
        }
        return templateModel;
    }

    /**
     * Not in edit state only when the parent's edit flag is not "1" and the template has no base
     * info or a base info id of 0.
     */
    private boolean isEditState() {
        IPageCache pageCache = (IPageCache) this.getView().getParentView().getService(IPageCache.class);
        if (!"1".equals(pageCache.get(ISEDIT))
                && (getTemplateModel().getTemplateBaseInfo() == null
                || getTemplateModel().getTemplateBaseInfo().getId() == 0)) {
            return false;
        } else
            return true;
    }

    /**
     * Linear search by dseq; returns null when no dimension matches or none are loaded.
     */
    private IDimension getDimByDseq(int dseq) {
        if (getAllDims() != null) {
            for (IDimension d : getAllDims()) {
                if (d.getDSeq() == dseq) {
                    return d;
                }
            }
        }
        return null;
    }

    protected IDimension getDimByNumber(String dimNumber) {
        if (getAllDims() != null) {
            for (IDimension d : getAllDims()) {
                if (d.getNumber().equals(dimNumber)) {
                    return d;
                }
            }
        }

        return null;
    }

    /**
     * Loads the dataset's dimensions once, from "allDims" in the page cache if present, otherwise
     * from the model cache, converting them to DefaultDimension and caching the bytes. A null or
     * empty list triggers a reload, and dimNumbers is refilled each time.
     */
    public List<IDimension> getAllDims() {
        if (allDims == null || allDims.isEmpty()) {
            //从页面缓存中获取
            if (getPageCache().get("allDims") != null) {
                allDims = (List<IDimension>) ObjectSerialUtil.deSerializedBytes(getPageCache().get("allDims"));
            } else {
                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
                List<Dimension> dims = modelCacheHelper.getDimensionList(getTemplateModel().getTemplateBaseInfo().getDatasetID());
                allDims = new ArrayList<>(16);
                dims.forEach(d -> {
                    IDimension dim = new DefaultDimension();
                    dim.setId(d.getId());
                    dim.setNumber(d.getNumber());
                    dim.setShortNumber(d.getShortNumber());
                    dim.setName(d.getName());
                    dim.setDSeq(d.getSeq());
                    dim.setMemberModel(d.getMemberModel());
                    allDims.add(dim);
                });
                getPageCache().put("allDims", ObjectSerialUtil.toByteSerialized(allDims));
            }
            dimNumbers.clear();
            allDims.forEach(d -> {
                dimNumbers.add(d.getNumber());
            });
        }
        return allDims;
    }

    /**
     * Triggers getAllDims when the set is empty, so the first call also loads the dimensions.
     */
    public Set<String> getDimNumbers() {
        if (dimNumbers == null || dimNumbers.isEmpty()) {
            this.getAllDims();
        }
        return dimNumbers;
    }

    /**
     * Only the "confirm" operation is handled. On success the layout is saved and the dialog
     * closed; on failure the first error or validation message is shown.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        String objectId = eventArgs.getOperateKey();
        switch (objectId) {
            case "confirm":
                if (eventArgs.getOperationResult().isSuccess()) {
                    handlePageDataAndClose();
                } else {
                    List<IOperateInfo> errorInfos = eventArgs.getOperationResult().getAllErrorOrValidateInfo();
                    getView().showErrorNotification(errorInfos.get(0).getMessage());
                }
                break;
            default:
                break;
        }
    }

    /**
     * If fillBack2TemplateModel succeeds, returns a JSON map with "templateModel" (the serialized
     * model) and "clearFormulas" (the cached keys or null) to the parent, then closes. A failed
     * fill leaves the dialog open; its reason has already been shown.
     */
    private void handlePageDataAndClose() {
        //界面数据保存到模板模型中
        if (fillBack2TemplateModel()) {
            ITemplateModel templateModel = getTemplateModel();
            Collection<String> pageViewDims = new HashSet<>(16);
            if (templateModel.getViewpointmembentry() != null) {
                pageViewDims.addAll(
                        templateModel.getViewpointmembentry().stream().map(e -> e.getDimension().getNumber()).collect(Collectors.toSet())
                );
            }
            if (templateModel.getPagemembentry() != null) {
                pageViewDims.addAll(
                        templateModel.getPagemembentry().stream().map(e -> e.getDimension().getNumber()).collect(Collectors.toSet())
                );
            }
            Map<String, Object> returnData = new HashMap<>(16);
            String templateModelStr = FixtemplateSerializerUtil.toJson(getTemplateModel());
            returnData.put("templateModel", templateModelStr);
            returnData.put("clearFormulas", getPageCache().get("clearFormulas"));
            getView().returnDataToParent(SerializationUtils.toJsonString(returnData));
            getView().close();
        }
    }


    /**
     * 视点数据检查
     *
     * @param view
     * @param map
     * @param visibleDims
     * @return
     */
    private boolean fillBack2TemplateModelCheckViewPanelNew(Map<String, String> map, List<Map<String, String>> view, Set<String> visibleDims) {
        return BgFixTemplateDimSettingVarPlugin.getInstance().fillBack2TemplateModelCheckViewPanelVar(map, view, visibleDims, this);
    }

    /**
     * 视点数据保存到模板模型中
     *
     * @param entry
     * @return
     */
    private boolean fillBack2TemplateModelPutViewPanelNew(Map<String, String> entry) {
        return BgFixTemplateDimSettingVarPlugin.getInstance().fillBack2TemplateModelPutViewPanelVar(entry, this);
    }

    /**
     * Rebuilds the template model from the cached layout. It returns false, after showing a
     * message, at the first failed check.
     */
    private boolean fillBack2TemplateModel() {
        ITemplateModel templateModel = getTemplateModel();

        List<Map<String, String>> view = new ArrayList<>(16);
        List<Map<String, String>> page = new ArrayList<>(16);
        List<Map<String, String>> rank = new ArrayList<>(16);
        Set<String> visibleDims = new HashSet<>(16);
        Set<String> pageDims = new HashSet<>(16);
        // Viewpoint and page entries are cleared and rebuilt from the layout; row/column
        // dimensions, hidden dimensions and dimension views are also replaced further down.
        templateModel.getViewpointmembentry().clear();
        templateModel.getPagemembentry().clear();
        for (Map<String, String> map : getPointEntry()) {
            String dimNumber = map.get("number");
            if (VIEWPANEL.equals(map.get("panel"))) {
                //视点数据检查
                if (!fillBack2TemplateModelCheckViewPanelNew(map, view, visibleDims)) {
                    return false;
                }
            } else if (PAGEPANEL.equals(map.get("panel"))) {
                // Every page dimension except Entity needs at least one cached member. Entity is
                // kept without members.
                if (!"Entity".equals(dimNumber)) {
                    if (getPageCache().get(map.get("sign")) == null || ((List<Map<String, String>>) SerializationUtils.fromJsonString(getPageCache().get(map.get("sign")), List.class)).size() == 0) {
                        getView().showTipNotification(ResManager.loadKDString("请选择页面维成员。", "BgFixTemplateDimSettingPlugin_6",
                                "epm-eb-formplugin", new Object[0]));
                        return false;
                    }
                }
                page.add(map); // 页面维度
                visibleDims.add(dimNumber); //可见维度
                pageDims.add(dimNumber);
            } else if (RANKPANEL.equals(map.get("panel"))) {
                rank.add(map); // 行列维度
                visibleDims.add(dimNumber); //可见维度
            }
        }
        // At least one row/column dimension is required.
        if (rank.size() < 1) {
            getView().showTipNotification(ResManager.loadKDString("请设置行列维度。", "BgFixTemplateDimSettingPlugin_7",
                    "epm-eb-formplugin", new Object[0]));
            return false;
        }
        for (Map<String, String> entry : view) {
            //视点数据保存到模板模型中
            if (!fillBack2TemplateModelPutViewPanelNew(entry)) {
                return false;
            }
        }
        //校验隐藏维度关系
        if (BgTemplateDimRelationPlugin.getInstance().invalidHideDimRelation(this)) {
            return false;
        }
        for (Map<String, String> entry : page) {
            String entrySign = entry.get("sign");
            String dimNumber = entry.get("number");
            IPageDimensionEntry dimensionEntry = new DefaultPageDimensionEntry();
            templateModel.addPagemembentry(dimensionEntry);
            dimensionEntry.setDimension(new DefaultDimension(
                    IDUtils.toLong(entry.get("id")+""), entry.get("name"), dimNumber, Integer.valueOf(entry.get("seq"))
            ));
            if ("Entity".equals(dimNumber)) {
                continue;
            }
            if (getPageCache().get(entrySign) == null) {
                getView().showErrorNotification(ResManager.loadKDString("请选择页面维成员。", "BgFixTemplateDimSettingPlugin_6",
                        "epm-eb-formplugin", new Object[0]));
                return false;
            }
            List<Map<String, String>> membColl = (List<Map<String, String>>) SerializationUtils.fromJsonString(getPageCache().get(entrySign), List.class);
            // Each cached page member becomes a template member with its id, name, number and
            // scope; a non-numeric scope would fail in parseInt.
            membColl.forEach(m -> {
                dimensionEntry.addOneMember(new DefaultDimMember(
                        IDUtils.toLong(m.get("id")+""), m.get("name"), m.get("number"), Integer.parseInt(m.get("scope"))
                ));
            });
            //页面维成员视图保存
            String viewId = getPageCache().get(entrySign + "viewId");
            if (viewId != null) {
                templateModel.getDimemsionViews().put(dimNumber, IDUtils.toLong(viewId));
            }
        }
        List<String> rowcolDims = new ArrayList<>(16);
        for (Map<String, String> entry : rank) {
            rowcolDims.add(entry.get("number"));
        }
        templateModel.setRowcolDims(rowcolDims);
        //校验模板公式中的科目变量
        String errInfo = TemplateVarUtil.checkAccountVar(
                templateModel,
                pageDims,
                rowcolDims,
                rowcolDims,
                true
        );
        if (StringUtils.isNotEmpty(errInfo)) {
            getView().showErrorNotification(errInfo);
            return false;
        }
        // Every dataset dimension in no page, row/column or visible viewpoint set becomes a hidden
        // entry. Its default member comes from getDefaultDimMember and may be null.
        templateModel.getHidedimentry().clear();
        for (int i = 0; i < getAllDims().size(); i++) {
            IDimension d = getAllDims().get(i);
            // 隐藏维度
            if (!visibleDims.contains(d.getNumber())) {
                IViewPointDimensionEntry dimEntry = new DefaultViewPointDimensionEntry();
                dimEntry.setDimension(new DefaultDimension(d.getId(), d.getName(), d.getNumber(), d.getDSeq()));
                dimEntry.setMember(new DefaultDimMember(null, null, getDefaultDimMember(d, d.getNumber()), 0));
                templateModel.addHidedimentry(dimEntry);
            }
        }
        Map<String, Long> dimViews = templateModel.getDimemsionViews();
        Set<String> pageViewDims = new HashSet<>(16);
        templateModel.getViewpointmembentry().forEach(e -> {
            pageViewDims.add(e.getDimension().getNumber());
        });
        templateModel.getPagemembentry().forEach(e -> {
            pageViewDims.add(e.getDimension().getNumber());
        });
        // Row/column dimensions lose their saved views. Keys containing "_" whose part before the
        // first "_" names a viewpoint or page dimension are also removed; for example, "Entity_2"
        // goes when Entity is on the page.
        templateModel.getRowcolDims().forEach(e -> {
            Long l = dimViews.remove(e);
        });
        Iterator<String> iterator = dimViews.keySet().iterator();
        while (iterator.hasNext()) {
            String dimViewKey = iterator.next();
            if (dimViewKey.contains("_") && pageViewDims.contains(dimViewKey.split("_")[0])) {
                iterator.remove();
            }
        }
        // The saved model and the edit flag "1" go to the parent page cache, so reopening the
        // dialog restores this layout.
        IPageCache pageCache = (IPageCache) this.getView().getParentView().getService(IPageCache.class);
        pageCache.put(TEMPLATE_MODEL, FixtemplateSerializerUtil.toJson(templateModel));
        pageCache.put(ISEDIT, "1");
        //过滤维度存入模板

        TemplateHelper.fillBack2TemplateModelFilterDims(templateModel, getPageCache());
        return true;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
    }

    /**
     * Fixed default member numbers for some system dimensions; any other dimension gets null.
     */
    private String getDefaultDimMember(String dimNumber) {
        String defaltDimMember = null;
        if (dimNumber.equals(SysDimensionEnum.Scenario.getNumber())) {
            defaltDimMember = "NoScenario";
        } else if (dimNumber.equals(SysDimensionEnum.AuditTrail.getNumber())) {
            defaltDimMember = "EntityInput";
        } else if (dimNumber.equals(SysDimensionEnum.DataType.getNumber())) {
            defaltDimMember = "Budget";
        } else if (dimNumber.equals(SysDimensionEnum.Currency.getNumber())) {
            defaltDimMember = "CNone";
        } else if (dimNumber.equals(SysDimensionEnum.InternalCompany.getNumber())) {
            defaltDimMember = "ICNone";
        } else if (dimNumber.equals(SysDimensionEnum.ChangeType.getNumber())) {
            defaltDimMember = "CurrentPeriod";
        }
        return defaltDimMember;
    }

    /**
     * User-defined member tree dimensions default to short number + "None" ("U1" gives "U1None");
     * the rest use the fixed table. A null dimension or number gives null.
     */
    private String getDefaultDimMember(IDimension dimension, String dimNumber) {
        if (dimension == null || dimNumber == null) {
            return null;
        }
        if (USERDEFINE_MEMBERTREE_MODEL.equals(dimension.getMemberModel())) {
            return dimension.getShortNumber() + "None";
        } else {
            return getDefaultDimMember(dimNumber);
        }
    }

    /**
     * The model id comes only from the "KEY_MODEL_ID" custom parameter of the form.
     */
    @Override
    public Long getModelId() {
        return (Long) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        long modelId = getModelId();
        long dataSetId = getTemplateModel().getTemplateBaseInfo().getDatasetID();
        commonSwitchF7(e, modelId, dataSetId);
    }

    /**
     * Opens a single-select member F7 for the dimension behind the field's property name. The view
     * id is resolved with the dimension number as the sign, so the cache lookup key is number +
     * "viewId". Account is bound to the dataset when one is set. Variables are shown, and
     * permission checks and tree cutting are off.
     */
    private void commonSwitchF7(BeforeF7SelectEvent e, Long modelId, Long dataSetId) {
        String key = e.getProperty().getName();
        String dimNumber = getCurrentDimNumber(key);
        long viewId = getDimViewId(dimNumber, dimNumber, dataSetId);
        MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());
        f7Param.setBusModelId(getTemplateModel().getTemplateBaseInfo().getBizModel());
        if (IDUtils.isNotNull(viewId)) {
            f7Param.setViewId(viewId);
        }
        if ("Account".equals(dimNumber) && IDUtils.isNotNull(dataSetId)) {
            f7Param.setDatasetId(dataSetId);
        }
        f7Param.setShowVariable(true);
        f7Param.setEnableView(true);
        f7Param.setVerifyPermission(false);
        f7Param.setCutTree(false);
        NewF7Utils.openF7(e, f7Param);
    }

    /**
     * 获取维视图id
     *
     * @param sign
     * @param dimNumber
     * @param dataSetId
     * @return
     */
    private long getDimViewId(String sign, String dimNumber, long dataSetId) {
        Long viewId = null;
        if (sign != null && getPageCache().get(sign + "viewId") != null) {
            viewId = IDUtils.toLong(getPageCache().get(sign + "viewId"));
        } else if (dimNumber != null && getTemplateModel().getDimemsionViews().get(dimNumber) != null) {
            viewId = getTemplateModel().getDimemsionViews().get(dimNumber);
        } else {
            viewId = DimensionViewServiceHelper.getViewId(dataSetId, dimNumber);
        }
        return viewId == null ? 0 : viewId;
    }


    /**
     * Finds the dimension number for a control key by case-insensitive sign match; returns "" when
     * no map matches.
     */
    @Override
    public String getCurrentDimNumber(String controlKey) {
        String result = "";
        List<Map<String, String>> allp = getPointEntry();
        for (Map<String, String> map : allp) {
            if (map.get("sign").equalsIgnoreCase(controlKey)) {
                result = map.get("number");
                break;
            }
        }

        return result;
    }

}
