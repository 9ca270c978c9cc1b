/*
 * Shows a popup grid whose columns, rows and options all come from a DynamicEntryEntityPojo, which
 * the opener passes as a JSON string under the pojo's class name. getEntityType adds one text
 * property per header key to a cloned entity type, and loadCustomControlMetas supplies matching
 * column metadata. afterCreateNewData fills the rows and caches the pojo, and afterBindData then
 * preselects rows. OK writes the selected row indexes into the pojo and returns it to the parent
 * as JSON. Hyperlink clicks go to a DynamicInterface class named in the pojo, using the
 * page-cached copy.
 */
package kd.epm.eb.formplugin.rulemanage.dynamic;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.EntryAp;
import kd.epm.eb.common.pojo.DynamicEntryEntityPojo;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.DynamicUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 描述：动态单据体插件，放在弹出页面上运行。
 *      参数 CustomParam(DynamicEntryEntityPojo.class.getName()):DynamicEntryEntityPojo
 *      回传 returnDataToParent:DynamicEntryEntityPojo
 *
 */
public class DynamicEntryEntityPlugin extends AbstractListPlugin {

    private static final Log log = LogFactory.getLog(DynamicEntryEntityPlugin.class);

    public static final String eb_dynamic_entry_entity = "eb_dynamic_entry_entity";
    /**
     * Control keys of the OK, cancel and close buttons; afterCreateNewData hides either the first
     * two or the last one, depending on the pojo's only-close flag.
     */
    public static final String btnok = "btnok";
    public static final String btncancel = "btncancel";
    public static final String btnclose = "btnclose";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        // 此处的对象是：DynamicEntryEntityPojo
        Object contentString = e.getFormShowParameter().getCustomParam(DynamicEntryEntityPojo.class.getName());
        // The value is left exactly as passed. Later handlers cast it to String and parse it as
        // JSON, so the opener must supply the pojo already serialized.
        e.getFormShowParameter().setCustomParam(DynamicEntryEntityPojo.class.getName(), contentString);
    }

    @Override
    public void registerListener(EventObject e) {

        try {
            super.registerListener(e);

            // Only the OK button gets a click listener here, which is why click's switch handles
            // no other key.
            this.addClickListeners(btnok);

            // 注册超链接。说明：这里没办法判断具体超链接的列，只要该界面注册了超链接，超链接的列就可以点击。所以：这里需要把具体的列传进去。
            // DynamicEntryEntityPojo
            Object contentString = getView().getFormShowParameter().getCustomParam(DynamicEntryEntityPojo.class.getName());
            DynamicEntryEntityPojo dynamicEntryEntityPojo = JsonUtils.readValue((String) contentString, DynamicEntryEntityPojo.class);

            // The grid listens for hyperlinks only when the pojo names hyperlink header columns;
            // otherwise hyperLinkClick gets no events from this grid.
            if (CollectionUtils.isNotEmpty(dynamicEntryEntityPojo.getHyperLinkHeaderStringSet())) {
                EntryGrid entryGrid = getControl("entryentity");
                entryGrid.addHyperClickListener(this);
            }

        } catch (Exception ex) {
            // Failures such as a missing parameter or unparsable JSON are passed to dealException
            // rather than rethrown.
            CommonServiceHelper.dealException(this, "DynamicEntryEntityPlugin#registerListener", ex);
        }
    }

    @Override
    public void click(EventObject evt) {
       try {
           super.click(evt);

           Control control = (Control) evt.getSource();
           String keyString = control.getKey();

           switch (keyString) {
               case btnok -> {

                   // DynamicEntryEntityPojo
                   Object contentString = getView().getFormShowParameter().getCustomParam(DynamicEntryEntityPojo.class.getName());
                   DynamicEntryEntityPojo dynamicEntryEntityPojo = JsonUtils.readValue((String) contentString, DynamicEntryEntityPojo.class);

                   EntryGrid entryGrid = getControl("entryentity");
                   // getSelectRows gives zero-based row indexes, which are boxed into a list
                   // because the pojo stores a List of Integer.
                   int[] outputSelectRowIndexIntArray = entryGrid.getSelectRows();
                   if (ArrayUtils.isNotEmpty(outputSelectRowIndexIntArray)) {
                       List<Integer> outputSelectRowIndexIntegerList = new ArrayList<>(16);
                       for (int outputSelectRowIndexInt : outputSelectRowIndexIntArray) {
                           outputSelectRowIndexIntegerList.add(outputSelectRowIndexInt);
                       }
                       dynamicEntryEntityPojo.setOutputSelectRowIndexIntegerList(outputSelectRowIndexIntegerList);
                   } else {
                       // With no selection the output list is set to null, not to an empty list.
                       dynamicEntryEntityPojo.setOutputSelectRowIndexIntegerList(null);

                       // A null must-select flag counts as false. The exception thrown here is
                       // caught below, so the popup stays open and nothing is returned.
                       if (Boolean.TRUE.equals(dynamicEntryEntityPojo.getMustSelectBoolean())) {
                           throw new KDBizException(ResManager.loadKDString("请选择数据。", "DynamicEntryEntityPlugin_1", "epm-eb-formplugin"));
                       }
                   }

                   // The whole pojo goes back to the parent, input fields included, with only the
                   // output selection replaced.
                   getView().returnDataToParent(JsonUtils.getJsonString(dynamicEntryEntityPojo));
                   getView().close();
               }
               default -> {
               }
           }

       }  catch (KDBizException e) {
           // Only KDBizException is caught here, so the must-select message goes through
           // dealException while other exceptions, such as a JSON parse failure, propagate out of
           // click.
           CommonServiceHelper.dealException(this, "DynamicEntryEntityPlugin#click", e);
       }
    }

    @Override
    public void afterBindData(EventObject e) {
        try {
            super.afterBindData(e);

            // DynamicEntryEntityPojo
            Object contentString = getView().getFormShowParameter().getCustomParam(DynamicEntryEntityPojo.class.getName());
            DynamicEntryEntityPojo dynamicEntryEntityPojo = JsonUtils.readValue((String) contentString, DynamicEntryEntityPojo.class);

            List<Integer> inputSelectRowIndexIntegerList = dynamicEntryEntityPojo.getInputSelectRowIndexIntegerList();
            // A null or empty input list means nothing is preselected.
            if (CollectionUtils.isEmpty(inputSelectRowIndexIntegerList)) {
                return;
            }

            EntryGrid entryGrid = getControl("entryentity");
            int[] inputSelectRowIndexIntArray = new int[inputSelectRowIndexIntegerList.size()];
            for (int i = 0; i < inputSelectRowIndexIntegerList.size(); i++) {
                // Unboxing a null element would throw, which the catch below handles. For example,
                // an input list of [0, 2] selects the first and third rows.
                inputSelectRowIndexIntArray[i] = inputSelectRowIndexIntegerList.get(i);
            }
            entryGrid.selectRows(inputSelectRowIndexIntArray, 0);

        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "DynamicEntryEntityPlugin#afterBindData", ex);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        try {

            // DynamicEntryEntityPojo
            Object contentString = getView().getFormShowParameter().getCustomParam(DynamicEntryEntityPojo.class.getName());
            DynamicEntryEntityPojo dynamicEntryEntityPojo = JsonUtils.readValue((String) contentString, DynamicEntryEntityPojo.class);

            // 备份到页面缓存，供超链接点击时使用
            CacheUtils.put(getPageCache(), dynamicEntryEntityPojo);

            // 先删除原有的。如果后续不想删除，可以去掉这段代码。
            getModel().deleteEntryData("entryentity");

            // 动态构建控件，只能动态构建控件，不能动态设置列。控件加进去前，就不能操作控件内元素。
            EntryGrid entryGrid = this.getControl("entryentity");
            // 核心功能：动态转header控件类：方式1
            EntryAp entryAp = DynamicUtils.getEntryAp(dynamicEntryEntityPojo, "entryentity");
            // Builds runtime column controls from the same kind of EntryAp used in
            // loadCustomControlMetas. Each one is bound to this view before it is added to the
            // grid's items.
            Container container = (Container) entryAp.buildRuntimeControl();
            List<Control> controlList = container.getItems();
            for (Control control : controlList) {
                control.setView(getView());
                entryGrid.getItems().add(control);
            }

            // The grid is disabled for editing; rows can still be chosen and returned by OK.
            getView().setEnable(Boolean.FALSE, "entryentity");
            // A null only-close flag counts as false, so by default OK and cancel stay visible and
            // close is hidden.
            if (Boolean.TRUE.equals(dynamicEntryEntityPojo.getOnlyCloseButtonBoolean())) {
                // 只有关闭按钮
                getView().setVisible(Boolean.FALSE, btnok, btncancel);
            } else {
                // 不显示关闭按钮
                getView().setVisible(Boolean.FALSE, btnclose);
            }

            // A null multi flag counts as false, giving single selection.
            DynamicUtils.setMultiBoolean(getView(), "entryentity",
                    Boolean.TRUE.equals(dynamicEntryEntityPojo.getMultiBoolean()));

            // 表头字段
            Map<String, String> headerMap = dynamicEntryEntityPojo.getHeaderMap();
            // 表格数据
            List<Map<String, String>> rowMapList = dynamicEntryEntityPojo.getRowMapList();
            // With no rows the method returns after columns and buttons are set up, before
            // beginInit is called.
            if (CollectionUtils.isEmpty(rowMapList)) {
                return;
            }

            // 此处设置单据体属性
            getModel().beginInit();

            // 表格
            int[] batchCreateNewEntryRowIntArray = getModel()
                    .batchCreateNewEntryRow("entryentity", rowMapList.size());
            // Because all entry rows were deleted above, the new indexes run from 0 to n-1 and can
            // index rowMapList directly. For example, three maps give indexes [0, 1, 2], and row 1
            // takes its values from rowMapList.get(1).
            for (int rowIndexInt : batchCreateNewEntryRowIntArray) {
                // 表格行数据
                Map<String, String> rowMap = rowMapList.get(rowIndexInt);
                rowMap.forEach((keyString, valueString) -> {
                    // Keys missing from headerMap are skipped, since getEntityType registers a
                    // property only for header keys.
                    if (!headerMap.containsKey(keyString)) {
                        return;
                    }
                    getModel().setValue(keyString, valueString, rowIndexInt);
                });
            }
            getModel().endInit();
            // Values set between beginInit and endInit are sent to the client by this refresh of
            // the grid.
            this.getView().updateView("entryentity");

        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "DynamicEntryEntityPlugin#afterCreateNewData", ex);
        }
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        // 使用自定义元数据构造entryentity，数据来源来自页面参数
        try {
            // Here the parameter is read from the event source, cast to FormShowParameter, rather
            // than from getView.
            super.loadCustomControlMetas(e);

            // 使用传递过来的参数数据。
            FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
            // DynamicEntryEntityPojo
            Object contentString = formShowParameter.getCustomParam(DynamicEntryEntityPojo.class.getName());
            DynamicEntryEntityPojo dynamicEntryEntityPojo = JsonUtils.readValue((String) contentString, DynamicEntryEntityPojo.class);

            List<Map<String, Object>> mapList = e.getItems();

            // 核心功能：动态转单据体控件类：仅创建控件，不设置数据属性
            final EntryAp entryAp = DynamicUtils.getEntryAp(dynamicEntryEntityPojo, "entryentity");
            // Turns on the grid's row sequence column.
            entryAp.setShowSeq(true);

            Map<String,Object> mapEntry = new HashMap<>(2);
            // The map is added to the framework's item list before it is filled; it carries the
            // grid's key as id and the generated column metadata.
            mapList.add(mapEntry);
            mapEntry.put("id", entryAp.getKey());
            mapEntry.put("columns", entryAp.createControl().get("columns"));

        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "DynamicEntryEntityPlugin#loadCustomControlMetas", ex);
        }
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            super.getEntityType(e);

            MainEntityType oldMainType = e.getOriginalEntityType();
            MainEntityType newMainType;
            try {
                // Properties are registered on a clone, and the clone is then set as this view's
                // entity type.
                newMainType = (MainEntityType) oldMainType.clone();
            } catch (CloneNotSupportedException exp) {
                // A clone failure is wrapped in KDException and reaches the outer catch, which
                // hands it to dealException.
                throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()));
            }

            // 自定义实体：单据体字段，在此处注册。

            // DynamicEntryEntityPojo
            Object contentString = getView().getFormShowParameter().getCustomParam(DynamicEntryEntityPojo.class.getName());
            DynamicEntryEntityPojo dynamicEntryEntityPojo = JsonUtils.readValue((String) contentString, DynamicEntryEntityPojo.class);

            // 核心功能二：自定义实体
            EntryType entryType = (EntryType) newMainType.getAllEntities().get("entryentity");
            // Each header entry becomes a text property named by its key, with the value as its
            // display name, not stored in the database and with an empty alias. For example,
            // header {"a": "Amount"} gives a column property "a" titled "Amount". A missing
            // "entryentity" entity or a null header map throws here and reaches the outer catch.
            dynamicEntryEntityPojo.getHeaderMap().forEach((keyString, valueString) -> {
                entryType.registerSimpleProperty(LambdaUtils.get(() -> {
                    TextProp textProp = new TextProp();
                    textProp.setName(keyString);
                    textProp.setDisplayName(new LocaleString(valueString));
                    textProp.setDbIgnore(true);
                    textProp.setAlias("");
                    return textProp;
                }));
            });

            // 设置自定义的类型
            e.setNewEntityType(newMainType);

        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "DynamicEntryEntityPlugin#getEntityType", ex);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        try {

            // 使用缓存内数据。
            DynamicEntryEntityPojo dynamicEntryEntityPojo = CacheUtils.get(getPageCache(), DynamicEntryEntityPojo.class);

            // No cached pojo means afterCreateNewData never stored one, so the click is ignored.
            if (dynamicEntryEntityPojo == null) {
                return;
            }

            String classNameString = dynamicEntryEntityPojo.getClassNameString();
            // With a blank class name there is no handler, and the click is ignored.
            if (StringUtils.isBlank(classNameString)) {
                return;
            }

            Class<?> controlClass;
            try {
                // 四、返回接口内容。需要将动态实体传入参数，不然后续没办法拿到实体内数据。
                // 动态反射得到接口类。之后，将新接口类变成局部变量，不要缓存起来。
                controlClass = Class.forName(classNameString);
                // 获取动态接口对象
                DynamicInterface dynamicInterface = (DynamicInterface) controlClass.newInstance();
                // A new instance is created on every click. The class needs an accessible
                // no-argument constructor and must implement DynamicInterface; otherwise the cast
                // throws ClassCastException, which reaches the outer catch.
                dynamicInterface.hyperLinkClick(dynamicEntryEntityPojo, hyperLinkClickEvent, getView());
            } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
                // Failures to find or instantiate the class are swallowed, so the click silently
                // does nothing.
                LambdaUtils.doNothing(e);
            }
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "DynamicEntryEntityPlugin#hyperLinkClick", e);
        }
    }

}
