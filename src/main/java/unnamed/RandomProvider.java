package unnamed;

import java.util.Random;

/** A {@link RandomBase} backed by a {@link Random}. */
public abstract class RandomProvider extends RandomBase {
  /** Returns the backing {@link Random}. */
  public abstract Random getRandom();

  /**
   * Passes 0 to the base constructor, and randomness comes from getRandom().
   */
  public RandomProvider() {
    super(0);
  }
}
