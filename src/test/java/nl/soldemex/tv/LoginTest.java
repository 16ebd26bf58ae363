/*
 * Tests LoginActivity by filling both fields on a fresh activity and clicking the button, then
 * running the main looper until the background login reports back.
 */
package nl.soldemex.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import de.blinkt.openvpn.R;

public class LoginTest extends ApiTestBase {
    private LoginActivity logIn(String user, String password) {
        // setupActivity runs onCreate with no token saved, so the login layout and its listeners
        // are in place.
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) activity.findViewById(R.id.login_username)).setText(user);
        ((EditText) activity.findViewById(R.id.login_password)).setText(password);
        activity.findViewById(R.id.login_button).performClick();
        return activity;
    }

    @Test
    public void loginOpensTheMainScreen() throws Exception {
        LoginActivity activity = logIn("anna", "zomer2026");
        await(activity::isFinishing);
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The saved token is live on the stand-in.
        assertEquals(2, new ApiClient(app).servers(new Session(app).token()).size());
    }

    @Test
    public void wrongPasswordShowsAnError() throws Exception {
        LoginActivity activity = logIn("anna", "fout");
        TextView status = activity.findViewById(R.id.login_status);
        await(() -> status.getText().toString().equals(activity.getString(R.string.error_login)));
        // A failed login leaves no token in Session.
        assertNull(new Session(app).token());
    }
}
