package org.welvovan.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class ShareUtils {
    private static final String TAG="ShareUtils";
    public static Intent GetIntentForEmail(String[] emails, String title,
                                           String text) {
        Intent i_email = new Intent(Intent.ACTION_SEND);
        // "plain/text" is not a standard MIME type, and it limits which apps respond.
        i_email.setType("plain/text");
        i_email.putExtra(Intent.EXTRA_EMAIL, emails);
        i_email.putExtra(Intent.EXTRA_SUBJECT, title);
        i_email.putExtra(Intent.EXTRA_TEXT, text);
        return i_email;
    }

    /**
     * share text via any application
     *
     * @param self        activity
     * @param title_chooser chooser title
     * @param title_text    message title
     * @param text        message text
     * @param tag         link or tag at final string
     */
    public static void ShareMessage(Activity self, String title_chooser,
                                    String title_text, String text, String tag) {
        // Level 2 is the same as IPlatformWrap.LOG_INF.
        DebugUtils.Logging(2, TAG, "[" + self + "],[" + title_chooser
                + "],[" + title_text + "].[" + text + "]");

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, title_text);
        // tag comes before the text. A null tag shows up as the word "null".
        shareIntent.putExtra(Intent.EXTRA_TEXT, tag + " " + text);
        self.startActivity(Intent.createChooser(shareIntent, title_chooser));
    }

    /**
     * share current activity snapshot image
     *
     * @param self        activity
     * @param fn          filename for saved image
     * @param title_chooser chooser title
     * @param title_text    message title
     * @param text        message text
     */
    public static void ShareThisScreen(Activity self, String fn, String title_chooser,
                                       String title_text, String text) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.putExtra(Intent.EXTRA_SUBJECT, title_text);
        // fn must be a URI string. A bare file path has no scheme.
        i.putExtra(Intent.EXTRA_STREAM, Uri.parse(fn));
        i.putExtra(Intent.EXTRA_TEXT, text);
        i.setType("image/jpeg");
        self.startActivity(Intent.createChooser(i, title_chooser));
    }

}
