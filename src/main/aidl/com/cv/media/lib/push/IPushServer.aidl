package com.cv.media.lib.push;

import com.cv.media.lib.push.PushParam;

interface IPushServer {
    void setDebug(boolean b);
    void connect(IPushClient iclient, in PushParam pp);
}
