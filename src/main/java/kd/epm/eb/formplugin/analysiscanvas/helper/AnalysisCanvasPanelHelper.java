/*
 * Static helpers that build dynamic form pieces for the analysis canvas. They register properties
 * that are not stored in the database on an entity type, create runtime text and base-data edit
 * controls bound to a model and view, build flex-panel field layouts with one shared style, and
 * push updated control metadata to the client. The same field key links a registered property, its
 * field layout in a panel and its edit control.
 */
package kd.epm.eb.formplugin.analysiscanvas.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 分析画板面板帮助类
 *
 */
public class AnalysisCanvasPanelHelper
{

  /**
   * 更新控件元数据
   *
   * @param view 视图
   * @param key  控件key
   * @param ctl  控件元数据
   */
  public static void updateControlMetadata(IFormView view, String key, Map<String, Object> ctl)
  {
    // The client action takes a two-element list: the control key followed by its metadata map.
    List<Object> paras = new ArrayList<>(2);
    paras.add(key);
    // computeIfAbsent writes an empty items array into the caller's map when the key is absent or
    // mapped to null, so the map passed in is modified.
    ctl.computeIfAbsent("items", k -> new Object[0]);
    paras.add(ctl);
    IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
    clientViewProxy.addAction("updateControlMetadata", paras);
  }

  /**
   * 注册基础数据属性
   *
   * @param entityType     实体类型
   * @param fieldKey       属性key
   * @param baseDataEntity 基础数据实体id
   */
  public static void registerComplexProp(EntityType entityType, String fieldKey, String baseDataEntity)
  {
    // Reads the base entity's type from the metadata cache so the property carries the referenced
    // entity's structure.
    BasedataProp basedataProp = new BasedataProp();
    basedataProp.setName(fieldKey);
    basedataProp.setBaseEntityId(baseDataEntity);
    basedataProp.setComplexType(EntityMetadataCache.getDataEntityType(baseDataEntity));

    // ID
    LongProp idProp = new LongProp();
    // The companion id property takes an "_id" suffix ("org" gives "org_id"), is not stored in the
    // database, and is linked as the reference id of the base-data property.
    idProp.setName(fieldKey + "_id");
    idProp.setDbIgnore(true);
    basedataProp.setRefIdProp(idProp);
    basedataProp.setRefIdPropName(idProp.getName());

    // Both properties are added, so the model holds the base-data object and its id under separate
    // names.
    entityType.addProperty(basedataProp);
    entityType.addProperty(idProp);
  }

  /**
   * 注册文本属性及其ID属性
   *
   * @param entityType 实体类型
   * @param fieldKey 属性key
   */
  public static void registerSimplePropWithId(EntityType entityType, String fieldKey)
  {
    // Unlike in registerComplexProp, the two properties here are not linked to each other, and
    // neither is stored in the database.
    TextProp textProp = new TextProp();
    textProp.setName(fieldKey);
    textProp.setDbIgnore(true);
    entityType.addProperty(textProp);

    LongProp idProp = new LongProp();
    idProp.setName(fieldKey + "_id");
    idProp.setDbIgnore(true);
    entityType.addProperty(idProp);
  }

  /**
   * 注册文本属性
   *
   * @param entityType 实体类型
   * @param fieldKey   属性key
   */
  public static void registerSimpleProp(EntityType entityType, String fieldKey)
  {
    TextProp textProp = new TextProp();
    textProp.setName(fieldKey);
    textProp.setDbIgnore(true);
    entityType.addProperty(textProp);
  }


  /**
   * 创建文本控件
   *
   * @param key       控件key
   * @param dataModel 数据模型
   * @param view      视图
   * @return TextEdit
   */
  public static TextEdit createTextCtl(String key, IDataModel dataModel, IFormView view)
  {
    // Passing an empty entry key means no entry key is set on the control.
    return createEntryTextCtl(key, "", dataModel, view);
  }

  /**
   * 创建文本控件（分录）
   *
   * @param key       控件key
   * @param entryKey  分录key
   * @param dataModel 数据模型
   * @param view      视图
   * @return TextEdit
   */
  public static TextEdit createEntryTextCtl(String key, String entryKey, IDataModel dataModel, IFormView view)
  {
    TextEdit edit = new TextEdit();
    edit.setKey(key);
    edit.setView(view);
    edit.setModel(dataModel);
    // The entry key is set only for a non-empty value, so null or "" leaves the control without
    // one.
    if (StringUtils.isNotEmpty(entryKey))
    {
      edit.setEntryKey(entryKey);
    }
    return edit;
  }

