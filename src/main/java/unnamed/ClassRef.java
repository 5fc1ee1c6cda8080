/*
 * Adapts a java.lang.Class to TypeRef; javaClass returns exactly the class it was built with.
 */
package unnamed;

public final class ClassRef implements TypeRef {
    public final Class jClass;

    public ClassRef(Class jClass) {
        this.jClass = jClass;
    }

    @Override
    public final Class javaClass() {
        return this.jClass;
    }
}
