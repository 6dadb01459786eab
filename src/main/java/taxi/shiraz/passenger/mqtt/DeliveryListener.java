/*
 * Callback that MqttConnection invokes when Paho reports a published message as delivered.
 */
package taxi.shiraz.passenger.mqtt;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;

public abstract class DeliveryListener {
	public abstract void onDelivered(IMqttDeliveryToken token);
}
