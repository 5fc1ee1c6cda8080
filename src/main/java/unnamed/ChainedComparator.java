package unnamed;

import java.util.Comparator;

/**
 * Orders entries by a primary comparator and, where it finds them equal, by the entries' keys.
 */
public final class ChainedComparator implements Comparator {
  public final AppLabelComparator primary;

  public ChainedComparator(AppLabelComparator primary) {
    super();
    this.primary = primary;
  }

  @Override
  public final int compare(Object a1, Object a2) {

    int order = primary.compare(a1, a2);
    if (order != 0) {
      return order;
    } else {
      // Ties fall back to the keys' natural order. Both arguments must be KeyedValue with mutually
      // Comparable keys, or a ClassCastException is thrown.
      return ((KeyedValue) a1).key.compareTo(((KeyedValue) a2).key);
    }
  }
}
