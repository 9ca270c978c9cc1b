package kd.epm.eb.formplugin.model.permission;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Base of the function permission page by organisation (here: by model); the page's own grid,
 * tree and save logic live in the subclasses.
 */
public class FunPermPlugin extends AbstractFormPlugin {
}
