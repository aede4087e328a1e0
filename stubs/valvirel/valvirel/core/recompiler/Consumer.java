// Stand-in for the bytecode recompiler's consumers, which rewrite the classes the application
// loads. With no recompiler, a consumer is only made and kept.
package valvirel.core.recompiler;

public abstract class Consumer {

    /**
     * @return a new instance of the consumer class, or null when it cannot be made
     */
    public static Consumer load(Class<? extends Consumer> consumerClass) {
        try {
            return consumerClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
