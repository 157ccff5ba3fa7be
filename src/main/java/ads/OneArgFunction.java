/*
 * A function taking one argument of type P and returning a result of type R.
 */
package ads;

public interface OneArgFunction<P, R> {

    R invoke(P p);
}
