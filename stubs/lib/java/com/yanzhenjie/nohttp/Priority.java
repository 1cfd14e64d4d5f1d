// Stand-in for NoHttp's Priority (library not served): a queued request of a higher priority is
// started before one of a lower priority.
package com.yanzhenjie.nohttp;

public enum Priority {
    DEFAULT, HIGH, HIGHEST
}
