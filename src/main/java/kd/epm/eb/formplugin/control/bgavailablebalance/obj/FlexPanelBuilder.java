/*
 * Builds layout metadata trees out of flex panels that hold labels, clickable labels, images,
 * vector icons and combo fields. Each builder owns one FlexPanelAp. Chained setters change that
 * panel and return the same builder, and get() hands the panel out. The cell methods (addCell,
 * addHyperLink, addImage, addVector, addCombox) do not add anything to the current panel: each
 * creates a fresh centred, non-wrapping builder holding one control and returns it, so the caller
 * must put its get() into a parent through addItems. The fontSize field is read when those child
 * controls are created, so setFontSize has to be called before them.
 */
package kd.epm.eb.formplugin.control.bgavailablebalance.obj;

import java.util.List;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.Tips;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.ImageAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.VectorAp;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.StrUtils;

public class FlexPanelBuilder {

    /**
     * The panel being configured. It is created in each constructor and never replaced, so get()
     * returns the same object that every setter has changed.
     */
    private FlexPanelAp flexPanelAp;

    /**
     * Point size copied into labels, vector icons and combo fields when they are created. Changing
     * it later does not alter controls already built, and the wrapping panels themselves never
     * receive it.
     */
    private int fontSize = 14;

    public FlexPanelBuilder setFontSize(int fontSize) {
        this.fontSize = fontSize;
        return this;
    }

    /**
     * Same as the no-arg constructor: row direction, centred items, lazy loading and a generated
     * key.
     */
    public static FlexPanelBuilder build() {
        FlexPanelBuilder flexPanelBuilder = new FlexPanelBuilder();
        return flexPanelBuilder;
    }

    /**
     * Align and wrap are always applied, but width and height only when non-empty, so null or ""
     * leaves the panel's size unset.
     */
    public static FlexPanelBuilder build(String align, boolean wrap, String width, String height) {
        FlexPanelBuilder fpb = new FlexPanelBuilder();
        fpb.setJustifyContent(align);
        fpb.setWrap(wrap);
        if (StringUtils.isNotEmpty(width))
            fpb.setWidth(width);
        if (StringUtils.isNotEmpty(height))
            fpb.setHeight(height);
        return fpb;
    }

    /**
     * Goes through the four-argument constructor, so the panel takes the caller's key and gets no
     * alignContent default.
     */
    public static FlexPanelBuilder buildMainAp(String key, String direction, String align, String alignItems) {
        FlexPanelBuilder fpb = new FlexPanelBuilder(key, direction, align, alignItems);
        return fpb;
    }

    /**
     * Unlike the no-arg constructor, the key comes from the caller, alignContent is not set and
     * the title is explicitly shown. Lazy loading is on in both constructors.
     */
    public FlexPanelBuilder(String key, String direction, String align, String alignItems) {
        this.flexPanelAp = new FlexPanelAp();
        this.flexPanelAp.setKey(key);
        this.flexPanelAp.setDirection(direction);
        this.flexPanelAp.setJustifyContent(align);
        this.flexPanelAp.setAlignItems(alignItems);
        this.flexPanelAp.setHideTitle(false);
        this.flexPanelAp.setLazyLoad(true);
    }

    /**
     * Defaults are row direction, centred cross-axis items, alignContent "default" and lazy
     * loading. The key comes from StrUtils.getSimpleUuidIdString, so callers need not name every
     * nested panel.
     */
    public FlexPanelBuilder() {
        this.flexPanelAp = new FlexPanelAp();
        this.flexPanelAp.setKey(StrUtils.getSimpleUuidIdString());
        this.flexPanelAp.setLazyLoad(true);
        this.flexPanelAp.setAlignContent("default");
        this.flexPanelAp.setDirection("row");
        this.flexPanelAp.setAlignItems("center");
    }

    public FlexPanelBuilder setKey(String key) {
        this.flexPanelAp.setKey(key);
        return this;
    }

    public FlexPanelBuilder addBorder(String border) {
        // Passes one value to all four sides, so an empty or null value leaves every side as it
        // was.
        this.addBorder(border, border, border, border);
        return this;
    }

