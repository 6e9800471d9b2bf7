package io.corefactory.core.process;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.function.ToIntFunction;

/**
 * Steps the machines one game tick at a time.
 *
 * <p>Everything here is pure logic over the catalog and the slot lists, and the caller brings
 * the randomness.
 */
public final class ProcessEngine {

    /** What one tick did. */
    public enum Step {
        IDLE,
        RUNNING,
        BLOCKED,
        COMPLETED
    }

    /** The items a fuel slot may burn. */
    public static final Set<ItemRef> FUEL = Set.of(
            ItemRef.material("COAL"), ItemRef.material("CHARCOAL"), ItemRef.item("charcoal"));
    public static final ItemRef WATER_BUCKET = ItemRef.material("WATER_BUCKET");
    public static final ItemRef BUCKET = ItemRef.material("BUCKET");

    private final ProcessCatalog catalog;
    private final Set<ItemRef> fuels;
    private final ToIntFunction<ItemRef> stackLimit;

    private record Placement(int index, ItemRef ref, int amount) {
    }

    public ProcessEngine(ProcessCatalog catalog, Set<ItemRef> fuels, ToIntFunction<ItemRef> stackLimit) {
        this.catalog = catalog;
        // Copied so later changes to the caller's set do not change what burns.
        this.fuels = Set.copyOf(fuels);
        this.stackLimit = stackLimit;
    }

    /** True when the process takes a water bucket as input. */
    public static boolean takesWater(ProcessDefinition process) {
        return process.inputs().stream().anyMatch(input -> WATER_BUCKET.equals(input.ref()));
    }

    public Optional<ProcessDefinition> select(MachineState state) {
        return select(state, false);
    }

    /** Chooses the first configured process whose inputs and fuel are covered. */
    public Optional<ProcessDefinition> select(MachineState state, boolean watered) {
        for (ProcessDefinition process : catalog.processesFor(state.machineId())) {
            if (supplied(process, state, watered)) {
                return Optional.of(process);
            }
        }
        return Optional.empty();
    }

    public boolean supplied(ProcessDefinition process, MachineState state) {
        return supplied(process, state, false);
    }

    /**
     * True when the inputs of the process are all in the slots and the fuel slot covers a burning one.
     * A watered machine needs no water bucket in its slots.
     */
    public boolean supplied(ProcessDefinition process, MachineState state, boolean watered) {
        // Needs are summed per item, so two lines of the same item are checked against their
        // total.
        for (Map.Entry<ItemRef, Integer> need : required(process).entrySet()) {
            if (watered && WATER_BUCKET.equals(need.getKey())) {
                continue;
            }
            if (count(state.inputs(), need.getKey()) < need.getValue()) {
                return false;
            }
        }
        // A fuel process needs only one burnable item, and a cycle burns exactly one.
        return !process.fuel() || fuelCount(state.fuel()) >= 1;
    }

    public List<Portion> roll(ProcessDefinition process, Random random) {
        return roll(process, random, false);
    }

    /**
     * Rolls the chance of every output line. A watered machine running a water process yields no
     * empty bucket.
     */
    public List<Portion> roll(ProcessDefinition process, Random random, boolean watered) {
        List<Portion> made = new ArrayList<>();
        boolean takesWater = takesWater(process);
        for (Product product : process.outputs()) {
            // The bucket is dropped only when the machine is watered and the process really took
            // water.
            if (watered && takesWater && BUCKET.equals(product.ref())) {
                continue;
            }
            // nextDouble is below 1, so a chance of 1.0 always yields and 0.0 never does.
            if (random.nextDouble() < product.chance()) {
                made.add(new Portion(product.ref(), product.amount()));
            }
        }
        return made;
    }

    /** True when the products fit into the output slots right now. */
    public boolean fits(List<Stack> outputs, List<Portion> products) {
        return plan(outputs, products).isPresent();
    }

    public Step tick(MachineState state, Random random) {
        return tick(state, random, false);
    }

    /**
     * Advances one game tick. Once a process has run its time, its products are rolled exactly
     * once and parked in the machine state, so a machine that waits for room never rolls the same
     * cycle over and over.
     */
    public Step tick(MachineState state, Random random, boolean watered) {
        if (state.processId() == null) {
            Optional<ProcessDefinition> next = select(state, watered);
            if (next.isEmpty()) {
                return Step.IDLE;
            }
            state.start(next.get().id());
        }
        Optional<ProcessDefinition> current = catalog.process(state.processId());
        // Checked every tick, so taking an input out mid-cycle drops the progress. A process id
        // missing from the catalog also stops the machine.
        if (current.isEmpty() || !supplied(current.get(), state, watered)) {
            state.stop();
            return Step.IDLE;
        }
        ProcessDefinition process = current.get();
        // With ticks = 3, the first two ticks return RUNNING and the third reaches 3 and completes
        // on that same tick. A restored progress at or past ticks goes straight to the roll.
        if (state.progress() < process.ticks()) {
            state.advance();
            if (state.progress() < process.ticks()) {
                return Step.RUNNING;
            }
        }
        if (state.pending() == null) {
            state.setPending(roll(process, random, watered));
        }
        // A blocked machine keeps its progress and parked products, but its inputs are still
        // rechecked every tick.
        if (!fits(state.outputs(), state.pending())) {
            return Step.BLOCKED;
        }
        // Inputs are taken only after fits succeeded, so a cycle never consumes without
        // depositing.
        consume(process, state, watered);
        deposit(state.outputs(), state.pending());
        state.stop();
        return Step.COMPLETED;
    }

