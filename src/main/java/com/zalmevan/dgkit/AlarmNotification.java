package com.zalmevan.dgkit;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Shows a notification for an alarm broadcast whose extras carry the app name, message and id.
 */
public class AlarmNotification extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
        Bundle bundle = intent.getExtras();
        
        //pull out the passed variables we made earlier
        String sAppName = bundle.getString("theappname");
        String sMessage = bundle.getString("themessage");
        // Bundle.getInt yields 0 when "theid" is absent.
        int iID = bundle.getInt("theid");
 
        // open the notification activity when the notification is tapped
        Intent notificationIntent = new Intent(context, NotificationActivity.class);
        
        // The id serves as both the request code and the notification id, so alarms sharing an id
        // reuse one pending intent and replace each other's notification.
        PendingIntent contentIntent = 
        		PendingIntent.getActivity(
        				context, iID, notificationIntent, 0);
        		
        // Set the icon, scrolling text and timestamp
        Notification notif = new Notification(android.R.drawable.ic_dialog_info, sMessage,
                System.currentTimeMillis());

        // Set the info for the views that show in the notification panel.
        notif.setLatestEventInfo(context, sAppName, sMessage, contentIntent);
        notif.defaults = Notification.DEFAULT_ALL;
        // Tapping the notification also dismisses it.
        notif.flags |= Notification.FLAG_AUTO_CANCEL;
        
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        //pass some info regarding the notification as well  as the Notification object itself
        nm.notify(iID, notif);
	}
}
