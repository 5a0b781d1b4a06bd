/*
 * Gson fills these fields by name; getPayload is null without a "payload" key, and a missing code
 * reads 0.
 */
package common.sdk.model;

/** A pushed message: {"payload":{"code":7,"msg":"hi"}}. */
public class ServerPushMessage {
    Payload payload;

    public Payload getPayload() {
        return payload;
    }

    public static class Payload {
        int code;
        String msg;

        public int getCode() {
            return code;
        }

        public String getMsg() {
            return msg;
        }
    }
}