    /**
     * Reuses the panel's existing Style and Border instead of replacing them, so repeated calls
     * merge. For example, addBorder("1px solid", null, null, null) followed by addBorder(null,
     * "1px solid", null, null) leaves both top and right set. Null or empty sides keep their
     * earlier values, and margin and padding live on the same Style object.
     */
    public FlexPanelBuilder addBorder(String top, String right, String bottom, String left) {
        Style style;
        if ((style = this.flexPanelAp.getStyle()) == null) {
            style = new Style();
        }
        Border border;
        if ((border = style.getBorder()) == null) {
            border = new Border();
        }
        if (StringUtils.isNotEmpty(top))
            border.setTop(top);
        if (StringUtils.isNotEmpty(right))
            border.setRight(right);
        if (StringUtils.isNotEmpty(bottom))
            border.setBottom(bottom);
        if (StringUtils.isNotEmpty(left))
            border.setLeft(left);
        // Both objects are written back because either may have been created just above; without
        // these two calls a new Border or Style would be dropped.
        style.setBorder(border);
        this.flexPanelAp.setStyle(style);
        return this;
    }

    /**
     * Same merge rule as addBorder: only non-empty sides overwrite, and any border or padding
     * already on the shared Style is kept.
     */
    public FlexPanelBuilder addMargin(String top, String right, String bottom, String left) {
        Style style;
        if ((style = this.flexPanelAp.getStyle()) == null) {
            style = new Style();
        }
        Margin margin;
        if ((margin = style.getMargin()) == null) {
            margin = new Margin();
        }
        if (StringUtils.isNotEmpty(top))
            margin.setTop(top);
        if (StringUtils.isNotEmpty(right))
            margin.setRight(right);
        if (StringUtils.isNotEmpty(bottom))
            margin.setBottom(bottom);
        if (StringUtils.isNotEmpty(left))
            margin.setLeft(left);
        style.setMargin(margin);
        this.flexPanelAp.setStyle(style);
        return this;
    }

    /**
     * Same merge rule again: only non-empty sides are written, and border and margin on the shared
     * Style stay intact.
     */
    public FlexPanelBuilder addPadding(String top, String right, String bottom, String left) {
        Style style;
        if ((style = this.flexPanelAp.getStyle()) == null) {
            style = new Style();
        }
        Padding padding;
        if ((padding = style.getPadding()) == null) {
            padding = new Padding();
        }
        if (StringUtils.isNotEmpty(top))
            padding.setTop(top);
        if (StringUtils.isNotEmpty(right))
            padding.setRight(right);
        if (StringUtils.isNotEmpty(bottom))
            padding.setBottom(bottom);
        if (StringUtils.isNotEmpty(left))
            padding.setLeft(left);
        style.setPadding(padding);
        this.flexPanelAp.setStyle(style);
        return this;
    }

    public FlexPanelBuilder setJustifyContent(String align) {
        this.flexPanelAp.setJustifyContent(align);
        return this;
    }

    public FlexPanelBuilder setCustomeStyles(String customeStyles) {
        this.flexPanelAp.setCustomeStyles(customeStyles);
        return this;
    }

    /**
     * The text is wrapped in a LocaleString without any check, so CSS-like values such as "100px"
     * or "100%" are passed through as given.
     */
    public FlexPanelBuilder setWidth(String width) {
        this.flexPanelAp.setWidth(new LocaleString(width));
        return this;
    }

    public FlexPanelBuilder setHiden(boolean hidden) {
        this.flexPanelAp.setHidden(hidden);
        return this;
    }

    public FlexPanelBuilder setHeight(String height) {
        this.flexPanelAp.setHeight(new LocaleString(height));
        return this;
    }

    public FlexPanelBuilder setWrap(boolean isWrap) {
        this.flexPanelAp.setWrap(isWrap);
        return this;
    }

    public FlexPanelBuilder setShrink(int shrink) {
        this.flexPanelAp.setShrink(shrink);
        return this;
    }

    public FlexPanelBuilder setGrow(int grow) {
        this.flexPanelAp.setGrow(grow);
        return this;
    }

    public FlexPanelBuilder setDirection(String direction) {
        this.flexPanelAp.setDirection(direction);
        return this;
    }

    public FlexPanelBuilder setAlignItems(String alignItems) {
        this.flexPanelAp.setAlignItems(alignItems);
        return this;
    }

    public FlexPanelBuilder setBackColor(String color) {
        this.flexPanelAp.setBackColor(color);
        return this;
    }

    public FlexPanelBuilder setRadius(String radius) {
        this.flexPanelAp.setRadius(radius);
        return this;
    }

    public FlexPanelBuilder setOverflow(String overflow) {
        this.flexPanelAp.setOverflow(overflow);
        return this;
    }

    public FlexPanelBuilder setClickable(boolean clickable) {
        this.flexPanelAp.setClickable(clickable);
        return this;
    }

