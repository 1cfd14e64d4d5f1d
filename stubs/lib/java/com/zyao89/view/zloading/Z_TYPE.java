// Stand-in for ZLoading's Z_TYPE (library not served): the spinner kinds the app asks for.
package com.zyao89.view.zloading;

public enum Z_TYPE {
    ROTATE_CIRCLE
}
