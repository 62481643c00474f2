package lanvitra.mobi.ringingflashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.res.ColorStateList;
import android.os.Process;

import com.ringingflashlight.smartflash.R;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class LibraryHelpersTest extends AppTestBase {

    @Test
    public void colourAndDrawableLookups() {
        ColorStateList colour = android.support.v7.b.a.b.a(app, R.color.blu_title);
        assertEquals(app.getResources().getColor(R.color.blu_title), colour.getDefaultColor());
        assertNotNull(android.support.v7.b.a.b.b(app, R.drawable.ic_launcher));
    }

    @Test
    public void permissionCheckHonoursTheAppOp() {
        assertEquals(-1, android.support.v4.b.k.a(app, Manifest.permission.CAMERA));

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        assertEquals(0, android.support.v4.b.k.a(app, Manifest.permission.CAMERA));

        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_CAMERA,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        assertEquals(-2, android.support.v4.b.k.a(app, Manifest.permission.CAMERA));
    }

    @Test
    public void nodeWalkEntersAndLeavesEachNodeUnderTheRootOnly() {
        Element root = Jsoup.parse("<div id=a><p>x</p><span>y</span></div><div id=b>z</div>").getElementById("a");
        final List<String> visits = new ArrayList<>();

        new org.jsoup.b.a(new org.jsoup.b.b() {
            public void a(Node node, int depth) {
                visits.add("+" + node.nodeName() + depth);
            }

            public void b(Node node, int depth) {
                visits.add("-" + node.nodeName() + depth);
            }
        }).a(root);

        assertEquals(List.of("+div0", "+p1", "+#text2", "-#text2", "-p1", "+span1", "+#text2", "-#text2", "-span1", "-div0"),
                visits);
    }
}
