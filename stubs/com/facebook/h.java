// Stand-in for the Facebook SDK's FacebookCallback under the short name the code calls (h):
// a() = onCancel, a(j) = onError, a(Object) = onSuccess with the result (a share.c.a from the
// share dialog, a login.LoginResult from the login button).
package com.facebook;

public interface h {

    void a();

    void a(j error);

    void a(Object result);
}
