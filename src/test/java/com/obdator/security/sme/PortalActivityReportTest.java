package com.obdator.security.sme;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obdator.engine.DefinitionCategoryEnum;
import com.obdator.engine.Quarantine;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standin.PortalServer;

/** What the antivirus screens report to the portal: the scan, an ignored threat, the threats removed. */
@RunWith(RobolectricTestRunner.class)
public class PortalActivityReportTest {
    private static final String GAME = "com.example.game.trojan1";
    private ThreatDevice device;

    @After
    public void tearDown() {
        device.stop();
    }

    /** The activities the portal received, each as its type and its parameters. */
    private List<String> activities() {
        List<String> list = new ArrayList<>();
        for (PortalServer.Received r : device.portal.received()) {
            if (r.path.equals("add-activity")) {
                JsonObject activity = JsonParser.parseString(r.body).getAsJsonObject();
                list.add(activity.get("activityTypeId").getAsInt() + " "
                        + JsonParser.parseString(activity.get("activityAdditionalParameters").getAsString()));
            }
        }
        return list;
    }

    @Test
    public void scanIgnoreAndRemovalAreReported() throws Exception {
        device = new ThreatDevice();
        device.install(GAME, "Bad Game", device.bad(device.apk(new File(device.app.getFilesDir(), "bad-game.apk"), GAME), "Android.Trojan.Game"));
        File[] files = {device.bad(device.apk(new File(ThreatDevice.downloads(), "bad.apk"), "com.example.dropper.evil"), "Android.Trojan.Dropper"),
                device.bad(device.apk(new File(ThreatDevice.downloads(), "bad2.apk"), "com.example.dropper.evl2"), "Android.Trojan.Two")};
        int trojan = DefinitionCategoryEnum.Trojan.ordinal() + 1;

        ActivityController<NewAvProtectionActivity> screen = device.scanScreen();

        // the user ignores the first file for good
        ((ViewGroup) screen.get().findViewById(R.id.avMainCriticalResultsFilesBox)).getChildAt(1).performClick();
        Intent request = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        screen.pause();
        NewScanResultsItemDetailsActivity details = Robolectric.buildActivity(NewScanResultsItemDetailsActivity.class, request).setup().get();
        String ignored = ((TextView) details.findViewById(R.id.threatDetailSubTitle)).getText().toString();
        String removed = ignored.equals(files[0].getPath()) ? files[1].getPath() : files[0].getPath();
        ((CheckBox) details.findViewById(R.id.threatDetailCheckbox)).setChecked(true);
        details.findViewById(R.id.threatDetailBottomButton).performClick();
        device.waitFor(details::isFinishing);
        shadowOf(screen.get()).receiveResult(request, shadowOf(details).getResultCode(), null);
        screen.resume();

        // and removes the other threats
        screen.get().findViewById(R.id.avMainResultsButton).performClick();
        device.uninstallOnRequest(screen.get(), GAME, () -> !Quarantine.isQuarantineActive());
        List<String> expected = List.of("7 [\"" + ignored + "\"," + trojan + "]", "2 [\"Bad Game (" + GAME + ")\"," + trojan + "]",
                "2 [\"" + removed + "\"," + trojan + "]");
        device.waitFor(() -> activities().containsAll(expected));
        // the scan's summary: files and apps scanned, threats found
        assertEquals("\"3\"]", activities().stream().filter(a -> a.startsWith("1 ")).findFirst().get().replaceAll(".*,", ""));
    }
}
