/*
 * Shared constants for the MQTT package; setCredentials compares against EMPTY_STRING with equals,
 * so its identity does not matter.
 */
package taxi.shiraz.passenger.mqtt;

import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MqttConstants {
	public static final MqttMessage NO_MESSAGE = null;
	public static final String EMPTY_STRING = new String();
}
