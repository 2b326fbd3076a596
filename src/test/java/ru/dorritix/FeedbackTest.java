/*
 * Checks the feedback tab end to end. An empty text is stopped on the screen with a toast. A
 * filled form starts the sending service, whose request reaches ShopServer with the comment and
 * name and whose answer opens a thanks dialog. The second test calls the service directly with a
 * null intent, as the system does on a restart, and expects nothing to be sent.
 */
package ru.dorritix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.dorritix.activity.TabActivity;
import ru.dorritix.service.AdditionalDataService;
import ru.dorritix.service.SendFeedbackService;
import shop.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    @Test
    public void emptyTextIsRefusedAndSentTextReachesTheShop() throws Exception {
        Device.reset();
        Device.run(AdditionalDataService.class);
        TabActivity activity = Device.tabs();
        Device.chooseTab(activity, 4);
        assertEquals("Нам важно ваше мнение", Device.text(activity, R.id.feedback_text5));
        activity.findViewById(R.id.feedback_send).performClick();
        // No settling is needed: the refusal and its toast happen within the click itself, before
        // any service starts.
        assertEquals("Напишите текст отзыва", ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.feedback_text)).setText("Очень вкусно");
        ((EditText) activity.findViewById(R.id.feedback_name)).setText("Анна");
        activity.findViewById(R.id.feedback_send).performClick();
        // The send passes through a started service and the server, so the test waits until the
        // answer dialog exists rather than only until the services are done.
        Device.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        assertEquals("Очень вкусно", ShopServer.FEEDBACK.get(0).get("Comments"));
        assertEquals("Анна", ShopServer.FEEDBACK.get(0).get("Name"));
        assertEquals("Спасибо, ваш отзыв отправлен",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aRestartWithNoIntentSendsNothing() throws Exception {
        Device.reset();
        Robolectric.buildService(SendFeedbackService.class).create().get().onStartCommand(null, 0, 1);
        Device.settle();
        assertEquals(0, ShopServer.FEEDBACK.size());
    }
}
