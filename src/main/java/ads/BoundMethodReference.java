/*
 * A function bound to one method of a fixed receiver. toString shows its owner, method name and
 * signature, for example "Owner::name (I)V".
 */
package ads;

/**
 * A function that calls one method on a bound receiver.
 */
public abstract class BoundMethodReference extends BaseLambda {

    protected final Object receiver;
    private final Class<?> owner;
    private final String name;
    private final String signature;

    protected BoundMethodReference(int arity, Object receiver, Class<?> owner, String name, String signature) {
        super(arity);
        this.receiver = receiver;
        this.owner = owner;
        this.name = name;
        this.signature = signature;
    }

    @Override
    public String toString() {
        return owner.getSimpleName() + "::" + name + " " + signature;
    }
}
