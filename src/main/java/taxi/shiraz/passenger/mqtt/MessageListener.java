/*
 * Base class for handlers of incoming MQTT messages: MqttConnection forwards each arrived message
 * to onMessage, and subclasses keep the connection they were built with.
 */
package taxi.shiraz.passenger.mqtt;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttMessage;

public abstract class MessageListener {
	MqttConnection connection;
	List<Object> handlers;

	public MessageListener(MqttConnection connection) {
		this.connection = connection;
		this.handlers = new ArrayList<Object>();
	}

	public abstract void onMessage(String topic, final MqttMessage message);
}
