/*
 * Holds a done callback, fixed at construction, for the code that later runs it.
 */
package com.velritra;

public class KdTimer {

    private final MyCallback doneCallback;

    public KdTimer(MyCallback doneCallback) {
        this.doneCallback = doneCallback;
    }

    public MyCallback getDoneCallback() {
        return doneCallback;
    }
}
