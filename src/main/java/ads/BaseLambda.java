/*
 * Base class for functions that records how many arguments they take.
 */
package ads;

public abstract class BaseLambda {

    public final int arity;

    protected BaseLambda(int arity) {
        this.arity = arity;
    }
}
