/*
 * Prepares the dimension-member condition rows of the forecast forms and opens the prediction
 * sidebar. initEntryEntityDefault rebuilds the condition entry with one row per dataset dimension
 * except the budget period, filling each through setDefaultDimMember and the private
 * getDefaultMember. getDefaultMember picks fixed member numbers for listed system dimensions, a
 * first non-leaf member for Entity and Account, or the none member for user-defined dimensions.
 * buildDimensionCombName turns saved members and views per dimension into a readable label, using
 * buildMultiSelectF7ReturnValue for each member. switchFloating opens the sidebar floating or
 * embedded, closes the page of the other mode and records the new page id in the pagePool cache.
 */
package kd.epm.eb.formplugin.forecast.helper;

import static kd.epm.eb.formplugin.forecast.constant.ForecastPluginConstants.DIMMEMBER;
import static kd.epm.eb.formplugin.forecast.constant.ForecastPluginConstants.DIMNAME;
import static kd.epm.eb.formplugin.forecast.constant.ForecastPluginConstants.DIMNUMBER;
import static kd.epm.eb.formplugin.forecast.constant.ForecastPluginConstants.ENTRY_ENTITY;
import static kd.epm.eb.formplugin.forecast.constant.ForecastPluginConstants.MEMBERS;
import static kd.epm.eb.formplugin.forecast.constant.ForecastPluginConstants.SHOW_FLOATING;
import static kd.epm.eb.formplugin.forecast.constant.ForecastPluginConstants.VIEW_ID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.business.forecast.model.MemberDto;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.analysiscanvas.helper.AnalysisCanvasPluginHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Has no fields and only static methods, so all state travels through the form view, its model and
 * its page cache.
 */
public class ForecastHelper {


  /**
   * 获取所有视图
   */
  public static Map<String, Long> getViewMap(String dimViewStr) {
    // Null or empty input yields the immutable empty map, so a caller must copy it before adding
    // entries.
    if (StringUtils.isEmpty(dimViewStr)) {
      return Collections.emptyMap();
    }
    JSONObject dimView = JSON.parseObject(dimViewStr);
    // Drops dimensions listed in View.NoViewDimNums, checked on the raw key, then trims each key
    // at its last underscore: Entity_2 becomes Entity and a_b_c becomes a_b, while a key without
    // an underscore is kept. When two keys trim to the same name, the later one in iteration order
    // wins through the merge function.
    return dimView.entrySet().stream().filter(k -> !View.NoViewDimNums.contains(k.getKey()))
        .collect(Collectors.toMap(v -> v.getKey().contains("_") ? StringUtils.substring(v.getKey(), 0, v.getKey().lastIndexOf("_")) : v.getKey(),
            v -> IDUtils.toLong(v.getValue()), (o1,o2)->o2));
  }

