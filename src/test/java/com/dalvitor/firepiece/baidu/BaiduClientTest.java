/*
 * Runs the shared Client tests on the Baidu Client, under MyApplication, with onStop forwarded.
 */
package com.dalvitor.firepiece.baidu;

import com.dalvitor.firepiece.AbstractClientTest;

public class BaiduClientTest extends AbstractClientTest {
    public BaiduClientTest() {
        super(Client.class, MyApplication.class, true);
    }
}
