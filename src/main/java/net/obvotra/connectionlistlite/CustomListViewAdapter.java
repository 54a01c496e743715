/*
 * Builds each row of a connection list from a RowItem: three text fields, an app icon looked up
 * from the row's uid through the PackageManager, and text and background colors chosen by the
 * row's hex TCP state. The list recycles row views, so getView reuses a passed-in layout and its
 * cached child views, then overwrites every field it shows.
 */
package net.obvotra.connectionlistlite;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

public class CustomListViewAdapter extends ArrayAdapter<RowItem> {

	/**
	 * Kept for the inflater and PackageManager lookups that run on each getView call.
	 */
	Context context;

	public CustomListViewAdapter(Context context, int resourceId,
			List<RowItem> items) {
		super(context, resourceId, items);
		this.context = context;
	}

	/**
	 * Child views of one inflated row, found once and stored as the row view's tag so that a
	 * recycled row skips findViewById.
	 */
	private class ViewHolder {
		ImageView drawIcon;
		TextView txtStatus;
		TextView txtDaten;
		TextView txtApp;
		RelativeLayout listElement;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        RowItem rowItem = getItem(position);
        String tmpUID = null;

        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        PackageManager pm = context.getPackageManager();
        String[] tmppackagesAll;
        String tmpPackageName = null;
        ViewHolder holder = null;
        // A null convertView means the list has no recycled row to offer, so a new one is inflated
        // and its holder attached; otherwise the holder from the earlier inflate is read back.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_conn, null);
            holder = new ViewHolder();
            holder.txtStatus = (TextView) convertView.findViewById(R.id.ipstatus);
            holder.txtDaten = (TextView) convertView.findViewById(R.id.ipdaten);
            holder.txtApp = (TextView) convertView.findViewById(R.id.ipapp);
            holder.drawIcon = (ImageView) convertView.findViewById(R.id.ipicon);
            holder.listElement = (RelativeLayout) convertView.findViewById(R.id.listElement);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.txtStatus.setText(rowItem.getStatus());
        holder.txtDaten.setText(rowItem.getDaten());
        holder.txtApp.setText(rowItem.getApp());

        tmpUID = rowItem.getUID();
        // An empty uid or uid 0 gets no package lookup. A uid shared by more than one package gets
        // none either, since no single app's icon fits it. In all these cases the default app icon
        // is drawn below.
        if (tmpUID.equals("") || tmpUID.equals("0")) {
            tmpPackageName = null;
        } else {
            tmppackagesAll = pm.getPackagesForUid(Integer.parseInt(tmpUID));
            if (tmppackagesAll != null) {
                if (tmppackagesAll.length > 1) {
                    tmpPackageName = null;
                } else {
                    tmpPackageName = tmppackagesAll[0];
                }
            } else {
                tmpPackageName = null;
            }
        }

        if (tmpPackageName == null || tmpPackageName.equals("")) {
            holder.drawIcon.setImageResource(android.R.drawable.sym_def_app_icon);
        } else {
            // A package the PackageManager can't find falls back to the default icon instead of
            // failing the row.
            ApplicationInfo ai = null;
            try {
                ai = pm.getApplicationInfo(tmpPackageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                ai = null;
            }
            if (ai != null) {
                holder.drawIcon.setImageDrawable(ai.loadIcon(pm));
            } else {
                holder.drawIcon.setImageResource(android.R.drawable.sym_def_app_icon);
            }
        }

        // Every branch sets all three text colors and the background, because a recycled row still
        // carries the colors of the row it showed before. "01" is an established connection, "0A"
        // a listening socket and "FF" a closed one, as IPState names them; any other state takes
        // the last branch.
        String connState = rowItem.getConnstate();
        int black = Color.BLACK;
        int grey = 0xFF999999;
        if(connState.equals("01")){
            holder.txtStatus.setTextColor(black);
            holder.txtDaten.setTextColor(black);
            holder.txtApp.setTextColor(black);
            holder.listElement.setBackgroundColor(0xFFEEFFEE);
        } else if (connState.equals("0A")){
            holder.txtStatus.setTextColor(black);
            holder.txtDaten.setTextColor(black);
            holder.txtApp.setTextColor(black);
            holder.listElement.setBackgroundColor(0xFFEEEEFF);
        } else if (connState.equals("FF")){
            holder.txtStatus.setTextColor(grey);
            holder.txtDaten.setTextColor(grey);
            holder.txtApp.setTextColor(grey);
            holder.listElement.setBackgroundColor(0xFFF6F6F6);
        } else {
            holder.txtStatus.setTextColor(black);
            holder.txtDaten.setTextColor(black);
            holder.txtApp.setTextColor(black);
            holder.listElement.setBackgroundColor(0xFFDDDDDD);
        }
		return convertView;
	}
}
