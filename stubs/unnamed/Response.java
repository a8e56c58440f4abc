// Stand-in for an HTTP response type (OkHttp's Response), named by the unused Interceptor in package
// unnamed. No member of it is used.
package unnamed;

public final class Response {
}
