// Stand-in for the Facebook Android SDK 3.x (com.facebook): only the members the project calls. A Session
// keeps its token in one of these.
package com.facebook;

import android.os.Bundle;

public abstract class TokenCachingStrategy {

    public abstract Bundle load();

    public abstract void save(Bundle bundle);

    public abstract void clear();
}
