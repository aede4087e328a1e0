/*
 * One method, supplying a ready Authorization header value for requests.
 */
package obnonex.connectivity;

public interface BasicAuthentication {

    /**
     * @return the value of an Authorization header.
     */
    String basicAuthFormat();
}
