/*
 * Starts the program the way a TV's launcher does, with Robolectric as the device: the API
 * stand-in serves, LoginActivity opens, and what its screen shows is printed. Not a test; the
 * README runs it on its own.
 */
package nl.soldemex.tv;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class Start extends ApiTestBase {
    @Test
    public void launch() {
        LoginActivity screen = Robolectric.setupActivity(LoginActivity.class);
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view instanceof TextView && view.isShown()) {
            TextView text = (TextView) view;
            // An empty field shows its hint in brackets; an empty status line shows nothing.
            if (text.getText().length() > 0) System.out.println(text.getText());
            else if (text.getHint() != null) System.out.println("[" + text.getHint() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
