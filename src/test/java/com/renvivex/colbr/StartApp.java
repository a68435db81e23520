/*
 * Robolectric records started activities and services but does not run them. The driver therefore
 * takes each recorded intent, loads its class by name and builds it through Robolectric. It polls
 * with TestWait, which idles the main looper between checks, and drains started services on every
 * poll until the grid has bound rows. It then walks the grid one position at a time and prints
 * each row.
 */
package com.renvivex.colbr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

import stubserver.StubServer;

/**
 * Starts the app in its host, Robolectric, as the launcher would: the stand-in server with the
 * sample data, then App and the launcher activity, whose screens are followed; the services
 * they start run as Android would run them. Prints what the screens show.
 *
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        // AsyncTasks run on the calling thread, so their results are posted to the main looper
        // that TestWait idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        StubServer server = new StubServer(new File("stubs/data"));
        try {
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // The first screen starts the next activity itself; the driver then waits for that
            // start to be recorded.
            Activity splash = start(launcher);
            System.out.println("Started " + splash.getClass().getSimpleName());
            TestWait.until(() -> shadowOf(app).peekNextStartedActivity() != null);
            // getNextStartedActivity removes the recorded intent, so the same screen is never
            // built twice.
            Activity main = start(shadowOf(app).getNextStartedActivity());
            System.out.println("Screen: " + main.getClass().getSimpleName());

            final RecyclerView grid = (RecyclerView) main.findViewById(R.id.grid);
            TestWait.until(() -> {
                // Started services run only when drained here; without this step nothing they load
                // would ever reach the grid.
                runStartedServices();
                // Both counts are needed, because rows are later read from bound view holders and
                // not just from the adapter.
                return grid.getAdapter().getItemCount() > 0 && grid.getChildCount() > 0;
            });
            System.out.println("Section: " + ((TextView) main.findViewById(R.id.sectionTitle)).getText());
            for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
                // Scrolling and then idling lays out and binds the holder at i before it is looked
                // up.
                grid.scrollToPosition(i);
                shadowOf(Looper.getMainLooper()).idle();
                TextView title = (TextView) grid.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.title);
                // A row with no title view is printed as an ad.
                System.out.println("  " + (title != null ? title.getText() : "[ad]"));
            }
        } finally {
            server.stop();
        }
    }

    @SuppressWarnings("unchecked")
    private Activity start(Intent intent) throws ClassNotFoundException {
        // The intent must name an explicit component, or getComponent returns null.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @SuppressWarnings("unchecked")
    private void runStartedServices() throws ClassNotFoundException {
        // The loop runs until no started service is left, including services started by the ones
        // run here.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // create followed by startCommand matches what Android does on startService, using
            // start id 1.
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        }
    }
}
