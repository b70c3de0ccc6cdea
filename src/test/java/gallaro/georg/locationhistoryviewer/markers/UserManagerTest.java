/*
 * Checks UserManager's stored accounts: id and name assignment, renaming, cookie merging and the
 * current user when users are removed. Each user has an id, a name and a cookie string; adding
 * takes the lowest free id and a name not yet used, and the newest user becomes the current one.
 * One test runs TimelineFetcher against a local HTTP server to see that every Set-Cookie header of
 * a response is merged into the stored cookies. Robolectric gives each test a fresh application
 * and empty preferences, so ids start at 0 in every test.
 */
package gallaro.georg.locationhistoryviewer.markers;

import android.app.Activity;
import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import gallaro.georg.locationhistoryviewer.AppDriver;
import gallaro.georg.locationhistoryviewer.get_data.TimelineFetcher;

import static gallaro.georg.locationhistoryviewer.markers.UserManager.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class UserManagerTest {
    /**
     * Statically imported UserManager methods take this context.
     */
    private final Context c = AppDriver.app();

    @Before
    public void setUp() {
        // Runs before every test, so the helper from AppDriver is up for each one.
        AppDriver.server();
    }

    @Test
    public void newUsersGetTheLowestFreeIdAndAFreeName() {
        addUser(c, "Work", "a=1");
        addUser(c, "Work", "a=2");
        // The semicolon and the trailing space are removed, giving "Work" again, which is taken
        // twice, so the third user is "Work 3".
        addUser(c, "Wo;rk ", "a=3");
        assertEquals(Set.of(0, 1, 2), getUserIds(c));
        assertEquals(Set.of("Work", "Work 2", "Work 3"), getUserNames(c));
        assertEquals("Work 3", getCurrentUserName(c));

        // Removing id 1 frees it, and the next add takes it, being the lowest free id.
        removeUser(c, 1);
        addUser(c, "Home", "a=4");
        assertEquals("Home", getUserName(c, 1));
        assertEquals("a=4", getUserCookies(c, 1));

        // Renaming to a name that is taken gets the same suffix rule, so "Home" becomes "Home 2".
        renameUser(c, 0, "Home");
        assertEquals("Home 2", getUserName(c, 0));
        assertEquals(Integer.valueOf(0), getCurrentUserId(c));
        assertEquals(3, getUserIds(c).size());
    }

    @Test
    public void setUserCookiesReplacesOnlyStoredNames() {
        addUser(c, "Work", "a=1; b=2");
        // Only cookie names already stored are replaced: b changes, attributes such as Path are
        // dropped, an unknown name c is ignored, and null changes nothing.
        setUserCookies(c, 0, "b=3; Path=/");
        assertEquals("a=1; b=3", getUserCookies(c, 0));
        setUserCookies(c, 0, "a=5");
        setUserCookies(c, 0, "c=4");
        setUserCookies(c, 0, null);
        assertEquals("a=5; b=3", getUserCookies(c, 0));
        // An unknown id throws IllegalStateException instead of creating a user.
        assertThrows(IllegalStateException.class, () -> setUserCookies(c, 7, "a=1"));
        addUser(c, "Home", "HSID=h; SID=s");
        // Names are matched whole, so SID replaces SID and leaves HSID alone.
        setUserCookies(c, 1, "SID=t");
        assertEquals("HSID=h; SID=t", getUserCookies(c, 1));
    }

    // TimelineFetcher hands every Set-Cookie header of an answer on, not just the last one
    @Test
    public void everySetCookieHeaderOfAnAnswerIsStored() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Set-Cookie", "a=3; Path=/");
            exchange.getResponseHeaders().add("Set-Cookie", "b=4; Path=/");
            // -1 as the length sends headers with no body, so only the two Set-Cookie headers
            // matter.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            addUser(c, "Work", "a=1; b=2");
            new TimelineFetcher(Robolectric.buildActivity(Activity.class).get())
                    .fetchContent("http://localhost:" + server.getAddress().getPort() + "/");
            // Both a and b are replaced, so neither header may be lost.
            assertEquals("a=3; b=4", getUserCookies(c, 0));
        } finally {
            // Stopping in finally frees the port even if the assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void removingUsersPicksAnotherCurrentUserUntilNoneIsLeft() {
        addUser(c, "Work", "a=1");
        addUser(c, "Home", "b=2");
        List<Integer> changes = new ArrayList<>();
        // The listener gets the new current id on each change: 0 after the current user 1 goes,
        // then null once no user is left.
        setListener(changes::add);

        removeUser(c, 1);
        assertEquals("Work", getCurrentUserName(c));
        assertEquals("a=1", getCurrentUserCookies(c));
        // A removed user's cookies read as an empty string, not null.
        assertEquals("", getUserCookies(c, 1));

        removeUser(c, 0);
        assertEquals(Arrays.asList(0, null), changes);
        assertNull(getCurrentUserName(c));
        // With no users the current id is -1 and the name null, and removing or selecting id 0
        // throws IllegalStateException.
        assertEquals(Integer.valueOf(-1), getCurrentUserId(c));
        assertThrows(IllegalStateException.class, () -> removeUser(c, 0));
        assertThrows(IllegalStateException.class, () -> setCurrentUserId(c, 0));
    }
}
