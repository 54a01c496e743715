/*
 * Polls the kernel's TCP tables in /proc/net/tcp and, where present, /proc/net/tcp6 once a second
 * and keeps conList, a list of 19-field string rows, one per connection, in step with them. A pass
 * runs when the tables changed or a caller forced one through an update flag. It matches rows to
 * table lines, adds new connections, and marks vanished ones closed or drops them. It then fills
 * in readable addresses, state names, app names and, when resolving is on, host and service names,
 * before refreshing the foreground notification and sending a broadcast. In-process callers reach
 * the running instance through LocalBinder.
 */
package net.obvotra.connectionlistlite;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class FileService extends IntentService {

    /**
     * Each flag, when true, forces the next poll to run a full pass even if the tables read the
     * same; the pass clears it at its start.
     */
    public volatile boolean updateView, updateViewTrack, updateViewResolv;
    /**
     * Row fields: 0 is the family "4" or "6"; 1 and 2 are the local hex address and port; 3 and 4
     * are their readable forms; 5 is the local host name and 6 the local service name. Fields 7 to
     * 12 hold the same six for the remote end. Field 13 is the hex state, 14 the state name, 15
     * the uid and 16 the app name. Fields 17 and 18 hold epoch seconds and a formatted date of
     * when the row was added or last changed state. Derived fields start as empty strings, and
     * passes test length() to find what to fill.
     */
    public ArrayList<String[]> conList = new ArrayList<String[]>();
    /**
     * resolving turns on host and service name lookup; tracking keeps vanished connections as "FF"
     * rows instead of removing them.
     */
    public volatile boolean resolving = false, tracking = true;
    public volatile int sortby = 1;
    private NotificationManager mNM;
    private PackageManager pm;
    private final IBinder mBinder = new LocalBinder();

    /**
     * Counts of "01" and "0A" rows from the last pass, shown in the notification.
     */
    private int openconns = 0, listenconns = 0;

    public FileService() {
        super("FileService");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // IntentService runs this on its worker thread. The loop below leaves only through an
        // InterruptedException or an IOException, so all state is reset here before it starts.
        pm = getPackageManager();
        resolving = false;
        tracking = true;
        sortby = 1;
        updateView = false;
        updateViewTrack = false;
        updateViewResolv = false;
        openconns = 0;
        listenconns = 0;

        Intent sendIntent = new Intent(Intent.ACTION_MAIN).putExtra("net.obvotra.connectionlistlite.NewData", 1);
        boolean tcp6 = false;
        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification notification = new Notification(R.drawable.notification, "Connection List started...", System.currentTimeMillis());
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);
        notification.setLatestEventInfo(this, "Open connections: "+openconns,"Listening sockets: "+listenconns, contentIntent);
        mNM.notify(13931, notification);

        // Starte als Forground Service!!!
        startForeground(13931, notification);

        try {

            RandomAccessFile br = null, br6 = null;
            String sCurrentLine = null, compareText, savecompareText = "";
            ArrayList<String> curList = new ArrayList<String>();
            boolean firstLine = true;

            // Checked once, so a system without an IPv6 table is polled on /proc/net/tcp alone.
            File f = new File("/proc/net/tcp6");
            tcp6 = f.exists();

            br = new RandomAccessFile("/proc/net/tcp", "r");

            if (tcp6) {
                br6 = new RandomAccessFile("/proc/net/tcp6", "r");
            }

            try {
                while (true) {
                    curList.clear();
                    compareText = "";
                    firstLine = true;

                    // The first line of each table is a header. Every other line begins with
                    // spaces, so split yields an empty token 0, and tokens 2, 3, 4 and 8 are the
                    // local address:port, the remote address:port, the hex state and the uid. They
                    // are packed as family/local/remote/state/uid, e.g.
                    // "4/0100007F:0050/00000000:0000/0A/1000".
                    while ((sCurrentLine = br.readLine()) != null) {
                        if (!firstLine) {
                            String[] tokens = sCurrentLine.split("\\s+");
                            curList.add("4/" + tokens[2] + "/" + tokens[3] + "/" + tokens[4] + "/" + tokens[8]);
                            // Only addresses and states go into compareText, so a change of uid
                            // alone doesn't start a pass.
                            compareText += tokens[2] + tokens[3] + tokens[4];
                        }
                        firstLine = false;
                    }

                    if (tcp6) {
                        firstLine = true;

                        while ((sCurrentLine = br6.readLine()) != null) {
                            if (!firstLine) {
                                String[] tokens = sCurrentLine.split("\\s+");
                                curList.add("6/" + tokens[2] + "/" + tokens[3] + "/" + tokens[4] + "/" + tokens[8]);
                                compareText += tokens[2] + tokens[3] + tokens[4];
                            }
                            firstLine = false;
                        }
                    }

                    // When nothing changed and no client asked for a refresh, this pass does no
                    // work and no broadcast is sent. A pass holds conList's lock, which clients
                    // take too while they sort or read it.
                    if (!compareText.equals(savecompareText) || updateView || updateViewTrack || updateViewResolv) synchronized (conList) {
                        // Remembered so the next poll can skip its pass when the tables read the
                        // same.
                        savecompareText = compareText;

                        if (updateView) {
                            updateView = false;
                        }
                        if (updateViewTrack) {
                            updateViewTrack = false;
                        }
                        if (updateViewResolv) {
                            updateViewResolv = false;
                        }

                        // Each row not yet "FF" is matched to table lines by its hex local and
                        // remote address:port pairs. A state change resets the timestamps and
                        // empties the state name for refill below. A nonzero uid that differs
                        // replaces the stored one and empties the app name. Every matching line
                        // leaves curList, so afterwards it holds only new connections.
                        int conListSize = conList.size();
                        for (int i = 0; i < conListSize; i++) {
                            if (!conList.get(i)[13].equals("FF")) {
                                boolean inCurList = false;

                                int curListSize= curList.size();
                                for (int j = 0; j < curListSize; j++) {
                                    String[] tokens = curList.get(j).split("/");
                                    if (tokens[1].equals(conList.get(i)[1] + ":" + conList.get(i)[2])) {
                                        if (tokens[2].equals(conList.get(i)[7] + ":" + conList.get(i)[8])) {
                                            if (!conList.get(i)[13].equals(tokens[3])) {
                                                conList.get(i)[13] = tokens[3];
                                                conList.get(i)[14] = "";
                                                conList.get(i)[17] = "" + System.currentTimeMillis() / 1000;
                                                conList.get(i)[18] = DateFormat.getDateTimeInstance().format(new Date());
                                            }
                                            if (!conList.get(i)[15].equals(tokens[4]) && !tokens[4].equals("0") && !tokens[4].equals("")) {
                                                conList.get(i)[15] = tokens[4];
                                                conList.get(i)[16] = "";
                                            }
                                            // Removing shifts the next line into index j, so j
                                            // steps back to check it; the scan goes on past the
                                            // first match.
                                            curList.remove(j);
                                            curListSize--;
                                            j--;
                                            inCurList = true;
                                        }
                                    }
                                }

                                // A row missing from the tables is kept as "FF" with the time it
                                // vanished while tracking is on, or else removed, with i stepping
                                // back as j does above.
                                if (!inCurList) {
                                    if (tracking) {
                                        conList.get(i)[13] = "FF";
                                        conList.get(i)[14] = "";
                                        conList.get(i)[17] = "" + System.currentTimeMillis() / 1000;
                                        conList.get(i)[18] = DateFormat.getDateTimeInstance().format(new Date());
                                    } else {
                                        conList.remove(i);
                                        conListSize--;
                                        i--;
                                    }
                                }
                            }
                        }

                        // Each leftover line becomes a new row whose readable fields stay empty
                        // until the loop below fills them.
                        for (int i = 0; i < curList.size(); i++) {
                            String[] tokens = curList.get(i).split("/");
                            String[] zeile = new String[19];
                            // A token such as "0100007F:0050" splits into hex address and hex
                            // port.
                            String[] tokenFrom = tokens[1].split(":");
                            String[] tokenTo = tokens[2].split(":");
                            zeile[0] = tokens[0];
                            zeile[1] = tokenFrom[0];
                            zeile[2] = tokenFrom[1];
                            zeile[3] = "";
                            zeile[4] = "";
                            zeile[5] = "";
                            zeile[6] = "";
                            zeile[7] = tokenTo[0];
                            zeile[8] = tokenTo[1];
                            zeile[9] = "";
                            zeile[10] = "";
                            zeile[11] = "";
                            zeile[12] = "";
                            zeile[13] = tokens[3];
                            zeile[14] = "";
                            zeile[15] = tokens[4];
                            zeile[16] = "";
                            zeile[17] = "" + System.currentTimeMillis() / 1000;
                            zeile[18] = DateFormat.getDateTimeInstance().format(new Date());
                            conList.add(zeile);
                        }

                        // Counts are rebuilt from zero on each pass over the rows that are kept.
                        openconns = 0;
                        listenconns = 0;

                        conListSize = conList.size();
                        for (int i = 0; i < conListSize; i++) {

                            // Turning tracking off drops the "FF" rows that earlier passes kept.
                            if (!tracking && conList.get(i)[13].equals("FF")) {
                                conList.remove(i);
                                conListSize--;
                                i--;
                            } else {
                                // IPKlasse turns the hex address and port into readable ones; rows
                                // of family "6" take its IPv6 path.
                                if (conList.get(i)[3].length() == 0 || conList.get(i)[4].length() == 0 || conList.get(i)[9].length() == 0 || conList.get(i)[10].length() == 0) {
                                    IPKlasse fromIP, toIP;

                                    if (conList.get(i)[0].equals("4")) {
                                        fromIP = new IPKlasse(conList.get(i)[1], conList.get(i)[2], false);
                                        toIP = new IPKlasse(conList.get(i)[7], conList.get(i)[8], false);
                                    } else {
                                        fromIP = new IPKlasse(conList.get(i)[1], conList.get(i)[2], true);
                                        toIP = new IPKlasse(conList.get(i)[7], conList.get(i)[8], true);
                                    }

                                    conList.get(i)[3] = fromIP.getIp();
                                    conList.get(i)[4] = fromIP.getPort();
                                    conList.get(i)[9] = toIP.getIp();
                                    conList.get(i)[10] = toIP.getPort();
                                }
                                if (conList.get(i)[14].length() == 0) {
                                    IPState ipStatus = new IPState(conList.get(i)[13]);
                                    conList.get(i)[14] = ipStatus.getStatus();
                                }
                                // App name from the uid: uid "0", or a uid with no packages, gives
                                // "-". A uid shared by several packages uses getNameForUid, cut at
                                // its first ':'. A single package shows its application label, or
                                // the package name when the PackageManager can't find it.
                                if (conList.get(i)[16].length() == 0) {
                                    String packageName = "-";

                                    if (!conList.get(i)[15].equals("0")) {
                                        String[] packagesAll = pm.getPackagesForUid(Integer.parseInt(conList.get(i)[15]));
                                        if (packagesAll != null) {
                                            if (packagesAll.length > 1) {
                                                packageName = pm.getNameForUid(Integer.parseInt(conList.get(i)[15]));
                                                if (packageName == null) {
                                                    packageName = "-";
                                                } else {
                                                    packageName = packageName.split(":")[0];
                                                }
                                            } else {
                                                packageName = packagesAll[0];
                                                ApplicationInfo ai = null;
                                                try {
                                                    ai = pm.getApplicationInfo(packageName, 0);
                                                } catch (final PackageManager.NameNotFoundException e) {
                                                    ai = null;
                                                }
                                                packageName = ai != null ? pm.getApplicationLabel(ai).toString() : packageName;
                                            }
                                        }
                                    }
                                    conList.get(i)[16] = packageName;
                                }
                                if (conList.get(i)[13].equals("01")) {
                                    openconns++;
                                }
                                if (conList.get(i)[13].equals("0A")) {
                                    listenconns++;
                                }
                            }
                        }

                        // Lookups run while the pass holds the conList lock, and getHostName may
                        // wait on a reverse lookup for each address. Names once set stay until the
                        // row is removed, so the first pass with resolving on fills every row
                        // still missing them.
                        if (resolving) {
                            for (int i = 0; i < conList.size(); i++) {
                                if (conList.get(i)[5].length() == 0) {
                                    IPKlasse tmpIP = new IPKlasse(conList.get(i)[3]);
                                    conList.get(i)[5] = tmpIP.getHostName();
                                }
                                if (conList.get(i)[11].length() == 0) {
                                    IPKlasse tmpIP = new IPKlasse(conList.get(i)[9]);
                                    conList.get(i)[11] = tmpIP.getHostName();
                                }
                                // Port 0 shows as "*", a few common ports by service name, and any
                                // other port as its number, so "8080" stays "8080".
                                if (conList.get(i)[6].length() == 0) {
                                    if (conList.get(i)[4].equals("0")) {
                                        conList.get(i)[6] = "*";
                                    } else if (conList.get(i)[4].equals("21")) {
                                        conList.get(i)[6] = "ftp";
                                    } else if (conList.get(i)[4].equals("22")) {
                                        conList.get(i)[6] = "ssh";
                                    } else if (conList.get(i)[4].equals("25")) {
                                        conList.get(i)[6] = "smtp";
                                    } else if (conList.get(i)[4].equals("53")) {
                                        conList.get(i)[6] = "dns";
                                    } else if (conList.get(i)[4].equals("80")) {
                                        conList.get(i)[6] = "http";
                                    } else if (conList.get(i)[4].equals("110")) {
                                        conList.get(i)[6] = "pop3";
                                    } else if (conList.get(i)[4].equals("143")) {
                                        conList.get(i)[6] = "imap";
                                    } else if (conList.get(i)[4].equals("443")) {
                                        conList.get(i)[6] = "https";
                                    } else if (conList.get(i)[4].equals("993")) {
                                        conList.get(i)[6] = "imaps";
                                    } else if (conList.get(i)[4].equals("995")) {
                                        conList.get(i)[6] = "pop3s";
                                    } else {
                                        conList.get(i)[6] = conList.get(i)[4];
                                    }
                                }
                                // Same mapping for the remote port.
                                if (conList.get(i)[12].length() == 0) {
                                    if (conList.get(i)[10].equals("0")) {
                                        conList.get(i)[12] = "*";
                                    } else if (conList.get(i)[10].equals("21")) {
                                        conList.get(i)[12] = "ftp";
                                    } else if (conList.get(i)[10].equals("22")) {
                                        conList.get(i)[12] = "ssh";
                                    } else if (conList.get(i)[10].equals("25")) {
                                        conList.get(i)[12] = "smtp";
                                    } else if (conList.get(i)[10].equals("53")) {
                                        conList.get(i)[12] = "dns";
                                    } else if (conList.get(i)[10].equals("80")) {
                                        conList.get(i)[12] = "http";
                                    } else if (conList.get(i)[10].equals("110")) {
                                        conList.get(i)[12] = "pop3";
                                    } else if (conList.get(i)[10].equals("143")) {
                                        conList.get(i)[12] = "imap";
                                    } else if (conList.get(i)[10].equals("443")) {
                                        conList.get(i)[12] = "https";
                                    } else if (conList.get(i)[10].equals("993")) {
                                        conList.get(i)[12] = "imaps";
                                    } else if (conList.get(i)[10].equals("995")) {
                                        conList.get(i)[12] = "pop3s";
                                    } else {
                                        conList.get(i)[12] = conList.get(i)[10];
                                    }
                                }
                            }
                        }

                        // Notification
                        notification.setLatestEventInfo(this, "Open connections: "+openconns,"Listening sockets: "+listenconns, contentIntent);
                        // Uses the same id as startForeground, so the counts in the foreground
                        // notification are replaced in place.
                        mNM.notify(13931, notification);

                        // Interne Nachricht senden
                        sendBroadcast(sendIntent);
                    }

                    // Seeking back to 0 makes the next poll read each table again from its header.
                    br.seek(0);
                    if (tcp6) {
                        br6.seek(0);
                    }

                    // One poll per second; an interrupt during the sleep ends the loop and closes
                    // both files.
                    Thread.sleep(1000);
                }
            } catch (InterruptedException ie) {
                br.close();
                if (tcp6) {
                    br6.close();
                }
            }

        } catch (IOException e) {
            // An IOException from opening or reading the tables ends the polling with only a stack
            // trace.
            e.printStackTrace();
        }
    }

    /**
     * Lets a component bound in the same process get this service object and use its public fields
     * directly.
     */
    class LocalBinder extends Binder {
        FileService getService() {
            return FileService.this;
        }
    }
}
