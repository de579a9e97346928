package unnamed;

/**
 * Each step returns a Chainable, so calls can be strung together.
 */
public interface Chainable {
    public abstract Chainable chainStart();

    public abstract Chainable chainNext();

    public abstract Chainable chainEnd();

    public abstract Chainable chainReset();
}
