package io.corefactory.core.process;

import java.util.List;

/**
 * One kind of process: what a machine does, for how long and for what.
 *
 * <p>The same machine can have several processes; when more than one could run, the first of
 * them in file order has the higher priority.
 */
public record ProcessDefinition(String id,
        String machine,
        int ticks,
        boolean fuel,
        List<Portion> inputs,
        List<Product> outputs) {

    public ProcessDefinition {
        // The catalog checks this too. This check covers definitions built directly.
        if (ticks < 1) {
            throw new IllegalArgumentException("Process " + id + " needs at least one tick.");
        }
        // Copied so callers cannot change a definition later. Null entries throw.
        inputs = List.copyOf(inputs);
        outputs = List.copyOf(outputs);
    }
}
