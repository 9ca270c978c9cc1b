/*
 * Drives a modal dialog that edits one data area of a fixed template: which dimensions and custom
 * properties sit on its rows and columns, which dimensions are pinned to a single member outside
 * the grid (the view panel), the area range, its data start position and the dimension views used.
 * The template model is read from the parent view's page cache or from a show parameter. The row,
 * column and view lists, and maps from control key to display name, dimension number and sequence,
 * are kept as JSON in this page's cache so they persist from one request to the next. Each list is
 * drawn as dynamically built panel controls, and dropping one control on another moves it and
 * rebuilds all three panels. Sub-forms for properties and dimension views report back through
 * closedCallBack; a successful confirm rebuilds the area setting from the lists, merges it into
 * the template model and returns the model to the parent as JSON before closing.
 */
package kd.epm.eb.formplugin.template;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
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
import kd.bos.entity.cache.RedisModelCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.FireFocusEvent;
import kd.bos.form.control.events.InputFocusListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.servicehelper.DimensionPropertyServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.DataEntityUtils;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.control.utils.BudgetAdjustCheckUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.report.query.ReportQueryHelper;
import kd.epm.eb.formplugin.template.templateview.FixTemplateProcess;
import kd.epm.eb.formplugin.template.templateview.FixTemplateProcessHelper;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.model.serviceHelper.QueryDimensionServiceHelper;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.IBaseEntry;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.afix.serializer.FixtemplateSerializerUtil;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.dimension.userdefinedproperty.PropertyEntry;
import kd.epm.eb.spread.template.headerarea.HeaderInfo;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.viewpointdim.DefaultViewPointDimensionEntry;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.eb.spread.utils.DimPropertyHelper;

/**
 * Besides being the form plugin, the class listens to its own dynamic F7 controls and to focus on
 * the start position box. State that must last between requests lives in the page cache; the
 * fields below are refilled from it on demand.
 */
public class BgFixTemplateAreaSettingPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, AfterF7SelectListener, InputFocusListener {
    /**
     * Page cache keys for the JSON key lists of the row, column and view panels; they also prefix
     * the "<key>Fields" strings and the panel control keys.
     */
    public static final String row = "row";
    public static final String col = "col";
    public static final String view = "view";

    /**
     * Keys of the three container panels. customEvent uses them as drop targets and loadXEntry
     * replaces their contents.
     */
    public static final String rowpanel = row + "panel";
    public static final String colpanel = col + "panel";
    public static final String viewpanel = view + "panel";
    /**
     * Page cache key of the map from control key to display name, used for text field values and
     * label widths.
     */
    public static final String allname = "map";
    /**
     * Page cache key of the map from control key (without the F7 suffix) to dimension or property
     * number.
     */
    public static final String CACHE_ALL_NUMBER = "cache_all_number";
    /**
     * Page cache key of the map from control key to dimension sequence as text; getDimByCtrlKey
     * resolves dimensions through it. Property keys never get an entry.
     */
    public static final String allseq = "seq";
    /**
     * Suffix that marks the single-member F7 controls of the view panel. Row and column keys never
     * carry it, and the maps are keyed without it.
     */
    public static final String singlef7sign = "_singlef7sign";
    /**
     * Separator of the cached member value "id###number###name" that is stored under each F7 key,
     * so the id is taken from index 0 of the split.
     */
    public static final String splitSign = "###";
    /**
     * Action ids that closedCallBack uses to route results from the property and dimension-view
     * sub-forms.
     */
    private static final String CALLBACK_PROPERTYSETTING = "propertySetting";
    private static final String CALLBACK_DIMVIEWSETTING = "dimViewSetting";
    private static final String ISEDIT = "edit";
    private static final String BGTEMPLATE_INFO = "bgtemplate_info";
    private static final String TEMPLATE_MODEL = "TemplateModel";

    /**
     * Filled lazily by getTemplateModel. handleAreaRangAndClose sets it to null to force a reload
     * from the parent's cache.
     */
    protected ITemplateModel templateModel;

	/**
	 * Replaced with a freshly deserialized copy from the "allDims" cache entry on every getAllDims
	 * call.
	 */
	private List<IDimension> allDims;

	/**
	 * Custom properties of the model, loaded once per page and then deserialized from the cache on
	 * each request. It stays null when the model has none, and getPropertyByNumber then finds
	 * nothing.
	 */
	private List<PropertyEntry> allPropertys;

	/**
	 * Registers toolbar, button and focus listeners, loads the model's custom properties, and
	 * re-adds dynamic fields created earlier so this request's data model knows them.
	 */
	@Override
    public void initialize() {
        super.initialize();
        this.addItemClickListeners("toolbarap");
        this.addClickListeners("btn_confirm");
        this.addClickListeners("btn_cancel");
        // Focus on the start position box is reported through inputFocus, which sets the
        // "startfocus" cache flag.
        TextEdit startposition=this.getView().getControl("startposition");
        startposition.addInputFocusListener(this);
        // The property list is queried only once per page; later requests reuse the serialized
        // bytes.
        if (getPageCache().get("allPropertys") != null) {
            allPropertys = (List<PropertyEntry>) ObjectSerialUtil.deSerializedBytes(getPageCache().get("allPropertys"));
        } else {
        	QFBuilder builder = new QFBuilder();
            builder.add("model", "=", this.getModelId());
            DynamicObjectCollection propertyList = QueryServiceHelper.query("eb_customproperty", "id,name,number,dimension.number,dseq", builder.toArrays());
            // When the query returns no rows, allPropertys keeps its previous value, normally
            // null, and that value is what gets cached below.
            if(propertyList != null && !propertyList.isEmpty()){
            	allPropertys = new ArrayList<>(16);
            	propertyList.forEach(p -> {
            		PropertyEntry propertyEntry = new PropertyEntry(p.getLong("id"), p.getString("name"), p.getString("number"), p.getString("dimension.number"));
            		propertyEntry.setDseq(p.getInt("dseq"));
            		allPropertys.add(propertyEntry);
            	});
            }
            getPageCache().put("allPropertys", ObjectSerialUtil.toByteSerialized(allPropertys));
        }
        
        // bindCtrlMapping reads the "rowFields", "colFields" and "viewFields" strings written by
        // loadXEntry. On the very first request they are absent and this call returns early;
        // afterCreateNewData binds again once they exist.
        bindCtrlMapping();
    }

    /**
     * Click listeners for the labels that open the row/column property form and the dimension-view
     * form.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("rowpropertylab", "colpropertylab","rowdimviewlab","coldimviewlab");
    }

    /**
     * First fill of a new dialog. It copies the area and start position passed by the parent,
     * builds the three lists and panels, binds their fields and shows cached member values.
     */
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String area = getCurrentArea();
        // The start position comes only from the show parameter here; later edits to the field go
        // through propertyChanged.
        String startposition = (String) getView().getFormShowParameter().getCustomParam("startposition");
        if (StringUtils.isNotEmpty(area)) {
            this.getModel().setValue("area", area);
            // "originArea" records the area as opened so the parent can tell on confirm whether
            // the range was moved.
            getPageCache().put("originArea", area);
        }
        if (StringUtils.isNotEmpty(startposition)) {
            this.getModel().setValue("startposition", startposition);
        }
        // The property selection for this area must be copied from the parent before any list is
        // built, because getF7itemsByDim and getAllF7items read only this page's cache.
        initAreaF7dimProperty();
        // Each loadXEntry triggers getXEntry, which on first use derives the list from the
        // template and writes the shared name, number and sequence maps; columns run first, then
        // rows, then view dimensions.
        loadColEntry();
        loadRowEntry();
        loadViewEntry();
        // Binding has to follow the loads, since it is driven by the "<item>Fields" strings they
        // write.
        bindCtrlMapping();
        // Runs after binding so the F7 fields already exist when their values are set.
        initData();
        // The panels accept drops; a drop arrives in customEvent as a "drop" event.
        this.getControl(rowpanel).setDroppable(true);
        this.getControl(colpanel).setDroppable(true);
        this.getControl(viewpanel).setDroppable(true);

