/*
 * A one-method hook, usable as a lambda, that receives each response of type T.
 */
package obnonex.controller.messages;

/**
 * Sees a response before it is handled.
 */
public interface UnderstandsResponse<T> {

    void consider(T response);
}
