/*
 * Builds pieces of a dynamically assembled form at runtime: it registers data-model properties on
 * an entity type, creates bound base-data edit controls, builds layout metadata (flex panels,
 * base-data field appearances and icons), and pushes control metadata to the client through the
 * view's client proxy. The panel-aware field and icon builders append their result to the given
 * panel's item list, so the panel must exist first and items appear in the order they are added.
 * Property registration pairs each named property with a companion long property named with an
 * "_id" suffix and marked as ignored by the database.
 */
package kd.epm.eb.formplugin.forecast.helper;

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
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.VectorAp;
import kd.epm.eb.common.utils.StringUtils;

public class ForecastPanelHelper {
    /**
     * js 更新控件元数据
     * @param view
     * @param key
     * @param ctl
     */
    public static void updateControlMetadata(IFormView view,String key,Map<String, Object> ctl){
        // Client action arguments are positional: the control key comes first, then the metadata
        // map.
        List paras=new ArrayList(2);
        paras.add(key);
        // items
        ctl.computeIfAbsent("items",k->new Object[0]);
        paras.add(ctl);
        IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
        // Registers the updateControlMetadata client action with the key and the map as its
        // arguments.
        clientViewProxy.addAction("updateControlMetadata", paras);
    }

    /**
     *  注册复杂类型属性
     * @param entityType
     * @param fieldKey
     * @param baseDataEntity
     */
    public static void registerComplexProp(EntityType entityType,String fieldKey,String baseDataEntity){
        // The reference property's complex type is the referenced entity's metadata, looked up
        // from the metadata cache by the same entity id.
        BasedataProp basedataProp = new BasedataProp();
        basedataProp.setName(fieldKey);
        basedataProp.setBaseEntityId(baseDataEntity);
        basedataProp.setComplexType(EntityMetadataCache.getDataEntityType(baseDataEntity));
        // The reference id is held in a separate long property, so key "org" gives "org_id"; only
        // this id property is marked dbIgnore here.
        LongProp idProp = new LongProp();
        idProp.setName(fieldKey+"_id");
        idProp.setDbIgnore(true);
        basedataProp.setRefIdProp(idProp);
        basedataProp.setRefIdPropName(idProp.getName());
        // Both properties are added to the entity type; the reference property itself is not
        // flagged dbIgnore, unlike the text property in registerSimplePropWithId.
        entityType.addProperty(basedataProp);
        entityType.addProperty(idProp);
    }


    /**
     *  注册简单类型属性
     * @param entityType
     * @param fieldKey
     */
    public static void registerSimplePropWithId(EntityType entityType, String fieldKey) {
        // Both the text property and its "_id" long companion are flagged dbIgnore, so neither is
        // persisted.
        TextProp textProp = new TextProp();
        textProp.setName(fieldKey);
        textProp.setDbIgnore(true);
        entityType.addProperty(textProp);
        LongProp idProp = new LongProp();
        idProp.setName(fieldKey+"_id");
        idProp.setDbIgnore(true);
        entityType.addProperty(idProp);
    }

    /**
     *  创建基础资料控件
     * @param key
     * @param dataModel
     * @param view
     * @return
     */
    public static BasedataEdit createBaseDataCtl(String key, IDataModel dataModel, IFormView view){
        // Passing an empty entry key leaves the control without an entry binding, because
        // createEntryBaseDataCtl sets the entry key only when it is non-empty.
        return createEntryBaseDataCtl(key,"",dataModel,view);
    }

    /**
     *  创建分录内的基础资料控件
     * @param key
     * @param entryKey
     * @param dataModel
     * @param view
     * @return
     */
    public static BasedataEdit createEntryBaseDataCtl(String key, String entryKey, IDataModel dataModel, IFormView view){
        BasedataEdit edit = new BasedataEdit();
        edit.setKey(key);
        edit.setModel(dataModel);
        edit.setView(view);
        // A null or empty entryKey skips this, leaving the control's entry key at its default.
        if(StringUtils.isNotEmpty(entryKey)){
            edit.setEntryKey(entryKey);
        }
        return edit;
    }


