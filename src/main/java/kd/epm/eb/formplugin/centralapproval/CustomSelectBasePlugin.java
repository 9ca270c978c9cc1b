/*
 * Builds a checkbox selection dialog at runtime from the groups serialized in the form's
 * "selectGroups" custom parameter, and returns the checked items to the parent form.
 * loadCustomControlMetas sends the client a flex-panel metadata tree: an outer "dimcolumnpanel"
 * holding one panel per group. beforeBindData builds the same tree again and turns it into runtime
 * controls. getEntityType adds one boolean model property per item, and onGetControl supplies the
 * matching checkbox. Item keys become "groupKey!lowercased key" plus "_item", and the map back to
 * the original keys travels in the "keyMap" custom parameter until confirm returns each group's
 * checked originals.
 */
package kd.epm.eb.formplugin.centralapproval;

import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BooleanProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.epm.eb.common.DynamicCreate.CreateItemApHelper;
import kd.epm.eb.common.DynamicCreate.CreateItemCtrlHelper;
import kd.epm.eb.common.DynamicCreate.FieldItemType;
import kd.epm.eb.common.centralapproval.CustomSelectGroup;
import kd.epm.eb.common.centralapproval.CustomSelectItem;
import kd.epm.eb.common.centralapproval.CustomSelectItemSetting;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

public class CustomSelectBasePlugin extends AbstractFormPlugin {

    /**
     * Groups parsed from "selectGroups", cached on the first successful read by
     * getCustomSelectGroup and null until then; initSaveKeyMap rewrites their item keys in place.
     */
    private List<CustomSelectGroup> groups = null;
    /**
     * Maps the part of each group key before the first "!" to the "_item" field keys of that
     * group's checkboxes; getGroupMap fills it lazily and reuses it across calls.
     */
    private final Map<String, List<String>> groupMap = new HashMap<>(16);

    /**
     * Only the confirm button gets a click listener here, and click treats every click it receives
     * as confirmation.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("bnt_conform");
    }

    /**
     * Hides and disables the checkboxes whose items are flagged not visible or not enabled, and
     * does nothing when there is no groups parameter. Keys are built as in registerDynamicProps,
     * so group "g!1" with item "Abc" targets "g!abc_item".
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        List<CustomSelectGroup> groups = this.getCustomSelectGroup(null);
        if (groups == null){
            return;
        }
        List<String> unVisible = new ArrayList<>(16);
        List<String> unEnable = new ArrayList<>(16);
        groups.forEach(k ->{
            List<CustomSelectItem> customSelectItems = k.getCustomSelectItems();
            if (customSelectItems != null) {
                customSelectItems.forEach(j -> {
                    String key = this.getDivideKey(k.getKey()) + "!" + j.getKey().toLowerCase() + "_item";
                    Boolean visible = j.getVisible();
                    if (!visible){
                        unVisible.add(key);
                    }

                    Boolean enable = j.getEnable();
                    if (!enable){
                        unEnable.add(key);
                    }
                });
            }
        });
        if (unVisible.size() != 0){
            this.getView().setVisible(false, unVisible.toArray(new String[0]));
        }
        if (unEnable.size() != 0){
            this.getView().setEnable(false, unEnable.toArray(new String[0]));
        }
    }

    /**
     * Rebuilds the same metadata tree as loadCustomControlMetas and turns its top-level children
     * into runtime controls, so the server-side view holds the dynamic panels and checkboxes the
     * client was sent.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Container control = this.getControl("dimcolumnpanel");
        FlexPanelAp flexPanelAp = this.getFlexPanelAp(this.getView().getFormShowParameter());
        IFormView view = this.getView();
        // The built runtime container only carries the controls; its children are moved under the
        // form's existing "dimcolumnpanel" container.
        List<Control> items = ((Container) flexPanelAp.buildRuntimeControl()).getItems();
        items.forEach(k -> {
            k.setView(view);
            control.getItems().add(k);
            this.addChildItemView(k);
        });
        // Indexes the container's controls in the view so they can be found by key after being
        // added at runtime.
        this.getView().createControlIndex(control.getItems());
    }

    /**
     * Walks a control tree depth-first and sets the view on every descendant; a container whose
     * item list is null is skipped, and a null control is ignored.
     */
    private void addChildItemView(Control control){
        IFormView view = this.getView();
        if (control instanceof Container){
            Container container = (Container) control;
            List<Control> items = container.getItems();
            if (items != null){
                items.forEach(e ->{
                    e.setView(view);
                    this.addChildItemView(e);
                });
            }
        }else if(control != null){
            control.setView(view);
        }
    }

