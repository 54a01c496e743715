/*
 * Names a TCP state from the two-digit hex code in the kernel's TCP tables, so "0A" gives
 * "LISTEN". "FF", which FileService also writes to rows whose connection vanished, gives "CLOSED",
 * and any unlisted code gives "undefined".
 */
package net.obvotra.connectionlistlite;

public class IPState {
	
	private String conStatus;
	
	IPState(String connectionState) {
		if(connectionState.equals("01")){
			conStatus = "ESTABLISHED";
		} else if(connectionState.equals("02")){
			conStatus = "SYN_SENT";
		} else if(connectionState.equals("03")){
			conStatus = "SYN_RECV";
		} else if(connectionState.equals("04")){
			conStatus = "FIN_WAIT1";
		} else if(connectionState.equals("05")){
			conStatus = "FIN_WAIT2";
		} else if(connectionState.equals("06")){
			conStatus = "TIME_WAIT";
		} else if(connectionState.equals("07")){
			conStatus = "CLOSE";
		} else if(connectionState.equals("08")){
			conStatus = "CLOSE_WAIT";
		} else if(connectionState.equals("09")){
			conStatus = "LAST_ACK";
		} else if(connectionState.equals("0A")){
			conStatus = "LISTEN";
		} else if(connectionState.equals("0B")){
			conStatus = "CLOSING";
		} else if(connectionState.equals("FF")){
			conStatus = "CLOSED";
		} else {
			conStatus = "undefined";
		}
	}
	
	public String getStatus(){
		return conStatus;
	}
}
