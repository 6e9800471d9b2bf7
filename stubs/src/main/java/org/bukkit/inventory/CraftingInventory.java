package org.bukkit.inventory;

/** Stand-in for Paper's {@code CraftingInventory}: slot 0 is the result, then the matrix (4 or 9 slots). */
public class CraftingInventory extends Inventory {
    private Recipe recipe;

    public CraftingInventory(InventoryHolder holder, int matrixSize) {
        super(holder, matrixSize + 1, null);
    }

    public ItemStack getResult() {
        return getItem(0);
    }

    public void setResult(ItemStack result) {
        setItem(0, result);
    }

    public ItemStack[] getMatrix() {
        ItemStack[] matrix = new ItemStack[getSize() - 1];
        for (int i = 0; i < matrix.length; i++) {
            matrix[i] = getItem(i + 1);
        }
        return matrix;
    }

    /** The recipe the matrix makes, null when none. */
    public Recipe getRecipe() {
        return recipe;
    }

    /** The host sets the recipe it matched, as the server does. */
    public void standInSetRecipe(Recipe recipe) {
        this.recipe = recipe;
    }
}