    /**
     * For example, lines IRON_ORE:2 and IRON_ORE:1 become IRON_ORE:3.
     */
    private Map<ItemRef, Integer> required(ProcessDefinition process) {
        Map<ItemRef, Integer> need = new LinkedHashMap<>();
        for (Portion input : process.inputs()) {
            need.merge(input.ref(), input.amount(), Integer::sum);
        }
        return need;
    }

    private void consume(ProcessDefinition process, MachineState state, boolean watered) {
        for (Map.Entry<ItemRef, Integer> need : required(process).entrySet()) {
            if (watered && WATER_BUCKET.equals(need.getKey())) {
                continue;
            }
            take(state.inputs(), need.getKey(), need.getValue());
        }
        if (process.fuel()) {
            takeFuel(state.fuel());
        }
    }

    private static void take(List<Stack> slots, ItemRef ref, int amount) {
        int left = amount;
        for (Stack slot : slots) {
            if (left == 0) {
                return;
            }
            if (ref.equals(slot.ref()) && slot.count() > 0) {
                int taken = Math.min(left, slot.count());
                // The slot keeps its ref at count 0, and plan treats such a slot as empty.
                slot.set(ref, slot.count() - taken);
                left -= taken;
            }
        }
    }

    private void takeFuel(List<Stack> slots) {
        for (Stack slot : slots) {
            // Only the first slot holding a burnable item loses one.
            if (slot.ref() != null && slot.count() > 0 && fuels.contains(slot.ref())) {
                slot.set(slot.ref(), slot.count() - 1);
                return;
            }
        }
    }

    private static int count(List<Stack> slots, ItemRef ref) {
        int total = 0;
        for (Stack slot : slots) {
            if (ref.equals(slot.ref())) {
                total += slot.count();
            }
        }
        return total;
    }

    private int fuelCount(List<Stack> slots) {
        int total = 0;
        for (Stack slot : slots) {
            if (slot.ref() != null && fuels.contains(slot.ref())) {
                total += slot.count();
            }
        }
        return total;
    }

    private void deposit(List<Stack> outputs, List<Portion> products) {
        // Only called right after fits on the same slots, so the plan is present.
        for (Placement placement : plan(outputs, products).orElseThrow()) {
            Stack slot = outputs.get(placement.index());
            slot.set(placement.ref(), slot.count() + placement.amount());
        }
    }

    /** Plans the placement of all products on copies of the slots, or nothing when they do not fit. */
    private Optional<List<Placement>> plan(List<Stack> outputs, List<Portion> products) {
        int size = outputs.size();
        ItemRef[] refs = new ItemRef[size];
        int[] counts = new int[size];
        for (int i = 0; i < size; i++) {
            Stack slot = outputs.get(i);
            // A slot with a ref but count 0 counts as empty.
            if (slot.ref() != null && slot.count() > 0) {
                refs[i] = slot.ref();
                counts[i] = slot.count();
            }
        }
        List<Placement> placements = new ArrayList<>();
        for (Portion product : products) {
            // The limit is at least 1, so a zero or negative limit cannot stop placement.
            int limit = Math.max(1, stackLimit.applyAsInt(product.ref()));
            int left = product.amount();
            for (int i = 0; i < size && left > 0; i++) {
                // Matching stacks are topped up first, then empty slots are used. With a limit of
                // 64, a slot holding 60 and 10 new items gives 4 to that slot and 6 to an empty
                // one.
                if (product.ref().equals(refs[i]) && counts[i] < limit) {
                    int added = Math.min(limit - counts[i], left);
                    counts[i] += added;
                    left -= added;
                    placements.add(new Placement(i, product.ref(), added));
                }
            }
            for (int i = 0; i < size && left > 0; i++) {
                if (refs[i] == null) {
                    int added = Math.min(limit, left);
                    refs[i] = product.ref();
                    counts[i] = added;
                    left -= added;
                    placements.add(new Placement(i, product.ref(), added));
                }
            }
            // Products are planned in order on the copies, so later products see earlier
            // placements. Any leftover fails the whole plan.
            if (left > 0) {
                return Optional.empty();
            }
        }
        return Optional.of(placements);
    }
}
