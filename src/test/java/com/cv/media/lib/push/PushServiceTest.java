/*
 * Runs a real mosquitto broker on a free local port and drives PushService through its binder stub
 * under Robolectric. A fake client queues every state code and every "code+msg" text it receives,
 * and await scans that queue for an expected event. The tests check logging while debug is on,
 * delivery from all six topics, and keeping or replacing the connection. They also check failure
 * on an empty or unreachable broker list.
 */
package com.cv.media.lib.push;

import static com.cv.media.lib.push.PushMqttClient.*;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import android.os.IBinder;
import android.os.RemoteException;

import com.google.gson.Gson;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLog;

import java.net.ServerSocket;
import java.util.*;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    static Process broker;
    static String url;

    /**
     * recvMsg records its event before throwing. linkToDeath keeps the recipient so binderDied can
     * be fired by hand.
     */
    static class Client extends IPushClient.Stub {
        final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<>();

        public void stateChange(int state) { events.add(state); }

        public void recvMsg(int code, String msg) throws RemoteException {
            events.add(code + msg);
            throw new RemoteException(); // as if it died during delivery
        }

        IBinder.DeathRecipient death;

        public void linkToDeath(IBinder.DeathRecipient r, int flags) { death = r; }

        void await(Object event) throws Exception {
            Object e;
            // Skips other events. Awaiting 2 with queue [1, 2] drops 1, and a 10 second silence
            // yields null, which fails the assert.
            do e = events.poll(10, SECONDS); while (e != null && !e.equals(event));
            assertEquals(event, e);
        }
    }

    @BeforeClass
    public static void startBroker() throws Exception {
        // Port 0 gets a free port from the OS; it is closed so mosquitto can bind it.
        ServerSocket free = new ServerSocket(0);
        free.close();
        url = "tcp://127.0.0.1:" + free.getLocalPort();
        // Waits for mosquitto's stderr line ending " running" so connects do not race its
        // start-up.
        broker = new ProcessBuilder("/usr/sbin/mosquitto", "-p", "" + free.getLocalPort()).start();
        while (!broker.errorReader().readLine().endsWith(" running")) ;
    }

    @AfterClass
    public static void stopBroker() { broker.destroy(); }

    /**
     * id fills both androidId (the MQTT client id) and vnoId, so "a" gives topics under "a/b/";
     * dir "target" holds Paho's file persistence.
     */
    static PushParam param(String id) {
        return new Gson().fromJson("{brokers:['" + url + "'],androidId:" + id + ",vnoId:" + id
                + ",brandId:b,appId:app,jonitAppId:j,appVersion:1,language:en,mac:m,accountId:acc,token:t,dir:target}", PushParam.class);
    }

    static IPushServer bind(PushService service) {
        return IPushServer.Stub.asInterface(service.onBind(null));
    }

    static Client connect(IPushServer server, String id) throws Exception {
        Client client = new Client();
        server.connect(client, param(id));
        client.await(STATE_CONNECTED);
        return client;
    }

    @Test
    public void lifecycleLogsUntilDebugOffAndDestroyDisconnects() throws Exception {
        // Built without create, so debug is set before create and startCommand. Only those two log
        // lines may appear, since debug is off before connect.
        var c = Robolectric.buildService(PushService.class);
        var server = bind(c.get());
        server.setDebug(true);
        c.create().startCommand(0, 1);
        server.setDebug(false);
        var client = connect(server, "e");
        c.destroy();
        client.await(STATE_DISCONNECTED);
        assertEquals(List.of("Push service create", "Push service onStartCommand"),
                ShadowLog.getLogsForTag("Push").stream().map(l -> l.msg).toList());
    }

    @Test
    public void connectPassesEachTopicsMessages() throws Exception {
        var client = connect(bind(Robolectric.setupService(PushService.class)), "a");
        var pub = new MqttClient(url, "pub", new MemoryPersistence());
        pub.connect();
        // The six names the service builds from param("a").
        for (String t : List.of("a/b/app", "a/b/j", "a/b/app/1", "a/b/app/en", "device/m", "account/acc")) {
            pub.publish(t, "{\"payload\":{\"code\":7,\"msg\":\"hi\"}}".getBytes(), 1, true); // retained: may precede the subscription
            client.await("7hi");
        }
    }

    @Test
    public void connectAgainKeepsOrReplacesConnection() throws Exception {
        var service = Robolectric.setupService(PushService.class);
        var server = bind(service);
        var client = connect(server, "b");
        var first = service.pmc;
        // An equal param must keep the same connection object.
        server.connect(client, param("b"));
        assertSame(first, service.pmc);
        var other = connect(server, "c");
        client.death.binderDied();
        // A dead older client must not unregister the newer one.
        assertSame(other, service.IClient);
        var p = param("d");
        p.brokers = List.of();
        assertThrows(RemoteException.class, () -> server.connect(client, p));
        // Nothing listens on port 1, so the client sees connecting and then disconnected.
        p.brokers = List.of("tcp://127.0.0.1:1");
        server.connect(client, p);
        client.await(STATE_CONNECTING);
        client.await(STATE_DISCONNECTED);
    }
}
