/*
 * Rewrites the link spans in a text so that a click reports the link's URL to a listener instead
 * of following it, and draws those links without an underline. setTextViewHTML finds every
 * URLSpan, and makeLinkClickable swaps each one for a ClickableSpan.
 */
package at.privatra.sdk.ui;

import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

public class BCUtilText {

    private static void makeLinkClickable(SpannableStringBuilder linkBuilder, final URLSpan span, final BCTextLinkClickListener listener) {
        int start = linkBuilder.getSpanStart(span);
        int end = linkBuilder.getSpanEnd(span);
        // Reusing start, end and flags makes the new span cover exactly the link's characters.
        int flags = linkBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // Without a listener, a click does nothing.
                if (listener != null) {
                    listener.onTextLinkClicked(view, span.getURL());
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Calling super keeps the link colour; only the underline is turned off.
                super.updateDrawState(ds);
                ds.setUnderlineText(false);// set to false to remove underline
            }
        };
        linkBuilder.setSpan(clickable, start, end, flags);
        // Removing the URLSpan stops its own click handling from opening the URL as well.
        linkBuilder.removeSpan(span);
    }

    public static void setTextViewHTML(TextView textView, CharSequence text, final BCTextLinkClickListener listener) {
        // Working on a copy lets the spans be changed even when the given text is immutable.
        SpannableStringBuilder linkBuilder = new SpannableStringBuilder(text);
        URLSpan[] urls = linkBuilder.getSpans(0, text.length(), URLSpan.class);
        for (URLSpan span : urls) {
            makeLinkClickable(linkBuilder, span, listener);
        }
        textView.setText(linkBuilder);
    }

    public interface BCTextLinkClickListener {
        void onTextLinkClicked(View view, String url);
    }
}
