package org.eclipse.paho.client.mqttv3.internal.b;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.internal.wire.MqttWireMessage;

/**
 * Names sit in a fixed array of 10, and d counts the filled slots.
 */
public class t extends MqttWireMessage {
	private int d;
	private String[] c;
	
	public t(byte info, byte[] data) throws IOException {
		super((byte) 10);
		ByteArrayInputStream byteStream1 = new ByteArrayInputStream(data);
		DataInputStream dataStream = new DataInputStream(byteStream1);
		// With fewer than two bytes of data the constructor throws, rather than producing an empty
		// list.
		msgId = dataStream.readUnsignedShort();	
		
		d = 0;
		c = new String[10];		
		boolean exit = false;
		// Reads names until the stream runs out (or the array is full)
		while (!exit) {
			try {
				c[d] = decodeUTF8(dataStream);
				// The count rises only after a successful read, so a failed read never leaves a
				// gap.
				d++;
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
    	for(int i = 0; i < d; ++i) {
    		if(i > 0) 
    			returnStr.append(", ");
    		returnStr.append("\"" + c[i] + "\"");    		
    	}
    	returnStr.append("]");
	    return returnStr.toString();
	}

	@Override
	protected byte getMessageInfo() {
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
			for (int i = 0; i < d; i++)
				encodeUTF8(dos, c[i]);
		    dos.flush();
		    return baos.toByteArray();
		}
		catch (IOException ex) {
			throw new MqttException(ex);
		}
   	}
	
	
}
