// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.fileservice;

public class FileServiceFactory {

    public static FileService getAttachmentFileService() {
        return null;
    }
}
