// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applyTemplate.helper;

import java.util.List;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.container.Container;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;

public class CustomControlHelper {

    public static FlexPanelAp createDynamicFlexPanelAp(String panelKey) {
        return null;
    }

    public static FieldAp createDynamicFieldAp(String fieldKey, String flag, Object object) {
        return null;
    }

    public static CheckBoxField createDynamicCheckBoxField(String dimensionId, String flag) {
        return null;
    }

    public static EntryAp createDynamicEntryAp(String entryKey) {
        return null;
    }

    public static <T> T createDynamicFieldProp(Object key, Object name, Object fieldType) {
        return null;
    }

    public static BasedataProp createDynamicBaseDataProp(Object key, Object baseEntityId) {
        return null;
    }

    public static void addMultiBaseDataF7ToMainEntity(Container container, MainEntityType newMainType, Object key, Object baseEntityId) {
    }

    public static ComboProp createDynamicComboFieldProp(Object key, Object name) {
        return null;
    }

    public static EntryFieldAp createEntryMainBudgetInfoOrBusinessPlanSheetFieldAp(Object businessPlanEntryColKey, Object name, Object fieldTypeEnum, List mainBudgetInfoItems) {
        return null;
    }

    public static EntryFieldAp createEntryFieldAp(Object businessPlanEntryColKey, Object nameFieldName, Object mulBaseDataField) {
        return null;
    }
}
