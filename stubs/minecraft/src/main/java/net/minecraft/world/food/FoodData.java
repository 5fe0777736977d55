// Stand-in for FoodData (Minecraft); only what Brivarix uses.
package net.minecraft.world.food;

public class FoodData {

    private int foodLevel = 20;
    private float saturationLevel = 5f;

    public int getFoodLevel() { return foodLevel; }

    public float getSaturationLevel() { return saturationLevel; }
}
