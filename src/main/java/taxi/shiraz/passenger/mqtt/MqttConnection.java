/*
 * Wraps a Paho Android MQTT client with a simple connection state machine and listener hooks. The
 * constructor builds the client and its connect options. Callers then set a connection listener
 * and optional message and subscribe listeners, call connect, and subscribe once connected. Paho
 * callbacks and action listeners feed updateState, which records the new state and reports the old
 * and new states to the connection listener. Arriving messages and delivery confirmations go
 * straight to their own listeners.
 */
package taxi.shiraz.passenger.mqtt;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.android.service.MqttTraceHandler;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;

import taxi.shiraz.passenger.G;

public class MqttConnection {
	private Context context;
	private String clientId = null;
	private String serverHost = null;
	private int serverPort = 0;
	private String clientHandle = null;
	private ConnectionState state = ConnectionState.NONE;
	private MqttAndroidClient androidClient = null;
	private MqttConnectOptions connectOptions;
	private boolean useSsl = false;
	private ConnectionListener connectionListener;
	private MessageListener messageListener;
	private DeliveryListener deliveryListener;
	private IMqttActionListener subscribeListener;
	private boolean cleanSession = true;

	public enum ConnectionState {
		//STATES
		CONNECTING,
		CONNECTED,
		DISCONNECTING,
		DISCONNECTED,
		ERROR,
		NONE
	}

	/**
	 * Bridges Paho's callbacks to the connection: connection loss and connect completion,
	 * including reconnects, drive state updates, while messages and deliveries go to their
	 * listeners when those are set.
	 */
	class MqttCallbacks implements MqttCallback, MqttCallbackExtended {
		MqttConnection client;

		public MqttCallbacks(MqttConnection client) {
			this.client = client;
		}

		@Override
		public void connectionLost(Throwable cause) {
			client.updateState(ConnectionState.DISCONNECTED);
		}

		@Override
		public void messageArrived(String topic, final MqttMessage message) {
			if (client.messageListener != null) {
				client.messageListener.onMessage(topic, message);
			}
		}

		@Override
		public void deliveryComplete(IMqttDeliveryToken token) {
			G.logDebug("MQTT messageDelivered. messsage:" +token);
			if (client.deliveryListener != null) {
				client.deliveryListener.onDelivered(token);
			}
		}

		@Override
		public void connectComplete(boolean reconnect, String serverURI) {
			client.updateState(ConnectionState.CONNECTED);
		}
	}

	public MqttConnection(Context context, String serverHost, int serverPort, String clientId, boolean useSsl, String keyStorePath, boolean cleanSession, int connectionTimeout, int keepAliveInterval) {
		String serverURI = (useSsl ? "ssl://" : "tcp://") + serverHost + ":" + serverPort;
		this.clientHandle = serverURI + clientId;
		this.clientId = clientId;
		this.serverHost = serverHost;
		this.serverPort = serverPort;
		this.context = context;
		this.useSsl = useSsl;

		androidClient = new MqttAndroidClient(context, serverURI, clientId);
		androidClient.setTraceCallback(createTraceHandler());

		// the options must exist before the SSL socket factory is set on them
		MqttConnectOptions connectOptions = new MqttConnectOptions();
		// Automatic reconnect is enabled exactly when the constructor's cleanSession argument is
		// true; that argument is not stored anywhere else.
		connectOptions.setAutomaticReconnect(cleanSession);
		connectOptions.setConnectionTimeout(connectionTimeout);
		connectOptions.setKeepAliveInterval(keepAliveInterval);
		// The local options object shadows the field; this call is what stores it, and
		// setCredentials and connect both depend on it.
		this.setConnectOptions(connectOptions);

		// The SSL socket factory is built only for SSL with a non-empty key store path; a missing
		// file or a key store error is logged, and the options are left without a socket factory.
		if (useSsl && keyStorePath != null) {
			try{
				if(!keyStorePath.equalsIgnoreCase("")) {
					FileInputStream tsFileInputStream = new FileInputStream(keyStorePath);
						connectOptions.setSocketFactory(androidClient.getSSLSocketFactory(tsFileInputStream, "mqtttest"));
					}

			} catch (MqttSecurityException | FileNotFoundException e) {
				G.logDebug("MQTT Error: " + e.getMessage());
			}
		}
	}

	public void setCredentials(String username, String password) {
		// Null or empty values leave the matching option untouched, so a blank password never
		// overwrites one set earlier.
		if (username != null && !username.equals(MqttConstants.EMPTY_STRING)) {
			connectOptions.setUserName(username);
		}
		if (password != null && !password.equals(MqttConstants.EMPTY_STRING)) {
			connectOptions.setPassword(password.toCharArray());
		}
	}

	public void setMessageListener(MessageListener listener) {
		this.messageListener = listener;
	}


