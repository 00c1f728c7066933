/*
 * A static facade over one shared FileInfoManager that creates, updates, deletes and queries file
 * storage records.
 */
package kd.fi.file.parquet.helper;

import java.util.List;

import kd.fi.file.parquet.fileinfo.FileInfoDTO;
import kd.fi.file.parquet.fileinfo.FileInfoManager;
import kd.fi.file.parquet.fileinfo.FileInfoQuery;

/**
 * 文件存储信息管理对外帮助类。
 */
public class FileInfoHelper {

    private static final FileInfoManager MANAGER = new FileInfoManager();
    private FileInfoHelper() {
    }

    /**
     * Returns whatever id the dto holds after the manager's create call, not a value returned by
     * that call.
     */
    public static Long createFileInfo(FileInfoDTO dto) {
        MANAGER.createFileInfo(dto);
        return dto.getId();
    }

    public static void updateFileInfo(FileInfoDTO dto) {
        MANAGER.updateFileInfo(dto);
    }


    public static void deleteFileInfo(FileInfoQuery query) {
        MANAGER.deleteFileInfo(query);
    }

    public static List<FileInfoDTO> getFileInfoList(FileInfoQuery query) {
        return MANAGER.queryFileInfoList(query);
    }

    public static FileInfoDTO getFileInfo(FileInfoQuery query) {
        return MANAGER.getFileInfo(query);
    }
}
