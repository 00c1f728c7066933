// Stand-in for the host API: the file service.
package kd.bos.fileservice;

import java.io.InputStream;

public interface FileService {
    /** Stores the item and returns the path to read it back by. */
    String upload(FileItem item);

    InputStream getInputStream(String path);

    void delete(String path);
}
