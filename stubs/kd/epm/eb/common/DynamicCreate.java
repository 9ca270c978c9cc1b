// Stand-in, not the real class: only what this project calls, with plain defaults; createEntryAp gives an entry of that
// key, getFieldAp a field column of that key, name and field type (a text, combo, number or check box field).
package kd.epm.eb.common;

import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.LabelAp;

/**
 * Only createEntryAp and getFieldAp build anything; the other helpers give null. getFieldAp
 * compares itemType with the FieldItemType constants by reference, so any other value, TEXT
 * included, gives a TextField.
 */
public class DynamicCreate {

    public static class CreateItemApHelper {

        public static EntryAp createEntryAp(String key) {
            EntryAp entryAp = new EntryAp();
            entryAp.setKey(key);
            return entryAp;
        }

        public static TextField createTextFiled(String key) {
            return null;
        }

        public static FlexPanelAp createFlexPanelAp(String key) {
            return null;
        }

        public static LabelAp createLableAp(String key, Object name) {
            return null;
        }

        public static FieldAp getFieldAp(Object key, Object name, boolean flag, Object itemType) {
            FieldAp fieldAp = new FieldAp();
            fieldAp.setKey(key);
            fieldAp.setId(key);
            fieldAp.setName(new kd.bos.dataentity.entity.LocaleString(String.valueOf(name)));
            kd.bos.metadata.entity.commonfield.Field<?> field = itemType == FieldItemType.COMBO ? new kd.bos.metadata.entity.commonfield.ComboField()
                    : itemType == FieldItemType.NUMBER ? new kd.bos.metadata.entity.commonfield.DecimalField()
                    : itemType == FieldItemType.CHECKBO ? new kd.bos.metadata.entity.commonfield.CheckBoxField() : new TextField();
            field.setKey(String.valueOf(key));
            fieldAp.setField(field);
            return fieldAp;
        }
    }

    public static class FieldItemType {

        public static Object COMBO = "combo";

        public static Object NUMBER = "number";

        public static Object CHECKBO = "checkbox";

        public static Object TEXT = "text";
    }

    public static class CreateItemCtrlHelper {

        public static FieldEdit createCheckBoxItemCtrl(String key, Object view, Object model) {
            return null;
        }
    }
}
