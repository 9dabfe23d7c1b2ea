// Stand-in for the Facebook Android SDK 3.x legacy API (com.facebook.android): only the members the project calls.
package com.facebook.android;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {

    public interface RequestListener {
        void onComplete(String response, Object state);

        void onIOException(IOException e, Object state);

        void onFileNotFoundException(FileNotFoundException e, Object state);

        void onMalformedURLException(MalformedURLException e, Object state);

        void onFacebookError(FacebookError e, Object state);
    }
}
