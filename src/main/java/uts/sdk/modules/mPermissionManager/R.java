package uts.sdk.modules.mPermissionManager;

public final class R {

    private R() { }
}
