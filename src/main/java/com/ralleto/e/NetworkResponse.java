/*
 * Holds a response body and a state code, which setState sets to 2 for true and 1 for false.
 */
package com.ralleto.e;

public class NetworkResponse {

    public int state = 1;
    public String body;

    public void setBody(String body) {
        this.body = body;
    }

    public void setState(boolean state) {
        this.state = state ? 2 : 1;
    }

}
