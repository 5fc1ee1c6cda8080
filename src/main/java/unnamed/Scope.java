package unnamed;

public interface Scope {
    Context2 context();
}
