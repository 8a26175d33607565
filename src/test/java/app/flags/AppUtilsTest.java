/*
 * Robolectric tests of AppUtils: fetching a store description from a local HTTP server, comparing
 * permission arrays and scaling bitmaps. storeAt wraps the application context so that only
 * url_google_play resolves to the local server, and every other lookup goes to the app's real
 * resources and context.
 */
package app.flags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Bitmap;

import com.sun.net.httpserver.HttpServer;

import net.raltatia.app_history.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    /** The app's context with url_google_play pointing at a server on this machine. */
    private static Context storeAt(String url) {
        Context base = RuntimeEnvironment.getApplication();
        Resources res = base.getResources();
        // The copy shares assets, display metrics and configuration with the real Resources, so
        // every id except the store URL resolves as the app's own.
        Resources local = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.url_google_play ? url : super.getString(id);
            }
        };
        // Only getResources is overridden; all other calls pass through to the application
        // context.
        return new ContextWrapper(base) {
            @Override
            public Resources getResources() {
                return local;
            }
        };
    }

    @Test
    public void storeDescriptionIsTheSecondDescriptionWithLineBreaksKept() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress to build
        // the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/store", exchange -> {
            // The query string chooses the page: id=com.example.one gets two description divs, and
            // any other id gets only one.
            String page = exchange.getRequestURI().getQuery().equals("id=com.example.one")
                    ? "<html><body><div itemprop=\"description\">About</div>"
                    + "<div itemprop=\"description\">Fixed <b>bugs</b><br>Faster start</div></body></html>"
                    : "<html><body><div itemprop=\"description\">Only one</div></body></html>";
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // The %s is where the package name goes, so the server receives id=com.example.one or
            // id=com.example.two.
            Context context = storeAt("http://127.0.0.1:" + server.getAddress().getPort() + "/store?id=%s");
            // jsoup's text() keeps the spaces around the marker, so they are left out of the comparison.
            assertEquals("Fixed bugs\nFaster start", AppUtils.fetchStoreDescription(context, "com.example.one").replaceAll(" *\n *", "\n"));
            // A page with a single description div gives null rather than that div's text.
            assertNull(AppUtils.fetchStoreDescription(context, "com.example.two"));
        } finally {
            // stop(0) closes the server without waiting for open exchanges.
            server.stop(0);
        }
    }

    @Test
    public void isDifferentIgnoresOrderAndDuplicatesButNotNullOrMembers() {
        // Two nulls count as equal. {a,b} against {b,a} and {a,a,b} against {a,b,b} count as equal
        // because only the set of members matters. Null against any array, an extra member or a
        // different member counts as a difference.
        assertFalse(AppUtils.isDifferent(null, null));
        assertFalse(AppUtils.isDifferent(new String[]{"a", "b"}, new String[]{"b", "a"}));
        assertFalse(AppUtils.isDifferent(new String[]{"a", "a", "b"}, new String[]{"a", "b", "b"}));
        assertTrue(AppUtils.isDifferent(null, new String[]{"a"}));
        assertTrue(AppUtils.isDifferent(new String[]{"a"}, null));
        assertTrue(AppUtils.isDifferent(new String[]{"a"}, new String[]{"a", "b"}));
        assertTrue(AppUtils.isDifferent(new String[]{"a", "c"}, new String[]{"a", "b"}));
    }

    @Test
    public void scaleBitmapKeepsSmallImagesAndFitsLargeOnesKeepingTheAspect() {
        Bitmap small = Bitmap.createBitmap(99, 50, Bitmap.Config.ARGB_8888);
        // 99x50 already fits inside 100x100, so the same Bitmap instance comes back unscaled.
        assertSame(small, AppUtils.scaleBitmap(small, 100, 100));
        assertNull(AppUtils.scaleBitmap(null, 100, 100));
        // 400x200 in a 100x100 bound is limited by its width: the factor 1/4 gives 100x50, which
        // keeps the 2:1 aspect.
        Bitmap wide = AppUtils.scaleBitmap(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888), 100, 100);
        assertEquals(100, wide.getWidth());
        assertEquals(50, wide.getHeight());
        // 50x100 reaches the bound only in height, so it comes back at 50x100.
        Bitmap tall = AppUtils.scaleBitmap(Bitmap.createBitmap(50, 100, Bitmap.Config.ARGB_8888), 100, 100);
        assertEquals(50, tall.getWidth());
        assertEquals(100, tall.getHeight());
    }
}
