package app.talvevio.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import app.talvevio.R;
import app.talvevio.SosActivity;

@RunWith(RobolectricTestRunner.class)
public class MyWidgetTest {

    @Test
    public void update_givesEachWidgetAClickThatOpensSos() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int[] ids = widgets.createWidgets(MyWidget.class, R.layout.alert_widget, 2);

        for (int id : ids) {
            widgets.getViewFor(id).findViewById(R.id.widget).performClick();
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(SosActivity.class.getName(), started.getComponent().getClassName());
            assertTrue(started.getBooleanExtra(MyWidget.WIDGET_EXTRA, false));
        }
    }
}
