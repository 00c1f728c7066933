// Stand-in for the host API: builds and runs a partition task of a scheme. The scheme names its partition executor and
// sub-task executor in "partitiontask.properties" (scheme.main / scheme.sub = class names). A run
// logs a main msbd_tasklog row and one row per sub-task; each sub-task runs in this process and
// ends A (done) or E (failed), then the main row ends A, or E when a sub-task failed.
// The host keeps task and sub-task parameters as JSON text, so executors get them back from JSON:
// dates as epoch-millisecond Longs, sets as lists, Long and Integer values as they were.
package kd.mpscmm.msbd.partitiontask;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONWriter;
import com.alibaba.fastjson2.writer.ObjectWriter;
import com.alibaba.fastjson2.writer.ObjectWriterProvider;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.standin.Store;
import kd.mpscmm.msbd.partitiontask.api.IPartitionTaskExecutor;
import kd.mpscmm.msbd.partitiontask.api.ISubTaskExecutor;

public class PartitionTaskBuilder {
    private static final Log LOG = LogFactory.getLog(PartitionTaskBuilder.class);

    private String schemeNumber;
    private Map<String, Object> param = new HashMap<>();
    private String appId;

    public void setSchemeNumber(String schemeNumber) {
        this.schemeNumber = schemeNumber;
    }

    public void setParam(Map<String, Object> param) {
        this.param = param;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public PartitionTaskBuilder build() {
        return this;
    }

    private static Properties schemes() {
        Properties p = new Properties();
        try {
            Enumeration<java.net.URL> urls = PartitionTaskBuilder.class.getClassLoader().getResources("partitiontask.properties");
            while (urls.hasMoreElements()) {
                try (InputStream in = urls.nextElement().openStream()) {
                    p.load(in);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return p;
    }

    private static Object create(String className) throws ReflectiveOperationException {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }

    /** Runs the task and returns the id of its main log row. */
    public Long execute() {
        Properties p = schemes();
        String main = p.getProperty(schemeNumber + ".main");
        String sub = p.getProperty(schemeNumber + ".sub");
        if (main == null || sub == null) {
            throw new IllegalStateException("no partition task scheme " + schemeNumber);
        }
        long mainId = Store.nextIds(1)[0];
        log(mainId, mainId, true, "B");
        String mainStatus = "A";
        try {
            List<Map<String, Object>> parts = ((IPartitionTaskExecutor) create(main)).analyseAndPartitionParams(new HashMap<>(), viaJson(param));
            for (Map<String, Object> part : parts) {
                long subId = Store.nextIds(1)[0];
                log(subId, mainId, false, "B");
                String status = "A";
                try {
                    ((ISubTaskExecutor) create(sub)).execute(viaJson(part));
                } catch (Exception e) {
                    LOG.error("sub-task of " + schemeNumber + " failed", e);
                    status = "E";
                    mainStatus = "E";
                }
                finish(subId, status);
            }
        } catch (Exception e) {
            LOG.error("partition task " + schemeNumber + " failed", e);
            mainStatus = "E";
        }
        finish(mainId, mainStatus);
        return mainId;
    }

    /** The parameters as the host hands them to an executor: written to JSON and read back. */
    private static Map<String, Object> viaJson(Map<String, Object> params) {
        ObjectWriterProvider provider = new ObjectWriterProvider();
        ObjectWriter<Date> millis = (writer, value, fieldName, fieldType, features) -> writer.writeInt64(((Date) value).getTime());
        provider.register(Date.class, millis);
        provider.register(java.sql.Timestamp.class, millis);
        provider.register(java.sql.Date.class, millis);
        // Long values carry their type mark ("1001L"), so ids come back as Long, not Integer.
        JSONWriter.Context context = new JSONWriter.Context(provider, JSONWriter.Feature.WriteClassName,
                JSONWriter.Feature.NotWriteSetClassName, JSONWriter.Feature.NotWriteHashMapArrayListClassName);
        String text;
        try (JSONWriter writer = JSONWriter.of(context)) {
            writer.writeAny(params);
            text = writer.toString();
        }
        return JSON.parseObject(text);
    }

    private void log(long id, long mainId, boolean isMain, String status) {
        Store.execute("INSERT INTO t_msbd_tasklog (fid, fmaintasklogid, fismaintask, ftaskstatus, fschemenumber, fappid, fstarttime) VALUES (?,?,?,?,?,?,?)",
                new Object[]{id, mainId, isMain, status, schemeNumber, appId, new Date()});
    }

    private static void finish(long id, String status) {
        Store.execute("UPDATE t_msbd_tasklog SET ftaskstatus = ?, fendtime = ? WHERE fid = ?", new Object[]{status, new Date(), id});
    }
}
