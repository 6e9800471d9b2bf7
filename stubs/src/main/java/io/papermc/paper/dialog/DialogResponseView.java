package io.papermc.paper.dialog;

import java.util.Map;

/** Stand-in for Paper's {@code DialogResponseView}: the input values sent with a pressed button. */
public class DialogResponseView {
    private final Map<String, Object> values;

    public DialogResponseView(Map<String, Object> values) {
        this.values = values;
    }

    public String getText(String key) {
        return values.get(key) instanceof String text ? text : null;
    }

    public Boolean getBoolean(String key) {
        return values.get(key) instanceof Boolean value ? value : null;
    }

    public Float getFloat(String key) {
        return values.get(key) instanceof Number number ? number.floatValue() : null;
    }
}