    /**
     * Sends the dynamic panel metadata to the client, using the show parameter carried as the
     * event source.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
        FlexPanelAp panelAp = this.getFlexPanelAp(formShowParameter);
        e.getItems().add(panelAp.createControl());
    }

    /**
     * Creates the outer panel and, when groups exist, rewrites the item keys and appends one panel
     * per group in list order; with no groups only the empty outer panel is returned.
     */
    private FlexPanelAp getFlexPanelAp(FormShowParameter formShowParameter) {
        List<CustomSelectGroup> groups = this.getCustomSelectGroup(formShowParameter);
        FlexPanelAp panelAp = this.getOuterFlexPanelAp(formShowParameter);
        if (groups != null && groups.size() != 0) {
            this.initSaveKeyMap(groups, formShowParameter);
            groups.forEach(k -> {
                FlexPanelAp groupPanelAp = this.getGroupPanelAp(k, formShowParameter);
                List<ControlAp<?>> items = panelAp.getItems();
                // Runs before the add, so the new panel is compared only with the panels of
                // earlier groups.
                this.setGroupPanelWidthPadding(groupPanelAp, items);
                items.add(groupPanelAp);
            });
        }
        return panelAp;
    }

    /**
     * Rewrites every item key to "groupKey!lowercased key" on the cached items and stores the
     * reverse map as JSON in the "keyMap" parameter for getUserSelectMap. Example: item "Abc" in
     * group "g!1" becomes "g!abc" and maps back to "Abc"; keys that collide after lowercasing in
     * groups sharing "g" overwrite, and the later one wins.
     */
    private void initSaveKeyMap(List<CustomSelectGroup> groups, FormShowParameter formShowParameter) {
        Map<String, String> keyMap = new HashMap<>(16);
        for (CustomSelectGroup group : groups) {
            String groupKey = this.getDivideKey(group.getKey());
            List<CustomSelectItem> customSelectItems = group.getCustomSelectItems();
            for (CustomSelectItem customSelectItem : customSelectItems) {
                String key = customSelectItem.getKey();
                String key_afterChange = groupKey + "!" + key.toLowerCase();
                keyMap.put(key_afterChange, key);
                customSelectItem.setKey(key_afterChange);
            }
        }
        formShowParameter.setCustomParam("keyMap", SerializationUtils.toJsonString(keyMap));
    }

    /**
     * When an earlier panel shares the part of its key before "!" with this one, pads the new
     * panel left and right so its checkboxes line up after that panel's title. A leading title
     * sub-panel gives 50px; a leading label gives getStringPx of its text plus 50, e.g. three
     * ASCII letters and one wide character give 21+12+12 = 45, so 95px. Only the first match is
     * used, and its style replaces the one from createGroupPanelAp.
     */
    private void setGroupPanelWidthPadding(FlexPanelAp groupPanelAp, List<ControlAp<?>> items) {
        String key = this.getDivideKey(groupPanelAp.getKey());
        if (key == null){
            return;
        }
        for (ControlAp<?> item : items) {
            String itemKey = this.getDivideKey(item.getKey());
            if (!key.equals(itemKey)){
                continue;
            }
            List<ControlAp<?>> flexPanelItems = ((FlexPanelAp) item).getItems();
            if (flexPanelItems.size() != 0){
                ControlAp<?> controlAp = flexPanelItems.get(0);
                if (controlAp instanceof FlexPanelAp || controlAp instanceof LabelAp){
                    int px = 50;
                    if (controlAp instanceof  LabelAp){
                        String name = controlAp.getName().getLocaleValue();
                        px = this.getStringPx(name) + 50;
                    }

                    Style style = new Style();
                    Padding padding = new Padding();
                    padding.setLeft(px + "px");
                    padding.setRight(px + "px");
                    style.setPadding(padding);
                    groupPanelAp.setStyle(style);
                    groupPanelAp.setOverflow("hidden");
                }
            }
            break;
        }
    }

