// Stand-in for the banner ad service's SDK, which no JVM can load: no ads are served here.
package com.facebook.ads;

public interface Ad {
}
