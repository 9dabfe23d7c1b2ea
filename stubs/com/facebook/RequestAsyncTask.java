// Stand-in for the Facebook Android SDK 3.x (com.facebook.RequestAsyncTask): runs Requests of the stand-in
// (see Request) and hands each its Response on the main thread.
package com.facebook;

import android.os.AsyncTask;

import java.util.List;

public class RequestAsyncTask extends AsyncTask<Void, Void, List<Response>> {

    private final Request[] requests;

    public RequestAsyncTask(Request... requests) {
        this.requests = requests;
    }

    @Override
    protected List<Response> doInBackground(Void... params) {
        return Request.executeAll(requests);
    }

    @Override
    protected void onPostExecute(List<Response> responses) {
        for (int i = 0; i < requests.length; i++) {
            requests[i].complete(responses.get(i));
        }
    }
}