    /**
     * A null control is skipped, so callers can pass optional controls straight in.
     */
    public FlexPanelBuilder addItems(ControlAp<?> ap) {
        if (ap != null)
            this.flexPanelAp.getItems().add(ap);
        return this;
    }

    /**
     * The predicate is called with the literal true, and the control is appended only when it
     * returns true. Unlike the single-argument overload, ap is not checked for null here.
     */
    public FlexPanelBuilder addItems(ControlAp<?> ap, Predicate<Boolean> predicate) {
        if (predicate.test(true))
            this.flexPanelAp.getItems().add(ap);
        return this;
    }

    public FlexPanelBuilder setName(String name) {
        this.flexPanelAp.setName(new LocaleString(name));
        return this;
    }

    /**
     * Null or empty text leaves any existing tooltip in place instead of clearing it.
     */
    public FlexPanelBuilder setCtlTips(String tips) {
        Tips t = createCtlTips(tips);
        if (t != null)
            this.flexPanelAp.setCtlTips(t);
        return this;
    }

    /**
     * Returns null for null or empty text so callers can skip setCtlTips. Otherwise it builds a
     * hover-triggered text tooltip shown without an icon.
     */
    private Tips createCtlTips(String tips) {
        if (StringUtils.isNotEmpty(tips)) {
            Tips ctlTips = new Tips();
            ctlTips.setContent(new LocaleString(tips));
            ctlTips.setTriggerType("hover");
            ctlTips.setType("text");
            ctlTips.setShowIcon(false);
            return ctlTips;
        }
        return null;
    }

    /**
     * Builds a clickable label. A null key gets "label" plus a generated id, while an empty-string
     * key is used as it is. A null or empty foreColor falls back to #5582F3. The custom style
     * string is handed to the label unchanged.
     */
    private final ControlAp addHyperLink(String content, String tips, String key, String foreColor) {
        // 添加超链接
        LabelAp labelAp = new LabelAp();
        if (key == null)
            labelAp.setKey("label" + StrUtils.getSimpleUuidIdString());
        else
            labelAp.setKey(key);
        Tips t = createCtlTips(tips);
        if (t != null)
            labelAp.setCtlTips(t);
        labelAp.setFontSize(this.fontSize);
        labelAp.setClickable(true);
        labelAp.setOperationKey("test");
        labelAp.setCustomeStyles(
                "eyJ0eXBlIjowLCJjb250ZW50IjoiJDpob3ZlciB7XG7CoMKgdGV4dC1kZWNvcmF0aW9uOnVuZGVybGluZTtcbsKgfVxuIn0=");
        if (StringUtils.isEmpty(foreColor))
            labelAp.setForeColor("#5582F3");
        else
            labelAp.setForeColor(foreColor);
        labelAp.setName(new LocaleString(content));
        return labelAp;
    }

    /**
     * Plain label with a generated key and a fixed #212121 foreground. Any tooltip is attached by
     * the caller.
     */
    private final LabelAp addCell(String content) {
        // 非超链接
        LabelAp labelAp = new LabelAp();
        labelAp.setKey("label" + StrUtils.getSimpleUuidIdString());
        labelAp.setFontSize(this.fontSize);
        labelAp.setForeColor("#212121");
        labelAp.setName(new LocaleString(content));
        return labelAp;
    }

    /**
     * The colour is passed straight through, with no default applied here, unlike the clickable
     * label.
     */
    private final LabelAp addCell(String content, String color) {
        // 非超链接
        LabelAp labelAp = new LabelAp();
        labelAp.setKey("label" + StrUtils.getSimpleUuidIdString());
        labelAp.setFontSize(this.fontSize);
        labelAp.setForeColor(color);
        labelAp.setName(new LocaleString(content));
        return labelAp;
    }

    /**
     * Delegates with a null foreColor, so the default link colour applies.
     */
    public FlexPanelBuilder addHyperLink(String content, String tips, String key, String width, String height) {
        return addHyperLink(content, tips, key, width, height, null);
    }

    public FlexPanelBuilder addHyperLink(String content, String tips, String key, String width, String height,
            String foreColor) {
        return addCell(content, tips, key, width, height, true, foreColor);
    }

    public FlexPanelBuilder addCell(String content, String width, String height) {
        return addCell(content, null, null, width, height, false, null);
    }

