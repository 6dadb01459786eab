/*
 * Carries one unchanging flag: true when the connection came up, false when it dropped.
 */
package taxi.shiraz.passenger.events;

/**
 * Posted on G.eventBus when the MQTT connection comes up or goes down.
 */
public class ConnectionEvent {
    public final boolean connected;

    public ConnectionEvent(boolean connected) {
        this.connected = connected;
    }
}
