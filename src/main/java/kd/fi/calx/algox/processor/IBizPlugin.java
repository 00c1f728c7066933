package kd.fi.calx.algox.processor;

import java.util.Map;

/**
 * 取价扩展点插件。
 * <p>
 * 实现类名配置在取价类型上，由 CostPrice4CalxHelper.getProcessByName 按类名实例化（需有无参构造）。
 */
public interface IBizPlugin {

    /**
     * 执行插件。
     *
     * @param params  插件参数，如 entryIds（分录ID集合）、costRecordIds（成本记录ID数组）
     * @param context 调用方附带的上下文，可为 null
     * @return 插件结果；取价插件返回分录ID与单价的对应关系（Map&lt;Long, BigDecimal&gt;）
     */
    Object doPlugin(Map<String, Object> params, Object context);
}
