/*
 * Turns hex addresses and ports, as the kernel's TCP tables give them, into readable text, and
 * looks up host names for readable addresses. The three-argument constructor converts a table
 * address and port. The one-argument constructor wraps an address that is already readable, for
 * getHostName, and leaves the port null.
 */
package net.obvotra.connectionlistlite;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class IPKlasse {
	
	private String humanIP;
	private String humanPort;
	
	/**
	 * IPv4 hex is the four address bytes in reverse order: "0100007F" becomes 127.0.0.1. IPv6 is
	 * 32 hex digits, four such words of 8, each read the same way as an IPv4 address.
	 */
	IPKlasse(String networkAddr, String networkPort, boolean ipv6){
		
		if(ipv6){
			// The all-zero and loopback addresses get fixed short forms.
			if(networkAddr.equals("00000000000000000000000000000000")){
				humanIP = "::";
			} else if(networkAddr.equals("00000000000000000000000001000000")){
				humanIP = "::1";
			} else {
				// The first three words are put in address order before they are cut into groups.
				String words = "";
				for(int w = 0; w < 24; w += 8){
					words += networkAddr.substring(w+6, w+8)+networkAddr.substring(w+4, w+6)+networkAddr.substring(w+2, w+4)+networkAddr.substring(w, w+2);
				}
				networkAddr = words+networkAddr.substring(24);
				// Each of the first six groups is written in lowercase with its leading zeros
				// kept, except an all-zero group, which is written "0". Only when all of the first
				// four groups are zero do they collapse into "::", and zero fifth and sixth groups
				// are then left out.
				if(networkAddr.substring(0, 4).equals("0000")){
					humanIP = "0:";
				} else {
					humanIP = networkAddr.substring(0, 4).toLowerCase()+":";
				}
				if(networkAddr.substring(4, 8).equals("0000")){
					humanIP += "0:";
				} else {
					humanIP += networkAddr.substring(4, 8).toLowerCase()+":";
				}
				if(networkAddr.substring(8, 12).equals("0000")){
					humanIP += "0:";
				} else {
					humanIP += networkAddr.substring(8, 12).toLowerCase()+":";
				}
				if(networkAddr.substring(12, 16).equals("0000")){
					humanIP += "0:";
				} else {
					humanIP += networkAddr.substring(12, 16).toLowerCase()+":";
				}
				if(humanIP.equals("0:0:0:0:")){
					humanIP = "::";
				}
				if(networkAddr.substring(16, 20).equals("0000")){
					if(!humanIP.equals("::")){
						humanIP += "0:";
					}
				} else {
					humanIP += networkAddr.substring(16, 20).toLowerCase()+":";
				}
				if(networkAddr.substring(20, 24).equals("0000")){
					if(!humanIP.equals("::")){
						humanIP += "0:";
					}
				} else {
					humanIP += networkAddr.substring(20, 24).toLowerCase()+":";
				}
				// An IPv4-mapped address drops its prefix so it reads as plain IPv4. For example,
				// "0000000000000000FFFF00000100007F" is reordered to end in "0000FFFF0100007F",
				// builds "::ffff:", which is cleared, and the last word then gives 127.0.0.1.
				if(humanIP.equals("::ffff:0:")||humanIP.equals("::ffff:")){
					humanIP = "";
				}
				humanIP += toIntString(networkAddr.substring(30, 32))+"."+toIntString(networkAddr.substring(28, 30))+"."+toIntString(networkAddr.substring(26, 28))+"."+toIntString(networkAddr.substring(24, 26));
			}
		} else {
			humanIP = toIntString(networkAddr.substring(6, 8))+"."+toIntString(networkAddr.substring(4, 6))+"."+toIntString(networkAddr.substring(2, 4))+"."+toIntString(networkAddr.substring(0, 2));
		}
		// The port is plain hex, so "0050" gives "80".
		humanPort = toIntString(networkPort);
	}
	
	IPKlasse(String networkAddr){
		humanIP = networkAddr;
	}
	
	/**
	 * Throws NumberFormatException on text that isn't hex.
	 */
	private String toIntString(String hexnum){
		return ""+Integer.parseInt(hexnum, 16);
	}
	
	public String getIp(){
		return humanIP;
	}
	
	public String getPort() {
		return humanPort;
	}
	
	/**
	 * Wildcard addresses get "*" or "[::]" without a lookup. Any other address goes through
	 * InetAddress, which returns the literal when no reverse name is found; an
	 * UnknownHostException also yields the address itself.
	 */
	public String getHostName() {
		String hostname;

		if(humanIP.equals("0.0.0.0")){
			hostname = "*";
		} else if(humanIP.equals("::")){
			hostname = "[::]";
		} else {
			try {
				InetAddress addr = InetAddress.getByName(humanIP);
				hostname = addr.getHostName();
			} catch (UnknownHostException e) {
				e.printStackTrace();
				hostname = humanIP;
			}
		}
		
		return hostname;
	}
}
