// Stand-in, not the real class: a dynamic template's partition setting, keeping its partition info and its row and column
// partitions.
package kd.epm.eb.spread.template.partition;

import java.util.ArrayList;
import java.util.List;

public class DefaultPartitionSetting implements IPartitionSetting {

    private PartitionInfo partitionInfo;

    private List<RowColPartition> rowPartition = new ArrayList<>();

    private List<RowColPartition> colPartition = new ArrayList<>();

    public DefaultPartitionSetting() {
    }

    @Override
    public PartitionInfo getPartitionInfo() {
        return partitionInfo;
    }

    @Override
    public void setPartitionInfo(PartitionInfo partitionInfo) {
        this.partitionInfo = partitionInfo;
    }

    @Override
    public void setRowPartition(List rowColPartition) {
        this.rowPartition = rowColPartition;
    }

    @Override
    public void setColPartition(List rowColPartition) {
        this.colPartition = rowColPartition;
    }

    @Override
    public List<RowColPartition> getRowPartition() {
        return rowPartition;
    }

    @Override
    public List<RowColPartition> getColPartition() {
        return colPartition;
    }
}
