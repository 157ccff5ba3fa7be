/*
 * A function with no arguments that returns a result of type R.
 */
package ads;

public interface NoArgFunction<R> {

    R invoke();
}
