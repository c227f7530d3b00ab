package org.jivesoftware.smack;

import java.io.IOException;

import org.jivesoftware.smack.packet.Presence;

public class ExtendedXMPPConnection extends XMPPConnection {

	
	public ExtendedXMPPConnection(ConnectionConfiguration config) {
		super(config);
	}

	
	// Simulates a connection error; without a packet reader the connection is shut down and listeners are notified directly.
	public void fireConnectionError() {
		IOException e = new IOException("Simulate connection error");
		if (packetReader != null){			
			packetReader.notifyConnectionError(e);
		}else{						
			// Shut down first, so listeners already see a closed connection.
			shutdown(new Presence(Presence.Type.unavailable));
			for (ConnectionListener listener : getConnectionListeners()) {
				try {
					// Each listener is guarded separately, so one that throws cannot stop the rest
					// from being notified.
					listener.connectionClosedOnError(e);
				} catch (Exception e2) {					
				   e2.printStackTrace();
			    }	
			}			
		}
	}
}
