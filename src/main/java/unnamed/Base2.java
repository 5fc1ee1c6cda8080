package unnamed;

public abstract class Base2 {
    public Base2(int flags) {
    }
}
