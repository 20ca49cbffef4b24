package biz.alrenix.puzzleblock.legend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Date;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The profile screen of the previous version against the profile stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    private final String email = "player" + System.nanoTime() + "@example.org";
    private Main game;

    @Before
    public void setUp() throws Exception {
        Harness.servers();
        Harness.reset();
        game = Robolectric.buildActivity(Main.class).setup().get();
        // Takes the activity Main starts during setup off the queue, so getNextStartedActivity in
        // open() returns the profile intent.
        shadowOf(game).getNextStartedActivity();
    }

    @Test
    public void accountKeepsScoresAcrossDevicesAndLogsInByItself() throws Exception {
        LevelData pack1 = LevelData.forLevel(game, 1);
        // This progress must reach the account, because the later isSolved(1) check on the wiped
        // device can only pass through the merge at login.
        pack1.solved.set(0, 2);
        pack1.setScore(2);
        MtoyProfile profile = open();
        assertEquals(View.VISIBLE, profile.findViewById(R.id.not_logged_frame).getVisibility());
        // A null result means no dialog came: the account is created without a message and the
        // screen switches to the logged-in frame.
        assertNull(submit(profile, R.id.button_create_account_select, R.id.button_create_accaount,
                R.id.text_email_create, email, R.id.text_password_create, "first"));
        assertEquals(email, ((TextView) profile.findViewById(R.id.user_name_logged)).getText().toString());
        assertEquals("Your password has been changed.", submit(profile, R.id.button_change_password_select,
                R.id.button_change_password, R.id.text_current_password, "first", R.id.text_new_password, "second"));
        // Select is 0 because the logout button sits on the logged-in frame itself.
        assertNull(submit(profile, 0, R.id.button_logout));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.not_logged_frame).getVisibility());

        // Another device with progress of its own: logging in merges both.
        for (String file : game.fileList()) {
            // Deleting every private file and resetting the harness makes the same app look like a
            // second device with no local progress.
            game.deleteFile(file);
        }
        Harness.reset();
        LevelData.forLevel(game, 2).solved.set(4);
        profile = open();
        assertNull(submit(profile, R.id.button_login_select, R.id.button_login, R.id.text_email, email, R.id.text_password, "second"));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.logged_frame).getVisibility());
        assertTrue(LevelData.forLevel(game, 1).isSolved(1));
        assertEquals(2, LevelData.forLevel(game, 1).getScore());
        assertTrue(LevelData.forLevel(game, 2).isSolved(4));

        // The stored credentials log in on the next visit; after logging out they are gone.
        MtoyProfile again = open();
        // The stored credentials log in asynchronously on this visit, so the check waits by idling
        // instead of reading the frame at once.
        assertTrue(Harness.idleUntil(() -> again.findViewById(R.id.logged_frame).getVisibility() == View.VISIBLE));
        submit(again, 0, R.id.button_logout);
        assertEquals(View.VISIBLE, open().findViewById(R.id.not_logged_frame).getVisibility());
    }

    @Test
    public void eachErrorAnswerShowsItsDialog() throws Exception {
        MtoyProfile profile = open();
        // An empty field sends nothing.
        assertNull(submit(profile, R.id.button_login_select, R.id.button_login, R.id.text_email, "", R.id.text_password, "x"));
        assertEquals("This email is not valid.", submit(profile, R.id.button_create_account_select,
                R.id.button_create_accaount, R.id.text_email_create, "player.example.org", R.id.text_password_create, "first"));
        // The create form is still open after the previous error, and the password "first" is
        // still typed, so only the email is retyped. This creation succeeds and logs in, which is
        // why the current password "wrong" is then rejected.
        assertNull(submit(profile, 0, R.id.button_create_accaount, R.id.text_email_create, email));
        assertEquals("Invalid email or password.", submit(profile, R.id.button_change_password_select,
                R.id.button_change_password, R.id.text_current_password, "wrong", R.id.text_new_password, "second"));
        // Logging out brings back the not-logged frame, where the create-account selector can be
        // reached again.
        submit(profile, 0, R.id.button_logout);
        assertEquals("This email is already taken.", submit(profile, R.id.button_create_account_select,
                R.id.button_create_accaount, R.id.text_email_create, email, R.id.text_password_create, "other"));
        assertEquals("Invalid email or password.", submit(profile, R.id.button_login_select, R.id.button_login,
                R.id.text_email, email, R.id.text_password, "wrong"));
        assertEquals("There is no account with this email.", submit(profile, R.id.button_reset_password_select,
                R.id.button_reset_password, R.id.text_email_reset_password, "nobody@example.org"));
        // Select is 0 because the reset form stays open after the previous answer.
        assertEquals("A new password has been sent to your email.", submit(profile, 0,
                R.id.button_reset_password, R.id.text_email_reset_password, email));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.not_logged_frame).getVisibility());
    }

    /** The sum sent with the pack scores counts every pack, the sixth and the ninth too. */
    @Test
    public void sentSumCountsEveryPack() {
        LevelData.forLevel(game, 1).setScore(2);
        LevelData.forLevel(game, 5).setScore(3);
        LevelData.forLevel(game, 8).setScore(4);
        // Row 0 holds the column names and row 1 the values. Column 6 is the sum, here 2 + 3 + 4 =
        // 9 as a long.
        Object[][] sent = MtoyProfile.buildGameData(game);
        assertEquals("sum", sent[0][6]);
        assertEquals(9L, sent[1][6]);
    }

    /** An answer holding a class that profile answers never carry is not read: the login fails as a network error. */
    @Test
    public void answerWithAnotherClassIsRefused() throws Exception {
        // Port 0 lets the system pick a free port; the server listens on loopback only.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            HashMap<String, Object> answer = new HashMap<>();
            answer.put("result", 1);
            // The Date makes the serialized map carry a class outside the expected answer types,
            // so the client must fail to read it.
            answer.put("since", new Date());
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(answer);
            }
            exchange.sendResponseHeaders(200, bytes.size());
            try (OutputStream out = exchange.getResponseBody()) {
                bytes.writeTo(out);
            }
        });
        server.start();
        System.setProperty("puzzle.profile.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/app/");
        try {
            MtoyProfile profile = open();
            assertEquals("Network error. Check your connection and try again.", submit(profile, R.id.button_login_select,
                    R.id.button_login, R.id.text_email, email, R.id.text_password, "first"));
            // The failed read must leave the logged-in frame hidden.
            assertEquals(View.GONE, profile.findViewById(R.id.logged_frame).getVisibility());
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails;
            // Harness.servers() is repeated as in setUp.
            server.stop(0);
            Harness.servers();
        }
    }

    /** Opens the profile screen from the game's options menu. */
    private MtoyProfile open() {
        shadowOf(game).clickMenuItem(3);
        return Robolectric.buildActivity(MtoyProfile.class, shadowOf(game).getNextStartedActivity()).setup().get();
    }

    /**
     * Presses select (0 for none), types the field values (id, text, ...) and presses the button;
     * returns the message shown once the answer has come, or null for none.
     */
    private static String submit(Activity profile, int select, int button, Object... fields) throws Exception {
        if (select != 0) {
            profile.findViewById(select).performClick();
        }
        // Fields alternate as id, text, id, text. An odd count would run past the end of the
        // array.
        for (int i = 0; i < fields.length; i += 2) {
            ((EditText) profile.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
        }
        // Dialogs are compared by identity: a newer latest dialog after the click means a request
        // started with its progress dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        profile.findViewById(button).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        if (progress == before) {
            return null;
        }
        // Once the progress dialog closes, the answer has been handled and any message dialog
        // already exists.
        assertTrue(Harness.idleUntil(() -> !progress.isShowing()));
        Dialog shown = ShadowDialog.getLatestDialog();
        // No newer dialog than the progress one means the answer brought no message.
        if (shown == progress) {
            return null;
        }
        // Dismissed so it does not linger as the latest dialog when the next submit compares
        // identities.
        shown.dismiss();
        return shadowOf((AlertDialog) shown).getMessage().toString();
    }
}
