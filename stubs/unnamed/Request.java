// Stand-in for an HTTP request type (OkHttp's Request), named by the unused Interceptor in package
// unnamed. No member of it is used.
package unnamed;

public final class Request {
}
