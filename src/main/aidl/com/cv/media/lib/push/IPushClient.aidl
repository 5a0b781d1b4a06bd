package com.cv.media.lib.push;

interface IPushClient {
    void stateChange(int state);
    void recvMsg(int code, String msg);
}
