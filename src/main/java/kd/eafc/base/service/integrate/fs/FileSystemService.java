package kd.eafc.base.service.integrate.fs;

/**
 * 文件服务器连接服务
 */
public interface FileSystemService {

    /**
     * 测试连接，能连通返回 true
     */
    boolean testConnect();

    /**
     * 释放连接
     */
    void close();
}
