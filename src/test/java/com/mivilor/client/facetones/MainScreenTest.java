package com.mivilor.client.facetones;

import static com.mivilor.client.facetones.FacebookRun.app;
import static com.mivilor.client.facetones.FacebookRun.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.mivilor.client.facetones.model.Settings;
import com.mivilor.host.ContactsStore;
import com.mivilor.host.FacebookServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {
    private FacebookServers servers;

    @Before
    public void setUp() throws Exception {
        FacebookRun.newProcess();
        ContactsStore.install();
        ContactsStore.addContact("lookup-alice", 1, "Alice Brown", "+1 555 0101");
        ContactsStore.addContact("lookup-karen", 2, "Karen Harris", "+1 555 0102");
        ContactsStore.addContact("lookup-nonum", 3, "No Number");
        servers = FacebookServers.start();
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    @Test
    public void explore() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Settings.setFacebookExplanationShown(app(), true);
        FacebookRun.storeSession("AAA100000stored");
        ActivityController<MatcherActivity> c = Robolectric.buildActivity(MatcherActivity.class).setup();
        MatcherActivity a = c.get();
        System.out.println("started " + shadowOf(a).peekNextStartedActivity());
        await("sync", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_refresh_text) != null);
        System.out.println("text " + ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_refresh_text)).getText());
        ListView list = (ListView) a.findViewById(android.R.id.list);
        System.out.println("list " + list.getCount());
        Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("dialog " + d);
    }
}
