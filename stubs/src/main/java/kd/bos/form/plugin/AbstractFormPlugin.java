// Stand-in for the host API: the base of a form plug-in. The form host sets the view and calls the event methods in the
// host's order; the defaults here do nothing, as a plug-in overrides only the events it handles.
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;

public abstract class AbstractFormPlugin {
    private IFormView view;
    private IPageCache pageCache;
    private final List<String> clickKeys = new ArrayList<>();
    private final List<String> itemClickKeys = new ArrayList<>();

    public void setView(IFormView view, IPageCache pageCache) {
        this.view = view;
        this.pageCache = pageCache;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }

    /**
     * This only records the keys, lowercased, for listensToClick to check, and touches no control
     * of the view, where the host registers this plug-in as a click listener of each named
     * control.
     */
    public void addClickListeners(String... keys) {
        for (String k : keys) {
            clickKeys.add(k.toLowerCase());
        }
    }

    /**
     * This only records the keys, lowercased, for listensToItemClick to check, and touches no
     * control of the view, where the host registers this plug-in as an item-click listener of each
     * named control.
     */
    public void addItemClickListeners(String... keys) {
        for (String k : keys) {
            itemClickKeys.add(k.toLowerCase());
        }
    }

    public boolean listensToClick(String key) {
        return clickKeys.contains(key.toLowerCase());
    }

    public boolean listensToItemClick(String key) {
        return itemClickKeys.contains(key.toLowerCase());
    }

    public void initialize() {
    }

    public void registerListener(EventObject e) {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void afterBindData(EventObject e) {
    }

    public void propertyChanged(PropertyChangedArgs e) {
    }

    public void click(EventObject e) {
    }

    public void itemClick(ItemClickEvent e) {
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
    }

    public void afterDoOperation(AfterDoOperationEventArgs e) {
    }

    public void closedCallBack(ClosedCallBackEvent e) {
    }

    public void confirmCallBack(MessageBoxClosedEvent e) {
    }
}
