// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.cardentry;

import kd.bos.form.control.AbstractGrid;
import kd.epm.eb.formplugin.analysiscanvas.AnalysisCanvasListPlugin;
import kd.epm.eb.formplugin.analyze.DiffAnalyzePlugin;
import kd.epm.eb.formplugin.dataintegration.plugin.GLDataIntegrationPlugin;
import kd.epm.eb.formplugin.executeanalyse.ExecuteAnalyseSchemeListPlugin;
import kd.epm.eb.formplugin.template.ApplyTemplateDimAreaEditPlugin;

public class CardEntry {

    public void addHyperClickListener(AnalysisCanvasListPlugin analysisCanvasListPlugin) {
    }

    public AbstractGrid.GridState getEntryState() {
        return null;
    }

    public void selectCard(int value) {
    }

    public void focusCell(Integer pageNo, String string) {
    }

    public void addHyperClickListener(ExecuteAnalyseSchemeListPlugin executeAnalyseSchemeListPlugin) {
    }

    public void setChildVisible(boolean flag, int newEntryRow, String[] unVisibleKeys) {
    }

    public Object getEntryKey() {
        return null;
    }

    public void addRowClickListener(GLDataIntegrationPlugin gLDataIntegrationPlugin) {
    }

    public int[] getSelectRows() {
        return null;
    }

    public void addCellClickListener(DiffAnalyzePlugin diffAnalyzePlugin) {
    }

    public void addRowClickListener(DiffAnalyzePlugin diffAnalyzePlugin) {
    }

    public void setChildVisible(boolean flag, Integer r, String[] strings) {
    }

    public void addRowClickListener(ApplyTemplateDimAreaEditPlugin applyTemplateDimAreaEditPlugin) {
    }

    public void setChildEnable(Object object, int i, String[] strings) {
    }

    public void selectRows(int[] ints, int toFocusRow) {
    }

    public Object setChildVisible(boolean flag, int i, String... strings) {
        return null;
    }

    public Object setChildVisible(boolean flag, Integer r, String... strings) {
        return null;
    }
}
