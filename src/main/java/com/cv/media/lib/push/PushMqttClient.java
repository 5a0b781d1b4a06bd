/*
 * Wraps a Paho async MQTT client for one broker. The constructor builds the login and six topic
 * names from the caller's ids. connect() gives a stream that, once subscribed on an io thread,
 * publishes connecting and blocks until the broker accepts, then carries pushed messages. Paho
 * then calls back here: connectComplete subscribes and publishes connected, connectionLost
 * publishes connecting while reconnect retries, and messageArrived parses each payload. state
 * replays its latest value to late watchers.
 */
package com.cv.media.lib.push;

import com.google.gson.Gson;

import common.sdk.model.ServerPushMessage;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.*;

import org.eclipse.paho.client.mqttv3.*;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;

/** One MQTT connection to a push broker, its state and its pushed messages. */
public class PushMqttClient implements MqttCallbackExtended {
    public static final int STATE_DISCONNECTED = 0, STATE_CONNECTING = 1, STATE_CONNECTED = 2;

    /**
     * Serialized because onNext comes both from Paho callback threads and from callers of connect
     * and close.
     */
    final Subject<Integer> state = BehaviorSubject.createDefault(STATE_DISCONNECTED).toSerialized();
    final PublishSubject<ServerPushMessage> messages = PublishSubject.create();
    final MqttConnectOptions options = new MqttConnectOptions();
    final MqttAsyncClient client;
    final String[] topics;

    public PushMqttClient(String broker, String mac, String androidId, String vnoId, String brandId, String appId,
            String appVersion, String loginId, String accountId, String accountType, String language, String tokenType,
            String token, String authParams, String dir, String jonitAppId) throws MqttException {
        client = new MqttAsyncClient(broker, androidId, new MqttDefaultFilePersistence(dir));
        client.setCallback(this);
        // Null fields become "null", so loginId "u", accountId "acc" and the rest null give
        // "u|acc|null|null|null".
        options.setUserName(String.join("|", loginId, accountId, accountType, tokenType, authParams));
        options.setPassword(token.toCharArray());
        options.setAutomaticReconnect(true);
        String brand = vnoId + "/" + brandId + "/", app = brand + appId;
        // vnoId "a", brandId "b", appId "app", jonitAppId "j", appVersion "1", language "en", mac
        // "m", accountId "acc" give "a/b/app", "a/b/j", "a/b/app/1", "a/b/app/en", "device/m",
        // "account/acc".
        topics = new String[]{app, brand + jonitAppId, app + "/" + appVersion, app + "/" + language, "device/" + mac, "account/" + accountId};
    }

    public Observable<Integer> watchState() {
        return state;
    }

    public Observable<ServerPushMessage> connect() {
        // messages is subscribed before the connect action runs, so nothing pushed after
        // connecting is lost. Finishing the action does not end the stream; only an error does.
        return messages.mergeWith(Completable.fromAction(() -> {
            state.onNext(STATE_CONNECTING);
            // A refused connect throws here and becomes the error that sets disconnected.
            client.connect(options).waitForCompletion();
        })).doOnError(e -> state.onNext(STATE_DISCONNECTED)).subscribeOn(Schedulers.io());
    }

    public void close(boolean force) throws MqttException {
        // Zero timeouts and no DISCONNECT packet, so teardown does not wait on the broker.
        client.disconnectForcibly(0, 0, false);
        client.close();
        state.onNext(STATE_DISCONNECTED);
    }

    @Override
    public void connectComplete(boolean reconnect, String serverURI) {
        try {
            // Runs on every reconnect too, with QoS 1 per topic. A failure errors messages for
            // good, ending every connect() stream.
            client.subscribe(topics, new int[]{1, 1, 1, 1, 1, 1});
            state.onNext(STATE_CONNECTED);
        } catch (MqttException e) {
            messages.onError(e);
        }
    }

    @Override
    public void connectionLost(Throwable cause) {
        // Connecting, not disconnected, since automatic reconnect is on.
        state.onNext(STATE_CONNECTING);
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        messages.onNext(new Gson().fromJson(new String(message.getPayload()), ServerPushMessage.class));
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }
}