    /**
     * Estimates text width in pixels: 12 per character outside the single-byte range, 7 per other
     * character, plus 12 once; empty text gives 0.
     */
    private int getStringPx(String key) {

        int px = 0;

        if (StringUtils.isEmpty(key)) {
            return px;
        }

        char[] chars = key.toCharArray();
        for (char aChar : chars) {
            if (isAllChar(aChar)) {
                px += 12;
            } else {
                px += 7;
            }
        }

        // 适当增加的长度
        px += 12;

        return px;
    }

    /**
     * Returns the part of a key before the first "!", or the whole key when there is none; "g!1"
     * and "g!2" both give "g", so their groups share one groupMap entry and one list in the
     * returned data.
     */
    private String getDivideKey(String key) {
        String[] split = key.split("!");
        return split[0];
    }

    /**
     * Lays out one group in one of three ways: without a name, a row of checkboxes; with a name
     * and divideShow, a column with a title sub-panel ("_name") above a checkbox row ("_select");
     * otherwise one row with the title label before the checkboxes. In the first and last cases
     * setPanelApStyle overrides the column layout and padding from createGroupPanelAp.
     */
    private FlexPanelAp getGroupPanelAp(CustomSelectGroup group, FormShowParameter formShowParameter) {
        String key = group.getKey();
        FlexPanelAp panelAp = createGroupPanelAp(key);
        String name = group.getName();
        if (StringUtils.isEmpty(name)) {
            setPanelApStyle(panelAp);
            this.addSelectItems(panelAp, group, formShowParameter);
        } else {
            Boolean divideShow = group.getDivideShow();
            if (divideShow) {
                FlexPanelAp panelAp_name = CreateItemApHelper.createFlexPanelAp(key + "_name");
                setGroupTitleStyle(panelAp_name);
                panelAp_name.getItems().add(this.getTitleLabel(key, name));
                panelAp.getItems().add(panelAp_name);

                FlexPanelAp panelAp_selects = CreateItemApHelper.createFlexPanelAp(key + "_select");
                setPanelApStyle(panelAp_selects);
                addSelectItems(panelAp_selects, group, formShowParameter);
                panelAp.getItems().add(panelAp_selects);
            } else {
                setPanelApStyle(panelAp);
                panelAp.getItems().add(this.getTitleLabel(key, name));
                this.addSelectItems(panelAp, group, formShowParameter);
            }
        }
        return panelAp;
    }

    /**
     * Group container keyed by the group key plus "_ap"; it stacks its children vertically and
     * neither grows nor shrinks.
     */
    private FlexPanelAp createGroupPanelAp(String key) {
        FlexPanelAp panelAp = CreateItemApHelper.createFlexPanelAp(key + "_ap");
        panelAp.setDirection("column");
        panelAp.setAlignItems("stretch");
        panelAp.setJustifyContent("central");
        panelAp.setGrow(0);
        panelAp.setShrink(0);
        panelAp.setWrap(false);
        Style style = new Style();

        // 设置每种类型的fieldap距离左边20
        Padding padding = new Padding();
        padding.setLeft("20px");
        style.setPadding(padding);
        panelAp.setStyle(style);
        return panelAp;
    }

    /**
     * Title sub-panel used only in the divideShow layout: a left-aligned column of fixed size.
     */
    private void setGroupTitleStyle(FlexPanelAp panelAp) {
        panelAp.setDirection("column");
        panelAp.setAlignItems("flex-start");
        panelAp.setJustifyContent("central");
        panelAp.setGrow(0);
        panelAp.setShrink(0);
        panelAp.setWrap(false);
    }

    /**
     * Title label keyed by the group key plus "_label"; its text is the group name followed by a
     * suffix loaded through ResManager.
     */
    private LabelAp getTitleLabel(String key, String name) {
        LabelAp labelAp = CreateItemApHelper.createLableAp(key + "_label", name + ResManager.loadKDString("\uff1a", "", ""));
        labelAp.setFontSize(15);
        labelAp.setLineHeight("20px");
        Style labelApStyle = new Style();

        // 设置label 的距离：上10 右20
        Padding padding = new Padding();
        padding.setTop("10px");
        padding.setRight("20px");
        labelApStyle.setPadding(padding);
        labelAp.setStyle(labelApStyle);
        labelAp.setShrink(0);
        labelAp.setGrow(0);
        return labelAp;
    }

