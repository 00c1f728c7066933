/*
 * Reads the primary key of the entity behind a form view and returns it as a Long, mapping a
 * missing key to 0.
 */
package kd.fi.calx.formplugin.calculate.out;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

/**
 * 出库核算界面当前的查询方案
 * <p>
 * The settings shown on the outbound cost calculation page are a stored query scheme. Its id is
 * recorded on the calculation tasks started from the page.
 */
public class QuerySchemeHolder {

    private final IFormView view;

    public QuerySchemeHolder(IFormView view) {
        this.view = view;
    }

    /**
     * The id of the scheme the page currently shows, or 0 while the page shows settings that were
     * never saved as a scheme; 0 is also what a task records when no scheme is set.
     */
    public Long getCurSchemeId() {
        // The model is read on each call, so the id follows whatever entity the view holds at that
        // moment.
        DynamicObject scheme = view.getModel().getDataEntity();
        Object pkValue = scheme == null ? null : scheme.getPkValue();
        if (pkValue == null) {
            return 0L;
        }
        // Numeric keys are narrowed directly, e.g. an Integer 7 gives 7L.
        if (pkValue instanceof Number) {
            return ((Number) pkValue).longValue();
        }
        // Other key types go through their text: " 100 " gives 100, blank text gives 0, and
        // non-numeric text makes Long.valueOf throw NumberFormatException.
        String pkStr = pkValue.toString().trim();
        return pkStr.isEmpty() ? 0L : Long.valueOf(pkStr);
    }
}
