// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.servicehelper.devportal;

import kd.bos.metadata.devportal.AppMetadata;

public class AppMetaServiceHelper {

    public static AppMetadata loadAppMetadataById(Object string) {
        return null;
    }
}
