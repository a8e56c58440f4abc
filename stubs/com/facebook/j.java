// Stand-in for the Facebook SDK's FacebookException under the short name the code calls (j).
package com.facebook;

public class j extends RuntimeException {

    public j(String message) {
        super(message);
    }
}
