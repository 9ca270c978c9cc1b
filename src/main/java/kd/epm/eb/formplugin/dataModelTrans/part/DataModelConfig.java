package kd.epm.eb.formplugin.dataModelTrans.part;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Settings of the partial (view based) model export.
 */
public class DataModelConfig {

    /** Preset members of the internal company dimension, always exported with the views. */
    public static final Set<String> icDefaults = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList("ICTotal", "ICEntity", "ICNone", "ICOEntity")));

    /** Member forms whose preset members (member source 1) are always exported with the views. */
    public static final Set<String> needForms = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "epm_versionmembertree", "epm_currencymembertree", "epm_audittrialmembertree",
            "epm_changetypemembertree", "epm_icmembertree", "epm_datatypemembertree", "epm_metricmembertree")));
}
