// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.template.partition;

public class DefaultPartitionSetting implements IPartitionSetting {

    public DefaultPartitionSetting() {
    }
}
