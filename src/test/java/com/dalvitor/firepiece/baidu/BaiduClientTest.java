package com.dalvitor.firepiece.baidu;

import com.dalvitor.firepiece.ClientJobs;

public class BaiduClientTest extends ClientJobs {
    public BaiduClientTest() {
        super(Client.class, MyApplication.class, true);
    }
}
