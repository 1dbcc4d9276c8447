/*
 * Checks a network file server by opening a TCP socket to ip:port with a 3000 ms timeout. After a
 * successful test the socket stays open in a field until close is called, so the caller owns
 * calling close.
 */
package kd.eafc.base.service.integrate.fs;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * 网络文件服务器：在超时内建立到 ip:端口 的 TCP 连接即为连通
 */
public class ServerFileSystemService implements FileSystemService {

    private static final int CONNECT_TIMEOUT_MILLIS = 3000;

    private final String ip;
    private final Integer port;
    private Socket socket;

    public ServerFileSystemService(String ip, Integer port) {
        this.ip = ip;
        this.port = port;
    }

    @Override
    public boolean testConnect() {
        // Bad input fails without network access; a port outside 0 to 65535 would otherwise make
        // InetSocketAddress throw an unchecked exception that the catch below does not handle.
        if (ip == null || ip.trim().isEmpty() || port == null || port <= 0 || port > 65535) {
            return false;
        }
        // Releases the socket from any earlier test, so repeated calls do not pile up open
        // sockets.
        close();
        socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(ip.trim(), port), CONNECT_TIMEOUT_MILLIS);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // 关闭失败不影响测试结果
            }
            // Cleared so a second close, or the next test, does not touch the old socket.
            socket = null;
        }
    }
}