    /**
     * Main cell factory. It returns a new builder, not this one, whose panel is centred,
     * non-wrapping, sized only by non-empty width and height, and holds a single label. With
     * isHyperLink the clickable label uses the caller's key and colour; otherwise the plain label
     * branch gives a generated key and the fixed colour. In both branches the tooltip goes on the
     * label, not on the wrapping panel.
     */
    public FlexPanelBuilder addCell(String content, String tips, String key, String width, String height,
            boolean isHyperLink, String foreColor) {
        FlexPanelBuilder fpb = new FlexPanelBuilder();
        fpb.setJustifyContent("center");
        fpb.setWrap(false);

        if (StringUtils.isNotEmpty(width))
            fpb.setWidth(width);
        if (StringUtils.isNotEmpty(height))
            fpb.setHeight(height);

        if (isHyperLink) {
            fpb.addItems(addHyperLink(content, tips, key, foreColor));
        } else {
            LabelAp labelAp = addCell(content);
            Tips t = createCtlTips(tips);
            if (t != null)
                labelAp.setCtlTips(t);
            fpb.addItems(labelAp);
        }
        return fpb;
    }

    /**
     * Same wrapper as the main cell factory, but it holds a plain label in the given colour and
     * has no tooltip.
     */
    public FlexPanelBuilder addCell(String content, String width, String height, String color) {
        // 支持颜色
        FlexPanelBuilder fpb = new FlexPanelBuilder();
        fpb.setJustifyContent("center");
        fpb.setWrap(false);

        if (StringUtils.isNotEmpty(width))
            fpb.setWidth(width);
        if (StringUtils.isNotEmpty(height))
            fpb.setHeight(height);

        fpb.addItems(addCell(content, color));
        return fpb;
    }

    /**
     * The border is applied to the returned wrapper panel, not to the label inside it or to this
     * builder.
     */
    public FlexPanelBuilder addHyperLink(String content, String tips, String key, String width, String height,
            String top, String right, String bottom, String left) {
        FlexPanelBuilder fpb = addHyperLink(content, tips, key, width, height);
        fpb.addBorder(top, right, bottom, left);
        return fpb;
    }

    public FlexPanelBuilder addCell(String content, String width, String height, String top, String right,
            String bottom, String left) {
        FlexPanelBuilder fpb = addCell(content, width, height);
        fpb.addBorder(top, right, bottom, left);
        return fpb;
    }

    public FlexPanelBuilder addCell(String content, String width, String height, String top, String right,
            String bottom, String left, String color) {
        // 支持颜色
        FlexPanelBuilder fpb = addCell(content, width, height, color);
        fpb.addBorder(top, right, bottom, left);
        return fpb;
    }

    /**
     * Static, so no builder's fontSize is involved. The border goes on the wrapper, as in the
     * bordered cell overloads.
     */
    public static FlexPanelBuilder addImage(String imageKey, String width, String height, String top, String right,
            String bottom, String left) {
        FlexPanelBuilder fpb = addImage(imageKey, width, height);
        fpb.addBorder(top, right, bottom, left);
        return fpb;
    }

    public static FlexPanelBuilder addImage(String imageKey, String width, String height) {
        FlexPanelBuilder fpb = new FlexPanelBuilder();
        fpb.setJustifyContent("center");
        fpb.setWrap(false);

        if (StringUtils.isNotEmpty(width))
            fpb.setWidth(width);
        if (StringUtils.isNotEmpty(height))
            fpb.setHeight(height);

        fpb.addItems(addImageCell(imageKey));
        return fpb;
    }

    /**
     * The image is always an 18px square with a 16px radius, and grow and shrink of 0 keep flex
     * layout from resizing it. Its key carries the same "label" prefix as generated label keys.
     */
    private final static ImageAp addImageCell(String imageKey) {
        ImageAp imageAp = new ImageAp();
        imageAp.setKey("label" + StrUtils.getSimpleUuidIdString());
        imageAp.setWidth(new LocaleString("18px"));
        imageAp.setHeight(new LocaleString("18px"));
        imageAp.setGrow(0);
        imageAp.setShrink(0);
        imageAp.setImageKey(imageKey);
        imageAp.setRadius("16px");
        return imageAp;
    }

    /**
     * This overload passes null for fore colour and custom style, then borders the returned
     * wrapper.
     */
    public FlexPanelBuilder addVector(String key, String fontClass, String width, String height, String top,
            String right, String bottom, String left, String vcwidth, String vcheight, boolean needoverclass) {
        FlexPanelBuilder fpb = addVector(key, fontClass, width, height, null, null, vcwidth, vcheight, needoverclass);
        fpb.addBorder(top, right, bottom, left);
        return fpb;
    }

