/*
 * Checks how deep links from intents reach Dart on externalDeepLink. Links are held while nobody
 * listens, delivered in order once Dart listens, and sent straight through while it keeps
 * listening.
 */
package com.pelvotec.zome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;

import java.util.Map;

public class DeepLinkHandlerTest extends AppTest {
    private static Object link(String data) {
        // The event payload a delivered link must equal. Map equality does not depend on the map's
        // class.
        return Map.of("event", "deepLink", "deepLink", data);
    }

    @Test
    public void launchLinkIsHeldUntilDartListensThenLinksGoStraightThrough() throws Exception {
        app.start(new Intent(Intent.ACTION_VIEW, Uri.parse("zome://launch")));
        // The launch intent's link is held because there is no listener yet.
        assertTrue(app.on("externalDeepLink").isEmpty());

        app.listen("externalDeepLink");
        assertEquals(link("zome://launch"), app.on("externalDeepLink").get(0).payload);

        app.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("zome://later")));
        // Index 1 shows that the later link arrived after the held one, with no new listen in
        // between.
        assertEquals(link("zome://later"), app.on("externalDeepLink").get(1).payload);
    }

    @Test
    public void pushLinksAndIntentsWithoutActionOrDataAreNotDelivered() throws Exception {
        app.start(null);
        app.listen("externalDeepLink");
        // None of these may become an event: a push intent carrying pinpoint.deeplink, an intent
        // with data but no action, and an intent with an action but no data.
        app.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("zome://push")).putExtra("pinpoint.deeplink", "zome://push"));
        app.controller.newIntent(new Intent().setData(Uri.parse("zome://no-action")));
        app.controller.newIntent(new Intent(Intent.ACTION_VIEW));
        // Gives any wrongly delivered event time to arrive before the check that nothing came.
        app.settle(50);
        assertTrue(app.on("externalDeepLink").isEmpty());
    }

    @Test
    public void afterCancelLinksAreHeldAgainInOrder() throws Exception {
        app.start(null);
        app.listen("externalDeepLink");
        // Cancelling puts the handler back to holding, so the two links wait and then arrive in
        // the order they came.
        app.cancel("externalDeepLink");
        app.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("zome://one")));
        app.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("zome://two")));
        assertTrue(app.on("externalDeepLink").isEmpty());

        app.listen("externalDeepLink");
        assertEquals(2, app.on("externalDeepLink").size());
        assertEquals(link("zome://one"), app.on("externalDeepLink").get(0).payload);
        assertEquals(link("zome://two"), app.on("externalDeepLink").get(1).payload);
    }
}
