// Stand-in for the host API: a common filter column: its combo items and default values.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ComboItem;

public class CommonFilterColumn extends FilterColumn {
    private boolean multi;
    private List<Object> defaultValues = new ArrayList<>();
    private List<ComboItem> comboItems = new ArrayList<>();

    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }

    public boolean isMulti() {
        return multi;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValues(List<Object> values) {
        defaultValues = new ArrayList<>(values);
    }

    public void setDefaultValue(String value) {
        defaultValues = new ArrayList<>();
        defaultValues.add(value);
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> items) {
        comboItems = new ArrayList<>(items);
    }

    @Override
    public String toString() {
        return getFieldName() + " defaults " + defaultValues + (comboItems.isEmpty() ? "" : " items " + comboItems);
    }
}
