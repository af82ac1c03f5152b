package com.velritra;

/**
 * A single method, so a lambda or a method reference can implement it, as the tests do.
 */
public interface MyCallback {
    void callback();
}
