// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.olap.dataSources;

public class SaveCommandInfo {

    public SaveCommandInfo() {
    }

    public void addDimensions(Object dimensionNums) {
    }

    public void setMeasures(String[] strings) {
    }
}
