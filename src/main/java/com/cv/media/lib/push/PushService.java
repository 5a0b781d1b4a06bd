/*
 * Runs an Android service whose binder lets a client start an MQTT push connection and receive its
 * state changes and messages through callbacks. Each connect call stores the calling client, keeps
 * the existing PushMqttClient when the new PushParam equals the stored one, and otherwise closes
 * it and builds a new one. The state and message subscriptions are shared fields, created only
 * when null. Clearing them lets the next connect resubscribe. Destroying the service closes the
 * MQTT client and disposes both subscriptions.
 */
package com.cv.media.lib.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import common.sdk.model.ServerPushMessage;

import io.reactivex.disposables.Disposable;

import java.util.Objects;

public class PushService extends Service {
    /**
     * Single binder handed to every bind; its methods read and write the service fields below.
     */
    PushServer IServer = new PushServer();
    /**
     * Latest client to connect; replaced on each connect, nulled when that client dies, and read
     * by the subscription lambdas.
     */
    IPushClient IClient;

    /**
     * Parameters of the current pmc, compared by Objects.equals to decide whether pmc can be
     * reused.
     */
    PushParam pp;
    PushMqttClient pmc;

    /**
     * A null disposable means that subscription is not active yet and connect will create it.
     */
    Disposable connectDisposable;
    Disposable stateDisposable;

    @Override
    public IBinder onBind(Intent intent) {
        return IServer.asBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PusherManager.getInstance().log("Push service create");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PusherManager.getInstance().log("Push service onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        PusherManager.getInstance().log("Push service destroy");
        super.onDestroy();

        closeClient();
    }

    /**
     * pmc is nulled in finally so a later connect builds a fresh client even when close throws;
     * nulling the disposables lets that connect resubscribe.
     */
    private void closeClient()
    {
        try {
            pmc.close(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            pmc = null;
        }

        if(connectDisposable!=null) connectDisposable.dispose();
        if(stateDisposable!=null)   stateDisposable.dispose();

        connectDisposable = null;
        stateDisposable = null;
    }

    class PushServer extends IPushServer.Stub {

        @Override
        public void setDebug(boolean b) throws RemoteException {
          PusherManager.getInstance().setDebug(b);
        }

        @Override
        public synchronized void connect(IPushClient iclient, PushParam pp) throws RemoteException {
            IClient = iclient;
            IClient.asBinder().linkToDeath(new IBinder.DeathRecipient() {
                @Override
                public void binderDied() {
                    PusherManager.getInstance().log("Server: client death!!!!!!!");
                    iclient.asBinder().unlinkToDeath(this, 0);
                    // A stale client dying after a newer one connected must not clear the newer
                    // client.
                    if (IClient != iclient) return;
                    IClient = null;

                    // Only the state subscription is dropped; pmc and its message subscription
                    // keep running, and messages are skipped while no client is set.
                    if(stateDisposable!=null)
                        stateDisposable.dispose();
                    stateDisposable = null;
                }
            }, 0);

            try {
                PusherManager.getInstance().log("Server: handle connection");

                // On the first connect the stored pp is null, so params differ, but pmc is also
                // null and nothing is closed.
                if(!Objects.equals(PushService.this.pp, pp))
                {
                    if(pmc!=null)
                    {
                        PusherManager.getInstance().log("Server: PushParam changed, close old pmc");
                        closeClient();
                    }
                }

                PushService.this.pp = pp;

                if (pmc == null) {
                    PusherManager.getInstance().log("Server: need to new a pmc");

                    // Only the first broker in the list is used; an empty list throws here and is
                    // reported through the catch below.
                    pmc = new PushMqttClient(
                            PushService.this.pp.brokers.get(0),
                            PushService.this.pp.mac,
                            PushService.this.pp.androidId,
                            PushService.this.pp.vnoId,
                            PushService.this.pp.brandId,
                            PushService.this.pp.appId,
                            PushService.this.pp.appVersion,
                            PushService.this.pp.loginId,
                            PushService.this.pp.accountId,
                            PushService.this.pp.accountType,
                            PushService.this.pp.language,
                            PushService.this.pp.tokenType,
                            PushService.this.pp.token,
                            PushService.this.pp.authParams,
                            PushService.this.pp.dir,
                            PushService.this.pp.jonitAppId);
                } else {
                    PusherManager.getInstance().log("Server: still use old pmc cause everything not changed");
                }

                if (stateDisposable == null) {
                    stateDisposable = pmc.watchState()
                            .subscribe((state) -> {
                                        // Copying IClient to a local keeps a concurrent death from
                                        // nulling it between the check and the call.
                                        IPushClient client = IClient;
                                        // A client that fails the alive and ping checks gets no
                                        // state update.
                                        if (client != null && client.asBinder().isBinderAlive() && client.asBinder().pingBinder()) {
                                            client.stateChange(state);
                                        }
                                    },
                                    (error) -> PusherManager.getInstance().log("Server: push state fail:" + error.getMessage()));
                }

                // connectDisposable survives client death, so a reconnecting client reuses the
                // same message stream.
                if (connectDisposable == null) { //only watch once
                    connectDisposable = pmc.connect()
                            .subscribe((msg) -> {
                                IPushClient client = IClient;
                                if (client != null && client.asBinder().isBinderAlive() && client.asBinder().pingBinder()) {
                                    try {
                                        // The payload's code and text are forwarded to the client;
                                        // a RemoteException only skips that message.
                                        client.recvMsg(msg.getPayload().getCode(), msg.getPayload().getMsg());
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, (error) -> PusherManager.getInstance().log("Server: push msg fail:" + error.getMessage()));
                }

                PusherManager.getInstance().log("Server: handle connection done");
            }
            catch(Exception e)
            {
                PusherManager.getInstance().log("Server: handle connection fail: " + e.getMessage());
                // Any failure is rethrown as a RemoteException carrying the message, so the remote
                // caller sees it, while the death link registered above stays in place.
                throw new RemoteException(e.getMessage());
            }
        }
    }
}
