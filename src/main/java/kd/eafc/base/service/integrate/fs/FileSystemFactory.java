/*
 * Maps a FileSystem's type code to a connection tester: codes 1, 2, 3 and 5 get a TCP check on ip
 * and port, and code 4 gets a directory check on the work directory. Null input, a null type or
 * any other code yields null, so callers must null-check the result.
 */
package kd.eafc.base.service.integrate.fs;

/**
 * 按文件服务器类型取得连接服务
 */
public class FileSystemFactory {

    /** 挂载目录类型 */
    private static final String TYPE_MOUNT = "4";

    private FileSystemFactory() {
    }

    /**
     * 服务器类型（1、2、3、5）按 ip:端口连接；挂载目录类型（4）检查目录；未知类型返回 null
     */
    public static FileSystemService getFileSystemService(FileSystem fileSystem) {
        if (fileSystem == null || fileSystem.getType() == null) {
            return null;
        }
        switch (fileSystem.getType()) {
            case "1":
            case "2":
            case "3":
            case "5":
                return new ServerFileSystemService(fileSystem.getIp(), fileSystem.getPort());
            case TYPE_MOUNT:
                return new MountFileSystemService(fileSystem.getWorkDir());
            default:
                return null;
        }
    }
}
