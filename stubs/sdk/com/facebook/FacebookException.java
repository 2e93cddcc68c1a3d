// Stand-in for the Facebook SDK (not on any registry here): the unchecked error a log-in reports.
package com.facebook;

public class FacebookException extends RuntimeException {

    private static final long serialVersionUID = 1L;
}
