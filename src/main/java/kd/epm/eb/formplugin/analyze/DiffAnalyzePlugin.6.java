package kd.epm.eb.formplugin.analyze;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.analyze.command.ShowFormCommand;
import kd.epm.eb.spread.analyze.DiffAnalyzeScheme;
import kd.epm.eb.spread.command.event.SpreadActionListener;
import kd.epm.eb.spread.listener.ISpreadBaseSupport;

public class DiffAnalyzePlugin extends AbstractFormPlugin
    implements ISpreadBaseSupport, SpreadActionListener,
    ClickListener, BeforeF7SelectListener, AfterF7SelectListener, IDiffAnalyzePlugin, DiffAnalyzeMenuActions,
    DiffAnalyzePluginConstant, CellClickListener, RowClickEventListener {

  private Map<String, String> dimNamesMap = null;
  private Map<String, String> dimCtrlKeyMap = null;
  private Map<String, String> f7KeyDimMap = null;
  private Map<String, String> f7KeyDimMap2 = null;
  private Map<String, String> f7KeyDimMapMul = null;
  private Map<String, String> f7KeyDimMapPage = null;
  private Map<String, Object> configMap = null;

  private DiffAnalyzeScheme scheme = null;

  private void setPageF7(Map<String, String> schemeConfigMap) {
    // A null config is treated as empty, which still clears account_range.
    if (schemeConfigMap == null) {
      schemeConfigMap = new HashMap<>(16);
    }
    // A scheme without a row dimension falls back to Account, and its top items always go to the
    // account_range control.
    String rowDimension = schemeConfigMap.get("row_dimension");
    if (rowDimension == null) {
      rowDimension = SysDimensionEnum.Account.getNumber();
    }
    Label label = getView().getControl("label_rowdimension");
    if (label != null) {
      label.setText(getDimNamesMap().get(rowDimension));
    }
    setPageItem(schemeConfigMap.get("TOP_ITEMS"), rowDimension, "account_range",
        schemeConfigMap.get(rowDimension + "viewId"));
    Set<String> f7KeysDimPool = Arrays.stream(F7_KEYS_DIMPOOL).collect(Collectors.toSet());
    Set<String> allDimNumbers = getAllDimension().stream().map(e -> e.getNumber()).collect(Collectors.toSet());
    for (Map.Entry<String, String> entry : schemeConfigMap.entrySet()) {
      if (entry.getKey().startsWith("ebf7_page_")) {
        String ctrlKey = entry.getKey();
        // Keys from F7_KEYS_DIMPOOL are already control keys and resolve straight through the page
        // map.
        if (f7KeysDimPool.contains(ctrlKey)) {
          String dimNumber = getF7KeyDimMapPage().get(ctrlKey);
          setPageItem(entry.getValue(), dimNumber, ctrlKey, schemeConfigMap.get(dimNumber + "viewId"));
          continue;
        }
        // the key holds the dimension number in lower case; find the real dimension number
        String dimNumber = null;
        String dimNumber_lowerCase = ctrlKey.replaceAll("ebf7_page_", "");
        // Every dimension is checked with no break, so if two numbers differ only in case, the
        // last one wins.
        for (String d : allDimNumbers) {
          if (d.toLowerCase(Locale.ROOT).equals(dimNumber_lowerCase)) {
            dimNumber = d;
          }
        }
        // Keys that match no dimension are skipped. A match is re-keyed through dimCtrlKeyMap, so
        // a custom dimension lands on "ebf7_page_customizeN" rather than on the key from the
        // config.
        if (dimNumber != null) {
          ctrlKey = "ebf7_page_" + getDimCtrlKeyMap().get(dimNumber);
          setPageItem(entry.getValue(), dimNumber, ctrlKey, schemeConfigMap.get(dimNumber + "viewId"));
        }
      }
    }
  }

  /**
   * Writes the members from config into the multi-select F7 pageItem. Config is either a JSON list
   * of maps with "number" and "scope", or comma-separated numbers that all get scope ALL. Numbers
   * not found in the model cache are dropped, and an empty config writes an empty list. Both "id"
   * and "pid" hold the member's own id.
   */
  private void setPageItem(String config, String dimNumber, String pageItem, String viewId) {
    List<Map<String, String>> list = new ArrayList<>(8);
    if (StringUtils.isNotEmpty(config)) {
      if (isJson(config)) {
        List<Map<String, String>> membList = SerializationUtils.fromJsonString(config, List.class);
        for (Map<String, String> memb : membList) {
          if (StringUtils.isNotEmpty(memb.get("number"))) {
            Member cacheMember;
            // The view id is used only if that view still exists; otherwise the member is looked
            // up without a view.
            if (StringUtils.isNotEmpty(viewId)) {
              boolean exists = QueryServiceHelper.exists("eb_dimensionview", IDUtils.toLong(viewId));
              if (exists) {
                cacheMember = modelCacheHelper.getMember(dimNumber, IDUtils.toLong(viewId), memb.get("number"));
                cacheDimensionViews(dimNumber, IDUtils.toLong(viewId));
              } else {
                cacheMember = modelCacheHelper.getMember(dimNumber, null, memb.get("number"));
              }
            } else {
              cacheMember = modelCacheHelper.getMember(dimNumber, null, memb.get("number"));
            }
            if (cacheMember != null) {
              Map<String, String> map = new HashMap<>(8);
              map.put("id", String.valueOf(cacheMember.getId()));
              map.put("scope", memb.get("scope"));
              map.put("number", cacheMember.getNumber());
              map.put("name", cacheMember.getName());
              map.put("pid", String.valueOf(cacheMember.getId()));
              list.add(map);
            }
          }
        }
      } else {
        // comma separated member numbers
        String[] topItem_split = config.split(",");
        for (String item : topItem_split) {
          if (StringUtils.isNotEmpty(item)) {
            Member cacheMember = modelCacheHelper.getMember(getCurrentRowDimension(), IDUtils.toLong(viewId), item);
            if (cacheMember != null) {
              Map<String, String> map = new HashMap<>(16);
              map.put("id", String.valueOf(cacheMember.getId()));
              map.put("scope", RangeEnum.ALL.getIndex() + "");
              map.put("number", cacheMember.getNumber());
              map.put("name", cacheMember.getName());
              map.put("pid", String.valueOf(cacheMember.getId()));
              list.add(map);
            }
          }
        }
      }
    }
    DiffAnalyzeHelper.setMultiSelectF7Value(list, pageItem, getView());
  }

  /**
   * Only the first and last characters are checked: "[...]" or "{...}" counts as JSON and "A,B"
   * does not. The content itself is not validated.
   */
  private boolean isJson(String config) {
    boolean result = false;
    if (config.startsWith("{") && config.endsWith("}")) {
      result = true;
    } else if (config.startsWith("[") && config.endsWith("]")) {
      result = true;
    }
    return result;
  }

  private Map<String, String> getDimNamesMap() {
    if (dimNamesMap == null) {
      cacheF7KeyDimMap();
    }
    return dimNamesMap;
  }

  /**
   * Returns the top row members. The account root is used if set. Otherwise the scheme's TOP_ITEMS
   * are used, but only when the scheme's row dimension is the current one. Returns null when
   * neither applies.
   */
  private String[] getTopItems() {
    String accountRoot = getAccountRoot();
    if (StringUtils.isNotEmpty(accountRoot)) {
      return new String[] {accountRoot};
    }
    scheme = getSchemeConfig();
    if (scheme != null && StringUtils.isNotEmpty(scheme.getConfigJson())) {
      Map<String, String> configMap = SerializationUtils.fromJsonString(scheme.getConfigJson(), Map.class);
      String topItems = configMap.get("TOP_ITEMS");
      String currentRowDim = getCurrentRowDimension();
      String configRowDim = configMap.get("row_dimension");
      if (StringUtils.isNotEmpty(topItems) && currentRowDim != null && currentRowDim.equals(configRowDim)) {
        String[] items;
        if (isJson(topItems)) {
          List<String> item = new ArrayList<>(8);
          List<Map<String, String>> topMap = SerializationUtils.fromJsonString(topItems, List.class);
          for (Map<String, String> stringStringMap : topMap) {
            item.add(stringStringMap.get("number"));
          }
          items = item.toArray(new String[0]);
        } else {
          items = topItems.split(",");
        }
        if (items.length > 0) {
          String s = configMap.get(currentRowDim + "viewId");
          List<Member> members = getModelCacheHelper()
              .getMembers(currentRowDim, IDUtils.toLong(s), Arrays.asList(items));
          if (CollectionUtils.isEmpty(members)) {
            // configured top items no longer exist; drop them from the cached scheme
            scheme.getConfig().setTopItems(null);
            // Writes to the same key getSchemeConfig reads, so the cached scheme no longer carries
            // the top items.
            getPageCache().put("scheme_config_cache_key", SerializationUtils.serializeToBase64(scheme));
            return null;
          }
          if (IDUtils.isNotNull(IDUtils.toLong(s))) {
            cacheDimensionViews(currentRowDim, IDUtils.toLong(s));
          }
        }
        // The raw configured numbers are returned, including any that were not found, as long as
        // at least one was found.
        return items;
      }
    }
    return null;
  }

  /**
   * Lookup order is this field, then the page cache, then the database record of the selected
   * analyzescheme. Throws when no scheme is selected, the record is missing or it cannot be
   * converted. A loaded scheme is stored in the page cache so later requests on this page skip the
   * database.
   */
  @Override
  public DiffAnalyzeScheme getSchemeConfig() {
    if (scheme == null) {
      String str = getCache("scheme_config_cache_key");
      if (StringUtils.isNotEmpty(str)) {
        scheme = (DiffAnalyzeScheme) SerializationUtils.deSerializeFromBase64(str);
      }
      if (scheme == null) {
        DynamicObject dynamicObject = (DynamicObject) getModel().getValue("analyzescheme");
        if (dynamicObject == null) {
          throw new KDBizException(ResManager.loadKDString("\u8bf7\u9009\u62e9\u5206\u6790\u65b9\u6848\u3002",
              "DiffAnalyzePlugin_7", "epm-eb-formplugin", new Object[0]));
        }
        DynamicObject object = BusinessDataServiceHelper.loadSingle(Long.valueOf(dynamicObject.getLong("id")),
            "eb_diffanalyzescheme");
        if (object == null) {
          throw new KDBizException(ResManager.loadResFormat("\u672a\u627e\u5230\u5206\u6790\u65b9\u6848\uff1a%1\u3002",
              "DiffAnalyzePlugin_22", "epm-eb-formplugin", new Object[] {dynamicObject.getString("name")}));
        }
        scheme = DiffAnalyzeHelper.dynamicObject2SchemeObject(object);
        if (scheme == null) {
          throw new KDBizException(ResManager.loadKDString("\u8bf7\u9009\u62e9\u5206\u6790\u65b9\u6848\u3002",
              "DiffAnalyzePlugin_7", "epm-eb-formplugin", new Object[0]));
        }
        setCache("scheme_config_cache_key", SerializationUtils.serializeToBase64(scheme));
      }
    }
    return scheme;
  }

  @Override
  public Map<String, String> getDimCtrlKeyMap() {
    if (dimCtrlKeyMap == null) {
      cacheF7KeyDimMap();
    }
    return dimCtrlKeyMap;
  }

  /**
   * 缓存 f7KeyDimMap
   */
  private void cacheF7KeyDimMap() {
    String str_f7KeyDimMap = getCache("f7KeyDimMap");
    String str_f7KeyDimMapMul = getCache("f7KeyDimMapMul");
    String str_f7KeyDimMapPage = getCache("f7KeyDimMapPage");
    String str_f7KeyDimMap2 = getCache("f7KeyDimMap2");
    String str_dimNamesMap = getCache("dimNamesMap");
    String str_dimCtrlKeyMap = getCache("dimCtrlKeyMap");

    // Only the f7KeyDimMap entry decides whether to read or rebuild; the other five entries are
    // assumed to have been written together with it.
    if (str_f7KeyDimMap != null) {
      f7KeyDimMap = SerializationUtils.fromJsonString(str_f7KeyDimMap, Map.class);
      f7KeyDimMapMul = SerializationUtils.fromJsonString(str_f7KeyDimMapMul, Map.class);
      f7KeyDimMapPage = SerializationUtils.fromJsonString(str_f7KeyDimMapPage, Map.class);
      f7KeyDimMap2 = SerializationUtils.fromJsonString(str_f7KeyDimMap2, Map.class);
      dimNamesMap = SerializationUtils.fromJsonString(str_dimNamesMap, Map.class);
      dimCtrlKeyMap = SerializationUtils.fromJsonString(str_dimCtrlKeyMap, Map.class);
    } else {
      f7KeyDimMap = new HashMap<>(getAllDimension().size());
      f7KeyDimMapMul = new HashMap<>(getAllDimension().size());
      f7KeyDimMapPage = new HashMap<>(getAllDimension().size());
      f7KeyDimMap2 = new HashMap<>(getAllDimension().size());
      dimNamesMap = new HashMap<>(getAllDimension().size());
      dimCtrlKeyMap = new HashMap<>(getAllDimension().size());
      int customIndex = 1;
      for (Dimension dimension : getAllDimension()) {
        String dimNumber = dimension.getNumber();
        dimNamesMap.put(dimNumber, dimension.getName());
        if (dimension.isPreset()) {
          String f7Key = "ebf7_" + dimNumber.toLowerCase() + "_p";
          String f7Key_mul = "ebf7_" + dimNumber.toLowerCase() + "_mul";
          String f7Key_page = "ebf7_page_" + dimNumber.toLowerCase();
          String f7Key2 = "ebf7_" + dimNumber.toLowerCase() + "_p1";
          f7KeyDimMap.put(dimNumber, f7Key);
          f7KeyDimMap.put(f7Key, dimNumber);
          f7KeyDimMapMul.put(dimNumber, f7Key_mul);
          f7KeyDimMapMul.put(f7Key_mul, dimNumber);
          f7KeyDimMapPage.put(dimNumber, f7Key_page);
          f7KeyDimMapPage.put(f7Key_page, dimNumber);
          f7KeyDimMap2.put(dimNumber, f7Key2);
          f7KeyDimMap2.put(f7Key2, dimNumber);
          dimCtrlKeyMap.put(dimNumber, dimNumber.toLowerCase());
          dimCtrlKeyMap.put(dimNumber.toLowerCase(), dimNumber);
        } else {
          String f7Key = "ebf7_customize" + customIndex + "_p";
          String f7Key_mul = "ebf7_customize" + customIndex + "_mul";
          String f7Key_page = "ebf7_page_customize" + customIndex;
          String f7Key2 = "ebf7_customize" + customIndex + "_p1";
          f7KeyDimMap.put(dimNumber, f7Key);
          f7KeyDimMap.put(f7Key, dimNumber);
          f7KeyDimMapMul.put(dimNumber, f7Key_mul);
          f7KeyDimMapMul.put(f7Key_mul, dimNumber);
          f7KeyDimMapPage.put(dimNumber, f7Key_page);
          f7KeyDimMapPage.put(f7Key_page, dimNumber);
          f7KeyDimMap2.put(dimNumber, f7Key2);
          f7KeyDimMap2.put(f7Key2, dimNumber);
          dimCtrlKeyMap.put(dimNumber, "customize" + customIndex);
          dimCtrlKeyMap.put("customize" + customIndex, dimNumber);
          customIndex++;
        }
      }

      setCache("f7KeyDimMap", SerializationUtils.toJsonString(f7KeyDimMap));
      setCache("f7KeyDimMapMul", SerializationUtils.toJsonString(f7KeyDimMapMul));
      setCache("f7KeyDimMapPage", SerializationUtils.toJsonString(f7KeyDimMapPage));
      setCache("f7KeyDimMap2", SerializationUtils.toJsonString(f7KeyDimMap2));
      setCache("dimNamesMap", SerializationUtils.toJsonString(dimNamesMap));
      setCache("dimCtrlKeyMap", SerializationUtils.toJsonString(dimCtrlKeyMap));
    }
  }


  private void clearF7KeyDimMapCache() {
    f7KeyDimMap = null;
    dimNamesMap = null;
    dimCtrlKeyMap = null;
    // Removing this entry is enough to make the next cacheF7KeyDimMap call rebuild and re-cache
    // all six maps.
    getPageCache().remove("f7KeyDimMap");
    getPageCache().remove("dimNamesMap");
    getPageCache().remove("dimCtrlKeyMap");
  }

  private IModelCacheHelper modelCacheHelper = null;
  @Override
  public IModelCacheHelper getModelCacheHelper() {
    if (modelCacheHelper == null) {
      // Built once per plugin instance for the current model.
      modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
    }
    return modelCacheHelper;
  }

  private Long datasetID = null;
  @Override
  public long getDatasetId() {
    // A dataset set through setDatasetId wins over the form value; 0 means no dataset is selected.
    if (datasetID != null) {
      return datasetID;
    }

    if (getModel().getValue("dataset") != null) {
      return ((DynamicObject) getModel().getValue("dataset")).getLong("id");
    } else {
      return 0;
    }
  }

  private void setDatasetId(Long datasetId) {
    this.datasetID = datasetId;
    getModel().setValue("dataset", datasetId);
  }

  @Override
  public long getBusModelId() {
    DynamicObject modelObj = (DynamicObject) getModel().getValue("dataset");
    // Returns 0 when no dataset is selected.
    if (modelObj != null) {
      return modelObj.getLong("businessmodel.id");
    } else {
      return 0;
    }
  }

  @Override
  public void click(EventObject evt) {
    // When check() returns true, click handling stops here.
    if (check()) {
      return;
    }
    String key = ((Control) evt.getSource()).getKey();

    switch (key) {
      case "btn_ok":
        clickBtnOK();
        break;
      case "icon_hidepagedim":
      case "icon_showpagedim":
        hideshowPageDimPanel(key);
        break;
      case "editcol":
      case "account_range":
        new ShowFormCommand(key).execute(this);
        break;
      default:
        if (isF7Key(key)) {
          // Any other control that is an F7 key opens the multi-select member picker for its
          // dimension.
          String dimNumber = getCurrentDimNumber(key);
          if (StringUtils.isNotEmpty(dimNumber)) {
            Long modelId = getModelId();
            MemberF7Parameter f8Param = NewF7Utils
                .multipleF8(modelId, NewF7Utils.getDimension(modelId, dimNumber),
                    (DynamicObject.class.getName()));
            List<QFilter> qFilters =new ArrayList<>();
            qFilters.add(new QFilter("model","=",modelId));
            new FormShowParameter();
            // Per-dimension limits: audit trail also shows disabled members, account members are
            // tied to the current dataset, and metrics are limited to currency and non-monetary
            // data types.
            if(SysDimensionEnum.AuditTrail.getNumber().equals(dimNumber)){
              f8Param.setShowNotEnable(true);
              f8Param.setHideDecompose(false);
            }else if(SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
              f8Param.setDatasetId(getDatasetId());
            }else if(SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
              qFilters.add(new QFilter("dataType", "in", Sets.newHashSet(MetricDataTypeEnum.CURRENCY.getIndex(),MetricDataTypeEnum.NONMONETARY.getIndex())));
            }
            // Members picked earlier are stored in the page cache under the control key and are
            // shown preselected.
            List<MemberCondition> memberConditions = new ArrayList<>(8);
            String cacheValue = getPageCache().get(key);
            if(StringUtils.isNotEmpty(cacheValue)) {
              List<Map<String, String>> members = SerializationUtils.fromJsonString(cacheValue, List.class);
              for (Map<String, String> member : members) {
                MemberCondition  memberCondition = new MemberCondition();
                memberCondition.setId(String.valueOf(member.get("id")));
                memberCondition.setName(member.get("name"));
                memberCondition.setNumber(member.get("number"));
                memberCondition.setRange(member.get("scope"));
                memberConditions.add(memberCondition);
              }
            }
            Map<String, Object> config = getConfigMap();
            getConList(memberConditions,config, key);
            // 0 means no view. The view comes from the page cache, then from the scheme config,
            // and is replaced by the dataset's own view when it is not in the dataset's view
            // group.
            Long viewId = 0L;
            if (DimensionViewServiceHelper.hasView(dimNumber)) {
              viewId =IDUtils.toLong(getPageCache().get(dimNumber + "viewId"));
              if (IDUtils.isNull(viewId)) {
                viewId =  IDUtils.toLong(config.get(dimNumber + "viewId"));
              }
              if (IDUtils.isNotNull(viewId)){
                // fall back to the dataset's view when the cached one is not in its view group
                List<Long> viewGroupViewsByDataSetAndDimNumber = getModelCacheHelper().getViewGroupViewsByDataSetAndDimNumber(getDatasetId(),dimNumber);
                if (!viewGroupViewsByDataSetAndDimNumber.contains(viewId)){
                  viewId = getModelCacheHelper().getViewByDataSetAndDimNumber(getDatasetId(),dimNumber);
                }
              }
            }
            f8Param.setBusModelId(getBusModelId());
            if (IDUtils.isNotNull(viewId)){
              f8Param.setViewId(viewId);
            }
            f8Param.setEnableView(true);
            f8Param.setVerifyPermission(true);
            List<QFilter> after = NewF7Utils.filterF7Param(qFilters);
            if (!after.isEmpty()) {
              f8Param.addCustomCommFilter(after);
            }
            if (CollectionUtils.isNotEmpty(memberConditions)) {
              CustomF7utils
                  .loadSelectedData(memberConditions, f8Param, getModelCacheHelper().getDimension(dimNumber));
            }
            if(StringUtils.isNotEmpty(key)) {
              f8Param.setViewSign(key);
              CustomF7utils
                      .loadCacheSelectedData(this.getView(),f8Param);
            }
            // Scheme filters apply only when the scheme itself is not being edited.
            if (!isEditSchemeMode()) {
              addFilterByScheme(dimNumber, f8Param);
            }
            // The control key is passed as the callback id so the close handler knows which F7
            // returned.
            NewF7Utils.openF8(getView(), f8Param, new CloseCallBack(this, key));
          }
        }
        break;
    }
  }

  private void clickBtnOK() {
    refreshSpread();
  }
}
