/*
 * Runs the shared Client tests on the DK Client, expecting the plain Android Application class.
 */
package com.dalvitor.firepiece.dk;

import android.app.Application;

import com.dalvitor.firepiece.AbstractClientTest;

/** The DK Client does not hand onStop on to the platform SDK. */
public class DkClientTest extends AbstractClientTest {
    public DkClientTest() {
        super(Client.class, Application.class, false);
    }
}
