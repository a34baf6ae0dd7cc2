package app.talvevio.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import app.talvevio.R;
import app.talvevio.SosActivity;

/**
 * Home-screen widget. Tapping it opens SosActivity with WIDGET_EXTRA set to true.
 */
public class MyWidget extends AppWidgetProvider {
    // intent tag when launching SosActivity from widget
    public static final String WIDGET_EXTRA = "widgetClick";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        for( int widgetid : appWidgetIds) {
            // Construct the RemoteViews object
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.alert_widget);

            // Construct the intent to start the SosActivity
            Intent intent = new Intent(context, SosActivity.class );
            intent.putExtra(WIDGET_EXTRA, true);

            // Request code 0 and the flags are the same for every widget id, so all instances share
            // one PendingIntent. FLAG_IMMUTABLE gives the mutability that newer Android versions
            // require.
            PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.widget, pi);

            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(widgetid, views);
        }
    }

    /**
     * Both overrides only delegate to the superclass, so deleted widgets and other broadcasts get
     * the default AppWidgetProvider handling.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }
}
