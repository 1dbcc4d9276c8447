/*
 * Treats a mounted directory as reachable when its trimmed path names an existing, readable
 * directory; nothing is opened, so close has nothing to release.
 */
package kd.eafc.base.service.integrate.fs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * 挂载目录：目录存在且可读即为连通
 */
public class MountFileSystemService implements FileSystemService {

    private final String path;

    public MountFileSystemService(String path) {
        this.path = path;
    }

    @Override
    public boolean testConnect() {
        // A null or whitespace-only path fails here, before Paths.get is reached.
        if (path == null || path.trim().isEmpty()) {
            return false;
        }
        Path dir = Paths.get(path.trim());
        return Files.isDirectory(dir) && Files.isReadable(dir);
    }

    @Override
    public void close() {
        // 目录检查不持有资源
    }
}
