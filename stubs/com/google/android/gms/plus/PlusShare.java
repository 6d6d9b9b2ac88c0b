// Stand-in for Google+ sharing (Google Play Services): builds a plain text share Intent of the text and the content url.
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class PlusShare {

    public static class Builder {

        private CharSequence text;
        private Uri contentUrl;

        public Builder(Activity activity) {
        }

        public Builder addCallToAction(String label, Uri uri, String deepLinkId) {
            // Ignored here; the real builder adds this call-to-action button to the Google+ post.
            return this;
        }

        public Builder setContentUrl(Uri uri) {
            contentUrl = uri;
            return this;
        }

        public Builder setContentDeepLinkId(String deepLinkId, String title, String description, Uri thumbnailUri) {
            return this;
        }

        public Builder setText(CharSequence text) {
            this.text = text;
            return this;
        }

        public Intent getIntent() {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, contentUrl == null ? text.toString() : text + " " + contentUrl);
            return intent;
        }
    }
}
