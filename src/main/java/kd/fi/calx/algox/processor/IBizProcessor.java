package kd.fi.calx.algox.processor;

import java.util.List;
import java.util.Map;

import kd.fi.calx.algox.accounttype.LocalRow;

/**
 * 业务处理链中的一个处理器。
 * <p>
 * 实现类在 cal_actionchain 中按执行顺序配置，由 CalServiceHelper.doBizChain 逐个实例化（需有无参构造）
 * 并调用；返回非空结果时处理链在此结束。
 */
public interface IBizProcessor {

    /**
     * 处理一批行数据。
     *
     * @param rows 待处理的行
     * @return 表头ID与处理消息的对应关系；为空表示交给下一个处理器
     */
    Map<Long, String> doProcessor(List<LocalRow> rows);
}
