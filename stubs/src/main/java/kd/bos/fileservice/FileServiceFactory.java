package kd.bos.fileservice;

/**
 * Stand-in for the host platform: the file services.
 */
public class FileServiceFactory {

    private static final FileService ATTACHMENT = new FileService();

    private FileServiceFactory() {
    }

    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }
}
