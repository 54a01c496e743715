/*
 * Shows the connection rows held by the bound FileService in a list under an ad banner, and lets
 * the user change how the service resolves, tracks and sorts them. onCreate starts the service.
 * onResume rebuilds the list and adapter, binds to the service and registers a receiver whose
 * broadcast triggers printData. printData sorts the service's conList under its lock and copies
 * each String[] into a RowItem. Most menu actions write flags on the service, such as resolving,
 * tracking, sortby and the updateView fields, and show the progress bar. onPause undoes every
 * registration and finishes the activity, so each visit starts again from onResume.
 */
package net.obvotra.connectionlistlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * This activity shows all IPv4 and IPv6 connections additional information.
 * @see Activity
 */
public class MainActivity extends Activity implements View.OnTouchListener{
	
	/**
	 * Service
	 */
	FileService mService;
	/**
	 * Boolean for binding to the service
	 */
	boolean mBound = false;

	/**
	 * Kept so closeAll can stop the same service that onCreate started.
	 */
	private Intent serviceIntent;
	private ProgressBar progressBar;
	private RelativeLayout layout;
	/**
	 * Backs the adapter; printData empties and refills it on every refresh, and onPause clears it.
	 */
	private List<RowItem> rowItems;
	private CustomListViewAdapter adapter;
	private BroadcastReceiver mReceiver;
	private ListView listView;
	/**
	 * Last toast shown by displayResult, kept so the next message can cancel it instead of waiting
	 * behind it.
	 */
	private Toast toastView;
	private AdView adView;

