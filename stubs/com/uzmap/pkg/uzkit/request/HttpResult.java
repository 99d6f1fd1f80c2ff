/*
 * Stand-in for the hybrid-app engine's request result: the reply body, blank on a failure.
 */
package com.uzmap.pkg.uzkit.request;

public class HttpResult {

    public String data;
}