	public void setConnectionListener(ConnectionListener listener) {
		this.connectionListener = listener;
	}

	public void setSubscribeListener(IMqttActionListener listener) {
		this.subscribeListener = listener;
	}


	private void updateState(ConnectionState state) {
		ConnectionState oldState = this.state;
			this.state = state;

		// connectionListener is called without a null check, so setConnectionListener must be
		// called before connect or any callback that can change state.
		connectionListener.onStateChanged(oldState, this.state);

		if (this.state == ConnectionState.CONNECTED) {
			G.logDebug("MQTT, Connected.");
		} else {
			G.logDebug("MQTT, Not connected. status:" + this.state);
		}
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof MqttConnection))
			return false;
		MqttConnection otherClient = (MqttConnection) other;
		return this.clientHandle.equals(otherClient.clientHandle);
	}

	public boolean isConnected() {
		if (this.state == ConnectionState.CONNECTED)
			return true;
		else
			return false;
	}

	private MqttAndroidClient getClient() {
		return androidClient;
	}

	public void setConnectOptions(MqttConnectOptions connectOptions) {
		this.connectOptions = connectOptions;
	}

	/**
	 * Reports the given state when the async action succeeds and ERROR when it fails.
	 */
	private IMqttActionListener createStateListener(final ConnectionState state) {
		return new IMqttActionListener() {
			@Override
			public void onSuccess(IMqttToken asyncActionToken) {
				MqttConnection.this.updateState(state);
			}
			@Override
			public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
				MqttConnection.this.updateState(ConnectionState.ERROR);
			}
		};
	}

	private IMqttActionListener createSubscribeListener(final String topic) {
		// A listener set through setSubscribeListener is shared by every subscription; otherwise
		// each topic gets its own listener that only logs.
		if (subscribeListener != null) {
			return subscribeListener;
		} else {
			return new IMqttActionListener() {
				@Override
				public void onSuccess(IMqttToken asyncActionToken) {
					G.logDebug("MQTT, subscribed:" + topic);
				}

				@Override
				public void onFailure(IMqttToken asyncActionToken, Throwable throwable) {
					G.logDebug("MQTT error in subscribe to:" +
							topic);
				}
			};
		}
	}

	private void setCallback(final MqttCallback callback) {
		MqttConnection.this.androidClient.setCallback(callback);
	}

	private MqttTraceHandler createTraceHandler() {
		return new MqttTraceHandler() {
			@Override
			public void traceDebug(String tag, String message) {
				Log.i(tag, message);
			}

			@Override
			public void traceError(String tag, String message) {
				Log.e(tag, message);
			}

			@Override
			public void traceException(String tag, String message, Exception e) {
				Log.e(tag, message, e);
			}
		};
	}

	public void disconnect() {
		if (this.isConnected()) {
			try {
				// The next connect call sets cleanSession again, so this false value only matters
				// until then.
				cleanSession = false;
				connectOptions.setCleanSession(cleanSession);
				// Set directly, without telling the listener. The listener then hears DISCONNECTED
				// as soon as the request is issued, and the state listener reports the async
				// outcome, ERROR on failure.
				state = ConnectionState.DISCONNECTING;
				getClient().disconnect(null, createStateListener(ConnectionState.DISCONNECTED));
				updateState(ConnectionState.DISCONNECTED);
			} catch (MqttException e) {
				G.logDebug("MQTT, Failed to disconnect the client with the handle " +
						clientHandle);
				updateState(ConnectionState.ERROR);
			}
		}
	}


	/**
	 * Failures are only logged; the caller gets no exception or result.
	 */
	public void subscribe(final String topic, int qos) {
		try {
			this.getClient().subscribe(topic, qos, null, createSubscribeListener(topic));
		} catch (MqttSecurityException e) {
			G.logDebug("MQTT, Failed to subscribe" + " to"+ topic + " the client with the handle " +
					clientHandle);
		} catch (MqttException e) {
			G.logDebug("MQTT, Failed to subscribe" + " to"+ topic + " the client with the handle " +
					clientHandle);
		}
	}


	public void connect(final boolean cleanSession) {
		this.cleanSession=cleanSession;
		connectOptions.setCleanSession(cleanSession);
		// Callbacks are installed before connecting so that the first messages and connectComplete
		// reach MqttCallbacks.
		setCallback(new MqttConnection.MqttCallbacks(MqttConnection.this));
		try {
			// CONNECTING is set without notifying anyone, so the listener sees CONNECTING as the
			// old state when the result arrives; a thrown exception is only logged and leaves the
			// state at CONNECTING.
			state = ConnectionState.CONNECTING;
			this.getClient().connect(connectOptions, null, this.createStateListener(ConnectionState.CONNECTED));
		} catch (MqttException e) {
			G.logDebug("MQTT, " + e.getMessage());
		}
	}
}
