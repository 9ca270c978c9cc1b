// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.template.pageviewpanel;

import java.util.Map;

public class PageViewPanelDraw {

    public PageViewPanelDraw() {
    }

    public PageViewPanelDraw(Object view, Object templateModel, Object spreadManager) {
    }

    public void setNeedlockpage(boolean needLockPage) {
    }

    public void setNeedCheckPerm(boolean needCheckPerm) {
    }

    public void setShowHideDim(boolean showHideDim) {
    }

    public void setDefaultDimMember(Map defaultDimMember) {
    }

    public void setExtraQfilter(Map extraQfilter) {
    }

    public void setDrillthrough_key(String drillthrough_key) {
    }

    public void setCellMember(Map cellMember) {
    }

    public void build() {
    }

    public void buildWithOutView() {
    }
}
