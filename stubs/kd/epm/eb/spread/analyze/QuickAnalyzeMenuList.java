// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.analyze;

public class QuickAnalyzeMenuList {

    public QuickAnalyzeMenuList() {
    }

    public QuickAnalyzeMenuList(Object spreadManager, Object selector, Object spreadContainer) {
    }

    public void displayMenuItems() {
    }
}
