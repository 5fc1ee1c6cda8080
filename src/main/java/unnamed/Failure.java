/*
 * Wraps a non-null Throwable as a value: the constructor throws NullPointerException on null.
 * Equality compares the wrapped exceptions with VpnHelpers.objectsEqual, and the hash is the
 * exception's own hash.
 */
package unnamed;

import java.io.Serializable;

public final class Failure implements Serializable {
   public final Throwable exception;

   public Failure(Throwable exception) {
      exception.getClass();
      this.exception = exception;
   }

   @Override
   public final boolean equals(Object other) {
      boolean result;
      if (other instanceof Failure) {
         Throwable otherException = ((Failure) other).exception;
         if (VpnHelpers.objectsEqual(this.exception, otherException)) {
            result = true;
            return result;
         }
      }

      result = false;
      return result;
   }

   @Override
   public final int hashCode() {
      return this.exception.hashCode();
   }

   @Override
   public final String toString() {
      return "Failure(" + this.exception + ")";
   }
}
