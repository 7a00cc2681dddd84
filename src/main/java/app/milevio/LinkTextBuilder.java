package app.milevio;

import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

public class LinkTextBuilder {
    public interface OnLinkClickListener  {
        void onLinkClick(int index);
    }

    public static class Builder {
        private final boolean underline = false;
        private final SpannableStringBuilder text = new SpannableStringBuilder();

        private Builder() {
        }

        /**
         * linkColor is a colour int. The listener receives the position in linkUrls of the link
         * that was tapped.
         */
        public Builder addLink(CharSequence text, final int linkColor, final OnLinkClickListener clickListener, String... linkUrls) {
            int start = this.text.length();
            this.text.append(text);
            int linkIndex;
            int stringIndex;
            String link;
            int end;
            for (linkIndex = 0; linkIndex < linkUrls.length; linkIndex++) {
                link = linkUrls[linkIndex];
                // Only the first occurrence of each link string in this fragment gets a span, and
                // a link that is not found is skipped silently.
                stringIndex = this.text.toString().indexOf(link, start);
                if (stringIndex >= 0) {
                    end = stringIndex + link.length();
                    final int clickedIndex = linkIndex;
                    this.text.setSpan(new ClickableSpan() {
                        public void onClick(View view) {
                            if (clickListener != null) clickListener.onLinkClick(clickedIndex);
                        }

                        public void updateDrawState(TextPaint ds) {
                            super.updateDrawState(ds);
                            ds.setColor(linkColor);
                            ds.setUnderlineText(underline);
                        }
                    }, stringIndex, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            return this;
        }

        public Builder applyTo(TextView textView) {
            // Without LinkMovementMethod the ClickableSpans never receive taps.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            // A transparent highlight colour means a pressed link shows no background.
            textView.setHighlightColor(Color.TRANSPARENT);
            textView.setText(this.text);
            return this;
        }
    }

    public static Builder builder() {
        return new Builder();
    }
}
