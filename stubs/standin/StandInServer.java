/*
 * STAND-IN for the taxi company's servers, which cannot be had here: the passenger API under
 * /v1/passenger, the ride dispatcher that commands the drivers' apps, the SMS gateway and the bank's
 * payment pages, plus an embedded MQTT broker (moquette) for ride events. It listens on 127.0.0.1
 * only and keeps its state in memory. Verification codes are printed (the SMS gateway's place);
 * payment pages always answer unpaid. The operator dispatches rides from the console (see HELP) and
 * a test makes the same calls. Run: see README.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.InterceptHandler;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

public class StandInServer {

    static final String HELP = "commands: assign <sid> | nodriver <sid> | finish <sid> | cancel <sid> | credit <passengerId> <amount> | reply <passengerId> <text> | rides | quit";
    static final String CLIENT_NAME = "passenger-android";
    static final String AES_PASSPHRASE = "YOUR_AES_PASSPHRASE";
    static final String MQTT_USER = "broker";
    static final String MQTT_PASSWORD = "MQTT_PASSWORD";
    /** Discount codes the server knows, and the percent each takes off. */
    static final Map<String, Integer> DISCOUNTS = Collections.singletonMap("RANDO20", 20);

    public static class Passenger {
        public String id, mobile, fullName, referralCode, token, pendingCode, pendingMobile, email;
        public String avatarUrl;
        byte[] avatar;
        long birthDate;
        int sex, balance, freeTrips;
        final List<JsonObject> favorites = new ArrayList<>();
        final List<JsonObject> messages = new ArrayList<>();
        final List<JsonObject> transactions = new ArrayList<>();
    }

    public static class Ride {
        public String sid, passengerId, originAddress, destinationAddress;
        public double originLat, originLng, destinationLat, destinationLng;
        public int price, priceWithDiscount;
        /** created, assigned, nodriver, finished, cancelled, cancelledByDriver */
        public String status = "created";
        public boolean paid, voted;
        int paymentType;
        long startTime;
        Driver driver;
    }

    static class Driver {
        String fullName, carNumber, mobile, carModel, carColor;
        double lat, lng;
        boolean busy;
        /** the driver's photo: a PNG of one solid colour, one colour a driver */
        byte[] photo;

        Driver(String fullName, String carNumber, String mobile, String carModel, String carColor, double lat, double lng, int rgb) {
            this.fullName = fullName;
            this.carNumber = carNumber;
            this.mobile = mobile;
            this.carModel = carModel;
            this.carColor = carColor;
            this.lat = lat;
            this.lng = lng;
            BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 96; x++) {
                for (int y = 0; y < 96; y++) image.setRGB(x, y, rgb);
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "png", png);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            photo = png.toByteArray();
        }
    }

    final Map<String, Passenger> passengers = new LinkedHashMap<>();
    public final Map<String, Ride> rides = new LinkedHashMap<>();
    final List<Driver> drivers = new ArrayList<>();
    final List<String> output = Collections.synchronizedList(new ArrayList<String>());
    final PrintStream out;
    final Random random = new Random();
    int nextId = 1000, nextMid = 1;
    HttpServer http;
    Server broker;
    int httpPort, mqttPort;

    int updateStatus, versionCode;
    byte[] apk = new byte[0];

    public StandInServer(PrintStream out) {
        this.out = out;
        drivers.add(new Driver("علی رضایی", "12ب345-63", "09170000001", "پژو ۴۰۵", "سفید", 29.6260, 52.5300, 0x1565C0));
        drivers.add(new Driver("محمد کریمی", "45ج678-63", "09170000002", "سمند", "نقره ای", 29.6190, 52.5420, 0x2E7D32));
        drivers.add(new Driver("رضا احمدی", "78د912-63", "09170000003", "پراید", "مشکی", 29.6350, 52.5150, 0xC62828));
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(System.getProperty("standin.httpPort", "8080"));
        int mqtt = Integer.parseInt(System.getProperty("standin.mqttPort", "1883"));
        StandInServer server = new StandInServer(System.out);
        server.start(port, mqtt);
        server.console(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
        server.stop();
    }

    /** Starts on the given ports; 0 takes a free one. */
    public StandInServer start(int port, int mqtt) throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        http.createContext("/", this::handle);
        http.start();
        httpPort = http.getAddress().getPort();
        if (mqtt == 0) {
            try (ServerSocket socket = new ServerSocket(0, 1, loopback)) {
                mqtt = socket.getLocalPort();
            }
        }
        Properties props = new Properties();
        props.setProperty("host", "127.0.0.1");
        props.setProperty("port", String.valueOf(mqtt));
        props.setProperty("websocket_port", "disabled");
        props.setProperty("allow_anonymous", "false");
        props.setProperty("persistence_enabled", "false");
        broker = new Server();
        broker.startServer(new MemoryConfig(props), Collections.<InterceptHandler>emptyList(), null,
                (clientId, user, password) -> MQTT_USER.equals(user) && password != null
                        && MQTT_PASSWORD.equals(new String(password, StandardCharsets.UTF_8)), null);
        mqttPort = mqtt;
        print("stand-in server: -Dpassenger.baseUrl=" + baseUrl() + " -Dpassenger.mqttHost=127.0.0.1 -Dpassenger.mqttPort=" + mqttPort);
        return this;
    }

    public void stop() {
        if (http != null) http.stop(0);
        if (broker != null) broker.stopServer();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + httpPort + "/v1/passenger";
    }

    public int mqttPort() {
        return mqttPort;
    }

    /** Every line the server has printed, verification codes included. */
    public List<String> output() {
        synchronized (output) {
            return new ArrayList<>(output);
        }
    }

    void print(String line) {
        output.add(line);
        out.println(line);
    }

    public void console(BufferedReader in) throws IOException {
        print(HELP);
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            String[] words = line.trim().split("\\s+");
            try {
                if (words[0].equals("rides")) {
                    synchronized (this) {
                        for (Ride r : rides.values()) print(r.sid + " " + r.status + " passenger " + r.passengerId);
                    }
                } else if (words[0].equals("credit")) {
                    addCredit(words[1], Integer.parseInt(words[2]));
                } else if (words[0].equals("reply")) {
                    replyAsSupport(words[1], line.trim().split("\\s+", 3)[2]);
                } else {
                    dispatch(words[0], words[1]);
                }
            } catch (RuntimeException e) {
                print("? " + HELP);
            }
        }
    }

    // ---- the operator's dispatch (console and tests) ----

    public void dispatch(String command, String sid) {
        if (command.equals("assign")) assignDriver(sid);
        else if (command.equals("nodriver")) reportNoDriver(sid);
        else if (command.equals("finish")) finishRide(sid);
        else if (command.equals("cancel")) cancelByDriver(sid);
        else throw new IllegalArgumentException(command);
    }

    public synchronized void assignDriver(String sid) {
        Ride ride = ride(sid);
        Driver driver = null;
        for (Driver d : drivers) {
            if (!d.busy && (driver == null || distanceKm(d.lat, d.lng, ride.originLat, ride.originLng)
                    < distanceKm(driver.lat, driver.lng, ride.originLat, ride.originLng))) driver = d;
        }
        if (driver == null) throw new IllegalStateException("no free driver");
        driver.busy = true;
        ride.driver = driver;
        ride.status = "assigned";
        publish(ride, 2000);
    }

    public synchronized void reportNoDriver(String sid) {
        ride(sid).status = "nodriver";
        publish(ride(sid), 2001);
    }

    public synchronized void finishRide(String sid) {
        Ride ride = ride(sid);
        ride.status = "finished";
        freeDriver(ride);
        publish(ride, 2002);
    }

    public synchronized void cancelByDriver(String sid) {
        Ride ride = ride(sid);
        ride.status = "cancelledByDriver";
        freeDriver(ride);
        publish(ride, 2003);
    }

    public synchronized void addCredit(String passengerId, int amount) {
        Passenger p = passengers.get(passengerId);
        p.balance += amount;
        p.transactions.add(transaction("افزایش اعتبار", amount));
        print("credit " + passengerId + ": balance " + p.balance);
    }

    /** Support's answer in the passenger's messages. */
    public synchronized void replyAsSupport(String passengerId, String text) {
        JsonObject message = new JsonObject();
        message.addProperty("text", text);
        message.addProperty("time", System.currentTimeMillis() / 1000);
        message.addProperty("isSupport", true);
        passengers.get(passengerId).messages.add(message);
        print("support reply to " + passengerId + ": " + text);
    }

    /** Cuts every MQTT client off, as a network loss would; the clients may connect again. */
    public void dropClients() {
        for (io.moquette.broker.ClientDescriptor client : broker.listConnectedClients()) {
            broker.disconnectClient(client.getClientID());
        }
    }

    /** The update the server suggests: 0 none, 1 optional, 2 forced; the APK it serves for it. */
    public synchronized void setSuggestedVersion(int updateStatus, int versionCode, byte[] apk) {
        this.updateStatus = updateStatus;
        this.versionCode = versionCode;
        this.apk = apk;
    }

    Ride ride(String sid) {
        Ride ride = rides.get(sid);
        if (ride == null) throw new IllegalArgumentException("no ride " + sid);
        return ride;
    }

    void freeDriver(Ride ride) {
        if (ride.driver != null) ride.driver.busy = false;
    }

    void publish(Ride ride, int code) {
        JsonObject message = new JsonObject();
        message.addProperty("mid", "m" + (nextMid++));
        message.addProperty("code", code);
        message.addProperty("sid", ride.sid);
        String topic = "passenger/" + ride.passengerId;
        broker.internalPublish(MqttMessageBuilders.publish().topicName(topic).retained(false)
                .qos(MqttQoS.AT_LEAST_ONCE).payload(Unpooled.copiedBuffer(message.toString(), StandardCharsets.UTF_8))
                .build(), "dispatch");
        print("published to " + topic + ": " + message);
    }

    // ---- HTTP ----

    static class Reply {
        int code;
        JsonElement data;
        boolean ok;

        Reply(boolean ok, int code, JsonElement data) {
            this.ok = ok;
            this.code = code;
            this.data = data;
        }
    }

    static Reply ok(JsonElement data) {
        return new Reply(true, 200, data);
    }

    static Reply fail(int code) {
        return new Reply(false, code, null);
    }

    void handle(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        String path = exchange.getRequestURI().getPath();
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        try {
            String prefix = "/v1/passenger/";
            if (!path.startsWith(prefix)) {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String[] p = path.substring(prefix.length()).split("/");
            if (p.length >= 2 && p[1].equals("samanPay")) {
                send(exchange, 200, "text/html; charset=utf-8", "<html><body>پرداخت انجام نشد (unpaid)</body></html>".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (p.length == 3 && p[1].equals("avatar") && p[2].equals("file")) {
                Passenger owner = passengers.get(p[0]);
                if (owner == null || owner.avatar == null) send(exchange, 404, "text/plain", new byte[0]);
                else send(exchange, 200, "image/png", owner.avatar);
                return;
            }
            if (p.length == 3 && p[0].equals("drivers") && p[2].equals("avatar")) {
                byte[] photo = null;
                synchronized (this) {
                    for (Driver d : drivers) if (d.mobile.equals(p[1])) photo = d.photo;
                }
                if (photo == null) send(exchange, 404, "text/plain", new byte[0]);
                else send(exchange, 200, "image/png", photo);
                return;
            }
            if (p.length == 1 && p[0].equals("apk")) {
                send(exchange, 200, "application/vnd.android.package-archive", apk);
                return;
            }
            Reply reply;
            synchronized (this) {
                reply = route(exchange.getRequestMethod(), p, auth, body, exchange.getRequestHeaders().getFirst("Content-Type"));
            }
            JsonObject envelope = new JsonObject();
            envelope.addProperty("ok", reply.ok);
            envelope.addProperty("code", reply.code);
            if (reply.data != null) envelope.add("data", reply.data);
            send(exchange, reply.code >= 400 && !reply.ok ? reply.code : 200, "application/json; charset=utf-8",
                    envelope.toString().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            print("bad request " + path + ": " + e);
            send(exchange, 400, "application/json", "{\"ok\":false,\"code\":400}".getBytes(StandardCharsets.UTF_8));
        }
    }

    Reply route(String method, String[] p, String auth, byte[] body, String contentType) {
        String first = p[0];
        // calls made with the API key
        if (p.length == 1 && first.equals("register") && method.equals("POST")) {
            if (!apiKeyValid(auth)) return fail(401);
            JsonObject in = json(body);
            Passenger passenger = byMobile(str(in, "mobile"));
            if (passenger == null) {
                passenger = new Passenger();
                passenger.id = String.valueOf(nextId++);
                passenger.mobile = str(in, "mobile");
                passenger.referralCode = "R" + passenger.id;
                passenger.freeTrips = 1;
                passengers.put(passenger.id, passenger);
            }
            passenger.fullName = str(in, "fullname");
            sendCode(passenger, passenger.mobile);
            return ok(obj("id", passenger.id));
        }
        if (p.length == 1 && first.equals("login") && method.equals("PUT")) {
            if (!apiKeyValid(auth)) return fail(401);
            Passenger passenger = byMobile(str(json(body), "mobile"));
            if (passenger == null) return fail(404);
            sendCode(passenger, passenger.mobile);
            return ok(obj("id", passenger.id));
        }
        if (p.length == 1 && method.equals("GET")) {
            if (!apiKeyValid(auth)) return fail(401);
            JsonObject version = new JsonObject();
            version.addProperty("versionCode", versionCode);
            version.addProperty("versionName", "stand-in " + versionCode);
            version.addProperty("apkUrl", baseUrl() + "/apk");
            version.addProperty("checksum", sha1(apk));
            version.addProperty("updateStatus", updateStatus);
            return ok(obj("android", obj("suggestedVersion", version)));
        }
        Passenger passenger = passengers.get(first);
        if (passenger == null) return fail(404);
        String action = p.length > 1 ? p[1] : "";
        if (action.equals("verify")) {
            if (!apiKeyValid(auth)) return fail(401);
            if (passenger.pendingCode == null || !passenger.pendingCode.equals(p[2])) return fail(406);
            passenger.pendingCode = null;
            passenger.token = "T" + Long.toHexString(random.nextLong());
            return ok(verified(passenger));
        }
        if (action.equals("verifyByCall")) {
            if (!apiKeyValid(auth)) return fail(401);
            print("CALL " + passenger.mobile + ": code " + passenger.pendingCode);
            return ok(new JsonObject());
        }
        // calls made with the passenger's token
        if (passenger.token == null || !passenger.token.equals(auth)) return fail(401);
        switch (action) {
            case "mobileVerify":
                // confirms the new mobile of a profile update with the code sent to it
                if (passenger.pendingCode == null || !passenger.pendingCode.equals(p[2])) return fail(406);
                passenger.pendingCode = null;
                passenger.mobile = passenger.pendingMobile;
                return ok(verified(passenger));
            case "profile":
                if (method.equals("GET")) return ok(profile(passenger));
                return updateProfile(passenger, json(body));
            case "avatar":
                passenger.avatar = filePart(body, contentType);
                passenger.avatarUrl = baseUrl() + "/" + passenger.id + "/avatar/file";
                return ok(obj("avatarUrl", passenger.avatarUrl));
            case "price": {
                String[] points = p[2].split("-");
                double[] o = latLng(points[0]), d = latLng(points[1]);
                String code = p[3].equals("noCode") ? "" : p[3];
                int price = price(o, d);
                JsonObject data = new JsonObject();
                data.addProperty("price", price);
                data.addProperty("priceWithDiscount", discounted(price, code));
                data.addProperty("discountValidateFlag", code.isEmpty() || DISCOUNTS.containsKey(code) ? 1 : 0);
                data.addProperty("origin_name", placeName(o));
                data.addProperty("destination_name", placeName(d));
                return ok(data);
            }
            case "nearbydrivers": {
                double[] at = latLng(p[2]);
                JsonArray coordinates = new JsonArray();
                for (Driver d : drivers) {
                    if (!d.busy && distanceKm(at[0], at[1], d.lat, d.lng) < 5) coordinates.add(new com.google.gson.JsonPrimitive(d.lat + "," + d.lng));
                }
                JsonObject data = new JsonObject();
                data.addProperty("origin_name", placeName(at));
                data.add("coordinates", coordinates);
                return ok(data);
            }
            case "service":
                return p.length == 2 ? createRide(passenger, json(body)) : rideAction(passenger, rides.get(p[2]), p);
            case "driverInfo": {
                Ride ride = rides.get(p[2]);
                if (ride == null || ride.driver == null) return fail(404);
                return ok(rideData(passenger, ride));
            }
            case "driverLocation": {
                Ride ride = rides.get(p[2]);
                if (ride == null || ride.driver == null) return fail(404);
                JsonObject data = new JsonObject();
                data.addProperty("lat", String.valueOf(ride.driver.lat));
                data.addProperty("lng", String.valueOf(ride.driver.lng));
                data.addProperty("isCanceled", ride.status.startsWith("cancelled"));
                // the driver drives a fifth of the way to the pickup between two polls
                ride.driver.lat += (ride.originLat - ride.driver.lat) / 5;
                ride.driver.lng += (ride.originLng - ride.driver.lng) / 5;
                return ok(data);
            }
            case "lastInfo":
                for (Ride ride : rides.values()) {
                    if (ride.passengerId.equals(passenger.id) && ride.status.equals("assigned")) return ok(rideData(passenger, ride));
                }
                return fail(404);
            case "favoriteAddress": {
                JsonObject in = json(body);
                JsonObject fav = new JsonObject();
                fav.addProperty("title", str(in, "title"));
                fav.addProperty("coordinate", str(in, "coordinate"));
                fav.addProperty("geo_address", str(in, "geo_address"));
                passenger.favorites.add(fav);
                return ok(new JsonObject());
            }
            case "favoriteAddresses": {
                JsonArray list = new JsonArray();
                for (JsonObject fav : passenger.favorites) list.add(fav);
                return ok(list);
            }
            case "rate": {
                Ride ride = rides.get(p[2]);
                if (ride == null || !ride.passengerId.equals(passenger.id)) return fail(404);
                ride.voted = true;
                print("ride " + ride.sid + " rated " + json(body).get("rate"));
                return ok(new JsonObject());
            }
            case "recentlyServices": {
                JsonArray services = new JsonArray();
                for (Ride ride : rides.values()) {
                    if (!ride.passengerId.equals(passenger.id) || !ride.status.equals("finished")) continue;
                    JsonObject s = new JsonObject();
                    s.addProperty("sid", ride.sid);
                    s.addProperty("serviceCode", ride.sid);
                    s.addProperty("originAddress", ride.originAddress);
                    s.addProperty("destinationAddress", ride.destinationAddress);
                    s.addProperty("startTime", ride.startTime);
                    s.addProperty("voted", ride.voted);
                    s.addProperty("carModel", ride.driver == null ? "" : ride.driver.carModel);
                    s.addProperty("carColor", ride.driver == null ? "" : ride.driver.carColor);
                    s.addProperty("price", ride.price);
                    s.addProperty("priceWithDiscount", ride.priceWithDiscount);
                    s.addProperty("paymentType", ride.paymentType);
                    services.add(s);
                }
                return ok(obj("services", services));
            }
            case "message": {
                if (method.equals("POST")) {
                    JsonObject message = new JsonObject();
                    message.addProperty("text", str(json(body), "message"));
                    message.addProperty("time", System.currentTimeMillis() / 1000);
                    message.addProperty("isSupport", false);
                    passenger.messages.add(message);
                    print("support message from " + passenger.id + ": " + str(json(body), "message"));
                    return ok(new JsonObject());
                }
                JsonArray messages = new JsonArray();
                for (JsonObject m : passenger.messages) messages.add(m);
                return ok(obj("messages", messages));
            }
            case "balance":
                return ok(obj("balance", passenger.balance));
            case "referralInfo": {
                JsonObject data = new JsonObject();
                data.addProperty("text", "با معرفی دوستانتان سفر رایگان بگیرید. کد معرف شما:");
                data.addProperty("referralCode", passenger.referralCode);
                data.addProperty("shareText", "با کد معرف " + passenger.referralCode + " ثبت نام کنید و سفر رایگان بگیرید.");
                return ok(data);
            }
            case "transactions": {
                JsonArray list = new JsonArray();
                for (JsonObject t : passenger.transactions) list.add(t);
                return ok(obj("transactions", list));
            }
            case "freeTrips":
                return ok(obj("freeTripsCount", passenger.freeTrips));
            default:
                return fail(404);
        }
    }

    Reply createRide(Passenger passenger, JsonObject in) {
        String code = str(in, "discountCode");
        if (code != null && !code.isEmpty() && !DISCOUNTS.containsKey(code)) return fail(406);
        boolean free = false;
        for (Driver d : drivers) free |= !d.busy;
        if (!free) return fail(404);
        Ride ride = new Ride();
        ride.sid = "S" + (nextId++);
        ride.passengerId = passenger.id;
        double[] o = latLng(str(in, "originCoordinate")), d = latLng(str(in, "destinationCoordinate"));
        ride.originLat = o[0];
        ride.originLng = o[1];
        ride.destinationLat = d[0];
        ride.destinationLng = d[1];
        ride.originAddress = str(in, "originAddress");
        ride.destinationAddress = str(in, "destinationAddress");
        ride.price = price(o, d);
        ride.priceWithDiscount = discounted(ride.price, code);
        ride.startTime = System.currentTimeMillis() / 1000;
        rides.put(ride.sid, ride);
        print("ride " + ride.sid + " requested by passenger " + passenger.id + " (assign " + ride.sid + " | nodriver " + ride.sid + ")");
        JsonObject data = new JsonObject();
        data.addProperty("sid", ride.sid);
        data.addProperty("originAddress", ride.originAddress);
        data.addProperty("destinationAddress", ride.destinationAddress);
        data.addProperty("price", ride.price);
        data.addProperty("priceWithDiscount", ride.priceWithDiscount);
        return ok(data);
    }

    Reply rideAction(Passenger passenger, Ride ride, String[] p) {
        if (ride == null || !ride.passengerId.equals(passenger.id)) return fail(404);
        switch (p[3]) {
            case "cancel":
                ride.status = "cancelled";
                freeDriver(ride);
                return ok(new JsonObject());
            case "discount": {
                String code = p[4];
                boolean known = DISCOUNTS.containsKey(code);
                if (known) ride.priceWithDiscount = discounted(ride.price, code);
                JsonObject data = new JsonObject();
                data.addProperty("price", ride.price);
                data.addProperty("priceWithDiscount", ride.priceWithDiscount);
                data.addProperty("balance", passenger.balance);
                data.addProperty("discountValidateFlag", known ? 1 : 0);
                return known ? ok(data) : new Reply(false, 406, data);
            }
            case "cashPay":
                ride.paid = true;
                ride.paymentType = 0;
                return ok(obj("balance", passenger.balance));
            case "creditPay":
                if (passenger.balance < ride.priceWithDiscount) return new Reply(false, 406, obj("balance", passenger.balance));
                passenger.balance -= ride.priceWithDiscount;
                passenger.transactions.add(transaction("پرداخت سفر " + ride.sid, -ride.priceWithDiscount));
                ride.paid = true;
                ride.paymentType = 1;
                return ok(obj("balance", passenger.balance));
            default:
                return fail(404);
        }
    }

    Reply updateProfile(Passenger passenger, JsonObject in) {
        passenger.fullName = str(in, "fullName");
        passenger.email = str(in, "email");
        passenger.birthDate = in.get("birthDate").getAsLong();
        passenger.sex = in.get("sex").getAsInt();
        String mobile = str(in, "mobile");
        if (mobile.equals(passenger.mobile)) return ok(new JsonObject());
        Passenger other = byMobile(mobile);
        if (other != null) return new Reply(true, 406, new JsonObject());
        sendCode(passenger, mobile);
        return new Reply(true, 202, new JsonObject());
    }

    JsonObject verified(Passenger passenger) {
        JsonObject data = new JsonObject();
        data.addProperty("token", passenger.token);
        data.addProperty("fullname", passenger.fullName);
        data.addProperty("referralCode", passenger.referralCode);
        data.addProperty("balance", passenger.balance);
        return data;
    }

    JsonObject profile(Passenger passenger) {
        JsonObject data = new JsonObject();
        data.addProperty("fullName", passenger.fullName);
        data.addProperty("mobile", passenger.mobile);
        data.addProperty("email", passenger.email == null ? "null" : passenger.email);
        data.addProperty("birthDate", passenger.birthDate);
        data.addProperty("sex", passenger.sex);
        data.addProperty("avatarUrl", passenger.avatarUrl == null ? "null" : passenger.avatarUrl);
        return data;
    }

    JsonObject rideData(Passenger passenger, Ride ride) {
        JsonObject data = new JsonObject();
        data.addProperty("sid", ride.sid);
        data.addProperty("apkUrl", "");
        data.addProperty("originAddress", ride.originAddress);
        data.addProperty("destinationAddress", ride.destinationAddress);
        data.addProperty("originCoordinate", ride.originLat + "," + ride.originLng);
        data.addProperty("destinationCoordinate", ride.destinationLat + "," + ride.destinationLng);
        data.addProperty("price", ride.price);
        data.addProperty("priceWithDiscount", ride.priceWithDiscount);
        data.addProperty("balance", passenger.balance);
        data.addProperty("hasCredit", passenger.balance >= ride.priceWithDiscount);
        data.addProperty("hasDiscount", ride.priceWithDiscount < ride.price);
        data.addProperty("isPaid", ride.paid);
        Driver d = ride.driver;
        data.addProperty("fullname", d.fullName);
        data.addProperty("carNumber", d.carNumber);
        data.addProperty("mobile", d.mobile);
        data.addProperty("carModel", d.carModel);
        data.addProperty("carColor", d.carColor);
        data.addProperty("avatarUrl", baseUrl() + "/drivers/" + d.mobile + "/avatar");
        return data;
    }

    /** The SMS gateway's stand-in: the code is printed on the server's output. */
    void sendCode(Passenger passenger, String mobile) {
        passenger.pendingCode = String.format(Locale.ROOT, "%05d", random.nextInt(100000));
        passenger.pendingMobile = mobile;
        print("SMS to " + mobile + ": code " + passenger.pendingCode);
    }

    Passenger byMobile(String mobile) {
        for (Passenger p : passengers.values()) if (p.mobile.equals(mobile)) return p;
        return null;
    }

    JsonObject transaction(String title, int amount) {
        JsonObject t = new JsonObject();
        t.addProperty("title", title);
        t.addProperty("date", System.currentTimeMillis() / 1000);
        t.addProperty("amount", amount);
        return t;
    }

    /** The unauthenticated calls send the client name AES-encrypted with the shared passphrase. */
    static boolean apiKeyValid(String key) {
        if (key == null) return false;
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(AES_PASSPHRASE.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(hash, "AES"), new IvParameterSpec(new byte[16]));
            return CLIENT_NAME.equals(new String(cipher.doFinal(Base64.getDecoder().decode(key)), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return false;
        }
    }

    static int price(double[] o, double[] d) {
        return 5000 + (int) Math.round(distanceKm(o[0], o[1], d[0], d[1]) * 20) * 100;
    }

    static int discounted(int price, String code) {
        Integer percent = code == null ? null : DISCOUNTS.get(code);
        return percent == null ? price : price * (100 - percent) / 100;
    }

    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static String placeName(double[] at) {
        return String.format(Locale.ROOT, "نزدیک %.4f، %.4f", at[0], at[1]);
    }

    static double[] latLng(String text) {
        String[] parts = text.split(",");
        return new double[]{Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
    }

    static JsonObject json(byte[] body) {
        return new JsonParser().parse(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static JsonObject obj(String key, Object value) {
        JsonObject o = new JsonObject();
        if (value instanceof JsonElement) o.add(key, (JsonElement) value);
        else if (value instanceof Number) o.addProperty(key, (Number) value);
        else o.addProperty(key, String.valueOf(value));
        return o;
    }

    static String sha1(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The bytes of the multipart part named "file". */
    static byte[] filePart(byte[] body, String contentType) {
        byte[] boundary = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int part = text.indexOf("name=\"file\"");
        int start = text.indexOf("\r\n\r\n", part) + 4;
        int end = text.indexOf("\r\n" + new String(boundary, StandardCharsets.ISO_8859_1), start);
        byte[] file = new byte[end - start];
        System.arraycopy(body, start, file, 0, file.length);
        return file;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) bytes.write(buffer, 0, n);
        return bytes.toByteArray();
    }

    static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
