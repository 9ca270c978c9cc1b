package kd.epm.eb.formplugin.rulemanage.dynamic;

import kd.bos.form.IFormView;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.epm.eb.common.pojo.DynamicEntryEntityPojo;

/**
 * What a hyperlink cell of the dynamic entry-grid page does; the page's caller names the
 * implementing class in DynamicEntryEntityPojo#getClassNameString.
 */
public interface DynamicInterface {

    /**
     * Called for a hyperlink click in the grid, with the grid description the page was opened
     * with.
     */
    void hyperLinkClick(DynamicEntryEntityPojo dynamicEntryEntityPojo, HyperLinkClickEvent hyperLinkClickEvent, IFormView view);
}