    /**
     * Turns a panel into a non-wrapping row so its items stay on one line, and replaces any
     * earlier style.
     */
    private void setPanelApStyle(FlexPanelAp panelAp) {
        panelAp.setDirection("row");
        panelAp.setAlignItems("flex-start");
        panelAp.setJustifyContent("flex-start");
        panelAp.setGrow(0);
        panelAp.setShrink(0);
        panelAp.setWrap(false);
        Style style = new Style();

        // 设置每种类型的fieldap距离左边30
        Padding padding = new Padding();
        padding.setLeft("30px");
        style.setPadding(padding);
        panelAp.setStyle(style);
    }

    /**
     * Adds one checkbox per item, keyed by its rewritten key plus "_item"; this matches the
     * properties from registerDynamicProps and the keys onGetControl recognises. Returns early
     * when the group has no items.
     */
    private void addSelectItems(FlexPanelAp panelAp, CustomSelectGroup group, FormShowParameter formShowParameter) {
        CustomSelectItemSetting setting = group.getSetting();
        Boolean mustInput = setting.getMustInput();
        List<CustomSelectItem> customSelectItems = group.getCustomSelectItems();
        if (customSelectItems == null || customSelectItems.size() == 0) {
            return;
        }

        // 获取单词最大可放字符数
        int itemNameSplitLength = this.getItemNameSplitLength(formShowParameter);
        // At 9px per split unit, a missing "splitLength" (0) gives 0px-wide fields.
        int width = getFieldApWidth(itemNameSplitLength);
        customSelectItems.forEach(e -> {
            String name = e.getName();
            // replaceName shortens the caption to fit the split length.
            FieldAp fieldAp = CreateItemApHelper.getFieldAp(e.getKey() + "_item", this.replaceName(name, itemNameSplitLength), false, FieldItemType.CHECKBO);
            // Turns on update events for the checkbox; the exclusivity in propertyChanged reacts
            // to its value changes.
            fieldAp.setFireUpdEvt(true);
            fieldAp.setWidth(new LocaleString(width + "px"));
            fieldAp.setHeight(new LocaleString("25px"));
            fieldAp.setGrow(0);
            fieldAp.setShrink(0);

            // A group-level mustInput makes every checkbox required; otherwise each item's own
            // flag decides. The show style comes from the group's type index.
            CheckBoxField field = (CheckBoxField)fieldAp.getField();
            field.setShowStyle(group.getTypeIndex());
            // 判断是否必输
            field.setMustInput(mustInput ? true: e.getMustInput());
            List<ControlAp<?>> items = panelAp.getItems();
            items.add(fieldAp);
        });
    }

    /**
     * 根据单元长度得到fieldap的 宽度
     * @param itemNameSplitLength 分割长度
     * @return 宽度
     */
    private int getFieldApWidth(int itemNameSplitLength) {
        // A split length of 10 gives 90px.
        return  9 * itemNameSplitLength;
    }


    /**
     * 获取分割长度
     * @param formShowParameter formShowParameter
     * @return 分割长度
     */
    private int getItemNameSplitLength(FormShowParameter formShowParameter) {
        // Read as text from the "splitLength" custom parameter; an absent value gives 0, and one
        // that is not an integer makes parseInt throw NumberFormatException.
        Object splitLength = formShowParameter.getCustomParam("splitLength");
        if (splitLength != null) {
            return Integer.parseInt(splitLength.toString());
        }
        return 0;
    }

    /**
     * True for a character outside 0x00 to 0xff, which getStringPx and replaceName count as 12px
     * wide instead of 7.
     */
    private boolean isAllChar(char aChar) {
        String tmp = String.valueOf(aChar);
        return tmp.matches("[^\\x00-\\xff]");
    }

    /**
     * Truncates a caption to a budget of 7 units per split length, spending 12 per wide character
     * and 7 per other character. At the first character that no longer fits, it keeps the text
     * before it and appends "...". Example: split 4 gives 28; "abcdefg" spends 7 on each of a to
     * d, leaving 0 at e, so the result is "abcd...". If everything fits, or even the first
     * character does not, the name is returned unchanged.
     */
    private String replaceName(String name, int itemNameSplitLength) {
        int size = 7 * itemNameSplitLength;
        int index = 0;
        char[] chars = name.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char aChar = chars[i];
            if (isAllChar(aChar)) {
                if (size < 12) {
                    index = i;
                    break;
                }
                size -= 12;
            } else {
                if (size < 7) {
                    index = i;
                    break;
                }
                size -= 7;
            }
        }

