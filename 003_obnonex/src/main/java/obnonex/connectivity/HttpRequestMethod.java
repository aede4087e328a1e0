/*
 * The HTTP verbs used; each constant's name is passed as the request method.
 */
package obnonex.connectivity;

public enum HttpRequestMethod {
    GET,
    PUT,
    POST
}