  /**
   * 创建基础资料控件
   *
   * @param key       控件key
   * @param dataModel 数据模型
   * @param view      视图
   * @return BasedataEdit
   */
  public static BasedataEdit createBaseDataCtl(String key, IDataModel dataModel, IFormView view)
  {
    return createEntryBaseDataCtl(key, "", dataModel, view);
  }

  /**
   * 创建分录基础资料控件
   *
   * @param key       控件key
   * @param entryKey  分录key
   * @param dataModel 数据模型
   * @param view      视图
   * @return BasedataEdit
   */
  public static BasedataEdit createEntryBaseDataCtl(String key, String entryKey, IDataModel dataModel, IFormView view)
  {
    BasedataEdit edit = new BasedataEdit();
    edit.setKey(key);
    edit.setModel(dataModel);
    edit.setView(view);
    if (StringUtils.isNotEmpty(entryKey))
    {
      edit.setEntryKey(entryKey);
    }
    return edit;
  }

  /**
   * 创建flexpanelap
   *
   * @param key key
   * @return FlexPanelAp
   */
  public static FlexPanelAp createFlexPanel(String key)
  {
    FlexPanelAp flexPanelAp = new FlexPanelAp();
    flexPanelAp.setKey(key);
    return flexPanelAp;
  }

  /**
   * panel内创建字段
   *
   * @param flexPanelAp 父面板
   * @param fieldKey    字段key
   * @param name        字段名称
   * @return FieldAp
   */
  public static FieldAp createTextFieldAp(FlexPanelAp flexPanelAp, String fieldKey, String name, boolean isLock,
                                          boolean selectEdit)
  {
    // The layout is titled with name, has quick-add turned off and is appended to the panel's
    // items, so fields appear in the order they are created.
    FieldAp fieldAp = new FieldAp();
    fieldAp.setName(new LocaleString(name));
    fieldAp.setQuickAddNew(false);
    fieldAp.setKey(fieldKey);
    fieldAp.setShowTitle(true);
    TextField textField = new TextField();
    // When selectEdit is true the text field's edit style is set to 1; otherwise the field keeps
    // its default edit style.
    if (selectEdit)
    {
      textField.setEditStyle(1);
    }
    fieldAp.setField(textField);
    setFieldStyle(fieldAp, isLock);
    flexPanelAp.getItems()
               .add(fieldAp);
    return fieldAp;
  }

  /**
   * panel内创建基础数据字段
   *
   * @param flexPanelAp 父面板
   * @param fieldKey    字段key
   * @param name        字段名称
   * @return FieldAp
   */
  public static FieldAp createBaseDataFieldAp(FlexPanelAp flexPanelAp, String fieldKey, String name,
                                              String baseDataEntity)
  {
    FieldAp fieldAp = new FieldAp();
    fieldAp.setName(new LocaleString(name));
    fieldAp.setQuickAddNew(false);
    fieldAp.setKey(fieldKey);
    fieldAp.setShowTitle(true);
    // Viewing the referenced record's details is turned off, and base-data fields always get the
    // unlocked 260px style.
    BasedataField baseData = new BasedataField();
    baseData.setViewDetail(false);
    baseData.setBaseEntityId(baseDataEntity);
    fieldAp.setField(baseData);
    setFieldStyle(fieldAp, false);
    flexPanelAp.getItems()
               .add(fieldAp);
    return fieldAp;
  }

  /**
   * 设置字段样式
   *
   * @param fieldAp fieldAp
   * @param isLock  是否锁定 true:锁定且宽度为120px; false:宽度为260px
   */
  private static void setFieldStyle(FieldAp fieldAp, boolean isLock)
  {
    // Width starts at 260px and is overwritten with 120px only when locked; the lock string covers
    // the new, edit and view states.
    fieldAp.setWidth(new LocaleString("260px"));
    if (isLock)
    {
      fieldAp.setLock("new,edit,view");
      fieldAp.setWidth(new LocaleString("120px"));
    }
    // Every field gets the same centred text, 40px height, 14px left and right padding, 10px left
    // and right margins and 2px top and bottom margins.
    fieldAp.setFieldTextAlign("center");
    fieldAp.setHeight(new LocaleString("40px"));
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
    fieldAp.setStyle(style);
    fieldAp.setFireUpdEvt(true);
  }
}