    /**
     * custStyle is applied whenever it is non-null, so an empty string is still set, whereas width
     * and height skip empty values. vcwidth and vcheight replace the icon's 16px default size only
     * when non-empty.
     */
    public FlexPanelBuilder addVector(String key, String fontClass, String width, String height, String forceColor,
            String custStyle, String vcwidth, String vcheight, boolean needoverclass) {
        FlexPanelBuilder fpb = new FlexPanelBuilder();
        fpb.setJustifyContent("center");
        fpb.setWrap(false);

        if (custStyle != null)
            fpb.setCustomeStyles(custStyle);

        if (StringUtils.isNotEmpty(width))
            fpb.setWidth(width);
        if (StringUtils.isNotEmpty(height))
            fpb.setHeight(height);

        VectorAp vecotor = addVectorCell(key, fontClass, forceColor);
        vecotor.setNeedHoverClass(needoverclass);
        if (StringUtils.isNotEmpty(vcwidth))
            vecotor.setWidth(new LocaleString(vcwidth));
        if (StringUtils.isNotEmpty(vcheight))
            vecotor.setHeight(new LocaleString(vcheight));
        fpb.addItems(vecotor);
        return fpb;
    }

    /**
     * The icon takes the caller's key as it is, with no generated fallback like the labels have.
     * It has a fixed 16px size, a 2px radius and no grow or shrink, and its foreground is set only
     * when forceColor is non-empty.
     */
    private final VectorAp addVectorCell(String key, String fontClass, String forceColor) {
        VectorAp imageAp = new VectorAp();
        imageAp.setKey(key);
        imageAp.setFontSize(this.fontSize);
        imageAp.setWidth(new LocaleString("16px"));
        imageAp.setHeight(new LocaleString("16px"));
        imageAp.setGrow(0);
        imageAp.setShrink(0);
        imageAp.setfontClass(fontClass);
        imageAp.setRadius("2px");
        if (!StringUtils.isEmpty(forceColor))
            imageAp.setForeColor(forceColor);
        return imageAp;
    }

    /**
     * Builds the same kind of wrapper as the other cells. Height is passed both to the wrapper and
     * to the combo control so the two match.
     */
    public FlexPanelBuilder addCombox(String content, String tips, String key, String width, String height,
            boolean isHyperLink, String background, List<ComboItem> items, String defaultValue) {
        // 添加下拉框
        FlexPanelBuilder fpb = new FlexPanelBuilder();
        fpb.setJustifyContent("center");
        fpb.setWrap(false);

        if (StringUtils.isNotEmpty(width))
            fpb.setWidth(width);
        if (StringUtils.isNotEmpty(height))
            fpb.setHeight(height);

        fpb.addItems(addCombox(key, background, height, items, defaultValue));
        return fpb;
    }

    /**
     * One key serves as the control's id, key and displayed name, and as the ComboField's id and
     * key, so events from the field come back under that key. The control fills the wrapper's full
     * width, hides its title and fires update events. The field is mandatory and does not allow an
     * empty value; items and the default are applied only when non-null.
     */
    private final FieldAp addCombox(String key, String background, String height, List<ComboItem> items,
            String defaultValue) {
        FieldAp fieldAp = new FieldAp();
        fieldAp.setId(key);
        fieldAp.setKey(key);
        fieldAp.setFieldFontSize(this.fontSize);
        fieldAp.setFontSize(this.fontSize);
        fieldAp.setName(new LocaleString(key));
        fieldAp.setFireUpdEvt(true);
        if (height != null)
            fieldAp.setHeight(new LocaleString(height));
        fieldAp.setWidth(new LocaleString("100%"));
        fieldAp.setShowTitle(false);
        fieldAp.setComboShowType(0);
        if (background != null)
            fieldAp.setBackColor(background);

        ComboField ba = new ComboField();
        ba.setId(key);
        ba.setKey(key);
        ba.setShowDropDown(false);
        ba.setMustInput(true);
        if (items != null)
            ba.setItems(items);
        if (defaultValue != null)
            ba.setDefValue(defaultValue);
        ba.setEnableNull(false);
        fieldAp.setField((Field) ba);
        return fieldAp;
    }

    /**
     * Returns the live panel, so later setter calls on this builder still change what the caller
     * holds.
     */
    public FlexPanelAp get() {
        return this.flexPanelAp;
    }
}
