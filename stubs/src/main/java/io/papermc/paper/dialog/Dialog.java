package io.papermc.paper.dialog;

import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.dialog.DialogLike;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;

/** Stand-in for Paper's {@code Dialog}: a built dialog whose buttons a test can press. */
public class Dialog implements DialogLike {
    private final DialogBase base;
    private final DialogType type;

    private Dialog(DialogBase base, DialogType type) {
        this.base = base;
        this.type = type;
    }

    public static Dialog create(Consumer<Factory> value) {
        Factory factory = new Factory();
        value.accept(factory);
        return new Dialog(factory.builder.base, factory.builder.type);
    }

    public DialogBase base() {
        return base;
    }

    public DialogType type() {
        return type;
    }

    /** The plain-text labels of the buttons, in order (actions, then the exit button). */
    public List<String> standInLabels() {
        List<String> labels = new ArrayList<>();
        for (ActionButton button : type.standInButtons()) {
            labels.add(PlainTextComponentSerializer.plainText().serialize(button.label()));
        }
        return labels;
    }

    /**
     * Presses a button, picked by its plain-text label or its index, as the player's client would:
     * the dialog closes, then the button's callback gets every input's value (typed, else initial).
     */
    public void standInPress(Player player, String buttonLabelOrIndex, Map<String, Object> inputs) {
        List<ActionButton> buttons = type.standInButtons();
        int index = standInLabels().indexOf(buttonLabelOrIndex);
        if (index < 0 && buttonLabelOrIndex.matches("\\d+")) index = Integer.parseInt(buttonLabelOrIndex);
        if (index < 0 || index >= buttons.size()) {
            throw new IllegalArgumentException("No button '" + buttonLabelOrIndex + "' in " + standInLabels());
        }
        Map<String, Object> values = new LinkedHashMap<>();
        for (DialogInput input : base.inputs()) values.put(input.key(), input.standInValue(inputs.get(input.key())));
        Audience audience = player instanceof Audience a ? a : Audience.empty();
        audience.closeDialog();
        ActionButton button = buttons.get(index);
        if (button.action() != null) button.action().callback().accept(new DialogResponseView(values), audience);
    }

    /** Receives the dialog's parts in {@link #create}. */
    public static class Factory {
        private final Builder builder = new Builder();

        public Builder empty() {
            return builder;
        }
    }

    /** Sets a dialog's base and type. */
    public static class Builder {
        private DialogBase base;
        private DialogType type;

        public Builder base(DialogBase base) {
            this.base = base;
            return this;
        }

        public Builder type(DialogType type) {
            this.type = type;
            return this;
        }
    }
}
