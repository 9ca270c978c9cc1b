// Stand-in, not the real class: only what this project calls, with plain defaults; the attachment file service is the stand-in FileService.
package kd.bos.fileservice;

public class FileServiceFactory {

    public static FileService getAttachmentFileService() {
        return new FileService();
    }
}
