/*
 * Local-file and attachment-file-service helpers for the calculation data-file flow. Rows are
 * written to local text files as semicolon-separated lines or passed to SyncFileWriter for
 * Parquet. Local files are uploaded to or downloaded from the attachment file service, and server
 * files recorded in calx_datafile are deleted by cost account and period. Text writing always goes
 * through appentWriteFile, which opens the target in append mode, so repeated calls on the same
 * path add lines instead of replacing them. A database parameter, read on every upload, decides
 * whether the upload removes its local source.
 */
package kd.fi.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;
import kd.fi.file.parquet.fileinfo.FileInfoDTO;
import kd.fi.file.parquet.write.SyncFileWriter;

/**
 * 文件工具类
 */
public class FileUtils {
    /**
     * 生成文件夹
     */
    public static void makeDir(String path){
        //生成文件夹
        File tmpDir = new File(path);
        // mkdirs also creates missing parents; its boolean result is ignored, so an existing
        // directory is not an error.
        tmpDir.mkdirs();
    }

    public static void clearPath(String path) {
        File tmpDir = new File(path);
        File[] listFiles = tmpDir.listFiles();
        // Only direct entries are deleted; File.delete on a non-empty subdirectory fails and
        // leaves it in place.
        for (int i = 0; i < listFiles.length; i++) {
            listFiles[i].delete();
        }
    }

    /**
     * localPath and serverPath are joined to fileName by plain concatenation, so each must already
     * end with its separator; the returned string is the URL the file service assigns.
     */
    public static String uploadFile(String fileName,String localPath,String serverPath) throws IOException {
        FileService serve = FileServiceFactory.getAttachmentFileService();
        FileInputStream in = new FileInputStream(localPath+fileName);
        FileItem fileItem = new FileItem(fileName, serverPath+fileName, in);
        // Asks the service to create a new file rather than fail when serverPath+fileName already
        // exists.
        fileItem.setCreateNewFileWhenExists(true);
        String serverUrl="";
        // The input stream is closed here, before the local file may be deleted below.
        try(in) {
            serverUrl = serve.upload(fileItem);
        }
        // The ISDO_DELETE_LOCALFILE parameter controls whether the local copy is deleted, and it
        // is read fresh on each upload.
        Boolean isDelLocalFile = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ISDO_DELETE_LOCALFILE);
        if(isDelLocalFile) {
            File file = new File(localPath+fileName);
            file.delete();
        }

