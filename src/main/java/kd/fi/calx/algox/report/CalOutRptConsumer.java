/*
 * Receives messages from the report queue and writes each report holder's buffered report to the
 * "cal" route, logging the report id before and after the write.
 */
package kd.fi.calx.algox.report;

import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 成本计算报告队列（{@link CalOutRptHolder#CAL_RPT_QUEUE}）的消费者
 * <p>
 * CalOutRptHolder publishes itself to the queue when its report is small enough to be written
 * later. Each message is written here to the "cal" route, the same way a report that is not
 * queued is written directly.
 */
public class CalOutRptConsumer {

    private static final Log logger = LogFactory.getLog(CalOutRptConsumer.class);

    public void onMessage(Object message) {
        // Anything other than a report holder is not a report; it is logged and left alone.
        if (!(message instanceof CalOutRptHolder)) {
            logger.info("CalOutRptConsumer-非计算报告消息，不处理：" + (message == null ? null : message.getClass().getName()));
            return;
        }
        CalOutRptHolder holder = (CalOutRptHolder) message;
        logger.info("CalOutRptConsumer-开始写入计算报告：" + holder.getCalRptID());
        // A new route is built for each message. Any exception from flushRptInfoToDB leaves
        // onMessage, so the closing log line is then skipped.
        holder.flushRptInfoToDB(new DBRoute("cal"));
        logger.info("CalOutRptConsumer-结束写入计算报告：" + holder.getCalRptID());
    }
}
