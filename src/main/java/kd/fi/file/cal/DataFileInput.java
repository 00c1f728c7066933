/*
 * Feeds an algo DataSet from a local text file whose lines hold ';'-separated values, as produced
 * by FileUtils.writeFile. When the ISDO_DOWNLOAD_SERVERFILE parameter is on, createIterator first
 * downloads the server file to the local path, and close deletes that local copy afterwards. close
 * also closes the reader that createIterator opened. Rows come back as String arrays described by
 * the RowMeta passed in.
 */
package kd.fi.file.cal;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Iterator;

import kd.bos.algo.CustomizedInput;
import kd.bos.algo.RowMeta;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;
import kd.fi.file.FileUtils;

/**
 * 读取本地文件
 */
public class DataFileInput implements CustomizedInput {
    private static final Log logger = LogFactory.getLog(DataFileInput.class);

    private RowMeta rowMeta;
    private String serverFileFullName;

    private String localFileFullName;

    private IterateFileData iterateFileData;

    /**
     * The constructor only stores the paths and metadata; no file is touched until createIterator
     * runs.
     */
    public DataFileInput(String serverFileFullName, String localFileFullName,RowMeta rowMeta) {
        this.rowMeta = rowMeta;
        this.serverFileFullName = serverFileFullName;
        this.localFileFullName = localFileFullName;
    }

    @Override
    public Iterator<Object[]> createIterator() {

        // A failed download is rethrown unchecked, so no stale or partial local copy is read.
        Boolean isDownLoadServerFile = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ISDO_DOWNLOAD_SERVERFILE);
        if(isDownLoadServerFile) {
            try {
                FileUtils.downLoadFile(serverFileFullName, localFileFullName);
            } catch (IOException e) {
                logger.error(e.getLocalizedMessage());
                throw new UncheckedIOException(e);
            }
        }
        // If the local file does not exist, the error is logged and null is returned instead of an
        // iterator.
        try {
            iterateFileData = new IterateFileData(localFileFullName);
            return iterateFileData;
        } catch (FileNotFoundException e) {
            logger.error(e.getLocalizedMessage());
        }
        return null;
    }

    @Override
    public void close() {
        if (iterateFileData != null) {
            try {
                iterateFileData.reader.close();
            } catch (IOException e) {
                logger.error(e.getLocalizedMessage());
            }
        }
        // The parameter is read again here, so the delete matches the earlier download only if the
        // parameter has not changed in between.
        Boolean isDownLoadServerFile = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ISDO_DOWNLOAD_SERVERFILE);
        if(isDownLoadServerFile) {
            File file = new File(localFileFullName);
            file.delete();
        }
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    /**
     * Every hasNext call consumes one line, so callers must alternate exactly one hasNext with one
     * next; next returns the line read by the preceding hasNext.
     */
    private static class IterateFileData implements Iterator<Object[]> {
        private BufferedReader reader ; //读取缓冲器
        String line ;

        public IterateFileData(String localFileFullName) throws FileNotFoundException{
            reader = new BufferedReader(new FileReader(localFileFullName));
        }

        @Override
        public boolean hasNext() {
            try {
                line = reader.readLine();
            } catch (IOException e) {
                logger.error(e.getLocalizedMessage());
                // A read error is logged and treated as the end of the data.
                line = null;
            }
            return line != null;
        }

        @Override
        public Object[] next() {
            // String.split drops trailing empty strings, so the ';' that ends each written row
            // adds no extra element.
            return line.split(";");
        }

    }
}
