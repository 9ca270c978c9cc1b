// Stand-in, not the real class: only what this project calls, with plain defaults; get gives an instance.
package kd.epm.eb.common.utils;

public class CubeUtils {

    public static CubeUtils get() {
        return new CubeUtils();
    }

    public static void updateCubeVersion(Object modelId) {
    }

    public static void clearCentralizedCache(Long modelId, Long dimensionId) {
    }

    public static void updateDimensionVersion(Object modelId, Object id) {
    }

    public boolean checkDeleteDataSet(Long modelId, Long datasetId) {
        return false;
    }

    public void deleteDataSet(Long modelId, Long datasetId) {
    }

    public void checkDimension(Long modelId, Long dimensionId) {
    }


    public void checkBusModel(Long modelId, long bizModelId) {
    }

    public void checkBusModel(Long modelId, Long bizModelId) {
    }


    public void deleteDimension(long modelId, long dimId) {
    }

    public void deleteView(Long modelId, Long dimensionId, Long viewId) {
    }

    public void checkDeleteDimension(Long modelId, Long datasetId, Long dimensionId) {
    }

    public void checkDataset(Long modelId, Long datasetId) {
    }

    public void checkDimension(Long modelId, Long[] dimensionIds) {
    }
}