    /**
     * 创建flexpanel
     * @param key
     * @return
     */
    public static FlexPanelAp createFlexPanel(String key){
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(key);
        return flexPanelAp;
    }


    /**
     * 创建flexpanel
     *
     * @param key
     * @return
     */
    public static FlexPanelAp createFlexPanel1(String key) {
        // Unlike createFlexPanel, this variant fixes a 20px top margin, a 300px width and hidden
        // overflow, so content wider than 300px is clipped.
        Style sl = new Style();
        Margin mg = new Margin();
        mg.setTop("20px");
        sl.setMargin(mg);
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(key);
        flexPanelAp.setWidth(new LocaleString("300px"));
        flexPanelAp.setStyle(sl);
        flexPanelAp.setOverflow("hidden");
        return flexPanelAp;
    }


    /**
     *  创建基础资料字段
     * @param flexPanelAp
     * @param fieldKey
     * @param name
     * @param baseDataEntity
     * @return
     */
    public static FieldAp createBaseDataFieldAp(FlexPanelAp flexPanelAp, String fieldKey, String name, String baseDataEntity){
        // The field shows its given display name as a horizontal label, and quick-add is turned
        // off.
        FieldAp fieldAp = new FieldAp();
        fieldAp.setName(new LocaleString(name));
        fieldAp.setQuickAddNew(false);
        fieldAp.setKey(fieldKey);
        fieldAp.setShowTitle(true);
        fieldAp.setLabelDirection("h");
        // The underlying field references the given base-data entity with the detail view turned
        // off.
        BasedataField baseData = new BasedataField();
        baseData.setViewDetail(false);
        baseData.setBaseEntityId(baseDataEntity);
        fieldAp.setField((Field) baseData);
        // Width, height, spacing and update-event settings come from setFieldStyle, called with
        // isLock false so no lock is applied.
        setFieldStyle(fieldAp, false);
        // Appending to the panel's items places the field after anything already added.
        flexPanelAp.getItems().add(fieldAp);
        return fieldAp;
    }


    /**
     * 创建图标.
     *
     * @param flexPanelAp
     * @param fieldKey
     * @return
     */
    public static VectorAp createVectorFieldAp(FlexPanelAp flexPanelAp, String fieldKey) {
        // Uses a fixed font class for the icon and appends the icon to the panel.
        VectorAp vectorAp = createVectorFieldAp(fieldKey, "kdfont kdfont-suoding5");
        flexPanelAp.getItems().add(vectorAp);
        return vectorAp;
    }

    /**
     * 创建图标.
     *
     * @param fieldKey
     * @param fontClass
     * @return
     */
    public static VectorAp createVectorFieldAp(String fieldKey, String fontClass) {
        // The icon gets a 25px top padding; this overload does not attach it to any container.
        Style sl = new Style();
        Padding padding = new Padding();
        padding.setTop("25px");
        sl.setPadding(padding);
        VectorAp vectorAp = new VectorAp();
        vectorAp.setKey(fieldKey);
        vectorAp.setfontClass(fontClass);
        vectorAp.setStyle(sl);
        return vectorAp;
    }


    /**
     *  设置字段样式
     * @param fieldAp
     * @param isLock
     */
    private static void setFieldStyle(FieldAp fieldAp, boolean isLock){
        // Fixed 260px width and 40px height with centred text.
        fieldAp.setWidth(new LocaleString("260px"));
        if(isLock){
            // When locked, the lock string covers the new, edit and view states.
            fieldAp.setLock("new,edit,view");
        }
        fieldAp.setFieldTextAlign("center");
        fieldAp.setHeight(new LocaleString("40px"));

        // Spacing is 14px left padding, 10px left and right margins and 2px top and bottom
        // margins.
        Style style = new Style();
        Margin margin = new Margin();
        Padding padding = new Padding();
        padding.setLeft("14px");
        margin.setLeft("10px");
        margin.setRight("10px");
        margin.setTop("2px");
        margin.setBottom("2px");
        style.setMargin(margin);
        style.setPadding(padding);
        fieldAp.setStyle(style);
        // Marks the field to fire update events when its value changes.
        fieldAp.setFireUpdEvt(true);
    }
}
