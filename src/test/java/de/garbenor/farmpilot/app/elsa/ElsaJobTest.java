/*
 * Checks a loading-point message sent to FarmpilotService the way the ELSA app would send it. The
 * message must reach the replacement server as LoadingPointFinished, and the app must answer with
 * an ELSA_EVENT_RECIVED broadcast carrying the same bundle. An installed ELSA package with version
 * code 106 must make the app show its incompatible-version notice. start repeats the app start-up
 * but keeps FarmpilotService's controller, so the test can later send a second start command to
 * that same service. shows and contains search fragment view trees depth-first for a TextView
 * holding exactly the given text.
 */
package de.garbenor.farmpilot.app.elsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.service.FarmpilotService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(AppTestRunner.class)
public class ElsaJobTest {

    static final String ELSA = "arvato.systems.elsa.maus";

    @Test
    public void elsaLoadingPointGoesToTheServerAndElsaIsAnsweredAndAnOldElsaIsReported() throws Exception {
        AppHost host = new AppHost();
        PackageInfo elsa = new PackageInfo();
        elsa.packageName = ELSA;
        elsa.versionCode = 106;
        // The package is installed before the app starts, so it is already present whenever the
        // app looks it up.
        shadowOf(host.app.getPackageManager()).installPackage(elsa);
        ServiceController<FarmpilotService> service = start(host);
        assertTrue(host.login("driver", "secret"));
        // With version code 106 the app is expected to put the incompatible-version title on
        // screen; the test waits up to 10 s for it.
        assertTrue(host.runUntil(() -> shows(host.activity(), host.app.getString(R.string.incompatible_elsa_version_title)), 10000));

        // A copy-on-write list lets the receiver append while the runUntil condition reads it,
        // without a ConcurrentModificationException.
        List<Intent> answers = new CopyOnWriteArrayList<>();
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent);
            }
        }, new IntentFilter("ELSA_EVENT_RECIVED"));
        // The bundle uses the key names the service reads. The delivery number "D-77" is what the
        // answer broadcast must echo at the end.
        Bundle bundle = new Bundle();
        bundle.putString("elsa.message.type", "elsa.message.type.loading.point");
        bundle.putString("elsa.message.bundle.taskset.id", "1");
        bundle.putString("elsa.message.bundle.job.id", "42");
        bundle.putInt("elsa.message.bundle.revision", 3);
        bundle.putString("elsa.message.bundle.delivery.no", "D-77");
        bundle.putDouble("elsa.message.bundle.split.load.weight", 12.5);
        Intent intent = new Intent("de.garbenor.farmpilot.app.service.SEND_ELSA_EVENT")
                .setPackage(host.app.getPackageName()).putExtra("elsa.message.bundle", bundle);
        // Resolving the explicit-package intent proves the manifest routes SEND_ELSA_EVENT to
        // FarmpilotService and not to another service.
        ResolveInfo target = host.app.getPackageManager().resolveService(intent, 0);
        assertEquals(FarmpilotService.class.getName(), target.serviceInfo.name);
        // startId 2 because start already delivered startId 1 to this controller.
        service.withIntent(intent).startCommand(0, 2);

        List<String> commands = AppHost.server().commands;
        // Both conditions must hold: the server got the command and at least one answer broadcast
        // arrived.
        assertTrue(host.runUntil(() -> commands.contains("LoadingPointFinished") && !answers.isEmpty(), 20000));
        assertEquals("D-77", answers.get(0).getBundleExtra("elsa.message.bundle").getString("elsa.message.bundle.delivery.no"));
    }

    /** Does what AppHost.start does, keeping the app's FarmpilotService to start it again as ELSA does. */
    @SuppressWarnings("unchecked")
    static ServiceController<FarmpilotService> start(AppHost host) throws Exception {
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        // setup() takes the launcher activity through create, start and resume, which queues the
        // services it starts.
        host.activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup();
        ServiceController<FarmpilotService> farmpilotService = null;
        Intent intent;
        // Drains every service start the activity queued. Intents without a component name no
        // class and are skipped.
        while ((intent = shadowOf(host.app).getNextStartedService()) != null) {
            if (intent.getComponent() == null) continue;
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            if (cls == FarmpilotService.class) {
                // Only this controller is kept, so another FarmpilotService start in the queue
                // would replace it.
                farmpilotService = Robolectric.buildService(FarmpilotService.class, intent).create().startCommand(0, 1);
            } else {
                Robolectric.buildService((Class<? extends android.app.Service>) cls, intent).create().startCommand(0, 1);
            }
        }
        // Fires a connectivity change once, so receivers registered for it run after start-up.
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Null if no queued start was for FarmpilotService.
        return farmpilotService;
    }

    /** True when a fragment of the activity shows the text. */
    static boolean shows(Activity activity, String text) {
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            // Fragments without a view, such as headless or not yet created ones, are skipped.
            if (fragment.getView() != null && contains(fragment.getView(), text)) return true;
        }
        return false;
    }

    private static boolean contains(View view, String text) {
        // contentEquals compares against the CharSequence directly, so styled text matches too.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (contains(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
