/*
 * Calls PassengerApi directly and checks the Response it returns, whose isOk and getStatus reflect
 * both the server's envelope and transport errors. A verified passenger from StandIn supplies the
 * token and server id. An unknown mobile yields NotFound, a wrong code NotAcceptable and an
 * unreachable host CommunicationFailure. The last test checks that cancelRequests ends an
 * in-flight upload carrying the same tag object.
 */
package taxi.shiraz.passenger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicReference;

import taxi.shiraz.passenger.api.PassengerApi;
import taxi.shiraz.passenger.models.TblPassenger;
import taxi.shiraz.shared_module.api.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** PassengerApi against the stand-in server: the envelope, statuses and cancelling by tag. */
@RunWith(RobolectricTestRunner.class)
public class PassengerApiTest {

    @Before
    public void setUp() throws Exception {
        StandIn.server();
        StandIn.host();
    }

    @Test
    public void registerVerifyWithPrintedCodeAndReadProfile() {
        TblPassenger passenger = StandIn.verifiedPassenger();
        Response profile = PassengerApi.getProfile(passenger.getToken(), passenger.getServerId());
        assertTrue(profile.isOk());
        // The profile is read with the token and server id from verification, and its mobile field
        // must equal the registered number.
        assertEquals(passenger.getMobile(), profile.getString("mobile"));
    }

    @Test
    public void statusesMapFromTheEnvelopeAndTheTransport() {
        // A fresh mobile has no account, so the server's envelope gives NotFound rather than a
        // transport failure.
        Response unknown = PassengerApi.login(StandIn.newMobile());
        assertFalse(unknown.isOk());
        assertEquals(Response.StatusCode.NotFound, unknown.getStatus());

        TblPassenger passenger = StandIn.verifiedPassenger();
        // 99999x is not the code that was sent, so verification is refused as NotAcceptable.
        assertEquals(Response.StatusCode.NotAcceptable, PassengerApi.verifyCode("99999x", passenger.getServerId()).getStatus());

        System.setProperty("passenger.baseUrl", "http://127.0.0.1:1/v1/passenger");
        // With port 1 unreachable there is no envelope at all, and the transport error maps to
        // CommunicationFailure.
        assertEquals(Response.StatusCode.CommunicationFailure, PassengerApi.login("09170000000").getStatus());
    }

    @Test
    public void cancelRequestsEndsTheCallsUnderItsTag() throws Exception {
        File file = File.createTempFile("avatar", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
        // Port 0 picks a free port; the socket accepts the connection but never answers, so the
        // upload blocks until it is cancelled.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            System.setProperty("passenger.baseUrl", "http://127.0.0.1:" + silent.getLocalPort() + "/v1/passenger");
            Object tag = new Object();
            AtomicReference<Response> result = new AtomicReference<>();
            // The upload blocks, so it runs on its own thread and hands its Response back through
            // the AtomicReference.
            Thread upload = new Thread(() -> result.set(PassengerApi.uploadAvatar("token", "1", file, tag)));
            upload.start();
            Socket accepted = silent.accept();   // the request is in flight, and never answered
            PassengerApi.cancelRequests(tag);
            // Waits at most 5 s; if the cancel had not ended the call, result would still be null
            // and the assertion below would throw.
            upload.join(5000);
            // The accepted socket is closed only after the join, so the failure must come from the
            // cancel and not from the peer hanging up.
            accepted.close();
            assertEquals(Response.StatusCode.CommunicationFailure, result.get().getStatus());
        }
    }
}