	// Listener for binding the service
    private ServiceConnection mConnection = new ServiceConnection() {

        // The cast requires the binder returned by FileService to be its LocalBinder; mBound then
        // guards the use of mService in the menu handlers and in printData.
        public void onServiceConnected(ComponentName className, IBinder service) {

            FileService.LocalBinder binder = (FileService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
            // Raises the service's updateView flag as soon as the link exists, the same flag the
            // sort dialog sets after a change.
            mService.updateView = true;

        }


        public void onServiceDisconnected(ComponentName className) {
            mBound = false;
        }
    };

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		//Create service and start it if not already running
		serviceIntent = new Intent(this, FileService.class);
		// A started service outlives its bindings, so unbinding in onPause does not end it; in
		// this class only closeAll calls stopService.
		startService(serviceIntent);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// List, adapter and views are built anew on every resume, because onPause clears them and
		// finishes the activity.
		rowItems = new ArrayList<RowItem>();
		listView = (ListView) findViewById(R.id.listConn);
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		adapter = new CustomListViewAdapter(this, R.layout.list_conn, rowItems);
		listView.setAdapter(adapter);
    	// Rows are changed directly in rowItems, so automatic notification is off and printData
    	// calls notifyDataSetChanged once per rebuild.
    	adapter.setNotifyOnChange(false);
    	progressBar.setVisibility(View.VISIBLE);
    	layout = (RelativeLayout)findViewById(R.id.mainLayout);
		listView.setOnTouchListener(this);

		//Bind to service
		Intent intent = new Intent(this, FileService.class);
		// Binding is asynchronous: mService stays unset until onServiceConnected runs, which is
		// why printData and the menu check mBound first.
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		//Register broadcast action for updated view
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MAIN);
	    mReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
				// Only a broadcast whose int extra equals 1 refreshes the list; a missing extra
				// defaults to 0 and is ignored.
				if(intent.getIntExtra("net.obvotra.connectionlistlite.NewData",0) == 1){
					progressBar.setVisibility(View.VISIBLE);
					printData();
				}

            }  
        };  
        // Registered on every resume and unregistered in onPause, so the two calls stay paired.
        registerReceiver(mReceiver, intentFilter);

		//Add banner
		makeAds();
	     
        //Extra on click listener for ListView-Items
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				String conState;
				
				// Reads under the same lock printData sorts with, so position indexes the list in
				// its last sorted order; a position past the end yields null and no toast.
				synchronized (mService.conList) {
					conState = mService.conList.size()>position ? mService.conList.get(position)[13] : null;
				}
				if(conState != null){
					
					// Column 13 holds a two-digit hex state code, and each known code shows its
					// TCP state explanation; any other code shows nothing.
					if(conState.equals("01")){
		   				displayResult("ESTABLISHED: represents an open connection, data received can be delivered to the user. The normal state for the data transfer phase of the connection.");
		   			}
		   			if(conState.equals("02")){
		   				displayResult("SYN-SENT: represents waiting for a matching connection request after having sent a connection request.");
		   			}
		   			if(conState.equals("03")){
		   				displayResult("SYN_RECV: represents waiting for a confirming connection request acknowledgment after having both received and sent a connection request.");
		   			}
		   			if(conState.equals("04")){
		   				displayResult("FIN_WAIT1: represents waiting for a connection termination request from the remote TCP, or an acknowledgment of the connection termination request previously sent.");
		   			}
		   			if(conState.equals("05")){
		   				displayResult("FIN_WAIT2: represents waiting for a connection termination request from the remote TCP.");
		   			}
		   			if(conState.equals("06")){
		   				displayResult("TIME_WAIT: represents waiting for enough time to pass to be sure the remote TCP received the acknowledgment of its connection termination request.");
		   			}
		   			if(conState.equals("07")){
		   				displayResult("CLOSE: represents no connection state at all.");
		   			}
		   			if(conState.equals("08")){
		   				displayResult("CLOSE_WAIT: represents waiting for a connection termination request from the local user.");
		   			}
		   			if(conState.equals("09")){
		   				displayResult("LAST_ACK: represents waiting for an acknowledgment of the connection termination request previously sent to the remote TCP (which includes an acknowledgment of its connection termination request).");
		   			}
		   			if(conState.equals("0A")){
		   				displayResult("LISTEN: represents waiting for a connection request from any remote TCP and port.");
		   			}
		   			if(conState.equals("0B")){
		   				displayResult("CLOSING: represents waiting for a connection termination request acknowledgment from the remote TCP.");
		   			}
		   			if(conState.equals("FF")){
		   				displayResult("CLOSED: represents no connection state at all.");
		   			}
					
				}
				
			}
        	
        });

	}
    
    @Override
    protected void onPause() {
        super.onPause();

		//Remove banner
		if(adView != null){
			// The banner is destroyed and hidden; makeAds creates a new one on the next resume or
			// configuration change.
			adView.destroy();
			adView.setVisibility(View.GONE);
		}
        //Destroy broadcast
        unregisterReceiver(mReceiver);
        //Unbind from service, also when onResume's binding has not connected yet
        unbindService(mConnection);
        // onServiceDisconnected is not called for an explicit unbind, so the flag is cleared here.
        mBound = false;
		rowItems.clear();
		adapter.clear();

		//Close app on pause
		finish();
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The current banner is destroyed and hidden, and a fresh one is built for the new
		// configuration.
		super.onConfigurationChanged(newConfig);
		if(adView != null){
			adView.destroy();
			adView.setVisibility(View.GONE);
		}
		makeAds();
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// The banner's height is 0 until it has been laid out, so the list margin is recomputed on
		// each touch; returning false leaves scrolling and item clicks to the list.
		setMargin();
		return false;
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

	//This is used to set the display state of the menu
    @Override
    public boolean onPrepareOptionsMenu(Menu menu){

		//Set the state for menu items according to the services' state
		if(mBound){
			// Checks and the sort title mirror the service's state: sortby 3 shows app, 2 shows
			// type and any other value shows time. While unbound, the items keep whatever state
			// they already had.
			menu.findItem(R.id.menu_toggle).setChecked(mService.resolving);
			menu.findItem(R.id.menu_track).setChecked(mService.tracking);
			if(mService.sortby==3){
				menu.findItem(R.id.menu_sortby).setTitle(getString(R.string.menu_sortbyapp));
			}else if(mService.sortby==2){
				menu.findItem(R.id.menu_sortby).setTitle(getString(R.string.menu_sortbytype));
			}else{
				menu.findItem(R.id.menu_sortby).setTitle(getString(R.string.menu_sortbytime));
			}
		}

    	return true;
    }

	//Menu on click listener
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// Until the service connects, every menu item, Close included, is consumed with no effect.
		if(!mBound){
			return true;
		}
        // Handle item selection
        switch (item.getItemId()) {

		//Menu-Item: Hostnames on/off
        case R.id.menu_toggle:

            progressBar.setVisibility(View.VISIBLE);
			// isChecked still holds the previous state, so the branch flips it: a checked item
			// means this tap turns resolving off.
			if(item.isChecked()){
				Toast.makeText(MainActivity.this, "Resolving hosts is disabled", Toast.LENGTH_SHORT).show();
				item.setChecked(false);
				mService.resolving = false;
				mService.updateViewResolv = true;
			}else{
				Toast.makeText(MainActivity.this, "Resolving hosts is enabled", Toast.LENGTH_SHORT).show();
				item.setChecked(true);
				mService.resolving = true;
				mService.updateViewResolv = true;
			}
            return true;

		//Menu-Item: Track closed connections on/off
        case R.id.menu_track:

			progressBar.setVisibility(View.VISIBLE);
			if(item.isChecked()){
				Toast.makeText(MainActivity.this, "Track closed connections is disabled", Toast.LENGTH_SHORT).show();
				item.setChecked(false);
				mService.tracking = false;
				mService.updateViewTrack = true;
			}else{
				Toast.makeText(MainActivity.this, "Track closed connections is enabled", Toast.LENGTH_SHORT).show();
				item.setChecked(true);
				mService.tracking = true;
				mService.updateViewTrack = true;
			}
		    return true;

		//Menu-Item: Switch sorting
        case R.id.menu_sortby:

			// The three buttons set sortby to 3 (app), 2 (type) and 1 (time), the codes that
			// printData's comparators test; the menu title changes at once, before the service
			// reacts.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Sort by");
			// Add the buttons
			builder.setPositiveButton("App", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
						   dialog.cancel();
						   progressBar.setVisibility(View.VISIBLE);
						   displayResult("Sorting by app-id");
						   item.setTitle(getString(R.string.menu_sortbyapp));
						   mService.sortby = 3;
						   mService.updateView = true;

			           }
			       });
			builder.setNeutralButton("Type", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
						   dialog.cancel();
						   progressBar.setVisibility(View.VISIBLE);
						   displayResult("Sorting by connection-type");
						   item.setTitle(getString(R.string.menu_sortbytype));
						   mService.sortby = 2;
						   mService.updateView = true;
			           }
			});
			builder.setNegativeButton("Time", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
						   dialog.cancel();
						   progressBar.setVisibility(View.VISIBLE);
						   displayResult("Sorting by time");
						   item.setTitle(getString(R.string.menu_sortbytime));
						   mService.sortby = 1;
						   mService.updateView = true;
			           }
			       });
			// Show the AlertDialog
			builder.show();

		    return true;

		//Menu-Item: Export (PRO feature)
		case R.id.menu_export:
			displayResult("This is a pro-feature. Please use the standard version from the Google Play Store.");
			return true;

		//Menu-Item: Go back (finish activity)
        case R.id.menu_goback:
		    finish();
		    return true;

		//Menu-Item: Close app (finish all activities, stop service and destroy notification)
		case R.id.menu_close:
			// Cancels all notifications, stops the service, finishes and then kills the process;
			// Go back above only finishes and leaves the service running.
			closeAll(true);
			return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
    
    /**
     * With killall false, the service is stopped and the activity finished, but the process is
     * left alive.
     */
    private void closeAll(boolean killall){
		//close Notification and stop service, then finish and kill app
		NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mNM.cancelAll();
		stopService(serviceIntent);
		finish();
		if(killall){
			android.os.Process.killProcess(android.os.Process.myPid());
		}
    }

	private void displayResult(String result){
		
		// Cancelling the earlier toast makes a rapid series of messages replace one another
		// instead of queuing.
		if(toastView!=null){
			toastView.cancel();
		}
	   toastView = Toast.makeText(MainActivity.this, result, Toast.LENGTH_LONG);
	   toastView.show();
		
	}

	private void makeAds(){

		adView = new AdView(this);
		adView.setAdSize(AdSize.SMART_BANNER);
		adView.setAdUnitId("YOUR_AD_UNIT_ID");
		AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

		// The banner joins the layout before it loads; setMargin here may read a height of 0, and
		// onTouch corrects the margin later.
		layout.addView(adView);
		adView.loadAd(adRequestBuilder.build());
		setMargin();

	}

	private void setMargin(){
		if(adView!=null){
			//Push the listView down by the height of the banner
			int topMargin = adView.getHeight();
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) listView.getLayoutParams();
			params.setMargins(0,topMargin,0,0);
			listView.setLayoutParams(params);
		}
	}

	/**
	 * This method adds all connections as rows to the ListView
	 */
	private void printData() {

		setMargin();

		// The service's list is sorted and read under its lock, so a pass of the service can't
		// change it meanwhile.
		if(mBound) synchronized (mService.conList) {
			if(mService.conList.size()>0){

				//Sort by time
				if(mService.sortby==1){
					// Column 17 is compared as text and the result negated, so larger values come
					// first. Ties go by state code ascending, with LISTEN ("0A") read as "00": for
					// equal column 17, states "0A" and "01" compare as "00" against "01", so the
					// LISTEN row comes first.
					Collections.sort(mService.conList, new Comparator<String[]>() {
						public int compare(String[] strings, String[] otherStrings) {
							int compWert = strings[17].compareTo(otherStrings[17]);
							if(compWert==0){
								String string1;
								if(strings[13].equals("0A")){
									string1 = "00";
								}else{
									string1 = strings[13];
								}
								String string2;
								if(otherStrings[13].equals("0A")){
									string2 = "00";
								}else{
									string2 = otherStrings[13];
								}
								compWert = string1.compareTo(string2);
							}else
								compWert = compWert * (-1);
							return compWert;
						}
					});
				}
				//Sort by connection type
				if(mService.sortby==2){
					// State code ascending with LISTEN mapped to "00" and so placed first, then
					// column 17 descending; for example, states "06", "01" and "0A" sort as 0A,
					// 01, 06.
					Collections.sort(mService.conList, new Comparator<String[]>() {
						public int compare(String[] strings, String[] otherStrings) {
							String string1;
							if(strings[13].equals("0A")){
								string1 = "00";
							}else{
								string1 = strings[13];
							}
							String string2;
							if(otherStrings[13].equals("0A")){
								string2 = "00";
							}else{
								string2 = otherStrings[13];
							}
							int compWert = string1.compareTo(string2);
							if(compWert==0)//Wenn gleich weitersortieren
								compWert = strings[17].compareTo(otherStrings[17]) * (-1);
							return compWert;
						}
					});
				}
				//Sort by app
				if(mService.sortby==3){
					// Column 16 ascending as text; rows with equal column 16 fall back to column
					// 17 descending.
					Collections.sort(mService.conList, new Comparator<String[]>() {
						public int compare(String[] strings, String[] otherStrings) {
							int compWert = strings[16].compareTo(otherStrings[16]);
							if(compWert==0)
								compWert = strings[17].compareTo(otherStrings[17]) * (-1);
							return compWert;
						}
					});
				}

				//Clear ListView
				rowItems.clear();

				for (int i = 0; i < mService.conList.size(); i++) {

					// A LISTEN row gets a left arrow; every other state gets a right arrow.
					String pfeil = "\u2192"; //->
					if(mService.conList.get(i)[13].equals("0A")){
						pfeil = "\u2190"; //<-
					}

					RowItem item;
					// With resolving on, columns 5, 6, 11 and 12 form "local:port → remote:port";
					// with it off, columns 3, 4, 9 and 10 do. The other RowItem fields are the
					// same in both branches.
					if(mService.resolving){//Hostnames
						item = new RowItem(
								mService.conList.get(i)[14],
								mService.conList.get(i)[5] + ":" + mService.conList.get(i)[6] + " " + pfeil + " " + mService.conList.get(i)[11] + ":" + mService.conList.get(i)[12],
								"IPv" + mService.conList.get(i)[0] + " / " + mService.conList.get(i)[16] + "\n" + mService.conList.get(i)[18],mService.conList.get(i)[13], mService.conList.get(i)[15]
								);
					}else{//IP-Addresses
						item = new RowItem(
								mService.conList.get(i)[14],
								mService.conList.get(i)[3] + ":" + mService.conList.get(i)[4] + " " + pfeil + " " + mService.conList.get(i)[9] + ":" + mService.conList.get(i)[10],
								"IPv" + mService.conList.get(i)[0] + " / " + mService.conList.get(i)[16] + "\n" + mService.conList.get(i)[18],mService.conList.get(i)[13], mService.conList.get(i)[15]

						);
					}

					//Add object to list as row
					rowItems.add(item);

				}

			}else{

				//Clear ListView
				rowItems.clear();

				// An empty list gets one placeholder row with blank fields, so the user sees a
				// message rather than an empty list.
				RowItem item = new RowItem(
						"No connections",
						"",
						"",
						"",
						""
				);

				//Add object to list as row
				rowItems.add(item);
			}

			//Notify ListView, that data has changed
			adapter.notifyDataSetChanged();

		}

		// Runs whether or not the rows were rebuilt, hiding the spinner shown by the receiver,
		// onResume or the menu.
		progressBar.setVisibility(View.GONE);
		
	}
	
}
