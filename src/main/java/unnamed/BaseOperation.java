package unnamed;

public abstract class BaseOperation extends Base2 implements Handle {
    /**
     * Every operation builds its Base2 part with argument 0.
     */
    protected BaseOperation() {
        super(0);
    }
}
