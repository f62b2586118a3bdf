/*
 * Single-method callback that hands a NetworkResponse to its implementer.
 */
package com.ralleto.e;

public interface ErrorListener {

    public void onError(NetworkResponse response);

}