        return serverUrl;
    }


    /**
     * Each row becomes one line with every value followed by ';', and a null value prints as null.
     * Returns false only when no line was written, which means the list was empty.
     */
    public static boolean writeFile(String filePath, String fileName, List<Object[]> dataRows) throws Exception {
        // 数据写入文件
        Boolean result=Boolean.FALSE;
        int size=0;
        StringBuilder text=new StringBuilder();
        for(Object[] row:dataRows){
            StringBuilder value=new StringBuilder();
            for(int x=0;x<row.length;x++){
                value.append(row[x]).append(";");
            }
            // Lines are buffered and flushed once size reaches 20. size starts at 0, so the first
            // flush carries 21 rows (sizes 0 to 20). After the reset to 0 and the increment to 1,
            // each later flush carries 20 rows.
            if(size<20) {
                text.append(value).append("\n");
            }else {
                text.append(value).append("\n");
                appentWriteFile(filePath,fileName,text.toString());
                text.setLength(0);//清空
                size=0;
                result=Boolean.TRUE;
            }
            size++;
        }

        // Writes the rows left after the last full chunk; for example, 45 rows give flushes of 21
        // and 20, then 4 here.
        if(text.length()>0){
            appentWriteFile(filePath,fileName,text.toString());
            text.setLength(0);//清空
            result=Boolean.TRUE;
        }
        return result;
    }



    /**
     * Returns false without creating a writer when there are no rows; otherwise the result is
     * whatever SyncFileWriter reports.
     */
    public static boolean writeFileAsParquet(FileInfoDTO fileInfoDTO,List<Object[]> dataRows,RowMeta rowMeta) {
        // 数据写入文件
        if(dataRows == null || dataRows.isEmpty()){
            return false;
        }
        SyncFileWriter syncFileWriter = new SyncFileWriter();
        return syncFileWriter.write(dataRows, fileInfoDTO,rowMeta);
    }


    public static boolean writeFileAsParquet(String filePath, String fileName, DataSet ds) throws IOException {
        // 数据写入文件
        if(ds == null){
            return false;
        }
        // This overload only has a directory and a name, so it builds the full path with '/' for
        // the DTO.
        FileInfoDTO fileInfoDTO = FileInfoDTO.builder()
                .filepath(filePath + "/" + fileName)
                .build();
        SyncFileWriter syncFileWriter = new SyncFileWriter();
        return syncFileWriter.write(ds, fileInfoDTO);
    }

    /**
     * Uses the same chunking as the List overload, but values are read by field name in RowMeta
     * order, each converted to a string through getValue.
     */
    public static boolean writeFile(String filePath, String fileName, DataSet data) throws Exception {
        // 数据写入文件
        Boolean result=Boolean.FALSE;
        String[] filedNames = data.getRowMeta().getFieldNames();
        int size=0;
        int rowCount=0;
        StringBuilder text=new StringBuilder();
        for (Row row : data) {
            StringBuilder value=new StringBuilder();
            for(String filed:filedNames){
                value.append(getValue(row,filed)).append(";");
            }
            if(size<20) {
                text.append(value).append("\n");
            }else {
                text.append(value).append("\n");
                appentWriteFile(filePath,fileName,text.toString());
                text.setLength(0);//清空
                size=0;
                result=Boolean.TRUE;
            }
            size++;
        }
        if(text.length()>0){
            appentWriteFile(filePath,fileName,text.toString());
            text.setLength(0);//清空
            result=Boolean.TRUE;
        }
        return result;
    }

    private static String getValue(Row row,String filed) {
        String  value =  row.getString(filed);
        return value;
    }

    /**
     * Creates the directory on every call, then opens filePath/fileName in append mode; an
     * IOException is rethrown wrapped in a plain Exception.
     */
    public static void appentWriteFile(String filePath, String fileName,String content) throws Exception{

        File file = new File(filePath);
        file.mkdirs();
        try(FileWriter fw = new FileWriter(filePath+"/"+fileName, true);){
            fw.write(content);
        } catch (IOException e) {
            throw new Exception(e);
        }
    }

    /**
     * 从文件服务器下载文件
     */
    public static void downLoadFile(String fileUrl, String tmpDirPath) throws IOException {
        // A null URL is a no-op and leaves any existing local file untouched.
        if (fileUrl == null) {
            return;
        }
        //download from file Server
        FileService serv = FileServiceFactory.getAttachmentFileService();
        //create temp file
        File file = new File(tmpDirPath);
        // tmpDirPath is the full target file path, not a directory; its parent is created if
        // missing.
        File parentDir = file.getParentFile();
        if (parentDir != null && !parentDir.exists()) {
            parentDir.mkdirs();
        }
        // Any earlier copy is removed first, so the download starts from an empty file.
        if (file.exists()) {
            file.delete();
        }
        // 从输入流中将数据读出并输出到输出流中
        try (OutputStream out = new FileOutputStream(tmpDirPath);
             InputStream in = serv.getInputStream(fileUrl);) {
            // 每次读入缓冲区的byte数组
            final byte[] temp = new byte[4096];
            int len;
            // Copies in 4096-byte chunks until read returns -1; the try block closes both streams
            // even when the copy fails.
            while ((len = in.read(temp)) != -1) {
                out.write(temp, 0, len);
            }
        }

    }

    public static void deleteServerFile(Long costAccountId,Long periodId)
    {
        QFilter filter =new QFilter("costaccount.id","=",costAccountId);
        filter.and("period.id","=",periodId);
        // Collects remotepath from every entry of each calx_datafile record for the given cost
        // account and period.
        DataSet fileInfoData = QueryServiceHelper.queryDataSet("", "calx_datafile",
                "entry.remotepath as remotepath",
                filter.toArray(), null);

        FileService attachservice = FileServiceFactory.getAttachmentFileService();
        for(Row row:fileInfoData )
        {
            // Entries without a remote path are skipped, so delete is only called with a non-empty
            // path.
            if(row.getString("remotepath")!= null && !row.getString("remotepath").isEmpty()){
                attachservice.delete(row.getString("remotepath"));
            }
        }

    }
}
