package kd.bos.fileservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Stand-in for the host platform: the attachment file server, a directory (system property
 * {@code eafc.files}, default the working directory); a path that names an existing file is read
 * as it is.
 */
public class FileService {

    public InputStream getInputStream(String path) {
        File f = new File(path);
        if (!f.isFile()) {
            f = new File(System.getProperty("eafc.files", "."), path);
        }
        try {
            return new FileInputStream(f);
        } catch (FileNotFoundException e) {
            throw new IllegalArgumentException("文件不存在: " + path, e);
        }
    }
}
