/*
 * Turns incoming MQTT messages about a ride into service updates. Each message is wrapped as a
 * TblMessage and skipped if it is already stored. Otherwise it is saved and dispatched by its
 * numeric code to the matching TblServices handler, along with the message's sid field.
 */
package taxi.shiraz.passenger.mqtt;

import android.content.Context;

import org.eclipse.paho.client.mqttv3.MqttMessage;

import taxi.shiraz.passenger.G;
import taxi.shiraz.passenger.models.TblMessage;
import taxi.shiraz.passenger.models.TblServices;

public class ServiceMessageHandler extends MessageListener {
	Context context;

	public enum ServiceCode {
		//STATES
		DriverAssigning,
		NoDriverAvailable,
		ServiceFinished,
		CancelledByDriver,
		NotDefined
	}

	/**
	 * Maps server codes to states, from 2000 for DriverAssigning through 2003 for
	 * CancelledByDriver; anything else, such as 1999, gives NotDefined.
	 */
	public static ServiceCode codeOf(int code)
	{
		switch(code) {
			case 2000:
				return ServiceCode.DriverAssigning;

			case 2001:
				return ServiceCode.NoDriverAvailable;

			case 2002:
				return ServiceCode.ServiceFinished;

			case 2003:
				return ServiceCode.CancelledByDriver;
		}
		return ServiceCode.NotDefined;
	}

	public ServiceMessageHandler(MqttConnection connection, Context context) {
		super(connection);
		this.context = context;
	}

	@Override
	public void onMessage(String topic, final MqttMessage message) {
		TblMessage dbMessage = new TblMessage(topic, message);

		if (!dbMessage.exists()) {
			// Saving happens before dispatch, so a later copy for which exists() reports true
			// takes the DUPLICATE branch instead of reaching a handler a second time.
			dbMessage.save();

			ServiceCode serviceCode = codeOf(dbMessage.getCode());

			switch (serviceCode) {
				case DriverAssigning:
					TblServices.handleOnDriverAssigned(context, dbMessage.getFeild("sid"), null);
					break;

				case NoDriverAvailable:
					TblServices.handleOnNoDriverAvailable(context, dbMessage.getFeild("sid"));
					break;

				case ServiceFinished:
					TblServices.handleOnFinishedService(context, dbMessage.getFeild("sid"));
					break;

				case CancelledByDriver:
					TblServices.handleOnCancelledByDriver(context, dbMessage.getFeild("sid"));
					break;

				default:
					G.logDebug("MESSAGE: [ERROR] UnknownCode:");
			}
		} else {
			G.logDebug("MESSAGE: DUPLICATE");
		}

		// Logged for every message, duplicate or not.
		G.logDebug("MQTT, message received."+
		" [topic:] " +  topic + " [message:] " +message);
	}
}
