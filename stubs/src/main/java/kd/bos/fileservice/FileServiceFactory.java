// Stand-in for the host API: the file service is a local folder, named by the system property
// "calx.files" (default: calx-files in the temp folder). Paths are taken relative to it.
package kd.bos.fileservice;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class FileServiceFactory {
    private FileServiceFactory() {
    }

    public static FileService getAttachmentFileService() {
        return new LocalFileService();
    }

    private static final class LocalFileService implements FileService {
        private static Path resolve(String path) {
            String root = System.getProperty("calx.files", new File(System.getProperty("java.io.tmpdir"), "calx-files").getPath());
            String relative = path.replace('\\', '/');
            while (relative.startsWith("/")) {
                relative = relative.substring(1);
            }
            return new File(root, relative).toPath();
        }

        @Override
        public String upload(FileItem item) {
            String path = item.getPath();
            Path target = resolve(path);
            try {
                Files.createDirectories(target.getParent());
                if (Files.exists(target) && item.isCreateNewFileWhenExists()) {
                    int n = 1;
                    while (Files.exists(resolve(path + "." + n))) {
                        n++;
                    }
                    path = path + "." + n;
                    target = resolve(path);
                }
                Files.copy(item.getInputStream(), target, StandardCopyOption.REPLACE_EXISTING);
                return path;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public InputStream getInputStream(String path) {
            try {
                return Files.newInputStream(resolve(path));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public void delete(String path) {
            try {
                Files.deleteIfExists(resolve(path));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
