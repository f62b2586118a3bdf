/*
 * Callback carrying a success flag and a message string.
 */
package com.ralleto.g;

public interface ResultListener {

    public void onResult(boolean status, String message);

}
