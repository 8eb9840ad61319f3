/*
 * Drives the home-screen widget. onUpdate binds each widget's stack view to WidgetService and
 * attaches two broadcasts back to this class: a click template for the list items and the refresh
 * button action. onReceive dispatches on the action. An update hides the progress bar and tells
 * the stack view to reload. Open-activity starts MainActivity. Refresh shows the progress bar and
 * queues a one-time RefreshWorker that needs a network connection. The progress bar therefore
 * stays visible until an ACTION_APPWIDGET_UPDATE broadcast arrives.
 */
package com.daltevo.simpleweather;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

public class WidgetProvider extends AppWidgetProvider {

    // On update event run
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // Update each of the widgets with the remote adapter
        for (int appWidgetId : appWidgetIds) {

            // Specify the service to provide data for the collection widget.
            final Intent intent = new Intent(context, WidgetService.class);
            // A fresh RemoteViews is built from the widget layout for each widget id.
            final RemoteViews widget = new RemoteViews(context.getPackageName(), R.layout.widget);
            widget.setRemoteAdapter(R.id.stack_view, intent);

            // When clicking the widget open Main Activity
            final Intent openActivityIntent = new Intent(context, WidgetProvider.class);
            openActivityIntent.setAction(context.getString(R.string.key_widget_open_activity));
            // Items in a collection cannot carry their own PendingIntents, so this template is
            // merged with the fill-in intent that each item sets in WidgetService.
            final PendingIntent openActivityPendingIntent = PendingIntent.getBroadcast(context, 0, openActivityIntent, 0);
            widget.setPendingIntentTemplate(R.id.stack_view, openActivityPendingIntent);

            // Refresh Button click
            final Intent buttonIntent = new Intent(context, WidgetProvider.class);
            buttonIntent.setAction(context.getString(R.string.key_widget_refresh));
            // Both broadcasts use request code 0 but have different actions, so they remain two
            // separate PendingIntents.
            final PendingIntent buttonPendingIntent = PendingIntent.getBroadcast(context, 0, buttonIntent, 0);
            widget.setOnClickPendingIntent(R.id.bt_refresh, buttonPendingIntent);

            // Update
            appWidgetManager.updateAppWidget(appWidgetId, widget);
        }

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class routes update broadcasts that carry widget ids to onUpdate, so the views
        // are rebound before the branch below reloads the data.
        super.onReceive(context, intent);

        String intentAction = intent.getAction();

        if (intentAction != null) {
            // UPDATE DATA
            if (intentAction.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
                setProgressBar(context, false); // if refresh is completed (from BD)
                // Refresh the collection widget when getting update notification
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                // Reloads every instance of this widget, not only the ids carried by the intent.
                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class));
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.stack_view);
            // OPEN ACTIVITY
            } else if (intentAction.equals(context.getString(R.string.key_widget_open_activity))) {
                Intent activityIntent = new Intent(context, MainActivity.class);
                // Starting an activity from a receiver context requires FLAG_ACTIVITY_NEW_TASK.
                activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(activityIntent);
            // REFRESH DATA - and show progress bar until update receiver is triggered from DB
            } else if (intentAction.equals(context.getString(R.string.key_widget_refresh))) {
                setProgressBar(context, true);
                // Quick Worker Run, and refresh the widget
                Constraints constraints = new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build();
                // The work runs once, and WorkManager holds it back until the device has a
                // connected network.
                OneTimeWorkRequest myWorkRequest = new OneTimeWorkRequest.Builder(RefreshWorker.class)
                        .setConstraints(constraints)
                        .build();
                WorkManager.getInstance(context).enqueue(myWorkRequest);
            }
        }
    }

    /**
     * Uses a partial update, so only these visibilities change and the adapter and intents set in
     * onUpdate stay in place; it applies to every instance of this widget.
     */
    private void setProgressBar(Context context, boolean show) {
        RemoteViews updateView = new RemoteViews(context.getPackageName(), R.layout.widget);
        if (show) {
            updateView.setViewVisibility(R.id.bt_refresh, View.INVISIBLE);
            updateView.setViewVisibility(R.id.progressbar, View.VISIBLE);
        } else {
            updateView.setViewVisibility(R.id.bt_refresh, View.VISIBLE);
            updateView.setViewVisibility(R.id.progressbar, View.INVISIBLE);
        }
        ComponentName thisWidget = new ComponentName(context, getClass());
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(thisWidget), updateView);
    }

}
