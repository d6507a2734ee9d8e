/*
 * Drives the app end to end under Robolectric. A throwaway HTTP server on localhost port 8431
 * answers splash's configuration fetch with a chosen XML body, and the tests check which screen
 * splash starts, what that screen shows and which intents it sends. The helpers chain: launch
 * serves one body and waits for splash to settle, open builds the screen from the intent splash
 * left, and text and coming read views off the result. The last tests call InitParams directly to
 * pin down its parsing rules.
 */
package com.garnolia.stub;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** What the app does, from splash's start against a local configuration server. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * The type attribute is matched without regard to case, so this mixed-case value still counts
     * as the latest entry. The description holds a literal backslash-n, which the download screen
     * shows as a real line break.
     */
    private static final String LATEST = "<cfg><SW_Version type='LaTeSt'><description>New\\nversion</description></SW_Version></cfg>";
    /**
     * This body has a known type but no latest entry, so splash goes to the coming-soon screen
     * (class main).
     */
    private static final String MIN = "<cfg><SW_Version type='min'/></cfg>";
    /**
     * Holds the request path last seen by the server handler. It is written on the server's thread
     * and read after launch returns.
     */
    private String path;

    /** Launches splash while config_host's port serves body (nothing when null), until it moves on. */
    ActivityController<splash> launch(String body) throws Exception {
        // With a null body no server is bound, so the fetch finds nothing listening and splash
        // takes its error path.
        HttpServer server = body == null ? null : HttpServer.create(new InetSocketAddress("localhost", 8431), 0);
        if (server != null) {
            // Every path gets the same body, so the test can record the path the app asked for
            // instead of routing on it. The length sent is body.length(), which equals the byte
            // count for the ASCII bodies used here.
            server.createContext("/", exchange -> {
                path = exchange.getRequestURI().getPath();
                exchange.sendResponseHeaders(200, body.length());
                exchange.getResponseBody().write(body.getBytes());
                exchange.close();
            });
            server.start();
        }
        try {
            // setup creates, starts and resumes splash, which begins the fetch.
            ActivityController<splash> splash = Robolectric.buildActivity(splash.class).setup();
            // the fetch runs on its own thread, which hands the result back to the main looper
            for (int i = 0; i < 200 && !splash.get().isFinishing() && splash.get().dialog == null; ++i) {
                Thread.sleep(50);
                // The loop runs at most 200 rounds of 50 ms, about 10 seconds. Idling after each
                // sleep runs whatever the fetch thread has posted, and the loop stops once splash
                // is finishing or has built a dialog.
                shadowOf(Looper.getMainLooper()).idle();
            }
            return splash;
        } finally {
            // Stopping the server in finally frees port 8431 even when setup throws, so the next
            // launch can bind it again.
            if (server != null) server.stop(0);
        }
    }

    /** Launches splash and builds the screen it starts. */
    private <T extends Activity> ActivityController<T> open(String body, Class<T> screen) throws Exception {
        // Building the screen from the very intent splash sent hands it everything splash
        // attached, as on a device.
        Intent next = shadowOf(launch(body).get()).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup();
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Sets the release date that many days from today, in MM/dd/yyyy. For days 3 the coming screen
     * should read Available in 3 days, and this returns that comingMessage text.
     */
    private String coming(int days) throws Exception {
        GregorianCalendar day = new GregorianCalendar();
        day.add(GregorianCalendar.DAY_OF_MONTH, days);
        return text(open("<cfg><SW_Version type='coming'><releaseDate>" + new SimpleDateFormat("MM/dd/yyyy")
                .format(day.getTime()) + "</releaseDate></SW_Version></cfg>", main.class).get(), R.id.comingMessage);
    }

    @Test
    public void startFetchesLowerCasedDevicePathAndPrintsTheFile() throws Exception {
        // The model has a capital letter and a space. The expected path shows the whole device
        // part lower-cased, with the space kept.
        ReflectionHelpers.setStaticField(Build.class, "MODEL", "Phone X1");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped for a buffer so the printed body can be checked. It is restored in
        // finally so later tests print normally.
        System.setOut(new PrintStream(printed, true));
        try {
            launch(LATEST);
        } finally {
            System.setOut(out);
        }
        assertEquals("/robolectric/robolectric/phone x1/updatecfg.xml", path);
        assertTrue(printed.toString().contains(LATEST));
    }

    @Test
    public void latestEntryInAnyCaseOpensDownload() throws Exception {
        open(LATEST, download.class);
    }

    @Test
    public void noLatestEntryOpensComingSoon() throws Exception {
        open(MIN, main.class);
    }

    @Test
    public void failedFetchOrParseShowsConnectionErrorDialog() throws Exception {
        // With no server the fetch fails, and splash shows the dialog instead of starting a
        // screen.
        splash down = launch(null).get();
        AlertDialog dialog = (AlertDialog) down.dialog;
        assertTrue(dialog.isShowing());
        assertEquals("Connection error", shadowOf(dialog).getTitle());
        // Pressing the positive button and then running the looper finishes splash.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(down.isFinishing());

        // A reply with no SW_Version entry fails to parse and brings up the same dialog.
        ActivityController<splash> bad = launch("<cfg><other/></cfg>");
        assertTrue(bad.get().dialog.isShowing());
        assertFalse(bad.get().isFinishing());
        // Stopping splash while the dialog is up dismisses the dialog and finishes the activity,
        // with no button pressed.
        bad.pause().stop();
        assertFalse(bad.get().dialog.isShowing());
        assertTrue(bad.get().isFinishing());
    }

    @Test
    public void downloadScreenShowsDescriptionAndOpensMarket() throws Exception {
        download screen = open(LATEST, download.class).get();
        assertEquals("The MovieHub Application is available\nfrom the Android Market.", text(screen, R.id.fixedMessage));
        assertEquals("New\nversion", text(screen, R.id.downloadMessage));
        screen.findViewById(R.id.btnMkt).performClick();
        Intent market = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.garnolia.app.moto", market.getDataString());
    }

    @Test
    public void comingSoonScreenShowsDescriptionOpensMobileSiteAndKnowsItsOrientation() throws Exception {
        // An entry without a releaseDate shows COMING SOON as the headline and puts its
        // description in fixedMessage.
        main screen = open("<cfg><SW_Version type='coming'><description>Soon</description></SW_Version></cfg>", main.class).get();
        assertEquals("COMING SOON", text(screen, R.id.comingMessage));
        assertEquals("Soon", text(screen, R.id.fixedMessage));
        assertFalse(screen.orientLand);
        screen.findViewById(R.id.btnMobilesite).performClick();
        assertEquals("http://www.moviehub.example", shadowOf(screen).getNextStartedActivity().getDataString());

        // A screen 800 dp wide and 400 dp high is landscape, so a screen built after this reports
        // orientLand true.
        RuntimeEnvironment.setQualifiers("w800dp-h400dp");
        assertTrue(open(MIN, main.class).get().orientLand);
    }

    @Test
    public void countdownCountsWholeDaysAndSaysWhenAvailable() throws Exception {
        // A date one day ahead gives the singular day, three days gives the plural, and today
        // counts as available.
        assertEquals("Available in 1 day", coming(1));
        assertEquals("Available in 3 days", coming(3));
        assertEquals("Available now!", coming(0));
    }

    @Test
    public void resumingWithoutCreateStartsOverAtSplash() throws Exception {
        for (ActivityController<? extends Activity> screen : new ActivityController[] {
                open(LATEST, download.class), open(MIN, main.class) }) {
            // Coming back through restart, without onCreate, makes each screen finish and send the
            // app back to splash. That start is recorded on the application, not on the screen.
            screen.pause().stop().restart().start().resume();
            assertTrue(screen.get().isFinishing());
            assertEquals(splash.class.getName(),
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void writeFileWritesTheFetchedBodyAndDumpDOMLogsTheTree() throws Exception {
        launch(LATEST);
        // The application's own InitParams is the one splash filled, so it still holds the body
        // fetched above.
        InitParams params = ((bbApplication) RuntimeEnvironment.getApplication()).gInitParms;
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        params.writeFile(file);
        // writeFile reproduces the fetched text exactly.
        assertEquals(LATEST, file.toString());
        params.dumpDOM();
        // dumpDOM logs under the InitParams tag, naming first-level nodes, and the SW_Version
        // element must be among them.
        assertTrue(ShadowLog.getLogsForTag("InitParams").stream()
                .anyMatch(log -> log.msg.startsWith("dumpDOM: 1st level item, NodeName [SW_Version]")));
    }

    private InitParams parse(String file) throws Exception {
        // Builds a fresh InitParams bound to the test application and feeds it from an in-memory
        // stream, so no server is needed.
        InitParams params = new InitParams((bbApplication) RuntimeEnvironment.getApplication());
        params.parseParams(new ByteArrayInputStream(file.getBytes()));
        return params;
    }

    @Test
    public void parseSkipsTagsWithoutKnownTypeAndKeepsTheLaterOfAType() throws Exception {
        // The first three entries lack a recognised type (no attribute, a different attribute, or
        // beta) and are skipped. MIN matches min regardless of case and replaces the earlier min
        // entry whole, so name becomes e and versionMajor falls back to -1 because the later entry
        // has none.
        InitParams params = parse("<cfg><SW_Version/><SW_Version kind='latest'/><SW_Version type='beta'/>"
                + "<SW_Version type='min'><name>d</name><version_major>1</version_major></SW_Version>"
                + "<SW_Version type='MIN'><name>e</name></SW_Version></cfg>");
        assertFalse(params.mSW_Version_Latest.found);
        assertFalse(params.mSW_Version_Coming.found);
        assertTrue(params.mSW_Version_Min.found);
        assertEquals("e", params.mSW_Version_Min.name);
        assertEquals(-1, params.mSW_Version_Min.versionMajor);

        // A second parse starts from scratch: the min entry found before is cleared when the new
        // file holds only a latest one.
        params.parseParams(new ByteArrayInputStream(MIN.replace("min", "latest").getBytes()));
        assertFalse(params.mSW_Version_Min.found);
        assertTrue(params.mSW_Version_Latest.found);
    }

    @Test
    public void parseFailuresAreParsingErrors() throws Exception {
        // An empty cfg, a non-numeric version_major and an unreadable releaseDate each make
        // parseParams throw with the message Parsing error.
        for (String file : new String[] { "<cfg/>", "<cfg><SW_Version type='min'><version_major>x</version_major></SW_Version></cfg>",
                "<cfg><SW_Version type='min'><releaseDate>soon</releaseDate></SW_Version></cfg>" }) {
            try {
                parse(file);
                fail(file);
            } catch (Exception e) {
                assertEquals("Parsing error", e.getMessage());
            }
        }
    }
}
