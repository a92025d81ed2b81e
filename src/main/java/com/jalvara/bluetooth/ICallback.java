/*
 * Declares a single callback method taking no arguments and returning nothing.
 */
package com.jalvara.bluetooth;

interface ICallback {
    void callback ();
}
