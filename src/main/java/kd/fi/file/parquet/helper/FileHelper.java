/*
 * A static front door for Parquet file work. Every write and append call goes through one shared
 * SyncFileWriter. Reads go to ParquetFileReader. setFileDelete marks matching file records as
 * deleted through FileInfoManager.
 */
package kd.fi.file.parquet.helper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.file.parquet.fileinfo.FileInfoDTO;
import kd.fi.file.parquet.fileinfo.FileInfoManager;
import kd.fi.file.parquet.fileinfo.FileInfoQuery;
import kd.fi.file.parquet.read.ParquetFileReader;
import kd.fi.file.parquet.write.SyncFileWriter;

public class FileHelper {
    /**
     * One writer instance is created when the class loads and is reused by every write and append
     * overload below.
     */
    private static final SyncFileWriter WRITER = new SyncFileWriter();

    private FileHelper() {
    }

    public static void write(DataSet dataSet, FileInfoDTO fileInfo) throws IOException {
        WRITER.write(dataSet, fileInfo);
    }

    public static void write(DynamicObject dynamicObject, FileInfoDTO fileInfo) throws IOException {
        WRITER.write(dynamicObject, fileInfo);
    }

    public static void write(DynamicObjectCollection collection, FileInfoDTO fileInfo) throws IOException {
        WRITER.write(collection, fileInfo);
    }

    public static void write(List<Object[]> dataRows, FileInfoDTO fileInfo, RowMeta rowMeta) {
        WRITER.write(dataRows, fileInfo, rowMeta);
    }

    /**
     * Unlike the write overloads, append passes back the String result of the writer's append.
     */
    public static String append(List<Object[]> dataRows, FileInfoDTO fileInfo, RowMeta rowMeta) {
        return WRITER.append(dataRows, fileInfo, rowMeta);
    }

    public static DataSet readAsDataSet(String filepath, RowMeta rowMeta) {
        return ParquetFileReader.readAsDataSet(filepath, rowMeta);
    }

    public static Input readAsInput(String filepath, RowMeta rowMeta) {
        return ParquetFileReader.readAsInput(filepath, rowMeta);
    }

    /**
     * Queries the file records that match the filter and collects their non-null ids. It then
     * flags all of them with "1" in a single batch call. When the query returns null or nothing,
     * or every id is null, no batch call is made.
     */
    public static void setFileDelete(FileInfoQuery queryFilter) {
        FileInfoManager manager=new FileInfoManager();
        List<FileInfoDTO> fileInfoList=manager.queryFileInfoList(queryFilter);
        if(fileInfoList == null || fileInfoList.isEmpty()) {
            return;
        }

        // The list is sized to the query result, since at most one id comes from each record.
        List<Long> ids = new ArrayList<>(fileInfoList.size());
        for(FileInfoDTO fileInfo : fileInfoList) {
            if(fileInfo.getId() != null) {
                ids.add(fileInfo.getId());
            }
        }
        if(!ids.isEmpty()) {
            manager.batchSetDeleteFlag(ids,"1");
        }
    }
}
