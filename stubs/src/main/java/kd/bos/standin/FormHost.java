// Stand-in for the host API: the form runtime. It opens a form or list plug-in on its data, fires
// the plug-in's events in the host's order, and records what the view is asked to show.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SearchClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;

/**
 * Runs a form or list plug-in against its data: the constructor loads the bill by primary key or
 * starts new data, `open` and `openList` fire the plug-in's lifecycle events in sequence, and the
 * `user` methods fire the events of user actions. Every view request (messages, enablement,
 * visibility, list loads, progress) is appended as a text line to `shown` instead of being
 * rendered. Controls are built lazily from the metadata kind or the model's property and cached
 * under the lower-cased key. A `KDException` thrown during a user action becomes an ERROR line and
 * resets the model's init depth. The nested `DataModel` resolves keys to head or entry fields,
 * adds entry rows on demand, and fires `propertyChanged` unless an init is open.
 */
public class FormHost implements IFormView {
    private final FormShowParameter parameter;
    private final String formId;
    private final AbstractFormPlugin plugin;
    private final DataModel model;
    private final Map<String, String> pageCache = new HashMap<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final List<String> shown = new ArrayList<>();
    private ConfirmCallBackListener pendingConfirm;

    private FormHost(FormShowParameter parameter, AbstractFormPlugin plugin) {
        this.parameter = parameter;
        this.formId = parameter.getFormId();
        this.plugin = plugin;
        MainEntityType type = Meta.form(formId);
        DynamicObject data = null;
        if (parameter instanceof BillShowParameter && ((BillShowParameter) parameter).getPkId() != null) {
            data = Orm.loadSingle(((BillShowParameter) parameter).getPkId(), type.getName());
        }
        this.model = new DataModel(this, data != null ? data : new DynamicObject(type));
        plugin.setView(this, new IPageCache() {
            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }

            @Override
            public void remove(String key) {
                pageCache.remove(key);
            }
        });
    }

    /** Opens a form: initialize, registerListener, afterCreateNewData (new data only), afterBindData. */
    public static FormHost open(FormShowParameter parameter, AbstractFormPlugin plugin) {
        FormHost host = new FormHost(parameter, plugin);
        boolean isNew = !(parameter instanceof BillShowParameter) || ((BillShowParameter) parameter).getPkId() == null;
        plugin.initialize();
        plugin.registerListener(new EventObject(host));
        if (isNew) {
            plugin.afterCreateNewData(new EventObject(host));
        }
        plugin.afterBindData(new EventObject(host));
        return host;
    }

    // ------------------------------------------------------------ list

    /** The common filter columns of an open list; null on a form. */
    private List<FilterColumn> filterColumns;

    /**
     * Opens a list: initialize, registerListener, filterContainerInit on the common filter columns
     * its metadata declares (controls of kind "filter"), then the list loads on their defaults.
     */
    public static FormHost openList(ListShowParameter parameter, AbstractListPlugin plugin) {
        FormHost host = new FormHost(parameter, plugin);
        plugin.initialize();
        plugin.registerListener(new EventObject(host));
        host.filterColumns = new ArrayList<>();
        for (Map.Entry<String, String> c : Meta.controls(host.formId).entrySet()) {
            if ("filter".equals(c.getValue())) {
                host.filterColumns.add(new CommonFilterColumn(c.getKey()));
            }
        }
        plugin.filterContainerInit(new FilterContainerInitArgs(new FilterContainerInitEvent(host.filterColumns)));
        host.loadList(host.commonFilters(null, null));
        return host;
    }

    public boolean isList() {
        return filterColumns != null;
    }

    /** A common filter's values: a base data column "x.name" filters by "x.id". */
    private static Map<String, List<Object>> commonFilter(String column, List<Object> values) {
        Map<String, List<Object>> f = new HashMap<>();
        f.put("FieldName", new ArrayList<>(List.of(column.endsWith(".name") ? column.substring(0, column.length() - 5) + ".id" : column)));
        f.put("Value", new ArrayList<>(values));
        return f;
    }

    /**
     * The common filters of the list: each column's defaults, or {@code current} for the column named {@code column}. A
     * common filter with no values filters nothing and is left out.
     */
    private List<Map<String, List<Object>>> commonFilters(String column, Map<String, List<Object>> current) {
        List<Map<String, List<Object>>> filters = new ArrayList<>();
        for (FilterColumn c : filterColumns) {
            Map<String, List<Object>> filter = c.getFieldName().equals(column) ? current
                    : commonFilter(c.getFieldName(), ((CommonFilterColumn) c).getDefaultValues());
            if (!filter.get("Value").isEmpty()) {
                filters.add(filter);
            }
        }
        return filters;
    }

    /**
     * The user sets a common filter column's values (text) and clicks search: the search carries
     * every column's values (the others' defaults); filterContainerSearchClick, then the list reloads.
     */
    public void userSearch(String column, List<Object> values) {
        act(() -> {
            Map<String, List<Object>> current = commonFilter(column, values);
            List<Map<String, List<Object>>> filters = commonFilters(column, current);
            Map<String, List<Map<String, List<Object>>>> filterValues = new HashMap<>();
            filterValues.put("customfilter", filters);
            ((AbstractListPlugin) plugin).filterContainerSearchClick(new FilterContainerSearchClickArgs(new SearchClickEvent(filterValues, current)));
            loadList(filters);
        });
    }

    /** The list loads: setFilter on the conditions of the common filters. Shows the columns and the list's filters. */
    private void loadList(List<Map<String, List<Object>>> filters) {
        for (FilterColumn c : filterColumns) {
            show("FILTER " + c);
        }
        List<QFilter> qFilters = new ArrayList<>();
        for (Map<String, List<Object>> f : filters) {
            qFilters.add(new QFilter((String) f.get("FieldName").get(0), "in", f.get("Value")));
        }
        SetFilterEvent e = new SetFilterEvent(qFilters);
        ((AbstractListPlugin) plugin).setFilter(e);
        show("LIST " + ((ListShowParameter) parameter).getBillFormId() + " filter " + e.getQFilters() + " custom " + e.getCustomQFilters());
    }

    /** Opens the F7 list of a filter column's field ("x.id"); the plug-in filters it. Null when the plug-in refuses. */
    public ListShowParameter userFilterF7(String field) {
        return actFor(() -> {
            BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(this, field);
            ((AbstractListPlugin) plugin).filterContainerBeforeF7Select(e);
            ListShowParameter list = f7List(Meta.refEntity(model.property(field.substring(0, field.indexOf('.')))));
            QFilter filter = null;
            for (QFilter q : e.getCustomQFilters()) {
                filter = filter == null ? q : filter.and(q);
            }
            list.getListFilterParameter().setFilter(filter);
            return list;
        });
    }

    /** The F7 list of an entity. */
    private static ListShowParameter f7List(String entity) {
        ListShowParameter list = new ListShowParameter();
        list.setFormId("bos_listf7");
        list.setBillFormId(entity);
        return list;
    }

    public AbstractFormPlugin getPlugin() {
        return plugin;
    }

    /** What the view was asked to show, in order. */
    public List<String> getShown() {
        return shown;
    }

    public void show(String line) {
        shown.add(line);
    }

    // ------------------------------------------------------------ user actions

    /**
     * Hands a user's action to the plug-in. A business exception the plug-in throws is shown as the host shows it, as
     * an error, and the form stays open for the next action; the action's result is then null.
     */
    private <T> T actFor(java.util.function.Supplier<T> action) {
        try {
            return action.get();
        } catch (KDException e) {
            showErrorNotification(e.getMessage());
            // each action is a request of its own: a data model init the failed one began does not outlast it
            model.initDepth = 0;
            return null;
        }
    }

    private void act(Runnable action) {
        actFor(() -> {
            action.run();
            return null;
        });
    }

    /** The user edits a field (of an entry row when row >= 0); propertyChanged follows. */
    public void userSetValue(String key, Object value, int row) {
        act(() -> model.setValue(key, value, row));
    }

    public void userClick(String key) {
        act(() -> {
            if (plugin.listensToClick(key)) {
                plugin.click(new EventObject(getControl(key)));
            } else {
                show("CLICK " + key + " (no listener)");
            }
        });
    }

    public void userItemClick(String toolbar, String item) {
        act(() -> {
            if (plugin.listensToItemClick(toolbar)) {
                plugin.itemClick(new ItemClickEvent(getControl(toolbar), item));
            } else {
                show("ITEMCLICK " + toolbar + "/" + item + " (no listener)");
            }
        });
    }

    /** Runs a form operation: beforeDoOperation, the operation, afterDoOperation. */
    public void userOperate(String operateKey) {
        act(() -> operate(operateKey));
    }

    private void operate(String operateKey) {
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(new FormOperate(operateKey));
        plugin.beforeDoOperation(before);
        if (before.isCancel()) {
            show("OPERATION " + operateKey + " cancelled");
            return;
        }
        OperationResult result = new OperationResult();
        // Only refresh and save do work here, and save writes the data entity directly; any other
        // operation key only fires the before and after events with an empty result, whereas the
        // platform executes the operation configured for that key.
        if ("refresh".equals(operateKey)) {
            model.reload();
        } else if ("save".equals(operateKey)) {
            Orm.save(new DynamicObject[]{model.getDataEntity()});
            result.getSuccessPkIds().add(model.getDataEntity().getPkValue());
        }
        plugin.afterDoOperation(new AfterDoOperationEventArgs(new FormOperate(operateKey), operateKey, result));
    }

    /** Opens the F7 list of a basedata field; listeners filter it. Returns the list parameter, null when a listener refuses. */
    public ListShowParameter userF7(String key, int row) {
        return actFor(() -> {
            BasedataEdit edit = getControl(key);
            IDataEntityProperty property = model.property(key);
            ListShowParameter list = f7List(property instanceof BasedataProp ? ((BasedataProp) property).getBaseEntityId() : Meta.refEntity(property));
            for (BeforeF7SelectListener l : edit.getBeforeF7SelectListeners()) {
                l.beforeF7Select(new BeforeF7SelectEvent(edit, property, row, list));
            }
            return list;
        });
    }

    /** Answers the pending confirm box. */
    public void userAnswer(MessageBoxResult result) {
        ConfirmCallBackListener l = pendingConfirm;
        pendingConfirm = null;
        if (l != null && l.getPlugin() instanceof AbstractFormPlugin) {
            act(() -> ((AbstractFormPlugin) l.getPlugin()).confirmCallBack(new MessageBoxClosedEvent(this, l.getCallBackId(), result)));
        }
    }

    /** A form opened with a close callback returns data. */
    public void userCloseChild(String actionId, Object returnData) {
        act(() -> plugin.closedCallBack(new ClosedCallBackEvent(this, actionId, returnData)));
    }

    /** One tick of every started progress bar. */
    public boolean tick() {
        boolean any = false;
        for (Control c : controls.values()) {
            if (c instanceof ProgressBar && ((ProgressBar) c).isStarted()) {
                ((ProgressBar) c).tick();
                show("PROGRESS " + c.getKey() + " " + ((ProgressBar) c).getPercent());
                any = true;
            }
        }
        return any;
    }

    public void setFocusRow(String entryKey, int row) {
        model.focus.put(entryKey.toLowerCase(Locale.ROOT), row);
    }

    // ------------------------------------------------------------ IFormView

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        String k = key.toLowerCase(Locale.ROOT);
        Control c = controls.get(k);
        if (c == null) {
            c = newControl(k);
            if (c == null) {
                return null;
            }
            c.setKey(key);
            c.setView(this);
            controls.put(k, c);
        }
        return (T) c;
    }

    private Control newControl(String key) {
        String kind = Meta.controls(formId).get(key);
        if (kind != null) {
            switch (kind) {
                case "label":
                    return new Label();
                case "progressbar":
                    return new ProgressBar();
                case "text":
                    return new TextEdit();
                default:
                    return new Control();
            }
        }
        IDataEntityProperty p = model.property(key);
        if (p == null) {
            return null;
        }
        if (p instanceof BasedataProp || "mulref".equals(Meta.kind(p))) {
            return new BasedataEdit();
        }
        if (p instanceof ICollectionProperty) {
            return new EntryGrid();
        }
        return p.getPropertyType() == String.class ? new TextEdit() : new FieldEdit();
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public void updateView() {
        show("UPDATEVIEW");
    }

    @Override
    public void updateView(String key) {
        show("UPDATEVIEW " + key);
    }

    @Override
    public void updateView(String key, int row) {
        show("UPDATEVIEW " + key + "#" + row);
    }

    @Override
    public void setEnable(Boolean enabled, String... keys) {
        show("ENABLE " + String.join(",", keys) + "=" + enabled);
    }

    @Override
    public void setEnable(Boolean enabled, int row, String... keys) {
        show("ENABLE " + String.join(",", keys) + "#" + row + "=" + enabled);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        show("VISIBLE " + String.join(",", keys) + "=" + visible);
    }

    @Override
    public void showMessage(String message) {
        show("MESSAGE " + message);
    }

    @Override
    public void showTipNotification(String message) {
        show("TIP " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        show("ERROR " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        show("SUCCESS " + message);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        show("SHOWFORM " + parameter);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames, String customData) {
        // The message, detail, confirm types, button names and custom data are ignored apart from
        // the recorded line; only the latest listener is kept, and nothing happens until
        // `userAnswer`, whereas the platform shows a message box to the user.
        pendingConfirm = listener;
        show("CONFIRM " + message + " [" + options + "]");
    }

    @Override
    public void invokeOperation(String operateKey) {
        userOperate(operateKey);
    }

    // ------------------------------------------------------------ data model

    static final class DataModel implements IDataModel {
        private final FormHost host;
        private DynamicObject data;
        private int initDepth;
        final Map<String, Integer> focus = new HashMap<>();

        DataModel(FormHost host, DynamicObject data) {
            this.host = host;
            this.data = data;
        }

        void reload() {
            Object pk = data.getPkValue();
            if (pk != null && Meta.storage(data.getDynamicObjectType()) != null) {
                DynamicObject fresh = Orm.loadSingle(pk, data.getDynamicObjectType().getName());
                if (fresh != null) {
                    data = fresh;
                }
            }
        }

        /** The property of a key: a field of the data or of one of its entries. */
        IDataEntityProperty property(String key) {
            IDataEntityProperty p = data.getDynamicObjectType().getProperties().get(key);
            if (p != null) {
                return p;
            }
            String entry = entryOf(key);
            return entry == null ? null : itemType(entry).getProperties().get(key.substring(key.indexOf('.') + 1));
        }

        private DynamicObjectType itemType(String entry) {
            return ((ICollectionProperty) data.getDynamicObjectType().getProperties().get(entry)).getItemType();
        }

        /** The entry that holds a key ("entry.field" or a field of one entry), or null for a head field. */
        private String entryOf(String key) {
            if (data.getDynamicObjectType().getProperties().get(key) != null) {
                return null;
            }
            int dot = key.indexOf('.');
            if (dot > 0 && data.getDynamicObjectType().getProperties().get(key.substring(0, dot)) instanceof ICollectionProperty) {
                return key.substring(0, dot);
            }
            return entryWithField(key);
        }

        /** The first entry whose rows have a field named {@code key}, or null. */
        private String entryWithField(String key) {
            for (IDataEntityProperty p : data.getDynamicObjectType().getProperties()) {
                if (p instanceof ICollectionProperty && ((ICollectionProperty) p).getItemType().getProperties().get(key) != null) {
                    return p.getName();
                }
            }
            return null;
        }

        private static String field(String key) {
            int dot = key.indexOf('.');
            return dot > 0 ? key.substring(dot + 1) : key;
        }

        private DynamicObject row(String entry, int row) {
            DynamicObjectCollection rows = data.getDynamicObjectCollection(entry);
            int r = row >= 0 ? row : getEntryCurrentRowIndex(entry);
            while (rows.size() <= r) {
                rows.addNew();
            }
            return rows.get(r);
        }

        @Override
        public Object getValue(String key) {
            return getValue(key, -1);
        }

        /** With a row given, a field of an entry is meant even when the head has one of that name. */
        private String entryOf(String key, int row) {
            IDataEntityProperty head = data.getDynamicObjectType().getProperties().get(key);
            if (row >= 0 && head != null && !(head instanceof ICollectionProperty)) {
                return entryWithField(key);
            }
            return entryOf(key);
        }

        @Override
        public Object getValue(String key, int row) {
            String entry = entryOf(key, row);
            DynamicObject owner = entry == null ? data : row(entry, row);
            String f = entry == null ? key : field(key);
            IDataEntityProperty p = owner.getDynamicObjectType().getProperties().get(f);
            if (p instanceof BasedataProp) {
                return owner.getDynamicObject(f);
            }
            return owner.get(f);
        }

        @Override
        public void setValue(String key, Object value) {
            setValue(key, value, -1);
        }

        @Override
        public void setValue(String key, Object value, int row) {
            String entry = entryOf(key, row);
            int r = entry == null ? 0 : row >= 0 ? row : getEntryCurrentRowIndex(entry);
            DynamicObject owner = entry == null ? data : row(entry, r);
            String f = entry == null ? key : field(key);
            Object old = owner.get(f);
            IDataEntityProperty target = owner.getDynamicObjectType().getProperties().get(f);
            if ("mulref".equals(Meta.kind(target)) && !(value instanceof DynamicObjectCollection)) {
                // A multi-select base data field takes one id, or several (as text: ids separated by commas), and
                // keeps them as rows.
                DynamicObjectCollection rows = new DynamicObjectCollection(((ICollectionProperty) target).getItemType(), owner);
                Object[] ids = value == null ? new Object[0] : value instanceof Object[] ? (Object[]) value
                        : value instanceof String ? java.util.Arrays.stream(((String) value).split(",")).map(Launcher::parse).toArray()
                        : new Object[]{value};
                for (Object id : ids) {
                    rows.addNew().set("fbasedataid", id);
                }
                value = rows;
            }
            owner.set(f, value);
            if (initDepth == 0) {
                host.plugin.propertyChanged(new PropertyChangedArgs(target, new ChangeData[]{new ChangeData(owner, r, old, value)}));
            }
        }

        @Override
        public DynamicObject getDataEntity() {
            return data;
        }

        @Override
        public DynamicObject getDataEntity(boolean includeEntries) {
            return data;
        }

        @Override
        public DynamicObjectCollection getEntryEntity(String entryKey) {
            return data.getDynamicObjectCollection(entryKey);
        }

        @Override
        public int getEntryRowCount(String entryKey) {
            return data.getDynamicObjectCollection(entryKey).size();
        }

        @Override
        public DynamicObject getEntryRowEntity(String entryKey, int row) {
            return data.getDynamicObjectCollection(entryKey).get(row);
        }

        @Override
        public int getEntryCurrentRowIndex(String entryKey) {
            return focus.getOrDefault(entryKey.toLowerCase(Locale.ROOT), 0);
        }

        @Override
        public void beginInit() {
            initDepth++;
        }

        @Override
        public void endInit() {
            initDepth = Math.max(0, initDepth - 1);
        }

        @Override
        public void setDataChanged(boolean changed) {
            host.show("DATACHANGED " + changed);
        }
    }
}
