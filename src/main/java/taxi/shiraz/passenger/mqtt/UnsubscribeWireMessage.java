/*
 * Parses an MQTT UNSUBSCRIBE packet from the bytes after its fixed header: a two-byte message id,
 * then length-prefixed UTF-8 topic names. It writes the same layout back out through the Paho
 * hooks for flags, variable header and payload. Only the first count names are printed or encoded.
 */
package taxi.shiraz.passenger.mqtt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.internal.wire.MqttWireMessage;

/**
 * Names sit in a fixed array of 10, and count is the number of filled slots.
 */
public class UnsubscribeWireMessage extends MqttWireMessage {
	private int count;
	private String[] names;
	
	public UnsubscribeWireMessage(byte info, byte[] data) throws IOException {
		super(MESSAGE_TYPE_UNSUBSCRIBE);
		ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
		DataInputStream dataStream = new DataInputStream(byteStream);
		// With fewer than two bytes of data the constructor throws, rather than producing an empty
		// list.
		msgId = dataStream.readUnsignedShort();	
		
		count = 0;
		names = new String[10];		
		boolean exit = false;
		// Reads names until the stream runs out (or the array is full)
		while (!exit) {
			try {
				// A read that fails for any reason ends the loop. This covers the end of the data
				// and also the array store once ten names are held.
				names[count] = decodeUTF8(dataStream);
				// The count rises only after a successful read, so a failed read never leaves a
				// gap.
				count++;
			} catch (Exception e) {
				exit = true;
			}			
		}
		
		dataStream.close();
	}

    public String toString() {
		StringBuffer returnStr = new StringBuffer();
    	returnStr.append(super.toString());
    	returnStr.append(" names:[");
    	for(int i = 0; i < count; ++i) {
    		if(i > 0) 
    			returnStr.append(", ");
    		// Each name is quoted and separated by a comma, as in names:["a", "b"].
    		returnStr.append("\"" + names[i] + "\"");    		
    	}
    	returnStr.append("]");
	    return returnStr.toString();
	}

	@Override
	protected byte getMessageInfo() {
		// The low four bits of the fixed header: 2 for the QoS 1 bits that MQTT sets on
		// UNSUBSCRIBE, plus 8 for the DUP flag on a resend.
		return duplicate ? (byte)(8 + 2) : 2;
	}
	
	@Override
	protected byte[] getVariableHeader() throws MqttException {
		try {
		    ByteArrayOutputStream baos = new ByteArrayOutputStream();
		    DataOutputStream dos = new DataOutputStream(baos);
		    // writeShort keeps the low 16 bits, which matches the unsigned read in the
		    // constructor; 65535 goes out as 0xFF 0xFF.
		    dos.writeShort(msgId);
		    dos.flush();
		    return baos.toByteArray();
		}
		catch (IOException ex) {
			throw new MqttException(ex);
		}
	}
	
	@Override
    public byte[] getPayload() throws MqttException {
		try {
		    ByteArrayOutputStream baos = new ByteArrayOutputStream();
		    DataOutputStream dos = new DataOutputStream(baos);
			// Names are written in stored order, each as a two-byte length followed by its bytes,
			// matching decodeUTF8 in the constructor.
			for (int i = 0; i < count; i++)
				encodeUTF8(dos, names[i]);
		    dos.flush();
		    return baos.toByteArray();
		}
		catch (IOException ex) {
			throw new MqttException(ex);
		}
   	}
	
	
}
