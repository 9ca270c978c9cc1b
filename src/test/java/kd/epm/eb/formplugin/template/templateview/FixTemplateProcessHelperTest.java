package kd.epm.eb.formplugin.template.templateview;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import org.junit.jupiter.api.Test;

/** Rows deleted in a fixed template's area (as the spread's delete asks, highest first) move its float ranges. */
class FixTemplateProcessHelperTest {

    /** Area A1:C8 with one header row and column; float rows 2 to 4; rows 3 to 5 deleted: rows 2 float, row 3 is now a fixed row. */
    @Test
    void aDeleteFromInsideAFloatRangePastItsEndEndsItOnTheRowBefore() {
        MultiAreaSetting area = new MultiAreaSetting();
        area.setAreaRange("A1:C8");
        area.setStartPosition("0:0");
        area.getColdims().add("Period");
        area.getRowdims().add("Account");
        MultiAreaSetting.FloatInfo floatInfo = new MultiAreaSetting.FloatInfo();
        floatInfo.setRow_offset(2);
        floatInfo.setRowEnd_offset(4);
        area.getFloatInfos().add(floatInfo);
        List<IMultiAreaSetting> areas = new ArrayList<>(List.of(area));
        // Indexes are passed highest first, as the spread's delete sends them. Deleting rows 3 to
        // 5 from A1:C8 leaves 5 rows, so A1:C5. The float range 2 to 4 loses rows 3 and 4, so it
        // ends on row 2.
        FixTemplateProcessHelper.insertDelRowCol(new ISpreadContainer() {}, new ArrayList<>(List.of(5, 4, 3)), true, false, areas, false);
        assertEquals(2, floatInfo.getRow_offset());
        assertEquals(2, floatInfo.getRowEnd_offset());
        assertEquals("A1:C5", area.getAreaRange());
    }
}