        // The parent page cache receives this dialog's page id under "pageid".
        IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);
        pageCache.put("pageid", this.getView().getPageId());
        // The column property label is hidden, so properties can only be chosen for row dimensions
        // from this dialog.
        this.getView().setVisible(false,"colpropertylab");
    }

    /**
     * Routes label clicks: the property labels open eb_dimpropertysetting and the view labels open
     * eb_fixareadimview, each for the row (true) or column (false) range.
     */
    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "rowpropertylab":
                setDimProperty(true);
                break;
            case "colpropertylab":
                setDimProperty(false);
                break;
            case "rowdimviewlab":
                setDimView(true);
                break;
            case "coldimviewlab":
                setDimView(false);
                break;
            default:
                break;
        }
    }

    /**
     * Routes sub-form results by the action id given when the sub-form was shown; other ids are
     * ignored.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case CALLBACK_PROPERTYSETTING:
                propertySettingCallBack(closedCallBackEvent);
                break;
            case CALLBACK_DIMVIEWSETTING:
                dimViewSettingCallBack(closedCallBackEvent);
                break;
            default:
                break;
        }
    }

    /**
     * Merges the property choice returned by eb_dimpropertysetting into the area's cached
     * selection and into the row list. The returned map holds "f7items", the chosen properties,
     * and "dims", the dimensions that were offered. Nothing happens when the sub-form returns no
     * data.
     */
    private void propertySettingCallBack(ClosedCallBackEvent closedCallBackEvent) {
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        if (closedCallBackEvent.getReturnData() instanceof Map) {
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            List<Map<String, String>> returnF7items = (List) returnData.get("f7items");
            List<Map<String, String>> dims = (List) returnData.get("dims");

            // The cache key depends on the area passed in at open time, not on the current value
            // of the area field.
            String areaCacheKey = getAreaCacheKey();
            // Any difference from the parent's stored selection forces the parent to repaint the
            // area on confirm.
            Boolean isChange = checkPropertyChange(areaCacheKey, returnF7items, dims);
            if (isChange) {
				getPageCache().put("needRepaint", "true");
			}
            List<Map<String, String>> allF7items = new ArrayList<Map<String, String>>(16);
            //已有的维度属性
            allF7items = getF7itemsByDim(dims, false);
            // Selections for dimensions that were not offered this time are kept, and the new
            // choice is appended to them.
            allF7items.addAll(returnF7items);

            // Removal runs before insertion so that a property which was deselected does not keep
            // its slot while its replacement is placed.
            List<String> rowList = this.getRowEntry();
            //若维度属性对应的维度被移除（反选），则同步删除rowList中的对应维度属性。
            removeProperty2RowList(allF7items, rowList);

            if (allF7items != null && allF7items.size() > 0) {
                String f7dimPropertyJson = SerializationUtils.toJsonString(allF7items);
                // The merged selection replaces the area's cached list and becomes the input of
                // getPropertyMapByArea on confirm.
                getPageCache().put(areaCacheKey, f7dimPropertyJson);
                //同步属性到dimimg list
                Map<String, String> numberMap = getNumberMap();
                Map<String, String> nameMap = getNameMap();
                // Each selected property is placed after its dimension in the row list;
                // addSelProperty2RowList also records its name and number in the maps.
                for (Map<String, String> f7item : allF7items) {
					addSelProperty2RowList(rowList, numberMap, nameMap, f7item);
				}
                // The maps are written back because addSelProperty2RowList added entries for the
                // property signs.
                this.getPageCache().put(allname, SerializationUtils.toJsonString(nameMap));
                this.getPageCache().put(CACHE_ALL_NUMBER, SerializationUtils.toJsonString(numberMap));
            } else {
                // With no selection left the key is removed, so getAllF7items and getF7itemsByDim
                // return empty lists.
                getPageCache().remove(areaCacheKey);
            }
            // The row list is saved before loadRowEntry, which reads it back from the cache.
            getPageCache().put(row, SerializationUtils.toJsonString(rowList));

            loadRowEntry();
            // Only row fields are rebound, because only the row list changed here.
            bindCtrlMapping(row);
        }
    }

    /**
     * Inserts a property sign into the row list directly after the last entry that belongs to the
     * property's dimension. For example, with rowList [epm_entity, epm_account], numberMap
     * epm_entity→Entity and a property whose dimnum is Entity, index 0 matches, addIndex becomes
     * 1, and the result is [epm_entity, sign, epm_account]. If that dimension's own property
     * already sits at index 1, addIndex becomes 2, so the new sign goes after it.
     */
    private void addSelProperty2RowList(List<String> rowList, Map<String, String> numberMap, Map<String, String> nameMap, Map<String, String> f7item) {
        if (rowList == null || numberMap == null || nameMap == null || f7item == null) {
			return;
		}
        String f7itmNumber = f7item.get("number");
        String dimNum = f7item.get("dimnum");
        //属性序号
        String sign = DimPropertyHelper.getFixPropertySign(f7itmNumber, f7item.get("dseq"));
        //属性number
        PropertyEntry propertyEntry = getPropertyByNumber(f7itmNumber);
        if (propertyEntry == null || dimNum == null) {
        	return;
        }
        // Name and number are recorded even when the sign is already present, so an existing entry
        // keeps current map values.
        numberMap.put(sign, propertyEntry.getNumber());
        nameMap.put(sign, propertyEntry.getName());
        //若当前已存在，则略过，不加入维度和自定义属性。
        if(rowList.contains(sign)) {
        	return;
        }

        //维度可能未选择，所以需要将自定义属性维度对应到的导入列表。
        int addIndex = -1;
        // The loop runs to the end, so the last match wins, and both the dimension itself and its
        // properties count as matches.
        for (int i = 0; i < rowList.size(); i++) {
			String row = rowList.get(i);
			if(row == null) {
				continue;
			}
			// Map lookups use the key without the F7 suffix because the maps are keyed that way.
			String rowNumber = numberMap.get(withOutF7Sign(row));
			PropertyEntry propertyEntryRow = getPropertyByNumber(rowNumber);
			// A plain entry matches when its number equals the property's dimension; a property
			// entry matches when the property it names refers to that dimension.
			if((!row.startsWith("eb_customproperty")&&dimNum.equals(rowNumber))
					||(row.startsWith("eb_customproperty")&&propertyEntryRow!=null&&dimNum.equals(propertyEntryRow.getRefDimNumber()))){
				addIndex = i + 1;
			}
		}
        // When the dimension is not in the row list, the sign is not inserted, although its name
        // and number were already mapped.
        if(addIndex > -1) {
        	rowList.add(addIndex, sign);
        }
    }

    /**
     * Removes from the row list every property sign that is cached for the current row dimensions
     * but is missing from the merged selection. For example, if Entity's properties P1 and P2 were
     * cached and the merged list holds only P1, P2's sign is removed.
     */
    private void removeProperty2RowList(List<Map<String, String>> allF7items, List<String> rowList) {
        if (allF7items == null || rowList == null) {
			return;
		}

        // Uses the row range with the property dimension set, the same dimensions offered by
        // setDimProperty(true).
        List<Map<String, String>> rangeDims = getRangeDim(true, true);
        List<Map<String, String>> selF7Items = getF7itemsByDim(rangeDims, true);
        Set<String> removePropertySigns = new HashSet<>(16);
        // Properties are compared by number only, so the dseq part of a sign does not affect the
        // match.
        Set<String> allF7itemNumbers = allF7items.stream().map(e -> e.get("number")).collect(Collectors.toSet());
        for (Map<String, String> selF7Item : selF7Items) {
			if(!allF7itemNumbers.contains(selF7Item.get("number"))) {
				removePropertySigns.add(DimPropertyHelper.getFixPropertySign(selF7Item.get("number"), selF7Item.get("dseq")));
			}
		}
		// Only entries that start with eb_customproperty are candidates, so dimension keys are
		// never removed here.
		rowList.removeIf(e -> e.startsWith("eb_customproperty") && removePropertySigns.contains(e));
    }

    /**
     * Merges the dimension→view map returned by eb_fixareadimview into the "dimViews" cache entry,
     * which saveDimensionViews writes into the template on confirm.
     */
    private void dimViewSettingCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData=closedCallBackEvent.getReturnData();
        // Earlier choices for dimensions that are not part of this return are kept because the map
        // is merged, not replaced.
        String selectedDimViewsStr = getPageCache().get("dimViews");
        Map<String,Long> selectedDimViews=null;
        Map<String,Long> returnDimViews=null;
        // The flag is set on every close, including a cancel that returns no string.
        this.getPageCache().put("dimViewSettingCallBack", "true");
        if(StringUtils.isNotEmpty(selectedDimViewsStr)) {
            selectedDimViews = (Map)SerializationUtils.fromJsonString(selectedDimViewsStr, Map.class);
        }else {
            selectedDimViews=new HashMap<String,Long>(16);
        }
        // A JSON string with dimension numbers as keys is the only return form handled.
        if(returnData instanceof String) {
            Map<String,Long> data = (Map)SerializationUtils.fromJsonString((String)returnData, Map.class);
            // The dataset's default views fill in dimensions whose returned view is 0.
            IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());
            Map<String, Long> viewsByDataSet = orCreate.getViewsByDataSet(templateModel.
	            getTemplateBaseInfo().getDatasetID());

            for (Map.Entry<String, Long> stringLongEntry : data.entrySet()) {
                // The value is compared as text, so the test holds whatever boxed numeric type
                // JSON parsing produced.
                if("0".equals(stringLongEntry.getValue()+"")){
                    stringLongEntry.setValue(viewsByDataSet.get(stringLongEntry.getKey()));
                }

            }
            // For example, cached {Entity:5} plus returned {Account:0}, where the dataset default
            // for Account is 7, gives {Entity:5, Account:7}.
            selectedDimViews.putAll(data);
            this.getPageCache().put("dimViews", SerializationUtils.toJsonString(selectedDimViews));
        }
    }
    
    /**
     * Reports whether the returned property choice differs from what the parent cache holds for
     * this area. Only items for the returned dimensions count, "addMustInput" is removed before
     * comparing, and the two lists are compared as JSON text ignoring case, so the same items in
     * another order count as a change.
     */
    private Boolean checkPropertyChange(String areaCacheKey, List<Map<String, String>> returnF7items, List<Map<String, String>> dims) {
        Boolean result = false;
        IPageCache parentPageCache = this.getView().getParentView().getService(IPageCache.class);
        String oldDimPropertyJson = parentPageCache.get(areaCacheKey);
        // With nothing stored in the parent, the comparison is against the empty string, so even
        // an empty return ("[]") counts as a change.
        String dimPropertyJson = oldDimPropertyJson == null ? "" : oldDimPropertyJson;
        if (!StringUtils.isEmpty(oldDimPropertyJson)) {
            List<Map<String, String>> allF7Items = (List) SerializationUtils.fromJsonString(oldDimPropertyJson, List.class);
            List<Map<String, String>> curF7Items = TemplateHelper.filterF7itemsByDim(allF7Items, dims, true);
            for (Map<String, String> allF7Item : allF7Items) {
                allF7Item.remove("addMustInput");
            }
            dimPropertyJson = SerializationUtils.toJsonString(curF7Items);
        }
        // The returned items are deep-copied so that removing "addMustInput" for the comparison
        // does not strip it from the list that is cached afterwards.
        List<Map<String, String>> depCopy = BudgetAdjustCheckUtils.depCopy(returnF7items);
        for (Map<String, String> cloneF7Item : depCopy) {
            cloneF7Item.remove("addMustInput");
        }
        String curDimPropertyJson = SerializationUtils.toJsonString(depCopy);
        if(!curDimPropertyJson.equalsIgnoreCase(dimPropertyJson)){
            result = true;
        }
        return result;
    }

    /**
     * Reads this page's property selection for the current area and lets TemplateHelper keep the
     * items for the given dimensions (isExists true) or drop them (false); the result is an empty
     * list when nothing is cached.
     */
    private List<Map<String, String>> getF7itemsByDim(List<Map<String, String>> curDims, Boolean isExists) {
        List<Map<String, String>> curF7Items = new ArrayList<Map<String, String>>(16);
        String areaCacheKey = getAreaCacheKey();
        String propertyMapsCache = getPageCache().get(areaCacheKey);
        if (!StringUtils.isEmpty(propertyMapsCache)) {
            List<Map<String, String>> allF7Items = (List) SerializationUtils.fromJsonString(propertyMapsCache, List.class);
            curF7Items = TemplateHelper.filterF7itemsByDim(allF7Items, curDims, isExists);
        }
        return curF7Items;
    }
    /**
     * Per-area cache key, for example "CacheDimPropertySelected_A1:D10" for area "A1:D10". The
     * same key name is used in the parent's cache.
     */
    private String getAreaCacheKey() {
        String result = "CacheDimPropertySelected_" + this.getCurrentArea();
        return result;
    }

    /**
     * Builds the same key for an explicit range, used for the area's range after confirm, which
     * may differ from the one it was opened with.
     */
    private String getAreaCacheKey(String area) {
        String result = "CacheDimPropertySelected_" + area;
        return result;
    }

    /**
     * Opens the property form for the row or column range with the eligible dimensions and the
     * current selection for them. When no eligible dimension is on that range it shows an error
     * instead.
     */
    private void setDimProperty(Boolean isRowRange) {
        // Localized word for "row" or "column", used in the error text and the caption.
        String rangeSign = isRowRange ? ResManager.loadKDString("行", "BgFixTemplateAreaSettingPlugin_4", "epm-eb-formplugin") :
                ResManager.loadKDString("列", "BgFixTemplateAreaSettingPlugin_5", "epm-eb-formplugin");
        FormShowParameter showParam = null;
        showParam = new FormShowParameter();
        // Only entity, account, user-defined and intercompany member trees take properties.
        List<Map<String, String>> rangeDims = getRangeDim(isRowRange, true);
        if (rangeDims.size()==0)
        {
            String errStr = ResManager.loadResFormat("请按要求填写“%1”的维度属性。", "BgFixTemplateAreaSettingPlugin_6", "epm-eb-formplugin",
                    new Object[]{rangeSign});
            this.getView().showErrorNotification(errStr);
            return;
        }
        String caption = ResManager.loadResFormat("%1维度属性设置", "BgFixTemplateAreaSettingPlugin_7", "epm-eb-formplugin",
                new Object[]{rangeSign});
        showParam.setCaption(caption);
        showParam.getOpenStyle().setShowType(ShowType.Modal);
        showParam.setFormId("eb_dimpropertysetting");
        Map<String, Object> params = new HashMap(16);
        params.put("model", this.getModelId());
        params.put("dimMaps", SerializationUtils.toJsonString(rangeDims));
        // Only the selection for the offered dimensions is passed, as JSON, or an empty string
        // when there is none.
        List<Map<String, String>> f7Items = this.getF7itemsByDim(rangeDims, true);
        String propertyMapsCache = "";
        if(f7Items.size()>0) {
            propertyMapsCache = SerializationUtils.toJsonString(f7Items);
        }
        
        params.put("propertyMaps", propertyMapsCache);
        // Asks the sub-form to show the must-input option; checkPropertyChange ignores the
        // "addMustInput" it may return.
        params.put("showMustInput", "true");
        showParam.setCustomParams(params);

        CloseCallBack closeCallBack = new CloseCallBack(this, CALLBACK_PROPERTYSETTING);
        showParam.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParam);
    }

    /**
     * Opens the dimension view form with the range's eligible dimensions, the dimensions that
     * actually have members in the area, and the views chosen so far.
     */
    private void setDimView(Boolean isRowRange) {
        FormShowParameter showParam = new FormShowParameter();
        // View selection uses entity, user-defined, change type and intercompany trees, a
        // different set from properties.
        List<Map<String, String>> rangeDims = getRangeDim(isRowRange,false);
        showParam.getOpenStyle().setShowType(ShowType.Modal);
        showParam.setFormId("eb_fixareadimview");
        Map<String, Object> params = new HashMap(16);
        params.put("model", String.valueOf(getModelId()));
        params.put("DATASETID", String.valueOf(getTemplateModel().getTemplateBaseInfo().getDatasetID()));
        params.put("area", getCurrentArea());
        params.put("DimsWithMembers", SerializationUtils.toJsonString(getDimsWithMembers()));
        params.put("dimMaps", SerializationUtils.toJsonString(rangeDims));
        // On the first opening, "dimViews" is seeded from the template's dimension views for this
        // area and cached so later openings reuse the edited map.
        String dimViews_str = this.getPageCache().get("dimViews");
        if(dimViews_str==null){
            // Template view keys have the form "<dimension>_<area start>". For area "A1:D10",
            // areaIndex is "A1", so key "Entity_A1" gives Entity→its view id.
            String areaIndex = params.get("area")!=null?params.get("area").toString().split(":")[0]:null;
            if(areaIndex!=null) {
	            Map<String,Long> areaDimViews=new HashMap<String,Long>(16);
	            
	           this.getTemplateModel().getDimemsionViews().entrySet().forEach(e-> {
	                if(((String) e.getKey()).endsWith("_"+areaIndex)) {
	                	areaDimViews.put(((String) e.getKey()).split("_")[0], e.getValue());
	                }
	            });
                dimViews_str = SerializationUtils.toJsonString(areaDimViews);
                this.getPageCache().put("dimViews", dimViews_str);
            }
        }
        params.put("dimViews",dimViews_str );
        showParam.setCustomParams(params);
        CloseCallBack closeCallBack
                = new CloseCallBack(this, CALLBACK_DIMVIEWSETTING);
        showParam.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParam);
    }

    /**
     * Collects the dimension numbers present in the current area: cells of its sheet whose user
     * object "dimnumber" is set, plus every dimension of its float partitions. The set is empty
     * when the template has no setting for the area.
     */
    private Set<String> getDimsWithMembers() {
        IMultiAreaSetting multiAreaSetting=this.getTemplateModel().getAreaRangeByArea(getCurrentArea());
        Set<String> dimNumbers=new HashSet<String>(16);
        if(multiAreaSetting!=null) {
	        ISheet sheet=multiAreaSetting.getAreaSheet();
	        // getECellNotAdd reads cells without creating them, so empty positions are skipped.
	        for(int r=0;r<sheet.getRealMaxRows();r++) {
	            for(int c=0;c<sheet.getRealMaxCols();c++) {
	                ECell eCell;
	                String dimNumber;
	                if((eCell=sheet.getECellNotAdd(r,c))!=null
	                    && (dimNumber=(String)eCell.getUserObject("dimnumber"))!=null){
	                        dimNumbers.add(dimNumber);
	                    }
	                }
	            }
	        if(multiAreaSetting.getFloatInfos()!=null&&multiAreaSetting.getFloatInfos().size()>0) {
	        	for(MultiAreaSetting.FloatInfo floatInfo : multiAreaSetting.getFloatInfos()) {
                    for(IRowColDimensionEntry entry:floatInfo.getPartition().getRowColDimensionEntries()) {
                        dimNumbers.add(entry.getDimension().getNumber());
                    }
                }
	        }
        }
        return dimNumbers;
    }

    /**
     * Returns item maps for model dimensions whose number, in lower case, appears in the row or
     * column cache list and whose member model is in the required set. For example, row list entry
     * "epm_entity" becomes "entity" and matches dimension "Entity".
     */
    private List<Map<String, String>> getRangeDim(Boolean isRowRange,boolean isProperty) {
    	List<String> needDims;
    	// isProperty chooses between the property set, which includes account, and the view set,
    	// which includes change type.
    	if(isProperty){
    		needDims = Arrays.asList(
    				"epm_entitymembertree",
    				"epm_accountmembertree",
    				"epm_userdefinedmembertree",
    				"epm_icmembertree");
    	}else{
    		needDims = Arrays.asList(
    				"epm_entitymembertree",
    				"epm_userdefinedmembertree",
    				"epm_changetypemembertree",
    				"epm_icmembertree");
    	}
    	
        List<IDimension> all = getAllDims();
        List<String> curDims = getDimsFromCache(isRowRange);
        // The lower-cased number is compared with cache entries, which are stored lower case by
        // getXEntry.
        List<IDimension> rangeDims = all.stream().filter(dimension -> curDims.contains(dimension.getNumber()
                .toLowerCase()) && needDims.contains(dimension.getMemberModel())).collect(Collectors.toList());
        List<Map<String, String>> result = new ArrayList<Map<String, String>>(16);
        for (IDimension dimension : rangeDims) {
            Map<String, String> dimItemMap = TemplateHelper.getDimItemMap(dimension);
            result.add(dimItemMap);
        }
        return result;
    }

    /**
     * Turns the cached row or column key list into lower-case dimension numbers by dropping the
     * "epm_" part; the result is empty when the list is not cached.
     */
    private List<String> getDimsFromCache(Boolean isRowRange) {
        List<String> result = new ArrayList<String>(16);
        String cacheKey = isRowRange ? row : col;
        String dimsJson = this.getPageCache().get(cacheKey);
        if (StringUtils.isEmpty(dimsJson)) {
            return result;
        }
        // Only the first "epm_" occurrence matters; keys without it are kept as they are.
        String prefix = "epm_";
        List<String> dims = (List<String>) SerializationUtils.fromJsonString(dimsJson, List.class);
        for (String dimStr : dims) {
            String curDim = getDim(dimStr, prefix);
            if (StringUtils.isEmpty(curDim)) {
                continue;
            }
            result.add(curDim);
        }
        return result;
    }

    /**
     * Cuts the string after the first occurrence of the prefix, for example "epm_account" →
     * "account"; a string without the prefix is returned unchanged.
     */
    private String getDim(String dimStr, String prefix) {
        String curDim = dimStr;
        int pos = curDim.indexOf(prefix);
        if (pos != -1) {
            curDim = dimStr.substring(pos + prefix.length());
        }
        return curDim;
    }

    /**
     * Copies the parent's property selection for the opened area into this page's cache; the
     * parent copy stays as the baseline that checkPropertyChange compares against.
     */
    private void initAreaF7dimProperty() {
        String area = getAreaCacheKey();
        IPageCache parentPageCache = this.getView().getParentView().getService(IPageCache.class);
        String f7dimPropertyJson = parentPageCache.get(area);
        if (!StringUtils.isEmpty(f7dimPropertyJson)) {
            getPageCache().put(area, f7dimPropertyJson);
        }
    }

    /**
     * Area passed by the parent when the dialog opened; unlike getArea it does not follow edits to
     * the area field, so cache keys stay stable while the user changes the range.
     */
    private String getCurrentArea() {
        String area = (String) this.getView().getFormShowParameter().getCustomParam("area");
        return area;
    }

    /**
     * Binds the row, column and view fields in that order.
     */
    private void bindCtrlMapping() {
        this.bindCtrlMapping(row);
        this.bindCtrlMapping(col);
        this.bindCtrlMapping(view);
    }

    /**
     * Adds to the cloned entity type every key listed in "<item>Fields" that is not yet a property
     * of it. Custom property and plain dimension keys become text fields filled with their display
     * name; F7 keys become basedata fields on the dimension's member model. Every listed control
     * is then made draggable and droppable.
     */
    private void bindCtrlMapping(String item) {
        String f7MapFields = this.getPageCache().get(item + "Fields");
        if (StringUtils.isEmpty(f7MapFields)) {
            return;
        }
        String[] fields = f7MapFields.split(";");
        MainEntityType mainEntityType = this.getModel().getDataEntityType();
        // Runtime form and entity metadata are looked up by the entity name so new fields can be
        // described against them.
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(mainEntityType.getName(), MetaCategory.Form), MetaCategory.Form);
        EntityMetadata entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(formMeta.getEntityId(), MetaCategory.Entity);
        DataEntityPropertyCollection props = mainEntityType.getProperties();

        // Keys already present are skipped, so repeated binding within one request does not add
        // duplicates.
        for (String field : fields) {
            if (!props.containsKey(field)) {
                // Property and plain keys are added without the F7 suffix, matching the map keys
                // used for their values.
                if(field.startsWith("eb_customproperty")) {
					DataEntityUtils.addTextFieldToMainEntity((Container) this.getControl(item + "panel"), mainEntityType, entityMeta, withOutF7Sign(field), this.getModel(), this.getView());
                    this.getModel().setValue(withOutF7Sign(field), getNameMap().get(withOutF7Sign(field)));
                }else if(field.endsWith(singlef7sign)) {
                    IDimension dimension=this.getDimByCtrlKey(field);
                    if(dimension!=null) {
                        DataEntityUtils.addBasedataF7ToMainEntity((Container) this.getControl(item + "panel"), mainEntityType, withF7Sign(field), dimension.getMemberModel(), this.getModel(), this.getView());
                    }
                }else {
                    DataEntityUtils.addTextFieldToMainEntity((Container) this.getControl(item + "panel"), mainEntityType, entityMeta, withOutF7Sign(field), this.getModel(), this.getView());
                    this.getModel().setValue(withOutF7Sign(field), getNameMap().get(withOutF7Sign(field)));
                }
            }
            // Drag and drop flags are set on every request, including for fields that already
            // existed.
            this.getControl(field).setDraggable(true);
            this.getControl(field).setDroppable(true);
        }
    }

    /**
     * Builds a locked, titleless text field per key for the row or column panel. Width follows the
     * display name: a 4-character name gives 4*10+80 = 120px; without a name a 10-character key
     * gives 10*2+50 = 70px.
     */
    private void addTextItems(FlexPanelAp pageviewpanel, List<String> list) {
        for (String e : list) {
            EntryFieldAp lb = new EntryFieldAp();
            lb.setName(new LocaleString(e));
            lb.setKey(e);
            TextField textField = new TextField();
            lb.setField(textField);
            lb.setShowTitle(false);
            lb.setTextAlign("center");
            lb.setFieldTextAlign("center");
            lb.setLock("new,edit,view");
            // The name map is reread through getNameMap, whose memoized field holds any signs
            // added during this request.
            lb.setWidth(new LocaleString(getNameMap().get(e) != null ? getNameMap().get(e).length() * 10 + 80 + "px" : e.length() * 2 + 50 + "px"));
            Style style = new Style();
            Margin margin = new Margin();
            Padding padding = new Padding();
            padding.setRight("7px");
            padding.setLeft("7px");
            padding.setTop("7px");
            margin.setLeft("5px");
            margin.setRight("1px");
            margin.setTop("1px");
            margin.setBottom("10px");
            style.setMargin(margin);
            style.setPadding(padding);
            lb.setStyle(style);
            // Dimensions are bold and properties normal weight, which sets them apart in the same
            // panel.
            if(!e.startsWith("eb_customproperty")) {
            	lb.setFontWeight("bold");
            }
            pageviewpanel.getItems().add(lb);
        }
    }

    /**
     * Builds a 200px basedata field for each view key, bound to its dimension's member model and
     * titled with the dimension name. A key whose dimension cannot be resolved raises a business
     * exception.
     */
    private void addF7Items(FlexPanelAp pageviewpanel, List<String> list) {
        if(list==null||list.isEmpty()) return;
        for (String e : list) {
            IDimension dimension=this.getDimByCtrlKey(e);
            // The dimension is found through the sequence map, so the key must have a seq entry
            // recorded by getViewEntry.
            if(dimension==null)throw new KDBizException(ResManager.loadResFormat("维度%1不存在。", "BgFixTemplateAreaSettingPlugin_8", "epm-eb-formplugin",
                new Object[]{e}));
            EntryFieldAp f7Field = new EntryFieldAp();
            f7Field.setName(new LocaleString(dimension.getName()));
            f7Field.setWidth(new LocaleString("200px"));
            f7Field.setKey(e);
            f7Field.setQuickAddNew(false);
            BasedataField basedata = new BasedataField();
            basedata.setViewDetail(false);
            basedata.setBaseEntityId(dimension.getMemberModel());
            f7Field.setField(basedata);
            f7Field.setFieldTextAlign("center");
            f7Field.setHeight(new LocaleString("40px"));
            Style style = new Style();
            Margin margin = new Margin();
            Padding padding = new Padding();
            padding.setRight("14px");
            padding.setLeft("14px");
            margin.setLeft("10px");
            margin.setRight("10px");
            margin.setTop("2px");
            margin.setBottom("2px");
            style.setMargin(margin);
            style.setPadding(padding);
            f7Field.setStyle(style);
            // Update events are fired so a member choice reaches propertyChanged, which caches it
            // as "id###number###name".
            f7Field.setFireUpdEvt(true);
            pageviewpanel.getItems().add(f7Field);
        }
    }

    /**
     * Accepts only keys of the dynamic dimension and property controls: they start with "epm_" or
     * "eb_" and do not end with "_id". For example "epm_entity_singlef7sign" passes and
     * "epm_entity_id" does not; null is rejected.
     */
    private boolean checkControlKey(String controlKey) {
    	if(controlKey == null){
    		return false;
    	} else{
    		return (controlKey.startsWith("epm_")||controlKey.startsWith("eb_")) && !controlKey.endsWith("_id");
    	}
	}

    /**
     * Handles a drag and drop between panel controls. The event arguments name the target and then
     * the source; only dynamic controls can be dragged.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        String name = e.getEventName();
        if ("drop".equals(name)) {
            // translateMessage expects a JSON-like array of two quoted keys.
            String eventArgs = e.getEventArgs();
            String[] msg = translateMessage(eventArgs);
            String target = msg[0];
            String source = msg[1];
			if(checkControlKey(source)) {
				// interChange reorders the lists in the cache and returns true whenever it
				// returns; a property dragged to another panel throws instead.
				if (interChange(target, source)) {
					// Each panel is first replaced by an empty one so its old items disappear
					// before loadXEntry draws the new order.
					FlexPanelAp colpanel = new FlexPanelAp();
					colpanel.setKey(this.colpanel);
					FlexPanelAp rowpanel = new FlexPanelAp();
					rowpanel.setKey(this.rowpanel);
					FlexPanelAp viewpanel = new FlexPanelAp();
					viewpanel.setKey(this.viewpanel);
					this.updateControlMetadata(this.colpanel, colpanel.createControl());
					this.updateControlMetadata(this.rowpanel, rowpanel.createControl());
					this.updateControlMetadata(this.viewpanel, viewpanel.createControl());
					this.loadColEntry();
					this.loadRowEntry();
					this.loadViewEntry();
					this.bindCtrlMapping();
					// The current data entity is stored in the model cache so values of fields
					// created by bindCtrlMapping survive into the next request.
					RedisModelCache cache = new RedisModelCache((IRefrencedataProvider) this.getView().getService(IDataModel.class),
							this.getModel().getDataEntityType(), this.getView().getPageId());
					cache.storeAll(this.getModel().getDataEntity());
					getModel().setDataChanged(true);
					// A moved dimension changes the area layout, so the parent must repaint it on
					// confirm.
					getPageCache().put("needRepaint", "true");
				}
			}
        }
    }

    /**
     * Sends the client an updateControlMetadata action carrying the control key and its new
     * metadata.
     */
    private void updateControlMetadata(String key, Map<String, Object> ctl) {
        List<Object> paras = new ArrayList(2);
        paras.add(key);
        // An empty "items" array is sent when the panel has none, so the client clears it instead
        // of receiving no items entry.
        if (ctl.get("items") == null) {
			ctl.put("items", new Object[0]);
		}
        paras.add(ctl);
        ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("updateControlMetadata", paras);
    }

    /**
     * Strips the outer brackets and then the quotes of each element, so
     * ["epm_account","epm_entity"] gives {epm_account, epm_entity}. Keys must not contain commas.
     */
    private String[] translateMessage(String text) {
        text = text.substring(1, text.length() - 1);
        String[] msg = text.split(",");
        for (int i = 0; i < msg.length; i++) {
            msg[i] = msg[i].substring(1, msg[i].length() - 1);
        }
        return msg;
    }

    /**
     * Applies a drop to the cached lists and saves all three. Onto a control of the same panel the
     * source is moved to the target's index; onto a row or column panel it is appended without the
     * F7 suffix; onto the view panel it is appended with it. Moving a dimension out of a panel
     * also removes its properties there.
     */
    private boolean interChange(String target, String source) {
        List<String> rowlist = this.getRowEntry();
        List<String> collist = this.getColEntry();
        List<String> viewlist = this.getViewEntry();
        Map<String, String> numberMap = getNumberMap();

        // Property signs are recognised by their eb_customproperty prefix and are not allowed to
        // leave their panel.
        boolean isPropety=false;
        if(source.startsWith("eb_customproperty")) {
        	isPropety = true;
        }

        // A key found in neither the row nor the column list is taken to be in the view panel.
        String sourcePanel = (rowlist.contains(source) ? rowpanel : ((collist.contains(source)) ? colpanel : viewpanel));
        String targetPanel = (rowlist.contains(target) ? rowpanel : ((collist.contains(target)) ? colpanel : viewpanel));

        //control拖到行列即可实现换到另一个列表
        if(checkControlKey(target)&&!targetPanel.equals(sourcePanel)) {
        	target = targetPanel;
        }
        // The target index is read before the source is removed. For [a,b,c] with target a and
        // source c: index 0, removing c gives [a,b], inserting gives [c,a,b]; with target c and
        // source a the result is [b,c,a].
        if(checkControlKey(target)) {
            List<String> tarlist = targetPanel.equals(rowpanel) ? rowlist : (targetPanel.equals(colpanel) ? collist : viewlist);
            List<String> sorlist = sourcePanel.equals(rowpanel) ? rowlist : (targetPanel.equals(colpanel) ? collist: viewlist);
            int tarnum = tarlist.indexOf(target);
            int sornum = sorlist.indexOf(source);
            sorlist.remove(sornum);
            tarlist.add(tarnum, source);
        }else if(rowpanel.equals(target)||colpanel.equals(target)){
        	// The exception stops the drop, so no list is changed or saved.
        	if (isPropety && !sourcePanel.equals(target)) {
                throw new KDBizException(ResManager.loadKDString("属性控件不可拖动至其他面板。", "BgFixTemplateDimSettingPlugin_11", "epm-eb-formplugin"));
            }
        	targetPanel = target;
        	List<String> tarlist = targetPanel.equals(rowpanel) ? rowlist : (targetPanel.equals(colpanel) ? collist : viewlist);
            List<String> sorlist = sourcePanel.equals(rowpanel) ? rowlist : (sourcePanel.equals(colpanel) ? collist : viewlist);
            int sornum = sorlist.indexOf(source);
            if(sornum>=0){
                sorlist.remove(sornum);
                // Row and column lists hold plain keys, so the F7 suffix of a key coming from the
                // view panel is removed.
                tarlist.add(withOutF7Sign(source));
            }
            // Properties are cleared only when the dimension actually left its panel.
            if(!sourcePanel.equals(target)){
                clearPropertyByHasPropertyDimDrop(source, numberMap, sorlist);
            }
        }else if(viewpanel.equals(target)) {
			if(isPropety&&!sourcePanel.equals(target)) {
                    throw new KDBizException(ResManager.loadKDString("属性控件不可拖动至其他面板。", "BgFixTemplateDimSettingPlugin_11", "epm-eb-formplugin"));
			}
			//用于区别源
			List<String> tarlist = viewlist;
            List<String> sorlist = sourcePanel.equals(rowpanel) ? rowlist : (sourcePanel.equals(colpanel) ? collist : viewlist);
            // The source is looked up without the suffix, which matches keys coming from the row
            // or column list.
            int sornum = sorlist.indexOf(withOutF7Sign(source));
            if(sornum>=0){
                sorlist.remove(sornum);
                tarlist.add(withF7Sign(source));
            }
            if(!sourcePanel.equals(target)){
                clearPropertyByHasPropertyDimDrop(source, numberMap, sorlist);
            }
        }
        // All three lists are written back even when only one changed.
        this.getPageCache().put(col, SerializationUtils.toJsonString(collist));
        this.getPageCache().put(row, SerializationUtils.toJsonString(rowlist));
        this.getPageCache().put(view, SerializationUtils.toJsonString(viewlist));
        return true;
    }

    /**
     * When a dimension that can carry properties (entity, account or user-defined member tree)
     * leaves a list, removes from that list each property sign referring to it and drops its items
     * from the area's property cache. For example, moving epm_entity out of the rows removes
     * Entity's property signs from the row list and every cached item whose "dimnum" is Entity.
     */
    private void clearPropertyByHasPropertyDimDrop(String source, Map<String, String> numberMap, List<String> sorlist) {
        if(source == null || numberMap == null || sorlist == null){
            return;
        }

        List<String> needDims = Arrays.asList(
                "epm_entitymembertree",
                "epm_accountmembertree",
                "epm_userdefinedmembertree");
        List<IDimension> all = getAllDims();
        // Collects the numbers of the model dimensions whose member model can carry properties.
        Set<String> hasPropertyDimNumberSet = all.stream().filter(dimension -> needDims.contains(dimension.getMemberModel())).map(IBaseEntry::getNumber).collect(Collectors.toSet());
        String sourceNumber = numberMap.get(withOutF7Sign(source));
        // A property source, or a dimension outside that set, leaves the lists and the cache
        // unchanged.
        if(!source.startsWith("eb_customproperty") && hasPropertyDimNumberSet.contains(sourceNumber)){
            sorlist.removeIf(e -> {
                if(e.startsWith("eb_customproperty")){
                    PropertyEntry propertyEntry = getPropertyByNumber(numberMap.get(withOutF7Sign(e)));
                    // A property sign is removed only when its property is known and refers to the
                    // moved dimension.
                    return propertyEntry!=null&&sourceNumber.equals(propertyEntry.getRefDimNumber());
                }else{
                    return false;
                }
            });

            //维度-属性缓存中移除
            String areaCacheKey = getAreaCacheKey();
            // The property selection is cleaned as well so the property form and the confirm no
            // longer see properties of a dimension that left the range.
            String propertyCache = getPageCache().get(areaCacheKey);
            if(StringUtils.isNotEmpty(propertyCache)){
                List<Map<String, String>> propertyMap = (List<Map<String, String>>) SerializationUtils.fromJsonString(propertyCache, List.class);
                propertyMap.removeIf(e-> sourceNumber.equals(e.get("dimnum")));
                getPageCache().put(areaCacheKey, SerializationUtils.toJsonString(propertyMap));
            }
        }
    }

    /**
     * Adds the F7 suffix once: "epm_entity" → "epm_entity_singlef7sign"; an already suffixed key
     * or null is returned as is.
     */
    private String withF7Sign(String ctrlKey) {
        if(ctrlKey==null) {
            return ctrlKey;
        }
        if(!ctrlKey.endsWith(singlef7sign)) {
            ctrlKey+=singlef7sign;
        }
        return ctrlKey;
    }

    /**
     * Removes the F7 suffix: "epm_entity_singlef7sign" → "epm_entity"; other keys and null are
     * returned as is.
     */
    private String withOutF7Sign(String ctrlKey) {
        if(ctrlKey==null) {
            return ctrlKey;
        }
        if(ctrlKey.endsWith(singlef7sign)) {
            // The suffix contains no regex metacharacters, so replaceAll removes it literally.
            ctrlKey=ctrlKey.replaceAll(singlef7sign, "");
        }
        return ctrlKey;
    }

    /**
     * Gives the page a clone of the entity type, so fields added by bindCtrlMapping change this
     * copy rather than the original type object.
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
     * Supplies control objects for the dynamic keys. F7 keys get a basedata edit limited to the
     * dimension's members; other dynamic keys get a draggable text edit. Keys that fail
     * checkControlKey are left to the platform.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
		String ctrlKey = e.getKey();
		if (checkControlKey(ctrlKey)) {
			if (ctrlKey.endsWith(singlef7sign)) {
				IDimension dimension = this.getDimByCtrlKey(ctrlKey);
				if (dimension != null) {
					BasedataEdit bsEdit = new BasedataEdit();
					bsEdit.addBeforeF7SelectListener(this);
					bsEdit.addAfterF7SelectListener(this);
					bsEdit.setKey(ctrlKey);
					bsEdit.setModel(this.getModel());
					bsEdit.setView(this.getView());
					bsEdit.setDisplayProp("name");
					bsEdit.setFieldKey(ctrlKey);
					bsEdit.setDraggable(true);
					bsEdit.setDroppable(true);
					// Members are filtered by dimension id; an F7 key whose dimension cannot be
					// resolved gets no control from here.
					QFilter dimFilter = new QFilter("dimension", "=", dimension.getId());
					// For the Account dimension with a non-zero dataset, members are limited
					// further to that dataset or to dataset 0.
					if(SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())){
						Long dataSet = getTemplateModel().getTemplateBaseInfo().getDatasetID();
						if(dataSet != null && dataSet != 0L){
							dimFilter.and(new QFilter("dataset", "=", dataSet).or(new QFilter("dataset", "=", 0)));
						}
					}
					bsEdit.setQFilter(dimFilter);
					e.setControl(bsEdit);
				}
			} else {
				// Dimension and property labels in the row and column panels are plain text edits
				// that only support drag and drop.
				TextEdit edit = new TextEdit();
				edit.setKey(ctrlKey);
				edit.setModel(this.getModel());
				edit.setView(this.getView());
				edit.setDraggable(true);
				edit.setDroppable(true);
				e.setControl(edit);
			}
		}


    }

    /**
     * Redraws the row panel from the row list and writes "rowFields" as the keys joined by ";",
     * for example [a,b] → "a;b". An empty list gives "", and bindCtrlMapping then skips the row
     * panel.
     */
    private void loadRowEntry() {
        List<String> row = getRowEntry();
        FlexPanelAp rowpanel = new FlexPanelAp();
        rowpanel.setKey(this.rowpanel);
        if (row.size() > 0) {
            this.addTextItems(rowpanel, row);
        }
        // The panel is replaced even when the list is empty, which clears its previous items.
        this.updateControlMetadata(this.rowpanel, rowpanel.createControl());
        StringBuilder sb = new StringBuilder();
        for (String string : row) {
            sb.append(string).append(";");
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        // Kept in cache so bindCtrlMapping can re-add these fields on later requests.
        getPageCache().put(this.row + "Fields", sb.toString());
    }

    /**
     * Column counterpart of loadRowEntry, writing "colFields".
     */
    private void loadColEntry() {
        List<String> col = getColEntry();
        FlexPanelAp colpanel = new FlexPanelAp();
        colpanel.setKey(this.colpanel);
        if (col.size() > 0) {
            this.addTextItems(colpanel, col);
        }
        this.updateControlMetadata(this.colpanel, colpanel.createControl());
        StringBuilder sb = new StringBuilder();
        for (String string : col) {
            sb.append(string).append(";");
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        this.getPageCache().put(this.col + "Fields", sb.toString());
    }
    /**
     * View counterpart of loadRowEntry; it draws member F7 fields rather than text items and
     * writes "viewFields".
     */
    private void loadViewEntry() {
        List<String> viewEntry = getViewEntry();
        FlexPanelAp viewpanel = new FlexPanelAp();
        viewpanel.setKey(this.viewpanel);
        // addF7Items throws when a view key has no resolvable dimension, which aborts the load.
        if (viewEntry.size() > 0) {
            this.addF7Items(viewpanel, viewEntry);
        }
        this.updateControlMetadata(this.viewpanel, viewpanel.createControl());
        StringBuilder sb = new StringBuilder();
        for (String string : viewEntry) {
            sb.append(string).append(";");
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        this.getPageCache().put(this.view + "Fields", sb.toString());
    }
    /**
     * Returns the row key list, deriving it on first use. It looks for an area setting whose range
     * equals the current area field and which has row or column dimensions. Without one, the
     * template's row/column dimensions except the last become rows; otherwise the row headers
     * (dimensions and properties) are used, or the area's row dimensions when it has no headers.
     * Names, numbers and sequences of the keys are written to the shared maps.
     */
    private List<String> getRowEntry() {
        // Once cached, the list is only deserialized, so drops and property changes written to the
        // cache take precedence over the template.
        if (this.getPageCache().get(this.row) == null) {
            Map<String, String> map = this.getNameMap();
            Map<String, String> seq = this.getSeqMap();
            Map<String, String> numberMap = this.getNumberMap();
            List<String> list = new ArrayList();
            IMultiAreaSetting ae = null;
            // getRankDim builds a new list on every call, so removing its last element below does
            // not affect getColEntry.
            List<DynamicObject> rank = getRankDim();
            for (IMultiAreaSetting area : this.getTemplateModel().getAreaRanges()) {
                // The match uses the area field, which may have been edited, not the area the
                // dialog was opened with.
                if (area.getAreaRange().equals(this.getArea()) && (area.getRowdims().size() > 0 || area.getColdims().size() > 0) ){
                    ae = area;
                    break;
                }
            }
            // For example, template dimensions [Entity, Account, Period] give rows epm_entity and
            // epm_account, while getColEntry takes epm_period.
            if (ae == null) {
                rank.remove(rank.size() - 1);
                for (DynamicObject obj : rank) {
                    list.add("epm_" + obj.getString("number").toLowerCase());
                    map.put("epm_" + obj.getString("number").toLowerCase(), obj.getString("name"));
                    seq.put("epm_" + obj.getString("number").toLowerCase(), QueryDimensionServiceHelper.getMsgByNumber(this.getTemplateModel().getModelId(), obj.getString("number")).getString("dseq"));
                    numberMap.put("epm_" + obj.getString("number").toLowerCase(), obj.getString("number"));
                }
            } else {
            	// Headers keep dimensions and properties in their saved order, so they are
            	// preferred over the plain row dimension list.
            	if(ae.getRowHeaders()!=null && ae.getRowHeaders().size()>0){
            		for(IHeaderInfo rowHeader: ae.getRowHeaders()){
            			if("Dimension".equals(rowHeader.getType())){
            				String dimNumber = rowHeader.getNumber();
            				IDimension dimension = getDimByNumber(dimNumber);
                            if (dimension != null) {
                                list.add("epm_" + dimNumber.toLowerCase());
                                map.put("epm_" + dimNumber.toLowerCase(), dimension.getName());
                                seq.put("epm_" + dimNumber.toLowerCase(), QueryDimensionServiceHelper.getMsgByNumber(this.getTemplateModel().getModelId(), dimNumber).getString("dseq"));
                                numberMap.put("epm_" + dimNumber.toLowerCase(), dimension.getNumber());
                            }
            			}else if("Property".equals(rowHeader.getType())){
            				String propertyNumber = rowHeader.getNumber();
            				PropertyEntry propertyEntry = getPropertyByNumber(propertyNumber);
            				if(propertyEntry != null){
                                // The sign is built from the property's dseq, matching the signs
                                // added by addSelProperty2RowList.
                                String pSeq = propertyEntry.getDseq() + "";
                                String propertySign = DimPropertyHelper.getFixPropertySign(propertyNumber, pSeq);
                                list.add(propertySign);
                                map.put(propertySign, propertyEntry.getName());
            					numberMap.put(propertySign, propertyEntry.getNumber());
            				}
            			}
            		}
                } else {
                    // Fallback for settings without row headers: each row dimension the model
                    // still knows is listed; unknown numbers are skipped.
                    for (String dimNumber : ae.getRowdims()) {
                        IDimension dimension = getDimByNumber(dimNumber);
                        if (dimension != null) {
                            list.add("epm_" + dimNumber.toLowerCase());
                            map.put("epm_" + dimNumber.toLowerCase(), dimension.getName());
                            seq.put("epm_" + dimNumber.toLowerCase(), QueryDimensionServiceHelper.getMsgByNumber(this.getTemplateModel().getModelId(), dimNumber).getString("dseq"));
                            numberMap.put("epm_" + dimNumber.toLowerCase(), dimension.getNumber());
                        }
                    }
                }
            }
            // The list and all three maps are written back, since the maps were changed in place.
            this.getPageCache().put(this.row, SerializationUtils.toJsonString(list));
            this.getPageCache().put(this.allname, SerializationUtils.toJsonString(map));
            this.getPageCache().put(this.allseq, SerializationUtils.toJsonString(seq));
            this.getPageCache().put(this.CACHE_ALL_NUMBER, SerializationUtils.toJsonString(numberMap));
        }
        // Every call returns a new deserialized list, so callers must write their changes back to
        // the cache.
        List<String> rp = (List<String>) SerializationUtils.fromJsonString(this.getPageCache().get(this.row), List.class);
        return rp;
    }
    /**
     * Column counterpart of getRowEntry. Without a matching area setting it takes only the
     * template's last row/column dimension; with one it uses the area's column dimensions, and
     * column headers are not read.
     */
    private List<String> getColEntry() {
        if (this.getPageCache().get(this.col) == null) {
            Map<String, String> map = this.getNameMap();
            Map<String, String> seq = this.getSeqMap();
            Map<String, String> numberMap = this.getNumberMap();
            List<String> list = new ArrayList();
            IMultiAreaSetting ae = null;
            List<DynamicObject> rank = getRankDim();
            for (IMultiAreaSetting area : this.getTemplateModel().getAreaRanges()) {
                // The same matching rule as getRowEntry, so rows and columns come from the same
                // area setting.
                if (area.getAreaRange().equals(this.getArea()) && (area.getColdims().size() > 0 || area.getRowdims().size() > 0)) {
                    ae = area;
                    break;
                }
            }
            // getRankDim orders dimensions as in the template, so the last one is the template's
            // last row/column dimension.
            if (ae == null) {
                DynamicObject obj = rank.get(rank.size() - 1);
                list.add("epm_" + obj.getString("number").toLowerCase());
                map.put("epm_" + obj.getString("number").toLowerCase(), obj.getString("name"));
                seq.put("epm_" + obj.getString("number").toLowerCase(), QueryDimensionServiceHelper.getMsgByNumber(this.getTemplateModel().getModelId(), obj.getString("number")).getString("dseq"));
                numberMap.put("epm_" + obj.getString("number").toLowerCase(), obj.getString("number"));
            } else {
                // Column dimensions unknown to the model are skipped.
                for (String dimNumber : ae.getColdims()) {
                    IDimension dimension = getDimByNumber(dimNumber);
                    if (dimension != null) {
                        list.add("epm_" + dimNumber.toLowerCase());
                        map.put("epm_" + dimNumber.toLowerCase(), dimension.getName());
                        seq.put("epm_" + dimNumber.toLowerCase(), QueryDimensionServiceHelper.getMsgByNumber(this.getTemplateModel().getModelId(), dimNumber).getString("dseq"));
                        numberMap.put("epm_" + dimNumber.toLowerCase(), dimension.getNumber());
                    }
                }
            }
            this.getPageCache().put(this.col, SerializationUtils.toJsonString(list));
            this.getPageCache().put(this.allname, SerializationUtils.toJsonString(map));
            this.getPageCache().put(this.allseq, SerializationUtils.toJsonString(seq));
            this.getPageCache().put(this.CACHE_ALL_NUMBER, SerializationUtils.toJsonString(numberMap));
        }
        List<String> cp = (List<String>) SerializationUtils.fromJsonString(this.getPageCache().get(this.col), List.class);
        return cp;
    }
    /**
     * Returns the view panel's F7 keys, deriving them from the matching area's viewpoint entries
     * on first use. It also caches each entry's member as "id###number###name" under its F7 key,
     * resolving the member through the area's view for that dimension.
     */
    private List<String> getViewEntry() {
        if (this.getPageCache().get(this.view) == null) {
            Map<String, String> map = this.getNameMap();
            Map<String, String> seq = this.getSeqMap();
            Map<String, String> numberMap = this.getNumberMap();
            List<String> list = new ArrayList();

            IMultiAreaSetting ae = null;
            for (IMultiAreaSetting area : this.getTemplateModel().getAreaRanges()) {
                if (area.getAreaRange().equals(this.getArea()) && (area.getColdims().size() > 0 || area.getRowdims().size() > 0)){
                    ae = area;
                    break;
                }
            }
            // Without a matching area or viewpoint entries an empty list is returned and nothing
            // is cached, so the lookup is repeated on each call.
            if(ae==null || ae.getAreaViewpointmembentry()==null || ae.getAreaViewpointmembentry().isEmpty()) {
				return new ArrayList<>(16);
			}

            // The model cache resolves members by dimension, view and member number.
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());

            for (IViewPointDimensionEntry viewPointDimensionEntry: ae.getAreaViewpointmembentry()) {
                IDimension dimension = getDimByNumber(viewPointDimensionEntry.getDimension().getNumber());
                if (dimension != null) {
                    // For example, dimension "Period" gives the key "epm_period_singlef7sign",
                    // while the maps use "epm_period".
                    String f7key = withF7Sign("epm_" + dimension.getNumber().toLowerCase());
                    list.add(f7key);
                    map.put(withOutF7Sign(f7key), dimension.getName());
                    // The sequence comes from the cached dimension list here, whereas getRowEntry
                    // queries it per dimension.
                    seq.put(withOutF7Sign(f7key), dimension.getDSeq()+ "");
                    numberMap.put(withOutF7Sign(f7key), dimension.getNumber());
                    if(viewPointDimensionEntry.getMember()!=null) {
                        // The view id may be null when the template stores no view for this
                        // dimension and area.
                        Long viewId = getAreaDimensionViews().get(dimension.getNumber());
                        Member member = modelCacheHelper.getMember(dimension.getNumber(), viewId, viewPointDimensionEntry.getMember().getNumber());
                        if(member!=null) {
                            // When no member is found nothing is cached, and beforeDoOperation
                            // then blocks confirm until one is chosen.
                            this.getPageCache().put(f7key, member.getId()+splitSign + member.getNumber()+splitSign+member.getName());
                        }
                    }
                }
            }
            this.getPageCache().put(this.view, SerializationUtils.toJsonString(list));
            this.getPageCache().put(this.allname, SerializationUtils.toJsonString(map));
            this.getPageCache().put(this.allseq, SerializationUtils.toJsonString(seq));
            this.getPageCache().put(this.CACHE_ALL_NUMBER, SerializationUtils.toJsonString(numberMap));
            // The freshly built list is returned directly instead of being read back from the
            // cache.
            return list;
        }
        List<String> cp = (List<String>) SerializationUtils.fromJsonString(this.getPageCache().get(this.view), List.class);
        return cp;
    }
    /**
     * Loads the template's row/column dimensions from epm_dimension and returns them in the
     * template's order. It returns null when the template lists none.
     */
    private List<DynamicObject> getRankDim() {
        if (this.getTemplateModel().getRowcolDims() == null || this.getTemplateModel().getRowcolDims().isEmpty()) {
            // Callers index into the result without a null check, so they rely on the template
            // having row/column dimensions.
            return null;
        }
        List<String> dimNumbers = this.getTemplateModel().getRowcolDims();

        String selectFields = "id,number,name,membermodel,dseq";
        QFilter f1 = new QFilter("model", "=", this.getTemplateModel().getModelId());
        QFilter f2 = new QFilter("number", "in", dimNumbers);
        QFilter[] filters = new QFilter[]{f1, f2};
        DynamicObjectCollection dcs = QueryServiceHelper.query("DimMetaUtil", "epm_dimension", selectFields, filters, null);
        // The query result order is not used; each template number is matched in turn to keep the
        // template order.
        List<DynamicObject> rankDims = new ArrayList<DynamicObject>(dimNumbers.size());
        for (int i = 0; i < dimNumbers.size(); i++) {
            for (DynamicObject d : dcs) {
                if (d.getString("number").equals(dimNumbers.get(i))) {
                    rankDims.add(i, d);
                    break;
                }
            }
        }
        return rankDims;
    }

    /**
     * Memoized copy of the cached name map. Callers change this object and then write it back
     * under allname.
     */
    private Map<String, String> nameMap = null;

    /**
     * Creates and caches an empty map on first use, then deserializes it once per plugin instance;
     * later calls return the same object.
     */
    private Map<String, String> getNameMap() {
        if (nameMap == null) {
            if (this.getPageCache().get(allname) == null) {
                nameMap = new HashMap(16);
                this.getPageCache().put(allname, SerializationUtils.toJsonString(nameMap));
            }
            Map<String, String> map = (Map<String, String>) SerializationUtils.fromJsonString(this.getPageCache().get(allname), Map.class);
            nameMap = map;
        }
        return nameMap;
    }

    /**
     * Memoized copy of the cached number map; it follows the same write-back rule as nameMap.
     */
    private Map<String, String> numberMap = null;

    private Map<String, String> getNumberMap() {
        if (numberMap == null) {
            if (this.getPageCache().get(CACHE_ALL_NUMBER) == null) {
                numberMap = new HashMap(16);
                this.getPageCache().put(CACHE_ALL_NUMBER, SerializationUtils.toJsonString(numberMap));
            }
            Map<String, String> map = (Map<String, String>) SerializationUtils.fromJsonString(this.getPageCache().get(CACHE_ALL_NUMBER), Map.class);
            numberMap = map;
        }
        return numberMap;
    }

    /**
     * Not memoized: every call deserializes a new map, so a caller's changes are lost unless
     * written back, as getXEntry does.
     */
    private Map<String, String> getSeqMap() {
        if (this.getPageCache().get(allseq) == null) {
            Map<String, String> map = new HashMap(16);
            this.getPageCache().put(allseq, SerializationUtils.toJsonString(map));
        }
        Map<String, String> map = (Map<String, String>) SerializationUtils.fromJsonString(this.getPageCache().get(allseq), Map.class);
        return map;
    }
    /**
     * Loads the template model once per instance. The JSON comes from the parent's "TemplateModel"
     * cache entry or, failing that, from the show parameter of the same name; without either an
     * empty FixTemplateModel is used.
     */
    private ITemplateModel getTemplateModel() {
        if (templateModel != null) {
			return templateModel;
		}
        IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);
        // The parent's cache is read first, so a model the parent saved after opening this dialog
        // is preferred.
        String template = pageCache.get(TEMPLATE_MODEL);
        if (StringUtils.isEmpty(template)) {
            template = (String) this.getView().getFormShowParameter().getCustomParam(TEMPLATE_MODEL);
        }
        if(StringUtils.isEmpty(template)) {
            templateModel = new FixTemplateModel();
        } else {
            templateModel = FixtemplateSerializerUtil.read(template);
        }
        // Base info passed as serialized bytes replaces the model's own, which is where the
        // dataset and business model ids come from.
        String baseinfo = (String) this.getView().getFormShowParameter().getCustomParam(BGTEMPLATE_INFO);
        if (StringUtils.isNotEmpty(baseinfo)) {
            templateModel.setTemplateBaseInfo(((BgTemplate) ObjectSerialUtil.deSerializedBytes(baseinfo)));
        }
        return templateModel;
    }

    /**
     * Reports edit mode when the parent's "edit" cache entry is "1" or the template's base info
     * has a non-zero id.
     */
    private boolean isEditState() {
        ITemplateModel templateModel = this.getTemplateModel();
        IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);
        if (!"1".equals(pageCache.get(ISEDIT)) && (templateModel.getTemplateBaseInfo() == null || templateModel.getTemplateBaseInfo().getId() == 0)) {
			return false;
		}
        return true;
    }

    /**
     * Parses the parent's "point" cache entry, the extent of its sheet; it returns null when the
     * entry is absent, and beforeDoOperation then skips its range checks.
     */
    private Point getParentSpreadRowAndColCount() {
        IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);
        String pointStr = pageCache.get("point");
        if(StringUtils.isNotEmpty(pointStr)){
            Point parse = Point.parse(pointStr);
            return parse;
        }
        return null;
    }
    /**
     * Current value of the area field, which may differ from the area the dialog was opened with.
     */
    private String getArea() {
        return (String) this.getModel().getValue("area");
    }

    /**
     * Current value of the start position field, in cell notation accepted by
     * ExcelUtils.pos2Point.
     */
    private String getStartPosition() {
        return (String) this.getModel().getValue("startposition");

    }

    /**
     * Before confirm runs, checks that every view dimension has a member, that the area lies
     * within A1 and the parent's sheet extent, and that the start position lies inside the area.
     * Any failure shows a tip and cancels.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        if ("confirm".equals(operateKey)) {
        	
        	// A view key with no cached member blocks confirm; updateAreaViewPoint would otherwise
        	// throw later.
        	for(String view :getViewEntry()) {
        		if(getPageCache().get(view)==null) {
        			this.getView().showTipNotification(ResManager.loadKDString("请选择有效的隐藏维成员。", "BgFixTemplateAreaSettingPlugin_10", "epm-eb-formplugin"));
        			args.setCancel(true);
        			return;
                }
			}
        	
            // All range checks are skipped when the parent has published no sheet extent.
            Point parentSpreadRowAndColCount = getParentSpreadRowAndColCount();
            if(parentSpreadRowAndColCount!=null){
                String area = (String) this.getModel().getValue("area");
                // With no area value the checks end here and confirm is not cancelled.
                if(area==null) {
					return;
				}
                // The whole area must fall inside the range from A1 to the parent's extent.
                boolean overlap = ExcelUtils.isInDimRange(new RangeModel(area), new RangeModel("A1:"+parentSpreadRowAndColCount.toString()));

                // Used only to print the range start in the message.
                Point startPoint=new Point(0,0);
                if(!overlap) {
                    String tips =String.format(ResManager.loadKDString("数据区域不在范围%1$s:%2$s内，请重新选择。", "BgFixTemplateAreaSettingPlugin_11", "epm-eb-formplugin"),
                            startPoint.toString(),parentSpreadRowAndColCount.toString());
                    this.getView().showTipNotification(tips);
                    args.setCancel(true);
                    return;
                }

                //校验数据起始位置的正确性
                String startPosition = getStartPosition();
                // The start position is turned into a one-cell range, for example "C3:C3", which
                // must lie inside the area.
                if(StringUtils.isNotEmpty(startPosition)) {
                    Point  point= ExcelUtils.pos2Point(startPosition);
                    overlap = ExcelUtils.isInDimRange(new RangeModel(point.toString()+":"+point.toString()), new RangeModel(area));
                    if(!overlap) {
                    	String tips =String.format(ResManager.loadKDString("数据起始位置不在%1$s内,请重新设置。", "BgFixTemplateAreaSettingPlugin_12", "epm-eb-formplugin"),area);
                        this.getView().showTipNotification(tips) ;
                        args.setCancel(true);
                    }
                }
            }
        }
    }

    /**
     * After a successful confirm, requires at least one row and one column key before building the
     * result; on failure it shows the first error or validation message.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        String objectId = eventArgs.getOperateKey();
        switch (objectId) {
            case "confirm":
                if (eventArgs.getOperationResult().isSuccess()) {
                    // The lists are read from the cache, so they reflect every drop made in the
                    // dialog.
                    if (this.getColEntry().size() <= 0 || this.getRowEntry().size() <= 0) {
                        this.getView()
	                        .showTipNotification(ResManager.loadKDString("行维或列维至少保留1个维度。",
	                            "BgFixTemplateAreaSettingPlugin_0", "epm-eb-formplugin"));
                        return;
                    }
                    handleAreaRangAndClose();
                } else {
                    // Only the first message is shown.
                    List<IOperateInfo> errorInfos = eventArgs.getOperationResult().getAllErrorOrValidateInfo();
                    this.getView().showErrorNotification(errorInfos.get(0).getMessage());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds the result of the dialog and closes it. An area overlapping an existing one reuses
     * the first overlapping setting; without a repaint it only refreshes viewpoints, properties
     * and views and returns. Otherwise overlapping areas are cleared in the parent, the setting is
     * rebuilt from the lists, and the template is returned as JSON with the new range and repaint
     * flag.
     */
    private void handleAreaRangAndClose() {
        String newArea = getArea();
        String startposition = getStartPosition();
        String msg=null;
        // An invalid start position stops here with a tip, and the dialog stays open.
        if(!StringUtils.isEmpty(msg=FixTemplateProcessHelper.validateAreaStartPosition(newArea, startposition))) {
            this.getView().showTipNotification(msg);
            return;
        }
        Map<String, String> returnData = new HashMap(16);
        ITemplateModel templateModel = this.getTemplateModel();
        Map<String, String> numberMap = this.getNumberMap();
        DynamicObject temp=null;
        IMultiAreaSetting areaentry=null;
        boolean isAddnew=false;
        //判断是否需要重绘
        String needRepaint = getPageCache().get("needRepaint");
        //剔除重叠范围
        List<IMultiAreaSetting> overlapAreaRanges = FixTemplateProcessHelper.getListOverlapAreaRange(newArea, this.getTemplateModel().getAreaRanges());
        // Property selection cached for the area as opened; it is filtered later against the
        // area's dimensions.
        List<Map<String,String>> allF7items = getAllF7items();
        // The first overlapping setting becomes the one that is edited.
        if (overlapAreaRanges != null && overlapAreaRanges.size() > 0) {
            //和已有范围重叠
            areaentry=overlapAreaRanges.get(0);
            //设置维度属性
            Map<String, List<PropertyObj>> propertyMap = getPropertyMapByArea(areaentry, allF7items);
            areaentry.setDimPropertys(propertyMap);
            // needRepaint is set by drops, property changes and edits to the area or start
            // position; without it the layout is unchanged.
            if(!"true".equals(needRepaint)) {
                //更新区域数据
                updateAreaViewPoint(templateModel, areaentry);
                returnData.put("area", areaentry.getAreaRange());
                returnData.put("startposition", startposition);
                returnData.put("needRepaint", "false");
                saveDimensionViews(templateModel, areaentry);
                
                // The parent receives the whole template, not just this area.
                returnData.put(TEMPLATE_MODEL, FixtemplateSerializerUtil.toJson(templateModel));
                this.getView().returnDataToParent(returnData);
                // The property selection moves in the parent's cache from the opened area key to
                // the setting's range key.
                String areaCacheKey = getAreaCacheKey(areaentry.getAreaRange());
    			setParentPropertyCache(areaCacheKey, Boolean.FALSE);
                this.getView().close();
                return ;
            } 
            // Clearing runs through the parent's FixTemplateProcess plugin, which changes the
            // parent's sheet and cache.
            for (IMultiAreaSetting areaSetting : overlapAreaRanges) {
				clearAreaSetting(areaSetting.getAreaRange());
			}
            // Clearing the field makes getTemplateModel reload from the parent's cache, which now
            // reflects the clearing.
            this.templateModel = null;
            ITemplateModel newTemplate = getTemplateModel();
            String areaRange = areaentry.getAreaRange();
            // The local model keeps only the edited setting and takes every area of the reloaded
            // model.
            templateModel.getAreaRanges().removeIf(x -> !x.getAreaRange().equals(areaRange));
            templateModel.getAreaRanges().addAll(newTemplate.getAreaRanges());
        }
        // No overlap means a new setting anchored at the chosen start position.
        if(areaentry==null) {
            areaentry=new MultiAreaSetting();
            areaentry.setAreaRange(newArea);
            areaentry.setStartPosition(FixTemplateProcessHelper.getXYRelatedToAreaRange(newArea, startposition));
            isAddnew=true;
        } 
        // An existing setting is shrunk and repositioned from its old dimension counts, so these
        // calls must run before the lists below are cleared.
        if(!isAddnew) {
        	//更新area范围
            areaentry.setAreaRange(FixTemplateProcessHelper.getShrinkedAreaRange(newArea, areaentry.getColdims().size(), areaentry.getRowdims().size()));
            // calcNewStartPosition compares the old and new start offsets, both "x:y" relative to
            // the area.
            areaentry.setStartPosition(calcNewStartPosition(areaentry, FixTemplateProcessHelper.getXYRelatedToAreaRange(newArea, startposition)));
            
            // The setting is emptied completely and then rebuilt from the dialog's lists, which
            // drops sheet content and float settings.
            areaentry.getRowdims().clear();
            areaentry.getColdims().clear();
            areaentry.getRowHeaders().clear();
            areaentry.getColHeaders().clear();
            areaentry.getAreaViewpointmembentry().clear();
            areaentry.getAreaSheet().getTable().clear();
            areaentry.getFloatInfos().clear();
            areaentry.setFloatOnWhere(-1);
        }
        // Row keys become headers in list order: properties as "Property" headers carrying their
        // dimension, dimensions as "Dimension" headers that are also added to the row dimensions.
        for (String row : this.getRowEntry()) {
        	IDimension dim;
        	HeaderInfo headerInfo;
        	// A property whose number no longer resolves is skipped.
        	if(row.startsWith("eb_customproperty")){
        		PropertyEntry propertyEntry = getPropertyByNumber(numberMap.get(withOutF7Sign(row)));
        		if(propertyEntry == null){
        			continue;
        		}
        		
        		headerInfo = new HeaderInfo(propertyEntry.getId(), propertyEntry.getNumber(), propertyEntry.getName(), "Property", propertyEntry.getRefDimNumber(), withOutF7Sign(row));
        	}else{
                // The dimension is reloaded by its sequence, so every dimension key must have a
                // seq entry; parsing a missing one throws.
                temp = QueryDimensionServiceHelper.getDimByDseq(Integer.parseInt(getSeqMap().get(row)), templateModel.getModelId());
                dim = this.convertDynaObj2Dimension(temp);
                areaentry.getRowdims().add(dim.getNumber());
                headerInfo = new HeaderInfo(dim.getId(), dim.getNumber(), dim.getName(), "Dimension", "", withOutF7Sign(row));
        	}
        	areaentry.getRowHeaders().add(headerInfo);
        }
        // Columns follow the same rules as rows.
        for (String col : this.getColEntry()) {
        	IDimension dim;
        	HeaderInfo headerInfo; 
        	if(col.startsWith("eb_customproperty")){
        		PropertyEntry propertyEntry = getPropertyByNumber(numberMap.get(withOutF7Sign(col)));
        		if(propertyEntry == null){
        			continue;
        		}
                headerInfo = new HeaderInfo(propertyEntry.getId(), propertyEntry.getNumber(), propertyEntry.getName(), "Property", propertyEntry.getRefDimNumber(), withOutF7Sign(col));
        	}else{
                temp = QueryDimensionServiceHelper.getDimByDseq(Integer.parseInt(getSeqMap().get(col)), templateModel.getModelId());
                dim = this.convertDynaObj2Dimension(temp);
                areaentry.getColdims().add(dim.getNumber());
                headerInfo = new HeaderInfo(dim.getId(), dim.getNumber(), dim.getName(), "Dimension", "", withOutF7Sign(col));
        	}
        	areaentry.getColHeaders().add(headerInfo);
        }
        
        //更新area下的viewpoint维设置
        updateAreaViewPoint(templateModel, areaentry);
        
        // A new setting is added to the template only after its headers and viewpoints are filled.
        if (isAddnew) {
			templateModel.getAreaRanges().add(areaentry);
		}
        // Properties are filtered against the rebuilt row and column dimensions.
        Map<String, List<PropertyObj>> propertyMap = getPropertyMapByArea(areaentry, allF7items);
        areaentry.setDimPropertys(propertyMap);
        //保存维度视图
        saveDimensionViews(templateModel, areaentry);
        returnData.put("area", areaentry.getAreaRange());
        returnData.put("startposition", startposition);
        // The flag may be null when nothing forced a repaint.
        returnData.put("needRepaint", getPageCache().get("needRepaint"));
        returnData.put("originArea", getPageCache().get("originArea"));
        returnData.put(TEMPLATE_MODEL, FixtemplateSerializerUtil.toJson(templateModel));
        // The key follows the setting's final range, which may have been shrunk.
        String areaCacheKey = getAreaCacheKey(areaentry.getAreaRange());
        // For a new area the parent's entry under the opened key is left in place.
        setParentPropertyCache(areaCacheKey, isAddnew);
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }

	/**
	 * Writes dimension views into the template under "<dimension>_<area start>". Views chosen in
	 * the view form take precedence; without them the dataset's views, base included, fill
	 * template dimensions that have none yet. Views used in the member F7s are written last and
	 * override both. For example, dimViews {Entity:5} with area start "B2" stores Entity_B2 → 5.
	 */
	private void saveDimensionViews(ITemplateModel templateModel, IMultiAreaSetting areaentry) {
		if(templateModel != null){
			// "dimViews" holds the views set through the view form, seeded from the template when
			// that form first opened.
			String dimViews_str = this.getPageCache().get("dimViews");
			if (StringUtils.isNotEmpty(dimViews_str)) {
			    
			    Map<String, Object> dimViews = (Map<String, Object>) SerializationUtils.fromJsonString(dimViews_str, Map.class);
			    for (Map.Entry<String, Object> entry : dimViews.entrySet()) {
			        // Values pass through IDUtils.toLong because JSON parsing may produce another
			        // numeric type.
			        templateModel.getDimemsionViews().put(entry.getKey() + "_" + areaentry.getAreaRangeStart(),IDUtils.toLong(entry.getValue()) );
			    }
			} else {
			    // Defaults come from the model cache for the template's dataset.
			    IModelCacheHelper orCreate = ModelCacheContext.getOrCreate((Long) (getModelId()));
			    if(orCreate!=null) {
				    Map<String, Long> viewsByDataSetIncludeBase = orCreate.getViewsByDataSetIncludeBase(templateModel.
					        getTemplateBaseInfo().getDatasetID());
					
					   // Only the template's row/column dimensions get defaults, and an existing
					   // view is never overwritten.
					   templateModel.getRowcolDims().forEach(e->{
					        Long viewId = viewsByDataSetIncludeBase.get(e);
					        Long oldViewId = (Long) getTemplateModel().getDimemsionViews().get(((String) e + "_" + areaentry.getAreaRangeStart()));
					        if(IDUtils.isNotNull(viewId)&&IDUtils.isNull(oldViewId)) {
					            templateModel.getDimemsionViews().put(((String) e + "_" + areaentry.getAreaRangeStart()), viewId);
					        }
					    });
			    }
			}
			// "areaPVDimViews" is written by afterF7Select with the view each view-dimension
			// member was picked in.
			String areaPVDimViewsStr = getPageCache().get("areaPVDimViews");
			if (StringUtils.isNotEmpty(areaPVDimViewsStr)) {
			    Map<String, Object> areaPVDimViews = (Map<String, Object>) SerializationUtils.fromJsonString(areaPVDimViewsStr, Map.class);
				if(areaPVDimViews!=null)
					{areaPVDimViews.forEach((k,v)->
	            		    templateModel.getDimemsionViews().put((String) k + "_" + areaentry.getAreaRangeStart(),IDUtils.toLong(v)));}
			}
		}
	}

	/**
	 * Moves this area's property selection in the parent's cache from the opened area key to
	 * areaCacheKey. For example, an area opened as "A1:D10" and saved as "A1:C10" has its
	 * selection moved to "CacheDimPropertySelected_A1:C10".
	 */
	private void setParentPropertyCache(String areaCacheKey, boolean isAddNew) {
		String parentAreaCacheKey = getAreaCacheKey();
		String f7dimPropertyJson = getPageCache().get(parentAreaCacheKey);
		IPageCache parentPageCache = this.getView().getParentView().getService(IPageCache.class);
		if(!StringUtils.isEmpty(f7dimPropertyJson)){
			// For a new area the old key is kept; for an existing one it is removed first.
			if(!isAddNew) {
				parentPageCache.remove(parentAreaCacheKey);
			}
			// When the selection is empty, the new key is removed instead, so the parent holds
			// nothing for the area.
			parentPageCache.put(areaCacheKey, f7dimPropertyJson);
		}else {
			if(!isAddNew) {
				parentPageCache.remove(parentAreaCacheKey);
			}
			parentPageCache.remove(areaCacheKey);
		}
	}
    
    /**
     * Rebuilds the setting's viewpoint entries from the view list and the cached members. A view
     * key without a member raises a business exception.
     */
    private void updateAreaViewPoint(ITemplateModel templateModel, IMultiAreaSetting areaentry) {
        areaentry.getAreaViewpointmembentry().clear();
        DynamicObject temp=null;
        // View keys carry the F7 suffix; it is removed for the sequence lookup but kept for the
        // member cache key.
        for (String view : this.getViewEntry()) {
            // The dimension is reloaded from the database by its sequence, as for rows and
            // columns.
            temp = QueryDimensionServiceHelper.getDimByDseq(Integer.parseInt(this.getSeqMap().get(withOutF7Sign(view))), templateModel.getModelId());
            IDimension dim = this.convertDynaObj2Dimension(temp);
            IViewPointDimensionEntry viewPointDimensionEntry=new DefaultViewPointDimensionEntry();
            viewPointDimensionEntry.setDimension(dim);
            IDimensionMember dimensionMember=new DefaultDimMember();
            // The value is "id###number###name", written by getViewEntry or propertyChanged.
            String value = this.getPageCache().get(view);
            if(value!=null){
            	String[] valueSplit = value.split(splitSign);
                dimensionMember.setId(Long.valueOf(valueSplit[0]));
                dimensionMember.setNumber(valueSplit[1]);
                dimensionMember.setName(valueSplit[2]);
                viewPointDimensionEntry.setMember(dimensionMember);
                areaentry.getAreaViewpointmembentry().add(viewPointDimensionEntry);
            }else {
            	throw new KDBizException(ResManager.loadKDString("请选择有效的隐藏维成员。", "BgFixTemplateAreaSettingPlugin_10", "epm-eb-formplugin"));
            }
        }
    }

    /**
     * Adjusts the start position "x:y" of an existing area. A coordinate that moved past the old
     * one is pulled back by the header size, x by the row dimension count and y by the column
     * dimension count, and clamped at 0. For example, old "2:3", new "5:3" and 2 row dimensions
     * give "3:3". It returns null on missing or malformed input.
     */
    private String calcNewStartPosition(IMultiAreaSetting areaentry, String newStartPosition) {
        if(areaentry==null || areaentry.getStartPosition()==null || StringUtils.isEmpty(newStartPosition)) {
			return null;
		}
        String[] oldStartPositionSplit= areaentry.getStartPosition().split(":");
        String[] newStartPositionSplit = newStartPosition.split(":");
        if(oldStartPositionSplit.length!=2||newStartPositionSplit.length!=2) {
			return null;
		}
        // Columns of headers come from row dimensions and rows of headers from column dimensions.
        int rowCount = areaentry.getColdims().size();
        int colCount = areaentry.getRowdims().size();
        int oldX = Integer.parseInt(oldStartPositionSplit[0]);
        int oldY = Integer.parseInt(oldStartPositionSplit[1]);

        int newX = Integer.parseInt(newStartPositionSplit[0]);
        int newY = Integer.parseInt(newStartPositionSplit[1]);
        // A coordinate that did not grow is kept as given.
        if(newX>oldX) {
            newX=newX-colCount;
            newX=newX<0?0:newX;
        }

        if(newY>oldY) {
            newY=newY-rowCount;
            newY=newY<0?0:newY;
        }
        return newX+":"+newY;
    }
    /**
     * Copies only id, number, name and member model; the sequence is not set.
     */
    protected IDimension convertDynaObj2Dimension(DynamicObject dynaObj){
        IDimension dim = new DefaultDimension();
        dim.setId( dynaObj.getLong("id"));
        dim.setNumber( dynaObj.getString("number"));
        dim.setName( dynaObj.getString("name"));
        dim.setMemberModel(dynaObj.getString("membermodel"));
        return dim;
    }

    /**
     * Looks up a dimension of the dataset by exact, case-sensitive number; it returns null for
     * null or unknown numbers.
     */
    private IDimension getDimByNumber(String dimNumber) {
    	if(dimNumber == null){
    		return null;
    	}
    	List<IDimension> dimensions = getAllDims();
    	for(IDimension dimension : dimensions){
    		if(dimNumber.equals(dimension.getNumber())){
    			return dimension;
    		}
    	}
		return null;
    }
    
    /**
     * Linear search of the model's custom properties by number; null when the list or the number
     * is null or nothing matches.
     */
    private PropertyEntry getPropertyByNumber(String number) {
    	if(allPropertys != null && number != null){
    		for(PropertyEntry p : allPropertys){
    			if(number.equals(p.getNumber())){
    				return p;
    			}
    		}
    	}
    	return null;
    }

    /**
     * Resolves a control key to a dimension through its sequence: the key without suffix is looked
     * up in the seq map, and the dataset dimension with that DSeq is returned. Property keys and
     * unknown keys give null.
     */
    private IDimension getDimByCtrlKey(String ctrlKey) {
        if(ctrlKey==null) {
            return null;
        }
        String seq = this.getSeqMap().get(withOutF7Sign(ctrlKey));
        if(seq != null){
        	List<IDimension> dimensions = getAllDims();
        	for(IDimension dimension : dimensions){
        		// Sequences are compared as text because the map stores them as strings.
        		if(seq.equals(dimension.getDSeq() + "")){
        			return dimension;
        		}
        	}
        }
        return null;
    }

	/**
	 * Returns the dataset's dimensions as template dimension objects. The list is built once from
	 * the model cache and cached as bytes; later calls deserialize a fresh copy.
	 */
	private List<IDimension> getAllDims() {
		if(getPageCache().get("allDims") != null){
			allDims = (List<IDimension>) ObjectSerialUtil.deSerializedBytes(getPageCache().get("allDims"));
		}else{
			IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
		    // The dataset id comes from the template base info, so a model without base info
		    // cannot produce the list.
		    List<Dimension> dims = modelCacheHelper.getDimensionList(this.getTemplateModel().getTemplateBaseInfo().getDatasetID());
		    allDims = new ArrayList<IDimension>(16);
		    dims.forEach(d->{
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
		return allDims;
	}

    /**
     * Handles two confirmations: clearing the area (Yes clears it in the parent, No restores the
     * opened area) and clearing formulas (Yes runs the confirm path).
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String key = e.getCallBackId();
        if ("confirm_clearArea_callback".equals(key)) {
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                clearAreaSetting((String) this.getModel().getValue("area"));
            } else {
            	// Restoring the opened area also fires propertyChanged, which sets needRepaint.
            	String area = getCurrentArea();
                if(StringUtils.isNotEmpty(area)) {
                    this.getModel().setValue("area", area);
                }
            }
        } else if ("btn_setearea_clearformula".equals(key) && e.getResult().equals(MessageBoxResult.Yes)) {
        	// Runs the same build-and-close path as a successful confirm.
        	handleAreaRangAndClose();
        }
    }

    /**
     * Asks every FixTemplateProcess plugin of the parent view to clear the given area and then
     * sends the parent's queued client actions. A blank area or a missing parent view does
     * nothing.
     */
    private void clearAreaSetting(String area) {
        if(StringUtils.isEmpty(area)) {
			return;
		}
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            FormViewPluginProxy proxy = (FormViewPluginProxy) parentView.getService(FormViewPluginProxy.class);
            List<IFormPlugin> plugins = proxy.getPlugIns();
            for (IFormPlugin plugin : plugins) {
                // Assignability is checked so subclasses of FixTemplateProcess are included.
                if (FixTemplateProcess.class.isAssignableFrom(plugin.getClass())) {
                    ((FixTemplateProcess) plugin).clearAreaSetting(area);
                    this.getView().sendFormAction(parentView);
                }
            }
        }
    }

    /**
     * The model id is taken from the template model, so it depends on what getTemplateModel
     * loaded.
     */
    @Override
    public Long getModelId() {
        return this.getTemplateModel().getModelId();
    }

    /**
     * After a member is picked in a view F7, records the view it was picked in under the dimension
     * number in "areaPVDimViews", which saveDimensionViews writes into the template.
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent e) {
        String key = ((BasedataEdit)e.getSource()).getKey();
        String dimNumber=getCurrentDimNumber( key);
        // "<key>viewId" is cached by commonSwitchF7 when it resolves the view from the dataset.
        Long viewId = IDUtils.toLong(this.getPageCache().get(key+"viewId"));
        if(IDUtils.isNotNull(viewId)&&!StringUtils.isEmpty(dimNumber)) {
            Map<String,Long> areaPVDimViews=null;
            String areaPVDimViewsStr=this.getPageCache().get("areaPVDimViews");
            if(!StringUtils.isEmpty(areaPVDimViewsStr)) {
                areaPVDimViews=(Map<String,Long>)SerializationUtils.fromJsonString(areaPVDimViewsStr, Map.class);
            }else {
                areaPVDimViews=new HashMap<String,Long>(16);
            }
            areaPVDimViews.put(dimNumber, viewId);
            this.getPageCache().put("areaPVDimViews", SerializationUtils.toJsonString(areaPVDimViews));
        }
    }

    /**
     * Before a view F7 opens, replaces the event with one whose current value is the cached member
     * id, so the selector opens on the member already chosen; then opens the member selector.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        long modelId = this.getModelId();
        long dataSetId = this.getTemplateModel().getTemplateBaseInfo().getDatasetID();
        // The property name is the F7 key, which is also the member cache key.
        String idNumberName = this.getPageCache().get(e.getProperty().getName());
        BeforeF7SelectEvent beforeF7SelectEvent = e;
        if(idNumberName != null && e.getSource() instanceof BasedataEdit) {
            beforeF7SelectEvent =new BeforeF7SelectEvent((BasedataEdit)e.getSource(),0,Long.valueOf(idNumberName.split(splitSign)[0]),e.getSourceMethod());
            beforeF7SelectEvent.setFormShowParameter(e.getFormShowParameter());
            beforeF7SelectEvent.setCustomQFilters(e.getCustomQFilters());
        }
        // The copied event keeps the original show parameter and custom filters.
        this.commonSwitchF7(beforeF7SelectEvent, modelId,dataSetId);
    }

    /**
     * Opens the single-select member F7 for the dimension behind the key. The view is taken from
     * "<key>viewId", then from the template's views for this area, then from the dataset through
     * ReportQueryHelper. Keys that do not resolve to a dimension open nothing.
     */
    private void commonSwitchF7(BeforeF7SelectEvent e, long modelId, long dataSetId) {
        String key = e.getProperty().getName();
        IDimension dimension = this.getDimByCtrlKey(key);
        if (dimension != null) {
            // A cached view from an earlier opening wins over the template's area views.
            Long viewId = IDUtils.toLong(this.getPageCache().get(key+"viewId"));
            if(IDUtils.isNull(viewId)) {
                viewId=getAreaDimensionViews().get(dimension.getNumber());
            }
            // The dataset lookup runs only when no view was found and the dataset id is non-zero.
            if(IDUtils.isNull(viewId)) {
                DynamicObject dynamicObject = dataSetId == 0 ? null : BusinessDataServiceHelper.loadSingle(dataSetId, "eb_dataset");
                if (dynamicObject != null) {
                    IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(dynamicObject.getLong("model.id"));
                    viewId = ReportQueryHelper.getDimViewId(orCreate, dataSetId, dimension.getNumber());
                    if (IDUtils.isNotNull(viewId)) {
                    	this.getPageCache().put(key+"viewId", IDUtils.toString(viewId));
                    }
                }
            }
            
            // The selector works on the model's dimension record and returns ListSelectedRow
            // results.
            MemberF7Parameter f7Param =
                NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimension.getNumber()), ListSelectedRow.class.getName());
            f7Param.setBusModelId(this.getTemplateModel().getTemplateBaseInfo().getBizModel());
            f7Param.setViewId(viewId);
            f7Param.setViewSign(key);
            // Only the Account dimension is limited to the template's dataset.
            if("Account".equals(dimension.getNumber())&&IDUtils.isNotNull(dataSetId)) {
                f7Param.setDatasetId(dataSetId);
            }
            f7Param.setShowVariable(false);
            f7Param.setEnableView(true);
            f7Param.setVerifyPermission(false);
            f7Param.setCutTree(false);
            f7Param.setCanSelectBudgetPeriodRoot(false);
            NewF7Utils.openF7(e, f7Param);
        }
    }

    /**
     * 获取区域范围上维度视图
     */
    private Map<String, Long> getAreaDimensionViews() {
        // Collects the template's views stored for the area as opened: keys "<dimension>_<area
        // start>" whose suffix is the part of the area before ":". For area "A1:D10", "Entity_A1"
        // → 5 gives Entity → 5.
        Map<String,Long> areaDimViews=new HashMap<String,Long>(16);
        // The area passed by the parent is used, so edits to the area field do not change which
        // views are read.
        String areaIndex = getCurrentArea().split(":")[0];
        this.getTemplateModel().getDimemsionViews().entrySet().forEach(e-> {
            if(((String) e.getKey()).endsWith("_"+areaIndex)) {
                areaDimViews.put(((String) e.getKey()).split("_")[0], e.getValue());
            }
        });
        return areaDimViews;
    }

    /**
     * Caches a view F7's new member as "id###number###name" under its key, or clears the entry
     * when emptied; changes to the area or start position flag a repaint.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String ctrlKey = e.getProperty().getName();
		// The "_id" exclusion is repeated here, while the suffix test keeps only the view F7
		// fields.
		if (checkControlKey(ctrlKey) && !ctrlKey.endsWith("_id") && ctrlKey.endsWith(singlef7sign)) {
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            // A cleared value leaves no member, which blocks confirm in beforeDoOperation.
            if (newValue == null) {
                this.getPageCache().put(ctrlKey, null);
            }else {
            	this.getPageCache().put(ctrlKey, newValue.getString("id") + splitSign + newValue.getString("number") + splitSign + newValue.getString("name"));
            }

        } else if ("area".equals(ctrlKey) || "startposition".equals(ctrlKey)) {
        	// Either change moves the area in the parent's sheet, so the parent must redraw it.
        	getPageCache().put("needRepaint", "true");
        }
    }

    /**
     * Fills each view F7 field with its cached member id. For example, a cached "101###N###M" sets
     * the field to 101; keys with nothing cached stay empty.
     */
    private void initData() {
        List<String> viewEntry=getViewEntry();
        String f7Key=null;
        String idNumberName=null;
        if(viewEntry!=null&&!viewEntry.isEmpty()) {
            for (String dimNumber : viewEntry) {
                // View keys already carry the suffix, and withF7Sign does not add it twice.
                f7Key=withF7Sign(dimNumber);
                idNumberName=this.getPageCache().get(f7Key);
                if(idNumberName!=null) {
                    // Setting the value fires propertyChanged, which writes the same member back
                    // to the cache.
                    this.getModel().setValue(f7Key, Long.valueOf(idNumberName.split(splitSign)[0]));
                }
            }
        }
    }

    /**
     * Dimension number behind a control key, resolved through the sequence map; null when it does
     * not resolve.
     */
    @Override
    public String getCurrentDimNumber(String controlKey) {
        IDimension dimension=this.getDimByCtrlKey(controlKey);
        if(dimension!=null) {
            return dimension.getNumber();
        }
        return null;
    }
    /**
     * Builds the setting's dimension properties: all properties of its column and row dimensions
     * are queried, then reduced to the selected items.
     */
    private Map<String, List<PropertyObj>> getPropertyMapByArea(IMultiAreaSetting areaSetting, List<Map<String, String>> f7items) {
        Map<String, List<PropertyObj>> result = new HashMap<String, List<PropertyObj>>(16);
        Map<String, List<PropertyObj>> allPropertyMap = getAllPropertyMapByArea(areaSetting);
        result = getDimPropertys(allPropertyMap, f7items);
        return result;
    }

    /**
     * Column dimensions are listed before row dimensions.
     */
    private Map<String, List<PropertyObj>> getAllPropertyMapByArea(IMultiAreaSetting areaRange) {
        Map<String, List<PropertyObj>> result = new HashMap<String, List<PropertyObj>>(16);
        List<String> allDimsNum = new ArrayList<String>(16);
        allDimsNum.addAll(areaRange.getColdims());
        allDimsNum.addAll(areaRange.getRowdims());
        result = getPropertyMapByDimNum(allDimsNum);
        return result;
    }

    /**
     * Queries the properties of the given dimension numbers in one call. Every dimension gets an
     * entry, and one without properties gets an empty list; no dimensions gives an empty map.
     */
    private Map<String, List<PropertyObj>> getPropertyMapByDimNum(List<String> queryDims) {
        Map<String, List<PropertyObj>> result = new HashMap<String, List<PropertyObj>>(16);
        if (queryDims.size() > 0) {
            Map<String, List<PropertyObj>> propertyMap = DimensionPropertyServiceHelper.getInstance().
                    queryDimensionPropertysByNum(getModelId(), queryDims);
            for (String queryDim : queryDims) {
                if (propertyMap.containsKey(queryDim)) {
                    result.put(queryDim, propertyMap.get(queryDim));
                } else {
                    result.put(queryDim, new ArrayList<>(16));
                }
            }
        }
        return result;
    }

    /**
     * Keeps only the selected properties; an empty or null selection yields an empty map, which
     * clears the setting's properties.
     */
    private Map<String, List<PropertyObj>> getDimPropertys(Map<String, List<PropertyObj>> allDimPropertys, List<Map<String, String>> f7items) {
        Map<String, List<PropertyObj>> result = new LinkedHashMap<String, List<PropertyObj>>();
        if (f7items == null || f7items.size() == 0) {
			return result;
		}
        result = TemplateHelper.filterDimPropertysByNum(allDimPropertys, f7items);
        return result;
    }
    /**
     * Reads this page's property selection for the area as opened; it is empty when none is
     * cached.
     */
    private List<Map<String, String>> getAllF7items() {
        List<Map<String, String>> allF7items = new ArrayList<Map<String, String>>(16);
        String areaCacheKey = getAreaCacheKey();
        if (!StringUtils.isEmpty(getPageCache().get(areaCacheKey))) {
            allF7items = (List) SerializationUtils.fromJsonString(getPageCache().get(areaCacheKey), List.class);
        }
        return allF7items;
    }

	/**
	 * Sets the "startfocus" cache flag when the start position box reports that it fired focus.
	 */
	@Override
	public void inputFocus(FireFocusEvent fireFocusEvent) {
		 TextEdit source = (TextEdit) fireFocusEvent.getSource();
		   if(source.isFireFocus()) {
			   getPageCache().put("startfocus", "true");
		   }
		
	}
}
