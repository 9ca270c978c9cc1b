package kd.epm.eb.formplugin.formula;

import java.util.EventObject;
import kd.bos.form.control.Control;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * Base of the pages that allocate rule catalogs to report templates: on opening it lists the
 * templates and the catalog tree; the allocate and anti-allocate buttons run the subclass's
 * allocation and its undoing.
 */
public abstract class AllocateTemplate extends AbstractFormPlugin {

    public static final String BTN_ALLOCATE = "btn_allocate";

    public static final String BTN_ANTIALLOCATE = "btn_antiallocate";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both buttons must be registered here, or click is never raised for them.
        this.addClickListeners(BTN_ALLOCATE, BTN_ANTIALLOCATE);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // This runs for a new page: the templates are listed first, then the catalog tree is
        // built.
        initAllocate();
        initAllocateTree();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The event source is cast to Control. Keys other than the two buttons do nothing here
        // beyond super.
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_ALLOCATE.equals(key)) {
            allocate();
        } else if (BTN_ANTIALLOCATE.equals(key)) {
            antiAllocate();
        }
    }

    /** Lists the templates that can get catalogs. */
    protected abstract void initAllocate();

    /** Builds the catalog tree. */
    protected abstract void initAllocateTree();

    /** Lists what the selected template already has. */
    protected abstract void initAntiallocate();

    /** Allocates the chosen catalogs to the selected template. */
    protected abstract void allocate();

    /** Takes the chosen catalogs from the selected template. */
    protected abstract void antiAllocate();
}
