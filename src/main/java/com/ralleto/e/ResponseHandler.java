/*
 * Callback that turns a status code and raw text into a NetworkResponse; UpdateNotifier's returns
 * null.
 */
package com.ralleto.e;

public interface ResponseHandler {

 public NetworkResponse handle(int statusCode, String rawData);

}
