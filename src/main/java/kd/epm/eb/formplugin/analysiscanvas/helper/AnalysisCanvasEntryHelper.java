package kd.epm.eb.formplugin.analysiscanvas.helper;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.TextProp;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.EntryFieldGroupAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.epm.eb.business.analysiscanvas.model.CompareHead;

public class AnalysisCanvasEntryHelper {
    /**
     * This constant is not referenced by any code in this class.
     */
    private final static int CHAR_WIDTH = 15;

    /**
     *  更新分录布局
     */
    public static void updateEntry(EntryAp entryAp, IFormView formView){
        IClientViewProxy clientViewProxy = formView.getService(IClientViewProxy.class);
        // Sends the rebuilt column definitions to the client for the entry grid, so layout changes
        // made after the form loads take effect.
        clientViewProxy.preInvokeControlMethod(entryAp.getKey(), "createGridColumns", entryAp.createControl());
    }

    /**
     * 创建分录基础ap布局
     * @param key 分录key
     * @return ap
     */
    public static EntryAp createEntry(String key){

        EntryAp entryAp = new EntryAp();
        entryAp.setKey(key);
        // The 1 is passed unchanged to EntryAp.setOrderAndFilter.
        entryAp.setOrderAndFilter(1);
        entryAp.setShowSeq(true);

        return entryAp;
    }

    /**
     *  创建分录行数据ap布局
     * @param entryAp  分录
     * @param fieldKey 字段key
     * @param name  字段名称
     * @param selectEdit 是否可编辑
     * @return ap
     */
    public static FieldAp createEntryTextFieldAp(EntryAp entryAp, String fieldKey, String name, boolean selectEdit){
        // The two-argument-style overloads differ: this one fixes the alignment to left and lets
        // the caller set editability, while the textAlign overload is always editable.
        EntryFieldAp textFieldAp = createEntryTextFieldAp(fieldKey,name,"left",selectEdit);
        entryAp.getItems().add(textFieldAp);

        return textFieldAp;
    }

    /**
     * 创建分录行数据ap布局
     * @param entryAp  分录
     * @param fieldKey 字段key
     * @param name 字段名称
     * @param textAlign 位置
     * @return ap
     */
    public static FieldAp createEntryTextFieldAp(EntryAp entryAp,String fieldKey, String name, String textAlign){
        EntryFieldAp textFieldAp = createEntryTextFieldAp(fieldKey,name,textAlign,true);
        entryAp.getItems().add(textFieldAp);

        return textFieldAp;
    }

    /**
     * 创建分录行数据ap布局
     * @param fieldKey 字段key
     * @param name 字段名称
     * @param textAlign 位置
     * @param selectEdit 是否可编辑
     * @return ap
     */
    public static EntryFieldAp createEntryTextFieldAp(String fieldKey, String name, String textAlign,boolean selectEdit){

        EntryFieldAp textFieldAp = new EntryFieldAp();
        textFieldAp.setId(fieldKey);
        textFieldAp.setKey(fieldKey);
        textFieldAp.setName(new LocaleString(name));
        textFieldAp.setFireUpdEvt(true);
        // Every text column has a fixed width of 150px and a maximum length of 20, whatever the
        // caller passes.
        textFieldAp.setWidth(new LocaleString("150px"));
        textFieldAp.setTextAlign(textAlign);

        TextField textField = new TextField();
        textField.setId(fieldKey);
        textField.setKey(fieldKey);
        textField.setMustInput(false);
        textField.setMaxLength(20);
        // Edit style 1 is set only when selectEdit is true; otherwise the field keeps TextField's
        // default.
        if(selectEdit){
            textField.setEditStyle(1);
        }
        textFieldAp.setField(textField);

        return textFieldAp;
    }

    /**
     * 注册不存库的文本属性
     * @param entityType 实体类型
     * @param fieldKey 字段key
     */
    public static void registerSimpleProp(EntityType entityType, String fieldKey){
        TextProp textProp = new TextProp();
        textProp.setName(fieldKey);
        // The property is registered with dbIgnore set, so values live only in the page model and
        // are not saved to the database.
        textProp.setDbIgnore(true);

        entityType.registerSimpleProperty(textProp);
    }

    /**
     * 创建字段控件
     * @param key 字段key
     * @param entryKey 分录key
     * @param dataModel 数据模型
     * @param view view
     * @return 控件
     */
    public static TextEdit createEntryTextCtl(String key, String entryKey, IDataModel dataModel, IFormView view){
        // The control is wired to the view, the model and the entry key here, so the caller need
        // not set them separately.
        TextEdit edit = new TextEdit();
        edit.setKey(key);
        edit.setView(view);
        edit.setModel(dataModel);
        edit.setEntryKey(entryKey);
        return edit;
    }

    /**
     *  创建分组字段ap布局
     * @param entryAp 分录
     * @param fieldKey 字段key
     * @param name  字段名称
     * @param child 子分组
     * @param textAlign 位置
     */
    public static void createEntryFieldGroupAp(EntryAp entryAp,String fieldKey, String name, List<CompareHead> child, String textAlign){

        EntryFieldGroupAp entryFieldGroupAp = new EntryFieldGroupAp();
        entryFieldGroupAp.setName(new LocaleString(name));
        entryFieldGroupAp.setKey(fieldKey);

        // Each child heading becomes an editable, left-unspecified text column under one group
        // header; an empty child list adds a header with no columns.
        child.forEach(c -> {
            FieldAp entryTextFieldAp = createEntryTextFieldAp(c.getFieldKey(), c.getName(), textAlign,true);
            entryFieldGroupAp.getItems().add(entryTextFieldAp);
        });
        entryAp.getItems().add(entryFieldGroupAp);
    }
}
