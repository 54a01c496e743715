/*
 * Holds the five strings of one list row, set once in the constructor and read back through
 * getters, with no setters. printData fills it from a connection's columns or with the "No
 * connections" placeholder.
 */
package net.obvotra.connectionlistlite;

/**
 * RowItem objects for ListView
 */
public class RowItem {
	
    private String ipstatus;
    private String ipdaten;
    private String ipapp;
    private String ipconnstate;
    private String ipuid;
    
    //Constructor
    public RowItem(String ipstatus, String ipdaten, String ipapp, String ipconnstate, String ipuid) {
        // Order matters: printData passes the state code fourth and column 15 fifth, and the
        // getters return them unchanged.
        this.ipstatus = ipstatus;
        this.ipdaten = ipdaten;
        this.ipapp = ipapp;
        this.ipconnstate = ipconnstate;
        this.ipuid = ipuid;
    }
    
    //Get-functions
    public String getStatus() {
        return ipstatus;
    }

    public String getDaten() {
        return ipdaten;
    }

    public String getApp() {
        return ipapp;
    }

    public String getConnstate() {
        return ipconnstate;
    }

    public String getUID() {
        return ipuid;
    }
    
}
