// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.template.partition;

import java.util.List;

public interface IPartitionSetting {

    default PartitionInfo getPartitionInfo() {
        return null;
    }

    default void setPartitionInfo(PartitionInfo partitionInfo) {
    }

    default void setRowPartition(List rowColPartition) {
    }

    default void setColPartition(List rowColPartition) {
    }

    default List<RowColPartition> getRowPartition() {
        return null;
    }

    default List<RowColPartition> getColPartition() {
        return null;
    }
}
