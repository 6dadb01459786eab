/*
 * Callback for MqttConnection state changes, receiving both the previous and the new state.
 */
package taxi.shiraz.passenger.mqtt;

public abstract class ConnectionListener {
	public abstract void onStateChanged(MqttConnection.ConnectionState oldState, MqttConnection.ConnectionState newState);
}