        if (index == 0) {
            return name;
        }
        String subString = name.substring(0, index);

        // 如果剩下的长度大于一个英文的长度，则加 .
        if (size % 12 >= 7) {
            subString = subString + ".";
        }
        return subString + "...";
    }

    /**
     * Outer panel keyed "dimcolumnpanel", the same key as the container beforeBindData fills. Its
     * height follows the dialog: an inline height of "500px" gives 450px, and with no inline style
     * css no height is set. A height that is not digits plus "px" makes parseInt throw.
     */
    private FlexPanelAp getOuterFlexPanelAp(FormShowParameter formShowParameter) {
        FlexPanelAp panelAp = CreateItemApHelper.createFlexPanelAp("dimcolumnpanel");
        panelAp.setDirection("column");
        panelAp.setAlignItems("flex-start");
        panelAp.setJustifyContent("center");
        panelAp.setGrow(0);
        panelAp.setShrink(0);

        // 根据弹窗高度设置自身高度
        StyleCss inlineStyleCss = formShowParameter.getOpenStyle().getInlineStyleCss();
        if (inlineStyleCss != null) {
            String heightStr = inlineStyleCss.getHeight();
            heightStr = heightStr.replace("px", "");
            int height = Integer.parseInt(heightStr);
            panelAp.setHeight(new LocaleString(height - 50 + "px"));
        }

        Style panelApStyle = new Style();

        // 设置底部距离，距离底部20
        Padding padding = new Padding();
        padding.setBottom("20px");
        panelApStyle.setPadding(padding);
        panelAp.setStyle(panelApStyle);
        panelAp.setWrap(false);
        panelAp.setOverflow("hidden");
        return panelAp;
    }

    /**
     * Parses the groups once and caches them, so later calls return the cache and ignore the
     * argument. A null argument falls back to the view's show parameter. When "selectGroups" is
     * empty or absent, it returns null and tries again on the next call.
     */
    private List<CustomSelectGroup> getCustomSelectGroup(FormShowParameter formShowParameter) {
        if (groups == null) {
            if (formShowParameter == null) {
                formShowParameter = this.getView().getFormShowParameter();
            }
            String selectGroups = (String)formShowParameter.getCustomParam("selectGroups");
            if (StringUtils.isNotEmpty(selectGroups)) {
                groups = ObjectSerialUtil.parseObject(selectGroups, new TypeReference<List<CustomSelectGroup>>() {});
            }
        }
        return groups;
    }

    /**
     * Supplies a checkbox edit bound to this view and model for every key ending in "_item"; other
     * keys keep the default control.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        if (StringUtils.isNotEmpty(key) && key.endsWith("_item")) {
            FieldEdit checkbox = CreateItemCtrlHelper.createCheckBoxItemCtrl(key, this.getView(), this.getModel());
            e.setControl(checkbox);
        }
    }

    /**
     * Gives the form a cloned entity type with one boolean property per item, so the runtime
     * checkboxes have model fields and the original type stays unchanged. A failed clone is
     * rethrown as a KDException.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            newMainType = (MainEntityType)oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()), new Object[0]);
        }

        this.registerDynamicProps(newMainType);
        e.setNewEntityType(newMainType);
    }

    /**
     * Properties are named like the checkbox keys and marked dbIgnore, so they are not written to
     * the database.
     */
    private void registerDynamicProps(MainEntityType newMainType) {
        List<CustomSelectGroup> customSelectGroups = this.getCustomSelectGroup(null);
        customSelectGroups.forEach(e ->{
            List<CustomSelectItem> customSelectItems = e.getCustomSelectItems();
            String groupKey = this.getDivideKey(e.getKey());

            customSelectItems.forEach(k -> {
                // The lowercased item key is appended here, as initSaveKeyMap builds
                // "groupKey!lowercased key", so property names only match the field keys when item
                // keys are still unprefixed when this runs.
                String key = groupKey + "!" + k.getKey().toLowerCase();
                BooleanProp booleanProp = new BooleanProp();
                booleanProp.setName(key + "_item");
                booleanProp.setDbIgnore(true);
                newMainType.addProperty(booleanProp);
            });
        });

    }

    /**
     * Makes single-select groups exclusive: when a checkbox turns true, every other checked box in
     * a group listing it is set to false. Example: in group "g" with "g!a_item" and "g!b_item",
     * ticking b while a is checked clears a. Only the first change in the set is read, and false
     * or non-Boolean values are ignored.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        if (!(newValue instanceof Boolean)) {
            return;
        }
        if (!(Boolean)newValue) {
            return;
        }

        // With false, multi-select groups stay out of the map, so their boxes are never cleared;
        // an empty map means every group is multi-select.
        Map<String, List<String>> groupMap = this.getGroupMap(false);
        if (groupMap.size() == 0) {
            return;
        }

        // 多选以外的数据进行 check 排斥
        groupMap.forEach((key, value) ->{
            if (value.contains(name)){
                value.forEach(k ->{
                    if(!k.equals(name)){
                        Object booleanValue = getModel().getValue(k);
                        if(booleanValue != null && (Boolean)booleanValue){
                            // If this raises propertyChanged again, that call returns early
                            // because the new value is false.
                            getModel().setValue(k, false);
                        }
                    }
                });
            }
        });

    }

    /**
     * Built on first use, or whenever the map is still empty, from the cached groups; with isAll
     * false it includes only groups whose setting is not multiply.
     */
    private Map<String, List<String>> getGroupMap(Boolean isAll) {
        // Passing true clears the field map and rebuilds it with every group, so groups cached by
        // an earlier false call do not get their item keys appended a second time.
        if (isAll) {
            this.groupMap.clear();
        }
        if (isAll || this.groupMap.size() == 0) {
            List<CustomSelectGroup> groups = this.getCustomSelectGroup(null);
            groups.forEach(e -> {
                CustomSelectItemSetting setting = e.getSetting();
                Boolean multiply = setting.getMultiply();
                // 如果是多选，则不能去除状态
                if (isAll || !multiply) {
                    String divideKey = this.getDivideKey(e.getKey());
                    List<String> items = this.groupMap.computeIfAbsent(divideKey, k ->new ArrayList<>(16));
                    e.getCustomSelectItems().forEach(k -> {
                        items.add(divideKey +"!"+k.getKey().toLowerCase() + "_item");
                    });
                }
            });
        }

        return this.groupMap;
    }

    /**
     * Confirm: sends the selection map to the parent form and closes the dialog.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Map<String, Object> selectInfo = this.getUserSelectMap();
        this.getView().returnDataToParent(selectInfo);
        this.getView().close();
    }

    /**
     * Builds the result: for each part of a group key before "!", a list of the original item keys
     * whose checkboxes are true, looked up through "keyMap". A group with nothing checked maps to
     * an empty list. Example: a checked "g!abc_item" returns "Abc" under "g".
     */
    private Map<String, Object> getUserSelectMap() {
        Map<String, List<String>> groupMap = this.getGroupMap(true);
        Map<String, Object> retData = new HashMap<>(16);

        // keyMap中包含originKey和新key的映射
        // key -> groupKey!key
        String keyMapJson = (String) this.getView().getFormShowParameter().getCustomParam("keyMap");
        Map<String, String> keyMap = (Map<String, String>)SerializationUtils.fromJsonString(keyMapJson, Map.class);
        groupMap.forEach((key, value) -> {
            List<Object> selects = new ArrayList<>(16);
            value.forEach(e -> {
                if (this.isValid(e)) {
                    selects.add(this.getRetValue(e, keyMap));
                }
            });
            retData.put(key, selects);
        });
        return retData;
    }

    /**
     * Only a Boolean true counts as selected; null or any other value counts as not selected.
     */
    private boolean isValid(String key) {
        Object value = this.getModel().getValue(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return false;
    }

    /**
     * Strips "_item" to get the rewritten key and maps it back to the original; a key absent from
     * keyMap gives null.
     */
    private Object getRetValue(String key, Map<String, String> keyMap) {
        return keyMap.get(key.replace("_item", ""));
    }

}