  /**
   * 构建维度组合名称
   */
  public static String buildDimensionCombName(IModelCacheHelper modelCache, Long datasetId, List<Dimension> dimensionList, JSONObject dimensionViews,JSONObject dimMembers) {
    Map<String, String> defaultMember = getDefaultMember();
    StringBuilder sb = new StringBuilder();
    // Builds one segment per dimension, name, underscore and members followed by 、, and skips the
    // budget period. A dimension with no saved members, or whose saved members no longer resolve
    // under its view, falls back to the default member that initEntryEntityDefault would choose,
    // and is left out when even that is null.
    dimensionList.forEach(d -> {
      String dimNumber = d.getNumber();
      if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
        return;
      }
      String members =dimMembers.getString(dimNumber);
      Long viewId = IDUtils.toLong(dimensionViews.get(dimNumber));
      if (StringUtils.isNotEmpty(members)) {
        List<MemberDto> memberList = JSONObject.parseArray(members,MemberDto.class);
        // This list only tests whether any saved member still exists under the view; the loop
        // below looks every member up again and skips those that do not resolve.
        List<MemberDto> excitedMember = memberList.stream().filter(memberDto -> AnalysisCanvasPluginHelper.getMember(modelCache,dimNumber,viewId,memberDto.getNumber()) !=null).collect(Collectors.toList());
        // 存在 dimMembers
        if (CollectionUtils.isNotEmpty(excitedMember)) {
          StringBuilder memberSb =new StringBuilder();
          memberList.forEach(memberDto -> {
            Member member1 = AnalysisCanvasPluginHelper.getMember(modelCache, dimNumber,viewId,memberDto.getNumber());
            if (member1 == null) {
              return;  // 视图下不存在，则不取成员
            }
            buildMultiSelectF7ReturnValue(memberSb, member1.getName(), Integer.parseInt(memberDto.getScope()));
          });
          // Each formatted member ends with a comma, so the last character is cut: members A and B
          // in ONLY scope give Org_A,B、 for a dimension named Org. If the first comma sits at
          // index 0, nothing is appended after the underscore.
          sb.append(d.getName()).append("_").append(memberSb.indexOf(",") > 0 ? memberSb.substring(0, memberSb.length() - 1) : "").append("、");
        } else {
          // 不存在 dimMembers
          Member member = getDefaultMember(modelCache, datasetId, d, dimNumber, viewId, defaultMember);
          if (member != null) {
            sb.append(d.getName()).append("_").append(member.getName()).append("、");
          }
        }
      } else {
        // 不存在 dimMembers
        Member member = getDefaultMember(modelCache, datasetId, d, dimNumber, viewId, defaultMember);
        if (member != null) {
          sb.append(d.getName()).append("_").append(member.getName()).append("、");
        }
      }
    });
    // Removes the final separator, turning Org_A、Acct_B、 into Org_A、Acct_B; an empty builder, or
    // one whose only separator is at index 0, returns the empty string.
    return sb.indexOf("、") > 0 ? sb.substring(0, sb.length() - 1) : "";
  }


  /**
   * 构建多选F7的回写值
   */
  public static void buildMultiSelectF7ReturnValue(StringBuilder sb, String name, int val) {
    // Every branch leaves a trailing comma, which callers strip once the list is complete; ONLY
    // appends the bare name, and any other range appends the localized connector and the range
    // name after it.
    if (RangeEnum.getRangeByVal(val) == RangeEnum.ONLY) {
      sb.append(name).append(',');
    } else {
      sb.append(name)
          .append(ResManager.loadKDString("的", "DiffAnalyzePlugin_27", "epm-eb-formplugin"))
          .append(RangeEnum.getRangeByVal(val).getName())
          .append(',');
    }
  }

  //初始化条件表格默认数据
  public static void initEntryEntityDefault(IFormView formView, Long modelId, Long datasetId) {
    IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
    List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
    formView.getModel().deleteEntryData(ENTRY_ENTITY);
    // The row count assumes exactly one budget period dimension in the list; with five dimensions
    // four rows are created, and the counter below fills them as indexes 0 to 3.
    formView.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, dimensionList.size() - 1);  // 去除期间维度
    Map<String, String> defaultMember = getDefaultMember();
    // An AtomicInteger is used because a lambda cannot reassign a local int; it advances only
    // after the period check, so row indexes stay contiguous.
    AtomicInteger row = new AtomicInteger(0);
    dimensionList.forEach(d -> {
      String dimNumber = d.getNumber();
      if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
        return;
      }
      int rowIndex = row.getAndIncrement();
      Long viewId = getDimDefaultView(modelCache, datasetId, dimNumber);
      setDefaultDimMember(modelCache, datasetId, d, dimNumber, viewId, defaultMember, rowIndex, formView);
    });
  }


  /**
   * 设置默认维度成员
   */
  public static void setDefaultDimMember(IModelCacheHelper modelCache, Long datasetId, Dimension dimension, String dimNumber, Long viewId, Map<String, String> defaultMember, int rowIndex, IFormView formView) {
    // A found member fills all five row fields and is stored as a single MemberDto in ONLY scope;
    // when there is no default, only the name and number are written, and the view and members
    // fields stay as they were.
    Member member = getDefaultMember(modelCache, datasetId, dimension, dimNumber, viewId, defaultMember);
    if (member != null) {
      MemberDto memberDto = new MemberDto();
      memberDto.setId(member.getId().toString());
      memberDto.setName(member.getName());
      memberDto.setNumber(member.getNumber());
      memberDto.setScope(String.valueOf(RangeEnum.ONLY.getIndex()));
      List<MemberDto> memberList = Collections.singletonList(memberDto);
      StringBuilder sb = new StringBuilder();
      buildMultiSelectF7ReturnValue(sb, member.getName(), RangeEnum.ONLY.getIndex());
      formView.getModel().setValue(DIMNAME, dimension.getName(), rowIndex);
      formView.getModel().setValue(DIMNUMBER, dimNumber, rowIndex);
      formView.getModel().setValue(VIEW_ID, viewId, rowIndex);
      formView.getModel().setValue(MEMBERS, JSON.toJSONString(memberList), rowIndex);
      // The buffer holds the name plus one comma from the ONLY branch, so this writes just the
      // name; an empty name puts the comma at index 0 and an empty string is written.
      formView.getModel().setValue(DIMMEMBER, sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "", rowIndex);
    } else {
      formView.getModel().setValue(DIMNAME, dimension.getName(), rowIndex);
      formView.getModel().setValue(DIMNUMBER, dimNumber, rowIndex);
    }
  }


  /**
   * Checks in a fixed order: a dimension number found in the fixed default map, then Entity, then
   * Account, then any dimension whose member tree model is the user-defined one; every other
   * dimension gets null.
   */
  private static Member getDefaultMember(IModelCacheHelper modelCache, Long datasetId, Dimension dimension, String dimNumber, Long viewId, Map<String, String> defaultMember) {
    Member member = null;
    if (defaultMember.containsKey(dimNumber)) {
      String memberNumber = defaultMember.get(dimNumber);
      member = modelCache.getMember(dimNumber, viewId, memberNumber);
    } else if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
      List<Member> memberSort = modelCache.getMemberSort(SysDimensionEnum.Entity.getNumber(), viewId, "Entity", RangeEnum.DIRECTSUB_EXCLUDE.getIndex());
      if (CollectionUtils.isNotEmpty(memberSort)) {
        // Prefers the first non-leaf member in the returned order and falls back to the first
        // member when all are leaves; an empty result leaves null.
        member = memberSort.stream().filter(e -> !e.isLeaf()).findFirst().orElseGet(() -> memberSort.get(0));
      }
    } else if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
      List<Member> memberSort = modelCache.getMemberSort(SysDimensionEnum.Account.getNumber(), viewId, "Account", RangeEnum.DIRECTSUB_EXCLUDE.getIndex());
      // Account members are further limited to those belonging to this dataset, so datasetId must
      // not be null here.
      List<Member> accountList = memberSort.stream().filter(e -> datasetId.equals(e.getDatasetId())).collect(Collectors.toList());
      if (CollectionUtils.isNotEmpty(accountList)) {
        member = accountList.stream().filter(e -> !e.isLeaf()).findFirst().orElseGet(() -> accountList.get(0));
      }
    } else if ("epm_userdefinedmembertree".equals(SysDimensionEnum.getMemberTreemodelByNumber(dimNumber))) {
      // 自定义维度：使用默认无
      member = modelCache.getMember(dimNumber, viewId, dimension.getNoneNumber());
    }
    return member;
  }


  /**
   * 设置默认单维成员
   */
  public static Map<String, String> getDefaultMember() {
    // A new map is built on each call, so callers may change it freely; keys are dimension numbers
    // and values are member numbers looked up under the chosen view.
    Map<String, String> defaultMember = new HashMap<>(16);
    defaultMember.put(SysDimensionEnum.Version.getNumber(), "VNone");
    defaultMember.put(SysDimensionEnum.Metric.getNumber(), "Money");
    defaultMember.put(SysDimensionEnum.Currency.getNumber(), "CNY");
    defaultMember.put(SysDimensionEnum.AuditTrail.getNumber(), "EntityInput");
    defaultMember.put(SysDimensionEnum.ChangeType.getNumber(), "CurrentPeriod");
    defaultMember.put(SysDimensionEnum.DataType.getNumber(), "Budget");
    defaultMember.put(SysDimensionEnum.InternalCompany.getNumber(), "ICNone");
    return defaultMember;
  }

  /**
   * datasetId is a primitive long, so a caller passing a Long must make sure it is not null before
   * it is unboxed.
   */
  public static Long getDimDefaultView(IModelCacheHelper modelCache, long datasetId, String dimNumber) {
    return IDUtils.toLong(modelCache.getViewByDataSetAndDimNumber(datasetId, dimNumber));
  }


  public static void switchFloating(String data, Map<String, Object> param, IFormView formView, IFormPlugin formPlugin) {

    JSONObject jsonObject = JSON.parseObject(data);
    // The flag must be present in data, because it is unboxed in the if below.
    Boolean showFloating = jsonObject.getBoolean(SHOW_FLOATING);
    FormShowParameter showParameter = new FormShowParameter();
    // The mode is part of the page id, so the floating and in-container sidebars never share one:
    // page P1 with showFloating true gives P1eb_predict_sidebartrue.
    String pageId = formView.getPageId() + "eb_predict_sidebar" + showFloating;
    cachePageId(formView.getPageCache(), "eb_predict_sidebar", pageId);

    showParameter.setFormId("eb_predict_sidebar");
    // The caller's param map is changed in place and becomes the custom parameters of the new
    // page.
    param.put("predictData", data);
    showParameter.setCustomParams(param);
    showParameter.setParentPageId(formView.getPageId());
    showParameter.setCloseCallBack(new CloseCallBack(formPlugin, "predictDataCloseCallback"));

    // Floating mode opens a 700 by 800 panel at the right centre without taking focus and hides
    // predictpanel; otherwise the page is embedded in predictpanel with no title or close button.
    if (showFloating) {
      showParameter.getOpenStyle().setShowType(ShowType.Floating);
      showParameter.setPageId(pageId);
      StyleCss css = new StyleCss();
      css.setWidth("700");
      css.setHeight("800");
      showParameter.getOpenStyle().setInlineStyleCss(css);
      showParameter.getOpenStyle().setFloatingDirection(FloatingDirection.RightCenter);
      showParameter.getOpenStyle().setNoSwitchFocus(true);
      formView.setVisible(false, "predictpanel");
    } else {
      showParameter.getOpenStyle().setShowType(ShowType.InContainer);
      showParameter.setPageId(pageId);
      showParameter.getOpenStyle().setTargetKey("predictpanel");
      formView.setVisible(true, "predictpanel");
      showParameter.setShowTitle(false);
      showParameter.setShowClose(false);
      formView.setVisible(true, "predictpanel");
    }
    //关闭之前的预测设置界面
    IFormView predictView = formView.getView(formView.getPageId() + "eb_predict_sidebar" + !showFloating);
    // The page looked up is the one of the opposite mode, for example P1eb_predict_sidebarfalse
    // when opening the floating one; it gets isClose set in its page cache before it is closed.
    if (predictView != null) {
      predictView.getPageCache().put("isClose", "true");
      predictView.close();
      formView.sendFormAction(predictView);
    }
    formView.getPageCache().put("predictShow", String.valueOf(true));
    formView.showForm(showParameter);


  }

  /**
   * 保存新打开的页面
   */
  public static void cachePageId(IPageCache pageCache, String formId, String pageId) {
    // pagePool is a JSON object mapping page id to form id that is read, updated and written back,
    // so a repeated page id overwrites its earlier entry instead of adding one: caching
    // P1eb_predict_sidebartrue twice leaves a single entry.
    String cache = pageCache.get("pagePool");
    Map<String, String> map = new HashMap<>();
    if (cache != null) {
      map = SerializationUtils.fromJsonString(cache, Map.class);
    }
    map.put(pageId, formId);
    pageCache.put("pagePool", SerializationUtils.toJsonString(map));
  }

}
