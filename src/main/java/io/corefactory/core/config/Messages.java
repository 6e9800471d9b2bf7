/*
 * Holds the chat messages. The constructor lays configured strings over a fixed table of default
 * templates, converting each once with Text.toMiniMessage. get and raw later substitute {name}
 * placeholders and parse the result into a Component with Text.parse; get also prepends the stored
 * prefix. Only keys in the default table are read from the section, so any other configured key is
 * ignored.
 */
package io.corefactory.core.config;

import io.corefactory.core.text.Text;

import java.util.HashMap;
import java.util.Map;

import net.kyori.adventure.text.Component;

/**
 * Message templates, converted to MiniMessage and rendered as components with {placeholder}
 * substitution. Defaults are built in, so a message missing from the given section
 * still has its default text.
 */
public final class Messages {
    /**
     * The defaults are written with & color codes. The keys here are the only ones looked up in
     * the configured section, and names in braces such as {id} or {amount} are filled in by
     * template.
     */
    private static final Map<String, String> DEFAULTS = Map.ofEntries(
            Map.entry("prefix", "&8[&cCoreFactory&8] &7"),
            Map.entry("no-permission", "&cYou do not have permission to do that."),
            Map.entry("player-only", "&cThis command can only be used by a player."),
            Map.entry("unknown-id", "&cUnknown TNT or component: &f{id}"),
            Map.entry("player-offline", "&cNo online player named &f{player}&c."),
            Map.entry("given", "&7Gave &f{amount}x {name}&7 to &f{player}&7."),
            Map.entry("reloaded", "&aConfiguration reloaded: &f{tnts} &7TNT types, &f{components} &7components."),
            Map.entry("not-placed", "&cLook at a placed custom TNT block first."),
            Map.entry("aimed", "&7Direction set to &f{direction}&7."),
            Map.entry("target-set", "&7Teleport target set to &f{x}, {y}, {z}&7."),
            Map.entry("link-start", "&7Linked TNT selected. Right-click a second custom TNT to link them."),
            Map.entry("link-made", "&aFuse link created between two TNT blocks."),
            Map.entry("link-same", "&cA TNT cannot be linked to itself."),
            Map.entry("link-cleared", "&7All fuse links removed from this TNT."),
            Map.entry("disabled-world", "&cCoreFactory is disabled in this world."),
            Map.entry("placed-count", "&7Placed custom TNT: &f{count}&7."),
            Map.entry("info-header", "&6--- {name} &6---"),
            Map.entry("info-line", "&7{label}: &f{value}"),
            Map.entry("scan-result", "&7Scan of the marked region: &f{count} &7blocks, mostly {top}."),
            Map.entry("locked-tnt", "&cThis nuclear TNT is locked."),
            Map.entry("lock-set", "&aNuclear TNT locked. It will not detonate until it is unlocked."),
            Map.entry("lock-unlocked", "&aNuclear TNT unlocked."),
            Map.entry("lock-already", "&7This nuclear TNT is already unlocked."),
            Map.entry("lock-removed", "&aPIN lock removed. The TNT is unlocked and has no PIN."),
            Map.entry("lock-ask-set", "&7Enter a new 4-digit PIN for this nuclear TNT."),
            Map.entry("lock-confirm", "&7Enter the same 4 digits again to confirm."),
            Map.entry("lock-mismatch", "&cThe two entries did not match. Start again."),
            Map.entry("lock-ask-unlock", "&7Enter the 4-digit PIN to unlock this nuclear TNT."),
            Map.entry("lock-wrong", "&cWrong PIN. &f{left} &cattempts left before a lockout."),
            Map.entry("lock-lockout", "&cToo many wrong PINs. Try again in &f{seconds} s&c."),
            Map.entry("lock-not-owner", "&cOnly the owner can change this lock."),
            Map.entry("lock-not-owner-set", "&cOnly the owner can lock this TNT."),
            Map.entry("lock-needs-pin", "&cEnter the PIN first."),
            Map.entry("lock-none", "&7This TNT has no PIN lock."),
            Map.entry("lock-gone", "&cThe TNT is no longer there."));

    /**
     * Filled once in the constructor with one entry per default key, each already converted to
     * MiniMessage.
     */
    private final Map<String, String> values = new HashMap<>();
    private final String prefix;

    public Messages(Map<String, Object> section) {
        for (Map.Entry<String, String> entry : DEFAULTS.entrySet()) {
            // An absent or non-string configured value keeps the default text. A null section
            // gives all defaults, because ConfigValues.value returns null for it.
            String configured = ConfigValues.string(section, entry.getKey(), null);
            values.put(entry.getKey(), Text.toMiniMessage(configured != null ? configured : entry.getValue()));
        }
        // The prefix is itself a message, so a configured "prefix" key changes the start of every
        // get call.
        this.prefix = values.get("prefix");
    }

    /** Parses a message, prepending the prefix and substituting any {name, value} replacement pairs. */
    public Component get(String key, Object... replacements) {
        // The prefix and the substituted template are joined as raw MiniMessage and parsed in one
        // pass.
        return Text.parse(prefix + template(key, replacements));
    }

    /** Parses a message without the prefix. */
    public Component raw(String key, Object... replacements) {
        return Text.parse(template(key, replacements));
    }

    /** A message as raw MiniMessage, with substitutions applied but nothing parsed yet. */
    private String template(String key, Object... replacements) {
        // An unknown key renders as the key text itself rather than failing.
        String message = values.getOrDefault(key, key);
        // Replacements are read as name/value pairs. A trailing unpaired element is ignored; for
        // example ("id", "x", "extra") fills {id} only.
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            Object value = replacements[i + 1];
            // A Component value is serialized back to MiniMessage so its formatting is kept. Any
            // other value goes through String.valueOf and then Text.escape before it is inserted
            // into the MiniMessage string.
            String text = value instanceof Component component
                    ? Text.serialize(component)
                    : Text.escape(String.valueOf(value));
            // Every occurrence of the placeholder is replaced. Placeholders with no matching pair
            // stay in the message as literal text.
            message = message.replace("{" + replacements[i] + "}", text);
        }
        return message;
    }
}
