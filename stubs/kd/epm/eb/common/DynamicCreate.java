// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common;

import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.LabelAp;

public class DynamicCreate {

    public static class CreateItemApHelper {

        public static EntryAp createEntryAp(String string) {
            return null;
        }

        public static TextField createTextFiled(String string) {
            return null;
        }

        public static FlexPanelAp createFlexPanelAp(String string) {
            return null;
        }

        public static LabelAp createLableAp(String string, Object object) {
            return null;
        }

        public static FieldAp getFieldAp(Object object, Object string, boolean flag, Object object2) {
            return null;
        }
    }

    public static class FieldItemType {

        public static Object COMBO;

        public static Object NUMBER;

        public static Object CHECKBO;

        public static Object TEXT;
    }

    public static class CreateItemCtrlHelper {

        public static FieldEdit createCheckBoxItemCtrl(String key, Object view, Object model) {
            return null;
        }
    }
}
