/*
 * Holds one server's address, HTTPS port (443 by default), serial number and hardware ID; equals
 * compares address, serial and hardware ID case-insensitively and ignores the port.
 */
package com.landero.videodoorbellandroid;

public class ServerInfo {
	public String ipAddress;
	public int httpsPort = 443;
	public String serialNumber;
	public String hardwareID;

	public boolean equals( Object infoB ) {
		if( infoB instanceof ServerInfo ) {
			ServerInfo infoS = (ServerInfo) infoB;
			if( infoS.ipAddress.equalsIgnoreCase(ipAddress) &&
					infoS.serialNumber.equalsIgnoreCase(serialNumber) &&
					infoS.hardwareID.equalsIgnoreCase(hardwareID) )
				return true;
		}
		return false;
	}
	
}
