/*
 * Holds one file server's connection settings, filled through setters. FileSystemFactory reads the
 * type to choose a connection service, then reads either ip and port, or the work directory, to
 * build it.
 */
package kd.eafc.base.service.integrate.fs;

/**
 * 文件服务器连接配置
 * <p>
 * 类型：1、5 按 ip/端口/用户/密码/工作目录连接；2 为对象存储（桶）；3 为其他服务；4 为挂载目录。
 */
public class FileSystem {

    /**
     * Type code kept as a string and matched against string literals by FileSystemFactory; null
     * makes the factory return null.
     */
    private String type;
    private String ip;
    /**
     * Boxed so it can stay unset; ServerFileSystemService treats null, or any value outside 1 to
     * 65535, as not connectable.
     */
    private Integer port;
    private String user;
    private String password;
    private String bucket;
    private String workDir;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public String getWorkDir() {
        return workDir;
    }

    public void setWorkDir(String workDir) {
        this.workDir = workDir;
    }
}
